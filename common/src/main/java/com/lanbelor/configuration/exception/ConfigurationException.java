package com.lanbelor.configuration.exception;

/**
 * A configuration can't be read: it, a node or a value is missing or can't be parsed.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = -1502254710893425641L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
