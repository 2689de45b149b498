/*
 * Lets the user pick or describe a database connection and returns the result in parms as a
 * ConnectionParameters object. Saved connections are the child nodes of a preferences root.
 * Choosing one in the upper combo loads it with ConnectionParameters.load, and showParameters
 * copies it into the fields, while setFieldsEnabled keeps only the fields of the chosen database
 * type editable. On OK, readParameters checks the fields and builds new parameters, and
 * sameDatabase decides whether the name and stored sb values of the loaded saved connection carry
 * over. OK sets parms and disposes the dialog; Cancel or closing the window sets parms to null.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses the database to connect to: a saved connection, or an SQLite database file, or a MySQL,
 * Oracle or SQL Server database given by host, database name and login. The result is left in
 * parms, which is null when the dialog is cancelled.
 * <p>
 * parms is filled at construction with the default saved connection (if any), so a caller may
 * use it without showing the dialog.
 */
public class DialogConnect extends JDialog {

    /** Driver names in the order of the database type combo */
    static final String[] DRIVERS = {ConnectionParameters.SQLITE, ConnectionParameters.MYSQL,
        ConnectionParameters.ORACLE, ConnectionParameters.SQLSERVER};
    /** Names shown in the database type combo */
    static final String[] DRIVER_NAMES = {"SQLite database file", "MySQL", "Oracle", "SQL Server"};
    /**
     * First entry of the saved-connection combo. Selecting it clears saved and leaves the fields
     * as they are, so a new connection can be entered.
     */
    private static final String NEW_CONNECTION = "<new connection>";

    /** The chosen connection; null if cancelled */
    ConnectionParameters parms = null;
    /** The saved connection last chosen in the combo, or null */
    private ConnectionParameters saved = null;
    /**
     * Root whose child node names fill the saved-connection combo, and whose key read in init
     * names the default connection. Each child is loaded with ConnectionParameters.load.
     */
    private final Preferences prefRoot = ConnectionParameters.getPrefRoot();

    private JButton jButtonBrowse;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxIntegrated;
    private JComboBox jComboBoxSaved;
    private JComboBox jComboBoxType;
    private JLabel jLabelFile;
    private JLabel jLabelHost;
    private JLabel jLabelInstance;
    private JLabel jLabelPwd;
    private JLabel jLabelSaved;
    private JLabel jLabelType;
    private JLabel jLabelUID;
    private JPasswordField jPasswordField;
    private JTextField jTextFieldFile;
    private JTextField jTextFieldHost;
    private JTextField jTextFieldInstance;
    private JTextField jTextFieldUID;

    /** Creates new form DialogConnect */
    public DialogConnect(FrameRensaza parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // init must follow initComponents, because it fills the combos and calls handlers that
        // read and write the components.
        init();
    }

