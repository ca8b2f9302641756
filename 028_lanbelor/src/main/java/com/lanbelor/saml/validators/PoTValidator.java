package com.lanbelor.saml.validators;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AssertionIDRef;

/**
 * Validates an epSOS purpose of transaction assertion together with the identity assertion it
 * refers to.
 */
public class PoTValidator {

	private final ArchiveLogMessage logger;

	public PoTValidator(ArchiveLogMessage log) {
		this.logger = log;
	}

	/**
	 * Both assertions must be valid and trusted, the purpose of transaction assertion must refer
	 * to the identity assertion in its Advice and must name a purpose of transaction.
	 */
	public void validate(Assertion identity, Assertion pot, X509Certificate[] idaTrusted, X509Certificate[] potTrusted)
			throws GeneralSAMLException, SamlValidationException {
		DefaultSAMLAssertionValidator validator = new DefaultSAMLAssertionValidator(logger);
		validator.validate(identity, idaTrusted);
		validator.validate(pot, potTrusted);
		boolean referred = false;
		if (pot.getAdvice() != null) {
			for (AssertionIDRef ref : pot.getAdvice().getAssertionIDReferences()) {
				referred |= identity.getID().equals(ref.getAssertionID());
			}
		}
		if (!referred) {
			throw new SamlValidationException("The purpose of transaction does not refer to the identity assertion " + identity.getID());
		}
		SAML2Utils.getPurposeOfTransaction(pot);
	}
}
