/*
 * Parses with Integer.valueOf; 1.5 or a number beyond int range throws and counts as invalid.
 */
package com.dravotec.pp.tibco.stdfio.decode;

public class IntegerDecoder extends TibcoDecoder {

	public IntegerDecoder(boolean throwIfInvalid) {
		super(throwIfInvalid);
	}

	@Override
	protected Object parse(String value) {
		return Integer.valueOf(value);
	}
}
