/*
 * Plugs the team project set requirement into the blueprint's pending-changes flow.
 * canHandleRequirement claims only TEAMPROJECTSET workspace configurations. createSelectableItems
 * compares the blueprint with the workspace through ProjectSetDeltas and turns each delta into a
 * selectable item whose data is the delta itself. applySelectableItems reads those deltas back
 * from the chosen items, orders them and applies them in a job holding the workspace root rule,
 * then waits and returns any failures collected. getPresentation supplies the texts and label
 * provider for these items.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChangesPresentationDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ProjectsTopicContributor extends
		com.privavik.pulse.client.common.collab.ui.topic.projects.ProjectsTopicContributor
		implements IUserSelectableCollaborationTopicContributor {

	public BlueprintAwareSectionPart createSectionPart(Composite parent,
			FormToolkit toolkit) {		
		return new ProjectSetSectionPart(parent, toolkit);
	}

	/**
	 * Returns true only for a ClientBlueprintWorkspaceConfiguration of type TEAMPROJECTSET; any
	 * other requirement, including null, gives false.
	 */
	public boolean canHandleRequirement(ClientBlueprintRequirement requirement) {
		if (requirement instanceof ClientBlueprintWorkspaceConfiguration
				&& ((ClientBlueprintWorkspaceConfiguration) requirement)
						.getType() == SystemConfigurationType.TEAMPROJECTSET)
			return true;

		return false;
	}

	public Set<ClientBlueprintSelectableItem> createSelectableItems(
			LazyBlueprint blueprint, ClientBlueprintSelectableGroup group,
			IProgressMonitor monitor) {
		ProjectSetDeltas deltas = new ProjectSetDeltas();
		// A failure while computing deltas is logged and not rethrown, so the items built below
		// come from whatever deltas were gathered before it, possibly none.
		try {
			deltas
					.determineDeltas(blueprint, SubMonitor.convert(monitor));
		} catch (Throwable t) {
			Logger
					.getLogger(ProjectsTopicContributor.class.getName())
					.log(
							Level.WARNING,
							"Unable to determine deltas at this time",
							t);
		}
		Set<ClientBlueprintSelectableItem> items = new HashSet<ClientBlueprintSelectableItem>();
		for (IProjectSetDelta delta : deltas.getDeltas()) {
			items.add(delta.createSelectableItem(group));
		}
		group
				.setApplicationCost(50);
		return items;
	}

	public PendingChangesPresentationDefinition getPresentation() {
		PendingChangesPresentationDefinition definition = new PendingChangesPresentationDefinition();
		definition.singleItemPattern = "Apply {0} project change; {1} excluded"; //$NON-NLS-1$
		definition.multiItemPattern = "Apply {0} project changes; {1} excluded"; //$NON-NLS-1$
		definition.summaryDescription = "Use details to control specific changes."; //$NON-NLS-1$
		definition.detailsText = "Choose specific projects to check out/update:"; //$NON-NLS-1$
		definition.labelProvider = new ProjectSetUpdatesLabelProvider();
		definition.infoText = "<form><p><b>Workspace Project Changes</b></p>" //$NON-NLS-1$
				+ "<p>Workspace project changes represent projects and/or " //$NON-NLS-1$
				+ "project sets that have been associated with the profile. " //$NON-NLS-1$
				+ "Pulse can import these projects into your workspace automatically.</p>" //$NON-NLS-1$
				+ "<p>You may opt to install or decline project changes individually." //$NON-NLS-1$
				+ "</p></form>"; //$NON-NLS-1$
		definition.infoImages = null;
		return definition;
	}

	public IStatus applySelectableItems(
			Collection<ClientBlueprintSelectableItem> selectedItems,
			IProgressMonitor monitor) {
		// Puts every ProjectDelta before every WorkingSetDelta, and within each kind orders by
		// column-0 text ignoring case, with a case-sensitive tie break: "Alpha" sorts before
		// "alpha" because 'A' is below 'a'. Two deltas of the same class with identical text
		// compare as 0, so the TreeSet keeps only the first one added. The casts assume these two
		// delta classes are the only ones passed in.
		Set<IProjectSetDelta> deltasToApply = new TreeSet<IProjectSetDelta>(
				new Comparator<IProjectSetDelta>() {
					public int compare(IProjectSetDelta o1, IProjectSetDelta o2) {
						int result;
						if (o1 instanceof ProjectDelta) {
							if (o2 instanceof WorkingSetDelta) {
								return -1;
							}

							ProjectDelta v1 = (ProjectDelta) o1, v2 = (ProjectDelta) o2;
							result = v1.getSelectableItemText(0)
									.compareToIgnoreCase(
											v2.getSelectableItemText(0));
							if (result == 0) {
								result = v1.getSelectableItemText(0).compareTo(
										v2.getSelectableItemText(0));
							}
							return result;
						}

						if (o2 instanceof ProjectDelta) {
							return 1;
						} else {
							WorkingSetDelta v1 = (WorkingSetDelta) o1, v2 = (WorkingSetDelta) o2;
							result = v1.getSelectableItemText(0)
									.compareToIgnoreCase(
											v2.getSelectableItemText(0));
							if (result == 0) {
								result = v1.getSelectableItemText(0).compareTo(
										v2.getSelectableItemText(0));
							}
							return result;
						}
					}
				});
		// Total work is the sum of cost() over items that are not NOTSELECTED; three working set
		// deltas at cost 1 each give 3 units, and each delta later consumes exactly its own cost
		// from smon.
		int workAmount = 0;
		for (ClientBlueprintSelectableItem item : selectedItems) {
			if (item.getState() == ClientBlueprintSelectableItem.ItemState.NOTSELECTED)
				continue;

			// The item's data is the delta that built it in createSelectableItem, so this cast
			// relies on the items coming from this contributor.
			IProjectSetDelta delta = (IProjectSetDelta) item.getData();
			workAmount += delta.cost();
			deltasToApply.add(delta);
		}

		final SubMonitor smon = SubMonitor.convert(monitor,
				"Applying project set changes", workAmount);
		// Gathers the non-OK status of each delta; the job itself returns OK, so failures reach
		// the caller only through this object after join.
		final MultiStatus status = new MultiStatus(
				"com.privavik.pulse.client.targetcfg.collab.workspace.ui", //$NON-NLS-1$
				0, "Failures applying workspace settings:", null); //$NON-NLS-1$
		Job applyJob = new Job("workspace-apply") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Deltas run in the comparator's order, so projects are applied before working
				// sets; a failed delta does not stop the ones after it.
				for (IProjectSetDelta delta : deltasToApply) {
					smon.subTask(delta.getName());
					IStatus childStatus = delta.applyDelta(smon.newChild(delta
							.cost(), SubMonitor.SUPPRESS_ALL_LABELS));
					if (!childStatus.isOK())
						status.add(childStatus);
				}
				return Status.OK_STATUS;
			}
		};
		// The workspace root rule keeps other jobs that hold workspace resource rules from running
		// alongside the apply; as a system job it is kept out of the normal progress display.
		applyJob.setRule(ResourcesPlugin.getWorkspace().getRoot());
		applyJob.setSystem(true);
		applyJob.setUser(false);
        applyJob.schedule();
        
        // The caller waits for the job, so the status built by the job can be returned from this
        // method. If the wait is interrupted, the deltas may still be running: the interrupt is
        // kept and CANCEL is returned.
        try {
			applyJob.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return Status.CANCEL_STATUS;
		}
        
		// Returns the collected failures when any delta failed, otherwise OK.
		if (!status.isOK())
			return status;

		
		return Status.OK_STATUS;
	}
}
