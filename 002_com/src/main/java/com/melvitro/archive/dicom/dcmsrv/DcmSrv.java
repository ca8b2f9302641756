/*
 * Runs one DICOM listener for a configured connection, built on a dcm4che server and handler, with
 * one SCP object per supported service and one acceptor policy per configured called AE title.
 * Each called AE title's presentation contexts and service registry bindings come from the
 * transfer capabilities in its configuration. The constructor goes through init, which builds the
 * socket factory, the SCPs and the timeouts; start binds everything and opens the port, with TLS
 * and optional CRL checks, and stop closes it. The runtime start and stop methods for called AE
 * titles, calling AE titles and services first set flags in the shared RunningMode store, then
 * bind or clear policy state, and every binding step reads those flags. reloadCfg either restarts
 * the whole server when the port or TLS settings change or applies the new configuration in place
 * and rebinds.
 */
package com.melvitro.archive.dicom.dcmsrv;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.ActorStartStop;
import com.lanbelor.audit.dicomsupp95.SecurityAlert;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.security.certificate.CertificateValidator;
import com.lanbelor.security.pki.ca.crl.CRLReader;
import com.lanbelor.service.control.dicom.DicomAETitleServiceNode;
import com.lanbelor.service.control.dicom.DicomNetworkAEServiceNode;
import com.lanbelor.service.control.dicom.DicomTransferCapabilitiesServiceNode;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.config.runningmode.RunningMode;
import com.melvitro.archive.config.services.DcmSrvServiceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.gpwl.GPWLScp;
import com.melvitro.archive.dicom.service.mpps.MppsScp;
import com.melvitro.archive.dicom.service.mwl.MWLScp;
import com.melvitro.archive.dicom.service.qrscp.FindScp;
import com.melvitro.archive.dicom.service.qrscp.MoveScp;
import com.melvitro.archive.dicom.service.scn.ScnIanScp;
import com.melvitro.archive.dicom.service.stgcmt.StgCmtScp;
import com.melvitro.archive.dicom.service.storescp.StoreSCP;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Category;
import org.dcm4che.net.AETFilter;
import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmService;
import org.dcm4che.net.DcmServiceRegistry;
import org.dcm4che.server.DcmHandler;
import org.dcm4che.server.Server;
import org.dcm4che.server.ServerFactory;
import org.dcm4che.util.HandshakeFailedEvent;
import org.dcm4che.util.HandshakeFailedListener;
import org.dcm4cheri.util.SpiritCertificateValidatorListener;

public class DcmSrv implements HandshakeFailedListener {

	private ServerFactory sf = ServerFactory.getInstance();

	private AssociationFactory af = AssociationFactory.getInstance();

	/**
	 * The handler starts with its own acceptor policy and service registry. initHandler later
	 * replaces the policy, but this registry object stays for the life of the instance, so
	 * bindings made by earlier binds remain in it unless they are unbound.
	 */
	private DcmHandler handler = sf.newDcmHandler(af.newAcceptorPolicy(),
			af.newDcmServiceRegistry());

	/**
	 * The server wraps the handler; the port, the client limit and the socket factory are set
	 * later, in initServer and start.
	 */
	private Server server = sf.newServer(handler);

	private String name;

	private DcmSrvCfg dcmSrvCfg = null;

	private DcmSrvSocketFac sockFac = null;

	/**
	 * Set by start and cleared by stop; it is this instance's own flag, separate from the
	 * RunningMode flags that gate individual AE titles and services.
	 */
	private boolean runningMode = false;

	// C-Store SCP
	private StoreSCP storeScp;

	// MPPS SCP
	private MppsScp mppsScp;

	// MOVE SCP
	private MoveScp moveScp;

	// FIND SCP
	private FindScp findScp;

	// StgCmt SCP
	private StgCmtScp stgCmtScp;

	// GPWL SCP
	private GPWLScp gPWLScp;

	// ScnIan SCP
	private ScnIanScp scnIanScp;
	
	// MWL SCP
	private MWLScp mwlScp;

	private static Category sysLog = Category
			.getInstance("spirit.archive.DcmSrv");

	public DcmSrv(String name, DcmSrvCfg newdcmSrvCfg) throws Exception {

		init(name, newdcmSrvCfg);

	}

	/**
	 * Used by the constructor and by restartSrv, so it must leave the instance configured but not
	 * listening: a new socket factory, new SCPs, the port and timeouts applied, and an empty
	 * top-level acceptor policy from initHandler.
	 */
	private void init(String name, DcmSrvCfg dcmSrvCfg) throws Exception {

		this.name = name;

		this.dcmSrvCfg = dcmSrvCfg;

		sockFac = new DcmSrvSocketFac();
		
		// The socket factory is stored on the configuration before the SCPs are built from that
		// configuration.
		this.dcmSrvCfg.setDcmSrvSocketFac(sockFac);

		createScps();

		// This instance listens for handshake failures from both the server and the SSL helper of
		// the socket factory, so both routes end in handshakeFailed.
		server.addHandshakeFailedListener(this);

		sockFac.getSsl().addHandshakeFailedListener(this);

		// SSL settings without cipher suites are rejected, because start passes getTlsCipherSuites
		// to the TLS server socket factory; with no SSL settings, initTLSConf is skipped.
		if (dcmSrvCfg.getSslSettings() != null
				&& dcmSrvCfg.getTlsCipherSuites() == null) {

			throw new Exception("init " + name
					+ " DcmSSLSettings NOT null but TlsCipherSuites() NULL ??");

		} else if (dcmSrvCfg.getSslSettings() != null) {

			sockFac.initTLSConf(dcmSrvCfg.getSslSettings());

		}

		initServer();

		// initHandler installs an empty top-level acceptor policy, so no called AE title is
		// accepted until start or reloadCfg runs bindServices.
		initHandler();

	}

