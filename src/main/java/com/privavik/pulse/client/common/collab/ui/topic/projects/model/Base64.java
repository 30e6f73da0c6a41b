package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

/**
 * Base64 encoding of the icons stored in a team project set.
 */
public class Base64 {

	/**
	 * @return the base64 text of the bytes, as ASCII bytes without line breaks
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
