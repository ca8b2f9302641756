package com.melvitro.hl7.command.base;

import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

	/**
	 * @return the identifiers of the main identifier type first, the others after them, each in
	 *         their order
	 */
	public static PatientID[] reorganizeIdentifiers(PatientID[] ids, String mainIdType) {
		List<PatientID> main = new ArrayList<PatientID>();
		List<PatientID> others = new ArrayList<PatientID>();
		for (PatientID id : ids) {
			(mainIdType != null && mainIdType.equals(id.getIdType()) ? main : others).add(id);
		}
		main.addAll(others);
		return main.toArray(new PatientID[0]);
	}
}
