package config.data;

import java.io.Serializable;

/**
 * How CDA documents of a class code are rendered: the stylesheet (CDA to HTML), the base URLs of
 * its style files for HTML and PDF, date and time formats, the HTML encoding, how embedded media
 * are shown (noMediaEmbedding, embedEncodedMedia, else a link to the data store), and whether
 * code translations and labels are translated.
 */
public class CdaStylesheet implements Serializable {
	private static final long serialVersionUID = 1L;
	private String strClassCode;
	private String strStylesheet;
	private String strBaseStyleUrl;
	private String strPdfBaseStyleUrl;
	private String strDateFormat;
	private String strTimeFormat;
	private String strEncoding;
	private String strMediaEmbedding;
	private boolean bolDisplayTranslation;
	private boolean bolTranslateLabels;

	public CdaStylesheet(String strClassCode, String strStylesheet, String strBaseStyleUrl, String strPdfBaseStyleUrl, String strDateFormat,
			String strTimeFormat, String strEncoding, String strMediaEmbedding, boolean bolDisplayTranslation, boolean bolTranslateLabels) {
		this.strClassCode = strClassCode;
		this.strStylesheet = strStylesheet;
		this.strBaseStyleUrl = strBaseStyleUrl;
		this.strPdfBaseStyleUrl = strPdfBaseStyleUrl;
		this.strDateFormat = strDateFormat;
		this.strTimeFormat = strTimeFormat;
		this.strEncoding = strEncoding;
		this.strMediaEmbedding = strMediaEmbedding;
		this.bolDisplayTranslation = bolDisplayTranslation;
		this.bolTranslateLabels = bolTranslateLabels;
	}

	/** A copy, which the renderer may change. */
	public CdaStylesheet(CdaStylesheet objOther) {
		this(objOther.strClassCode, objOther.strStylesheet, objOther.strBaseStyleUrl, objOther.strPdfBaseStyleUrl, objOther.strDateFormat,
			objOther.strTimeFormat, objOther.strEncoding, objOther.strMediaEmbedding, objOther.bolDisplayTranslation, objOther.bolTranslateLabels);
	}

	public String getClassCode() { return this.strClassCode; }
	public String getStylesheet() { return this.strStylesheet; }
	public String getBaseStyleUrl() { return this.strBaseStyleUrl; }
	public void setBaseStyleUrl(String strBaseStyleUrl) { this.strBaseStyleUrl = strBaseStyleUrl; }
	public String getPdfBaseStyleUrl() { return this.strPdfBaseStyleUrl; }
	public void setPdfBaseStyleUrl(String strPdfBaseStyleUrl) { this.strPdfBaseStyleUrl = strPdfBaseStyleUrl; }
	public String getDateFormat() { return this.strDateFormat; }
	public String getTimeFormat() { return this.strTimeFormat; }
	public String getEncoding() { return this.strEncoding; }
	public String getMediaEmbedding() { return this.strMediaEmbedding; }
	public boolean isDisplayTranslation() { return this.bolDisplayTranslation; }
	public boolean isTranslateLabels() { return this.bolTranslateLabels; }

	@Override
	public String toString() {
		return "CdaStylesheet [ClassCode=" + this.strClassCode + ", Stylesheet=" + this.strStylesheet + ", BaseStyleUrl=" + this.strBaseStyleUrl
			+ ", PdfBaseStyleUrl=" + this.strPdfBaseStyleUrl + ", DateFormat=" + this.strDateFormat + ", TimeFormat=" + this.strTimeFormat
			+ ", Encoding=" + this.strEncoding + ", MediaEmbedding=" + this.strMediaEmbedding + ", DisplayTranslation=" + this.bolDisplayTranslation
			+ ", TranslateLabels=" + this.bolTranslateLabels + "]";
	}
}
