/*
 * Reloads the CDA Level2 configuration on request and returns a status message describing the
 * outcome.
 */
package config.loader;

import com.lanbelor.cda.level2.CdaL2Creator;
import com.lanbelor.configuration.abstrac.ActionEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;

@SuppressWarnings("serial")
public class ReloadLevel2ConfigActionEntry extends ActionEntryClass {

	public ReloadLevel2ConfigActionEntry(){
		// default constructor
	}

	public String action(String sessionID, ConfigEntry entry) throws Exception {

		try {

			CdaL2Creator.reloadLevel2Configuration();
			return "Reloading Cda Level2 Configuration was successful.";

		} catch (Exception ex) {

			// Any failure is caught here, so no exception reaches the caller despite the throws
			// clause. The stack trace goes to standard error, and the caller receives null instead
			// of the success message.
			ex.printStackTrace();
			return null;

		}

	}

}
