package com.privavik.pulse.client.contrib.ui.sizzle;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A form section whose title bar carries an image and a tool bar, with an info message in form
 * markup under the title.
 */
public class SizzleSection extends Section {
	private final Label imageLabel;
	private final ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
	private final FormText infoText;

	public SizzleSection(Composite parent, FormToolkit toolkit, int style) {
		super(parent, style | Section.TITLE_BAR);
		toolkit.adapt(this, true, true);
		Composite head = toolkit.createComposite(this);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		head.setLayout(layout);
		imageLabel = toolkit.createLabel(head, null);
		toolkit.adapt(toolBarManager.createControl(head));
		setTextClient(head);
		infoText = toolkit.createFormText(this, true);
		infoText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setDescriptionControl(infoText);
	}

	public void setImage(Image image) {
		imageLabel.setImage(image);
		layout(true, true);
	}

	/**
	 * @param message form markup, with or without the enclosing form element
	 */
	public void setInfoMessage(String message) {
		infoText.setText(message.startsWith("<form>") ? message : "<form>" + message + "</form>", true, false);
		layout(true, true);
	}

	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	/**
	 * Lays the section out again after its client's children were added or replaced, reflowing
	 * the scrolled form it is in.
	 */
	public void childrenUpdated() {
		layout(true, true);
		for (Composite parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof SharedScrolledComposite) {
				((SharedScrolledComposite) parent).reflow(true);
				return;
			}
		}
		getParent().layout(true, true);
	}
}
