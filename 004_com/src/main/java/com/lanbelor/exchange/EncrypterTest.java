/*
 * Encrypts four DICOM files from fixed paths in turn with DatasetEncrypter, passing true and null
 * to each call. Only the dataset from the last call is written to a fixed output path, in its own
 * transfer syntax. Any exception along the way is printed and skips the remaining steps.
 */
package com.lanbelor.exchange;

import com.lanbelor.exchange.anonymization.DatasetEncrypter;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;

public class EncrypterTest
{

	public static void main(String[] args)
	{
		DatasetEncrypter encrypter = new DatasetEncrypter();
		try
		{
			Dataset dataset = encrypter.encryptDataset(new FileInputStream("f:\\images\\1.2.392.200036.9125.9.0.251835966.1124122624.103676945.dcm"), true, null);
			System.out.println("\n\nReady\n\n ");
			
			// Each call's result replaces the previous dataset, so the earlier results are
			// dropped.
			dataset = encrypter.encryptDataset(new FileInputStream("f:\\images\\1.2.40.0.13.1.1.149.148.160.33.20060302143917171.32772"), true, null);
			System.out.println("\n\nReady\n\n ");
			
			dataset = encrypter.encryptDataset(new FileInputStream("f:\\images\\akh\\1.2.40.0.13.1.1.149.148.160.33.20060302143917171.32774"), true, null);
			System.out.println("\n\nReady\n\n ");
			
			dataset = encrypter.encryptDataset(new FileInputStream("f:\\images\\1.2.410.200010.20050419150803.21871.1.1"), true, null);
			System.out.println("\n\nReady\n\n ");
			
			FileOutputStream out = new FileOutputStream("c:\\encrypted.dcm");
			try
			{
				dataset.writeFile(out, DcmEncodeParam.valueOf(dataset.getFileMetaInfo().getTransferSyntaxUID()));
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
