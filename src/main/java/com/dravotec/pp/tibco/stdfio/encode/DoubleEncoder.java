/*
 * Maps a pilot Value to one real number, as text from encode or as a Double from encodeBinary.
 * Doubles and integers are converted directly, and arrays contribute their first element. Strings
 * are accepted only if the JDK double parser accepts them. Parse failures, empty arrays and other
 * types give "\?" or the DOUBLE invalid value. The private encode overloads do the number-to-text
 * step for the text form.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

public class DoubleEncoder extends TibcoFromPilotEncoder<Value> {

	@Override
	public String encode(Value prop) {
		if (prop == null) return "\\?";
		
		String res = "\\?";
		Type type = prop.getType();
		switch(type) {
		case Double: 
			// The private encode(double) writes a NaN as "\?", so in text output NaN and a missing
			// number look the same.
			res = encode(prop.getDouble());
			break;
		case Integer: 
			// Integers keep their integer text, so 3 gives "3" rather than "3.0".
			res = encode(prop.getInteger());
			break;
		case DoubleArray: {
			double[] data = prop.getDoubleArray();
			if(data.length>0) {
				res = encode(data[0]);
			}
		} break;
		case IntegerArray: {
			int[] data = prop.getIntegerArray();
			if(data.length>0) {
				res = encode(data[0]);
			}
		} break;
		case String: {
			// Attempt to parse a number from a String
			try {
				Double.parseDouble(prop.getString());
				// On success the original string is emitted as typed, so "1e3" stays "1e3" instead
				// of becoming "1000.0", and surrounding spaces accepted by the parser are kept.
				res = prop.getString();
			} catch (NumberFormatException nfe) {
				res = "\\?";
			}
		} break;
		case StringArray: {
			// Attempt to parse a number from a String 
			String[] data = prop.getStringArray();
			if(data.length>0) {
				try {
					Double.parseDouble(data[0]);	// Only check first element
					res = data[0];
				} catch (NumberFormatException nfe) {
					res = "\\?";
				}
			}	
		} break;
		default:
			break;
		}
		return res;
	}

	@Override
	public Object encodeBinary(Value prop) {
		if (prop == null) return ValueType.DOUBLE.getInvalidValue();
		
		Object res = ValueType.DOUBLE.getInvalidValue();
		Type type = prop.getType();
		switch(type) {
		case Double:
			// In the binary form a NaN double is returned as a NaN Double rather than as the
			// invalid value.
			res = prop.getDouble();
			break;
		case Integer:
			res = Double.valueOf(prop.getInteger());
			break;
		case DoubleArray: {
			double[] data = prop.getDoubleArray();
			if(data.length>0) {
				res = Double.valueOf(data[0]);
			}
		} break;
		case IntegerArray: {
			int[] data = prop.getIntegerArray();
			if(data.length>0) {
				res = Double.valueOf(data[0]);
			}
		} break;
		case String: {
			// Attempt to parse a number from a String
			String data = prop.getString();
			// Empty text is skipped before parsing and keeps the invalid value; text that fails to
			// parse reaches the same result through the catch.
			if(!data.isEmpty()) {
				try {
					res = Double.valueOf(data);
				} catch (NumberFormatException nfe) {
					res = ValueType.DOUBLE.getInvalidValue();
				}
			}	
		} break;
		case StringArray: {
			// Attempt to parse a number from a String 
			String[] data = prop.getStringArray();
			if(data.length>0 && !data[0].isEmpty()) {
				try {
					res = Double.valueOf(data[0]);
				} catch (NumberFormatException nfe) {
					res = ValueType.DOUBLE.getInvalidValue();
				}
			}	
		} break;
		default:
			break;
		}
		return res;
	}

	private String encode(double d) {
		// Double.toString yields forms such as "1.5", "1.0E10" or "Infinity".
		return (Double.isNaN(d) ? "\\?" : Double.toString(d));
	}

	private String encode(int i) {
		return (Double.isNaN(i) ? "\\?" : Integer.toString(i));
	}

	@Override
	public String getContentType() {
		return "\\?";
	}

	@Override
	public String getDataType() {
		return "Real";
	}
	
	@Override
	public ValueType getDataTypeBinary() {
		return ValueType.DOUBLE;
	}
}
