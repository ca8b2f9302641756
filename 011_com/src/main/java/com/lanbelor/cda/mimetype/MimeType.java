package com.lanbelor.cda.mimetype;

/**
 * MIME types of the media a CDA document carries and their file extensions.
 */
public class MimeType {

	private static final String[][] MimeTypes = {
		{ "application/pdf", "pdf" }, { "text/plain", "txt" }, { "text/html", "html" }, { "text/xml", "xml" },
		{ "text/rtf", "rtf" }, { "image/jpeg", "jpg" }, { "image/png", "png" }, { "image/gif", "gif" },
		{ "image/tiff", "tif" }, { "audio/mpeg", "mp3" }, { "video/mpeg", "mpg" }, { "application/dicom", "dcm" } };

	/**
	 * @return the file extension of the MIME type, "bin" for an unknown one
	 */
	public static String getFileExtensionForMimeType(String strMimeType) {
		for( String[] strMimeType2Ext : MimeTypes ) {
			if( strMimeType2Ext[0].equalsIgnoreCase(strMimeType) )
				return strMimeType2Ext[1];
		}
		return "bin";
	}
}
