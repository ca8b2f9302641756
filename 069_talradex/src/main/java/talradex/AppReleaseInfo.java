/*
 * Supplies fixed release metadata for the application: each value sits in a private static field
 * and is returned by a matching instance getter, so every instance reports the same data. The main
 * method passes this class to a viewer, which shows either an info display or a text form.
 */
package talradex;

import java.util.Date;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo 
{
  /**
   * Built from milliseconds since the epoch; the getter returns this shared, mutable Date itself,
   * so changing it affects every caller.
   */
  static private Date buildDate = new Date(1523564447219L);
  public Date getBuildDate() {return buildDate;}
  
  static private String project = "TalraDex";
  public String getProject() {return project;}
  
  static private String buildTimeStamp = "20180412-2220";
  public String getBuildTimeStamp() {return buildTimeStamp;}
  
  static private String copyright = "Example Medsoft GmbH.";
  public String getCopyright() {return copyright;}
  
  static private String mail = "office@medsoft.example";
  public String getMail() {return mail;}
  
  static private String version = "TS-3.3.0-SNAPSHOT";
  public String getVersion() {return version;}
  
  static private String buildRevision = "0";
  public String getBuildRevision() {return buildRevision;}
  
  static private String company = "Example Medsoft GmbH.";
  public String getCompany() {return company;}
  
  static private String buildHost = "jenkins 10.10.8.68";
  public String getBuildHost() {return buildHost;}
  
  static private String buildNumber = "480";
  public String getBuildNumber() {return buildNumber;}
  
  static private String home = "http://www.medsoft.example";
  public String getHome() {return home;}
  
  public AppReleaseInfo()
  {
  }
    
  /**
   * Launch the application.
   */
  public static void main(String[] args) throws Exception
  {
    // Only an exact "-t" as the first argument selects text output; no arguments, or anything
    // else, shows the info view, and later arguments are ignored.
    if ( args.length == 0 || !args[0].equals("-t") )
    {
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