	/**
	 * Every SCP is rebuilt from the current configuration each time init runs. Only the store SCP
	 * is registered as an association listener, so the previous one is removed first; otherwise a
	 * restart would leave the old store SCP receiving association events next to the new one.
	 */
	private void createScps() throws Exception {

		// create StoreScp SCP
		if (storeScp != null) {
			handler.removeAssociationListener(storeScp);
		}
		storeScp = new StoreSCP(dcmSrvCfg);

		// create Mpps SCP
		mppsScp = new MppsScp(dcmSrvCfg);

		// create Move Scp
		moveScp = new MoveScp(dcmSrvCfg);

		// create C-Find Scp
		findScp = new FindScp(dcmSrvCfg);

		// create GPWL Scp
		gPWLScp = new GPWLScp(dcmSrvCfg);

		// create StgCmt SCP
		stgCmtScp = new StgCmtScp(dcmSrvCfg);

		// create ScnIan SCP
		scnIanScp = new ScnIanScp(dcmSrvCfg);

		// create MWL SCP
		mwlScp = new MWLScp(dcmSrvCfg);

		handler.addAssociationListener(storeScp);
	}

	/**
	 * Used by reloadCfg when no restart is needed: the existing SCP objects are kept and only
	 * given the new configuration, so any state they hold survives the reload.
	 */
	private void setScpsDcmCfg() throws Exception {

		// set config of StoreScp SCP

		storeScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of Mpps SCP
		mppsScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of Move Scp
		moveScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of C-Find Scp
		findScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of GPWL Scp
		gPWLScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of StgCmt SCP
		stgCmtScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of ScnIan SCP
		scnIanScp.setDcmSrvCfg(dcmSrvCfg);

		// set config of MWL SCP
		mwlScp.setDcmSrvCfg(dcmSrvCfg);

	}

	/**
	 * bind all services for called aet
	 * 
	 * @param nwAe
	 * @throws Exception
	 */
	private void bindServicesForCalled(final DcmSrvNetworkAeCfg nwAe,
			ArchiveLogMessage log) throws Exception {

		// The called AE title is registered on the top-level policy first. The called filter below
		// accepts a title only when a per-called policy also exists, and getPolicyForCalled
		// creates that policy only if the called AE title is marked started.
		handler.getAcceptorPolicy().addCalledAET(nwAe.getCalledAet());

		DcmSrvNetworkAeCfg nwA = nwAe;

		// The called filter is installed on the top-level policy for each called AE title, and
		// each call replaces the previous one. Because it only checks the per-called policy map,
		// the last one installed serves all called AE titles.
		AETFilter calledAETFilter = new AETFilter() {
			public boolean accept(String aet) {

				if (handler.getAcceptorPolicy().getPolicyForCalledAET(aet) != null) {
					sysLog.info("calledAETFilter accept aet >" + aet);
					return true;
				} else {
					sysLog.info("calledAETFilter NOT accept aet >" + aet);
					ArchiveLogMessage log = new ArchiveLogMessage(new Action(
							"called-AE-title-not-recognized"), aet
							+ "( called-AE-title-not-recognized )");
					nwA.logSettings(log);
					log.addWarn(aet + "( called-AE-title-not-recognized )");
					log.log();
					return false;

				}
			}
		};

		handler.getAcceptorPolicy().setCalledAETFilter(calledAETFilter);

		final DcmSrvNetworkAeCfg myNwAe = nwAe;

		// Calling AE titles are filtered per called AE title. Example with preferred list [MOD1]:
		// not inverted, MOD1 is accepted and MOD2 rejected; inverted, MOD1 is rejected and MOD2
		// accepted. A null preferred list accepts every title in both modes.
		AETFilter callingAETFilter = new AETFilter() {
			DcmSrvNetworkAeCfg nwAe = myNwAe;

			public boolean accept(String aet) {

				boolean accepted = false;

				if (!nwAe.getStoreSettings().isInverseAllowedCallingAets()) {
					accepted = nwAe.getPrefCallingAet() == null
							|| nwAe.getPrefCallingAet().contains(aet);

				} else {
					accepted = nwAe.getPrefCallingAet() == null
							|| !nwAe.getPrefCallingAet().contains(aet);
				}

				sysLog.info("callingAETFilter accept aet :" + aet + ", accepted :"
						+ accepted + " -> for called :" + nwAe.getCalledAet());

				if (!accepted) {

					ArchiveLogMessage log = new ArchiveLogMessage(new Action(
							"calling-AE-title-not-recognized"), aet
							+ "( calling-AE-title-not-recognized ) for called :"
							+ nwAe.getCalledAet());

					nwA.logSettings(log);

					log.addWarn(aet + ", isInverseAllowedCallingAets :"
							+ nwAe.getStoreSettings()
									.isInverseAllowedCallingAets());

					log
							.addWarn(aet
									+ "( calling-AE-title-not-recognized ) for called :"
									+ nwAe.getCalledAet());
					log.log();

				}
				return accepted;
			}
		};


		// getPolicyForCalled returns null when the called AE title is marked stopped; then no
		// calling filter is set, and each bind below returns early without binding anything.
		AcceptorPolicy aetPol = getPolicyForCalled(nwAe.getCalledAet(), log);

		if (aetPol != null) {

			aetPol.setCallingAETFilter(callingAETFilter);
		}

		// bind C-Store
		bindCStoreForCalledAet(nwAe.getCalledAet(), log);

		// bind C-Find
		bindCFindForCalledAet(nwAe.getCalledAet(), log);

		// bind C-Move
		bindCMoveForCalledAet(nwAe.getCalledAet(), log);

		// bind Mpps
		bindMppsForCalledAet(nwAe.getCalledAet(), log);

		// bind StgCmt
		bindStgCmtForCalledAet(nwAe.getCalledAet(), log);

		// bind GPWL-Find
		bindGPWLForCalledAet(nwAe.getCalledAet(), log);

		// bind ScnIan
		bindScnIanForCalledAet(nwAe.getCalledAet(), log);
		
		// bind MWL
		bindMwlCalledAet(nwAe.getCalledAet(), log);
	}

