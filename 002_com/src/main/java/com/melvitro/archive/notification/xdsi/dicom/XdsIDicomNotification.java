/*
 * Builds one DICOM Key Object Selection (KOS) dataset for each stored study in a store
 * notification, then turns it into forward orders for every configured DcmImgToKosToSubSetRunning
 * entry. doNotification calls importToDicom, which walks the handler's study, series and instance
 * maps and wraps each instance in a SelectedDataset whose FlSyncReaderInfo names this object as
 * the FlSyncReader, with getDs reading the instance file. The KOS is serialized in Explicit VR
 * Little Endian. A config with a KosToSubSet is collected and handed to XdsIebXMLNotification
 * after the loop. Any other config gets CSTORE_IMG_TO_KOS orders, one per destination AET, either
 * queued on DbFlushHolder or inserted directly.
 */
package com.melvitro.archive.notification.xdsi.dicom;

import com.lanbelor.dicom.service.util.reader.DatasetReader;
import com.lanbelor.xds.dicom.kos.KeyObjectCreator;
import com.lanbelor.xds.dicom.kos.dataobject.DicomCodeDefinition;
import com.lanbelor.xds.dicom.kos.dataobject.FlSyncReader;
import com.lanbelor.xds.dicom.kos.dataobject.FlSyncReaderInfo;
import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectCreationData;
import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectInformation;
import com.lanbelor.xds.dicom.kos.dataobject.SelectedDataset;
import com.melvitro.archive.config.forward.DcmImgToKosToSubSetRunning;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.notification.xdsi.ebxml.XdsIebXMLNotification;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.util.Util;
import com.melvitro.util.flreadwrite.FLCacheInstanceReader;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;

import config.AeDataMap;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.log4j.Category;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Tags;

public class XdsIDicomNotification implements StoreInfoListener ,FlSyncReader
{
    private String called;
    private String calling = null;
    /**
     * Each element is cast to DcmImgToKosToSubSetRunning, and every element is processed once for
     * each study that yields a KOS.
     */
    private ArrayList listCfgs; /* DcmImgToKosToSubSetRunning */
    /**
     * Shared by the anonymous reader built in getDs, so every read goes through this one instance.
     */
    private DatasetReader dsReader = new DatasetReader();

    private Category sysLog = Category.getInstance("XdsIDicomNotification");

    /**
     * called is used to look up the WADO retrieve location UID and is copied into every order;
     * calling is only copied into orders and logged.
     */
    public XdsIDicomNotification(ArrayList listCfgs,String called,String calling)
    {
        this.called = called;
        this.calling = calling;
        this.listCfgs = listCfgs;

    }

    public void startNotification(StoreInfoHandler storeHandler ,ArchiveLogMessage l)
    {

    }


    public void beforeNotification(StoreInfoHandler storeHandler ,ArchiveLogMessage l)
    {
        
    }

    /**
     * Exceptions from importToDicom are recorded on l and not rethrown, so one failing study also
     * stops the studies after it. The finally block writes the log message on both success and
     * failure.
     */
    public void doNotification(StoreInfoHandler storeHandler, ArchiveLogMessage l)
    {
        l.addInfo("XdsIDicomNotification ...doNotification.... " + storeHandler.getId());

        try
        {
            importToDicom(storeHandler,l);
        }
        catch (Exception e)
        {
            l.addError(e.getMessage(),e);
        }
        finally
        {
            l.log();    
        }
    }

