package com.lanbelor.codesystem.access;

/**
 * An object of a code system (an endpoint, a service, a domain).
 */
public interface CodeObject {

	/** @return the key of the object in its code system */
	String cfgKey();
}
