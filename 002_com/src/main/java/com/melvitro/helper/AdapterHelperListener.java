package com.melvitro.helper;

import com.lanbelor.adapter.config.SpiritHl7Forward;

import java.util.ArrayList;

/**
 * What the HL7 adapters ask of the archive device they run in.
 */
public interface AdapterHelperListener {

	String getArchiveDeviceHost();

	void notifyForwardManag(String group);

	ArrayList getHl7ForwardMapFor(String hl7Connection, String msgType);

	SpiritHl7Forward getHl7ForwardFor(String name);

	Object getHl7Connection(String hl7ConName);
}
