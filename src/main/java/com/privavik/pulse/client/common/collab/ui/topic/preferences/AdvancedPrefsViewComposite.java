/*
 * Builds the advanced view of the preferences section: one titled tree per stored scope tree,
 * SHARED first and PERSONAL second, each with its content provider, comparator, label provider and
 * an info message whose images the section part registers. When neither scope holds a tree, only a
 * notice label is shown and no trees are added. The titles double as keys: the actions compare the
 * selection owner's title with them to decide which scope a selection belongs to.
 * setActionsToUpdate makes the actions listen to the trees' selection so their enablement follows
 * it.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersComposite;

import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The advanced view: the trees stored in the blueprint's SHARED and PERSONAL scopes, whose
 * selection drives the section's actions.
 */
public class AdvancedPrefsViewComposite extends TitledViewersComposite {
	/**
	 * AbstractPreferencesAction.getSelectionScope matches these titles exactly, so a tree whose
	 * title matches neither gives a null scope, and Edit and Demote then stay disabled for its
	 * nodes.
	 */
	static final String SHARED_TITLE = "Managed: Shared";
	static final String PERSONAL_TITLE = "Managed: Personal";

	private final PreferencesCollaborationSectionPart sectionPart;

	public AdvancedPrefsViewComposite(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart.getMainComposite(), sectionPart.getToolkit());
		this.sectionPart = sectionPart;
		// This reads the trees loaded by the section part's last refresh; before any refresh both
		// are null and the notice is shown.
		if (isNoneShared()) {
			sectionPart.getToolkit().createLabel((Composite) getContent(),
					"No preferences are shared yet. Use Import to share an exported preferences file.", SWT.WRAP)
					.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			// With no viewers there is no selection, so the selection-driven actions cannot be
			// enabled; Import does not depend on a selection.
			return;
		}
		// A viewer is added even when only one scope holds a tree, so the other viewer gets a null
		// input.
		addStoredViewer(SHARED_TITLE, sectionPart.getSharedPrefs(), "<p><b>About Managed: Shared</b></p>"
				+ "<p>Preferences stored in the blueprint's shared group. They are applied to the workspace of every team member.</p>"
				+ "<p><b>Actions</b></p>"
				+ "<li style=\"image\" value=\"editImg\">Edit - Changes the values of the selected preferences.</li>"
				+ "<li style=\"image\" value=\"removeImg\">Remove - Removes the selected preferences from the group.</li>"
				+ "<li style=\"image\" value=\"stopShareImg\">Demote - Moves the selected preferences to the 'Managed: Personal' group.</li>"
				+ "<p>The actions may be disabled if you do not have permissions to alter the shared configuration.</p>");
		addStoredViewer(PERSONAL_TITLE, sectionPart.getPersonalPrefs(), "<p><b>About Managed: Personal</b></p>"
				+ "<p>Preferences stored in your personal group. They are applied to your own workspaces only.</p>"
				+ "<p><b>Actions</b></p>"
				+ "<li style=\"image\" value=\"editImg\">Edit - Changes the values of the selected preferences.</li>"
				+ "<li style=\"image\" value=\"removeImg\">Remove - Removes the selected preferences from the group.</li>"
				+ "<li style=\"image\" value=\"shareImg\">Promote - Moves the selected preferences to the 'Managed: Shared' group. "
				+ "May be disabled if you do not have permissions to alter the shared configuration.</li>");
	}

	private void addStoredViewer(String title, IExportedPreferences input, String message) {
		TitledTreeViewer viewer = new TitledTreeViewer((Composite) getContent(), sectionPart.getToolkit(), true);
		viewer.setTitle(title);
		viewer.setInfoMessage("<form>" + message + "</form>");
		// Registers the images that the markup's value attributes name (editImg, removeImg,
		// shareImg, stopShareImg).
		sectionPart.addInfoMessageImages(viewer);
		viewer.setContentProvider(new PreferencesContentProvider());
		viewer.setComparator(new PreferencesComparator());
		viewer.setLabelProvider(new PreferencesTreeLabelProvider());
		// JFace needs the content provider set before setInput, so the input is given last.
		viewer.setInput(input);
		addTitledSection(viewer);
	}

	public PreferencesCollaborationSectionPart getSectionPart() {
		return sectionPart;
	}

	/**
	 * @return whether neither scope holds preferences; the view then shows a notice instead of the
	 *         trees
	 */
	protected boolean isNoneShared() {
		return sectionPart.getSharedPrefs() == null && sectionPart.getPersonalPrefs() == null;
	}

	/**
	 * Lets the actions follow the selection of the view's trees.
	 */
	public void setActionsToUpdate(AbstractPreferencesAction[] actions) {
		for (AbstractPreferencesAction action : actions) {
			addSelectionListener(action);
		}
	}
}
