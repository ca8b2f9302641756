/*
 * Builds Document Source metadata for each scenario with the inherited buildMetadata, converts it
 * with a shared RequestDocumentV3, and validates the converted DOM against the ebXML registry
 * schemas and the IHE XDS schema. Each test calls validateSource, which passes the original
 * metadata to validateV2, then converts it with convertToV3 and hands the result to validateV3.
 * validateV3 prints the XML and runs the validator. The validator and the converter are created
 * once in setUpBeforeClass and shared across tests. No assertions are made, so only exceptions
 * from building, converting or validating fail a test.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.xds.source.io.RequestDocumentV3;
import com.lanbelor.xds.source.junit.base.XdsSourceValidationTestBase;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;
import com.lanbelor.xml.exception.XmlSchemaException;
import com.lanbelor.xml.exception.XmlValidationException;
import com.lanbelor.xml.validation.XmlValidator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/* SourceSchemaValidationTest.java: JUnit tests for ensuring all scenarios in the ITI Document Source profile are validated properly.
 *               Each test creates a metadata instance representing the calls described in the tests and 
 *               then validates it. 
 */
public class SourceSchemaValidationTest extends XdsSourceValidationTestBase 
{
    // Patients to use
    private static String pat1 = "88eac47e7b14423^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    /**
     * pat2 serves only the add-by-reference test. pat1 covers the folder and
     * replace-transformation tests, and pat3 the other document tests.
     */
    private static String pat2 = "4eb4987682ad4ac^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    private static String pat3 = "c25070d9c5364df^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    /**
     * Passed in the fifth argument as the related document, the seventh for add-by-reference, and
     * the last as the folder.
     */
    private static String uuid = "urn:uuid:d403cf28-07bb-440a-bdf4-aaec4531faee";
    private static XmlValidator validator = null;
    /**
     * Every test's metadata goes through this one instance, so any state it keeps carries from one
     * test to the next.
     */
    private static RequestDocumentV3 rd3 = null;
   
    /**
     * set up variables for tests - one XML validator and one RequestDocument for 
     * the entire lifetime of the tests as these will be reused.
     */
    @BeforeClass 
    public static void setUpBeforeClass() throws Exception 
    {
        validator = new XmlValidator();
        rd3 = new RequestDocumentV3();
    }
    
   
    @Test
    public void validateCreateFolder() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // Only the first argument, the patient and the true flag are set, and every other argument
        // is null.
        Document xml = buildMetadata("11728", pat1, null, null, null, null, null, true, null);
        validateSource(xml);
    }
    
    @Test
    public void validateCreateFolderWithInitialDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        Document xml = buildMetadata("11729", pat1, "1.pdf", null, null,  null, null, true, null);
        validateSource(xml);
    }
    
    @Test
    public void validateAddDocumentToFolder() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // Identical to the previous case except that uuid fills the last argument.
        Document xml = buildMetadata("11730", pat1, "2.pdf", null, null,  null, null, true, uuid);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitReplaceTransformationForExistingDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // uuid in the fifth argument with XFRM_RPLC in the sixth. The later RPLC, XFRM and APND
        // tests vary just this code, the patient and the file.
        Document xml = buildMetadata("11736", pat1, "2.pdf", null, uuid, "XFRM_RPLC", null, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitAddByReferenceToSubmissionSet() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // uuid in the seventh argument with the flag false and no fifth or sixth argument.
        Document xml = buildMetadata("11737", pat2, "3.pdf", null, null, null, uuid, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitOneDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        Document xml = buildMetadata("11746", pat3, "1.pdf", null, null,  null, null, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitTwoDocuments() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        Document xml = buildMetadata("11747", pat3, "2.pdf", "3.pdf", null, null, null, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateReplaceExistingDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        Document xml = buildMetadata("11748", pat3, "2.pdf", null, uuid, "RPLC", null, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitTransformationForExistingDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        Document xml = buildMetadata("11750", pat3, "1.pdf", null, uuid, "XFRM", null, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateAddExistingDocumentToExistingFolder() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // No file name is passed. uuid fills both the fifth and the last argument, and the sixth
        // is empty.
        Document xml = buildMetadata("11972", pat1, null, null, uuid, "", null, true, uuid);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitAddendumForExistingDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        Document xml = buildMetadata("11976", pat3, "1.pdf", null, uuid, "APND", null, false, null);
        validateSource(xml);
    }
    
    /**
     * validate the metadata as XDS V2 and, after converting it, as XDS V3
     * 
     * @param metadata
     * @throws XmlSchemaException
     * @throws XmlValidationException
     * @throws MetadataCreationException
     * @throws ParserConfigurationException
     */
    private void validateSource(Document metadata) throws XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException 
    {
        // validate v2
        validateV2(metadata);
        
        // convert to v3
        Document v2_to_v3 = rd3.convertToV3(metadata);
        // Only the converted document is checked against the schemas. An exception from
        // convertToV3 above fails the test before this line runs.
        validateV3(v2_to_v3);
    }
    
    /**
     * validate a v2 document
     * 
     * @param v2
     * @throws XmlSchemaException
     * @throws XmlValidationException
     */
    private void validateV2(Document v2) throws XmlSchemaException, XmlValidationException 
    {
        //TODO implement v2
    }
    
    /**
     * validate a v3 document
     * 
     * @param v3
     * @throws XmlSchemaException
     * @throws XmlValidationException
     */
    private void validateV3(Document v3) throws XmlSchemaException, XmlValidationException 
    {
        try
        {
            // A failure to print is caught and only logged, so it never fails the test and
            // validation still runs.
            new XmlSerializer().serialize(v3, System.out);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        // The streams are opened anew on every call because an InputStream can be read only once.
        // xml.xsd and the ebXML schemas come before ihexds.xsd.
        InputStream[] schemas_wsdl = new InputStream[]
        {
            getInputStream("com/lanbelor/xds/xsd/wsdl/schema/xml.xsd"),
            getInputStream("com/lanbelor/xds/xsd/wsdl/schema/rim.xsd"),
            getInputStream("com/lanbelor/xds/xsd/wsdl/schema/rs.xsd"),
            getInputStream("com/lanbelor/xds/xsd/wsdl/schema/lcm.xsd"),
            getInputStream("com/lanbelor/xds/xsd/wsdl/schema/query.xsd"),
            getInputStream("com/lanbelor/xds/xsd/wsdl/ihexds.xsd"),
        };
       
        // Any exception thrown here propagates out of the test and fails it.
        validator.validate(v3, schemas_wsdl);
    }
}
