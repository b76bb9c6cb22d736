package com.dravotec.pp.tibco.base64;

/**
 * Base64 text without line breaks.
 */
public class Base64 {

	/**
	 * Uses the basic encoder, which inserts no line separators; null data throws.
	 */
	public String encodeAsString(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
