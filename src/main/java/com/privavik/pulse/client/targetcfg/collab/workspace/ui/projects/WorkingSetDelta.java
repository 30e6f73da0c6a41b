/*
 * Holds one pending working set change from the blueprint, either a set to add or one whose
 * definition changed, and shows it as a selectable item for the projects topic. Its name, texts
 * and cost feed the selection list and the progress total. applyDelta builds the working set from
 * the stored memento through the workbench working set manager.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;

public class WorkingSetDelta implements IProjectSetDelta {

	/**
	 * Both fields are read without null checks, so they must be set before the delta is used.
	 */
	public WorkingSetDefinition workingSetDefinition;
	public WorkingSetDeltaKind kind;

	@Override
	public String toString() {
		return "{" + workingSetDefinition.getName() + "-" + kind.name() + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public String toDescription() {
		StringBuffer buffer = new StringBuffer();
		switch (kind) {
		case NEEDS_ADDITION:
			buffer.append("Check out "); //$NON-NLS-1$
			buffer.append(this.workingSetDefinition.getName());
			buffer.append(" using team provider"); //$NON-NLS-1$
			break;
		case NEEDS_UPDATE_DEFINITION_CHANGED:
			buffer.append("Update "); //$NON-NLS-1$
			buffer.append(this.workingSetDefinition.getName());
			buffer.append(" as definition has changed"); //$NON-NLS-1$
			break;
		}
		return buffer.toString();
	}

	public ClientBlueprintSelectableItem createSelectableItem(
			ClientBlueprintSelectableGroup group) {
		// New items start SELECTED, so the change is applied unless the user deselects it.
		return new ClientBlueprintSelectableItem(group,
				workingSetDefinition.getName(), this, toDescription(),
				ClientBlueprintSelectableItem.ItemState.SELECTED);
	}

	public Object getDefinition() {
		return workingSetDefinition;
	}

	/**
	 * Column 0 is the set name and column 1 the kind label; any other column gives an empty
	 * string.
	 */
	public String getSelectableItemText(int column) {
		switch (column) {
		case 0:
			return workingSetDefinition.getName();
		case 1:
			switch (kind) {
			case NEEDS_ADDITION:
				return "To Add"; //$NON-NLS-1$
			case NEEDS_UPDATE_DEFINITION_CHANGED:
				return "To Update"; //$NON-NLS-1$
			}
			break;
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Each working set change counts as one unit of progress.
	 */
	public int cost() {
		return 1;
	}

	public String getName() {
		return workingSetDefinition.getName();
	}

	public IStatus applyDelta(IProgressMonitor monitor) {
		IWorkingSetManager workingSetManager = PlatformUI.getWorkbench()
				.getWorkingSetManager();
		// Looked up by name: if a set with that name exists, only its elements are replaced;
		// otherwise the set built from the stored memento is added. Both paths return OK.
		IWorkingSet existing = workingSetManager.getWorkingSet(getName());
		IWorkingSet defined = workingSetManager
				.createWorkingSet(workingSetDefinition.getMemento());
		if (existing == null) {
			workingSetManager.addWorkingSet(defined);
		} else {
			existing.setElements(defined.getElements());
		}
		return Status.OK_STATUS;
	}

}
