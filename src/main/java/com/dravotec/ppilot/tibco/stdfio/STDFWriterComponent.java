/*
 * Streams incoming pipeline records into a Spotfire text data file made of four metadata lines,
 * three header lines (content type, column name and data type for each column) and one
 * semicolon-separated line per record. onInitialize opens the output writer and reads every
 * option. onProcess then fixes the columns, either from the first record's own property types or,
 * when guessing, from a buffer of records fed to a TypeGuesser, and writes the header once before
 * any data line. The parallel arrays pNames and pEncoders hold that column layout, and both
 * writeRecord overloads follow it. onFinalize flushes and closes the writer.
 */
package com.dravotec.ppilot.tibco.stdfio;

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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes into TIBCO STDF format the items coming on the input. Can guess the output types from a buffer of records.
 * Options to configure how the guessing is done.
 * 
 */
public class STDFWriterComponent implements Component {

	/**
	 * Optional parameter. When it is absent, the custom guesser is used without date guessing.
	 */
	private static final String P_DYNAMIC_TYPING = "Dynamic primitive types";

	private BufferedWriter writer;
	/**
	 * Counts records that were buffered or written, but not those sent to the fail port; it is
	 * compared against maxLines.
	 */
	private long processed = 0L;
	/**
	 * Set to true only at the end of onInitialize and cleared once the header is written. While
	 * true, each record is either buffered or used to set up the columns.
	 */
	private boolean outputNotStartedYet = false;

	/**
	 * Index i of pNames and pEncoders describes the same column. Both stay null until the columns
	 * are decided, either from the first record or in writeBuffer.
	 */
	private String[] pNames;
	private TibcoFromPilotEncoder[] pEncoders;
	/**
	 * Only created when guessing. It keeps records until the header can be written in front of
	 * them.
	 */
	private List<BufferedRecord> guessRecordsBuffer;
	private TypeGuesser guesser;

	private MoleculeEncoder molEncoder;

	private String filePath;
	/**
	 * onInitialize sets this to 100, or to the Maximum parameter when that is defined. A value of
	 * zero or below disables the limit, because onProcess checks maxLines > 0.
	 */
	private int maxLines = -1;
	private boolean guessTypes = false;
	private boolean guessByMajority;
	private int guessBufferSize;
	private boolean writeMol;
	private String outputMolFormat;

	private final boolean debug = false;
	/**
	 * Exactly one of these three flags is true. Error is the default, and any unrecognised option
	 * value keeps it.
	 */
	private boolean errorOnIllegalType = true;
	private boolean skipOnIllegalType = false;
	private boolean nullOnIllegalType = false;

	/**
	 * Both maps are keyed by property name and filled from the numbered custom-type parameter
	 * groups.
	 */
	private HashMap<String, String> customMimeTypes;
	private HashMap<String, String> customTypes;

