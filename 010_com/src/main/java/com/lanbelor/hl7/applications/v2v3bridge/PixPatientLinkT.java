/*
 * Forwards a V2 message holding two PID segments to a V3 PIX service as a duplicates-resolved
 * event. Both PID segments get their PID-3 domains completed through one SegmentFinder. The
 * message is then mapped with PatientLinkMapper and sent through duplicatesResolvedSend. The
 * acknowledgement is built by AcknowledgementMapper.map_v3v2_5, which takes no version from the
 * incoming message. A Throwable from any step is logged and answered with an error ACK.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.PatientLinkMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixPatientLinkT
        extends BridgeApplication {

    public PixPatientLinkT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
        super(deviceConfiguration);
    }

    /**
     * Processing incoming HL7 message as a duplicates resolved (link) event.
     * Errors in the transformation steps or the web service call are logged
     * and answered with an error ACK.
     *
     * @param in the incoming V2 message
     * @param updatableFields fields to update during mapping
     * @param log_message the log message
     * @return the V2 acknowledgement
     * @throws ApplicationException
     */
    @Override
    public ca.uhn.hl7v2.model.Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("FEED from " + sending_facility);

        try {
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientLinkT.processMessage start");
            // This start time is taken before domain completion and connection setup, so the
            // logged conversion time includes both.
            long startTime = System.currentTimeMillis();
            // each search continues after the last found segment, so both PIDs are completed
            SegmentFinder finder = new SegmentFinder(in);
            // The two calls cover the first and second PID segments found; any further PID is not
            // completed here.
            completeDomains(finder.findSegment("PID", 0), 3, true, log_message);
            completeDomains(finder.findSegment("PID", 0), 3, true, log_message);
            PixV3Consumer consumer = new PixV3Consumer();
            setConsumerConnection(consumer, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientLinkT.processMessage: sending message to:" + consumer.getEndpoint().toExternalForm());
            // The mapper runs after both PIDs are completed, so it works on the completed
            // identifiers of both.
            PRPAIN201304UV02 v3message = map_v2v3(in, updatableFields, PatientLinkMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientLinkT.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.duplicatesResolvedSend(v3message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientLinkT.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // Unlike the record-added and record-nullified flows, this ACK mapping gets no version
            // argument from the incoming message.
            ca.uhn.hl7v2.model.Message v2response = AcknowledgementMapper.map_v3v2_5(v3response);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientLinkT.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientLinkT.processMessage: adapting V2 response...");
            return v2response;

        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixPatientLinkT.processMessage", e1);
            return new MakeACKError(in, e1).execute();
        }
    }

    /**
     * Action label for this application, supplied to the base class.
     */
    @Override
    protected String getAction() {
        return "HL7 BRIDGE LINK";
    }
}
