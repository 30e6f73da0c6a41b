/*
 * Removes selected working set and project definitions from their team project set. A shared set
 * moves them into the personal set, and any other scope simply drops them; each set that changed
 * is then saved to the blueprint. canHandle decides for each selected item whether demotion is
 * offered. For shared items it checks whether the blueprint may modify shared scope; for other
 * items it checks whether a matching working set or project exists locally. run wraps its edits in
 * the section's beginUpdate and endUpdate, then refreshes the workspace projects.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class DemoteAction extends
		com.privavik.pulse.client.common.collab.ui.topic.projects.DemoteAction {

	public DemoteAction(ProjectSetSectionPart section) {
		super(section);
	}
	
	@Override
	public void run() {
	    TeamProjectSetDefinition destSet=null;
	    Set<WorkingSetDefinition> workingSets=new HashSet<WorkingSetDefinition>();
	    Set<ProjectDefinition> projects=new HashSet<ProjectDefinition>();
	    
	    // destSet is overwritten for each matching item, so it ends as the project set of the last
	    // working set or project in the selection, and every collected item is then handed to that
	    // one set.
	    for (Object selected : getStructuredSelection().toArray()) {
	        if (selected instanceof WorkingSetDefinition) {
	            WorkingSetDefinition wsd=(WorkingSetDefinition)selected;
	            destSet=wsd.getProjectSet();
	            workingSets.add(wsd);
	        }
            
            if (selected instanceof ProjectDefinition) {
                ProjectDefinition pd=(ProjectDefinition)selected;
                destSet=pd.getProjectSet();
                projects.add(pd);
            }
	    }
	    
	    // With no working set or project selected, nothing is bracketed, saved or refreshed.
	    if (destSet==null)
	        return;
	    
	    // endUpdate sits in finally so each beginUpdate is paired even when a move or save throws.
	    section.beginUpdate();
	    try {
            if (destSet.getScope()==ClientBlueprintRequirementScope.SHARED) {
                TeamProjectSetDefinition personalSet=section.getPersonalTeamProjectSet();
                // Moving changes both the shared set and the personal set, so both are saved.
                destSet.moveTo(workingSets,projects,personalSet);
                destSet.saveToBlueprint(getBlueprint());
                personalSet.saveToBlueprint(getBlueprint());
            } else {
                destSet.remove(workingSets,projects);
                destSet.saveToBlueprint(getBlueprint());
            }
        } finally {
            section.endUpdate();
        }
	    
	    // Runs after the try block, so it is skipped if a move or save throws.
	    section.refreshWorkspaceProjects(false);
	}
	
    public boolean canHandle(Object selected) {
        if (selected instanceof WorkingSetDefinition) {
            WorkingSetDefinition wsd=(WorkingSetDefinition)selected;
            ClientBlueprintRequirementScope wsScope=wsd.getProjectSet().getScope();
            
            // Shared working sets are judged only by whether shared scope is modifiable; no local
            // lookup is done for them.
            if (wsScope==ClientBlueprintRequirementScope.SHARED) {
                return getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
            }
            
            // A non-shared working set can be demoted only if a workbench working set with the
            // same name exists; otherwise the method returns false.
            IWorkingSet[] localSets=PlatformUI.getWorkbench().getWorkingSetManager().getAllWorkingSets();
            for (IWorkingSet s : localSets)
                if (s.getName().equals(wsd.getName())) {
                    if (wsScope==ClientBlueprintRequirementScope.SHARED) {
                        return getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
                    }
                    
                    return true;
                }
            
            return false;
        }
        
        if (selected instanceof ProjectDefinition) {
            ProjectDefinition pd=(ProjectDefinition)selected;
            // Shared projects, like shared working sets, depend only on shared-scope
            // modifiability.
            if (pd.getProjectSet().getScope()==ClientBlueprintRequirementScope.SHARED) { 
                return getBlueprint().isScopeModifiable(ClientBlueprintRequirementScope.SHARED);
            }
            
            //Check to see if the project actually exists - if we already tried to apply it,
            //it should exist on the local machine
            IWorkspaceRoot localWorkspace=ResourcesPlugin.getWorkspace().getRoot();
            try {
                // exists() is true only for a project present in the local workspace, for example
                // after the definition was applied.
                return localWorkspace.getProject(pd.getName()).exists();
            } catch (IllegalArgumentException | NullPointerException iae) {
                // An invalid or missing name cannot match a local project, so demotion is refused.
                return false; //not local if not valid name
            }
        }
        
        return false;
    }
	
}
