package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tree content provider that can be used to examine differences between an
 * existing team project set and one in the project that's managing it.
 * 
 */
public class ManagedProjectsContentProvider extends com.privavik.pulse.client.common.collab.ui.topic.projects.ManagedProjectsContentProvider {

	public ManagedProjectsContentProvider(ClientBlueprintRequirementScope scope) {
		super(scope);
	}

    /**
     * populateIfNeeded must run first so projectSet is loaded before the name lookup.
     */
    public boolean hasWorkingSet(IWorkingSet workingSet) {
        populateIfNeeded();
        if (projectSet.getWorkingSetByName(workingSet.getName())!=null)
            return true;
        return false;
    }
    
    public boolean hasProject(IProject project) {
        populateIfNeeded();
        if (projectSet.getProjectByName(project.getName())!=null)
            return true;
        return false;
    }
    
    /**
     * Check to see if the working set has changed from the last time we applied
     * it, which may indicate it should be updated.
     */
    public boolean hasChanged(IWorkingSet workingSet) {
        WorkingSetDefinition workingSetDef=getTeamProjectSet().getWorkingSetByName(workingSet.getName());
        if (workingSetDef==null) return false; //if we don't have one, it's not managed by project set
                
        //Serialize the working set definition to memento
        XMLMemento persistence=getXMLMementoRoot();
        Map<String, Image> imagesToSave=new HashMap<String, Image>();
        ProjectsAndWorkingSetsConverter.convertWorkingSetToMemento(workingSet,persistence,imagesToSave);
        
        //Now compare
        return !workingSetDef.equivalentTo(new WorkingSetDefinition(getTeamProjectSet(),persistence.getChild("workingSet")));
    }
    
    /**
     * Check to see if the project has changed from the last time we applied
     * it, which may indicate it should be updated.
     */
    public boolean hasChanged(IProject project) {        
        ProjectDefinition projectDef=getTeamProjectSet().getProjectByName(project.getName());
        if (projectDef==null) return false; //if we don't have one, it's not managed by project set
        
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
            return false;
        }
        if (ref==null || ref.length!=1) return false;
        
        
        // Changed means the provider's current reference string differs from the stored one.
        return !ref[0].equals(projectDef.getReference());
    }
    
    /**
     * Builds an empty DOM whose root is a psf element with a version attribute. A
     * ParserConfigurationException is rethrown as an Error carrying only its message.
     */
    private XMLMemento getXMLMementoRoot() {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElement("psf");
            element.setAttribute("version", "3.0.pulse");
            document.appendChild(element);
            return new XMLMemento(document, element);
        } catch (ParserConfigurationException e) {
            throw new Error(e.getMessage());
        }
    }
	
    
}
