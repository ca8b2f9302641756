package com.melvitro.hl7.command;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * The identifier type (CX-5) of a device's main patient identifier: that of the first participant
 * ID domain type of its PIX settings, PI (patient internal identifier) by default.
 */
public class GetMainIdentifierType {

	private HL7Device _device;
	private ArchiveLogMessage _logMessage;

	public GetMainIdentifierType(HL7Device device, ArchiveLogMessage logMessage) {
		_device = device;
		_logMessage = logMessage;
	}

	public String execute() {
		String type = "PATIENT_INTERNAL_IDENTIFIER";
		if (_device != null && _device.getPixExtension() != null && _device.getPixExtension().getPixParticipantIDDomainType().length > 0) {
			type = _device.getPixExtension().getPixParticipantIDDomainType()[0];
		}
		String idType = "PATIENT_INTERNAL_IDENTIFIER".equals(type) ? "PI" : "PATIENT_EXTERNAL_IDENTIFIER".equals(type) ? "PT"
				: "MEDICAL_RECORD_NUMBER".equals(type) ? "MR" : "NATIONAL_PERSON_IDENTIFIER".equals(type) ? "NI" : type;
		if (_logMessage != null) {
			_logMessage.addFine("Main identifier type: " + idType);
		}
		return idType;
	}
}
