package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * This class builds a SAML Response using a large variety of options.
 *
 */
public class SAMLResponseBuilder {
	/**
	 * Builders come from the global OpenSAML configuration, so DefaultBootstrap.bootstrap() must
	 * have run before this object is used.
	 */
	private XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

	/**
	 * This method builds a Response.  A response can have an arbitrary number of assertions.
	 * @param assertions the assertions to add, may be null
	 * @param issuerString This should be a issuer name; must not be null
	 * @param statusCodeString the status code value; must not be null
	 * @throws GeneralSAMLException
	 */
	public Response buildUnsignedResponse(Assertion[] assertions, String destination, String inResponseTo, String issuerString, String statusCodeString, String statusMessage, ArchiveLogMessage l) throws GeneralSAMLException {
		// Both required values are checked before any object is built, so a null issuer or status
		// code produces no partial response.
		if (issuerString==null) {
			throw new GeneralSAMLException("No issuer string was passed");
		}
		if (statusCodeString==null) {
			throw new GeneralSAMLException("No statuscode provided");
		}
		
		// This issuer is only used to create the Issuer element.
		XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(l);
		ResponseBuilder responseBuilder =(ResponseBuilder) bf.getBuilder(Response.DEFAULT_ELEMENT_NAME);
		Response response = responseBuilder.buildObject();

		response.setVersion(SAMLVersion.VERSION_20);
		if (destination!=null) {
			response.setDestination(destination);
		}
		// The underscore keeps the ID from starting with a digit, which an xs:ID forbids.
		response.setID("_"+UUID.randomUUID().toString());

		if (inResponseTo!=null) {
			response.setInResponseTo(inResponseTo);
		}
		response.setIssueInstant(new DateTime());

		response.setIssuer(xuaIssuer.createIssuer(issuerString, null));
		StatusBuilder statusBuilder = (StatusBuilder) bf.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status status = statusBuilder.buildObject();
		StatusCodeBuilder scb = (StatusCodeBuilder) bf.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode sc = scb.buildObject();
		sc.setValue(statusCodeString);
		// The status message is optional; without one, the Status carries only the code.
		if (statusMessage!=null) {
			StatusMessageBuilder smb = (StatusMessageBuilder) bf.getBuilder(StatusMessage.DEFAULT_ELEMENT_NAME);
			StatusMessage sm = smb.buildObject();
			sm.setMessage(statusMessage);
			status.setStatusMessage(sm);
		}
		status.setStatusCode(sc);
		response.setStatus(status);
		// Null assertions yield a status-only response. Otherwise the array order is kept, and the
		// response is returned unsigned.
		if (assertions!=null) {
			for(int i = 0; i < assertions.length;i++) {
				response.getAssertions().add(assertions[i]);
			}
		}
		return response;
	}
	

}
