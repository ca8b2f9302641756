/*
 * Holds fixed build metadata in static fields and exposes each through a plain instance getter on
 * a ReleaseInfo subclass. The main method hands this class to a viewer, showing text output when
 * the first argument is "-t" and the info display otherwise.
 */
package dorsanor;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo
{

    // ***** start release information *****

    private static java.util.Date buildDate = new java.util.Date(1523564457033L);
    public java.util.Date getBuildDate ()
    {
       return buildDate;
    }

    private static String project = "DorsaNor";
    public String getProject ()
    {
       return project;
    }

    private static String buildTimeStamp = "20180412-2220";
    public String getBuildTimeStamp ()
    {
       return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";
    public String getCopyright ()
    {
       return copyright;
    }

    private static String mail = "office@vendor.example";
    public String getMail ()
    {
       return mail;
    }

    private static String version = "TS-3.3.0-SNAPSHOT";
    public String getVersion ()
    {
       return version;
    }

    private static String buildRevision = "0";
    public String getBuildRevision ()
    {
       return buildRevision;
    }

    private static String company = "Example Vendor GmbH.";
    public String getCompany ()
    {
       return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost ()
    {
       return buildHost;
    }

    private static String buildNumber = "480";
    public String getBuildNumber ()
    {
       return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    public String getHome ()
    {
       return home;
    }

    // ***** end *****

    public static void main (String[] args) throws Exception
    {
       // The length check runs first, so an empty argument list goes to the else branch instead of
       // throwing on args[0]. Only an exact, case-sensitive "-t" selects text.
       if (args.length != 0 && args[0].equals ("-t")) {
          JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
          view.showText ();
       }
       else {
          // Any other first argument, or none, opens the info display. Both branches pass the
          // class object, not an instance.
          JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
          view.showInfo ();
       }
    }



}