	/**
	 * bind C-Store SCP
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindCStoreForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		log.addFine("bindCStoreForCalledAet >" + calledAet);
		// Each bind method looks up the transfer capabilities listed under its service name for
		// this called AE title. It fetches the policy again, getting the one stored by the first
		// call rather than creating a second.
		bindPresContextAndBindService("C-Store", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor(
						"C-Store"), storeScp, getPolicyForCalled(calledAet,
				log), calledAet, log);

	}

	/**
	 * bind C-Find SCP
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindCFindForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {
		
		log.addFine("bindCFindForCalledAet >" + calledAet);
		bindPresContextAndBindService("C-Find",
				dcmSrvCfg.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor(
						"C-Find"), findScp, getPolicyForCalled(calledAet, log),
				calledAet, log);

	}

	private void bindGPWLForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {
		
		log.addFine("bindGPWLForCalledAet >" + calledAet);
		bindPresContextAndBindService("GPWL-Find", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor(
						"GPWL-Find"), gPWLScp, getPolicyForCalled(calledAet,
				log), calledAet, log);

	}

	/**
	 * bind C-Move SCP
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindCMoveForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		log.addFine("bindCMoveForCalledAet >" + calledAet);
		bindPresContextAndBindService("C-Move", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor(
						"C-Move"), moveScp, getPolicyForCalled(calledAet, log),
				calledAet, log);

	}

	/**
	 * bind Mpps-Scp
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindMppsForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		log.addFine("bindMppsForCalledAet >" + calledAet);
		bindPresContextAndBindService("Mpps", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor("Mpps"),
				mppsScp, getPolicyForCalled(calledAet, log), calledAet, log);

	}

	/**
	 * bind StgCmt SCP
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindStgCmtForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		log.addFine("bindStgCmtForCalledAet >" + calledAet);
		bindPresContextAndBindService("StgCmt", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor("StgCmt"),
				stgCmtScp, getPolicyForCalled(calledAet, log), calledAet, log);

	}

	/**
	 * bind ScnIan SCP
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindScnIanForCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		log.addFine("bindScnIanForCalledAet >" + calledAet);
		bindPresContextAndBindService("ScnIan", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor("ScnIan"),
				scnIanScp, getPolicyForCalled(calledAet, log), calledAet, log);

	}
	
	/**
	 * bind MWL SCP
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void bindMwlCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		log.addFine("bindMwlForCalledAet >" + calledAet);
		bindPresContextAndBindService("MWL", dcmSrvCfg
				.getDcmSrvNetworkAeCfgFor(calledAet).getServiceCfgFor("MWL"),
				mwlScp, getPolicyForCalled(calledAet, log), calledAet, log);

	}

	/**
	 * Maps the service names used in the configuration and in RunningMode keys to the SCP objects;
	 * the match is exact and case-sensitive, as in the bind methods. Any other name throws, which
	 * aborts startService before anything is bound.
	 */
	private DcmService getService(String service) throws Exception {

		if ("C-Store".equals(service)) {

			return storeScp;

		} else if ("C-Find".equals(service)) {

			return findScp;

		} else if ("C-Move".equals(service)) {

			return moveScp;

		} else if ("Mpps".equals(service)) {

			return mppsScp;

		} else if ("StgCmt".equals(service)) {

			return stgCmtScp;

		} else if ("GPWL-Find".equals(service)) {

			return gPWLScp;

		} else if ("ScnIan".equals(service)) {

			return scnIanScp;
		} else if ("MWL".equals(service)) {

			return mwlScp;
		}

		throw new Exception("DcmSrv.getService .... service not found >"
				+ service);

	}

	private void initServer() {

		// The port is applied only here, so reloadCfg handles a port change through restartSrv and
		// init rather than the in-place update.
		server.setPort(dcmSrvCfg.getPort());
		server
				.setMaxClients(dcmSrvCfg.getConnectSettings()
						.getMaxClients());

	}

	private void initHandler() {

		JallaTroSettings connectSettings = dcmSrvCfg.getConnectSettings();
		handler.setRqTimeout(connectSettings.getRqTimeout());
		handler.setDimseTimeout(connectSettings.getDimseTimeout());
		handler.setSoCloseDelay(connectSettings.getSoCloseDelay());
		handler.setPackPDVs(connectSettings.isPackPDVs());
		// A fresh top-level policy drops all per-called policies and called AE titles. The maximum
		// PDU length set on it is copied into each per-called policy by getPolicyForCalled.
		handler.setAcceptorPolicy(af.newAcceptorPolicy());
		handler.getAcceptorPolicy().setMaxPDULength(
				connectSettings.getMaxPDULength());
	}