    private void importToDicom(StoreInfoHandler storeHandler,ArchiveLogMessage l) throws Exception
    {
        // Taken once per call, so the elapsed times logged for the second and later studies
        // include the time spent on earlier studies.
        long stop = System.currentTimeMillis();
        l.addInfo("XdsIDicomNotification.dcmImgToKos.found >" + listCfgs.size() + "< DcmImgToKosCfgs for called >" + called + ", calling >" + calling);

        Hashtable mapStyInfo = storeHandler.getMapStyInfo();
        Iterator it = mapStyInfo.keySet().iterator();

        l.info("XdsIDicomNotification.dcmImgToKos - start to handle PATIENT :"  + storeHandler.getInfo());
        
        while (it.hasNext())
        {
            // Created fresh for each study, so every KOS references only that study's instances.
            ArrayList<SelectedDataset> listDs = new ArrayList<SelectedDataset>();
            String key = it.next().toString();
            StoreStudyInfo storeStudyInfo = (StoreStudyInfo) mapStyInfo.get(key);

            l.info("XdsIDicomNotification.dcmImgToKos - start to handle STUDY :" + storeStudyInfo.getInfo());
            Hashtable mapSer = storeStudyInfo.getMapSerInfo();
            Iterator ite = mapSer.keySet().iterator();
            while (ite.hasNext())
            {
                StoreSeriesInfo storeSeriesInfo = (StoreSeriesInfo) mapSer.get(ite.next().toString());
                l.info("XdsIDicomNotification.dcmImgToKos - start to handle SERIES :" + storeSeriesInfo.getInfo());
                ArrayList listInstances = storeSeriesInfo.getListInst();
                for (int i = 0; i < listInstances.size(); i++)
                {
                    String instUid = listInstances.get(i).toString();
                    l.info("XdsIDicomNotification.dcmImgToKos - start to handle INSTANCE :" + instUid);

                    // The result depends only on called, so it is the same for every instance in
                    // the call.
                    String retrive_location_uid = AeDataMap.getAeData(called).getWadoRetrieveUid();                     
                    // Passing this as the reader lets getDs open the file from the series path and
                    // SOP instance UID held in FlSyncReaderInfo.
                    listDs.add(new SelectedDataset(-1,called,retrive_location_uid, new FlSyncReaderInfo(storeSeriesInfo.getFileLocationHolderId(), this,
                            storeSeriesInfo.getPath(),instUid)));
                }
            }

            SelectedDataset[] data_datasets = listDs.toArray(new SelectedDataset[listDs.size()]);

            // A study whose series hold no instances produces no KOS and no orders.
            if (data_datasets.length == 0)
            {
                l.addInfo("XdsIDicomNotification.dcmImgToKos NO datasets found - skip study :" + key);
                continue;
            }
            l.addInfo("XdsIDicomNotification.dcmImgToKos start creation of KOS for one study :" + key);

            KeyObjectCreator creator = new KeyObjectCreator();

            KeyObjectCreationData creation_data = new KeyObjectCreationData
                    (
                            new KeyObjectInformation(new DicomCodeDefinition("DCM", "1.0", "113009", "For Research"), "spirit", "automatic created"),
                            data_datasets
                    );

            Dataset kos_dataset = creator.create(creation_data);

            l.addInfo("XdsIDicomNotification.dcmImgToKos finished craetion of KOS in >" + (System.currentTimeMillis() - stop));
            if (l.shouldLog(Level.FINEST))
                l.addFinest("KosDs:",Util.getDsDump(kos_dataset, l, Level.FINEST));

            Util util = new Util();
            ArrayList listKosToSubSets = new ArrayList();
            ArrayList<byte[]> listKosToSubSetsDs = new ArrayList<byte[]>();

            // Serialized once per study and reused for every config that has no alternative
            // retrieve AET.
            byte[] kosB = util.datesetToByteA(kos_dataset,"1.2.840.10008.1.2.1");
            for (int i = 0; i < listCfgs.size(); i++)
            {
                ArrayList list = new ArrayList();
                DcmImgToKosToSubSetRunning dcmImgToKos = (DcmImgToKosToSubSetRunning)listCfgs.get(i);

                // Only a non-blank alternative AET changes the KOS. Configs without one use the
                // bytes of the KOS as created.
                byte[] dsB = kosB;
                // setAlternativeRetAet changes kos_dataset in place, so the change stays in the
                // dataset for later configs. A later config without an alternative still gets
                // kosB, the bytes taken before any change. A later config with one overwrites the
                // AET again before serializing.
                if ((dcmImgToKos).getDcmImgToKos().getAlternativeRetrieveAet() != null && (dcmImgToKos).getDcmImgToKos().getAlternativeRetrieveAet().trim().length() > 0)
                {
                    setAlternativeRetAet(kos_dataset,(dcmImgToKos).getDcmImgToKos().getAlternativeRetrieveAet(),l);
                    dsB = util.datesetToByteA(kos_dataset,"1.2.840.10008.1.2.1");
                }
                
                // The bytes are added at the same index as the config, which keeps both lists the
                // same size, as addKosToSubSetOrder checks.
                if (dcmImgToKos.getKosToSubSet() != null )
                {
                    l.addInfo("XdsIDicomNotification.dcmImgToKos.getKosToSubSet != null....  add KosToSubSet !!");
                    listKosToSubSets.add(dcmImgToKos.getKosToSubSet());
                    listKosToSubSetsDs.add(dsB);
                }
                else
                {
                    // One order per destination AET; an empty array adds nothing to list and
                    // queues an empty batch.
                    String [] dstAets = dcmImgToKos.getDcmImgToKos().getDstAets();
                    l.addInfo("XdsIDicomNotification.dcmImgToKos.getKosToSubSet == null....  add DcmImgToKos !! dstAets.len >" + dstAets.length);

                    for (int j = 0; j < dstAets.length; j++)
                    {
                        l.addInfo("XdsIDicomNotification.dcmImgToKos.getKosToSubSet add FwOrder for dst >" + dstAets[j]);
                        ForwardDto dto = new ForwardDto();

                        // Looked up for every order, so each order records the host it was created
                        // on.
                        String node = InetAddress.getLocalHost().getHostName();
                        dto.setCreationNode(node);
                        dto.setDataFile(dsB);
                        dto.setCalled(called);
                        dto.setCalling(calling);
                        dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
                        dto.setDestination(dstAets[j]);
                        dto.setForwardGroup(dcmImgToKos.getDcmImgToKos().getThreadGroup());
                        dto.setForwardType("CSTORE_IMG_TO_KOS");
                        dto.setServiceCfgName(dcmImgToKos.getDcmImgToKos().getName());
                        dto.setUID(Utilities.generateGUID(dto));
                        dto.setRetry(0);
                        dto.setOrderStatus("CREATED");
                        dto.setTouchedDateTime(Utilities.CreateActDateTime());

                        list.add(dto);
                    }
                    l.addInfo("XdsIDicomNotification.dcmImgToKos.isAddDcmImgToKoOrderToFlusher == " + dcmImgToKos.getDcmImgToKos().isAddDcmImgToKoOrderToFlusher());
                    // The flusher count is raised by the batch size before the whole batch is
                    // queued as one ForwardHandle. Otherwise the orders are inserted at once, and
                    // the thread group's forward manager is woken only if the config asks for it.
                    if (dcmImgToKos.getDcmImgToKos().isAddDcmImgToKoOrderToFlusher())
                    {
                        DbFlushHolder.increaseFLCount(list.size(),l,"InternalOrder_CSTORE_IMG_TO_KOS");
                        DbFlushHolder.addForwardDto(new ForwardHandle(list,"CSTORE_IMG_TO_KOS"),"InternalOrder_CSTORE_IMG_TO_KOS");

                    }
                    else
                    {
                        StoreForwardManag.insertOrders(list,l);
                        l.addInfo("XdsIDicomNotification.dcmImgToKos.isNotifyFwManagForKoOrder == " + dcmImgToKos.getDcmImgToKos().isNotifyFwManagForKoOrder());
                        if (dcmImgToKos.getDcmImgToKos().isNotifyFwManagForKoOrder())
                            ForwardManag.getInstance().notify(dcmImgToKos.getDcmImgToKos().getThreadGroup());
                    }

                }

            } // end for 


            l.addInfo("XdsIDicomNotification.dcmImgToKos.listKosToSubSets-len >" + listKosToSubSets.size());
            // Passing null for the shared dataset means each sub-set order gets the KOS bytes
            // stored at its config's index.
            if (listKosToSubSets.size() > 0)
                XdsIebXMLNotification.addKosToSubSetOrder(listKosToSubSets, called, calling, l, null , listKosToSubSetsDs);

            l.addInfo("XdsIDicomNotification.dcmImgToKos finihed in >" + (System.currentTimeMillis() - stop));

        }



    }

