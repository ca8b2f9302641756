package com.lanbelor.audit.dicomsupp95;

import com.lanbelor.audit.transition.CodedValueType;

/**
 * Media of a data export or import (DICOM CID 405 Media Type).
 */
public enum MediaTypes {

	USB("110030", "USB Disk Emulation"),
	COMPACT_FLASH("110034", "Compact Flash");

	private final CodedValueType code;

	MediaTypes(String code, String displayName) {
		this.code = new CodedValueType(code, null, "DCM", displayName);
	}

	public CodedValueType getCode() {
		return code;
	}
}
