/*
 * Takes an incoming XDS submission carried in a SOAP message and hands it to each matching
 * repository adapter configuration. xdsRepAdapterOnMessage parses the submission set, documents,
 * associations, folders and MIME attachments once, then handles each selected adapter in turn. A
 * non-direct adapter gets an XDM export directory plus a forward-queue order, which importFromFQ
 * later reads back and sends. A direct adapter goes through sendDocs, which rewrites patient IDs
 * and UUIDs in place, sends, and then runs child and dispatch adapters. Timeline keys built from
 * the adapter name and the message counter mark finished sends, so a retry skips them. Every step
 * swaps in its own transaction timer and restores the previous one in a finally block.
 */
package com.melvitro.adapter.xds;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exchange.in.xdm.XdmImport;
import com.lanbelor.exchange.out.xdm.XdmExport;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.soap.util.UUID;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.system.SpiritSysHl7FwHelper;
import com.lanbelor.system.SpiritSysManag;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.msv.verifier.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.util.AdtMsgBuilder;
import com.melvitro.hl7.util.HL7QueryResult;
import com.melvitro.hl7.util.PdqClient;
import com.melvitro.util.DeleteInfo;
import com.melvitro.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Stateless per request apart from the static counter: all message data travels through method
 * parameters, and the parsed item objects are changed in place as they pass from one method to the
 * next.
 */
public class XdsRepAdapterHandler {

    /**
     * Message counter shared by all instances and guarded by syncObj. Each message copies its
     * value into myCnt, which then appears in the log subject, becomes the forward order's
     * transaction ID and forms part of every timeline key.
     */
    private static int cnt = 0;
    /**
     * Lock object used only to make the read-modify-copy of cnt atomic.
     */
    private static Object syncObj = new Object();

    public XdsRepAdapterHandler() {
    }

