package com.lanbelor.audit.transition;

/**
 * A coded value of an audit message (DICOM PS3.15 A.5 CodedValueType): the code, its coding
 * system (by OID or by name) and the text shown for it.
 */
public class CodedValueType {

	private final String code;
	private final String codeSystem;
	private final String codeSystemName;
	private final String displayName;

	public CodedValueType(String code, String codeSystem, String codeSystemName, String displayName) {
		this.code = code;
		this.codeSystem = codeSystem;
		this.codeSystemName = codeSystemName;
		this.displayName = displayName;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The coding system name, or its OID when no name is given.
	 */
	public String getCodeSystemName() {
		return codeSystemName != null ? codeSystemName : codeSystem;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return code + " (" + getCodeSystemName() + ", " + displayName + ")";
	}
}
