/*
 * Checked exception that carries only a message and no cause.
 */
package com.lanbelor.xds.query.exception;

public class ResultParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResultParserException(String message)
	{
		super(message);
	}
}
