/*
 * Builds the workspace-specific advanced preferences view as two titled tree viewers. One lists
 * incoming preferences whose values differ from the running workspace, and the other lists
 * preferences absent from every managed group. The constructor stores both exported preference
 * trees before adding the viewers, because addTargetCfgContents reads them as viewer inputs. Each
 * viewer is registered with the inherited layout through addTitledSection, and refreshViewer lets
 * callers swap a viewer's input later from the UI thread.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesCollaborationSectionPart;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesComparator;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesContentProvider;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.PreferencesTreeLabelProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;

import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AdvancedPrefsViewComposite extends
		com.privavik.pulse.client.common.collab.ui.topic.preferences.AdvancedPrefsViewComposite {
	private IExportedPreferences notSharedPrefs;
	private IExportedPreferences availableUpdates;

	public AdvancedPrefsViewComposite(PreferencesCollaborationSectionPart parent,IExportedPreferences availableUpdates, IExportedPreferences notSharedPrefs) {
		super(parent);
		this.availableUpdates = availableUpdates;
		this.notSharedPrefs = notSharedPrefs;
		// Runs after super(parent) and after both fields are set; if it ran earlier, both viewers
		// would get null input.
		addTargetCfgContents(parent.getToolkit());
	}
	
	public void addTargetCfgContents(FormToolkit toolkit) {
		Composite parent = (Composite) getContent();
		TitledTreeViewer viewer;
		viewer = new TitledTreeViewer(parent, toolkit, true);
		viewer.setTitle("Available Updates in Workspace");
		// The explanatory message is attached only when the section part is the workspace
		// PreferencesSectionPart; other section parts get the viewer without it.
		if (getSectionPart() instanceof PreferencesSectionPart) {
			((PreferencesSectionPart) getSectionPart()).addTitledViewerWorkspaceMessage(viewer, "<p><b>About Available Updates in Workspace</b></p>"
					+ "<p>Available updates in workspace are preferences that exist on a Managed Shared or Personal group and " +
							"contain different values compared to the existing preferences in the running workspace.</p>", true, false);
		}
		viewer.setContentProvider(new PreferencesContentProvider());
		viewer.setComparator(new PreferencesComparator());
		viewer.setLabelProvider(new PreferencesTreeLabelProvider());
		viewer.setInput(availableUpdates);
		// Each viewer is fully configured and given its input before it is handed to the inherited
		// layout.
		addTitledSection(viewer);
		viewer = new TitledTreeViewer(parent, toolkit, true);
		viewer.setTitle("Not Shared");
		if (getSectionPart() instanceof PreferencesSectionPart) {
			((PreferencesSectionPart) getSectionPart()).addTitledViewerWorkspaceMessage(viewer, "<p><b>About Not Shared</b></p>"
					+ "<p>Not shared preferences are the ones that do not exist at all on a Managed Shared or Personal group.</p>", false , true);
		}
		viewer.setContentProvider(new PreferencesContentProvider());
		viewer.setComparator(new PreferencesComparator());
		viewer.setLabelProvider(new PreferencesTreeLabelProvider());
		viewer.setInput(notSharedPrefs);
		addTitledSection(viewer);
	}
	
	void refreshViewer(final TitledTreeViewer viewer, final IExportedPreferences input) {
		// Display.getCurrent() is null off the UI thread, so a call from a background thread does
		// nothing at all rather than queueing the update.
		if (Display.getCurrent() == null) {
			return;
		}
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The runnable runs later, and the viewer may have been disposed in the meantime;
				// touching a disposed control would fail.
				if (viewer.getControl().isDisposed())
					return;
				viewer.setInput(input);
				viewer.refresh();
			}
		});
	}

	@Override
	protected boolean isNoneShared() {
		return false;
	}
}
