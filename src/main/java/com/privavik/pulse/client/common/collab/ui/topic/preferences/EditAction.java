/*
 * Edits the values of the one selected stored node: run asks for each key in sorted order and
 * writes the answers only after every dialog is confirmed, then stores the trees into the
 * blueprint. updateSelection enables it only for a single node with keys in a stored tree of a
 * modifiable scope.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Edits the values of the selected stored preference node, one dialog per key. Nothing changes
 * when a dialog is cancelled.
 */
public class EditAction extends AbstractPreferencesAction {

	public EditAction(PreferencesCollaborationSectionPart sectionPart) {
		super(sectionPart, "Edit");
		setToolTipText("Edit the values of the selected preferences");
	}

	@Override
	public void run() {
		try {
			// The cast relies on updateSelection allowing exactly one preference node.
			IEclipsePreferences node = (IEclipsePreferences) getStructuredSelection().getFirstElement();
			String[] keys = node.keys();
			// The dialogs follow key order, so for keys "b" and "a" the value of "a" is asked
			// first.
			Arrays.sort(keys);
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (String key : keys) {
				InputDialog dialog = new InputDialog(getSectionPart().getSection().getShell(), "Edit Preference",
						"Value of '" + key + "' in " + node.absolutePath() + ":", node.get(key, ""), null);
				if (dialog.open() != Window.OK) {
					// Returning before any put drops the answers given so far and leaves the node
					// unchanged.
					return;
				}
				values.put(key, dialog.getValue());
			}
			for (Map.Entry<String, String> value : values.entrySet()) {
				node.put(value.getKey(), value.getValue());
			}
			// persistPrefs throws IllegalStateException when storing fails, which is caught below
			// and reported to the user.
			getSectionPart().persistPrefs();
		} catch (Throwable e) {
			genericErrorHandle(e);
		}
	}

	/**
	 * Enabled for one node with keys in the stored tree of a scope the user may change.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection sel) {
		// A null scope means the selection is not in a stored tree.
		if (sel.size() != 1 || !isPreferencesSelection(sel) || getSelectionScope(sel) == null
				|| !getSectionPart().getBlueprint().isScopeModifiable(getSelectionScope(sel))) {
			return false;
		}
		try {
			// A node without keys offers nothing to edit; a read failure also disables the action.
			return ((IEclipsePreferences) sel.getFirstElement()).keys().length > 0;
		} catch (BackingStoreException e) {
			return false;
		}
	}
}
