package com.lanbelor.license.ihe;

/**
 * Stand-in for the licence server's products.
 */
public enum Product {
	EHR_PORTAL, EHR_BASE
}
