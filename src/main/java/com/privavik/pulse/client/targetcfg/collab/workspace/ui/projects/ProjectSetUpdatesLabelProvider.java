/*
 * Produces table labels for rows that wrap project set deltas. Only column 0 gets an image, taken
 * from the delta's definition through the workspace ProjectSetLabelProvider. The text for each
 * column comes from the delta itself. Plain elements show their toString in column 0 and an empty
 * string in the other columns.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ProjectSetUpdatesLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	ProjectSetLabelProvider delegate = new ProjectSetLabelProvider();

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex > 0) {
			return null;
		}
		if (element instanceof ClientBlueprintSelectableItem) {
			// The item's data is expected to be an IProjectSetDelta; any other data throws a
			// ClassCastException here.
			IProjectSetDelta delta = (IProjectSetDelta) ((ClientBlueprintSelectableItem) element)
					.getData();

			return this.delegate.getImage(delta.getDefinition());
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof ClientBlueprintSelectableItem) {
			IProjectSetDelta delta = (IProjectSetDelta) ((ClientBlueprintSelectableItem) element)
					.getData();
			return delta.getSelectableItemText(columnIndex);
		} else if (columnIndex > 0) {
			return "";
		}

		return element.toString();
	}

	public String getText(Object element) {
		// The single-label view is column 0 of the table view.
		return getColumnText(element, 0);
	}

	public void dispose() {
		// Releases the delegate's workbench label provider along with this one.
		delegate.dispose();
		super.dispose();
	}
}
