/*
 * Exposes fixed build metadata (project, version, build number, timestamp, revision, host, company
 * details) as static values behind instance getters that override or supply those of ReleaseInfo.
 * The main method lets the class run on its own: it hands its own class to a JReleaseInfoViewer
 * and asks it for a text or info display.
 */
package syrevex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The long is milliseconds since the epoch, per the Date(long) constructor.
	 */
	static private Date buildDate = new Date(1523564438966L);
	public Date getBuildDate() {
		return buildDate;
	}

	static private String project = "SyreVex";
	public String getProject() {
		return project;
	}

	static private String buildTimeStamp = "20180412-2220";
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	static private String copyright = "Example Vendor Ltd.";
	public String getCopyright() {
		return copyright;
	}

	static private String mail = "office@vendor.example";
	public String getMail() {
		return mail;
	}

	static private String version = "TS-3.3.0-SNAPSHOT";
	public String getVersion() {
		return version;
	}

	static private String buildRevision = "0";
	public String getBuildRevision() {
		return buildRevision;
	}

	static private String company = "Example Vendor Ltd.";
	public String getCompany() {
		return company;
	}

	static private String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() {
		return buildHost;
	}

	static private String buildNumber = "480";
	public String getBuildNumber() {
		return buildNumber;
	}

	static private String home = "http://www.vendor.example";
	public String getHome() {
		return home;
	}

	public static void main(String args[]) throws Exception {
		// The length check comes first, so running with no arguments falls through to showInfo
		// instead of failing on args[0]; any first argument other than "-t" also goes to showInfo.
		if (args.length != 0 && args[0].equals("-t")) {
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
