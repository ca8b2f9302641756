/*
 * Defines audit-source kinds as constant CodedEntry values built at class load, all in the "IHE
 * Actors" code system; the class has no instances, only the constants.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * Kinds of audit sources: the IHE actor or product that sends the audit.
 */
public final class AuditSourceType {

	public static final CodedEntry IHE_IMAGE_MANAGER = actor("IMG_MANAGER", "IHE Image Manager");
	public static final CodedEntry IHE_DOCUMENT_SOURCE = actor("DOC_SOURCE", "IHE Document Source");
	public static final CodedEntry IHE_X_SERVICE_USER = actor("X_SERVICE_USER", "IHE X-Service User");
	public static final CodedEntry IHE_PIX_MANAGER = actor("PAT_IDENTITY_X_REF_MGR", "IHE PIX Manager");
	public static final CodedEntry IHE_PIX_CONSUMER = actor("PAT_IDENTITY_CONSUMER", "IHE PIX Consumer");
	public static final CodedEntry SPIRIT_TRANSACTION_BROKER = actor("TRANSACTION_BROKER", "Spirit Transaction Broker");

	private AuditSourceType() {
	}

	/**
	 * Keeps the code-system name in one place, so no constant can name a different one.
	 */
	private static CodedEntry actor(String code, String displayName) {
		return new CodedEntry(code, "IHE Actors", displayName);
	}
}
