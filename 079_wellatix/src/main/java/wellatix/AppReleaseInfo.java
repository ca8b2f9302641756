/*
 * Supplies fixed build and release details to a release-info base class by overriding its getters,
 * each returning a static value held in this class. The main method passes this class to a viewer,
 * which shows either text or the default display depending on the first argument.
 */
package wellatix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The date is held as a fixed epoch-millisecond count, so every call reports the same instant.
	 */
	private static Date buildDate = new Date(1523564423539L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "WellaTix";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20180412-2220";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";

	@Override
	public String getVersion() {
		return version;
	}

	private static String buildRevision = "0";

	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 203.0.113.68";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "480";

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return home;
	}

	public static void main(String[] args) throws Exception {
		// The length check keeps args[0] from throwing when no arguments are given; only an exact
		// "-t" selects text output, and anything else falls through to showInfo.
		if (args.length != 0 && args[0].equals("-t")) {
			// only text
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
