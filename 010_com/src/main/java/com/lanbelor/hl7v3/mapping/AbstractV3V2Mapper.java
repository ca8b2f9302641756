package com.lanbelor.hl7v3.mapping;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.Escape;
import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.lanbelor.hl7v3.util.MarshallerProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps an HL7 v3 answer to an HL7 v2 message (version 2.5). The v3 message is read as XML; the
 * v2 message is written as ER7 text and parsed.
 */
public abstract class AbstractV3V2Mapper<T extends com.lanbelor.hl7v3.ws.interfaces.Message> {

	private static final EncodingCharacters ENCODING = new EncodingCharacters('|', "^~\\&");

	private MapperConfiguration mapperConfiguration;

	public void setMapperConfiguration(MapperConfiguration mapperConfiguration) {
		this.mapperConfiguration = mapperConfiguration;
	}

	public MapperConfiguration getMapperConfiguration() {
		return mapperConfiguration;
	}

	public abstract Message map_v3v2(T in) throws Exception;

	/**
	 * @return the message as a DOM document
	 */
	protected static Document toDocument(Object v3, String elementName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Object element = v3;
		if (!v3.getClass().isAnnotationPresent(javax.xml.bind.annotation.XmlRootElement.class)) {
			element = new JAXBElement<Object>(new QName(AbstractV2V3Mapper.V3_NAMESPACE, elementName), Object.class, v3);
		}
		MarshallerProvider.getContext().createMarshaller().marshal(element, doc);
		return doc;
	}

	/**
	 * @param path an XPath of local names, e.g. "acknowledgement/@typeCode"
	 * @return the text of the first node the path selects, null when it selects none or an empty one
	 */
	protected static String value(Node context, String path) throws Exception {
		List<Node> nodes = nodes(context, path);
		if (nodes.isEmpty() || nodes.get(0).getTextContent().length() == 0) {
			return null;
		}
		return nodes.get(0).getTextContent();
	}

	protected static List<Node> nodes(Node context, String path) throws Exception {
		StringBuilder xpath = new StringBuilder();
		for (String step : path.split("/")) {
			xpath.append(xpath.length() == 0 ? "" : "/");
			xpath.append(step.startsWith("@") || step.equals("..") || step.startsWith("*") ? step : "*[local-name()='" + step + "']");
		}
		NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath.toString(), context, XPathConstants.NODESET);
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < list.getLength(); i++) {
			nodes.add(list.item(i));
		}
		return nodes;
	}

	/**
	 * @return the MSH of a message of the type, addressed from the v3 receiver (sender) to the v3
	 *         sender (receiver)
	 */
	protected static String msh(Element v3, String type) throws Exception {
		return "MSH|^~\\&|" + e(value(v3, "sender/device/id/@extension")) + "|"
				+ e(value(v3, "sender/device/asAgent/representedOrganization/id/@extension")) + "|"
				+ e(value(v3, "receiver/device/id/@extension")) + "|"
				+ e(value(v3, "receiver/device/asAgent/representedOrganization/id/@extension")) + "|"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "||" + type + "|"
				+ Hl7V2MsgIDGenerator.instance().createNewMsgID() + "|P|2.5\r";
	}

	/**
	 * @return MSA from the v3 acknowledgement: its type code and the ID of the message it answers
	 *         (and, with an error, its text: the display name of the error code)
	 */
	protected static String msa(Element v3) throws Exception {
		String detail = value(v3, "acknowledgement/acknowledgementDetail/code/@displayName");
		return "MSA|" + e(value(v3, "acknowledgement/typeCode/@code")) + "|" + e(value(v3, "acknowledgement/targetMessage/id/@extension"))
				+ (detail == null ? "" : "|" + e(detail)) + "\r";
	}

	/**
	 * @return the identifiers of the id elements below the context as PID-3 repetitions (CX)
	 */
	protected static String cx(Node context, String path) throws Exception {
		StringBuilder cx = new StringBuilder();
		for (Node id : nodes(context, path)) {
			Element e = (Element) id;
			if (e.getAttribute("extension").length() == 0) {
				continue;
			}
			cx.append(cx.length() == 0 ? "" : "~").append(e(e.getAttribute("extension"))).append("^^^")
					.append(e(e.getAttribute("assigningAuthorityName"))).append("&").append(e(e.getAttribute("root"))).append("&ISO");
		}
		return cx.toString();
	}

	/**
	 * @return the text escaped for ER7, "" for null
	 */
	protected static String e(String text) {
		return text == null ? "" : Escape.escape(text, ENCODING);
	}

	protected static Message parse(String er7) throws Exception {
		return new PipeParser().parse(er7);
	}
}
