package com.lanbelor.license.ihe;

/**
 * Stand-in for the licence server's IHE profiles.
 */
public enum Profile {
	XDS_CONSUMER, XDS_SOURCE, PDQ, PIX, XCA, XUA
}
