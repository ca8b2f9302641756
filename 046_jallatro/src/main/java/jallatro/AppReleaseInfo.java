/*
 * Holds fixed build metadata for the application as static values, exposed through instance
 * getters that override or supply the accessors of ReleaseInfo. A command-line entry point hands
 * this class to a JReleaseInfoViewer and asks it for either a text or an interactive display,
 * chosen by the first argument.
 */
package jallatro;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

/**
 * Each getter reads a static field, so every instance reports identical values.
 */
public java.util.Date getBuildDate() { return buildDate ; };    	    
/**
 * Built once at class load; the getter returns this same mutable Date, so a caller changing it
 * alters what every later caller sees.
 */
private static Date buildDate = new Date(1523564407882L);
           
                    
public String getProject() { return project ; };    	    
private static String project = "JallaTro";
           
                    
public String getBuildTimeStamp() { return buildTimeStamp ; };    	    
private static String buildTimeStamp = "20180412-2220";
           
                    
public String getCopyright() { return copyright ; };    	    
private static String copyright = "Example Corp.";
           
                    
public String getMail() { return mail ; };    	    
private static String mail = "office@vendor.example";
           
                    
public String getVersion() { return version ; };    	    
private static String version = "TS-3.3.0-SNAPSHOT";
           
                    
public String getBuildRevision() { return buildRevision ; };    	    
private static String buildRevision = "0";
           
                    
public String getCompany() { return company ; };    	    
private static String company = "Example Corp.";
           
                    
public String getBuildHost() { return buildHost ; };    	    
private static String buildHost = "jenkins 10.10.8.68";
           
                    
public String getBuildNumber() { return buildNumber ; };    	    
private static String buildNumber = "480";
           
                    
public String getHome() { return home ; };    	    
private static String home = "http://www.vendor.example";
           
        

 
  /**
   * Shows the release info, as text if the first argument is "-t".
   * @param args "-t" to show the info as text
   */
  public static void main(String [] args) throws Exception {
    JReleaseInfoViewer view;
    // The length check runs first so empty arguments never index args[0]; matching is
    // case-sensitive, so "-T" takes the else branch.
    if ((args.length != 0) && (args[0].equals("-t"))) {
      // The viewer receives the class object, not an instance.
      view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

    
}
