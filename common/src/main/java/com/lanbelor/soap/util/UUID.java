package com.lanbelor.soap.util;

/**
 * A random (version 4) UUID; toString gives the 36-character form without "urn:uuid:".
 */
public class UUID
{
	private final java.util.UUID uuid;

	UUID(java.util.UUID uuid)
	{
		this.uuid = uuid;
	}

	@Override
	public String toString()
	{
		return uuid.toString();
	}
}
