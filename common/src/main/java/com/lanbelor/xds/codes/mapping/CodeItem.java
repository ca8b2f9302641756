package com.lanbelor.xds.codes.mapping;

/**
 * One entry of a code map: a code and its value.
 */
public class CodeItem {

	private final String code;
	private final String value;

	public CodeItem(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() { return code; }
	public String getValue() { return value; }

	public String toString() { return code + "=" + value; }
}
