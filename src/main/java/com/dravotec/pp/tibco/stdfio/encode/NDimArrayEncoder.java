/*
 * Marks n-dimensional arrays as unsupported: both encode methods throw a PilotException, so only
 * the type-reporting methods give usable results.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.scitegic.pilot.PilotException;
import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;

/**
 * To stdf format from pilot
 *
 */
public class NDimArrayEncoder extends ListEncoder<Value>
{

    public String encode(Value value)
    {
        throw new PilotException("NDimentional Arrays are not supported by the STDF Format.");
    }

    @Override
    public Object encodeBinary(Value value) {
        throw new PilotException("NDimentional Arrays are not supported by the STDF Format.");
    }

    @Override
    public String getContentType()
    {
        return NULL_VALUE;
    }

    @Override
    public String getDataType()
    {
        // The no-argument ListEncoder constructor selects v2, so this reports "String" unless v2
        // is changed.
        return v2 ? "String" : "StringList";
    }

    @Override
    public ValueType getDataTypeBinary() {
        return ValueType.STRING;
    }
}
