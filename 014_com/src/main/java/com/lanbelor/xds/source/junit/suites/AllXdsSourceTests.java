/*
 * Runs the metadata validation suite and then XdsSourceTests in one JUnit run.
 */
package com.lanbelor.xds.source.junit.suites;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ MetadataValidationTests.class,
			    XdsSourceTests.class })

public class AllXdsSourceTests {

}
