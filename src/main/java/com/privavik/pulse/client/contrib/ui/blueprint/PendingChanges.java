/*
 * Maps a group id to the topic that computes its pending changes and to the items computed last.
 * registerGroup must come before refreshGroup for an id, and getItems shows nothing for that id
 * until a refresh.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The pending changes of each topic, kept under the topic's group id.
 */
public class PendingChanges {
	private final Map<String, IUserSelectableCollaborationTopicContributor> topics = new LinkedHashMap<String, IUserSelectableCollaborationTopicContributor>();
	private final Map<String, Set<ClientBlueprintSelectableItem>> items = new LinkedHashMap<String, Set<ClientBlueprintSelectableItem>>();

	public void registerGroup(String groupId, IUserSelectableCollaborationTopicContributor topic) {
		// Registering an id again replaces its topic but keeps the items the old topic computed
		// until the next refresh.
		topics.put(groupId, topic);
	}

	/**
	 * Recomputes the pending changes of the topic registered under the group id; an unknown id
	 * changes nothing.
	 */
	public void refreshGroup(LazyBlueprint blueprint, String groupId) {
		IUserSelectableCollaborationTopicContributor topic = topics.get(groupId);
		if (topic == null)
			return;
		// The new items replace the group's previous ones as a whole, and no progress is reported.
		items.put(groupId, topic.createSelectableItems(blueprint, new ClientBlueprintSelectableGroup(groupId),
				new NullProgressMonitor()));
	}

	public Set<ClientBlueprintSelectableItem> getItems(String groupId) {
		Set<ClientBlueprintSelectableItem> groupItems = items.get(groupId);
		// An id that was never refreshed gives an immutable empty set, not null.
		return groupItems == null ? Collections.<ClientBlueprintSelectableItem> emptySet() : groupItems;
	}
}
