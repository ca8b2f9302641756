/*
 * Wraps a single configured JTidy Tidy instance that turns HTML into well-formed output or a W3C
 * DOM. Each constructor creates the Tidy, attaches a JTidyMsgListener for parser messages and
 * applies settings from jtidy.properties read through FileUtilities. If that read fails, the error
 * is logged and Tidy keeps its own defaults. Encodings given to a constructor or to setEncoding
 * are applied after the file settings, so they win over it. The three conversion methods share
 * this one Tidy and its current encodings.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.jtidy;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

public class JTidy {
	
	private static final Logger sysLog = Logger.getLogger("JTidy");
	/**
	 * Resolved once, when the class is first loaded, from the application's core config folder.
	 */
	public final static File ConfigDirectory = EhrApplication.getInstance().getConfigFileCore("cda/jtidy");
	private static final String ResourcePath = "com/lanbelor/ehr/base/plugin/cdaTransform/jtidy";
	private static final String ConfigFile = "jtidy.properties";
	
	/**
	 * Holds all configuration and encoding state; every public method reads or changes this one
	 * instance.
	 */
	private Tidy objTidy;
	
	public JTidy() {
		objTidy = new Tidy();
		objTidy.setMessageListener(new JTidyMsgListener());
		try{
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		}catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. Default configuration is set. ", e);
		}
	}
	
	
	public JTidy(String strCharEncoding) throws Exception{
		objTidy = new Tidy();
		objTidy.setMessageListener(new JTidyMsgListener());
		try{
			// Properties are applied before the encoding argument, so an explicit encoding
			// overrides any value from the file.
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		}catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. Default configuration is set. ", e);
		}
		// Null or empty leaves the encodings from the file or Tidy defaults unchanged; otherwise
		// the same value is used for reading and writing.
		if(strCharEncoding != null && !strCharEncoding.equals("")){
			objTidy.setInputEncoding(strCharEncoding);
			objTidy.setOutputEncoding(strCharEncoding);
		}
		sysLog.info("JTidy: InputEncoding:"+objTidy.getInputEncoding()+" OutputEncoding:"+ objTidy.getOutputEncoding());
	}
	
	public JTidy(String strInputEncoding, String strOutputEncoding) throws Exception{
		objTidy = new Tidy();
		objTidy.setMessageListener(new JTidyMsgListener());
		try{
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		}catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. Default configuration is set. ", e);
		}
		// Each side is checked on its own, so new JTidy("UTF-8", "") sets only the input encoding.
		if(strInputEncoding != null && !strInputEncoding.equals("")){
			objTidy.setInputEncoding(strInputEncoding);
		}
		if(strOutputEncoding != null && !strOutputEncoding.equals("")){
			objTidy.setOutputEncoding(strOutputEncoding);
		}
		sysLog.info("JTidy: InputEncoding:"+objTidy.getInputEncoding()+" OutputEncoding:"+ objTidy.getOutputEncoding());
	}
	
	private Properties loadProperties() throws Exception {
		//Reading Properties
		InputStream objPropertiesStream = FileUtilities.readFile(ConfigDirectory.getPath(),ResourcePath, ConfigFile);
		Properties objProperties = new Properties();
		
		// The finally closes the stream whether or not load throws; the exception still reaches
		// the caller, where the constructors and resetProperties log it.
		try{
			objProperties.load(objPropertiesStream);
		}finally{
			if(objPropertiesStream != null){
				objPropertiesStream.close();
			}
		}
		return objProperties;
	}
	
	/**
	 * Reapplies the file settings to the existing Tidy; a read failure is logged and swallowed, so
	 * nothing is thrown from here and the previous configuration stays.
	 */
	public void resetProperties() throws Exception{
		try{
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		}catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. ", e);
		}
	}
	
	public void setEncoding(String strCharEncoding){
		if(strCharEncoding != null && !strCharEncoding.equals("")){
			objTidy.setInputEncoding(strCharEncoding);
			objTidy.setOutputEncoding(strCharEncoding);
		}
	}
	
	public void setEncoding(String strInputEncoding, String strOutputEncoding){
		if(strInputEncoding != null && !strInputEncoding.equals("")){
			objTidy.setInputEncoding(strInputEncoding);
		}
		if(strOutputEncoding != null && !strOutputEncoding.equals("")){
			objTidy.setOutputEncoding(strOutputEncoding);
		}
	}
	
	/**
	 * Parses the stream, buffers Tidy's printed output and hands it back as a new stream via
	 * FileSystemUtil.copyOutIn; the input stream is closed in the finally, so the caller must not
	 * reuse it.
	 */
	public InputStream cleanUpHtml(InputStream objHtmlInStream) throws Exception{
		ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		  try{
			  sysLog.debug("cleanUpHtml: InputEncoding: "+objTidy.getInputEncoding()+" OutputEncoding: "+ objTidy.getOutputEncoding());
			  objTidy.parseDOM(objHtmlInStream, objOutStream);
			  return FileSystemUtil.copyOutIn(objOutStream);
		  }finally{
			  objHtmlInStream.close();
			  objOutStream.close();
		  }
	  }
	
	/**
	 * Encodes the string with Tidy's input encoding so the bytes match what the parser reads,
	 * builds a DOM and serializes it back, decoding the result as UTF-8. Any failure is logged and
	 * the input is returned unchanged; a null input throws inside the try and so returns null.
	 */
	public String cleanUpHtml(String strHTMLContent) throws Exception{
	  try {
		  ByteArrayInputStream objHtmlInStream = new ByteArrayInputStream(strHTMLContent.getBytes(objTidy.getInputEncoding()));
		  sysLog.debug("transformHtmlToXml: InputEncoding: "+objTidy.getInputEncoding()+" OutputEncoding: "+ objTidy.getOutputEncoding());
		  // With a null output stream parseDOM only returns the document and prints nothing.
		  Document xmlContent = objTidy.parseDOM(objHtmlInStream, null);
		  ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		  new XmlSerializer().serialize(xmlContent,objOutStream);
		  return new String(objOutStream.toByteArray(), "UTF-8");
	  }catch (Exception e) {
		  sysLog.warn("HTML clean-up wasn't successful. Return original HTML content.", e);
		  return strHTMLContent ;
	  }
	}
	
	/**
	 * Returns the DOM straight from parseDOM; the input stream is closed even when parsing throws.
	 */
	public Document transformHtmlToXml(InputStream objHtmlInStream) throws Exception{
	  try{
		  sysLog.debug("transformHtmlToXml: InputEncoding: "+objTidy.getInputEncoding()+" OutputEncoding: "+ objTidy.getOutputEncoding());
		  return objTidy.parseDOM(objHtmlInStream, null);
	  }finally{
		  objHtmlInStream.close();
	  }
  }
  
}
