/*
 * Wraps the licensing library's per-product LicenseManager. The constructor gets the manager for a
 * product and sets its delay to one second. It then writes the license details and hardware key to
 * the transaction and stdout, and runs one startup check with a null profile. Handlers then call
 * the public checkLicensed with a profile. Every recognised ValidationStatus returns that status's
 * own activated flag; four of them also print errors, and any other status throws a LICENSE
 * exception.
 */
package com.lanbelor.ehr.base.license;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.shared.exception.EhrApplicationException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.license.LicenseInformation;
import com.lanbelor.license.LicenseManager;
import com.lanbelor.license.ValidationStatus;
import com.lanbelor.license.ihe.Product;
import com.lanbelor.license.ihe.Profile;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

public class EhrBaseLicenseManager {

	/**
	 * Per-product manager from LicenseManager.getInstance; every check and every hardware-key
	 * string goes through it.
	 */
	private LicenseManager	lm		= null;
	private Product product = null;
	
	/**
	 * Passed to LicenseManager.setDelayInMillis, so 1000 ms.
	 */
	private static final long DELAY = 1000;

	
	/**
	 * 
	 * 
	 * @param product
	 * @param transaction
	 * @throws EhrApplicationException 
	 */
	public EhrBaseLicenseManager(Product product, Transaction transaction) throws EhrApplicationException {

		this.product = product;
		
		// init. instance static attribute singleton
		lm = LicenseManager.getInstance(product);
		lm.setDelayInMillis(DELAY);
		
		LicenseInformation licenseInformation = lm.getLicenseInformation();
		String licenseText;
		// Without license information the text still names the product and the hardware key, so a
		// missing license shows up in the transaction and on stdout.
		if (licenseInformation != null) {
			licenseText = licenseInformation.toString() 
					+ "\nCurrent Hardware Key: " + lm.getHardwareKey();
		} else {
			licenseText = "no license found for product '" + product 
					+ "' Hardware Key: '" + lm.getHardwareKey() + "'";
		}
		
		transaction.addInfo(
				"EhrBaseLicenseManager.EhrBaseLicenseManager: \n" + 
				licenseText
		);
		_logInfo(
				"\nEhrBaseLicenseManager: " + licenseText + "\n"
		);
		
		// check valid license available
		checkLicensed(null, true, "Application Init");
		
	}
	
	
	/**
	 * 
	 * 
	 * @param p
	 * @param handlerName
	 * @return
	 * @throws EhrApplicationException
	 */
	public boolean checkLicensed(Profile p, String handlerName) throws EhrApplicationException {
		// Public checks never write the archive log entry; only the constructor's startup call
		// passes true.
		return checkLicensed(p, false, handlerName);
	}
	
	
	/**
	 * 
	 * 
	 * @param p
	 * @param logExpirationOnce
	 * @param handlerName
	 * @return
	 * @throws EhrApplicationException
	 */
	private boolean checkLicensed(Profile p, boolean logExpirationOnce, String handlerName) throws EhrApplicationException {
		ValidationStatus vs = lm.isLicensed(p);
		switch (vs) {

			// EXPIRING returns the flag silently, with nothing logged.
			case EXPIRING: // Zeit oder Anmeldungen laufen zu Ende
				return vs.isActivated();
				
			case TIME_RAN_OUT: // Zeit oder Anmeldungen sind abgelaufen
				ArchiveLogMessage log;
				// logExpirationOnce is true only for the constructor's call, so the archive
				// warning is written once per manager, while the stderr lines repeat on every
				// check.
				if (logExpirationOnce) {
					log = new ArchiveLogMessage(Action.EHR_LICENSE, "License validation", EhrApplication.getApplicationName());
					log.addWarn("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
					log.addWarn("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!");
					log.log();
				}
				_logError("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
				_logError("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!\n\n");
				return vs.isActivated();
				
			// TIME_RUNNING_OUT, NO_VALID_TIME and NO_VALID_PROFILE_PARAMETER log exactly as
			// TIME_RAN_OUT does, including the same warning text.
			case TIME_RUNNING_OUT:
				if (logExpirationOnce) {
					log = new ArchiveLogMessage(Action.EHR_LICENSE, "License validation", EhrApplication.getApplicationName());
					log.addWarn("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
					log.addWarn("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!");
					log.log();
				}
				_logError("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
				_logError("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!\n\n");
				return vs.isActivated();
				
			case NO_VALID_TIME:
				if (logExpirationOnce) {
					log = new ArchiveLogMessage(Action.EHR_LICENSE, "License validation", EhrApplication.getApplicationName());
					log.addWarn("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
					log.addWarn("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!");
					log.log();
				}
				_logError("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
				_logError("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!\n\n");
				return vs.isActivated();

			case NO_VALID_PROFILE_PARAMETER:
				if (logExpirationOnce) {
					log = new ArchiveLogMessage(Action.EHR_LICENSE, "License validation", EhrApplication.getApplicationName());
					log.addWarn("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
					log.addWarn("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!");
					log.log();
				}
				_logError("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
				_logError("EhrBaseLicenseManager.checkLicensed: Time/Limit exceeded, application will slow down. Please order a new license!\n\n");
				return vs.isActivated();
				
				
			case VALID:
				return vs.isActivated();

			// Any status not listed above is fatal: it is printed to stderr and thrown as a
			// LICENSE exception, which during construction aborts creating the manager.
			default:
				_logError("EhrBaseLicenseManager.checkLicensed: " + _createVSInfo(vs, p));
				throw new EhrApplicationException(
						EhrExceptionCode.LICENSE, 
						"Please order a license to use this product/profile: "
								+ _createInfo(p) 
								+ "\n\n"
				);
		}
	}

	
	/**
	 * Do not use logging. Verbose / Info
	 * 
	 * @param msg
	 */
	private void _logInfo(String msg) {
		// Writes straight to stdout, bypassing log4j.
		System.out.println(msg);
	}
	
	
	/**
	 * Do not use logging. Only very important
	 * 
	 * @param msg
	 */
	private void _logError(String msg) {
		// Writes straight to stderr, bypassing log4j.
		System.err.println(msg);
	}
	
	
	/**
	 * 
	 * 
	 * @param vs
	 * @param p
	 * @return
	 */
	private String _createVSInfo(ValidationStatus vs, Profile p) {
		return _createInfo(p) + ": " + vs.toString();
	}
	
	
	/**
	 * 
	 * 
	 * @param p
	 * @return
	 */
	private String _createInfo(Profile p) {
		// Builds product + "/" + profile name + " [" + hardware key + "]", with "null" for a
		// missing profile; _createVSInfo appends ": " and the status string.
		return product + "/" + (p != null ? p.name() : "null") 
				+ " [" + lm.getHardwareKey() + "]";
	}
	
}
