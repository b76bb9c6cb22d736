/*
 * Reads rows from one or more SBDF tables, given as a comma-separated list of URLs or paths, and
 * emits each row as a data record whose properties hold the row's column values. onInitialize
 * resolves the sources, parses the options and builds one tag per source. onProcess opens the
 * current source through initFile, pulls one row with readLine, and moves to the next source when
 * a table runs out. initFile rebuilds the shared column arrays (names, types, content types, keep
 * flags, decoders) for whichever source cur points at, so every read after a switch uses that
 * file's layout.
 */
package com.dravotec.ppilot.tibco.sbdfio;

import com.dravotec.pp.tibco.base64.Base64;
import com.dravotec.pp.tibco.stdfio.decode.Blob2BytesDecoder;
import com.dravotec.pp.tibco.stdfio.decode.Blob2StringDecoder;
import com.dravotec.pp.tibco.stdfio.decode.BooleanDecoder;
import com.dravotec.pp.tibco.stdfio.decode.DoubleDecoder;
import com.dravotec.pp.tibco.stdfio.decode.IntegerDecoder;
import com.dravotec.pp.tibco.stdfio.decode.StringDecoder;
import com.dravotec.pp.tibco.stdfio.decode.TibcoDecoder;
import com.dravotec.pp.tibco.stdfio.decode.UnknownTypeDecoder;
import com.scitegic.internals.util.PilotUtils;
import com.scitegic.pilot.Component;
import com.scitegic.pilot.Context;
import com.scitegic.pilot.DataRecord;
import com.scitegic.pilot.Node;
import com.scitegic.pilot.PilotException;
import com.scitegic.pilot.PropertyCollection;
import com.spotfire.sbdf.BinaryReader;
import com.spotfire.sbdf.ColumnMetadata;
import com.spotfire.sbdf.FileHeader;
import com.spotfire.sbdf.MetadataProperty;
import com.spotfire.sbdf.TableMetadata;
import com.spotfire.sbdf.TableReader;
import com.spotfire.sbdf.ValueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SBDFReaderComponent implements Component {

	/**
	 * Set in onInitialize and cleared once the first onProcess call has opened source 0; later
	 * sources are opened only when the previous table runs out.
	 */
	private boolean firstPass;
	private String[] sourceURL;
	private BinaryReader[] reader;
	private TableReader[] tableReader;
	private TibcoDecoder[] decoders;
	private String[] mimes;
	private String[] names;
	private ValueType[] types;
	private boolean throwIfInvalid;
	private ColumnMetadata[] columns;

	private Base64 b64;

	/**
	 * Row limit from the "Maximum" parameter; zero or negative (default -1) means unlimited,
	 * because onProcess tests maximum > 0.
	 */
	private int maximum;
	private int columnIndex;
	/**
	 * Counts rows emitted across all sources together, not per file.
	 */
	private int rowIndex;
	/**
	 * Index into sourceURL, reader, tableReader and tags; it only ever moves forward.
	 */
	private int cur;

	/**
	 * Lower-cased column names from "Keep Properties"; while empty, keepProperty stays null and
	 * every column is defined.
	 */
	Set<String> keepProperties = new HashSet<String>();
	/**
	 * True when the list starts with '-', which turns it into an exclusion list.
	 */
	private boolean skipProperties;
	/**
	 * Per-column flags for the current file, parallel to names.
	 */
	private boolean[] keepProperty = null;

	private Boolean trimWhiteSpace;

	private final NumberFormat[] formats = {
			NumberFormat.getInstance(Locale.ENGLISH),
			NumberFormat.getInstance(Locale.FRANCE),
			NumberFormat.getInstance(Locale.UK),
			NumberFormat.getInstance(Locale.US) };

	/**
	 * One tag per source, or null when SourceTag is "None" or unrecognised; onProcess defines it
	 * as the "SourceTag" property.
	 */
	private Object[] tags;

	public Component.State onInitialize(Context context) throws Exception {

		PropertyCollection params = context.getComponentParameters();
		String source = PilotUtils.getString(params, "Source", "");
		List<String> tmpSource = new ArrayList<String>();
		rowIndex = 0;
		b64 = new Base64();

		// Entries are trimmed and blanks dropped, so "a.sbdf, ,b.sbdf" yields two sources.
		sourceURL = source.split(",");
		for (int i = 0; i < sourceURL.length; i++) {
			sourceURL[i] = sourceURL[i].trim();
			if (!sourceURL[i].isEmpty()) {
				// If nothing is located, the raw entry is kept and may still open as a URL; if the
				// located path equals the entry, constructAbsolutePath is tried, falling back to
				// the raw entry on null; otherwise the located path is used.
				String tst = context.locateAbsolutePath(sourceURL[i]);
				if (tst == null) {
					tmpSource.add(sourceURL[i]);
				} else {
					if (tst.equals(sourceURL[i])) {
						String path = context.constructAbsolutePath(tst);
						if (path == null) {
							tmpSource.add(sourceURL[i]);
						} else {
							tmpSource.add(path);
						}
					} else {
						tmpSource.add(tst);
					}
				}
			}
		}
		// Failing here stops the component before any record is processed.
		if (tmpSource.isEmpty()) {
			throw new PilotException("No valid input file provided");
		}
		sourceURL = tmpSource.toArray(new String[] {});
		// Slots are allocated per source but filled by initFile only as cur reaches each one.
		reader = new BinaryReader[sourceURL.length];
		tableReader = new TableReader[sourceURL.length];
		maximum = PilotUtils.getInteger(params, "Maximum", -1);
		firstPass = true;
		trimWhiteSpace = PilotUtils.getBoolean(params, "TrimWhitespace", false);

		// For example "-Id, Name" excludes columns id and name, matched case-insensitively, while
		// "Id,Name" keeps only those two.
		String inclExcl = PilotUtils.getString(params, "Keep Properties", "")
				.trim();
		if (!inclExcl.isEmpty()) {
			skipProperties = false;
			if (inclExcl.startsWith("-")) {
				skipProperties = true;
				inclExcl = inclExcl.substring(1);
			}
			String[] keep = inclExcl.split(",");
			for (int i = 0; i < keep.length; i++) {
				if (!keep[i].trim().isEmpty()) {
					keepProperties.add(keep[i].trim().toLowerCase());
				}
			}
		}
		
		String typeTag = PilotUtils.getString(params, "SourceTag", "None");
		if (typeTag.equalsIgnoreCase("Filename")) {
			tags = new Object[sourceURL.length];
			for (int i = 0; i < sourceURL.length; i++) {
				tags[i] = new File(sourceURL[i]).getName();
				// The extension is cut only when the last dot sits past index 1, so "data.sbdf"
				// becomes "data" while "a.b" and ".hidden" stay whole.
				if (tags[i].toString().lastIndexOf('.') > 1) {
					tags[i] = tags[i].toString().substring(0,
							tags[i].toString().lastIndexOf('.'));
				}
			}
		} else if (typeTag.equalsIgnoreCase("FilenameAndExtension")) {
			tags = new Object[sourceURL.length];
			for (int i = 0; i < sourceURL.length; i++) {
				tags[i] = new File(sourceURL[i]).getName();
			}
		} else if (typeTag.equalsIgnoreCase("FullFilename")) {
			tags = new Object[sourceURL.length];
			for (int i = 0; i < sourceURL.length; i++) {
				tags[i] = new File(sourceURL[i]).getAbsolutePath();
			}
		} else if (typeTag.equalsIgnoreCase("Number")) {
			tags = new Object[sourceURL.length];
			for (int i = 0; i < sourceURL.length; i++) {
				// Number tags start at 1 so the first source is tagged 1, not 0.
				tags[i] = i + 1;
			}
		} else if (typeTag.equalsIgnoreCase("Letter")) {
			tags = new Object[sourceURL.length];
			for (int i = 0; i < sourceURL.length; i++) {
				// Letters come from adding the index to the character code: index 0 gives "A",
				// index 2 gives "C".
				tags[i] = "" + (char) ('A' + i);
			}
		}

		// Passed to every decoder that initFile builds.
		throwIfInvalid = PilotUtils.getBoolean(params, "ThrowIfInvalid", false);
		cur = 0;
		for (int k = 0; k < sourceURL.length; k++) {
			Context.debugMessage("Source SBDF: " + sourceURL[k]);
		}

		return Component.State.ReadyForNewData;
	}

	public Component.State onProcess(Context context, DataRecord record)
			throws Exception {

		Object[] values = null;

		if (firstPass) {
			initFile();
			firstPass = false;
		}

		// The limit is checked before reading, so with maximum 3 the fourth call routes its record
		// to no port and ends processing without consuming a row.
		if ((maximum > 0) && (rowIndex >= maximum)) {
			record.routeTo(DataRecord.Route.NoPort);
			return Component.State.DoneProcessingData;
		}

		// When readLine returns null the current reader is closed and the next source opened; the
		// inner loop keeps skipping sources that yield no row, such as a table with zero columns,
		// and ends processing once cur passes the last source.
		do {
			values = new Object[tableReader[cur].getColumnCount()];
			values = readLine(tableReader[cur], values);

			if (values == null) {
				while (true) {
					reader[cur].close();
					cur++;
					if (cur >= sourceURL.length) {
						record.routeTo(DataRecord.Route.NoPort);
						return Component.State.DoneProcessingData;
					}
					initFile();
					values = readLine(tableReader[cur],
							new Object[tableReader[cur].getColumnCount()]);
					if (values != null) {
						break;
					}
				}
			}
		} while (values == null);

		columnIndex = 0;
		// Each emitted row gets a fresh empty root node before its properties are filled.
		record.setRoot(Node.createNode());
		PropertyCollection props = record.getProperties();

		// define source tag
		if (tags != null) {
			// cur already points at the source that supplied this row, since it was advanced
			// before the successful read.
			props.define("SourceTag", tags[cur]);
		}

		// define other properties
		if (keepProperty != null) {
			for (int i = 0; i < names.length; i++) {
				if (keepProperty[i]) {

					// Cells that readLine turned into null, because they held the type's invalid
					// value, are defined as empty strings.
					if (values[i] == null) {
						props.define(names[i], "");
					} else {
						// Binary columns are routed by content type: image types stay as bytes,
						// chemical types are decoded as UTF-8 text, and others become the Base64
						// text of the bytes, as the STDF reader gives.
						if (types[i] == ValueType.BINARY) {
							if (this.mimes[i].toLowerCase().contains("image")) {
								props.define(names[i], (byte[]) values[i]);
							} else {
								if (this.mimes[i].toLowerCase().contains(
										"chemical")) {
									props.define(names[i], new String(
											(byte[]) values[i], "UTF-8"));
								} else {
									props.define(names[i], b64.encodeAsString((byte[]) values[i]));
								}
							}
						} else {
							// Time and timespan values are cast to Date and stored as a Calendar
							// in the default time zone.
							if (types[i] == ValueType.TIME
									|| types[i] == ValueType.TIMESPAN) {
								Calendar cal = Calendar.getInstance();
								cal.setTime((Date) values[i]);
								props.define(names[i], cal);
							} else {
								if (types[i] == ValueType.DATE
										|| types[i] == ValueType.DATETIME) {
									Calendar cal = Calendar.getInstance();
									cal.setTime((Date) values[i]);
									props.define(names[i], cal);
								} else {
									// Only columns that are neither binary nor time-related reach
									// their decoder, which receives the value as text and defines
									// the property itself.
									decoders[i].decode(values[i].toString(),
											names[i], props);
								}
							}
						}
					}
				}


			}
		} else {
			// Without a keep list, every column is defined using the same conversions as the
			// branch above.
			for (int i = 0; i < names.length; i++) {

				if (values[i] == null) {
					props.define(names[i], "");
				} else {
					if (types[i] == ValueType.BINARY) {
						if (this.mimes[i].toLowerCase().contains("image")) {
							props.define(names[i], (byte[]) values[i]);
						} else {
							if (this.mimes[i].toLowerCase().contains("chemical")) {
								props.define(names[i], new String( (byte[])values[i],"UTF-8"));
							} else {
								props.define(names[i], b64.encodeAsString((byte[]) values[i]));
							}
						}
					} else {
						if (types[i] == ValueType.TIME
								|| types[i] == ValueType.TIMESPAN) {
							Calendar cal = Calendar.getInstance();
							cal.setTime((Date) values[i]);
							props.define(names[i], cal);
						} else {
							if (types[i] == ValueType.DATE
									|| types[i] == ValueType.DATETIME) {
								Calendar cal = Calendar.getInstance();
								cal.setTime((Date) values[i]);
								props.define(names[i], cal);
							} else {
								decoders[i].decode(values[i].toString(),
										names[i], props);
							}
						}
					}
				}
			}
		}

		record.routeTo(DataRecord.Route.PassPort);
		// Only rows routed to the pass port count towards the maximum.
		rowIndex++;
		return Component.State.ReadyForNewData;
	}

	// Reads one row into values; returns null once the table is exhausted.
	private Object[] readLine(TableReader tableReader, Object[] values) {

		int columnCount = tableReader.getColumnCount();
		// Values must be read in column order, matching the metadata of the file that columns was
		// built from.
		columnIndex = 0;
		// A table without columns has no rows.
		if (columnCount == 0) {
			// Returning null here lets onProcess treat a column-less table as already exhausted
			// and move on.
			return null;
		}

		for (int column = 0; column < columnCount; ++column) {

			ColumnMetadata md = columns[column];
			values[column] = tableReader.readValue();
			if (values[column] == null) {
				// A null from readValue marks the end of the table; the partly filled row is
				// discarded.
				return null;
			} else if (values[column] == md.getDataType().getInvalidValue()) {
				// The identity check against the type's invalid value marks a missing cell.
				values[column] = null;
			}
		}

		return values;
	}

	@SuppressWarnings("unchecked")
	private void initFile() throws FileNotFoundException, IOException {
		try {
			// The source is first tried as a URL; a plain path without a protocol throws
			// MalformedURLException and is opened as a local file instead.
			URL url = new URL(sourceURL[cur]);
			reader[cur] = new BinaryReader(url.openStream());
		} catch (MalformedURLException e) {
			FileInputStream in = new FileInputStream(sourceURL[cur]);
			reader[cur] = new BinaryReader(in);
		}
		// The file header must be consumed before the table metadata can be read from the same
		// stream.
		FileHeader.read(reader[cur]);
		TableMetadata metadata = TableMetadata.read(reader[cur]);
		columns = metadata.getColumns();
		mimes = new String[columns.length];
		names = new String[columns.length];
		types = new ValueType[columns.length];
		int i = 0;
		// The content type comes from a "ContentType" property matched case-insensitively; if
		// several match, the last wins, and columns without one keep "".
		for (ColumnMetadata column : columns) {
			mimes[i] = "";
			if (column.getAssignedProperties().size() > 0) {
				List<MetadataProperty> asProp = (List<MetadataProperty>) (List<?>) column.getAssignedProperties();
				for (MetadataProperty prop : asProp) {
					if (prop.getName().equalsIgnoreCase("ContentType")) {
						mimes[i] = prop.getValue().toString();
					}
				}

			}
			names[i] = column.getName();
			types[i] = column.getDataType();
			i++;
		}

		// The table reader continues from the stream position left after the metadata.
		tableReader[cur] = new TableReader(reader[cur], metadata);

		Context.debugMessage("Names");
		Context.debugMessage(Arrays.toString(names));
		Context.debugMessage(Arrays.toString(types));
		Context.debugMessage(Arrays.toString(mimes));

		if ((names.length != types.length)
				|| ((mimes != null) && ((types.length != mimes.length) || (names.length != mimes.length)))) {
			throw new PilotException(
					"Invalid STDF format: number of elements in headers is not the same: "
							+ types.length + " " + names.length + " "
							+ (mimes == null ? "" : mimes.length));
		}

		if (names == null) {
			throw new RuntimeException(
					"Invalid SBDF format: names header is missing");
		}

		// Keep flags are recomputed for each file because column names can differ between sources.
		if (!keepProperties.isEmpty()) {
			keepProperty = new boolean[names.length];
			if (skipProperties) {
				for (int j = 0; j < names.length; j++) {
					if (!keepProperties.contains(names[j].toLowerCase())) {
						keepProperty[j] = true;
					}
				}
			} else {
				for (int j = 0; j < names.length; j++) {
					if (keepProperties.contains(names[j].toLowerCase())) {
						keepProperty[j] = true;
					}
				}
			}
		}

		// attach the corresponding Decoder
		decoders = new TibcoDecoder[names.length];

		// A decoder is chosen by value type; integer types share one decoder, floating and decimal
		// types another, and any unmatched type gets UnknownTypeDecoder.
		for (int j = 0; j < decoders.length; j++) {
			ValueType type = types[j];
			if (type == ValueType.INT || type == ValueType.LONG) {
				decoders[j] = new IntegerDecoder(throwIfInvalid);
			} else if (type == ValueType.DOUBLE || type == ValueType.DECIMAL
					|| type == ValueType.FLOAT) {
				decoders[j] = new DoubleDecoder(throwIfInvalid);
			} else if (type == ValueType.STRING) {
				decoders[j] = new StringDecoder(throwIfInvalid);
			} else if (type == ValueType.BOOL) {
				decoders[j] = new BooleanDecoder(throwIfInvalid);
			} else if (type == ValueType.TIME || type == ValueType.TIMESPAN
					|| type == ValueType.DATE || type == ValueType.DATETIME) {
				decoders[j] = new StringDecoder(throwIfInvalid);
			} else if (type == ValueType.BINARY) {
				Context.debugMessage("Binaty found!!");

				if (mimes[j].isEmpty()) {
					if (this.mimes[j].toLowerCase().contains("image")) {
						decoders[j] = new Blob2BytesDecoder(throwIfInvalid, 2);
					} else {
						if (this.mimes[j].toLowerCase().contains("chemical")) {
							decoders[j] = new Blob2StringDecoder(
									throwIfInvalid, 2);
						} else {
							decoders[j] = new StringDecoder(
									throwIfInvalid, 2);
						}
					}
				} else {
					decoders[j] = new Blob2BytesDecoder(throwIfInvalid, 2);
				}
			} else {
				decoders[j] = new UnknownTypeDecoder(throwIfInvalid);
			}
		}

	}

	/**
	 * Closes each reader slot that was filled; slots for sources never reached are null and
	 * skipped.
	 */
	public void onFinalize(Context context) throws Exception {
		if (reader != null) {
			for (int i = 0; i < reader.length; i++) {
				if (reader[i] != null) {
					reader[i].close();
				}
			}
		}

	}
}
