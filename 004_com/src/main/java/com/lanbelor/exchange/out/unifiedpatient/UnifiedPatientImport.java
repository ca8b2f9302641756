/*
 * Queues a set of DICOM files for import into a remote patient system, then drives each queued
 * item through XML building and an HTTP post while reporting progress to a status endpoint. The
 * public entry reads patient name, birth date and sex from the first file, decrypting it unless
 * that is configured off. It then indexes the study, series and instance UIDs of every file,
 * places a work item on the queue from UnifiedPatientQueue.getInstance() and drains that queue.
 * Each item records an import step (0 for XML, 1 and 2 before posting, 3 once posted) and a try
 * count, so an item that error handling puts back resumes at the step that failed. Settings come
 * from a properties file or from the full-argument constructor and are shared by every call on one
 * instance.
 */
package com.lanbelor.exchange.out.unifiedpatient;

import com.lanbelor.exchange.anonymization.DatasetDecrypter;
import com.lanbelor.exchange.out.unifiedpatient.queue.UnifiedPatientQueue;
import com.lanbelor.exchange.out.unifiedpatient.queue.UnifiedPatientQueueItem;
import com.lanbelor.exchange.out.unifiedpatient.xml.StatusInformationXML;
import com.lanbelor.exchange.out.unifiedpatient.xml.UnifiedPatientXML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipException;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

public class UnifiedPatientImport {

   /**
    * Holds the loaded or default settings; only the no-argument constructor fills it.
    */
   private Properties    properties;

   private String              receiver_url = null;
   private String              receiver_key = null;
   private String              status_url   = null;
   private String              status_key   = null;
   /**
    * Only the exact string "0" turns off status posts in statusPost; any other value, including
    * null or "false", leaves them on.
    */
   private String              status_information = "0";
   /**
    * Decryption is skipped when this is "0" or "false"; any other value makes
    * importToUnifiedPatient decrypt the first dataset.
    */
   private String              dataset_decryption = "0";
   /**
    * Root directory under which writeLog creates one folder for each item that ran out of tries.
    */
   private String              error_dir = null;

   /**
    * One poster serves both the data post to receiver_url and the status posts to status_url.
    */
   private HttpPoster          poster       = new HttpPoster();

   /**
    * Reads UnifiedPatient.properties from the working directory; a key missing from that file
    * leaves its field null instead of taking a default.
    */
   public UnifiedPatientImport()
   {
      try
      {
	   properties = new Properties();
	   FileInputStream in = new FileInputStream( "UnifiedPatient.properties" );
	   try
	   {
	      properties.load(in);
	   }
	   finally
	   {
	      in.close();
	   }

	   receiver_url      = properties.getProperty("ReceiverURL");
	   receiver_key      = properties.getProperty("ReceiverKEY");
	   status_url        = properties.getProperty("StatusURL");
	   status_key        = properties.getProperty("StatusKEY");
	   status_information= properties.getProperty("StatusInformation");
	   dataset_decryption= properties.getProperty("DatasetDecryption");
	   error_dir   	     = properties.getProperty("ErrorLog");

      }
      catch (Exception e)
      {
	   // Any failure while opening or loading the file, not only a missing file, replaces every
	   // setting with the built-in defaults and then tries to write them back so the next start
	   // finds a file; a failed write is only printed.
	   System.out.println("UnifiedPatietient set default configuration");
	   receiver_url = "http://localhost/up13/x.web?CID=CustomReceiver.ReceiveSignal_Tiani";
	   properties.setProperty("ReceiverURL",receiver_url);
	   receiver_key = "signalxml";
	   properties.setProperty("ReceiverKEY",receiver_key);
	   status_url   = "http://localhost/up13/x.web?CID=CustomReceiver.ReceiveStatus_Tiani";
	   properties.setProperty("StatusURL",status_url);
	   status_key   = "statusxml";
	   properties.setProperty("StatusKEY",status_key);
	   status_information = "1";
	   properties.setProperty("StatusInformation",status_information);
	   dataset_decryption = "1";
	   properties.setProperty("DatasetDecryption",dataset_decryption);
	   error_dir = "x:\\UnifiedPatientErrors";
	   properties.setProperty("ErrorLog",error_dir);
	   
	   try
	   {
	     FileOutputStream out = new FileOutputStream( "UnifiedPatient.properties" );
	     try
	     {
	        properties.store(out, null);
	     }
	     finally
	     {
	        out.close();
	     }
	   }
	   catch (FileNotFoundException e1)
	   {
		e1.printStackTrace();
	   }
	   catch (IOException e1)
	   {
		e1.printStackTrace();
	   }
      }
   }

