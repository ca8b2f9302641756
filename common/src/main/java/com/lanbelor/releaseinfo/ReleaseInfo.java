package com.lanbelor.releaseinfo;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Release data of one part. Each part's AppReleaseInfo extends this class and returns its own
 * values; {@link JReleaseInfoViewer} shows them as text or in a window.
 */
public abstract class ReleaseInfo {

   public abstract java.util.Date getBuildDate();

   public abstract String getProject();

   public abstract String getBuildTimeStamp();

   public abstract String getCopyright();

   public abstract String getMail();

   public abstract String getVersion();

   /**
    * Releases built without a revision number (e.g. from a later build system) don't override this.
    */
   public String getBuildRevision() {
      return "";
   }

   public abstract String getCompany();

   public abstract String getBuildHost();

   public abstract String getBuildNumber();

   public abstract String getHome();

   /**
    * The names and values of this release, in display order.
    */
   public List<String[]> getProperties() {
      List<String[]> props = new ArrayList<String[]>();
      props.add(new String[] {"Project", getProject()});
      props.add(new String[] {"Version", getVersion()});
      props.add(new String[] {"Build Number", getBuildNumber()});
      props.add(new String[] {"Build Revision", getBuildRevision()});
      props.add(new String[] {"Build Date", String.valueOf(getBuildDate())});
      props.add(new String[] {"Build Time Stamp", getBuildTimeStamp()});
      props.add(new String[] {"Build Host", getBuildHost()});
      props.add(new String[] {"Company", getCompany()});
      props.add(new String[] {"Copyright", getCopyright()});
      props.add(new String[] {"Mail", getMail()});
      props.add(new String[] {"Home", getHome()});
      return props;
   }

   /**
    * Shows the release data of a ReleaseInfo class, as text on standard output or in a window.
    */
   public static class JReleaseInfoViewer {

      private final ReleaseInfo info;

      private JFrame frame;

      public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
         this.info = releaseInfoClass.getDeclaredConstructor().newInstance();
      }

      public void showText() {
         for (String[] prop : info.getProperties()) {
            System.out.println(prop[0] + ": " + prop[1]);
         }
      }

      public void showInfo() throws Exception {
         if (GraphicsEnvironment.isHeadless()) {
            throw new java.awt.HeadlessException("no display: use -t for the text view");
         }
         SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
               List<String[]> props = info.getProperties();
               JTable table = new JTable(props.toArray(new String[0][]), new String[] {"Name", "Value"});
               table.setEnabled(false);
               frame = new JFrame(getTitle());
               frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
               frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
               frame.pack();
               frame.setLocationRelativeTo(null);
               frame.setVisible(true);
            }
         });
      }

      public String getTitle() {
         return info.getProject() + " " + info.getVersion();
      }

      /**
       * The window opened by {@link #showInfo()}, or null before it.
       */
      public JFrame getFrame() {
         return frame;
      }
   }
}
