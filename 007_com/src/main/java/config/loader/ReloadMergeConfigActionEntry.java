/*
 * Reloads the CDA merge configuration when the action runs and returns a success message. Neither
 * the session ID nor the config entry is used.
 */
package config.loader;

import com.lanbelor.configuration.abstrac.ActionEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;

@SuppressWarnings("serial")
public class ReloadMergeConfigActionEntry extends ActionEntryClass {

    public ReloadMergeConfigActionEntry() {
        // Empty default constructor
    }

    @Override
    public String action(String sessionID, ConfigEntry entry) throws Exception {
        try {
            CdaMerge.reloadMergeConfiguration();
            return "Reloading Cda Merge Configuration was successful.";
        }
        catch (Exception e) {
            // Every exception from the reload is caught here and printed to standard error. The
            // method then returns null, which is the only signal of failure the caller receives.
            e.printStackTrace();
            return null;
        }
    }

}
