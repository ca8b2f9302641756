/*
 * Turns one incoming v2 message into two V3 encounter calls in order: an inpatient encounter
 * completed message, then an ambulatory encounter started message. Both are mapped from the same
 * incoming message after domain processing of PID-3 and PV1-19. Both are sent through one
 * PamV3Consumer set up by the inherited setConsumerConnection. The sender receives the first
 * call's acknowledgement when it is not accepted, otherwise the second call's, and any throwable
 * becomes an error acknowledgement.
 */
package com.lanbelor.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakeACKError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PamV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pam.AmbulatoryEncounterStartedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pam.InpatientEncounterCompletedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN401001UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN402003UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class InpatientToOutpatientChange extends BridgeApplication {

	public InpatientToOutpatientChange(DeviceConfiguration deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	@Override
    public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
        // This sits before the try and never throws, since it falls back to "Unknown", so the
        // subject is set even if processing later fails.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);
        try {
        	// Domain processing runs before any mapping, so both V3 messages are built from the
        	// same result; a failure here skips both calls.
        	completeDomains(in, "PID", 3, true, log_message);
        	completeDomains(in, "PV1", 19, false , log_message); 
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage start");
            long startTime=System.currentTimeMillis();
            PamV3Consumer consumer = new PamV3Consumer();
			// The connection must be set before the endpoint is read in the log line below and
			// before either send.
			setConsumerConnection(consumer,log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());

			// first we send an in patient encounter completed message by adapting the HL7 and sending the to the supplier		
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: sending an inpatient Encounter Completed message");
			
			// The timer is reset here so the logged conversion time covers only the mapping.
			startTime=System.currentTimeMillis();
			PRPAIN402003UV02 inpatientMessage = map_v2v3(in, updatableFields, InpatientEncounterCompletedMapper.class);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			// now that we have a interal patient representation we make the call to the PAM supplier
            startTime=System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.inpatientEncounterCompletedSend(inpatientMessage);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: V3 Patient Encounter Supplier call end in " + (System.currentTimeMillis() - startTime) + " ms");
            // A rejected inpatient encounter completed call is returned to the sender and the
            // ambulatory message is not sent.
            Message inpatientAck = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            // The acknowledgement is built with the incoming message's version, so it can go back
            // to the sender directly.
            String inpatientAckCode = new Terser(inpatientAck).get("/MSA-1");
            // Only AA or CA counts as accepted; AE, AR, CE, CR and a null code all take the early
            // return.
            if (!"AA".equals(inpatientAckCode) && !"CA".equals(inpatientAckCode)) {
                log_message.addInfo(CommandUtils.currentTime() + ":[ERROR]InpatientToOutpatientChange.processMessage: inpatient Encounter Completed not accepted, code " + inpatientAckCode);
                return inpatientAck;
            }
			
            
            // then we send an ambulatory encounter started message by adapting the HL7 and sending the to the supplier		
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: sending an ambulatory Encounter Started message");
            
            startTime=System.currentTimeMillis();
			// This mapping runs only after acceptance and uses the same message and updatable
			// fields as the first mapping.
			PRPAIN401001UV02 outpatientMessage = map_v2v3(in, updatableFields, AmbulatoryEncounterStartedMapper.class);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			// now that we have a internal patient representation we make the call to the PAM supplier
			startTime=System.currentTimeMillis();
            // The response variable is reused; the first response is no longer needed once its
            // code has been checked.
            v3response = consumer.ambulatoryEncounterStartedSend(outpatientMessage);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: V3 Patient Encounter Supplier call end in " + (System.currentTimeMillis() - startTime) + " ms");
			
            startTime=System.currentTimeMillis();
            // This acknowledgement, whatever its code, is what the sender gets; a rejection of
            // this second call leaves the accepted inpatient completion in place, because nothing
            // here sends a reversal.
            Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientToOutpatientChange.processMessage: adapting V2 response");
            return v2response;
        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]InpatientToOutpatientChange.processMessage", e1);
            // Failures inside the try, including mapping, transport and domain errors, are logged
            // and answered with an error acknowledgement built from the incoming message.
            return new MakeACKError(in, e1).execute();            
        }
    }
	
	@Override
	protected String getAction()
	{
	    // Fixed action label, overriding the base class's getAction.
	    return "HL7 BRIDGE INPATIENT TO OUTPATIENT";
	}	
}
