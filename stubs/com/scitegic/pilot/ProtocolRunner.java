/*
 * Stand-in for the Pipeline Pilot host: runs a protocol file as Pipeline Pilot would run its
 * components. A protocol is a list of stages, each a "[fully.qualified.ComponentClass]" line
 * followed by "Name=Value" parameter lines (a name given on several lines becomes a string array).
 * The built-in stage "[SD File]" with "Source=path" reads an SD file into records, as Pipeline
 * Pilot's own SD reader does. Records leaving the last stage are printed on stdout, one line a
 * record; records sent to a fail port are printed on stderr.
 *
 * Usage: ProtocolRunner protocol-file
 */
package com.scitegic.pilot;

import com.scitegic.pilot.chem.MolecularUtilities;
import com.scitegic.pilot.chem.Molecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProtocolRunner {

    private final List<Component> components = new ArrayList<>();
    private final List<Context> contexts = new ArrayList<>();
    private final List<Component.State> states = new ArrayList<>();
    private final PrintStream out;

    public ProtocolRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        try {
            new ProtocolRunner(System.out).run(Paths.get(args[0]));
        } catch (Exception e) {
            System.err.println("error: " + (e.getMessage() == null ? e : e.getMessage()));
            System.exit(1);
        }
        System.exit(0);
    }

    public void run(Path protocol) throws Exception {
        for (String line : Files.readAllLines(protocol)) {
            line = line.strip();
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1);
                components.add(name.equals("SD File") ? new SdFile()
                        : (Component) Class.forName(name).getDeclaredConstructor().newInstance());
                contexts.add(new Context(new PropertyCollection()));
            } else if (line.contains("=")) {
                PropertyCollection parameters = contexts.get(contexts.size() - 1).getComponentParameters();
                String name = line.substring(0, line.indexOf('=')).strip();
                String value = line.substring(line.indexOf('=') + 1).strip();
                Property given = parameters.findByName(name);
                if (given == null) {
                    parameters.define(name, value);
                } else {
                    String[] values = given.getValue().getStringArray();
                    values = Arrays.copyOf(values, values.length + 1);
                    values[values.length - 1] = value;
                    parameters.define(name, values);
                }
            }
        }
        for (int i = 0; i < components.size(); i++) {
            states.add(components.get(i).onInitialize(contexts.get(i)));
        }
        // Each stage in turn: a generator is asked for new data until it is done; a consumer, once
        // the stages before it are done, gets one new-data record to end its input.
        for (int i = 0; i < components.size(); i++) {
            do {
                process(i, new DataRecord(true));
            } while (states.get(i) == Component.State.ReadyForNewData);
        }
        for (int i = 0; i < components.size(); i++) {
            components.get(i).onFinalize(contexts.get(i));
        }
    }

    private void process(int stage, DataRecord record) throws Exception {
        if (stage == components.size()) {
            out.println(describe(record));
            return;
        }
        if (states.get(stage) == Component.State.DoneProcessingData) {
            return;
        }
        record.routeTo(DataRecord.Route.PassPort);
        states.set(stage, components.get(stage).onProcess(contexts.get(stage), record));
        if (record.getRoute() == DataRecord.Route.PassPort) {
            record.newData = false;
            process(stage + 1, record);
        } else if (record.getRoute() == DataRecord.Route.FailPort) {
            System.err.println("fail port: " + describe(record));
        }
    }

    private static String describe(DataRecord record) {
        StringBuilder line = new StringBuilder();
        Molecule molecule = Molecule.findMolecule(record);
        if (molecule != null) {
            line.append("Molecule=").append(MolecularUtilities.getSmiles(molecule, true));
        }
        PropertyCollection properties = record.getProperties();
        for (int i = 0; i < properties.getSize(); i++) {
            Property property = properties.getByIndex(i);
            line.append(line.length() == 0 ? "" : "\t").append(property.getName()).append('=')
                    .append(property.getValue().getString());
        }
        return line.toString().replace("\r", "\\r").replace("\n", "\\n");
    }

    /** Pipeline Pilot's SD file reader: the molecule and each data field as a String property. */
    private static class SdFile implements Component {

        private IteratingSDFReader reader;

        @Override
        public State onInitialize(Context context) throws Exception {
            reader = new IteratingSDFReader(new FileReader(context.getComponentParameters().getString("Source")),
                    SilentChemObjectBuilder.getInstance());
            return State.ReadyForNewData;
        }

        @Override
        public State onProcess(Context context, DataRecord record) {
            if (!reader.hasNext()) {
                record.routeTo(DataRecord.Route.NoPort);
                return State.DoneProcessingData;
            }
            IAtomContainer atoms = reader.next();
            record.setMolecule(new Molecule(atoms));
            for (Map.Entry<Object, Object> field : atoms.getProperties().entrySet()) {
                if (!field.getKey().toString().startsWith("cdk:")) {
                    record.getProperties().define(field.getKey().toString(), String.valueOf(field.getValue()));
                }
            }
            return State.ReadyForNewData;
        }

        @Override
        public void onFinalize(Context context) throws Exception {
            reader.close();
        }
    }
}
