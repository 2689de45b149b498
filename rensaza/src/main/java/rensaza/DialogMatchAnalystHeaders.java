/*
 * Shows the analysis suites of one discipline of a workspace well beside the suites of the linked
 * database well that have the same analyst and number, and copies the chosen workspace suites into
 * the database. The constructor builds the components, then init sets up the table and calls
 * fillPairs. fillPairs rebuilds the shared pairs list, and the inner table model reads that list
 * by row index. Save walks the selected rows, or all rows, and maps each workspace scheme ID to
 * the ID of the database scheme it is linked to. It adds a missing database suite or updates the
 * existing one, commits once, and rolls everything back at the first failure. It then calls
 * fillPairs again so the states and the new database suites show.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.AbnScheme;
import model2.AnalystHeader;
import model2.EnvScheme;
import model2.SBdb;
import model2.Well;
import model2.WsWell;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * The analysis suites (analyst headers) of one discipline of a workspace well (left) beside the
 * suites of the same analyst and number of the linked database well (right), in the colour of
 * their state. Save copies the chosen workspace suites into the database: a missing suite is
 * added, an existing one takes the workspace's depths, dates, comments and (matched) schemes,
 * which settles a conflict. hasChanged tells the caller that the database suites changed.
 */
public class DialogMatchAnalystHeaders extends javax.swing.JDialog {

    /** True once a suite has been saved to the database */
    boolean hasChanged = false;

    /**
     * Only suites whose getDiscID equals this are paired and shown. It is also the discipline
     * given to suites added to the database.
     */
    private final char discID;
    private final WsWell wsWell;
    /**
     * Source of the workspace schemes, looked up by the IDs held in workspace suites.
     */
    private final SBdb ws;
    /**
     * Source of the database schemes for the right-hand side. It also receives the single commit
     * or rollback of a save.
     */
    private final SBdb db;
    /** Rows: a workspace suite and its database partner, either may be null */
    private final List<AnalystHeader[]> pairs = new ArrayList<AnalystHeader[]>();
    /**
     * Reads pairs directly. The table has no sorter, so a selected table row indexes pairs as it
     * stands, which the save relies on.
     */
    private final HeaderTableModel model = new HeaderTableModel();
    /**
     * Set in init, after initComponents, and drawn scaled to the whole panel by jPanel1's
     * paintComponent.
     */
    private Image backgroundImage;

    private JButton jButtonClose;
    private JButton jButtonSave;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTable jTableHeaders;

