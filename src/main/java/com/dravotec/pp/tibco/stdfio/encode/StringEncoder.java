/*
 * Writes a pilot value's string form as an STDF String column, with an optional MIME type that
 * getContentType returns.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;

/**
 * To stdf format from pilot
 *
 */
public class StringEncoder extends TibcoFromPilotEncoder<Value>
{
    public StringEncoder()
    {
        super();
    }

    public StringEncoder(String mimeType)
    {
        // The superclass throws IllegalArgumentException for a MIME type that is neither the null
        // marker nor contains "/"; null becomes the null marker.
        super(mimeType);
    }

    public String encode(Value value)
    {
        if ((value == null) || value.getType().equals(Value.Type.Null) || value.getType().equals(Value.Type.Null))
        {
            return NULL_VALUE;
        }

        // Backslash, ";", newline and carriage return are escaped, so "a;b" becomes "a\sb".
        return safeString(value.getString());
    }

    @Override
    public Object encodeBinary(Value value)
    {
        if ((value == null) || value.getType().equals(Value.Type.Null) || value.getType().equals(Value.Type.Null))
        {
            return getDataTypeBinary().getInvalidValue();
        }
        // Unlike encode, the binary form returns the string without escaping.
        return value.getString();
    }

    @Override
    public String getDataType()
    {
        return "String";
    }

    @Override
    public ValueType getDataTypeBinary()
    {
        return ValueType.STRING;
    }
}
