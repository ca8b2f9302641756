package com.lanbelor.xds.codes.mapping;

/**
 * One entry of a code map: a code and its value, with its display text, classification and code
 * variable where the map gives them (CODEMAP.KEY@Display, @Classification, @CodeVariable).
 */
public class CodeItem {

	private final String code;
	private final String value;
	private String display, classification, codeVariable;

	public CodeItem(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() { return code; }
	public String getValue() { return value; }
	/** @return the display text, else the value */
	public String getDisplay() { return display != null ? display : value; }
	public void setDisplay(String display) { this.display = display; }
	public String getClassification() { return classification; }
	public void setClassification(String classification) { this.classification = classification; }
	public String getCodeVariable() { return codeVariable; }
	public void setCodeVariable(String codeVariable) { this.codeVariable = codeVariable; }

	public String toString() { return code + "=" + value; }
}
