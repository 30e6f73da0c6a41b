package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import org.eclipse.core.resources.IProject;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.TeamException;

/**
 * Overrides Eclipse behavior of prompting the end-user for confirmation. Pulse
 * will handle this process, showing the changes that are about to be made to
 * the workspace
 */
public class PulseProjectSetSerializationContext extends
		ProjectSetSerializationContext {

	
	/**
	 * Returns every project unchanged, so all of them are approved for overwrite without a prompt.
	 */
	public IProject[] confirmOverwrite(IProject[] projects)
			throws TeamException {		
		return projects;
	}
	
	
}
