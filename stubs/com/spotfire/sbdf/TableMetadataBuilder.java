/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * Collects the columns of a table.
 */
package com.spotfire.sbdf;

import java.util.ArrayList;
import java.util.List;

public class TableMetadataBuilder {

    private final List<ColumnMetadata> columns = new ArrayList<>();

    public void addColumn(ColumnMetadata column) {
        columns.add(column);
    }

    public TableMetadata build() {
        return new TableMetadata(columns.toArray(new ColumnMetadata[0]));
    }
}
