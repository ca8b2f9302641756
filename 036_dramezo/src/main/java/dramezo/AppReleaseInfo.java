/*
 * Supplies fixed release metadata by overriding each getter of the ReleaseInfo base class with a
 * value held in a private static field. A main method passes this class to a viewer, which shows
 * the data as text or as an info view.
 */
package dramezo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {


    /**
     * Holds milliseconds since the epoch; one Date object is created at class load and returned by
     * every call.
     */
    private static Date buildDate = new Date(1523564475232L);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "DrameZo";
    @Override
    public String getProject() {
        return project;
    }

    /**
     * Holds the build time as text in yyyyMMdd-HHmm form, separate from buildDate.
     */
    private static String buildTimeStamp = "20180412-2221";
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

    /**
     * Build number and revision are kept as strings, not numbers.
     */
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

    /**
     * Entry point for this class.
     * <p>Command line parameter: -t shows the release info as text.
     *
     * @param args Passed command line arguments
     */
    public static void main(String[] args) throws Exception {
        JReleaseInfoViewer view;

        // The length check runs first, so args[0] is never read when no arguments are given; only
        // an exact "-t" in first position selects text, and later arguments are ignored.
        if (args.length > 0 && args[0].equals("-t")) { // show as text
            // The viewer receives the class object, not an instance.
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else { // otherwise show the info view
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
