/*
 * Lists the wells of the workspace's first project beside the database well each is linked to. It
 * offers actions that set, create or clear those links, compare headers and exclude wells. Every
 * action works on the shared model.data list through the TableSorter, converting selected view
 * rows into model rows. Every action ends with refreshTable, so order and colours follow the
 * change. Excluded wells leave the table at once, but are held in excluded and removed from the
 * workspace project only when OK is confirmed, so closing with Cancel leaves them in the
 * workspace.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Well;
import model2.WellHeader;
import model2.WsWell;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * Matches the wells of a workspace to the wells of the database, or adds them to the database as
 * new wells. Only the data of matched wells are saved. Wells excluded here are removed from the
 * workspace on OK.
 */
public class DialogMatchWells extends SBDialog {

    private final SBdb ws; //workspace
    private final SBdb db; //database the wells are matched to
    /**
     * Holds the rows in data; the table sees it only through sorter, whose getIndexOf turns a view
     * row into an index into data.
     */
    private final WellTableModel model = new WellTableModel();
    private final TableSorter sorter = new TableSorter(model);
    /**
     * Wells that Exclude has taken out of the table and that await removal from the workspace on
     * OK; Cancel simply discards the list.
     */
    private final List<WsWell> excluded = new ArrayList<WsWell>();

    /**
     * The workspace wells, one a row, with the database well each is linked to. The workspace
     * well is drawn in the colour of its header: blue when not matched, green when the headers
     * agree, orange when the database header will be updated, red on a conflict.
     */
    private static class WellTableModel extends AbstractTableModel {

