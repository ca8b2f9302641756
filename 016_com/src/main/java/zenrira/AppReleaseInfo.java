/*
 * Supplies fixed build and release metadata through the ReleaseInfo getters, each of which returns
 * a private static constant set at class load. The main method opens a viewer on this class and
 * picks either the graphical info display or the text output from its first argument.
 */
package zenrira;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The build date is stored as epoch milliseconds, and getBuildDate hands out this same Date
	 * instance on every call.
	 */
	private static Date buildDate = new Date(1523564475849L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "ZenriRa";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20180412-2221";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Acme Health Ltd.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@acme-health.example";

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

	private static String company = "Acme Health Ltd.";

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

	private static String home = "http://www.acme-health.example";

	@Override
	public String getHome() {
		return home;
	}

	public static void main(String[] args) throws Exception {
		// Only an exact, case-sensitive "-t" as the first argument selects text output. No
		// arguments, or a first argument such as "-T", shows the info view, and any further
		// arguments are ignored.
		if ((args.length == 0) || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}

}
