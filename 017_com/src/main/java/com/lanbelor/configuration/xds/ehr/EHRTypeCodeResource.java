/*
 * Supplies the document type code choices of the XdsCodes code system as label/value pairs for a
 * multi-value configuration field. Each entry of the returned array is a two-element array with
 * the code's display text first and its code second. Entries appear in the order the scheme set's
 * children are iterated.
 */
package com.lanbelor.configuration.xds.ehr;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import java.util.ArrayList;
import java.util.List;

public class EHRTypeCodeResource extends MultiValueClass {

	/**
	 * The symbol argument is ignored, so every caller gets the same list whatever it passes.
	 */
	@Override
	public String[][] getLabeledMultiValues(String aUpperSymbol) {
		return getLabeledMultiValues();
	}

	@Override
	public String[][] getLabeledMultiValues() {

		String selectedLanguage = null;
		List<String[]> labeledValues = new ArrayList<String[]>();
		try {
			SchemeSet schemeSet;
			SchemeSetAccess access = new SchemeSetAccess(CodeSystemDef.XdsCodes,
					selectedLanguage);

			schemeSet = ((SchemeSetSystem) access.cs()).schemeSetNN(SchemeSetDefinition.TypeCodes);
			// A missing scheme set yields null rather than an empty array, so callers must handle
			// both.
			if (schemeSet == null) {
				System.out.println(
						"No XdsCodes.TypeCodes SchemeSet found!");
				return (String[][]) null;
			}

			IteratorCOB itr = schemeSet.getChilds();
			IteratorCOBImpl iti = new IteratorCOBImpl(itr);
			while (iti.hasNext()) {
				Code code = (Code) iti.next();
				String[] labeledValue = { code.getDisplay(),
						code.getCode() };
				labeledValues.add(labeledValue);
			}
		} catch (Exception e) {
			// A failure while loading or iterating is only printed, and the pairs collected so far
			// are still returned, possibly as an empty array.
			e.printStackTrace();
		}
		return labeledValues.toArray(new String[0][]);
	}
}
