/*
 * Holds fixed build metadata in static fields and exposes each through a public instance getter,
 * so callers reading the inherited ReleaseInfo type get these values. The main method hands this
 * class to a viewer and picks text or info display from the first argument.
 */
package obdavik;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo
    extends ReleaseInfo
{
  /**
   * The constructor argument is milliseconds since the epoch.
   */
  private static Date buildDate = new Date(1523564476663L);
  public Date getBuildDate() { return buildDate; }

  private static String project = "ObdaVik";
  public String getProject() { return project; }

  private static String buildTimeStamp = "20180412-2221";
  public String getBuildTimeStamp() { return buildTimeStamp;  }

  private static String copyright = "Example Vendor Ltd.";
  public String getCopyright() { return copyright; }

  private static String mail = "office@example-vendor.example";
  public String getMail() { return mail; }

  private static String version = "TS-3.3.0-SNAPSHOT";
  public String getVersion() { return version; }

  private static String buildRevision = "0";
  public String getBuildRevision() { return buildRevision; }

  private static String company = "Example Vendor Ltd.";
  public String getCompany() { return company; }

  private static String buildHost = "jenkins 10.10.8.68";
  public String getBuildHost() { return buildHost; }

  private static String buildNumber = "480";
  public String getBuildNumber() { return buildNumber; }

  private static String home = "http://www.example-vendor.example";
  public String getHome() { return home; }

  public static void main(String[] args)
      throws Exception
  {
    // The length test comes first so that running with no arguments skips args[0] rather than
    // throwing; only an exact "-t" selects text, and anything else falls through to showInfo.
    if(args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
