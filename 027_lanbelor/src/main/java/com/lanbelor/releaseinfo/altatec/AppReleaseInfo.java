/*
 * Supplies fixed release metadata for the AltaTec project through ReleaseInfo overrides, and can
 * display it from the command line. Each getter returns a static field whose value is set in its
 * initializer, so every call yields the same value and nothing is read at runtime. main hands this
 * class to JReleaseInfoViewer, which presents the values either as text or through showInfo.
 */
package com.lanbelor.releaseinfo.altatec;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * This class implements the 'ReleaseInfo' abstract class. Its plain java and easy to access attributes flags.
 * 
 */
public class AppReleaseInfo extends ReleaseInfo {
    
    /**
     * The date is built once from an epoch-millisecond count, and getBuildDate returns this same
     * Date instance on every call.
     */
    private static Date buildDate = new Date( 1742212610023L );
    @Override
    public Date getBuildDate()
    {
        return buildDate;
    }
    
    private static String project = "AltaTec";
    @Override
    public String getProject()
    {
        return project;
    }
    
    private static String buildTimeStamp = "2025-03-17T11:51:09Z";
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
    
    private static String version = "TRUNK-SNAPSHOT";
    @Override
    public String getVersion()
    {
        return version;
    }
    
    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany()
    {
        return company;
    }
    
    private static String buildHost = "buildhost.example 203.0.113.187";
    @Override
    public String getBuildHost()
    {
        return buildHost;
    }
    
    private static String buildNumber = "3128";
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
     * Only the first argument is inspected. An exact, case-sensitive "-t" selects showText, while
     * no arguments or anything else selects showInfo; both branches build the viewer for this same
     * class.
     */
    public static void main( String[] args ) throws Exception {
      JReleaseInfoViewer view = null;
      if (( args.length != 0 ) && ( args[0].equals("-t")))
      {
        view = new JReleaseInfoViewer( com.lanbelor.releaseinfo.altatec.AppReleaseInfo.class);
        view.showText();
      }
      else
      {
        view = new JReleaseInfoViewer( com.lanbelor.releaseinfo.altatec.AppReleaseInfo.class);
        view.showInfo();
      }
    }
}
