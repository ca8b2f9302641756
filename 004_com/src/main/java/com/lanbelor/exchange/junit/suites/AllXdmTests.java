/*
 * Groups the XDM export, import and online import test classes so that JUnit runs all three as one
 * suite.
 */
package com.lanbelor.exchange.junit.suites;

import com.lanbelor.exchange.junit.XdmExportTest;
import com.lanbelor.exchange.junit.XdmImportOnlineTest;
import com.lanbelor.exchange.junit.XdmImportTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ XdmExportTest.class ,XdmImportTest.class, XdmImportOnlineTest.class })

public class AllXdmTests {

}
