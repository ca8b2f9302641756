package com.melvitro.log.base;

import com.lanbelor.audit.transition.CodedValueType;

/**
 * An entry of the audit code tables.
 */
public class CodedEntry extends CodedValueType {

	/**
	 * A text of an entry.
	 */
	public static final class Text {
		private final String value;

		private Text(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public CodedEntry(String code, String codeSystemName, String displayName) {
		super(code, null, codeSystemName, displayName);
	}

	public Text getdisplayName() {
		return new Text(getDisplayName());
	}
}
