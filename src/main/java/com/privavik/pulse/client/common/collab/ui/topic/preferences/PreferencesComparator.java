/*
 * Sorts preference nodes in a viewer by name, using the string comparator that ViewerComparator
 * supplies.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders preference nodes by name.
 */
public class PreferencesComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		// The casts are unchecked, so every element the viewer sorts must be an
		// IEclipsePreferences node.
		return getComparator().compare(((IEclipsePreferences) e1).name(), ((IEclipsePreferences) e2).name());
	}
}
