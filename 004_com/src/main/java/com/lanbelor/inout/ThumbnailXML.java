/*
 * Builds a small XML document describing one thumbnail and either serializes it to a stream or
 * posts it as a form field. createXML must run before writeXML or writeToWebserver, because both
 * read the document it leaves in the shared xml field; each call replaces the previous document.
 * The root element thumbnail holds, in order, study_uid, series_uid, instance_uid, image_value and
 * the image as Base64 text.
 */
package com.lanbelor.inout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ThumbnailXML {

	

	private Document xml;
	/**
	 * Built along with the object, which is why the constructor declares Exception:
	 * newDocumentBuilder can throw a configuration error.
	 */
	private DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	
	public ThumbnailXML() throws Exception{
	}
	
	public void createXML(String study_uid, String series_uid, String instance_uid, Object image_value, byte[] image){
		// A new document each time, so elements from an earlier thumbnail never carry over.
		xml = builder.newDocument();
		Node root = createRoot();
		addStudyUID(root, study_uid);
		addSeriesUID(root, series_uid);
		addSOPInstanceUID(root, instance_uid);
		addImageValue(root, image_value);
		addImage(root, image);
	}
	
	public void writeXML(OutputStream stream) throws Exception{
		Transformer transformer;
		transformer = TransformerFactory.newInstance().newTransformer();
		// Output is indented and encoded as UTF-8 through a writer wrapped around the caller's
		// stream.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
		transformer.transform(new DOMSource(xml), new StreamResult(
				new OutputStreamWriter(stream, "utf-8")));
	}
	
	public void writeToWebserver(){
		System.out.println("****************");
		System.out.println("writeToWebserver");
		System.out.println("****************");
		
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeXML(out);
			out.close();
			// URL-encoding lets the XML travel as the value of the content form field; the encoded
			// text is plain ASCII, so getBytes yields the same bytes under any default charset.
			String xml_string = URLEncoder.encode(out.toString("UTF-8"), "UTF-8");
			URL url = new URL("http", "thumbnail-server.example", 8080, "/Thumbnail/thumbnailupload");
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
	
			OutputStream poster = connection.getOutputStream();
			String val = "content="+xml_string;
			try{
				poster.write(val.getBytes());
			}finally{
				poster.close();
			}
			
			// The response is read to its end and discarded; any failure in the exchange is
			// printed, not passed to the caller.
			InputStream response = connection.getInputStream();
			try{
				byte[] buffer = new byte[1024];
				while(response.read(buffer) != -1){
				}
			}finally{
				response.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private Node createRoot(){
		return xml.appendChild(xml.createElement("thumbnail"));
	}
	
	private void addStudyUID(Node root, String study_uid){
		Node el = xml.createElement("study_uid");
		el.appendChild(xml.createTextNode(study_uid));
		root.appendChild(el);
	}
	
	private void addSeriesUID(Node root, String series_uid){
		Node el = xml.createElement("series_uid");
		el.appendChild(xml.createTextNode(series_uid));
		root.appendChild(el);
	}
	
	private void addSOPInstanceUID(Node root, String instance_uid){
		Node el = xml.createElement("instance_uid");
		el.appendChild(xml.createTextNode(instance_uid));
		root.appendChild(el);
	}
	
	private void addImageValue(Node root, Object image_value){
		// A missing value becomes an empty element, so the document always has all five children.
		if(image_value == null) image_value = "";
		Node el = xml.createElement("image_value");
		el.appendChild(xml.createTextNode(image_value.toString()));
		root.appendChild(el);
	}

	private void addImage(Node root, byte[] image){
		Node el = xml.createElement("image");
		// Base64 turns the raw bytes into text that an XML text node can hold.
		el.appendChild(xml.createTextNode((Base64.encode(image))));
		root.appendChild(el);

	}


}
