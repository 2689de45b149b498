/*
 * Shows every interpretation version of the workspace next to the database version it is linked
 * to. Links can be changed with a combo in the table, filled in by name for all unmatched versions
 * with Match all, or cleared for the selected rows with Unmatch. Each edit is written straight
 * onto the workspace InterpHdr through setLink as it is made, and the table model reads it back
 * with getLink. A TableSorter sits between the model and the table, so view rows must be turned
 * into model indexes before use. OK only checks for unmatched versions and asks before closing.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.InterpHdr;
import model2.SBdb;

import util.ArrowCellRenderer;
import util.SB;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * Matches the interpretation versions of a workspace to the versions of the database. The
 * interpreted data of a version (intervals, comments, picks, events...) are saved into the database
 * version it is matched to; the data of an unmatched version cannot be saved.
 */
public class DialogMatchInterp extends SBDialog {

    /**
     * Source of the table rows.
     */
    private final SBdb ws; //workspace
    /**
     * Source of the versions offered in the link combo and of the by-name lookups.
     */
    private final SBdb db; //database the versions are matched to
    private final VersionTableModel model = new VersionTableModel();
    /**
     * The table shows the sorter rather than the model, so view row numbers go through
     * sorter.getIndexOf.
     */
    private final TableSorter sorter = new TableSorter(model);

    /**
     * The workspace versions, one a row, with the database version each is linked to. The
     * workspace version is green when matched to a version of the same name, orange when matched
     * to a version of another name and blue when not matched.
     */
    private static class VersionTableModel extends AbstractTableModel {

        /**
         * Column 2 shows an arrow on linked rows, and column 4 shows the linked version's ID.
         */
        static final String[] colTitles = {"Workspace version", "ID", "", "Database version", "ID"};
        static final int[] colWidths = {220, 40, 20, 220, 40};
        static final int ARROW = 2;
        static final int LINK = 3;
        /**
         * Workspace headers; each header holds its own link, which the model does not copy.
         */
        final List<InterpHdr> data = new ArrayList<InterpHdr>();

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return colTitles.length;
        }

        @Override
        public String getColumnName(int column) {
            return colTitles[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
                case 0:
                    return StringStatus.class;
                // Both ID columns are typed Integer, so the table uses its number renderer for
                // them.
                case 1:
                case 4:
                    return Integer.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == LINK;
        }

        public Object getValueAt(int row, int column) {
            InterpHdr hdr = data.get(row);
            InterpHdr link = hdr.getLink();
            switch (column) {
                case 0:
                    // Names are compared ignoring case: 'Base' linked to 'BASE' is STORED, while
                    // 'Base' linked to 'Base v2' is PARTSTORED.
                    java.awt.Color status = link == null ? SbugsStatus.NOTSTORED
                            : link.getDescription().equalsIgnoreCase(hdr.getDescription()) ? SbugsStatus.STORED : SbugsStatus.PARTSTORED;
                    return new StringStatus(hdr.getDescription(), status);
                case 1:
                    return hdr.getInterpID();
                case ARROW:
                    return link != null;
                case LINK:
                    return link != null ? link.getDescription() : null;
                default:
                    // Column 4: the linked version's ID, or null when the version is unmatched.
                    return link != null ? link.getInterpID() : null;
            }
        }

        /** The cell editor gives a database version, or the "none" entry to unmatch. */
        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == LINK) {
                // The link is set on the header at once, before OK is pressed; the '<not matched>'
                // entry clears it.
                data.get(row).setLink(value instanceof InterpHdr ? (InterpHdr) value : null);
                fireTableRowsUpdated(row, row);
            }
        }
    }

    public DialogMatchInterp(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db) throws SQLException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        // The components come first, because init configures the table they create.
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Match Versions");
        // The rows are loaded after the sorter was built on the model, and the sorter's indexes
        // are reallocated further down.
        model.data.addAll(ws.getInterps());
        SB.setTableHeaderBold(jTableVersions);
        for (int i = 0; i < VersionTableModel.colWidths.length; i++) {
            jTableVersions.getColumnModel().getColumn(i).setPreferredWidth(VersionTableModel.colWidths[i]);
        }
        jTableVersions.getColumnModel().getColumn(VersionTableModel.ARROW).setMaxWidth(VersionTableModel.colWidths[VersionTableModel.ARROW]);
        jTableVersions.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableVersions.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableVersions.getTableHeader().setReorderingAllowed(false);
        // One combo serves every row: '<not matched>' first, then every database version.
        JComboBox combo = new JComboBox();
        combo.addItem("<not matched>");
        for (InterpHdr hdr : db.getInterps()) {
            combo.addItem(hdr);
        }
        // The editor is set on the column, since every row picks from the same list.
        jTableVersions.getColumnModel().getColumn(VersionTableModel.LINK).setCellEditor(new DefaultCellEditor(combo));
        // Clicking the header sorts the view.
        sorter.addMouseListenerToHeaderInTable(jTableVersions);
        // Indexes are rebuilt now that the rows exist, before the first refresh.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableVersions = new javax.swing.JTable();
        jButtonMatchAll = new javax.swing.JButton();
        jButtonUnmatch = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        // The table's model is the sorter, not model.
        jTableVersions.setModel(sorter);
        jScrollPane1.setViewportView(jTableVersions);

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.setToolTipText("Match unmatched versions to database versions of the same name");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonUnmatch.setText("Unmatch");
        jButtonUnmatch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUnmatchActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel2))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonMatchAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonUnmatch, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonMatchAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonUnmatch)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Re-sorts and repaints after links change in bulk, so that the view order and the link
     * columns stay current.
     */
    private void refreshTable() {
        sorter.sort(this);
        sorter.fireTableDataChanged();
    }

    /**
     * Links each unmatched version to the database version of the same name; the default version
     * (ID 0) goes to the default version of the database.
     */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        // Only unlinked rows are touched, so links picked by hand stay.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            for (InterpHdr hdr : model.data) {
                if (hdr.getLink() == null) {
                    // ID 0 is looked up by ID and the others by description; the lookup's result
                    // becomes the link.
                    hdr.setLink(hdr.getInterpID() == 0 ? db.getInterp(0) : db.getInterp(hdr.getDescription()));
                }
            }
        } catch (SQLException sql) {
            // An SQL error stops the loop; headers linked before it keep their links, and the
            // table is still refreshed.
            FrameRensaza.showStackError("SQL Error", sql, db);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonUnmatchActionPerformed(ActionEvent evt) {
        // The selected rows are view rows, which may be in sorted order.
        int[] rows = jTableVersions.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        for (int row : rows) {
            // Maps each view row to its model index; using the view row directly would clear the
            // wrong version once the table is sorted.
            model.data.get(sorter.getIndexOf(row)).setLink(null);
        }
        refreshTable();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Ends an open combo edit so that its value is applied before the count.
        if (jTableVersions.isEditing()) {
            jTableVersions.getCellEditor().stopCellEditing();
        }
        int nUnmatched = 0;
        for (InterpHdr hdr : model.data) {
            if (hdr.getLink() == null) {
                nUnmatched++;
            }
        }
        // The message is singular for one version ('One version is') and plural otherwise, for
        // example '3 versions are'.
        if (nUnmatched > 0 && JOptionPane.showConfirmDialog(this, (nUnmatched == 1 ? "One version is" : nUnmatched + " versions are")
                + " not matched: their interpreted data cannot be saved.\nContinue to close?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // The links are already on the headers, so OK only confirms and closes.
        setOK();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonUnmatch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableVersions;
    // End of variables declaration
}
