package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Moves the selected nodes of the shared tree into the personal one.
 */
public class DemoteAction extends AbstractPreferencesAction {

	public DemoteAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart, "Demote");
		setToolTipText("Stop sharing the selected preferences");
	}

	@Override
	public void run() {
		if (getDemoteDestinationScope(getStructuredSelection()) != DestinationScope.PERSONAL) {
			return;
		}
		try {
			move(getStructuredSelection(), ClientBlueprintRequirementScope.PERSONAL);
		} catch (Throwable e) {
			genericErrorHandle(e);
		}
	}

	/**
	 * Enabled for nodes of the personal tree, and of the shared tree when the user may change
	 * SHARED.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection sel) {
		DestinationScope destination = getDemoteDestinationScope(sel);
		return isPreferencesSelection(sel) && (destination == DestinationScope.NOTSHARED || destination == DestinationScope.PERSONAL
				&& getSectionPart().getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED));
	}
}
