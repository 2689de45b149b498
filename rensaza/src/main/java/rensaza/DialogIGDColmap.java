/*
 * Lets the user edit the display columns of one interval type for one well and interpretation;
 * each column has a title and a first and last hierarchy level. The table model keeps three
 * parallel lists, one entry per column, loaded from the stored map or from the default map. Levels
 * are shown by their default-column titles and turned back into numbers through levelOf when a
 * combo box value is chosen. Add, Remove and Defaults change the lists directly after ending any
 * cell edit. OK checks the columns, builds an IGDColMap from the lists, stores it, commits and
 * notifies observers with the interval type.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import model2.IGDColMap;
import model2.IGDInterval;
import model2.SBdb;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Edits the column map of the intervals of one type in an interpretation version: the display
 * columns in order, each showing a range of hierarchy levels under a title.
 */
public class DialogIGDColmap extends SBDialog {

    /**
     * Used only on OK, to commit the new map or roll back when storing it fails.
     */
    private final SBdb db;
    private final Well well;
    private final WellInterp interp;
    /**
     * Selects which interval type's column map is loaded, stored and reported to observers.
     */
    private final int igdType;
    /** The default map: one column per level, titled with the level name */
    private final IGDColMap defaults;
    /**
     * Created with the field, so it already exists when initComponents sets it as the table's
     * model.
     */
    private final ColumnTableModel columnModel = new ColumnTableModel();

    /** The columns being edited; the levels are shown by name */
    private class ColumnTableModel extends AbstractTableModel {

        /**
         * Column 0 shows the 1-based position and is computed from the row, not stored.
         */
        private final String[] columns = {"Column", "Title", "From level", "To level"};
        /**
         * Parallel lists: index i of titles, minHier and maxHier describes display column i+1.
         * Every add and remove must change all three lists, because getRowCount looks only at
         * titles.
         */
        final List<String> titles = new ArrayList<String>();
        final List<Integer> minHier = new ArrayList<Integer>();
        final List<Integer> maxHier = new ArrayList<Integer>();

        /**
         * Replaces the current rows with the map's columns 1 to getSize(), then redraws the whole
         * table. Maps number their columns from 1, while rows start at 0.
         */
        void load(IGDColMap map) {
            titles.clear();
            minHier.clear();
            maxHier.clear();
            for (int col = 1; col <= map.getSize(); col++) {
                titles.add(map.getColTitle(col));
                minHier.add(map.getMinhier(col));
                maxHier.add(map.getMaxhier(col));
            }
            fireTableDataChanged();
        }

