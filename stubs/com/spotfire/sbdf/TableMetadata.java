/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * The columns of a table, written after the file header: the column count, then for each column
 * its name, value type and metadata properties.
 */
package com.spotfire.sbdf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TableMetadata {

    private final ColumnMetadata[] columns;

    TableMetadata(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    public ColumnMetadata[] getColumns() {
        return columns;
    }

    public void write(BinaryWriter writer) throws IOException {
        DataOutputStream out = writer.out;
        out.writeInt(columns.length);
        for (ColumnMetadata column : columns) {
            out.writeUTF(column.getName());
            out.writeUTF(column.getDataType().name());
            out.writeInt(column.getAssignedProperties().size());
            for (MetadataProperty property : column.getAssignedProperties()) {
                out.writeUTF(property.getName());
                out.writeUTF(property.getValue().toString());
            }
        }
    }

    public static TableMetadata read(BinaryReader reader) throws IOException {
        DataInputStream in = reader.in;
        ColumnMetadata[] columns = new ColumnMetadata[in.readInt()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnMetadata(in.readUTF(), ValueType.valueOf(in.readUTF()));
            for (int properties = in.readInt(); properties > 0; properties--) {
                columns[i].addProperty(in.readUTF(), in.readUTF());
            }
        }
        return new TableMetadata(columns);
    }
}
