/*
 * Extends the shared project set section with two workspace tree viewers, one listing local
 * changes and one listing items not yet managed. It also wires the import, promote, demote and
 * remove actions. Workspace resource events and working set property changes trigger
 * refreshWorkspaceProjects. Both listeners are registered in the constructor and removed when the
 * section widget is disposed. Membership and change queries ask the personal scope first and then
 * the shared scope, through the managed content providers that this class creates.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.ImportAction;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Blueprint configuration for project sets. Allows the user to add project to
 * either the personal or shared project sets. In addition, provides access to
 * the import action.
 */
public class ProjectSetSectionPart extends
		com.privavik.pulse.client.common.collab.ui.topic.projects.ProjectSetSectionPart {
	public ProjectSetSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		// The listeners are registered before the section is disposed. CleanupListener removes
		// both of them on dispose, so they live exactly as long as the section widget.
		ProjectChangedListener projectListener = new ProjectChangedListener();
		ResourcesPlugin.getWorkspace()
				.addResourceChangeListener(projectListener);
		WorkingSetChangedListener workingSetListener = new WorkingSetChangedListener();
		PlatformUI.getWorkbench().getWorkingSetManager()
				.addPropertyChangeListener(workingSetListener);
		getSection().addDisposeListener(
				new CleanupListener(projectListener, workingSetListener));
	}

	/**
	 * Runs the inherited body first, because the new viewers are placed inside projectViewers,
	 * which that body sets up.
	 */
	protected void createSectionBody(FormToolkit toolkit) {
		super.createSectionBody(toolkit);
		
		Composite parent = (Composite)projectViewers.getContent();

		// workspace project viewers
		{
			TitledTreeViewer treeViewer = new TitledTreeViewer(parent, toolkit, true);
			treeViewer.setExpandable(true);
			addTitledViewerMessage(
							treeViewer,
							"<p><b>About Local Changes in Workspace</b></p>"
							+"<p>Projects and working sets with changes are listed allowing you to decide to "
							+"update the shared or personal configuration with incremental changes.</p>",
							false, true, false);
			treeViewer.setTitle("Local Changes in Workspace");
			// Both workspace viewers use the same content provider class and differ only in Mode:
			// CHANGES here and NOTYETSHARED below.
			treeViewer.setContentProvider(new WorkspaceProjectsContentProvider(this, WorkspaceProjectsContentProvider.Mode.CHANGES));
			treeViewer.setLabelProvider(new ProjectSetLabelProvider());
			treeViewer.setSorter(new ViewerSorter());
			projectViewers.addTitledSection(treeViewer);
		}
		
		{
			TitledTreeViewer treeViewer = new TitledTreeViewer(parent, toolkit, true);
			treeViewer.setExpandable(true);
			addTitledViewerMessage(
							treeViewer,
							"<p><b>About Not Yet Managed</b></p>"
							+"<p>Projects and working sets not yet shared are listed allowing you to decide to share the "
							+"projects or working sets with others or access them on other systems.</p>",
							false, true, false);
			treeViewer.setTitle("Not Yet Managed");
			treeViewer.setContentProvider(new WorkspaceProjectsContentProvider(this, WorkspaceProjectsContentProvider.Mode.NOTYETSHARED));
			treeViewer.setLabelProvider(new ProjectSetLabelProvider());
			treeViewer.setSorter(new ViewerSorter());
			projectViewers.addTitledSection(treeViewer);
		}
		
		// Tells the section that its children changed once both viewers have been added.
		getSection().childrenUpdated();

	}

	private final class CleanupListener implements DisposeListener {
		private final ProjectChangedListener projectsListener;
		private final WorkingSetChangedListener workingSetsListener;

		private CleanupListener(ProjectChangedListener projectsListener,
				WorkingSetChangedListener workingSetsListener) {
			this.projectsListener = projectsListener;
			this.workingSetsListener = workingSetsListener;
		}

		public void widgetDisposed(DisposeEvent e) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(
					projectsListener);
			PlatformUI.getWorkbench().getWorkingSetManager()
					.removePropertyChangeListener(workingSetsListener);
		}
	}

	/**
	 * Each flag that is set appends one list item, with its icon name, to the action description
	 * markup; with all flags false nothing is appended.
	 */
	@Override
	protected void addActionDescriptions(StringBuffer str, boolean deleteFlag,
			boolean promoteFlag, boolean demoteFlag) {
		if (deleteFlag) {
            str.append("<li style=\"image\" value=\"removeImg\">");
			str.append("Remove - Remove the selected project or working set from the shared configuration. ");
			str.append("May be disabled if you do not have permissions to remove the item or if it is already in the workspace.</li>");
		}
		if (promoteFlag) {
            str.append("<li style=\"image\" value=\"shareImg\">");
			str.append("Promote - If promoting a workspace item, will add the project or working set to the shared configuration. ");
			str.append("For personally shared items, will promote it to be available for your team.</li>");
		}
		if (demoteFlag) {
            str.append("<li style=\"image\" value=\"stopShareImg\">");
			str.append("Demote - If demoting a shared item, will move the project or working set to the personal configuration. ");
			str.append("For personal items, you can only demote if the item is available in the workspace, otherwise use remove.</li>");
		}
	}

	/**
	 * Import starts enabled. Promote, demote and remove start disabled and are registered as
	 * selection listeners on the viewers, which can then change their enablement.
	 */
	protected void createActions() {
		importAction = new ImportAction(this);
		importAction.setEnabled(true);
		promoteAction = new PromoteAction(this);
		promoteAction.setEnabled(false);
		projectViewers.addSelectionListener(promoteAction);
		demoteAction = new DemoteAction(this);
		demoteAction.setEnabled(false);
		projectViewers.addSelectionListener(demoteAction);
		deleteAction = new DeleteAction(this);
		deleteAction.setEnabled(false);
		projectViewers.addSelectionListener(deleteAction);
	}

	/**
	 * Returns the workspace-specific provider subclass. The queries below cast the personal and
	 * shared providers back to that subclass, so they depend on this factory producing both of
	 * them.
	 */
	protected com.privavik.pulse.client.common.collab.ui.topic.projects.ManagedProjectsContentProvider createManagedContentProvider(
			ClientBlueprintRequirementScope scope) {
		return new ManagedProjectsContentProvider(scope);
	}

	/**
	 * True if either scope holds the working set. The personal scope is checked first, and the
	 * shared scope is asked only if that check fails.
	 */
	public boolean hasWorkingSet(IWorkingSet ws) {
		return ((ManagedProjectsContentProvider) managedPersonalContentProvider)
						.hasWorkingSet(ws)
				|| ((ManagedProjectsContentProvider) managedSharedContentProvider)
						.hasWorkingSet(ws);
	}
	
	public boolean hasChanged(IWorkingSet ws) {
		return ((ManagedProjectsContentProvider) managedPersonalContentProvider)
						.hasChanged(ws)
				|| ((ManagedProjectsContentProvider) managedSharedContentProvider)
						.hasChanged(ws);
	}

	public boolean hasProject(IProject project) {
		return ((ManagedProjectsContentProvider) managedPersonalContentProvider)
						.hasProject(project)
				|| ((ManagedProjectsContentProvider) managedSharedContentProvider)
						.hasProject(project);
	}
	
	public boolean hasChanged(IProject project) {
		return ((ManagedProjectsContentProvider) managedPersonalContentProvider)
						.hasChanged(project)
				|| ((ManagedProjectsContentProvider) managedSharedContentProvider)
						.hasChanged(project);
	}

	/**
	 * Turns resource events into background refresh jobs, with at most one pending job per
	 * project.
	 */
	private final class ProjectChangedListener implements
			IResourceChangeListener {
		private Set<IProject> scheduledProjects = new HashSet<IProject>();

		public void resourceChanged(IResourceChangeEvent event) {
			IResourceDelta delta = event.getDelta();
			if (delta == null) {
				return;
			}
			// Only direct children of the root delta, that is projects, which were added or
			// changed are examined.
			IResourceDelta[] children = delta
					.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.CHANGED);
			for (int i = 0; i < children.length; i++) {
				IResourceDelta child = children[i];
				// The OPEN flag is set when a project has been opened or closed.
				boolean isOpenOrClosed = (child.getFlags() & IResourceDelta.OPEN) != 0;
				IResource resource = child.getResource();
				if (resource != null) {
					IProject project = resource.getProject();
					if (project != null) {
						// A change that reports no deeper affected children counts as a change to
						// the project itself. A change with nested children is ignored unless the
						// OPEN flag is set.
						boolean isContentChanged = child.getAffectedChildren().length == 0 && child.getKind() == IResourceDelta.CHANGED;
						boolean isMetaChange = resource instanceof IProject && child.getKind() == IResourceDelta.ADDED;
						if (isOpenOrClosed || isContentChanged || isMetaChange) {
							boolean schedule = false;
							// The set is shared between the event thread and running jobs, so
							// every access is synchronized. While a project has a pending job,
							// further events for it schedule nothing.
							synchronized (scheduledProjects) {
								if (!scheduledProjects.contains(project)) {
									scheduledProjects.add(project);
									schedule = true;
								}
							}
							if (schedule) {
								Job j = new Job("refresh-projects") {
									protected IStatus run(
											IProgressMonitor monitor) {
										synchronized (scheduledProjects) {
											// The project is removed before the refresh runs, so
											// an event that arrives during the refresh schedules a
											// new job instead of being lost.
											scheduledProjects.remove(project);
										}
										refreshWorkspaceProjects(true);
										return Status.OK_STATUS;
									}
								};
								// Using the project as the scheduling rule keeps the refresh from
								// running at the same time as other jobs that hold a rule on that
								// project.
								j.setRule(project);
								j.schedule();
							}
						}
					}
				}
			}
		}
	}

	private final class WorkingSetChangedListener implements
			IPropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			// Every working set property change triggers a full refresh, whatever the property or
			// the working set.
			refreshWorkspaceProjects(true);
		}
	}
}
