/*
 * Supplies fixed build and release metadata through the getters of a release-info base class, each
 * returning a static field set when the class loads. The command-line entry point passes this
 * class to a viewer, showing plain text when the first argument is "-t" and the full info view
 * otherwise.
 */
package ixmerio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    public AppReleaseInfo() {
    }

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    @Override
    public String getMail() {
        return mail;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    @Override
    public String getCompany() {
        return company;
    }

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String getHome() {
        return home;
    }

    /**
     * These static fields are shared by every instance, so all instances report the same values,
     * and nothing in this class reassigns them.
     */
    private static Date buildDate = new Date(1523564410135L);

    private static String project = "IxmeRio";

    private static String buildTimeStamp = "20180412-2220";

    private static String copyright = "Example Vendor GmbH.";

    private static String mail = "office@vendor.example";

    private static String version = "TS-3.3.0-SNAPSHOT";

    private static String buildRevision = "0";

    private static String company = "Example Vendor GmbH.";

    private static String buildHost = "jenkins 10.10.8.68";

    private static String buildNumber = "480";

    private static String home = "http://www.vendor.example";

    public static void main(String[] args)
            throws Exception
    {
        // Checking the length first keeps an empty argument array from reaching args[0]. Any other
        // first argument, even "-T", takes the else branch.
        if (args.length != 0 && args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
            return;
        }
        else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
            return;
        }
    }
}
