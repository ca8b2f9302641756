/*
 * Supplies fixed build and release metadata through getters on a subclass of the library's
 * release-info type, each returning a static value set when the class loads. The main method opens
 * a viewer on this class, printing text when the first argument is "-t" and showing the info view
 * otherwise.
 */
package syrevex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Every field is static, so all instances report the same values.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The getter hands out this one shared mutable Date, so a caller that changes it alters what
     * later calls return.
     */
    private static Date buildDate = new Date(1626881829386l);
    public Date getBuildDate() {
        return buildDate;
    }
    private static String project = "SyreVex";

    public String getProject() {
        return project;
    }
    private static String buildTimeStamp = "20210721-1737";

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
    private static String version = "TS-3.2.0";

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
    private static String buildNumber = "1171";

    public String getBuildNumber() {
        return buildNumber;
    }
    private static String home = "http://www.vendor.example";

    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // Checking the length first keeps args[0] from throwing on an empty array; no arguments,
        // or any other first argument, leads to the info view.
        if (((args.length != 0) && (args[0].equals("-t")))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
