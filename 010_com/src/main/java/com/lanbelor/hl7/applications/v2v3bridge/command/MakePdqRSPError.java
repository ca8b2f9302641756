/*
 * Builds the error response as pipe-encoded text from the query's MSH and the error, then parses
 * that text into a message. Sender and receiver are swapped, MSA-2 echoes the query's MSH-10, ERR
 * carries the error's location and code, and QAK-1 and the trailing QPD copy the query's QPD when
 * the query is a QBP.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The error response (MSA-1 AE, ERR from the error, QAK-2 AE, the query's QPD) to a PDQ query
 * (RSP^K22) that could not be answered.
 */
public class MakePdqRSPError {

	private static final Logger log = Logger.getLogger(MakePdqRSPError.class);

	private Message _in;
	private Throwable _error;
	/**
	 * Written to MSH-9; subclasses pass their own message type.
	 */
	private String _type;

	public MakePdqRSPError(Message in, Throwable error) {
		this(in, error, "RSP^K22^RSP_K21");
	}

	protected MakePdqRSPError(Message in, Throwable error, String type) {
		_in = in;
		_error = error;
		_type = type;
	}

	/**
	 * @return the response, null when even that can't be built from the query
	 */
	public Message execute() {
		try {
			Segment msh = (Segment) _in.get("MSH");
			// Errors that are not an HL7Exception become APPLICATION_INTERNAL_ERROR, carrying
			// their message.
			HL7Exception e = MakeACKError.toHL7Exception(_error);
			String location = "";
			if (e.getLocation() != null && e.getLocation().getSegmentName() != null) {
				// E.g. segment PID, repetition 1, field 3 gives PID^1^3; an HL7LogicException with
				// field repetition 1, component 4 and subcomponent 2 extends that to
				// PID^1^3^1^4^2.
				location = e.getLocation().getSegmentName() + "^" + e.getLocation().getSegmentRepetition() + "^" + e.getLocation().getField();
				if (e instanceof HL7LogicException) {
					HL7LogicException le = (HL7LogicException) e;
					location += "^" + le.getFieldRepetition() + "^" + le.getComponent() + "^" + le.getSubComponent();
				}
			}
			// Input that is not a QBP gets a bare QPD segment, and QAK-1 then stays empty.
			String qpd = _in.getName().startsWith("QBP") ? PipeParser.encode((Segment) _in.get("QPD"), ca.uhn.hl7v2.parser.EncodingCharacters.getInstance(_in)) : "QPD";
			// Receiving application and facility (MSH-5, MSH-6) become the sender and the query's
			// sender the receiver; in QAK, split index 2 is QPD-2, the query tag, since index 0
			// holds the segment name.
			String text = "MSH|^~\\&|" + field(msh, 5) + "|" + field(msh, 6) + "|" + field(msh, 3) + "|" + field(msh, 4) + "|"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "||" + _type + "|"
					+ Hl7V2MsgIDGenerator.instance().createNewMsgID() + "|P|2.5\r"
					+ "MSA|AE|" + Terser.get(msh, 10, 0, 1, 1) + "\r"
					+ "ERR||" + location + "|" + e.getErrorCode() + "^" + escape(_in, e.getMessageWithoutLocation()) + "^HL70357|E\r"
					+ "QAK|" + text(qpd.startsWith("QPD|") ? PipeParser.split(qpd, "|")[2] : null) + "|AE\r"
					+ qpd + "\r";
			return new PipeParser().parse(text);
		} catch (Exception e) {
			log.error("Cannot build the error response", e);
			return null;
		}
	}

	/**
	 * An absent component becomes empty, so an application with only a namespace ID gives APP^^.
	 */
	private static String field(Segment msh, int field) throws HL7Exception {
		return text(Terser.get(msh, field, 0, 1, 1)) + "^" + text(Terser.get(msh, field, 0, 2, 1)) + "^" + text(Terser.get(msh, field, 0, 3, 1));
	}

	private static String escape(Message in, String text) throws HL7Exception {
		return ca.uhn.hl7v2.parser.Escape.escape(text(text), ca.uhn.hl7v2.parser.EncodingCharacters.getInstance(in));
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
