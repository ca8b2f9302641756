package evnetia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Build information.
 */
public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Milliseconds since the epoch. The getter hands out this same Date instance on every call, so
     * a change made through it is seen by every later caller.
     */
    private static Date buildDate = new Date(1523564418161L);
    /**
     * @return build date
     * 20180412-2220
     */
    @Override
    public Date getBuildDate()
    {
        return AppReleaseInfo.buildDate;
    }

    /**
     * All values are static, so every instance of this class reports the same build information.
     */
    private static String project = "EvneTia";
    /**
     * @return name of the project
     * EvneTia
     */
    @Override
    public String getProject()
    {
        return AppReleaseInfo.project;
    }

    private static String buildTimeStamp = "20180412-2220";
    /**
     * @return timestamp of the build
     * 20180412-2220
     */
    @Override
    public String getBuildTimeStamp()
    {
        return AppReleaseInfo.buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";
    /**
     * @return copyright of the library
     */
    @Override
    public String getCopyright()
    {
        return AppReleaseInfo.copyright;
    }

    private static String mail = "office@vendor.example";
    /**
     * @return mail-adress
     */
    @Override
    public String getMail()
    {
        return AppReleaseInfo.mail;
    }

    private static String version = "TS-3.3.0-SNAPSHOT";
    /**
     * @return version of module or library
     * TS-3.3.0-SNAPSHOT
     */
    @Override
    public String getVersion()
    {
        return AppReleaseInfo.version;
    }

    private static String buildRevision = "0";
    /**
     * @return build revision of the library
     * 0
     */
    @Override
    public String getBuildRevision()
    {
        return AppReleaseInfo.buildRevision;
    }

    private static String company = "Example Vendor GmbH.";
    /**
     * @return company of the library
     */
    @Override
    public String getCompany()
    {
        return AppReleaseInfo.company;
    }

    private static String buildHost = "jenkins.example 10.10.8.68";
    /**
     * @return host name on which the build was executed
     */
    @Override
    public String getBuildHost()
    {
        return AppReleaseInfo.buildHost;
    }

    /**
     * Build number and revision are kept as strings, not parsed numbers.
     */
    private static String buildNumber = "480";
    /**
     * @return buildnumber from the build server
     * 480
     */
    @Override
    public String getBuildNumber()
    {
        return AppReleaseInfo.buildNumber;
    }

    private static String home = "http://www.vendor.example";
    /**
     * @return home address of the library
     */
    @Override
    public String getHome()
    {
        return AppReleaseInfo.home;
    }

    /**
     * Shows the release info.
     * @param args if args[0] is -t the info is shown as text
     */
    public static void main( String[] args  ) throws Exception
    {
      // The length check comes first so that running without arguments takes the else branch
      // instead of throwing on args[0]. Only an exact, case-sensitive "-t" selects the text
      // output; any other first argument shows the info view.
      if ( args.length != 0 && args[ 0 ].equals( "-t" ) )
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
        view.showText();
      }
      else
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
        view.showInfo();
      }
    }
}
