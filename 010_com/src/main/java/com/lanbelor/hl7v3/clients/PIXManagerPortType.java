package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.ws.common.*;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The HL7 v3 PIX manager (ITI-44 patient identity feed, ITI-45 PIX query), SOAP 1.2.
 */
@WebService(targetNamespace = "urn:ihe:iti:pixv3:2007", name = "PIXManager_PortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(ObjectFactory.class)
public interface PIXManagerPortType {

	@WebMethod(operationName = "PIXManager_PRPA_IN201301UV02", action = "urn:hl7-org:v3:PRPA_IN201301UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 recordAdded(@WebParam(name = "PRPA_IN201301UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201301UV02 body);

	@WebMethod(operationName = "PIXManager_PRPA_IN201302UV02", action = "urn:hl7-org:v3:PRPA_IN201302UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 recordRevised(@WebParam(name = "PRPA_IN201302UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201302UV02 body);

	@WebMethod(operationName = "PIXManager_PRPA_IN201303UV02", action = "urn:hl7-org:v3:PRPA_IN201303UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 recordNullified(@WebParam(name = "PRPA_IN201303UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201303UV02 body);

	@WebMethod(operationName = "PIXManager_PRPA_IN201304UV02", action = "urn:hl7-org:v3:PRPA_IN201304UV02")
	@WebResult(name = "MCCI_IN000002UV01", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	MCCIIN000002UV01 duplicatesResolved(@WebParam(name = "PRPA_IN201304UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201304UV02 body);

	@WebMethod(operationName = "PIXManager_PRPA_IN201309UV02", action = "urn:hl7-org:v3:PRPA_IN201309UV02")
	@WebResult(name = "PRPA_IN201310UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body")
	PRPAIN201310UV02 getIdentifiersQuery(@WebParam(name = "PRPA_IN201309UV02", targetNamespace = "urn:hl7-org:v3", partName = "Body") PRPAIN201309UV02 body);
}
