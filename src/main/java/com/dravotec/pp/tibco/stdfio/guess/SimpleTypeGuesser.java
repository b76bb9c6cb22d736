/*
 * Counts, for each parameter name, how often each Pilot type reported by the values themselves
 * occurs, without parsing string content. The final choice for each name is left to the base
 * class's majority or priority rule.
 */
package com.dravotec.pp.tibco.stdfio.guess;

import com.dravotec.pp.tibco.stdfio.encode.TibcoFromPilotEncoder;
import com.scitegic.pilot.Value;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleTypeGuesser extends TypeGuesser {

	/**
	 * Maps each name to a count per type; a LinkedHashMap, so decide lists names in first-seen
	 * order.
	 */
	private Map<String, Map<GuessedType, Integer>> pilotTypes;

	public SimpleTypeGuesser() {
		this(false, false);
	}

	public SimpleTypeGuesser(boolean guessNumbersToo, boolean guessDatesToo) {
		this.pilotTypes = new LinkedHashMap<String, Map<GuessedType, Integer>>(20);
	}

	/**
	 * Add a new value V to the map of class name.
	 */
	@Override
	public boolean add(String name, Value v) {

		boolean isNew = false;
		Value.Type type = v.getType();

		GuessedType guessedType = new GuessedType(type);
		Map<GuessedType, Integer> typesMap = pilotTypes.get(name);

		//That is a new Class
		if (typesMap==null){
			isNew = true;
			typesMap = new HashMap<GuessedType, Integer>();
			typesMap.put(guessedType, 1);
			this.pilotTypes.put(name, typesMap);
		}else{

			// Equal types share one counter whatever their mime, since GuessedType equality looks
			// only at the Pilot type.
			Integer count = typesMap.get(guessedType);

			if (count==null){
				count = 0;
			}
			count += 1;

			typesMap.put(guessedType, count);
		}

		if (Value.Type.isArray(v) && v.getSize()>1){
			this.typesList.put(name, v.getType());
		}

		// Only the first ByteArray key stored for a name keeps the mime assigned here, because
		// later equal keys are not put into the map.
		if(type.equals(Value.Type.ByteArray) && guessedType.mime==null){
			String mime = mimeType((byte [])v.get(Value.Type.ByteArray));
			if(mime!=null){
				guessedType.mime = mime;
			}
		}

		return isNew;
	}


	@Override
	public Map<String, TibcoFromPilotEncoder> decide(boolean useMajority) {
		if (useMajority){
			return decideAtMajority(this.pilotTypes);
		}else{
			return decideAtGenericity(this.pilotTypes);
		}
	}



}
