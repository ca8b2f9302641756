package com.lanbelor.inout;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PDU;

/**
 * Sends DICOM datasets to one peer over a single association, proposing only Secondary Capture
 * Image Storage with one transfer syntax.
 */
public class ImageSender {

	private String host;
	private int port;
	private String called_aet;
	private String calling_aet;
	/**
	 * The only syntax proposed by connect() unless sendImages replaces it from the first cached
	 * file.
	 */
	private String[] transfer_syntax = {"1.2.840.10008.1.2"};

	private DcmObjectFactory dcmFact = DcmObjectFactory.getInstance();
	private AssociationFactory aFact = AssociationFactory.getInstance();
	private ActiveAssociation actassoc = null;
	private Association assoc = null;

	/**
	 * Sets the host settings
	 * @param host (String)
	 * @param port (int)
	 * @param called_aet (String)
	 * @param calling_aet (String)
	 */
	public ImageSender(String host, int port, String called_aet, String calling_aet) {
		this.host = host;
		this.port = port;
		this.called_aet = called_aet;
		this.calling_aet = calling_aet;
	}

	/**
	 * Sends a list of cached image files to the given host.
	 * @param cached_images (List<String>) path of cached images.
	 * @throws Exception
	 * @see List
	 * @see String
	 */
	public void sendImages(List<String> cached_images) throws Exception{
		// Must run before connect(), because the proposed transfer syntax is fixed when the
		// association request is built. An empty list throws here, before any connection is made.
		getTransferSyntax(cached_images);
		connect();
		send(cached_images);
		disconnect();		
	}
	
	/**
	 * Sets the TransferSyntaxUID from the first image ( path see List-index 0 ).
	 * 
	 * @param cached_images path to the cached images.
	 * @see List
	 */
	private void getTransferSyntax(List<String> cached_images){
		Dataset ds = loadDataset(cached_images.get(0));
		// Every file in the batch is proposed and sent under the first file's syntax.
		transfer_syntax = new String[]{ds.getFileMetaInfo().getTransferSyntaxUID()};
	}
	
	/**
	 * Returns a Dataset from the given file path.
	 * @param filename (String)
	 * @return ds (Dataset)
	 * @see Dataset
	 */
	private Dataset loadDataset(String filename){
		// A file that cannot be read whole fails here, so no empty or partial dataset is sent.
		Dataset ds = dcmFact.newDataset();
    	try{
	        File f = new File(filename);
	        FileInputStream fin = new FileInputStream(f);
	        try {
			ds.readFile(fin, FileFormat.DICOM_FILE, -1);
	        } finally {
	        fin.close();
	        }
	    } catch(Exception e) {
	       e.printStackTrace();
	       throw new IllegalStateException("Unable to read " + filename, e);
	    }
		return ds;
		
	}

	/**
	 * Creates an Association to the specified host.
	 * @throws Exception
	 * @see Association
	 */
	public void connect() throws Exception{

		Socket sock = new Socket(host, port);
		try {
		assoc = aFact.newRequestor(sock);

		// The peer has 5000 ms to answer the association request.
		assoc.setAcTimeout(5000);

		AAssociateRQ aarq = aFact.newAAssociateRQ();
		aarq.setCalledAET(called_aet);
		aarq.setCallingAET(calling_aet);
		// Presentation context ID 1 must match the ID used in send(Dataset) for the accepted
		// syntax lookup and the DIMSE.
		aarq.addPresContext(aFact.newPresContext(1, UIDs.SecondaryCaptureImageStorage, this.transfer_syntax));
		
		PDU assocAC = assoc.connect(aarq);
		
		// A reject or abort answer ends up here as an exception; actassoc stays unset.
		if (! (assocAC instanceof AAssociateAC))  
			throw new Exception("Cant connect");

		actassoc = aFact.newActiveAssociation(assoc, null);
		actassoc.start();
		} catch (Exception e) {
			sock.close();
			throw e;
		}
	}

	/**
	 * Sends the Dataset to the host.
	 * @param ds (Dataset)
	 * @throws Exception
	 * @see Dataset
	 */
	public void send(Dataset ds) throws Exception {
		// If context 1 was not accepted, nothing is sent and an exception is thrown.
		if (assoc.getAcceptedTransferSyntaxUID(1) != null){

			Command cmd = dcmFact.newCommand();
			cmd.initCStoreRQ(assoc.nextMsgID(), ds.getString(Tags.SOPClassUID), ds.getString(Tags.SOPInstanceUID), 0);
			
			Dimse dimse = null;
	
			FutureRSP frsp = actassoc.invoke(aFact.newDimse(1, cmd, ds));
			// Blocks until the peer answers. Any status other than 0 is treated as failure.
			dimse = frsp.get();
	
			if (dimse.getCommand().getStatus() != 0) {
				throw new Exception("Can't store DicomObject: " + dimse.getCommand().getStatus() + " (" + dimse.getCommand() + ")" );
			}
		} else {
			throw new Exception("Presentation context not accepted");
		}
	}
	
	/**
	 * Loads a list of cached images and sends it to the host.
	 * @param cached_images (List<String>) path of cached images.
	 * @see List
	 * @see String
	 */
	public void send(List<String> cached_images){
		for(int i=0; i<cached_images.size(); i++){
			// A failing file is logged and skipped. Deletion happens only when send returns
			// normally, so files that threw stay cached.
			try {
				Dataset ds = loadDataset(cached_images.get(i));
				send(ds);
				removeCachedImage(cached_images.get(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Disconnects to the Host.
	 * @throws Exception
	 */
	public void disconnect() throws Exception{
		actassoc.release(true);
	}

	/**
	 * Deletes the given file.
	 * @param filename (String)
	 */
	private void removeCachedImage(String filename){
		new File(filename).delete();
	}
}
