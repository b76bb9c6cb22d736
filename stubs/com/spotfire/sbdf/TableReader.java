/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * Reads the values of a table in the order TableWriter wrote them.
 */
package com.spotfire.sbdf;

import java.io.IOException;
import java.io.UncheckedIOException;

public class TableReader {

    private final BinaryReader reader;
    private final ColumnMetadata[] columns;
    private int column;
    private boolean ended;

    public TableReader(BinaryReader reader, TableMetadata metadata) {
        this.reader = reader;
        this.columns = metadata.getColumns();
    }

    public int getColumnCount() {
        return columns.length;
    }

    /** The next value, the column type's invalid value for a missing one, null after the last row. */
    public Object readValue() {
        try {
            int marker = ended ? TableWriter.END_OF_TABLE : reader.in.readByte();
            if (marker == TableWriter.END_OF_TABLE) {
                ended = true;
                return null;
            }
            ValueType type = columns[column].getDataType();
            column = (column + 1) % columns.length;
            return marker == TableWriter.INVALID ? type.getInvalidValue() : type.read(reader.in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
