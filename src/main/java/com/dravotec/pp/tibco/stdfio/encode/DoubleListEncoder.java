/*
 * Renders a Double, Integer, DoubleArray or IntegerArray Value as one list string: listPrefix,
 * then each number followed by sep, then listSuffix. encode and encodeBinary build the same
 * string, typed STRING for binary output. Other types, strings included, give "\?" or the STRING
 * invalid value. getDataType picks the declared column type from the inherited v2 and singleValued
 * flags.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

public class DoubleListEncoder extends ListEncoder<Value> {

	DoubleEncoder doubleEncoder = new DoubleEncoder();

	@Override
	public String encode(Value prop) {
		if (prop == null) return "\\?";

		String res = "\\?";
		StringBuilder sb;
		Type type = prop.getType();
		switch(type) {
		case Double:
			sb = new StringBuilder(listPrefix);
			// Double.toString is used directly, so NaN appears as "NaN" inside the list rather
			// than as "\?".
			res = sb.append(Double.toString(prop.getDouble())).append(sep).append(listSuffix).toString();
			break;
		case DoubleArray:
			double[] data1 = prop.getDoubleArray();
			sb = new StringBuilder(listPrefix);
			// Each element is followed by sep, the last included, so an empty array yields
			// listPrefix+listSuffix.
			for(double d:data1) {
				sb.append(Double.toString(d)).append(sep);
			}
			res = sb.append(listSuffix).toString();
			break;
		case IntegerArray: {
			int[] data2 = prop.getIntegerArray();
			sb = new StringBuilder(listPrefix);
			for(int i:data2) {
				// Integer elements are appended as ints, so {1,2} gives "1" and "2" with no
				// decimal part.
				sb.append(i).append(sep);
			}
			res = sb.append(listSuffix).toString();
		} break;
		case Integer: {
			sb = new StringBuilder(listPrefix);
			// A single Integer goes through Double.toString, so 3 is written as "3.0", whereas
			// IntegerArray elements stay integral.
			res = sb.append(Double.toString(prop.getInteger())).append(sep).append(listSuffix).toString();
		} break;
		default:
			break;
		}
		return res;
	}
	
	@Override
	public Object encodeBinary(Value prop) {
		if (prop == null) return ValueType.STRING.getInvalidValue();

		// The binary result is the same list string, which matches the STRING binary type.
		// Unsupported types give the STRING invalid value.
		Object res = ValueType.STRING.getInvalidValue();
		StringBuilder sb;
		Type type = prop.getType();
		switch(type) {
		case Double:
			sb = new StringBuilder(listPrefix);
			res = sb.append(Double.toString(prop.getDouble())).append(sep).append(listSuffix).toString();
			break;
		case DoubleArray:
			double[] data1 = prop.getDoubleArray();
			sb = new StringBuilder(listPrefix);
			for(double d:data1) {
				sb.append(Double.toString(d)).append(sep);
			}
			res = sb.append(listSuffix).toString();
			break;
		case IntegerArray: {
			int[] data2 = prop.getIntegerArray();
			sb = new StringBuilder(listPrefix);
			for(int i:data2) {
				sb.append(i).append(sep);
			}
			res = sb.append(listSuffix).toString();
		} break;
		case Integer: {
			sb = new StringBuilder(listPrefix);
			res = sb.append(Double.toString(prop.getInteger())).append(sep).append(listSuffix).toString();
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
		return ValueType.STRING;
	}

	@Override 
	public String getDataType() {
		// With v2 set, single-valued columns are declared "Double" and multi-valued ones "String";
		// otherwise the type is "DoubleList".
		return super.v2 ? singleValued ? "Double"
				: "String" : "DoubleList";
	}
}
