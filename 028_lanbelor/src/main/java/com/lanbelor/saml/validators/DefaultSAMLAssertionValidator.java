package com.lanbelor.saml.validators;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Validates a SAML2 token
 */
public class DefaultSAMLAssertionValidator {
	private ArchiveLogMessage logger;
	/**
	 * Clock-skew tolerance in seconds used by checkDates. It is never assigned here, so every date
	 * is compared against the current instant exactly.
	 */
	private int conditions_seconds_range = 0;
	
	/**
	 * Default constructor
	 * @param log The logger
	 * @throws GeneralSAMLException if there's no logger passed
	 */
	public DefaultSAMLAssertionValidator(ArchiveLogMessage log) throws GeneralSAMLException {
		if (log == null) {
			throw new GeneralSAMLException("No logger passed");
		}
		this.logger = log;
	}

	/**
	 * Checks the audience
	 * @param assertion The asertion
	 * @param audience The audience
	 * @throws SamlValidationException If audience restriction doesn't match
	 */
	public void checkAudienceRestrictionIsIn(Assertion assertion, String audience) throws SamlValidationException {
		if (assertion == null || audience == null) {
			throw new SamlValidationException("Parameter Mismatch");
		}

		Conditions conds = assertion.getConditions();
		if (conds == null) {
			throw new SamlValidationException("No conditions received");
		}
		List<AudienceRestriction> audienceRestrictions = conds.getAudienceRestrictions();
		int size = audienceRestrictions.size();
		// An assertion with Conditions but no AudienceRestriction is rejected rather than accepted
		// as unrestricted.
		if (size == 0) {
			throw new SamlValidationException("No audience restriction found");
		}

		checkAudienceIn(audienceRestrictions, audience);
	}

	/**
	 * Checks the audience
	 * @param audienceRestrictions The audience restrictions
	 * @param audience The audience
	 * @throws SamlValidationException If audience restriction doesn't match
	 */
	public void checkAudienceIn(List<AudienceRestriction> audienceRestrictions, String audience) throws SamlValidationException {
		if (audienceRestrictions == null || audience == null) {
			throw new SamlValidationException("Parameter Mismatch");
		}

		int size = audienceRestrictions.size();

		// Every restriction must contain the audience; the first one that lacks it throws.
		for (int i = 0; i < size; i++) {
			AudienceRestriction ar = audienceRestrictions.get(i);
			List<Audience> audiences = ar.getAudiences();
			checkAudienceIn2(audiences, audience);
		}
	}

	/**
	 * Checks the audience
	 * @param audiences The audiences
	 * @param audience The audience id being requested
	 * @throws SamlValidationException If audience restriction doesn't match
	 */
	public void checkAudienceIn2(List<Audience> audiences, String audience) throws SamlValidationException {
		if (audiences == null || audience == null) {
			throw new SamlValidationException("Parameter Mismatch");
		}

		boolean found = false;
		int size = audiences.size();
		// The scan goes on after a match so every configured URI is logged; one matching URI is
		// enough.
		for (int i = 0; i < size; i++) {
			Audience a = audiences.get(i);
			if (logger.shouldLogFinest()) {
				logger.addFinest("Audience to be found is: " + audience + " while the configured list is " +  a.getAudienceURI());
			}
			if (a.getAudienceURI().equals(audience)) {
				found = true;
			}
		}

		if (!found) {
			throw new SamlValidationException("Audience restriction: " + audience + " can't be found");
		}
	}

	/**
	 * Validates an XML element against the schemas
	 * @param element The XML<br>
	 * After that, we'll have an opensaml Assertion
	 * @param certs
	 * @throws GeneralSAMLException If there's an internal error
	 * @throws SamlValidationException If there's a validation error
	 */
	public void validate(Element element, X509Certificate[] certs) throws GeneralSAMLException, SamlValidationException {
		// The DOM is schema-checked before it is unmarshalled; any failure, checked or not,
		// becomes a SamlValidationException.
		try {
			SAML2Utils.validate(element);
		} catch (Exception e) {
			throw new SamlValidationException(e);
		}
		validate((Assertion)SAML2Utils.fromElement(element), certs);
	}

