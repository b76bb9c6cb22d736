package com.dravotec.ppilot.tibco;

import com.scitegic.pilot.Component;
import com.scitegic.pilot.Context;
import com.scitegic.pilot.DataRecord;
import com.scitegic.pilot.ProtocolRunner;
import com.scitegic.pilot.PropertyCollection;
import com.scitegic.pilot.Value;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs protocols through the protocol runner, as a user does, and keeps the records that reach the
 * last stage.
 */
public final class Protocols {

    /** The records that reached a [Collect] stage in the last run. */
    public static final List<PropertyCollection> RECORDS = new ArrayList<>();

    /** A last stage that keeps the properties of each record reaching it. */
    public static final String COLLECT = "\n[" + Collect.class.getName() + "]\n";

    private Protocols() {
    }

    /** Copies the test SD file (three molecules) into dir. */
    public static Path sdFile(Path dir) throws Exception {
        Path sdf = dir.resolve("mols.sdf");
        // The resource must be on the test classpath. Without it the stream is null and the copy
        // fails.
        try (InputStream in = Protocols.class.getResourceAsStream("/mols.sdf")) {
            Files.copy(in, sdf, StandardCopyOption.REPLACE_EXISTING);
        }
        return sdf;
    }

    /** The value of a record's property, as the Java object it holds. */
    public static Object value(PropertyCollection record, String name) {
        return record.getByName(name).getValue().get(Value.Type.Null);
    }

    /** Runs the protocol text; returns the lines printed for the records leaving the last stage. */
    public static List<String> run(Path dir, String protocol) throws Exception {
        // RECORDS is static and shared by every run in the JVM, so each run starts it empty.
        RECORDS.clear();
        // A fresh file per run, placed in dir so the temporary directory removes it.
        Path file = Files.createTempFile(dir, "run", ".protocol");
        Files.writeString(file, protocol);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ProtocolRunner(new PrintStream(out, true, "UTF-8")).run(file);
        return out.toString("UTF-8").lines().toList();
    }

    public static class Collect implements Component {

        @Override
        public State onInitialize(Context context) {
            return State.ReadyForInputThenNewData;
        }

        @Override
        public State onProcess(Context context, DataRecord record) {
            // When asked for new data, this stage routes nowhere and finishes, so only input
            // records are collected.
            if (record.isNewData()) {
                record.routeTo(DataRecord.Route.NoPort);
                return State.DoneProcessingData;
            }
            RECORDS.add(record.getProperties());
            return State.ReadyForInputThenNewData;
        }

        @Override
        public void onFinalize(Context context) {
        }
    }
}
