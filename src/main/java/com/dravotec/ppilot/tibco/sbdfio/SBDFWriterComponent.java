/*
 * Writes the records of a Pipeline Pilot data stream into one Spotfire SBDF table, either to a
 * local file or, when library saving is on, to a stream that a background task sends to a Spotfire
 * library. onInitialize reads the parameters, opens the output and writes only the file header,
 * because column names and types come from the data. Without type guessing, the first record fixes
 * the columns and their encoders; with guessing, records are held in a buffer and fed to a
 * TypeGuesser until the buffer fills or new data arrives, and then the metadata and the buffered
 * rows are written together. Each later row is encoded through the cached pNames and pEncoders
 * arrays, and onFinalize ends the table, closes the streams and waits for any library upload.
 */
package com.dravotec.ppilot.tibco.sbdfio;

import com.dravotec.pp.tibco.rest.Config;
import com.dravotec.pp.tibco.rest.Library;
import com.dravotec.pp.tibco.rest.LibraryOutputStream;
import com.dravotec.pp.tibco.stdfio.encode.MoleculeEncoder;
import com.dravotec.pp.tibco.stdfio.encode.TibcoFromPilotEncoder;
import com.dravotec.pp.tibco.stdfio.encode.UnknownTypeEncoder;
import com.dravotec.pp.tibco.stdfio.guess.CustomTypeGuesser;
import com.dravotec.pp.tibco.stdfio.guess.SimpleTypeGuesser;
import com.dravotec.pp.tibco.stdfio.guess.TypeGuesser;
import com.scitegic.pilot.Component;
import com.scitegic.pilot.Context;
import com.scitegic.pilot.DataRecord;
import com.scitegic.pilot.PilotException;
import com.scitegic.pilot.Property;
import com.scitegic.pilot.PropertyCollection;
import com.scitegic.pilot.Value;
import com.scitegic.pilot.chem.Molecule;
import com.spotfire.sbdf.BinaryWriter;
import com.spotfire.sbdf.ColumnMetadata;
import com.spotfire.sbdf.FileHeader;
import com.spotfire.sbdf.TableMetadata;
import com.spotfire.sbdf.TableMetadataBuilder;
import com.spotfire.sbdf.TableWriter;
import com.spotfire.sbdf.ValueType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Instance fields carry state across the lifecycle calls: once the table metadata is written,
 * pNames and pEncoders stay fixed, and every row must supply exactly one value for each of those
 * columns, plus the molecule column first when writeMol is set.
 */
public class SBDFWriterComponent implements Component {

    private static final String P_DYNAMIC_TYPING = "Dynamic primitive types";
    /**
     * Wraps outputStream; the file header, the table metadata and every row value all go through
     * this one writer.
     */
    private BinaryWriter writer;

    private OutputStream outputStream;
    /**
     * Counts rows that were buffered or written, but not rows sent to the fail port; it is
     * compared with maxLines and with guessBufferSize.
     */
    private long processed = 0;
    /**
     * Stays true from onInitialize until the table metadata is written; while it is true, no row
     * has reached tableWriter.
     */
    private boolean outputNotStartedYet = false;

    // cached metadata
    private String[] pNames;
    /**
     * Parallel to pNames: pEncoders[k] encodes the value of column pNames[k].
     */
    private TibcoFromPilotEncoder[] pEncoders;

    // guess buffer
    private List<BufferedRecord> guessRecordsBuffer;
    /**
     * Receives every property value of the buffered records and decides one encoder per property
     * name.
     */
    private TypeGuesser guesser;

    // mol stuff
    private MoleculeEncoder molEncoder;

    // parameters
    private String filePath;
    /**
     * Only a positive value limits output, because the check in onProcess requires maxLines > 0;
     * zero and -1 both mean no limit.
     */
    private int maxLines = -1;
    private boolean guessTypes = false;
    /**
     * This field and guessBufferSize are read only when guessTypes is true.
     */
    private boolean guessByMajority; // buffer
    private int guessBufferSize;     // buffer
    private boolean writeMol;
    private String outputMolFormat;

    // internal flags
    private final boolean debug = false;
    /**
     * Exactly one of these three flags is true; error is the default and only the "On Unsupported
     * Type" parameter changes it.
     */
    private boolean errorOnIllegalType = true;
    private boolean skipOnIllegalType = false;
    private boolean nullOnIllegalType = false;

