/*
 * Checked exception with a message only; it wraps no cause and holds nothing else.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class InvalidRequirementException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidRequirementException(String message) {
		super(message);
	}
}
