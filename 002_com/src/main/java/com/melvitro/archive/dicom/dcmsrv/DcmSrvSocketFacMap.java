package com.melvitro.archive.dicom.dcmsrv;

import java.util.HashMap;

/**
 * The socket factories of the listeners by connection name, dropped when the listeners are
 * built anew.
 */
public class DcmSrvSocketFacMap {

	private static final DcmSrvSocketFacMap instance = new DcmSrvSocketFacMap();

	private final HashMap<String, DcmSrvSocketFac> map = new HashMap<String, DcmSrvSocketFac>();

	public static DcmSrvSocketFacMap instance() { return instance; }

	public synchronized DcmSrvSocketFac get(String connection) { return map.get(connection); }

	public synchronized void put(String connection, DcmSrvSocketFac fac) { map.put(connection, fac); }

	public synchronized void clear() { map.clear(); }
}
