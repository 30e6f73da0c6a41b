/*
 * Says whether a working set must be added or updated.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

public enum WorkingSetDeltaKind {
	NEEDS_ADDITION, NEEDS_UPDATE_DEFINITION_CHANGED
}
