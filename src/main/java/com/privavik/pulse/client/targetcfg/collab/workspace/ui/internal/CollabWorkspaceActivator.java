/*
 * Bundle activator for this UI plug-in. On start it records the running instance for getDefault()
 * and sets the shared collaboration UI services' environment to TARGETCFG; on stop it clears the
 * instance.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.internal;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. Starting it tells the collaboration topics that they run inside
 * Eclipse.
 */
public class CollabWorkspaceActivator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.privavik.pulse.client.targetcfg.collab.workspace.ui";

	private static CollabWorkspaceActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		CommonCollabUIServices.setRunningEnvironment(CommonCollabUIServices.RuntimeEnvironment.TARGETCFG);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault() already returns null while the bundle shuts
		// down.
		plugin = null;
		super.stop(context);
	}

	public static CollabWorkspaceActivator getDefault() {
		return plugin;
	}
}
