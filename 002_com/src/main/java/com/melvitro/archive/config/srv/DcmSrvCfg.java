package com.melvitro.archive.config.srv;

import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The configuration of one DICOM listener: one network connection of the device with the called
 * AEs on it. Connect and TLS settings are the ones named like the connection, else the connect
 * settings named "default" and no TLS. TLS is on when the connection names cipher suites.
 */
public class DcmSrvCfg {

	private final String deviceName;
	private final String connectionName;
	private final String hostName;
	private final int port;
	private final String[] tlsCipherSuites;
	private final JallaTroSettings connectSettings;
	private final DcmSSLSettings sslSettings;
	private final boolean reload;
	private final boolean newCfg;
	private final HashMap mapNetworkAE = new HashMap();
	private DcmSrvSocketFac dcmSrvSocketFac;

	public DcmSrvCfg(DicomNetworkConnection nwc, DicomNetworkAE nwae, String deviceName, boolean reload, boolean isNewCfg) {
		this.deviceName = deviceName;
		this.connectionName = nwc.getCN();
		this.hostName = nwc.getDicomHostnameTranslated();
		this.port = nwc.getDicomPort();
		String[] suites = nwc.getDicomTLSCipherSuite();
		this.tlsCipherSuites = suites == null || suites.length == 0 ? null : suites;
		DcmDeviceCfg dev = DcmDeviceCfg.getInstance();
		JallaTroSettings connect = dev.getConnectCfg(connectionName);
		if (connect == null)
			connect = dev.getConnectCfg("default");
		this.connectSettings = connect != null ? connect : new JallaTroSettings();
		this.sslSettings = tlsCipherSuites == null ? null : dev.getSSLCfg(connectionName);
		this.reload = reload;
		this.newCfg = isNewCfg;
		addNetworkAE(nwae, deviceName, reload);
	}

	/**
	 * Adds a further called AE on this connection.
	 */
	public void addNetworkAE(DicomNetworkAE nwae, String deviceName, boolean reload) {
		mapNetworkAE.put(nwae.getDicomAETitle(), new DcmSrvNetworkAeCfg(nwae));
	}

	public DcmSrvNetworkAeCfg getDcmSrvNetworkAeCfgFor(String calledAet) {
		return (DcmSrvNetworkAeCfg) mapNetworkAE.get(calledAet);
	}

	/**
	 * @return the DcmSrvNetworkAeCfg of the called AEs by AE title
	 */
	public HashMap getMapNetworkAE() { return mapNetworkAE; }

	/**
	 * @return whether both listen with the same TLS settings and cipher suites, so that one can
	 *         take over the other's port without a new server socket
	 */
	public boolean equalsTls(DcmSrvCfg other) {
		return other != null && sslSettings == other.sslSettings
				&& Arrays.equals(tlsCipherSuites, other.tlsCipherSuites);
	}

	public String getDeviceName() { return deviceName; }
	public String getConnectionName() { return connectionName; }
	public String getHostName() { return hostName; }
	public int getPort() { return port; }
	public String[] getTlsCipherSuites() { return tlsCipherSuites; }
	public JallaTroSettings getConnectSettings() { return connectSettings; }
	public DcmSSLSettings getSslSettings() { return sslSettings; }
	public boolean isReload() { return reload; }
	public boolean isNewCfg() { return newCfg; }
	public DcmSrvSocketFac getDcmSrvSocketFac() { return dcmSrvSocketFac; }
	public void setDcmSrvSocketFac(DcmSrvSocketFac dcmSrvSocketFac) { this.dcmSrvSocketFac = dcmSrvSocketFac; }

	public String toString() {
		return connectionName + " " + hostName + ":" + port + " " + mapNetworkAE.keySet();
	}
}
