package com.lanbelor.translog.log.obj;

/**
 * The kind of process a transaction log is written by.
 */
public enum STLType {
	Backend, Daemon
}
