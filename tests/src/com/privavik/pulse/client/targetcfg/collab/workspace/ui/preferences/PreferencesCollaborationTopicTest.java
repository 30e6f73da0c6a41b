/*
 * Tests how PreferencesCollaborationTopic turns WORKSPACESETTINGS requirements into selectable
 * items for preference nodes that differ from the running workspace. It also checks how applying
 * those items writes the values into the instance preferences. The items helper builds a
 * LazyBlueprint from one preferences text per scope and asks the topic for its items. The tests
 * then read the label provider or pass the items back to applySelectableItems. All nodes live
 * under a per-instance prefix, and removeNodes deletes them after each test so runs don't see each
 * other's values.
 */
package com.privavik.pulse.client.targetcfg.collab.workspace.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PreferencesCollaborationTopicTest {
	/**
	 * The nanoTime suffix keeps this instance's nodes apart from other runs and from real
	 * preferences; removeNodes finds what to delete by this prefix.
	 */
	final String q = "org.example.pt" + System.nanoTime();
	final IEclipsePreferences instance = (IEclipsePreferences) EclipsePreferencesToolkit.getPreferencesService()
			.getRootNode().node("/instance");
	final PreferencesCollaborationTopic topic = new PreferencesCollaborationTopic();

	/** The items offered for a blueprint whose scopes hold the given preferences (null: none). */
	Set<ClientBlueprintSelectableItem> items(String... data) {
		Map<ClientBlueprintRequirementScope, List<ClientBlueprintWorkspaceConfiguration>> scopes = new TreeMap<>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			// data is indexed by scope ordinal, so callers pass one entry per scope in enum order,
			// with null to leave that scope out of the map.
			if (data[scope.ordinal()] == null)
				continue;
			ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
			configuration.setType(SystemConfigurationType.WORKSPACESETTINGS);
			// The header line makes the text an exported preferences file, and "~" expands to the
			// test prefix, so "~.a/k1=base" becomes /instance/<prefix>.a/k1=base.
			configuration.setData("file_export_version=3.0\n" + data[scope.ordinal()].replace("~", "/instance/" + q));
			scopes.put(scope, List.of(configuration));
		}
		return topic.createSelectableItems(new LazyBlueprint(scopes, false), new ClientBlueprintSelectableGroup("p"),
				new NullProgressMonitor());
	}

	/**
	 * Runs after each test; removing every child of /instance whose name starts with the prefix
	 * undoes both the nodes the test set up and those applySelectableItems created.
	 */
	@AfterEach
	void removeNodes() throws Exception {
		for (String name : instance.childrenNames())
			if (name.startsWith(q))
				instance.node(name).removeNode();
	}

	@Test
	public void changedNodesAreOfferedAndApplied() throws Exception {
		instance.node(q + ".b").put("same", "1");
		// Scopes in enum order: BASE sets .a/k1, SHARED overrides k1 with new and adds two .b
		// keys, and PERSONAL adds .c. Because .b/same already equals 1 in the workspace, only k2
		// is expected for .b.
		String[] data = { "~.a/k1=base\n", "~.a/k1=new\n~.b/same=1\n~.b/k2=v2\n", "~.c/k3=v3\n" };
		Set<ClientBlueprintSelectableItem> items = items(data);
		Map<String, String> offered = new TreeMap<>();
		for (ClientBlueprintSelectableItem item : items) {
			// Every item offered for a changed node starts out selected.
			assertEquals(ClientBlueprintSelectableItem.ItemState.SELECTED, item.getState());
			offered.put(topic.getTableLabelProvider().getColumnText(item, 0),
					topic.getTableLabelProvider().getColumnText(item, 1));
		}
		String p = "/instance/" + q;
		// Column 0 is the node path and column 1 the changed key=value; for .a the SHARED value
		// "new" wins over base.
		assertEquals(Map.of(p + ".a", "k1=new", p + ".b", "k2=v2", p + ".c", "k3=v3"), offered);

		assertTrue(topic.applySelectableItems(items, new NullProgressMonitor()).isOK());
		assertEquals("new", instance.node(q + ".a").get("k1", null));
		assertEquals("v2", instance.node(q + ".b").get("k2", null));
		assertEquals("v3", instance.node(q + ".c").get("k3", null));
		// Once applied, the workspace already holds every value, so the same data yields no items.
		assertTrue(items(data).isEmpty());
	}

	@Test
	public void ignoredBlankUnchangedAndUnselectedPreferencesAreLeftOut() throws Exception {
		instance.node(q + ".u").put("k", "same");
		Set<ClientBlueprintSelectableItem> items = items(null, "/configuration/" + q + ".x/k=v\n"
				+ "/instance/org.eclipse.ui.ide/platformState=1\n~.b/k=\n~.u/k=same\n~.n/k=v\n", null);
		assertEquals(1, items.size());
		ClientBlueprintSelectableItem item = items.iterator().next();
		assertEquals("/instance/" + q + ".n", item.getId());

		// The item is copied with state NOTSELECTED; applying it still reports OK but must not
		// create the .n node.
		assertTrue(topic.applySelectableItems(List.of(new ClientBlueprintSelectableItem(item.getGroup(), item.getId(),
				item.getData(), item.getDescription(), ClientBlueprintSelectableItem.ItemState.NOTSELECTED)),
				new NullProgressMonitor()).isOK());
		assertFalse(instance.nodeExists(q + ".n"));
	}
}
