/*
 * Sends a V2 message to a V3 notification service as a record-revised event and returns the mapped
 * V2 acknowledgement. No domain completion runs here: the message is mapped with
 * RecordRevisedMapper first, and only then is PixV3NotificationConsumer created and connected. The
 * V3 answer goes back through the base class's map_v3v2 with AcknowledgementNotificationMapper. A
 * Throwable from any step is logged and answered with an error ACK.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3NotificationConsumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementNotificationMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixNotificationT
        extends BridgeApplication {

    public PixNotificationT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
        super(deviceConfiguration);
    }

    /**
     * Processing incoming HL7 message as a record revised notification.
     * Errors in the transformation steps or the web service call
     * are logged and answered with an error ACK.
     *
     * @param in the incoming V2 message
     * @param updatableFields fields to update during mapping
     * @param log_message the log message
     * @return the V2 acknowledgement
     * @throws ApplicationException
     */
    @Override
    public ca.uhn.hl7v2.model.Message execute(ca.uhn.hl7v2.model.Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("FEED from " + sending_facility);
        try {
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage start");
            long startTime = System.currentTimeMillis();
            // Mapping happens before the consumer exists, so a mapping failure is reported without
            // any connection being set up.
            PRPAIN201302UV02 v3message = map_v2v3(in, updatableFields, RecordRevisedMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

            PixV3NotificationConsumer consumer = new PixV3NotificationConsumer();
            setConsumerConnection(consumer, log_message);

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: sending message to:" + consumer.getEndpoint().toExternalForm());
            // The timer is reset here, so the logged call time excludes consumer creation and
            // connection setup.
            startTime = System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.recordRevisedNotificationSend(v3message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");

            startTime = System.currentTimeMillis();
            // The acknowledgement goes through the base class's mapper lookup with
            // AcknowledgementNotificationMapper, not the static AcknowledgementMapper used by the
            // record-added and record-nullified flows.
            ca.uhn.hl7v2.model.Message v2response = map_v3v2(v3response, AcknowledgementNotificationMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: adapting V2 response");
            return v2response;
        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixNotificationT.processMessage", e1);
            return new MakeACKError(in, e1).execute();
        }
    }

    /**
     * Action label for this application, supplied to the base class.
     */
    @Override
    protected String getAction() {
        return "HL7 BRIDGE NOTIFICATION";
    }

}
