/*
 * Reads one or more semicolon-separated files, given as local paths or URLs, and emits one data
 * record per non-empty data line, decoding each column into a property. Each file starts with
 * marker lines describing the column names, data types and, optionally, content types.
 * onInitialize resolves the comma-separated source list and reads the options. onProcess opens the
 * first file lazily, then pulls lines and moves to the next file when one runs out. initFile opens
 * the current file, parses its header and rebuilds the shared names, types, keep flags and
 * decoders for that file.
 */
package com.dravotec.ppilot.tibco.stdfio;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class STDFReaderComponent implements Component{

    /**
     * True until the first onProcess call, so opening the first file is deferred until data is
     * actually requested.
     */
    private boolean firstPass;
    private String[] sourceURL;
    /**
     * One slot per resolved source; a slot is filled only when initFile reaches that file.
     */
    private BufferedReader[] reader;
    /**
     * Rebuilt for every file by initFile and indexed in step with names and types.
     */
    private TibcoDecoder[] decoders;
    private String[] mimes;
    private String[] names;
    private String[] types;
    private boolean throwIfInvalid;
    /**
     * Defaults to -1; only a value above zero limits the number of records emitted.
     */
    private int maximum;
    private int recordCount;
    /**
     * Index shared by sourceURL, reader and tags; it only moves forward as files run out.
     */
    private int currentFile;
    /**
     * Holds lowercased names, so matching against header names is case-insensitive.
     */
    Set<String> keepProperties = new HashSet<String>();
    /**
     * True when the Keep Properties text began with "-", turning the list into an exclusion list.
     */
    private boolean skipProperties;
    private boolean addEmptyProperties;
    /**
     * Stays null when no Keep Properties list was given, in which case every column is decoded.
     */
    private boolean[] keepProperty=null;
    private Boolean trimWhiteSpace;
    /**
     * Stays null when SourceTag is "None" or any unrecognised value, and then no SourceTag
     * property is defined.
     */
    private Object[] tags;

    @Override
    public Component.State onInitialize(Context pipelineContext) throws Exception {
        PropertyCollection parameters = pipelineContext.getComponentParameters();
        String source = PilotUtils.getString(parameters, "Source", "");
        List<String> urls = new ArrayList<>();
        // For example, "a.stdf, b.stdf" yields two entries that are trimmed below; blank entries
        // are dropped.
        sourceURL = source.split(",");
        //parse input file and store urls in list so we can support :// not path in a internally recognized folder
        for (int i = 0; i < sourceURL.length; i++) {
            sourceURL[i] = sourceURL[i].trim();
            if (!sourceURL[i].isEmpty()) {
                // A null result keeps the raw text, which covers URLs. An unchanged result is
                // retried with constructAbsolutePath. A different result is taken as the resolved
                // path.
                String str = pipelineContext.locateAbsolutePath(sourceURL[i]);
                if (str == null) {
                    urls.add(sourceURL[i]);
                } //test if pipelineContext returns same input
                else if (str.equals(sourceURL[i])) {
                    String in = pipelineContext.constructAbsolutePath(str);
                    if (in == null) {
                        urls.add(sourceURL[i]);
                    } else {
                        urls.add(in);
                    }
                } else {
                    urls.add(str);
                }
            }
        }
        if (urls.isEmpty()) {
            throw new  PilotException("No valid input file provided");
        }
        // Replacing sourceURL with the resolved list keeps its indexes aligned with reader and
        // tags.
        sourceURL=urls.toArray(new String[0]);
        reader = new BufferedReader[sourceURL.length];
        maximum = PilotUtils.getInteger(parameters, "Maximum", -1);
        firstPass = true;
        trimWhiteSpace = PilotUtils.getBoolean(parameters, "TrimWhitespace", false);

        String keepprops=PilotUtils.getString(parameters, "Keep Properties", "").trim();
        if(!keepprops.isEmpty()){
            skipProperties=false;
            if (keepprops.startsWith("-")) {
                skipProperties=true;
                keepprops = keepprops.substring(1);
            }
            // For example, "-Id, Mass" sets skipProperties and stores "id" and "mass".
            String[] tmpkeep = keepprops.split(",");
            for (int i = 0; i < tmpkeep.length; i++) {
                if (!tmpkeep[i].trim().isEmpty()) {
                    keepProperties.add(tmpkeep[i].trim().toLowerCase());
                }
            }
        }

        String sourcetag=PilotUtils.getString(parameters,"SourceTag", "None");
        if(sourcetag.equalsIgnoreCase("Filename")){
            tags = new Object[sourceURL.length];
            for (int i = 0; i < sourceURL.length; i++) {
                tags[i] = new File(sourceURL[i]).getName();
                // The extension is cut only when the last dot is past index 1: "ab.stdf" gives
                // "ab", while "a.txt" stays "a.txt".
                if (tags[i].toString().lastIndexOf('.') > 1) {
                    tags[i] = tags[i].toString().substring(0, tags[i].toString().lastIndexOf('.'));
                }
            }
        } else if (sourcetag.equalsIgnoreCase("FilenameAndExtension")) {
            tags = new Object[sourceURL.length];
            for (int i = 0; i < sourceURL.length; i++) {
                tags[i] = new File(sourceURL[i]).getName();
            }
        } else if (sourcetag.equalsIgnoreCase("FullFilename")) {
            tags = new Object[sourceURL.length];
            for (int i = 0; i < sourceURL.length; i++) {
                tags[i] = new File(sourceURL[i]).getAbsolutePath();
            }
        } else if (sourcetag.equalsIgnoreCase("Number")) {
            tags = new Object[sourceURL.length];
            for (int i = 0; i < sourceURL.length; i++) {
                tags[i] = i + 1;
            }
        } else if (sourcetag.equalsIgnoreCase("Letter")) {
            tags = new Object[sourceURL.length];
            for (int i = 0; i < sourceURL.length; i++) {
                // The first file gets "A", the second "B", and so on by character code.
                tags[i] = "" + (char) ('A' + i);
            }
        }

        throwIfInvalid=PilotUtils.getBoolean(parameters, "ThrowIfInvalid", false);
        recordCount=0;
        currentFile = 0;
        addEmptyProperties = PilotUtils.getBoolean(parameters, "AddEmptyProperties", false);

        for(int i=0; i <sourceURL.length; i++){
            Context.debugMessage("Source STDF: "+sourceURL[i]);
        }

        return Component.State.ReadyForNewData;
    }

    @Override
    public Component.State onProcess(Context pipelineContext, DataRecord dataRecord) throws Exception {
        if(firstPass){
            // Relies on currentFile having been set to 0 in onInitialize.
            initFile();
            firstPass=false;
        }
        // With Maximum 10, the call after the tenth record routes to NoPort and ends processing.
        if(maximum > 0 && recordCount >= maximum){
            dataRecord.routeTo(DataRecord.Route.NoPort);
            return Component.State.DoneProcessingData;
        }
        String data = null;
        do {
            // When the current file is exhausted, it is closed and the next one is opened; the
            // inner loop repeats while newly opened files yield no line at all.
            while((data=reader[currentFile].readLine())==null){
                //no more data
                //close the file we read
                reader[currentFile].close();
                //move to next file
                currentFile++;
                if (currentFile >= sourceURL.length) {
                    //we are done reading files
                    dataRecord.routeTo(DataRecord.Route.NoPort);
                    return Component.State.DoneProcessingData;
                }
                //start over with new file
                initFile();
                // initFile has already consumed the header, so this read returns the first data
                // line of the new file.
                data=reader[currentFile].readLine();
                if (data != null) {
                    break;      //we have data
                }
            }
            //ignore empty lines
        } while (data.isEmpty());

        // The -1 limit keeps trailing empty fields: "1;;x;" splits into four entries.
        String[] values = data.split(";", -1);


        //create node
        Object[] valtmp = null;
        dataRecord.setRoot(Node.createNode());
        PropertyCollection props = dataRecord.getProperties();
        if(tags != null)
            props.define("SourceTag", tags[currentFile]);
        
        Object val=null;
        // The last header column is never decoded; with four names, only indexes 0 to 2 are read.
        int len = names.length - 1;
        if(keepProperty != null){
            for(int i=0; i < len; i++){
                //only add property if user requested it
                if(keepProperty[i]){
                    val = decoders[i].decode(trimWhiteSpace ? values[i].trim() : values[i], names[i], props);
                    if (addEmptyProperties) {
                        // When the decoder returns null and AddEmptyProperties is set, the column
                        // still appears, as an empty string.
                        if (val == null) {
                            props.define(names[i], "");
                        }
                    }
                }
            }
        }else{
            //no filtering, will read all properties
            for(int i=0; i < len; i++){
                val = decoders[i].decode(trimWhiteSpace ? values[i].trim() : values[i], names[i], props);
                if (addEmptyProperties) {
                    if (val == null) {
                        props.define(names[i], "");
                    }
                }
            }
        }
        //return data to port
        dataRecord.routeTo(DataRecord.Route.PassPort);
        recordCount++;
        return Component.State.ReadyForNewData;
    }



    /**
     * Opens the file at currentFile and parses its header. It leaves the reader positioned at the
     * first data line and replaces names, types, mimes, keepProperty and decoders for that file.
     */
    private void initFile() throws FileNotFoundException, IOException {
        //if url is not a valid webpage it is probably a file name
        try {
            // Text that is not a well-formed URL makes the constructor throw
            // MalformedURLException, which sends it to the file branch.
            URL url = new URL(sourceURL[currentFile]);
            reader[currentFile] = new BufferedReader(new InputStreamReader(url.openStream()));
        } catch (MalformedURLException ex) {
            //we assume this is a file
            reader[currentFile] = new BufferedReader(new FileReader(sourceURL[currentFile]));
        }
        //info about data type
        int mimei = -1;
        int typei = -1;
        int namei = -1;
        mimes = null;

        Set<Integer> pivot = new HashSet<>();
        // This first line is only tested for the marker, because the loop reads the next line
        // before classifying it.
        String line = reader[currentFile].readLine();
        int linecount = 0;

        //field names, data types, content types etc are described in
        //header lines containing \! ; the header information can span several lines
        while (line.contains("\\!")) {
            line = reader[currentFile].readLine();
            boolean add = true;
            // The position of a pivot row is recorded so that the row is skipped rather than
            // parsed as names, types or content types.
            if (line.contains("property=Pivot.ConfiguredPosition")) {//if pivoted we don't want to save it
                pivot.add(linecount);
            } else if (line.contains("ContentType")) {
                mimei = linecount;
            } else if (line.contains("property=Name")) {
                namei = linecount;
            } else if (line.contains("property=DataType")) {
                typei = linecount;
            }

            //lines carrying a value= are not counted
            if (line.contains("value=")) {
                add = false;
            }
            if (add) {
                linecount += 1;
            }

            // The first line without the marker is the first header row; it has already been
            // counted above and is kept in line for the loop below.
            if (!line.contains("\\!")){
                break;
            }
        }

        if (typei == -1) {
            throw new PilotException("Invalid STDF format: DataType header is missing");
        }
        if (namei == -1) {
            throw new PilotException("Invalid STDF format: Name header is missing");
        }

        // Example: a Name descriptor gives namei 0, a DataType descriptor gives typei 1, and the
        // first plain row brings linecount to 3. Row 0 (the line already held) becomes names, and
        // row 1 (read next) becomes types.
        for (int i = 0; i < linecount - 1; i++) {
            if (line == null) {
                line = reader[currentFile].readLine();
            }

            if (!pivot.contains(i)) { //we only read names, types, keys not pivotable stuff
                if (i == namei) {
                    names = line.split(";", -1);
                } else if (i == typei) {
                    types = line.split(";", -1);
                } else if (i == mimei) {
                    mimes = line.split(";", -1);
                }
            }

            line = null;
        }
        Context.debugMessage(Arrays.toString(names));
        Context.debugMessage(Arrays.toString(types));

        if (names == null) {
            throw new RuntimeException("Invalid STDF format: names header is missing");
        }

        // Every header row must have the same column count, because decoders and keep flags are
        // indexed by position.
        if (names.length != types.length || (mimes != null && (types.length != mimes.length || names.length != mimes.length))) {
            throw new  PilotException("Invalid STDF format: number of elements in headers is not the same: " + types.length + " " + names.length + " " + (mimes==null?"":mimes.length));
        }

        // create keep flags
        if(!keepProperties.isEmpty()){
            keepProperty = new boolean[names.length];
            if (skipProperties) {
                for(int i=0; i < names.length; i++){
                    if (!keepProperties.contains(names[i].toLowerCase())) {
                        keepProperty[i] = true;
                    }
                }
            } else {
                for(int i=0; i < names.length; i++){
                    if(keepProperties.contains(names[i].toLowerCase())){
                        keepProperty[i] = true;
                    }
                }
            }
        }
        decoders = new TibcoDecoder[names.length];
        for (int i = 0; i < decoders.length; i++) {
            // The order matters: any type name containing "int" is treated as an integer before
            // the exact matches below are tried.
            String typename = types[i].toLowerCase();

            if (typename.contains("int")) {
                decoders[i] = new IntegerDecoder(throwIfInvalid);
            } else if (typename.equals("double") || typename.contains("real")) {
                decoders[i] = new DoubleDecoder(throwIfInvalid);
            } else if (typename.equals("string") || typename.equals("text")) {
                decoders[i] = new StringDecoder(throwIfInvalid);
            } else if (typename.equals("bool") || typename.equals("boolean")) {
                decoders[i] = new BooleanDecoder(throwIfInvalid);
            }//binary type, images
            else if (typename.equals("binary")) {

                // Without a content type row, binary columns default to the bytes decoder.
                if (mimes != null) {
                    if (mimes[i].toLowerCase().contains("image")) {
                        decoders[i] = new Blob2BytesDecoder(throwIfInvalid, 2);
                    } else if (mimes[i].toLowerCase().contains("chemical")) {
                        decoders[i] = new Blob2StringDecoder(throwIfInvalid, 2);
                    } else {
                        decoders[i] = new StringDecoder(throwIfInvalid, 2);
                    }
                } else {
                    decoders[i] = new Blob2BytesDecoder(throwIfInvalid, 2);
                }
            } else {
                decoders[i] = new UnknownTypeDecoder(throwIfInvalid);
            }
        }
    }

    @Override
    public void onFinalize(Context pipelineContext) throws Exception {
        // Readers already closed during onProcess are closed again here, which has no effect on a
        // closed BufferedReader.
        if(reader!=null)
            for (int i = 0; i < reader.length; i++) {
                //files not reached yet were never opened
                if (reader[i] != null) {
                    reader[i].close();
                }
            }
    }
    
}
