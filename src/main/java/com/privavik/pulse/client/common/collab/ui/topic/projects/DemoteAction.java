package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

/**
 * Moves shared projects and working sets to the personal team project set.
 */
public class DemoteAction extends AbstractProjectSetAction {

	public DemoteAction(ProjectSetSectionPart section) {
		super(section, "Demote");
		setToolTipText("Demote the selection to the personal configuration");
	}

	/**
	 * A definition of the shared set, when the shared scope can be modified.
	 */
	@Override
	public boolean canHandle(Object object) {
		TeamProjectSetDefinition set = getProjectSet(object);
		return set != null && set.getScope() == ClientBlueprintRequirementScope.SHARED
				&& getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
	}

	/**
	 * Moves the selected definitions from the shared set to the personal one and stores both sets
	 * in the blueprint.
	 */
	@Override
	public void run() {
		Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
		Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();
		TeamProjectSetDefinition sharedSet = collectDefinitions(getStructuredSelection().toArray(), workingSets,
				projects);
		if (sharedSet == null)
			return;
		TeamProjectSetDefinition personalSet = section.getPersonalTeamProjectSet();
		section.beginUpdate();
		try {
			sharedSet.moveTo(workingSets, projects, personalSet);
			personalSet.saveToBlueprint(getBlueprint());
			sharedSet.saveToBlueprint(getBlueprint());
			notifyOfChanges();
		} finally {
			section.endUpdate();
		}
	}
}
