package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The simple view of the preferences section: a column that subclasses fill with their contents.
 */
public class SimplePrefsViewComposite extends Composite {

	public SimplePrefsViewComposite(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.NONE);
		toolkit.adapt(this);
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Adds an empty row.
	 */
	protected void addSpacer(FormToolkit toolkit) {
		toolkit.createLabel(this, "").setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}
}
