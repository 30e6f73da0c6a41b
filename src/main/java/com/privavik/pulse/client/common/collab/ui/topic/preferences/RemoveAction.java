package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Removes the selected nodes from the stored tree they are in.
 */
public class RemoveAction extends AbstractPreferencesAction {

	public RemoveAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart, "Remove");
		setToolTipText("Remove the selected preferences from their group");
	}

	@Override
	public void run() {
		try {
			removeNodes(getStructuredSelection());
			getSectionPart().persistPrefs();
		} catch (Throwable e) {
			genericErrorHandle(e);
		}
	}

	/**
	 * Enabled for nodes in the stored tree of a scope the user may change.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection sel) {
		return isPreferencesSelection(sel) && getSelectionScope(sel) != null
				&& getSectionPart().getBlueprint().isScopeModifiable(getSelectionScope(sel));
	}
}
