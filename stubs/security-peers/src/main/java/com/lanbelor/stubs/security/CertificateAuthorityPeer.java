/*
 * Unlike a real OCSP responder, it reads the request from the body whatever the HTTP method, so an
 * RFC 6960 GET request, which carries the request in the URL and has an empty body, gets a
 * malformedRequest answer.
 */
package com.lanbelor.stubs.security;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in for a certificate authority with its OCSP responder and CRL distribution point, on
 * 127.0.0.1 at a free port. It issues certificates whose AIA and CRL distribution point name
 * this server, keeps the serials it issued and revoked, and answers from those records: POST
 * /ocsp gets a signed OCSP response (good, revoked, or unknown for a serial it never issued or
 * another issuer), GET /crl the CRL it currently signs.
 */
public class CertificateAuthorityPeer {

	private final KeyPair caKeys;
	private final X509Certificate caCertificate;
	private final HttpServer server;
	private final AtomicLong nextSerial = new AtomicLong(2);
	private final Map<BigInteger, Date> issued = new ConcurrentHashMap<BigInteger, Date>();
	private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
	private volatile int ocspRequests = 0;

	public CertificateAuthorityPeer(String caName) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		X500Principal name = new X500Principal(caName);
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L), name, caKeys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
		caCertificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ocsp", this::ocsp);
		server.createContext("/crl", this::crl);
		server.start();
	}

	public X509Certificate getCertificate() {
		return caCertificate;
	}

	public PrivateKey getPrivateKey() {
		return caKeys.getPrivate();
	}

	public String getOcspUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
	}

	public String getCrlUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/crl";
	}

	/** How many OCSP requests this responder has answered. */
	public int getOcspRequests() {
		return ocspRequests;
	}

	/**
	 * Issues a certificate for the key, valid for a day.
	 * @param ocspUrl written as the AIA OCSP location, or null for none
	 * @param crlUrl written as the CRL distribution point, or null for none
	 */
	public X509Certificate issue(String subject, PublicKey key, String ocspUrl, String crlUrl) throws Exception {
		BigInteger serial = BigInteger.valueOf(nextSerial.getAndIncrement());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, serial, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L), new X500Principal(subject), key);
		if (ocspUrl != null) {
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
					new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		}
		if (crlUrl != null) {
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
		}
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
		issued.put(serial, new Date());
		return cert;
	}

	/**
	 * Takes no reason and does not check the issuer, unlike a real CA. Every entry is listed as
	 * keyCompromise. A serial this CA never issued still goes into the CRL, while OCSP answers
	 * unknown for it, because the issued check at the request loop comes first.
	 */
	public void revoke(X509Certificate cert) {
		revoked.put(cert.getSerialNumber(), new Date());
	}

	/** The CRL as it stands: every revoked serial, next update in a day. */
	public X509CRL currentCrl() throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCertificate, now);
		builder.setNextUpdate(new Date(now.getTime() + 86400000L));
		for (Map.Entry<BigInteger, Date> entry : revoked.entrySet()) {
			builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
		}
		return new JcaX509CRLConverter().getCRL(builder.build(signer()));
	}

	public void stop() {
		server.stop(0);
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
	}

	private void crl(HttpExchange exchange) throws IOException {
		try {
			send(exchange, 200, "application/pkix-crl", currentCrl().getEncoded());
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private void ocsp(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			OCSPReq request = new OCSPReq(in.readAllBytes());
			DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
			X509CertificateHolder caHolder = new JcaX509CertificateHolder(caCertificate);
			BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
			Date now = new Date();
			for (Req req : request.getRequestList()) {
				CertificateID id = req.getCertID();
				BigInteger serial = id.getSerialNumber();
				CertificateStatus status;
				if (!id.matchesIssuer(caHolder, digests) || !issued.containsKey(serial)) {
					status = new UnknownStatus();
				} else if (revoked.containsKey(serial)) {
					status = new RevokedStatus(revoked.get(serial), CRLReason.keyCompromise);
				} else {
					status = CertificateStatus.GOOD;
				}
				builder.addResponse(id, status, now, new Date(now.getTime() + 3600000L), null);
			}
			Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (nonce != null) {
				builder.setResponseExtensions(new Extensions(nonce));
			}
			BasicOCSPResp basic = builder.build(signer(), new X509CertificateHolder[] { caHolder }, now);
			ocspRequests++;
			send(exchange, 200, "application/ocsp-response", new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded());
		} catch (Exception e) {
			// Every failure, including one while signing, is answered as malformedRequest with
			// HTTP 200, whereas a real responder reports its own failures as internalError.
			send(exchange, 200, "application/ocsp-response", new OCSPResp(new org.bouncycastle.asn1.ocsp.OCSPResponse(
					new org.bouncycastle.asn1.ocsp.OCSPResponseStatus(OCSPRespBuilder.MALFORMED_REQUEST), null)).getEncoded());
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