    // Maps Tibco Fields to custom content-types {Property-Name => MIME-Type}
    private HashMap<String, String> customMimeTypes;
    // Maps Tibco Fields to custom value-type {Property-Name => Value-type}
    private HashMap<String, String> customTypes;
    // Maps Tibco Fields to custom DateFormat {Property-Name => DateFormat}
    private HashMap<String, DateFormat> customDatesFormat;

    private TableMetadataBuilder tableMetadataBuilder;
    private TableMetadata tableMetadata;
    /**
     * Stays null until writeMetaNHeader runs; onFinalize uses that null to detect that no header
     * was written.
     */
    private TableWriter tableWriter;

    // rest
    private Library library;
    /**
     * This field and lFuture are non-null only when saving in the library: one thread runs the
     * upload, and onFinalize waits on the future.
     */
    private ExecutorService executor;
    private Future<Void> lFuture;

    /**
     * Throws PilotException when the output file is empty, cannot be created, or when a custom
     * date pattern is invalid; otherwise the component waits for input with only the file header
     * written.
     */
    @Override
    public State onInitialize(Context ctx) throws Exception {
        PropertyCollection pc = ctx.getComponentParameters();

        if (pc.isDefined("On Unsupported Type")) {
            String unsupportedValue = pc.getByName("On Unsupported Type").getValue().getString();
            // A value beginning with "Skip" selects skipping and "Write null value" matches in any
            // letter case; any other text keeps the error default.
            if (unsupportedValue.startsWith("Skip")) {
                this.errorOnIllegalType = false;
                this.skipOnIllegalType = true;
                this.nullOnIllegalType = false;
            } else if (unsupportedValue.equalsIgnoreCase("Write null value")) {
                this.errorOnIllegalType = false;
                this.skipOnIllegalType = false;
                this.nullOnIllegalType = true;
            }
        }

        library = new Library();

        Config config = null;
        // Stays false unless the parameter is defined and true, and config is only built and used
        // under that same condition.
        Boolean saveInLibrary = false;

        if (pc.isDefined("Save In Library")) {
            saveInLibrary = pc.getByName("Save In Library").getValue().getBoolean();
            if (saveInLibrary) {
                config = buildConfigFromParams(pc);
            }
        }

        filePath = pc.getByName("Output file").getValue().getString();

        if (filePath != null && !filePath.isEmpty()) {
            // The parent directories and the local file are created in both modes, even when the
            // bytes go to the library stream.
            File out = new File(filePath);
            File dir = out.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            if (!out.exists()) {
                if (!out.createNewFile()) {
                    throw new PilotException("Output file could not be created!");
                }
            }
            executor = null;
            lFuture = null;

            if (saveInLibrary) {
                library.initialize(config);
                // Bytes written to this stream are handed to the task started on the single-thread
                // executor, so the upload runs while rows are still being written.
                LibraryOutputStream los = new LibraryOutputStream(config.getChunkSize());
                this.executor = Executors.newFixedThreadPool(1);

                this.lFuture = los.asyncSendToOutputStream(executor, library);

                outputStream = los;

            } else {
                outputStream = new FileOutputStream(filePath);
            }

            writer = new BinaryWriter(outputStream);
            // Only the file header is written now; table metadata must wait until the columns are
            // known.
            FileHeader.writeCurrentVersion(writer);

            this.tableMetadataBuilder = new TableMetadataBuilder();

            this.maxLines = -1;
            if (pc.isDefined("Maximum")) {
                if (pc.findByName("Maximum") != null) {
                    this.maxLines = pc.findByName("Maximum").getValue().getInteger();
                }
            }

            // Read without a presence check, so this parameter is expected to exist.
            this.guessTypes = pc.findByName("Guess types").getValue().getBoolean();
            this.guessByMajority = false;

            // init maps
            this.customMimeTypes = new HashMap();
            this.customTypes = new HashMap();
            this.customDatesFormat = new HashMap();
            // Parameter groups are numbered 1, 2, 3 and so on; the loop ends at the first number
            // with no "Property Name" parameter, so a gap ends the scan.
            for (int i = 1; ; i++) {
                Property prop_name = pc.findByName("Custom Property Type " + i + " Property Name");
                Property prop_type = pc.findByName("Custom Property Type " + i + " Property Type");
                Property prop_mime = pc.findByName("Custom Property Type " + i + " MIME Type");
                Property prop_format = pc.findByName("Custom Property Type " + i + " Property Type Format");

                if (prop_name == null) {
                    break;
                } else {
                    String key = prop_name.getValue().getString().trim();
                    String value_type = prop_type.getValue().getString().trim();
                    String value_mime = prop_mime.getValue().getString().trim();
                    String value_format = (prop_format == null ? null : prop_format.getValue().getString().trim());
                    // A blank name skips the whole group; a blank type or MIME leaves no entry in
                    // its map, so the encoder is chosen from the value or the guess instead.
                    if (!key.isEmpty()) {
                        if (value_type != null && !value_type.isEmpty()) {
                            this.customTypes.put(key, value_type);
                        }
                        if (value_mime != null && !value_mime.isEmpty()) {
                            this.customMimeTypes.put(key, value_mime);
                        }

                        try {
                            // Try to parse date format. Assume the value_type for default date format
                            DateFormat defaultFormat = DateFormat.getInstance();
                            if (value_type != null) {
                                if (value_type.equals("Time")) {
                                    defaultFormat = new SimpleDateFormat("HH:mm:ss.SSSS");
                                }
                            }
                            // Every non-blank name gets a date format: the given pattern if any,
                            // otherwise "HH:mm:ss.SSSS" for type "Time" and
                            // DateFormat.getInstance() for all others. A malformed pattern makes
                            // SimpleDateFormat throw IllegalArgumentException, reported here as
                            // PilotException.
                            customDatesFormat.put(key, ((value_format == null || value_format.isEmpty()) ? defaultFormat : new SimpleDateFormat(value_format)));
                        } catch (IllegalArgumentException e) {
                            throw new PilotException("Unsupported datetime format: " + value_format);
                        }
                    }
                }
            }
            if (guessTypes) {

                // Case-insensitive prefix test, so any method name starting with "majority"
                // enables majority voting.
                if (pc.findByName("Method").getValue().getString().toLowerCase().startsWith("majority")) {
                    guessByMajority = true;
                }

                this.guessBufferSize = pc.findByName("Buffer size").getValue().getInteger();
                // The size only sets the initial capacity; the list still grows if more rows
                // arrive.
                this.guessRecordsBuffer = new ArrayList(this.guessBufferSize);

                // Three cases: parameter true gives CustomTypeGuesser with the "Dates too" choice,
                // parameter false gives SimpleTypeGuesser, parameter absent gives
                // CustomTypeGuesser without dates.
                if (pc.findByName(P_DYNAMIC_TYPING) != null) {
                    if (pc.findByName(P_DYNAMIC_TYPING).getValue().getBoolean()) {
                        // get dates too parameter
                        boolean guessDatesToo = false;
                        if (pc.findByName("Dates too") != null) {
                            guessDatesToo = pc.findByName("Dates too").getValue().getBoolean();
                        }
                        guesser = new CustomTypeGuesser(guessDatesToo);
                    } else {
                        guesser = new SimpleTypeGuesser();
                    }
                } else {
                    guesser = new CustomTypeGuesser(false);
                }
            }

            writeMol = pc.findByName("Write molecules").getValue().getBoolean();
            if (writeMol) {
                outputMolFormat = pc.findByName("Format").getValue().getString();
                // The "Format" option text selects the molecule format for the extra structure
                // column.
                this.molEncoder = new MoleculeEncoder(MoleculeEncoder.TibcoMolFormat.forOptionName(outputMolFormat));
            }

            // write header lazily, with the first record
            this.outputNotStartedYet = true;


            return State.ReadyForInputOrNewData;

        } else {
            throw new PilotException("Output file must be defined!");
        }

    }

