/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return its own private
 * static constant, and offers a main entry point that hands this class to a JReleaseInfoViewer.
 */
package torlaren;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{


/**
 * Given as milliseconds since the epoch; every call returns this same Date instance, so changes
 * made through it are seen by later callers.
 */
private static Date buildDate = new Date(1523564486796L);
@Override
public Date getBuildDate() {return buildDate;}


private static String project = "TorlaRen";
@Override
public String getProject() {return project;}


private static String buildTimeStamp = "20180412-2221";
@Override
public String getBuildTimeStamp() {return buildTimeStamp;}


private static String copyright = "Example Corp.";
@Override
public String getCopyright() {return copyright;}


private static String mail = "office@company.example";
@Override
public String getMail() {return mail;}


private static String version = "TS-3.3.0-SNAPSHOT";
@Override
public String getVersion() {return version;}


private static String buildRevision = "0";
@Override
public String getBuildRevision() {return buildRevision;}


private static String company = "Example Corp.";
@Override
public String getCompany() {return company;}


private static String buildHost = "jenkins 10.10.8.68";
@Override
public String getBuildHost() {return buildHost;}


private static String buildNumber = "480";
@Override
public String getBuildNumber() {return buildNumber;}


private static String home = "http://www.company.example";
@Override
public String getHome() {return home;}


  public static void main(String[] args)throws Exception 
  {
    // The length check runs first so an empty array never reaches args[0]; only an exact "-t"
    // selects showText, while "-T" or no arguments fall through to showInfo.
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
