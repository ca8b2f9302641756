/*
 * Subclass of TRCAssertion whose issue overloads build and sign nothing.
 */
package com.lanbelor.saml.issuer.epsos;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;

/**
 * Placeholder for calling the common component TRC issuer.
 * issue(Assertion, ...) only logs the call and returns null.
 */
public class TRCAssertionInterface extends TRCAssertion {
	
	/**
	 * A separate copy is kept because the parent's field is private.
	 */
	private ArchiveLogMessage archiveLog;

	public TRCAssertionInterface(ArchiveLogMessage archiveLogMessage)
			throws GeneralSAMLException {
		super(archiveLogMessage);
		this.archiveLog = archiveLogMessage;
	}

	@Override
	public Assertion issue(Assertion identityAssertionObject, String patientID,
						   String issuerString, int validity, String purpose_of_use,
						   X509Certificate cert, PrivateKey key) throws GeneralSAMLException {
		archiveLog.addFinest("Calling the SAMLTRCIssuer (Common Component)");

		// The inherited Element overload dispatches here too, so it also yields null, and
		// getTrcElement keeps throwing because nothing is ever signed.
		return null;
	}

}
