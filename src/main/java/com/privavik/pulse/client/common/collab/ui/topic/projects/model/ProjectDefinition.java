package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

/**
 * A project of a team project set: the team provider type and the reference it checks the project
 * out from. The name is null for an entry that gives only a reference.
 */
public class ProjectDefinition {
	private final TeamProjectSetDefinition projectSet;
	private final String type;
	private final String name;
	private final String reference;
	private final String imageID;

	ProjectDefinition(TeamProjectSetDefinition projectSet, String type, String name, String reference,
			String imageID) {
		this.projectSet = projectSet;
		this.type = type;
		this.name = name;
		this.reference = reference;
		this.imageID = imageID;
	}

	public String getName() {
		return name;
	}

	public String getReference() {
		return reference;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the id of the project's icon in the set's images, or null
	 */
	public String getImageID() {
		return imageID;
	}

	public TeamProjectSetDefinition getProjectSet() {
		return projectSet;
	}
}
