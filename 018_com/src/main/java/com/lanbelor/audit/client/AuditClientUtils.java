/*
 * Turns an audit DOM document into a string by passing its root element to AuditLib.
 */
package com.lanbelor.audit.client;

import com.lanbelor.audit.AuditLib;

import org.w3c.dom.Document;

/**
 * Helpers of the audit client.
 */
public final class AuditClientUtils {

	private AuditClientUtils() {
	}

	public static String fromXMLtoString(Document audit) {
		return AuditLib.toString(audit.getDocumentElement());
	}
}
