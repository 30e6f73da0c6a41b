/*
 * Walks a team diff tree and records whether any ADD, REMOVE or CHANGE diff was seen, which
 * hasChange reports afterwards.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.diff.IDiffVisitor;

public class CheckForChangesVisitor implements IDiffVisitor {
    
    private boolean hasChange=false;
    
    public boolean hasChange() {
        return hasChange;
    }
    
    public boolean visit(IDiff diff) {
        switch (diff.getKind()) {
            case IDiff.ADD:
            case IDiff.REMOVE:
            case IDiff.CHANGE:
                hasChange=true;
                return false;
            default:
                // Other kinds keep descending only while no change has been found, so the walk is
                // cut short once the flag is set.
                return !hasChange;
        }
        
    }
    
}
