package com.lanbelor.configuration.abstrac;

/**
 * Gives the text of a configuration element; the console loads the implementation by class name.
 */
public abstract class TextValueClass {

	public abstract String getTextValue();

	public abstract String getTextValue(String key);
}
