/*
 * Serializable wrapper around a single message string, set once in the constructor and read-only
 * afterwards.
 */
package com.melvitro.applicationconfig;

import java.io.Serializable;

public class Message implements Serializable {
	private static final long serialVersionUID = 3587782773523014473L;
	private String message;

	public Message(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}
}
