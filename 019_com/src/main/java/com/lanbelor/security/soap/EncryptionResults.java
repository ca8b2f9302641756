package com.lanbelor.security.soap;

import org.w3c.dom.Document;

/**
 * The envelope after its encrypted parts have been decrypted.
 */
public class EncryptionResults {

	private Document envelope;

	public Document getEnvelope() {
		return envelope;
	}

	public void setDocument(Document envelope) {
		this.envelope = envelope;
	}
}
