package com.lanbelor.adapter.config;

/**
 * An adapter that notifies the forward domains it names (its children).
 */
public interface SpiritAdapterNotify {

	String[] getChildHl7FwDomainNames();

	void setChildsHl7FwDomains(SpiritHl7ForwardDomain[] childs);
}
