package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The HL7 v3 PDQ supplier (ITI-47 with continuation and cancel), SOAP 1.2.
 */
@WebService(targetNamespace = "urn:ihe:iti:pdqv3:2007", name = "PDQSupplier_PortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(ObjectFactory.class)
public interface PDQSupplierPortType {

	@WebMethod(operationName = "PDQSupplier_PRPA_IN201305UV02", action = "urn:hl7-org:v3:PRPA_IN201305UV02")
	@WebResult(name = "PRPA_IN201306UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	PRPAIN201306UV02 findCandidatesQuery(@WebParam(name = "PRPA_IN201305UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201305UV02 body);

	@WebMethod(operationName = "PDQSupplier_QUQI_IN000003UV01", action = "urn:hl7-org:v3:QUQI_IN000003UV01")
	@WebResult(name = "PRPA_IN201306UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	PRPAIN201306UV02 activateQueryContinue(@WebParam(name = "QUQI_IN000003UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body") QUQIIN000003UV01Type body);

	@WebMethod(operationName = "PDQSupplier_QUQI_IN000003UV01_Cancel", action = "urn:hl7-org:v3:QUQI_IN000003UV01_Cancel")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 activateQueryCancel(@WebParam(name = "QUQI_IN000003UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body") QUQIIN000003UV01Type body);
}
