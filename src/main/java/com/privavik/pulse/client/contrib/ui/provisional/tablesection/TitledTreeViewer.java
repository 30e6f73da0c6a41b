package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A tree viewer with a title and an info message above its tree, all in a composite of their own.
 */
public class TitledTreeViewer extends TreeViewer {
	private final Label titleLabel;
	private final FormText infoText;

	/**
	 * @param multiSelection whether several elements can be selected at once
	 */
	public TitledTreeViewer(Composite parent, FormToolkit toolkit, boolean multiSelection) {
		super(createTree(parent, toolkit, multiSelection));
		Composite box = getControl().getParent();
		titleLabel = (Label) box.getChildren()[0];
		infoText = (FormText) box.getChildren()[1];
	}

	private static Tree createTree(Composite parent, FormToolkit toolkit, boolean multiSelection) {
		Composite box = toolkit.createComposite(parent);
		box.setLayout(new GridLayout(1, false));
		box.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		toolkit.createLabel(box, "").setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		FormText info = toolkit.createFormText(box, true);
		GridData infoData = new GridData(SWT.FILL, SWT.TOP, true, false);
		infoData.widthHint = 300;
		info.setLayoutData(infoData);
		Tree tree = toolkit.createTree(box, (multiSelection ? SWT.MULTI : SWT.SINGLE) | SWT.BORDER);
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		treeData.heightHint = 120;
		tree.setLayoutData(treeData);
		return tree;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	/**
	 * @param expandable whether the tree shows its elements expanded
	 */
	public void setExpandable(boolean expandable) {
		setAutoExpandLevel(expandable ? AbstractTreeViewer.ALL_LEVELS : 0);
	}

	/**
	 * @param message form markup, with or without the enclosing form element
	 */
	public void setInfoMessage(String message) {
		infoText.setText(message.startsWith("<form>") ? message : "<form>" + message + "</form>", true, false);
	}

	/**
	 * The form text of the info message, for the images its markup names.
	 */
	public FormText getInfoText() {
		return infoText;
	}
}
