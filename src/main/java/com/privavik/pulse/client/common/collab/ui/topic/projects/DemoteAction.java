package com.privavik.pulse.client.common.collab.ui.topic.projects;

/**
 * The Demote action of the projects section: moves shared projects and working sets to the
 * personal team project set. Subclasses tell what it handles and run it.
 */
public abstract class DemoteAction extends AbstractProjectSetAction {

	public DemoteAction(ProjectSetSectionPart section) {
		super(section, "Demote");
		setToolTipText("Demote the selection to the personal configuration");
	}
}
