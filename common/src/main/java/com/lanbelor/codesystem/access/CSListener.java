package com.lanbelor.codesystem.access;

/**
 * Told when a code system is read anew.
 */
public interface CSListener {

	void reloadStart(SpiritCodeSystem cs);

	void reloadFinihsed(SpiritCodeSystem cs);
}
