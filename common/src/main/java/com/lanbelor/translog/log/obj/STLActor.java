package com.lanbelor.translog.log.obj;

/**
 * The actor within the product that writes a transaction log.
 */
public enum STLActor {
	FindSCP, ForwardQueue, IDP
}
