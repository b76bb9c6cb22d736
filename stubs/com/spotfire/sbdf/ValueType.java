/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * The column value types, each with its own invalid (missing) value marker, and how a value of
 * the type is written and read.
 */
package com.spotfire.sbdf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public enum ValueType {
    BOOL, INT, LONG, FLOAT, DOUBLE, DECIMAL, DATETIME, DATE, TIME, TIMESPAN, STRING, BINARY;

    private final Object invalidValue = new Object();

    public Object getInvalidValue() {
        return invalidValue;
    }

    static boolean isInvalidValue(Object value) {
        for (ValueType type : values()) {
            if (type.invalidValue == value) {
                return true;
            }
        }
        return value == null;
    }

    void write(DataOutputStream out, Object value) throws IOException {
        switch (this) {
        case BOOL:
            out.writeBoolean((Boolean) value);
            break;
        case INT:
            out.writeInt((Integer) value);
            break;
        case LONG:
            out.writeLong((Long) value);
            break;
        case FLOAT:
            out.writeFloat((Float) value);
            break;
        case DOUBLE:
            out.writeDouble((Double) value);
            break;
        case DATETIME:
        case DATE:
        case TIME:
        case TIMESPAN:
            out.writeLong(((Date) value).getTime());
            break;
        default:
            // DECIMAL is stored as the UTF-8 text of BigDecimal.toString(), behind a four-byte
            // length. SBDF itself stores a decimal as 16 fixed bytes.
            byte[] bytes = this == BINARY ? (byte[]) value
                    : (this == DECIMAL ? ((BigDecimal) value).toString() : (String) value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    Object read(DataInputStream in) throws IOException {
        switch (this) {
        case BOOL:
            return in.readBoolean();
        case INT:
            return in.readInt();
        case LONG:
            return in.readLong();
        case FLOAT:
            return in.readFloat();
        case DOUBLE:
            return in.readDouble();
        case DATETIME:
        case DATE:
        case TIME:
        case TIMESPAN:
            return new Date(in.readLong());
        default:
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            if (this == BINARY) {
                return bytes;
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            return this == DECIMAL ? new BigDecimal(text) : text;
        }
    }
}
