/*
 * Renders a DateTime or DateTimeArray Value as one list string: listPrefix, then each formatted
 * date followed by sep, then listSuffix. encode and encodeBinary produce the same string, typed
 * STRING for binary output. Any other type gives "\?" or the STRING invalid value. Dates are
 * formatted with the inherited DEFAULT_DATE_FORMAT.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

import java.text.DateFormat;
import java.util.Calendar;

public class DateTimeListEncoder extends ListEncoder<Value> {

	/**
	 * Set only by the constructor; unlike DateTimeEncoder, no other format can be supplied.
	 */
	private DateFormat format;
	
	public DateTimeListEncoder() {
		format = TibcoFromPilotEncoder.DEFAULT_DATE_FORMAT;
	}

	@Override
	public String encode(Value prop) {
		if (prop == null) return "\\?";

		String res = "\\?";
		
		StringBuilder sb = new StringBuilder(listPrefix);
		if(prop.getType().equals(Type.DateTime)) {
			Calendar date = (Calendar)prop.get(Type.DateTime);
			// A single date is written as a one-element list, including the trailing sep.
			res = sb.append(format.format(date.getTime())).append(sep).append(listSuffix).toString(); 
		}
		else if(prop.getType().equals(Type.DateTimeArray)) {
			Calendar[] vals = (Calendar[])prop.get(Type.DateTimeArray);
			// Every date gets a trailing sep, so an empty array gives listPrefix followed directly
			// by listSuffix.
			for(Calendar date : vals) {
				sb.append(format.format(date.getTime())).append(sep);
			}
			res = sb.append(listSuffix).toString();
		}
		return res;
	}
	
	@Override
	public Object encodeBinary(Value prop) {
		if (prop == null) return ValueType.STRING.getInvalidValue();

		// Only DateTime and DateTimeArray are handled. Any other type, including strings, gives
		// the STRING invalid value.
		Object res = ValueType.STRING.getInvalidValue();
		
		StringBuilder sb = new StringBuilder(listPrefix);
		if(prop.getType().equals(Type.DateTime)) {
			Calendar date = (Calendar)prop.get(Type.DateTime);
			res = sb.append(format.format(date.getTime())).append(sep).append(listSuffix).toString(); 
		}
		else if(prop.getType().equals(Type.DateTimeArray)) {
			Calendar[] vals = (Calendar[])prop.get(Type.DateTimeArray);
			for(Calendar date : vals) {
				sb.append(format.format(date.getTime())).append(sep);
			}
			res = sb.append(listSuffix).toString();
		}
		return res;
	}
	
	@Override
	public String getContentType() {
		return "\\?";
	}

	@Override
	public String getDataType() {
		// With v2 set, single-valued columns are declared "DateTime" and multi-valued ones
		// "String"; without it the type is "DateTimeList".
		return super.v2 ? singleValued ? "DateTime"
				: "String" : "DateTimeList";
	}
	
	@Override
	public ValueType getDataTypeBinary() {
		return ValueType.STRING;
	}
}
