package com.privavik.pulse.client.common.collab.ui.topic.projects;

import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;


import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The blueprint section of the projects topic: the projects and working sets of the shared and
 * personal team project sets, each in a titled tree, with the actions to import, promote, demote
 * and remove them.
 */
public abstract class ProjectSetSectionPart extends BlueprintAwareSectionPart {
	static final String SHARE_ICON = "/icons/actions16/share.png"; //$NON-NLS-1$
	static final String STOP_SHARE_ICON = "/icons/actions16/stopshare.png"; //$NON-NLS-1$
	static final String REMOVE_ICON = "/icons/actions16/remove.png"; //$NON-NLS-1$

	protected TitledViewersComposite projectViewers;
	protected ManagedProjectsContentProvider managedSharedContentProvider;
	protected ManagedProjectsContentProvider managedPersonalContentProvider;
	protected ImportAction importAction;
	protected PromoteAction promoteAction;
	protected DemoteAction demoteAction;
	protected DeleteAction deleteAction;

	private int updateDepth;

	public ProjectSetSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit, Section.EXPANDED);
		SizzleSection section = getSection();
		section.setText("Workspace Projects");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/managedprojects.png")); //$NON-NLS-1$
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setInfoMessage("<form><p>Team projects and working sets in the blueprint are checked out "
				+ "into the workspace of everyone using it. Shared items are for the whole team, personal "
				+ "items only for you.</p></form>");
		createSectionBody(toolkit);
		createActions();
		ToolBarManager toolBar = section.getToolBarManager();
		toolBar.add(importAction);
		Separator12.addSeparator(toolBar);
		toolBar.add(promoteAction);
		toolBar.add(demoteAction);
		toolBar.add(deleteAction);
		toolBar.update(true);
	}

	/**
	 * Creates projectViewers as the section's client, with the trees of the shared and personal
	 * team project sets.
	 */
	protected void createSectionBody(FormToolkit toolkit) {
		projectViewers = new TitledViewersComposite(getSection(), toolkit);
		getSection().setClient(projectViewers);
		managedSharedContentProvider = createManagedContentProvider(ClientBlueprintRequirementScope.SHARED);
		createManagedViewer(toolkit, "Managed: Shared", managedSharedContentProvider,
				"<p><b>About Managed: Shared</b></p><p>Projects and working sets shared with your team.</p>",
				false);
		managedPersonalContentProvider = createManagedContentProvider(ClientBlueprintRequirementScope.PERSONAL);
		createManagedViewer(toolkit, "Managed: Personal", managedPersonalContentProvider,
				"<p><b>About Managed: Personal</b></p><p>Projects and working sets kept for you only, "
						+ "on every system you use.</p>", true);
	}

	private void createManagedViewer(FormToolkit toolkit, String title, ManagedProjectsContentProvider provider,
			String text, boolean promoteFlag) {
		TitledTreeViewer viewer = new TitledTreeViewer((Composite) projectViewers.getContent(), toolkit, true);
		viewer.setExpandable(true);
		addTitledViewerMessage(viewer, text, true, promoteFlag, true);
		viewer.setTitle(title);
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(new ProjectSetLabelProvider());
		viewer.setComparator(new ViewerComparator());
		projectViewers.addTitledSection(viewer);
	}

	protected ManagedProjectsContentProvider createManagedContentProvider(ClientBlueprintRequirementScope scope) {
		return new ManagedProjectsContentProvider(scope);
	}

	/**
	 * Sets the viewer's info message: the text, then the descriptions of its actions.
	 */
	protected void addTitledViewerMessage(TitledTreeViewer viewer, String text, boolean deleteFlag,
			boolean promoteFlag, boolean demoteFlag) {
		StringBuffer str = new StringBuffer("<form>"); //$NON-NLS-1$
		str.append(text);
		str.append("<p><b>Actions</b></p>");
		addActionDescriptions(str, deleteFlag, promoteFlag, demoteFlag);
		str.append("</form>"); //$NON-NLS-1$
		viewer.getInfoText().setImage("removeImg", CommonCollabUIActivator.getImage(REMOVE_ICON)); //$NON-NLS-1$
		viewer.getInfoText().setImage("shareImg", CommonCollabUIActivator.getImage(SHARE_ICON)); //$NON-NLS-1$
		viewer.getInfoText().setImage("stopShareImg", CommonCollabUIActivator.getImage(STOP_SHARE_ICON)); //$NON-NLS-1$
		viewer.setInfoMessage(str.toString());
	}

	/**
	 * Appends one list item for each action the flags name, in the order remove, promote, demote.
	 */
	protected abstract void addActionDescriptions(StringBuffer str, boolean deleteFlag, boolean promoteFlag,
			boolean demoteFlag);

	/**
	 * Creates the import, promote, demote and remove actions; all but import follow the selection
	 * of the project viewers.
	 */
	protected abstract void createActions();

	/**
	 * Refreshes every viewer on the UI thread, after the managed trees read their sets from the
	 * blueprint again if asked. Does nothing while an update is in progress, since endUpdate
	 * refreshes.
	 */
	public void refreshWorkspaceProjects(final boolean reloadManaged) {
		if (updateDepth > 0)
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (projectViewers.isDisposed())
					return;
				if (reloadManaged) {
					managedSharedContentProvider.setBlueprint(getBlueprint());
					managedPersonalContentProvider.setBlueprint(getBlueprint());
				}
				for (TitledTreeViewer viewer : projectViewers.getViewers()) {
					if (viewer.getInput() != getBlueprint())
						viewer.setInput(getBlueprint());
					else
						viewer.refresh();
				}
			}
		});
	}

	public TeamProjectSetDefinition getPersonalTeamProjectSet() {
		return managedPersonalContentProvider.getTeamProjectSet();
	}

	/**
	 * Starts a change of the blueprint; refreshes wait for the matching endUpdate.
	 */
	public void beginUpdate() {
		updateDepth++;
	}

	/**
	 * Ends a change of the blueprint; the outermost one refreshes the viewers from it.
	 */
	public void endUpdate() {
		updateDepth--;
		if (updateDepth == 0)
			refreshWorkspaceProjects(true);
	}

	/**
	 * Called once workspace items were promoted into the blueprint.
	 */
	public void softwarePromoted() {
		refreshWorkspaceProjects(true);
	}

	@Override
	public void refresh(LazyBlueprint blueprint, RefreshTrigger refreshTrigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		super.refresh(blueprint, refreshTrigger, scope, requirement);
		managedSharedContentProvider.setBlueprint(blueprint);
		managedPersonalContentProvider.setBlueprint(blueprint);
		refreshWorkspaceProjects(true);
	}
}
