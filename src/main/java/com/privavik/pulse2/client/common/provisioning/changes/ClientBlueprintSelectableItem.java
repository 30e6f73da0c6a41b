package com.privavik.pulse2.client.common.provisioning.changes;

/**
 * One pending change a user can pick or leave out. The data is whatever its topic needs to apply
 * it.
 */
public class ClientBlueprintSelectableItem {
	public enum ItemState {
		SELECTED, NOTSELECTED
	}

	private final ClientBlueprintSelectableGroup group;
	private final String id;
	private final Object data;
	private final String description;
	private final ItemState state;

	public ClientBlueprintSelectableItem(ClientBlueprintSelectableGroup group, String id, Object data,
			String description, ItemState state) {
		this.group = group;
		this.id = id;
		this.data = data;
		this.description = description;
		this.state = state;
	}

	public ClientBlueprintSelectableGroup getGroup() {
		return group;
	}

	public String getId() {
		return id;
	}

	public Object getData() {
		return data;
	}

	public String getDescription() {
		return description;
	}

	public ItemState getState() {
		return state;
	}
}
