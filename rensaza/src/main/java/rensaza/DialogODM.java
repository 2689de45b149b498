/*
 * Connects over JDBC to a database the user names, previews a chosen table or view as rows of
 * strings, and hands those rows to the pick import shared with DialogOWXLSReader. Control runs
 * Connect, then table choice, then Import. Connect opens the connection, reads the identifier
 * quote and lists the tables and views, then reads the first table. Each table read loads all rows
 * into previewModel, with the column names as row 0, and refreshes the column choices. Import
 * passes those rows from row 1 on, together with the chosen columns, units, scheme and version.
 * The connection field is shared by all handlers and is closed on reconnect, after a successful
 * import and on dispose.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import model2.InterpHdr;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Reads well picks from an ODM database into the workspace. The user connects to the database
 * (JDBC URL, user and password), chooses the table or view holding the picks and its well, pick
 * name and depth columns, the depth units, the sequence scheme of the surfaces and the version
 * the picks go to. The picks are read as from an OpenWorks workbook: wells already in the
 * workspace (for instance chosen from the database beforehand, so that their samples can be
 * matched) receive the picks of the same name.
 */
public class DialogODM extends SBDialog {

    /**
     * Workspace that receives the picks; it also supplies the versions offered in the version box.
     */
    private final SBdb ws;
    /**
     * Not read here except to be passed unchanged to importPicks.
     */
    private final List<Integer> dataTypes;
    /**
     * Holds the preview, and its rows field is also what Import hands to importPicks, so an import
     * uses exactly what the last table read left here.
     */
    private final DialogOWXLSReader.PreviewTableModel previewModel = new DialogOWXLSReader.PreviewTableModel();
    /**
     * Null while not connected. It is non-null only between a successful getConnection and the
     * next closeConnection, and the table handler returns early on null.
     */
    private Connection connection = null;
    /**
     * Identifier quote from the driver metadata, trimmed. It is empty when the driver reports
     * null, and a driver reporting a single space also gives "" after the trim; table names then
     * go into the query unquoted.
     */
    private String quote = "";

    private ButtonGroup buttonGroupUnits;
    private JButton jButtonCancel;
    private JButton jButtonConnect;
    private JButton jButtonImport;
    private JComboBox jComboBoxDepth;
    private JComboBox jComboBoxPick;
    private JComboBox jComboBoxTable;
    private JComboBox jComboBoxVersion;
    private JComboBox jComboBoxWell;
    private JLabel jLabelDepth;
    private JLabel jLabelPassword;
    private JLabel jLabelPick;
    private JLabel jLabelScheme;
    private JLabel jLabelTable;
    private JLabel jLabelUnits;
    private JLabel jLabelURL;
    private JLabel jLabelUser;
    private JLabel jLabelVersion;
    private JLabel jLabelWell;
    private JPasswordField jPasswordField;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;
    private JScrollPane jScrollPanePreview;
    private JTable jTablePreview;
    private JTextField jTextFieldScheme;
    private JTextField jTextFieldURL;
    private JTextField jTextFieldUser;

    /**
     * @param ws the workspace the picks are read into
     * @param db the database
     * @param dataTypes the organiser's data types; samples and sequence picks are added
     */
    public DialogODM(Frame parent, boolean modal, SBdb ws, SBdb db, List<Integer> dataTypes) throws SQLException {
        super(parent, modal);
        this.ws = ws;
        this.dataTypes = dataTypes;
        // initComponents must come before init, which fills and enables the components it creates.
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("ODM Database Picks");
        List<InterpHdr> versions = ws.getInterps();
        // With no versions in the workspace, one new InterpHdr(ws, 0) is offered instead. The
        // combo is therefore never empty and Import always has a selected version to pass.
        if (versions.isEmpty()) {
            versions = new ArrayList<InterpHdr>();
            versions.add(new InterpHdr(ws, 0));
        }
        jComboBoxVersion.setModel(new DefaultComboBoxModel(versions.toArray()));
        jTextFieldScheme.setText("ODM");
        // Only the JDBC prefix is filled in; the user completes the URL.
        jTextFieldURL.setText("jdbc:");
        // Table, column and Import controls stay disabled until Connect succeeds.
        setTableControlsEnabled(false);
        // Enter connects at first; a successful Connect moves the default button to Import.
        getRootPane().setDefaultButton(jButtonConnect);
    }

