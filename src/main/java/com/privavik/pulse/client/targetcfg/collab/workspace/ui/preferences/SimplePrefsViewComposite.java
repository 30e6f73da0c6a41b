/*
 * Simple preferences view, shown while the advanced checkbox is cleared. The constructor scans the
 * blueprint's merged requirements for workspace-settings data; when some has at least two lines it
 * shows a notice pointing to the advanced view, otherwise a notice and a hyperlink. Activating the
 * link exports all current preferences and passes them as a new workspace-settings requirement to
 * ImportAction for validation and import.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.ImportAction;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class SimplePrefsViewComposite extends com.privavik.pulse.client.common.collab.ui.topic.preferences.SimplePrefsViewComposite {
		
	private final PreferencesSectionPart sectionPart;
	/**
	 * Computed once in the constructor; the section rebuilds this view instead of updating it.
	 */
	private final boolean hasManagedPreferences;
	
	public SimplePrefsViewComposite(Composite dataViewParent,
			FormToolkit toolkit, PreferencesSectionPart dynamicPreferencesSectionPart) {
		super(dataViewParent, toolkit);
		this.sectionPart = dynamicPreferencesSectionPart;
		this.hasManagedPreferences = hasPulseManagedPreferences();
		if (hasManagedPreferences) {
			createPulseManagedContents(toolkit);
		} else {
			createSimpleContents(toolkit);
		}
	}

	private void createPulseManagedContents(FormToolkit toolkit) { 
		addSpacer(toolkit);
		Label label = toolkit
				.createLabel(
						this,
						"Pulse is already managing your workspace preferences.  You must use the advanced view to make changes or stop sharing preferences.",
						SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.verticalIndent = 20;
		label.setLayoutData(layoutData);
	}

	private void createSimpleContents(FormToolkit toolkit) {
		addSpacer(toolkit);
		Label label = toolkit
				.createLabel(
						this,
						"Your workspace preferences are not currently shared.  Click the hyperlink below to share your workspace preferences.",
						SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.verticalIndent = 20;
		label.setLayoutData(layoutData);
		addSpacer(toolkit);
		Hyperlink link = toolkit.createHyperlink(this, "Share local preferences", SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.verticalIndent = 6;
		link.setLayoutData(layoutData);
		link.setUnderlined(true);
		link.addHyperlinkListener(new SharePreferencesHyperlinkListener());
	}
	
	/**
	 * Skips requirements of other types and those with null data, discards the first line, and
	 * returns true once a second line exists. Example: data "x" gives false, while "x\ny" gives
	 * true.
	 */
	private boolean hasPulseManagedPreferences() {
		SortedSet<ClientBlueprintRequirement> reqs = sectionPart.getBlueprint().getMergedRequirements(false);
		for (ClientBlueprintRequirement req : reqs) {
			if (req instanceof ClientBlueprintWorkspaceConfiguration) {
				ClientBlueprintWorkspaceConfiguration bpr = (ClientBlueprintWorkspaceConfiguration) req;
				if (SystemConfigurationType.WORKSPACESETTINGS != bpr.getType()) {
					continue;
				}
				String data = bpr.getData();
				if (data == null) {
					continue;
				}
				BufferedReader in = new BufferedReader(new StringReader(data));
				try {
					in.readLine();
					String line = in.readLine();
					if (line != null) {
						return true;
					}
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	
	private final class SharePreferencesHyperlinkListener extends
			HyperlinkAdapter {
		/**
		 * The root is flushed before export so pending changes are included; the exported bytes
		 * are decoded as UTF-8 and given the current time.
		 */
		public void linkActivated(HyperlinkEvent e) {
			try {
				IEclipsePreferences root = EclipsePreferencesToolkit.getPreferencesService().getRootNode();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				root.flush();
				EclipsePreferencesToolkit.getPreferencesService().exportPreferences(root, EclipsePreferencesToolkit.getAllPreferencesTransfer(), out);
				ClientBlueprintWorkspaceConfiguration bpr = new ClientBlueprintWorkspaceConfiguration();
				out.close();
				bpr.setType(SystemConfigurationType.WORKSPACESETTINGS);
				bpr.setData(out.toString("UTF-8"));
				bpr.setDate(System.currentTimeMillis());
				new ImportAction(sectionPart).validateAndImportRequirement(bpr);
			} catch (Exception ex) {
				// Any failure is logged as a warning and no requirement is imported.
				Logger.getLogger(SimplePrefsViewComposite.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}
}
