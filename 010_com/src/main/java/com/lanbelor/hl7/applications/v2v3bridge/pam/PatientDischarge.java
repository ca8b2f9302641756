/*
 * Converts a V2 encounter message into a V3 encounter-completed message chosen by the PV1 patient
 * class: inpatient, ambulatory or emergency. It sends the result through the matching
 * PamV3Consumer method and maps the V3 acknowledgement back to V2 for the incoming version. Domain
 * completion on PID and PV1 runs first. Any Throwable in the try block is logged and returned as
 * an error ACK from MakeACKError.
 */
package com.lanbelor.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetPV1PatientClass;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.applications.v2v3bridge.command.NoPatientClassFoundException;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PamV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pam.AmbulatoryEncounterCompletedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pam.EmergencyEncounterCompletedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pam.InpatientEncounterCompletedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN401003UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN402003UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN403003UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class PatientDischarge extends BridgeApplication
{
    public PatientDischarge(DeviceConfiguration deviceConfiguration) throws ApplicationException
    {
        super(deviceConfiguration);
    }

    @Override
    public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException
    {
        // This runs outside the try block, so anything it throws is not turned into an error ACK.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);

        try
        {
            // Runs before the class lookup and the mapping, so both see the message as these calls
            // leave it.
            completeDomains(in, "PID", 3, true, log_message);
            completeDomains(in, "PV1", 19, false, log_message);

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage start");
            // The class is only tested in the dispatch below, after the consumer has been created
            // and connected, so a bad class still costs a consumer setup.
            String patientClass = new GetPV1PatientClass(in, log_message).execute();
            // Starts before consumer creation, so the conversion time logged in a branch includes
            // setup. For example, 30 ms of setup and 10 ms of mapping log as 40 ms.
            long startTime = System.currentTimeMillis();
            PamV3Consumer consumer = new PamV3Consumer();
            setConsumerConnection(consumer, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());

            MCCIIN000002UV01 v3response = null;
            // Each of I, O and E picks its own completed mapper, V3 type and send method. P
            // matches no branch and throws nothing, leaving v3response null. Any other value, or
            // null, throws NoPatientClassFoundException.
            if ("I".equals(patientClass))
            {
                PRPAIN402003UV02 v3message = map_v2v3(in, updatableFields, InpatientEncounterCompletedMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                // Reset so that only the send is timed by the log line after the dispatch.
                startTime = System.currentTimeMillis();
                v3response = consumer.inpatientEncounterCompletedSend(v3message);
            }
            else if ("O".equals(patientClass))
            {
                PRPAIN401003UV02 v3message = map_v2v3(in, updatableFields, AmbulatoryEncounterCompletedMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.ambulatoryEncounterCompletedSend(v3message);
            }
            else if ("E".equals(patientClass))
            {
                PRPAIN403003UV02 v3message = map_v2v3(in, updatableFields, EmergencyEncounterCompletedMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.emergencyEncounterCompletedSend(v3message);
            }
            else if (!"P".equals(patientClass))
            {
                // Only values outside I, O, E and P reach this; the exception is caught below and
                // answered with an error ACK.
                throw new NoPatientClassFoundException("NO VALID PATIENT CLASS FOUND");
            }
            // When the class is P no reset has happened, so this figure is measured from the start
            // of consumer setup.
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: V3 Patient PreAdmitPatient Consumer call end in " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // The V3 acknowledgement, null for class P, and the incoming version string go to the
            // mapper that builds the returned V2 message.
            Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientDischarge.processMessage: adapting V2 response");
            return v2response;
        }
        catch (Throwable e)
        {
            // Catching Throwable means Errors land here too; execute returns the error ACK instead
            // of throwing, unless MakeACKError fails.
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientDischarge.processMessage", e);
            return (new MakeACKError(in, e)).execute();
        }
    }

    @Override
    protected String getAction()
    {
        // Label supplied to the base class through the overridden hook.
        return "HL7 BRIDGE PATIENT DISCHARGE";
    }
}
