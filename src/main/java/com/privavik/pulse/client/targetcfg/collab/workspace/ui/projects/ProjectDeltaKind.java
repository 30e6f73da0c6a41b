package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

/**
 * <p>
 * Used to identifiy what kind of delta may be needed for a project or working
 * set.
 */
public enum ProjectDeltaKind {
    
    NEEDS_ADDITION,
    NEEDS_UPDATE_DEFINITION_CHANGED,
    NEEDS_UPDATE_USE_TEAM_PROVIDER,
    UNKNOWN_PROJECT_CLOSED,
    /**
     * ProjectDelta gives this the same description and "To Add" label as NEEDS_ADDITION.
     */
    NEEDS_ADDITION_NO_PROJECTNAME;
}
