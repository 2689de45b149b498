/*
 * Lists the distinct log file paths stored in SBLOGTRC with the number of chart logs that use each
 * one, and rewrites the folder at the start of those paths. loadPaths fills the PathTableModel
 * from one grouped query. Selecting a row copies that file's folder into the old-folder field, and
 * Browse fills the new-folder field. Replace strips trailing separators from both fields, asks for
 * confirmation and calls replacePaths, which updates one exact stored path at a time; it then
 * commits and reloads the table. Any SQL failure rolls the whole replacement back, and the dialog
 * reports nothing to its caller.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * The files of the wireline logs that the external chart program draws are stored with their
 * paths (table SBLOGTRC, column log_path). When the log files move, this dialog changes the start
 * of the stored paths: every path beginning with the old folder is given the new folder instead.
 */
public class DialogSBChartLogPath extends JDialog {

    /**
     * Connection used for the query, the updates, the commit and the rollback.
     */
    private final SBdb sbdb;
    /**
     * Filled by loadPaths. replacePaths also works from this model's list of paths rather than
     * from a fresh query.
     */
    private final PathTableModel model = new PathTableModel();

    private JButton jButtonBrowse;
    private JButton jButtonClose;
    private JButton jButtonReplace;
    private JLabel jLabel1;
    private JLabel jLabelNew;
    private JLabel jLabelOld;
    private JScrollPane jScrollPane1;
    private JTable jTablePaths;
    private JTextField jTextFieldNew;
    private JTextField jTextFieldOld;

    /**
     * The log file paths stored, each with the number of chart logs that use it.
     */
    private static class PathTableModel extends AbstractTableModel {

        /**
         * paths and counts are parallel lists: index i of counts is the number of SBLOGTRC rows
         * whose log_path equals paths[i]. loadPaths always clears and refills both lists together.
         */
        final List<String> paths = new ArrayList<String>();
        final List<Integer> counts = new ArrayList<Integer>();

        public int getRowCount() {
            return paths.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Log file" : "Chart logs";
        }

        public Class<?> getColumnClass(int column) {
            // Declaring Integer lets JTable use its number renderer, which right-aligns the count
            // column.
            return column == 0 ? String.class : Integer.class;
        }

        public Object getValueAt(int row, int column) {
            return column == 0 ? paths.get(row) : counts.get(row);
        }
    }

    /** Creates new form DialogSBChartLogPath */
    public DialogSBChartLogPath(FrameRensaza parent, boolean modal, SBdb sbdb) throws SQLException {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        setTitle("Chart Wireline Log Paths");
        SB.setTableHeaderBold(jTablePaths);
        // Keeps the count column narrow so the path column takes the remaining width.
        jTablePaths.getColumnModel().getColumn(1).setMaxWidth(90);
        // A query failure propagates out of the constructor, so the caller gets no dialog.
        loadPaths();
    }

