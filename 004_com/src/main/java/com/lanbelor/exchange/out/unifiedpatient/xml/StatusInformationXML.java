/*
 * Builds a DOM document rooted at a "statusinformation" element and writes it to a stream through
 * XmlSerializer. The constructor creates the document and its root, and both stay null if the
 * parser factory fails, while every other method relies on them. Each addStatusInformation call
 * appends one group of siblings directly under the root: status, one study per study key, then
 * date, info and exception. writeXML serializes everything added so far.
 */
package com.lanbelor.exchange.out.unifiedpatient.xml;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class for status information to provide after failed
 * unifiedpatient import.
 *
 */
public class StatusInformationXML {
	/** xml document */
	private Document xml;
	/** xml root */ 
	private Node root;
	/** my serializer */
	private XmlSerializer xml_serializer = new XmlSerializer();
	/**
	 * Constructor
	 */
	public StatusInformationXML() {
		try {
			xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			root = createRoot();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
	}
	/**
	 * Create root element
	 * @return
	 */
	private Node createRoot(){
		// appendChild returns the node it appended, so the new element itself becomes the root
		// that all later groups are added under.
		return xml.appendChild(xml.createElement("statusinformation"));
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
		// Calling this again after further addStatusInformation calls writes the full document
		// once more, including every earlier group.
		xml_serializer.serialize(xml, stream);
	}
	
	/**
	 * Add a status information that contains informatio about study and error
	 * @param statusText
	 * @param dicomData
	 * @param message
	 * @param e
	 */
	public void addStatusInformation(String statusText,
									 Hashtable<String, Hashtable<String, List<String>>> dicomData,
									 String message,
									 Exception e){
		
		Node status = xml.createElement("status");
		status.appendChild(xml.createTextNode(statusText));
		root.appendChild(status);
		
		// Hashtable enumeration follows hashing, not insertion, so studies, and series within each
		// study, may appear in a different order than they were added.
		Enumeration<String> enuStudy = dicomData.keys();
		while (enuStudy.hasMoreElements()) {
			String _study = enuStudy.nextElement();
			Node study = xml.createElement("study");
			study.appendChild(xml.createTextNode(_study));
			Hashtable<String, List<String>> seriesData = dicomData.get(_study);
			Enumeration<String> enuSeries = seriesData.keys();
			while (enuSeries.hasMoreElements()) {
				String _series = enuSeries.nextElement();
				Node series = xml.createElement("series");
				series.appendChild(xml.createTextNode(_series));
				study.appendChild(series);
				List<String> instances = seriesData.get(_series);
				for (String _instance : instances) {
					Node instance = xml.createElement("instance");
					instance.appendChild(xml.createTextNode(_instance));
					series.appendChild(instance);
				}
			}
			// The study element goes under the root only after all its series and instances are
			// nested inside it.
			root.appendChild(study);
		}
		
		Node date = xml.createElement("date");
		date.appendChild(xml.createTextNode(getDate()));
		Node info = xml.createElement("info");
		info.appendChild(xml.createTextNode(message));
		Node exception = xml.createElement("exception");
		// An exception element is written in both branches, so every group has the same shape,
		// with empty text when e is null.
		if(e != null){
			exception.appendChild(xml.createTextNode(getStackTrace(e)));
		}
		else{
			exception.appendChild(xml.createTextNode(""));
		}
		// Groups are not wrapped in a parent element, so a reader can tell consecutive groups
		// apart only by their order.
		root.appendChild(date);
		root.appendChild(info);
		root.appendChild(exception);
	}
	
	/**
	 * Get current date
	 * @return
	 */
	private String getDate() {
		// Year, month and day separated by dots, then a literal T, then 24-hour time with seconds.
		String format = "yyyy.MM.dd'T'HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		// For current Date
		Calendar c = Calendar.getInstance();
		sdf.setCalendar(c);
		return sdf.format(c.getTime());
	}
	
	/**
	 * Get s String representation of a Throwable's
	 * StackTrace
	 * @param e
	 * @return
	 */
	private String getStackTrace(Exception e){
		StringBuffer buffer = new StringBuffer();
		// Only the stack frames are kept, one per line, without the exception's type or message.
		for (int x = 0; x < e.getStackTrace().length; x++) {
			buffer.append(e.getStackTrace()[x] + "\n");
		}
		return buffer.toString();
	}
}
