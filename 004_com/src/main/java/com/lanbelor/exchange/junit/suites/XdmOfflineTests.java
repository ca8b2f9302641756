/*
 * Runs the XDM export and import tests as one JUnit suite and leaves out the online import test.
 */
package com.lanbelor.exchange.junit.suites;

import com.lanbelor.exchange.junit.XdmExportTest;
import com.lanbelor.exchange.junit.XdmImportTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ XdmExportTest.class ,XdmImportTest.class })

public class XdmOfflineTests {

}
