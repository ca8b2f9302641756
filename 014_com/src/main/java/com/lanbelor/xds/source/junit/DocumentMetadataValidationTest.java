/*
 * JUnit tests that build document metadata with the inherited createDocumentMetadata1, make one
 * field invalid and expect DocumentValidation.validate to throw the matching exception type; a
 * test passes only if that exact exception escapes.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.source.junit.base.XdsSourceTestBase;
import com.lanbelor.xds.source.metadata.validation.DocumentValidation;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class DocumentMetadataValidationTest extends XdsSourceTestBase {
    @After
    public void tearDown() throws Exception 
    {
    	// Runs after every test; File.delete returns false instead of throwing when 1.pdf is
    	// absent.
    	new File("1.pdf").delete();
    }
    
    @Test(expected=EmptyFieldException.class)
    public void missingPatientID() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
    	// Null in the second argument, where the other tests pass "123", is what should trigger
    	// EmptyFieldException.
    	DocumentMetadata dm = createDocumentMetadata1("0", null, "1.pdf", null, null);
    	DocumentValidation dv = new DocumentValidation();
    	dv.validate(dm);  
    }
    
    @Test(expected=WrongFormatException.class)
    public void creationTimeWrongFormat() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
    	DocumentMetadata dm = createDocumentMetadata1("0", "123", "1.pdf", null, null);
    	// "today" is not a timestamp, so the format check must fail; the same value is reused for
    	// the service start and stop times below.
    	dm.setCreationTime("today");
    	DocumentValidation dv = new DocumentValidation();
    	dv.validate(dm);  
    }
    
    @Test(expected=WrongFormatException.class)
    public void serviceStartTimeWrongFormat() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
    	DocumentMetadata dm = createDocumentMetadata1("0", "123", "1.pdf", null, null);
    	dm.setServiceStartTime("today");
    	DocumentValidation dv = new DocumentValidation();
    	dv.validate(dm);  
    }
    
    @Test(expected=WrongFormatException.class)
    public void serviceStopTimeWrongFormat() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
    	DocumentMetadata dm = createDocumentMetadata1("0", "123", "1.pdf", null, null);
    	dm.setServiceStopTime("today");
    	DocumentValidation dv = new DocumentValidation();
    	dv.validate(dm);  
    }
    
    @Test(expected=DependingValuesException.class)
    public void parentUUIDWithoutRelationship() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
    	// A parent UUID paired with an empty relationship string, expecting the empty string to
    	// count as missing.
    	DocumentMetadata dm = createDocumentMetadata1("0", "123", "1.pdf", "urn:uuid:123", "");
    	DocumentValidation dv = new DocumentValidation();
    	dv.validate(dm);  
    }
    
    @Test(expected=DependingValuesException.class)
    public void relationshipWithoutParentUUID() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
    	// The reverse case: a relationship code with an empty parent UUID.
    	DocumentMetadata dm = createDocumentMetadata1("0", "123", "1.pdf", "", "RPLC");
    	DocumentValidation dv = new DocumentValidation();
    	dv.validate(dm);  
    }
    
}
