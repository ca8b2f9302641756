/*
 * Holds fixed release and build metadata for the project and exposes it through instance getters,
 * each returning a private static field set once when the class loads. The main method passes this
 * class object to JReleaseInfoViewer and picks showText or showInfo based on the first argument.
 */
package norberix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

// ReleaseInfo Info for NorbeRix

public class AppReleaseInfo extends ReleaseInfo
{
  public Date getBuildDate()
  {
    // Returns the shared Date object itself, so any caller that mutates it changes the value every
    // later caller sees.
    return buildDate;
  }

  private static Date buildDate = new Date(1523564419594L);

  public String getProject()
  {
    return project;
  }

  private static String project = "NorbeRix";

  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  private static String buildTimeStamp = "20180412-2220";

  public String getCopyright()
  {
    return copyright;
  }

  private static String copyright = "Acme Imaging GmbH.";

  public String getMail()
  {
    return mail;
  }

  private static String mail = "office@acme-imaging.example";

  public String getVersion()
  {
    return version;
  }

  private static String version = "TS-3.3.0-SNAPSHOT";

  public String getBuildRevision()
  {
    return buildRevision;
  }

  private static String buildRevision = "0";

  public String getCompany()
  {
    return company;
  }

  private static String company = "Acme Imaging GmbH.";

  public String getBuildHost()
  {
    return buildHost;
  }

  private static String buildHost = "jenkins 10.10.8.68";

  public String getBuildNumber()
  {
    return buildNumber;
  }

  private static String buildNumber = "480";

  public String getHome()
  {
    return home;
  }

  private static String home = "http://www.acme-imaging.example";

  public static void main(String args[]) throws Exception
  {
    // The length test comes first so args[0] is never read from an empty array; the match is exact
    // and case-sensitive, and later arguments are ignored.
    if (args.length == 0 || !args[0].equals("-t"))
    {
      // The viewer gets the class itself, not an instance.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
