/*
 * Turns images into DICOM datasets and either stores them on a DICOM server through ImageSender or
 * writes them to files, optionally encrypting or pseudonymizing the patient fields first. A
 * session starts with openConnection or openFileWrite. Both install the patient data table and
 * reset the image counter, but only openConnection creates and connects the sender, so sendImage
 * needs it while writeImage needs only openFileWrite. Each public send or write call picks one of
 * six private paths, and each path builds a dataset through the shared Image2Dicom instance using
 * the running image number, then applies the chosen protection step. After a network store
 * succeeds, a thumbnail, if one exists, is turned into XML and posted over HTTP.
 */
package com.lanbelor.inout;

import com.lanbelor.exchange.anonymization.DataMapper;
import com.lanbelor.exchange.anonymization.DatasetEncrypter;
import com.lanbelor.exchange.anonymization.DatasetPseudonymization;
import com.lanbelor.exchange.image2dicom.Image2Dicom;
import com.lanbelor.exchange.out.unifiedpatient.HttpPoster;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.dict.Tags;
import org.dcm4che.util.UIDGenerator;

public class ImageImportExport {

	/**
	 * One converter serves every image, and send asks it for a thumbnail after each store.
	 */
	private Image2Dicom i2d = null;
	private ImageSender sender = null;
	private DatasetEncrypter ds_encrypter = null;
	private DatasetPseudonymization ds_pseudonymizer = null;
	/**
	 * This holds the very table the caller passed, not a copy, so UIDs that resetData adds appear
	 * in the caller's table too.
	 */
	private Hashtable<String,String> patient_data = null;
	/**
	 * Counts images since the last reset; both createDataset methods raise it before use, so
	 * images are numbered 1, 2, 3 and so on.
	 */
	private int image_nr = 0;
	
	/**
	 * Stays null when the constructor could not build it; send then skips the thumbnail step
	 * entirely.
	 */
	private ThumbnailXML thumbnail_xml = null;
	private HttpPoster poster = null;

