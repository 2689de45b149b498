/*
 * A Swing dialog that edits saved database connections, each stored as one child node under the
 * Preferences root from ConnectionParameters.getPrefRoot, plus root keys "sbdsn" (the default
 * connection's name), "silent" and "silentsblogin". Selecting a name in the list loads its node
 * into the fields through showConnection, New blanks them, Save turns them into parameters through
 * readParameters and writes the node, and Delete removes the node; each write is flushed and then
 * loadList refreshes the list. The field current ties the fields to the node they came from, which
 * lets Save detect a rename and lets Delete know which node to remove. setFieldsEnabled must run
 * after any change to the type, the integrated-security box or current, so the enabled fields
 * always match the chosen driver.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Edits the saved connections that the connect dialog offers: add, change, rename and delete
 * them, choose the default one, and whether the program connects to the default connection and
 * logs in with its stored login without asking.
 */
public class DialogConnectionManager extends JDialog {

    /**
     * Shared with ConnectionParameters: the child nodes are the saved connections, and the keys on
     * the root itself hold the dialog-wide settings.
     */
    private final Preferences prefRoot = ConnectionParameters.getPrefRoot();
    /**
     * Holds the child node names in the order childrenNames returns them; whether it is empty
     * decides if a new connection starts ticked as default.
     */
    private final DefaultListModel listModel = new DefaultListModel();
    /** Name of the connection shown in the fields, null for a new one */
    private String current = null;

    private JButton jButtonBrowse;
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonNew;
    private JButton jButtonSave;
    private JCheckBox jCheckBoxDefault;
    private JCheckBox jCheckBoxIntegrated;
    private JCheckBox jCheckBoxSilent;
    private JCheckBox jCheckBoxSilentLogin;
    private JComboBox jComboBoxType;
    private JLabel jLabelChartODBC;
    private JLabel jLabelFile;
    private JLabel jLabelHost;
    private JLabel jLabelInstance;
    private JLabel jLabelName;
    private JLabel jLabelPwd;
    private JLabel jLabelSbPwd;
    private JLabel jLabelSbUID;
    private JLabel jLabelType;
    private JLabel jLabelUID;
    private JList jListConnections;
    private JPanel jPanelDetails;
    private JPasswordField jPasswordFieldPwd;
    private JPasswordField jPasswordFieldSbPwd;
    private JScrollPane jScrollPane1;
    private JTextField jTextFieldChartODBC;
    private JTextField jTextFieldFile;
    private JTextField jTextFieldHost;
    private JTextField jTextFieldInstance;
    private JTextField jTextFieldName;
    private JTextField jTextFieldSbUID;
    private JTextField jTextFieldUID;

    /** Creates new form DialogConnectionManager */
    public DialogConnectionManager(FrameRensaza parent, boolean modal) {
        super(parent, modal);
        // Widgets must exist before init, which reads stored settings into them and selects a list
        // entry.
        initComponents();
        init();
    }

    /**
     * Restores the two checkboxes, fills the list, then selects an entry; the list listener turns
     * that selection into a call to showConnection.
     */
    private void init() {
        setTitle("Saved Connections");
        jCheckBoxSilent.setSelected(prefRoot.getBoolean("silent", false));
        jCheckBoxSilentLogin.setSelected(prefRoot.getBoolean("silentsblogin", false));
        loadList();
        if (listModel.size() > 0) {
            String defaultName = prefRoot.get("sbdsn", null);
            // Falls back to the first entry when no default is stored or its node is gone: with
            // children [A, B], a stored default "B" gives index 1, and "C" gives -1 and so 0.
            int index = defaultName != null ? listModel.indexOf(defaultName) : -1;
            jListConnections.setSelectedIndex(index >= 0 ? index : 0);
        } else {
            // With no saved connections the dialog opens on a blank new connection; the handler
            // ignores its event argument, so null is fine.
            jButtonNewActionPerformed(null);
        }
    }

