/*
 * Reads every repetition of PID-3 from the first PID segment into PatientID objects. It rejects
 * the message unless at least one of them is valid. The array is then reordered by the main
 * identifier type that GetMainIdentifierType reads from the device configuration. The result is
 * logged at fine level when a log message was supplied.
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
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.util.PatientID;

/**
 * This command class implements the atomic request to retrieve the patient Ids from a PAM PID segment from the HL7 Message.
 */
public class GetPIDPatientIDs implements HL7CommandInterface{
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	
	
	public GetPIDPatientIDs(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage){
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		
	}
	/**
	 * @return The patient IDs of the PID segment, reorganized by the main identifier type
	 */
	@Override
	public PatientID[] execute() throws ApplicationException{
		try {
			SegmentFinder finder = new SegmentFinder(_message);
			
			Segment pid = finder.findSegment("PID", 0);
			
			// Each repetition i of PID-3 becomes one PatientID. Component 1 is the ID, and
			// subcomponents 1 to 3 of component 4 are the assigning authority parts. Component 5
			// is the ID type.
			int nr_ids = pid.getField(3).length;
			PatientID[] patientIds = new PatientID[nr_ids];
			for (int i = 0; i < nr_ids; i++){
				patientIds[i] = new PatientID();
				patientIds[i].setId(Terser.get(pid, 3, i, 1, 1));
				patientIds[i].setDomainNamespaceId(Terser.get(pid, 3, i, 4, 1));
				patientIds[i].setDomainUniversalId(Terser.get(pid, 3, i, 4, 2));
				patientIds[i].setDomainUniversalIdType(Terser.get(pid, 3, i, 4, 3));
				patientIds[i].setIdType(Terser.get(pid, 3, i, 5, 1));
			}			
			
			// The loop stops at the first valid ID. One valid entry among, for example, three is
			// enough to continue.
			boolean at_least_one_valid = false;
			for (int i = 0; i < patientIds.length; i++){
				if (patientIds[i].isValid()){
					at_least_one_valid = true;
					break;
				}
			}
			if (! at_least_one_valid){
				throw new ApplicationException("no valid Patient ID found");
			}
			
			// reorganize identifiers
			String mainIdType = new GetMainIdentifierType(_deviceConfig, _logMessage).execute();
			// The reorganized array replaces the parsed one, so the log below and the caller see
			// the new order.
			patientIds = CommonUtils.reorganizeIdentifiers(patientIds, mainIdType);

			if (_logMessage != null){
				_logMessage.addFine("PID Patient Identifiers:");
				for (int i = 0; i < patientIds.length; i++){
					_logMessage.addFine(patientIds[i].toHL7String());
				}
			}
			
			
			return patientIds;
			
		} catch (HL7Exception e) {
			// The HL7Exception is wrapped, and its stack trace is copied so the reported trace
			// points at where the parsing failed.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}
	
	

}
