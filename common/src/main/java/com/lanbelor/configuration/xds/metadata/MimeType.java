package com.lanbelor.configuration.xds.metadata;

/**
 * MIME type of an XDS document with a name to show for it.
 */
public class MimeType
{
	private static final String[][] EXTENSIONS = {
		{"application/pdf", "pdf"}, {"application/dicom", "dcm"}, {"text/xml", "xml"},
		{"application/xml", "xml"}, {"text/plain", "txt"}, {"text/html", "html"},
		{"image/jpeg", "jpg"}, {"image/png", "png"}};

	private String mimeType = null;
	private String name = null;

	public MimeType(String mimeType, String name)
	{
		this.mimeType = mimeType;
		this.name = name;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the usual file extension of a MIME type (without dot), "bin" for an unknown one
	 */
	public static String getFileExtensionForMimeType(String mimeType)
	{
		for (String[] entry : EXTENSIONS)
		{
			if (entry[0].equalsIgnoreCase(mimeType))
				return entry[1];
		}
		return "bin";
	}
}