        /**
         * Columns 0 to 2 describe the workspace well, column 3 is the arrow, and columns 4 to 6
         * describe the linked database well; colWidths gives one width per column.
         */
        static final String[] colTitles = {"Workspace well", "Code", "Units", "", "Database well", "Code", "Units"};
        static final int[] colWidths = {180, 90, 50, 20, 180, 90, 50};
        static final int ARROW = 3;
        /**
         * Filled once by init and shrunk only by Exclude; its order is model order, not the sorted
         * view.
         */
        final List<WsWell> data = new ArrayList<WsWell>();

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
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            WsWell well = data.get(row);
            Well link = well.getLink();
            switch (column) {
                case 0:
                    // Only the workspace name is coloured. An unlinked well takes the not-stored
                    // colour without asking the well, and a linked one takes the well's own
                    // status.
                    return new StringStatus(well.getWellName(), link == null ? SbugsStatus.NOTSTORED : well.getStatus());
                case 1:
                    return well.getWellCode();
                case 2:
                    return SB.unitString(well.getWellUnits());
                case ARROW:
                    // The arrow marks linked wells.
                    return link != null;
                default:
                    break;
            }
            // Past the first switch only database columns remain, and they are blank for an
            // unlinked well.
            if (link == null) {
                return null;
            }
            switch (column) {
                case 4:
                    return link.getWellName();
                case 5:
                    return link.getWellCode();
                default:
                    // The default branch serves column 6, the database well's units.
                    return SB.unitString(link.getWellUnits());
            }
        }
    }

    public DialogMatchWells(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db) throws SQLException, SBException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        // init fills and configures the table, so initComponents must have created it first.
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Match Wells");
        // Only project 0 of the workspace is read, and every well in it must be a WsWell or the
        // cast throws.
        for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
            model.data.add((WsWell) it.next());
        }
        SB.setTableHeaderBold(jTableWells);
        for (int i = 0; i < WellTableModel.colWidths.length; i++) {
            jTableWells.getColumnModel().getColumn(i).setPreferredWidth(WellTableModel.colWidths[i]);
        }
        // Capped so the arrow column stays narrow when the dialog is widened.
        jTableWells.getColumnModel().getColumn(WellTableModel.ARROW).setMaxWidth(WellTableModel.colWidths[WellTableModel.ARROW]);
        jTableWells.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableWells.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableWells.getTableHeader().setReorderingAllowed(false);
        sorter.addMouseListenerToHeaderInTable(jTableWells);
        // The sorter was built while data was empty, so its index map is resized to the filled
        // list before the table is told to redraw.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableWells = new javax.swing.JTable();
        jButtonMatchAll = new javax.swing.JButton();
        jButtonSelect = new javax.swing.JButton();
        jButtonAdd = new javax.swing.JButton();
        jButtonUnmatch = new javax.swing.JButton();
        jButtonHeader = new javax.swing.JButton();
        jButtonExclude = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        jTableWells.setModel(sorter);
        jTableWells.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // A double click acts as the Select button, which then checks that exactly one row
                // is selected.
                if (evt.getClickCount() > 1) {
                    jButtonSelectActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jTableWells);

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.setToolTipText("Match unmatched wells to database wells of the same name and code");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonSelect.setText("Select...");
        jButtonSelect.setToolTipText("Choose the database well for the selected well");
        jButtonSelect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectActionPerformed(evt);
            }
        });

        jButtonAdd.setText("Add");
        jButtonAdd.setToolTipText("Add the selected unmatched wells to the database");
        jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonUnmatch.setText("Unmatch");
        jButtonUnmatch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUnmatchActionPerformed(evt);
            }
        });

        jButtonHeader.setText("Header...");
        jButtonHeader.setToolTipText("Compare the header of the selected well with its database well");
        jButtonHeader.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHeaderActionPerformed(evt);
            }
        });

        jButtonExclude.setText("Exclude");
        jButtonExclude.setToolTipText("Remove the selected wells from the workspace");
        jButtonExclude.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExcludeActionPerformed(evt);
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
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonMatchAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonSelect, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAdd, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonUnmatch, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonHeader, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonExclude, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                        .addComponent(jButtonSelect)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAdd)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonUnmatch)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonHeader)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonExclude)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    private void refreshTable() {
        // The index map is resized first, since Exclude can shrink data; the sorter then sorts and
        // redraws, so links and colours just changed appear in order.
        sorter.reallocateIndexes();
        sorter.sort(this);
        sorter.fireTableDataChanged();
    }

    /** The wells of the selected rows, or null (with a message) when no row is selected */
    private List<WsWell> getSelectedWells() {
        int[] rows = jTableWells.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No wells selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        List<WsWell> wells = new ArrayList<WsWell>();
        for (int row : rows) {
            // View rows are mapped through the sorter, so the right well is taken when the table
            // is sorted.
            wells.add(model.data.get(sorter.getIndexOf(row)));
        }
        return wells;
    }

    /** Looks up each unmatched well in the database by name and, if it has one, code. */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Only wells without a link are tried. An exception stops the loop at that well, wells
            // matched before it keep their links, and refreshTable runs in every case.
            for (WsWell well : model.data) {
                if (well.getLink() == null) {
                    well.match(db);
                }
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error matching wells", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonSelectActionPerformed(ActionEvent evt) {
        // Linking needs exactly one row, since one database well is chosen for one workspace well.
        if (jTableWells.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select one well", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        WsWell well = model.data.get(sorter.getIndexOf(jTableWells.getSelectedRow()));
        try {
            // The owner is cast to Frame because DialogSelectWell takes a Frame, which this
            // dialog's parent is.
            DialogSelectWell dialog = new DialogSelectWell((Frame) getOwner(), true, db, false);
            dialog.setTitle("Select database well for: " + well.getWellName());
            dialog.setLocationRelativeTo(this);
            // The dialog is modal, so setVisible blocks until it closes, and its selection can be
            // read straight after.
            dialog.setVisible(true);
            // A null or empty selection leaves the link as it was; only the first chosen database
            // well is used.
            if (dialog.selection != null && !dialog.selection.isEmpty()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                well.setLink(dialog.selection.get(0));
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error matching well", sbe);
        } finally {
            // Resetting in finally restores the cursor on every path, including the ones where the
            // wait cursor was never set.
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    /**
     * Adds each selected unmatched well to the database with the header of the workspace well and
     * links it to the new well. A well without a code or a country is given them first. Each new
     * well is committed on its own.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        List<WsWell> wells = getSelectedWells();
        if (wells == null) {
            return;
        }
        try {
            for (WsWell wsWell : wells) {
                // Wells in the selection that are already linked are passed over.
                if (wsWell.getLink() != null) {
                    continue;
                }
                // The header is copied, so a skipped prompt or a failed insert leaves the
                // workspace header unchanged; its code and country are written back only after the
                // commit.
                WellHeader header = new WellHeader(wsWell.getHeader());
                if (header.getWellCode().isEmpty()) {
                    // The code prompt starts from the well name. Cancelling it or answering blank
                    // skips only this well, and the loop goes on to the next, as it does for the
                    // country prompt.
                    String code = JOptionPane.showInputDialog(this, "Well code for new well '" + wsWell.getWellName() + "':",
                            wsWell.getWellName());
                    if (code == null || code.trim().isEmpty()) {
                        continue;
                    }
                    header.setWellCode(code);
                }
                if (header.getCountry().isEmpty()) {
                    String country = JOptionPane.showInputDialog(this, "Country of new well '" + wsWell.getWellName() + "':");
                    if (country == null || country.trim().isEmpty()) {
                        continue;
                    }
                    header.setCountry(country);
                }
                // The wait cursor is set only after the prompts have been answered.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Well well = new Well(db, header.getWellCode(), header);
                db.insertWell(well);
                // The commit comes before the link is set, so the workspace well is linked only to
                // a well whose insert has been committed.
                db.commit();
                wsWell.getHeader().setWellCode(header.getWellCode());
                wsWell.getHeader().setCountry(header.getCountry());
                wsWell.setLink(well);
            }
        } catch (SQLException sql) {
            // A failure stops the loop and rolls back the failing well's insert, while wells added
            // and committed earlier stay linked. SBException messages are shown as plain warnings
            // rather than stack traces.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error adding well", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonUnmatchActionPerformed(ActionEvent evt) {
        List<WsWell> wells = getSelectedWells();
        if (wells == null) {
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            for (WsWell well : wells) {
                // Each well then shows as unlinked, with blank database columns, once the table is
                // refreshed.
                well.setLink(null);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonHeaderActionPerformed(ActionEvent evt) {
        // Comparing headers needs exactly one row.
        if (jTableWells.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select one well", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        WsWell well = model.data.get(sorter.getIndexOf(jTableWells.getSelectedRow()));
        // The header dialog is modal; on return the table is refreshed because an exclusion there
        // may change the well's status colour.
        DialogMatchWellHeader dialog = new DialogMatchWellHeader((Frame) getOwner(), true, ws, db, well);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        refreshTable();
    }

    private void jButtonExcludeActionPerformed(ActionEvent evt) {
        List<WsWell> wells = getSelectedWells();
        if (wells == null) {
            return;
        }
        // The wells leave the table at once but stay in the workspace until OK. The selection is
        // cleared because its view rows would point at other wells after the removal.
        model.data.removeAll(wells);
        excluded.addAll(wells);
        jTableWells.clearSelection();
        refreshTable();
    }

    /** Unmatched wells are confirmed; the excluded wells are then removed from the workspace. */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Excluded wells are no longer in data, so they are not counted. For example, 3 unlinked
        // wells give "3 wells are not matched" and 1 gives "One well is not matched".
        int nUnmatched = 0;
        for (WsWell well : model.data) {
            if (well.getLink() == null) {
                nUnmatched++;
            }
        }
        if (nUnmatched > 0 && JOptionPane.showConfirmDialog(this, (nUnmatched == 1 ? "One well is" : nUnmatched + " wells are")
                + " not matched: their data will not be saved.\nContinue to close?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            // Any answer but Yes keeps the dialog open, with no wells removed.
            return;
        }
        try {
            // Removal from the workspace happens only here. An exception stops the loop before
            // setOK, leaving the dialog open with the error shown.
            for (WsWell well : excluded) {
                ws.getProject(0).remove(ws, well);
            }
            setOK();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error excluding wells", sbe);
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonExclude;
    private javax.swing.JButton jButtonHeader;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonSelect;
    private javax.swing.JButton jButtonUnmatch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableWells;
    // End of variables declaration
}
