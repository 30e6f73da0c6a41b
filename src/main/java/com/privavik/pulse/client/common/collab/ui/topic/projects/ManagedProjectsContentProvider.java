package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The tree of one scope's team project set: its working sets, with their projects under them, and
 * the projects that are in no working set.
 */
public class ManagedProjectsContentProvider implements ITreeContentProvider {
	private final ClientBlueprintRequirementScope scope;
	private LazyBlueprint blueprint;
	protected TeamProjectSetDefinition projectSet;

	public ManagedProjectsContentProvider(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	/**
	 * Reads the set from this blueprint from now on; it is read again on its next use.
	 */
	public void setBlueprint(LazyBlueprint blueprint) {
		this.blueprint = blueprint;
		projectSet = null;
	}

	/**
	 * Reads the scope's set from the blueprint unless it is already read; without a blueprint the
	 * set is empty.
	 */
	protected void populateIfNeeded() {
		if (projectSet == null)
			projectSet = blueprint == null ? new TeamProjectSetDefinition(scope)
					: TeamProjectSetDefinition.fromBlueprint(blueprint, scope);
	}

	public TeamProjectSetDefinition getTeamProjectSet() {
		populateIfNeeded();
		return projectSet;
	}

	public Object[] getElements(Object inputElement) {
		populateIfNeeded();
		List<Object> elements = new ArrayList<Object>(projectSet.getWorkingSets());
		Set<String> inWorkingSets = new HashSet<String>();
		for (WorkingSetDefinition workingSet : projectSet.getWorkingSets())
			inWorkingSets.addAll(workingSet.getProjectNames());
		for (ProjectDefinition project : projectSet.getAllProjects()) {
			if (!inWorkingSets.contains(project.getName()))
				elements.add(project);
		}
		return elements.toArray();
	}

	/**
	 * The children of a working set are the projects of the set that its items name.
	 */
	public Object[] getChildren(Object parentElement) {
		List<ProjectDefinition> children = new ArrayList<ProjectDefinition>();
		if (parentElement instanceof WorkingSetDefinition) {
			WorkingSetDefinition workingSet = (WorkingSetDefinition) parentElement;
			for (String projectName : workingSet.getProjectNames()) {
				ProjectDefinition project = workingSet.getProjectSet().getProjectByName(projectName);
				if (project != null)
					children.add(project);
			}
		}
		return children.toArray();
	}

	/**
	 * Always null, since a project can be in several working sets.
	 */
	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
