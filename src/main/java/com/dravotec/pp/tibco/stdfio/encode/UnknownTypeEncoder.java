/*
 * Writes scalar values by their plain string form and any other type as the null marker;
 * encodeBinary is inherited from StringEncoder.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.Value;

/**
 * 
 * Encoder capable to encode values of unknown type
 * 
 */
public class UnknownTypeEncoder extends StringEncoder
{
    @Override
    public String encode(Value value)
    {

        // value must be non-null because getType is called at once; unlike StringEncoder.encode,
        // the string is not escaped.
        switch (value.getType())
        {
        case String:
        case Integer:
        case Double:
        case Boolean:
            return value.getString();
        default:
            return NULL_VALUE;
        }
    }

    @Override
    public String getContentType()
    {
        return NULL_VALUE;
    }

    @Override
    public String getDataType()
    {
        return "String";
    }
}
