/*
 * Converts a clinical document (CDA XML) into output formats for display or storage, through two
 * entry points wrapped as named exec objects. renderCda picks a single output from the configured
 * render type and returns it as an input stream with a MIME type. transformCda builds several
 * outputs at once, chosen by flags on the request, and returns them as byte arrays. Both paths
 * parse the CDA, work out a language and a portal theme (falling back to "en" and "Spirit"), load
 * a stylesheet through readStylesheetFromConfig, add the theme to its base style URLs and then
 * call CdaTransformer. Each costly step is timed in its own child Transaction.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.handler;

import at.gv.elga.cda2pdflib.CDA2PDFConverter;
import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformPluginCfg;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.transaction.Transaction;

import config.data.CdaStylesheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plugin handler bound to CdaTransformPluginCfg, which supplies the render type, the stylesheet
 * timeout, the embedded-content switch and the stylesheets per class code that both entry points
 * read through getCfg().
 */
public class CdaTransformHandler extends EhrBasePluginHandler<CdaTransformPluginCfg> {
    public static final String HANDLER_NAME = "CdaTransformHandler";
    
    protected String getHandlerName() {
        return HANDLER_NAME;
    }
    
    /**
     * Named exec wrapper under the name "transformCda"; its exec only forwards the request and the
     * caller's Transaction to the private transformCda method, so all the work stays in that
     * method.
     */
    private SHandlerExecRspRq<CdaTransformRsp, CdaTransformRq> transformCda = new SHandlerExecRspRq<CdaTransformRsp, CdaTransformRq>(this, "transformCda") {
        @Override
        protected CdaTransformRsp exec(CdaTransformRq rq, Transaction objTrans) throws Exception {
            return transformCda(rq, objTrans);
        }
    };
    
    public SHandlerExecRspRq<CdaTransformRsp, CdaTransformRq> getTransformCdaExec() {
        return transformCda;
    }
    
    /**
     * Named exec wrapper under the name "renderCda", built the same way as transformCda and
     * forwarding to the private renderCda method.
     */
    private SHandlerExecRspRq<CdaRenderRsp, CdaRenderRq> renderCda = new SHandlerExecRspRq<CdaRenderRsp, CdaRenderRq>(this, "renderCda") {
        @Override
        protected CdaRenderRsp exec(CdaRenderRq rq, Transaction objTrans) throws Exception {
            return renderCda(rq, objTrans);
        }
    };
    
    public SHandlerExecRspRq<CdaRenderRsp, CdaRenderRq> getRenderCdaExec() {
        return renderCda;
    }
    
