/*
 * Turns a DateTime Value into a date cell. encode formats it as yyyy-MM-dd text, and encodeBinary
 * returns the java.util.Date held by the Calendar. Any other value type gives "\?" or the DATE
 * invalid value.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateEncoder extends TibcoFromPilotEncoder<Value> {

	@Override
	public String encode(Value prop) {
		if(prop==null) return "\\?";
		
		String res = "\\?";
		if(prop.getType().equals(Type.DateTime)) {
			Calendar date = (Calendar)prop.get(Type.DateTime);
			// A new SimpleDateFormat with the UK locale is built on each call, and it formats the
			// instant in the JVM default time zone.
			res = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(date.getTime());
		}	
		return res;
	}

	@Override
	public Object encodeBinary(Value prop) {
		if(prop==null) return ValueType.DATE.getInvalidValue();
		
		Object res = ValueType.DATE.getInvalidValue();
		if(prop.getType().equals(Type.DateTime)) {
			// The returned Date still carries the time of day, since no truncation is done here.
			res = ((Calendar)prop.get(Type.DateTime)).getTime();
		}	
		return res;
	}
	
	@Override
	public String getContentType() {
		return "\\?";
	}

	@Override
	public String getDataType() {
		return "Date";
	}
	
	@Override
	public ValueType getDataTypeBinary() {
		return ValueType.DATE;
	}
}