	/**
	 * Validates an assertion against the schemas
	 * @param assertion The assertion
	 * @param certs
	 * @throws SamlValidationException On validation error
	 */
	public void validate(Assertion assertion, X509Certificate[] certs) throws SamlValidationException {
		// This flag skips only the spec and schema checks. Dates, signature and issuer are still
		// enforced below.
		if (ServerXUAConfiguration.getInstance().allowBadAssertions()) {
			logger.addFinest("We allow non-compliant assertions, thus the validation is not performed");
		} else {
			try {
				SAML2Utils.validateSpec(assertion);
				SAML2Utils.validateSchema(assertion);
			} catch (ValidationException e) {
				throw new SamlValidationException(e);
			}
			if (logger.shouldLogFinest()) {
				logger.addFinest("The assertion schemas are ok");
			}
		}
		// Dates, then signature, then issuer; the first failing check throws and the later ones
		// are not run.
		checkDates(assertion);
		if (logger.shouldLogFinest()) {
			logger.addFinest("The assertion dates are ok");
		}
		
		checkSignature(assertion, certs);
		checkIssuer(assertion);
		logger.addInfo("The assertion [" + assertion.getID() + "] is valid");
	}

	/**
	 * Checks whether the issuer given is trusted
	 * @param assertion The assertion being validated
	 * @throws SamlValidationException if the issuer isn't trusted
	 */
	public void checkIssuer(Assertion assertion) throws SamlValidationException {
		// The issuer must equal a configured entry exactly; an empty trusted list rejects every
		// assertion.
		String issuer = assertion.getIssuer().getValue();		
		String[] trustedIssuers = ServerXUAConfiguration.getInstance().getTrusted_sts();
		boolean found = false;
		for (int i = 0; i < trustedIssuers.length; i++) {
			if (trustedIssuers[i].equals(issuer)) {
				found = true;
			}
		}

		if (!found) {
			throw new SamlValidationException("The issuer: " + issuer + " is not found in the trusted list");
		}
	}

	/**
	 * Checks the signature in the assertion
	 * @param assertion The opensaml assertion
	 * @param certs
	 * @throws SamlValidationException If xmlsec validation fails
	 */
	public void checkSignature(Assertion assertion, X509Certificate[] certs) throws SamlValidationException {
		DefaultSignatureValidator validator = new DefaultSignatureValidator(logger);
		try {
			validator.validate(assertion.getSignature(), certs);
		} catch (ValidationException e) {
			throw new SamlValidationException(e);
		}
	}

	/**
	 * Checks the dates present in the assertion
	 * @param assertion The opensaml assertion
	 * @throws SamlValidationException If there's a problem with the dates
	 */
	public void checkDates(Assertion assertion) throws SamlValidationException {
		// All comparisons below use this single UTC instant.
		DateTime dtNow = (new DateTime()).toDateTime(DateTimeZone.forID("UTC"));
		if (assertion.getIssueInstant().isAfter(dtNow.plus(conditions_seconds_range))) {
			throw new SamlValidationException("The assertion has been issued in the future. Now is: " + dtNow);
		}
		Conditions conds = assertion.getConditions();
		if (conds == null) {
			throw new SamlValidationException("No conditions given in the SAML assertion");
		}

		DateTime notBefore = conds.getNotBefore();
		DateTime notOnOrAfter = conds.getNotOnOrAfter();
		if (notBefore == null || notOnOrAfter == null) {
			throw new SamlValidationException("Invalid assertion format: missing NotBefore or NotOnOrAfter");
		}

		// NotBefore must be at or before now minus the tolerance.
		if (notBefore.isAfter(dtNow.minusSeconds(conditions_seconds_range))) {
			throw new SamlValidationException("Assertion not yet valid. Now is: " + dtNow);
		}

		// NotOnOrAfter equal to now passes; only a value strictly earlier than now plus the
		// tolerance is rejected.
		if (notOnOrAfter.isBefore(dtNow.plusSeconds(conditions_seconds_range))) {
			throw new SamlValidationException("Assertion is expired. Now is: " + dtNow);
		}

		List<AuthnStatement> authnStmts = assertion.getAuthnStatements();
		if (authnStmts == null || authnStmts.size() == 0) {
			throw new SamlValidationException("No authentication statement found");
		}

		// Only the first AuthnStatement is checked; any others are ignored.
		AuthnStatement authnStmt = authnStmts.get(0);
		if (authnStmt == null) {
			throw new SamlValidationException("Invalid authentication statement");
		}

		DateTime sessionValidity = authnStmt.getSessionNotOnOrAfter();
		DateTime authnInstant = authnStmt.getAuthnInstant();
		if (authnInstant == null) {
			throw new SamlValidationException("No authentication instant passed");
		}
		// SessionNotOnOrAfter is optional and is checked only when present.
		if (sessionValidity != null) {
			if (sessionValidity.isBefore(dtNow.plusSeconds(conditions_seconds_range))) {
				throw new SamlValidationException("The session is expired. Now is: " + dtNow);
			}
		}
		// An AuthnInstant later than now is rejected, just like a future IssueInstant.
		if (authnInstant.isAfter(dtNow.minus(conditions_seconds_range))) {
			throw new SamlValidationException("The user is authenticated in the future. Now is: " + dtNow);
		} 
	}
}
