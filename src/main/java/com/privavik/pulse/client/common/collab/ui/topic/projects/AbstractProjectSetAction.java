package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Base of the actions of the projects section. An action is enabled when it can handle every
 * element of a non-empty selection.
 */
public abstract class AbstractProjectSetAction extends BaseSelectionListenerAction {
	/**
	 * The group id of the projects topic's pending changes.
	 */
	static final String GROUP_ID = "com.privavik.pulse.client.common.collab.ui.topic.projects"; //$NON-NLS-1$

	protected ProjectSetSectionPart section;

	protected AbstractProjectSetAction(ProjectSetSectionPart section, String text) {
		super(text);
		this.section = section;
	}

	protected LazyBlueprint getBlueprint() {
		return section.getBlueprint();
	}

	/**
	 * Whether the action applies to the selected element.
	 */
	public abstract boolean canHandle(Object element);

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		if (selection.isEmpty())
			return false;
		for (Object element : selection.toArray()) {
			if (!canHandle(element))
				return false;
		}
		return true;
	}

	/**
	 * Recomputes the projects topic's pending changes after the blueprint changed.
	 */
	protected void notifyOfChanges() {
		getBlueprint().getTransientContext().getPendingChanges().refreshGroup(getBlueprint(), GROUP_ID);
	}

	/**
	 * @return the team project set of a project or working set definition, or null for another
	 *         element
	 */
	protected static TeamProjectSetDefinition getProjectSet(Object element) {
		if (element instanceof ProjectDefinition)
			return ((ProjectDefinition) element).getProjectSet();
		if (element instanceof WorkingSetDefinition)
			return ((WorkingSetDefinition) element).getProjectSet();
		return null;
	}

	/**
	 * Sorts the definitions among the elements into the two sets.
	 * 
	 * @return the team project set of the last definition, or null if there is none
	 */
	protected static TeamProjectSetDefinition collectDefinitions(Object[] elements,
			Set<WorkingSetDefinition> workingSets, Set<ProjectDefinition> projects) {
		TeamProjectSetDefinition set = null;
		for (Object element : elements) {
			if (element instanceof WorkingSetDefinition)
				workingSets.add((WorkingSetDefinition) element);
			else if (element instanceof ProjectDefinition)
				projects.add((ProjectDefinition) element);
			if (getProjectSet(element) != null)
				set = getProjectSet(element);
		}
		return set;
	}
}
