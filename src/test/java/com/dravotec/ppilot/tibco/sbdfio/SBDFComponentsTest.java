/*
 * Runs SD file records through the SBDF writer component and back through the SBDF reader using
 * text protocols. The tests check fixed and guessed column types, source tags, kept properties,
 * row limits, empty input and binary columns. The write helper is shared with LibraryUploadTest.
 * Each protocol's collected records land in Protocols.RECORDS, which run clears first, so
 * assertions see only the last run.
 */
package com.dravotec.ppilot.tibco.sbdfio;

import com.dravotec.ppilot.tibco.Protocols;
import com.scitegic.pilot.PropertyCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.dravotec.ppilot.tibco.Protocols.RECORDS;
import static com.dravotec.ppilot.tibco.Protocols.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SBDFComponentsTest {

    /**
     * Protocol sections start with a bracketed class name; the leading newline ends the previous
     * section's last parameter.
     */
    static final String WRITER = "\n[com.dravotec.ppilot.tibco.sbdfio.SBDFWriterComponent]\n";
    static final String READER = "[com.dravotec.ppilot.tibco.sbdfio.SBDFReaderComponent]\n";
    /**
     * Declares Made as a DateTime read with the pattern yyyy-MM-dd and an empty MIME type.
     */
    static final String MADE_AS_DATE = "Custom Property Type 1 Property Name=Made\nCustom Property Type 1 Property Type=DateTime\n"
            + "Custom Property Type 1 MIME Type=\nCustom Property Type 1 Property Type Format=yyyy-MM-dd\n";

    @TempDir
    Path dir;

    /** Writes the test SD file's records to output with the given writer parameters. */
    static void write(Path dir, String output, String parameters) throws Exception {
        // The SD file is copied fresh into dir on each call, and the writer's parameters follow
        // its Output file line.
        Protocols.run(dir, "[SD File]\nSource=" + Protocols.sdFile(dir) + WRITER + "Output file=" + output + "\n" + parameters);
    }

    @Test
    void readsWrittenTablesBackAsTypedRecords() throws Exception {
        // Fixed types: Count is forced to Integer, Made to DateTime, and the molecule goes out as
        // a Base64 mol-file.
        write(dir, dir.resolve("fixed.sbdf").toString(), "Maximum=-1\nGuess types=false\nWrite molecules=true\n"
                + "Format=MDL mol-file (Base64)\n" + MADE_AS_DATE + "Custom Property Type 2 Property Name=Count\n"
                + "Custom Property Type 2 Property Type=Integer\nCustom Property Type 2 MIME Type=\n");
        // Nothing creates the new subdirectory beforehand, so the writer must. Types come from a
        // majority vote over a buffer of up to 100 records.
        write(dir, dir.resolve("new/guessed.sbdf").toString(), "Guess types=true\nMethod=Majority\nBuffer size=100\n"
                + "Dynamic primitive types=true\nWrite molecules=true\nFormat=SMILES\n" + MADE_AS_DATE);
        // Two sources joined by a comma. Keep Properties=-Note drops Note, and Maximum=5 stops
        // after five records: three from the first file and two from the second.
        Protocols.run(dir, READER + "Source=" + dir.resolve("fixed.sbdf") + "," + dir.resolve("new/guessed.sbdf")
                + "\nSourceTag=FilenameAndExtension\nKeep Properties=-Note\nMaximum=5" + Protocols.COLLECT);

        assertEquals(5, RECORDS.size());
        PropertyCollection fixed = RECORDS.get(0);
        assertEquals("fixed.sbdf", value(fixed, "SourceTag"));
        // The Base64 mol-file comes back decoded into its text.
        String mol = (String) value(fixed, "Structure <MOLFILE>");
        assertTrue(mol.startsWith("ethanol\n") && mol.endsWith("M  END\n"), mol);
        // Count is an Integer column, so the value is the int 12.
        assertEquals(12, value(fixed, "Count"));
        assertEquals("", value(fixed, "Empty"));
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 15).getTime(), ((Calendar) value(fixed, "Made")).getTime());
        assertFalse(fixed.isDefined("Note"));

        // Index 3 is the first record of the second file.
        PropertyCollection guessed = RECORDS.get(3);
        assertEquals("guessed.sbdf", value(guessed, "SourceTag"));
        assertEquals("OCC", value(guessed, "Structure <MOLFILE>"));
        assertEquals(12, value(guessed, "Count"));
        assertEquals(46.07, value(guessed, "Weight"));
        assertEquals(true, value(guessed, "Active"));
        // Record 2 is the third of the fixed file, whose Count text cannot become an Integer, so
        // the missing value reads back as an empty string.
        assertEquals("", value(RECORDS.get(2), "Count"), "n/a is no number: a missing value");
    }

    @Test
    void writesAtMostMaximumRowsAndABareFileNameInTheWorkingDirectory() throws Exception {
        // A relative Output file resolves against the process working directory, not dir, so the
        // file is deleted in finally.
        Path bare = Paths.get("bare.sbdf").toAbsolutePath();
        try {
            // Without guessed or custom types, Weight stays text, hence the string 60.05 asserted
            // below.
            write(dir, "bare.sbdf", "Maximum=2\nGuess types=false\nWrite molecules=false");
            Protocols.run(dir, READER + "Source=" + bare + Protocols.COLLECT);
        } finally {
            Files.deleteIfExists(bare);
        }
        // Maximum=2 keeps two of the three molecules.
        assertEquals(2, RECORDS.size());
        assertEquals("60.05", value(RECORDS.get(1), "Weight"));
    }

    @Test
    void writesAnEmptyTableWithoutRecordsAndReadsNoneBack() throws Exception {
        // An empty SD file yields no records, yet the writer must still produce a file the reader
        // can open.
        Path empty = Files.createFile(dir.resolve("empty.sdf"));
        Protocols.run(dir, "[SD File]\nSource=" + empty + WRITER + "Output file=" + dir.resolve("empty.sbdf")
                + "\nGuess types=false\nWrite molecules=false");
        Protocols.run(dir, READER + "Source=" + dir.resolve("empty.sbdf") + "\nMaximum=5" + Protocols.COLLECT);
        assertEquals(0, RECORDS.size());
    }

    @Test
    void readsBinaryOfOtherContentTypesAsBase64WithAndWithoutKeepProperties() throws Exception {
        write(dir, dir.resolve("note.sbdf").toString(), "Guess types=false\nWrite molecules=false\n"
                + "Custom Property Type 1 Property Name=Note\nCustom Property Type 1 Property Type=ByteArray\n"
                + "Custom Property Type 1 MIME Type=text/plain\n");
        Protocols.run(dir, READER + "Source=" + dir.resolve("note.sbdf") + Protocols.COLLECT);
        // A binary column with a non-molecule MIME type reads back as its Base64 text, not
        // decoded; the message names the original text.
        assertEquals("Zmlyc3Q7IG9mIHRocmVl", value(RECORDS.get(0), "Note"), "first; of three");
        // run clears RECORDS first, so index 1 is the second record of this run with Keep
        // Properties set.
        Protocols.run(dir, READER + "Source=" + dir.resolve("note.sbdf") + "\nKeep Properties=Note" + Protocols.COLLECT);
        assertEquals("YmFja1xzbGFzaA==", value(RECORDS.get(1), "Note"), "back\\slash");
    }
}