	public void start(ArchiveLogMessage log) throws Exception {

		// A second start only logs a warning and returns, leaving the bindings unchanged.
		if (runningMode) {
			log.addWarn("unable to START DcmSrv :" + name + " port "
					+ dcmSrvCfg.getPort() + " is running !!!");
			return;
		}

		log.addInfo(" START DcmSrv :" + name + " port " + dcmSrvCfg.getPort());

		// Services are bound before the socket is opened, so the first association already finds
		// its called AE title and presentation contexts.
		bindServices(log);
		
		// TLS is used only when the socket factory holds a key store, which needs initTLSConf to
		// have run with SSL settings. Otherwise a plain server socket factory is used and no
		// revocation check is installed.
		if (sockFac.getKeyStore() == null) {

			server.setServerSocketFactory(ServerSocketFactory.getDefault());

		} else {

			server.setServerSocketFactory(sockFac.getSsl()
					.getServerSocketFactory(dcmSrvCfg.getTlsCipherSuites()));

			sysLog.info("isUseRevoked :"
					+ dcmSrvCfg.getSslSettings().isUseRevoked());
			
			// The revocation check is attached only when the SSL settings ask for it.
			if (dcmSrvCfg.getSslSettings().isUseRevoked()) {

				sysLog
						.info("isUseRevoked == true -> add SpiritCertificateValidatorListener to server ......");
				server
						.setSCertValidator(new SpiritCertificateValidatorListener() {

							public void isRevoked(X509Certificate cert,
									SSLSocket arg1) throws CertificateException {

								sysLog
										.info("SpiritCertificateValidatorListener, isRevoked called ......");

								// Runs for each peer certificate and rereads the CRL file every
								// time, so a new list needs no restart. The path is relative to
								// the JBoss config URL system property, which defaults to the
								// working directory as a file URL. Any
								// failure in reading or checking is logged and rethrown as
								// CertificateException.
								try {

									String cfgPath = System
											.getProperty(
													"jboss.server.config.url",
													new File("").getAbsoluteFile().toURI().toString());

									URL u = new URL(
											cfgPath
													+ "/"
													+ dcmSrvCfg
															.getSslSettings()
															.getRevocationListPath());

									sysLog.info("read RevocationListPath file from :" + u.toString());

									X509CRL crl = CRLReader
											.readX509CRL(u);

									CertificateValidator v = new CertificateValidator();

									v.isRevoked(cert, crl);

								} catch (Exception e) {

									ArchiveLogMessage log = new ArchiveLogMessage(
											new Action("Cert_IsRevoked_Error"),
											"SpiritCertificateValidatorListener error :"
													+ e.getMessage());

									log.addError(log.getSubject(), e);

									log.log();

									throw new CertificateException(e);

								}
							}

						});
			}

		}
		server.start();

		// The flag is set only after server.start returns, so if the start fails, runningMode
		// stays false and start can be called again.
		runningMode = true;

		log.addInfo("DcmDeviceCfg.getInstance().isSendAuditTrails() :"
				+ DcmDeviceCfg.getInstance().isSendAuditTrails());

		// The start audit is best effort: any failure, including the local host lookup, is logged,
		// and start still succeeds because the server is already listening.
		try {
			if (DcmDeviceCfg.getInstance().isSendAuditTrails()) {

				ActorStartStop ass = new ActorStartStop.Builder(true,
						EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, ""
								+ DcmDeviceCfg.getInstance().getDeviceName(),
						"Image Manager").setuserOrProcessStartingAlternativeId(
						System.getProperty("os.name")).setUserOrProcessStarting(
						System.getProperty("user.name")).setAuditSourceId("4")
						.setNetworkAccessPoint(
								Inet4Address.getLocalHost().getHostAddress(),
								false).build();

				AuditTrail.getInstance().send(
						ass.getXML().getOwnerDocument(),
						AuditRepositoryClientConfiguration.getInstance());
			}

		} catch (Exception e) {

			log.addError("Failed to send audit :" + e.getMessage(), e);
		}

		log.addFine(" DcmSrv :" + name + " started ..");

	}

