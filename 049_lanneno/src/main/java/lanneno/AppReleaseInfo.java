/*
 * Supplies fixed build and release metadata through getters on a ReleaseInfo subclass, each
 * returning a static field set when the class loads. The main method passes this class to a
 * JReleaseInfoViewer and shows the text form when the first argument is "-t", otherwise the info
 * form.
 */
package lanneno;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{
  /**
   * Built from milliseconds since the epoch; the getter hands out this same Date instance rather
   * than a copy.
   */
  private static Date buildDate = new Date(1523564498442L);
  
  public Date getBuildDate()
  {
    return buildDate;
  }
  
  private static String project = "SpiritXDSHL7Srv";
  
  public String getProject()
  {
    return project;
  }
  
  private static String buildTimeStamp = "20180412-2221";
  
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }
  
  private static String copyright = "Example Vendor GmbH.";
  
  public String getCopyright()
  {
    return copyright;
  }
  
  private static String mail = "office@vendor.example";
  
  public String getMail()
  {
    return mail;
  }
  
  private static String version = "TS-3.3.0-SNAPSHOT";
  
  public String getVersion()
  {
    return version;
  }
  
  private static String buildRevision = "0";
  
  public String getBuildRevision()
  {
    return buildRevision;
  }
  
  private static String company = "Example Vendor GmbH.";
  
  public String getCompany()
  {
    return company;
  }
  
  private static String buildHost = "jenkins 203.0.113.68";
  
  public String getBuildHost()
  {
    return buildHost;
  }
  
  private static String buildNumber = "480";
  
  public String getBuildNumber()
  {
    return buildNumber;
  }
  
  private static String home = "http://www.vendor.example";
  
  public String getHome()
  {
    return home;
  }
  
  public static void main(String[] args)
    throws Exception
  {
    // The length test runs first so an empty argument array never reaches args[0]; any other first
    // argument, such as "-x", falls through to the else branch.
    if ((args.length != 0) && (args[0].equals("-t")))
    {
	  JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else
    {  	  
	  JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      // Both branches build an identical viewer; only the display call differs.
      view.showInfo();
    }
  }
}
