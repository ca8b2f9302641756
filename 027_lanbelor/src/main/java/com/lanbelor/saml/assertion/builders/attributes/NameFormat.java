/*
 * Parses a name-format string into a URI once, at construction, turning syntax errors into a
 * checked SAMLGenerationException.
 */
package com.lanbelor.saml.assertion.builders.attributes;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Encapsulate the nameFormat for a SAML Assertion attribute
 * 
 * 
 */
public class NameFormat {

	private final URI nameFormat;

	public NameFormat(final String _nameFormat) throws SAMLGenerationException {
		try {
			// A null argument throws NullPointerException here, which the catch below does not
			// convert.
			this.nameFormat = new URI(_nameFormat);

		} catch (final URISyntaxException e) {
			throw new SAMLGenerationException("Unable to convert the given value to URI", e);
		}
	}

	public URI getNameFormat() {
		return this.nameFormat;
	}
}
