/*
 * Holds event type codes as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * Kinds of audited events.
 */
public final class AuditEventTypeCode {

	public static final CodedEntry PATIENT_MANAGEMENT = new CodedEntry("PATIENT_MANAGEMENT", "Audit Tables", "Patient Management");

	private AuditEventTypeCode() {
	}
}