    /**
     * Rendert den CDA für das Portal
     */
    private CdaRenderRsp renderCda(CdaRenderRq rq, Transaction objTrans) throws Exception {
        String cnstMethod = "CdaRenderHandler.renderCda: ";
        CdaRenderRsp objCdaRenderRsp = new CdaRenderRsp();
        
        // The configured render type decides the whole path through this method: CDA and PDF_NOE
        // are handled first on the raw input, and HTML, PDF and CDA_LEVEL1 are handled after
        // parsing and stylesheet lookup.
        String strCdaRenderType = getCfg().getStringValueFor(CdaTransformPluginCfg.STR_CdaRenderType);
        // The CDA render type sends the request's CDA back unchanged as XML, with no parsing and
        // no stylesheet.
        if (strCdaRenderType.equals("CDARENDERTYPE_CDA")) {
            //CDA an Frontend zurückgeben
            objCdaRenderRsp.setTransformedCdaStream(rq.getCda());
            objCdaRenderRsp.setMimeType("text/xml");
            return objCdaRenderRsp;
        }
        // PDF_NOE passes the raw CDA to the CDA2PDF converter, which builds the PDF through its
        // own XSL-FO stylesheet, so the configured stylesheet and theme are not used.
        if (strCdaRenderType.equals("CDARENDERTYPE_PDF_NOE")) {
            Transaction tTransformCdaL3ToPdfNoe = objTrans.addChild("transformCdaToPdfNOE");
            
            //CDA2PDF Addon, das in xsl-fo direkt den XSL transformiert
            CDA2PDFBuilder builder = new CDA2PDFBuilder();
            CDA2PDFConverter converter = new CDA2PDFConverter(builder);
            ByteArrayOutputStream objCdaLevel1OutStream = converter.xmlToPdfPerXslWithException(rq.getCda());
            
            tTransformCdaL3ToPdfNoe.stop();
            
            // If the converter returns null, only an error is logged and control falls through to
            // the parsing path below. Because PDF_NOE matches none of the later render-type
            // branches, the response then carries a stream only if the XML or embedded-content
            // branch returns one.
            if (objCdaLevel1OutStream != null) {
                //Als InputSteam zurückliefern
                Transaction tConvertOutToInStream = objTrans.addChild("convertOutputToInputStream");
                // The response holds an InputStream, so the PDF bytes written to the output stream
                // are copied into a readable stream.
                InputStream objCdaLevel1InStream = FileSystemUtil.copyOutIn(objCdaLevel1OutStream);
                tConvertOutToInStream.stop();            
                
                objCdaRenderRsp.setTransformedCdaStream(objCdaLevel1InStream);
                objCdaRenderRsp.setMimeType("application/pdf");
                return objCdaRenderRsp;
            } else {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in PDF_NOE was not successful.");
            }
        }
        
        Transaction objTransParseCDA = objTrans.addChild("parseBytesToCda");
        Document xmlCDA = XmlCreator.createDocument(rq.getCda());
        objTransParseCDA.stop();
        
        // Records whether the parsed XML is a CDA at all; together with bolIsDefaultStylesheet
        // this decides whether plain XML is returned untransformed.
        boolean bolIsCDA = ClinicalDocument.isCda(xmlCDA);
        
        String strTranslationLanguage = "";
        // Any failure while reading the user's language from the session, including a missing
        // session or user, is logged and replaced by "en".
        try {
            strTranslationLanguage = getSession().getUsr().getLocale().getLanguage();
        } catch (Exception e) {
            objTrans.addError(cnstMethod + "Error when try to get Language of User. Set default language. ", e);
            strTranslationLanguage = "en";
        }
        objTrans.addInfo(cnstMethod + "Translate labels in HTML file for language '" + strTranslationLanguage + "'.");
        
        String strEhrPortalTheme = "";
        // A failure while reading the user's portal theme is logged and replaced by the "Spirit"
        // theme.
        try {
            strEhrPortalTheme = getSession().getUsr().getEhrPortalTheme();
        } catch (Exception e) {
            objTrans.addError(cnstMethod + "Error when try to get EhrPortalTheme of User. Set default Theme. ", e);
            strEhrPortalTheme = "Spirit";
        }
        objTrans.addInfo(cnstMethod + "Style of EhrPortal: " + strEhrPortalTheme);
        
        //Stylesheetvorlage lesen
        CdaStylesheet objStylesheetTemplate = readStylesheetFromConfig(objTrans, rq.getClassCode());
        
        // True when the loaded stylesheet does not belong to the request's class code, which
        // happens when readStylesheetFromConfig fell back to the default. For example, a request
        // with class code "A" and no entry for "A" gets the default stylesheet, whose class code
        // is null or differs, so the value is true.
        boolean bolIsDefaultStylesheet = objStylesheetTemplate.getClassCode() == null || !objStylesheetTemplate.getClassCode().equals(rq.getClassCode());
        
        //Input = BaseStyleUrl muss aus dem Stylesheetnamen (=Cfg) und dem ehrPortalTheme gebildet werden
        objStylesheetTemplate.setBaseStyleUrl(CdaTransformer.appendPortalThemeToBaseStyleUrl(objStylesheetTemplate.getBaseStyleUrl(), strEhrPortalTheme));
        objTrans.addInfo(cnstMethod + "BaseStyleUrl: " + objStylesheetTemplate.getBaseStyleUrl());
        
        //Input = PdfBaseStyleUrl muss aus dem Stylesheetnamen (=Cfg) und dem ehrPortalTheme gebildet werden
        objStylesheetTemplate.setPdfBaseStyleUrl(CdaTransformer.appendPortalThemeToBaseStyleUrl(objStylesheetTemplate.getPdfBaseStyleUrl(), strEhrPortalTheme));        
        objTrans.addInfo(cnstMethod + "PdfBaseStyleUrl: " + objStylesheetTemplate.getPdfBaseStyleUrl());
        
        //CDA in gewünschtes Format transformieren
        CdaTransformer objCdaTransformer = new CdaTransformer();
        
        // Timeout for loading stylesheets by URL, passed to every CdaTransformer call below.
        int intStylesheetURLTimeout = getCfg().getIntValueFor(CdaTransformPluginCfg.INT_StylesheetURLTimeout);
        
        boolean bolDisplayOnlyEmbeddedContent = getCfg().getBooleanValueFor(CdaTransformPluginCfg.BOL_DisplayOnlyEmbeddedContent);
        objTrans.addInfo(cnstMethod + "DisplayOnlyEmbeddedContent: " + bolDisplayOnlyEmbeddedContent);
        
        // XML that is not a CDA and has no stylesheet matched to its class code is serialized back
        // to bytes as it was parsed and returned as text/xml, with no transformation.
        if (!bolIsCDA && bolIsDefaultStylesheet) {
            //Es liegt eine XML-Datei zur Anzeige vor. Da aber kein passendes Stylesheet existiert, 
            //wird keine Transformation der XML-Datei vorgenommen.
            objTrans.addInfo(cnstMethod + "No specific stylesheet for classCode '" + rq.getClassCode() + "' available. No transformation for XML doucment is done.");
            
            //XML-Datei als byte-Stream zurückliefern..
            Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
            ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
            new XmlSerializer().serialize(xmlCDA, objOutStream);
            tConvertDocumentToBytes.stop();
            
            //Jetzt noch ByteStream in InputStream wandeln damit das Ergebnis passt...
            Transaction tConvertOutToInStream = objTrans.addChild("convertOutputToInputStream");
            InputStream objInStream = FileSystemUtil.copyOutIn(objOutStream);
            tConvertOutToInStream.stop();            
            
            objCdaRenderRsp.setTransformedCdaStream(objInStream);
            objCdaRenderRsp.setMimeType("text/xml");
            return objCdaRenderRsp;
        }
                
        // When embedded content is enabled, a CDA with a nonXMLBody may carry its document
        // directly, and that content can be returned without any stylesheet.
        if (bolDisplayOnlyEmbeddedContent) {
            Transaction tGetEmbeddedContent = objTrans.addChild("getEmbeddedContent");
            //nonXMLBody bzw. text suchen
            Element elemNonXMLBody = XmlInspector.getSpecificElementByName(xmlCDA.getDocumentElement(), "nonXMLBody", "urn:hl7-org:v3", false);
            if (elemNonXMLBody != null) {
                objTrans.addFinest(cnstMethod + "nonXMLBody in CDA available.");
                //Element "text" suchen
                Element elemText = XmlInspector.getSpecificElementByName(elemNonXMLBody, "text", "urn:hl7-org:v3");
                // A nonXMLBody without a text child is treated as a broken document and stops
                // rendering with an exception.
                if (elemText == null) throw new Exception(cnstMethod + "CDA Element 'nonXMLBody' has no child element 'text'.");
                
                String strRepresentation = XmlInspector.getAttributeValue(elemText, "representation");
                objTrans.addFinest(cnstMethod + "Representation: " + strRepresentation);
                // Only Base64 content is decoded and returned. Any other representation, or a
                // missing attribute, falls through to the normal render-type transformation.
                if (strRepresentation != null && strRepresentation.equals("B64")) {
                    //Inhalt von "text" hohlen und in InputStream wandeln
                    String strContent = elemText.getTextContent();
                    String strMediaType = XmlInspector.getAttributeValue(elemText, "mediaType");
                    objTrans.addFinest(cnstMethod + "MediaType: " + strMediaType);
                    
                    // The MIME decoder is used because it ignores line breaks inside the Base64
                    // text, which embedded content often contains.
                    byte[] byteContent = Base64.getMimeDecoder().decode(strContent);
                    
                    InputStream objInStream = new ByteArrayInputStream(byteContent);
                    
                    objCdaRenderRsp.setTransformedCdaStream(objInStream);
                    // The mediaType attribute of the text element becomes the response MIME type,
                    // so a PDF embedded as Base64 is returned with that attribute's value.
                    objCdaRenderRsp.setMimeType(strMediaType);
                    return objCdaRenderRsp;
                } else {
                    objTrans.addFinest(cnstMethod + "No Base64 encoded content available. Display the content without manipulation.");
                }
            }
            tGetEmbeddedContent.stop();
        }
        
        // The HTML transform already yields an InputStream, so unlike the PDF and Level 1 branches
        // it needs no copy step. A null result leaves the response without a stream and logs an
        // error.
        if (strCdaRenderType.equals("CDARENDERTYPE_HTML")) {
            InputStream objHtmlStream = objCdaTransformer.transformCda2Html(objTrans, getSession(), xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);
            if (objHtmlStream == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in HTML was not successful.");
            } else {
                objCdaRenderRsp.setTransformedCdaStream(objHtmlStream);
                objCdaRenderRsp.setMimeType("text/html");
            }
        } else if (strCdaRenderType.equals("CDARENDERTYPE_PDF")) {
            Transaction tTransformCdaL3ToPdf = objTrans.addChild("transformCdaL3ToPdf");
            ByteArrayOutputStream objPdfOutStream = objCdaTransformer.transformCdaToPdf(objTrans, getSession(), xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);
            tTransformCdaL3ToPdf.stop();
            
            if (objPdfOutStream == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in PDF was not successful.");
            } else {
                Transaction tConvertOutToInStream = objTrans.addChild("convertOutputToInputStream");
                InputStream objPdfInStream = FileSystemUtil.copyOutIn(objPdfOutStream);
                tConvertOutToInStream.stop();            
                objCdaRenderRsp.setTransformedCdaStream(objPdfInStream);
                objCdaRenderRsp.setMimeType("application/pdf");
            }
        } else if (strCdaRenderType.equals("CDARENDERTYPE_CDA_LEVEL1")) {
            Transaction tTransformCdaL3ToL1 = objTrans.addChild("transformCdaL3ToL1");
            Document xmlCdaLevel1 = objCdaTransformer.transformCdaL3ToL1(objTrans, getSession(), xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);
            tTransformCdaL3ToL1.stop();
            
            if (xmlCdaLevel1 == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in CDA Level 1 was not successful.");
            } else {
                Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
                ByteArrayOutputStream objCdaLevel1OutStream = new ByteArrayOutputStream();
                new XmlSerializer().serialize(xmlCdaLevel1, objCdaLevel1OutStream);
                tConvertDocumentToBytes.stop();
                
                //Jetzt noch ByteStream in InputStream wandeln damit das Ergebnis passt...
                Transaction tConvertOutToInStream = objTrans.addChild("convertOutputToInputStream");
                InputStream objCdaLevel1InStream = FileSystemUtil.copyOutIn(objCdaLevel1OutStream);
                tConvertOutToInStream.stop();            
                
                objCdaRenderRsp.setTransformedCdaStream(objCdaLevel1InStream);
                objCdaRenderRsp.setMimeType("text/xml");
            }
        }
        // Reached after the HTML, PDF or Level 1 branch, or with an empty response when the render
        // type matches none of them or when a transform returned null.
        return objCdaRenderRsp;
    }
    
