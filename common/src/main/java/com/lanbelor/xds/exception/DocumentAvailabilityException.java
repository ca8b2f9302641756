/*
 * Checked exception that only carries a message and adds no fields or behavior.
 */
package com.lanbelor.xds.exception;

public class DocumentAvailabilityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DocumentAvailabilityException(String message)
	{
		super(message);
	}
}