	@Override
	public Component.State onInitialize(final Context context) throws Exception {
		final PropertyCollection componentParameters = context.getComponentParameters();

		// A value starting with "Skip" selects skipping, and "Write null value" in any case
		// selects nulls.
		if (componentParameters.isDefined("On Unsupported Type")) {
			String unsupportedTypeOption = componentParameters.getByName("On Unsupported Type").getValue().getString();
			if (unsupportedTypeOption.startsWith("Skip")) {
				errorOnIllegalType = false;
				skipOnIllegalType = true;
				nullOnIllegalType = false;
			} else if (unsupportedTypeOption.equalsIgnoreCase("Write null value")) {
				errorOnIllegalType = false;
				skipOnIllegalType = false;
				nullOnIllegalType = true;
			}
		}

		filePath = componentParameters.getByName("Output file").getValue().getString();

		if ((filePath != null) && !filePath.isEmpty()) {
			Context.debugMessage("Output file: " + filePath);

			final File f = new File(filePath);
			// The absolute path has a parent even for a bare file name.
			final File parentF = f.getAbsoluteFile().getParentFile();

			// mkdirs also returns false when the directory already exists, so a false result only
			// produces a debug message.
			final boolean createdDir = parentF.mkdirs();
			if (!createdDir) {
				Context.debugMessage("Parent file not created");
			}

			Context.debugMessage("Output dir: " + parentF);

			if (!f.exists()) {
				final boolean createdFile = f.createNewFile();
				if (!createdFile) {
					throw new PilotException("Output file could not be created!");
				}
			}

			// Defaults to UTF-8. A CharacterEncoding name that Charset rejects becomes a
			// PilotException.
			Charset cs = Charset.forName("UTF-8");
			if (componentParameters.findByName("CharacterEncoding") != null) {
				final String csName = componentParameters.findByName("CharacterEncoding").getValue().getString();
				try {
					cs = Charset.forName(csName);
				} catch (final Exception e) {
					throw new PilotException("Unsupported character encoding: " + csName, e);
				}
			}

			Context.debugMessage("Charset: " + cs);

			// FileOutputStream without the append flag truncates an existing file, so earlier
			// content is replaced.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), cs));
		} else {
			throw new PilotException("Output file must be defined!");
		}

		/* READ PARAMETERS: */

		maxLines = 100;
		// The default of 100 is kept unless Maximum is defined.
		if (componentParameters.isDefined("Maximum")) {
			maxLines = componentParameters.findByName("Maximum").getValue().getInteger();
		}

		guessTypes = componentParameters.findByName("Guess types").getValue().getBoolean();

		guessByMajority = false;
		customMimeTypes = new HashMap<String, String>();
		customTypes = new HashMap<String, String>();

		/* Find "custom" types, if any. */
		int iPar = 1;
		// Reads groups 1, 2, 3 and so on until a group has no Property Name parameter; iPar is
		// incremented first so that continue moves on. For example, with groups 1 and 2 defined,
		// the lookup for group 3 returns null and the loop ends. A group with an empty name is
		// ignored, and a blank type or MIME value leaves that map without an entry.
		while (true) {
			final Property pName = componentParameters.findByName("Custom Property Type " + iPar + " Property Name");
			final Property pType = componentParameters.findByName("Custom Property Type " + iPar + " Property Type");
			final Property pMimeType = componentParameters.findByName("Custom Property Type " + iPar + " MIME Type");
			if (pName == null) {
				break;
			} else {
				iPar++;
			}

			final String n = pName.getValue().getString().trim();
			final String t = pType.getValue().getString().trim();
			final String m = pMimeType.getValue().getString().trim();

			if (n.isEmpty()) {
				continue;
			}
			if ((t != null) && !t.isEmpty()) {
				customTypes.put(n, t);
			}

			if ((m != null) && !m.isEmpty()) {
				customMimeTypes.put(n, m);
			}
		}

		Context.debugMessage(customMimeTypes.toString());
		Context.debugMessage(customTypes.toString());

		if (guessTypes) {
			// The Method value is matched by its lowercase prefix "majority"; any other value
			// keeps the other method.
			if (componentParameters.findByName("Method").getValue().getString().toLowerCase().startsWith("majority")) {
				guessByMajority = true;
			}
			guessBufferSize = componentParameters.findByName("Buffer size").getValue().getInteger();
			guessRecordsBuffer = new ArrayList<BufferedRecord>(guessBufferSize);

			// true selects CustomTypeGuesser, optionally with dates, and false selects
			// SimpleTypeGuesser.
			if (componentParameters.findByName(P_DYNAMIC_TYPING) != null) {
				final boolean dynamicPrimitives = componentParameters.findByName(P_DYNAMIC_TYPING).getValue().getBoolean();

				if (dynamicPrimitives) {
					boolean guessDatesToo = false;
					if ((componentParameters.findByName("Dates too") != null)) {
						guessDatesToo = componentParameters.findByName("Dates too").getValue().getBoolean();
					}

					guesser = new CustomTypeGuesser(guessDatesToo);
				} else {
					guesser = new SimpleTypeGuesser();
				}
			} else { // No dynamic typing parameter: custom guesser without dates
				guesser = new CustomTypeGuesser(false);
			}
		}

		writeMol = componentParameters.findByName("Write molecules").getValue().getBoolean();
		if (writeMol) {
			outputMolFormat = componentParameters.findByName("Format").getValue().getString();
			// The Format option name selects the molecule format for the extra leading column.
			molEncoder = new MoleculeEncoder(MoleculeEncoder.TibcoMolFormat.forOptionName(outputMolFormat));
		}

		outputNotStartedYet = true;
		return Component.State.ReadyForInputThenNewData;
	}

