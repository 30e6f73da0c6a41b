package com.privavik.pulse.client.common.collab.ui;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;

/**
 * Tool bar separators between groups of section actions.
 */
public class Separator12 {

	public static void addSeparator(ToolBarManager toolBarManager) {
		toolBarManager.add(new Separator());
	}
}
