/*
 * Implements verify by returning null for every ConfigEntry, without reading the entry.
 */
package com.melvitro.testclasses;

import com.lanbelor.configuration.abstrac.VerifyEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;

public class VerifyTestClass		extends					VerifyEntryClass {


	@Override
	public String verify(ConfigEntry configEntry) {
		return null; 
	}

}
