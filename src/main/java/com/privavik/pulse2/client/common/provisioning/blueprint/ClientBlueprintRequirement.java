package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the requirements a blueprint holds. Requirements are ordered by creation, so sorted
 * sets of them keep a stable order.
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement> {
	private static final AtomicLong sequence = new AtomicLong();

	private final long order = sequence.incrementAndGet();

	public int compareTo(ClientBlueprintRequirement other) {
		return Long.compare(order, other.order);
	}
}
