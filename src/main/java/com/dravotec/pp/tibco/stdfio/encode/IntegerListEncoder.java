/*
 * Turns a pilot integer or integer array into list text for an STDF column, using the prefix,
 * separator and suffix set up by ListEncoder. Both encode and encodeBinary build the same string,
 * and a value of any other type gives the null marker or the STRING invalid value.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;

/**
 * To stdf format from pilot
 *
 */
public class IntegerListEncoder extends ListEncoder<Value>
{
    IntegerEncoder intEncoder = new IntegerEncoder();

    @Override
    public String encode(Value value)
    {
        if (value == null)
        {
            return NULL_VALUE;
        }

        // Any type other than IntegerArray and Integer falls through the switch and keeps this
        // null marker.
        String retVal = NULL_VALUE;
        Value.Type type = value.getType();
        StringBuilder retBuf = new StringBuilder(listPrefix);

        switch (type)
        {
        case IntegerArray:
            int[] is = value.getIntegerArray();
            // Each element, the last one included, is followed by the separator. With the default
            // v2 settings {1, 2} gives "1\s2\s", and with v2 off it gives "\[1;2;\]". An empty
            // array gives just the prefix and suffix.
            for (int i : is)
            {
                retBuf.append(i).append(sep);
            }
            retVal = retBuf.append(listSuffix).toString();
            break;

        case Integer:
            // A scalar is written as a one-element list; after setSingleValued(true) in v2 mode
            // the separator is empty, so 5 gives "5".
            retVal = retBuf.append(value.getInteger()).append(sep).append(listSuffix).toString();
            break;
        }

        return retVal;
    }

    @Override
    public Object encodeBinary(Value value)
    {
        if (value == null)
        {
            return ValueType.STRING.getInvalidValue();
        }

        // The text built here is the same as in encode, and any other input type returns the
        // STRING invalid value, as getDataTypeBinary reports STRING.
        Object retVal = ValueType.STRING.getInvalidValue();
        Value.Type type = value.getType();
        StringBuilder retBuf = new StringBuilder(listPrefix);

        switch (type)
        {
        case IntegerArray:
            int[] is = value.getIntegerArray();
            for (int i : is)
            {
                retBuf.append(i).append(sep);
            }
            retVal = retBuf.append(listSuffix).toString();
            break;

        case Integer:
            retVal = retBuf.append(value.getInteger()).append(sep).append(listSuffix).toString();
            break;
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
        // There are three outcomes: v2 and single-valued gives "Integer", a v2 list gives
        // "String", and v2 off gives "IntegerList".
        return v2 ? singleValued ? "Integer" : "String" : "IntegerList";
    }

    @Override
    public ValueType getDataTypeBinary()
    {
        return ValueType.STRING;
    }
}
