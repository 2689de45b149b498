/*
 * Shows a settings dialog for the overlay web server and stores the choices as user preferences.
 * The dialog offers four settings: the address of this machine to listen on, a port, a page text
 * size and a sound option. getLocalAddresses lists the choices, loopback first, then the IPv4
 * addresses of interfaces that are up. getStoredAddress maps the saved text back onto one of them,
 * falling back to loopback. The constructor builds the controls and then fills them from the
 * preferences, replacing any stored value outside the spinner range with a default. The OK handler
 * copies the choices into the package fields and commits them as preferences. Only then does it
 * set isOk and close.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import model2.Lastval;
import model2.Overlay;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Settings of the overlay web server (see {@link OverlayWebServer}): the address of this machine
 * it listens on (the loopback address unless the user picks one of the machine's network
 * addresses, so that a tablet on the same network can connect), the port, the text size of the
 * page and whether the page sounds on each count. The settings are kept in the user's
 * preferences; on OK they are left in the fields below, and myIp holds the address to type in
 * the browser.
 */
public class DialogOverlayWeb extends javax.swing.JDialog {

    /** Preference keys of the settings */
    static final String PREF_ADDRESS = "OVRWEBADDR";
    /**
     * Keys of the port, text size and sound preferences, read in init and written on OK.
     */
    private static final String PREF_PORT = "OVRWEBPORT", PREF_TEXT = "OVRWEBTEXT", PREF_SOUND = "OVRWEBSND";
    /** Port offered when none is stored */
    private static final int DEFAULT_PORT = 8080;
    /** Text size offered when none is stored, in pixels */
    private static final int DEFAULT_TEXT = 16;

    /** True when the dialog was closed with OK */
    boolean isOk = false;
    /** Port the server listens on */
    int portNo;
    /** Text size of the page, in pixels */
    int textSize;
    /** Whether the page sounds on each count */
    boolean useSounds;
    /** Address of the server as written in a web address (an IPv6 address in brackets) */
    String myIp;

    /**
     * Database that holds the preference values read in init and written on OK.
     */
    private final SBdb db;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxSounds;
    private JComboBox jComboBoxAddress;
    private JLabel jLabelAddress;
    private JLabel jLabelNote;
    private JLabel jLabelOverlay;
    private JLabel jLabelPort;
    private JLabel jLabelText;
    private JSpinner jSpinnerPort;
    private JSpinner jSpinnerText;

