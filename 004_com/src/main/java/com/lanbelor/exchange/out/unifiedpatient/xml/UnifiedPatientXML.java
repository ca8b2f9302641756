package com.lanbelor.exchange.out.unifiedpatient.xml;

import com.lanbelor.exchange.dicom2image.Dicom2Jpeg;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.xerces.impl.dv.util.Base64;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML class for UnifiedPatient import
 *
 */
public class UnifiedPatientXML {
	/** xml document */
	private Document xml;
	/** xml root */ 
	private Node root;
	/** temporal for handled node elements */
	private List<Node> tmp_series_node;
	/** jpeg creator */
	private Dicom2Jpeg d2j;
	/** my serializer */
	private XmlSerializer xml_serializer = new XmlSerializer();
	/**
	 * Constructor
	 */
	public UnifiedPatientXML() {
		// Must be created before createRoot, which clears it.
		tmp_series_node = new ArrayList<Node>();
		try {
			xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			root = createRoot();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
		// Created even if document creation failed above.
		d2j = new Dicom2Jpeg();
	}
	/**
	 * Create root element
	 * @return
	 */
	private Node createRoot(){
		tmp_series_node.clear();
		return xml.appendChild(xml.createElement("import"));
	}
	
	/**
	 * Create xml stream
	 * @param stream
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void writeXML(OutputStream stream)
		throws TransformerFactoryConfigurationError, TransformerException, IOException {
		xml_serializer.serialize(xml, stream);
	}
	
	/**
	 * Add connection (dicom) informations to Document.
	 * @param calling
	 * @param called
	 * @param host
	 * @param port
	 */
	public void addConnection(String calling, String called, String host, int port){
		Node el = xml.createElement("connection");
		
		Node calling_node = xml.createElement("callingAET");
		calling_node.appendChild(xml.createTextNode(calling));
		Node called_node = xml.createElement("calledAET");
		called_node.appendChild(xml.createTextNode(called));
		Node host_node = xml.createElement("host");
		host_node.appendChild(xml.createTextNode(host));
		Node port_node = xml.createElement("port");
		// The port becomes its decimal text, e.g. 4242 gives "4242".
		port_node.appendChild(xml.createTextNode(new StringBuffer(String.valueOf(port)).toString()));

		el.appendChild(calling_node);
		el.appendChild(called_node);
		el.appendChild(host_node);
		el.appendChild(port_node);
		
		root.appendChild(el);
	}
	
	/**
	 * Add patient information to Document.
	 * @param userid
	 * @param name
	 * @param birthdate
	 * @param sex
	 */
	public void addMetadata(String userid, String name, String birthdate, String sex){
		Node el = xml.createElement("metadata");
		Node user = xml.createElement("userid");
		user.appendChild(xml.createTextNode(userid));
		el.appendChild(user);
		Node n = xml.createElement("name");
		// Only the name goes through mapToHtml. The text node holds the entity text itself, e.g.
		// "a<b" is stored as "a&lt;b".
		n.appendChild(xml.createTextNode(mapToHtml(name)));
		el.appendChild(n);
		Node bdate = xml.createElement("birthdate");
		bdate.appendChild(xml.createTextNode(birthdate));
		el.appendChild(bdate);
		Node s = xml.createElement("sex");
		s.appendChild(xml.createTextNode(sex));
		el.appendChild(s);
		root.appendChild(el);
	}
	
	/**
	 * Add a dicom dataset to Document
	 * @param ds
	 * @param f
	 */
	public void addDataset(Dataset ds, File f) {
		// Study date or time that is absent becomes empty text, and one too short for the
		// formatters is kept as given.
		Node n = addStudy(ds.getString(Tags.StudyInstanceUID),
						  formatDate(ds.getString(Tags.StudyDate)),
						  formatTime(ds.getString(Tags.StudyTime)));
		
		n = addSeries(n, ds.getString(Tags.SeriesInstanceUID), 
				         ds.getString(Tags.Modality));
		
		Node in = addInstance(n, ds.getString(Tags.SOPInstanceUID));
		
		boolean addImage = false;
		// A JPEG is embedded only for the first instance seen in each series of this document.
		// Later instances of a series already in tmp_series_node get none.
		if (tmp_series_node.size() == 0) {
			addImage = true;
		}
		else {
			if (!tmp_series_node.contains(n)) {
				addImage = true;
			}
		}
		if (addImage) {
			try {
				byte[] b = d2j.getJpegImage(ds, f);
				this.addImage(in, b);
				b = null;
				// Drops the image bytes and asks for a collection before the next dataset, since
				// each JPEG may be large.
				System.gc();
			} catch (Exception e) {
				// The error is only printed, and the instance element stays without an image.
				System.out.println("\n\nError creating jpeg\n" + e.getMessage() + "\n\n ");
			}
		}
		// Recorded even when JPEG creation failed, so that series gets no image from later
		// instances either.
		tmp_series_node.add(n);
	}
	/**
	 * Reorders "YYYYMMDD" to "DD.MM.YYYY", e.g. "12345678" gives "78.56.1234". Input shorter than
	 * 8 characters is returned as given, and null gives "".
	 */
	private String formatDate(String date) {
		if (date == null || date.length() < 8) return date == null ? "" : date;
		String d = "";
		d += date.substring(6,8) + ".";	 //tag
		d += date.substring(4,6) + "."; //monat
		d += date.substring(0,4); 		//jahr
		return d;
	}
	/**
	 * Keeps the first four digits as "HH:MM", e.g. "123456" gives "12:34". Input shorter than 4
	 * characters is returned as given, and null gives "".
	 */
	private String formatTime(String time) {
		if (time == null || time.length() < 4) return time == null ? "" : time;
		String t = "";
		t += time.substring(0,2) + ":";
		t += time.substring(2,4);
		return t;
	}
	private Node addStudy(String study_uid, String study_date, String study_time){
		// Searches the whole document. It relies on the UID text being each element's first child,
		// which holds because it is appended before the date and time.
		NodeList list = ((Element)root).getElementsByTagName("studyUID");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild().getNodeValue().equals(study_uid)) {
				return list.item(i);
			}
		}
		
