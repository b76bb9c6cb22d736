/*
 * Converts a pilot Value into a date-time, as text via encode or as a java.util.Date via
 * encodeBinary, using one DateFormat fixed at construction. Calendars are formatted or unwrapped,
 * and arrays use their first element. Strings are passed through as text but parsed with the same
 * format for the binary form. Empty or missing input maps to "\?" or the DATETIME invalid value.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.scitegic.pilot.Value.Type;
import com.spotfire.sbdf.ValueType;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class DateTimeEncoder extends TibcoFromPilotEncoder<Value> {

	/**
	 * Both directions share this format: it formats Calendars for text output and parses strings
	 * for binary output.
	 */
	private DateFormat format;
	
	public DateTimeEncoder() {
		// DEFAULT_DATE_FORMAT is inherited from TibcoFromPilotEncoder.
		this(DEFAULT_DATE_FORMAT);
	}
	
	public DateTimeEncoder(DateFormat format) {
		if (format == null) {
			throw new NullPointerException("Format must not be null");
		}
		this.format = format;
	}

	@Override
	public String encode(Value prop) {
		if(prop==null) return "\\?";

		String res = "\\?";
		Type type = prop.getType();
		switch(type) {
		case DateTime:
			Calendar date = (Calendar)prop.get(Type.DateTime);
			res = format.format(date.getTime());
			break;
		case DateTimeArray:
			Calendar[] vals = (Calendar[])prop.get(Type.DateTimeArray);
			if(vals.length>0)
				res = format.format(vals[0].getTime());
			break;
		case String: {
			// String input is not checked against the format here, so any non-empty text is
			// emitted unchanged, whereas encodeBinary turns unparsable text into the invalid
			// value.
			res = prop.getString();
			if (res == null || res.isEmpty())
				res = "\\?";
		} break;
		case StringArray: {
			// An empty array gives null here, which the next check maps to "\?".
			res = prop.getSize() > 0 ? prop.getIthString(0) : null;
			if (res == null || res.isEmpty())
				res = "\\?";
		} break;
		default:
			break;
		}
		return res;
	}

	@Override
	public Object encodeBinary(Value prop) {
		if(prop==null) return ValueType.DATETIME.getInvalidValue();
		
		Object res = ValueType.DATETIME.getInvalidValue();
		Type type = prop.getType();
		switch(type) {
		case DateTime:
			res = ((Calendar)prop.get(Type.DateTime)).getTime();
			break;
		case DateTimeArray:
			Calendar[] vals = (Calendar[])prop.get(Type.DateTimeArray);
			if(vals.length>0)
				res = vals[0].getTime();
			break;
		case String: {
			String s = prop.getString();
			if (s == null || s.isEmpty())
				res = ValueType.DATETIME.getInvalidValue();
			else { // strings that violate the date format are set to NA-marker
				try {
					// DateFormat.parse reads from the start of the text and need not consume all
					// of it, so trailing characters after a valid date do not cause a
					// ParseException.
					res = format.parse(s);
				} catch (ParseException e) {
					res = ValueType.DATETIME.getInvalidValue();
				}
			}
		} break;
		case StringArray: {
			String s = prop.getSize() > 0 ? prop.getIthString(0) : null;
			if (s == null || s.isEmpty())
				res = ValueType.DATETIME.getInvalidValue();
			else { // strings that violate the date format are set to NA-marker
				try {
					res = format.parse(s);
				} catch (ParseException e) {
					res = ValueType.DATETIME.getInvalidValue();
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
		return ValueType.DATETIME;
	}

	@Override 
	public String getDataType() {
		return "DateTime";
	}
}
