/*
 * Supplies fixed release metadata through public getters, each returning a private static field,
 * and offers a main entry that passes this class to JReleaseInfoViewer, which prints the info as
 * text or shows it in the viewer.
 */
package tordanor;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	private static Date buildDate = new Date(1523564496808L);

	/**
	 * These instance getters read static fields, so every instance reports the same values.
	 */
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "TordaNor";

	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20180412-2221";

	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Inc.";

	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	public String getMail() {
		return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";

	public String getVersion() {
		return version;
	}

	private static String buildRevision = "0";

	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Vendor Inc.";

	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 203.0.113.68";

	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "480";

	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	public String getHome() {
		return home;
	}

	/**
	 * Main method. Prints the release info as text when called with "-t",
	 * otherwise shows it in the viewer.
	 */
	public static void main(String[] args) throws Exception {
		// The length check keeps an empty argument array from throwing; only a first argument of
		// exactly "-t" selects text output, and later arguments are ignored.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showText();
			// Returning here keeps the viewer display from running after the text output.
			return;
		}
		// No arguments, or any other first argument, lead here.
		JReleaseInfoViewer view =
				new JReleaseInfoViewer(AppReleaseInfo.class);
		view.showInfo();
	}
}
