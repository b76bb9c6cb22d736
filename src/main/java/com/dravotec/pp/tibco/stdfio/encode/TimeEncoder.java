/*
 * Writes the time of day of date-time values, using a DateFormat that defaults to HH:mm:ss.SSS.
 * encode produces text only from a single DateTime value. encodeBinary also accepts a date-time
 * array or strings, and returns a java.util.Date or the invalid TIME value.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Context;
import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Encodes a Calendar value into TIME value. It is a time portion of datetime.
 * Formatted as HH:mm:ss.SSS by default.
 * 
 * 
 */
public class TimeEncoder extends TibcoFromPilotEncoder<Value>
{
    private DateFormat format;

    public TimeEncoder()
    {
        this(new SimpleDateFormat("HH:mm:ss.SSS"));
    }

    /**
     * @param format
     *            date format
     */
    public TimeEncoder(DateFormat format)
    {
        // A null format is rejected up front because both encode methods use it without checking.
        if (format == null)
            throw new NullPointerException("Format must not be null");
        this.format = format;
    }

    public String encode(Value value)
    {
        if (value == null)
        {
            return NULL_VALUE;
        }

        String retVal = NULL_VALUE;

        // Only a DateTime value is formatted: with the default pattern, a time of 14:05:09 and 250
        // ms gives "14:05:09.250". Any other type, arrays and strings included, gives the null
        // marker.
        if (value.getType().equals(Value.Type.DateTime))
        {
            final Calendar dateTime = (Calendar) value.get(Value.Type.DateTime);
            retVal = format.format(dateTime.getTime());
        }
        return retVal;
    }

    @Override
    public Object encodeBinary(Value value)
    {
        if (value == null)
        {
            return getDataTypeBinary().getInvalidValue();
        }

        Object retVal = getDataTypeBinary().getInvalidValue();

        switch (value.getType())
        {
        case DateTimeArray:
            final Calendar[] calendarArr = (Calendar[]) value.get(Value.Type.DateTimeArray);
            // Only the first element is used; an empty array leaves the invalid value in place.
            if (calendarArr.length > 0)
            {
                retVal = calendarArr[0].getTime();
            }
            break;
        case DateTime:
            retVal = ((Calendar) value.get(Value.Type.DateTime)).getTime();
            break;
        case String:

            final String strVal = value.getString();
            if ((strVal == null) || strVal.isEmpty())
            {
                return getDataTypeBinary().getInvalidValue();
            }
            try
            {
                // The string is parsed with the same format used for output, so with the default
                // pattern "14:05:09.250" reads back. A blank string or a ParseException gives the
                // invalid TIME value.
                retVal = format.parse(strVal);

                // This second parse only feeds a debug message with the 12-hour and 24-hour hour
                // fields; the returned value comes from the first parse.
                Calendar cal = Calendar.getInstance();
                cal.setTime(format.parse(strVal));
                Context.debugMessage(cal.get(Calendar.HOUR) + " " + cal.get(Calendar.HOUR_OF_DAY));
            }
            catch (ParseException pe)
            {
                return getDataTypeBinary().getInvalidValue();
            }
            break;
        case StringArray:

            // Only the first string is read; an empty array gives the invalid value.
            final String strValFromArr = value.getSize() > 0 ? value.getIthString(0) : null;
            if ((strValFromArr == null) || strValFromArr.isEmpty())
            {
                return getDataTypeBinary().getInvalidValue();
            }
            try
            {
                retVal = format.parse(strValFromArr);
            }
            catch (ParseException pe)
            {
                return getDataTypeBinary().getInvalidValue();
            }
            break;
        // Any other type, such as Integer, leaves the invalid TIME value.
        default:
        }

        return retVal;
    }

    @Override
    public String getContentType()
    {
        return NULL_VALUE;
    }

    @Override
    public String getDataType()
    {
        return "Time";
    }

    @Override
    public ValueType getDataTypeBinary()
    {
        return ValueType.TIME;
    }
}
