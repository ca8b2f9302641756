/*
 * Stand-in for ELGA's cda2pdf library (at.gv.elga.cda2pdflib.CDA2PDFConverter), which no registry
 * serves: renders the CDA document to XHTML by the builder's stylesheet and hands that on to
 * Flying Saucer's PDF renderer.
 */
package at.gv.elga.cda2pdflib;

import at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class CDA2PDFConverter {

	private final CDA2PDFBuilder builder;

	public CDA2PDFConverter(CDA2PDFBuilder builder) {
		this.builder = builder;
	}

	/**
	 * @return the PDF of the CDA document read from the stream
	 * @throws Exception when the document can't be read or rendered
	 */
	public ByteArrayOutputStream xmlToPdfPerXslWithException(InputStream cda) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document xml = dbf.newDocumentBuilder().parse(cda);
		DOMResult xhtml = new DOMResult();
		try (InputStream xsl = builder.getStylesheet()) {
			TransformerFactory.newInstance().newTransformer(new StreamSource(xsl)).transform(new DOMSource(xml), xhtml);
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		ITextRenderer renderer = new ITextRenderer();
		renderer.setDocument((Document) xhtml.getNode(), null);
		renderer.layout();
		renderer.createPDF(pdf);
		return pdf;
	}
}
