/*
 * Produces a printable sending facility from the first MSH segment, for use in log text; any
 * failure yields the literal "Unknown" instead of an exception.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.archive.log.ArchiveLogMessage;

public  class GetMSHSendingFacilityForPrinting
{
	private ca.uhn.hl7v2.model.Message _message = null;
	private ArchiveLogMessage _logMessage = null;
	
	public GetMSHSendingFacilityForPrinting(Message message, ArchiveLogMessage logMessage){
		_message=message;
		_logMessage=logMessage;
	}
	
	public String execute()
	{
		try {
			SegmentFinder finder = new SegmentFinder(_message);
			Segment msh = finder.findSegment("MSH", 0);
			EncodingCharacters default_encoding_chars = new EncodingCharacters('|', null);
			
			// Takes the first repetition of MSH-4 and encodes it with '|' as field separator; an
			// empty field has no repetition, so [0] throws and the catch returns "Unknown".
			return PipeParser.encode(msh.getField(4)[0], default_encoding_chars);
		}
		catch (Throwable e) {
			if (_logMessage != null) {
				_logMessage.addWarn("Sending Facility (MSH-3) Unknown", e);
			}
			return "Unknown";
		}
	}
}
