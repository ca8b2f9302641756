/*
 * Supplies the labeled values for the Level2 configuration files by passing the Level2 config
 * directory, the label level2 and the xml extension to the inherited loader.
 */
package config.loader;

import com.lanbelor.cda.level2.CdaL2Creator;
import com.lanbelor.ehr.base.config.EhrBaseTemplateValuesLoader;

@SuppressWarnings("serial") 
public class CdaLevel2ConfigValuesLoader extends EhrBaseTemplateValuesLoader {

	//das ist die file extension der Level2-Konfigurationsdateien
	public static final String Level2Extension = "xml";

	public CdaLevel2ConfigValuesLoader(){
	}
	
	public String[][] getLabeledMultiValues() {

		// The two boolean flags are passed through unchanged, and their effect lies in the
		// inherited method.
		return getLabeledMultiValues(CdaL2Creator.ConfigDirectory.getPath(), "level2", new String[] {Level2Extension}, false, true);

	}

}
