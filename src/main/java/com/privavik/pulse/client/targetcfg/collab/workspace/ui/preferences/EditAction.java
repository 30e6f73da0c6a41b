/*
 * Narrows the inherited edit action so that it is disabled for selections in the "Not Shared" and
 * "Available Updates in Workspace" viewers, which are the titles AdvancedPrefsViewComposite gives
 * its two viewers.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationSectionPart;

import org.eclipse.jface.viewers.IStructuredSelection;

public class EditAction extends
		com.privavik.pulse.client.common.collab.ui.topic.preferences.EditAction {

	public EditAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart);
	}

	@Override
	protected boolean updateSelection(IStructuredSelection sel) {
		boolean updateSelection = super.updateSelection(sel);
		if (!updateSelection){
			return false;
		}

		if ("Not Shared".equals(getSelectionOwnerTitle(sel, getSectionPart())) 
				|| "Available Updates in Workspace".equals(getSelectionOwnerTitle(sel, getSectionPart()))){
			return false;
		}
		return updateSelection;
	}

}