    /**
     * Sets RetrieveAET on every Referenced Series item under every Current Requested Procedure
     * Evidence item. For example, two evidence items holding 3 and 1 series give 4 overwrites.
     * vm(scs) is used as the item count of each sequence.
     */
    private void setAlternativeRetAet(Dataset kos_dataset, String alternativeRetrieveAet, ArchiveLogMessage log)
    {
        log.addInfo("XdsIDicomNotification setAlternativeRetAet '" + alternativeRetrieveAet + "' to KOS");
        SpecificCharacterSet scs = kos_dataset.getSpecificCharacterSet();
        DcmElement crpe_seq = kos_dataset.get(Tags.CurrentRequestedProcedureEvidenceSeq);

        for (int i=0; i < crpe_seq.vm(scs); i++) {
            Dataset current_requested_procedure_evidence = crpe_seq.getItem(i);
            DcmElement rs_seq = current_requested_procedure_evidence.get(Tags.ReferencedSeriesSeq);
            for (int x = 0; x < rs_seq.vm(scs); x++) {
                Dataset referenced_series = rs_seq.getItem(x);
                referenced_series.putXX(Tags.RetrieveAET, alternativeRetrieveAet);
                if (log.shouldLog(Level.FINE))
                    log.addFine("XdsIDicomNotification setAlternativeRetAet '" + alternativeRetrieveAet + "' to KOS for series :" + referenced_series.getString(Tags.SeriesInstanceUID));
            }
        }

    }

    public void addInstance(Dataset ds)
    {
        
    }

    /**
     * Called with the FlSyncReaderInfo built in importToDicom. The anonymous reader parses the
     * file with the shared dsReader, and FLCacheInstanceWriter.syncForRead picks the file from the
     * series directory, SOP instance UID and file location holder id before calling that reader.
     */
    public Dataset getDs(FlSyncReaderInfo flSyncReaderInfo) throws Exception
    {

        FLCacheInstanceReader reader = new FLCacheInstanceReader()
        {
            public Dataset read(File f) throws Exception
            {
                return dsReader.readDataSet(f,false);
            }
        };

         return (Dataset)FLCacheInstanceWriter.syncForRead(reader,flSyncReaderInfo.getSerDir(),flSyncReaderInfo.getSopInst(),flSyncReaderInfo.getFlHolderId());
    }
}
