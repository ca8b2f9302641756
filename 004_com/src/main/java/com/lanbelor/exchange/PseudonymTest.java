/*
 * Pseudonymizes one DICOM file from a fixed path with DatasetPseudonymization and writes the
 * result to a fixed path, in the transfer syntax from its file meta information.
 */
package com.lanbelor.exchange;

import com.lanbelor.exchange.anonymization.DatasetPseudonymization;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;

public class PseudonymTest
{

	public static void main(String[] args)
	{
		try
		{
			DatasetPseudonymization dp = new DatasetPseudonymization();
			FileInputStream fis = new FileInputStream("c:\\dcm1.dcm");
			Dataset pseudo;
			try
			{
				// The input stream is closed right after this call, before the output file is
				// opened, even if the call throws.
				pseudo = dp.pseudonymizeDataset(fis, null);
			}
			finally
			{
				fis.close();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("c:\\pseudo.dcm"));
			try
			{
				pseudo.writeFile(bos, DcmEncodeParam.valueOf(pseudo.getFileMetaInfo().getTransferSyntaxUID()));
			}
			finally
			{
				bos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		System.out.println("Ready");
	}
}
