/*
 * Workspace variant of the common promote action. When the selection belongs to the "Available
 * Updates in Workspace" or "Not Shared" group, each selected preference node is merged into the
 * shared or personal preferences, picked by the blueprint's default sharing scope; other
 * selections run the inherited behaviour. When the chosen preferences are null, a new root is
 * filled and added to the blueprint as a new workspace-settings requirement; otherwise
 * persistPrefs saves the change.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationSectionPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.osgi.service.prefs.BackingStoreException;

public class PromoteAction extends com.privavik.pulse.client.common.collab.ui.topic.preferences.PromoteAction {

	public PromoteAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart);
	}
	
	@Override
	public void run() {
		IStructuredSelection structuredSelection = getStructuredSelection();
		
		// Any Throwable from the promotion goes to genericErrorHandle, and the inherited run is
		// skipped for these two groups.
		if ("Available Updates in Workspace".equals(getSelectionOwnerTitle(structuredSelection, getSectionPart()))
				|| "Not Shared".equals(getSelectionOwnerTitle(structuredSelection, getSectionPart()))) {
			try {
				promoteExisting(structuredSelection);
			} catch (Throwable e) {
				genericErrorHandle(e);
			}
			return;
		}
		super.run();
	}
	

	private void promoteExisting(IStructuredSelection selection)
			throws CoreException, BackingStoreException,
			UnsupportedEncodingException, ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {
		
		// Each selected element must be an IEclipsePreferences node; scope and target preferences
		// are looked up again for every node.
		for (Iterator itr = selection.iterator(); itr.hasNext();) {
			IEclipsePreferences node = (IEclipsePreferences) itr.next();
			ClientBlueprintRequirementScope sharingScope = getDefaultSharingScope(getSectionPart().getBlueprint());
			IExportedPreferences prefs = getSectionPart().getSharedPrefs();
			if (ClientBlueprintRequirementScope.PERSONAL.equals(sharingScope)) {
				prefs = getSectionPart().getPersonalPrefs();
			}
			boolean newPrefs = false;
			if (prefs == null) {
				newPrefs = true;
				prefs = EclipsePreferencesToolkit.newRoot();
			}
			// Merges the selected node into the chosen preferences, or into the freshly created
			// root when none existed.
			EclipsePreferencesToolkit.merge(prefs, node);
			if (newPrefs) {
				ClientBlueprintWorkspaceConfiguration bwc = new ClientBlueprintWorkspaceConfiguration();
				bwc.setDate(System.currentTimeMillis());
				bwc.setFileName("");
				bwc.setType(SystemConfigurationType.WORKSPACESETTINGS);
				// The requirement data is the merged root turned into text by toData.
				bwc.setData(EclipsePreferencesToolkit.toData(prefs));
				getSectionPart().getBlueprint().addRequirement(
						sharingScope, bwc);
			} else {
				// For a PreferencesSectionPart this save also recomputes the computed trees and
				// rebuilds the view.
				getSectionPart().persistPrefs();
			}
		}
	}
}
