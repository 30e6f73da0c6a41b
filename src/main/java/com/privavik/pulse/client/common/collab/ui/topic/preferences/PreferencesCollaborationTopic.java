package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the preferences topic: how its pending changes are shown. Each pending change is a
 * preference node, with the node's absolute path as id and a one-node tree as data.
 */
public class PreferencesCollaborationTopic {

	/**
	 * @return labels of the pending changes: the node path, then the keys the change sets
	 */
	public ITableLabelProvider getTableLabelProvider() {
		return new PendingPreferencesLabelProvider();
	}

	private static class PendingPreferencesLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ClientBlueprintSelectableItem item = (ClientBlueprintSelectableItem) element;
			switch (columnIndex) {
			case 0:
				return item.getId();
			case 1:
				return getKeysText(item);
			default:
				return "";
			}
		}

		/**
		 * The keys and values the item's data sets on its node, or the item's description when the
		 * data does not hold the node.
		 */
		private String getKeysText(ClientBlueprintSelectableItem item) {
			try {
				IExportedPreferences prefs = EclipsePreferencesToolkit.getExportedPreferences(new ByteArrayInputStream(
						((String) item.getData()).getBytes()));
				if (prefs.nodeExists(item.getId())) {
					return PreferencesTreeLabelProvider.getKeysText(prefs.node(item.getId()));
				}
			} catch (Exception e) {
				// the description below stands in for data that cannot be read
			}
			return item.getDescription();
		}
	}
}