        public int getRowCount() {
            return titles.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the title and the two levels can be edited; the position column follows the row
            // order.
            return column > 0;
        }

        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    // Row 0 shows as column 1.
                    return Integer.valueOf(row + 1);
                case 1:
                    return titles.get(row);
                case 2:
                    // A stored level 2 shows the title of default column 2; a level outside the
                    // defaults shows as text such as "Level 0".
                    return levelName(minHier.get(row));
                default:
                    return levelName(maxHier.get(row));
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 1) {
                // A null title is stored as an empty string, so titles never holds null.
                titles.set(row, value != null ? value.toString() : "");
            } else if (column == 2 || column == 3) {
                // The combo box supplies a level name, and levelOf turns it back into a number.
                // When no title matches, levelOf returns 0 and the old level is kept, so level 0
                // is never stored through the table.
                int hier = levelOf(value);
                if (hier > 0) {
                    (column == 2 ? minHier : maxHier).set(row, hier);
                }
            }
            // Redraws the row even when the value was rejected, so the cell shows the kept level
            // again.
            fireTableRowsUpdated(row, row);
        }
    }

    public DialogIGDColmap(Frame parent, boolean modal, SBdb db, Well well, WellInterp interp, int igdType)
            throws SQLException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.igdType = igdType;
        // Supplies the level names shown in the table and offered by the combo boxes; it is built
        // before init, which reads it.
        this.defaults = new IGDColMap(null, 0, 0, igdType);
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle(IGDInterval.getIGDName(igdType) + " Columns : " + well.getWellName() + " (" + interp.toString() + ")");
        // Loads the stored map for this well and type; an SQLException here propagates out of the
        // constructor.
        columnModel.load(interp.getColMap(well.getWellID(), igdType));
        // Each level column gets its own combo box holding the default titles in order. Two boxes
        // are needed because a Swing component can have only one parent.
        JComboBox levels = new JComboBox();
        for (int col = 1; col <= defaults.getSize(); col++) {
            levels.addItem(defaults.getColTitle(col));
        }
        jTableColumns.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(levels));
        JComboBox levels2 = new JComboBox();
        for (int col = 1; col <= defaults.getSize(); col++) {
            levels2.addItem(defaults.getColTitle(col));
        }
        jTableColumns.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(levels2));
        // The position column stays narrow, and titles get the most room.
        jTableColumns.getColumnModel().getColumn(0).setMaxWidth(60);
        jTableColumns.getColumnModel().getColumn(1).setPreferredWidth(180);
        SB.setTableHeaderBold(jTableColumns);
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** @return the name of a hierarchy level */
    private String levelName(int hier) {
        // Only levels 1 to getSize() have a default title; any other value, including 0 or a
        // negative number, falls back to "Level " plus the number.
        return hier >= 1 && hier <= defaults.getSize() ? defaults.getColTitle(hier) : "Level " + hier;
    }

    /** @return the hierarchy level of a level name, or 0 */
    private int levelOf(Object name) {
        // Matches the chosen title against the default titles with equals and returns that default
        // column's first level, so the title of default column 3 gives getMinhier(3). A null or
        // unmatched name returns 0.
        for (int col = 1; col <= defaults.getSize(); col++) {
            if (defaults.getColTitle(col).equals(name)) {
                return defaults.getMinhier(col);
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelInfo = new JLabel();
        jScrollPaneColumns = new JScrollPane();
        jTableColumns = new JTable();
        jButtonAdd = new JButton();
        jButtonRemove = new JButton();
        jButtonDefaults = new JButton();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelInfo.setText("Each column shows the intervals of the levels from its first to its last level.");

        jTableColumns.setModel(columnModel);
        // Single selection means Remove always acts on exactly one row.
        jTableColumns.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPaneColumns.setViewportView(jTableColumns);

        jButtonAdd.setText("Add");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonRemove.setText("Remove");
        jButtonRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveActionPerformed(evt);
            }
        });

        jButtonDefaults.setText("Defaults");
        jButtonDefaults.setToolTipText("One column for each level");
        jButtonDefaults.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // An open edit is committed first, so the editor cannot write its value into a row
                // of the replaced data after the reload.
                stopEditing();
                columnModel.load(defaults);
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
                    .add(jLabelInfo)
                    .add(jScrollPaneColumns, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonRemove)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDefaults))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives each button row equal widths: OK and Cancel together, and Add, Remove and Defaults
        // together.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);
        layout.linkSize(new Component[] {jButtonAdd, jButtonDefaults, jButtonRemove}, GroupLayout.HORIZONTAL);

        // The table takes the extra height, starting at 180 pixels. The separator is fixed at 10
        // pixels between the editing buttons and OK/Cancel.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelInfo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneColumns, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonAdd)
                    .add(jButtonRemove)
                    .add(jButtonDefaults))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * Pushes an unconfirmed cell value into the model. Each button calls this first, so a typed
     * title is neither lost nor written to the wrong row after rows change.
     */
    private void stopEditing() {
        if (jTableColumns.isEditing()) {
            jTableColumns.getCellEditor().stopCellEditing();
        }
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        stopEditing();
        // A new column takes the level after the last column's last level.
        int hier = columnModel.maxHier.isEmpty() ? 1
                : Math.min(defaults.getSize(), columnModel.maxHier.get(columnModel.maxHier.size() - 1) + 1);
        // With 5 default levels: if the last column ends at level 3, the new column covers level 4
        // and takes level 4's name; if it ends at 5, Math.min keeps the new column at 5; with no
        // columns it starts at level 1.
        columnModel.titles.add(levelName(hier));
        columnModel.minHier.add(hier);
        columnModel.maxHier.add(hier);
        columnModel.fireTableDataChanged();
        int row = columnModel.getRowCount() - 1;
        // Selects the new row, so Remove would act on it next.
        jTableColumns.setRowSelectionInterval(row, row);
    }

    private void jButtonRemoveActionPerformed(ActionEvent evt) {
        stopEditing();
        int row = jTableColumns.getSelectedRow();
        // With no selection, nothing is removed and the user is told to select a column.
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a column to remove", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Removes the same index from all three lists, keeping them the same length.
        columnModel.titles.remove(row);
        columnModel.minHier.remove(row);
        columnModel.maxHier.remove(row);
        columnModel.fireTableDataChanged();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        stopEditing();
        // An empty map is refused and the dialog stays open.
        if (columnModel.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "Add at least one column", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Only the order within each column is checked; columns may overlap or leave levels out. A
        // column from level 4 to level 2 is rejected, and the message names its 1-based position.
        for (int row = 0; row < columnModel.getRowCount(); row++) {
            if (columnModel.minHier.get(row) > columnModel.maxHier.get(row)) {
                JOptionPane.showMessageDialog(this, "The first level of column " + (row + 1) + " comes after its last level",
                        getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        try {
            // The lists hold the edited values directly, so any cell edit must already have been
            // stopped, as it was at the start of this method.
            IGDColMap map = new IGDColMap(columnModel.minHier, columnModel.maxHier, columnModel.titles);
            interp.setColMap(well.getWellID(), igdType, map);
            // Commits only after setColMap succeeds. Observers are notified after the commit, so
            // they read the stored map.
            db.commit();
            // Observers receive the interval type as an Integer, which tells them which map
            // changed.
            interp.notifyObservers(Integer.valueOf(igdType));
            setOK();
        } catch (SQLException sql) {
            // On a database or SBException failure the transaction is rolled back and the error is
            // shown. setOK is not reached, so the dialog stays open with the edits.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            // A runtime error is shown with an empty title, and the dialog stays open.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonAdd;
    private JButton jButtonCancel;
    private JButton jButtonDefaults;
    private JButton jButtonOK;
    private JButton jButtonRemove;
    private JLabel jLabelInfo;
    private JScrollPane jScrollPaneColumns;
    private JSeparator jSeparator1;
    private JTable jTableColumns;
    // End of variables declaration
}