   /**
    * Takes the settings directly and reads no properties file.
    */
   public UnifiedPatientImport(String receiver_url, String receiver_key, String status_url, String status_key, String status_information, String dataset_decryption, String zip_dir, String error_dir, String upload_dir)
   {
      this.receiver_url = receiver_url;
      this.receiver_key = receiver_key;
      this.status_url   = status_url;
      this.status_key   = status_key;
      this.status_information   = status_information;
      this.dataset_decryption   = dataset_decryption;
      this.error_dir    = error_dir;

   }

   public void importToUnifiedPatient(File[] files)
                throws MalformedURLException, IOException, Exception
   {
     // Uses a fixed user ID, calling and called names, host and port for callers that pass only
     // files.
     importToUnifiedPatient("007", "SpiritAppletView", "SpiritDcm", "localhost", 2354, files);
   }

   public void importToUnifiedPatient(String userid, String calling, String called, String host, int port, File[] files)
                throws MalformedURLException, IOException, Exception
   {
      // A null or empty file array is ignored, so nothing is queued and the queue is not drained.
      if (files == null || files.length == 0)
         return;

      // Patient demographics come from the first file only; the other files are not checked for
      // matching patient data.
      Dataset ds = readDataset(files[0]);
      String name = "",bdate = "",sex="";
      try
      {
         Dataset d = null;
	   // Any exception in this block, including a failed decryption or a null dataset_decryption
	   // setting, falls back to the tags of the undecrypted dataset.
	   if(dataset_decryption.equals("0") || dataset_decryption.equals("false"))
	   {
	      d=ds;
	   }
	   else
	   {
	      d = decryptDataset(ds);
	   }
         name  = d.getString(Tags.PatientName);
         bdate = d.getString(Tags.PatientBirthDate);
         sex   = d.getString(Tags.PatientSex);
      }
      catch (Exception e)
      {
	   e.printStackTrace();
         name  = ds.getString(Tags.PatientName);
         bdate = ds.getString(Tags.PatientBirthDate);
         sex   = ds.getString(Tags.PatientSex);
      }
      // The item is queued before draining starts, so a call made while the queue is locked leaves
      // the item waiting for a later startImport.
      putItemToQueue(new UnifiedPatientQueueItem(userid, name, bdate, sex, calling, called, host, port, files, getDicomInstanceData(files)));
      startImport();
   }

   /**
    * Parses every file again and builds an index from study UID to series UID to a list of SOP
    * instance UIDs; e.g. files (A,S1,i1), (A,S1,i2) and (A,S2,i3) give {A={S1=[i1,i2], S2=[i3]}}.
    * Hashtable rejects null keys, so a file without a study or series UID throws
    * NullPointerException.
    */
   private Hashtable<String, Hashtable<String, List<String>>> getDicomInstanceData(File[] files)
                  throws IOException
   {
	Hashtable<String, Hashtable<String, List<String>>> studyTable = new Hashtable<String, Hashtable<String, List<String>>> ();

      for (int i = 0; i < files.length; i++)
      {
	   Dataset ds = readDataset(files[i]);

	   String study    = ds.getString(Tags.StudyInstanceUID);
	   String series   = ds.getString(Tags.SeriesInstanceUID);
	   String instance = ds.getString(Tags.SOPInstanceUID);

	   Hashtable<String, List<String>> seriesTable = studyTable.get(study);
	   if (seriesTable == null)
	   {
		seriesTable = new Hashtable<String, List<String>>();
		List<String> instanceList = new ArrayList<String>();
		instanceList.add(instance);
		seriesTable.put(series, instanceList);
		studyTable.put(study, seriesTable);
	   }
	   else
	   {
		List<String> instanceList = seriesTable.get(series);
		if (instanceList == null)
		{
		  instanceList = new ArrayList<String>();
		  instanceList.add(instance);
		  seriesTable.put(series, instanceList);
		}
		else
		{
		  // A repeated SOP instance UID is appended again, so the list keeps duplicates.
		  instanceList.add(instance);
		}
	   }
      }

      return studyTable;
   }

   private Dataset decryptDataset(Dataset ds)
                   throws Exception
   {
	// A new decrypter is created on each call, so nothing is shared between datasets.
	DatasetDecrypter decrypter = new DatasetDecrypter();

	return decrypter.decryptDataset(ds);
   }

