package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Imports an exported preferences file into the default sharing scope. Always enabled.
 */
public class ImportAction extends AbstractPreferencesAction {

	public ImportAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart, "Import...");
		setToolTipText("Import an exported preferences file (*.epf)");
	}

	@Override
	public void run() {
		FileDialog dialog = new FileDialog(getSectionPart().getSection().getShell(), SWT.OPEN);
		dialog.setText("Import Preferences");
		dialog.setFilterExtensions(new String[] { "*.epf", "*.*" });
		String path = dialog.open();
		if (path == null) {
			return;
		}
		try {
			File file = new File(path);
			ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
			configuration.setType(SystemConfigurationType.WORKSPACESETTINGS);
			configuration.setData(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			configuration.setDate(System.currentTimeMillis());
			configuration.setFileName(file.getName());
			validateAndImportRequirement(configuration);
		} catch (Exception e) {
			genericErrorHandle(e);
		}
	}

	/**
	 * Checks that the configuration's data is an exported preferences file (an export always holds
	 * its version key), then merges it into the stored tree of the default sharing scope, or adds
	 * the configuration to that scope when it has no preferences yet.
	 */
	public void validateAndImportRequirement(ClientBlueprintWorkspaceConfiguration configuration) {
		try {
			Properties properties = new Properties();
			properties.load(new StringReader(configuration.getData()));
			if (properties.getProperty("file_export_version") == null) {
				throw new IllegalArgumentException("Invalid preference file format.");
			}
			IExportedPreferences imported = EclipsePreferencesToolkit.getExportedPreferences(new ByteArrayInputStream(
					configuration.getData().getBytes()));
			ClientBlueprintRequirementScope scope = getDefaultSharingScope(getSectionPart().getBlueprint());
			IExportedPreferences stored = getStoredPrefs(scope);
			if (stored != null) {
				EclipsePreferencesToolkit.merge(stored, imported);
				getSectionPart().persistPrefs();
			} else {
				getSectionPart().getBlueprint().addRequirement(scope, configuration);
			}
		} catch (Exception e) {
			genericErrorHandle(e);
		}
	}
}
