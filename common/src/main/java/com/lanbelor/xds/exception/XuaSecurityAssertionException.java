/*
 * Checked exception that passes its message to Exception and adds nothing else.
 */
package com.lanbelor.xds.exception;

public class XuaSecurityAssertionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XuaSecurityAssertionException(String message)
	{
		super(message);
	}
}
