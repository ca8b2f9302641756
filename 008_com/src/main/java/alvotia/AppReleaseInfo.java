/*
 * Holds fixed release metadata in static fields and exposes each value through an instance getter.
 * A main entry point passes this class to a JReleaseInfoViewer, which displays the data either as
 * text or in the viewer.
 */
package alvotia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * All fields are static and set once when the class loads, so every instance reports the same
   * values.
   */
  private static Date  buildDate = new Date(1523564480214L);  
  public  Date getBuildDate() {return buildDate;}

  private static String  project = "AlvoTia";
  public  String getProject() {return project;}

  private static String  buildTimeStamp = "20180412-2221";
  public  String getBuildTimeStamp() {return buildTimeStamp;}

  private static String  copyright = "Example Corp.";
  public  String getCopyright() {return copyright;}

  private static String  mail = "office@examplecorp.example";
  public  String getMail() {return mail;}

  private static String  version = "TS-3.3.0-SNAPSHOT";
  public  String getVersion() {return version;}

  private static String  buildRevision = "0";
  public  String getBuildRevision() {return buildRevision;}

  private static String  company = "Example Corp.";
  public  String getCompany() {return company;}

  private static String  buildHost = "jenkins 10.10.8.68";
  public  String getBuildHost() {return buildHost;}

  private static String  buildNumber = "480";
  public  String getBuildNumber() {return buildNumber;}

  private static String  home = "http://www.examplecorp.example";
  public  String getHome() {return home;}

  // "-t" prints the release info as text, otherwise it is shown in the viewer
  public static void main(String[] args) throws Exception
  {
    // The length check runs first, so an empty argument array reaches the viewer branch instead of
    // failing on args[0]. The match is exact and case-sensitive, so "-T" also goes to the viewer.
    if (args.length!=0 && args[0].equals("-t"))
    {
      // Both branches give the viewer the class object, not an instance.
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
