package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the HL7 v2.5 patient identity feed (ITI-8) of a PIX patient: ADT^A04 for a patient the
 * PIX manager doesn't know yet, else ADT^A08; PID with the patient's IDs, name, birth date and sex.
 */
public class AdtMsgBuilder {

	public static Message buildMsg(PixPatientDto pat, boolean newPatient, String sndApp, String sndFac, String recApp,
			String recFac) throws Exception {
		String event = newPatient ? "A04" : "A08";
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		StringBuilder ids = new StringBuilder();
		for (Object o : pat.getPix()) {
			PixDto pix = (PixDto) o;
			if (ids.length() > 0)
				ids.append('~');
			ids.append(pix.getPatientID()).append("^^^")
					.append(nn(pix.getIdentityDom().getAuthNamespaceID())).append('&')
					.append(nn(pix.getIdentityDom().getAuthUniversalID())).append('&')
					.append(nn(pix.getIdentityDom().getAuthUniversalIDType())).append('^')
					.append(nn(pix.getPatientIDType()));
		}
		String msg = "MSH|^~\\&|" + nn(sndApp) + "|" + nn(sndFac) + "|" + nn(recApp) + "|" + nn(recFac) + "|" + now + "||ADT^"
				+ event + "^ADT_A01|" + now + System.nanoTime() % 1000 + "|P|2.5\r"
				+ "EVN|" + event + "|" + now + "\r"
				+ "PID|||" + ids + "||" + nn(pat.getFamilyName()) + "^" + nn(pat.getGivenName()) + "||" + nn(pat.getBirthdate())
				+ "|" + nn(pat.getSex()) + "\r"
				+ "PV1||N\r";
		return new PipeParser().parse(msg);
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}
}
