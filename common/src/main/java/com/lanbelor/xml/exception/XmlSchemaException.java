package com.lanbelor.xml.exception;

/**
 * A schema could not be read or compiled.
 */
public class XmlSchemaException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XmlSchemaException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
