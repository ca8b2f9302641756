/*
 * Supplies fixed build and release metadata: each ReleaseInfo getter is overridden to return a
 * private static constant, so the values never change at run time. The main method lets the class
 * run on its own, passing this class to a JReleaseInfoViewer and choosing text or info display
 * from the command-line arguments.
 */
package zendevia;

import com.lanbelor.releaseinfo.ReleaseInfo;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build date is kept as epoch milliseconds, and getBuildDate hands out this one shared
     * Date object on every call.
     */
    private static java.util.Date buildDate = new java.util.Date(
            1523564456428L);

    @Override
    public java.util.Date getBuildDate() {
        return buildDate;
    }
    private static String project = "ZendeVia";

    @Override
    public String getProject() {
        return project;
    }
    private static String buildTimeStamp = "20180412-2220";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }
    private static String mail = "office@examplevendor.example";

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
    private static String home = "http://www.examplevendor.example";

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // Checking the length first avoids an index error when there are no arguments; only an
        // exact "-t" as the first argument selects text output, and anything else, including no
        // arguments, shows info.
        if ((args.length != 0) && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
