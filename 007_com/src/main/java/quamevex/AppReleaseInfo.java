/*
 * Holds fixed build and release metadata in static fields, each exposed through an instance
 * getter. The main method hands this class to JReleaseInfoViewer, which either prints the metadata
 * as text or shows it through showInfo.
 */
package quamevex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The build time is stored as epoch milliseconds. getBuildDate returns this one shared Date
	 * instance, so a caller that changes it changes the value seen by every later caller.
	 */
	private static Date buildDate = new Date(1523564484580L);
	public Date getBuildDate() { return buildDate; }
	private static String project = "QuameVex";
	public String getProject() { return project; }
	private static String buildTimeStamp = "20180412-2221";
	public String getBuildTimeStamp() { return buildTimeStamp; }
	private static String copyright = "Example Vendor Ltd.";
	public String getCopyright() { return copyright; }
	private static String mail = "office@vendor.example";
	public String getMail() { return mail; }
	private static String version = "TS-3.3.0-SNAPSHOT";
	public String getVersion() { return version; }
	private static String buildRevision = "0";
	public String getBuildRevision() { return buildRevision; }
	private static String company = "Example Vendor Ltd.";
	public String getCompany() { return company; }
	private static String buildHost = "jenkins 203.0.113.68";
	public String getBuildHost() { return buildHost; }
	private static String buildNumber = "480";
	public String getBuildNumber() { return buildNumber; }
	private static String home = "http://www.vendor.example";
	public String getHome() { return home; }
	public static void main(String[] args) throws Exception {
		// Only an exact -t in the first argument selects text output. Any other first argument, or
		// none at all, falls through to showInfo.
		if(args.length!=0 && args[0].equals("-t")) { JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class); view.showText(); }
		else { JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class); view.showInfo(); }
	}
}
