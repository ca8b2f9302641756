package selbevia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Holds information about the application and its build.
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Time of the build.
	 */
	private static Date buildDate = new Date(1523564426324L);

	/**
	 * Each getter returns a static field, so every instance reports the same values.
	 */
	@Override
	public Date getBuildDate() {
		return AppReleaseInfo.buildDate;
	}

	/**
	 * Name of the project.
	 */
	private static String project = "SpiritHL7Configuration";

	@Override
	public String getProject() {
		return AppReleaseInfo.project;
	}

	/**
	 * Timestamp of the build.
	 */
	private static String buildTimeStamp = "20180412-2220";

	@Override
	public String getBuildTimeStamp() {
		return AppReleaseInfo.buildTimeStamp;
	}

	/**
	 * Copyright of the application.
	 */
	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright() {
		return AppReleaseInfo.copyright;
	}

	/**
	 * E-Mail address of the vendor.
	 */
	private static String mail = "office@vendor.example";

	@Override
	public String getMail() {
		return AppReleaseInfo.mail;
	}

	/**
	 * Version of the application.
	 */
	private static String version = "TS-3.3.0-SNAPSHOT";

	@Override
	public String getVersion() {
		return AppReleaseInfo.version;
	}

	/**
	 * Revision of the repository.
	 */
	private static String buildRevision = "0";

	@Override
	public String getBuildRevision() {
		return AppReleaseInfo.buildRevision;
	}

	/**
	 * Name of the company of the application vendor.
	 */
	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany() {
		return AppReleaseInfo.company;
	}

	/**
	 * Name of the host where the application was built.
	 */
	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost() {
		return AppReleaseInfo.buildHost;
	}

	/**
	 * Number of this build.
	 */
	private static String buildNumber = "480";

	@Override
	public String getBuildNumber() {
		return AppReleaseInfo.buildNumber;
	}

	/**
	 * Home page of the application.
	 */
	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return AppReleaseInfo.home;
	}

	/**
	 * Entry point that shows this class's release data. The viewer is given the class itself, not
	 * an instance.
	 */
	public static void main(String[] args) throws Exception {
		JReleaseInfoViewer view = null;
		// The length check must come first so an empty argument list never reaches args[0]. Only
		// an exact, case-sensitive "-t" as the first argument picks the text view; any other first
		// argument falls through to the info view.
		if (args.length != 0 && args[0].equals("-t")) {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
