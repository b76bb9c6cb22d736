/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): a named value.
 */
package com.scitegic.pilot;

public class Property {

    private final String name;
    private final Value value;

    Property(String name, Value value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }
}
