/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): a component's parameters and the
 * host's path resolution and debug output. Paths resolve against the working directory; debug
 * messages go to stderr when the JVM runs with -Dpilot.debug=true.
 */
package com.scitegic.pilot;

import java.io.File;

public class Context {

    private final PropertyCollection parameters;

    Context(PropertyCollection parameters) {
        this.parameters = parameters;
    }

    public PropertyCollection getComponentParameters() {
        return parameters;
    }

    /** The absolute path of an existing file, or null when there is no such file. */
    public String locateAbsolutePath(String path) {
        File file = new File(path);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public String constructAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    public static void debugMessage(String message) {
        if (Boolean.getBoolean("pilot.debug")) {
            System.err.println("debug: " + message);
        }
    }

    public static void debugMessageError(String message) {
        System.err.println("error: " + message);
    }
}
