package com.lanbelor.xds.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Creates unique OIDs in the 2.25 arc (ISO/IEC 9834-8: the decimal value of a random UUID).
 */
public class OIDFactory
{
	private static final OIDFactory instance = new OIDFactory();

	private OIDFactory()
	{
	}

	public static OIDFactory getInstance()
	{
		return instance;
	}

	public String newOID()
	{
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, bytes).toString();
	}
}
