/*
 * Writes the given PatientID array back into PID-3 of the first PID segment, one repetition per
 * array entry. It writes the same components GetPIDPatientIDs reads, so the two commands can be
 * paired.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.PatientID;

/**
 * This command class implements the atomic request to write the new or reorganized
 * PatientIDs within the PID segment of an PAM message.
 */
public class SetPatientIDsOrDomains implements HL7CommandInterface{
	
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private PatientID[] _ids = null;
	
	public SetPatientIDsOrDomains(Message message, PatientID[] ids, HL7Device deviceConfig, ArchiveLogMessage logMessage){
		_message = message;
		_deviceConfig = deviceConfig;		
		_logMessage = logMessage;	
		_ids = ids;
	}
	@Override
	public Boolean execute() throws ApplicationException{
		try {
			SegmentFinder finder = new SegmentFinder(_message);
			
			Segment pid = finder.findSegment("PID", 0);
			
			// Entry i overwrites repetition i. Only repetitions 0 to _ids.length-1 are written;
			// any others already in the field are not touched by this loop.
			for (int i=0; i<_ids.length; i++){				
				
				Terser.set(pid, 3, i, 1, 1, _ids[i].getId());
				Terser.set(pid, 3, i, 4, 1, _ids[i].getDomainNamespaceId());
				Terser.set(pid, 3, i, 4, 2, _ids[i].getDomainUniversalId());
				Terser.set(pid, 3, i, 4, 3, _ids[i].getDomainUniversalIdType());
				Terser.set(pid, 3, i, 5, 1, _ids[i].getIdType());								
			}
			
			// TRUE is the only value returned. Failures surface as ApplicationException instead.
			return Boolean.TRUE;
			
		} catch (HL7Exception e) {
			// The stack trace is copied from the HL7Exception so the wrapper reports where the
			// write failed.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		
	}

}
