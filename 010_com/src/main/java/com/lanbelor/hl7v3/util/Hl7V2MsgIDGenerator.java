package com.lanbelor.hl7v3.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Message control IDs (MSH-10) for the messages the bridge sends: the start time and a counter.
 */
public class Hl7V2MsgIDGenerator {

	private static final Hl7V2MsgIDGenerator INSTANCE = new Hl7V2MsgIDGenerator();

	private final String prefix = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	private final AtomicLong counter = new AtomicLong();

	public static Hl7V2MsgIDGenerator instance() {
		return INSTANCE;
	}

	public String createNewMsgID() {
		return prefix + counter.incrementAndGet();
	}
}
