package com.dravotec.pp.tibco.stdfio.decode;

import com.dravotec.pp.tibco.stdfio.encode.TibcoFromPilotEncoder;
import com.scitegic.pilot.PilotException;
import com.scitegic.pilot.PropertyCollection;

/**
 * Decodes one STDF value into a typed property. The null marker defines nothing; a value that does
 * not parse fails when throwIfInvalid is set and is left out otherwise.
 */
public abstract class TibcoDecoder {

	private final boolean throwIfInvalid;

	protected TibcoDecoder(boolean throwIfInvalid) {
		this.throwIfInvalid = throwIfInvalid;
	}

	/**
	 * @return the decoded value; any runtime exception means the value is invalid
	 */
	protected abstract Object parse(String value);

	/**
	 * Defines property name on props with the decoded value.
	 * 
	 * @return the decoded value, or null when nothing was defined
	 */
	public Object decode(String value, String name, PropertyCollection props) {
		// The null marker is checked before parse, so no parser ever sees it.
		if (TibcoFromPilotEncoder.NULL_VALUE.equals(value)) {
			return null;
		}
		Object decoded;
		// Only runtime exceptions count as invalid; anything else propagates.
		try {
			decoded = parse(value);
		} catch (RuntimeException e) {
			if (throwIfInvalid) {
				throw new PilotException("Invalid value for column '" + name + "': " + value, e);
			}
			return null;
		}
		// Defined only after a successful parse, so an invalid value leaves the property
		// undefined.
		props.define(name, decoded);
		return decoded;
	}
}
