/*
 * Checked exception holding just a message; no cause or extra fields.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class UnmodifiableScopeException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnmodifiableScopeException(String message) {
		super(message);
	}
}
