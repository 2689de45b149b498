/*
 * Lists the database's abundance schemes from sbdb.getAbnSchemes; selecting one fills a read-only
 * table through ClassesTableModel. New switches the same JTable to the editable
 * NewClassesTableModel and the dialog into new mode, where Save builds an AbnScheme from the rows,
 * stores it with addAbnScheme and commits. Delete first counts the analyst headers that use the
 * scheme and refuses if any do; Merge calls mergeAbnScheme, repoints the remaining headers by SQL,
 * deletes the donor and commits. Each database change ends in commit, or in doRollback on failure,
 * and then reloads the list.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model2.AbnScheme;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Configures the abundance schemes of the database: shows each scheme's classes, adds new
 * schemes, deletes a scheme that no analysis uses, and merges one scheme into another (the
 * analyses of the merged scheme then use the other one).
 */
public class DialogAbnSchemes extends JDialog {

    /**
     * Used for every query and for commit and rollback.
     */
    private final SBdb sbdb;
    /**
     * Holds the AbnScheme objects themselves; the JList shows each one through its toString.
     */
    private final DefaultListModel listModel = new DefaultListModel();
    /**
     * These two table models are swapped on the one JTable by setNewMode.
     */
    private final ClassesTableModel classesModel = new ClassesTableModel();
    private final NewClassesTableModel newClassesModel = new NewClassesTableModel();
    /** True while a new scheme is being entered */
    private boolean newMode = false;

    private JButton jButtonAddClass;
    private JButton jButtonCancelNew;
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonMerge;
    private JButton jButtonNew;
    private JButton jButtonRemoveClass;
    private JButton jButtonSave;
    private JLabel jLabelName;
    private JLabel jLabelSchemes;
    private JList jListSchemes;
    private JScrollPane jScrollPaneClasses;
    private JScrollPane jScrollPaneSchemes;
    private JTable jTableClasses;
    private JTextField jTextFieldName;

    /**
     * The classes of a stored scheme: each class (abbreviation and description) with the count it
     * stands for.
     */
    private static class ClassesTableModel extends AbstractTableModel {

        private final List<String> entries = new ArrayList<String>();
        private final List<Integer> counts = new ArrayList<Integer>();

        /**
         * Row i pairs combo item i with the count of class entry i, so fillCombo must add one item
         * per class in entry order. A null scheme empties the table.
         */
        void load(AbnScheme scheme) {
            entries.clear();
            counts.clear();
            if (scheme != null) {
                JComboBox<String> combo = new JComboBox<String>();
                scheme.fillCombo(combo, false);
                for (int i = 0; i < scheme.getNClasses(); i++) {
                    entries.add(combo.getItemAt(i));
                    counts.add(scheme.getCount(scheme.getEntry(i)));
                }
            }
            // Makes the table re-read its columns as well as its rows.
            fireTableStructureChanged();
        }

        public int getRowCount() {
            return entries.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Class" : "Count";
        }

        public Object getValueAt(int row, int column) {
            return column == 0 ? entries.get(row) : counts.get(row);
        }
    }

