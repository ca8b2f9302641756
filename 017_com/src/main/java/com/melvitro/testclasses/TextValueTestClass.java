/*
 * Returns the fixed texts "without key" or "with key", whatever key is passed.
 */
package com.melvitro.testclasses;

import com.lanbelor.configuration.abstrac.TextValueClass;

public class TextValueTestClass 	extends					TextValueClass {

	@Override
	public String getTextValue() {
		return "without key"; 
	}

	@Override
	public String getTextValue(String key) {
		return "with key"; 
	}
	
}
