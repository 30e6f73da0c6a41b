package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * The projects, working sets and icons of one scope's team project set. The stored form is a
 * "psf" document: psf/projects/project (type, name, reference, imageID),
 * psf/workingSets/workingSet (a working set's saved state) and psf/images/image (id, base64 PNG
 * text).
 */
public class TeamProjectSetDefinition {
	private final ClientBlueprintRequirementScope scope;
	private final List<ProjectDefinition> projects = new ArrayList<ProjectDefinition>();
	private final List<WorkingSetDefinition> workingSets = new ArrayList<WorkingSetDefinition>();
	private final Map<String, String> images = new LinkedHashMap<String, String>();

	/**
	 * An empty set.
	 */
	public TeamProjectSetDefinition(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	/**
	 * A set read from the root of a psf document.
	 */
	public TeamProjectSetDefinition(ClientBlueprintRequirementScope scope, IMemento psfRoot) {
		this(scope);
		mergeWith(psfRoot);
	}

	/**
	 * @return the set stored in the scope's TEAMPROJECTSET configuration, or an empty set when the
	 *         scope holds none
	 */
	public static TeamProjectSetDefinition fromBlueprint(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope) {
		ClientBlueprintWorkspaceConfiguration configuration = findConfiguration(blueprint, scope);
		if (configuration == null || configuration.getData() == null)
			return new TeamProjectSetDefinition(scope);
		try {
			return new TeamProjectSetDefinition(scope,
					XMLMemento.createReadRoot(new StringReader(configuration.getData())));
		} catch (WorkbenchException e) {
			throw new IllegalStateException("Unable to read the " + scope + " team project set", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The last TEAMPROJECTSET configuration of the scope, or null.
	 */
	private static ClientBlueprintWorkspaceConfiguration findConfiguration(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope) {
		ClientBlueprintWorkspaceConfiguration found = null;
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintWorkspaceConfiguration
					&& ((ClientBlueprintWorkspaceConfiguration) requirement).getType() == SystemConfigurationType.TEAMPROJECTSET)
				found = (ClientBlueprintWorkspaceConfiguration) requirement;
		}
		return found;
	}

	public ClientBlueprintRequirementScope getScope() {
		return scope;
	}

	public List<ProjectDefinition> getAllProjects() {
		return Collections.unmodifiableList(projects);
	}

	public List<WorkingSetDefinition> getWorkingSets() {
		return Collections.unmodifiableList(workingSets);
	}

	public ProjectDefinition getProjectByName(String name) {
		for (ProjectDefinition project : projects) {
			if (name.equals(project.getName()))
				return project;
		}
		return null;
	}

	public WorkingSetDefinition getWorkingSetByName(String name) {
		for (WorkingSetDefinition workingSet : workingSets) {
			if (name.equals(workingSet.getName()))
				return workingSet;
		}
		return null;
	}

	/**
	 * @return the base64 PNG text of the icon with that id, or null
	 */
	public String getEncodedImage(String imageID) {
		return imageID == null ? null : images.get(imageID);
	}

	/**
	 * Adds the projects, working sets and icons of another psf document. An entry replaces the one
	 * of the same name (a project without a name, the one with the same reference and no name), so
	 * the document merged last wins. The projects and working sets of an Eclipse team project set
	 * file (psf/provider/project with a reference only, psf/workingSets) are read too, in the
	 * stored form.
	 */
	public void mergeWith(IMemento psfRoot) {
		for (IMemento projectsMemento : psfRoot.getChildren("projects")) { //$NON-NLS-1$
			for (IMemento project : projectsMemento.getChildren("project")) //$NON-NLS-1$
				addProject(new ProjectDefinition(this, project.getString("type"), project.getString("name"), //$NON-NLS-1$ //$NON-NLS-2$
						project.getString("reference"), project.getString("imageID"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (IMemento provider : psfRoot.getChildren("provider")) { //$NON-NLS-1$
			// the name is the one the provider type gives for the reference, if any
			RepositoryProviderType type = RepositoryProviderType.getProviderType(provider.getString("id")); //$NON-NLS-1$
			ProjectSetCapability capability = type == null ? null : type.getProjectSetCapability();
			for (IMemento project : provider.getChildren("project")) { //$NON-NLS-1$
				String reference = project.getString("reference"); //$NON-NLS-1$
				addProject(new ProjectDefinition(this, provider.getString("id"), //$NON-NLS-1$
						capability == null ? null : capability.getProject(reference), reference, null));
			}
		}
		for (IMemento workingSetsMemento : psfRoot.getChildren("workingSets")) { //$NON-NLS-1$
			// an Eclipse file writes each working set as a named "workingSets" element, whose items
			// lack the project names the stored form gives them
			if (workingSetsMemento.getString("name") != null) { //$NON-NLS-1$
				WorkingSetDefinition workingSet = new WorkingSetDefinition(this, workingSetsMemento);
				for (IMemento item : workingSet.getMemento().getChildren("item")) //$NON-NLS-1$
					WorkingSetDefinition.restoreItem(item);
				addWorkingSet(workingSet);
			}
			for (IMemento workingSet : workingSetsMemento.getChildren("workingSet")) //$NON-NLS-1$
				addWorkingSet(new WorkingSetDefinition(this, workingSet));
		}
		for (IMemento imagesMemento : psfRoot.getChildren("images")) { //$NON-NLS-1$
			for (IMemento image : imagesMemento.getChildren("image")) //$NON-NLS-1$
				images.put(image.getString("id"), image.getTextData()); //$NON-NLS-1$
		}
	}

	private void addProject(ProjectDefinition project) {
		for (int i = 0; i < projects.size(); i++) {
			ProjectDefinition existing = projects.get(i);
			boolean same = project.getName() != null ? project.getName().equals(existing.getName())
					: existing.getName() == null && Objects.equals(project.getReference(), existing.getReference());
			if (same) {
				projects.set(i, project);
				return;
			}
		}
		projects.add(project);
	}

	private void addWorkingSet(WorkingSetDefinition workingSet) {
		for (int i = 0; i < workingSets.size(); i++) {
			if (Objects.equals(workingSet.getName(), workingSets.get(i).getName())) {
				workingSets.set(i, workingSet);
				return;
			}
		}
		workingSets.add(workingSet);
	}

	/**
	 * Writes the set under the root of a psf document, in the form the constructor reads.
	 */
	public void saveTo(IMemento psfRoot) {
		IMemento projectsMemento = psfRoot.createChild("projects"); //$NON-NLS-1$
		for (ProjectDefinition project : projects) {
			IMemento projectMemento = projectsMemento.createChild("project"); //$NON-NLS-1$
			projectMemento.putString("type", project.getType()); //$NON-NLS-1$
			if (project.getName() != null)
				projectMemento.putString("name", project.getName()); //$NON-NLS-1$
			projectMemento.putString("reference", project.getReference()); //$NON-NLS-1$
			if (project.getImageID() != null)
				projectMemento.putString("imageID", project.getImageID()); //$NON-NLS-1$
		}
		IMemento workingSetsMemento = psfRoot.createChild("workingSets"); //$NON-NLS-1$
		for (WorkingSetDefinition workingSet : workingSets)
			workingSetsMemento.createChild("workingSet").putMemento(workingSet.getMemento()); //$NON-NLS-1$
		IMemento imagesMemento = psfRoot.createChild("images"); //$NON-NLS-1$
		for (Map.Entry<String, String> image : images.entrySet()) {
			IMemento imageMemento = imagesMemento.createChild("image"); //$NON-NLS-1$
			imageMemento.putString("id", image.getKey()); //$NON-NLS-1$
			imageMemento.putTextData(image.getValue());
		}
	}

	/**
	 * Removes the working sets and projects from this set and adds them, with their icons, to the
	 * other set.
	 */
	public void moveTo(Set<WorkingSetDefinition> movedWorkingSets, Set<ProjectDefinition> movedProjects,
			TeamProjectSetDefinition other) {
		remove(movedWorkingSets, movedProjects);
		for (WorkingSetDefinition workingSet : movedWorkingSets) {
			other.addWorkingSet(new WorkingSetDefinition(other, workingSet.getMemento()));
			copyImage(workingSet.getMemento().getString("imageID"), other); //$NON-NLS-1$
		}
		for (ProjectDefinition project : movedProjects) {
			other.addProject(new ProjectDefinition(other, project.getType(), project.getName(),
					project.getReference(), project.getImageID()));
			copyImage(project.getImageID(), other);
		}
	}

	private void copyImage(String imageID, TeamProjectSetDefinition other) {
		if (getEncodedImage(imageID) != null)
			other.images.put(imageID, images.get(imageID));
	}

	public void remove(Set<WorkingSetDefinition> removedWorkingSets, Set<ProjectDefinition> removedProjects) {
		workingSets.removeAll(removedWorkingSets);
		projects.removeAll(removedProjects);
	}

	/**
	 * Stores the set in its scope's TEAMPROJECTSET configuration of the blueprint: the existing one
	 * is updated, otherwise a new one is added.
	 */
	public void saveToBlueprint(LazyBlueprint blueprint) {
		XMLMemento root = XMLMemento.createWriteRoot("psf"); //$NON-NLS-1$
		root.putString("version", "3.0.pulse"); //$NON-NLS-1$ //$NON-NLS-2$
		saveTo(root);
		StringWriter writer = new StringWriter();
		try {
			root.save(writer);
		} catch (IOException e) {
			throw new IllegalStateException(e); // a StringWriter does not fail
		}
		ClientBlueprintWorkspaceConfiguration configuration = findConfiguration(blueprint, scope);
		if (configuration != null) {
			configuration.setData(writer.toString());
			configuration.setDate(System.currentTimeMillis());
			return;
		}
		configuration = new ClientBlueprintWorkspaceConfiguration();
		configuration.setType(SystemConfigurationType.TEAMPROJECTSET);
		configuration.setData(writer.toString());
		configuration.setDate(System.currentTimeMillis());
		try {
			blueprint.addRequirement(scope, configuration);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to store the " + scope + " team project set", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
