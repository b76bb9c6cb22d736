/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * A column's name, value type and metadata properties.
 */
package com.spotfire.sbdf;

import java.util.ArrayList;
import java.util.List;

public class ColumnMetadata {

    private final String name;
    private final ValueType dataType;
    private final List<MetadataProperty> properties = new ArrayList<>();

    public ColumnMetadata(String name, ValueType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public void addProperty(String name, String value) {
        properties.add(new MetadataProperty(name, value));
    }

    public String getName() {
        return name;
    }

    public ValueType getDataType() {
        return dataType;
    }

    public List<MetadataProperty> getAssignedProperties() {
        return properties;
    }
}