    /**
     * Transformiert den CDA aus dem Attachment des Requests in die gewünschten
     * Formate
     * @param rq Request mit dem CDA-Document und den gewünschten Zielformaten
     * @return Response mit den transformierten Formaten
     * @throws Exception 
     */
    private CdaTransformRsp transformCda(CdaTransformRq rq, Transaction objTrans) throws Exception {
        String cnstMethod = "CdaRenderHandler.transformCda: ";
        CdaTransformRsp objCdaTransformRsp = new CdaTransformRsp();
        
        // PDF_NOE runs on the raw request bytes before parsing, so its result exists before the
        // Level 1 step checks for a PDF.
        if (rq.isRenderPdfNoe()) {
            Transaction tTransformCdaL3ToPdfNoe = objTrans.addChild("transformCdaToPdfNOE");
            
            CDA2PDFBuilder builder = new CDA2PDFBuilder();
            CDA2PDFConverter converter = new CDA2PDFConverter(builder);
            
            //Input lesen + in xsl-fo transformieren 
            ByteArrayOutputStream objPdfStream = converter.xmlToPdfPerXslWithException(new ByteArrayInputStream(rq.getCda()));
            
            tTransformCdaL3ToPdfNoe.stop();
            
            if (objPdfStream == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in PDF_NOE was not successful.");
            } else {
                //Zwischenspeichern damit es genutzt werden kann!!
                objCdaTransformRsp.setPdf(objPdfStream.toByteArray());
                objCdaTransformRsp.setPdfMimeType("application/pdf");
            }
        }
        
        Transaction objTransParseCDA = objTrans.addChild("parseBytesToCda");
        Document xmlCDA = XmlCreator.createDocument(rq.getCda());
        objTransParseCDA.stop();
        
        //Aus der Session muss die aktuelle Sprache gelesen werden, damit die Übersetzung der dynamischen Anteile erfolgen kann
        String strTranslationLanguage = "";
        // A locale given in the request takes priority; the session user's language is read only
        // when the request leaves it null or empty, and "en" is the fallback if that read fails.
        if ((rq.getLocale() != null) && (!rq.getLocale().equals(""))) {
            //Sprache übernehmen
            strTranslationLanguage = rq.getLocale();
        } else {
            try {
                strTranslationLanguage = getSession().getUsr().getLocale().getLanguage();
            } catch (Exception e) {
                objTrans.addError(cnstMethod + "Error when try to get Language of User. Set default language. ", e);
                strTranslationLanguage = "en";
            }
        }
        objTrans.addInfo(cnstMethod + "Translate labels in HTML file for language '" + strTranslationLanguage + "'.");
        
        String strEhrPortalTheme = "";
        // A style theme given in the request overrides the user's theme, in the same way as the
        // locale.
        if ((rq.getStyleTheme() != null) && (!rq.getStyleTheme().equals(""))) {
            //StyleTheme übernehmen
            strEhrPortalTheme = rq.getStyleTheme();
        } else {
            try {
                strEhrPortalTheme = getSession().getUsr().getEhrPortalTheme();
            } catch (Exception e) {
                objTrans.addError(cnstMethod + "Error when try to get StyleTheme. Set default Theme. ", e);
                strEhrPortalTheme = "Spirit";
            }
        }
        objTrans.addInfo(cnstMethod + "StyleTheme: " + strEhrPortalTheme);
        
        //Stylesheetvorlage lesen
        CdaStylesheet objStylesheetTemplate = readStylesheetFromConfig(objTrans, rq.getClassCode());
        
        //ggf. BaseStyleUrl setzen
        if ((rq.getBaseStyleUrl() != null) && (!rq.getBaseStyleUrl().equals(""))) {
            //BaseStyleUrl übernehmen
            objStylesheetTemplate.setBaseStyleUrl(rq.getBaseStyleUrl());
        } else {
            objStylesheetTemplate.setBaseStyleUrl(CdaTransformer.appendPortalThemeToBaseStyleUrl(objStylesheetTemplate.getBaseStyleUrl(), strEhrPortalTheme));
        }
        objTrans.addInfo(cnstMethod + "BaseStyleUrl: " + objStylesheetTemplate.getBaseStyleUrl());
        
        //ggf. PdfBaseStyleUrl setzen
        if ((rq.getPdfBaseStyleUrl() != null) && (!rq.getPdfBaseStyleUrl().equals(""))) {
            //PdfBaseStyleUrl übernehmen
            objStylesheetTemplate.setPdfBaseStyleUrl(rq.getPdfBaseStyleUrl());
        } else {
            objStylesheetTemplate.setPdfBaseStyleUrl(CdaTransformer.appendPortalThemeToBaseStyleUrl(objStylesheetTemplate.getPdfBaseStyleUrl(), strEhrPortalTheme));
        }
        // preparePdfBaseStyleUrl runs whichever source the PDF base URL came from, so
        // request-supplied URLs are processed too. renderCda does not take this step.
        objStylesheetTemplate.setPdfBaseStyleUrl(CdaTransformer.preparePdfBaseStyleUrl(objStylesheetTemplate.getPdfBaseStyleUrl()));
        
        objTrans.addInfo(cnstMethod + "PdfBaseStyleUrl: " + objStylesheetTemplate.getPdfBaseStyleUrl());
        
        //CDA in gewünschtes Format transformieren
        CdaTransformer objCdaTransformer = new CdaTransformer();
        
        int intStylesheetURLTimeout = getCfg().getIntValueFor(CdaTransformPluginCfg.INT_StylesheetURLTimeout);
        
        // The HTML, PDF and Level 1 outputs are independent flags, so a request may ask for any
        // combination, and each one fills only its own fields in the response.
        if (rq.isRenderHtml()) {
            InputStream objHtmlStream = objCdaTransformer.transformCda2Html(objTrans, getSession(), xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);
            
            if (objHtmlStream == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in HTML was not successful.");
            } else {
                //Stream in ByteArray umwandeln + Response setzen
                Transaction tConvertInputStreamToBytes = objTrans.addChild("convertInputStreamToBytes");
                
                // The HTML stream is read fully into bytes because this response carries byte
                // arrays rather than streams.
                byte[] byteHtmlArray = CdaTransformer.convertInputStreamToBytes(objHtmlStream);
                
                tConvertInputStreamToBytes.stop();
                
                objCdaTransformRsp.setHtml(byteHtmlArray);
                objCdaTransformRsp.setHtmlMimeType("text/html");
            }
        }
        
        // A successful PDF here replaces any PDF_NOE result stored above, because both write
        // through setPdf.
        if (rq.isRenderPdf()) {
            Transaction tTransformCdaL3ToPdf = objTrans.addChild("transformCdaL3ToPdf");
            ByteArrayOutputStream objPdfStream = objCdaTransformer.transformCdaToPdf(objTrans, getSession(), xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);
            tTransformCdaL3ToPdf.stop();
            
            if (objPdfStream == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in PDF was not successful.");
            } else {
                //Zwischenspeichern damit es genutzt werden kann!!
                objCdaTransformRsp.setPdf(objPdfStream.toByteArray());
                objCdaTransformRsp.setPdfMimeType("application/pdf");
            }
        }
        
        if (rq.isRenderCdaLevel1()) {
            Document xmlCdaLevel1 = null;
            
            Transaction tTransformCdaL3ToL1 = objTrans.addChild("transformCdaL3ToL1");
            
            // When a PDF exists from either PDF step, Level 1 is built from the CDA and those PDF
            // bytes; otherwise it is produced by the stylesheet transformation. So the order of
            // the PDF steps before this one matters.
            if (objCdaTransformRsp.getPdf() != null) {
                xmlCdaLevel1 = objCdaTransformer.transformCdaL3ToL1(xmlCDA, objCdaTransformRsp.getPdf());
            } else {
                xmlCdaLevel1 = objCdaTransformer.transformCdaL3ToL1(objTrans, getSession(), xmlCDA, objStylesheetTemplate, strTranslationLanguage, intStylesheetURLTimeout);
            }
            tTransformCdaL3ToL1.stop();
            
            if (xmlCdaLevel1 == null) {
                objTrans.addError(cnstMethod + "Transformation of CDA Level 3 in CDA Level 1 was not successful.");
            } else {
                Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
                ByteArrayOutputStream objCdaLevel1Stream = new ByteArrayOutputStream();
                new XmlSerializer().serialize(xmlCdaLevel1, objCdaLevel1Stream);
                tConvertDocumentToBytes.stop();
                
                objCdaTransformRsp.setCdaLevel1(objCdaLevel1Stream.toByteArray());
                objCdaTransformRsp.setCdaLevel1MimeType("text/xml");
            }
        }
        // Outputs that were not requested, or whose transform returned null, stay unset in the
        // response; failures are only logged in the Transaction.
        return objCdaTransformRsp;
    }
    
