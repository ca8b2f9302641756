/*
 * Answers an HL7 v2 PIX identifier query by forwarding it to a V3 PIX manager and rebuilding a v2
 * response. execute keeps a pipe-encoded copy of the original query, completes domains on QPD-3
 * and QPD-4, maps it with GetIdentifiersQueryMapper, sends it through getIdentifiersQuerySend and
 * maps the reply back with GetIdentifiersQueryResponseMapper. When the device configuration
 * supplies domain-to-ID-type entries, each returned PID-3 identifier gets its type code filled
 * from them. Finally the response's QPD segment is replaced by the original query's QPD text, and
 * any failure becomes a PIX RSP error instead of an exception.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7.applications.v2v3bridge.command.GetMSHSendingFacilityForPrinting;
import com.lanbelor.hl7.applications.v2v3bridge.command.MakePixRSPError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.GetIdentifiersQueryMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.GetIdentifiersQueryResponseMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

public class PixQuery extends BridgeApplication {
	/**
	 * Maps an assigning-authority universal ID, the value read from CX.4.2, to the ID type code
	 * written into CX.5; it is loaded once in the constructor.
	 */
	private Hashtable<String,String> domainIdTypes;

	public PixQuery(DeviceConfiguration deviceConfiguration) {
		super(deviceConfiguration);
		domainIdTypes = getDomainIdTypeList(deviceConfiguration);				
	}

	@Override
	public Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message)
			throws ApplicationException {
		Message v2response;
	    String sending_facility = new GetMSHSendingFacilityForPrinting(in,log_message).execute();
	    log_message.setSubject("QUERY from "+sending_facility);
		PipeParser pipeparser = new PipeParser();
	        
		try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixQuery.processMessage start");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixQuery.processMessage: normalize domains");
			
			// Encoded before completeDomains runs, so this string keeps the query exactly as
			// received; it is later re-parsed for QPD-1, and its QPD line is copied into the
			// response.
			String incomingV2Message = pipeparser.encode(in);

			
			// QPD-3 and QPD-4 are completed before mapping so the V3 query is built from the
			// completed values; the boolean argument differs between the two calls.
			completeDomains(in,"QPD",3,true,log_message);
			completeDomains(in,"QPD",4,false,log_message);
			
			// Each TransactionTimer is created under a label and stopped after the step it
			// brackets; reassigning tm starts the next span.
			TransactionTimer tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.ToStringAndLogIN ??");
			tm.stopTimer();

			long startTime = System.currentTimeMillis();
			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer,log_message);
			
			log_message.addInfo(
					CommandUtils.currentTime() + ":[OK]PixQuery.processMessage: sending message to:"+ consumer.getEndpoint().toExternalForm());

			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.map_v2v3");
			PRPAIN201309UV02 v3message = map_v2v3(in, updatableFields, GetIdentifiersQueryMapper.class);
			tm.stopTimer();
			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.inV3ToString ???");
			
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixQuery.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			tm.stopTimer();
			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.processMessage");
			
			startTime = System.currentTimeMillis();
			PRPAIN201310UV02 v3response = consumer.getIdentifiersQuerySend(v3message);
			tm.stopTimer();
			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.V3RspToString ???");

			log_message.addInfo(CommandUtils.currentTime()+ ":[OK]PixQuery.processMessage: V3 Pix Manager call end in "+ (System.currentTimeMillis() - startTime) + " ms");

			tm.stopTimer();
			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.map_v3v2");
			startTime = System.currentTimeMillis();
			v2response = map_v3v2(v3response, GetIdentifiersQueryResponseMapper.class);
			tm.stopTimer();
			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.V2RspToString ??");

			
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixQuery.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixQuery.processMessage: adapting V2 response");

			tm.stopTimer();
			// The null and empty checks skip the whole pass when no ID types are configured.
			if (domainIdTypes!=null && domainIdTypes.keySet().size() > 0){
				log_message.addInfo(CommandUtils.currentTime()+":[OK]PDQuery.processMessage: Completing ID Types from Configuration");
				startTime=System.currentTimeMillis();
				// getAll returns every QUERY_RESPONSE group repetition, and each one is cast to
				// Group to reach its PID segment.
				Structure[] inboundPIDs = v2response.getAll(  "QUERY_RESPONSE" );
				for( int k = 0; k < inboundPIDs.length; k++ ){
		    		Segment pid = (Segment)((Group)inboundPIDs[k]).get("PID");
		    		// getField(3).length is the number of PID-3 repetitions, so every identifier
		    		// in the list is visited.
		    		int IdsNumber = pid.getField(3).length;
		    		for (int m=0;m<IdsNumber;m++) {
							 // Reads component 4, subcomponent 2 of repetition m. For example, if
							 // repetition 0 holds "123^^^HOSP&1.2.3&ISO" and the table maps
							 // "1.2.3" to "PI", CX.5 of that repetition becomes "PI".
							 String domainRoot = Terser.get(pid, 3, m, 4,2);
							 // The domainRoot null check is needed because Hashtable.get throws
							 // NullPointerException on a null key; identifiers whose domain is not
							 // configured are left unchanged.
							 if ((domainRoot!=null) && (domainIdTypes.get(domainRoot)!=null)) Terser.set(pid,3,m,5,1,domainIdTypes.get(domainRoot));
		    		}
		    	}
				log_message.addInfo(CommandUtils.currentTime()+":[OK]PixQuery.processMessage: Completing ID Types from Configuration Completed in "+(System.currentTimeMillis() - startTime)+"ms");

			}

			// Re-parsing the saved text gives the QPD as received, before domain completion
			// changed it.
			Message inboundMsg = pipeparser.parse(incomingV2Message);
			Segment inboundQPD = (Segment) inboundMsg.get("QPD");
			//Copy QPD-1 from the inbound query into the response
			Terser terserOUT = new Terser(v2response);
			// Terser.get(inboundQPD, 1, 0, 1, 1) reads the first subcomponent of the first
			// component of the first repetition of QPD-1.
			terserOUT.set("/QPD-1", Terser.get(inboundQPD, 1, 0,1,1));
			v2response = getPIXResponseMessage(v2response, incomingV2Message, pipeparser);
			tm = log_message.addOrCreateTransactionTimer("PixQueryBridge.V2RspToString222 ??");
			tm.stopTimer();
			return v2response;
		} catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime()+ ":[ERROR]PixQuery.processMessage",e1);
			// Queries get a PIX RSP error rather than a plain ACK, built from the inbound message.
			return new MakePixRSPError(in, e1).execute();
		}
	}

	/**
	 * Replaces the response's QPD with the original query's QPD as text. The response is
	 * pipe-encoded and split into lines, each line starting with "QPD" is swapped for the first
	 * QPD line of the query, every line is re-terminated with a carriage return, and the result is
	 * parsed again. For example, "MSH|..\rQPD|<mapped>\rPID|.." becomes "MSH|..\rQPD|<as
	 * received>\rPID|..".
	 */
	private Message getPIXResponseMessage(Message response, String pixQueryMessage, PipeParser pipeparser)
			throws HL7Exception, IOException {
		String responseContent = pipeparser.encode(response);
        BufferedReader bufferedReader = new BufferedReader(new StringReader(responseContent));
        StringBuffer stringBuffer = new StringBuffer();
        String line;
        // readLine splits on \r, \n or \r\n, so each \r segment separator of the pipe encoding
        // ends one line.
        while ((line = bufferedReader.readLine()) != null) {
        	if (line.startsWith("QPD")) {
        		stringBuffer.append(getSegment(pixQueryMessage, "QPD"));
        		stringBuffer.append("\r");
        	} else {
        		stringBuffer.append(line);
        		stringBuffer.append("\r");
        	}
        }

        return pipeparser.parse(stringBuffer.toString());
	}

	private String getSegment(String msg, String segmentName) throws IOException {
		// lines() also splits on carriage returns; the match is a prefix test on the raw line
		// text, and only the first matching line is taken.
		return (String) new BufferedReader(new StringReader(msg)).lines().filter(x -> x.startsWith(segmentName)).findFirst().orElseGet(null);
	}
	@Override
	protected String getAction() {
		return "HL7 BRIDGE PIX QUERY";
	}
}
