/*
 * Maps a pilot Value to a single boolean, as text from encode or as a Boolean from encodeBinary.
 * Booleans pass through, and arrays contribute only their first element. Strings count only when
 * they equal "true" or "false", ignoring case. Everything else, including empty arrays, falls back
 * to "\?" or the BOOL invalid value. Both methods apply the same rules, so a change to one usually
 * needs the same change in the other.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

public class BooleanEncoder extends TibcoFromPilotEncoder<Value> {

	@Override
	public String encode(Value prop) {
		if(prop==null) return "\\?";
		String res = "\\?";
		Type type = prop.getType();
		switch(type) {
		case Boolean: 
			res = Boolean.toString(prop.getBoolean());
			break;
		case BooleanArray: {
			boolean[] data = prop.getBooleanArray();
			if(data.length>0) {
				res = Boolean.toString(data[0]);
			}
		} break;
		case String: {
			// Lower-casing first lets "TRUE" or "False" match, and the lower-cased form is what is
			// emitted: "TRUE" becomes "true", while "yes" stays "\?".
			String tmp = prop.getString().toLowerCase();
			if(tmp.equals("true")) {
				res = tmp;
			} else if(tmp.equals("false")) {
				res = tmp;
			}
		} break;
		case StringArray: {
			String[] data = prop.getStringArray();
			if(data.length>0) {
				// Only the first string is examined, so {"x","true"} gives "\?" because "x" is
				// neither literal.
				String tmp = data[0].toLowerCase();
				if(tmp.equals("true")) {
					res = tmp;
				} else if(tmp.equals("false")) {
					res = tmp;
				}
			}
		} break;
		default:
			break;
		}
		return res;
	}
	
	@Override
	public Object encodeBinary(Value value) {
		if(value==null) return ValueType.BOOL.getInvalidValue();

		Object res = ValueType.BOOL.getInvalidValue();
		Type type = value.getType();
		switch(type) {
		case Boolean: 
			res = value.getBoolean();
			break;
		case BooleanArray: {
			boolean[] data = value.getBooleanArray();
			if(data.length>0) {
				res = data[0];
			}
		} break;
		case String: {
			String tmp = value.getString().toLowerCase();
			if(tmp.equals("true")) {
				// These branches build Boolean objects explicitly, while the Boolean and
				// BooleanArray cases autobox; the resulting value is the same either way.
				res = new Boolean(true);
			} else if(tmp.equals("false")) {
				res = new Boolean(false);
			}
		} break;
		case StringArray: {
			String[] data = value.getStringArray();
			if(data.length>0) {
				String tmp = data[0].toLowerCase();
				if(tmp.equals("true")) {
					res = new Boolean(true);
				} else if(tmp.equals("false")) {
					res = new Boolean(false);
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
		return ValueType.BOOL;
	}

	@Override 
	public String getDataType() {
		return "Boolean";
	}
}