    /**
     * Returns the first non-null response produced by any adapter, which is a failure text; when
     * every adapter returns null it returns the fixed success RegistryResponse. It throws when the
     * submission does not hold exactly one submission set, when no adapter matches, or when an
     * adapter requires a XUA token that is missing.
     */
    public String xdsRepAdapterOnMessage(SOAPMessage msg, String RemoteAddr, String Scheme, String servletPath, String hostName, ArchiveLogMessage log) throws Exception {
        int myCnt = 0;
        long stopAll = System.currentTimeMillis();
        // The counter is bumped and copied inside the lock, so concurrent messages get distinct
        // numbers. When cnt has reached Integer.MAX_VALUE it is reset to 0 rather than
        // overflowing, so the message after that one gets 0.
        synchronized (syncObj) {
            if (cnt >= Integer.MAX_VALUE) {
                cnt = 0;
            } else {
                cnt++;
            }
            myCnt = cnt;
        }
        // The token is parsed once and shared by all adapters, so its validated state carries over
        // and later adapters do not validate it again.
        MXUAToken token = new MXUAToken(msg, log);
        log.addInfo("XdsRepAdapterHandler.xdsRepAdapterOnMessage, hasXuaToken '" + token.hasAssertion() + "' " +
            "\nRemoteAddr :" + RemoteAddr + "\nservletPath :" + servletPath + "\n");
        // Serialising the whole SOAP document is costly, so the dump is built only when FINE
        // logging is enabled.
        if (log.shouldLog(Level.FINE)) {
            TransactionTimer logSoap = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] logSoap ");
            log.addFine("SOAPMessage :" + 	XdsRepAdapterHandler.formatSoapMsg(msg, log));
            log.addInfo("formatSoapMsg done in :" + (System.currentTimeMillis() - stopAll));
            logSoap.stopTimer();
        }
        List<DocumentItem> docItems = null;
        List<FolderItem> foldItems = null;
        SourceDocumentItem[] items = null;
        List<AssociationItem> assocs = null;
        // The caller's timer is kept so that each per-adapter timer can be swapped in and the
        // original restored afterwards.
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer parseSoap = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] parseSoap-ToXdsLibJObjs and find XdsRepAdapter");
        ResultParser parser = new ResultParser();
        List<SubmissionSetItem> subItems = parser.parseSubmissionSet(msg);
        // Exactly one submission set is required: zero or several abort the message before any
        // adapter runs and before any attachment is written.
        if (subItems.size() != 1) {
            throw new Exception("SubmissionSetItem.length != 1 ");
        }
        docItems = parser.parseDocument(msg);
        assocs = parser.parseDocumentRelationShip(msg);
        String logSub = "";
        List<AuthorMetadata> authorMetadata = subItems.get(0).getAuthor();
        // Only the first author goes into the log subject; with no authors the sender part of the
        // subject stays empty.
        if (authorMetadata != null && authorMetadata.size() > 0) {
            logSub += authorMetadata.get(0);
        }
        log.setSubject(" LP:" + subItems.get(0).getPatientID() + ", MC:" + myCnt + ", sndInf(" + logSub + ", " + RemoteAddr + ", " + servletPath + ")");
        // Adapter selection uses the caller's address, the servlet path and the host, together
        // with the patient ID converted from XDS form into an HL7 ID, the documents and the
        // submission set.
        ArrayList listXdsRepAdapters = XdsRepAdapterDispatchUtil.getCachedXdsRepAdapter(RemoteAddr, servletPath, hostName, log, Hl7PatId.createHl7PatIdFromXdsPatID(subItems.get(0).getPatientID()), docItems, subItems.get(0));
        parseSoap.stopTimer();
        log.addInfo("XdsRepAdapterHandler parse SS & Doc & found " + listXdsRepAdapters.size() + " SpiritXdsRepAdapterCfgs in :" + (System.currentTimeMillis() - stopAll));
        // This throw happens before the try block, so removeAttachments is not reached; no
        // attachments have been parsed at this point, so nothing needs cleaning up.
        if (listXdsRepAdapters.size() == 0) {
            throw new Exception("no SpiritXdsRepAdapterCfg found !!");
        } else {
            TransactionTimer parsett = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] parse attachments of soap");
            // Attachments are parsed once here and the same array is shared by every adapter,
            // which is why their IDs are saved next.
            items = parseAttachments(msg, log, subItems.get(0).getPatientID());
            parsett.stopTimer();
            log.addInfo("XdsRepAdapterHandler found XdsAdapters and parseAttachments in :" + (System.currentTimeMillis() - stopAll) + "\n");
        }
        // correctXdsItems renames each attachment to its document's new UUID. The original IDs are
        // kept so they can be restored before the next adapter, whose freshly parsed documents
        // still carry the original UUIDs to match against.
        String[] orgAttachIDs = new String[items.length];
        for (int k = 0; k < items.length; k++) {
            orgAttachIDs[k] = items[k].getDocumentID();
        }
        try {
            for (int i = 0; i < listXdsRepAdapters.size(); i++) {
                SpiritXdsRepAdapterCfg xdsRepAdapter = (SpiritXdsRepAdapterCfg) listXdsRepAdapters.get(i);
                TransactionTimer oneAda = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] handleOneAdapter '" + xdsRepAdapter.getName() + "'");
                log.setTransactionTimer(oneAda);
                // The XUA check is made for each adapter. A missing assertion on an adapter that
                // requires one throws out of the loop and ends the whole message, including any
                // adapters still to come.
                if (xdsRepAdapter.isValidateXUAToken()) {
                    if (!token.hasAssertion()) {
                        log.addError("NO XUA TOKEN FOUND BUT ValidateXUAToken IS TRUE :" + xdsRepAdapter.getName());
                        throw new Exception("NO XUA TOKEN FOUND BUT ValidateXUAToken IS TRUE :" + xdsRepAdapter.getName());
                    } else {
                        if (!token.isValidated()) {
                            log.addInfo("XuaTokenValidated == false but isValidateXUAToken == true -> start to validate :" + xdsRepAdapter.getName());
                            token.validateAuthnAssertion(msg, RemoteAddr, true, log);
                        } else {
                            if (log.shouldLog(Level.FINE)) {
                                log.addFine("XuaToken already validated ....");
                            }
                        }
                    }
                } else {
                    log.addFine("do NOT validate XUA token .....");
                }
                try {
                    List<SubmissionSetItem> ss1 = null;
                    // Folders are parsed again on every pass, because an earlier adapter may have
                    // changed their UUIDs and patient IDs in place.
                    foldItems = parser.parseFolder(msg);
                    // The first adapter reuses the submission set parsed above. Later adapters
                    // parse the submission set and documents again from the message, because the
                    // previous adapter overwrote patient IDs and UUIDs on those objects; restoring
                    // the attachment IDs keeps the attachments matchable to the fresh documents.
                    if (i == 0) {
                        ss1 = subItems;
                    } else {
                        ss1 = parser.parseSubmissionSet(msg);
                        docItems = parser.parseDocument(msg);
                        for (int k = 0; k < items.length; k++) {
                            items[k].setDocumentID(orgAttachIDs[k]);
                        }
                    }
                    // Each adapter gets a new timeline in this synchronous path. A non-null
                    // response ends the loop and is returned at once, so the remaining adapters
                    // are not handled.
                    String rsp = handleOneAdapter(token, xdsRepAdapter, log, foldItems, docItems, items, ss1.get(0), assocs, hostName, servletPath, RemoteAddr, myCnt, new FQTimeLine(log));
                    if (rsp != null) {
                        return rsp;
                    }
                } finally {
                    // Runs whether or not the adapter threw, so a failed adapter still leaves the
                    // caller's timer in place.
                    oneAda.stopTimer();
                    log.setTransactionTimer(orgTimer);
                }
            }
            // Reached only when every adapter returned null, meaning success or an export to the
            // forward queue.
            return createSuccessResponse();
        } finally {
            // The attachment files are deleted on both success and failure; removeAttachments
            // catches its own errors, so cleanup cannot replace an exception already in flight.
            log.setTransactionTimer(orgTimer);
            log.addFine("XdsRepAdapterHandler removeAttachments ....");
            TransactionTimer rmAtt = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] removeAttachments");
            removeAttachments(items, log);
            rmAtt.stopTimer();
            log.addInfo("XdsRepAdapterHandler.xdsRepAdapterOnMessage -> allDone in :" + (System.currentTimeMillis() - stopAll));
        }
    }

    /**
     * Routes one adapter. A non-direct adapter is exported to the forward queue and always yields
     * null. A direct adapter is sent right away with isAsync false, so any send error is thrown to
     * the caller instead of being ignored. handleAdapterChilds also calls this for each child, so
     * the same routing applies recursively.
     */
    public String handleOneAdapter(MXUAToken tokenRsp, SpiritXdsRepAdapterCfg xdsRepAdapter, ArchiveLogMessage log, List<FolderItem> foldItems, List<DocumentItem> docItems, SourceDocumentItem[] items, SubmissionSetItem ss, List<AssociationItem> assocs, String hostName, String servletPath, String RemoteAddr, int myCnt, FQTimeLine timeLine) throws Exception {
        log.addInfo("XdsRepAdapterHandler.handleOneAdapter handleOneAdapter :" + xdsRepAdapter.getName() + ", isDirect :" + xdsRepAdapter.isDirect() + "\n");
        long stopOne = System.currentTimeMillis();
        String rsp = null;
        if (!xdsRepAdapter.isDirect()) {
            exportForFQ(tokenRsp, ss, foldItems, docItems, items, assocs, log, xdsRepAdapter, hostName, servletPath, RemoteAddr, myCnt);
        } else {
            rsp = sendDocs(tokenRsp, ss, docItems, foldItems, items, assocs, xdsRepAdapter, log, hostName, servletPath, RemoteAddr, myCnt, timeLine, false);
        }
        log.addInfo("XdsRepAdapterHandler.handleOneAdapter handleOneAdapter :" + xdsRepAdapter.getName() + " in " + (System.currentTimeMillis() - stopOne) + "\n");
        return rsp;
    }

    /**
     * Handles the child adapters of a parent after its own send. Each child is filtered with a
     * dynamic filter built from the first document and the submission set, an empty array is
     * passed as the fifth argument, and children that fail the filter are only logged. The first
     * non-null child response is returned at once; null means every child was handled, skipped or
     * filtered out.
     */
    private String handleAdapterChilds(MXUAToken tokenRsp, SpiritXdsRepAdapterCfg xdsRepAdapter, ArchiveLogMessage log, List<FolderItem> foldItems, List<DocumentItem> docItems, SourceDocumentItem[] items, SubmissionSetItem ss, List<AssociationItem> assocs, String hostName, String servletPath, String RemoteAddr, int myCnt, FQTimeLine timeLine) throws Exception {
        ArrayList childAdapters = xdsRepAdapter.getListChildAdaters();
        TransactionTimer orgTrans = log.getTransactionTimer();
        TransactionTimer trans = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] handleAdapterChilds -> childSize :" + childAdapters.size());
        try {
            log.addInfo("XdsRepAdapterHandler.handleAdapterChilds childs found : " + childAdapters.size() + " for parentAda :" + xdsRepAdapter.getName() + "\n");
            for (int i = 0; i < childAdapters.size(); i++) {
                SpiritXdsRepAdapterCfg childAda = (SpiritXdsRepAdapterCfg) childAdapters.get(i);
                // With no documents, the dynamic filter is built with null in place of a document.
                ArrayList listDynFilter = SpiritXdsRepAdapterCfg.createDynFilter(childAda.getDynFilter(), docItems != null && docItems.size() > 0 ? docItems.get(0) : null, ss, log);
                if (XdsRepAdapterDispatchUtil.filterOneAdapter(childAda, RemoteAddr, servletPath, ss.getAuthor(), new String[0], hostName, log, Hl7PatId.createHl7PatIdFromXdsPatID(ss.getPatientID()), listDynFilter)) {
                    TransactionTimer childTrans = trans.addChild("[XdsRepAdapterHandler]  handle ONE AdapterChild -> :" + childAda.getName());
                    log.setTransactionTimer(childTrans);
                    try {
                        // The key combines the child's name and the message counter. On a retry
                        // that reuses the same timeline, children that already succeeded are
                        // skipped, and continue still passes through the finally block that stops
                        // the child timer.
                        if (timeLine.isDone("XdsRepAdapterHandler.handleAdapterChilds_" + childAda.getName() + "_" + myCnt)) {
                            continue;
                        }
                        long stop = System.currentTimeMillis();
                        log.addInfo("XdsRepAdapterHandler.handleAdapterChilds add XdsRep childAda :" + childAda.getName() + " for parentAda :" + xdsRepAdapter.getName());
                        String rspChild = handleOneAdapter(tokenRsp, childAda, log, foldItems, docItems, items, ss, assocs, hostName, servletPath, RemoteAddr, myCnt, timeLine);
                        log.addInfo("XdsRepAdapterHandler.handleAdapterChilds add XdsRep childAda :" + childAda.getName() + " done in :" + (System.currentTimeMillis() - stop) + ", rspChild :" + rspChild + "\n");
                        if (rspChild != null) {
                            return rspChild;
                        } else {
                            // A child is recorded as done only after it returns null, so a child
                            // that threw or returned a response is attempted again on a later run.
                            timeLine.addTimeLineInfo("XdsRepAdapterHandler.handleAdapterChilds_" + childAda.getName() + "_" + myCnt, null);
                        }
                    } finally {
                        childTrans.stopTimer();
                    }
                } else {
                    log.addInfo("XdsRepAdapterHandler.handleAdapterChilds DO NOT add XdsRep childAda :" + childAda.getName() + " for parentAda :" + xdsRepAdapter.getName() + " -> filterOneAdapter is false !!");
                }
            }
            return null;
        } finally {
            trans.stopTimer();
            // The timer is restored even when a child throws, since these exceptions travel up
            // through sendDocs.
            log.setTransactionTimer(orgTrans);
        }
    }

    /**
     * Prepares the submission for later sending by the forward queue. It first validates the data,
     * then writes an XDM export and any XUA tokens into a new directory. Finally it creates a
     * ForwardDto order that points at that directory, either through the DB flusher or by
     * inserting it directly. importFromFQ is the matching consumer of the directory and the order
     * fields.
     */
    private void exportForFQ(MXUAToken tokenRsp, SubmissionSetItem ss, List<FolderItem> foldItems, List<DocumentItem> docItems, SourceDocumentItem[] items, List<AssociationItem> assocs, ArchiveLogMessage log, SpiritXdsRepAdapterCfg xdsRepAdapter, String hostName, String servletPath, String remoteAddr, int msgCnt) throws Exception {
        TransactionTimer export = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] exportForFQ");
        TransactionTimer orgTimer = log.getTransactionTimer();
        log.setTransactionTimer(export);
        try {
            long stop = System.currentTimeMillis();
            // The same generated ID names the directory and becomes the order's UID, which ties
            // the order to its export.
            String uid = Utilities.generateGUID(new Object());
            // The validation runs before any directory is created, so an attachment without a
            // document fails without leaving files behind.
            preCheckXdsData(ss, log, docItems, foldItems, items, xdsRepAdapter);
            TransactionTimer exportDirWrite = export.addChild("[XdsRepAdapterHandler] exportForFQ createDir and export XDM");
            Calendar today = Calendar.getInstance();
            // Month and day are padded to two digits and Calendar.MONTH is zero-based: month index
            // 2 plus one gives 3, printed as "03", and day 5 gives "05". The adapter name and UID
            // follow, separated by dashes.
            String fileS = String.valueOf(today.get(Calendar.YEAR)) + "-" +
                _toPrint(today.get(Calendar.MONTH) + 1) + "-" +
                _toPrint(today.get(Calendar.DAY_OF_MONTH)) + "-"
                    + xdsRepAdapter.getName() + "-" + uid;
            // The child path begins with the separator and is placed under the configured export
            // directory, inside the XdsRepAdapterXdmFQ subfolder.
            File file = new File(DcmDeviceCfg.getInstance().getFQXdmExportDir(), File.separatorChar + "XdsRepAdapterXdmFQ" + File.separatorChar + fileS);
            log.addInfo("XdsRepAdapterHandler start exportForFQ to :" + file.getAbsolutePath() + "\n");
            file.mkdirs();
            // Only the first folder is used; it is marked to be created in the generated metadata.
            FolderItem folder = foldItems != null && foldItems.size() != 0 ? foldItems.get(0) : null;
            if (folder != null) {
                log.addFine("XdsRepAdapterHandler.exportForFQ.setCreateFolder to true for folder, UniqueID :" +
                    folder.getUniqueID() + ", UUID :" + folder.getUUID());
                folder.setCreateFolder(true);
            }
            // Handles a submission that holds no folder, attachments or documents but does hold
            // associations. A folder is built whose ID is the association's source, together with
            // a placeholder document whose parent ID is the association's target, so that metadata
            // can still be created. More than one association is rejected.
            if (folder == null && items.length == 0 && (docItems == null || docItems.size() == 0) && assocs != null && assocs.size() > 0) {
                log.addInfo("Found Submission only with assoc !, create FolderMetadata !");
                if (assocs.size() > 1) {
                    throw new Exception("Found Submission only with assoc, but assoc size > 1");
                }
                FolderItem fme = new FolderItem(assocs.get(0).getSource());
                fme.setUUID(assocs.get(0).getSource());

                // The lists are cleared and refilled in place, which requires the parser to have
                // returned non-null lists.
                foldItems.clear();
                foldItems.add(fme);

                DocumentItem dmData = new DocumentItem(null);
                dmData.setParentDocumentID(assocs.get(0).getTarget());
                docItems.clear();
                docItems.add(dmData);
            }
            // The documents are passed as DocumentMetadata, with the first folder if there is one,
            // to build the registry metadata for the XDM subset.
            MetadataCreator mc = new MetadataCreator(docItems.toArray(new DocumentMetadata[0]), ss, foldItems != null && foldItems.size() != 0 ? foldItems.get(0) : null);
            XdmSubset subset = new XdmSubset(ss.getPatientID(), mc.create(), items);
            XdmExport exporter = new XdmExport();
            XdsAuditParameter audit_parameter = new XdsAuditParameter("SpiritXdsRepAdapter", null, null, ss.getPatientID());
            exporter.exportSubmission(audit_parameter, file.getAbsolutePath(), new XdmSubset[]{subset}, null);
            // The tokens are written next to the XDM content so that importFromFQ can restore them
            // with readTokensFromDir.
            if (tokenRsp.hasAssertion()) {
                tokenRsp.writeTokensToDir(file, log);
            }
            log.addInfo("XdsRepAdapterHandler end exportForFQ to :" + file.getAbsolutePath() + ", done in :" + (System.currentTimeMillis() - stop));
            exportDirWrite.stopTimer();
            exportDirWrite = export.addChild("[XdsRepAdapterHandler] exportForFQ insert FQDto ");
            ForwardDto dto = new ForwardDto();
            // The message counter is stored as text; importFromFQ parses it back with
            // Integer.parseInt, so the retry builds the same timeline keys.
            dto.setTransactionID(msgCnt + "");
            dto.setCreationNode(hostName);
            // The order carries the export directory's absolute path as bytes, not the document
            // content.
            dto.setDataFile(file.getAbsolutePath().getBytes());
            // Only the last 64 characters of the servlet path are kept: a 70-character path keeps
            // the characters from index 6 to the end.
            if (servletPath.length() > 64) {
                servletPath = servletPath.substring(servletPath.length() - 64, servletPath.length());
            }
            dto.setCalled(servletPath);
            dto.setCalling(remoteAddr);
            dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
            dto.setPatUid(ss.getPatientID());
            dto.setDestination(xdsRepAdapter.getName());
            // The adapter's thread group is the default. When the helper reports it as a
            // per-domain forward group, it is replaced with the group for the patient's domain,
            // taken from the submission set's patient ID.
            String threadGr = xdsRepAdapter.getApdapter().getThreadGroup();
            if (SpiritSysHl7FwHelper.isForwardThreadGrForDomID(xdsRepAdapter.getApdapter().getThreadGroup(), log)) {
                threadGr = SpiritSysManag.getInstance().getSystemHl7FwHelper().getForwardThreadGrForDomID(xdsRepAdapter.getApdapter().getThreadGroup(), Hl7PatId.createHl7PatIdFromXdsPatID(ss.getPatientID()).getDomainId(), log);
            }
            dto.setForwardGroup(threadGr);
            dto.setForwardType("XDS_APDAPTER-FW");
            dto.setServiceCfgName(xdsRepAdapter.getName());
            dto.setUID(uid);
            dto.setRetry(0);
            dto.setOrderStatus("CREATED");
            dto.setTouchedDateTime(Utilities.CreateActDateTime());
            log.addFine("XdsRepAdapterHandler.exportForFQ ....xdsRepAdapter.isAddOrderToFlusher >" + xdsRepAdapter.isAddOrderToFlusher());
            // In the flusher path the flush count is raised before the order is queued and no
            // queue notification is sent. The direct path inserts the order at once and wakes the
            // thread group only when the adapter asks for it.
            if (xdsRepAdapter.isAddOrderToFlusher()) {
                log.addInfo("XdsRepAdapterHandler.exportForFQ add ForwDto to dbFlusher ...");
                DbFlushHolder.increaseFLCount(1, log, null);
                ArrayList list = new ArrayList();
                list.add(dto);
                DbFlushHolder.addForwardDto(new ForwardHandle(list, "XDS_APDAPTER-FW"), null);
            } else {
                log.addInfo("XdsRepAdapterHandler.exportForFQ add ForwDto to DB ...");
                StoreForwardManag.insertOrder(dto, log);
                log.addFine("XdsRepAdapterHandler.exportForFQ NotifyFwQueue >" + threadGr);
                if (xdsRepAdapter.getApdapter().isNotifyFwQueue()) {
                    ForwardManag.getInstance().notify(threadGr);
                }
            }
            exportDirWrite.stopTimer();
            log.addInfo("XdsRepAdapterHandler.exportForFQ in >" + (System.currentTimeMillis() - stop) + ", file :" + file.getName() + "\n");
        } finally {
            export.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    /**
     * Forward-queue counterpart of exportForFQ. It reads the XDM subsets from the directory, turns
     * the first one back into SOAP, parses it like an incoming message, restores the tokens and
     * sends with isAsync true. Host, servlet path, caller and counter come from the order written
     * by exportForFQ. Any non-null result, including the message of an error that handleError
     * chose to ignore, is turned into an exception so that the order is not treated as done.
     */
    public void importFromFQ(File dir, ArchiveLogMessage log, SpiritXdsRepAdapterCfg xdsRepAdapter, FQTimeLine timeLine, ForwardDto dto) throws Exception {
        long stop = System.currentTimeMillis();
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer timer = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] importFromXDM");
        log.setTransactionTimer(timer);
        try {
            TransactionTimer timerReadSubSet = timer.addChild("[XdsRepAdapterHandler] importFromXDM readSubSet");
            XdmImport importer = new XdmImport();
            XdmSubset[] xdmSubs = importer.readSubsets(dir.getAbsolutePath());
            // Only the first subset is used, which matches exportForFQ writing exactly one.
            SOAPMessage soapMsg = xdmSubs[0].toSoap();
            ResultParser parser = new ResultParser();
            List<SubmissionSetItem> subItems = parser.parseSubmissionSet(soapMsg);
            if (subItems.size() != 1) {
                throw new Exception("XdsRepAdapterHandler.importFromFQ.SsItem.length != 1 ");
            }
            List<FolderItem> foldItems = parser.parseFolder(soapMsg);
            List<DocumentItem> docItems = parser.parseDocument(soapMsg);
            List<AssociationItem> assocs = parser.parseDocumentRelationShip(soapMsg);
            // The attachments come from the XDM subset rather than from SOAP attachments, so
            // removeAttachments is not used in this path.
            SourceDocumentItem[] items = xdmSubs[0].getSourceDocumentItems();
            timerReadSubSet.stopTimer();
            MXUAToken token = MXUAToken.readTokensFromDir(new File(dir.getAbsolutePath()), log);
            // Passing the caller's timeline lets sendDocs skip the send and the children already
            // marked done by an earlier attempt at this same order.
            String rsp = sendDocs(token, subItems.get(0), docItems, foldItems, items, assocs, xdsRepAdapter, log, dto.getCreationNode(), dto.getCalled(), dto.getCalling(), Integer.parseInt(dto.getTransactionID()), timeLine, true);
            if (rsp != null) {
                throw new Exception("importFromFQError:" + rsp);
            }
            log.addInfo("importFromFQ success for XdmDir :" + dir.getAbsolutePath() + ", in :" +
                (System.currentTimeMillis() - stop));
        } finally {
            timer.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    /**
     * Deletes the export directory via Util and reports the result. Undeletable files are logged
     * one by one as warnings and are not thrown, so the caller cannot tell a failure from a
     * success except through the log.
     */
    public void deleteXmdDir(File dir, ArchiveLogMessage log) throws Exception {
        log.addInfo("!!!!!!!!!! deleteXmdDir :" + dir.getAbsolutePath());
        Util util = new Util();
        DeleteInfo delInfo = util.deleteAllFilesAndDirIfEmpty(dir);
        if (delInfo.getUndeletableFiles().size() == 0) {
            log.addInfo("delete of XdmDir success :" + dir.getAbsolutePath());
        } else {
            log.addWarn("delete of XdmDir failed :" + dir.getAbsolutePath());
            for (int i = 0; i < delInfo.getUndeletableFiles().size(); i++) {
                log.addWarn("Unable to delete :" + ((File) delInfo.getUndeletableFiles().get(i)).getAbsolutePath());
            }
        }
    }

    /**
     * Decides which XDS patient ID the documents will carry. The local ID comes from the
     * document's source record target or, if there is none, from the author institution, and it
     * must resolve to both a domain and a namespace. An incoming ID already in the adapter's XDS
     * domain is used as it is, optionally after checking it with PIX. Any other ID goes through
     * feedPatToPix. The finally block adds the chosen ID to the log subject.
     */
    private Hl7PatId getPatIdForXds(String localPatID, Hl7PatId xdsPatID, List<AuthorMetadata> authorMetadata, ArchiveLogMessage log, SpiritXdsRepAdapterCfg xdsRepAdapter, FQTimeLine timeLine) throws Exception {
        long stop = System.currentTimeMillis();
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer timer = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] getPatIdForXds");
        log.setTransactionTimer(timer);
        try {
            String xdsDom = xdsRepAdapter.getApdapter().getXdsSourceCfg().getXdsDomainID();
            log.addInfo("XdsRepAdapterHandler.getPatIdForXds try to handle with " + xdsRepAdapter.getName() + " / XdsDom ( " + xdsDom + " )\n");
            Hl7PatId localPatIDDomain = getLocalPatID(localPatID, authorMetadata, log, xdsRepAdapter);
            // The local ID's domain is used to build Hl7AdapterUtil, and its namespace selects the
            // XDS entry in feedPatToPix, so both must be present.
            if (localPatIDDomain.getDomainId() == null || localPatIDDomain.getDomainId().length() == 0) {
                throw new Exception("localPatID.getDomainId()==null !!");
            }
            if (localPatIDDomain.getNameSpace() == null || localPatIDDomain.getNameSpace().length() == 0) {
                throw new Exception("localPatID.getNameSpace()==null !!");
            }
            log.addInfo("XdsRepAdapterHandler.getPatIdForXds localPatID >" + localPatIDDomain);
            log.addInfo("XdsRepAdapterHandler.getPatIdForXds xdsPatID '" + xdsPatID + "', in " + (System.currentTimeMillis() - stop));
            Hl7AdapterUtil adapterUtil = new Hl7AdapterUtil(log, localPatIDDomain.getDomainId());
            // The configured XDS domain must equal the ID's domain: with the adapter configured
            // for domain D1, an ID in D1 takes this branch and an ID in D2 goes to the feed
            // branch.
            if (xdsPatID != null && xdsPatID.getPatId() != null &&
                    xdsDom.equals(xdsPatID.getDomainId())) {
                log.addInfo("XdsRepAdapterHandler XdsPat id found in Doc !!! xdsPatID-Dom.equals-xdsDomCfg CheckXdsIDIfFound is " + xdsRepAdapter.isCheckXdsIDIfFound());
                if (xdsRepAdapter.isCheckXdsIDIfFound()) {
                    TransactionTimerSwap qPixTrans = new TransactionTimerSwap("[XdsRepAdapterHandler] queryPix -> check IF Xds PatId exists ", log);
                    HashMap mapDomainsExist = adapterUtil.queryPix(new PixQID(xdsPatID), xdsRepAdapter.getApdapter(), false);
                    qPixTrans.stopAndReset();
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine("mapDomainsExist >" + mapDomainsExist);
                    }
                    // The PIX result map is keyed by domain ID, so the lookup returns the entry
                    // for the XDS domain the submitted ID claims.
                    Hl7PatId receivedXdsPatID = (Hl7PatId) mapDomainsExist.get(xdsPatID.getDomainId());
                    log.addInfo("receivedXdsPatID " + receivedXdsPatID);
                    if (receivedXdsPatID != null) {
                        // A namespace mismatch only produces a warning; the submitted ID is still
                        // returned.
                        if (!localPatIDDomain.getNameSpace().equals(receivedXdsPatID.getNameSpace())) {
                            log.addWarn("receivedXdsPatID != null but localPatID.getNameSpaceExt != receivedXdsPatID.getNameSpace()" +
                                " xdsPatID >" + xdsPatID + ", localPatIDDomain >" + localPatIDDomain);
                        }
                    } else {
                        log.addWarn("receivedXdsPatID not found in PIX >" + xdsPatID);
                        // With the check enabled, an XDS ID that PIX does not know stops the send.
                        throw new Exception("receivedXdsPatID not found in PIX >" + xdsPatID);
                    }
                    return xdsPatID;
                } else {
                    log.addInfo("XdsRepAdapterHandler XdsPat id found in Doc no check... send docs");
                    return xdsPatID;
                }
            } else {
                log.addInfo("XdsRepAdapterHandler no XdsPatID found NOT xdsPatID-Dom.equals-xdsDomCfg ... use PatId as localPatID... >" + xdsPatID);
                TransactionTimer orgTimer2 = log.getTransactionTimer();
                TransactionTimer qPixTrans = timer.addChild("[XdsRepAdapterHandler] feedPatient -> No XdsPatID found");
                log.setTransactionTimer(qPixTrans);
                try {
                    // In this branch the ID received in the submission, which lies outside the
                    // configured XDS domain, is the ID that is queried in PIX and fed; the
                    // returned ID replaces xdsPatID for the finally block.
                    xdsPatID = feedPatToPix(xdsPatID, log, adapterUtil, xdsRepAdapter, localPatIDDomain.getNameSpace(), timeLine);
                } finally {
                    qPixTrans.stopTimer();
                    log.setTransactionTimer(orgTimer2);
                }
                return xdsPatID;
            }
        } finally {
            // The subject gets an " XP:" prefix holding the chosen ID in XDS form, or null when
            // there is none. The prefix is left out when the subject already contains the bare
            // patient ID.
            String oldSub = log.getSubject();
            if (xdsPatID == null) {
                log.setSubject(" XP:" + null + ", " + oldSub);
            } else if (oldSub.indexOf(xdsPatID.getPatId()) == -1) {
                log.setSubject(" XP:" + xdsPatID.createXdsPatId() + ", " + oldSub);
            }
            log.addInfo("XdsRepAdapterHandler.getPatIdForXds in >" + (System.currentTimeMillis() - stop));
            timer.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    /**
     * Read-only check used before exporting to the queue. Every attachment must match, by ID, the
     * UUID of a top-level document or of a document inside a folder, and leftover attachments
     * raise an exception. A document without an attachment is only logged. When the patient ID is
     * to be changed through PIX, the local ID must resolve to a domain and a namespace, but PIX
     * itself is not contacted here.
     */
    private void preCheckXdsData(SubmissionSetItem ssItem, ArchiveLogMessage log, List<DocumentItem> docItems, List<FolderItem> foldItems, SourceDocumentItem[] itemsAttach, SpiritXdsRepAdapterCfg xdsRepAdapter) throws Exception {
        TransactionTimer export = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] preCheckXdsData");
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> start ............... for Ada :" + xdsRepAdapter.getName());
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> ssItem.PID : " + ssItem.getPatientID());
        Hl7PatId xdsPatID = null;
        xdsPatID = Hl7PatId.createHl7PatIdFromXdsPatID(ssItem.getPatientID());
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> HL7_PID : " + xdsPatID);
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> XDS_PID : " + xdsPatID.createXdsPatId());
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> docItems.size : " + docItems.size());
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> foldItems.size : " + foldItems.size());
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> itemsAttach.size : " + itemsAttach.length + "\n");

        // Keyed by attachment ID, which parseAttachments takes from the MIME Content-ID without
        // its angle brackets.
        HashMap<String, SourceDocumentItem> mapAttachUIDChange = new HashMap<String, SourceDocumentItem>();
        for (int i = 0; i < itemsAttach.length; i++) {
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData.mapAttachUIDChange " + itemsAttach[i].getDocumentID());
            mapAttachUIDChange.put(itemsAttach[i].getDocumentID(), itemsAttach[i]);
        }

        for (DocumentItem document : docItems) {
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData DocumentItem UID :" + document.getUniqueID() + ", UUID :" + document.getUUID());
            SourceDocumentItem attach = mapAttachUIDChange.get(document.getUUID());
            if (attach != null) {
                log.addInfo("found attach with UUID " + attach.getDocumentID());
                // Removing matched entries means that whatever is left at the end are attachments
                // with no document.
                mapAttachUIDChange.remove(attach.getDocumentID());
            } else {
                log.addInfo("found no attach for DocItem :" + document.getUUID());
            }
        }
        for (FolderItem folder : foldItems) {
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData FolderItem  UID :" + folder.getUniqueID() + ", UUID :" + folder.getUUID() + ", Name:" + folder.getName());
            List<DocumentItem> docItemsF = folder.getDocuments();
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData found " + docItemsF.size() + " DocumentItems in Folder :" + folder.getName());
            for (DocumentItem folderDocument : docItemsF) {
                log.addInfo("XdsRepAdapterHandler.preCheckXdsData DocumentItem UID :" + folderDocument.getUniqueID() + ", UUID :" + folderDocument.getUUID());
                SourceDocumentItem attach = mapAttachUIDChange.get(folderDocument.getUUID());
                if (attach != null) {
                    log.addInfo("found attach with UUID " + attach.getDocumentID());
                    mapAttachUIDChange.remove(attach.getDocumentID());
                } else {
                    log.addInfo("found no attach for DocItem :" + folderDocument.getUUID());
                }
            }
        }
        if (mapAttachUIDChange.size() > 0) {
            throw new Exception("XdsRepAdapterHandler.preCheckXdsData DocItems for SourceDocumentItems (attach) not found ?? " + mapAttachUIDChange);
        }
        log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> xdsRepAdapter.getApdapter().getPixQueryCfg : " + xdsRepAdapter.getApdapter().getPixQueryCfg() + ", changePID : " + xdsRepAdapter.isChangePID());
        // These checks repeat those in getPatIdForXds, so a bad local ID fails while the message
        // is still being received rather than later in the forward queue.
        if (xdsRepAdapter.isChangePID() && xdsRepAdapter.getApdapter().getPixQueryCfg() != null) {
            String localPatIDString = null;
            if (docItems != null && docItems.size() > 0) {
                localPatIDString = docItems.get(0).getSourceRecordTargetID();
            }
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> getPatIdForXds localPatIDString " + localPatIDString);
            String xdsDom = xdsRepAdapter.getApdapter().getXdsSourceCfg().getXdsDomainID();
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> getPatIdForXds try to handle with " + xdsRepAdapter.getName() + " / XdsDom ( " + xdsDom + " )");
            Hl7PatId localPatIDDomain = getLocalPatID(localPatIDString, ssItem.getAuthor(), log, xdsRepAdapter);
            log.addInfo("XdsRepAdapterHandler.preCheckXdsData -> getPatIdForXds localPatID >" + localPatIDDomain);
            if (localPatIDDomain.getDomainId() == null || localPatIDDomain.getDomainId().length() == 0) {
                throw new Exception("XdsRepAdapterHandler.preCheckXdsData -> localPatID.getDomainId()==null !!");
            }
            if (localPatIDDomain.getNameSpace() == null || localPatIDDomain.getNameSpace().length() == 0) {
                throw new Exception("XdsRepAdapterHandler.preCheckXdsData -> localPatID.getNameSpace()==null !!");
            }
        }
        export.stopTimer();
    }

    /**
     * Rewrites the items in place before sending. It resolves the target XDS patient ID, through
     * PIX only when changePID is set and a PIX query configuration exists, and sets it on the
     * submission set, every document, every folder and every document in a folder. Each of these
     * also gets a UUID from getNewUUID, and each attachment is renamed to its document's new UUID
     * so that the sender can pair them. An attachment left without a document raises an exception.
     */
    private void correctXdsItems(SubmissionSetItem ssItem,
                                 List<DocumentItem> docItems,
                                 List<FolderItem> foldItems,
                                 SpiritXdsRepAdapterCfg xdsRepAdapter,
                                 ArchiveLogMessage log,
                                 SourceDocumentItem[] itemsAttach) throws Exception {
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer timer = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] correctXdsItems");
        log.setTransactionTimer(timer);
        try {
            String localPatIDString = null;
            if (docItems != null && docItems.size() > 0) {
                localPatIDString = docItems.get(0).getSourceRecordTargetID();
            }
            log.addInfo("XdsRepAdapterHandler.correctXdsItems -> ssItem.PID : " + ssItem.getPatientID());
            log.addInfo("XdsRepAdapterHandler.correctXdsItems -> docItems.size : " + docItems.size());
            log.addInfo("XdsRepAdapterHandler.correctXdsItems -> foldItems.size : " + foldItems.size());
            log.addInfo("XdsRepAdapterHandler.correctXdsItems -> itemsAttach.size : " + itemsAttach.length);
            Hl7PatId xdsPatID = null;
            xdsPatID = Hl7PatId.createHl7PatIdFromXdsPatID(ssItem.getPatientID());
            log.addInfo("XdsRepAdapterHandler.correctXdsItems -> HL7_PID : " + xdsPatID);
            log.addInfo("XdsRepAdapterHandler.correctXdsItems xdsRepAdapter.getApdapter().getPixQueryCfg : " + xdsRepAdapter.getApdapter().getPixQueryCfg() + ", changePID : " + xdsRepAdapter.isChangePID());
            if (xdsRepAdapter.isChangePID() && xdsRepAdapter.getApdapter().getPixQueryCfg() != null) {
                // A new timeline is passed here, so a PIX feed step is not skipped on the strength
                // of an earlier attempt.
                xdsPatID = getPatIdForXds(localPatIDString, xdsPatID, ssItem.getAuthor(), log, xdsRepAdapter, new FQTimeLine(log));
            }
            HashMap mapAttachUIDChange = new HashMap<String, SourceDocumentItem>();
            for (int i = 0; i < itemsAttach.length; i++) {
                log.addInfo("XdsRepAdapterHandler.correctXdsItems.mapAttachUIDChange " + itemsAttach[i].getDocumentID());
                mapAttachUIDChange.put(itemsAttach[i].getDocumentID(), itemsAttach[i]);
            }
            // Without changePID the submitted ID is only converted to HL7 form and back, so the
            // value written to the items is its XDS form.
            String xdsPatIDStr = xdsPatID.createXdsPatId();
            log.addInfo("XdsRepAdapterHandler.correctXdsItems -> XDS_PID : " + xdsPatID.createXdsPatId());
            String newUUID = getNewUUID(ssItem.getUUID(), log, "SubmissionSetItem",
                    xdsRepAdapter.isCreateUUID());
            log.addInfo("XdsRepAdapterHandler.correctXdsItems SubmissionSetItem set newXdsPID :" + xdsPatIDStr + ", oldPID :" + ssItem.getPatientID() + ", UID :" + ssItem.getUniqueID() + ", UUID :" + ssItem.getUUID() + ", newUUID :" + newUUID);
            ssItem.setUUID(newUUID);
            ssItem.setPatientID(xdsPatIDStr);
            for (DocumentItem document : docItems) {
                newUUID = getNewUUID(document.getUUID(), log, "DocumentItem",
                        xdsRepAdapter.isCreateUUID());
                log.addInfo("XdsRepAdapterHandler.correctXdsItems DocumentItem set newXdsPID :" + xdsPatIDStr + ", to  UID :" + document.getUniqueID() + ", UUID :" + document.getUUID() + ", newUUID :" + newUUID);
                document.setPatientID(xdsPatIDStr);
                // The attachment is looked up by the document's old UUID, before setUUID below.
                // Doing the rename first would make the lookup miss and end in the
                // leftover-attachment exception.
                SourceDocumentItem attach = (SourceDocumentItem) mapAttachUIDChange.get(document.getUUID());
                if (attach != null) {
                    log.addInfo("found attach with UUID " + attach.getDocumentID() + " .... change to UUID :" + newUUID);
                    // An attachment is removed from the map once matched, so it is renamed at most
                    // once even if the same UUID appears both at top level and inside a folder.
                    mapAttachUIDChange.remove(attach.getDocumentID());
                    attach.setDocumentID(newUUID);
                } else {
                    log.addInfo("found no attach for DocItem :" + document.getUUID());
                }
                document.setUUID(newUUID);
            }
            for (FolderItem folder : foldItems) {
                newUUID = getNewUUID(folder.getUUID(), log, "FolderItem",
                        xdsRepAdapter.isCreateUUID());
                log.addInfo("XdsRepAdapterHandler.correctXdsItems FolderItem set newXdsPID :" + xdsPatIDStr + ", to  UID :" + folder.getUniqueID() + ", UUID :" + folder.getUUID() + ", Name:" + folder.getName() + ", newUUID :" + newUUID);
                folder.setPatientID(xdsPatIDStr);
                folder.setUUID(newUUID);
                List<DocumentItem> docItemsF = folder.getDocuments();
                log.addInfo("XdsRepAdapterHandler.correctXdsItems found " + docItemsF.size() + " DocumentItems in Folder :" + folder.getName());
                for (DocumentItem folderDocument : docItemsF) {
                    newUUID = getNewUUID(folderDocument.getUUID(), log, "DocumentItemInFolder",
                            xdsRepAdapter.isCreateUUID());
                    log.addInfo("XdsRepAdapterHandler.correctXdsItems DocumentItem set newXdsPID :" + xdsPatIDStr + ", to  UID :" + folderDocument.getUniqueID() + ", UUID :" + folderDocument.getUUID() + ", newUUID :" + newUUID);
                    folderDocument.setPatientID(xdsPatIDStr);
                    SourceDocumentItem attach = (SourceDocumentItem) mapAttachUIDChange.get(folderDocument.getUUID());
                    if (attach != null) {
                        log.addInfo("found attach with UUID " + attach.getDocumentID() + " .... change to UUID :" + newUUID);
                        mapAttachUIDChange.remove(attach.getDocumentID());
                        attach.setDocumentID(newUUID);
                    } else {
                        log.addInfo("found no attach for DocItem :" + folderDocument.getUUID());
                    }
                    folderDocument.setUUID(newUUID);
                }
            }
            // Any entry left over is an attachment whose document was not found among the
            // documents or folder documents.
            if (mapAttachUIDChange.size() > 0) {
                throw new Exception("DocItems for SourceDocumentItems (attach) not found ?? " + mapAttachUIDChange);
            }
        } finally {
            timer.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    /**
     * Returns a fresh "urn:uuid:" ID only when createUUID is true and the old value is null or
     * lacks that prefix. For example, "Document01" becomes "urn:uuid:" followed by a new UUID,
     * while an existing "urn:uuid:" value is kept. With createUUID false the old value, even null,
     * is always returned unchanged.
     */
    private String getNewUUID(String oldUUID, ArchiveLogMessage log, String whatUUID,
                              boolean createUUID) {
        UUIDFactory uf = UUIDFactory.getInstance();
        if (createUUID && (oldUUID == null || !oldUUID.startsWith("urn:uuid:"))) {
            UUID uuid = uf.newUUID();
            String newId = "urn:uuid:" + uuid;
            log.addInfo("XdsRepAdapterHandler.getNewUUID (" + whatUUID + ") new UUID is used :" + newId + ", oldUUID :" + oldUUID);
            return newId;
        } else {
            log.addInfo("XdsRepAdapterHandler.getNewUUID (" + whatUUID + ") old UUID is used :" + oldUUID);
            return oldUUID;
        }
    }


    /**
     * Sends one adapter's submission. It is called synchronously with isAsync false from
     * handleOneAdapter and from the queue with isAsync true from importFromFQ. The items are
     * corrected first, then the submission set is sent unless the timeline marks it done, then
     * child adapters run, then the dispatch adapter if one is configured. getFailedRsp turns the
     * outcome into null for success or a failure text.
     */
    private String sendDocs(MXUAToken tokenRsp, SubmissionSetItem ssItem,
                            List<DocumentItem> docItems, List<FolderItem> foldItems,
                            SourceDocumentItem[] itemsAttach, List<AssociationItem> assocs,
                            SpiritXdsRepAdapterCfg xdsRepAdapter,
                            ArchiveLogMessage log, String hostName, String servletPath,
                            String RemoteAddr, int myCnt, FQTimeLine timeLine,
                            boolean isAsync) throws Exception {
        // The adapter settings supply the XDS source, PIX and feed configuration used below, so
        // their absence is rejected before anything changes.
        if (xdsRepAdapter.getApdapter() == null) {
            throw new Exception("adapter of xdsRepAdapter == null :" + xdsRepAdapter);
        }
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer sndDocs = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] sendDocs");
        log.setTransactionTimer(sndDocs);
        try {
            long stop = System.currentTimeMillis();
            // Correction runs before the timeline check, so on a retry the patient ID resolution
            // and UUID assignment are repeated even when the send itself is skipped.
            correctXdsItems(ssItem, docItems, foldItems, xdsRepAdapter, log, itemsAttach);
            log.addInfo("try to send SubmissionSetItem .... with PatID >" + ssItem.getPatientID() + ", hasXuaToken " + tokenRsp.hasAssertion() + ", xdsItems corrected in :" + (System.currentTimeMillis() - stop));
            Exception ignoredError = null;
            TransactionTimer snd = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] create Metadata and send SubSet");
            // The key combines the adapter name and the message counter, matching the value that
            // exportForFQ stores as the order's transaction ID.
            if (!timeLine.isDone("XdsRepAdapterHandler.sendDocs_" + xdsRepAdapter.getName() + "_" + myCnt)) {
                FolderItem folder = foldItems != null && foldItems.size() != 0 ? foldItems.get(0) : null;
                if (folder != null) {
                    log.addFine("XdsRepAdapterHandler.sendDocs.setCreateFolder to true for folder, UniqueID :" + folder.getUniqueID() + ", UUID :" + folder.getUUID());
                    folder.setCreateFolder(true);
                }
                // Same association-only handling as in exportForFQ, needed here because a direct
                // adapter never passes through that method.
                if (folder == null && itemsAttach.length == 0 && (docItems == null || docItems.size() == 0) && assocs != null && assocs.size() > 0) {
                    log.addInfo("Found Submission only with assoc !, create FolderMetadata !");
                    if (assocs.size() > 1) {
                        throw new Exception("Found Submission only with assoc, but assoc size > 1");
                    }
                    FolderItem fme = new FolderItem(assocs.get(0).getSource());
                    fme.setUUID(assocs.get(0).getSource());

                    foldItems.clear();
                    foldItems.add(fme);

                    DocumentItem dmData = new DocumentItem(null);
                    dmData.setParentDocumentID(assocs.get(0).getTarget());
                    docItems.clear();
                    docItems.add(dmData);
                }
                MetadataCreator mc = new MetadataCreator(docItems.toArray(new DocumentMetadata[0]), ssItem, foldItems != null && foldItems.size() != 0 ? foldItems.get(0) : null);
                XdsAuditParameter audit_parameter = new XdsAuditParameter(DcmDeviceCfg.getInstance().getDeviceName(), null, null, ssItem.getPatientID());
                try {
                    TransactionTimer trans = snd.addChild("[XdsRepAdapterHandler] send SubSet");
                    log.setTransactionTimer(trans);
                    // A dummy token is used only when the request carried no assertions and the
                    // adapter's dummy-token settings ask for one; otherwise the request's own
                    // assertions, possibly null, are passed on.
                    if (tokenRsp.getAssertions(log) == null && xdsRepAdapter.getDummyTokenCfg() != null &&
                            xdsRepAdapter.getDummyTokenCfg().isShouldCreate()) {
                        log.addFine("I will create a dummy TOKEN !!!");
                        new XdsSrcSender(log, xdsRepAdapter.getDummyTokenCfg()).send(audit_parameter, mc.create(), itemsAttach, xdsRepAdapter.getApdapter().getXdsSourceCfg());
                    } else {
                        log.addFine("I will create NO dummy TOKEN !!!");
                        new XdsSrcSender(log, tokenRsp.getAssertions(log)).send(audit_parameter, mc.create(), itemsAttach, xdsRepAdapter.getApdapter().getXdsSourceCfg());
                    }
                    trans.stopTimer();
                } catch (Exception e) {
                    // Synchronous calls rethrow here. In the queue an error classed as ignorable
                    // is kept instead; the send is then not marked done, the children still run,
                    // and the error's message becomes this method's result.
                    ignoredError = handleError(log, e, isAsync);
                }
                // Restores this method's timer, which the send step replaced, on both the success
                // and the caught-error path.
                log.setTransactionTimer(sndDocs);
                log.addInfo("XdsRepAdapterHandler.sendDocs in >" + (System.currentTimeMillis() - stop));
                if (ignoredError == null) {
                    timeLine.addTimeLineInfo("XdsRepAdapterHandler.sendDocs_" + xdsRepAdapter.getName() + "_" + myCnt, null);
                }
            }
            snd.stopTimer();
            // Children run even when the parent's send was skipped as already done or ended in an
            // ignored error.
            String rspStr = handleAdapterChilds(tokenRsp, xdsRepAdapter, log, foldItems, docItems, itemsAttach, ssItem, assocs, hostName, servletPath, RemoteAddr, myCnt, timeLine);
            if (rspStr == null) {
                // With no dispatch adapter, the result depends only on any ignored error; a null
                // child response then means success.
                if (xdsRepAdapter.getApdapterDispatch() == null) {
                    return getFailedRsp(rspStr, log, xdsRepAdapter, ignoredError);
                }
                // The dispatch helper gets this handler together with the same counter and
                // timeline, so its own sends follow the same skip-on-retry keys.
                XdsRepAdapterDispatchUtil dispUtil = new XdsRepAdapterDispatchUtil(tokenRsp, xdsRepAdapter, log, hostName, servletPath, RemoteAddr, foldItems, docItems, itemsAttach, ssItem, assocs, this, myCnt, timeLine);
                rspStr = dispUtil.handleDispatchAdapter();
                if (rspStr == null) {
                    return getFailedRsp(rspStr, log, xdsRepAdapter, ignoredError);
                } else {
                    return getFailedRsp(rspStr, log, xdsRepAdapter, ignoredError);
                }
            } else {
                return getFailedRsp(rspStr, log, xdsRepAdapter, ignoredError);
            }
        } finally {
            sndDocs.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    /**
     * Decides whether a send error stops processing. Outside the queue it always rethrows. In the
     * queue the error is classified by ForwardObj.isBlockingError: a type beginning with
     * "ERROR_IGNORE" causes the exception to be returned rather than thrown, and any other type
     * rethrows it.
     */
    public static Exception handleError(ArchiveLogMessage log, Exception e, boolean isAsync) throws Exception {
        if (!isAsync) {
            log.addError("try to handleError, is NOT async throw error ......");
            throw e;
        } else {
            String errorType = ForwardObj.isBlockingError(e, log);
            log.addWarn("detected errorType from FQ is '" + errorType + "'");
            if (errorType.startsWith("ERROR_IGNORE")) {
                log.addWarn("try to handleError, is async and ERROR_IGNORE .... return error .......");
                return e;
            } else {
                log.addError("try to handleError, DO NOT IGNORE this error  ...... throw it .......");
                throw e;
            }
        }
    }

    /**
     * Maps the outcome to null for success or a failure text. An ignored error always wins, and
     * its message is returned with an empty string appended, so a null message becomes "null". A
     * response whose status attribute is Success, in either the short form or the full ebXML URN
     * form, also counts as success; any other response is returned unchanged.
     */
    private String getFailedRsp(String rspStr,
                                ArchiveLogMessage log,
                                SpiritXdsRepAdapterCfg xdsRepAdapter,
                                Exception ignoredError) throws Exception {
        if (ignoredError != null) {
            log.addInfo("ignoredError NOT IS NULL -> return ignoredError .....");
            return ignoredError.getMessage() + "";
        }
        if (rspStr == null) {
            log.addInfo("getFailedRsp RSP == NULL -> IS SUCCESS !");
            return null;
        }
        if (rspStr.indexOf("status=\"Success\"") != -1 ||
                rspStr.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") != -1) {
            log.addInfo("SUCCESS rsp from " + xdsRepAdapter.getApdapter().getXdsSourceCfg().getXdsRepositoryDevice().getXdsDeviceName());
            return null;
        } else {
            log.addWarn("not success rsp from " + xdsRepAdapter.getApdapter().getXdsSourceCfg().getXdsRepositoryDevice().getXdsDeviceName());
            return rspStr;
        }
    }

    /**
     * Finds or creates the XDS identity for the given ID. PIX is queried first, and an empty
     * result is an error. If the result already has an entry for the XDS domain, that entry is
     * returned. Otherwise the ID's own domain must be present; the patient's demographics are then
     * fetched by PDQ, reduced to this domain's identifiers, built into an ADT message and fed, and
     * feedLocalToPix returns the ID used for the documents.
     */
    private Hl7PatId feedPatToPix(Hl7PatId localPatId, ArchiveLogMessage log, Hl7AdapterUtil adapterUtil, SpiritXdsRepAdapterCfg xdsRepAdapter, String nameSpace, FQTimeLine timeLine) throws Exception {
        long stop = System.currentTimeMillis();
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer timer = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] check if PatFeed necessary ");
        log.setTransactionTimer(timer);
        Hl7PatId xdsPatIDFromQ = null;
        try {
            log.addInfo("XdsRepAdapterHandler try to feedPatToPix ...");
            if (localPatId.getPatId() == null) {
                log.addWarn("localPatId.getPatId() == null ??? ");
                throw new Exception("localPatId.getPatId() == null >" + localPatId);
            }
            if (nameSpace == null) {
                log.addWarn("nameSpace == null ??? ");
                throw new Exception("nameSpace == null >" + localPatId);
            }
            log.addInfo("query pix with >" + localPatId);
            TransactionTimerSwap tms = new TransactionTimerSwap(timer.addChild("[XdsRepAdapterHandler] queryPix"), log);
            HashMap mapDomainsExist = adapterUtil.queryPix(new PixQID(localPatId), xdsRepAdapter.getApdapter());
            tms.stopAndReset();
            log.addInfo("mapDomainsExist >" + mapDomainsExist);
            if (mapDomainsExist.size() == 0) {
                log.addWarn("localPatId not found in PIX >" + localPatId);
                throw new Exception("localPatId not found in PIX >" + localPatId);
            }
            // The lookup key joins the configured XDS domain ID and the namespace with no
            // separator: domain "1.2.3" with namespace "NS" looks up "1.2.3NS".
            xdsPatIDFromQ = (Hl7PatId) mapDomainsExist.get(xdsRepAdapter.getApdapter().getXdsSourceCfg().getXdsDomainID() + nameSpace);
            boolean addXdsID = true;
            if (xdsPatIDFromQ != null) {
                log.addInfo("xdsPatID found in query result ...." + xdsPatIDFromQ + ", nameSpace >" + nameSpace);
                addXdsID = false;
            } else {
                log.addInfo("xdsPatID NOT found in query result ...." + xdsPatIDFromQ + ", nameSpace >" + nameSpace);
            }
            // The queried ID's own domain must appear in the PIX result even when no feed is
            // needed afterwards.
            Hl7PatId localPatIDFromQ = (Hl7PatId) mapDomainsExist.get(localPatId.getDomainId());
            if (localPatIDFromQ == null) {
                throw new Exception("localPatId not found in query !!!!! >" + localPatId);
            }
            log.addInfo("localPatID found in query result ...." + localPatIDFromQ);
            if (addXdsID) {
                // The PDQ request holds a single identifier, the queried ID in its own domain, and
                // is sent with no further target domains.
                PixPatientDto patDto = new PixPatientDto();
                PixDto pix = new PixDto();
                pix.setPatientID(localPatId.getPatId());
                patDto.addPix(pix);
                IdentityDomainDto ident = new IdentityDomainDto();
                ident.setAuthUniversalID(localPatId.getDomainId());
                pix.setIdentityDom(ident);
                log.addInfo("do PDQ with >" + localPatId.getPatId() + " / " + localPatId.getDomainId());
                TransactionTimer pdqTimer = timer.addChild("[XdsRepAdapterHandler] doPDQ");
                Connection c = PdqClient.getConnection(xdsRepAdapter.getApdapter().getPixQueryCfg().getHl7Device(), xdsRepAdapter.getApdapter().getPixQueryCfg().getHl7Conn(), log, false);
                HL7QueryResult result = PdqClient.query(c, xdsRepAdapter.getApdapter().getSndAppName(), xdsRepAdapter.getApdapter().getSndFacility(), patDto, new IdentityDomainDto[0], PDQuery.PDQ_ALGORITHM_QARD);
                pdqTimer.stopTimer();
                int resLen = 0;
                if (result.getDtos() != null) {
                    resLen = result.getDtos().length;
                }
                log.addInfo("PDQ.result.len >" + resLen);
                // Exactly one patient must come back: zero or several patients are logged one by
                // one and then rejected, because the feed is built from the first one.
                if (resLen != 1) {
                    log.addError("Not one pat received from PDQ !!!!!! dump Dtos : >" + resLen);
                    for (int i = 0; i < resLen; i++) {
                        log.addError(result.getDtos()[i].toString());
                    }
                    throw new Exception("Not one pat received from PDQ ");
                }
                if (log.shouldLog(Level.FINEST)) {
                    log.addFinest("DtoFromPDQ :" + ((PixPatientDto) result.getDtos()[0]).toStringDto(true, true));
                }
                // keep only the identifiers of the local domain
                ArrayList pixs = ((PixPatientDto) result.getDtos()[0]).getPix();
                PixDto pixDto = null;
                // Stepping i back after a removal makes the element that moved into slot i get
                // checked too. For [A in another domain, B in this domain], A is removed at index
                // 0, i becomes 0 again and B is kept.
                for (int i = 0; i < pixs.size(); i++) {
                    pixDto = (PixDto) pixs.get(i);
                    if (!pixDto.getIdentityDom().getAuthUniversalID().equals(localPatId.getDomainId())) {
                        log.addInfo("remove pix !!! not my dom '" + localPatId.getDomainId() + "' / PID '" + localPatId.getPatId() + "'" +
                                " dom is  '" + pixDto.getIdentityDom().getAuthUniversalID() + "'" +
                                " / PID '" + pixDto.getPatientID() + "'");
                        if (log.shouldLog(Level.FINE)) {
                            log.addFine(pixDto + "" + pixDto.getIdentityDom());
                        }
                        pixs.remove(i);
                        i--;
                    }
                }
                if (log.shouldLog(Level.FINEST)) {
                    log.addFinest("DtoFromPDQ :" + ((PixPatientDto) result.getDtos()[0]).toStringDto(true, true));
                }
                TransactionTimer buildAdtMsg = timer.addChild("[XdsRepAdapterHandler] buildAdtMsg");
                // The ADT message uses the adapter's sending application and facility, and takes
                // the receiving names from the PIX feed configuration.
                Message msg = AdtMsgBuilder.buildMsg((PixPatientDto) result.getDtos()[0], false,
                        xdsRepAdapter.getApdapter().getSndAppName(),
                        xdsRepAdapter.getApdapter().getSndFacility(),
                        xdsRepAdapter.getApdapter().getPixFeedCfg().getAppNameTranslated(),
                        xdsRepAdapter.getApdapter().getPixFeedCfg().getRecFacTranslated());
                if (log.shouldLog(Level.FINE)) {
                    log.addFine("CreatedHl7MsgFromDtoPDQ :" + adapterUtil.getParser().encode(msg));
                }
                buildAdtMsg.stopTimer();
                tms = new TransactionTimerSwap("[XdsRepAdapterHandler] feedPatient", log);
                // The feed receives the namespace and the PIX result map so that it can determine
                // the XDS ID to return.
                Hl7PatId xdsPatIdForDoc = adapterUtil.feedLocalToPix(msg, xdsRepAdapter.getApdapter(), nameSpace, mapDomainsExist, localPatId, true, timeLine, "FeedFromXdsRepAdapter");
                tms.stopAndReset();
                log.addInfo("XdsRepAdapterHandler feedPatToPix use XdsPatID from feed >" + xdsPatIdForDoc + ", done in >" + (System.currentTimeMillis() - stop));
                return xdsPatIdForDoc;
            } else {
                log.addInfo("XdsRepAdapterHandler feedPatToPix use XdsPatID from query >" + xdsPatIDFromQ + ", done in >" + (System.currentTimeMillis() - stop));
                return xdsPatIDFromQ;
            }
        } finally {
            timer.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    /**
     * Deletes each attachment's backing file. Failed deletions are logged as warnings, any
     * exception is caught and logged, and a null or empty array does nothing, so this can be
     * called from a finally block without throwing.
     */
    private void removeAttachments(SourceDocumentItem[] items, ArchiveLogMessage log) {
        long stop = System.currentTimeMillis();
        try {
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    log.addInfo("try to delete tmp Attachment : " + items[i].toString());
                    if (items[i].getDocument().delete()) {
                        log.addInfo("delete tmp Attachment '" + items[i].toString() + "' successfully");
                    } else {
                        log.addWarn("failed to delete tmp Attachment : " + items[i].toString());
                    }
                }
            }
        } catch (Exception e) {
            log.addError("Error delete tmp Attachments : " + e.getMessage(), e);
        }
        log.addInfo("XdsRepAdapterHandler removeAttachments in >" + (System.currentTimeMillis() - stop));
    }

    /**
     * Resolves the local patient ID. When the document names a source record target, that value is
     * parsed from XDS form and its namespace is taken from the classification of the IDDomain code
     * mapping for its domain; a missing mapping is an error. Null or empty input falls back on the
     * author institution, which yields a domain and namespace but no patient number.
     */
    private Hl7PatId getLocalPatID(String sourcePatID, List<AuthorMetadata> authorMetadata, ArchiveLogMessage log, SpiritXdsRepAdapterCfg xdsRepAdapterCfg) throws Exception {
        long stop = System.currentTimeMillis();
        try {
            if (sourcePatID != null && sourcePatID.length() > 0) {
                log.addInfo("XdsRepAdapterHandler.getLocalPatID... DocItems found... try to get localPatID from docItem..");
                Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(sourcePatID);
                CodeItem ci = GlobalCodeMapper.getCodeMapper().getIDDomain(patID.getDomainId());
                if (ci == null) {
                    throw new Exception("XdsRepAdapterHandler.getLocalPatID IDDomain mapping not found >" + patID.getDomainId());
                }
                patID.setNameSpace(ci.getClassification());
                return patID;
            } else {
                return getLocalDomFromInstitutuin(log, authorMetadata, xdsRepAdapterCfg);
            }
        } finally {
            log.addInfo("XdsRepAdapterHandler.getLocalPatID in >" + (System.currentTimeMillis() - stop) + " , ");
        }
    }


    /**
     * Derives the local domain from the authors. With one author, that author's first institution
     * is used. With several authors, the adapter's configured institution is used. The institution
     * is then resolved to a domain, and an Hl7PatId is returned with a null patient number, the
     * domain, type "ISO" and the domain's namespace.
     */
    private Hl7PatId getLocalDomFromInstitutuin(ArchiveLogMessage log, List<AuthorMetadata> authorMetadata, SpiritXdsRepAdapterCfg xdsRepAdapterCfg) throws Exception {
        log.addWarn("XdsRepAdapterHandler.getLocalPatID... DocItems empty ... try to get localPatID from institutions ..");
        if (authorMetadata == null || authorMetadata.size() == 0) {
            throw new Exception("XdsRepAdapterHandler.getLocalPatID LocalPatID not found in DocItems and institutions == null !!");
        } else {
            String usedInstitution = null;
            Domain domainInstitution = null;
            if (authorMetadata.size() == 1) {
                // A null institution list is rejected, while an empty list fails when get(0) is
                // reached below; several institutions are allowed and only the first is used,
                // since the size check only logs.
                if (authorMetadata.get(0).getAuthorInstitution() == null) {
                    throw new Exception("XdsRepAdapterHandler.getLocalPatID LocalPatID not found in DocItems and institutions == null !!");
                }
                if (authorMetadata.get(0).getAuthorInstitution().size() == 1) {
                    log.addInfo("XdsRepAdapterHandler.getLocalPatID...institutions.size == 1 ..");
                }
                usedInstitution = authorMetadata.get(0).getAuthorInstitution().get(0);
            } else {
                log.addWarn("XdsRepAdapterHandler.getLocalPatID...institutions.size > 1 .. try to use SpiritXdsRepAdapterCfg.institution ...");
                // The adapter's institution setting is needed only when there are several authors,
                // and it must then be non-empty.
                if (xdsRepAdapterCfg.getInstitution() == null || xdsRepAdapterCfg.getInstitution().length() == 0) {
                    throw new Exception("XdsRepAdapterHandler.getLocalPatID  SpiritXdsRepAdapterCfg.institution == null !!! unable to find local Dom !!");
                }
                usedInstitution = xdsRepAdapterCfg.getInstitution();
            }
            log.addInfo("usedInstitution >" + usedInstitution);

            // hier versuchen wir ob es ein idDomain mapping für diese  institution gibt
            CodeItem itemIDDomain = GlobalCodeMapper.getCodeMapper().getIDDomain(usedInstitution);
            // Without an IDDomain mapping with a classification, the institution is first mapped
            // through the general scheme set to a code value, and the domain is looked up from
            // that value; with such a mapping the institution itself is used as the lookup key.
            if (itemIDDomain == null || itemIDDomain.getClassification() == null) {
                log.addInfo("XdsRepAdapterHandler.getLocalPatID NO IDDomain CodeItem with usedInstitution > '" + usedInstitution + "' found !!");
                log.addInfo("XdsRepAdapterHandler.getLocalPatID try to get Domain CodeItem with usedInstitution > '" + usedInstitution + "' from facility mapping");
                domainInstitution = GlobalCodeMapper.getCodeMapper().getDomainFromCS(TMEDDicomService.generalSchemeSetSystem().getCI(usedInstitution).getValue());
                if (domainInstitution == null) {
                    throw new Exception("XdsAffDomPIDCreatorHandler.getLocalDomain  Domain for Institution ( " + usedInstitution + ") not found!");
                }
            } else {
                log.addInfo("XdsRepAdapterHandler.getLocalPatID found IDDomain CodeItem with usedInstitution >" + usedInstitution);
                domainInstitution = GlobalCodeMapper.getCodeMapper().getDomainFromCS(usedInstitution);
            }
            return new Hl7PatId(null, domainInstitution.domain(), "ISO", domainInstitution.nameSpace(), 0, null);
        }
    }

    /**
     * Turns each MIME attachment into a source document item. Angle brackets are stripped from the
     * Content-ID, which becomes the item's ID, and the content type becomes its MIME type. The
     * content is read fully into memory, and the submission set's patient ID is set on the item's
     * metadata. Items keep the attachment order, and a message without attachments yields an empty
     * array.
     */
    private SourceDocumentItem[] parseAttachments(SOAPMessage msg, ArchiveLogMessage log, String patID) throws Exception {
        log.addInfo("XdsRepAdapterHandler start to parseAttachments ... ");
        long stop = System.currentTimeMillis();
        Vector<SourceDocumentItem> attachments = new Vector<SourceDocumentItem>();
        Iterator apIter = msg.getAttachments();
        while (apIter.hasNext()) {
            AttachmentPart ap = (AttachmentPart) apIter.next();
            // Each part must carry a Content-ID; for example, "<doc1>" becomes "doc1" and is
            // written back to the part.
            String id = ap.getContentId().trim();
            if (id.startsWith("<") && id.endsWith(">")) {
                id = id.substring(1, id.length() - 1);
                ap.setContentId(id);
            }
            // The content type is read before the MIME headers are removed below, since removing
            // them also drops Content-Type.
            String mimeType = ap.getContentType();
            // Read again after setContentId so that the value used is the one stored on the part.
            id = ap.getContentId();
            ap.removeAllMimeHeaders();
            DataHandler dh = ap.getDataHandler();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            dh.writeTo(bout);
            bout.flush();
            bout.close();
            DocItem docitem = new DocItem(bout.toByteArray(), mimeType, id);
            docitem.getMetadata().setPatientID(patID);
            attachments.addElement(docitem);
            log.addInfo("XdsRepAdapterHandler add Attachment >" + docitem.toString());
        }
        SourceDocumentItem[] items = new SourceDocumentItem[attachments.size()];
        attachments.copyInto(items);
        log.addInfo("XdsRepAdapterHandler.parseAttachments in >" + (System.currentTimeMillis() - stop));
        return items;
    }

    /**
     * Serialises the whole document that owns the SOAP body, envelope included, into a string
     * using the platform default charset. An IOException is only printed, and whatever was written
     * up to that point is returned.
     */
    public static String formatSoapMsg(SOAPMessage responsemessage, ArchiveLogMessage log) throws SOAPException {
        long stop = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlSerializer serializer = new XmlSerializer();
        try {
            serializer.serialize(responsemessage.getSOAPBody().getOwnerDocument(), baos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String s = baos.toString();
        log.addInfo("XdsRepAdapterHandler.formatSoapMsg in >" + (System.currentTimeMillis() - stop) + ", len >" + s.length());
        return s;
    }

    /**
     * Fixed ebXML registry 2.1 response with status Success; getFailedRsp recognises this short
     * status form as success.
     */
    public static String createSuccessResponse() {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?> \n" +
                "<RegistryResponse status=\"Success\" " +
                "xmlns=\"urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1\"/>");
        return sb.toString();
    }


    DocumentBuilderFactory factory = DocumentBuilderFactoryImpl.newInstance();

    /**
     * Pads a date field to two digits: 7 becomes "07", while 12 stays "12".
     */
    private String _toPrint(int val) {
        if (val < 10) {
            return "0" + val;
        }
        return "" + val;
    }
}
