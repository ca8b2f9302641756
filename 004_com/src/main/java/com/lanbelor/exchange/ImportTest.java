/*
 * Sends one image, built from a JPEG on disk, to a remote archive through ImageImportExport, using
 * connection and patient settings from a hard-coded table. The steps run in a fixed order: open a
 * connection with the settings, send the image, then close the connection. If opening or sending
 * fails, the error is printed and the connection is closed, but the later steps still run.
 */
package com.lanbelor.exchange;

import com.lanbelor.inout.ImageImportExport;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JPanel;

public class ImportTest
{

	public static void main(String[] args)
	{
		ImportTest test = new ImportTest();
		test.test();
	}

	private void test()
	{
		ImageImportExport import_export = new ImageImportExport();
		Hashtable<String, String> patient_data = getPatientData();
		try
		{
			import_export.openConnection(patient_data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				import_export.closeConnection();
			}
			catch (Exception close_e)
			{
				close_e.printStackTrace();
			}
		}
		try
		{
			import_export.sendImage(getImageData(), null, true, false, false);
		}
		catch (Exception send_e)
		{
			send_e.printStackTrace();
			try
			{
				import_export.closeConnection();
			}
			catch (Exception close_e)
			{
				close_e.printStackTrace();
			}
		}
		
		try
		{
			import_export.closeConnection();
		}
		catch (Exception close_e)
		{
			close_e.printStackTrace();
		}
	}

	private BufferedImage getImageData()
	{
		// MediaTracker blocks until the toolkit has fully loaded the image, so its width and
		// height are known before the copy below; otherwise getWidth could still return -1.
		MediaTracker tracker = new MediaTracker(new JPanel());
		Image img = Toolkit.getDefaultToolkit().getImage("c:\\kos.dcm.jpg");
		try
		{
			tracker.addImage(img, 0);
			tracker.waitForID(0);
			tracker.removeImage(img);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// Drawing into a TYPE_INT_RGB buffer gives the sender an RGB BufferedImage, whatever
		// format the file had.
		BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
		return b;

	}

	private Hashtable<String, String> getPatientData()
	{
		Hashtable<String, String> h = new Hashtable<String, String>();

		// Connection settings and patient and study values share this one table, which
		// openConnection receives as a whole.
		h.put("host", "importhost.example");
		h.put("port", "2354");
		h.put("calledAET", "ARCHIVE_DCM");
		h.put("callingAET", "ANY");

		h.put("patient_last_name", "Maxi");
		h.put("patient_first_name", "Muster");
		h.put("patient_id", "123");
		h.put("patient_birthdate", "19720101");
		h.put("patient_sex", "M");
		h.put("study_date", "20050607");
		h.put("study_time", "101010");
		h.put("study_refering_doc", "ich");
		h.put("accession_number", "1122334455");
		h.put("study_description", "Beschreibung");
		h.put("modality", "CT");
		h.put("station", "Radiologie");

		return h;
	}
}
