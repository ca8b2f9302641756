/*
 * Maps custodian OIDs to logo names held in a properties file in the CDA styles config folder. The
 * map is loaded at class initialization, where a failure is logged and replaced by an empty map,
 * and reloadLogoProperties can swap it later; mapLogo always reads the current map.
 */
package config.loader;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.ehr.base.session.EhrApplication;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CdaLogoLoader {

	private static final Logger sysLog = Logger.getLogger("CdaLogoLoader");
	public final static File ConfigDirectory = EhrApplication.getInstance().getConfigFileCore("cda/styles");
	public static final String ResourcePath = "styles";
	public static final String CdaLogoMappingFile = "properties_logoMapping.xml";
	
	/**
	 * Declared after ConfigDirectory so that field is already set when this initializer runs;
	 * volatile lets mapLogo see a reloaded map without locking.
	 */
	private static volatile Properties objLogoMapping  = loadLogoMapping();
	
	private static Properties loadLogoMapping(){
		try {
			return FileUtilities.loadProperties(ConfigDirectory.getPath(), ResourcePath, CdaLogoMappingFile);
		} catch (Exception e) {
			sysLog.error("Error when try to load custdian logo Map.", e);
			return new Properties();
		}
	}
	
	public static String mapLogo(final String strCustodianOID) throws Exception{
		String strLogo = objLogoMapping.getProperty(strCustodianOID);
		// An entry equal to its own key counts as missing, e.g. "1.2.3"="1.2.3" yields "" and a
		// warning.
		if(strLogo == null || strLogo.equals("") || strLogo.equals(strCustodianOID)){
			sysLog.warn("No logo found for custodian OID '"+strCustodianOID+"'.");
			strLogo = "";
		}
		
		return strLogo;
	}
	
	/**
	 * Unlike the initial load, errors propagate here, and the current map is kept because the
	 * field is assigned only after a successful load.
	 */
	public static void reloadLogoProperties() throws Exception{
		synchronized (CdaLogoLoader.class) {
			objLogoMapping = FileUtilities.loadProperties(ConfigDirectory.getPath(), ResourcePath, CdaLogoMappingFile);
		}
	}
}
