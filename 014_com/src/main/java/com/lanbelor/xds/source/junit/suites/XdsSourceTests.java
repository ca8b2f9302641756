/*
 * Suite holding the single BrineZaWsdlTest class, run by AllXdsSourceTests after validation.
 */
package com.lanbelor.xds.source.junit.suites;

import com.lanbelor.xds.source.junit.BrineZaWsdlTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)

@Suite.SuiteClasses(BrineZaWsdlTest.class)

public class XdsSourceTests {

}
