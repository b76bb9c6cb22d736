package com.dravotec.pp.tibco.stdfio.decode;

import java.util.Base64;

/**
 * Decodes a binary value, the Base64 text after a prefix, into its bytes.
 */
public class Blob2BytesDecoder extends TibcoDecoder {

	private final int prefixLength;

	public Blob2BytesDecoder(boolean throwIfInvalid, int prefixLength) {
		super(throwIfInvalid);
		this.prefixLength = prefixLength;
	}

	@Override
	protected Object parse(String value) {
		// A value shorter than the prefix, or with invalid Base64, throws and so counts as
		// invalid.
		return Base64.getDecoder().decode(value.substring(prefixLength));
	}
}
