/*
 * Workspace variant of the common remove action that keeps run as inherited but returns false from
 * updateSelection for items in the "Not Shared" or "Available Updates in Workspace" groups, whose
 * trees are rebuilt from live preferences rather than stored ones.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationSectionPart;

import org.eclipse.jface.viewers.IStructuredSelection;

public class RemoveAction extends
		com.privavik.pulse.client.common.collab.ui.topic.preferences.RemoveAction {

	public RemoveAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart);
	}
	
	@Override
	public void run() {
		super.run();
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean updateSelection = super.updateSelection(selection);
		// Only narrows a true result from the superclass; a false from the superclass is returned
		// unchanged.
		if (updateSelection) {
			if ("Not Shared"
					.equals(getSelectionOwnerTitle(selection, getSectionPart()))
					|| "Available Updates in Workspace"
					.equals(getSelectionOwnerTitle(selection, getSectionPart())))
				return false;
		}
		return updateSelection;
	}
	
	
}
