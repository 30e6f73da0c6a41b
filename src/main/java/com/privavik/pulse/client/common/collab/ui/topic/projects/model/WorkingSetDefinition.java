package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;

/**
 * A working set of a team project set, kept as the memento its saveState wrote. Its "item"
 * children carry the "projectName" of the project each element belongs to.
 */
public class WorkingSetDefinition {
	private final TeamProjectSetDefinition projectSet;
	private final XMLMemento memento;

	/**
	 * Keeps a copy of the memento, so later changes to the given one do not reach it.
	 */
	public WorkingSetDefinition(TeamProjectSetDefinition projectSet, IMemento workingSetMemento) {
		this.projectSet = projectSet;
		this.memento = XMLMemento.createWriteRoot("workingSet"); //$NON-NLS-1$
		memento.putMemento(workingSetMemento);
	}

	public String getName() {
		return memento.getString("name"); //$NON-NLS-1$
	}

	public TeamProjectSetDefinition getProjectSet() {
		return projectSet;
	}

	/**
	 * @return the stored memento, from which the working set manager can create the working set
	 */
	public IMemento getMemento() {
		return memento;
	}

	/**
	 * Turns a working set item back into its element through the item's factory and gives the item
	 * the "projectName" of the element's project, if it has one.
	 * 
	 * @return the element, or null if the factory cannot create it
	 */
	public static IAdaptable restoreItem(IMemento item) {
		IAdaptable element = PlatformUI.getWorkbench().getElementFactory(item.getString("factoryID")) //$NON-NLS-1$
				.createElement(item);
		IProject project = Adapters.adapt(element, IProject.class);
		if (project != null)
			item.putString("projectName", project.getName()); //$NON-NLS-1$
		return element;
	}

	/**
	 * @return the project names of the items, in item order
	 */
	public Set<String> getProjectNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (IMemento item : memento.getChildren("item")) { //$NON-NLS-1$
			String projectName = item.getString("projectName"); //$NON-NLS-1$
			if (projectName != null)
				names.add(projectName);
		}
		return names;
	}

	/**
	 * True when both have the same name and their items name the same projects, in any order.
	 */
	public boolean equivalentTo(WorkingSetDefinition other) {
		return other != null && Objects.equals(getName(), other.getName())
				&& getProjectNames().equals(other.getProjectNames());
	}
}
