package com.lanbelor.translog.log.obj;

/**
 * The product a transaction log is written by.
 */
public enum STLDevice {
	SpiritDcmServices, TelriLor
}
