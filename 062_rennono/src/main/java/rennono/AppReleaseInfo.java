/*
 * Holds fixed build and release values for the RennoNo project, each stored in a static field and
 * returned unchanged by its getter. The main method hands this class to a viewer and picks text
 * output or the info display based on the first argument.
 */
package rennono;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {

	/**
	 * Every call to getBuildDate returns this one shared Date object, so any change a caller makes
	 * to it is seen by later callers.
	 */
	private static java.util.Date buildDate = new java.util.Date(1523564441049L);

	public java.util.Date getBuildDate() {
		return buildDate;
	}

	private static String project = "RennoNo";

	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20180412-2220";

	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Ltd.";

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

	private static String company = "Example Vendor Ltd.";

	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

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
	
    public static void main(String[] args) throws Exception {
        // The length test runs first, so args[0] is read only when an argument exists. With no
        // arguments, or any first argument other than exactly "-t", the else branch runs.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
