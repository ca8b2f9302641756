package com.melvitro.forward;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * XML helpers of the forward senders.
 */
public class XmlUtil {

	/** @return the element as XML text, or the error that kept it from being written */
	public static String elemToString(Element elem) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlSerializer().serialize(elem, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "(element not written: " + e + ")";
		}
	}
}
