/*
 * Runs a storage commitment SCP for a device on a given port and AE title, and handles the
 * N-EVENT-REPORT results a remote node sends back. startStorageCommitmentServer configures and
 * starts the base listener, then binds a StgCmtScp for the AE title with this object as its event
 * listener. The running flag becomes true only if every step succeeds. stgCmtNEventReport resolves
 * the report's Transaction UID against stored commitment data, then updates, logs and removes it.
 */
package com.lanbelor.exchange.in.dicom.cstore;

import com.lanbelor.dicom.service.cfg.JallaTroSettings;
import com.lanbelor.dicom.service.cfg.DcmScpServiceCfg;
import com.lanbelor.dicom.service.cfg.ScpBaseSettings;
import com.lanbelor.dicom.service.scp.base.SpiritScpBase;
import com.lanbelor.dicom.service.scp.stgcmt.StgCmtScp;
import com.lanbelor.dicom.service.scp.stgcmt.StgCmtScpNEventListener;
import com.lanbelor.dicom.service.scu.stgcmt.StgCmtItem;
import com.lanbelor.dicom.service.util.DcmUtilities;
import com.lanbelor.dicom.service.util.MapStgCmtItems;
import com.lanbelor.dicom.service.util.SpiritLog;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

public class StorageCommitmentServer implements StgCmtScpNEventListener {
    /**
     * Set to true once startup succeeds; nothing in this class resets it to false.
     */
    private boolean is_running = false;

    /**
     * Returns whether the listener is running; startup errors are logged and swallowed rather than
     * thrown.
     */
    public boolean startStorageCommitmentServer(String device, String host, int port, String ae_title) throws NamingException, IOException {
        SpiritScpBase scpBase   = null;
        SpiritLog log           = new SpiritLog(new Action("Start StorageCommitmentService"),(device + " StorageCommitmentService"),device,device);

        try {
            log.addInfo("try to start StorageCommitmentService for " + device);

            ScpBaseSettings baseSettings = new ScpBaseSettings();
            baseSettings.setPort(port);
            baseSettings.setScpName(device + " StorageCommitmentService");

            scpBase = new SpiritScpBase(device, baseSettings, null, new JallaTroSettings());

            // The base listener is started before the commitment service is bound to the AE title.
            scpBase.start(log);
            StgCmtScp stgCmtScp = new StgCmtScp(device);
            stgCmtScp.setNEventListener(this);
            scpBase.bindServiceForAet(ae_title, new DcmScpServiceCfg("StgCmt", null), stgCmtScp, log);

            // Reached only after start and bind both succeed.
            is_running = true;
        } catch(Exception e) {
            log.addError(e.getMessage(), e);
            e.printStackTrace();
            // a listener that started is stopped again, so its port is free
            if (scpBase != null) scpBase.stop();
        } finally {
                // The collected log is written whether startup succeeded or failed.
                log.log();
        }

        return is_running;
    }

    public boolean isRunning() {
        return is_running;
    }

    /**
     * Looks up the items stored for this Transaction UID, applies the result, logs it and then
     * discards the stored entry. Exceptions are logged and answered with a processing failure.
     */
    public void stgCmtNEventReport(ActiveAssociation assoc, Dimse rq, Command rspCmd, Dataset ds, SpiritLog log) throws IOException, DcmServiceException {
        log.addInfo("testStgCmt ... stgCmtNEventReport ....");
        try {
            MapStgCmtItems map = DcmUtilities.getStoredScmData(ds.getString(Tags.TransactionUID));
            DcmUtilities.updateScmData(ds, map);
            printOut(ds, map, log);

            // The stored entry is removed only after update and logging succeed; if an earlier
            // step throws, it stays stored.
            DcmUtilities.removeStgCmtData(ds.getString(Tags.TransactionUID));
        }catch(Exception e) {
            log.addError(e.getMessage(), e);
            e.printStackTrace();
            throw new DcmServiceException(Status.ProcessingFailure, e);
        }
    }

    private void printOut(Dataset origDs, HashMap<String, StgCmtItem> scmData, SpiritLog log) {
        // The failed count is the value multiplicity of the Failed SOP Sequence; without that
        // sequence the report is logged as having no failures.
        if(origDs.get(Tags.FailedSOPSeq) != null)
            log.addInfo(origDs.get(Tags.FailedSOPSeq).vm(origDs.getSpecificCharacterSet()) + " items failed in NEventReport " + origDs.getString(Tags.TransactionUID));
        else
            log.addInfo("no items failed in NEventReport " + origDs.getString(Tags.TransactionUID));

        // Logs the updated item map, then the full received dataset.
        log.addInfo(scmData.toString());
        log.addInfo("Dataset ........................................... ",origDs);
    }
}
