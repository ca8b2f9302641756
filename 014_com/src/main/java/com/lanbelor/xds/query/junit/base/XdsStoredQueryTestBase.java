package com.lanbelor.xds.query.junit.base;

import com.lanbelor.junit.TestTools;

/**
 * Base class of the XDS JUnit tests: test data from the class path, and where the SOAP traffic
 * is logged: xds_log "file" (system property xds.log) logs each exchange to a file of its own,
 * anything else to standard output.
 */
public class XdsStoredQueryTestBase extends TestTools
{
	protected String xds_log = System.getProperty("xds.log");
}
