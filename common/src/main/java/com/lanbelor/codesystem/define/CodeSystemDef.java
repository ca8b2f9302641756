package com.lanbelor.codesystem.define;

/**
 * Names a code system: its name is its folder (value sets) or file (configurations) in the
 * configuration folder.
 */
public class CodeSystemDef {

	public static final CodeSystemDef Base = new CodeSystemDef("Base", "com.lanbelor.valueset.model.access.SchemeSetAccess");
	public static final CodeSystemDef GeoAdminUnits = new CodeSystemDef("GeoAdminUnits", "com.lanbelor.valueset.model.access.SchemeSetAccess");
	public static final CodeSystemDef PatientDemographics = new CodeSystemDef("PatientDemographics", "com.lanbelor.valueset.model.access.SchemeSetAccess");
	public static final CodeSystemDef XDW = new CodeSystemDef("XDW", "com.lanbelor.valueset.model.access.SchemeSetAccess");
	public static final CodeSystemDef XdsCodes = new CodeSystemDef("XdsCodes", "com.lanbelor.valueset.model.access.SchemeSetAccess");

	private final String name;
	private final String implClass;

	public CodeSystemDef(String name, String implClass) {
		this.name = name;
		this.implClass = implClass;
	}

	public String getName() {
		return name;
	}

	public String getImplClass() {
		return implClass;
	}

	public String toString() {
		return name;
	}
}
