package com.privavik.pulse2.client.common.provisioning.changes;

/**
 * The pending changes of one topic, identified by its group id.
 */
public class ClientBlueprintSelectableGroup {
	private final String id;
	private int applicationCost;

	public ClientBlueprintSelectableGroup(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int getApplicationCost() {
		return applicationCost;
	}

	public void setApplicationCost(int applicationCost) {
		this.applicationCost = applicationCost;
	}
}
