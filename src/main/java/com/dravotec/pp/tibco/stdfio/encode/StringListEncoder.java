/*
 * Flattens a pilot value into one list string: arrays are written element by element, byte arrays
 * as Base64, and scalars as a one-element list. encode and encodeBinary share the same switch and
 * both return text. They differ only in the default branch, where encode escapes the scalar string
 * and encodeBinary does not.
 */
package com.dravotec.pp.tibco.stdfio.encode;

import com.dravotec.pp.tibco.base64.Base64;
import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * To stdf format from pilot
 *
 */
public class StringListEncoder extends ListEncoder<Value>
{
    /**
     * Date-time elements use the shared default pattern yyyy-MM-dd HH:mm:ss.SSS, since this field
     * is never reassigned in this class.
     */
    private DateFormat format = DEFAULT_DATE_FORMAT;
    private Base64 b64 = new Base64();

    // ---------------- API impl ---------------

    public String encode(Value value)
    {
        if ((value == null) || value.getType().equals(Value.Type.Null) || value.getType().equals(Value.Type.Null))
        {
            return NULL_VALUE;
        }

        final Value.Type type = value.getType();
        StringBuilder retBuf = new StringBuilder(listPrefix);

        switch (type)
        {
        case IntegerArray:

            final int[] intArr = value.getIntegerArray();
            // Each element is followed by the separator, the last one too. With v2, {1, 2} gives
            // "1\s2\s"; with v2 off it gives "\[1;2;\]".
            for (int i1 : intArr)
            {
                retBuf.append(i1).append(sep);
            }
            break;

        case DoubleArray:

            final double[] dArr = value.getDoubleArray();
            for (double d : dArr)
            {
                // Double.toString keeps Java notation, so 1.5 gives "1.5" and 1e10 gives "1.0E10".
                retBuf.append(Double.toString(d)).append(sep);
            }
            break;

        case BooleanArray:

            final boolean[] booleanArr = value.getBooleanArray();
            for (int i = 0; i < booleanArr.length; i++)
            {
                retBuf.append(booleanArr[i]).append(sep);
            }
            break;

        case StringArray:

            for (String str : value.getStringArray())
            {
                // Each string element is escaped before the separator is added, so the backslash
                // in "x\y" is doubled to "x\\y".
                retBuf.append(safeString(str)).append(sep);
            }
            break;

        case DateTimeArray:

            final Calendar[] calArr = (Calendar[]) value.get(Value.Type.ValueArray);
            for (Calendar cal : calArr)
            {
                // Each Calendar is formatted through its Date with the format field.
                retBuf.append(format.format(cal.getTime())).append(sep);
            }
            break;

        case ByteArray:

            final byte[] bArr = (byte[]) value.get(Value.Type.ByteArray);
            // The whole byte array becomes a single Base64 entry after BASE64_PREFIX, with no
            // separator after it.
            retBuf.append(BASE64_PREFIX).append(b64.encodeAsString(bArr));
            break;

        // Any other type, scalars included, is written as its escaped string form followed by one
        // separator.
        default:

            // such as: String, Nominal

            retBuf.append(safeString(value.getString())).append(sep);
            break;
        }

        return retBuf.append(listSuffix).toString();
    }

    @Override
    public Object encodeBinary(Value value)
    {
        if ((value == null) || value.getType().equals(Value.Type.Null) || value.getType().equals(Value.Type.Null))
        {
            // A null value, or one of type Null, gives the STRING invalid value rather than the
            // null marker.
            return getDataTypeBinary().getInvalidValue();
        }

        final Value.Type type = value.getType();
        StringBuilder retBuf = new StringBuilder(listPrefix);

        switch (type)
        {
        case IntegerArray:

            final int[] intArr = value.getIntegerArray();
            for (int i1 : intArr)
            {
                retBuf.append(i1).append(sep);
            }
            break;

        case DoubleArray:

            final double[] dArr = value.getDoubleArray();
            for (double d : dArr)
            {
                retBuf.append(Double.toString(d)).append(sep);
            }
            break;

        case BooleanArray:

            final boolean[] booleanArr = value.getBooleanArray();
            for (int i = 0; i < booleanArr.length; i++)
            {
                retBuf.append(booleanArr[i]).append(sep);
            }
            break;

        case StringArray:

            for (String str : value.getStringArray())
            {
                retBuf.append(safeString(str)).append(sep);
            }
            break;

        case DateTimeArray:

            final Calendar[] calArr = (Calendar[]) value.get(Value.Type.ValueArray);
            for (Calendar cal : calArr)
            {
                retBuf.append(format.format(cal.getTime())).append(sep);
            }
            break;

        case ByteArray:

            final byte[] bArr = (byte[]) value.get(Value.Type.ByteArray);
            retBuf.append(BASE64_PREFIX).append(b64.encodeAsString(bArr));
            break;

        // Here the scalar string is appended without safeString, unlike in encode; array elements
        // above are still escaped.
        default:

            // such as: String, Nominal

            retBuf.append(value.getString()).append(sep);
            break;
        }

        return retBuf.append(listSuffix).toString();
    }

    @Override
    public String getContentType()
    {
        return NULL_VALUE;
    }

    @Override
    public ValueType getDataTypeBinary()
    {
        return ValueType.STRING;
    }

    @Override
    public String getDataType()
    {
        // Reports "String" in v2 mode, which is the default, and "StringList" otherwise.
        return v2 ? "String" : "StringList";
    }
}
