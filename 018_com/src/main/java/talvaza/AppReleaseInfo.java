/*
 * Supplies fixed build and vendor metadata by overriding each ReleaseInfo getter to return a
 * private static field set when the class loads. No code in this class reassigns those fields, so
 * every instance reports the same values. The main method hands this class to a JReleaseInfoViewer
 * and picks showText or showInfo from the arguments.
 */
package talvaza;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Built from a fixed count of milliseconds since the epoch; getBuildDate hands every caller
     * this one Date instance rather than a copy.
     */
    private static Date buildDate = new Date( 1523564422847L );
    @Override
    public Date getBuildDate() { return buildDate; }

    private static String project = "TalvaZa";
    @Override
    public String getProject() { return project; }

    private static String buildTimeStamp = "20180412-2220";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright() { return copyright; }

    private static String mail = "office@example-vendor.example";
    @Override
    public String getMail() { return mail; }

    private static String version = "TS-3.3.0-SNAPSHOT";
    @Override
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    @Override
    public String getBuildRevision() { return buildRevision; }

    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "480";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.example-vendor.example";
    @Override
    public String getHome() { return home; }

    public static void main(String[] args) throws Exception {
        // The length check runs first, so args[0] is never read when there are no arguments. Only
        // an exact "-t" selects showText; no arguments, or any other first argument such as "-x",
        // reaches showInfo.
        if ( args.length != 0 && args[0].equals( "-t" ) ) {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );

            view.showInfo();
        }
    }

}
