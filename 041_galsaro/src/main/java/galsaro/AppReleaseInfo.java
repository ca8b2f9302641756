/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, and offers an entry point that passes this class to a viewer. All values are set once
 * when the class loads and never change at runtime, so every instance reports the same data.
 */
package galsaro;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * The build date is held as epoch milliseconds and wrapped in one Date object that is created at
   * class load and shared by all callers.
   */
  private static Date buildDate = new Date(1523564495186L); // Thu Apr 12 22:21:35 CEST 2018

  @Override
  public Date getBuildDate() {
    return buildDate;
  }

  private static String project = "GalsaRo";

  @Override
  public String getProject() {
    return project;
  }

  private static String buildTimeStamp = "20180412-2221";

  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static String copyright = "Example Vendor GmbH.";

  @Override
  public String getCopyright() {
    return copyright;
  }

  private static String mail = "office@vendor.example";

  @Override
  public String getMail() {
    return mail;
  }

  private static String version = "TS-3.3.0-SNAPSHOT";

  @Override
  public String getVersion() {
    return version;
  }

  private static String buildRevision = "0";

  @Override
  public String getBuildRevision() {
    return buildRevision;
  }

  private static String company = "Example Vendor GmbH.";

  @Override
  public String getCompany() {
    return company;
  }

  private static String buildHost = "jenkins 10.10.8.68";

  @Override
  public String getBuildHost() {
    return buildHost;
  }

  private static String buildNumber = "480";

  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  private static String home = "http://www.vendor.example";

  @Override
  public String getHome() {
    return home;
  }

  /**
   * A first argument of exactly -t calls showText; no argument or any other first argument calls
   * showInfo. The length check comes first, so an empty array never reaches args[0].
   */
  public static void main(String[] args) throws Exception {
    if ((args.length != 0) && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
