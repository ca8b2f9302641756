package com.lanbelor.authorization.exception;

/** A policy template that cannot be read or written. */
public class TemplateException extends Exception {
	private static final long serialVersionUID = 1L;

	public TemplateException(String message) {
		super(message);
	}
}
