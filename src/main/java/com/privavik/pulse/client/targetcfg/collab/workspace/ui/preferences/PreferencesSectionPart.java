/*
 * Builds the workspace-preferences section of a form: a toolbar of import, edit, remove, promote
 * and demote actions, a "Show advanced preferences" checkbox, and a data view composite that is
 * disposed and rebuilt on each refresh. updateDynamic compares the live workspace preferences
 * against the shared and personal preferences merged together and fills two trees: values that
 * differ from the merged ones (availableUpdates) and nodes absent from the merged tree
 * (notSharedPrefs). refresh and persistPrefs both recompute these trees before rebuilding the
 * view, so the advanced view is built from the trees of the latest refresh or save.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.AbstractPreferencesAction;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.ImportAction;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PreferencesSectionPart extends PreferencesCollaborationSectionPart {

	/**
	 * Number of visited nodes that produced an available update or a not-shared entry in the last
	 * updateDynamic; reset to zero at the start of each run.
	 */
	private int notSharedCount = 0;

	private Button advancedViewButton;

	/**
	 * Keys whose workspace value differs from the merged shared and personal value; replaced with
	 * a fresh root on every updateDynamic, so holders of the old tree do not see later changes.
	 */
	private IExportedPreferences availableUpdates;
	private IExportedPreferences notSharedPrefs;

	public PreferencesSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit, false);
		// Only the static UI is built here; no data view exists until refreshViewComposite first
		// runs.
		createContents(toolkit);
	}

	protected void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Workspace Preferences");
		section.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/managedprefs.png"));
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setInfoMessage(getSectionInfoMessage());
		// The toolbar is built first because the actions it stores through the setters are read
		// back by refreshViewComposite and handed to the advanced view.
		initializeToolbar();

		Composite mainComposite = toolkit.createComposite(getContentsParent());
		setMainComposite(mainComposite);
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.verticalSpacing = 1;

		mainComposite.setLayout(layout);
		// The composite spans two columns of the parent grid; the 150-pixel hints only set a
		// preferred size, while FILL with grab lets it grow.
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		layoutData.widthHint = 150;
		layoutData.heightHint = 150;
		mainComposite.setLayoutData(layoutData);
		section.setClient(mainComposite);

		advancedViewButton = new Button(mainComposite, SWT.CHECK);
		advancedViewButton.setText("Show advanced preferences");
		toolkit.adapt(advancedViewButton, false, false);
		layoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		layoutData.widthHint = 220;
		advancedViewButton.setLayoutData(layoutData);
		// Toggling the checkbox rebuilds the view without calling updateDynamic, so the advanced
		// view reuses the trees from the last refresh or save.
		advancedViewButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				refreshViewComposite();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// A programmatic setSelection sends no selection event in SWT, so this only sets the
		// starting state to the simple view.
		advancedViewButton.setSelection(false);
	
	}
	
	@Override
	public void persistPrefs() {
		// The stored preferences change here, so the trees are recomputed; a failure is printed
		// and the view is still rebuilt with whatever the trees held when it stopped.
		super.persistPrefs();
		try {
			updateDynamic();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		refreshViewComposite();
	}

	private void initializeToolbar() {
		ToolBarManager toolBarManager = getSection().getToolBarManager();
		ImportAction importAction = new ImportAction(this);
		setImportAction(importAction);
		toolBarManager.add(importAction);

		Separator12.addSeparator(toolBarManager);

		EditAction editAction = new EditAction(this);
		setEditAction(editAction);
		toolBarManager.add(editAction);

		RemoveAction removeAction = new RemoveAction(this);
		setRemoveAction(removeAction);
		toolBarManager.add(removeAction);

		Separator12.addSeparator(toolBarManager);

		PromoteAction promoteAction = new PromoteAction(this);
		setPromoteAction(promoteAction);
		toolBarManager.add(promoteAction);

		DemoteAction demoteAction = new DemoteAction(this);
		setDemoteAction(demoteAction);
		toolBarManager.add(demoteAction);

		// Forces the toolbar to redraw with the items just added.
		toolBarManager.update(true);
	}

	/**
	 * Disposing the old view first keeps a single data view inside the main composite;
	 * disableActions resets the actions because the old selection went away with it.
	 */
	protected void refreshViewComposite() {
		Composite viewComposite = getDataViewComposite();
		if (viewComposite != null && !viewComposite.isDisposed()) {
			viewComposite.dispose();
		}
		disableActions();
		// A cleared checkbox gives the simple view; otherwise the advanced tree gets both computed
		// trees and the four actions whose state it keeps in step with its selection, leaving
		// import out.
		if (!advancedViewButton.getSelection()) {
			setDataViewComposite(new SimplePrefsViewComposite(
					getMainComposite(), getToolkit(),this));
		} else {
			AdvancedPrefsViewComposite advancedTreeViewComposite = new AdvancedPrefsViewComposite(
					this, availableUpdates, notSharedPrefs);
			advancedTreeViewComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			advancedTreeViewComposite
					.setActionsToUpdate(new AbstractPreferencesAction[] {
							getEditAction(), getRemoveAction(),
							getPromoteAction(), getDemoteAction() });
			setDataViewComposite(advancedTreeViewComposite);
		}
		// The new view is laid out, then the main composite, so the new child is given space.
		getDataViewComposite().layout(true);
		getMainComposite().layout();
	}

	@Override
	public void refresh(LazyBlueprint lazyBlueprint,
			BlueprintAwareSectionPart.RefreshTrigger refreshTrigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		super.refresh(lazyBlueprint, refreshTrigger, scope, requirement);
		// Stops after the superclass refresh when the section widgets are already disposed, so no
		// disposed widget is touched.
		if (getContentsParent().isDisposed()) {
			return;
		}
		try {
			updateDynamic();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		refreshViewComposite();
		// Called after the view is rebuilt so the section sees its new children.
		getSection().childrenUpdated();
	}

	/**
	 * For each node of the clean preference tree, a node path also present in the merged tree
	 * compares key by key, with a missing key read as an empty string. Example: workspace a=1
	 * against merged a=2 puts a=1 into availableUpdates and counts one node. A path absent from
	 * merged copies every key into notSharedPrefs and counts the node even when it has no keys.
	 */
	private void updateDynamic() throws CoreException, BackingStoreException {
		availableUpdates = EclipsePreferencesToolkit.newRoot();
		notSharedPrefs = EclipsePreferencesToolkit.newRoot();
		final IExportedPreferences merged = EclipsePreferencesToolkit
				.newRoot();
		EclipsePreferencesToolkit.merge(merged, getSharedPrefs());
		EclipsePreferencesToolkit.merge(merged, getPersonalPrefs());
		// The merged tree is flushed before the visitor queries it with nodeExists and node.
		merged.flush();
		final IEclipsePreferences eclipseCleanPreferences = EclipsePreferencesToolkit
				.getEclipseCleanPreferences();

		notSharedCount = 0;
		eclipseCleanPreferences.accept(new IPreferenceNodeVisitor() {

			public boolean visit(IEclipsePreferences node)
					throws BackingStoreException {
				boolean update = false;
				if (merged.nodeExists(node.absolutePath())) {
					Preferences dynamicNode = availableUpdates
							.node(node.absolutePath());
					Preferences mergedNode = merged.node(node.absolutePath());
					for (String key : node.keys()) {
						String value = node.get(key, "");
						if (!mergedNode.get(key, "").equals(value)) {
							dynamicNode.put(key,value);
							update = true;
						}
					}
				} else {
					Preferences notSharedNode = notSharedPrefs
							.node(node.absolutePath());
					for (String key : node.keys()) {
						notSharedNode.put(key, node.get(key, ""));
					}
					update = true;
				}
				if (update) {
					notSharedCount++;
				}
				// Returning true lets the visitor go on into child nodes.
				return true;
			}
		});
		EclipsePreferencesToolkit.cleanNodes(notSharedPrefs);
		availableUpdates.flush();
		EclipsePreferencesToolkit.cleanNodes(availableUpdates);
	}

	/**
	 * Package-private so the workspace actions and views can read the not-shared tree.
	 */
	IExportedPreferences getNotSharedPrefs() {
		return notSharedPrefs;
	}


	/**
	 * Builds forms-text markup: the caller's initial part, an Actions heading, then list items
	 * chosen by the two flags; with both flags set, two Promote items appear. The items name the
	 * image keys shareImg and stopShareImg, and addInfoMessageImages is then called on the same
	 * viewer.
	 */
	protected void addTitledViewerWorkspaceMessage(TitledTreeViewer treeViewer, String initialPart, boolean showManaged, boolean showNotManaged) {
		StringBuffer buffer = new StringBuffer("<form>");
		buffer.append(initialPart);
		buffer.append("<p><b>Actions</b></p>");
		if (showManaged) {
			buffer.append("<li style=\"image\" value=\"shareImg\">");
			buffer.append("Promote - Will promote the available items to the 'Managed: Shared' group overriding the shared values. In case you do not have freelance access it will be promoted to the 'Managed:Personal' group following the same rules. ");
			buffer.append("May be disabled if you do not have permissions to alter the shared configuration</li>");
			buffer.append("<li style=\"image\" value=\"stopShareImg\">");
			buffer.append("Demote - Will override the workspace value for the selected items with the value from the 'Managed: Shared' group if exists, otherwise it will use the 'Managed: Personal' values to replace it. ");
			buffer.append("</li>");
		}
		if (showNotManaged) {
			buffer.append("<li style=\"image\" value=\"shareImg\">");
			buffer.append("Promote - Will promote the items to the 'Managed: Shared' group. In case you do not have a Freelance license it will be promoted to the 'Managed:Personal' group. ");
			buffer.append("</li>");
		}
		buffer.append("</form>");
		treeViewer.setInfoMessage(buffer.toString());
		addInfoMessageImages(treeViewer);
	}

}
