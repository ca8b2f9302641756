/*
 * Holds fixed release details as static fields set at class load, each returned unchanged by a
 * getter that overrides the parent release-info type. The command-line entry point passes this
 * class to a viewer, so every instance and view reports the same values.
 */
package norvavel;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The Date is built once from a millisecond count, and the getter hands that same object to
	 * every caller.
	 */
	private static Date buildDate = new Date(1523564445316L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "NorvaVel";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20180412-2220";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Sample Vendor Ltd.";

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

	private static String company = "Sample Vendor Ltd.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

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
		// The length check comes first so an empty argument list never reads args[0]; only an
		// exact, case-sensitive "-t" selects showText, so "-T" or any other argument falls to
		// showInfo.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			// Built the same way as the text branch; only the show method called differs.
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
