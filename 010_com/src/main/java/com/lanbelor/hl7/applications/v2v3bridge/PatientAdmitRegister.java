/*
 * Forwards a V2 message to a V3 PIX service as a record-added event and answers with a V2 ACK.
 * execute configures the PixV3Consumer connection, completes the PID-3 domains, maps with
 * RecordAddedMapper, sends through recordAddedSend and maps the V3 acknowledgement back in the
 * incoming message's version. A failure in any step yields an error ACK built by MakeACKError.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordAddedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PatientAdmitRegister
        extends BridgeApplication {


    public PatientAdmitRegister(DeviceConfiguration deviceConfiguration) {
        super(deviceConfiguration);
    }

    /**
     * Mapping the input message to V3,
     * sending message through WS
     * and mapping the response back to a V2 ACK.
     * In case of any error an error ACK is returned.
     *
     * @param in the incoming V2 message
     * @param updatableFields fields to update during mapping
     * @param log_message the log message
     * @return the V2 acknowledgement
     */
    @Override
    public ca.uhn.hl7v2.model.Message execute(ca.uhn.hl7v2.model.Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) {
        ca.uhn.hl7v2.model.Message ret = null;
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("FEED from " + sending_facility);
        try {
            PixV3Consumer consumer = new PixV3Consumer();
            // The connection is configured before any mapping, so a configuration failure is
            // answered with an error ACK before the message is converted.
            setConsumerConnection(consumer, log_message);

            // Runs before map_v2v3, so the mapper works on PID-3 as completed here.
            completeDomains(in, "PID", 3, true, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage start");
            long startTime = System.currentTimeMillis();
            PRPAIN201301UV02 v3message = map_v2v3(in, updatableFields, RecordAddedMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: sending message to:" + consumer.getEndpoint().toExternalForm());
            startTime = System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.recordAddedSend(v3message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // The ACK is built in the version of the incoming message, taken from in.getVersion(),
            // rather than a fixed one.
            ret = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: adapting V2 response");
            return ret;

        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientAdmitRegister.processMessage", e1);
            return new MakeACKError(in, e1).execute();
        }
    }

    /**
     * Action label for this application, supplied to the base class.
     */
    @Override
    protected String getAction() {
        return "HL7 BRIDGE FEED";
    }

}
