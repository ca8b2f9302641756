/*
 * Builds metadata for each scenario with the inherited buildMetadata and checks the resulting DOM
 * Document against the ebXML registry schemas and the IHE XDS schema. Every test takes the same
 * path: buildMetadata returns a Document, validateSource hands it to validateV3, and validateV3
 * prints it to standard output and validates it with the single XmlValidator shared by all tests.
 * No assertions are made, so a test fails only through an exception from building or validating.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.xds.source.junit.base.XdsOnDemandValidationTestBase;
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

/* OnDemandSchemaValidationTest.java: JUnit tests for ensuring all scenarios in the IHE On-Demand Document Source profile are validated properly.
 *               Each test creates a metadata instance representing the calls described in the tests and then validates it. 
 */
public class OnDemandSchemaValidationTest extends XdsOnDemandValidationTestBase 
{
    /**
     * pat1 backs the folder scenarios and the replace-transformation one, pat2 only the
     * add-by-reference one, and pat3 the remaining document scenarios.
     */
    private static String pat1 = "88eac47e7b14423^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    private static String pat2 = "4eb4987682ad4ac^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    private static String pat3 = "c25070d9c5364df^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    /**
     * Used in three argument positions across the tests: fifth as the related document, seventh
     * for add-by-reference, and last as the folder.
     */
    private static String uuid = "urn:uuid:d403cf28-07bb-440a-bdf4-aaec4531faee";
    /**
     * Created once in setUpBeforeClass and reused by every test, so it must not be used before
     * that method has run.
     */
    private static XmlValidator validator = null;
   
    @BeforeClass 
    public static void setUpBeforeClass() throws Exception 
    {
        validator = new XmlValidator();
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
        // Identical to the folder-with-document case except that uuid fills the last argument.
        Document xml = buildMetadata("11730", pat1, "2.pdf", null, null,  null, null, true, uuid);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitReplaceTransformationForExistingDocument() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // uuid goes in the fifth argument with the code XFRM_RPLC in the sixth. The replace,
        // transformation and addendum tests below change only that code, the patient and the file.
        Document xml = buildMetadata("11736", pat1, "2.pdf", null, uuid, "XFRM_RPLC", null, false, null);
        validateSource(xml);
    }
    
    @Test
    public void validateSubmitAddByReferenceToSubmissionSet() throws IOException, XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException, EmptyFieldException, WrongFormatException, DependingValuesException 
    { 
        // Here uuid sits in the seventh argument and the flag is false, with no fifth or sixth
        // argument.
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
        // No file name is passed. uuid fills both the fifth and the last argument, with an empty
        // sixth argument.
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
     * Delegates straight to validateV3, so unlike SourceSchemaValidationTest the metadata is
     * validated exactly as built, with no conversion step.
     */
    private void validateSource(Document metadata) throws XmlSchemaException, XmlValidationException, MetadataCreationException, ParserConfigurationException 
    {
        // Validate version 3
        validateV3(metadata);
    }
    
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
        
        // A new array of streams is opened on each call, because an InputStream can be read only
        // once and every test validates separately. xml.xsd and the ebXML schemas are listed
        // before ihexds.xsd.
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