   /**
    * Parses the file in the DICOM_FILE format into a fresh dataset; it never returns null, and
    * open or parse errors propagate as IOException.
    */
   private Dataset readDataset(File f)
		    throws IOException
   {
	FileInputStream fis = null;
	Dataset ds = DcmObjectFactory.getInstance().newDataset();
	try
	{
		fis = new FileInputStream(f);
		ds.readFile(fis, FileFormat.DICOM_FILE, -1);
		fis.close();
	}
	finally
	{
		// The stream is closed here again on every path; closing an already closed FileInputStream
		// has no effect, and close errors are ignored.
		if (fis != null)
		{
			try
			{
				fis.close();
			}
			catch (IOException e) {}
		}
	}
	return ds;
   }

   /**
    * Adds the item and reports its position as status 1; the position is whatever getQueueLength
    * returns after the add.
    */
   private void putItemToQueue(UnifiedPatientQueueItem workitem)
   {
      UnifiedPatientQueue queue = UnifiedPatientQueue.getInstance();
      queue.setWorkitem(workitem);

      System.out.println("\n\nSet "+workitem.getDicomInstanceData()+" to queue. Position "+queue.getQueueLength()+"\n ");
	
      statusPost("1",workitem.getDicomInstanceData(),"Set "+workitem.getDicomInstanceData()+" to queue. Position "+queue.getQueueLength(),null);
   }

   /**
    * Passes each item from getWorkitem to doImport until the queue is empty or locked. doImport
    * calls startImport again after it finishes or drops an item, so draining nests one call level
    * per finished or dropped item.
    */
   private void startImport()
   {
      UnifiedPatientQueue queue = UnifiedPatientQueue.getInstance();

      while (queue.hasItems() && !queue.isLocked())
      {
         doImport(queue.getWorkitem());
      }
   }

