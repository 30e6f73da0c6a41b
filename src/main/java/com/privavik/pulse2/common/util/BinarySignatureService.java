package com.privavik.pulse2.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signatures of binary content: equal bytes give equal signatures.
 */
public class BinarySignatureService {

	/**
	 * @return the SHA-1 digest of the bytes as lower-case hex
	 */
	public static String calculateBinarySignature(byte[] data) {
		try {
			StringBuilder signature = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				signature.append(String.format("%02x", b));
			}
			return signature.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
