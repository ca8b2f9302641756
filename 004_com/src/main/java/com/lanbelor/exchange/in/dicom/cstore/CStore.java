/*
 * Sends DICOM files to a remote node and, when the local storage commitment listener is running,
 * asks that node to commit the same files. It then returns the text of a log file. The constructor
 * starts the listener, so it is up before any store call. store sends every file through
 * DicomSend, builds a map from SOP Instance UID to item using each file's header, opens an
 * association to the called AE and sends the commitment request. If the listener failed to start,
 * commitment is skipped and only the log is returned.
 */
package com.lanbelor.exchange.in.dicom.cstore;

import com.lanbelor.dicom.service.cfg.AEDataBase;
import com.lanbelor.dicom.service.cfg.JallaTroSettings;
import com.lanbelor.dicom.service.scu.stgcmt.StgCmtItem;
import com.lanbelor.dicom.service.scu.stgcmt.StgCmtScu;
import com.lanbelor.dicom.service.util.DcmSrvSocketFac;
import com.lanbelor.dicom.service.util.DcmUtilities;
import com.lanbelor.dicom.service.util.MapStgCmtItems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.naming.NamingException;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

public class CStore {
    private StorageCommitmentServer commitment_server = null;

    public CStore(String device, String commitment_host, int commitment_port, String commitment_ae) throws NamingException, IOException {
        commitment_server = new StorageCommitmentServer();
        commitment_server.startStorageCommitmentServer(device, commitment_host, commitment_port, commitment_ae);
    }

    public String store (File[] datasets, String host, int port, String called, String calling, boolean secure) throws Exception {

        DicomSend cstore = new DicomSend(
                                        host,
                                        port,
                                        called,
                                        calling,
                                        secure);

        cstore.send(datasets);

        // Without a running listener no commitment result could be received, so the request is not
        // sent.
        if(!commitment_server.isRunning())
            return getLog();

        MapStgCmtItems map = new MapStgCmtItems();
        for(int i = 0; i < datasets.length; i++) {
            Dataset ds = read(datasets[i]);
            // Keyed by SOP Instance UID; two files with the same UID leave only the later one in
            // the map.
            map.put(ds.getString(Tags.SOPInstanceUID), new StgCmtItem(ds.getString(Tags.SOPInstanceUID), ds.getString(Tags.SOPClassUID)));
        }

        StgCmtScu stgCmtScu = new StgCmtScu();
        try{
            AEDataBase aet = new AEDataBase(called, host, port, null);
            stgCmtScu.open(aet, calling, new JallaTroSettings(), new DcmSrvSocketFac());

            stgCmtScu.sendStgCmt(DcmUtilities.saveStgCmt(map));
        }finally {
            stgCmtScu.closeAssoc();
        }

       return getLog();
    }

    /**
     * Reads only the header, stopping before pixel data. Read errors are printed and the dataset
     * is returned with whatever was parsed, possibly empty.
     */
    private Dataset read(File dicomdir) {
        DcmObjectFactory dof = DcmObjectFactory.getInstance();
        Dataset ds = dof.newDataset();

        try {
            FileInputStream fin=new FileInputStream(dicomdir);
            try {
                // stop reading at the pixel data
                ds.readFile(fin, FileFormat.DICOM_FILE, Tags.PixelData);
            } finally {
                fin.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return ds;
    }

    /**
     * Waits half a second, then reads "cstore.log" from the working directory in 64 KiB chunks and
     * decodes it with the platform charset.
     */
    private String getLog() {
        try {
            Thread.sleep(500);
        } catch(InterruptedException e1) {
            e1.printStackTrace();
        }
        ByteArrayOutputStream out = null;
        try {
            FileInputStream in = new FileInputStream("cstore.log");
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[0x10000];
            int bytes = 0;

            while((bytes = in.read(buffer)) != -1) {
                out.write(buffer,0,bytes);
            }

            in.close();
            out.close();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }

        // out is null only when the log file could not be opened; that case gives an empty string.
        if(out == null)
            return "";

        return new String(out.toByteArray());
    }
}
