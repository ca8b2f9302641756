/*
 * Reads a DICOM file from a fixed path into a dataset, decrypts its encrypted attributes with
 * DatasetDecrypter, and writes the result to another fixed path.
 */
package com.lanbelor.exchange;

import com.lanbelor.exchange.anonymization.DatasetDecrypter;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;

public class DecrypterTest
{

	public static void main(String[] args)
	{
		DcmObjectFactory dof = DcmObjectFactory.getInstance();
		Dataset dataset = dof.newDataset();
		try
		{
			FileInputStream fin = new FileInputStream("c:\\encrypted.dcm");
			try
			{
				dataset.readFile(fin, FileFormat.DICOM_FILE, -1);
			}
			finally
			{
				fin.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		DatasetDecrypter decrypter = new DatasetDecrypter();
		try
		{
			// This overload loads the private key from the class path itself and returns the same
			// dataset with the decrypted attributes put back in.
			dataset = decrypter.decryptDataset(dataset);
			
			System.out.println("Ready");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("C:\\decrypted.dcm"));
			try
			{
				// The output encoding follows the transfer syntax stored in the file meta
				// information, so that information must be present.
				dataset.writeFile(bos, DcmEncodeParam.valueOf(dataset.getFileMetaInfo().getTransferSyntaxUID()));
			}
			finally
			{
				bos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
