/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * value set when the class loads. Its command-line entry point passes this class to
 * JReleaseInfoViewer, which shows the values either in a dialog or as text.
 */
package milezo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Date takes milliseconds since the epoch, so this value fixes the build moment; every call
   * returns this same shared Date instance.
   */
  private static Date buildDate = new Date( 1523564469434L );

  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }

  private static String project = "SpiritHL7Mapping";

  @Override
  public String getProject()
  {
    return project;
  }

  private static String buildTimeStamp = "20180412-2221";

  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  private static String copyright = "Acme Health Ltd.";

  @Override
  public String getCopyright()
  {
    return copyright;
  }

  private static String mail = "office@acme-health.example";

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

  private static String company = "Acme Health Ltd.";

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

  private static String home = "http://www.acme-health.example";

  @Override
  public String getHome()
  {
    return home;
  }

  public static void main( String[] args ) throws Exception
  {
    // Only an exact, case-sensitive "-t" as the first argument selects text output; no arguments,
    // or any other first argument such as "-T", opens the dialog.
    if ( args.length == 0 || !args[ 0 ].equals( "-t" ) )
    {
      // show the release info dialog
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
      view.showInfo();
    }
    else
    {
      // show the textual release info
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
      view.showText();
    }
  }

}
