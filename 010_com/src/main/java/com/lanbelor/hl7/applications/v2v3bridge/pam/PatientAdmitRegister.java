/*
 * Receives a V2 encounter message, relays it unchanged to a V2 listener on localhost port 2900,
 * then converts it to one of three V3 encounter-started messages and sends that through a
 * PamV3Consumer. The returned V3 acknowledgement is mapped back to a V2 reply. The order is fixed:
 * the inherited completeDomains calls run first, then the relay and its AE check, then the
 * patient-class dispatch, then the acknowledgement mapping. Any Throwable raised inside that
 * sequence is logged and answered with an error ACK built from the incoming message.
 */
package com.lanbelor.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;
import com.lanbelor.hl7.applications.v2v3bridge.Util;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetPV1PatientClass;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.applications.v2v3bridge.command.NoPatientClassFoundException;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PamV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pam.AmbulatoryEncounterStartedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pam.EmergencyEncounterStartedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pam.InpatientEncounterStartedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN401001UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN402001UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN403001UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

/**
 * Holds no fields of its own; each execute call builds its own consumer, so concurrent calls share
 * only what the base class holds.
 */
public class PatientAdmitRegister extends BridgeApplication
{
    public PatientAdmitRegister(DeviceConfiguration deviceConfiguration) throws ApplicationException
    {
        super(deviceConfiguration);
    }

    @Override
    public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException
    {
        // This runs outside the try block, so anything it throws is not turned into an error ACK
        // and leaves execute as is.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);

        try
        {
            // Both calls run before the relay and the mapping, so each later step sees the message
            // as these calls leave it; PID is passed 3 and true, PV1 is passed 19 and false.
            completeDomains(in, "PID", 3, true, log_message);
            completeDomains(in, "PV1", 19, false, log_message);

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage start");

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: Forwarding the V2 Message to the PIX Manager");
            long startTime = System.currentTimeMillis();
            // The consumer is created and connected before the relay even though it is first used
            // after the class dispatch, so a connection setup failure aborts before anything is
            // relayed.
            PamV3Consumer consumer = new PamV3Consumer();
            setConsumerConnection(consumer, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());
            // The whole incoming message is relayed, not a mapped copy. The elapsed time logged
            // next spans consumer setup plus this round trip, because startTime was taken before
            // both.
            Message pixResponse = Util.sendAndReceiveV2Message(in, "localhost", 2900);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: Forward to PIX ends in " + (System.currentTimeMillis() - startTime) + " ms");
            // Reads the first subcomponent of the first component of MSA field 1, first
            // repetition, in the reply. Only the exact code AE aborts; any other value lets
            // processing go on to the V3 step. The thrown Exception is caught below and becomes an
            // error ACK.
            if (("AE").equals(Terser.get((Segment) pixResponse.get("MSA"), 1, 0, 1, 1)))
            {
                throw new Exception("An error occured when forwarding the encounter message to the PIX Manager");
            }

            // I, O and E each select their own mapper class, V3 message type and consumer method.
            // P passes with no mapping or send, so v3response stays null into the acknowledgement
            // mapping. Any other value, null included, throws NoPatientClassFoundException.
            String patientClass = new GetPV1PatientClass(in, log_message).execute();
            // Reset after the class lookup so that the conversion time logged in each branch
            // covers only map_v2v3.
            startTime = System.currentTimeMillis();
            MCCIIN000002UV01 v3response = null;
            if ("I".equals(patientClass))
            {
                // The assignment fixes the result type of map_v2v3, which also receives
                // updatableFields and the mapper class; the same helper returns a different V3
                // type in each branch.
                PRPAIN402001UV02 v3message = map_v2v3(in, updatableFields, InpatientEncounterStartedMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                // Reset again so that the consumer-call time logged after the dispatch measures
                // only the send.
                startTime = System.currentTimeMillis();
                v3response = consumer.inpatientEncounterStartedSend(v3message);
            }
            else if ("O".equals(patientClass))
            {
                PRPAIN401001UV02 v3message = map_v2v3(in, updatableFields, AmbulatoryEncounterStartedMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.ambulatoryEncounterStartedSend(v3message);
            }
            else if ("E".equals(patientClass))
            {
                PRPAIN403001UV02 v3message = map_v2v3(in, updatableFields, EmergencyEncounterStartedMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.emergencyEncounterStartedSend(v3message);
            }
            else if (!"P".equals(patientClass))
            {
                throw new NoPatientClassFoundException("NO VALID PATIENT CLASS FOUND");
            }
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: V3 Patient Encounter Consumer call end in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // Passes the V3 acknowledgement together with the incoming message's version string,
            // for example "2.5", to build the V2 message that execute returns.
            Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: adapting V2 response");
            return v2response;
        }
        catch (Throwable e)
        {
            // Catching Throwable routes Errors here as well as exceptions. That includes the AE
            // abort and the class exception, so failures inside the try return an error ACK
            // instead of propagating, unless MakeACKError itself fails.
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientAdmitRegister.processMessage", e);
            return (new MakeACKError(in, e)).execute();
        }
    }

    @Override
    protected String getAction()
    {
        // Label for this application, supplied to the base class through the overridden hook.
        return "HL7 BRIDGE ADMIT REGISTER";
    }
}
