/*
 * Reports the application's release version and build timestamp to a Flash client by loading a
 * release-info class by name and translating a two-string configuration object.
 */
package com.melvitro.version;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.releaseinfo.ReleaseInfo;
import com.melvitro.applicationconfig.ConfigurationDTO;

import flashgateway.io.ASObject;

public class VersionService {
	
	public ASObject getVersion(ASObject aso) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class<?> clazz = Class.forName("dalvotec.AppReleaseInfo");
		ReleaseInfo version = (ReleaseInfo)clazz.newInstance();
		// Example: version "1.0" and build number "42" give "1.0 build 42".
		String v = version.getVersion() + " build " + version.getBuildNumber();
		String t = version.getBuildTimeStamp();
		return (ASObject)new ASTranslator().toActionScript(new ConfigurationDTO(new String[]{v, t}));
	}
}
