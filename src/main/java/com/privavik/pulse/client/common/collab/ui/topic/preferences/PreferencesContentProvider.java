/*
 * Feeds a JFace tree viewer from a preference tree. The input node's children are the top-level
 * elements, and each node's children are found by resolving its child names. All name reads go
 * through one helper that turns store failures into unchecked exceptions.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The nodes of a preference tree: the input's child nodes are the elements, and each node's child
 * nodes its children. A null input has no elements.
 */
public class PreferencesContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		// The top-level elements are the input's children, so the input node itself never appears
		// as a row.
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		// Any input that is not a node, including null, gives an empty array instead of failing.
		if (!(parentElement instanceof IEclipsePreferences)) {
			return new Object[0];
		}
		IEclipsePreferences node = (IEclipsePreferences) parentElement;
		String[] names = childrenNames(node);
		Object[] children = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each name is resolved relative to this node, so the child nodes keep the tree's
			// absolute paths.
			children[i] = node.node(names[i]);
		}
		return children;
	}

	public Object getParent(Object element) {
		return ((IEclipsePreferences) element).parent();
	}

	public boolean hasChildren(Object element) {
		return childrenNames((IEclipsePreferences) element).length > 0;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	private String[] childrenNames(IEclipsePreferences node) {
		try {
			return node.childrenNames();
		} catch (BackingStoreException e) {
			// The viewer callbacks declare no checked exceptions, so a store failure surfaces as
			// an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
