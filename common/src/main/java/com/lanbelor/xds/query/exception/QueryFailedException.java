/*
 * Checked exception that carries only a message and no cause.
 */
package com.lanbelor.xds.query.exception;

public class QueryFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public QueryFailedException(String message)
	{
		super(message);
	}
}
