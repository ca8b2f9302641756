/*
 * Turns one incoming v2 message into two V3 encounter calls, in the reverse order of
 * InpatientToOutpatientChange: an ambulatory encounter completed message, then an inpatient
 * encounter started message. Both are mapped from the same message after domain processing of
 * PID-3 and PV1-19. Whether the second call is made depends on the first acknowledgement's code.
 * The sender gets that first acknowledgement when it signals an error or rejection, otherwise the
 * second call's, and any throwable becomes an error acknowledgement.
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
import com.lanbelor.hl7v3.mapping.v2v3.pam.AmbulatoryEncounterCompletedMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pam.InpatientEncounterStartedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN401003UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN402001UV02;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

public class OutpatientToInpatientChange extends BridgeApplication {

	public OutpatientToInpatientChange(DeviceConfiguration deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	@Override
    public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
        // This sits outside the try and falls back to "Unknown" instead of throwing, so the
        // subject is set before any processing.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in,log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);
        try {
        	// Both domain steps must succeed before anything is sent; an exception here leads to
        	// the error acknowledgement with no V3 call made.
        	completeDomains(in, "PID", 3, true, log_message);
        	completeDomains(in, "PV1", 19, false , log_message); 
        	
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage start");
            
            // first we send an ambulatory encounter completed message by adapting the HL7 and sending the to the supplier      
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: sending an ambulatory Encounter Completed message");
            // The timer starts before the consumer is created and its connection set, so the
            // conversion time logged below includes that setup as well as the mapping.
            long startTime=System.currentTimeMillis();
			PamV3Consumer consumer = new PamV3Consumer();
			setConsumerConnection(consumer,log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());
			
            PRPAIN401003UV02 outpatientMessage = map_v2v3(in, updatableFields, AmbulatoryEncounterCompletedMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            
			// now that we have a interal patient representation we make the call to the PAM supplier
            startTime=System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.ambulatoryEncounterCompletedSend(outpatientMessage);
			
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: V3 Patient Encounter Supplier call end in " + (System.currentTimeMillis() - startTime) + " ms");
			// The response is converted with the incoming message's version because it is returned
			// to the sender on rejection.
			Message firstAck = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
			String firstAckCode = new Terser(firstAck).get("/.MSA-1");
			// Only codes ending in E or R stop the flow. Example: AR or CE returns this
			// acknowledgement, while AA, CA or a null code from an empty MSA-1 goes on to the
			// second call.
			if (firstAckCode != null && (firstAckCode.endsWith("E") || firstAckCode.endsWith("R"))) {
				log_message.addInfo(CommandUtils.currentTime() + ":[ERROR]OutpatientToInpatientChange.processMessage: ambulatory Encounter Completed not accepted (" + firstAckCode + ")");
				return firstAck;
			}

			// then we send an inpatient encounter started message by adapting the HL7 and sending the to the supplier		
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: sending an inpatient Encounter Started message");
			
			startTime=System.currentTimeMillis();
			// This mapping runs only once the first call passes the check and uses the same
			// message and fields as the first mapping.
			PRPAIN402001UV02 inpatientMessage = map_v2v3(in, updatableFields, InpatientEncounterStartedMapper.class);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			// now that we have a internal patient representation we make the call to the PAM supplier
            startTime=System.currentTimeMillis();
            // This overwrites the first response, which was accepted, so only the second call's
            // acknowledgement reaches the sender.
            v3response = consumer.inpatientEncounterStartedSend(inpatientMessage);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: V3 Patient Encounter Consumer call end in " + (System.currentTimeMillis() - startTime) + " ms");
			
            startTime=System.currentTimeMillis();
            // Converted the same way as the first acknowledgement; this is the one returned on the
            // normal path.
            Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: adapting V2 response");
            return v2response;
        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]OutpatientToInpatientChange.processMessage", e1);
            // Any throwable inside the try is logged and answered with an error acknowledgement
            // built from the incoming message.
            return new MakeACKError(in, e1).execute();            
        }
    }
	
	@Override
	protected String getAction()
	{
	    // Fixed action label, overriding the base class's getAction.
	    return "HL7 BRIDGE OUTPATIENT TO INPATIENT";
	} 
}
