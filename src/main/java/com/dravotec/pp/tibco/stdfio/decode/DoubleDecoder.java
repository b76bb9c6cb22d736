/*
 * Parses with Double.valueOf; a comma decimal such as 1,5 throws, so it counts as invalid.
 */
package com.dravotec.pp.tibco.stdfio.decode;

public class DoubleDecoder extends TibcoDecoder {

	public DoubleDecoder(boolean throwIfInvalid) {
		super(throwIfInvalid);
	}

	@Override
	protected Object parse(String value) {
		return Double.valueOf(value);
	}
}
