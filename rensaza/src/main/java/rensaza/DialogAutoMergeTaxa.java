/*
 * Builds a table of duplicate taxa on opening by grouping all taxa under a normalised full-name
 * key, and on Merge folds each ticked duplicate into its target, one committed merge at a time.
 * findDuplicates fills PairTableModel, whose parallel lists hold each row's donor, target and
 * tick. jButtonMergeActionPerformed reads those lists, then calls findDuplicates again so the
 * table shows only what is still duplicated. A failed merge is rolled back on its own, leaving the
 * earlier ones committed, and its reason is collected for the closing message.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Taxon;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Finds the duplicate taxa of the database, taxa entered more than once under the same full name
 * (category, name and author, ignoring case and spacing), and merges each duplicate into the
 * oldest entry (the lowest taxon ID). The user unticks the pairs not to merge. A pair whose
 * merge would leave two occurrences of the same taxon in one analysis is not merged; it is
 * listed afterwards.
 */
public class DialogAutoMergeTaxa extends JDialog {

    private final SBdb sbdb;
    /**
     * Filled by findDuplicates and read by the Merge handler.
     */
    private final PairTableModel model = new PairTableModel();

    private JButton jButtonClose;
    private JButton jButtonMerge;
    private JLabel jLabelInfo;
    private JScrollPane jScrollPane1;
    private JTable jTablePairs;