	@Override
	public Component.State onProcess(final Context context, final DataRecord inputRecord) throws Exception {
		// End of input. If fewer records arrived than the buffer size, the header and the partial
		// buffer are written here. Without guessing and with no record seen, nothing is written.
		if (inputRecord.isNewData()) {
			if (outputNotStartedYet) {
				/* If we are guessing the types, we need to process this last part: */
				if (guessTypes) {
					writeBuffer();
				}
			}
			inputRecord.routeTo(DataRecord.Route.NoPort);
			return Component.State.DoneProcessingData;
		}

		if (maxLines > 0) {
			// With a positive limit, records past maxLines are dropped; processed counts the
			// buffered and the written records alike.
			if (processed == maxLines) {
				inputRecord.routeTo(DataRecord.Route.NoPort);
				return Component.State.ReadyForNewData;
			}
		}

		if (outputNotStartedYet) {
			if (guessTypes) {
				// null means the record was buffered. Otherwise the returned text goes on the
				// record, which is routed to the fail port and not counted.
				final String buff = populateBuffer(inputRecord);
				if (buff == null) {
					// The buffer is written once it holds guessBufferSize records; with a size of
					// 0 the first record already triggers writing.
					if (processed + 1 >= guessBufferSize) {
						// Example with a buffer size of 3: the records arriving at processed 0 and
						// 1 are only buffered. The third one gives 2+1 >= 3, so all three, itself
						// included, are written here, and it is not written again below.
						writeBuffer();
						outputNotStartedYet = false;
					}
					processed++;
				} else {
					inputRecord.getProperties().define("ErrorText", buff);
					inputRecord.routeTo(DataRecord.Route.FailPort);
				}
				return Component.State.ReadyForInputThenNewData;
			} else {
				/* First record only -> need to write the header */
				PropertyCollection prop = inputRecord.getProperties();
				// Columns come from the first record's properties in index order. Later records'
				// extra properties are dropped, and any column a later record lacks is written as
				// the null marker.
				pNames = new String[prop.getSize()];
				pEncoders = new TibcoFromPilotEncoder[prop.getSize()];

				for (int i = 0; i < pNames.length; i++) {
					Property p = prop.getByIndex(i);
					Value pv = p.getValue();
					Value.Type pt = p.getValue().getType();

					pNames[i] = p.getName();
					String customT = customTypes.get(pNames[i]);
					String customM = customMimeTypes.get(pNames[i]);

					/* Get the custom spotfire type, if the user defined one: */
					if (customT != null) {
						if (customM != null) {
							pEncoders[i] = TibcoFromPilotEncoder.forName(customT, customM);
						} else {
							pEncoders[i] = TibcoFromPilotEncoder.forName(customT);
						}
						/* Otherwise just look at the pilot type of the property: */
					} else {
						// A MIME type given without a custom type adjusts the encoder chosen from
						// the value itself.
						if (customM != null) {
							pEncoders[i] = TibcoFromPilotEncoder.forValue(pv, customM);
						} else {
							pEncoders[i] = TibcoFromPilotEncoder.forValue(pv);
						}
					}

					// Skipping returns before the header is written, so the next record is treated
					// as the first again and rebuilds both arrays. In null mode an
					// UnknownTypeEncoder fills the column.
					if (pEncoders[i] == null) {
						if (errorOnIllegalType) {
							throw new PilotException(illegalPTypeError(p.getName(), pt));
						} else if (skipOnIllegalType) {
							inputRecord.getProperties().define("ErrorText", illegalPTypeError(p.getName(), pt));
							inputRecord.routeTo(DataRecord.Route.FailPort);
							return Component.State.ReadyForInputThenNewData;
						} else {
							pEncoders[i] = new UnknownTypeEncoder();
						}
					}
				}

				writeMetaNHeader();
				outputNotStartedYet = false;
			}
		}

		final PropertyCollection inputProps = inputRecord.getProperties();

		String molStructure = null;
		if (writeMol) {
			molStructure = molEncoder.encode(Molecule.findMolecule(inputRecord));
		}

		/* Write the record: */
		writeRecord(molStructure, inputProps);
		// Reached for the first record after the non-guessing setup and for every record after the
		// header.
		processed++;

		return Component.State.ReadyForInputThenNewData;
	}

