/*
 * Answers a Flash gateway request for the overview of the device named under the device key. It
 * returns an ActionScript object wrapping the overview XML in an OverviewXMLDTO, or an empty
 * string when the overview cannot be built or lists no preferred called or calling devices.
 */
package com.melvitro.overview;

import com.carbonfive.flash.ASTranslator;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import flashgateway.io.ASObject;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Element;

public class OverviewService {
	public ASObject getOverview(ASObject aso) {
		String device = (String)aso.get("device");
		OverviewCreator oc = new OverviewCreator();
		Overview o = null;
		try {
			// IP lookup is turned off, so host elements carry only the configured hostname.
			o = oc.createOverview(aso, device, false);
		} catch (Exception e) {
		}
		if(o == null)
			return (ASObject)new ASTranslator().toActionScript(new OverviewXMLDTO(""));
		if(!o.hasPreferredCalledDevice() && !o.hasPreferredCallingDevice()) {
			return (ASObject)new ASTranslator().toActionScript(new OverviewXMLDTO(""));
		}
		String xml = serializeXML(o.getElement());
		return (ASObject)new ASTranslator().toActionScript(new OverviewXMLDTO(xml));
	}
	private String serializeXML(Element node) {
		StringWriter writer = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(writer, null);
		try {
			serializer.serialize(node);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
}
