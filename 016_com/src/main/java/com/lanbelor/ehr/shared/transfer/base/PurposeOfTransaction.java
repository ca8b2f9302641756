package com.lanbelor.ehr.shared.transfer.base;

/**
 * The purpose of use of a transaction.
 */
public enum PurposeOfTransaction {
	TREATMENT, EMERGENCY, OTHER
}
