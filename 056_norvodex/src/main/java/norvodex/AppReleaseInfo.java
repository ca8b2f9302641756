/*
 * Supplies fixed build and release metadata by overriding the getters of a base release-info
 * class, each returning a value held in a static field of this class. A main method builds a
 * viewer from this class and either shows the information in the viewer or prints it as text,
 * chosen by the first command-line argument.
 */
package norvodex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Information about the application.
 * 
 */
public class AppReleaseInfo extends ReleaseInfo
{

    /**
     * Stored as milliseconds since the epoch in one static field, so every caller gets the same
     * Date object.
     */
    private static Date buildDate = new Date(1523564444660L);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "NorvoDex";
        @Override
    public String getProject() {
        return project;
    }

    /**
     * Kept as its own string and not derived from buildDate, so the two must be changed together.
     */
    private static String buildTimeStamp = "20180412-2220";
        @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";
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

    private static String company = "Example Vendor Ltd.";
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

    public static void main(String[] args) throws Exception
    {
        // Only an exact, case-sensitive "-t" as first argument picks text output; no arguments, or
        // anything else such as "-T", opens the viewer.
        if (args.length == 0 || !args[0].equals("-t"))
        {
            // Show info in the viewer:
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else
        {
            // Display info as text:
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }

}
