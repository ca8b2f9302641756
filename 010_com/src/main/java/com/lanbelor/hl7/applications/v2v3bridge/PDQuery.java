/*
 * Answers a V2 patient demographics query by mapping it to a V3 find-candidates query, or to a V3
 * continuation query when DSC-1 carries a pointer, sending it through PdqV3Consumer and mapping
 * the V3 answer back to V2. After mapping, execute fills PID-3 identifier type codes from the
 * configured domain table. It adds a DSC segment when RCP-2 was given and QAK-6 reports remaining
 * hits. It then swaps the response's QPD for the QPD of the incoming query through
 * getPDQResponseMessage. A Throwable anywhere in the try block yields an error RSP built from the
 * incoming message instead of an exception.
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
import com.lanbelor.hl7.applications.v2v3bridge.command.MakePdqRSPError;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pdq.QueryContinuationMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryResponseMapper;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AttentionLine;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.lanbelor.hl7v3.ws.common.SC;
import com.lanbelor.hl7v3.ws.common.ST;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

public class PDQuery extends BridgeApplication {

    /**
     * Maps a domain's universal ID, read from PID-3.4.2 of a returned identifier, to the
     * identifier type code written into PID-3.5. When it is null or empty, the completion step in
     * execute is skipped.
     */
    private Hashtable<String, String> domainIdTypes;

    public PDQuery(DeviceConfiguration deviceConfiguration) {
        super(deviceConfiguration);
        //prepare DomainIdTypeList for use in post processing, per DomainID in message, if we have it.

        domainIdTypes = getDomainIdTypeList(deviceConfiguration);
    }

    /**
     * Maps the incoming query (or continuation query) to V3,
     * sends it through the web service, maps the answer
     * back to V2 and returns it.
     * In case of ANY error an error RSP is returned.
     *
     * @param in the incoming V2 query
     * @param updatableFields fields to update during mapping
     * @param log_message the log message
     * @return the V2 response
     * @throws ApplicationException
     */
    @Override
    public ca.uhn.hl7v2.model.Message execute(ca.uhn.hl7v2.model.Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
        // One parser serves three jobs: encoding the incoming query, encoding the mapped response,
        // and re-parsing the response after its QPD is replaced.
        PipeParser pipeparser = new PipeParser();

        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("QUERY from " + sending_facility);

        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage start");
        Message v2response = null;
        try {
            // Runs before the query is encoded, so whatever it changes in QPD-8 is also in
            // incomingV2Message, whose QPD is later copied into the response.
            completeDomains(in, "QPD", 8, false, log_message);

            String incomingV2Message = pipeparser.encode(in);

            PdqV3Consumer consumer = new PdqV3Consumer();
            // Connection settings come from the base class; the endpoint logged next is the one
            // configured here.
            setConsumerConnection(consumer, log_message);

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());
            //check if specification is continuation query or not!
            Segment inboundRCP = (Segment) in.get("RCP");
            // RCP is read now but used only after mapping, to decide whether a DSC segment is
            // added to the response.
            Segment inboundDSC = (Segment) in.get("DSC");
            PRPAIN201306UV02 v3response;
            long startTime = System.currentTimeMillis();
            // A value in DSC-1 (first repetition, first component) selects the continuation path.
            // A missing DSC or an empty DSC-1 falls through to a new find-candidates query.
            if (inboundDSC != null && (Terser.get(inboundDSC, 1, 0, 1, 1) != null)) {
                String continuationPointer = Terser.get(inboundDSC, 1, 0, 1, 1);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Continuation Query selected");

                // A whitespace-only pointer counts as empty; the exception thrown here is caught
                // below and turned into an error RSP.
                if (continuationPointer == null || continuationPointer.trim().length() == 0) {
                    throw new Exception("Empty Continuation Pointer");
                }
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Continuation Pointer:" + continuationPointer);
                QUQIIN000003UV01Type v3message = map_v2v3(in, updatableFields, QueryContinuationMapper.class);
                // The pointer taken from DSC-1 is attached to the mapped continuation query as an
                // attention line value.
                setContinuationPointer(continuationPointer, v3message);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                // startTime is reset before each stage, so each logged duration covers only that
                // stage: mapping, the web service call, then mapping back.
                startTime = System.currentTimeMillis();
                v3response = consumer.activateQueryContinueSend(v3message);
            } else {
                PRPAIN201305UV02 v3message = map_v2v3(in, updatableFields, FindCandidatesQueryMapper.class);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.findCandidatesQuerySend(v3message);
            }
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");

            startTime = System.currentTimeMillis();
            // Both query kinds answer with PRPAIN201306UV02, so one response mapper covers both
            // paths.
            v2response = map_v3v2(v3response, FindCandidatesQueryResponseMapper.class);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: adapting V2 response");

            // Completing ID types from configuration
            if (domainIdTypes != null && domainIdTypes.keySet().size() > 0) {
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Completing ID Types from Configuration");
                startTime = System.currentTimeMillis();
                // Each QUERY_RESPONSE group holds one PID; the loop visits every group and every
                // PID-3 repetition in it.
                Structure[] inboundPIDs = v2response.getAll("QUERY_RESPONSE");

                for (int k = 0; k < inboundPIDs.length; k++) {//PID might repeat!

                    Segment pid = (Segment) ((Group) inboundPIDs[k]).get("PID");

                    int IdsNumber = pid.getField(3).length; // get repetition number
                    for (int m = 0; m < IdsNumber; m++) {//Do per ID

                        // Component 4, subcomponent 2 of the identifier is its assigning
                        // authority's universal ID, used as the lookup key. Example: with a table
                        // entry X -> MR, a PID-3 repetition whose PID-3.4.2 is X gets PID-3.5 set
                        // to MR. Repetitions with an unknown or empty key are left as mapped.
                        String domainRoot = Terser.get(pid, 3, m, 4, 2);
                        if (domainRoot != null && domainIdTypes.get(domainRoot) != null) {
                            // Set data
                            Terser.set(pid, 3, m, 5, 1, domainIdTypes.get(domainRoot));
                        }
                    }
                }
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Completing ID Types from Configuration Completed in " + (System.currentTimeMillis() - startTime) + "ms");
            }
            //More than the amount returned in a given message (Continuation Query).
            Terser terserOUT = new Terser(v2response);
            Segment outboundQAK = (Segment) v2response.get("QAK");
            // Continuation data is added only when the query set a limit in RCP-2 and QAK-6 of the
            // response is a positive number. For example, RCP-2 of 10 with QAK-6 of 5 gives a DSC
            // segment, while QAK-6 of 0 or empty gives none. A non-numeric QAK-6 raises
            // NumberFormatException, which is answered below with an error RSP.
            if (inboundRCP != null && (Terser.get(inboundRCP, 2, 0, 1, 1) != null)) {
                if (Terser.get(outboundQAK, 6, 0, 1, 1) != null && Integer.parseInt(Terser.get(outboundQAK, 6, 0, 1, 1)) > 0) {
                    //Then set DSC Segment and Continuation Pointer
                    terserOUT.set("/DSC-1", FindCandidatesResponseExtractor.extractContinuationPointer(v3response));
                    terserOUT.set("/DSC-2", "I");
                }
            }

            // Runs after all edits above, because it encodes the response as it stands and returns
            // a newly parsed message.
            v2response = getPDQResponseMessage(v2response, incomingV2Message, pipeparser);
            return v2response;
        } catch (Throwable e) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PDQuery.processMessage", e);
            return new MakePdqRSPError(in, e).execute();
        }
    }

    /**
     * Writes the pointer into the attention line whose keyword has the code CONTINUATION_POINTER
     * and the code system below. If several match, the last one wins, since the loop does not stop
     * at the first. If none match, a new line with that keyword and the value SEQ_SYNCH is
     * appended. Either way, the line's value is then replaced by the pointer.
     */
    private void
    setContinuationPointer(String continuationPointer, QUQIIN000003UV01Type body) {
        MCCIMT000300UV01AttentionLine responseAttentionLine = null;
        for (int i = 0; i < body.getAttentionLine().size(); i++) {
            if ((body.getAttentionLine().get(i)).getKeyWordText() != null && "1.3.6.1.4.1.21998.2.1.10.14"
                    .equals((body.getAttentionLine().get(i)).getKeyWordText().getCodeSystem())
                    && "CONTINUATION_POINTER"
                    .equals((body.getAttentionLine().get(i)).getKeyWordText().getCode())) {
                responseAttentionLine = body.getAttentionLine().get(i);
            }
        }
        if (responseAttentionLine == null) {
            responseAttentionLine = new MCCIMT000300UV01AttentionLine();
            SC sc = new SC();
            sc.setCode("CONTINUATION_POINTER");
            sc.setCodeSystem("1.3.6.1.4.1.21998.2.1.10.14");
            sc.setValue("SEQ_SYNCH");
            responseAttentionLine.setKeyWordText(sc);
            body.getAttentionLine().add(responseAttentionLine);
        }
        ST value = new ST();
        value.setValue(continuationPointer);

        responseAttentionLine.setValue(value);
    }

    /**
     * Encodes the response, reads it line by line at carriage returns, and rebuilds it with each
     * line starting with QPD replaced by the first QPD line of the incoming query; the result is
     * then parsed. Other lines pass through unchanged, each ended with a carriage return as the
     * segment separator.
     */
    private Message getPDQResponseMessage(Message response, String pdqQueryMessage, PipeParser pipeparser) throws HL7Exception, IOException {
        String responseContent = pipeparser.encode(response);
        BufferedReader bufferedReader = new BufferedReader(new StringReader(responseContent));
        StringBuffer stringBuffer = new StringBuffer();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("QPD")) {
                stringBuffer.append(getSegment(pdqQueryMessage, "QPD"));
                stringBuffer.append("\r");
            } else {
                stringBuffer.append(line);
                stringBuffer.append("\r");
            }
        }
        return pipeparser.parse(stringBuffer.toString());
    }

    /**
     * Returns the first line of msg that starts with segmentName. BufferedReader.lines splits at
     * carriage returns as well as line feeds, which matches how the encoded message separates
     * segments.
     */
    private String getSegment(String msg, String segmentName) throws IOException {
        return new BufferedReader(new StringReader(msg)).lines().filter(x -> x.startsWith(segmentName)).findFirst().orElseGet(null);
    }


    /**
     * Action label for this application, supplied to the base class.
     */
    @Override
    protected String getAction() {
        return "HL7 BRIDGE PDQ QUERY";
    }

}
