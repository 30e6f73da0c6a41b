package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Moves the selected nodes of the personal tree into the shared one.
 */
public class PromoteAction extends AbstractPreferencesAction {

	public PromoteAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart, "Promote");
		setToolTipText("Share the selected preferences");
	}

	@Override
	public void run() {
		if (getSelectionScope(getStructuredSelection()) != ClientBlueprintRequirementScope.PERSONAL) {
			return;
		}
		try {
			move(getStructuredSelection(), ClientBlueprintRequirementScope.SHARED);
		} catch (Throwable e) {
			genericErrorHandle(e);
		}
	}

	/**
	 * Refused for the shared tree, whose nodes are shared already, and for the personal tree when
	 * the user may not change SHARED. Nodes of other trees are promoted by subclasses.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection sel) {
		if (!isPreferencesSelection(sel)) {
			return false;
		}
		ClientBlueprintRequirementScope scope = getSelectionScope(sel);
		if (scope == ClientBlueprintRequirementScope.SHARED) {
			return false;
		}
		return scope == null || getSectionPart().getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
	}
}
