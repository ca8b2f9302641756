/*
 * Supplies fixed build and release details through the ReleaseInfo base type, with each overridden
 * getter returning a private static constant. Its main method passes this class to a viewer that
 * either shows the details or emits them as text. Because every field is static, all instances
 * report the same values.
 */
package telvorix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * Built from a millisecond count since the Unix epoch and set when the class loads, before any
     * getter can return it.
     */
    private static Date buildDate = new Date(1523564473344L);

    @Override
    public String getProject() {
        return project;
    }

    private static String project = "TMedHL7Module";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String buildTimeStamp = "20180412-2221";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String copyright = "Example Vendor Ltd.";

    @Override
    public String getMail() {
        return mail;
    }

    private static String mail = "office@vendor.example";

    @Override
    public String getVersion() {
        return version;
    }

    private static String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String buildRevision = "0";

    @Override
    public String getCompany() {
        return company;
    }

    private static String company = "Example Vendor Ltd.";

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String buildNumber = "480";

    @Override
    public String getHome() {
        return home;
    }

    private static String home = "http://www.vendor.example";

    public static void main(String args[]) throws Exception {
        // No argument, or a first argument other than -t, selects showInfo. The length check runs
        // first, so an empty args array never reaches args[0].
        if ((args.length == 0) || !(args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            // With -t, the same class goes to the viewer, but showText outputs the details
            // instead.
            view.showText();
        }
    }
}
