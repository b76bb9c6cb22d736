/*
 * Runs the SBDF writer component with library saving turned on, against a local LibraryServer
 * started on a free port over a temporary library folder. One test checks the stored document, its
 * metadata file and that it reads back. The other checks that bad credentials, a missing folder or
 * an existing document end the run with the server's status in the error.
 */
package com.dravotec.ppilot.tibco.sbdfio;

import com.dravotec.ppilot.tibco.Protocols;
import com.spotfire.server.LibraryServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.dravotec.ppilot.tibco.Protocols.RECORDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LibraryUploadTest {

    @TempDir
    Path dir;
    private HttpServer server;
    private String upload;

    @BeforeEach
    void startServer() throws Exception {
        Files.createDirectories(dir.resolve("library/Samples"));
        // Port 0 lets the system pick a free port, which the parameters below read back.
        server = LibraryServer.start(0, new LibraryServer("pp-client", "pp-secret", dir.resolve("library")));
        // Chunk Size=100 forces the written table out in several chunks.
        upload = "Guess types=true\nMethod=Majority\nBuffer size=100\nDynamic primitive types=true\nWrite molecules=true\n"
                + "Format=SMILES\nSave In Library=true\nDocument Name=molecules\nDescription=Three molecules\n"
                + "Library Path=/Samples\nKeywords=demo\nKeywords=small\nOverwrite If Exists=false\nChunk Size=100\n"
                + "TIBCO Spotfire Server=http://127.0.0.1:" + server.getAddress().getPort() + "\n"
                + "Client ID=pp-client\nClient Secret=pp-secret\n";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void uploadsTheTableInChunksAndItReadsBack() throws Exception {
        SBDFComponentsTest.write(dir, dir.resolve("local.sbdf").toString(), upload);

        Path stored = dir.resolve("library/Samples/molecules.sbdf");
        // More than 300 bytes means at least four chunks of 100 were sent and joined.
        assertTrue(Files.size(stored) > 300, "several chunks of 100 bytes");
        // The JSON file beside the document holds its metadata, here the description.
        assertTrue(Files.readString(dir.resolve("library/Samples/molecules.sbdf.json")).contains("Three molecules"));
        Protocols.run(dir, SBDFComponentsTest.READER + "Source=" + stored + Protocols.COLLECT);
        assertEquals(3, RECORDS.size());
        assertEquals("O=C(O)C", Protocols.value(RECORDS.get(1), "Structure <MOLFILE>"));
        assertEquals(60.05, Protocols.value(RECORDS.get(1), "Weight"));
    }

    @Test
    void endsWithTheServersErrorForWrongCredentialsAMissingFolderOrAnExistingDocument() throws Exception {
        // Each case swaps one parameter for a bad one and names the expected status. The last
        // changes nothing and relies on the existing document together with Overwrite If
        // Exists=false.
        String[][] cases = {{"Client Secret=pp-secret", "Client Secret=wrong", "401"},
                {"Library Path=/Samples", "Library Path=/Missing", "404"}, {"", "", "409"}};
        // This file makes the third case a conflict, and its content must survive all three
        // failures.
        Files.writeString(dir.resolve("library/Samples/molecules.sbdf"), "old");
        for (String[] c : cases) {
            Exception e = assertThrows(Exception.class,
                    () -> SBDFComponentsTest.write(dir, dir.resolve("local.sbdf").toString(), upload.replace(c[0], c[1])));
            assertTrue(e.getMessage().contains("Spotfire Server answered " + c[2]), e.getMessage());
        }
        assertEquals("old", Files.readString(dir.resolve("library/Samples/molecules.sbdf")));
    }
}