    /**
     * The classes of a new scheme as entered, rarest first: abbreviation, description, lowest
     * count and representative count.
     */
    private static class NewClassesTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"Class", "Description", "Lowest count", "Count"};
        /**
         * Each row is an Object[4]: two Strings, then two Integers, matching getColumnClass so
         * that the JTable uses number editors for the last two columns.
         */
        final List<Object[]> rows = new ArrayList<Object[]>();

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Class<?> getColumnClass(int column) {
            return column < 2 ? String.class : Integer.class;
        }

        /**
         * Every cell is editable; this model is only on the table in new mode.
         */
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }

        public void setValueAt(Object value, int row, int column) {
            rows.get(row)[column] = value;
            fireTableCellUpdated(row, column);
        }
    }

    /** Creates new form DialogAbnSchemes */
    public DialogAbnSchemes(Frame parent, boolean modal, SBdb sbdb) throws SQLException {
        // initComponents must run before init, which uses the list and the table.
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Abundance Schemes");
        SB.setTableHeaderBold(jTableClasses);
        // Selecting the first scheme fires the selection listener, which fills the table.
        loadSchemes(null);
        // Also sets the buttons' enabled state from the list just loaded.
        setNewMode(false);
    }

    /**
     * Fills the list with the schemes of the database and selects the given one (or the first).
     */
    private void loadSchemes(AbnScheme select) throws SQLException {
        listModel.clear();
        for (AbnScheme scheme : sbdb.getAbnSchemes()) {
            listModel.addElement(scheme);
        }
        if (select != null) {
            // The selection change reaches the listener, which shows the scheme.
            jListSchemes.setSelectedValue(select, true);
        } else if (!listModel.isEmpty()) {
            jListSchemes.setSelectedIndex(0);
        } else {
            // With an empty list no selection event comes, so the name and table are cleared
            // directly.
            showScheme(null);
        }
    }

    private void showScheme(AbnScheme scheme) {
        jTextFieldName.setText(scheme != null ? scheme.getName() : "");
        classesModel.load(scheme);
    }

    /**
     * Switches between showing the stored schemes and entering a new one.
     */
    private void setNewMode(boolean b) {
        // Set first so that the selection listener ignores changes while a new scheme is entered;
        // the list is disabled so no other scheme can be picked.
        newMode = b;
        jListSchemes.setEnabled(!b);
        jButtonNew.setEnabled(!b);
        // Delete needs a scheme to act on, and Merge needs a second scheme to merge into.
        jButtonDelete.setEnabled(!b && !listModel.isEmpty());
        jButtonMerge.setEnabled(!b && listModel.size() > 1);
        jTextFieldName.setEditable(b);
        jButtonAddClass.setEnabled(b);
        jButtonRemoveClass.setEnabled(b);
        jButtonSave.setEnabled(b);
        jButtonCancelNew.setEnabled(b);
        // Swapping the model makes the table rebuild its columns from the new model.
        jTableClasses.setModel(b ? newClassesModel : classesModel);
    }

    /**
     * @return the number of analyst headers (suites of analyses) that use the scheme
     */
    private int countHeaders(AbnScheme scheme) throws SQLException {
        // Counts the ANALY_HDR rows that point at the scheme's ID, reading the count through the
        // alias nhdr; the table name goes through DBTableName and the text through modQuery before
        // it is prepared.
        String sql = "SELECT COUNT(*) AS nhdr FROM " + sbdb.DBTableName("ANALY_HDR") + " WHERE abnsch_id=?";
        PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            stmt.setInt(1, scheme.getID());
            ResultSet rs = stmt.executeQuery();
            // No row at all counts as 0; closing the statement in finally also closes its result
            // set.
            return rs.next() ? rs.getInt("nhdr") : 0;
        } finally {
            stmt.close();
        }
    }

    /**
     * Makes the analyst headers stored with one scheme use another.
     */
    private void repointHeaders(AbnScheme from, AbnScheme to) throws SQLException {
        // Moves every header from one scheme ID to the other, including those of wells that are
        // not loaded.
        String sql = "UPDATE " + sbdb.DBTableName("ANALY_HDR") + " SET abnsch_id=? WHERE abnsch_id=?";
        PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            // The first parameter is the new ID (SET), the second the old one (WHERE).
            stmt.setInt(1, to.getID());
            stmt.setInt(2, from.getID());
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    private void initComponents() {
        jLabelSchemes = new JLabel();
        jScrollPaneSchemes = new JScrollPane();
        jListSchemes = new JList();
        jButtonNew = new JButton();
        jButtonDelete = new JButton();
        jButtonMerge = new JButton();
        jLabelName = new JLabel();
        jTextFieldName = new JTextField();
        jScrollPaneClasses = new JScrollPane();
        jTableClasses = new JTable();
        jButtonAddClass = new JButton();
        jButtonRemoveClass = new JButton();
        jButtonSave = new JButton();
        jButtonCancelNew = new JButton();
        jButtonClose = new JButton();

        // Closing the window disposes the dialog, as Close does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelSchemes.setText("Schemes:");

        jListSchemes.setModel(listModel);
        jListSchemes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSchemes.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Skips events from a selection that is still being adjusted, and events raised
                // while a new scheme is entered.
                if (!evt.getValueIsAdjusting() && !newMode) {
                    showScheme((AbnScheme) jListSchemes.getSelectedValue());
                }
            }
        });
        jScrollPaneSchemes.setViewportView(jListSchemes);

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

        jButtonMerge.setText("Merge into...");
        jButtonMerge.setToolTipText("Merge the selected scheme into another scheme");
        jButtonMerge.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonMergeActionPerformed(evt);
            }
        });

        jLabelName.setText("Name:");

        jTableClasses.setModel(classesModel);
        jTableClasses.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPaneClasses.setViewportView(jTableClasses);

        jButtonAddClass.setText("Add class");
        jButtonAddClass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddClassActionPerformed(evt);
            }
        });

        jButtonRemoveClass.setText("Remove class");
        jButtonRemoveClass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveClassActionPerformed(evt);
            }
        });

        jButtonSave.setText("Save");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonCancelNew.setText("Cancel");
        jButtonCancelNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelNewActionPerformed(evt);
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
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelSchemes)
                            .add(jScrollPaneSchemes, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                            .add(jButtonNew)
                            .add(jButtonDelete)
                            .add(jButtonMerge))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jLabelName)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldName, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
                            .add(jScrollPaneClasses, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(jButtonAddClass)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonRemoveClass)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(jButtonSave)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonCancelNew))))
                    .add(GroupLayout.TRAILING, jButtonClose))
                .addContainerGap())
        );

        // Gives the three list buttons one width, and the three action buttons another.
        layout.linkSize(new Component[] {jButtonDelete, jButtonMerge, jButtonNew}, GroupLayout.HORIZONTAL);

        layout.linkSize(new Component[] {jButtonCancelNew, jButtonClose, jButtonSave}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSchemes)
                    .add(jLabelName)
                    .add(jTextFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPaneSchemes, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonNew)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDelete)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonMerge))
                    .add(layout.createSequentialGroup()
                        .add(jScrollPaneClasses, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jButtonAddClass)
                            .add(jButtonRemoveClass)
                            .add(jButtonSave)
                            .add(jButtonCancelNew))))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonClose)
                .addContainerGap())
        );

        pack();
    }

    private void jButtonNewActionPerformed(ActionEvent evt) {
        // Each new scheme starts with an empty class list; earlier rows are thrown away.
        newClassesModel.rows.clear();
        newClassesModel.fireTableDataChanged();
        setNewMode(true);
        jTextFieldName.setText("");
        jTextFieldName.requestFocusInWindow();
    }

    private void jButtonCancelNewActionPerformed(ActionEvent evt) {
        // An open cell editor is cancelled, not committed, so a half-typed value is dropped before
        // the table changes model.
        if (jTableClasses.isEditing()) {
            jTableClasses.getCellEditor().cancelCellEditing();
        }
        setNewMode(false);
        // Shows again the scheme still selected in the list, since the table has been showing the
        // new classes.
        showScheme((AbnScheme) jListSchemes.getSelectedValue());
    }

    private void jButtonAddClassActionPerformed(ActionEvent evt) {
        // Commits any edit in progress, so its value is kept when editing moves to the new row.
        if (jTableClasses.isEditing()) {
            jTableClasses.getCellEditor().stopCellEditing();
        }
        // The defaults are empty texts and counts of 0, of the types that getColumnClass declares.
        newClassesModel.rows.add(new Object[]{"", "", 0, 0});
        int row = newClassesModel.rows.size() - 1;
        newClassesModel.fireTableRowsInserted(row, row);
        jTableClasses.getSelectionModel().setSelectionInterval(row, row);
        // Starts editing the Class cell of the new row at once.
        jTableClasses.editCellAt(row, 0);
    }

    private void jButtonRemoveClassActionPerformed(ActionEvent evt) {
        int row = jTableClasses.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a class to remove", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cancelled before the removal, so the editor cannot later write its value into the row
        // that moves up to this index.
        if (jTableClasses.isEditing()) {
            jTableClasses.getCellEditor().cancelCellEditing();
        }
        newClassesModel.rows.remove(row);
        newClassesModel.fireTableRowsDeleted(row, row);
    }

    private void jButtonSaveActionPerformed(ActionEvent evt) {
        // stopCellEditing returns false when the editor's value is invalid, such as text in a
        // count column; the save is then dropped so the user can correct it.
        if (jTableClasses.isEditing() && !jTableClasses.getCellEditor().stopCellEditing()) {
            return;
        }
        String name = jTextFieldName.getText().trim();
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter a name for the scheme", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldName.requestFocusInWindow();
            return;
        }
        if (newClassesModel.rows.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Add the classes of the scheme", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // Names are compared ignoring case, so "Shell" clashes with "shell".
            for (AbnScheme s : sbdb.getAbnSchemes()) {
                if (s.getName().equalsIgnoreCase(name)) {
                    JOptionPane.showMessageDialog(this, "A scheme named '" + name + "' already exists", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // Not yet stored: addAbnScheme gives it the next free ID.
            AbnScheme scheme = new AbnScheme(0);
            scheme.setName(name);
            // Classes are added in table row order; text cells are trimmed, and null cells become
            // empty text or 0.
            for (Object[] row : newClassesModel.rows) {
                String abr = row[0] != null ? row[0].toString().trim() : "";
                String descr = row[1] != null ? row[1].toString().trim() : "";
                int bound = row[2] != null ? ((Integer) row[2]).intValue() : 0;
                int count = row[3] != null ? ((Integer) row[3]).intValue() : 0;
                scheme.addClass(abr, descr, bound, count);
            }
            // Any check of the classes is left to addClass and addAbnScheme; an SBException from
            // them is shown as a warning with its message.
            sbdb.addAbnScheme(scheme);
            sbdb.commit();
            // Cleared before loadSchemes so that the selection listener shows the saved scheme;
            // setNewMode then swaps back the table model and resets the buttons.
            newMode = false;
            loadSchemes(scheme);
            setNewMode(false);
        } catch (SBException sbe) {
            // The dialog stays in new mode, so the entered name and classes remain for correction.
            sbdb.doRollback();
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error saving scheme", sql, sbdb);
        }
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        AbnScheme scheme = (AbnScheme) jListSchemes.getSelectedValue();
        if (scheme == null) {
            JOptionPane.showMessageDialog(this, "Select a scheme to delete", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // A scheme in use is never deleted; the message points to Merge, which moves its users
            // to another scheme first.
            int nHeaders = countHeaders(scheme);
            if (nHeaders > 0) {
                JOptionPane.showMessageDialog(this, "Scheme '" + scheme + "' is used by " + nHeaders
                        + " analysis suite(s).\nMerge it into another scheme instead.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (JOptionPane.showConfirmDialog(this, "Delete scheme '" + scheme + "'?", getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            sbdb.deleteAbnScheme(scheme);
            sbdb.commit();
            // Reloads and selects the first scheme; setNewMode then resets Delete and Merge for
            // the shorter list.
            loadSchemes(null);
            setNewMode(false);
        } catch (SBException sbe) {
            sbdb.doRollback();
            SB.showStackError("Error deleting scheme", sbe);
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error deleting scheme", sql, sbdb);
        }
    }

    private void jButtonMergeActionPerformed(ActionEvent evt) {
        AbnScheme donor = (AbnScheme) jListSchemes.getSelectedValue();
        if (donor == null) {
            JOptionPane.showMessageDialog(this, "Select the scheme to merge", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<AbnScheme> targets = new ArrayList<AbnScheme>();
        for (int i = 0; i < listModel.size(); i++) {
            // Compared by identity: the list holds the objects that getAbnSchemes returned, so the
            // donor is the very object in the list.
            if (listModel.get(i) != donor) {
                targets.add((AbnScheme) listModel.get(i));
            }
        }
        // With a single scheme there is nothing to merge into.
        if (targets.isEmpty()) {
            return;
        }
        // Given an array, the input dialog offers a choice among these objects and returns the one
        // chosen, or null on cancel.
        AbnScheme target = (AbnScheme) JOptionPane.showInputDialog(this, "Merge scheme '" + donor + "' into:", getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, targets.toArray(), targets.get(0));
        if (target == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Merge '" + donor + "' into '" + target + "'?\nAnalyses using '" + donor
                + "' will use '" + target + "', which gains any classes it lacks; '" + donor + "' is deleted.",
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The wait cursor is put back in finally, whatever the outcome.
            setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            sbdb.mergeAbnScheme(target, donor);
            // mergeAbnScheme repoints the analyses of the wells loaded; those of the other wells
            // are repointed in the database.
            repointHeaders(donor, target);
            // The donor is deleted last, after no header in the database points at it any more.
            sbdb.deleteAbnScheme(donor);
            sbdb.commit();
            // Reloads and selects the scheme that the donor was merged into.
            loadSchemes(target);
            setNewMode(false);
        } catch (SBException sbe) {
            // On failure commit is never reached, and doRollback is called to discard what the
            // earlier steps wrote.
            sbdb.doRollback();
            SB.showStackError("Error merging schemes", sbe);
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error merging schemes", sql, sbdb);
        } finally {
            setCursor(java.awt.Cursor.getDefaultCursor());
        }
    }
}
