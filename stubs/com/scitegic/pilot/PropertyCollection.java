/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): the ordered properties of a record or
 * the parameters of a component.
 */
package com.scitegic.pilot;

import java.util.ArrayList;
import java.util.List;

public class PropertyCollection {

    private final List<Property> properties = new ArrayList<>();

    /** Defines the property, or replaces its value in place when it is already defined. */
    public Property define(String name, Object value) {
        Property property = new Property(name, new Value(value));
        Property old = findByName(name);
        if (old == null) {
            properties.add(property);
        } else {
            properties.set(properties.indexOf(old), property);
        }
        return property;
    }

    public Property findByName(String name) {
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public Property getByName(String name) {
        Property property = findByName(name);
        if (property == null) {
            throw new PilotException("Property not defined: " + name);
        }
        return property;
    }

    public boolean isDefined(String name) {
        return findByName(name) != null;
    }

    public int getSize() {
        return properties.size();
    }

    public Property getByIndex(int index) {
        return properties.get(index);
    }

    public String getString(String name) {
        return getByName(name).getValue().getString();
    }

    public boolean getBoolean(String name) {
        return getByName(name).getValue().getBoolean();
    }

    public int getInteger(String name) {
        return getByName(name).getValue().getInteger();
    }
}