    /**
     * The duplicates found: each with the taxon it is merged into and whether to merge it.
     */
    private static class PairTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"Merge", "Duplicate", "ID", "Merged into", "ID"};
        /**
         * donors, targets and selected are parallel lists: row i merges donors[i] into targets[i]
         * when selected[i] is true. Only add and clear change their lengths, so the three stay
         * equal.
         */
        final List<Taxon> donors = new ArrayList<Taxon>();
        final List<Taxon> targets = new ArrayList<Taxon>();
        final List<Boolean> selected = new ArrayList<Boolean>();

        void clear() {
            donors.clear();
            targets.clear();
            selected.clear();
        }

        void add(Taxon donor, Taxon target) {
            donors.add(donor);
            targets.add(target);
            // Every duplicate starts ticked, so by default all are merged.
            selected.add(true);
        }

        public int getRowCount() {
            return donors.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Class<?> getColumnClass(int column) {
            switch (column) {
                case 0:
                    return Boolean.class;
                case 2:
                case 4:
                    return Integer.class;
                default:
                    return String.class;
            }
        }

        /**
         * Only the tick can be changed by the user.
         */
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return selected.get(row);
                case 1:
                    return donors.get(row).toString(true, false, true);
                case 2:
                    return donors.get(row).getSpecID();
                case 3:
                    return targets.get(row).toString(true, false, true);
                default:
                    return targets.get(row).getSpecID();
            }
        }

        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // Any value other than Boolean.TRUE, null included, unticks the row.
                selected.set(row, Boolean.TRUE.equals(value));
                fireTableCellUpdated(row, column);
            }
        }
    }

    /** Creates new form DialogAutoMergeTaxa */
    public DialogAutoMergeTaxa(FrameRensaza parent, boolean modal, SBdb sbdb) {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Auto-merge Taxa");
        SB.setTableHeaderBold(jTablePairs);
        jTablePairs.getColumnModel().getColumn(0).setMaxWidth(60);
        jTablePairs.getColumnModel().getColumn(2).setMaxWidth(70);
        jTablePairs.getColumnModel().getColumn(4).setMaxWidth(70);
        try {
            // On an SQL error the error is shown and the dialog still opens.
            findDuplicates();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error loading taxa", sql, sbdb);
        }
    }

    /**
     * @return the full name of a taxon, in capitals with single spaces, for comparing
     */
    private static String getKey(Taxon taxon) {
        // Runs of whitespace become one space, and the result is trimmed and upper-cased with
        // English rules, so "a  b " and "A b" both give the key "A B".
        return taxon.toString(true, false, true).replaceAll("\\s+", " ").trim().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Lists each taxon whose full name an older taxon already has.
     */
    private void findDuplicates() throws SQLException {
        // Reloads from the database, so taxa merged away earlier are gone from the list.
        sbdb.loadTaxa();
        List<Taxon> taxa = new ArrayList<Taxon>(sbdb.getTaxa());
        // Sorting by ascending ID makes the first taxon met for each key the lowest ID, and that
        // taxon becomes the target.
        Collections.sort(taxa, new Comparator<Taxon>() {
            public int compare(Taxon t1, Taxon t2) {
                return t1.getSpecID() - t2.getSpecID();
            }
        });
        HashMap<String, Taxon> first = new HashMap<String, Taxon>();
        model.clear();
        for (Taxon taxon : taxa) {
            String key = getKey(taxon);
            // Every later taxon with the same key is paired with that first one, not with the one
            // before it. For example, IDs 5, 9 and 12 with one key give the rows 9 into 5 and 12
            // into 5.
            Taxon target = first.get(key);
            if (target == null) {
                first.put(key, taxon);
            } else {
                model.add(taxon, target);
            }
        }
        model.fireTableDataChanged();
        jLabelInfo.setText(model.getRowCount() == 0 ? "No duplicate taxa found."
                : model.getRowCount() + " duplicate taxa found. Untick those not to merge.");
        // Merge is enabled only when there is something to merge.
        jButtonMerge.setEnabled(model.getRowCount() > 0);
    }

    private void initComponents() {
        jLabelInfo = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTablePairs = new JTable();
        jButtonMerge = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelInfo.setText("Duplicate taxa");

        jTablePairs.setModel(model);
        jScrollPane1.setViewportView(jTablePairs);

        jButtonMerge.setText("Merge");
        jButtonMerge.setToolTipText("Merge the ticked duplicates");
        jButtonMerge.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonMergeActionPerformed(evt);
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
                    .add(jLabelInfo)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonMerge)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonClose, jButtonMerge}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelInfo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonMerge)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonMergeActionPerformed(ActionEvent evt) {
        // Ends an edit still open on a tick box, so its value is stored before the ticks are
        // counted.
        if (jTablePairs.isEditing()) {
            jTablePairs.getCellEditor().stopCellEditing();
        }
        int nSelected = 0;
        for (Boolean b : model.selected) {
            if (b) {
                nSelected++;
            }
        }
        if (nSelected == 0) {
            JOptionPane.showMessageDialog(this, "Tick the duplicates to merge", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Merge " + nSelected + " duplicate taxa? This cannot be undone.", getTitle(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        int nMerged = 0;
        StringBuilder notMerged = new StringBuilder();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Rows are taken in table order. Each merge is committed on its own, so an error in
            // one does not undo those before it.
            for (int row = 0; row < model.getRowCount(); row++) {
                if (!model.selected.get(row)) {
                    continue;
                }
                Taxon donor = model.donors.get(row);
                Taxon target = model.targets.get(row);
                try {
                    // -1 keeps the sub-types of the merged occurrences.
                    sbdb.mergeTaxa(donor, target, -1);
                    sbdb.commit();
                    nMerged++;
                } catch (SBException sbe) {
                    // Undoes only this pair's merge, records its ID, name and reason, and goes on
                    // with the next row.
                    sbdb.doRollback();
                    notMerged.append(donor.getSpecID()).append(" ").append(donor.toString(true, false, true))
                            .append(": ").append(sbe.getMessage()).append('\n');
                }
            }
            // Rebuilds the table from the database after the merges: merged donors drop out, and
            // pairs that were not merged reappear ticked.
            findDuplicates();
        } catch (SQLException sql) {
            // An SQL error stops the remaining merges. Those already committed stay, and the count
            // below covers only them.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error merging taxa", sql, sbdb);
        } finally {
            // Restored in finally, so the wait cursor is removed even when an error is thrown.
            setCursor(Cursor.getDefaultCursor());
        }
        String msg = "Taxa merged: " + nMerged;
        if (notMerged.length() > 0) {
            msg += "\nNot merged:\n" + notMerged;
        }
        // The message is a warning when any pair was not merged.
        JOptionPane.showMessageDialog(this, msg, getTitle(), notMerged.length() > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }
}
