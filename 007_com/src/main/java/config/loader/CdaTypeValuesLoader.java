/*
 * Lists every CdaType constant as a label and value pair, in declaration order.
 */
package config.loader;

import com.lanbelor.cda.base.data.CdaType;
import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;

public class CdaTypeValuesLoader extends EhrBaseTemplateValuesLoader {

	public String[][] getLabeledMultiValues() {

		CdaType[] objCdaTypeArray = CdaType.values();
		// Each row holds the constant's string form twice, once as the label and once as the
		// value, so an enum with no constants yields an empty array.
		String[][] objValueArray = new String[objCdaTypeArray.length][2];

		for (int i = 0; i < objCdaTypeArray.length; i++) {
			objValueArray[i][0] = objCdaTypeArray[i].toString();
			objValueArray[i][1] = objCdaTypeArray[i].toString();
		}

		return objValueArray;

	}

}
