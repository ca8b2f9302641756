/*
 * Holds fixed release metadata in static fields, each exposed through an instance getter, so every
 * instance reports the same values. The main method passes the class itself to a viewer, which
 * shows a text display when the first argument is exactly -t and the info display otherwise.
 */
package dorvetro;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * The build moment is stored as milliseconds since the epoch, and getBuildDate hands out this
     * one shared Date instance on every call.
     */
    private static Date buildDate = new Date(1523564490564L);

    public Date getBuildDate() {
        return buildDate;
    }
    private static String project = "DorveTro";

    public String getProject() {
        return project;
    }
    /**
     * Kept as its own preformatted string and not derived from buildDate.
     */
    private static String buildTimeStamp = "20180412-2221";

    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Example Vendor GmbH.";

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
    private static String company = "Example Vendor GmbH.";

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
    
    public static void main(String[] args) throws Exception
    {
        // Checking the length first keeps args[0] from throwing when there are no arguments. The
        // match is case-sensitive, so "-T" or any other argument falls through to showInfo.
        if ( args.length!=0 && args[0].equals("-t") ) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
