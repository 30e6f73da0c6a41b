package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 * Removes projects and working sets from their team project set.
 */
public abstract class DeleteAction extends AbstractProjectSetAction {

	public DeleteAction(ProjectSetSectionPart section) {
		super(section, "Remove");
		setToolTipText("Remove the selection from its configuration");
	}

	/**
	 * Removes the selected definitions from their set, the one of the selection's last definition,
	 * and stores that set in the blueprint.
	 */
	@Override
	public void run() {
		Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
		Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();
		TeamProjectSetDefinition set = collectDefinitions(getStructuredSelection().toArray(), workingSets, projects);
		if (set == null)
			return;
		section.beginUpdate();
		try {
			set.remove(workingSets, projects);
			set.saveToBlueprint(getBlueprint());
		} finally {
			section.endUpdate();
		}
		notifyOfChanges();
	}
}
