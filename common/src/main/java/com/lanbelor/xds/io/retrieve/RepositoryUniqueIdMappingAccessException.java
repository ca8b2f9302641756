/*
 * Checked exception holding only a message, passed straight to Exception, with no other state.
 */
package com.lanbelor.xds.io.retrieve;

public class RepositoryUniqueIdMappingAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryUniqueIdMappingAccessException(String message)
	{
		super(message);
	}
}
