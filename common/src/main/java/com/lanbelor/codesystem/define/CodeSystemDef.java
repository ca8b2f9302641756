package com.lanbelor.codesystem.define;

/**
 * The names of the product's code systems.
 */
public class CodeSystemDef {

	public static final String general = "general";
	public static final String Base = "Base";
	public static final String XdsCodes = "XdsCodes";
	public static final String XDW = "XDW";
	public static final String GeoAdminUnits = "GeoAdminUnits";
	public static final String PatientDemographics = "PatientDemographics";
}
