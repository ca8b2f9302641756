package config;

/**
 * A DICOM application entity of the configuration: its title, host and port, and the UID its
 * instances are retrieved by over WADO.
 */
public class AEData {

	private final String aet;
	private final String hostName;
	private final int port;
	private final String wadoRetrieveUid;

	public AEData(String aet, String hostName, int port, String wadoRetrieveUid) {
		this.aet = aet;
		this.hostName = hostName;
		this.port = port;
		this.wadoRetrieveUid = wadoRetrieveUid;
	}

	public String getAet() { return aet; }
	public String getHostName() { return hostName; }
	public int getPort() { return port; }
	public String getWadoRetrieveUid() { return wadoRetrieveUid; }

	public String toString() { return aet + "@" + hostName + ":" + port; }
}
