package com.lanbelor.exchange;

import com.lanbelor.exchange.anonymization.DatasetPseudonymization;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;

/**
 * Pseudonymizes c:\dcm1.dcm and writes c:\pseudo.dcm in the dataset's own transfer syntax.
 */
public class PseudonymTest
{

	public static void main(String[] args)
	{
		try
		{
			DatasetPseudonymization dp = new DatasetPseudonymization();
			Dataset pseudo = dp.pseudonymizeDataset(new FileInputStream("c:\\dcm1.dcm"), null);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("c:\\pseudo.dcm"));
			pseudo.writeFile(bos, DcmEncodeParam.valueOf(pseudo.getFileMetaInfo().getTransferSyntaxUID()));
			bos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Printed even when an I/O error was caught above.
		System.out.println("Ready");
	}
}
