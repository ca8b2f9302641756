package prineto;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Each override returns a static field set in this class, so every instance reports the same
 * values.
 */
public class AppReleaseInfo extends ReleaseInfo {

    //=== You can make all changes below:

    private static Date buildDate = new java.util.Date(1523564412356L);
    /**
     * Returns the same static Date object on every call, so a change one caller makes to it is
     * seen by all later callers.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    // replace with your project name
    private static String project = "PrineTo";

    @Override
    public String getProject() {
        return project;
    }

    // replace with your buildTimeStamp
    private static String buildTimeStamp = "20180412-2220";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    // replace with your copyright
    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    // replace with your mail
    private static String mail = "office@vendor.example";

    @Override
    public String getMail() {
        return mail;
    }

    // replace with your version
    private static String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public String getVersion() {
        return version;
    }


    // replace with your buildRevision
    private static String buildRevision = "0";

    @Override
    public String getBuildRevision() {
        return buildRevision; 
    }



    // replace with your company
    private static String company = "Example Vendor GmbH.";

    @Override
    public String getCompany() {
        return company;
    }

    // replace with your buildHost
    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost() {
        return buildHost;
    }


    // replace with your buildNumber
    private static String buildNumber = "480";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    // replace with your home website URL (Download page)
    private  static String home =  "http://www.vendor.example";

    @Override
    public String getHome() {
        return home;
    }


    //test from console
    public static void main(String[] args) throws Exception {
        // Only a first argument of exactly "-t" selects showText. No arguments, or any other first
        // argument, selects showInfo, and further arguments are ignored.
        if (args.length == 0 || !args[0].equals("-t")) {
            final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
