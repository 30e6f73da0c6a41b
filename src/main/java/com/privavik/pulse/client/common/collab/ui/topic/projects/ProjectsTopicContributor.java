package com.privavik.pulse.client.common.collab.ui.topic.projects;

/**
 * Base of the projects topic: the team projects and working sets a blueprint shares. The host
 * plug-in's topic extends it with the section part and the pending changes of the workspace it
 * runs in.
 */
public abstract class ProjectsTopicContributor {
}
