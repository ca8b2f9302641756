/*
 * Forwards a V2 message to a V3 PIX service as a record-nullified event and answers with a V2 ACK.
 * execute completes the PID-3 domains, configures the PixV3Consumer connection, maps with
 * RecordNullifiedMapper and sends through recordNullifiedSend. It then maps the V3 acknowledgement
 * back in the incoming message's version. A Throwable from any step is logged and turned into an
 * error ACK by MakeACKError.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordNullifiedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PixPatientDeleteT
        extends BridgeApplication {

    public PixPatientDeleteT(DeviceConfiguration deviceConfiguration) throws ApplicationException {
        super(deviceConfiguration);
    }

    /**
     * Processing incoming HL7 message as a record nullification. Errors in
     * the transformation steps or the web service call are logged and
     * answered with an error ACK.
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
        log_message.setSubject("DELETE from " + sending_facility);

        try {
            // Completion of PID-3 runs before map_v2v3, so the mapper works on the completed
            // identifiers; a failure here also ends in the error ACK.
            completeDomains(in, "PID", 3, true, log_message);
            PixV3Consumer consumer = new PixV3Consumer();
            setConsumerConnection(consumer, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: sending message to:" + consumer.getEndpoint().toExternalForm());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage start");
            // Timing starts after the connection is configured, so the logged conversion time
            // covers only the mapping.
            long startTime = System.currentTimeMillis();
            PRPAIN201303UV02 v3message = map_v2v3(in, updatableFields, RecordNullifiedMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.recordNullifiedSend(v3message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // As in the record-added flow, the ACK is built in the version of the incoming
            // message.
            ca.uhn.hl7v2.model.Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: adapting V2 response");
            return v2response;
        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixPatientDeleteT.processMessage", e1);
            return new MakeACKError(in, e1).execute();
        }
    }

    /**
     * Action label for this application, supplied to the base class.
     */
    @Override
    protected String getAction() {
        return "HL7 BRIDGE DELETE";
    }
}
