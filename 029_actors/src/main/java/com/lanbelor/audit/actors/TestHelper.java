package com.lanbelor.audit.actors;

import com.lanbelor.audit.AuditLib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * Checks audit messages with the audit message validation service that the system property
 * audit.validation.url names.
 */
public class TestHelper {

	public static final String VALIDATION_URL = "audit.validation.url";

	/**
	 * Posts the message to the service for the validator named, and fails unless it passes.
	 */
	public static void checkAgainstGazelle(String validatorName, Element message) throws Exception {
		String service = System.getProperty(VALIDATION_URL);
		if (service == null) {
			throw new IllegalStateException("No validation service: set -D" + VALIDATION_URL);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(service + "?validator="
				+ URLEncoder.encode(validatorName, StandardCharsets.UTF_8)).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(AuditLib.toString(message).getBytes(StandardCharsets.UTF_8));
		}
		String result;
		try (InputStream in = connection.getInputStream()) {
			result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (!result.startsWith("PASSED")) {
			throw new AssertionError(validatorName + ": " + result);
		}
	}
}