	/**
	 * Binding happens only when a per-called policy exists, the service has transfer capabilities,
	 * and the service key is marked started. Example key for device DEV, connection CON and called
	 * AE title AE1: DEVconnection.CONCalled.AE1service.C-Store. For each capability, the SOP class
	 * gets its transfer syntax on the called policy and is bound to the SCP in the handler's
	 * registry.
	 */
	private void bindPresContextAndBindService(String what, ArrayList list,
			DcmService dcmservice, AcceptorPolicy calledAp, String calledAet,
			ArchiveLogMessage log) throws Exception {

		// The log line evaluates the same RunningMode key as the check below, so it shows whether
		// the service will be bound.
		log
				.addInfo("DcmSrv bindPresContextAndService start service for aet .. service >"
						+ what
						+ " aet >"
						+ calledAet
						+ " = "
						+ RunningMode.isStart(DcmDeviceCfg.getInstance()
								.getDeviceName()
								+ "connection."
								+ dcmSrvCfg.getConnectionName()
								+ "Called."
								+ calledAet + "service." + what));

		if (calledAp == null) {

			log
					.addFine("DcmSrv bindPresContextAndService start service AcceptorPolicy for called is false.. calledAet >"
							+ calledAet);
			return;
		}

		log
				.addFine("DcmSrv bindPresContextAndService start service AcceptorPolicy for called is true.. calledAet >"
						+ calledAet);

		if (list == null) {

			log
					.addFine("DcmSrv bindPresContextAndService TransferCapabilities for service >"
							+ what + " are null !!!!!!");
			return;
		}
		if (RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName()
								+ "connection."
								+ dcmSrvCfg.getConnectionName()
								+ "Called."
								+ calledAet + "service." + what)) {

			// The registry belongs to the handler, not to the called policy, so a SOP class bound
			// here maps to this SCP for any called AE title whose policy offers it.
			DcmServiceRegistry serviceRegistry = handler
					.getDcmServiceRegistry();

			for (int i = 0; i < list.size(); i++) {

				String sopC = ((DicomTransferCapabilities) list
						.get(i)).getDicomSOPClass();

				calledAp.putPresContext(sopC,
						((DicomTransferCapabilities) list.get(i))
								.getDicomTransferSyntax());

				serviceRegistry.bind(sopC, dcmservice);
				
				log
						.addFinest("add TransferCapabilities >"
								+ ((DicomTransferCapabilities) list.get(i))
										.getCN());
			}

		} else {

			log.addInfo("DcmSrv no start for " + "Called." + calledAet
					+ " service." + what);
		}

	}

	/**
	 * Clears the presentation contexts of the listed SOP classes on the called policy by putting
	 * null transfer syntaxes; registry bindings are left in place. A null policy, as returned for
	 * a stopped called AE title, or a null capability list makes the loop change nothing.
	 */
	private void unbindPresContextAndBindService(String what, ArrayList list,
			AcceptorPolicy calledAp, ArchiveLogMessage log) {

		log.addFine("try to unbindPresContextAndBindService");

		if (list == null) {

			return;
		}

		log.addFine("list TransferCapabilities size = " + list.size());

		for (int i = 0; i < list.size(); i++) {

			log.addFinest(((DicomTransferCapabilities) list.get(i)).toString());
			String sopC = ((DicomTransferCapabilities) list
					.get(i)).getDicomSOPClass();

			if (calledAp != null) {

				calledAp.putPresContext(sopC, null);
			}
		}

	}

	/**
	 * bind the services of all network AEs and the verification SOP class
	 */
	private void bindServices(ArchiveLogMessage log) throws Exception {

		log.addFine("DcmSrv.bindServices");

		// Each configured network AE is bound in map iteration order; an exception from one AE
		// ends the loop and leaves the later AEs unbound.
		HashMap networkAes = dcmSrvCfg.getMapNetworkAE();

		Iterator it = networkAes.keySet().iterator();

		while (it.hasNext()) {

			DcmSrvNetworkAeCfg nwAe = (DcmSrvNetworkAeCfg) networkAes
					.get(it.next().toString());

			bindServicesForCalled(nwAe, log);
		}

		// Unbinding first lets the verification SOP class be bound again on each bindServices call
		// from start and reloadCfg, with the store SCP as its service.
		handler.getDcmServiceRegistry().unbind("1.2.840.10008.1.1");
		handler.getDcmServiceRegistry().bind("1.2.840.10008.1.1", storeScp);
	}

	/**
	 * Returns the per-called policy, creating and registering it on first use, or returns null
	 * while the called AE title is marked stopped. A new policy gets only the calling titles whose
	 * own calling key is marked started; a null preferred list is passed on as
	 * setCallingAETs(null). An existing policy is returned as it is, so later calling changes are
	 * made on it directly, as startCallingAet and stopCallingAet do.
	 */
	private AcceptorPolicy getPolicyForCalled(String calledAet,
			ArchiveLogMessage log) {

		if (!RunningMode
				.isStart(DcmDeviceCfg.getInstance().getDeviceName()
						+ "connection." + dcmSrvCfg.getConnectionName()
						+ "Called." + calledAet)) {

			log
					.addFine("DcmSrv getPolicyForCalled.. start called >"
							+ calledAet + " = false");
			return null;
		}

		log.addFine("DcmSrv getPolicyForCalled.. start called >" + calledAet
				+ " = true");
		AcceptorPolicy pol = handler.getAcceptorPolicy()
				.getPolicyForCalledAET(calledAet);

		if (pol == null) {

			log.addFine("DcmSrv getPolicyForCalled..AcceptorPolicy for called "
					+ " >" + calledAet + " == null create it ...");

			pol = af.newAcceptorPolicy();
			pol.addCalledAET(calledAet);

			DcmSrvNetworkAeCfg nwAe = dcmSrvCfg
					.getDcmSrvNetworkAeCfgFor(calledAet);

			ArrayList<String> callingAet = nwAe.getPrefCallingAet();

			if (callingAet == null) {

				pol.setCallingAETs(null);
			} else {

				for (int i = 0; i < callingAet.size(); i++) {

					if (RunningMode.isStart(DcmDeviceCfg.getInstance()
							.getDeviceName()
							+ "connection."
							+ dcmSrvCfg.getConnectionName()
							+ "Called."
							+ calledAet + "calling." + callingAet.get(i))) {

						pol.addCallingAET((callingAet.get(i)));
					} else {

						log.addFine("calling aet >"
								+ callingAet.get(i)
								+ " for called "
								+ calledAet + "  is stopped !!");
					}
				}
			}

			handler.getAcceptorPolicy().putPolicyForCalledAET(
					nwAe.getCalledAet(), pol);

		} else {

			log.addFine("DcmSrv getPolicyForCalled..AcceptorPolicy for called "
					+ " >" + calledAet + " != null no create ...");
		}

		// The maximum PDU length is copied from the top-level policy on every call, so a reload
		// that changed it reaches existing per-called policies at the next bind.
		pol.setMaxPDULength(handler.getAcceptorPolicy().getMaxPDULength());

		return pol;
	}

	private String getAllRunningCalledAsString() {

		// Example: connection CON on host host1 with port 11112 gives CON.host1:11112; used to
		// name this listener in handshake logs and audits.
		String s = dcmSrvCfg.getConnectionName() + "."
				+ dcmSrvCfg.getHostName() + ":" + dcmSrvCfg.getPort();

		return s;
	}

	public void stop(ArchiveLogMessage log) throws Exception {

		log.addFine("try to STOP DcmSrv:" + name);

		if (!runningMode) {
			log.addFine("unable to stop DcmSrv:" + name
					+ ".... is stopped !!! ");
			return;
		}

		// Stopping closes the listener but leaves policies and registry bindings as they are; a
		// later start binds on top of them.
		server.stop();

		runningMode = false;

		// Unlike in start, audit failures here are not caught: the exception reaches the caller
		// after the server is already stopped and runningMode is false.
		if (DcmDeviceCfg.getInstance().isSendAuditTrails()) {

			ActorStartStop ass = new ActorStartStop.Builder(
					false,
					EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
					"" + DcmDeviceCfg.getInstance().getDeviceName(),
					"Image Manager").setuserOrProcessStartingAlternativeId(
					System.getProperty("os.name")).setUserOrProcessStarting(
					System.getProperty("user.name")).setAuditSourceId("4")
					.setNetworkAccessPoint(
							Inet4Address.getLocalHost().getHostAddress(), false)
					.build();

			AuditTrail.getInstance().send(
					ass.getXML().getOwnerDocument(),
					AuditRepositoryClientConfiguration.getInstance());
		}
		log.addInfo("DcmSrv:" + name + " stopped");

	}

	/**
	 * implements HandshakeFailedListener
	 * 
	 */
	public void handshakeFailed(HandshakeFailedEvent event) {

		// The peer address comes from the failed socket; getHostName can cause a reverse lookup.
		InetAddress addr = event.getSocket().getInetAddress();

		String msg = " addr :" + addr.getHostAddress() + ", host :"
				+ addr.getHostName() + ",msg :"
				+ event.getException().getMessage();

		ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"handshakeFailed"), msg);

		// The finally block writes the log even when building or sending the audit fails. Audit
		// failures are only printed, so only a failure before the audit block reaches the caller.
		try {
			log.addError("handshakeFailed for  :" + msg);
			log.addError("handshakeFailed :" + getAllRunningCalledAsString());
			log.addError("handshakeFailed snd audit  :"
					+ DcmDeviceCfg.getInstance().isSendAuditTrails());

			if (DcmDeviceCfg.getInstance().isSendAuditTrails()) {

				try {
					log.addError("handshakeFailed snd securityAlert  :"
							+ SecurityAlert.NODE_AUTHENTICATION);

					SecurityAlert audit = new SecurityAlert.Builder(12,
							SecurityAlert.NODE_AUTHENTICATION,
							new ActiveParticipant("Image Manager",
									"ExampleVendor.Dcm."
											+ getAllRunningCalledAsString()))
							.setAlertSubject(
									new ParticipantObject(addr.getHostAddress(),
											addr.getHostName(), null, null,
											null)).setAuditSourceID(
									"Example Vendor Gmbh").setAuditSourceType(
									"4").build();

					AuditTrail.getInstance().send(
							audit.getXML().getOwnerDocument(),
							AuditRepositoryClientConfiguration.getInstance());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			log.log();

		}

	}

	/**
	 * Matches the called AE title held in each network AE configuration, not the map key; an empty
	 * map gives false.
	 */
	private boolean checkCalledExist(String called) throws Exception {

		HashMap networkAes = dcmSrvCfg.getMapNetworkAE();

		Iterator it = networkAes.keySet().iterator();

		while (it.hasNext()) {

			DcmSrvNetworkAeCfg nwAe = (DcmSrvNetworkAeCfg) networkAes
					.get(it.next().toString());

			if (called.equals(nwAe.getCalledAet())) {

				return true;
			}

		}

		return false;
	}

	/**
	 * if the called aet is not running, mark all its services as stopped and
	 * start the called aet
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void checkCalledServiceRunning(String calledAet,
			ArchiveLogMessage log) throws Exception {

		// When the called AE title is stopped, every service under it is first marked stopped, so
		// startCalledAet binds none of them, and startService then starts and binds only the
		// requested one. Example: with AE1 stopped and C-Store and C-Find configured,
		// startService(AE1, C-Find) leaves only C-Find bound.
		log.addInfo("DcmSrv.checkCalledRunning ... calledAet >" + calledAet);

		if (!checkCalledExist(calledAet)) {

			throw new Exception("DcmSrv.checkCalledRunning calledAet >"
					+ calledAet + " does not exist  ....");

		} else if (!RunningMode.isStart(DcmDeviceCfg.getInstance()
								.getDeviceName()
								+ "connection."
								+ dcmSrvCfg.getConnectionName()
								+ "Called."
								+ calledAet)) {

			HashMap mapService = ((DcmSrvNetworkAeCfg) dcmSrvCfg
					.getMapNetworkAE().get(calledAet)).getMapServiceCfg();

			Iterator it = mapService.keySet().iterator();

			while (it.hasNext()) {

				DcmSrvServiceCfg serviceCfg = (DcmSrvServiceCfg) mapService
						.get(it.next().toString());

				RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
						+ "connection." + dcmSrvCfg.getConnectionName()
						+ "Called." + calledAet + "service."
						+ serviceCfg.getServiceName());

			}

			startCalledAet(calledAet, log);

		}

	}

	/**
	 * if the called aet is not running, mark all its calling aets as stopped
	 * and start the called aet
	 * 
	 * @param calledAet
	 * @throws Exception
	 */
	private void checkCalledCallingRunning(String calledAet, String callingAet,
			ArchiveLogMessage log) throws Exception {

		// The same pattern applies to calling titles: all preferred calling titles are marked
		// stopped before startCalledAet. The per-called policy created there therefore holds none
		// of them, and startCallingAet adds back only the requested one.
		log.addInfo("DcmSrv.checkCalledRunning ... calledAet >" + calledAet);

		if (!checkCalledExist(calledAet)) {

			throw new Exception("DcmSrv.checkCalledRunning calledAet >"
					+ calledAet + " does not exist  ....");

		} else if (!RunningMode.isStart(DcmDeviceCfg.getInstance()
								.getDeviceName()
								+ "connection."
								+ dcmSrvCfg.getConnectionName()
								+ "Called."
								+ calledAet)) {

			ArrayList<String> prefCalling = ((DcmSrvNetworkAeCfg) dcmSrvCfg
					.getMapNetworkAE().get(calledAet)).getPrefCallingAet();

			for (int i = 0; i < prefCalling.size(); i++) {

				RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
						+ "connection." + dcmSrvCfg.getConnectionName()
						+ "Called." + calledAet + "calling."
						+ prefCalling.get(i));
			}

			startCalledAet(calledAet, log);

		}

	}

	/**
	 * Marks the called AE title stopped, then removes both its per-called policy and its entry in
	 * the top-level policy. The called filter then rejects the title because no per-called policy
	 * exists. Registry bindings stay, and startCalledAet rebuilds the policy.
	 */
	public void stopCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		if (!checkCalledExist(calledAet)) {

			throw new Exception("DcmSrv.stopCalledAet calledAet >" + calledAet
					+ " does not exist  ....");
		}

		RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
				+ "connection." + dcmSrvCfg.getConnectionName() + "Called."
				+ calledAet);

		log.addInfo("DcmSrv.stopCalledAet ... calledAet >" + calledAet);

		handler.getAcceptorPolicy().putPolicyForCalledAET(calledAet, null);
		handler.getAcceptorPolicy().removeCalledAET(calledAet);

	}

	public void stopCallingAet(String calledAet, String callingAet,
			ArchiveLogMessage log) throws Exception {

		// The calling flag is stored before the policy is changed, so a policy recreated later by
		// getPolicyForCalled also leaves this calling title out. The per-called policy is read
		// directly, so the called AE title must currently have one.
		RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
				+ "connection." + dcmSrvCfg.getConnectionName() + "Called."
				+ calledAet + "calling." + callingAet);

		log.addInfo("DcmSrv.stopCallingAet ... calledAet >" + calledAet
				+ " callingAet >" + callingAet);

		AcceptorPolicy ap = handler.getAcceptorPolicy().getPolicyForCalledAET(
				calledAet);

		ap.removeCallingAET(callingAet);

	}

	public void stopService(String calledAet, String service,
			ArchiveLogMessage log) throws Exception {

		if (!checkCalledExist(calledAet)) {

			throw new Exception("DcmSrv.stopService calledAet >" + calledAet
					+ " does not exist  ....");
		}

		// The service flag is stored first; unbindPresContextAndBindService then clears its
		// presentation contexts on the called policy.
		RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
				+ "connection." + dcmSrvCfg.getConnectionName() + "Called."
				+ calledAet + "service." + service);

		log.addInfo("DcmSrv.stopService ... calledAet >" + calledAet
				+ " service >" + service);

		unbindPresContextAndBindService(
				service,
				dcmSrvCfg.getDcmSrvNetworkAeCfgFor(calledAet)
						.getServiceCfgFor(service),
				getPolicyForCalled(calledAet, log), log);

	}

	/**
	 * Applies the per-called stop to every configured network AE; the first failure ends the loop.
	 */
	public void stopService(String service, ArchiveLogMessage log)
			throws Exception {

		log.addInfo("DcmSrv.stopService ... service >" + service);

		HashMap networkAes = dcmSrvCfg.getMapNetworkAE();

		Iterator it = networkAes.keySet().iterator();

		while (it.hasNext()) {

			DcmSrvNetworkAeCfg nwAe = (DcmSrvNetworkAeCfg) networkAes
					.get(it.next().toString());

			stopService(nwAe.getCalledAet(), service, log);
		}

	}

	public void startCalledAet(String calledAet, ArchiveLogMessage log)
			throws Exception {

		if (!checkCalledExist(calledAet)) {

			throw new Exception("DcmSrv.startCalledAet calledAet >" + calledAet
					+ " does not exist  ....");
		}

		// The called flag must be set before bindServicesForCalled, because getPolicyForCalled
		// returns null, and nothing is bound, while the called AE title is marked stopped.
		RunningMode.setStart(DcmDeviceCfg.getInstance().getDeviceName()
				+ "connection." + dcmSrvCfg.getConnectionName() + "Called."
				+ calledAet);

		log.addInfo("DcmSrv.startCalledAet ... calledAet >" + calledAet);

		bindServicesForCalled((DcmSrvNetworkAeCfg) dcmSrvCfg
				.getMapNetworkAE().get(calledAet), log);

		handler.getAcceptorPolicy().addCalledAET(calledAet);

	}

	public void startCallingAet(String calledAet, String callingAet,
			ArchiveLogMessage log) throws Exception {

		log.addInfo("DcmSrv.startCallingAet ... calledAet >" + calledAet
				+ " callingAet >" + callingAet);

		// checkCalledCallingRunning starts a stopped called AE title, which creates the per-called
		// policy that addCallingAET below uses.
		checkCalledCallingRunning(calledAet, callingAet, log);

		RunningMode.setStart(DcmDeviceCfg.getInstance().getDeviceName()
				+ "connection." + dcmSrvCfg.getConnectionName() + "Called."
				+ calledAet + "calling." + callingAet);

		// The calling title is added to the existing policy directly, because getPolicyForCalled
		// applies calling flags only when it first creates a policy.
		AcceptorPolicy ap = handler.getAcceptorPolicy().getPolicyForCalledAET(
				calledAet);

		ap.addCallingAET(callingAet);

	}

	public void startService(String calledAet, String service,
			ArchiveLogMessage log) throws Exception {

		if (!checkCalledExist(calledAet)) {

			throw new Exception("DcmSrv.startService calledAet >" + calledAet
					+ " does not exist  ....");
		}

		log.addInfo("DcmSrv.startService ... calledAet >" + calledAet
				+ " service >" + service);

		// Makes sure the called AE title is started. The service flag is then set before binding,
		// because bindPresContextAndBindService skips services whose key is marked stopped.
		checkCalledServiceRunning(calledAet, log);

		RunningMode.setStart(DcmDeviceCfg.getInstance().getDeviceName()
				+ "connection." + dcmSrvCfg.getConnectionName() + "Called."
				+ calledAet + "service." + service);

		bindPresContextAndBindService(service,
				dcmSrvCfg.getDcmSrvNetworkAeCfgFor(calledAet)
						.getServiceCfgFor(service), getService(service),
				getPolicyForCalled(calledAet, log), calledAet, log);

	}

	public void startService(String service, ArchiveLogMessage log)
			throws Exception {

		log.addInfo("DcmSrv.startService ... service >" + service);

		HashMap networkAes = dcmSrvCfg.getMapNetworkAE();

		Iterator it = networkAes.keySet().iterator();

		while (it.hasNext()) {

			DcmSrvNetworkAeCfg nwAe = (DcmSrvNetworkAeCfg) networkAes
					.get(it.next().toString());

			// Each call also starts a stopped called AE title through checkCalledServiceRunning;
			// the first failure ends the loop.
			startService(nwAe.getCalledAet(), service, log);

		}

	}

	/**
	 * Builds a status tree for this connection: one node listing each called AE title, and for
	 * each called AE title a node of calling titles and a node of services, each tagged info when
	 * started and severe otherwise. A severe connection makes everything severe, and a severe
	 * called AE title makes its calling titles and services severe. The shared map keeps one
	 * status per service name across called AE titles, where info wins: AE1 C-Store severe and AE2
	 * C-Store info give C-Store info.
	 */
	public ArrayList getNetworkAEsProzessXml(String conRunningMode, HashMap map)
			throws Exception {

		String connectClass = "com.melvitro.archive.config.runningmode.DcmSrvRunningMode";

		ArrayList list = new ArrayList();

		HashMap networkAes = dcmSrvCfg.getMapNetworkAE();

		Iterator it = networkAes.keySet().iterator();

		DicomNetworkAEServiceNode nwAes = new DicomNetworkAEServiceNode(
				dcmSrvCfg.getConnectionName() + ".Aets");

		while (it.hasNext()) {

			DcmSrvNetworkAeCfg nwAe = (DcmSrvNetworkAeCfg) networkAes
					.get(it.next().toString());

			String runningModeNwAe = "";

			if (conRunningMode.equals("severe")) {

				runningModeNwAe = "severe";

			} else {

				runningModeNwAe = RunningMode.isStart(DcmDeviceCfg.getInstance()
						.getDeviceName()
						+ "connection."
						+ dcmSrvCfg.getConnectionName()
						+ "Called."
						+ nwAe.getCalledAet()) ? "info"
						: "severe";

			}

			DicomAETitleServiceNode callingAe = new DicomAETitleServiceNode(
					nwAe.getCalledAet() + ".CallingAets");

			ArrayList<String> callingAet = nwAe.getPrefCallingAet();

			for (int i = 0; (callingAet != null) && i < callingAet.size(); i++) {

				String runningModeCalling = "";

				if (runningModeNwAe.equals("severe")) {
					runningModeCalling = "severe";
				} else {

					runningModeCalling = RunningMode
							.isStart(DcmDeviceCfg.getInstance()
									.getDeviceName()
									+ "connection."
									+ dcmSrvCfg.getConnectionName()
									+ "Called."
									+ nwAe.getCalledAet()
									+ "calling."
									+ callingAet.get(i)) ? "info"
							: "severe";

				}
				callingAe.addDicomCallingAE(callingAet.get(i), connectClass,
						runningModeCalling);

			}

			DicomTransferCapabilitiesServiceNode service = new DicomTransferCapabilitiesServiceNode(
					nwAe.getCalledAet() + ".Service");

			HashMap mapServices = nwAe.getMapServiceCfg();

			Iterator iter = mapServices.keySet().iterator();

			while (iter.hasNext()) {

				String key = iter.next().toString();

				String runningModeService = "";
				if (runningModeNwAe.equals("severe")) {
					runningModeService = "severe";
				} else {

					runningModeService = RunningMode
							.isStart(DcmDeviceCfg.getInstance().getDeviceName()
									+ "connection."
									+ dcmSrvCfg.getConnectionName()
									+ "Called."
									+ nwAe.getCalledAet()
									+ "service."
									+ key) ? "info"
							: "severe";

				}

				service.addDicomService(key, connectClass, runningModeService);

				// An info entry is not replaced; only a missing or severe entry takes the new
				// value.
				if (map.get(key) == null) {
					map.put(key, runningModeService);
				} else if (map.get(key).equals("severe")
						&& runningModeService.equals("info")) {
					map.put(key, runningModeService);
				}

			}

			nwAes.addDicomNetworkAE(nwAe.getCalledAet(), connectClass,
					runningModeNwAe);
			nwAes.addDicomService(service);
			nwAes.addDicomCallingAE(callingAe);

		}

		// All called AE titles go into one node, so the returned list holds exactly one element.
		list.add(nwAes);
		return list;

	}

	/**
	 * Reflects only this instance's start and stop calls, not the RunningMode flags.
	 */
	public boolean isRunningMode() {
		return runningMode;
	}

	public DcmSrvCfg getDcmSrvCfg() {
		return dcmSrvCfg;
	}

	/**
	 * Chooses one of four paths: start a stopped instance whose connection is marked started,
	 * restart on a port change, restart on a TLS change, or apply connection settings in place
	 * with a new top-level policy. The first check reads the connection flag under the current
	 * configuration's connection name. Every path ends in bindServices, which rebuilds per-called
	 * policies from the configuration held at that point.
	 */
	public void reloadCfg(DcmSrvCfg newDcmSrvCfg, ArchiveLogMessage log)
			throws Exception {

		log.addInfo("DcmSrv >" + name + "reloadCfg ");
		log
				.addInfo("RunningMode is : "
						+ RunningMode
								.isStart(DcmDeviceCfg.getInstance()
										.getDeviceName()
										+ "connection."
										+ dcmSrvCfg.getConnectionName()));

		if (!runningMode
				&& RunningMode.isStart(DcmDeviceCfg.getInstance()
						.getDeviceName()
						+ "connection." + dcmSrvCfg.getConnectionName())) {
			
			log.addFine("DcmSrv >" + name + " not running start ....");
			
			start(log);
			
		} else if (server.getPort() != newDcmSrvCfg.getPort()) {
			
			// The new port is compared with the server's current port; applying a different port
			// needs init, so the whole server is restarted.
			log.addFine("DcmSrv >" + name
					+ " port changed ... Srv restart necessary");
			
			restartSrv(newDcmSrvCfg, log);
			
		} else if (!newDcmSrvCfg.equalsTls(dcmSrvCfg)) {
			
			log.addFine("DcmSrv >" + name
					+ " Tls config changed ... Srv restart necessary");
			
			// Key and trust store lists are logged before and after the restart, because
			// restartSrv builds a new socket factory in init.
			log.addFinest("oldTrustStore >" + sockFac.getListTrustStore());
			
			log.addFinest("oldKeyStore >" + sockFac.getListKeyStore());
			
			restartSrv(newDcmSrvCfg, log);

			log.addFinest("newTrustStore >" + sockFac.getListTrustStore());
			
			log.addFinest("newKeyStore >" + sockFac.getListKeyStore());
			
		} else {
			
			// On the in-place path the new configuration replaces the old one, and the new
			// top-level policy below drops every per-called policy. The final bindServices then
			// recreates them with the new calling lists and capabilities.
			dcmSrvCfg = newDcmSrvCfg;

			JallaTroSettings connectSettings = dcmSrvCfg.getConnectSettings();

			server.setMaxClients(connectSettings.getMaxClients());

			handler.setRqTimeout(connectSettings.getRqTimeout());
			handler.setDimseTimeout(connectSettings.getDimseTimeout());
			handler.setSoCloseDelay(connectSettings.getSoCloseDelay());
			handler.setPackPDVs(connectSettings.isPackPDVs());

			setScpsDcmCfg();
			
			// The existing socket factory is handed to the new configuration, as init does for a
			// new one.
			dcmSrvCfg.setDcmSrvSocketFac(sockFac);
			
			handler.setAcceptorPolicy(af.newAcceptorPolicy());
			
			handler.getAcceptorPolicy().setMaxPDULength(
					connectSettings.getMaxPDULength());

		}

		bindServices(log);
	}

	/**
	 * stop does nothing if the server is not running. init builds a new socket factory and new
	 * SCPs from the new configuration. The server is started again only if it was running.
	 */
	private void restartSrv(DcmSrvCfg newDcmSrvCfg, ArchiveLogMessage log)
			throws Exception {

		// runningMode is read before stop because stop clears it; without this, a running server
		// would not be started again after init.
		boolean wasRunning = runningMode;

		stop(log);

		init(name, newDcmSrvCfg);

		if (wasRunning) {
			start(log);
		}

	}

}
