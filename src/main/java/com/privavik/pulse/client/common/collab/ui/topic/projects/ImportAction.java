package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Imports a team project set file into the shared team project set, or into the personal one
 * when the shared scope cannot be modified.
 */
public class ImportAction extends AbstractProjectSetAction {

	public ImportAction(ProjectSetSectionPart section) {
		super(section, "Import");
		setToolTipText("Import a team project set file");
	}

	/**
	 * Import does not depend on the selection.
	 */
	@Override
	public boolean canHandle(Object element) {
		return true;
	}

	@Override
	public void run() {
		Shell shell = section.getSection().getShell();
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText("Import Team Project Set");
		dialog.setFilterExtensions(new String[] { "*.psf", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		String path = dialog.open();
		if (path == null)
			return;
		IMemento psfRoot;
		try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			psfRoot = XMLMemento.createReadRoot(reader);
		} catch (IOException | WorkbenchException e) {
			MessageDialog.openError(shell, "Import Team Project Set", "Unable to read " + path + ": "
					+ e.getMessage());
			return;
		}
		importProjectSet(psfRoot);
	}

	/**
	 * Merges the root of a psf document into the team project set of the default scope and stores
	 * that set in the blueprint.
	 */
	public void importProjectSet(IMemento psfRoot) {
		ClientBlueprintRequirementScope scope = getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED)
				? ClientBlueprintRequirementScope.SHARED : ClientBlueprintRequirementScope.PERSONAL;
		TeamProjectSetDefinition set = TeamProjectSetDefinition.fromBlueprint(getBlueprint(), scope);
		set.mergeWith(psfRoot);
		section.beginUpdate();
		try {
			set.saveToBlueprint(getBlueprint());
		} finally {
			section.endUpdate();
		}
		notifyOfChanges();
	}
}
