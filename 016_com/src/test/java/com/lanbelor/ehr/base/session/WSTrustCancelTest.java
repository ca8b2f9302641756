/*
 * Checks WS-Trust Cancel against a local stub STS. Destroying an application session whose user
 * carries a WSTrustCancel must make the stub forget the issued token and record a Cancel request
 * that names it. A second test calls the cancel service directly and expects a fault for a token
 * the stub never issued, and an exception when the encoded SAML response holds no assertion. The
 * directory, stored configuration and stub are started once for both tests, and each test's
 * application is destroyed after it.
 */
package com.lanbelor.ehr.base.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.ehr.base.interfaces.WSTrustCancel;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.stubs.sts.CancelSts;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Base64;

import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WS-Trust cancel of the session user's token at the STS when the session is destroyed.
 */
public class WSTrustCancelTest {

	static final String TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static CancelSts sts;
	private EhrApplication app;

	@BeforeClass
	public static void start() throws Exception {
		directory = BehindTheCheck.directory();
		BehindTheCheck.storeCfg(EhrApplicationSessionsTest.APPL, String.format(EhrApplicationSessionsTest.CFG, "INFO"));
		// The stub's address is read back through getUrl() in each test rather than taken from
		// this argument.
		sts = new CancelSts(0);
	}

	@AfterClass
	public static void stop() {
		sts.stop();
		directory.shutDown(true);
	}

	@After
	public void destroy() {
		if (app != null)
			app.destroy();
	}

	/**
	 * Builds a minimal SAML 2.0 Response around one Assertion whose ID is the token id, then
	 * Base64-encodes its UTF-8 bytes; for "_token-1" the assertion carries ID='_token-1', which is
	 * the id the stub is asked to cancel.
	 */
	static String samlResponse(String assertionId) throws Exception {
		String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='r1' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'>"
				+ "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='" + assertionId
				+ "' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'><saml:Issuer>sts</saml:Issuer></saml:Assertion></samlp:Response>";
		return Base64.getEncoder().encodeToString(xml.getBytes("UTF-8"));
	}

	@Test
	public void destroyedSessionCancelsItsUsersToken() throws Exception {
		System.setProperty("spiritCfgDir", tmp.getRoot().getPath());
		app = BehindTheCheck.start(EhrApplicationSessionsTest.APPL, EhrApplicationSessionsTest.APPL);
		// The stub must know the token before the session is destroyed, so that its disappearance
		// afterwards shows the cancel reached it.
		sts.tokenIssued("_token-1");
		EhrPlainSession s = new EhrPlainSession("wst-1");
		s.setUsr(EhrApplicationSessionsTest.user("u1", new WSTrustCancel(sts.getUrl(), TOKEN_TYPE, samlResponse("_token-1"))));
		app.addEhrSession(s);
		assertTrue(app.destroyEhrSession("wst-1"));
		assertFalse("cancelled", sts.isKnown("_token-1"));
		// The last recorded request is the one sent while the session was destroyed.
		String rq = sts.getRequests().get(sts.getRequests().size() - 1);
		assertTrue(rq, rq.contains("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Cancel"));
		assertTrue(rq, rq.contains("_token-1"));
	}

	@Test
	public void unknownTokenGetsTheFault() throws Exception {
		try {
			SOAPMessage rsp = new WSTrustCancelService().cancelWSTrust(new WSTrustCancel(sts.getUrl(), TOKEN_TYPE, samlResponse("_never-issued")));
			fail("a fault is expected, got " + rsp);
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the assertion fails with the
			// exception's text instead of a NullPointerException.
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("unknown token '_never-issued'"));
		}
		try {
			new WSTrustCancelService().cancelWSTrust(new WSTrustCancel(sts.getUrl(), TOKEN_TYPE,
					Base64.getEncoder().encodeToString("<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'/>".getBytes("UTF-8"))));
			fail("no assertion");
		} catch (Exception e) {
			assertEquals("No Assertion found!", e.getMessage());
		}
	}
}
