/*
 * A Swing dialog that collects the settings for a DICOM import and reports the user's choice to
 * registered listeners. These settings are the archive, the called and calling AE titles, the host
 * and the port. The constructor builds the input, log and button panels, then fills the archive
 * combo with the device manager's "ARCHIVE" devices. Picking an archive reloads the called-AE
 * combo and the title-to-AE map. Picking a called AE fills host and port from that AE's first
 * network connection. Import validates the fields and notifies listeners of success, while cancel
 * notifies them and hides the dialog; callers then read the close status and the field getters.
 */
package com.lanbelor.exchange.in.dicom;

import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class DicomImportDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 3344981035707545688L;
    /**
     * Bounds the dialog is centred in each time it is shown; setVisible(true) reads it, so it must
     * be set.
     */
    private Rectangle parent_bounds = null;

    private DicomDeviceManager manager = null;
    /**
     * Maps each title listed in the called-AE combo to its AE object. It is cleared and rebuilt on
     * every archive selection; for a duplicate title the later AE wins, though both entries appear
     * in the combo.
     */
    private Hashtable<String, DicomNetworkAE> ae_title_map = new Hashtable<String, DicomNetworkAE>();

    private JComboBox          archive       = new JComboBox();
    private JComboBox          called_ae     = new JComboBox();
    private JTextField         calling_ae    = new JTextField();
    private JTextField         host          = new JTextField();
    private JTextField         port          = new JTextField();
    private JTextArea          log_area      = new JTextArea();
    private JButton            dicom_import  = null;
    private JButton            cancel        = null;

    /**
     * Stays -1 until the user either passes import validation (OK) or presses cancel (CANCEL).
     */
    private int close_status = -1;

    public static final int CLOSE_STATUS_CANCEL  = 0;
    public static final int CLOSE_STATUS_OK      = 1;

    private List<DicomImportListener> listeners = new ArrayList<DicomImportListener>();

    /**
     * With no owner and 500x500 bounds at the origin, centring gives x = 0 + (500-500)/2 = 0 and y
     * = 0, so the dialog opens at the top-left corner.
     */
    public static void main(String[] args) throws Exception {
        DicomImportDialog frame = new DicomImportDialog(null, new Rectangle(new Dimension(500, 500)), "Dicom Import", false);
        frame.setVisible(true);

    }

    /**
     * The title-bar close button is ignored, so the cancel button is the path in this class that
     * hides the dialog and notifies listeners.
     */
    public DicomImportDialog(JFrame owner, Rectangle parent_bounds, String title, boolean is_modal) {
        super(owner, title, is_modal);
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.parent_bounds  = parent_bounds;

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(getInputPanel());
        p.add(getLogPanel());
        p.add(getControlPanel());

        // A failure loading archives is only printed, and the dialog still opens with whatever
        // archive entries were added before the failure.
        try {
            getArchives();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getContentPane().add(p);
    }

    public void addDicomImportListener(DicomImportListener listener) {
       listeners.add(listener);
    }

    public void removeDicomImportListener(DicomImportListener listener) {
       listeners.remove(listener);
    }

    public void importDicomDirImages(File dicom_dir) {
       this.setVisible(true);
    }

    public void setVisible(boolean visible) {
       // Example: parent bounds at (100, 50) sized 1000x800 give x = 100 + (1000-500)/2 = 350 and
       // y = 50 + (800-500)/2 = 200.
       if(visible) {
           // center a 500x500 dialog within the parent bounds
           this.setBounds((int)(parent_bounds.x+(parent_bounds.getWidth()-500.0)/2.0),
                          (int)(parent_bounds.y+(parent_bounds.getHeight()-500.0)/2.0),
                          500, 500);
       }

       super.setVisible(visible);
    }


    private JPanel getInputPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel p1 = new JPanel();
        p1.setBorder(new TitledBorder("Archive settings"));
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        p1.add(getAttributePanel("Archive:", archive));
        p1.add(getAttributePanel("Called AE-Title:", called_ae));
        // Default calling AE title; the field stays editable.
        calling_ae.setText("XDM_DICOM");
        p1.add(getAttributePanel("Calling AE-Title:", calling_ae));

        // Selection changes in both combos are handled in actionPerformed, which loads AEs for an
        // archive and host and port for an AE.
        archive.addActionListener(this);
        called_ae.addActionListener(this);


        JPanel p2 = new JPanel();
        p2.setBorder(new TitledBorder("Connection settings"));
        p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
        p2.add(getAttributePanel("Host:", host));
        p2.add(getAttributePanel("Port:", port));

        p.add(p1);
        p.add(p2);

        return p;
    }

    private JPanel getLogPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(new JScrollPane(log_area));

        return p;
    }

    private JPanel getControlPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

        dicom_import = new JButton("import");
        dicom_import.addActionListener(this);
        cancel   = new JButton("cancel");
        cancel.addActionListener(this);

        p.add(dicom_import);
        p.add(cancel);

        return p;
    }

    /**
     * The manager is kept in a field because actionPerformed uses it to look up the selected
     * device. A blank first entry means no archive is chosen at first.
     */
    private void getArchives() throws Exception {
        ae_title_map.clear();
        manager = new DicomDeviceManager();
        DicomDevice[] archives = manager.getDeviceListForType("ARCHIVE");

        archive.addItem("");
        for(int i = 0; i < archives.length; i++) {
            archive.addItem(archives[i].getDicomDeviceName());
        }
    }

    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == archive) {
            // A null or blank archive selection empties the called-AE list instead of loading AEs.
            if(archive.getSelectedItem() != null && ((String)archive.getSelectedItem()).length() != 0) {
                ae_title_map.clear();

                try{
                    DicomDevice device = manager.getDeviceForName((String)archive.getSelectedItem());
                    DicomNetworkAE[] aes = device.getNetworkAEList();
                    // Old entries are removed before the new device's AEs are added, with a blank
                    // entry first so no AE is preselected.
                    called_ae.removeAllItems();
                    called_ae.addItem("");
                    for(int i = 0; i < aes.length; i++) {
                        ae_title_map.put(aes[i].getDicomAETitle(), aes[i]);
                        called_ae.addItem(aes[i].getDicomAETitle());
                    }
                }catch(NamingException e1) {
                    e1.printStackTrace();
                }catch(IOException e1) {
                    e1.printStackTrace();
                }
            }
            else
                called_ae.removeAllItems();
        }
        else if(e.getSource() == called_ae && called_ae.getSelectedItem() != null && ((String)called_ae.getSelectedItem()).length() != 0) {
            // Only the first network connection of the chosen AE is used, and it overwrites
            // whatever host and port were typed before.
            DicomNetworkAE ae = ae_title_map.get(called_ae.getSelectedItem());
            DicomNetworkConnection[] connections = ae.getNetworkConnectionList();
            host.setText(connections[0].getDicomHostnameTranslated());
            port.setText(connections[0].getDicomPort()+"");
        }

        // A plain if rather than else-if, so button clicks are checked after the combo handling
        // above.
        if(e.getSource() == dicom_import) {
            // Checks run in order, and the first missing field shows its message and stops the
            // import, so listeners hear nothing until every field is filled.
            if(called_ae.getSelectedItem() == null || called_ae.getSelectedItem().toString().length() == 0) {
                showInfoMessage("Please select called AE-Title!");
            }
            else if(calling_ae.getText().length() == 0) {
                showInfoMessage("Please select calling AE-Title!");
            }
            else if(host.getText().length() == 0 || port.getText().length() == 0) {
                showInfoMessage("Please insert connection parameters!");
            }
            else {
                // The status is set to OK before listeners run, so it stays OK even if a listener
                // throws.
                close_status = CLOSE_STATUS_OK;
                try {
                    for(DicomImportListener listener:listeners)
                        listener.onDicomImportSuccess();

                    // The button becomes "close" only when every success listener returned
                    // normally. If one throws, every listener gets onDicomImportFailed with that
                    // exception.
                    cancel.setText("close");
                }catch(Exception e1) {
                    e1.printStackTrace();
                    for(DicomImportListener listener:listeners)
                        listener.onDicomImportFailed(e1);
                }
            }
        }
        else if(e.getSource() == cancel) {
            // Cancel marks the status, notifies listeners, restores the button label changed after
            // a successful import, and hides the dialog.
            close_status = CLOSE_STATUS_CANCEL;
            for(DicomImportListener listener:listeners)
                listener.onDicomImportCanceled();

            cancel.setText("cancel");
            setVisible(false);
        }

    }

    private void showInfoMessage(String error) {
        JOptionPane.showMessageDialog(this, error, "Informaton", JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Returns -1 if neither import nor cancel has completed, CLOSE_STATUS_OK (1) after a validated
     * import, and CLOSE_STATUS_CANCEL (0) after cancel.
     */
    public int getCloseStatus() {
       return close_status;
    }

    /**
     * Requires a selected called AE; with an empty combo the selection is null and this call
     * throws.
     */
    public String getCalledAETitle() {
        return called_ae.getSelectedItem().toString();
    }

    public String getCallingAETitle() {
        return calling_ae.getText();
    }

    public String getHost() {
        return host.getText();
    }

    /**
     * Parses the port text as a decimal integer, so "104" gives 104 and text such as "104a" throws
     * NumberFormatException.
     */
    public int getPort() {
        return new Integer(port.getText());
    }


    /**
     * Replaces the whole log area content and echoes the same text to standard output.
     */
    public void setLogText(String log) {
        log_area.setText(null);
        log_area.setText(log);
        System.out.println(log);
    }


    /**
     * Single-component row with a black label.
     */
    private JPanel getAttributePanel(String title, JComponent component) {
        return getAttributePanel(title, component, null, Color.BLACK);
    }

    private JPanel getAttributePanel(String title, JComponent component1, JComponent component2, Color c) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.add(getLabel(title, c));
        panel.add(formatComponent(component1));
        if(component2 != null) {
            panel.add(component2);
        }

        return panel;
    }



    private JLabel getLabel(String text, Color c) {
        JLabel label = new JLabel(text);
        if(c != null)
            label.setForeground(c);

        return formatLabel(label);
    }

    /**
     * A fixed 100x30 label size keeps the input columns aligned across rows.
     */
    private JLabel formatLabel(JLabel label) {
        label.setMinimumSize(new Dimension(100, 30));
        label.setMaximumSize(new Dimension(100, 30));
        label.setPreferredSize(new Dimension(100, 30));
       
        return label;
    }

    /**
     * Height is fixed at 25, while width may stretch from 300 up to 1500 as the dialog grows.
     */
    private JComponent formatComponent(JComponent component) {
        component.setMinimumSize(new Dimension(300, 25));
        component.setMaximumSize(new Dimension(1500, 25));
        component.setPreferredSize(new Dimension(300, 25));

        return component;
    }

}
