/*
 * Holds each scope's requirements in a sorted set that the constructor creates for every scope.
 * Writes go only through addRequirement, which checks the scope, the requirement and, for
 * workspace configurations, the one-per-type rule, and then tells every registered listener.
 * Readers get either an unmodifiable view of one scope or a fresh set merged across scopes.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's blueprint, kept in memory: the requirements of each scope. BASE is never
 * modifiable here, PERSONAL always is, and SHARED unless the blueprint is read-only for this
 * user.
 */
public class LazyBlueprint {

	/**
	 * Told of every requirement added to the blueprint.
	 */
	public interface IRequirementListener {
		void requirementAdded(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement);
	}

	/**
	 * EnumMap walks scopes in their declaration order, and each value is a TreeSet ordered by the
	 * requirements' own comparison.
	 */
	private final Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements = new EnumMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>(
			ClientBlueprintRequirementScope.class);
	private final boolean sharedReadOnly;
	private final BlueprintTransientContext transientContext = new BlueprintTransientContext();
	/**
	 * Copy-on-write lets a listener register another listener during a notification without
	 * failing; the running loop keeps going over the old list.
	 */
	private final List<IRequirementListener> listeners = new CopyOnWriteArrayList<IRequirementListener>();

	public LazyBlueprint(Map<ClientBlueprintRequirementScope, ? extends Collection<? extends ClientBlueprintRequirement>> initial,
			boolean sharedReadOnly) {
		this.sharedReadOnly = sharedReadOnly;
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			// Every scope gets a set even when initial has no entry for it, so later lookups by
			// scope find one.
			requirements.put(scope, new TreeSet<ClientBlueprintRequirement>());
			if (initial.get(scope) != null)
				requirements.get(scope).addAll(initial.get(scope));
		}
	}

	public Set<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		// This is a read-only view of the live set, so it shows later additions, and a write
		// through it throws UnsupportedOperationException.
		return Collections.unmodifiableSet(requirements.get(scope));
	}

	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		// Example: with sharedReadOnly true, SHARED gives false and PERSONAL gives true, while
		// BASE and any other scope fall to the default and give false.
		switch (scope) {
		case PERSONAL:
			return true;
		case SHARED:
			return !sharedReadOnly;
		default:
			return false;
		}
	}

	/**
	 * A scope holds at most one workspace configuration of each type; the callers update that one
	 * in place.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		// The scope is checked before the requirement, so a null requirement for BASE fails as an
		// unmodifiable scope rather than as an invalid requirement.
		if (!isScopeModifiable(scope))
			throw new UnmodifiableScopeException("The " + scope + " scope cannot be modified");
		if (requirement == null)
			throw new InvalidRequirementException("No requirement given");
		if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
			ClientBlueprintWorkspaceConfiguration configuration = (ClientBlueprintWorkspaceConfiguration) requirement;
			if (configuration.getType() == null)
				throw new InvalidRequirementException("A workspace configuration needs a type");
			// Example: if SHARED already holds a TEAMPROJECTSET configuration, a second one throws
			// here and is neither added nor announced, which is why
			// TeamProjectSetDefinition.saveToBlueprint updates the one it finds.
			for (ClientBlueprintRequirement existing : requirements.get(scope)) {
				if (existing instanceof ClientBlueprintWorkspaceConfiguration
						&& ((ClientBlueprintWorkspaceConfiguration) existing).getType() == configuration.getType())
					throw new ConflictingRequirementsException("The " + scope + " scope already holds "
							+ configuration.getType());
			}
		}
		requirements.get(scope).add(requirement);
		for (IRequirementListener listener : listeners)
			listener.requirementAdded(this, scope, requirement);
	}

	/**
	 * @param includeBase whether the BASE scope's requirements are part of the result
	 * @return the requirements of every scope, in the order they were created
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeBase) {
		// A new set is built on each call, so changing it leaves the blueprint alone, and
		// requirements of different scopes that compare as equal appear only once.
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			if (includeBase || scope != ClientBlueprintRequirementScope.BASE)
				merged.addAll(requirements.get(scope));
		}
		return merged;
	}

	public BlueprintTransientContext getTransientContext() {
		return transientContext;
	}

	public void addRequirementListener(IRequirementListener listener) {
		listeners.add(listener);
	}
}
