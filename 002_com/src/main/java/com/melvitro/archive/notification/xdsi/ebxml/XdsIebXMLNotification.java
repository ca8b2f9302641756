/*
 * Creates one KOS_TO_SUB_SET forward order per KosToSubSet config, addressed to the config's
 * adapter name. Each order is either queued on DbFlushHolder or inserted into the database, and
 * the forward manager is notified only on the database path. XdsIDicomNotification calls it with
 * one KOS byte array per config.
 */
package com.melvitro.archive.notification.xdsi.ebxml;

import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.forward.ordermanag.StoreForwardManag;

import java.net.InetAddress;
import java.util.ArrayList;

public class XdsIebXMLNotification
{

    /**
     * listDsForCfg must be null or the same size as listCfgs; otherwise an exception is thrown
     * before any order is made. ds is used only when listDsForCfg is null, and then every order
     * carries the same bytes.
     */
    public static void addKosToSubSetOrder(ArrayList listCfgs , String called, String calling,ArchiveLogMessage log,byte[] ds,ArrayList<byte[]> listDsForCfg) throws Exception
    {
        log.addInfo("XdsIebXMLNotification.addKosToSubSetOrder ....listCfgs.len >" + listCfgs.size());

        if (listDsForCfg != null && listDsForCfg.size() != listCfgs.size())
            throw new Exception ("XdsIebXMLNotification listDsForCfg != null but listDsForCfg.size() != listCfgs.size()");

        long stop = System.currentTimeMillis();

        for (int i = 0; i < listCfgs.size(); i++)
        {

            KosToSubSet kostToSubSet = (KosToSubSet)listCfgs.get(i);
            ForwardDto dto = new ForwardDto();
            String node = InetAddress.getLocalHost().getHostName();
            dto.setCreationNode(node);
            // a dataset per config takes precedence over the shared one
            if (listDsForCfg != null)
                dto.setDataFile(listDsForCfg.get(i));
            else
               dto.setDataFile(ds);
            dto.setCalled(called);
            dto.setCalling(calling);
            dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
            dto.setDestination(kostToSubSet.getAdpater().getAdapterName());
            dto.setForwardGroup(kostToSubSet.getThreadGroup());
            dto.setForwardType("KOS_TO_SUB_SET");
            dto.setServiceCfgName(kostToSubSet.getName());
            dto.setUID(Utilities.generateGUID(dto));
            dto.setRetry(0);
            dto.setOrderStatus("CREATED");
            dto.setTouchedDateTime(Utilities.CreateActDateTime());


            log.addInfo("XdsIebXMLNotification.addKosToSubSetOrder ....kostToSubSet.isAddDcmImgToKoOrderToFlusher() >" + kostToSubSet.isAddDcmImgToKoOrderToFlusher());

            // Unlike the CSTORE_IMG_TO_KOS path, each order goes into its own one-element
            // ForwardHandle, with the flusher count raised by 1 each time.
            if (kostToSubSet.isAddDcmImgToKoOrderToFlusher())
            {
                log.addInfo("XdsIebXMLNotification.addKosToSubSetOrder to dbFlusher ...");

                DbFlushHolder.increaseFLCount(1,log,"InternalOrder_KOS_TO_SUB_SET");
                ArrayList list = new ArrayList();
                list.add(dto);
                DbFlushHolder.addForwardDto(new ForwardHandle(list,"KOS_TO_SUB_SET"),"InternalOrder_KOS_TO_SUB_SET");
            }
            else
            {
                log.addInfo("XdsIebXMLNotification.addKosToSubSetOrder to DB ...");
                StoreForwardManag.insertOrder(dto,log);
                // Notification happens only after a direct insert; orders queued on the flusher
                // never trigger it here.
                if (kostToSubSet.isNotifyFwManagForKoOrder())
                    ForwardManag.getInstance().notify(kostToSubSet.getThreadGroup());
            }

        }  // end for
        log.addInfo("XdsIebXMLNotification.addKosToSubSetOrder finished in >" + (System.currentTimeMillis() - stop));
    }


}