    /**
     * Read only when "Save In Library" is true; keywords come as a string array and all other
     * values map one-to-one onto Config.
     */
    private Config buildConfigFromParams(PropertyCollection pc) {
        String documentName = pc.getString("Document Name");
        String description = pc.getString("Description");
        String libraryPath = pc.getString("Library Path");
        String[] keywords = pc.getByName("Keywords").getValue().getStringArray();
        Boolean overwriteIfExists = pc.getBoolean("Overwrite If Exists");
        Integer chunkSize = pc.getInteger("Chunk Size");
        String tibcoServer = pc.getString("TIBCO Spotfire Server");
        String clientId = pc.getString("Client ID");
        String clientSecret = pc.getString("Client Secret");

        Config config = new Config(
                documentName,
                description,
                libraryPath,
                keywords,
                overwriteIfExists,
                chunkSize,
                tibcoServer,
                clientId,
                clientSecret);

        return config;
    }

    /**
     * New data ends the input, so a buffer still waiting for its type decision is flushed before
     * returning. For a data record the steps are: stop at maxLines, buffer while guessing, build
     * columns from the first record when not guessing, then encode and write the record as one
     * row.
     */
    @Override
    public State onProcess(Context ctx, DataRecord data) throws Exception {
        if (data.isNewData()) {
            if (this.outputNotStartedYet && this.guessTypes) {
                writeBuffer();
            }

            data.routeTo(DataRecord.Route.NoPort);
            return State.DoneProcessingData;
        } else {

            // With maxLines 10, records after the tenth counted row go to NoPort; buffered rows
            // count toward the limit.
            if (this.maxLines > 0 && this.processed == this.maxLines) {
                // reached maxlines condition
                data.routeTo(DataRecord.Route.NoPort);
                return State.ReadyForNewData;
            }

            if (this.outputNotStartedYet) {

                if (this.guessTypes) {
                    // populating buffer
                    String res = populateBuffer(data);
                    if (res == null) {
                        // Rows are buffered until the buffer holds guessBufferSize rows. For
                        // example, with a size of 100, rows 0 through 99 are buffered and the
                        // flush happens on the 100th row; a size of 0 flushes on the first row.
                        if (this.processed + 1 >= (this.guessBufferSize)) {
                            writeBuffer();
                            this.outputNotStartedYet = false;
                        }
                        this.processed++;
                    } else {
                        // The failed record is neither buffered nor counted in processed.
                        data.getProperties().define("ErrorText", res);
                        data.routeTo(DataRecord.Route.FailPort);
                    }
                    // Returns before the row-writing code, because buffered rows, including the
                    // one that filled the buffer, are written by writeBuffer.
                    return State.ReadyForInputThenNewData;
                } else {

                    PropertyCollection pcol = data.getProperties();

                    // Columns come from this first record only; a property that appears only in
                    // later records has no column and is never written.
                    int propCount = pcol.getSize();
                    this.pNames = new String[propCount];
                    this.pEncoders = new TibcoFromPilotEncoder[propCount];

                    for (int i = 0; i < pNames.length; i++) {
                        Property p = pcol.getByIndex(i);
                        Value v = p.getValue();
                        Value.Type t = p.getValue().getType();
                        pNames[i] = p.getName();
                        String customType = this.customTypes.get(pNames[i]);
                        String customMime = this.customMimeTypes.get(pNames[i]);
                        DateFormat customFormat = this.customDatesFormat.get(pNames[i]);

                        // A custom type from the parameters overrides the type inferred from the
                        // value; the MIME type is passed only when one was given.
                        if (customType != null) {
                            pEncoders[i] = (customMime != null
                                    ? TibcoFromPilotEncoder.forName(customType, customMime, customFormat)
                                    : TibcoFromPilotEncoder.forName(customType, customFormat));
                        } else {
                            pEncoders[i] = (customMime != null
                                    ? TibcoFromPilotEncoder.forValue(v, customMime, customFormat)
                                    : TibcoFromPilotEncoder.forValue(v));
                        }

                        // A null encoder means the value's type has no SBDF mapping.
                        if (pEncoders[i] == null) {
                            if (this.errorOnIllegalType) {
                                throw new PilotException(illegalPTypeError(p.getName(), t));
                            } else if (this.skipOnIllegalType) {
                                // Skipping leaves outputNotStartedYet true and no metadata
                                // written, so the next record builds the column list again from
                                // its own properties.
                                data.getProperties().define("ErrorText", illegalPTypeError(p.getName(), t));
                                data.routeTo(DataRecord.Route.FailPort);
                                return State.ReadyForInputThenNewData;
                            } else {
                                // null: fall back to UnknownTypeEncoder
                                pEncoders[i] = new UnknownTypeEncoder();
                            }
                        }
                    }

                    // Metadata must be written before writeRecord, which needs tableWriter.
                    writeMetaNHeader();

                    this.outputNotStartedYet = false;
                }
            }


            PropertyCollection pcol = data.getProperties();

            // Create row w/o buffer
            Object molStructure = null;
            if (this.writeMol) {
                // The structure is encoded before the row is written; a null result is written as
                // an invalid cell by writeRecord.
                molStructure = this.molEncoder.encodeBinary(Molecule.findMolecule(data));
            }

            // single row
            writeRecord(molStructure, pcol);
            this.processed++;

            return State.ReadyForInputThenNewData;
        }
    }

