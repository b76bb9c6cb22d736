/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * Writes the values of a table row after row, column after column: each value is a marker byte
 * (a value follows, or the value is invalid), then the value; a last marker ends the table.
 */
package com.spotfire.sbdf;

import java.io.IOException;

public class TableWriter {

    static final int VALUE = 1;
    static final int INVALID = 2;
    static final int END_OF_TABLE = 3;

    private final BinaryWriter writer;
    private final ColumnMetadata[] columns;
    private int column;

    public TableWriter(BinaryWriter writer, TableMetadata metadata) {
        this.writer = writer;
        this.columns = metadata.getColumns();
    }

    public void addValue(Object value) throws IOException {
        ValueType type = columns[column].getDataType();
        column = (column + 1) % columns.length;
        if (ValueType.isInvalidValue(value)) {
            writer.out.writeByte(INVALID);
        } else {
            writer.out.writeByte(VALUE);
            type.write(writer.out, value);
        }
    }

    public void writeEndOfTable() throws IOException {
        writer.out.writeByte(END_OF_TABLE);
    }
}
