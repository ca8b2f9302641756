/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field, and its main method passes this class to a JReleaseInfoViewer for display. The fields are
 * never reassigned here, so every instance reports the same values.
 */
package melvorio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

    /**
     * The Date is built from a millisecond count since the epoch and is returned by reference, so
     * a caller that mutates it changes what later callers see.
     */
    private static Date buildDate = new Date(1523564499640L);

    @Override
    public Date getBuildDate()
    {
        return AppReleaseInfo.buildDate;
    }

    private static String project = "MelvoRio";

    @Override
    public String getProject()
    {
        return AppReleaseInfo.project;
    }

    private static String buildTimeStamp = "20180412-2221";

    @Override
    public String getBuildTimeStamp()
    {
        return AppReleaseInfo.buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright()
    {
        return AppReleaseInfo.copyright;
    }

    private static String mail = "office@example-vendor.example";

    @Override
    public String getMail()
    {
        return AppReleaseInfo.mail;
    }

    private static String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public String getVersion()
    {
        return AppReleaseInfo.version;
    }

    private static String buildRevision = "0";

    @Override
    public String getBuildRevision()
    {
        return AppReleaseInfo.buildRevision;
    }

    private static String company = "Example Vendor GmbH.";

    @Override
    public String getCompany()
    {
        return AppReleaseInfo.company;
    }

    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost()
    {
        return AppReleaseInfo.buildHost;
    }

    private static String buildNumber = "480";

    @Override
    public String getBuildNumber()
    {
        return AppReleaseInfo.buildNumber;
    }

    private static String home = "http://www.example-vendor.example";

    @Override
    public String getHome()
    {
        return AppReleaseInfo.home;
    }

    /**
     * The length check runs first so an empty args array never reaches args[0].
     */
    public static void main(final String[] args) throws Exception
    {
        // Only a first argument exactly equal to "-t" selects text output. No arguments or any
        // other first argument falls through to showInfo.
        if (args.length != 0 && args[0].equals("-t"))
        {
            // The viewer receives the class object, not an instance.
            final JReleaseInfoViewer view = new JReleaseInfoViewer(
                    AppReleaseInfo.class);
            view.showText();
        }
        else
        {
            final JReleaseInfoViewer view = new JReleaseInfoViewer(
                    AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
