package com.lanbelor.exchange.out.unifiedpatient.queue;

import com.lanbelor.exchange.out.unifiedpatient.xml.UnifiedPatientXML;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Class that represents one image import
 *
 */
public class UnifiedPatientQueueItem {
	/** userid **/
	private String userid = null;
	/** name **/
	private String name = null;
	/** birthdate **/
	private String birthdate = null;
	/** sex **/
	private String sex = null;
	/** calling AE **/
	private String calling = null;
	/** called AE **/
	private String called = null;
	/** host **/
	private String host = null;
	/** port **/
	private int port = 0;
	/** Array of Files to import **/
	private File[] files = null;
	/** dicom data **/
	private Hashtable<String, Hashtable<String, List<String>>> dicomData = null; // <StudyUID <SeriesUID <instanceUID> > >
	/** studies **/
	private List<String> studies = null;
	/**
	 *  Xml that will be created before request to unifiedpatient starts.
	 *  It will be used for resending failed HTTP-Requests without the need for
	 *  creating a new Xml.
	 */
	private UnifiedPatientXML xml = null;
	/** try counter **/
	private int import_try = 1;
	/** import step identifier **/
	private int import_step = 0;
	/**
	 * These labels are Strings, while import_step holds an int set by callers. This class does not
	 * link the two.
	 */
	public static final String STEP_XML = "XML creation";
	public static final String STEP_ZIP = "ZIP creation";
	public static final String STEP_HTTP = "HTTP post";
	/** path to zip file **/
	private String zip_path = null;
	/** error stack **/
	private List<Exception> errors = new ArrayList<Exception>();
	
	/**
	 * Constructor
	 * @param userid
	 * @param name
	 * @param birthdate
	 * @param sex
	 * @param calling
	 * @param called
	 * @param host
	 * @param port
	 * @param files
	 * @param dicomData
	 */
	public UnifiedPatientQueueItem(String userid, String name, String birthdate, String sex, String calling, String called, 
			String host, int port, File[] files, Hashtable<String, Hashtable<String, List<String>>> dicomData){
		this.userid = userid;
		this.name = name;
		this.birthdate = birthdate;
		this.sex = sex;
		this.calling = calling;
		this.called = called;
		this.host = host;
		this.port = port;
		this.files = files;
		this.dicomData = dicomData;
	}
	
	/**
	 * Getters and setters
	 * @return
	 */
	public String getUserID() {return userid;}
	public String getName() {return name;}
	public String getBirthdate() {return birthdate;}
	public String getSex() {return sex;}
	public String getCalled() {return called;}
	public String getCalling() {return calling;}
	/**
	 * The array and the table passed to the constructor are returned as they are, so changes made
	 * by callers show up here.
	 */
	public File[] getFiles() {return files;}
	public String getHost() {return host;}
	public int getPort() {return port;}
	public Hashtable<String, Hashtable<String, List<String>>> getDicomInstanceData() {return dicomData;}
	public void setStudies(List<String> studies) {this.studies = studies;}
	public List<String> getStudies() {return studies;}
	public void setXML(UnifiedPatientXML xml){this.xml = xml;}
	public UnifiedPatientXML getXML(){return this.xml;}
	/**
	 * The count starts at 1, so the first attempt is try 1 and each retry adds one.
	 */
	public void increaseImportTry(){import_try++;}
	public int getImportTry(){return import_try;}
	public void setImportStep(int step){import_step = step;}
	public int getImportStep(){return import_step;}
	public void addException(Exception e){errors.add(e);}
	public void setZipPath(String zip_path){this.zip_path = zip_path;}
	
	/**
	 * Write information about this importwork
	 * item to given stream.
	 * @param log_out - stream
	 * @param xml_out stream
	 */
	public void write(OutputStream log_out, OutputStream xml_out){
		try {
			// Uses the platform default charset. Closing this writer also closes log_out.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(log_out));
			
			// Writes one "failed" line per study. Hashtable enumeration order is not insertion
			// order.
			Enumeration<String> enuStudy = dicomData.keys();
			while (enuStudy.hasMoreElements()) {
				String study = enuStudy.nextElement();
				writer.write("Import for " + study + " failed !\n\n");
			}
			
			writer.write("The files are:\n\n");
			// files and dicomData must be non-null. Otherwise the NullPointerException is caught
			// below and the log ends part way.
			for (int i = 0; i < files.length; i++) {
				writer.write(files[i] + "\n");
			}
			writer.write("\n\n");
			if(zip_path != null){
				writer.write("Path to image zip file:\n" + zip_path + "\n\n\n");
			}
			
			writer.write("The errors are:\n\n");
			for (int i = 0; i < errors.size(); i++) {
				// Errors are numbered from 1, in the order they were added, each followed by one
				// stack frame per line.
				writer.write((i + 1) + ":\n");
				Exception e = errors.get(i);
				writer.write(e + "\n");
				for (int x = 0; x < e.getStackTrace().length; x++) {
					writer.write(e.getStackTrace()[x] + "\n");
				}
				writer.write("\n\n");
			}
			writer.write("\n");
			// Closing flushes the buffered log text. Nothing may be written to log_out after this.
			writer.close();
			
			// The XML is written only if setXML was called. xml_out is left open.
			if (xml != null) {
				this.xml.writeXML(xml_out);
			}
		} catch (Exception e) {
			// Any failure is only printed, so callers never see an exception from write.
			e.printStackTrace();
		}
	}
}
