package com.lanbelor.xml.exception;

/**
 * A document is not valid against its schema.
 */
public class XmlValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XmlValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