    private void init() {
        setTitle("Database : Connect");
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(NEW_CONNECTION);
        try {
            // Every child node is listed after the sentinel, in the order childrenNames returns
            // them.
            for (String name : prefRoot.childrenNames()) {
                model.addElement(name);
            }
        } catch (BackingStoreException ex) {
            // A failed read still leaves a usable dialog, with only the sentinel in the combo.
            System.out.println("Cannot read saved connections: " + ex.getMessage());
        }
        jComboBoxSaved.setModel(model);
        // The default connection is preselected, and parms holds it until the dialog is used.
        String defaultName = prefRoot.get("sbdsn", null);
        if (defaultName != null) {
            // A non-editable JComboBox only selects an item that is in its model, so a default
            // name without a child node is added before it is selected.
            if (model.getIndexOf(defaultName) < 0) {
                model.addElement(defaultName);
            }
            jComboBoxSaved.setSelectedItem(defaultName);
            // Calling the handler directly loads the default into saved and into the fields, so
            // parms can be set on the next line before the dialog is ever shown.
            jComboBoxSavedActionPerformed(null);
            parms = saved;
        } else {
            // Without a default, the sentinel is selected and parms stays null until OK is
            // pressed.
            jComboBoxSaved.setSelectedIndex(0);
            jComboBoxSavedActionPerformed(null);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Shows the settings of a connection in the fields.
     */
    private void showParameters(ConnectionParameters p) {
        int index = 0;
        // Matching ignores case and keeps the last match. An unknown or null driverName leaves
        // index 0, so the connection is shown as an SQLite file; driverName "mysql", for example,
        // selects index 1, MySQL.
        for (int i = 0; i < DRIVERS.length; i++) {
            if (DRIVERS[i].equalsIgnoreCase(p.driverName)) {
                index = i;
            }
        }
        jComboBoxType.setSelectedIndex(index);
        // For SQLite the file path is held in instanceName, as readParameters stores it, and the
        // host and database fields are blanked so they do not show stale text.
        if (ConnectionParameters.SQLITE.equals(DRIVERS[index])) {
            jTextFieldFile.setText(p.instanceName != null ? p.instanceName : "");
            jTextFieldHost.setText("");
            jTextFieldInstance.setText("");
        } else {
            jTextFieldFile.setText("");
            jTextFieldHost.setText(p.hostName != null ? p.hostName : "");
            jTextFieldInstance.setText(p.instanceName != null ? p.instanceName : "");
        }
        jTextFieldUID.setText(p.UID != null ? p.UID : "");
        jPasswordField.setText(p.pwd != null ? p.pwd : "");
        jCheckBoxIntegrated.setSelected(p.SQLServerIntegratedSecurity);
        // setSelected fires no action event, so setFieldsEnabled is called here to apply the
        // integrated-security state to the login fields.
        setFieldsEnabled();
    }

    /**
     * Enables the fields that the chosen database type uses.
     */
    private void setFieldsEnabled() {
        String driver = DRIVERS[jComboBoxType.getSelectedIndex()];
        boolean isFile = ConnectionParameters.SQLITE.equals(driver);
        boolean isSQLServer = ConnectionParameters.SQLSERVER.equals(driver);
        jTextFieldFile.setEnabled(isFile);
        jButtonBrowse.setEnabled(isFile);
        jTextFieldHost.setEnabled(!isFile);
        jTextFieldInstance.setEnabled(!isFile);
        jCheckBoxIntegrated.setEnabled(isSQLServer);
        // Login fields are editable only for a server database without integrated security: MySQL
        // or Oracle give true, SQL Server with the box ticked gives false, and SQLite gives false.
        // The box stays ticked when another type is chosen, but readParameters ignores it then.
        boolean login = !isFile && !(isSQLServer && jCheckBoxIntegrated.isSelected());
        jTextFieldUID.setEnabled(login);
        jPasswordField.setEnabled(login);
    }

    /**
     * Reads the fields into new parameters.
     *
     * @return the parameters, or null (after a message) when a required field is missing
     */
    private ConnectionParameters readParameters() {
        ConnectionParameters p = new ConnectionParameters();
        p.driverName = DRIVERS[jComboBoxType.getSelectedIndex()];
        if (ConnectionParameters.SQLITE.equals(p.driverName)) {
            String path = jTextFieldFile.getText().trim();
            if (path.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Select a database file", getTitle(), JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // A new file in a folder that exists is accepted: connecting makes it (Copy Database).
            File folder = new File(path).getAbsoluteFile().getParentFile();
            // An existing file passes. Otherwise the path is accepted only when its folder exists:
            // a missing new.db in an existing folder is allowed, while any file in a missing
            // folder is refused.
            if (!new File(path).isFile() && (folder == null || !folder.isDirectory())) {
                JOptionPane.showMessageDialog(this, "Folder not found: " + folder, getTitle(), JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // SBdb.connect takes the file as the instance; it is the host as well.
            p.instanceName = path;
            p.hostName = path;
            // The display name is just the file name, so /data/geo.db becomes geo.db.
            p.name = new File(path).getName();
        } else {
            // Blank host or database text goes through emptyToNull, and the check below treats a
            // null result as missing.
            p.hostName = ConnectionParameters.emptyToNull(jTextFieldHost.getText().trim());
            p.instanceName = ConnectionParameters.emptyToNull(jTextFieldInstance.getText().trim());
            if (p.hostName == null || p.instanceName == null) {
                JOptionPane.showMessageDialog(this, "Enter the host and the database name", getTitle(), JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // Integrated security applies only to SQL Server, so a ticked box left over from that
            // type has no effect on the other types.
            p.SQLServerIntegratedSecurity = ConnectionParameters.SQLSERVER.equals(p.driverName) && jCheckBoxIntegrated.isSelected();
            if (!p.SQLServerIntegratedSecurity) {
                // The user name is trimmed but the password is taken as typed, so its blanks are
                // kept. With integrated security, both stay unset.
                p.UID = ConnectionParameters.emptyToNull(jTextFieldUID.getText().trim());
                p.pwd = ConnectionParameters.emptyToNull(new String(jPasswordField.getPassword()));
            }
            // A derived name: database geo on host db1:3306 gives "geo on db1:3306".
            p.name = p.instanceName + " on " + p.hostName;
        }
        return p;
    }

    /**
     * @return true if both give the same database and database login
     */
    private static boolean sameDatabase(ConnectionParameters a, ConnectionParameters b) {
        // Driver and instance are compared for every type. For SQLite the instance is the file
        // path, which alone identifies the database. Server types also need the same host, user,
        // password and integrated-security flag, so a MySQL connection with only the password
        // changed does not count as the same database.
        return same(a.driverName, b.driverName) && same(a.instanceName, b.instanceName)
                && (ConnectionParameters.SQLITE.equals(a.driverName)
                || (same(a.hostName, b.hostName) && same(a.UID, b.UID) && same(a.pwd, b.pwd)
                && a.SQLServerIntegratedSecurity == b.SQLServerIntegratedSecurity));
    }

    private static boolean same(String a, String b) {
        // Null-safe equality: two nulls are equal, and null never equals a string.
        return a == null ? b == null : a.equals(b);
    }

    private void initComponents() {
        jLabelSaved = new JLabel();
        jComboBoxSaved = new JComboBox();
        jLabelType = new JLabel();
        jComboBoxType = new JComboBox();
        jLabelFile = new JLabel();
        jTextFieldFile = new JTextField();
        jButtonBrowse = new JButton();
        jLabelHost = new JLabel();
        jTextFieldHost = new JTextField();
        jLabelInstance = new JLabel();
        jTextFieldInstance = new JTextField();
        jLabelUID = new JLabel();
        jTextFieldUID = new JTextField();
        jLabelPwd = new JLabel();
        jPasswordField = new JPasswordField();
        jCheckBoxIntegrated = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window is a cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                // Clearing parms here also drops the default preloaded by init, so closing through
                // the frame means no connection even when a default was saved.
                parms = null;
            }
        });

        jLabelSaved.setText("Saved connection:");

        jComboBoxSaved.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxSavedActionPerformed(evt);
            }
        });

        jLabelType.setText("Database type:");

        // The model is built from DRIVER_NAMES, so the combo's indexes line up with DRIVERS, which
        // setFieldsEnabled and readParameters depend on.
        jComboBoxType.setModel(new DefaultComboBoxModel(DRIVER_NAMES));
        jComboBoxType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Changing the type, or ticking the integrated-security box, immediately
                // re-applies which fields are editable.
                setFieldsEnabled();
            }
        });

        jLabelFile.setText("Database file:");

        jButtonBrowse.setText("Browse...");
        jButtonBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonBrowseActionPerformed(evt);
            }
        });

        jLabelHost.setText("Host:");

        jTextFieldHost.setToolTipText("Server name, with :port if not the default");

        jLabelInstance.setText("Database:");

        jTextFieldInstance.setToolTipText("Database (or Oracle instance, optionally followed by .schema)");

        jLabelUID.setText("User:");

        jLabelPwd.setText("Password:");

        jCheckBoxIntegrated.setText("Integrated security (Windows login)");
        jCheckBoxIntegrated.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setFieldsEnabled();
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelSaved)
                            .add(jLabelType)
                            .add(jLabelFile)
                            .add(jLabelHost)
                            .add(jLabelInstance)
                            .add(jLabelUID)
                            .add(jLabelPwd))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxSaved, 0, 300, Short.MAX_VALUE)
                            .add(jComboBoxType, 0, 300, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldFile, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonBrowse))
                            .add(jTextFieldHost, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jTextFieldInstance, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jTextFieldUID, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jPasswordField, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .add(jCheckBoxIntegrated)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are kept at the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSaved)
                    .add(jComboBoxSaved, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelType)
                    .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFile)
                    .add(jTextFieldFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonBrowse))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelHost)
                    .add(jTextFieldHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelInstance)
                    .add(jTextFieldInstance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUID)
                    .add(jTextFieldUID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPwd)
                    .add(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxIntegrated)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jComboBoxSavedActionPerformed(ActionEvent evt) {
        Object item = jComboBoxSaved.getSelectedItem();
        // A null item, from an empty model, is treated like the sentinel. The fields are not
        // cleared, so the last shown settings remain as a starting point for a new connection.
        if (item == null || NEW_CONNECTION.equals(item)) {
            saved = null;
            setFieldsEnabled();
            return;
        }
        // Each selection reloads from the preferences node named by the item, so edits made to the
        // fields before switching are discarded.
        saved = ConnectionParameters.load(prefRoot.node(item.toString()));
        showParameters(saved);
    }

    private void jButtonBrowseActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select database file");
        String path = jTextFieldFile.getText().trim();
        // An existing path opens the chooser on that file; otherwise the chooser starts in the
        // working directory.
        if (!path.isEmpty()) {
            chooser.setSelectedFile(new File(path).getAbsoluteFile());
        } else {
            chooser.setCurrentDirectory(new File("."));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The field changes only when the user approves a file; cancelling the chooser keeps
            // the old text.
            jTextFieldFile.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // readParameters has already shown a message when it returns null, so the dialog simply
        // stays open.
        ConnectionParameters p = readParameters();
        if (p == null) {
            return;
        }
        // An unchanged saved connection keeps its name and its stored login.
        if (saved != null && sameDatabase(p, saved)) {
            // When the test fails, p keeps its derived name and the sbUID, sbPwd and sbchartODBC
            // values of a new ConnectionParameters. For example, picking a saved MySQL connection
            // and changing its host yields a new name of the form "database on host".
            p.name = saved.name;
            p.sbUID = saved.sbUID;
            p.sbPwd = saved.sbPwd;
            p.sbchartODBC = saved.sbchartODBC;
        }
        parms = p;
        dispose();
    }

    private void jButtonCancelActionPerformed(ActionEvent evt) {
        // This also discards any default that init placed in parms.
        parms = null;
        dispose();
    }
}