    /**
     * @param db the database whose user preferences hold the settings
     * @param overlay the overlay to be served
     */
    public DialogOverlayWeb(Frame parent, boolean modal, SBdb db, Overlay overlay) throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        // initComponents must run first, because init replaces the combo model and sets values on
        // spinners created there.
        init(overlay);
    }

    /**
     * The addresses of this machine the server may listen on: the loopback address first, then
     * the IPv4 addresses of the network interfaces that are up.
     */
    static List<InetAddress> getLocalAddresses() {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        // The loopback address is added first, so it is the default choice and is present even
        // when no interface can be read.
        addresses.add(InetAddress.getLoopbackAddress());
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped, and so are loopback interfaces, whose
                // addresses the first entry already covers.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 addresses are offered, and an address reported by two interfaces
                    // is listed once.
                    if (address instanceof Inet4Address && !addresses.contains(address)) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException se) {
            // only the loopback address is offered
            System.out.println("Network interfaces not read: " + se.getMessage());
        }
        return addresses;
    }

    /**
     * The address of this machine stored in the preferences, or the loopback address when none
     * is stored or the stored one is no longer an address of this machine.
     */
    static InetAddress getStoredAddress(SBdb db) throws SQLException {
        // The saved text is compared with each current address in the getHostAddress form it was
        // stored in; the address returned on OK is always one of the listed addresses or the
        // loopback address.
        String stored = Lastval.getString(db, PREF_ADDRESS).trim();
        for (InetAddress address : getLocalAddresses()) {
            if (address.getHostAddress().equals(stored)) {
                return address;
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    /** The address as written in a web address: an IPv6 address goes in brackets */
    static String getURLHost(InetAddress address) {
        String host = address.getHostAddress();
        return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
    }

    private void init(Overlay overlay) throws SQLException {
        setTitle("Overlay Web Server");
        jLabelOverlay.setText("Overlay: " + overlay.getName());
        InetAddress stored = getStoredAddress(db);
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (InetAddress address : getLocalAddresses()) {
            model.addElement(new AddressItem(address));
            // A DefaultComboBoxModel selects the first element added, so loopback stays selected
            // unless a later address equals the stored one.
            if (address.equals(stored)) {
                model.setSelectedItem(model.getElementAt(model.getSize() - 1));
            }
        }
        jComboBoxAddress.setModel(model);
        int port = Lastval.getInt(db, PREF_PORT);
        // A stored port outside 1024 to 65535, the range of the spinner, is replaced by 8080.
        jSpinnerPort.setValue(port >= 1024 && port <= 65535 ? port : DEFAULT_PORT);
        int text = Lastval.getInt(db, PREF_TEXT);
        // A stored text size outside 8 to 72 pixels is replaced by 16.
        jSpinnerText.setValue(text >= 8 && text <= 72 ? text : DEFAULT_TEXT);
        // Sound is stored as an int: any value above zero turns it on.
        jCheckBoxSounds.setSelected(Lastval.getInt(db, PREF_SOUND) > 0);
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** An address in the combo, shown with a note for the loopback address */
    private static class AddressItem {
        final InetAddress address;

        AddressItem(InetAddress address) {
            this.address = address;
        }

        @Override
        public String toString() {
            // The combo displays items through toString, so this is the text the user picks from.
            return address.getHostAddress() + (address.isLoopbackAddress() ? "  (this computer only)" : "  (network)");
        }
    }

    private void initComponents() {
        jLabelOverlay = new JLabel();
        jLabelAddress = new JLabel();
        jComboBoxAddress = new JComboBox();
        jLabelPort = new JLabel();
        jSpinnerPort = new JSpinner();
        jLabelText = new JLabel();
        jSpinnerText = new JSpinner();
        jCheckBoxSounds = new JCheckBox();
        jLabelNote = new JLabel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // A single space gives the label a line of height while pack lays out the dialog, before
        // init sets the overlay name.
        jLabelOverlay.setText(" ");
        jLabelAddress.setText("Listen on:");
        jLabelPort.setText("Port:");
        jSpinnerPort.setModel(new SpinnerNumberModel(DEFAULT_PORT, 1024, 65535, 1));
        // The "#" pattern shows the port without a grouping separator, so 8080 is not shown as
        // "8,080".
        jSpinnerPort.setEditor(new JSpinner.NumberEditor(jSpinnerPort, "#"));
        jLabelText.setText("Text size (pixels):");
        jSpinnerText.setModel(new SpinnerNumberModel(DEFAULT_TEXT, 8, 72, 1));
        jCheckBoxSounds.setText("Sound on each count");
        // The html wrapper lets the label wrap over two lines inside the width the layout gives
        // it.
        jLabelNote.setText("<html>On the loopback address only a browser on this computer can connect. "
                + "Choose a network address to count from a tablet on the same network.</html>");

        // The OK button reads Start.
        jButtonOK.setText("Start");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel leaves the stored preferences and the public fields as they were, apart
                // from isOk.
                isOk = false;
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelOverlay)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelAddress)
                            .add(jLabelPort)
                            .add(jLabelText))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxAddress, 0, 260, Short.MAX_VALUE)
                            .add(jSpinnerPort, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(jSpinnerText, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                    .add(jCheckBoxSounds)
                    .add(jLabelNote, GroupLayout.PREFERRED_SIZE, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelOverlay)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAddress)
                    .add(jComboBoxAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPort)
                    .add(jSpinnerPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelText)
                    .add(jSpinnerText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxSounds)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelNote, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** Keeps the settings in the preferences, where the server reads its address, and closes */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Every combo item is an AddressItem from init, so the cast holds, and one item is always
        // selected.
        InetAddress address = ((AddressItem) jComboBoxAddress.getSelectedItem()).address;
        portNo = (Integer) jSpinnerPort.getValue();
        textSize = (Integer) jSpinnerText.getValue();
        useSounds = jCheckBoxSounds.isSelected();
        // The fields are set before storing, so they hold the chosen values even if storing fails,
        // though isOk then stays false.
        myIp = getURLHost(address);
        try {
            Lastval.putString(db, PREF_ADDRESS, address.getHostAddress());
            Lastval.putInt(db, PREF_PORT, portNo);
            Lastval.putInt(db, PREF_TEXT, textSize);
            Lastval.putInt(db, PREF_SOUND, useSounds ? 1 : 0);
            // The four values are committed together, and a failure rolls all of them back.
            db.commit();
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error storing overlay server settings", sql, db);
            // After a failure the dialog stays open with isOk false, so the server is not started
            // with unsaved settings.
            return;
        }
        // isOk is set only after the commit, right before closing, which tells the caller the
        // fields are valid and stored.
        isOk = true;
        dispose();
    }
}
