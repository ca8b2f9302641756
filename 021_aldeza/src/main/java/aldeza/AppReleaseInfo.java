/*
 * Supplies fixed release metadata for the application and a command-line entry point that displays
 * it. Each accessor inherited from ReleaseInfo is overridden to return a private static field, so
 * every instance reports the same values. The main method hands this class to JReleaseInfoViewer,
 * which shows the data through showInfo or, when the first argument is -t, through showText.
 */
package aldeza;

import com.lanbelor.releaseinfo.ReleaseInfo;

public class AppReleaseInfo extends ReleaseInfo {

   /**
    * Built once from a fixed millisecond count when the class loads; getBuildDate returns this
    * same Date object on every call.
    */
   private static java.util.Date buildDate = new java.util.Date(1523564431129L);
   @Override
   public java.util.Date getBuildDate() {
      return buildDate;
   }

   private static String project = "AldeZa";
   @Override
   public String getProject() {
      return project;
   }

   private static String buildTimeStamp = "20180412-2220";
   @Override
   public String getBuildTimeStamp() {
      return buildTimeStamp;
   }

   private static String copyright = "Example Vendor Ltd.";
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

   private static String company = "Example Vendor Ltd.";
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
    * The main method of the class.
    *
    * @param args the arguments of the program.
    *
    * @throws Exception if a problem occurs when executing the program.
    */
   public static void main(String[] args) throws Exception {
      // The length check runs first so args[0] is read only when it exists. With no arguments, or
      // any first argument other than exactly -t (case-sensitive), showInfo runs; any later
      // arguments are ignored.
      if (0 == args.length || !args[0].equals("-t")) {
         JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
         view.showInfo();
      } else {
         JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
         view.showText();
      }
   }

}
