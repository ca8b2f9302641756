package cybelix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * This class contains information about the build of the application.
 */

public class AppReleaseInfo extends ReleaseInfo {

	private static Date buildDate = new Date(1523564434602L);

	/**
	 * Provide the date when the build was executed.
	 */

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "CybeLix";

	/**
	 * Provide the project value
	 */

	@Override
	public String getProject() {
		return project;
	}


	/**
	 * This text and buildDate are separate constants; changing one never updates the other.
	 */
	private static String buildTimeStamp = "20180412-2220";

	/**
	 * Provide the time stamp of the build.
	 */

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}


	private static String copyright = "Example Vendor Ltd.";

	/**
	 * Provide the copyright of the build.
	 */

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	/**
	 * Provide the mail of the build.
	 */

	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";

	/**
	 * Provide the version of the build.
	 */

	@Override
	public String getVersion() {
		return version;
	}


	private static String buildRevision = "0";

	/**
	 * Provide the revision of the build.
	 */

	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Vendor Ltd.";

	/**
	 * Provide the company creating the build.
	 */

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 203.0.113.68";

	/**
	 * Provide the host of the build.
	 */

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	/**
	 * Build number and revision are kept as strings, so nothing here parses or checks them as
	 * numbers.
	 */
	private static String buildNumber = "480";

	/**
	 * Provide the serial number of the build.
	 */

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	/**
	 * Provide the home of the build.
	 */

	@Override
	public String getHome() {
		return home;
	}

	/**
	 * main method to show the release info.
	 *
	 * If called with option "-t" the release info is shown as text,
	 * otherwise it is shown by the info view of the viewer.
	 */
	public static void main(String[] args) throws Exception {
		// The length test must come first: the short-circuit keeps args[0] from being read when no
		// arguments are given. Only an exact, case-sensitive "-t" selects text output; any other
		// first argument falls through to the viewer, and further arguments are ignored.
		if(args.length != 0 && args[0].equals("-t")){
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
