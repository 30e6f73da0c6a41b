package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

/**
 * Moves personal projects and working sets to the shared team project set.
 */
public class PromoteAction extends AbstractProjectSetAction {

	public PromoteAction(ProjectSetSectionPart section) {
		super(section, "Promote");
		setToolTipText("Promote the selection to the shared configuration");
	}

	@Override
	public void run() {
		promoteFromPersonal(getStructuredSelection().toArray());
	}

	/**
	 * A definition of the personal set, when the shared scope can be modified.
	 */
	@Override
	public boolean canHandle(Object object) {
		TeamProjectSetDefinition set = getProjectSet(object);
		return set != null && set.getScope() == ClientBlueprintRequirementScope.PERSONAL
				&& getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
	}

	/**
	 * Moves the definitions among the elements from the personal set to the shared one and stores
	 * both sets in the blueprint.
	 */
	protected void promoteFromPersonal(Object[] elements) {
		Set<WorkingSetDefinition> workingSets = new HashSet<WorkingSetDefinition>();
		Set<ProjectDefinition> projects = new HashSet<ProjectDefinition>();
		TeamProjectSetDefinition personalSet = collectDefinitions(elements, workingSets, projects);
		if (personalSet == null)
			return;
		TeamProjectSetDefinition sharedSet = section.managedSharedContentProvider.getTeamProjectSet();
		section.beginUpdate();
		try {
			personalSet.moveTo(workingSets, projects, sharedSet);
			sharedSet.saveToBlueprint(getBlueprint());
			personalSet.saveToBlueprint(getBlueprint());
			notifyOfChanges();
		} finally {
			section.endUpdate();
		}
	}
}
