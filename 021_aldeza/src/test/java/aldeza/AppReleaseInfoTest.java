/*
 * Runs AppReleaseInfo.main twice. With -t, the release values must be printed to standard output,
 * which the test captures through a UTF-8 print stream and restores in finally. With no arguments,
 * a visible window titled with project and version must open, and its table must have eleven rows.
 * The window is picked from all frames by that title and disposed at the end.
 */
package aldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

public class AppReleaseInfoTest {

   @Test
   public void textViewPrintsThePartsValues() throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Autoflush is on so that every println reaches buf before it is read.
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      try {
         AppReleaseInfo.main(new String[] {"-t"});
      } finally {
         System.setOut(out);
      }
      String text = buf.toString("UTF-8");
      assertTrue(text, text.contains("Project: AldeZa"));
      assertTrue(text, text.contains("Version: TS-3.3.0-SNAPSHOT"));
      assertTrue(text, text.contains("Build Number: 480"));
      assertTrue(text, text.contains("Build Time Stamp: 20180412-2220"));
      assertTrue(text, text.contains("Home: http://www.vendor.example"));
   }

   @Test
   public void windowShowsTheSameValues() throws Exception {
      AppReleaseInfo.main(new String[0]);
      JFrame window = null;
      for (Frame frame : Frame.getFrames()) {
         if (frame.isVisible() && "AldeZa TS-3.3.0-SNAPSHOT".equals(frame.getTitle())) {
            window = (JFrame) frame;
         }
      }
      assertNotNull("no window titled with project and version", window);
      // The first component of the content pane must be a scroll pane whose view is the table; row
      // 0 holds Project and row 7 the vendor name in column 1.
      JTable table = (JTable) ((JScrollPane) window.getContentPane().getComponent(0)).getViewport().getView();
      assertEquals(11, table.getRowCount());
      assertEquals("Project", table.getValueAt(0, 0));
      assertEquals("AldeZa", table.getValueAt(0, 1));
      assertEquals("Example Vendor Ltd.", table.getValueAt(7, 1));
      window.dispose();
   }
}
