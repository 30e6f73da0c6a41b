/*
 * Declares one pending project or working set change: how it appears as a selectable item in a
 * blueprint change group, its name, definition, column text and cost, and applyDelta, which
 * performs the change under a progress monitor.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Interface for projects and working sets.
 * 
 */
public interface IProjectSetDelta {

    public ClientBlueprintSelectableItem createSelectableItem(ClientBlueprintSelectableGroup group);

    public int cost();

    public String getName();
    
    public Object getDefinition();
    
    public String getSelectableItemText(int column);

    public IStatus applyDelta(IProgressMonitor monitor);
}