	/**
	 * Creates an Image2Dicom instance and the helpers for encryption,
	 * pseudonymization and thumbnail upload.
	 * 
	 * @see Image2Dicom
	 */
	public ImageImportExport() {
		i2d = new Image2Dicom();
		ds_encrypter = new DatasetEncrypter();
		ds_pseudonymizer = new DatasetPseudonymization();
		poster = new HttpPoster();
		// A failure here is printed, not thrown, so storing and writing still work, only without
		// thumbnails.
		try{
			thumbnail_xml = new ThumbnailXML();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Needs the keys host, port, calledAET and callingAET. A missing key gives a
	 * NullPointerException and a non-numeric port a NumberFormatException, both before resetData,
	 * so the earlier patient data stays installed.
	 */
	public void openConnection(Hashtable<String,String> h) throws Exception{

		sender = new ImageSender(
				h.get("host").toString(),
				new Integer(h.get("port").toString()),
				h.get("calledAET").toString(),
				h.get("callingAET").toString());

		// Patient data is installed before connecting, so a failed connect still leaves the new
		// data and UIDs in place.
		resetData(h);

		sender.connect();
	}

	/**
	 * Leaves sender as it was, so writing files needs no connection.
	 */
	public void openFileWrite(Hashtable<String,String> h) throws Exception{
		resetData(h);
	}


	/**
	 * Resets the patient data with h and the image counter. <br>
	 * Generates a study UID and a series UID if none exist.
	 *
	 * @param h  the Hashtable containing several patient data.
	 */
	private void resetData(Hashtable<String,String> h){
		patient_data = h;
		image_nr = 0;

		// Given UIDs are kept, and a fresh one is made only when the key is absent, so every
		// dataset built from this table in the session reads the same study and series values.
		if (h.get("study_uid")==null){
			patient_data.put("study_uid", UIDGenerator.getInstance().createUID());	
		}
		if (h.get("series_uid")==null){
			patient_data.put("series_uid", UIDGenerator.getInstance().createUID());	
		}
	}


	/**
	 * Sends the image to the DicomServer.
	 * @param dataset (DicomObject)
	 * @param anonymized (boolean)
	 * @see ImageSender
	 */
	public void sendImage(BufferedImage bi, Dataset dataset, boolean importAsColorImage, boolean anonymized, boolean pseudonymized) throws Exception{

		// With an original dataset, the modified image is built onto it; otherwise the dataset
		// comes from the image and patient data alone. Anonymization wins: if both flags are true,
		// only encryption runs.
		if ( dataset != null ){
			if(anonymized) sendImageEncrypted(dataset, bi, importAsColorImage);
			else if(pseudonymized) sendImagePseudonymized(dataset, bi, importAsColorImage, mapPatientDataToPseudonymizedData());
			else sendImage(dataset, bi, importAsColorImage);
		}else{
			if(anonymized) sendImageEncrypted(bi, importAsColorImage);
			else if(pseudonymized) sendImagePseudonymized(bi, importAsColorImage, mapPatientDataToPseudonymizedData());
			else sendImage(bi, importAsColorImage);
		}
	}

	// keys are DICOM tag numbers in decimal notation
	private Hashtable<String, String> mapPatientDataToPseudonymizedData(){
		// Only present fields are copied; absent ones get no entry rather than an empty one.
		// Example: last name A and first name B give A^B, and if either part is missing no name
		// entry is made.
		Hashtable<String, String> pseudo_map = new Hashtable<String, String>();
		if ( (patient_data.get("patient_last_name")!=null) && (patient_data.get("patient_first_name")!=null) ){
			pseudo_map.put("1048592", patient_data.get("patient_last_name")+"^"+patient_data.get("patient_first_name"));
		}
		if(patient_data.get("patient_id")!=null){
			pseudo_map.put("1048608", patient_data.get("patient_id"));
		}
		if(patient_data.get("patient_birthdate")!=null){
			pseudo_map.put("1048624", patient_data.get("patient_birthdate"));
		}
		if(patient_data.get("patient_sex")!=null){
			pseudo_map.put("1048640", patient_data.get("patient_sex"));
		}
		if(patient_data.get("study_refering_doc")!=null){
			pseudo_map.put("524432", patient_data.get("study_refering_doc"));
		}
		if(patient_data.get("accession_number")!=null){
			pseudo_map.put("524368", patient_data.get("accession_number"));
		}
		if(patient_data.get("study_description")!=null){
			pseudo_map.put("528432", patient_data.get("study_description"));
		}
		if(patient_data.get("station")!=null){
			pseudo_map.put("528400", patient_data.get("station"));
		}
		return pseudo_map;
	}
	
	
	private void sendImage(BufferedImage bi, boolean as_color) throws Exception{
		send(createDataset(bi, as_color));
	}

	private void sendImage(Dataset original_ds, BufferedImage modified_image, boolean as_color) throws Exception{
		send(createDataset(original_ds, modified_image, as_color));
	}

	private void sendImageEncrypted(BufferedImage bi, boolean as_color) throws Exception{
		Dataset ds = createDataset(bi, as_color);
		// The mapping is taken from the dataset just built; the encrypter's result is not used, so
		// any change it makes is to ds itself, which is then sent.
		ds_encrypter.encryptDataset(ds, true, DataMapper.getInstance().map(ds));
		send(ds);
	}

	private void sendImageEncrypted(Dataset original_ds, BufferedImage modified_image, boolean as_color) throws Exception{
		Dataset ds = createDataset(original_ds, modified_image, as_color);
		ds_encrypter.encryptDataset(ds, true, DataMapper.getInstance().map(ds));
		send(ds);
	}

	private void sendImagePseudonymized(BufferedImage bi, boolean as_color, Hashtable<String, String> pseudonymization_data) throws Exception{
		Dataset ds = createDataset(bi, as_color);
		// The map was built from patient_data by the caller before this dataset existed, so it
		// reflects the session data, not the dataset's own fields.
		ds_pseudonymizer.pseudonymizeDataset(ds, pseudonymization_data);
		send(ds);
	}

	private void sendImagePseudonymized(Dataset original_ds, BufferedImage modified_image, boolean as_color, Hashtable<String, String> pseudonymization_data) throws Exception{
		Dataset ds = createDataset(original_ds, modified_image, as_color);
		ds_pseudonymizer.pseudonymizeDataset(ds, pseudonymization_data);
		send(ds);
	}


	private void send(Dataset ds) throws Exception{
		// sender.send throws when the store fails, so no thumbnail is posted for an image the
		// server refused.
		sender.send(ds);
		
		if(i2d.getThumbnail() != null && thumbnail_xml != null){
			// The UIDs are read from the dataset exactly as sent, after any protection step, so
			// the thumbnail points to what the server holds.
			thumbnail_xml.createXML(
					ds.getString(Tags.StudyInstanceUID),
					ds.getString(Tags.SeriesInstanceUID),
					ds.getString(Tags.SOPInstanceUID),
					patient_data.get("image_value"),
					i2d.getThumbnail());
			doHttpPost();
		}
	}
	
	/**
	 * Precondition: createXML has run, since writeXML serializes the last document built; send
	 * calls this only right after createXML.
	 */
	public void doHttpPost() throws IOException, MalformedURLException, Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumbnail_xml.writeXML(out);
		out.close();
		// The address of the picture import is a setting; the default is the installation's server.
		poster.doPost(new URL(System.getProperty("com.lanbelor.inout.thumbnail.url",
				"http://192.168.0.18:80/akim/investigator/admin_picture_import.xml")), "content", out.toString("UTF-8"));

	}
	
	/**
	 * Same dispatch as sendImage, but the result goes to a file; sender and the thumbnail step are
	 * not touched.
	 */
	public void writeImage(BufferedImage bi, Dataset dataset, boolean importAsColorImage, boolean anonymized, boolean pseudonymized,
			File f) throws Exception{

		if ( dataset != null ){
			if(anonymized) writeImageEncrypted(dataset, bi, importAsColorImage, f);
			else if(pseudonymized) writeImagePseudonymized(dataset, bi, importAsColorImage, mapPatientDataToPseudonymizedData(), f);
			else writeImage(dataset, bi, importAsColorImage, f);
		}else{
			if(anonymized) writeImageEncrypted(bi, importAsColorImage, f);
			else if(pseudonymized) writeImagePseudonymized(bi, importAsColorImage, mapPatientDataToPseudonymizedData(), f);
			else writeImage(bi, importAsColorImage, f);
		}
	}
	
	private void writeImage(BufferedImage bi, boolean as_color, File f) throws Exception{
		write(createDataset(bi, as_color), f);
	}

	private void writeImage(Dataset original_ds, BufferedImage modified_image, boolean as_color, File f) throws Exception{
		write(createDataset(original_ds, modified_image, as_color), f);
	}

	private void writeImageEncrypted(BufferedImage bi, boolean as_color, File f) throws Exception{
		Dataset ds = createDataset(bi, as_color);
		ds_encrypter.encryptDataset(ds, true, DataMapper.getInstance().map(ds));
		write(ds, f);
	}

	private void writeImageEncrypted(Dataset original_ds, BufferedImage modified_image, boolean as_color, File f) throws Exception{
		Dataset ds = createDataset(original_ds, modified_image, as_color);
		ds_encrypter.encryptDataset(ds, true, DataMapper.getInstance().map(ds));
		write(ds, f);
	}

	private void writeImagePseudonymized(BufferedImage bi, boolean as_color, Hashtable<String, String> pseudonymization_data, File f) throws Exception{
		Dataset ds = createDataset(bi, as_color);
		ds_pseudonymizer.pseudonymizeDataset(ds, pseudonymization_data);
		write(ds, f);
	}

	private void writeImagePseudonymized(Dataset original_ds, BufferedImage modified_image, boolean as_color, Hashtable<String, String> pseudonymization_data, File f) throws Exception{
		Dataset ds = createDataset(original_ds, modified_image, as_color);
		ds_pseudonymizer.pseudonymizeDataset(ds, pseudonymization_data);
		write(ds, f);
	}


	private void write(Dataset ds, File f) throws Exception{
		writeDataset(ds, f);
	}

	/**
	 * Creates a dataset from the given image (BufferedImage) by setting the dataset's patient data with Hashtable patient_data.
	 * 
	 * @param bi (BufferedImage)
	 * @param as_color (boolean)
	 * @return ds (Dataset)
	 * @see Hashtable
	 * @see Dataset
	 */
	private Dataset createDataset(BufferedImage bi, boolean as_color) throws Exception{
		// The counter rises before the conversion, so it advances even when the conversion throws.
		image_nr++;
		return i2d.createDataset(bi, image_nr, patient_data, as_color);
	}

	/**
	 * Creates a dataset from the given original dataset (Dataset), enhanced by the given image and set with Hashtable patient_data.
	 * @param original_ds (Dataset)
	 * @param modified_image (BufferedImage)
	 * @param as_color (boolean)
	 * @return ds (Dataset)
	 * @see Hashtable
	 * @see Dataset
	 */
	private Dataset createDataset(Dataset original_ds, BufferedImage modified_image, boolean as_color) throws Exception{
		image_nr++;
		return i2d.createDataset(original_ds, modified_image, image_nr, patient_data, as_color);
	}
	
	/**
	 * Requires a successful openConnection; sender is null otherwise.
	 */
	public void closeConnection() throws Exception{
		sender.disconnect();
	}

	public void closeFileWrite() {
	}	
	
	private void writeDataset(Dataset ds, File f) throws Exception{
		// Missing parent folders are created; a bare file name has no parent and is written
		// relative to the working directory.
		if(f.getParentFile() != null && !f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        try {
            // The encoding follows the transfer syntax recorded in the dataset's file meta
            // information, and the finally block closes the stream even when writing fails.
            ds.writeFile(bos,DcmEncodeParam.valueOf(ds.getFileMetaInfo().getTransferSyntaxUID()));
        } finally {
            bos.close();
        }
	}
}
