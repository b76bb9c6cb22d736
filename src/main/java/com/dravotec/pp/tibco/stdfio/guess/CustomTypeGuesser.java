/*
 * Counts, for each parameter name, how often each guessed Pilot type occurs. String values are
 * first narrowed to Boolean, Null, Integer, Double or, optionally, DateTime by parsing their text.
 * Each add call updates those counts and the base class's array record. decide then applies the
 * base class's majority or priority rule to choose one encoder per name.
 */
package com.dravotec.pp.tibco.stdfio.guess;

import com.dravotec.pp.tibco.stdfio.encode.TibcoFromPilotEncoder;
import com.scitegic.pilot.Value;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomTypeGuesser extends TypeGuesser {

	/**
	 * Maps each name to a count per guessed type; insertion order is kept, so decide returns names
	 * in first-seen order.
	 */
	private Map<String, Map<GuessedType, Integer>> myTypes ;
	private final boolean guessDatesToo;
	/**
	 * Empty unless guessDatesToo is set; detect tries these formats in list order, and the first
	 * one that parses wins.
	 */
	private List<DateFormat> dateFormats ;


	/**
	 * Use the simple type detection.
	 */
	public CustomTypeGuesser(){
		this(false);
	}

	/**
	 * Construct a custom detection.
	 * @param guessDatesToo add a fast detection of date fields.
	 */
	public CustomTypeGuesser(boolean guessDatesToo){
		this.guessDatesToo = guessDatesToo ;

		this.myTypes = new LinkedHashMap<String, Map<GuessedType, Integer>>(20);
		this.dateFormats = new ArrayList<DateFormat>();

		if (guessDatesToo){
			dateFormats.add( new SimpleDateFormat());
			dateFormats.add( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
			dateFormats.add( new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"));
			dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.FRANCE));
			dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US));
			dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.UK));
			dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.GERMANY));
		}
	}


	@Override
	public boolean add(String name,Value v) {
		boolean isNew = false;

		Value.Type type = null ;

		type = detect(v.getType(),v) ;

		GuessedType guessedType = new GuessedType(type);

		//Map with the count of Types for a parameter
		Map<GuessedType, Integer> typesMap = this.myTypes.get(name);

		//That is a new Class
		if (typesMap==null){
			isNew = true;
			typesMap = new HashMap<GuessedType, Integer>();
			typesMap.put(guessedType, 1);
			this.myTypes.put(name, typesMap);
		}else{
			// GuessedType equality ignores mime, so every value of the same Pilot type for this
			// name shares one counter.
			Integer count = typesMap.get(guessedType);
			if (count==null){
				count = 0;
			}
			count += 1;
			typesMap.put(guessedType, count);
		}

		//This is a support of List for detection to get the dimension of a parameter.

		if (Value.Type.isArray(v) && v.getSize()>1){
			// Only arrays with more than one element are recorded; decide keeps an array type only
			// when it matches this entry, otherwise it reduces it to the element type.
			this.typesList.put(name, v.getType());
		}

		// Because put leaves an existing equal key in place, a mime set here reaches the map only
		// for the first ByteArray value of this name.
		if(type.equals(Value.Type.ByteArray) && guessedType.mime==null){
			String mime = TypeGuesser.mimeType((byte [])v.get(Value.Type.ByteArray));
			if(mime!=null){
				guessedType.mime = mime;
			}
		}

		return isNew;
	}

	/**
	 * Infers a more specific type from the text of string (or untyped) values.
	 */
	private Value.Type detect(Value.Type vt, Value v ){
		if (vt==null || vt==Value.Type.String || vt==Value.Type.StringArray){
			String s = v.getString();
			int len = s.length();
			// Length is checked before trimming: " true" still gives Boolean, but " false" (6
			// characters) does not.
			if (len==4 || len==5){
				String lower = s.toLowerCase().trim();
				if(lower.equals("true") || lower.equals("false")){
					return Value.Type.Boolean;
				}
			}

			if(len==0){
				return Value.Type.Null;
			}

			try {
				// Order matters: "42" stops here as Integer, "3.5" fails this and becomes Double,
				// and "abc" falls through to the date formats or keeps its original type.
				Integer.parseInt(s);
				return Value.Type.Integer;
			} catch (NumberFormatException e) {
				try{
					Double.parseDouble(s);
					return Value.Type.Double;
				} catch (NumberFormatException e1) {
					if(guessDatesToo){
						for(int i=0; i<dateFormats.size(); i++){
							try{
								dateFormats.get(i).parse(s);
								return Value.Type.DateTime;
							}catch (ParseException e2) {}
						}
					}
					return vt ;
				}
			}

		}
		return vt;
	}

	@Override
	public Map<String, TibcoFromPilotEncoder> decide(boolean useMajority) {
		if (useMajority){
			return decideAtMajority(this.myTypes);
		}else{
			return decideAtGenericity(this.myTypes);
		}
	}

}
