/*
 * Replacement of the Spotfire SBDF Java library (com.spotfire.sbdf), which no reachable registry
 * serves: own code with its own simple binary layout, written from what this project calls.
 * The file header: a magic number and the layout version.
 */
package com.spotfire.sbdf;

import java.io.IOException;

public class FileHeader {

    private static final int MAGIC = 0x53424446;
    private static final int VERSION = 1;

    public static void writeCurrentVersion(BinaryWriter writer) throws IOException {
        writer.out.writeInt(MAGIC);
        writer.out.writeByte(VERSION);
    }

    public static void read(BinaryReader reader) throws IOException {
        if (reader.in.readInt() != MAGIC || reader.in.readByte() != VERSION) {
            throw new IOException("Not an SBDF file");
        }
    }
}
