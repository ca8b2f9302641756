/*
 * Defines participant-object id kinds as constant CodedEntry values, each giving its own code,
 * code system and display name, so one table mixes RFC-3881, "Audit Tables" and "IHE Transactions"
 * entries.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * Kinds of participant object ids.
 */
public final class ParticipantObjectIDType {

	/**
	 * Only this entry has a numeric code in the RFC-3881 system; the next two use their own
	 * constant names as codes under "Audit Tables".
	 */
	public static final CodedEntry USER_IDENTIFIER = new CodedEntry("11", "RFC-3881", "User Identifier");
	public static final CodedEntry ROLE_IDENTIFIER = new CodedEntry("ROLE_IDENTIFIER", "Audit Tables", "Role Identifier");
	public static final CodedEntry ORGANIZATION_IDENTIFIER = new CodedEntry("ORGANIZATION_IDENTIFIER", "Audit Tables", "Organization Identifier");
	public static final CodedEntry IHE_TRANSACTION_RETRIEVES_IMAGES = new CodedEntry("RAD-16", "IHE Transactions", "Retrieve Images");
	public static final CodedEntry IHE_TRANSACTION_PROVIDE_AND_REGISTER_DOCUMENT_SET_B = new CodedEntry("ITI-41", "IHE Transactions", "Provide and Register Document Set-b");
	public static final CodedEntry IHE_TRANSACTION_PROVIDE_X_USER_ASSERTION = new CodedEntry("ITI-40", "IHE Transactions", "Provide X-User Assertion");

	private ParticipantObjectIDType() {
	}
}
