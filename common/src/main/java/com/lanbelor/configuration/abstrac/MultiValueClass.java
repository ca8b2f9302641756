package com.lanbelor.configuration.abstrac;

/**
 * Gives the values a multi-value configuration element may take. The console loads the
 * implementation by class name; it gives either plain values or labeled values ({label, value}
 * pairs), and plain values win where both are given.
 */
public abstract class MultiValueClass {

	public String[] getMultiValues() {
		return null;
	}

	/**
	 * @param parameter the address of the asking client
	 */
	public String[] getMultiValues(String parameter) {
		return null;
	}

	public String[][] getLabeledMultiValues() {
		return null;
	}

	public String[][] getLabeledMultiValues(String parameter) {
		return null;
	}
}
