package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.Map;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * How a topic's pending changes are presented to the user.
 */
public class PendingChangesPresentationDefinition {
	public String singleItemPattern;
	public String multiItemPattern;
	public String summaryDescription;
	public String detailsText;
	public ITableLabelProvider labelProvider;
	public String infoText;
	public Map<String, Image> infoImages;
}
