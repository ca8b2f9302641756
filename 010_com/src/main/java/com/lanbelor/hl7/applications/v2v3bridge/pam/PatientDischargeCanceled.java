/*
 * Maps every incoming V2 message with the inpatient discharge-cancelled mapper and sends the
 * resulting PRPAIN402007UV02 through PamV3Consumer.inpatientDischargeCanceledSend. There is no
 * patient-class dispatch. The inherited completeDomains calls on PID and PV1 run first, and the V3
 * acknowledgement is mapped back to V2 for the incoming version. Any Throwable inside the try
 * block becomes a logged error ACK.
 */
package com.lanbelor.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PamV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pam.InpatientEncounterDischargeCancelledMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN402007UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PatientDischargeCanceled extends BridgeApplication
{
    /**
     * Set once per instance in the constructor.
     */
    private InpatientEncounterDischargeCancelledMapper inpatientMapper = null;

    public PatientDischargeCanceled(DeviceConfiguration deviceConfiguration) throws ApplicationException
    {
        super(deviceConfiguration);
        inpatientMapper = new InpatientEncounterDischargeCancelledMapper();
        // Configured right after super(...) returns, so this reads the mapper configuration
        // exposed by the base class at construction time.
        inpatientMapper.setMapperConfiguration(getMapperConfiguration());
    }

    @Override
    public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException
    {
        // This runs outside the try block, so a failure here is not converted into an error ACK.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);

        try
        {
            // Must precede the mapping, which works on the message as these calls leave it.
            completeDomains(in, "PID", 3, true, log_message);
            completeDomains(in, "PV1", 19, false, log_message);

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage start");
            // Taken before consumer setup, so the conversion time logged below includes creating
            // and connecting the consumer as well as mapping.
            long startTime = System.currentTimeMillis();
            PamV3Consumer consumer = new PamV3Consumer();
            setConsumerConnection(consumer, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());

            MCCIIN000002UV01 v3response = null;

            // PV1 patient class is never read here, so every message, whatever its class, takes
            // this single inpatient mapping and send.
            PRPAIN402007UV02 v3message = map_v2v3(in, updatableFields, InpatientEncounterDischargeCancelledMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            // Reset so that the next figure covers only the send call.
            startTime = System.currentTimeMillis();
            v3response = consumer.inpatientDischargeCanceledSend(v3message);

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: V3 Patient Encounter Consumer call end in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // Builds the returned V2 message from the V3 acknowledgement and the incoming
            // message's version string.
            Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: adapting V2 response");
            return v2response;
        }
        catch (Throwable e)
        {
            // Any Throwable from the try, Errors included, is logged and answered with an error
            // ACK built from the incoming message.
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]InpatientDischargeCanceled.processMessage", e);
            return (new MakeACKError(in, e)).execute();
        }
    }

    @Override
    protected String getAction()
    {
        // Label supplied to the base class through the overridden hook.
        return "HL7 BRIDGE DISCHARGE CANCELLED";
    }
}
