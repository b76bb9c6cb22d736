/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * The stream an SBDF file is written to.
 */
package com.spotfire.sbdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinaryWriter {

    final DataOutputStream out;

    public BinaryWriter(OutputStream stream) {
        out = new DataOutputStream(new BufferedOutputStream(stream));
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
