/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.internals.util): parameter getters that fall
 * back to a default when the parameter is absent.
 */
package com.scitegic.internals.util;

import com.scitegic.pilot.Property;
import com.scitegic.pilot.PropertyCollection;

public class PilotUtils {

    public static String getString(PropertyCollection parameters, String name, String defaultValue) {
        Property property = parameters.findByName(name);
        return property == null ? defaultValue : property.getValue().getString();
    }

    public static int getInteger(PropertyCollection parameters, String name, int defaultValue) {
        Property property = parameters.findByName(name);
        return property == null ? defaultValue : property.getValue().getInteger();
    }

    public static boolean getBoolean(PropertyCollection parameters, String name, boolean defaultValue) {
        Property property = parameters.findByName(name);
        return property == null ? defaultValue : property.getValue().getBoolean();
    }
}
