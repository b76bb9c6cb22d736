/*
 * Renders a single boolean or a boolean array as one list string: listPrefix, then each element
 * followed by sep, then listSuffix, all inherited from ListEncoder. encode and encodeBinary build
 * the identical string, which is typed STRING on the binary side. Other value types give "\?" or
 * the STRING invalid value. getDataType chooses the declared column type from the inherited v2 and
 * singleValued flags.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

public class BooleanListEncoder extends ListEncoder<Value> {

	@Override
	public String encode(Value prop) {
		if(prop==null) return "\\?";
		
		String res = "\\?";
		Type type = prop.getType();
		StringBuilder sb = new StringBuilder(listPrefix);
		switch(type) {
		case Boolean:
			// A lone boolean is written like a one-element array with its separator, so true gives
			// listPrefix+"true"+sep+listSuffix.
			res = sb.append(prop.getBoolean()).append(sep).append(listSuffix).toString();
			break;
		case BooleanArray:
			boolean[] data = prop.getBooleanArray();
			// Every element, the last included, is followed by sep, and an empty array gives just
			// listPrefix+listSuffix.
			for (int i = 0; i < data.length; i++) {
				sb.append(data[i]).append(sep);
			}
			res = sb.append(listSuffix).toString();
			break;
		default:
			break;
		}
		return res;
	}
	
	@Override
	public Object encodeBinary(Value prop) {
		if(prop==null) return ValueType.STRING.getInvalidValue();
		
		Object res = ValueType.STRING.getInvalidValue();
		Type type = prop.getType();
		StringBuilder sb = new StringBuilder(listPrefix);
		switch(type) {
		case Boolean:
			res = sb.append(prop.getBoolean()).append(sep).append(listSuffix).toString();
			break;
		case BooleanArray:
			boolean[] data = prop.getBooleanArray();
			for (int i = 0; i < data.length; i++) {
				sb.append(data[i]).append(sep);
			}
			res = sb.append(listSuffix).toString();
			break;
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
		return ValueType.STRING;
	}
	
	@Override 
	public String getDataType() {
		// When v2 is set, a single-valued column is declared "Boolean" and a multi-valued one
		// "String"; otherwise the type is "BooleanList".
		return super.v2 ? singleValued ? "Boolean" : "String" : "BooleanList";
	}
}