    /**
     * Only the controls that need an open connection are switched; URL, user, password, units,
     * scheme and version stay editable throughout.
     */
    private void setTableControlsEnabled(boolean enabled) {
        jComboBoxTable.setEnabled(enabled);
        jComboBoxWell.setEnabled(enabled);
        jComboBoxPick.setEnabled(enabled);
        jComboBoxDepth.setEnabled(enabled);
        jButtonImport.setEnabled(enabled);
    }

    private void initComponents() {
        buttonGroupUnits = new ButtonGroup();
        jLabelURL = new JLabel();
        jTextFieldURL = new JTextField();
        jLabelUser = new JLabel();
        jTextFieldUser = new JTextField();
        jLabelPassword = new JLabel();
        jPasswordField = new JPasswordField();
        jButtonConnect = new JButton();
        jLabelTable = new JLabel();
        jComboBoxTable = new JComboBox();
        jScrollPanePreview = new JScrollPane();
        jTablePreview = new JTable();
        jLabelWell = new JLabel();
        jComboBoxWell = new JComboBox();
        jLabelPick = new JLabel();
        jComboBoxPick = new JComboBox();
        jLabelDepth = new JLabel();
        jComboBoxDepth = new JComboBox();
        jLabelUnits = new JLabel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jLabelScheme = new JLabel();
        jTextFieldScheme = new JTextField();
        jLabelVersion = new JLabel();
        jComboBoxVersion = new JComboBox();
        jButtonImport = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelURL.setText("JDBC URL:");
        jLabelUser.setText("User:");
        jLabelPassword.setText("Password:");

        jButtonConnect.setText("Connect");
        jButtonConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonConnectActionPerformed(evt);
            }
        });

        jLabelTable.setText("Picks table:");
        jComboBoxTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTableActionPerformed(evt);
            }
        });

        jTablePreview.setModel(previewModel);
        // With auto-resize off, a table with many columns scrolls sideways instead of squeezing
        // every column.
        jTablePreview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jScrollPanePreview.setViewportView(jTablePreview);

        jLabelWell.setText("Well column:");
        jLabelPick.setText("Pick name column:");
        jLabelDepth.setText("Depth column:");

        jLabelUnits.setText("Depth units:");
        buttonGroupUnits.add(jRadioButtonMetres);
        // Metres is the default; the choice reaches importPicks as 'M' or 'F'.
        jRadioButtonMetres.setSelected(true);
        jRadioButtonMetres.setText("Metres");
        buttonGroupUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");

        jLabelScheme.setText("Sequence scheme:");
        jTextFieldScheme.setToolTipText("Workspace scheme the picked surfaces belong to");

        jLabelVersion.setText("Version:");

        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        // Close only disposes, and the dispose override also closes the connection.
        jButtonCancel.setText("Close");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                            .add(jLabelURL)
                            .add(jLabelUser)
                            .add(jLabelPassword)
                            .add(jLabelTable))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldURL, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jTextFieldUser, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                    .add(jPasswordField, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jButtonConnect))
                            .add(jComboBoxTable, 0, 400, Short.MAX_VALUE)))
                    .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelWell)
                            .add(jLabelPick)
                            .add(jLabelDepth)
                            .add(jLabelUnits)
                            .add(jLabelScheme)
                            .add(jLabelVersion))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxWell, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxPick, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxDepth, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jRadioButtonMetres)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonFeet))
                            .add(jTextFieldScheme, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxVersion, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonImport)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonConnect, jButtonImport}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelURL)
                    .add(jTextFieldURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUser)
                    .add(jTextFieldUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPassword)
                    .add(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonConnect))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTable)
                    .add(jComboBoxTable, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWell)
                    .add(jComboBoxWell, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPick)
                    .add(jComboBoxPick, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDepth)
                    .add(jComboBoxDepth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jRadioButtonMetres)
                    .add(jRadioButtonFeet))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelScheme)
                    .add(jTextFieldScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelVersion)
                    .add(jComboBoxVersion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonImport)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Connects to the ODM database and lists its tables and views.
     */
    private void jButtonConnectActionPerformed(ActionEvent evt) {
        // Any earlier connection is closed first, so at most one is ever open.
        closeConnection();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // The password field yields a char array, which is turned into a String for
            // DriverManager.
            connection = DriverManager.getConnection(jTextFieldURL.getText().trim(), jTextFieldUser.getText().trim(),
                    new String(jPasswordField.getPassword()));
            DatabaseMetaData meta = connection.getMetaData();
            // With a double-quote identifier quote, a table named PICKS is later queried as
            // "PICKS".
            quote = meta.getIdentifierQuoteString() == null ? "" : meta.getIdentifierQuoteString().trim();
            List<String> tables = new ArrayList<String>();
            // Null catalog and schema patterns with "%" ask for every table and view the driver
            // reports. Only the bare TABLE_NAME is kept.
            ResultSet rs = meta.getTables(null, null, "%", new String[]{"TABLE", "VIEW"});
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
            rs.close();
            // When nothing is found, the connection stays open but the table controls stay
            // disabled and the default button is unchanged.
            if (tables.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No tables found in the database", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            jComboBoxTable.setModel(new DefaultComboBoxModel(tables.toArray()));
            setTableControlsEnabled(true);
            getRootPane().setDefaultButton(jButtonImport);
            // Reads the first listed table at once, so the preview and column choices match the
            // selection. The handler ignores its event argument.
            jComboBoxTableActionPerformed(null);
        } catch (SQLException sql) {
            // Whether the connect itself or the metadata listing failed, connection ends up null.
            closeConnection();
            JOptionPane.showMessageDialog(this, "Cannot connect: " + sql.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Reads the chosen table and offers its columns.
     */
    private void jComboBoxTableActionPerformed(ActionEvent evt) {
        // Ignores events fired while not connected or while the combo has no selection.
        if (connection == null || jComboBoxTable.getSelectedItem() == null) {
            return;
        }
        String table = jComboBoxTable.getSelectedItem().toString();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Statement stmt = connection.createStatement();
            try {
                // Wraps the name in the quote and doubles any quote inside it. With quote " and
                // table my"tab, the query names "my""tab".
                String name = quote.isEmpty() ? table : quote + table.replace(quote, quote + quote) + quote;
                // Every row is read into memory; no row limit is applied.
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + name);
                ResultSetMetaData rsMeta = rs.getMetaData();
                String[] columns = new String[rsMeta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    // JDBC column positions start at 1, hence i + 1.
                    columns[i] = rsMeta.getColumnName(i + 1);
                }
                List<String[]> rows = new ArrayList<String[]>();
                rows.add(columns); // titles first, as in a worksheet
                while (rs.next()) {
                    String[] row = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        // getString returns null for SQL NULL, so preview rows may hold null
                        // cells.
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
                rs.close();
                previewModel.setRows(rows);
                // Called after setRows, so it is given the preview of the newly read table.
                DialogOWXLSReader.setColumnChoices(previewModel, jComboBoxWell, jComboBoxPick, jComboBoxDepth);
            } finally {
                // The statement is closed whether the query succeeds or fails.
                stmt.close();
            }
        } catch (SQLException sql) {
            // On failure the previous preview and column choices remain as they were.
            JOptionPane.showMessageDialog(this, "Cannot read " + table + ": " + sql.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * A blank scheme, or any column box with index -1 (nothing chosen), stops the import before
     * anything is read.
     */
    private void jButtonImportActionPerformed(ActionEvent evt) {
        if (jTextFieldScheme.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the name of the sequence scheme", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (jComboBoxWell.getSelectedIndex() < 0 || jComboBoxPick.getSelectedIndex() < 0 || jComboBoxDepth.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(this, "Choose the well, pick name and depth columns", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<String> rejects = new ArrayList<String>();
            // row 0 holds the column names
            int nPicks = DialogOWXLSReader.importPicks(ws, previewModel.rows, 1,
                    jComboBoxWell.getSelectedIndex(), jComboBoxPick.getSelectedIndex(), jComboBoxDepth.getSelectedIndex(),
                    jRadioButtonFeet.isSelected() ? 'F' : 'M', jTextFieldScheme.getText().trim(),
                    (InterpHdr) jComboBoxVersion.getSelectedItem(), "ODM " + jComboBoxTable.getSelectedItem(), dataTypes, rejects);
            DialogOWXLSReader.showResult(this, nPicks, rejects);
            // Reached only when importPicks returns normally. On an exception the connection stays
            // open and the choices are kept, so Import can be tried again.
            closeConnection();
            setOK();
        } catch (SQLException sql) {
            SB.showStackError("SQL Error reading picks", sql);
        } catch (SBException sbe) {
            SB.showStackError("Error reading picks", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Does nothing when not connected, so any handler and dispose can call it. A failed close is
     * only printed, and connection is still reset to null.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            connection = null;
        }
    }

    @Override
    public void dispose() {
        // Runs on Close, on closing the window and on any other dispose call, so the database
        // connection is released before the window goes.
        closeConnection();
        super.dispose();
    }
}
