/*
 * Stacks titled tree viewers in one scrolled column and lets a single viewer keep a selection. A
 * non-empty selection in one viewer clears all the others, and then the event goes to the outside
 * listeners. Resizes and new sections recompute the content's minimum size at the current width,
 * and that size decides when scrollbars show.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A scrolled column of titled tree viewers. Only one viewer holds a selection at a time, and its
 * selection is handed to every selection listener.
 */
public class TitledViewersComposite extends ScrolledComposite {
	private static final int PREFERRED_HEIGHT = 400;

	private final List<TitledTreeViewer> viewers = new ArrayList<TitledTreeViewer>();
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();
	private TitledTreeViewer selectionOwner;
	/**
	 * True while the other viewers are being cleared, so their own selection events neither clear
	 * again nor reach the outside listeners.
	 */
	private boolean clearing;

	public TitledViewersComposite(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		toolkit.adapt(this);
		Composite content = toolkit.createComposite(this);
		content.setLayout(new GridLayout(1, false));
		setContent(content);
		// With both expand flags the content is stretched to the visible area, and scrollbars
		// appear only when that area is below the minimum size.
		setExpandHorizontal(true);
		setExpandVertical(true);
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				updateMinSize();
			}
		});
	}

	public void addTitledSection(final TitledTreeViewer viewer) {
		viewers.add(viewer);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (clearing)
					return;
				if (!event.getSelection().isEmpty()) {
					selectionOwner = viewer;
					// Clearing runs before the listeners are told, so the last event they get is
					// this non-empty one, not another viewer's empty one.
					clearing = true;
					try {
						for (TitledTreeViewer other : viewers)
							if (other != viewer)
								other.setSelection(StructuredSelection.EMPTY);
					} finally {
						clearing = false;
					}
				}
				// An empty selection is still passed on, but it leaves selectionOwner unchanged.
				for (ISelectionChangedListener listener : listeners)
					listener.selectionChanged(event);
			}
		});
		updateMinSize();
	}

	public void addSelectionListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * @return the titled viewers, in the order they were added
	 */
	public List<TitledTreeViewer> getViewers() {
		return viewers;
	}

	/**
	 * At most PREFERRED_HEIGHT high unless told otherwise: the rest scrolls.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if (hHint == SWT.DEFAULT)
			size.y = Math.min(size.y, PREFERRED_HEIGHT);
		return size;
	}

	/**
	 * @return the viewer that holds the latest non-empty selection, or null
	 */
	public TitledTreeViewer getSelectionOwner() {
		return selectionOwner;
	}

	private void updateMinSize() {
		// The height is computed for the current visible width, held to at least 1 since the
		// client area can be 0 wide before layout.
		setMinSize(getContent().computeSize(Math.max(getClientArea().width, 1), SWT.DEFAULT));
	}
}
