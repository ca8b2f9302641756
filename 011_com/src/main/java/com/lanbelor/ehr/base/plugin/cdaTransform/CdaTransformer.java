package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.cda.mimetype.MimeType;
import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.ehr.base.plugin.cdaTransform.jtidy.JTidy;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSServletExecStoreObjBase;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.filesystem.StreamEncodingDetector;
import com.lanbelor.translation.Translation;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.transformation.XmlTransformer;
import com.melvitro.archive.log.transaction.Transaction;

import config.data.CdaStylesheet;
import config.loader.CdaLogoLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class CdaTransformer {

    private static final Logger sysLog = Logger.getLogger("CdaTransformer");

    /* Directory in the file system to store the configuration files */
    public static final File ConfigDirectory = EhrApplication.getInstance().getConfigFileCore("cda/styles");

    /* Resource path of the stylesheets */
    public static final String ResourcePath = "styles";

    /**
     * JTidy for cleaning up the HTML
     */
    private JTidy objTidy = new JTidy();


    /**
     * Constructor of CDA transformer class
     *
     * @throws Exception
     */
    public CdaTransformer() throws Exception {
    }


    /**
     * Transform CDA in HTML format
     *
     * @param objTrans                    Transaction
     * @param objSession                  SessionBase
     * @param xmlCDA                      CDA XML document
     * @param objStylesheetTemplate       CDA Stylesheet template including properties to render the CDA
     * @param strTranslationLanguage      Translation language
     * @param intStylesheetURLTimeout     Stylesheet URL timeout in milliseconds
     * @return InputStream with HTML content
     * @throws Exception
     */
    public InputStream transformCda2Html(Transaction objTrans, EhrSessionBase objSession, Document xmlCDA, CdaStylesheet objStylesheetTemplate, String strTranslationLanguage, int intStylesheetURLTimeout) throws Exception {
        String cnstMethod = "transformCda2Html: ";

        if (xmlCDA == null) {
            throw new Exception("Document is null. Cannot convert document to PDF.");
        }

        InputStream objHtmlInStream = null;
        boolean bolIsReferencedStylesheet = false; // Stylesheet is referenced in CDA
        InputStream objStylesheetStream = null;

        /* Read referenced stylesheet from CDA, if available and remote URL */
        objStylesheetStream = readReferencedStylesheet(objTrans, xmlCDA, intStylesheetURLTimeout);

        if (objStylesheetStream == null) {
            /* Setup style sheet. */
            /* Set the parameters derived from the stylesheet element config file */
            setStylesheetValues(xmlCDA.getDocumentElement(), objStylesheetTemplate);

            /* Read style sheet */
            /* Use local stylesheet, if referenced stylesheet is not available */
            Transaction tReadConfigStylesheet = objTrans.addChild("streamStylesheetFromFile");
            objStylesheetStream = getStylesheet(objStylesheetTemplate.getStylesheet());
            tReadConfigStylesheet.stop();
            prepareNonXmlBodyHandling(objTrans, objSession, xmlCDA, objStylesheetTemplate.getMediaEmbedding());
            if (objStylesheetTemplate.isDisplayTranslation()) {
                Transaction tSetAttributesForTranslation = objTrans.addChild("setAttributesForTranslation");
                objTrans.addInfo(cnstMethod + "Set attributes for code translation in text sections.");

                // add additional translation attributes to code elements within the text section of the CDA, e.g. drug code elements.
                addTranslationEntriesToTextEntries(xmlCDA);
                tSetAttributesForTranslation.stop();
            }
        } else { //  referenced stylesheet is available
            bolIsReferencedStylesheet = true;
        }

        /* Transform CDA in HTML */
        Transaction tTransform = objTrans.addChild("transformCdaToHtml");
        ByteArrayOutputStream objHtmlOutStream = new ByteArrayOutputStream();
        XmlTransformer transformer = new XmlTransformer();
        transformer.setSecureProcessing(bolIsReferencedStylesheet); // a stylesheet the CDA names is not trusted
        transformer.transform(xmlCDA, objStylesheetStream, objHtmlOutStream);
        tTransform.stop();
        objTrans.addFine(cnstMethod + "Size of transformed OutputStream: " + objHtmlOutStream.size() + " bytes");
        removeStylesheetValues(xmlCDA.getDocumentElement());

        // convert OutputStream to InputStream
        Transaction tConvertOutIn  = objTrans.addChild("convertOutToInputStream");
        objHtmlInStream = FileSystemUtil.copyOutIn(objHtmlOutStream);
        objHtmlOutStream.close();
        tConvertOutIn.stop();

        if (!bolIsReferencedStylesheet && (objStylesheetTemplate.isDisplayTranslation() || objStylesheetTemplate.isTranslateLabels())) { // Translation is only possible, if stylesheet is not referenced in CDA
            Transaction tDetectInputStreamEncoding = objTrans.addChild("detectInputStreamEncoding");
            StreamEncodingDetector objEncodingDetector = new StreamEncodingDetector(objHtmlInStream, objStylesheetTemplate.getEncoding());
            String strEncoding = objEncodingDetector.getEncoding();
            tDetectInputStreamEncoding.stop();

            if (objStylesheetTemplate.isTranslateLabels()) {
                objTrans.addInfo(cnstMethod + "Translate labels in HTML file for language '" + strTranslationLanguage + "'.");
                Transaction tTranslateLabelsInHtml = objTrans.addChild("translateLabelsInHtml");
                String strHTML = convertInputStreamToString(objHtmlInStream, strEncoding);
                strHTML = Translation.translateLabelsInHTML(strHTML, strTranslationLanguage);
                objHtmlInStream = convertStringToInputStream(strHTML, strEncoding);
                tTranslateLabelsInHtml.stop();
            }

            if (objStylesheetTemplate.isDisplayTranslation()) {
                Transaction tTransformConformHtml = objTrans.addChild("transformHtmlInConformHtml");
                objHtmlInStream = cleanUpHtml(objHtmlInStream, strEncoding);
                tTransformConformHtml.stop();
            }
        }

        return objHtmlInStream;
    }


    /**
     * Transform XML in HTML
     *
     * @param xmlDocument                 XML document
     * @param strBaseStylePath            Base path of stylesheet, javascript and CSS files
     * @param objStylesheetStream         Stylesheet stream
     * @param strDefaultEncoding          Default encoding of document stream
     * @param strDateFormat               Date format
     * @param strTimeFormat               Time format
     * @param strTranslationLanguage      Translation language
     * @param mapParameter                Parameters map including key-value pairs to set parameter in used XSLT document
     * @return ByteArrayOutputStream with HTML content
     * @throws Exception                  Exception
     */
    public ByteArrayOutputStream transformXmlToHtml(Document xmlDocument, String strBaseStylePath, InputStream objStylesheetStream, String strDefaultEncoding, String strDateFormat, String strTimeFormat, String strTranslationLanguage, HashMap<String, Object> mapParameter) throws Exception {
        return transformXmlToHtml(xmlDocument, strBaseStylePath, objStylesheetStream, strDefaultEncoding, strDateFormat, strTimeFormat, strTranslationLanguage, mapParameter, false);
    }


    /**
     * Transform XML in HTML
     *
     * @param xmlDocument                 XML document
     * @param strBaseStylePath            Base path of stylesheet, javascript and CSS files
     * @param objStylesheetStream         Stylesheet stream
     * @param strDefaultEncoding          Default encoding of document stream
     * @param strDateFormat               Date format
     * @param strTimeFormat               Time format
     * @param strTranslationLanguage      Translation language
     * @param mapParameter                Parameters map including key-value pairs to set parameter in used XSLT document
     * @param useSaxon                    Transform with Saxon or other transformer
     * @return ByteArrayOutputStream with HTML content
     * @throws Exception                  Exception
     */
    public ByteArrayOutputStream transformXmlToHtml(Document xmlDocument, String strBaseStylePath, InputStream objStylesheetStream, String strDefaultEncoding, String strDateFormat, String strTimeFormat, String strTranslationLanguage, HashMap<String, Object> mapParameter, boolean useSaxon) throws Exception {
        String cnstMethod = "transformXmlToHtml: ";

        if (xmlDocument == null) {
            throw new Exception("Document is null. Cannot convert document to HTML.");
        }

        if (objStylesheetStream == null) {
            throw new Exception("Stylesheet is null. Cannot convert document to HTML.");
        }

        sysLog.info("transformXmlToHtml: useSaxon: " + useSaxon);

        // Setup style sheet if BaseStylePath is given
        if (strBaseStylePath != null && !strBaseStylePath.equals("")) {
            strBaseStylePath = appendSeparatorToUrl(strBaseStylePath);

            sysLog.info(cnstMethod + "BaseStylePath: " + strBaseStylePath);

            /* Set the parameters derived from the stylesheet element config file */
            setStylesheetValues(xmlDocument.getDocumentElement(), strBaseStylePath, strDateFormat, strTimeFormat);
        }

        /* Transform with different transformer implementations and return OutputStream */
        ByteArrayOutputStream objHtmlOutStream = new ByteArrayOutputStream();
        XmlTransformer transformer = new XmlTransformer(useSaxon);
        transformer.transform(xmlDocument, objStylesheetStream, objHtmlOutStream, mapParameter);
        sysLog.info(cnstMethod + "Transformation of document to HTML is finished.");

        /* Remove parameters for transformation from CDA document */
        removeStylesheetValues(xmlDocument.getDocumentElement());

        /* Translate labels in HTML, if language is set */
        if (strTranslationLanguage != null && !strTranslationLanguage.equals("")) {
            sysLog.info(cnstMethod + "Translate labels in HTML file for language '" + strTranslationLanguage + "'.");
            StreamEncodingDetector objEncodingDetector = new StreamEncodingDetector(FileSystemUtil.copyOutIn(objHtmlOutStream), strDefaultEncoding);
            String strEncoding = objEncodingDetector.getEncoding();
            String strHTML = (strEncoding != null && !strEncoding.equals("")) ? objHtmlOutStream.toString(strEncoding) : convertOutputStreamToString(objHtmlOutStream);
            strHTML = Translation.translateLabelsInHTML(strHTML, strTranslationLanguage);
            objHtmlOutStream = convertStringToOutputStream(strHTML, strEncoding);
        }

        return objHtmlOutStream;
    }


    /**
     * Transform CDA in PDF
     *
     * @param objTrans                    Transaction
     * @param objSession                  SessionBase
     * @param xmlCDA                      CDA document
     * @param objStylesheetTemplate       CDA Stylesheet template including properties to render the CDA
     * @param strTranslationLanguage      Translation language
     * @param intStylesheetURLTimeout     Stylesheet URL timeout in milliseconds
     * @return ByteArrayOutputStream with PDF content
     * @throws Exception                  Exception
     */
    public ByteArrayOutputStream transformCdaToPdf(Transaction objTrans, EhrSessionBase objSession, Document xmlCDA, CdaStylesheet objStylesheetTemplate, String strTranslationLanguage, int intStylesheetURLTimeout) throws Exception {
        String cnstMethod = "transformCdaToPdf: ";

        if (xmlCDA == null) {
            throw new Exception("Document is null. Cannot convert document to PDF.");
        }

        ByteArrayOutputStream objPdfOutStream = new ByteArrayOutputStream();

        boolean bolIsReferencedStylesheet = false; // Stylesheet is referenced in CDA
        InputStream objStylesheetStream = null;

        /* Read referenced stylesheet from CDA, if available and remote URL */
        objStylesheetStream = readReferencedStylesheet(objTrans, xmlCDA, intStylesheetURLTimeout);

        if (objStylesheetStream == null) { // Referenced stylesheet is not available
            /* Setup style sheet. */
            /* Set the parameters derived from the stylesheet element config file */
            setStylesheetValues(xmlCDA.getDocumentElement(), objStylesheetTemplate);
            XmlCreator.addAttribute(xmlCDA.getDocumentElement(), "printView", "true"); // Mark the print view for the stylesheet

            /* Read style sheet */
            /* Use local stylesheet, if referenced stylesheet is not available */
            Transaction tReadConfigStylesheet = objTrans.addChild("streamStylesheetFromFile");
            objStylesheetStream = getStylesheet(objStylesheetTemplate.getStylesheet());
            tReadConfigStylesheet.stop();
            prepareNonXmlBodyHandling(objTrans, objSession, xmlCDA, objStylesheetTemplate.getMediaEmbedding());
        } else { // referenced stylesheet is available
            bolIsReferencedStylesheet = true;
        }

        /* Transform CDA in HTML */
        Transaction tTransformCdaToHtml = objTrans.addChild("transformCdaToHtml");
        ByteArrayOutputStream objHtmlOutStream = new ByteArrayOutputStream();
        XmlTransformer transformer = new XmlTransformer();
        transformer.setSecureProcessing(bolIsReferencedStylesheet); // a stylesheet the CDA names is not trusted
        transformer.transform(xmlCDA, objStylesheetStream, objHtmlOutStream);
        tTransformCdaToHtml.stop();
        XmlCreator.removeAttribute(xmlCDA.getDocumentElement(), "printView");
        removeStylesheetValues(xmlCDA.getDocumentElement());
        objTrans.addFine(cnstMethod + "Size of transformed OutputStream: " + objHtmlOutStream.size() + " bytes");

        // convert OutputStream to InputStream
        Transaction tConvertOutIn  = objTrans.addChild("convertOutToInputStream");
        InputStream objHtmlInStream = FileSystemUtil.copyOutIn(objHtmlOutStream);
        objHtmlOutStream.close();
        tConvertOutIn.stop();

        // Get encoding of HTML
        Transaction tDetectInputStreamEncoding = objTrans.addChild("detectInputStreamEncoding");
        StreamEncodingDetector objEncodingDetector = new StreamEncodingDetector(objHtmlInStream, objStylesheetTemplate.getEncoding());
        String strEncoding = objEncodingDetector.getEncoding();
        tDetectInputStreamEncoding.stop();

        if (!bolIsReferencedStylesheet && objStylesheetTemplate.isTranslateLabels()) { // Translation is only possible, if stylesheet is not referenced in CDA
            objTrans.addInfo(cnstMethod + "Translate labels in HTML file for language '" + strTranslationLanguage + "'.");
            Transaction tTranslateLabelsInHtml = objTrans.addChild("translateLabelsInHtml");
            String strHTML = convertInputStreamToString(objHtmlInStream, strEncoding);
            strHTML = Translation.translateLabelsInHTML(strHTML, strTranslationLanguage);
            objHtmlInStream = convertStringToInputStream(strHTML, strEncoding);
            tTranslateLabelsInHtml.stop();
        }

        objTrans.addInfo(cnstMethod + "Transform HTML to conform HTML.");
        Transaction tTransformHtmltoXml = objTrans.addChild("transformHtmlToXml");
        objTidy.setEncoding(strEncoding);
        Document xmlHTML = objTidy.transformHtmlToXml(objHtmlInStream);
        tTransformHtmltoXml.stop();

        /* Transform HTML to PDF */
        objTrans.addInfo(cnstMethod + "Transform HTML with the BaseStyleUrl '" + objStylesheetTemplate.getPdfBaseStyleUrl() + "' to PDF.");
        Transaction tTransformHtmlToPdf = objTrans.addChild("transformHtmlToPdf");
        ITextRenderer objRenderer = new ITextRenderer();
        objRenderer.setDocument(xmlHTML, objStylesheetTemplate.getPdfBaseStyleUrl());
        objRenderer.layout();
        objRenderer.createPDF(objPdfOutStream);
        tTransformHtmlToPdf.stop();

        return objPdfOutStream;
    }


    /**
     * Transform CDA Level 3 in a CDA level 1 with an embedded PDF
     *
     * @param objTrans                    Transaction
     * @param objSession                  SessionBase
     * @param xmlCDA                      CDA L3 document
     * @param objStylesheetTemplate       CDA Stylesheet template including properties to render the CDA
     * @param strTranslationLanguage      Translation language
     * @param intStylesheetURLTimeout     Stylesheet URL timeout in milliseconds
     * @return CDA document with embedded PDF
     * @throws Exception
     */
    public Document transformCdaL3ToL1(Transaction objTrans, EhrSessionBase objSession, Document xmlCDA, CdaStylesheet objStylesheetTemplate, String strTranslationLanguage, int intStylesheetURLTimeout) throws Exception {
        ByteArrayOutputStream objPdfOutStream = null;

        try {
            objPdfOutStream = transformCdaToPdf(objTrans, objSession, xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);

            if (objPdfOutStream != null) {
                return transformCdaL3ToL1(xmlCDA, objPdfOutStream.toByteArray());
            } else {
                throw new Exception("Transformation of CDA in PDF was not successful with Stylesheet:\n" + objStylesheetTemplate);
            }
        } finally {
            if (objPdfOutStream != null) {
                objPdfOutStream.close();
            }
        }
    }


    /**
     * Transform CDA Level 3 in a CDA level 1 with an embedded PDF. Sets environment parameter of style sheet.
     *
     * @param xmlCDA                      CDA L3 document
     * @param strPdfBaseStylePath         Base style path for converting HTML to PDF
     * @param strStylesheet               Style sheet for transforming CDA in HTML
     * @param strEncoding                 Default encoding of CDA
     * @param strDateFormat               Date format
     * @param strTimeFormat               Time format
     * @param strTranslationLanguage      Translation language
     * @return CDA document with embedded PDF
     * @throws Exception
     */
    public Document transformCdaL3ToL1(Document xmlCDA, String strPdfBaseStylePath, String strStylesheet, String strEncoding, String strDateFormat, String strTimeFormat, String strTranslationLanguage) throws Exception {
        ByteArrayOutputStream objPdfOutStream = null;

        try {
            InputStream objStylesheetStream = getStylesheet(strStylesheet);
            objPdfOutStream = transformXmlToPdf(xmlCDA, strPdfBaseStylePath, objStylesheetStream, strEncoding, strDateFormat, strTimeFormat, strTranslationLanguage, null);

            if (objPdfOutStream != null) {
                return transformCdaL3ToL1(xmlCDA, objPdfOutStream.toByteArray());
            } else {
                throw new Exception("Transformation of CDA in PDF was not successful with Stylesheet:" + strStylesheet);
            }
        } finally {
            if (objPdfOutStream != null) {
                objPdfOutStream.close();
            }
        }
    }


    /**
     * Transform CDA Level 3 in a CDA level 1 with an embedded PDF
     *
     * @param xmlCDA CDA L3 document
     * @param bytePdfArray Byte array of PDF content
     * @return CDA document with embedded PDF
     * @throws Exception
     */
    public Document transformCdaL3ToL1(Document xmlCDA, byte[] bytePdfArray) throws Exception {


        if (bytePdfArray == null) {
            throw new Exception("PDF byte array is null. Not possible to create CDA Level 1.");
        }

        Document xmlCDALevel1 = XmlCreator.cloneDocument(xmlCDA);

        // Check for structuredBody in new CDA
        Element elemStructuredBody = XmlInspector.getSpecificElementByNameAndParent(xmlCDALevel1.getDocumentElement(), "component", "structuredBody", "urn:hl7-org:v3", false);
        if (elemStructuredBody == null) {
            throw new Exception("No 'structuredBody' element in CDA available.");
        }

        String strPdfContent = Base64.getMimeEncoder().encodeToString(bytePdfArray);

        // Remove component with structuredBody
        Element elemComponentToRemove = (Element) elemStructuredBody.getParentNode();
        xmlCDALevel1.getDocumentElement().removeChild(elemComponentToRemove);

        // Create 'component' element
        Element elemComponent = (Element) XmlCreator.appendElement(xmlCDALevel1.getDocumentElement(), "component");
        Element elemNonXMLBody = (Element) XmlCreator.appendElement(elemComponent, "nonXMLBody");
        Element elemText = (Element) XmlCreator.appendElement(elemNonXMLBody, "text");
        XmlCreator.addAttribute(elemText, "mediaType", "application/pdf");
        XmlCreator.addAttribute(elemText, "representation", "B64");
        XmlCreator.setContent(elemText, strPdfContent);

        return xmlCDALevel1;
    }


    /**
     * Transform XML with XMLT in PDF
     *
     * @param xmlDocument                 XML document
     * @param strBaseStylePath            Base path of stylesheet, javascript and CSS files
     * @param objStylesheetStream         Stylesheet stream
     * @param strDefaultEncoding          Default encoding of document stream
     * @param strDateFormat               Date format
     * @param strTimeFormat               Time format
     * @param strTranslationLanguage      Translation language
     * @param mapParameter                Parameters map including key-value pairs to set parameter in used XSLT document
     * @return ByteArrayOutputStream
     * @throws Exception
     */
    public ByteArrayOutputStream transformXmlToPdf(Document xmlDocument, String strBaseStylePath, InputStream objStylesheetStream, String strDefaultEncoding, String strDateFormat, String strTimeFormat, String strTranslationLanguage, HashMap<String, Object> mapParameter) throws Exception {
        return transformXmlToPdf(xmlDocument, strBaseStylePath, objStylesheetStream, strDefaultEncoding, strDateFormat, strTimeFormat, strTranslationLanguage, mapParameter, false);
    }


    /**
     * Transform XML with XMLT in PDF
     *
     * @param xmlDocument                 XML document
     * @param strBaseStylePath            Base path of stylesheet, javascript and CSS files
     * @param objStylesheetStream         Stylesheet stream
     * @param strDefaultEncoding          Default encoding of document stream
     * @param strDateFormat               Date format
     * @param strTimeFormat               Time format
     * @param strTranslationLanguage      Translation language
     * @param mapParameter                Parameters map including key-value pairs to set parameter in used XSLT document
     * @param useSaxon                    Transform with Saxon or other transformer
     * @return ByteArrayOutputStream
     * @throws Exception
     */
    public ByteArrayOutputStream transformXmlToPdf(Document xmlDocument, String strBaseStylePath, InputStream objStylesheetStream, String strDefaultEncoding, String strDateFormat, String strTimeFormat, String strTranslationLanguage, HashMap<String, Object> mapParameter, boolean useSaxon) throws Exception {
        String cnstMethod = "transformXmlToPdf: ";

        ByteArrayOutputStream objPDFStream = new ByteArrayOutputStream();

        ByteArrayOutputStream objHtmlOutStream = transformXmlToHtml(xmlDocument, strBaseStylePath, objStylesheetStream, strDefaultEncoding, strDateFormat, strTimeFormat, strTranslationLanguage, mapParameter, useSaxon);

        // convert OutputStream to InputStream
        InputStream objHtmlInStream = FileSystemUtil.copyOutIn(objHtmlOutStream);
        objHtmlOutStream.close();

        // Get encoding of HTML
        StreamEncodingDetector objEncodingDetector = new StreamEncodingDetector(objHtmlInStream, strDefaultEncoding);
        String strEncoding = objEncodingDetector.getEncoding();

        objTidy.setEncoding(strEncoding);
        Document xmlHTML = objTidy.transformHtmlToXml(objHtmlInStream);

        sysLog.info(cnstMethod + "Transforming HTML to conform HTML is finished.");

        /* Transform HTML to PDF */
        // Prepare BaseURL
        strBaseStylePath = preparePdfBaseStyleUrl(strBaseStylePath);

        sysLog.info(cnstMethod + "BaseURL for PDF rendering: " + strBaseStylePath);
        ITextRenderer renderer = new ITextRenderer();
        renderer.setDocument(xmlHTML, strBaseStylePath);
        renderer.layout();
        renderer.createPDF(objPDFStream);

        sysLog.info(cnstMethod + "Transforming HTML to PDF is finished.");

        return objPDFStream;
    }


    /**
     * Transform HTML document with BaseStyleUrl to PDF document
     *
     * @param objHtmlInStream           HTML InputStream
     * @param strBaseStylePath          Base path of css, javascript and image files
     * @param strEncoding               Encoding of HTML input stream
     * @param objPdfOutStream           PDF OutputStream
     * @throws Exception                Exception
     */
    public void transformHtmlToPdf(InputStream objHtmlInStream, String strBaseStylePath, String strEncoding, OutputStream objPdfOutStream) throws Exception {

        sysLog.info("transformHtml: BaseStylePath=\n" + strBaseStylePath
                + ", Encoding=" + strEncoding);

        objTidy.setEncoding(strEncoding);
        Document xmlHTML = objTidy.transformHtmlToXml(objHtmlInStream);

        transformHtmlToPdf(xmlHTML, strBaseStylePath, objPdfOutStream);
    }


    /**
     * Transform HTML document with BaseStyleUrl to PDF document
     *
     * @param xmlHTML                   HTML-Document
     * @param strBaseStylePath          Base path of css, javascript and image files
     * @param objPdfOutStream           PDF OutputStream
     * @throws Exception                Exception
     */
    public void transformHtmlToPdf(Document xmlHTML, String strBaseStylePath, OutputStream objPdfOutStream) throws Exception {
        String cnstMethod = "transformHtmlToPdf: ";

        /* Transform HTML to PDF */
        // Prepare BaseURL
        strBaseStylePath = preparePdfBaseStyleUrl(strBaseStylePath);

        sysLog.info(cnstMethod + "BaseURL for pdf rendering: " + strBaseStylePath);
        ITextRenderer renderer = new ITextRenderer();
        renderer.setDocument(xmlHTML, strBaseStylePath);
        renderer.layout();
        renderer.createPDF(objPdfOutStream);

        sysLog.info(cnstMethod + "Transforming HTML to PDF is finished.");
    }


    /**
     * Transform CDA with embedded PDF in the nonXMLBody to a CDA with an embedded PDF/A in the nonXMLBody
     *
     * @param xmlCDA           CDA Document
     * @return                 CDA Document
     * @throws Exception       unable to transform document
     */
    public Document transformCDAWithEmbeddedPDFToPDFA(Document xmlCDA) throws Exception {

        // Check for nonXMLBody in CDA
        Element elemNonXMLBody = XmlInspector.getSpecificElementByName(xmlCDA.getDocumentElement(), "nonXMLBody", "urn:hl7-org:v3", false);
        if (elemNonXMLBody != null) {
            sysLog.info("nonXMLBody in CDA available.");

            // Get child element of nonXMLBody 'text'
            Element elemText = XmlInspector.getSpecificElementByName(elemNonXMLBody, "text", "urn:hl7-org:v3");
            if (elemText == null) {
                throw new Exception("CDA Element 'nonXMLBody' has no child element 'text'.");
            }

            // Check for representation attribute
            String strRepresentation = XmlInspector.getAttributeValue(elemText, "representation");
            sysLog.info("Representation: " + strRepresentation);
            if (strRepresentation != null && strRepresentation.equals("B64")) {
                //Get Base64 encoded body item
                String strPdfContent = elemText.getTextContent();
                String strMediaType = XmlInspector.getAttributeValue(elemText, "mediaType");
                sysLog.info("MediaType: " + strMediaType);
                byte[] byteNewPdfContent = Base64.getMimeDecoder().decode(strPdfContent);
                //TBD transform PDF

                // Clone document
                Document xmlNewCDA = XmlCreator.cloneDocument(xmlCDA);

                String strNewPdfContent = Base64.getMimeEncoder().encodeToString(byteNewPdfContent);

                // Set new PDF in nonXMLBody
                Element elemNewNonXMLBody = XmlInspector.getSpecificElementByName(xmlNewCDA.getDocumentElement(), "nonXMLBody", "urn:hl7-org:v3", false);
                Element elemNewText = XmlInspector.getSpecificElementByName(elemNewNonXMLBody, "text", "urn:hl7-org:v3");
                XmlCreator.setContent(elemNewText, strNewPdfContent);
                return xmlNewCDA;
            }
        }

        return xmlCDA;
    }

    /**
     * Embeds the HTML content in a simple HTML tag
     *
     * @param strHtmlContent  HTML content
     * @return                HTML document
     * @throws Exception      unable to transform document
     */
    public String embedContentInHtml(String strHtmlContent) throws Exception {
        if(!strHtmlContent.toLowerCase().contains("<html")) {
            return "<html><head></head><body>" + strHtmlContent + "</body></html>";
        }

        return strHtmlContent;
    }


    /**
     * Prepare non-XML body handling by replacing the Base64 encoded media content of non-XML body elements with
     * the URL of the corresponding media content, stored in the DataStore, according to the given parameters
     *
     * @param objTrans                Transaction
     * @param objSession              EHRSessionBase
     * @param xmlCDA                  CDA document
     * @param strMediaEmbedding       Media embedding mode, e.g. noMediaEmbedding or embedEncodedMedia
     * @throws Exception              unable to transform content
     */
    private void prepareNonXmlBodyHandling(Transaction objTrans, EhrSessionBase objSession, Document xmlCDA, String strMediaEmbedding) throws Exception {
        String cnstMethod = "prepareNonXmlBodyHandling: ";

        objTrans.addFinest(cnstMethod + "Media embedding: " + strMediaEmbedding);

        // CDA shall remain unchanged without media embedding
        if (strMediaEmbedding != null && strMediaEmbedding.equals("noMediaEmbedding")) {
            return;
        }

        Transaction tPrepareNonXmlBodyHandling = objTrans.addChild("prepareNonXmlBodyHandling");

        // Check for nonXMLBody in CDA
        Element elemNonXMLBody = XmlInspector.getSpecificElementByName(xmlCDA.getDocumentElement(), "nonXMLBody", "urn:hl7-org:v3", false);
        if (elemNonXMLBody != null) {
            objTrans.addFinest(cnstMethod + "nonXMLBody in CDA available.");

            // Get child element of nonXMLBody 'text'
            Element elemText = XmlInspector.getSpecificElementByName(elemNonXMLBody, "text", "urn:hl7-org:v3");
            if (elemText == null) {
                throw new Exception(cnstMethod + "CDA Element 'nonXMLBody' has no child element 'text'.");
            }

            // Check for representation attribute
            String strRepresentation = XmlInspector.getAttributeValue(elemText, "representation");
            objTrans.addFinest(cnstMethod + "Representation: " + strRepresentation);
            if (strRepresentation != null && strRepresentation.equals("B64")) {
                //Get Base64 encoded body item

                if (strMediaEmbedding != null && !strMediaEmbedding.equals("embedEncodedMedia")) { // Media embedding is not embedEncodedMedia => replace encoded media by media reference
                    String strContent = elemText.getTextContent();
                    String strMediaType = XmlInspector.getAttributeValue(elemText, "mediaType");
                    byte[] byteContent = Base64.getMimeDecoder().decode(strContent);
                    objTrans.addFinest(cnstMethod + "MediaType: " + strMediaType);

                    // Get extension for mimeType
                    String strExtension = MimeType.getFileExtensionForMimeType(strMediaType);
                    objTrans.addFinest("Extension: " + strExtension);
                    if (strExtension != null && ! strExtension.equals("")) {
                        strExtension = "." + strExtension;
                    }

                    // Prepare data store
                    DataStorePluginAccess dataStore = (DataStorePluginAccess)objSession.getPluginAccess("DataStorePlugin");
                    SDSMemBehavior behav = new SDSMemBehavior(new int[]{2, 1});
                    SDSServletExecStoreObjBase sdsStoreData = new SDSServletExecStoreObjBase(byteContent, strMediaType, System.currentTimeMillis() + strExtension);
                    SDSStoreRq storeRq = new SDSStoreRq(dataStore.getSessionArea(), sdsStoreData, behav, null);
                    SDSStoreRsp storeRsp =  dataStore.storeData(storeRq, objTrans);
                    String strURL = storeRsp.createLoaderUri(dataStore.getSessionArea(), sdsStoreData.getFileExt(), false);
                    objTrans.addFinest(cnstMethod + "URL of media content: " + strURL);

                    // Overwrite media with URL
                    XmlCreator.addAttribute(elemText, "mediaUrl", strURL);
                }

                XmlCreator.addAttribute(elemText, "mediaEmbedding", strMediaEmbedding);

            }
            else {
                objTrans.addFinest(cnstMethod + "No Base64 encoded content available. Display the content without manipulation.");
            }
        }

        tPrepareNonXmlBodyHandling.stop();
    }


    /**
     * Get stylesheet stream (first from referenced stylesheet URL, second from file system)
     *
     * @param objTrans                    Transaction
     * @param xmlCDA                      CDA XML document
     * @param objStylesheetTemplate       CDA Stylesheet template including properties to render the CDA
     * @param intStylesheetURLTimeout     Stylesheet URL timeout in milliseconds
     * @return InputStream of stylesheet
     * @throws Exception
     */
    public InputStream getStylesheetStream(Transaction objTrans, Document xmlCDA, CdaStylesheet objStylesheetTemplate, int intStylesheetURLTimeout) throws Exception {

        InputStream objStylesheetStream = null;

        /* Read referenced stylesheet from CDA, if available and remote URL */
        objStylesheetStream = readReferencedStylesheet(objTrans, xmlCDA, intStylesheetURLTimeout);

        if (objStylesheetStream == null) {
            /* Read style sheet */
            /* Use local stylesheet, if referenced stylesheet is not available */
            Transaction tReadConfigStylesheet = objTrans.addChild("streamStylesheetFromFile");
            objStylesheetStream = FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, objStylesheetTemplate.getStylesheet());
            tReadConfigStylesheet.stop();
        }
        return objStylesheetStream;
    }


    /**
     * Get stylesheet from CDA document and return stylesheet input stream
     *
     * @param objTrans                   Transaction
     * @param xmlCDA                     CDA document
     * @param intStylesheetURLTimeout    Stylesheet URL timeout in milliseconds
     * @return InputStream               Stylesheet input stream
     * @throws Exception                 For different problems during reading of referenced stylesheet
     */
    private InputStream readReferencedStylesheet(Transaction objTrans, Document xmlCDA, int intStylesheetURLTimeout) throws Exception {
        String cnstMethod = "readReferencedStylesheet: ";
        InputStream objStylesheetStream = null;

        Transaction tReadReferencedStylesheet = objTrans.addChild("readReferencedStylesheet");
        // get referenced stylesheet url from xmlCDA
        String strStylesheetURL = XmlReader.extractStyleSheetUrl(xmlCDA, false);
        if (strStylesheetURL != null && !strStylesheetURL.equals("")) { // referenced stylesheet is available
            // read referenced stylesheet
        	try {
        		URL objStylesheetURL = new URL(strStylesheetURL);
				URLConnection objUrlCon = objStylesheetURL.openConnection();
				objUrlCon.setConnectTimeout(intStylesheetURLTimeout);
				objUrlCon.setReadTimeout(intStylesheetURLTimeout);
				if (objTrans.shouldLog(Level.FINEST)) {
					objTrans.addFinest(cnstMethod + "StylesheetURL: " + strStylesheetURL);
					objTrans.addFinest(cnstMethod + "StylesheetURL Timeout: " + intStylesheetURLTimeout);
				}
				objStylesheetStream = objUrlCon.getInputStream();
        	} catch (Exception e) { // unable to load stylesheet from referenced URL
                // if creation of InputStream was not successful, return null
                objTrans.addWarn(cnstMethod + "Unable to load referenced Stylesheet from URL '" + strStylesheetURL + "'.");
                return null;
			}
        }
        else {
            objTrans.addFine(cnstMethod + "No referenced StyleSheet in CDA Document found.");
        }
        tReadReferencedStylesheet.stop();
        return objStylesheetStream;
    }


    /**
     * Clean up HTML content
     *
     * @param objHtmlInStream            InputStream of HTML content
     * @param strEncoding                Encoding of HTML content
     * @return InputStream               InputStream of cleaned up HTML content
     * @throws Exception                 Exception
     */
    private InputStream cleanUpHtml(InputStream objHtmlInStream, String strEncoding) throws Exception {
        objTidy.setEncoding(strEncoding);
        return objTidy.cleanUpHtml(objHtmlInStream);
    }


    /**
     * Add translation entries to the XML text section entries of the CDA. The translation entries are extracted from the
     * code element that references the text entry.
     *
     * @param xmlCDA                   CDA document
     * @throws Exception               Exception
     */
    private void addTranslationEntriesToTextEntries(Document xmlCDA) throws Exception {
        String cnstMethod = "addTranslationEntriesToTextEntries: ";

        Element elemStructuredBody = XmlInspector.getSpecificElementByNameAndParent(xmlCDA.getDocumentElement(), "component", "structuredBody", "urn:hl7-org:v3", false);
        if (elemStructuredBody == null) {
            sysLog.warn(cnstMethod + "No structuredBody available.");
            return;
        }
        ArrayList<Element> objTextList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByNameAndParent(objTextList, elemStructuredBody, "section", "text", "urn:hl7-org:v3", false);
        for (int i = 0; i < objTextList.size(); i++) {
            Element elemText = objTextList.get(i);
            ArrayList<Node> objTextReferenceNodeList = new ArrayList<Node>();
            XmlInspector.getSpecificElementsByNameAndAttributeName(objTextReferenceNodeList, elemText, "td", "urn:hl7-org:v3", "ID", false);
            Element elemSection = (Element) elemText.getParentNode();
            for (int j = 0; j < objTextReferenceNodeList.size(); j++) {
                Element elemTextReference = (Element) objTextReferenceNodeList.get(j);
                String strAttributeValue = XmlInspector.getAttributeValue(elemTextReference, "ID");
                strAttributeValue = "#" + strAttributeValue;
                Element elemReference = XmlInspector.getSpecificElementByNameAndParentAndAttribute(elemSection, "originalText", "reference", "urn:hl7-org:v3", "value", strAttributeValue, false);
                if (elemReference != null && elemReference.getParentNode() != null && elemReference.getParentNode().getParentNode() != null) { // originalText exists
                    Element elemCode = (Element) elemReference.getParentNode().getParentNode();
                    if (elemCode.getNodeName().equals("code") || elemCode.getNodeName().equals("value")) { // found parent node
                        // copy attributes for translation from parent code element to text section
                        String strCode = XmlInspector.getAttributeValue(elemCode, "code");
                        String strDisplayName = XmlInspector.getAttributeValue(elemCode, "displayName");
                        String strCodeSystem = XmlInspector.getAttributeValue(elemCode, "codeSystem");
                        String strCodeSystemName = XmlInspector.getAttributeValue(elemCode, "codeSystemName");
                        String strCodeSystemVersion = XmlInspector.getAttributeValue(elemCode, "codeSystemVersion");

                        XmlCreator.addAttribute(elemTextReference, "code", strCode);
                        XmlCreator.addAttribute(elemTextReference, "displayName", strDisplayName);
                        XmlCreator.addAttribute(elemTextReference, "codeSystem", strCodeSystem);
                        XmlCreator.addAttribute(elemTextReference, "codeSystemName", strCodeSystemName);
                        XmlCreator.addAttribute(elemTextReference, "codeSystemVersion", strCodeSystemVersion);

                        // aggregate translations in one comma separated string in the translation attribute of the table cell
                        String strTranslation = "";
                        ArrayList<Element> objTranslationList = new ArrayList<Element>();
                        XmlInspector.getSpecificElementsByName(objTranslationList, elemCode, "translation", "urn:hl7-org:v3", false);
                        for (int k = 0; k < objTranslationList.size(); k++) {
                            Element elemTranslation = objTranslationList.get(k);
                            String strTranslationValue = XmlInspector.getAttributeValue(elemTranslation, "displayName");
                            strTranslation += (strTranslationValue != null && !strTranslationValue.equals("") ? strTranslationValue + ", " : "");
                        }
                        if (strTranslation != null && !strTranslation.equals("")) {
                            // Remove comma and space after last entry.
                            int intLastIndex = strTranslation.lastIndexOf(',');
                            if (intLastIndex > 0) {
                                strTranslation = strTranslation.substring(0, intLastIndex);
                            }
                            // Add translation attribute.
                            XmlCreator.addAttribute(elemTextReference, "translation", strTranslation);
                        }
                    }
                }
            }
        }
    }


    /**
     * Get stylesheet stream from file system
     *
     * @param strStylesheet                  Stylesheet
     * @return InputStream                   Stylesheet stream
     * @throws Exception                     Exception if stylesheet not available
     */
    public InputStream getStylesheet(String strStylesheet) throws Exception {
        if (strStylesheet != null && !strStylesheet.equals("")) {
            if (!strStylesheet.toLowerCase().endsWith(".xsl")) {
                strStylesheet += ".xsl";
            }
            return FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, strStylesheet);
        }
        else {
            throw new Exception("No stylesheet is given. Cannot load resource.");
        }
    }


    /**
     * Append file separator to URL
     *
     * @param strUrl File path
     * @return String Path with separator
     * @throws Exception
     */
    private String appendSeparatorToUrl(String strUrl) throws Exception {
        if (strUrl == null) {
            strUrl = "";
        }

        String strSeparator = "";

        if (strUrl.toLowerCase().startsWith("http") || strUrl.toLowerCase().startsWith("https")) {
            strSeparator = "/";
        } else {
            strSeparator = File.separator;
        }

        if (!strUrl.equals("")) {
            if (!strUrl.endsWith(strSeparator)) {
                strUrl += strSeparator;
            }
        }
        return strUrl;
    }


    /**
     * Read content of InputStream and convert it to byte array
     *
     * @param objInStream                InputStream
     * @return byte array
     * @throws IOException               Problems with reading input stream or copy in output stream
     */

    public static byte[] convertInputStreamToBytes(InputStream objInStream) throws IOException {
        ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
        FileSystemUtil.copyInOut(objInStream, objOutStream);
        return objOutStream.toByteArray();
    }


    /**
     * Read content of InputStream and convert it to String
     *
     * @param objInStream                Input stream
     * @param strEncoding                Encoding
     * @return String with HTML content
     * @throws Exception                 Problems with reading input stream or copy in output stream
     */
    public static String convertInputStreamToString(InputStream objInStream, String strEncoding) throws Exception {

        InputStreamReader objStreamReader = null;

        if (strEncoding != null && !strEncoding.equals("")) {
            objStreamReader = new InputStreamReader(objInStream, strEncoding);
        } else {
            objStreamReader = new InputStreamReader(objInStream);
        }

        BufferedReader objBufferedReader = new BufferedReader(objStreamReader);

        StringBuilder objStringBuilder = new StringBuilder();

        // Read HTML content from stream
        String strLine = null;
        while ((strLine = objBufferedReader.readLine()) != null) {
            objStringBuilder.append(strLine + "\n");
        }

        objBufferedReader.close();

        return objStringBuilder.toString();
    }


    /**
     * Read content of String and convert it to InputStream
     *
     * @param strContent                 String
     * @param strEncoding                Encoding
     * @return InputStream
     * @throws Exception                 Problems with reading input stream or copy in output stream
     */

    public static InputStream convertStringToInputStream(String strContent, String strEncoding) throws Exception {
        if(strContent == null) {
            return null;
        }

        if (strEncoding != null && !strEncoding.equals("")) {
            return new ByteArrayInputStream(strContent.getBytes(strEncoding));
        }
        else {
            return new ByteArrayInputStream(strContent.getBytes());
        }
    }


    /**
     * Read content of OutputStream and convert it to String
     *
     * @param objOutStream               OutputStream
     * @return                           String
     * @throws Exception                 Problems with converting OutputStream to String
     */
    public static String convertOutputStreamToString(OutputStream objOutStream) throws Exception {
        try {
            return objOutStream != null ? objOutStream.toString() : "";
        }
        finally {
            if (objOutStream != null) {
                objOutStream.close();
            }
        }
    }


    /**
     * Read content of String and convert it to OutputStream
     *
     * @param strContent                 String
     * @param strEncoding                Encoding
     * @return OutputStream
     * @throws Exception                 Problems with reading input stream or copy in output stream
     */
    public static ByteArrayOutputStream convertStringToOutputStream(String strContent, String strEncoding) throws Exception {
        if(strContent == null) {
            return null;
        }

        ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();

        if (strEncoding != null && !strEncoding.equals("")) {
            objOutStream.write(strContent.getBytes(strEncoding));
        }
        else {
            objOutStream.write(strContent.getBytes());
        }
        return objOutStream;
    }


    /**
     * Convert BaseStyleUrl to external form, if it contains a file path instead of a URL
     *
     * @param strBaseStyleUrl                BaseStyleUrl
     * @return String with corrected BaseStyleUrl
     * @throws Exception                     Exception
     */
    public static String preparePdfBaseStyleUrl(String strBaseStyleUrl) throws Exception {
        if (strBaseStyleUrl == null) {
            return strBaseStyleUrl;
        }

        if (!strBaseStyleUrl.equals("") && !strBaseStyleUrl.toLowerCase().startsWith("http") && !strBaseStyleUrl.toLowerCase().startsWith("https")) { // check for file path
            try {
                File objBasePath = new File(strBaseStyleUrl);
                strBaseStyleUrl = objBasePath.toURI().toURL().toExternalForm(); // convert path to URL of file (file-URL)
            } catch (Exception e) {
                sysLog.error("Converting path '" + strBaseStyleUrl + "' to external form was NOT successful.", e);
                throw new Exception("Converting path '" + strBaseStyleUrl + "' to external form was NOT successful.");
            }
        }
        return strBaseStyleUrl;
    }


    /**
     * Append portal theme to BaseStyleUrl
     *
     * @param strBaseStyleUrl            BaseStyleUrl
     * @param strEhrPortalTheme          Portal theme
     * @return String with BaseStyleUrl and portal theme
     * @throws Exception                 Exception
     */
    public static String appendPortalThemeToBaseStyleUrl(String strBaseStyleUrl, String strEhrPortalTheme) throws Exception {
        if (strBaseStyleUrl == null) {
            strBaseStyleUrl = "";
        }

        String strSeparator = "";

        if (strBaseStyleUrl.toLowerCase().startsWith("http") || strBaseStyleUrl.toLowerCase().startsWith("https")) {
            strSeparator = "/";
        } else {
            strSeparator = File.separator;
        }

        if (!strBaseStyleUrl.equals("") && !strBaseStyleUrl.endsWith(strSeparator)) {
            strBaseStyleUrl += strSeparator + strEhrPortalTheme + strSeparator;
        } else {
            strBaseStyleUrl += strEhrPortalTheme + strSeparator;
        }
        return strBaseStyleUrl;
    }


    /**
     * Set CDA parameter from style sheet configuration
     * This method sets the parameters required by the XSL style sheet in the CDA document. The document must include the attribute nodes for theses parameters before the transformation of the document.
     *
     * @param elemCDA               CDA XML element
     * @param objStylesheetTemplate CDA Stylesheet including properties to render the CDA
     * @throws Exception exception
     */
    private static void setStylesheetValues(Element elemCDA, CdaStylesheet objStylesheetTemplate) throws Exception {

        setStylesheetValues(elemCDA, objStylesheetTemplate.getBaseStyleUrl(), objStylesheetTemplate.getDateFormat(), objStylesheetTemplate.getTimeFormat());
    }


    /**
     * Set CDA parameter
     * This method sets the parameters required by the XSL style sheet in the CDA document. The document must include the attribute nodes for theses parameters before the transformation of the document.
     *
     * @param elemCDA           CDA XML element
     * @param strBaseStyleUrl   Base style URL
     * @param strDateFormat     HTML date format
     * @param strTimeFormat     HTML time format
     * @throws Exception if setting properties was not successful
     */
    private static void setStylesheetValues(Element elemCDA, String strBaseStyleUrl, String strDateFormat, String strTimeFormat) throws Exception {

        XmlCreator.addAttribute(elemCDA, "baseStyleUrl", strBaseStyleUrl);
        XmlCreator.addAttribute(elemCDA, "dateFormat", strDateFormat);
        XmlCreator.addAttribute(elemCDA, "timeFormat", strTimeFormat);

        String strCustodianOID = getCustodianOID(elemCDA); // get OID from Custodian information in document (format: OID or OID^Extension)
        sysLog.info("setStylesheetValues: CustodianOID=" + strCustodianOID);
        if (strCustodianOID != null && !strCustodianOID.equals("")) {
            String strLogo = CdaLogoLoader.mapLogo(strCustodianOID); // map OID to the logo file
            sysLog.info("setStylesheetValues: Logo=" + strLogo);
            XmlCreator.addAttribute(elemCDA, "logo", strLogo);
        }
    }


    /**
     * Remove CDA parameter
     * This method removes the parameters required by the XSL style sheet from the CDA document. The document only includes the attribute nodes for theses parameters during the transformation of the document.
     *
     * @param elemCDA CDA XML element
     * @throws Exception if removing properties was not successful
     */
    private static void removeStylesheetValues(Element elemCDA) throws Exception {

        XmlCreator.removeAttribute(elemCDA, "baseStyleUrl");
        XmlCreator.removeAttribute(elemCDA, "dateFormat");
        XmlCreator.removeAttribute(elemCDA, "timeFormat");
        XmlCreator.removeAttribute(elemCDA, "logo");
    }


    /**
     * Returns the custodian organisation OID
     *
     * @param elemCDA Representation CDA XML element
     * @return OID of custodian organisation in the format: OID or OID^Extension
     * @throws Exception if reading properties was not successful
     */
    private static String getCustodianOID(Element elemCDA) throws Exception {

        String strCustodianOID = null;

        Element elemId = XmlInspector.getSpecificElementByNameAndParent(elemCDA, "representedCustodianOrganization", "id", false);
        if (elemId != null) {
            String strOrgId = XmlInspector.getAttributeValue(elemId, "root");
            String strOrgIdExt = XmlInspector.getAttributeValue(elemId, "extension");
            if (strOrgId != null && !(strOrgId.equals(""))) {
                strCustodianOID = strOrgId;
                if (strOrgIdExt != null && !strOrgIdExt.equals("")) {
                    strCustodianOID = strCustodianOID + "^" + strOrgIdExt;
                }
            }
        }
        return strCustodianOID;
    }


}
