/*
 * Supplies fixed build and release metadata by overriding each getter of the ReleaseInfo base
 * class to return a constant from a private static field. The main method passes this class to a
 * JReleaseInfoViewer and uses the first command-line argument to choose between its text output
 * and its info display.
 */
package ixbelio;

import com.lanbelor.releaseinfo.ReleaseInfo;

/**
 * Subclass of ReleaseInfo holding the build information of this project.
 */
public class AppReleaseInfo extends ReleaseInfo
{

  /**
   * Created once when the class loads. Every getBuildDate call returns this same mutable Date
   * object, so a change one caller makes through it is seen by later callers.
   */
  private static java.util.Date buildDate = new java.util.Date(1523564408667l);

  @Override
  public java.util.Date getBuildDate()
  {
    return buildDate;
  }

  private static String project = "IxbeLio";

  @Override
  public String getProject()
  {
    return project;
  }

  private static String buildTimeStamp = "20180412-2220";

  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  private static String copyright = "Example Vendor GmbH.";

  @Override
  public String getCopyright()
  {
    return copyright;
  }

  private static String mail = "office@vendor.example";

  @Override
  public String getMail()
  {
    return mail;
  }

  private static String version = "TS-3.3.0-SNAPSHOT";

  @Override
  public String getVersion()
  {
    return version;
  }

  private static String buildRevision = "0";

  @Override
  public String getBuildRevision()
  {
    return buildRevision;
  }

  private static String company = "Example Vendor GmbH.";

  @Override
  public String getCompany()
  {
    return company;
  }

  private static String buildHost = "jenkins 10.10.8.68";

  @Override
  public String getBuildHost()
  {
    return buildHost;
  }

  private static String buildNumber = "480";

  @Override
  public String getBuildNumber()
  {
    return buildNumber;
  }

  private static String home = "http://www.vendor.example";

  @Override
  public String getHome()
  {
    return home;
  }

  /**
   * Shows the release information.
   * 
   * @param args
   *        String[] -t -- show the release information as text,
   *        else show it by the viewer's info display
   * @throws Exception
   *         thrown if the viewer fails.
   */
  public static void main(String[] args) throws Exception
  {
    // The length check runs first so an empty argument array never reaches args[0]. Only an exact,
    // case-sensitive "-t" selects text, so "-T" falls through to showInfo.
    if (args.length != 0 && args[0].equals("-t"))
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
