package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * What the client keeps beside a blueprint while it runs, and never stores.
 */
public class BlueprintTransientContext {
	private final PendingChanges pendingChanges = new PendingChanges();

	public PendingChanges getPendingChanges() {
		return pendingChanges;
	}
}
