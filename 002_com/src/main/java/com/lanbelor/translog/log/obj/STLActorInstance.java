package com.lanbelor.translog.log.obj;

/**
 * One instance of an actor that writes a transaction log, e.g. the calling and called AE of a
 * find.
 */
public class STLActorInstance {

	private final String name;

	public STLActorInstance(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public String toString() { return name; }
}
