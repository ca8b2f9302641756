/*
 * Supplies fixed release details through instance getters, each returning a private static field
 * set once when the class loads. `main` hands the class object to a viewer and picks `showText` or
 * `showInfo` from the first argument.
 */
package norletec;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * All values are static, so every instance reports the same data.
 */
public class AppReleaseInfo extends ReleaseInfo {
  /**
   * Built from a fixed millisecond count, and the getter returns this same mutable `Date` to every
   * caller.
   */
  private static Date buildDate = new Date(1523564429350L);
  public Date getBuildDate() {
    return buildDate;
  }


  private static String project = "NorleTec";
  public String getProject() {
    return project;
  }


  private static String buildTimeStamp = "20180412-2220";
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }


  private static String copyright = "Example Vendor Ltd.";
  public String getCopyright() {
    return copyright;
  }


  private static String mail = "office@vendor.example";
  public String getMail() {
    return mail;
  }


  private static String version = "TS-3.3.0-SNAPSHOT";
  public String getVersion() {
    return version;
  }


  private static String buildRevision = "0";
  public String getBuildRevision() {
    return buildRevision;
  }


  private static String company = "Example Vendor Ltd.";
  public String getCompany() {
    return company;
  }


  private static String buildHost = "jenkins 10.10.8.68";
  public String getBuildHost() {
    return buildHost;
  }


  private static String buildNumber = "480";
  public String getBuildNumber() {
    return buildNumber;
  }


  private static String home = "http://www.vendor.example";
  public String getHome() {
    return home;
  }


  public static void main(String[] args) throws Exception {

    JReleaseInfoViewer view;

    // The length check runs first, so `args[0]` is never read on an empty array; only an exact
    // "-t" selects text output.
    if (args.length == 0 || !args[0].equals("-t")) {
      view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else {
      view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
