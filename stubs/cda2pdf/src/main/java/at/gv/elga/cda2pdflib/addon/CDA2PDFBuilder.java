/*
 * Stand-in for ELGA's cda2pdf library (at.gv.elga.cda2pdflib.addon.CDA2PDFBuilder), which no
 * registry serves: the builder names the stylesheet that renders a CDA document to XHTML.
 */
package at.gv.elga.cda2pdflib.addon;

import java.io.InputStream;

public class CDA2PDFBuilder {

	public static final String STYLESHEET = "/at/gv/elga/cda2pdflib/cda2xhtml.xsl";

	/** @return the stylesheet that renders a CDA document to XHTML */
	public InputStream getStylesheet() {
		return CDA2PDFBuilder.class.getResourceAsStream(STYLESHEET);
	}
}