    /**
     * lFuture.get() rethrows a failed upload wrapped in ExecutionException, and the finally block
     * shuts the executor down even then.
     */
    @Override
    public void onFinalize(Context ctx) throws Exception {
        // With no record written, the table has no property columns.
        if (tableWriter == null) {
            // With empty names, writeMetaNHeader adds only the molecule column when writeMol is
            // set, otherwise none, and pEncoders is never read.
            pNames = new String[0];
            writeMetaNHeader();
        }
        // Write end-of-table
        tableWriter.writeEndOfTable();

        // writeEndOfTable must follow the last row and come before the writer and stream are
        // closed.
        writer.flush();
        writer.close();

        outputStream.close();

        if (this.executor != null) {
            try {
                this.lFuture.get();
            } finally {
                this.executor.shutdown();
            }
        }
    }

    // writes the column metadata and creates the table writer
    private void writeMetaNHeader() throws IOException {
        // pNames must be set, possibly empty, before this call; pEncoders must hold an encoder for
        // each name.
        if (pNames == null) {
            throw new IllegalStateException("BUG: Not ready to write header!!");
        }

        // Get number of columns
        int numColumns = pNames.length;

        // The molecule column is added first, which is why both writeRecord methods add the
        // structure before any property value.
        if (this.writeMol) {
            ColumnMetadata metadata = new ColumnMetadata("Structure <MOLFILE>", this.molEncoder.getDataTypeBinary());
            // A content type equal to this literal counts as none, so no ContentType property is
            // attached.
            if (!this.molEncoder.getContentType().equals("\\?")) {
                metadata.addProperty("ContentType", this.molEncoder.getContentType());
            }
            tableMetadataBuilder.addColumn(metadata);
        }

        for (int i = 0; i < numColumns; i++) {
            // Add each column's name and data type to tableMetadataBuilder
            ColumnMetadata metadata = new ColumnMetadata(TibcoFromPilotEncoder.safeString(pNames[i]), pEncoders[i].getDataTypeBinary());
            if (!pEncoders[i].getContentType().equals("\\?")) {
                metadata.addProperty("ContentType", pEncoders[i].getContentType());
            }
            tableMetadataBuilder.addColumn(metadata);
        }


        // Built after all columns are added, so the metadata holds the molecule column plus one
        // column per name.
        tableMetadata = tableMetadataBuilder.build();

        // Write the table metadata
        tableMetadata.write(writer);

        // To write actual data values in the table, we need to first create a TableWriter
        // using the BinaryWriter that we previously created to write the file header
        // and the table metadata (TableMetadata object)
        tableWriter = new TableWriter(writer, tableMetadata);

    }

