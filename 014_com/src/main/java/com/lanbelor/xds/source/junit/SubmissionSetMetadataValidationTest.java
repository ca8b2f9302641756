/*
 * Checks that SubmissionSetValidation rejects submission sets built by the inherited
 * createSubmissionSet. Each test passes only if validate, or a step before it, throws the
 * exception type named in its @Test annotation.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.junit.base.XdsSourceTestBase;
import com.lanbelor.xds.source.metadata.validation.SubmissionSetValidation;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import org.junit.Test;

public class SubmissionSetMetadataValidationTest extends XdsSourceTestBase 
{
    
    @Test(expected=EmptyFieldException.class)
    public void missingPatientID() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
        // The null second argument must make validate throw EmptyFieldException. Any other
        // exception, or none, fails the test.
        SubmissionSetMetadata ssm = createSubmissionSet("0", null, "1122");
        SubmissionSetValidation ssv = new SubmissionSetValidation();
        ssv.validate(ssm);
    }

    @Test(expected=WrongFormatException.class)
    public void submissionTimeWrongFormat() throws EmptyFieldException, WrongFormatException, DependingValuesException
    {
        SubmissionSetMetadata ssm = createSubmissionSet("0", "123", null);
        // Overwrites the submission time with text that is not a date. For the test to pass, the
        // null third argument must not raise EmptyFieldException before the format check does.
        ssm.setSubmissionTime("today");
        SubmissionSetValidation ssv = new SubmissionSetValidation();
        ssv.validate(ssm);
    }

}
