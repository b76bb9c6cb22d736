package com.dravotec.ppilot.tibco.stdfio;

import com.dravotec.ppilot.tibco.Protocols;
import com.scitegic.pilot.PilotException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class STDFWriterComponentTest {

    /**
     * The leading newline ends the preceding Source line, and the trailing newline lets parameter
     * lines follow directly.
     */
    static final String WRITER = "\n[com.dravotec.ppilot.tibco.stdfio.STDFWriterComponent]\n";

    @TempDir
    Path dir;

    private List<String> write(String output, String parameters) throws Exception {
        // The protocol reads the SD file from Protocols.sdFile(dir) and writes to the given name
        // resolved in the temporary directory.
        Protocols.run(dir, "[SD File]\nSource=" + Protocols.sdFile(dir) + WRITER + "Output file=" + dir.resolve(output) + "\n" + parameters);
        return Files.readAllLines(dir.resolve(output));
    }

    @Test
    void writesHeaderAndEscapedRowsWithTheFirstRecordsTypes() throws Exception {
        List<String> lines = write("out/fixed.stdf",
                "Maximum=-1\nGuess types=false\nWrite molecules=true\nFormat=SMILES");

        // With guessing off, every column is String and each of the three records is written.
        // Missing content types show as \?, and a literal backslash comes out doubled.
        assertEquals(List.of("\\! filetype=Spotfire.DataFormat.Text; version=2.0;",
                "\\! property=ContentType; category=Column; type=String;",
                "\\! property=Name; category=Column; type=String;",
                "\\! property=DataType; category=Column; type=String;",
                "chemical/x-daylight-smiles;\\?;\\?;\\?;\\?;\\?;\\?;",
                "Structure <MOLFILE>;Count;Weight;Note;Empty;Made;Active;",
                "String;String;String;String;String;String;String;",
                "OCC;12;46.07;first\\s of three;;2024-01-15;true;",
                "O=C(O)C;7;60.05;back\\\\slash;;2023-06-30;false;",
                "C=1C=CC=CC1;n/a;78;plain;;1999-12-31;TRUE;"), lines);
    }

    @Test
    void guessesTypesByMajorityOrByGenericityAndKeepsCustomTypes() throws Exception {
        String guess = "Guess types=true\nBuffer size=100\nDynamic primitive types=true\nWrite molecules=false\n"
                + "Custom Property Type 1 Property Name=Made\nCustom Property Type 1 Property Type=String\n"
                + "Custom Property Type 1 MIME Type=\n";

        List<String> majority = write("majority.stdf", guess + "Method=Majority");
        // The six columns are Count, Weight, Note, Empty, Made and Active, since molecules are
        // off. Made stays String because of the custom property type.
        assertEquals("Integer;Real;String;String;String;Boolean;", majority.get(6));
        // Under Majority, the third record's "n/a" count fits no Integer, so it is written as \?.
        assertEquals("\\?;78;plain;;1999-12-31;true;", majority.get(9));

        // one text among the counts makes the whole column String by genericity
        List<String> generic = write("generic.stdf", guess + "Method=Genericity");
        assertEquals("String;Real;String;String;String;Boolean;", generic.get(6));
        // Under Genericity, the single text value turns Count into String, so "n/a" survives.
        assertEquals("n/a;78;plain;;1999-12-31;true;", generic.get(9));

        List<String> plain = write("plain.stdf", guess.replace("Dynamic primitive types=true", "Dynamic primitive types=false")
                + "Method=Majority");
        // With dynamic primitive types off, guessing still yields String for every column.
        assertEquals("String;String;String;String;String;String;", plain.get(6));
    }

    @Test
    void writesAtMostMaximumRowsWithAndWithoutGuessing() throws Exception {
        String rest = "Maximum=2\nWrite molecules=true\nFormat=MDL mol-file\n";
        // Seven header lines plus at most two rows makes 9 lines. This holds whether rows are
        // written directly, after buffering, or with a zero-size buffer.
        assertEquals(9, write("fixed.stdf", rest + "Guess types=false").size());
        assertEquals(9, write("guessed.stdf", rest + "Guess types=true\nMethod=Majority\nBuffer size=100").size());
        assertEquals(9, write("flushed.stdf", rest + "Guess types=true\nMethod=Majority\nBuffer size=0").size());
    }

    @Test
    void writesABareFileNameInTheWorkingDirectoryAndRefusesAnEmptyOne() throws Exception {
        // A relative name resolves against the JVM working directory, not the temp directory. The
        // finally block removes the file so it does not linger.
        Path bare = Paths.get("bare.stdf").toAbsolutePath();
        try {
            Protocols.run(dir, "[SD File]\nSource=" + Protocols.sdFile(dir) + WRITER
                    + "Output file=bare.stdf\nGuess types=false\nWrite molecules=false");
            // Seven header lines plus all three records makes 10 lines.
            assertEquals(10, Files.readAllLines(bare).size());
        } finally {
            Files.deleteIfExists(bare);
        }

        // This protocol has no source stage, so the empty Output file must be rejected on its own.
        PilotException e = assertThrows(PilotException.class, () -> Protocols.run(dir,
                WRITER + "Output file=\nGuess types=false\nWrite molecules=false"));
        assertEquals("Output file must be defined!", e.getMessage());
    }

    @Test
    void writesByteArraysAsBinaryWithTheGuessedContentType() throws Exception {
        String png = java.util.Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0});
        Files.writeString(dir.resolve("images.stdf"), "\\! filetype=Spotfire.DataFormat.Text; version=2.0;\r\n"
                + "\\! property=ContentType; category=Column; type=String;\r\n"
                + "\\! property=Name; category=Column; type=String;\r\n"
                + "\\! property=DataType; category=Column; type=String;\r\n"
                + "\\?;image/png;image/x-raw;\r\nId;Picture;Raw;\r\nInteger;Binary;Binary;\r\n"
                + "1;\\#" + png + ";\\#aGVsbG8=;\r\n");
        // Here the input comes from the STDF reader reading the hand-written images.stdf, not from
        // an SD file.
        String read = "[com.dravotec.ppilot.tibco.stdfio.STDFReaderComponent]\nSource=" + dir.resolve("images.stdf") + WRITER;

        // The same checks run without guessing and with Genericity guessing. The guess text
        // doubles as the assertion message, identifying which pass failed.
        for (String guess : List.of("Guess types=false", "Guess types=true\nMethod=Genericity\nBuffer size=10")) {
            // Both passes write the same path, so the second pass's checks rely on the writer
            // replacing the earlier file.
            Path out = dir.resolve("copy.stdf");
            Protocols.run(dir, read + "Output file=" + out + "\nWrite molecules=false\n" + guess);
            List<String> lines = Files.readAllLines(out);
            // The image/png content type is kept, while Raw's image/x-raw is written as \?.
            assertEquals("\\?;image/png;\\?;", lines.get(4), guess);
            assertEquals("Integer;Binary;Binary;", lines.get(6), guess);
            // Binary cells are written back as \# followed by the same Base64 text as the input.
            assertEquals("1;\\#" + png + ";\\#aGVsbG8=;", lines.get(7), guess);
        }
    }
}
