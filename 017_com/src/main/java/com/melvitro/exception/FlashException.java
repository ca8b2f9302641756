/*
 * Checked exception carrying only a message, used by the services to reject a client request.
 */
package com.melvitro.exception;

/**
 *
 * Basic Exception Class
 *
 */

public class FlashException extends Exception
{
	private static final long serialVersionUID = 9129256993683205187L;

	public FlashException(String exception)
	{
		super(exception);
	}
}
