/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, so every call gives the same values. The main method opens a JReleaseInfoViewer on
 * this class, choosing between a text and an info display from the first command-line argument.
 */
package torviria;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Built once from a fixed epoch-millisecond value, and getBuildDate returns this same Date
     * object to every caller.
     */
    final private static Date buildDate = new Date( 1523564458987L );

    @Override
    public Date getBuildDate() {
        return AppReleaseInfo.buildDate;
    }

    final private static String project = "TorviRia";

    @Override
    public String getProject() {
        return AppReleaseInfo.project;
    }

    final private static String buildTimeStamp = "20180412-2220";

    @Override
    public String getBuildTimeStamp() {
        return AppReleaseInfo.buildTimeStamp;
    }

    final private static String copyright = "Acme Imaging GmbH.";

    @Override
    public String getCopyright() {
        return AppReleaseInfo.copyright;
    }

    final private static String mail = "office@acme-imaging.example";

    @Override
    public String getMail() {
        return AppReleaseInfo.mail;
    }

    final private static String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public String getVersion() {
        return AppReleaseInfo.version;
    }

    final private static String buildRevision = "0";

    @Override
    public String getBuildRevision() {
        return AppReleaseInfo.buildRevision;
    }

    final private static String company = "Acme Imaging GmbH.";

    @Override
    public String getCompany() {
        return AppReleaseInfo.company;
    }

    final private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost() {
        return AppReleaseInfo.buildHost;
    }

    final private static String buildNumber = "480";

    @Override
    public String getBuildNumber() {
        return AppReleaseInfo.buildNumber;
    }

    final private static String home = "http://www.acme-imaging.example";

    @Override
    public String getHome() {
        return AppReleaseInfo.home;
    }

    /**
     * With "-t" as the first argument the viewer shows text; any other argument, or none, leads to
     * showInfo.
     */
    public static void main( final String[] args ) throws Exception {

        // The length check runs first so an empty argument array short-circuits before args[0] is
        // read; the match on "-t" is exact and case-sensitive.
        if ((args.length != 0) && args[0].equals( "-t" )) {
            // Both branches hand the viewer the class object rather than an instance; only the
            // display call afterwards differs.
            final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        } else {
            final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showInfo();
        }
    }

}
