/*
 * Checked exception holding just a message string, with no extra state or logic.
 */
package com.lanbelor.xds.exception;

public class MetadataParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MetadataParseException(String message)
	{
		super(message);
	}
}
