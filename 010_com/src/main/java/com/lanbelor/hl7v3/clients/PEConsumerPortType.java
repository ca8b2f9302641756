package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The HL7 v3 patient encounter consumer (encounter started, completed, nullified, discharge cancelled), SOAP 1.2.
 */
@WebService(targetNamespace = "urn:hl7-org:v3", name = "PEConsumer_PortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(ObjectFactory.class)
public interface PEConsumerPortType {

	@WebMethod(operationName = "PEConsumer_PRPA_IN402001UV02", action = "urn:hl7-org:v3:PRPA_IN402001UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 inpatientEncounterStarted(@WebParam(name = "PRPA_IN402001UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN402001UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN401001UV02", action = "urn:hl7-org:v3:PRPA_IN401001UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 ambulatoryEncounterStarted(@WebParam(name = "PRPA_IN401001UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN401001UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN403001UV02", action = "urn:hl7-org:v3:PRPA_IN403001UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 emergencyEncounterStarted(@WebParam(name = "PRPA_IN403001UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN403001UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN402003UV02", action = "urn:hl7-org:v3:PRPA_IN402003UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 inpatientEncounterCompleted(@WebParam(name = "PRPA_IN402003UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN402003UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN401003UV02", action = "urn:hl7-org:v3:PRPA_IN401003UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 ambulatoryEncounterCompleted(@WebParam(name = "PRPA_IN401003UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN401003UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN403003UV02", action = "urn:hl7-org:v3:PRPA_IN403003UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 emergencyEncounterCompleted(@WebParam(name = "PRPA_IN403003UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN403003UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN402006UV02", action = "urn:hl7-org:v3:PRPA_IN402006UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 inpatientEncounterEventNullified(@WebParam(name = "PRPA_IN402006UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN402006UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN401006UV02", action = "urn:hl7-org:v3:PRPA_IN401006UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 ambulatoryEncounterNullified(@WebParam(name = "PRPA_IN401006UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN401006UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN403006UV02", action = "urn:hl7-org:v3:PRPA_IN403006UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 emergencyEncounterNullified(@WebParam(name = "PRPA_IN403006UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN403006UV02 body);

	@WebMethod(operationName = "PEConsumer_PRPA_IN402007UV02", action = "urn:hl7-org:v3:PRPA_IN402007UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 inpatientDischargeCanceled(@WebParam(name = "PRPA_IN402007UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN402007UV02 body);
}
