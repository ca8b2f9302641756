/*
 * Supplies the labeled values for the merge configuration files by passing the merge config
 * directory, the label merge and the xml extension to the inherited loader.
 */
package config.loader;

import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;
import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;

public class CdaMergeConfigValuesLoader extends EhrBaseTemplateValuesLoader {

	/** 
	 * Merge file extension: "xml"
	 */
	public static final String MergeExtension = "xml";
	
	public CdaMergeConfigValuesLoader() {
	}

	@Override
	public String[][] getLabeledMultiValues() {
		return getLabeledMultiValues(CdaMerge.ConfigDirectory.getPath(), "merge", new String[] { MergeExtension }, false, true);
	}

}
