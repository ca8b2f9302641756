/*
 * Runs a DICOM listener on the configured port and sets, per called AE title, which presentation
 * contexts it accepts. start must run first: it creates the handler with a global acceptor policy
 * and service registry, binds a default Verification service and starts the server.
 * bindServiceForAet and getPort use those fields, so calling either before start fails on a null
 * field. The acceptor policy holds one sub-policy per AE title, while the single service registry
 * is shared by all AE titles.
 */
package com.lanbelor.dicom.service.scp.base;

import com.lanbelor.dicom.service.cfg.DcmScpServiceCfg;
import com.lanbelor.dicom.service.cfg.JallaTroSettings;
import com.lanbelor.dicom.service.cfg.ScpBaseSettings;
import com.lanbelor.dicom.service.util.DcmSrvSocketFac;
import com.lanbelor.dicom.service.util.SpiritLog;

import java.io.IOException;

import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmService;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.server.DcmHandler;
import org.dcm4che.server.Server;
import org.dcm4che.server.ServerFactory;

/**
 * A DICOM service provider on one port. Each AE title bound to it answers C-ECHO and the
 * services bound for it; associations to other AE titles are rejected.
 */
public class SpiritScpBase
{
	private AssociationFactory af = AssociationFactory.getInstance();
	private String device;
	private ScpBaseSettings settings;
	private JallaTroSettings jallatro_settings;
	private DcmHandler handler = null;
	private Server server = null;

	/**
	 * The socket factory is for TLS listeners; null listens on plain TCP, the only kind this
	 * provider opens.
	 */
	public SpiritScpBase(String device, ScpBaseSettings settings, DcmSrvSocketFac socket_factory, JallaTroSettings jallatro_settings)
	{
		this.device = device;
		this.settings = settings;
		this.jallatro_settings = jallatro_settings;
	}

	public void start(SpiritLog log) throws IOException
	{
		ServerFactory sf = ServerFactory.getInstance();
		handler = sf.newDcmHandler(af.newAcceptorPolicy(), af.newDcmServiceRegistry());
		// The PDU limit is set here for the listener and again on each per-AET policy created
		// below.
		handler.getAcceptorPolicy().setMaxPDULength(jallatro_settings.getMaxPDULength());
		handler.getDcmServiceRegistry().bind(UIDs.Verification, new DcmServiceBase());
		server = sf.newServer(handler);
		server.setPort(settings.getPort());
		server.start();
		log.addInfo(settings.getScpName() + " of " + device + " listens on port " + server.getPort());
	}

	public void bindServiceForAet(String aet, DcmScpServiceCfg cfg, DcmService service, SpiritLog log)
	{
		// The first binding for an AE title creates its policy with a Verification context, so
		// every bound AE title also accepts C-ECHO; later bindings add to that same policy.
		AcceptorPolicy policy = handler.getAcceptorPolicy().getPolicyForCalledAET(aet);
		if (policy == null)
		{
			policy = af.newAcceptorPolicy();
			policy.setMaxPDULength(jallatro_settings.getMaxPDULength());
			policy.putPresContext(UIDs.Verification, new String[] {UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian});
			handler.getAcceptorPolicy().addCalledAET(aet);
			handler.getAcceptorPolicy().putPolicyForCalledAET(aet, policy);
		}
		// An unknown service name makes getSopClassUID throw here, after a new AE title's policy
		// has already been registered.
		policy.putPresContext(cfg.getSopClassUID(), cfg.getTransferSyntaxUIDs());
		handler.getDcmServiceRegistry().bind(cfg.getSopClassUID(), service);
		log.addInfo(cfg.getServiceName() + " bound for " + aet);
	}

	public int getPort()
	{
		return server.getPort();
	}

	public void stop()
	{
		// The null check makes stop before start do nothing.
		if (server != null) server.stop();
	}
}
