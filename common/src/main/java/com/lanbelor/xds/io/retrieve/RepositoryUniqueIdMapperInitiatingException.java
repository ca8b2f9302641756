/*
 * Checked exception that carries only a message string and adds no fields or behavior.
 */
package com.lanbelor.xds.io.retrieve;

public class RepositoryUniqueIdMapperInitiatingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryUniqueIdMapperInitiatingException(String message)
	{
		super(message);
	}
}