		Node el = xml.createElement("studyUID");
		el.appendChild(xml.createTextNode(study_uid));
		Node date_node = xml.createElement("studydate");
		date_node.appendChild(xml.createTextNode(study_date));
		Node time_node = xml.createElement("studytime");
		time_node.appendChild(xml.createTextNode(study_time));
		el.appendChild(date_node);
		el.appendChild(time_node);
		root.appendChild(el);
		return el;
	}
	private Node addSeries(Node parent, String series_uid, String modality){
		// Searches the whole document, not just parent. A series UID already placed under another
		// study returns that existing node.
		NodeList list = ((Element)root).getElementsByTagName("seriesUID");
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getFirstChild().getNodeValue().equals(series_uid)) {
				return list.item(i);
			}
		}
		
		Node el = xml.createElement("seriesUID");
		el.appendChild(xml.createTextNode(series_uid));
		Node modality_node = xml.createElement("modality");
		modality_node.appendChild(xml.createTextNode(modality));
		el.appendChild(modality_node);
		parent.appendChild(el);
		
		return el;
	}
	private Node addInstance(Node parent, String instance_uid){
		// Instances are never merged, so the same UID added twice gives two elements.
		Node el = xml.createElement("instanceUID");
		el.appendChild(xml.createTextNode(instance_uid));
		parent.appendChild(el);
		return el;
	}
	private void addImage(Node el, byte[] image){
		if (image != null) {
			Node image_node = xml.createElement("image");
			// Base64 turns every 3 bytes into 4 characters. A null image adds no element.
			image_node.appendChild(xml.createTextNode(Base64.encode(image)));
			el.appendChild(image_node);
		}
		
		image = null;
	}
	
	public static String mapToHtml(String normal_string){
		if (normal_string == null) return null;
		// "&" must be replaced first. Otherwise the "&" in entities added later would become
		// "&amp;", e.g. "<" would end as "&amp;lt;".
		normal_string = normal_string.replaceAll("&", "&amp;");
		normal_string = normal_string.replaceAll("'", "&apos;");
		normal_string = normal_string.replaceAll("<", "&lt;");
		normal_string = normal_string.replaceAll(">", "&gt;");
		normal_string = normal_string.replaceAll("\"", "&quot;");
		
		normal_string = normal_string.replaceAll("Ä", "&Auml;");
		normal_string = normal_string.replaceAll("Ö", "&Ouml;");
		normal_string = normal_string.replaceAll("Ü", "&Uuml;");
		normal_string = normal_string.replaceAll("ä", "&auml;");
		normal_string = normal_string.replaceAll("ö", "&ouml;");
		normal_string = normal_string.replaceAll("ü", "&uuml;");
		normal_string = normal_string.replaceAll("ß", "&szlig;");
		return normal_string;
	}
}
