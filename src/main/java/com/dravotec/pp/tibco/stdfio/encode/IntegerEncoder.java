package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

import java.util.Locale;

/**
 * Encodes an Integer column. Array inputs use only their first element.
 */
public class IntegerEncoder extends TibcoFromPilotEncoder<Value> {

	@Override
	public String encode(Value prop) {
		// Null input and unsupported types give the "\?" marker.
		if (prop == null) return "\\?";

		String res = "\\?";
		Type type = prop.getType();
		switch(type) {
		case Integer: {
			res = Integer.toString(prop.getInteger());
		} break;
		case IntegerArray: {
			int[] data = prop.getIntegerArray();
			if(data.length>0) {
				res = Integer.toString(data[0]);
			}
		} break;
		case String: {
			// Attempt to parse an integer from a String, else default to the NA marker.
			try {
				// Parsing rejects decimals and values outside the int range, for example "1.5" or
				// "3000000000", which then give the marker.
				int value = Integer.parseInt(prop.getString());
				// The parsed value is reformatted, so "+007" is written as "7".
				res = String.format(Locale.UK,"%d", value); // integer
			} catch (NumberFormatException nfe) {
				res = "\\?";
			}
		} break;
		case StringArray: {
			// Attempt to parse an integer from a String, else default to the NA marker.
			String[] data = prop.getStringArray();
			if(data.length>0) {
				try {
					// Only the first string of the array is parsed.
					int value = Integer.parseInt(data[0]);
					res = String.format(Locale.UK,"%d", value); // integer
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
		if (prop == null) return ValueType.INT.getInvalidValue();
		
		// Null input and unsupported types give the INT invalid value.
		Object res = ValueType.INT.getInvalidValue();
		Type type = prop.getType();
		switch(type) {
		case Integer: {
			res = prop.getInteger();
		} break;
		case IntegerArray: {
			int[] data = prop.getIntegerArray();
			if(data.length>0) {
				res = data[0];
			}
		} break;
		case String: {
			// Attempt to parse an integer from a String, else keep the invalid value.
			String data = prop.getString(); 
			// An empty string is skipped and keeps the invalid value without trying to parse it.
			if(!data.isEmpty()) {
				try {
					res = Integer.parseInt(data);
				} catch (NumberFormatException nfe) {
					res = ValueType.INT.getInvalidValue();
				}
			}	
		} break;
		case StringArray: {
			// Attempt to parse an integer from a String, else keep the invalid value.
			String[] data = prop.getStringArray();
			// The length is checked first so that data[0] is never read from an empty array.
			if(data.length>0 && !data[0].isEmpty()) {
				try {
					res = Integer.parseInt(data[0]);
				} catch (NumberFormatException nfe) {
					res = ValueType.INT.getInvalidValue();
				}
			}
		} break;
		default:
			break;
		}
		return res;
	}
	
	@Override
	public String getContentType() {
		return "\\?";
	}
	
	@Override
	public ValueType getDataTypeBinary() {
		return ValueType.INT;
	}
	
	@Override
	public String getDataType() {
		return "Integer";
	}
}