    /**
     * Looks up the stylesheet configured for the class code and falls back to the default
     * stylesheet when the code is null, empty or has no entry. Both render methods change the
     * returned object's URLs in place, so its fields after the call depend on what the caller
     * does.
     */
    private CdaStylesheet readStylesheetFromConfig(Transaction objTrans, String strClassCode) throws Exception {
        String cnstMethod = "readStylesheetFromConfig: ";
        CdaStylesheet objStylesheetTemplate = null;
        
        Transaction tReadConfigStylesheet = objTrans.addChild("readStylesheetFromConfig");
        
        objTrans.addInfo(cnstMethod + "ClassCode of CDA: " + strClassCode);
        // A null or empty class code skips the lookup and goes straight to the default stylesheet.
        if (strClassCode != null && !strClassCode.equals("")) {
            objStylesheetTemplate = getCfg().getStyleSheet(strClassCode);
        }
        if (objStylesheetTemplate == null) {
            objTrans.addFine(cnstMethod + "No stylesheet found for classcode '" + strClassCode + "'. Use default stylesheet.");
            objStylesheetTemplate = getCfg().getDefaultStyleSheet();
        }
        
        objTrans.addFine(cnstMethod + "Read following stylesheet: \n" + objStylesheetTemplate.toString());
        
        tReadConfigStylesheet.stop();
        return objStylesheetTemplate;
    }
}
