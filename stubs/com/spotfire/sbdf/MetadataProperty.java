/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * A named metadata value of a column, such as its ContentType.
 */
package com.spotfire.sbdf;

public class MetadataProperty {

    private final String name;
    private final String value;

    MetadataProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
