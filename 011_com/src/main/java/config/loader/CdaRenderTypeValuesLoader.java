/*
 * Supplies the fixed set of CDA render types as label and key pairs for the base template values
 * loader.
 */
package config.loader;

import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;

public class CdaRenderTypeValuesLoader extends EhrBaseTemplateValuesLoader {
	
	public static final String CDARENDERTYPE_CDA = "CDARENDERTYPE_CDA";
	public static final String CDARENDERTYPE_HTML = "CDARENDERTYPE_HTML";
	public static final String CDARENDERTYPE_PDF = "CDARENDERTYPE_PDF";
	public static final String CDARENDERTYPE_CDA_LEVEL1 = "CDARENDERTYPE_CDA_LEVEL1";
	public static final String CDARENDERTYPE_PDF_NOE = "CDARENDERTYPE_PDF_NOE";

	/**
	 * Builds a new array on each call, so callers may change it freely; each row holds the label
	 * first and its constant key second.
	 */
	public String[][] getLabeledMultiValues(){
		String[][] labeldMultiValues = {
				{"CDA", CDARENDERTYPE_CDA},
				{"HTML", CDARENDERTYPE_HTML},
				{"PDF", CDARENDERTYPE_PDF},
				{"CDA_LEVEL1", CDARENDERTYPE_CDA_LEVEL1},
				{"PDF_NOE", CDARENDERTYPE_PDF_NOE}
		};
		return labeldMultiValues;
	}

}
