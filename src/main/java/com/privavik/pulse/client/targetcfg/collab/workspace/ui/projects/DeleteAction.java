package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class DeleteAction extends com.privavik.pulse.client.common.collab.ui.topic.projects.DeleteAction {

    public DeleteAction(ProjectSetSectionPart section) {
        super(section);
    }
    
    /**
     * Refreshes the projects group of pending changes so the blueprint's change list reflects the
     * deletion.
     */
    protected void notifyOfChanges() {
        getBlueprint().getTransientContext().getPendingChanges().refreshGroup(getBlueprint(),"com.privavik.pulse.client.common.collab.ui.topic.projects");
    }
    
    /**
     * A working set is deletable only if no local working set has its name. A shared one also
     * needs the blueprint to allow shared-scope edits.
     */
    public boolean canHandle(Object selection) {
        if (selection instanceof WorkingSetDefinition) {
            WorkingSetDefinition wsd=(WorkingSetDefinition)selection;
            
            //Check to see if the working set actually exists - if we already tried to apply it,
            //it should exist on the local machine
            IWorkingSet[] localSets=PlatformUI.getWorkbench().getWorkingSetManager().getAllWorkingSets();
            for (IWorkingSet s : localSets)
                if (s.getName().equals(wsd.getName()))
                    return false;
            
            if (wsd.getProjectSet().getScope()==ClientBlueprintRequirementScope.SHARED)
                return getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
            else
                return true;
        }
        
        if (selection instanceof ProjectDefinition) {
            ProjectDefinition pd=(ProjectDefinition)selection;
            
            // Shared-scope projects need shared scope to be modifiable before the local-existence
            // check counts.
            if (pd.getProjectSet().getScope()==ClientBlueprintRequirementScope.SHARED) { 
                if (!getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED))
                    return false;
            }
            
            //Check to see if the project actually exists - if we already tried to apply it,
            //it should exist on the local machine
            IWorkspaceRoot localWorkspace=ResourcesPlugin.getWorkspace().getRoot();
            // getProject throws IllegalArgumentException for an invalid name, NullPointerException
            // for none. Such a project cannot exist locally, so deletion is offered.
            try {
                return !localWorkspace.getProject(pd.getName()).exists();
            } catch (IllegalArgumentException | NullPointerException iae) {
                return true; //not local if not valid name
            }
        }
        
        return false;
    }

}
