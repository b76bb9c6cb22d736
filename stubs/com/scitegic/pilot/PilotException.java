/*
 * Stand-in for the Pipeline Pilot SDK (com.scitegic.pilot): the unchecked error a component throws
 * to stop the protocol.
 */
package com.scitegic.pilot;

public class PilotException extends RuntimeException {

    public PilotException(String message) {
        super(message);
    }

    public PilotException(String message, Throwable cause) {
        super(message, cause);
    }
}
