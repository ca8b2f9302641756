/*
 * Configures a dispatcher adapter. Besides the name, sender application and facility, PIX query
 * connection and sync flag passed to the parent, it keeps the names of the forward domains to
 * notify. The resolved domains and the auto-dispatch flag start empty and are set later through
 * the setters.
 */
package com.lanbelor.adapter.config;

import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

/**
 * An adapter that dispatches patient notifications to the forward domains it names; a domain
 * marked AUTO_DISPATCH_TO_CHILDS stands for one domain per child system.
 */
public class SpiritAdaNotifyDispatcher extends SpiritAdapter {

	private final String[] childHl7FwDomainNames;
	private final String notSendBackToSenderImpl, usePreviousPixQResultForMsgType;
	/**
	 * Null until setChildsHl7FwDomains is called; nothing here derives it from the names.
	 */
	private SpiritHl7ForwardDomain[] childsHl7FwDomains;
	private boolean hasAutoDispatchToChilds;

	public SpiritAdaNotifyDispatcher(String adapterName, String[] childHl7FwDomainNames, SpiritHL7ConnectionCfg pixQueryCfg,
			String notSendBackToSenderImpl, String sndAppName, String sndFacility, boolean syncAdapter,
			String usePreviousPixQResultForMsgType) {
		// Fixed in the parent: no thread group or queue notification, type 0, no other
		// connections, no child forward names, sender info off, name-space mapping on. The domain
		// names go into this class's own field instead.
		super(adapterName, sndAppName, sndFacility, null, false, pixQueryCfg, null, null, null, null, 0, null, null,
				false, false, false, true, syncAdapter);
		this.childHl7FwDomainNames = childHl7FwDomainNames;
		this.notSendBackToSenderImpl = notSendBackToSenderImpl;
		this.usePreviousPixQResultForMsgType = usePreviousPixQResultForMsgType;
	}

	public String[] getChildHl7FwDomainNames() { return childHl7FwDomainNames; }
	public SpiritHl7ForwardDomain[] getChildsHl7FwDomains() { return childsHl7FwDomains; }
	public void setChildsHl7FwDomains(SpiritHl7ForwardDomain[] childs) { this.childsHl7FwDomains = childs; }
	public boolean isHasAutoDispatchToChilds() { return hasAutoDispatchToChilds; }
	public void setHasAutoDispatchToChilds(boolean b) { this.hasAutoDispatchToChilds = b; }
	public String getNotSendBackToSenderImpl() { return notSendBackToSenderImpl; }
	public String getUsePreviousPixQResultForMsgType() { return usePreviousPixQResultForMsgType; }
}
