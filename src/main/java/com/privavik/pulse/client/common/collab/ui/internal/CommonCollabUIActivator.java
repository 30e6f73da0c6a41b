package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.targetcfg.collab.workspace.ui.internal.CollabWorkspaceActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images of the common collaboration topics, bundled with this plug-in.
 */
public class CommonCollabUIActivator {

	/**
	 * @param path the icon's path in the bundle, such as "/icons/sections48/managedprefs.png"
	 * @return the image, created once and kept in the plug-in's image registry
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = CollabWorkspaceActivator.getDefault().getImageRegistry();
		if (registry.getDescriptor(path) == null) {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
					CollabWorkspaceActivator.PLUGIN_ID, path);
			registry.put(path, descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor());
		}
		return registry.get(path);
	}
}
