package com.dravotec.pp.tibco.stdfio.decode;

import java.nio.charset.StandardCharsets;

/**
 * Decodes a binary value into the UTF-8 text of its bytes, such as a Base64 MDL mol-file.
 */
public class Blob2StringDecoder extends Blob2BytesDecoder {

	public Blob2StringDecoder(boolean throwIfInvalid, int prefixLength) {
		super(throwIfInvalid, prefixLength);
	}

	@Override
	protected Object parse(String value) {
		// Malformed UTF-8 is replaced by the replacement character, not rejected.
		return new String((byte[]) super.parse(value), StandardCharsets.UTF_8);
	}
}
