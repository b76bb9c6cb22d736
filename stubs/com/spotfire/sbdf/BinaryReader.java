/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * The stream an SBDF file is read from.
 */
package com.spotfire.sbdf;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryReader {

    final DataInputStream in;

    public BinaryReader(InputStream stream) {
        in = new DataInputStream(new BufferedInputStream(stream));
    }

    public void close() throws IOException {
        in.close();
    }
}
