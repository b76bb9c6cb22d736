/*
 * Parses a cell into a Boolean; the check is needed because Boolean.valueOf would turn any other
 * text, such as yes, into false.
 */
package com.dravotec.pp.tibco.stdfio.decode;

/**
 * Decodes true or false, in any case.
 */
public class BooleanDecoder extends TibcoDecoder {

	public BooleanDecoder(boolean throwIfInvalid) {
		super(throwIfInvalid);
	}

	@Override
	protected Object parse(String value) {
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new IllegalArgumentException("Not a boolean: " + value);
		}
		return Boolean.valueOf(value);
	}
}
