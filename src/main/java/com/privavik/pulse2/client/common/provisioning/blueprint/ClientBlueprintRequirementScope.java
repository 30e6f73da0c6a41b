package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The layers of a blueprint, from the one nobody here may change to the user's own.
 */
public enum ClientBlueprintRequirementScope {
	BASE, SHARED, PERSONAL
}
