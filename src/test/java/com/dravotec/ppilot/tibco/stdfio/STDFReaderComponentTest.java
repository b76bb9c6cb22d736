/*
 * Runs the STDF reader component on files written by the STDF writer, on hand-written STDF text
 * and on a file served over HTTP. The tests check decoded types, source tags, trimming, empty
 * properties, property filters, row limits and errors. Files are made in the test's temporary
 * directory through text protocols, and Protocols.RECORDS holds what reached the final collect
 * stage.
 */
package com.dravotec.ppilot.tibco.stdfio;

import com.dravotec.ppilot.tibco.Protocols;
import com.scitegic.pilot.PilotException;
import com.scitegic.pilot.PropertyCollection;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.dravotec.ppilot.tibco.Protocols.RECORDS;
import static com.dravotec.ppilot.tibco.Protocols.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class STDFReaderComponentTest {

    static final String READER = "[com.dravotec.ppilot.tibco.stdfio.STDFReaderComponent]\n";
    /**
     * A header declaring only the Name and DataType column properties, so the next two lines give
     * column names and types. Each line ends in a semicolon and CR LF.
     */
    static final String NO_CONTENT_TYPES = "\\! filetype=Spotfire.DataFormat.Text; version=2.0;\r\n"
            + "\\! property=Name; category=Column; type=String;\r\n"
            + "\\! property=DataType; category=Column; type=String;\r\n";

    @TempDir
    Path dir;

    /** Writes the test SD file to STDF with guessed types and the molecule in the given format. */
    private Path written(String name, String format) throws Exception {
        Path out = dir.resolve(name);
        // Buffer size=10 covers all three molecules when types are guessed.
        Protocols.run(dir, "[SD File]\nSource=" + Protocols.sdFile(dir) + STDFWriterComponentTest.WRITER + "Output file=" + out
                + "\nGuess types=true\nMethod=Majority\nBuffer size=10\nDynamic primitive types=true\n"
                + "Write molecules=true\nFormat=" + format);
        return out;
    }

    @Test
    void readsWrittenFilesBackAsTypedRecordsWithTagsKeptPropertiesAndMaximum() throws Exception {
        // Three files of three records each; the space after the second comma checks that source
        // names are trimmed.
        String sources = written("smiles.stdf", "SMILES") + "," + written("mol.stdf", "MDL mol-file") + ", "
                + written("base64.stdf", "MDL mol-file (Base64)");
        // SourceTag=Number tags each record with its file's position from 1. Keep
        // Properties=-Empty,made removes both properties, so matching ignores case. Maximum=8
        // stops after 3+3+2 records.
        Protocols.run(dir, READER + "Source=" + sources + "\nSourceTag=Number\nKeep Properties=-Empty,made\nMaximum=8"
                + Protocols.COLLECT);

        assertEquals(8, RECORDS.size());
        PropertyCollection first = RECORDS.get(0);
        assertEquals(1, value(first, "SourceTag"));
        assertEquals("OCC", value(first, "Structure <MOLFILE>"));
        assertEquals(12, value(first, "Count"));
        assertEquals(46.07, value(first, "Weight"));
        assertEquals("first; of three", value(first, "Note"));
        assertEquals(true, value(first, "Active"));
        assertFalse(first.isDefined("Empty") || first.isDefined("Made"));
        // The second record's note holds a backslash, restored from its escape.
        assertEquals("back\\slash", value(RECORDS.get(1), "Note"));
        // A missing value defines no property here, unlike the SBDF reader, which gives an empty
        // string.
        assertFalse(RECORDS.get(2).isDefined("Count"), "missing value");
        for (int i : new int[] {3, 6}) {
            // Records 3 and 6 start files 2 and 3: 3/3+1 is 2 and 6/3+1 is 3. The plain and the
            // Base64 mol-file give the same text.
            assertEquals(i / 3 + 1, value(RECORDS.get(i), "SourceTag"));
            String mol = (String) value(RECORDS.get(i), "Structure <MOLFILE>");
            assertTrue(mol.startsWith("ethanol\n") && mol.endsWith("M  END\n"), mol);
        }
    }

    @Test
    void addsEmptyPropertiesTrimsAndTagsByLetter() throws Exception {
        Path file = dir.resolve("padded.stdf");
        // " 4 " trims to 4, "\?" is the null marker, and " x " trims to x, which is not a Real.
        Files.writeString(file, NO_CONTENT_TYPES + "A;B;C;\r\nInteger;String;Real;\r\n 4 ;\\?; x ;\r\n");
        // AddEmptyProperties gives B and C an empty string instead of leaving them out, and Letter
        // tags the first file A. The Keep Properties list is matched without case and with spaces
        // after commas trimmed.
        Protocols.run(dir, READER + "Source=" + file + "\nTrimWhitespace=true\nAddEmptyProperties=true\nSourceTag=Letter\n"
                + "Keep Properties=a, b,C" + Protocols.COLLECT);

        PropertyCollection record = RECORDS.get(0);
        assertEquals("A", value(record, "SourceTag"));
        assertEquals(4, value(record, "A"));
        assertEquals("", value(record, "B"));
        // An invalid value becomes empty too, since ThrowIfInvalid is off.
        assertEquals("", value(record, "C"), "x is no number");
    }

    @Test
    void readsAFileWithoutContentTypesAfterOneWithThem() throws Exception {
        Path plain = dir.resolve("plain.stdf");
        Files.writeString(plain, NO_CONTENT_TYPES + "Count;Note;\r\nInteger;String;\r\n7;plain;\r\n");
        // The typed file's three records come first, so the plain file's only row is index 3.
        Protocols.run(dir, READER + "Source=" + written("typed.stdf", "SMILES") + "," + plain + Protocols.COLLECT);

        assertEquals(4, RECORDS.size());
        assertEquals(7, value(RECORDS.get(3), "Count"));
        assertEquals("plain", value(RECORDS.get(3), "Note"));
    }

    @Test
    void failsOnAnInvalidValueWhenAsked() throws Exception {
        Path bad = dir.resolve("bad.stdf");
        Files.writeString(bad, NO_CONTENT_TYPES + "Count;\r\nInteger;\r\nabc;\r\n");
        // With ThrowIfInvalid set, the decoder's PilotException reaches the caller with its
        // message unchanged.
        PilotException e = assertThrows(PilotException.class, () -> Protocols.run(dir, READER + "Source=" + bad + "\nThrowIfInvalid=true"));
        assertEquals("Invalid value for column 'Count': abc", e.getMessage());
    }

    @Test
    void readsAFileOverHttp() throws Exception {
        byte[] stdf = Files.readAllBytes(written("served.stdf", "SMILES"));
        // Port 0 picks a free port; each request gets the whole file, with its length as the
        // response length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, stdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(stdf);
            }
        });
        server.start();
        try {
            // FilenameAndExtension takes the last segment of the URL path.
            Protocols.run(dir, READER + "Source=http://127.0.0.1:" + server.getAddress().getPort() + "/served.stdf\n"
                    + "SourceTag=FilenameAndExtension" + Protocols.COLLECT);
        } finally {
            // Stopped in finally so a failed run leaves no server bound.
            server.stop(0);
        }
        assertEquals(3, RECORDS.size());
        assertEquals("served.stdf", value(RECORDS.get(0), "SourceTag"));
        assertEquals(7, value(RECORDS.get(1), "Count"));
    }

    @Test
    void refusesAnEmptySource() {
        // A Source of only a space and a comma has no names once split and trimmed, so the reader
        // refuses it.
        PilotException e = assertThrows(PilotException.class, () -> Protocols.run(dir, READER + "Source= , "));
        assertEquals("No valid input file provided", e.getMessage());
    }
}