    /**
     * Fills the list with the names of the saved connections.
     */
    private void loadList() {
        // Clearing first keeps a reload after Save or Delete from duplicating names; any selection
        // change this causes finds nothing selected and leaves the fields alone.
        listModel.clear();
        try {
            for (String name : prefRoot.childrenNames()) {
                listModel.addElement(name);
            }
        } catch (BackingStoreException ex) {
            // childrenNames fails before any name is added, so the list stays empty and callers
            // then start a new connection.
            JOptionPane.showMessageDialog(this, "Cannot read saved connections: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows a saved connection in the fields.
     */
    private void showConnection(String name) {
        // Set first so that setFieldsEnabled, including the combo listener fired below, enables
        // Delete for this saved connection.
        current = name;
        ConnectionParameters p = ConnectionParameters.load(prefRoot.node(name));
        jTextFieldName.setText(name);
        // Matches the stored driver case-insensitively against DRIVERS; an unknown or null driver
        // leaves index 0, the first type.
        int index = 0;
        for (int i = 0; i < DialogConnect.DRIVERS.length; i++) {
            if (DialogConnect.DRIVERS[i].equalsIgnoreCase(p.driverName)) {
                index = i;
            }
        }
        // Fires the combo's action listener, which runs setFieldsEnabled before the remaining
        // fields are filled; it is run again at the end.
        jComboBoxType.setSelectedIndex(index);
        // For SQLite the file path is kept in instanceName, so it goes to the file field and the
        // host and database fields are blanked; other types do the reverse.
        boolean isFile = ConnectionParameters.SQLITE.equals(DialogConnect.DRIVERS[index]);
        jTextFieldFile.setText(isFile && p.instanceName != null ? p.instanceName : "");
        jTextFieldHost.setText(!isFile && p.hostName != null ? p.hostName : "");
        jTextFieldInstance.setText(!isFile && p.instanceName != null ? p.instanceName : "");
        jTextFieldUID.setText(p.UID != null ? p.UID : "");
        jPasswordFieldPwd.setText(p.pwd != null ? p.pwd : "");
        jCheckBoxIntegrated.setSelected(p.SQLServerIntegratedSecurity);
        jTextFieldSbUID.setText(p.sbUID != null ? p.sbUID : "");
        jPasswordFieldSbPwd.setText(p.sbPwd != null ? p.sbPwd : "");
        jTextFieldChartODBC.setText(p.sbchartODBC != null ? p.sbchartODBC : "");
        // Ticked only when this name equals the stored default; with no default stored it is never
        // ticked.
        jCheckBoxDefault.setSelected(name.equals(prefRoot.get("sbdsn", null)));
        setFieldsEnabled();
    }

    /**
     * Example: SQLite enables only the file field and Browse; SQL Server with integrated security
     * ticked enables host and database but not user and password; any other type enables host,
     * database, user and password.
     */
    private void setFieldsEnabled() {
        String driver = DialogConnect.DRIVERS[jComboBoxType.getSelectedIndex()];
        boolean isFile = ConnectionParameters.SQLITE.equals(driver);
        boolean isSQLServer = ConnectionParameters.SQLSERVER.equals(driver);
        jTextFieldFile.setEnabled(isFile);
        jButtonBrowse.setEnabled(isFile);
        jTextFieldHost.setEnabled(!isFile);
        jTextFieldInstance.setEnabled(!isFile);
        jCheckBoxIntegrated.setEnabled(isSQLServer);
        boolean login = !isFile && !(isSQLServer && jCheckBoxIntegrated.isSelected());
        jTextFieldUID.setEnabled(login);
        jPasswordFieldPwd.setEnabled(login);
        // Delete is possible only while the fields show a saved connection, not a new one.
        jButtonDelete.setEnabled(current != null);
    }

    /**
     * Reads the fields into new parameters.
     *
     * @return the parameters, or null (after a message) when a required field is missing
     */
    private ConnectionParameters readParameters() {
        // A fresh object each time, so values left in disabled fields for another database type
        // are not carried into it.
        ConnectionParameters p = new ConnectionParameters();
        p.name = jTextFieldName.getText().trim();
        // The name becomes a child node name, and Preferences uses '/' as a path separator and
        // rejects names longer than MAX_NAME_LENGTH, so both are refused here before any node is
        // touched.
        if (p.name.isEmpty() || p.name.contains("/") || p.name.length() > Preferences.MAX_NAME_LENGTH) {
            JOptionPane.showMessageDialog(this, "Enter a connection name (without '/', at most "
                    + Preferences.MAX_NAME_LENGTH + " characters)", getTitle(), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        p.driverName = DialogConnect.DRIVERS[jComboBoxType.getSelectedIndex()];
        if (ConnectionParameters.SQLITE.equals(p.driverName)) {
            // A blank file field gives null here and is refused by the check below.
            p.instanceName = ConnectionParameters.emptyToNull(jTextFieldFile.getText().trim());
            if (p.instanceName == null) {
                JOptionPane.showMessageDialog(this, "Select a database file", getTitle(), JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // The path is copied to hostName as well; showConnection reads it back from
            // instanceName.
            p.hostName = p.instanceName;
        } else {
            p.hostName = ConnectionParameters.emptyToNull(jTextFieldHost.getText().trim());
            p.instanceName = ConnectionParameters.emptyToNull(jTextFieldInstance.getText().trim());
            if (p.hostName == null || p.instanceName == null) {
                JOptionPane.showMessageDialog(this, "Enter the host and the database name", getTitle(), JOptionPane.WARNING_MESSAGE);
                return null;
            }
            // Integrated security can only be on for SQL Server; when it is, the database user and
            // password are not read and so are not saved.
            p.SQLServerIntegratedSecurity = ConnectionParameters.SQLSERVER.equals(p.driverName) && jCheckBoxIntegrated.isSelected();
            if (!p.SQLServerIntegratedSecurity) {
                p.UID = ConnectionParameters.emptyToNull(jTextFieldUID.getText().trim());
                // The password is not trimmed, unlike the text fields, so leading or trailing
                // spaces are kept.
                p.pwd = ConnectionParameters.emptyToNull(new String(jPasswordFieldPwd.getPassword()));
            }
        }
        // The login ID is trimmed and upper-cased, and the login fields are read for every
        // database type, SQLite included.
        p.sbUID = ConnectionParameters.emptyToNull(jTextFieldSbUID.getText().trim().toUpperCase());
        p.sbPwd = ConnectionParameters.emptyToNull(new String(jPasswordFieldSbPwd.getPassword()));
        p.sbchartODBC = ConnectionParameters.emptyToNull(jTextFieldChartODBC.getText().trim());
        return p;
    }

    /**
     * Builds the widgets, wires their listeners and lays them out; it loads no data, which is left
     * to init.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jListConnections = new JList();
        jButtonNew = new JButton();
        jButtonDelete = new JButton();
        jPanelDetails = new JPanel();
        jLabelName = new JLabel();
        jTextFieldName = new JTextField();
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
        jPasswordFieldPwd = new JPasswordField();
        jCheckBoxIntegrated = new JCheckBox();
        jLabelSbUID = new JLabel();
        jTextFieldSbUID = new JTextField();
        jLabelSbPwd = new JLabel();
        jPasswordFieldSbPwd = new JPasswordField();
        jLabelChartODBC = new JLabel();
        jTextFieldChartODBC = new JTextField();
        jCheckBoxDefault = new JCheckBox();
        jButtonSave = new JButton();
        jCheckBoxSilent = new JCheckBox();
        jCheckBoxSilentLogin = new JCheckBox();
        jButtonClose = new JButton();

        // Closing with the window button disposes the dialog just like the Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jListConnections.setModel(listModel);
        // Single selection keeps one connection in the fields at a time, matching the single
        // current name.
        jListConnections.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListConnections.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                jListConnectionsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListConnections);

        jButtonNew.setText("New");
        jButtonNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNewActionPerformed(evt);
            }
        });

        jButtonDelete.setText("Delete");
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });

        jPanelDetails.setBorder(BorderFactory.createTitledBorder("Connection"));

        jLabelName.setText("Name:");

        jLabelType.setText("Database type:");

        // The combo shows DRIVER_NAMES but the code maps its selected index into DRIVERS, so both
        // arrays must list the types in the same order.
        jComboBoxType.setModel(new DefaultComboBoxModel(DialogConnect.DRIVER_NAMES));
        // Changing the type only re-enables fields; their text stays, and readParameters ignores
        // the fields that do not apply.
        jComboBoxType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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

        jLabelUID.setText("Database user:");

        jLabelPwd.setText("Database password:");

        jCheckBoxIntegrated.setText("Integrated security (Windows login)");
        // Toggling integrated security enables or disables the user and password fields at once.
        jCheckBoxIntegrated.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setFieldsEnabled();
            }
        });

        jLabelSbUID.setText("Login ID:");

        jTextFieldSbUID.setToolTipText("Your user ID, for logging in without asking");

        jLabelSbPwd.setText("Login password:");

        jLabelChartODBC.setText("Chart ODBC name:");

        jTextFieldChartODBC.setToolTipText("ODBC data source for the external chart program, if not the host");

        jCheckBoxDefault.setText("Default connection");

        GroupLayout jPanelDetailsLayout = new GroupLayout(jPanelDetails);
        jPanelDetails.setLayout(jPanelDetailsLayout);
        jPanelDetailsLayout.setHorizontalGroup(
            jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jLabelName)
                    .add(jLabelType)
                    .add(jLabelFile)
                    .add(jLabelHost)
                    .add(jLabelInstance)
                    .add(jLabelUID)
                    .add(jLabelPwd)
                    .add(jLabelSbUID)
                    .add(jLabelSbPwd)
                    .add(jLabelChartODBC))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jTextFieldName, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jComboBoxType, 0, 280, Short.MAX_VALUE)
                    .add(jPanelDetailsLayout.createSequentialGroup()
                        .add(jTextFieldFile, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonBrowse))
                    .add(jTextFieldHost, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jTextFieldInstance, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jTextFieldUID, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jPasswordFieldPwd, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jCheckBoxIntegrated)
                    .add(jTextFieldSbUID, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jPasswordFieldSbPwd, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jTextFieldChartODBC, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .add(jCheckBoxDefault))
                .addContainerGap())
        );
        jPanelDetailsLayout.setVerticalGroup(
            jPanelDetailsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelDetailsLayout.createSequentialGroup()
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelName)
                    .add(jTextFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelType)
                    .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFile)
                    .add(jTextFieldFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonBrowse))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelHost)
                    .add(jTextFieldHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelInstance)
                    .add(jTextFieldInstance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUID)
                    .add(jTextFieldUID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPwd)
                    .add(jPasswordFieldPwd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxIntegrated)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSbUID)
                    .add(jTextFieldSbUID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSbPwd)
                    .add(jPasswordFieldSbPwd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDetailsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelChartODBC)
                    .add(jTextFieldChartODBC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxDefault)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonSave.setText("Save");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jCheckBoxSilent.setText("Connect to the default connection without asking");
        // Stored as soon as it is clicked, independently of Save.
        jCheckBoxSilent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSilentActionPerformed(evt);
            }
        });

        jCheckBoxSilentLogin.setText("Log in with the stored login ID without asking");
        jCheckBoxSilentLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSilentLoginActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Unsaved edits in the fields are dropped; the two checkboxes were already stored
                // when clicked.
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
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jButtonNew)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonDelete)))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelDetails, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(jCheckBoxSilent)
                    .add(jCheckBoxSilentLogin)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonSave)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        // Gives the four buttons the same width.
        layout.linkSize(new Component[] {jButtonClose, jButtonDelete, jButtonNew, jButtonSave}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jButtonNew)
                            .add(jButtonDelete)))
                    .add(jPanelDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxSilent)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxSilentLogin)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSave)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    private void jListConnectionsValueChanged(ListSelectionEvent evt) {
        // Skips the intermediate events of a selection still being changed; a null event is
        // handled like a final one.
        if (evt != null && evt.getValueIsAdjusting()) {
            return;
        }
        Object selected = jListConnections.getSelectedValue();
        // Nothing is selected after clearSelection or a cleared list; the fields are then left as
        // they are.
        if (selected != null) {
            showConnection(selected.toString());
        }
    }

    private void jButtonNewActionPerformed(ActionEvent evt) {
        // Done before blanking the fields, so the selection event it causes finds nothing selected
        // and cannot reload the previous connection over them.
        jListConnections.clearSelection();
        // Marks the fields as a new connection: Delete is disabled and Save will not treat a name
        // change as a rename.
        current = null;
        jTextFieldName.setText("");
        // Fires the combo listener, which enables the fields for the first database type.
        jComboBoxType.setSelectedIndex(0);
        jTextFieldFile.setText("");
        jTextFieldHost.setText("");
        jTextFieldInstance.setText("");
        jTextFieldUID.setText("");
        jPasswordFieldPwd.setText("");
        jCheckBoxIntegrated.setSelected(false);
        jTextFieldSbUID.setText("");
        jPasswordFieldSbPwd.setText("");
        jTextFieldChartODBC.setText("");
        // The first connection ever saved is proposed as the default.
        jCheckBoxDefault.setSelected(listModel.isEmpty());
        setFieldsEnabled();
        jTextFieldName.requestFocusInWindow();
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        // Nothing to delete when the fields show a new connection.
        if (current == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Delete saved connection '" + current + "'?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            prefRoot.node(current).removeNode();
            // A deleted default leaves no default behind rather than a name without a node.
            if (current.equals(prefRoot.get("sbdsn", null))) {
                prefRoot.remove("sbdsn");
            }
            // Writes the removal to the backing store now rather than whenever Preferences would.
            prefRoot.flush();
        } catch (BackingStoreException ex) {
            JOptionPane.showMessageDialog(this, "Cannot delete connection: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
        // Reloads even after a failure, so the list shows what the store now holds; selecting the
        // first entry loads it into the fields through the list listener.
        loadList();
        if (listModel.size() > 0) {
            jListConnections.setSelectedIndex(0);
        } else {
            jButtonNewActionPerformed(null);
        }
    }

    private void jButtonSaveActionPerformed(ActionEvent evt) {
        // Null means a required field was missing and a message was already shown.
        ConnectionParameters p = readParameters();
        if (p == null) {
            return;
        }
        try {
            // Asks only when saving under a name other than the loaded one that already has a
            // node: current "A" saved as "B" with "B" present asks, while "A" saved again as "A"
            // does not.
            if (!p.name.equals(current) && prefRoot.nodeExists(p.name)) {
                if (JOptionPane.showConfirmDialog(this, "Replace saved connection '" + p.name + "'?", getTitle(),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Read before the old node is removed, so a renamed default can still be recognised
            // below.
            boolean wasDefault = current != null && current.equals(prefRoot.get("sbdsn", null));
            // A renamed connection is stored under its new name only.
            if (current != null && !current.equals(p.name)) {
                prefRoot.node(current).removeNode();
            }
            // node creates the child if it does not exist yet.
            Preferences node = prefRoot.node(p.name);
            p.save(node);
            // Ticked makes this name the only default, replacing any other; unticked clears the
            // default only when it was this connection under its old or new name, so another
            // connection's default stays. Example: default "A", renamed to "B" and unticked,
            // clears it.
            if (jCheckBoxDefault.isSelected()) {
                prefRoot.put("sbdsn", p.name);
            } else if (wasDefault || p.name.equals(prefRoot.get("sbdsn", null))) {
                prefRoot.remove("sbdsn");
            }
            // All node and key changes above reach the backing store together here.
            prefRoot.flush();
        } catch (BackingStoreException ex) {
            JOptionPane.showMessageDialog(this, "Cannot save connection: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            // The fields keep their values so the save can be retried.
            return;
        }
        loadList();
        // Selecting the saved name reloads it from its node through showConnection, which also
        // sets current to the new name.
        jListConnections.setSelectedValue(p.name, true);
    }

    private void jButtonBrowseActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select database file");
        // An existing path is preselected in absolute form so the chooser opens in its folder;
        // otherwise it starts in the working directory.
        String path = jTextFieldFile.getText().trim();
        if (!path.isEmpty()) {
            chooser.setSelectedFile(new File(path).getAbsoluteFile());
        } else {
            chooser.setCurrentDirectory(new File("."));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice replaces the text, with the path as the chooser returns it.
            jTextFieldFile.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void jCheckBoxSilentActionPerformed(ActionEvent evt) {
        // Written and flushed at once, independently of the connection fields and Save.
        prefRoot.putBoolean("silent", jCheckBoxSilent.isSelected());
        flush();
    }

    private void jCheckBoxSilentLoginActionPerformed(ActionEvent evt) {
        prefRoot.putBoolean("silentsblogin", jCheckBoxSilentLogin.isSelected());
        flush();
    }

    /**
     * Shared by the two checkbox handlers; a failure is reported but the checkbox keeps its new
     * state.
     */
    private void flush() {
        try {
            prefRoot.flush();
        } catch (BackingStoreException ex) {
            JOptionPane.showMessageDialog(this, "Cannot save setting: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