    private void loadPaths() throws SQLException {
        // Cleared first so that a reload after a replacement shows only the paths that are stored
        // now.
        model.paths.clear();
        model.counts.clear();
        // NULL paths are left out. Grouping merges rows with equal paths, so if a replacement
        // makes two paths coincide, they appear once with their counts added.
        String sql = "SELECT log_path, COUNT(*) AS nlogs FROM " + sbdb.DBTableName("SBLOGTRC")
                + " WHERE log_path IS NOT NULL GROUP BY log_path ORDER BY log_path";
        PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                model.paths.add(rs.getString("log_path"));
                model.counts.add(rs.getInt("nlogs"));
            }
        } finally {
            // Closing the statement also closes its ResultSet, under JDBC rules.
            stmt.close();
        }
        // Tells the table that all rows may have changed.
        model.fireTableDataChanged();
    }

    /**
     * Gives every stored path in the folder oldStart the folder newStart instead.
     *
     * @return the number of chart logs changed
     */
    private int replacePaths(String oldStart, String newStart) throws SQLException {
        // Matches the whole stored path rather than a prefix, so each update touches only rows
        // whose path is exactly one listed path. A single prepared statement is reused for all of
        // them.
        String sql = "UPDATE " + sbdb.DBTableName("SBLOGTRC") + " SET log_path=? WHERE log_path=?";
        PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        int nRows = 0;
        // Longer paths first when the paths grow, shorter first when they shrink, so that no
        // path already given is met again by a later update.
        List<String> ordered = new ArrayList<String>(model.paths);
        final int grow = newStart.length() - oldStart.length();
        Collections.sort(ordered, new Comparator<String>() {
            public int compare(String a, String b) {
                // Example: replacing /a by /a/b, with stored paths /a/x and /a/b/x. Longest first,
                // /a/b/x becomes /a/b/b/x and then /a/x becomes /a/b/x. Shortest first, /a/x would
                // become /a/b/x, and the next update would move those rows to /a/b/b/x together
                // with the original /a/b/x rows. When the paths shrink, the same reasoning
                // reverses the order.
                return grow > 0 ? b.length() - a.length() : a.length() - b.length();
            }
        });
        try {
            for (String path : ordered) {
                // Skips paths outside the folder, including paths that merely share its first
                // characters.
                if (isInFolder(path, oldStart)) {
                    // Swaps the folder part and keeps the rest: /data/logs/w1.las, with old
                    // /data/logs and new /mnt/las, gives /mnt/las/w1.las.
                    stmt.setString(1, newStart + path.substring(oldStart.length()));
                    stmt.setString(2, path);
                    // executeUpdate returns the number of rows changed for this path, so the total
                    // counts chart logs, not distinct paths.
                    nRows += stmt.executeUpdate();
                }
            }
        } finally {
            // Nothing is committed here; the caller commits or rolls back all the updates
            // together.
            stmt.close();
        }
        return nRows;
    }

    /**
     * @return true if the path lies in the folder (the folder followed by a separator), or is it
     */
    private static boolean isInFolder(String path, String folder) {
        // For example, /data/logs2/w1.las starts with /data/logs, but the next character is 2, so
        // the file is not in that folder.
        if (!path.startsWith(folder)) {
            return false;
        }
        // A path equal to the folder itself counts as inside it.
        if (path.length() == folder.length()) {
            return true;
        }
        char next = path.charAt(folder.length());
        // Accepts both / and \ as the separator, so the same test serves Unix and Windows paths.
        return next == '/' || next == '\\';
    }

    /**
     * @return the folder without a separator at its end
     */
    private static String stripSeparator(String folder) {
        // Removes any number of trailing / or \ but keeps at least one character. C:\logs followed
        // by two separators becomes C:\logs, and a lone / stays as it is.
        while (folder.length() > 1 && (folder.endsWith("/") || folder.endsWith("\\"))) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return folder;
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTablePaths = new JTable();
        jLabelOld = new JLabel();
        jTextFieldOld = new JTextField();
        jLabelNew = new JLabel();
        jTextFieldNew = new JTextField();
        jButtonBrowse = new JButton();
        jButtonReplace = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Wireline log files of the charts:");

        jTablePaths.setModel(model);
        // Allows one row at a time, since the listener reads a single selected row.
        jTablePaths.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTablePaths.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                int row = jTablePaths.getSelectedRow();
                // Skips events while the selection is still moving, and skips row -1, which is
                // what the table reports once the selection is cleared.
                if (!evt.getValueIsAdjusting() && row >= 0) {
                    // Offers the folder of the selected file as the start to replace.
                    String parent = new File(model.paths.get(row)).getParent();
                    jTextFieldOld.setText(parent != null ? parent : model.paths.get(row));
                }
            }
        });
        jScrollPane1.setViewportView(jTablePaths);

        jLabelOld.setText("Replace folder:");

        jLabelNew.setText("With folder:");

        jButtonBrowse.setText("Browse...");
        jButtonBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonBrowseActionPerformed(evt);
            }
        });

        jButtonReplace.setText("Replace");
        jButtonReplace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonReplaceActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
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
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelOld)
                            .add(jLabelNew))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldOld, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                            .add(jTextFieldNew, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonBrowse))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonReplace)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonClose, jButtonReplace}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelOld)
                    .add(jTextFieldOld, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelNew)
                    .add(jTextFieldNew, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonBrowse))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonReplace)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonBrowseActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Select the new folder of the log files");
        chooser.setApproveButtonText("Select");
        String path = jTextFieldNew.getText().trim();
        // An empty field starts the chooser in the working directory.
        chooser.setCurrentDirectory(new File(path.isEmpty() ? "." : path));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The chosen folder only fills the field; nothing is changed until Replace is pressed.
            jTextFieldNew.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void jButtonReplaceActionPerformed(ActionEvent evt) {
        // Trimmed and stripped, so /mnt/logs/ and /mnt/logs name the same folder, both for
        // isInFolder and when the new paths are built.
        String oldStart = stripSeparator(jTextFieldOld.getText().trim());
        String newStart = stripSeparator(jTextFieldNew.getText().trim());
        // Checked after stripping, so a field holding only spaces counts as empty.
        if (oldStart.isEmpty() || newStart.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the folder to replace and the new folder", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // With the same folder on both sides there is nothing to do, so the method returns without
        // a message.
        if (oldStart.equals(newStart)) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Replace '" + oldStart + "'\nwith '" + newStart + "'\nin the log file paths?",
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The updates, the commit and the reload run in this order, so the table shows the new
            // paths with their merged counts.
            int nRows = replacePaths(oldStart, newStart);
            sbdb.commit();
            loadPaths();
            JOptionPane.showMessageDialog(this, "Chart logs changed: " + nRows, getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException sql) {
            // Rolls back every update of this replacement, since none is committed until all of
            // them have run.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error changing log paths", sql, sbdb);
        }
    }
}