    /**
     * @param discID the discipline of the suites shown
     * @param wsWell the workspace well, linked to a database well
     * @param ws the workspace
     * @param db the database
     */
    public DialogMatchAnalystHeaders(java.awt.Frame parent, boolean modal, char discID, WsWell wsWell,
            SBdb ws, SBdb db) {
        super(parent, modal);
        this.discID = discID;
        this.wsWell = wsWell;
        this.ws = ws;
        this.db = db;
        // initComponents must run first, because init configures the table and columns it creates.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Match Analysis Suites : " + wsWell);
        SB.setTableHeaderBold(jTableHeaders);
        TableColumnModel columnModel = jTableHeaders.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            // WIDTHS has one entry per column (13), in the same order as the titles, so adding a
            // column means changing both arrays.
            columnModel.getColumn(i).setPreferredWidth(HeaderTableModel.WIDTHS[i]);
        }
        // Caps the arrow column at its 20-pixel preferred width, so that resizing widens only the
        // data columns.
        columnModel.getColumn(HeaderTableModel.SIDE).setMaxWidth(HeaderTableModel.WIDTHS[HeaderTableModel.SIDE]);
        // Renderers are chosen by getColumnClass: every StringStatus cell is coloured by its
        // state, and the Boolean column is drawn as an arrow.
        jTableHeaders.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableHeaders.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        // Keeps the workspace columns left of the arrow and the database columns right of it,
        // under the two labels.
        jTableHeaders.getTableHeader().setReorderingAllowed(false);
        getRootPane().setDefaultButton(jButtonClose);
        backgroundImage = Toolkit.getDefaultToolkit().createImage(
                FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));
        try {
            // A read failure is reported, but the dialog still opens with whatever rows were
            // paired before the error.
            fillPairs();
        } catch (Exception e) {
            SB.showStackError("Error reading analysis suites", e);
        }
    }

    /**
     * Brings the states of the workspace suites up to date and pairs each workspace suite of the
     * discipline with the database suite of the same analyst and number; database suites left
     * over get rows of their own.
     */
    private void fillPairs() throws SQLException, SBException {
        // Cleared so that the refill after a save does not duplicate rows.
        pairs.clear();
        Well dbWell = wsWell.getLink();
        // States are refreshed only when a database well is linked. Without one, dbHdrs stays
        // empty and every workspace suite gets a null partner.
        if (dbWell != null) {
            wsWell.updateAnalystHeadersStatus();
        }
        // A working copy of the database suites: each partner found is removed, so it pairs only
        // once and whatever remains becomes a database-only row.
        List<AnalystHeader> dbHdrs = new ArrayList<AnalystHeader>();
        if (dbWell != null) {
            for (AnalystHeader hdr : dbWell.getAnalystHeaders()) {
                if (hdr.getDiscID() == discID) {
                    dbHdrs.add(hdr);
                }
            }
        }
        for (AnalystHeader hdr : wsWell.getAnalystHeaders()) {
            if (hdr.getDiscID() != discID) {
                continue;
            }
            AnalystHeader partner = null;
            for (AnalystHeader dbHdr : dbHdrs) {
                // The first database suite with the same number and an equal analyst is taken as
                // the partner.
                if (dbHdr.getAnalyNumber() == hdr.getAnalyNumber() && dbHdr.getAnalyst().equals(hdr.getAnalyst())) {
                    partner = dbHdr;
                    break;
                }
            }
            // When no partner was found this removes nothing, because the list holds no null.
            dbHdrs.remove(partner);
            pairs.add(new AnalystHeader[] {hdr, partner});
        }
        // Database-only rows follow all the workspace rows and have a null workspace side.
        for (AnalystHeader dbHdr : dbHdrs) {
            pairs.add(new AnalystHeader[] {null, dbHdr});
        }
        model.fireTableDataChanged();
    }

    private void initComponents() {
        jPanel1 = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        };
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableHeaders = new JTable();
        jButtonSave = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(600, 300));

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        // White, so the workspace label stands out against the background image.
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        // The white viewport border frames the table against the background.
        jScrollPane1.setViewportBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255)));
        jTableHeaders.setModel(model);
        jScrollPane1.setViewportView(jTableHeaders);

        jButtonSave.setText("Save");
        jButtonSave.setToolTipText("Save the selected workspace suites into the database (all when none is selected)");
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Close only disposes the dialog. The caller reads hasChanged afterwards to learn
                // whether the database suites changed.
                dispose();
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED, 600, Short.MAX_VALUE)
                        .add(jLabel2))
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                        .add(jButtonSave)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        // Gives Save and Close the same width.
        jPanel1Layout.linkSize(new Component[] {jButtonClose, jButtonSave}, GroupLayout.HORIZONTAL);

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jLabel2))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSave)
                    .add(jButtonClose))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Copies the chosen workspace suites into the database well, with the database schemes the
     * workspace schemes are matched to, and commits. The first suite that cannot be saved stops
     * the save.
     */
    private void jButtonSaveActionPerformed(ActionEvent evt) {
        // The link is read again at save time, so a well unlinked since the dialog opened is
        // refused here.
        Well dbWell = wsWell.getLink();
        if (dbWell == null) {
            JOptionPane.showMessageDialog(this, "No linked well - use Match | Wells from main menu.",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<AnalystHeader[]> selection = new ArrayList<AnalystHeader[]>();
        int[] selected = jTableHeaders.getSelectedRows();
        // With no selection, every row is saved. For example, selecting rows 0 and 2 saves pairs 0
        // and 2 only.
        if (selected.length == 0) {
            selection.addAll(pairs);
        } else {
            for (int row : selected) {
                selection.add(pairs.get(row));
            }
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            for (AnalystHeader[] pair : selection) {
                AnalystHeader wsHdr = pair[0];
                AnalystHeader dbHdr = pair[1];
                // Database-only rows have no workspace suite to copy, so they are skipped.
                if (wsHdr == null) {
                    continue;
                }
                // -1 is passed when the suite has no scheme, since only IDs above 0 are treated as
                // set. A workspace scheme ID is replaced by the ID of the database scheme it is
                // linked to. An unlinked scheme throws, which stops and rolls back the whole save.
                int envSchID = -1;
                if (wsHdr.getEnvSchID() > 0) {
                    EnvScheme scheme = ws.getEnvScheme(wsHdr.getEnvSchID());
                    if (scheme == null || scheme.getLink() == null) {
                        throw new SBException("Palaeoenvironment scheme of suite " + wsHdr + " not matched");
                    }
                    envSchID = scheme.getLink().getID();
                }
                int abnSchID = -1;
                if (wsHdr.getAbnSchID() > 0) {
                    AbnScheme scheme = ws.getAbnScheme(wsHdr.getAbnSchID(), false);
                    if (scheme == null || scheme.getLink() == null) {
                        throw new SBException("Abundance scheme of suite " + wsHdr + " not matched");
                    }
                    abnSchID = scheme.getLink().getID();
                }
                // Null comments are written as empty text and a null colour as black.
                String comments = wsHdr.getComments() != null ? wsHdr.getComments() : "";
                Color colour = wsHdr.getColour() != null ? wsHdr.getColour() : Color.BLACK;
                // A suite missing from the database is added. One already there is updated in
                // place.
                if (dbHdr == null) {
                    dbWell.addAnalystHeader(wsHdr.getAnalyst(), discID, wsHdr.getAnalyNumber(),
                            wsHdr.getDepthFrom(), wsHdr.getDepthTo(), wsHdr.getDateFrom(), wsHdr.getDateTo(),
                            comments, envSchID, abnSchID, colour);
                } else {
                    // For dates and depths, an empty workspace value falls back to the database
                    // value, so blanks in the workspace do not wipe stored values. Comments,
                    // colour and schemes always take the workspace values.
                    Date from = wsHdr.getDateFrom() != null ? wsHdr.getDateFrom() : dbHdr.getDateFrom();
                    Date to = wsHdr.getDateTo() != null ? wsHdr.getDateTo() : dbHdr.getDateTo();
                    dbWell.setAnalystHeader(dbHdr, depth(wsHdr.getDepthFrom(), dbHdr.getDepthFrom()),
                            depth(wsHdr.getDepthTo(), dbHdr.getDepthTo()), from, to, comments, envSchID, abnSchID, colour);
                }
                // Set as each suite is written, before the commit.
                hasChanged = true;
            }
            // A single commit for every suite of this save, so a failure on any suite rolls back
            // all of them.
            db.commit();
        } catch (SBException sbe) {
            // An SBException, such as an unmatched scheme, shows its message as a warning. An
            // SQLException shows the full error.
            db.doRollback();
            JOptionPane.showMessageDialog(this, "Cannot save: " + sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } finally {
            // The cursor is restored on success and on failure alike.
            setCursor(Cursor.getDefaultCursor());
        }
        try {
            // Pairs are rebuilt after success or failure. After a successful add, the new database
            // suite now pairs with its workspace suite and its state shows.
            fillPairs();
        } catch (Exception e) {
            SB.showStackError("Error reading analysis suites", e);
        }
    }

    /** @return the workspace depth, else the database one, else 0 */
    private static double depth(Double wsDepth, Double dbDepth) {
        // Worked example: a workspace value of null with a database value of 120.5 gives 120.5,
        // and null on both sides gives 0.0.
        if (wsDepth != null) {
            return wsDepth;
        }
        return dbDepth != null ? dbDepth : 0.0;
    }

    /**
     * One pair of suites a row: the suite, its depth range, dates, comments and schemes on each
     * side, with the arrow between them for a workspace suite the database lacks or differs
     * from.
     */
    private class HeaderTableModel extends AbstractTableModel {

        /**
         * Index of the arrow column. Columns 0 to 5 show the workspace suite and columns 7 to 12
         * the database suite, which map to fields 0 to 5 by column - SIDE - 1.
         */
        static final int SIDE = 6;
        static final int[] WIDTHS = {90, 110, 150, 100, 90, 90, 20, 90, 110, 150, 100, 90, 90};
        final String[] titles = {"Suite", "Depths", "Dates", "Comments", "Abundance", "Environment", "",
            "Suite", "Depths", "Dates", "Comments", "Abundance", "Environment"};

        public int getRowCount() {
            return pairs.size();
        }

        public int getColumnCount() {
            return titles.length;
        }

        @Override
        public String getColumnName(int column) {
            return titles[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Matches the two renderers set in init.
            return column == SIDE ? Boolean.class : StringStatus.class;
        }

        public Object getValueAt(int row, int column) {
            AnalystHeader wsHdr = pairs.get(row)[0];
            AnalystHeader dbHdr = pairs.get(row)[1];
            if (column == SIDE) {
                // An arrow is shown when a workspace suite exists and the database either lacks it
                // or has a conflicting version.
                return wsHdr != null && (dbHdr == null || wsHdr.getStatus() == SbugsStatus.CONFLICT);
            }
            if (column < SIDE) {
                // A side without a suite gives a null cell, which renders empty.
                return wsHdr == null ? null : new StringStatus(getField(wsHdr, ws, column), wsHdr.getStatus());
            }
            if (dbHdr == null) {
                return null;
            }
            // The database side takes the conflict colour when its workspace partner conflicts,
            // and the stored colour otherwise.
            Color status = (wsHdr != null && wsHdr.getStatus() == SbugsStatus.CONFLICT) ? SbugsStatus.CONFLICT : SbugsStatus.STORED;
            // For example, column 9 becomes field 2, the dates of the database suite.
            return new StringStatus(getField(dbHdr, db, column - SIDE - 1), status);
        }

        /**
         * @param data the database holding the suite's schemes
         * @return the text of a field (a column of one side) of a suite
         */
        private String getField(AnalystHeader hdr, SBdb data, int field) {
            try {
                switch (field) {
                    case 0:
                        return hdr.toString();
                    case 1:
                        // Both sides are formatted in the workspace well's units. A missing end of
                        // a range leaves that side of the dash empty.
                        char units = wsWell.getWellUnits();
                        return (hdr.getDepthFrom() != null ? SB.getDepthString(hdr.getDepthFrom(), units, 1).trim() : "")
                                + " - " + (hdr.getDepthTo() != null ? SB.getDepthString(hdr.getDepthTo(), units, 1).trim() : "");
                    case 2:
                        return (hdr.getDateFrom() != null ? SB.df.format(hdr.getDateFrom()) : "")
                                + " - " + (hdr.getDateTo() != null ? SB.df.format(hdr.getDateTo()) : "");
                    case 3:
                        return hdr.getComments() != null ? hdr.getComments() : "";
                    case 4:
                        // Each side looks up schemes in its own database, because a suite's scheme
                        // IDs belong to the database that holds it.
                        AbnScheme abn = hdr.getAbnSchID() > 0 ? data.getAbnScheme(hdr.getAbnSchID(), false) : null;
                        return abn != null ? abn.toString() : "";
                    // Covers field 5, the environment scheme.
                    default:
                        EnvScheme env = hdr.getEnvSchID() > 0 ? data.getEnvScheme(hdr.getEnvSchID()) : null;
                        return env != null ? env.toString() : "";
                }
            } catch (SQLException | SBException e) {
                // A failed lookup shows "?" in the cell instead of breaking the table's painting.
                e.printStackTrace();
                return "?";
            }
        }
    }
}
