/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): a typed value. A string answers the
 * numeric and boolean getters by parsing; every value answers getString.
 */
package com.scitegic.pilot;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Value {

    public enum Type {
        Null, NullArray, Boolean, Integer, Double, DateTime, String, BooleanArray, IntegerArray,
        DoubleArray, DateTimeArray, StringArray, ByteArray, Bitset, ValueArray, NDimensionalArray;

        public static boolean isArray(Value value) {
            return value.type != ByteArray && value.type.name().endsWith("Array");
        }
    }

    private final Object value;
    private final Type type;

    Value(Object value) {
        this.value = value;
        this.type = typeOf(value);
    }

    private static Type typeOf(Object value) {
        if (value == null) {
            return Type.Null;
        } else if (value instanceof String) {
            return Type.String;
        } else if (value instanceof Integer) {
            return Type.Integer;
        } else if (value instanceof Double) {
            return Type.Double;
        } else if (value instanceof Boolean) {
            return Type.Boolean;
        } else if (value instanceof Calendar) {
            return Type.DateTime;
        } else if (value instanceof byte[]) {
            return Type.ByteArray;
        } else if (value instanceof String[]) {
            return Type.StringArray;
        } else if (value instanceof int[]) {
            return Type.IntegerArray;
        } else if (value instanceof double[]) {
            return Type.DoubleArray;
        } else if (value instanceof boolean[]) {
            return Type.BooleanArray;
        } else if (value instanceof Calendar[]) {
            return Type.DateTimeArray;
        }
        throw new PilotException("Unsupported value: " + value.getClass().getName());
    }

    public Type getType() {
        return type;
    }

    public Object get(Type type) {
        return value;
    }

    public int getSize() {
        return Type.isArray(this) ? Array.getLength(value) : 1;
    }

    public String getString() {
        if (value == null) {
            return "";
        } else if (value instanceof Calendar) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((Calendar) value).getTime());
        } else if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        } else if (Type.isArray(this)) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < getSize(); i++) {
                joined.append(i == 0 ? "" : ",").append(getIthString(i));
            }
            return joined.toString();
        }
        return value.toString();
    }

    public String getIthString(int index) {
        return Type.isArray(this) ? String.valueOf(Array.get(value, index)) : getString();
    }

    public int getInteger() {
        return value instanceof Number ? ((Number) value).intValue() : java.lang.Integer.parseInt(getString().trim());
    }

    public double getDouble() {
        return value instanceof Number ? ((Number) value).doubleValue() : java.lang.Double.parseDouble(getString().trim());
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : java.lang.Boolean.parseBoolean(getString().trim());
    }

    public int[] getIntegerArray() {
        return (int[]) value;
    }

    public double[] getDoubleArray() {
        return (double[]) value;
    }

    public boolean[] getBooleanArray() {
        return (boolean[]) value;
    }

    public String[] getStringArray() {
        return value instanceof String[] ? (String[]) value : new String[] {getString()};
    }
}
