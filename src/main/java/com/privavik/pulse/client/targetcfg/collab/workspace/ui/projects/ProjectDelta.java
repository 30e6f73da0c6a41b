/*
 * Describes one project that a team project set needs checked out or updated, and performs the
 * checkout. The caller fills the public fields, and kind drives the description text, the column
 * label and whether local changes are suspected. For a definition-changed project, hasLocalChanges
 * scans it through its team subscriber once and caches the answer. The item is preselected only
 * when no local changes are reported. applyDelta checks the reference out through newSerializer,
 * renames a single result to projectName, then uses isApplied to confirm that the workspace
 * project carries the expected reference.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;

public class ProjectDelta implements IProjectSetDelta {
    

    public String projectName;
    public String existingReference;
    public IProject existingProject;
    public ProjectDeltaKind kind;
    
    /**
     * Cache for hasLocalChanges; it stays UNKNOWN until the first query on a
     * NEEDS_UPDATE_DEFINITION_CHANGED delta and is not reset afterwards.
     */
    private HasChanges changes=HasChanges.UNKNOWN;
    
    public ProjectDefinition projectDefinition;
    /**
     * Team capability that applyDelta uses to add the reference; it must be set before applyDelta
     * runs, which dereferences it.
     */
    public ProjectSetCapability newSerializer;
    
    public String toString() {
        return "{"+projectName+"-"+kind.name()+"}";
    }
    
    public String toDescription() {
        StringBuffer buffer=new StringBuffer();
        // Every ProjectDeltaKind constant has a case here; for example,
        // NEEDS_UPDATE_DEFINITION_CHANGED for project "core" gives "Update core as definition has
        // changed".
        switch (kind) {
            case NEEDS_ADDITION:
            case NEEDS_ADDITION_NO_PROJECTNAME:
                buffer.append("Check out ");
                buffer.append(projectName);
                buffer.append(" using team provider");
                break;
            case NEEDS_UPDATE_USE_TEAM_PROVIDER:
                buffer.append("Replace ");
                buffer.append(projectName);
                buffer.append(" with team-managed version");
                break;
            case NEEDS_UPDATE_DEFINITION_CHANGED:
                buffer.append("Update ");
                buffer.append(projectName);
                buffer.append(" as definition has changed");
                break;
            case UNKNOWN_PROJECT_CLOSED:
                buffer.append("Update ");
                buffer.append(projectName);
                buffer.append("? Project closed; not able to check");
                break;
        }
        return buffer.toString();
    }
    
    public boolean hasLocalChanges() {
        // Team-provider replacement and closed projects are always treated as changed, while the
        // two addition kinds reach the final return false.
        switch (kind) {
            case NEEDS_UPDATE_USE_TEAM_PROVIDER:
                return true;
            case NEEDS_UPDATE_DEFINITION_CHANGED:
                // Starts as YES, so a missing provider or subscriber, or a failed scan, counts as
                // changed. NO is set only after a completed subscriber scan in which the visitor
                // saw no ADD, REMOVE or CHANGE.
                if (changes==HasChanges.UNKNOWN) {
                    changes=HasChanges.YES;
                    
                    //Check if there are any local changes in the project
                    RepositoryProvider provider=RepositoryProvider.getProvider(existingProject);
                    if(provider!=null) {                            
                        Subscriber subscriber=provider.getSubscriber();
                        if (subscriber!=null) {
                            CheckForChangesVisitor visitor=new CheckForChangesVisitor();
                            try {
                                // DEPTH_INFINITE covers the whole project tree, and the visitor
                                // stops descending once it has seen a change.
                                subscriber.accept(new IResource[] {existingProject},IResource.DEPTH_INFINITE,visitor);
                                if (!visitor.hasChange())
                                    changes=HasChanges.NO;
                            } catch (CoreException ce) {
                                ce.printStackTrace();
                            }
                        }
                    }
                }
                    return (changes==HasChanges.YES);
            case UNKNOWN_PROJECT_CLOSED:
                return true;
        }
        return false;
    }
    
    public boolean isDefaultChecked() {
        // Deltas that report local changes, such as a closed project or a team-provider
        // replacement, start unselected.
        return !hasLocalChanges();
    }
    
    /**
     * Asks the project's provider type to serialize the project as a reference and reports whether
     * it equals the definition's reference. A missing provider or capability, a TeamException, or
     * a result other than exactly one reference all give false.
     */
    public boolean checkUpdated(IProject project) {
        //Check to see if has the same reference as the existing project.
        RepositoryProvider provider=RepositoryProvider.getProvider(project);
        if (provider==null) return false;
        
        RepositoryProviderType pt=RepositoryProviderType.getProviderType(provider.getID());
        if (pt==null || pt.getProjectSetCapability()==null) return false;
        String ref[]=null;
        try {
            ref=pt.getProjectSetCapability().asReference(new IProject[] {project}, new ProjectSetSerializationContext(), new NullProgressMonitor());
        } catch (TeamException t) {
            return false;
        }
        if (ref==null || ref.length!=1) return false;
        
        if (ref[0].equals(projectDefinition.getReference()))
            return true;
        
        return false;
    }
    
    public ClientBlueprintSelectableItem createSelectableItem(ClientBlueprintSelectableGroup group) {
        // The check state is computed here, so creating the item may trigger the subscriber scan
        // in hasLocalChanges.
        return new ClientBlueprintSelectableItem(
                group,
                projectName,
                this,
                toDescription(),
                isDefaultChecked()?ClientBlueprintSelectableItem.ItemState.SELECTED:ClientBlueprintSelectableItem.ItemState.NOTSELECTED);

    }
    
    public Object getDefinition() {
        return projectDefinition;
    }
    
    /**
     * Column 0 is the project name and column 1 a status label taken from kind; any other column
     * gives empty text.
     */
    public String getSelectableItemText(int column) {
        switch (column) {
            case 0:
                return projectName;
            case 1:
                String text="";
                switch (kind) {
                case NEEDS_ADDITION:
                case NEEDS_ADDITION_NO_PROJECTNAME:
                    text="To Add";
                    break;
                case NEEDS_UPDATE_DEFINITION_CHANGED:
                    text="To Update";
                    break;
                case NEEDS_UPDATE_USE_TEAM_PROVIDER:
                    text="To Manage";
                    break;
                case UNKNOWN_PROJECT_CLOSED:
                    text="Unknown/Closed";
                    break;
                }
                return text;
        }
        return "";
    }
    
    
    public int cost() {
        // Every project delta weighs 10, whatever its kind.
        return 10;
    }

    public String getName() {
        return projectName;
    }
    
    /**
     * Checks the reference out through newSerializer. An error status is returned if nothing was
     * added or if isApplied fails after the rename.
     */
    public IStatus applyDelta(IProgressMonitor monitor) {
        IProject projects[];
        try {
            // A single reference is passed, and the serializer may create the project under a name
            // other than projectName.
            projects=newSerializer.addToWorkspace(new String[] {projectDefinition.getReference()},new PulseProjectSetSerializationContext(),monitor);
                        
        } catch (TeamException te) {
            return te.getStatus();
        }
        // An empty result means nothing was checked out, and this is reported as an error status
        // under the plugin id.
        if (projects.length==0) {
            return new Status(IStatus.ERROR,"com.privavik.pulse.client.targetcfg.collab.workspace.ui","Check out of project "+getName()+" failed for an unknown reason");
        }
        // A single project with a different name is renamed by moving its description with force
        // set to true. With two or more results nothing is renamed, and isApplied decides the
        // outcome.
        if (projects.length==1 && !projects[0].getName().equals(getName())) {
            try {
            IProjectDescription description = projects[0].getDescription();
                description.setName(getName());
                projects[0].move(description,true,new NullProgressMonitor());
            } catch (CoreException e) {
                return e.getStatus();
            }
        }
        // The final check looks the project up by projectName, so it confirms both the rename and
        // the team reference.
        if (!isApplied()) {
            return new Status(IStatus.ERROR,"com.privavik.pulse.client.targetcfg.collab.workspace.ui","Check out of project "+getName()+" failed for an unknown reason");
        }
        return Status.OK_STATUS;
    }
    
    /**
     * True only when a project named projectName exists and its provider serializes it to the
     * definition's reference. A TeamException while serializing counts as applied here, whereas
     * checkUpdated returns false in that case.
     */
    private boolean isApplied() {
        IProject project=null;
        try {
            project=ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        } catch (IllegalArgumentException iae) {
            //Project may not be valid
            return false;
        }
        if (project==null || !project.exists()) return false;
        
        //Check to see if it matches the project set provider that should manage
        //it.
        RepositoryProvider provider=RepositoryProvider.getProvider(project);
        if (provider==null) return false;
        RepositoryProviderType pt=RepositoryProviderType.getProviderType(provider.getID());
        if (pt==null || pt.getProjectSetCapability()==null) return false;
        String ref[]=null;
        try {
            ref=pt.getProjectSetCapability().asReference(new IProject[] {project}, new ProjectSetSerializationContext(), new NullProgressMonitor());
        } catch (TeamException t) {
            return true;
        }
        if (ref==null || ref.length!=1) return false;
        
        return ref[0].equals(projectDefinition.getReference());
    }
        
    
    /**
     * Three-state cache, so the subscriber scan in hasLocalChanges runs at most once per delta.
     */
    private static enum HasChanges {
        YES,
        NO,
        UNKNOWN
    };
}
