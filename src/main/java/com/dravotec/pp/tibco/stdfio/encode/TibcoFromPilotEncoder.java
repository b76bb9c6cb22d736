package com.dravotec.pp.tibco.stdfio.encode;

import com.dravotec.pp.tibco.stdfio.guess.TypeGuesser;
import com.scitegic.pilot.Value;
import com.spotfire.sbdf.ValueType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Encode data into STDF format properly to the data type. Use the forValue,
 * forName and forType factories to select the proper encoder for the value to
 * encode.
 * 
 * 
 */
public abstract class TibcoFromPilotEncoder<V>
{
    /**
     * Records are terminated with CRLF.
     */
    public static final String NEW_LINE = "\r\n";

    /**
     * This is the STDF null marker, which is also used as the "no content type" value.
     */
    public static final String NULL_VALUE = "\\?";

    /**
     * base64 data value starts with this prefix
     */
    public static final String BASE64_PREFIX = "\\#";

    private final String mimeType;

    /**
     * Default tibco date format: yyyy-MM-dd HH:mm:ss.SSS
     */
    public static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public TibcoFromPilotEncoder()
    {
        this(NULL_VALUE);
    }

    /**
     * @param mimeType
     *            if not specified, will be used null value
     */
    public TibcoFromPilotEncoder(String mimeType)
    {
        // A null MIME type is stored as NULL_VALUE. Anything else must be NULL_VALUE or contain
        // '/', otherwise the constructor throws.
        if (mimeType == null)
        {
            mimeType = NULL_VALUE;
        }
        else
        {
            if (!mimeType.equals(NULL_VALUE) && (!mimeType.contains("/")))
            {
                throw new IllegalArgumentException("Illegal MIME type: " + mimeType);
            }
        }
        this.mimeType = mimeType;
    }

    public abstract String encode(V value);

    public abstract String getDataType();

    public abstract Object encodeBinary(V obj);

    public abstract ValueType getDataTypeBinary();

    /**
     * @return the content type, or \? if nothing is associated with value
     */
    public String getContentType()
    {
        return mimeType;
    }

    /**
     * Escape some characters that leads to parsing error on STDF input. The
     * literals \ ; NL and CR will be escaped.
     * 
     * @param encode
     *            string to encode
     * @return encoded string
     */
    public static String safeString(String encode)
    {
        // order is important!

        return encode.replace("\\", "\\\\") // encode the escape character
                     .replace(";", "\\s") // encode the separator
                     .replace("\n", "\\n") // new line
                     .replace("\r", "\\r"); // carriage return
    }

    // ---------------- Factories ----------------

    public static TibcoFromPilotEncoder forValue(Value value)
    {
        // The two-argument overload guesses the MIME type of a byte array.
        return forValue(value, DEFAULT_DATE_FORMAT);
    }

    /**
     * Byte arrays get the MIME type guessed from their content.
     * 
     * @param value
     *            value to encode
     * @param dateFormat
     *            date format
     * @return n encoder
     */
    public static TibcoFromPilotEncoder forValue(Value value, DateFormat dateFormat)
    {

        // Only ByteArray values get a guessed MIME type. If the guess is null, the value falls
        // back to NULL_VALUE.
        if (value.getType().equals(Value.Type.ByteArray))
        {
            final String mimeType = TypeGuesser.mimeType((byte[]) value.get(Value.Type.ByteArray));
            if (mimeType != null)
            {
                return forType(value.getType(), mimeType, dateFormat);
            }
        }
        return forType(value.getType(), TibcoFromPilotEncoder.NULL_VALUE, dateFormat);
    }

    public static TibcoFromPilotEncoder forValue(Value value, String mimeType)
    {
        return forType(value.getType(), mimeType, DEFAULT_DATE_FORMAT);
    }

    public static TibcoFromPilotEncoder forValue(Value value, String mimeType, DateFormat format)
    {
        return forType(value.getType(), mimeType, format);
    }

    public static TibcoFromPilotEncoder forName(String type)
    {
        return forName(type, NULL_VALUE, DEFAULT_DATE_FORMAT);
    }

    public static TibcoFromPilotEncoder forName(String type, String mimeType)
    {
        return forName(type, mimeType, DEFAULT_DATE_FORMAT);
    }

    public static TibcoFromPilotEncoder forName(String type, DateFormat withFormat)
    {
        return forName(type, NULL_VALUE, withFormat);
    }

    /**
     * @param type
     *            the type
     * @param mimeType
     *            content type
     * @param withFormat
     *            with format
     * @return encoder
     */
    public static TibcoFromPilotEncoder forName(String type, String mimeType, DateFormat withFormat)
    {
        // Type names are matched case-sensitively. An unrecognised name returns null, so callers
        // must check the result.
        switch (type)
        {
        case "Double":
            return new DoubleEncoder();
        case "Integer":
            return new IntegerEncoder();
        case "String":
            return new StringEncoder(mimeType);
        case "Boolean":
            return new BooleanEncoder();
        case "Null":
            return new UnknownTypeEncoder();
        case "DateTime":
            return new DateTimeEncoder(withFormat);
        // "Time" is available only by name. forType has no Time case.
        case "Time":
            return new TimeEncoder(withFormat);
        case "DoubleArray":
            return new DoubleListEncoder();
        case "IntegerArray":
            return new IntegerListEncoder();
        case "StringArray":
            return new StringListEncoder();
        case "BooleanArray":
            return new BooleanListEncoder();
        case "DateTimeArray":
            return new DateTimeListEncoder();
        case "NullArray":
            return new UnknownTypeEncoder();
        case "ByteArray":
            return new BlobEncoder(mimeType);
        }
        return null;
    }

    /**
     * @param type
     *            type of pilot value
     * @param mimeType
     *            mime type of encoded object
     * @param withFormat
     *            format for date/time encoding
     * @return appropriate encoder
     */
    public static TibcoFromPilotEncoder forType(final Value.Type type, String mimeType, final DateFormat withFormat)
    {
        // Types that are not listed return null even though the enum may contain more types.
        switch (type)
        {

        case Null:
            return new UnknownTypeEncoder();
        case NullArray:
            return new UnknownTypeEncoder();
        case Boolean:
            return new BooleanEncoder();
        case Integer:
            return new IntegerEncoder();
        case Double:
            return new DoubleEncoder();
        case DateTime:
            return new DateTimeEncoder(withFormat);
        case String:
            return new StringEncoder(mimeType);
        case BooleanArray:
            return new BooleanListEncoder();
        case IntegerArray:
            return new IntegerListEncoder();
        case DoubleArray:
            return new DoubleListEncoder();
        case DateTimeArray:
            return new DateTimeListEncoder();
        case StringArray:
            return new StringListEncoder();

        case ByteArray:

            return new BlobEncoder(mimeType);
        }
        return null;
    }

    /**
     * @param type
     *            type
     * @return true if it is
     */
    public static boolean isTypeSupported(Value.Type type)
    {
        // This list must stay in step with the cases in forType, otherwise a supported type could
        // still get a null encoder.
        switch (type)
        {
        case Null:
        case NullArray:
        case Boolean:
        case Integer:
        case Double:
        case DateTime:
        case String:
        case BooleanArray:
        case IntegerArray:
        case DoubleArray:
        case DateTimeArray:
        case StringArray:
            return true;
        case ByteArray:
            return true;
        default:
            return false;
        }

    }

}
