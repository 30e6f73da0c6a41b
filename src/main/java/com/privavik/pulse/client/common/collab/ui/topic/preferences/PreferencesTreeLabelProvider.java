package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.LabelProvider;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Labels a preference node with its name and the keys it sets: "name (k1=v1, k2=v2)".
 */
public class PreferencesTreeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		IEclipsePreferences node = (IEclipsePreferences) element;
		String keys = getKeysText(node);
		return keys.isEmpty() ? node.name() : node.name() + " (" + keys + ")";
	}

	/**
	 * @return the node's keys and values as "k1=v1, k2=v2", sorted by key
	 */
	static String getKeysText(Preferences node) {
		try {
			String[] keys = node.keys();
			Arrays.sort(keys);
			StringBuilder text = new StringBuilder();
			for (String key : keys) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(key).append('=').append(node.get(key, ""));
			}
			return text.toString();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