	@Override
	public void onFinalize(final Context context) throws Exception {
		// Data written after the buffer stays inside the BufferedWriter until this flush.
		writer.flush();
		writer.close();
	}

	/**
	 * Writes the metadata and header lines.
	 * 
	 * @throws IOException
	 */
	private void writeMetaNHeader() throws IOException {
		// writeMetaNHeader needs the column layout, so one of the two setup paths must run before
		// it.
		if (pNames == null) {
			throw new IllegalStateException("BUG: Not ready to write header!!");
		}

		final int propCount = pNames.length;
		final StringBuilder metadata = new StringBuilder();
		final StringBuilder header = new StringBuilder();

		/* Metadata */
		metadata.append("\\! filetype=Spotfire.DataFormat.Text; version=2.0;").append("\r\n");
		// Lines end with CRLF, and every header cell is followed by ";", the last one included.
		// When molecules are written, their column comes first under the fixed name "Structure
		// <MOLFILE>".
		metadata.append("\\! property=ContentType; category=Column; type=String;").append("\r\n");
		metadata.append("\\! property=Name; category=Column; type=String;").append("\r\n");
		metadata.append("\\! property=DataType; category=Column; type=String;").append("\r\n");

		/* Content type: */
		if (writeMol) {
			header.append(molEncoder.getContentType()).append(";");
		}

		for (int i = 0; i < propCount; i++) {
			header.append(pEncoders[i].getContentType());
			header.append(";");
		}
		header.append("\r\n");

		/* Names: */
		if (writeMol) {
			header.append("Structure <MOLFILE>;");
		}

		for (int i = 0; i < propCount; i++) {
			// Names pass through safeString before being written.
			header.append(TibcoFromPilotEncoder.safeString(pNames[i]));
			header.append(";");
		}
		header.append("\r\n");

		/* Data types: */
		if (writeMol) {
			header.append(molEncoder.getDataType()).append(";");
		}

		for (int i = 0; i < propCount; i++) {
			header.append(pEncoders[i].getDataType());
			header.append(";");
		}
		header.append("\r\n");

		// The metadata must come before the three header lines.
		writer.write(metadata.toString());
		writer.write(header.toString());
	}

	/**
	 * Buffers the record and feeds its properties to the type guesser.
	 * 
	 * 
	 * @return error message if there is one
	 */
	private String populateBuffer(final DataRecord inputRecord) {
		final PropertyCollection inputProps = inputRecord.getProperties();

		/* Encode the molecule structure first: */
		String molStructure = null;
		if (writeMol) {
			// The molecule is encoded now, because the buffer keeps only the encoded string.
			molStructure = molEncoder.encode(Molecule.findMolecule(inputRecord));
		}

		/* Process a bit the other properties: */
		final Map<String, Value> properties = new LinkedHashMap<String, Value>();

		for (int i = 0; i < inputProps.getSize(); i++) {
			Property p = inputProps.getByIndex(i);
			// Error mode throws, and skip mode returns the message before the record is added to
			// the buffer. In null mode the value still reaches the guesser and the buffer.
			if (!TibcoFromPilotEncoder.isTypeSupported(p.getValue().getType())) {
				if (errorOnIllegalType) {
					throw new PilotException(illegalPTypeError(p.getName(), p.getValue().getType()));
				} else if (skipOnIllegalType) {
					return illegalPTypeError(p.getName(), p.getValue().getType());
				}
			}

			guesser.add(p.getName(), inputProps.getByIndex(i).getValue());

			properties.put(p.getName(), inputProps.getByIndex(i).getValue());
		}

		/* Buffer the record: */
		guessRecordsBuffer.add(new BufferedRecord(molStructure, properties));

		return null;
	}

