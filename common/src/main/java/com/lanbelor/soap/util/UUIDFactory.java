package com.lanbelor.soap.util;

/**
 * Hands out new random UUIDs; callers add the "urn:uuid:" prefix where they need it.
 */
public class UUIDFactory
{
	private static final UUIDFactory instance = new UUIDFactory();

	private UUIDFactory()
	{
	}

	public static UUIDFactory getInstance()
	{
		return instance;
	}

	public UUID newUUID()
	{
		return new UUID(java.util.UUID.randomUUID());
	}
}
