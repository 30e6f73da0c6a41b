/*
 * Checks a LazyBlueprint built from one BASE workspace configuration with its second argument
 * true. It covers which scopes accept edits, how adding a requirement reaches registered
 * listeners, and what the merged and per-scope views return afterwards. A single test runs the
 * steps in order: the rejected SHARED add and the duplicate PERSONAL add come before the queries,
 * and the final results hold only base and personal.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class LazyBlueprintTest {

	private static ClientBlueprintWorkspaceConfiguration configuration(SystemConfigurationType type) {
		ClientBlueprintWorkspaceConfiguration configuration = new ClientBlueprintWorkspaceConfiguration();
		configuration.setType(type);
		return configuration;
	}

	@Test
	public void scopesAreModifiableByRoleAndAddingTellsListeners() throws Exception {
		ClientBlueprintWorkspaceConfiguration base = configuration(SystemConfigurationType.TEAMPROJECTSET);
		// With the flag true, the assertions below expect BASE and SHARED to be read-only and only
		// PERSONAL to accept additions.
		LazyBlueprint blueprint = new LazyBlueprint(Map.of(ClientBlueprintRequirementScope.BASE, List.of(base)), true);
		assertFalse(blueprint.isScopeModifiable(ClientBlueprintRequirementScope.BASE));
		assertFalse(blueprint.isScopeModifiable(ClientBlueprintRequirementScope.SHARED));
		assertTrue(blueprint.isScopeModifiable(ClientBlueprintRequirementScope.PERSONAL));
		// Adding to a read-only scope throws instead of storing the configuration, so nothing from
		// this call appears in the merged results later.
		assertThrows(UnmodifiableScopeException.class, () -> blueprint.addRequirement(
				ClientBlueprintRequirementScope.SHARED, configuration(SystemConfigurationType.WORKSPACESETTINGS)));

		List<ClientBlueprintRequirement> added = new ArrayList<ClientBlueprintRequirement>();
		// The listener receives the blueprint, scope and requirement; the test keeps only the
		// requirement, so the list shows exactly which adds got through.
		blueprint.addRequirementListener((bp, scope, requirement) -> added.add(requirement));
		ClientBlueprintWorkspaceConfiguration personal = configuration(SystemConfigurationType.WORKSPACESETTINGS);
		blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, personal);
		assertEquals(List.of(personal), added);
		// A second WORKSPACESETTINGS configuration in the same PERSONAL scope is expected to
		// conflict with the first, so it is neither stored nor reported to the listener.
		assertThrows(ConflictingRequirementsException.class, () -> blueprint.addRequirement(
				ClientBlueprintRequirementScope.PERSONAL, configuration(SystemConfigurationType.WORKSPACESETTINGS)));

		// The result is copied into a list so its order is checked: with true the merge yields
		// base, then personal; with false the BASE entry is left out.
		assertEquals(List.of(base, personal), new ArrayList<ClientBlueprintRequirement>(blueprint.getMergedRequirements(true)));
		assertEquals(List.of(personal), new ArrayList<ClientBlueprintRequirement>(blueprint.getMergedRequirements(false)));
		assertEquals(Collections.singleton(personal), blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL));
	}
}
