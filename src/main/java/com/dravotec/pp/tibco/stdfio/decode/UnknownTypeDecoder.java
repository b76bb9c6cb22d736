package com.dravotec.pp.tibco.stdfio.decode;

/**
 * Keeps the value of a column of any other type as its text.
 */
public class UnknownTypeDecoder extends TibcoDecoder {

	public UnknownTypeDecoder(boolean throwIfInvalid) {
		super(throwIfInvalid);
	}

	@Override
	protected Object parse(String value) {
		// No unescaping, so a backslash followed by s stays as it is.
		return value;
	}
}
