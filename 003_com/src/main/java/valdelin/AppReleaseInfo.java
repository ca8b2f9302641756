/*
 * Returns fixed build and project metadata by overriding the ReleaseInfo getters. Each getter
 * returns a private static field that the static block right after it assigns, so every value is
 * set once when the class loads. main hands the class, not an instance, to JReleaseInfoViewer and
 * uses the first argument to choose a text display or an info display.
 */
package valdelin;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	private static Date	buildDate;

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	static {
		// The trailing l makes this a long literal; without it the value would not compile,
		// because it exceeds the int range that the Date(long) constructor's argument needs here.
		buildDate = new Date( 1523564428111l);
	}

	private static String	project;

	@Override
	public String getProject() {
		return project;
	}

	static {
		project = "ValdeLin";
	}

	private static String	buildTimeStamp;

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	static {
		buildTimeStamp = "20180412-2220";
	}

	private static String	copyright;

	@Override
	public String getCopyright() {
		return copyright;
	}

	static {
		copyright = "Sample Vendor Inc.";
	}

	private static String	mail;

	@Override
	public String getMail() {
		return mail;
	}

	static {
		mail = "office@sample-vendor.example";
	}

	private static String	version;

	@Override
	public String getVersion() {
		return version;
	}

	static {
		version = "TS-3.3.0-SNAPSHOT";
	}

	private static String	buildRevision;

	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	static {
		buildRevision = "0";
	}

	private static String	company;

	@Override
	public String getCompany() {
		return company;
	}

	static {
		company = "Sample Vendor Inc.";
	}

	private static String	buildHost;

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	static {
		buildHost = "jenkins 10.10.8.68";
	}

	private static String	buildNumber;

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	static {
		buildNumber = "480";
	}

	private static String	home;

	@Override
	public String getHome() {
		return home;
	}

	static {
		home = "http://www.sample-vendor.example";
	}

	public static void main(String[] args) throws Exception {

		// Checking the length first keeps args[0] from being read when there are no arguments; no
		// arguments or any first argument other than "-t" falls through to showInfo.
		if ((args.length != 0) && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