    /**
     * Returns null when the record was buffered, or the error text in skip mode; error mode
     * throws, and null mode lets unsupported values pass to the guesser and the buffer unchanged.
     */
    private String populateBuffer(DataRecord data) {
        PropertyCollection c = data.getProperties();

        Object molStructure = null;
        if (this.writeMol) {
            molStructure = this.molEncoder.encodeBinary(Molecule.findMolecule(data));
        }

        // LinkedHashMap keeps the record's property order.
        Map<String, Value> newRecord = new LinkedHashMap();

        for (int i = 0; i < c.getSize(); i++) {
            Property p = c.getByIndex(i);

            if (!TibcoFromPilotEncoder.isTypeSupported(p.getValue().getType())) {
                if (this.errorOnIllegalType) {
                    throw new PilotException(illegalPTypeError(p.getName(), p.getValue().getType()));
                } else if (this.skipOnIllegalType) {
                    return illegalPTypeError(p.getName(), p.getValue().getType());
                }
            }
            // The guesser sees every value of every buffered record, which is what majority or
            // other decisions are based on.
            this.guesser.add(p.getName(), c.getByIndex(i).getValue());
            newRecord.put(p.getName(), c.getByIndex(i).getValue());
        }
        guessRecordsBuffer.add(new BufferedRecord(molStructure, newRecord));
        return null;
    }

