/*
 * Compares the team project set that a blueprint describes against the live workspace, and records
 * each difference as a project or working set delta. determineDeltas first merges the project set
 * data of the base, shared and personal scopes into one definition. It then builds a lookup of
 * provider-qualified references for the shared workspace projects, and classifies each defined
 * project and working set, adding entries to the deltas field. Problems with individual existing
 * projects are collected into a returned MultiStatus, while a parse failure during merging is
 * thrown as a CoreException. Callers read the results through hasDeltas and getDeltas after
 * determineDeltas returns.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.projects;

import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ProjectSetDeltas {
    /**
     * Held in a HashSet, so a delta equal to one already present is kept only once. getDeltas
     * returns this same set, so changes a caller makes to it show up here.
     */
    private Set<IProjectSetDelta> deltas = new HashSet<IProjectSetDelta>();

    public ProjectSetDeltas() {
    }
    
    /**
     * Copies the list into the set, so duplicates in the list collapse to one entry.
     */
    public ProjectSetDeltas(List<IProjectSetDelta> d) {
        deltas.addAll(d);
    }
    
    public boolean hasDeltas() {
        return !deltas.isEmpty();
    }
    
    public Set<IProjectSetDelta> getDeltas() {
        return deltas;
    }
    
    /**
     * Results are added to the deltas field and only a status is returned. The field is never
     * cleared here, so a second call adds to what an earlier call found. The status is OK unless
     * some existing project could not be compared.
     */
    public IStatus determineDeltas(LazyBlueprint bp, SubMonitor monitor)
            throws CoreException {
        // first, merge project sets from base, shared and personal scopes, if any
        TeamProjectSetDefinition projectSetDefinition = new TeamProjectSetDefinition(ClientBlueprintRequirementScope.PERSONAL);
        // The scopes are merged in the fixed order base, shared, personal into a single definition
        // that is constructed as PERSONAL.
        mergeProjectSetForScope(projectSetDefinition, bp, ClientBlueprintRequirementScope.BASE);
        mergeProjectSetForScope(projectSetDefinition, bp, ClientBlueprintRequirementScope.SHARED);
        mergeProjectSetForScope(projectSetDefinition, bp, ClientBlueprintRequirementScope.PERSONAL);

        List<IStatus> errors = new ArrayList<IStatus>();
        // One unit of work is counted per project plus one per working set, which matches the
        // worked(1) in each loop's finally block; for example, 3 projects and 2 working sets give
        // 5 units.
        monitor.beginTask("Checking for project and working set deltas", projectSetDefinition.getAllProjects().size()+projectSetDefinition.getWorkingSets().size());
        
        // scan all existing projects and determine current references
		ProjectSetSerializationContext ctx = new ProjectSetSerializationContext();
        Set<String> currentReferences = new HashSet<String>();
        for (IProject p: ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
        	RepositoryProvider rp = RepositoryProvider.getProvider(p);
        	if (rp != null) {
	            RepositoryProviderType rpt = RepositoryProviderType.getProviderType(rp.getID());
	            ProjectSetCapability psc = rpt.getProjectSetCapability();
	            // A provider without a project set capability gives no references to record.
	            if (psc == null)
	            	continue;
	            ProjectSetCapability.ensureBackwardsCompatible(rpt, psc);
	            String[] refs = psc.asReference(new IProject[] { p }, ctx,
	                    new NullProgressMonitor());
				for (String ref : refs) {
	            	currentReferences.add(rp.getID() + "_" + ref);
	            }
        	}
        }
        
        // process all projects
        for (ProjectDefinition pd: projectSetDefinition.getAllProjects()) {
        	try {
        		// A definition whose provider type is not registered is skipped with no delta and
        		// no error, but the finally block still counts its progress.
        		RepositoryProviderType type = RepositoryProviderType.getProviderType(pd.getType());
        		if (type == null)
        			continue;
        		
        		ProjectSetCapability psc = type.getProjectSetCapability();
        		ProjectSetCapability.ensureBackwardsCompatible(type, psc);
        		
        		String projectName = pd.getName();
        		// When the definition carries no name, the provider's capability is asked to
        		// derive one from the reference.
        		if (projectName == null) {
	        		// probe for name - may be incorrect
	        		projectName = psc.getProject(pd.getReference());
        		}
        		// Without a name, only a missing project can be detected. A matching reference key
        		// means the project is already present and nothing is recorded. Otherwise a
        		// NEEDS_ADDITION_NO_PROJECTNAME delta is recorded, displayed as the reference in
        		// brackets, for example "[r]".
        		if (projectName == null) {
        			// cannot determine name of project, check if we can locate it in the workspace via its reference
        			if (!currentReferences.contains(pd.getType() + "_" + pd.getReference())) {
	        			// project was not found in workspace yet, it needs to be imported
	                  	ProjectDelta delta = new ProjectDelta();
	                    delta.projectName = "[" + pd.getReference() + "]";
	                    delta.newSerializer = psc;
	                    delta.projectDefinition = pd;
	                    delta.kind = ProjectDeltaKind.NEEDS_ADDITION_NO_PROJECTNAME;
	                    deltas.add(delta);
        			}
        			continue;
        		}
        		
        		// if we cannot access the project, we'll skip it
        		IProject targetProject;
				// A name the workspace rejects ends in the catch branch, and the definition is
				// skipped with no delta.
				try {
					targetProject = ResourcesPlugin.getWorkspace().getRoot()
							.getProject(projectName);
				} catch (IllegalArgumentException iae) {
        			// we cannot access this project, so we'll ignore it for now
        			continue;
				}
        		// For an existing project the checks run in this order: closed, no team provider,
        		// reference unreadable, reference different. The first case that matches records
        		// one delta or error and ends the handling of that definition.
        		if (targetProject != null && targetProject.exists()) {
	        		// A closed project is reported before its provider or reference is looked at.
	        		if (!targetProject.isOpen()) {
	                    ProjectDelta delta = new ProjectDelta();
	                    delta.projectName = projectName;
	                    delta.existingProject = targetProject;
	                    delta.projectDefinition = pd;
	                    delta.newSerializer = psc;
	                    delta.kind = ProjectDeltaKind.UNKNOWN_PROJECT_CLOSED;
	                    deltas.add(delta);
	                    continue;
	        		}
        			RepositoryProvider provider = RepositoryProvider.getProvider(targetProject);
        			// The project is open but not shared through any repository provider, so the
        			// delta asks for the team provider to be applied.
        			if (provider == null) {
	                    ProjectDelta delta = new ProjectDelta();
	                    delta.projectName = projectName;
	                    delta.existingProject = targetProject;
	                    delta.projectDefinition = pd;
	                    delta.newSerializer = psc;
	                    delta.kind = ProjectDeltaKind.NEEDS_UPDATE_USE_TEAM_PROVIDER;
	                    deltas.add(delta);
	                    continue;
        			}
	                String providerId = provider.getID();
		
	                RepositoryProviderType pst = RepositoryProviderType.getProviderType(providerId);
	                // A provider id with no registered type is recorded as an error, not as a
	                // delta.
	                if (pst == null) {
	                    errors.add(new Status(IStatus.ERROR, "com.privavik.pulse2.client.targetcfg.ui", "No project provider type for ["+providerId+"]"));
	                    continue;
	                }
	                ProjectSetCapability pscLocal = pst.getProjectSetCapability();
	                String[] refs = pscLocal == null ? null : pscLocal.asReference(new IProject[] { targetProject },
	                        new ProjectSetSerializationContext(),
	                        new NullProgressMonitor());
	                // Only a single reference can be compared with the definition's reference; a
	                // provider without a project set capability gives none.
	                if (refs == null || refs.length != 1) {
	                    errors.add(new Status(IStatus.ERROR, "com.privavik.pulse2.client.targetcfg.ui", "Unable to determine project set references for existing project ["+projectName+"]"));
	                    continue;
	                }
	                String currentRef = refs[0];
	                // References are compared as exact strings. When they differ, the workspace
	                // reference is kept in existingReference so that both the old and the new
	                // value reach the consumer. Equal references record nothing.
	                if (!currentRef.equals(pd.getReference())) {
	                    ProjectDelta delta = new ProjectDelta();
	                    delta.projectName = projectName;
	                    delta.existingProject = targetProject;
	                    delta.projectDefinition = pd;
	                    delta.newSerializer = psc;
	                    delta.existingReference = currentRef;
	                    delta.kind = ProjectDeltaKind.NEEDS_UPDATE_DEFINITION_CHANGED;
	                    deltas.add(delta);
	                }
	            } else {
	                // No project of this name exists in the workspace, so it needs importing, and
	                // no existingProject is set.
	                ProjectDelta delta = new ProjectDelta();
	                delta.projectName = projectName;
	                delta.projectDefinition = pd;
	                delta.newSerializer = psc;
	                delta.kind = ProjectDeltaKind.NEEDS_ADDITION;
	                deltas.add(delta);
	            }
        	} finally {
        		monitor.worked(1);
        	}
        }
        // Working sets are matched to definitions by name through the workbench working set
        // manager.
        for (WorkingSetDefinition wsd: projectSetDefinition.getWorkingSets()) {
        	try {
	        	IWorkingSet ws = PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSet(wsd.getName());
	        	if (ws == null) {
	                WorkingSetDelta delta = new WorkingSetDelta();
	                delta.workingSetDefinition = wsd;
	                delta.kind = WorkingSetDeltaKind.NEEDS_ADDITION;
	                deltas.add(delta);
	        		continue;
	        	}
	        	// The existing working set is serialized into a fresh psf memento by the same
	        	// converter and read back as a WorkingSetDefinition. equivalentTo then compares
	        	// two definitions of the same model rather than a definition against a live
	        	// working set.
	        	XMLMemento rootMemento = getXMLMementoRoot();
	        	ProjectsAndWorkingSetsConverter.convertWorkingSetToMemento(ws, rootMemento, new HashMap<String, Image>());
	        	// The root memento is new, so its only "workingSet" child is the one that
	        	// convertWorkingSetToMemento just wrote.
	        	IMemento wsMemento = rootMemento.getChild("workingSet");
	   	        WorkingSetDefinition pulseDefinition = new WorkingSetDefinition(projectSetDefinition, wsMemento);
	        	if (!wsd.equivalentTo(pulseDefinition)) {
	                WorkingSetDelta delta = new WorkingSetDelta();
	                delta.workingSetDefinition = wsd;
	                delta.kind = WorkingSetDeltaKind.NEEDS_UPDATE_DEFINITION_CHANGED;
	                deltas.add(delta);
	        	}
        	} finally {
        		monitor.worked(1);
        	}
        }
        // Deltas found before or after an error stay in the field. The returned MultiStatus only
        // bundles the per-project errors under code 0.
        if (!errors.isEmpty())
            return new MultiStatus("com.privavik.pulse2.client.targetcfg.ui", 0, errors.toArray(new IStatus[errors.size()]), "Errors occurred processing team proejct set", null);
        return Status.OK_STATUS;
    }

    
    /**
     * Builds an empty DOM document whose root is a "psf" element with a version attribute, and
     * wraps it as a memento that receives working set serialization. A
     * ParserConfigurationException is rethrown as an unchecked Error.
     */
    private XMLMemento getXMLMementoRoot() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser= factory.newDocumentBuilder();
			Document document = parser.newDocument();
			Element element = document.createElement("psf");
			element.setAttribute("version", "3.0.pulse");
			document.appendChild(element);
			return new XMLMemento(document, element);
		} catch (ParserConfigurationException pce) {
			throw new Error(pce.getMessage());
		}
	}

	/**
	 * Looks for a TEAMPROJECTSET workspace configuration among the requirements of one scope. If
	 * several exist, the last one iterated is used. If none exists, nothing is merged and the
	 * scope is silently ignored.
	 */
	private void mergeProjectSetForScope(TeamProjectSetDefinition projectSetDefinition, 
            LazyBlueprint bp, 
            ClientBlueprintRequirementScope scope) throws CoreException {
        // merge all project sets from given scope
        Set<ClientBlueprintRequirement> requirements = bp.getRequirementsByScope(scope);
        ClientBlueprintWorkspaceConfiguration current = null;
        for (ClientBlueprintRequirement cur: requirements) {
            if (cur instanceof ClientBlueprintWorkspaceConfiguration) {
                ClientBlueprintWorkspaceConfiguration tcw = (ClientBlueprintWorkspaceConfiguration) cur;
                if (tcw.getType() == SystemConfigurationType.TEAMPROJECTSET) {
                    current = tcw;
                }
            }
        }
        if (current != null) {
            try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs from the project set data
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder parser= factory.newDocumentBuilder();
        		// Any failure, whether in parsing the data string or in mergeWith, is wrapped in a
        		// CoreException. That exception leaves determineDeltas before any delta is
        		// computed.
        		Document doc = parser.parse(new InputSource(new StringReader(current.getData())));
        		Element element = doc.getDocumentElement();
        		XMLMemento projectSet = new XMLMemento(doc, element);
                projectSetDefinition.mergeWith(projectSet);
            } catch (Exception e) {
                throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.targetcfg.collab.workspace.ui",
                        "Unable to parse XML structure for project set", e));
            }
        }
    }

	/**
	 * Prints each delta's toString to standard output, one line per delta, in the set's iteration
	 * order.
	 */
	public void dump() {
		for (IProjectSetDelta d: deltas)
			System.out.println("DELTA: "+d);
	}
}
