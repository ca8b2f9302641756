/*
 * Collects four validation test classes into one suite, run in the listed order; it is included by
 * AllXdsSourceTests and XdsSourceOfflineTests.
 */
package com.lanbelor.xds.source.junit.suites;

import com.lanbelor.xds.source.junit.DocumentMetadataValidationTest;
import com.lanbelor.xds.source.junit.FolderMetadataValidationTest;
import com.lanbelor.xds.source.junit.SourceSchemaValidationTest;
import com.lanbelor.xds.source.junit.SubmissionSetMetadataValidationTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ DocumentMetadataValidationTest.class,
			    SubmissionSetMetadataValidationTest.class,
			    FolderMetadataValidationTest.class,
			    SourceSchemaValidationTest.class })

public class MetadataValidationTests {

}
