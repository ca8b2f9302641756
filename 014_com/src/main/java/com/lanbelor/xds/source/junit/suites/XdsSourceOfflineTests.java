/*
 * Runs only the metadata validation suite, leaving out XdsSourceTests.
 */
package com.lanbelor.xds.source.junit.suites;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ MetadataValidationTests.class })

public class XdsSourceOfflineTests {

}