	/**
	 * Builds the error message for a property whose type is not supported.
	 */
	private String illegalPTypeError(final String propName, final Value.Type pt) {
		return "Pipeline Pilot type " + pt + " (for property '" + propName + "') " + " is not supported by Tibco Spotfire";
	}

	/**
	 * Decides the column types from the guesser, then writes the header and the buffered records.
	 */
	private void writeBuffer() throws IOException {
		/* Finish the guess work and find out the types: */
		Map<String, TibcoFromPilotEncoder> decided = guesser.decide(guessByMajority);

		pNames = new String[decided.size()];
		pEncoders = new TibcoFromPilotEncoder[decided.size()];

		int index = 0;
		for (String key : decided.keySet()) {

			String customT = customTypes.get(key);
			String customM = customMimeTypes.get(key);

			// index is advanced here, so the encoder slot for this key is index - 1.
			pNames[index++] = key;
			/* Get the custom spotfire type, if the user defined one: */
			if (customT != null) {
				if (customM != null) {
					pEncoders[index - 1] = TibcoFromPilotEncoder.forName(customT, customM);
				} else {
					pEncoders[index - 1] = TibcoFromPilotEncoder.forName(customT);
				}
				/* Otherwise use the guessed type: */
			} else {
				// In this path a custom MIME type is applied only together with a custom type.
				pEncoders[index - 1] = decided.get(key);
			}
		}

		/* Write the metadata and header: */
		writeMetaNHeader();

		/* Flush the buffer, i.e. write the data: */
		for (BufferedRecord br : guessRecordsBuffer) {
			// Buffered records use the Map overload; a column a record lacks becomes the null
			// marker.
			writeRecord(br.molStructure, br.properties);
		}

		// Flushing puts the header and buffered lines into the file before streaming continues.
		writer.flush();
	}

	/**
	 * Writes one data line; missing properties are written as null values.
	 */
	private void writeRecord(final String molStructure, final PropertyCollection properties) throws IOException {
		/* The molecule: */
		String encoded;
		if (writeMol) {
			// The token "\?" marks a missing value; every cell, including the last, is followed by
			// ";".
			if (molStructure == null) {
				encoded = "\\?";
			} else {
				encoded = molStructure;
			}
			writer.write(encoded);
			writer.write(";");
		}

		/* Simple properties: */
		for (int i = 0; i < pNames.length; i++) {
			// Lookup is by column name, so properties outside pNames are ignored.
			Property prop = properties.findByName(pNames[i]);
			if (prop == null) {
				encoded = "\\?";
			} else {
				encoded = pEncoders[i].encode(prop.getValue());
			}
			writer.write(encoded);
			writer.write(";");
		}

		writer.write("\r\n");
	}

	/**
	 * Same line layout as the PropertyCollection overload, used for records taken from the guess
	 * buffer.
	 */
	private void writeRecord(final String molStructure, final Map<String, Value> properties) throws IOException {
		/* The molecule: */
		String encoded;
		if (writeMol) {
			if (molStructure == null) {
				encoded = "\\?";
			} else {
				encoded = molStructure;
			}
			writer.write(encoded);
			writer.write(";");
		}

		/* Simple properties: */
		for (int i = 0; i < pNames.length; i++) {
			// null here means this record had no property with the column's name.
			Value prop = properties.get(pNames[i]);
			if (prop == null) {
				encoded = "\\?";
			} else {
				encoded = pEncoders[i].encode(prop);
			}
			writer.write(encoded);
			writer.write(";");
		}

		writer.write("\r\n");
	}

	/**
	 * An entry of the buffer.
	 * 
	 */
	private class BufferedRecord {
		/**
		 * Already encoded when buffered, and may be null, which is written as the null marker.
		 */
		protected final String molStructure;
		/**
		 * Maps property names to values in input order.
		 */
		protected final Map<String, Value> properties;

		public BufferedRecord(final String molStructure, final Map<String, Value> properties) {
			this.molStructure = molStructure;
			this.properties = properties;
		}
	}
}