   private void doImport(UnifiedPatientQueueItem item)
   {
      // An item whose try count has passed 3 is written to the error directory, reported with
      // status 15 and removed instead of retried.
      if (item.getImportTry() > 3)
      {
          writeLog(item);

		System.out.println("\n\nImport "+item.getDicomInstanceData()+" doesnt work !\nTry it 3 times, i remove it from the queue!\n ");
		statusPost("15",item.getDicomInstanceData(),"Try it 3 times, i remove it from the queue.",null);
         UnifiedPatientQueue.getInstance().removeWorkitem(item);
         startImport();
         return;
      }
      long total_start = System.currentTimeMillis();
      System.out.println("\n\nStart import "+item.getDicomInstanceData()+" to unified patient, "+item.getFiles().length+" images\n ");
	System.out.println("Try "+item.getImportTry()+" time\n ");
      // A try count above 1 means an earlier attempt failed, and the saved import step picks where
      // to resume, so finished stages are not repeated. Each branch still runs the rest of the
      // chain, because XML creation calls zipFiles and zipFiles calls send; an item already at
      // step 3 takes no branch and goes straight to completion.
      if (item.getImportTry() > 1)
      {
         if (item.getImportStep() == 0)
         {
            System.out.println("Last error happens at XML creation\n ");
            // Failures are told apart by exception type: XmlException reports 4, ZipException 8
            // and PostException 12, with the same codes on first tries and on retries.
            try
            {
                createUnifiedPatientXML(item);
			// Status 5 is sent only after the whole chain from XML creation through the post has
			// succeeded.
			statusPost("5",item.getDicomInstanceData(),item.getImportTry()+" retry "+"XML creation",null);
            }
            catch (XmlException e)
            {
                e.printStackTrace();
                // errorHandling gives the item back to the queue with a higher try count and
                // unlocks the queue; returning here skips the completion status and
                // removeWorkitem.
                errorHandling(item,e);
			statusPost("4",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
                return;
            }
            catch (ZipException e)
            {
                e.printStackTrace();
                errorHandling(item,e);
			statusPost("8",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
                return;
            }
            catch (PostException e)
            {
                e.printStackTrace();
                errorHandling(item,e);
			statusPost("12",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
                return;
            }
         }
         else if (item.getImportStep() == 1)
         {
            System.out.println("Last error happens at ZIP creation\n ");
            try
            {
		    zipFiles(item);
			// Status 9 is sent only after both zipFiles and the post inside it have succeeded.
			statusPost("9",item.getDicomInstanceData(),item.getImportTry()+" retry "+"ZIP creation",null);
            }
            catch (ZipException e)
            {
                e.printStackTrace();
                errorHandling(item,e);
			statusPost("8",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
                return;
            }
            catch (PostException e)
            {
                e.printStackTrace();
                errorHandling(item,e);
			statusPost("12",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
                return;
            }
         }
         else if (item.getImportStep() == 2)
         {
            System.out.println("Last error happens at HTTP post\n ");
            try
            {
                send(item);
			statusPost("13",item.getDicomInstanceData(),item.getImportTry()+" retry "+"HTTP post",null);
            }
            catch (PostException e)
            {
                e.printStackTrace();
                errorHandling(item,e);
			statusPost("12",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
                return;
            }
         }
      }
      else
      {
	      // On a first try the full chain runs, starting from XML creation.
	      try
      	{
		    createUnifiedPatientXML(item);
         }
         catch (XmlException e)
         {
            e.printStackTrace();
            errorHandling(item,e);
		statusPost("4",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
            return;
         }
         catch (ZipException e)
         {
            e.printStackTrace();
            errorHandling(item,e);
		statusPost("8",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
            return;
         }
         catch (PostException e)
         {
            e.printStackTrace();
            errorHandling(item,e);
		statusPost("12",item.getDicomInstanceData(),"Set "+item.getDicomInstanceData()+" back to queue for later retry",e);
            return;
         }
      }

      // Elapsed time is milliseconds divided by 1000, e.g. 2350 ms prints 2.35 seconds.
      System.out.println("\n\nUnified Patient import "+item.getDicomInstanceData()+" complete in "+((double)(System.currentTimeMillis() - total_start))/(double)1000+" seconds\n ");
      statusPost("14",item.getDicomInstanceData(),"Import "+item.getDicomInstanceData()+" complete in "+((double)(System.currentTimeMillis() - total_start))/(double)1000+" seconds",null);
      // Only a run that reaches this point removes the item; the following startImport then picks
      // up the next work item.
      UnifiedPatientQueue.getInstance().removeWorkitem(item);
      startImport();
   }

   /**
    * Increments the try count, stores the exception on the item for writeLog, hands the item back
    * to the queue and unlocks it. The import step set before the failing stage is kept for the
    * retry.
    */
   private void errorHandling(UnifiedPatientQueueItem item, Exception e)
   {
      e.printStackTrace();
      System.out.println("\n\nSet "+item.getDicomInstanceData()+" back to queue for later retry\n ");
      item.increaseImportTry();
      item.addException(e);

      UnifiedPatientQueue queue = UnifiedPatientQueue.getInstance();
      queue.setWorkitem(item);

      queue.unlock();
   }

   /**
    * Writes the item's error log and XML into a folder named after the string form of its UID
    * table, e.g. error_dir/{A={S1=[i1]}}. A folder that cannot be created is not reported, and
    * files that cannot be opened only print a trace.
    */
   private void writeLog(UnifiedPatientQueueItem item)
   {
      String error_path = error_dir+File.separator+item.getDicomInstanceData();
      directoryCheck(error_path);
      FileOutputStream error = null;
      FileOutputStream xml   = null;
      try
      {
         try
         {
            // If error.log cannot be opened, import.xml is not attempted and item.write is
            // skipped.
            error = new FileOutputStream(error_path+File.separator+"error.log");
            xml   = new FileOutputStream(error_path+File.separator+"import.xml");

            item.write(error, xml);
         }
         catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }
      }
      finally
      {
         // Each stream is closed on its own, so a failure closing one still lets the other close.
         if (error != null)
         {
            try
            {
               error.close();
            }
            catch (IOException e) {}
         }

         if (xml != null)
         {
            try
            {
               xml.close();
            }
            catch (IOException e) {}
         }
      }
   }

   /**
    * Builds the request XML from the item's stored metadata and connection details plus one entry
    * per file. It then records the study list and the XML on the item, advances to step 1 and
    * continues into zipFiles. Exceptions from the later stages pass through unchanged, so doImport
    * can see which stage failed.
    */
   private void createUnifiedPatientXML(UnifiedPatientQueueItem item)
            throws XmlException, ZipException, PostException
   {
      long start = System.currentTimeMillis();
      System.out.println("\n\nStart XML creation for "+item.getDicomInstanceData()+"\n ");
      statusPost("2",item.getDicomInstanceData(),"Start XML creation for "+item.getDicomInstanceData(),null);

      UnifiedPatientXML xml = getUnifiedPatientBaseXML(item.getUserID(), item.getName(), item.getBirthdate(), item.getSex(), item.getCalling(), item.getCalled(), item.getHost(), item.getPort());
      List<String> study_table = new ArrayList<String>();

      for(int i = 0; i < item.getFiles().length; i++)
      {
         Dataset ds = null;
         try
         {
            ds = readDataset(item.getFiles()[i]);
            if (ds == null)
            {
               continue;
            }

            // One study UID is added per file, so three files of one study give three equal
            // entries.
            study_table.add(unifiedPatientImageMove(ds));
         }
         catch (IOException e)
         {
             e.printStackTrace();
             // A read failure on any file aborts the whole build as an XmlException; nothing is
             // stored on the item and the import step is not advanced.
             throw new XmlException(e);
         }
         xml.addDataset(ds, item.getFiles()[i]);
         ds=null;
      }

      item.setStudies(study_table);
      item.setXML(xml);

      System.out.println("\n\nXML creation "+item.getDicomInstanceData()+" in "+((double)(System.currentTimeMillis() - start))/(double)1000+" seconds\n ");
      statusPost("3",item.getDicomInstanceData(),"XML creation "+item.getDicomInstanceData()+" in "+((double)(System.currentTimeMillis() - start))/(double)1000+" seconds",null);
      item.setImportStep(1);
      zipFiles(item);
   }

  /**
   * Creates the XML base with the patient metadata first and the connection details second.
   */
  private UnifiedPatientXML getUnifiedPatientBaseXML(String userid, String name, String bdate, String sex, String calling, String called, String host, int port)
  {
      UnifiedPatientXML xml = new UnifiedPatientXML();
      xml.addMetadata(userid, name, bdate, sex);
      xml.addConnection(calling, called, host, port);

      return xml;
  }

  /**
   * Returns only the dataset's study instance UID and has no other effect.
   */
  private String unifiedPatientImageMove(Dataset ds)
                 throws IOException
  {
      return ds.getString(Tags.StudyInstanceUID);
  }

  /**
   * Creates the directory and any missing parents; an existing path, even a plain file, is left as
   * it is, and a failed mkdirs is not reported.
   */
  private void directoryCheck(String dir)
  {
      File f = new File(dir);

      if (!f.exists())
      {
          f.mkdirs();
      }
  }

  /**
   * Marks the item as ready to post (step 2) and posts it; no archive is built here.
   */
  private void zipFiles(UnifiedPatientQueueItem item)
                throws ZipException, PostException
  {
      item.setImportStep(2);
      send(item);
  }

  /**
   * Serializes the stored XML into memory and posts it to receiver_url with receiver_key. Any
   * failure, including a malformed URL or a missing XML, becomes a PostException and leaves the
   * step at 2 for a retry; step 3 is set only after the post returns.
   */
  private void send(UnifiedPatientQueueItem item)
                throws PostException
  {
      long start = System.currentTimeMillis();
	System.out.println("\n\nStart HTTP post for "+item.getDicomInstanceData()+"\n ");
      statusPost("10",item.getDicomInstanceData(),"Start HTTP post for "+item.getDicomInstanceData(),null);
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         item.getXML().writeXML(out);
         out.close();

         // toString decodes the bytes with the platform default charset.
         poster.doPost(new URL(receiver_url), receiver_key, out.toString());
      }
      catch (Exception e)
      {
	  e.printStackTrace();
         throw new PostException(e);
      }
      System.out.println("\n\nHTTP post "+item.getDicomInstanceData()+" in "+((double)(System.currentTimeMillis() - start))/(double)1000+" seconds\n ");

      statusPost("11",item.getDicomInstanceData(),"HTTP post "+item.getDicomInstanceData()+" in "+((double)(System.currentTimeMillis() - start))/(double)1000+" seconds",null);
      item.setImportStep(3);
  }

  /**
   * Wraps a cause so that doImport can report XML failures with their own status code; as a
   * non-static inner class, each instance is tied to an enclosing import object.
   */
  private class XmlException extends Exception
  {
      private static final long serialVersionUID = -2425924986612987480L;

      public XmlException(Throwable t)
      {
          super(t);
      }
  }

  /**
   * Wraps any failure of the HTTP post so that doImport reports it as status 12.
   */
  private class PostException extends Exception
  {
      private static final long serialVersionUID = 1433165274197434358L;

      public PostException(Throwable t)
      {
          super(t);
      }
  }

  /**
   * Sends one status record, holding the code, UID table, text and optional exception, to
   * status_url with status_key. Failures are only printed, so status reporting never stops or
   * fails an import.
   */
  private void statusPost(String status, Hashtable<String, Hashtable<String, List<String>>> dicomData, String info, Exception ex)
  {
    System.out.println("statusPost "+ status_url + status_key); 
    // The check runs after the console line, so the URL and key are printed even when posting is
    // off.
    if ("0".equals(status_information))
    {
	   return;
    }
    
      try
      {

	   StatusInformationXML xml = new StatusInformationXML();

	   xml.addStatusInformation(status,dicomData,info,ex);

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         xml.writeXML(out);
         out.close();


         poster.doPost(new URL(status_url), status_key, out.toString());
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
  }
}
