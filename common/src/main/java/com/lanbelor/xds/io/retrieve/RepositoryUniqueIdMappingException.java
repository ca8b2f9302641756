/*
 * Checked exception that only carries a message and defines no other state.
 */
package com.lanbelor.xds.io.retrieve;

public class RepositoryUniqueIdMappingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryUniqueIdMappingException(String message)
	{
		super(message);
	}
}