    /**
     * The same text serves as the exception message and as the ErrorText property of skipped
     * records.
     */
    private String illegalPTypeError(String propertyName, Value.Type t) {
        return ""
                + "Pipeline Pilot type " + t + " (for property '" + propertyName + "') "
                + " is not supported by Tibco Spotfire";
    }

    /**
     * Decides the encoders from all buffered values, writes the metadata, then writes the buffered
     * rows in the order they arrived.
     */
    private void writeBuffer() throws IOException {
        // write col metas and header

        Map<String, TibcoFromPilotEncoder> sbdfDataTypes = this.guesser.decide(this.guessByMajority);

        int i = 0;
        pNames = new String[sbdfDataTypes.size()];
        pEncoders = new TibcoFromPilotEncoder[sbdfDataTypes.size()];

        // Column order follows the iteration order of the map returned by decide; a custom type
        // from the parameters overrides the guessed encoder.
        for (String key : sbdfDataTypes.keySet()) {
            String customType = this.customTypes.get(key);
            String customMime = this.customMimeTypes.get(key);
            DateFormat customFormat = this.customDatesFormat.get(key);
            // Post-increment: the first key goes to pNames[0], i becomes 1, and its encoder is
            // stored at pEncoders[i - 1], index 0.
            pNames[i++] = key;

            if (customType != null) {
                pEncoders[i - 1] = (customMime != null
                        ? TibcoFromPilotEncoder.forName(customType, customMime, customFormat)
                        : TibcoFromPilotEncoder.forName(customType, customFormat));
            } else {
                pEncoders[i - 1] = sbdfDataTypes.get(key);
            }
        }

        writeMetaNHeader();

        // write records from buffer

        for (BufferedRecord record : guessRecordsBuffer) {
            writeRecord(record.molStructure, record.properties);
        }

    }

    /**
     * Adds one row's values in metadata column order: the structure if writeMol, then one value
     * per name in pNames.
     */
    private void writeRecord(Object molStructure, PropertyCollection pcol) throws IOException {

        if (this.writeMol) {
            if (molStructure == null) {
                tableWriter.addValue(ValueType.STRING.getInvalidValue());
            } else {
                tableWriter.addValue(molStructure);
            }
        }

        Object encodedValue;

        for (int k = 0; k < pNames.length; k++) {
            Property p = pcol.findByName(pNames[k]);

            if (p == null) {
                // A property missing from this record is written as the string type's invalid
                // value, so the row still has one value per column.
                encodedValue = ValueType.STRING.getInvalidValue();
            } else {
                encodedValue = pEncoders[k].encodeBinary(p.getValue());
            }

            tableWriter.addValue(encodedValue);
        }

    }

    /**
     * Same as the other writeRecord, but values come from a buffered map; a name missing from the
     * map gives an invalid cell.
     */
    private void writeRecord(Object molStructure, Map<String, Value> properties) throws IOException {

        if (this.writeMol) {
            if (molStructure == null) {
                tableWriter.addValue(ValueType.STRING.getInvalidValue());
            } else {
                tableWriter.addValue(molStructure);
            }
        }

        Object encodedValue;

        for (int k = 0; k < pNames.length; k++) {
            Value v = properties.get(pNames[k]);

            if (v == null) {
                encodedValue = ValueType.STRING.getInvalidValue();
            } else {
                encodedValue = pEncoders[k].encodeBinary(v);
            }

            tableWriter.addValue(encodedValue);
        }

    }

    /**
     * Holds one buffered row until writeBuffer runs: the encoded structure, possibly null, and the
     * property values by name in record order.
     */
    private class BufferedRecord {

        protected final Object molStructure;
        protected final Map<String, Value> properties;

        public BufferedRecord(Object molStructure, Map<String, Value> properties) {
            this.molStructure = molStructure;
            this.properties = properties;
        }

    }

}
