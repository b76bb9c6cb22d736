package com.dravotec.pp.tibco.stdfio.guess;

import com.dravotec.pp.tibco.stdfio.encode.TibcoFromPilotEncoder;
import com.scitegic.pilot.Context;
import com.scitegic.pilot.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TypeGuesser {

	protected Map<String,Value.Type>typesList ;
	/**
	 * Higher priority means more generic. When types compete, the highest value wins: for example,
	 * String (9) beats Double (2), which beats Integer (1).
	 */
	protected Map<Value.Type,Integer>typesPrio ;

	public TypeGuesser(){

		this.typesList = new HashMap<String,Value.Type>(5);
		this.typesPrio = new EnumMap<Value.Type, Integer>(Value.Type.class);

		this.typesPrio.put(Value.Type.StringArray,10);
		this.typesPrio.put(Value.Type.String,9);
		this.typesPrio.put(Value.Type.DoubleArray,3);
		this.typesPrio.put(Value.Type.Double,2);
		this.typesPrio.put(Value.Type.IntegerArray,2);
		this.typesPrio.put(Value.Type.Integer,1);
		this.typesPrio.put(Value.Type.BooleanArray,1);
		this.typesPrio.put(Value.Type.DateTimeArray,1);

		this.typesPrio.put(Value.Type.Null,0);
		this.typesPrio.put(Value.Type.NullArray,0);
		this.typesPrio.put(Value.Type.DateTimeArray,1);
		this.typesPrio.put(Value.Type.Boolean,0);
		this.typesPrio.put(Value.Type.NullArray,0);
		this.typesPrio.put(Value.Type.ByteArray, 0);
		this.typesPrio.put(Value.Type.DateTime, 0);
		this.typesPrio.put(Value.Type.Bitset, 0);
		this.typesPrio.put(Value.Type.ValueArray, 0);
		this.typesPrio.put(Value.Type.NDimensionalArray, 0);

	}

	/**
	 * Add a new Value v for the class name.
	 * @return if the class is a class that was unknown.
	 */
	public abstract boolean add(String name,Value v);

	/**
	 * Returns a decision for each parameter (columns / classes).
	 * @param useMajority use (or not) the majority rule.
	 * @return a map between a class name and its Tibco encoder.
	 */
	public abstract Map<String,TibcoFromPilotEncoder> decide(boolean useMajority) ;


	/**
	 * Decide a type for each parameter (columns / classes) according to frequency of each type.
	 */
	protected Map<String,TibcoFromPilotEncoder> decideAtMajority(Map<String, Map<GuessedType, Integer>> pilotTypes){

		Map<String,TibcoFromPilotEncoder>returnTypes = new LinkedHashMap<String,TibcoFromPilotEncoder>(pilotTypes.size());
		Value.Type pType = null;
		String mime = null;
		for(String name : pilotTypes.keySet()) {
			// The counts are copied so that the comparator reads a stable snapshot.
			final Map<GuessedType, Integer> pTypes = new HashMap<TypeGuesser.GuessedType, Integer>(pilotTypes.get(name));
			// An empty count map falls back to a generic ValueArray with an unknown MIME type.
			if (pTypes.isEmpty()){
				pType = Value.Type.ValueArray;
				mime  = "\\?";
			} else if ( pTypes.size()==1){
				GuessedType tmpType = pTypes.keySet().iterator().next();
				pType = tmpType.type;
				mime  = tmpType.mime;
			} else {

				List<GuessedType>toSort = new ArrayList<TypeGuesser.GuessedType>(pTypes.keySet());
				// Sorting is in descending order, so index 0 is the chosen type.
				Collections.sort(
						toSort ,
						new Comparator<GuessedType>(){
							@Override
							public int compare(GuessedType t1, GuessedType t2) {
								int n1 = pTypes.get(t1);
								int n2 = pTypes.get(t2);
								//Counts decide only when neither type is Null; otherwise fall back to priority
								if( n1 != n2 &&
									t1.type!=Value.Type.Null && t2.type!=Value.Type.Null &&
									t1.type!=Value.Type.NullArray && t2.type!=Value.Type.NullArray) {
									return Double.compare(n2, n1);
								}
								return Double.compare(
										typesPrio.get(t2.type),
										typesPrio.get(t1.type));
							}
						});

				pType = toSort.get(0).type;
				mime  = toSort.get(0).mime;
			}

			// The array type is kept only when multi-element arrays of exactly this type were seen
			// for the name; otherwise it is reduced to the scalar type.
			if (typesList.get(name)!=pType){
				pType = this.ensureNonArrayType(pType);
			}

			// A missing MIME type becomes "\\?", as in decideAtGenericity.
			if (mime==null){
				mime = "\\?";
			}

			returnTypes.put(name, TibcoFromPilotEncoder.forType(pType,mime,TibcoFromPilotEncoder.DEFAULT_DATE_FORMAT));
		}
		return returnTypes;
	}

	/**
	 * Decide a type for each parameter (columns / classes) only according to their genericity.
	 */
	protected Map<String,TibcoFromPilotEncoder> decideAtGenericity(Map<String, Map<GuessedType, Integer>> pilotTypes){

		Map<String,TibcoFromPilotEncoder>returnTypes = new LinkedHashMap<String,TibcoFromPilotEncoder>(pilotTypes.size());
		Value.Type pType = null;
		String mime = null;
		for(String name : pilotTypes.keySet()) {
			final Map<GuessedType, Integer> pTypes = new HashMap<TypeGuesser.GuessedType, Integer>(pilotTypes.get(name));
			if (pTypes.isEmpty()){
				pType = Value.Type.ValueArray;
				mime  = "\\?";
			} else if ( pTypes.size()==1){
				GuessedType tmpType = pTypes.keySet().iterator().next();
				pType = tmpType.type;
				mime  = tmpType.mime;
			} else {

				List<GuessedType>toSort = new ArrayList<TypeGuesser.GuessedType>(pTypes.keySet());
				Collections.sort(
						toSort ,
						new Comparator<GuessedType>(){
							@Override
							public int compare(GuessedType t1, GuessedType t2) {
								// Counts are ignored, so a single String value turns a column of
								// thousands of Integers into String.
								return Double.compare(
										typesPrio.get(t2.type),
										typesPrio.get(t1.type));
								}
						});

				pType = toSort.get(0).type;
				mime  = toSort.get(0).mime;
			}

			if (typesList.get(name)!=pType){
				pType = this.ensureNonArrayType(pType);
			}

			if (mime==null){
				mime = "\\?";
			}

			returnTypes.put(name, TibcoFromPilotEncoder.forType(pType,mime,TibcoFromPilotEncoder.DEFAULT_DATE_FORMAT));
		}
		return returnTypes;
	}



	/**
	 * Ensure that a type is not an array of Type.
	 * @param pilotType type to check
	 * @return the corresponding non array type.
	 */
	protected Value.Type ensureNonArrayType(Value.Type pilotType){
		// Non-array types and types with no scalar counterpart are returned unchanged.
		switch(pilotType) {
		case IntegerArray:
			pilotType = Value.Type.Integer;
			break;
		case BooleanArray:
			pilotType = Value.Type.Boolean;
			break;
		case DateTimeArray:
			pilotType = Value.Type.DateTime;
			break;
		case DoubleArray:
			pilotType = Value.Type.Double;
			break;
		case StringArray:
			pilotType = Value.Type.String;
			break;
		case NullArray:
			pilotType = Value.Type.Null;
			break;
		default:
			break;
		}
		return pilotType;
	}

	/**
	 * Guess the MIME type of some binary content.
	 * @param bytes content to inspect
	 * @return the MIME type, or null if it could not be guessed.
	 */
	public static String mimeType(byte[] bytes){
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		try {
			// This needs a stream that supports mark/reset, which ByteArrayInputStream does. It
			// returns null when the content is not recognised.
			return URLConnection.guessContentTypeFromStream(stream);
		} catch (Exception e) {
			// Failures are logged and treated as "unknown", so add() never fails because of MIME
			// detection.
			Context.debugMessageError("ERROR while guessing MIME type: " + e.getMessage());
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * A Pilot type with an optional MIME type; equality only considers the Pilot type.
	 */
	protected class GuessedType {
		/**
		 * Only type takes part in equals and hashCode, so counts merge across different mime
		 * values.
		 */
		protected final Value.Type type;
		protected String mime;

		GuessedType(Value.Type type){
			this.type = type;
			this.mime = null;
		}

		@Override
		public boolean equals(Object o) {
			if (o==null){
				return false;
			}
			if (getClass()!=o.getClass()){
				return false;
			}
			GuessedType other = (GuessedType) o;
			if (this.type!=other.type){
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// This is consistent with equals, which compares only type.
			return type.hashCode();
		}
	}
}
