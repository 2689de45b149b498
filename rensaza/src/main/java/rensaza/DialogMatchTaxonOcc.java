/*
 * Builds a side-by-side table that pairs each occurrence of a workspace analysis with the database
 * occurrence it matches. It also lets the user copy unmatched workspace occurrences into the
 * database analysis. The constructor first rejects any workspace occurrence whose taxon has no
 * link. fillPairs then fills the shared pairs list, which the table model reads through a
 * TableSorter that maps view rows to list indices, and each row's colour comes from getStatus
 * comparing the two sides' details. The add action inserts occurrences, then commits or rolls
 * back, and then calls fillPairs again so the rows follow what the database analysis now returns.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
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
import util.TableSorter;

/**
 * The occurrences of a workspace analysis (left) beside those of the database analysis it is
 * paired with (right), one pair of occurrences of the same (linked) taxon, qualifiers and species
 * type a row, in the colour of their state: stored when the details agree, in conflict when they
 * differ, not stored when the database analysis lacks the occurrence. Workspace occurrences
 * missing from the database analysis (marked by the arrow) can be added to it.
 */
public class DialogMatchTaxonOcc extends javax.swing.JDialog {

    /**
     * Its link is the database well the new occurrences are inserted under; the add button stays
     * disabled while that link is null.
     */
    private final WsWell wsWell;
    private final Smpdtl ws;
    private final Smpdtl db;
    /** Rows: a workspace occurrence and its database partner, either may be null */
    private final List<TaxonOcc[]> pairs = new ArrayList<TaxonOcc[]>();
    /**
     * Reads pairs directly, but the table sees it only through sorter, so a table row number must
     * go through sorter.getIndexOf before it indexes pairs.
     */
    private final OccTableModel model = new OccTableModel();
    private final TableSorter sorter = new TableSorter(model);
    /**
     * Drawn stretched over jPanel1 by its paintComponent; assigned at the end of init, after the
     * components exist.
     */
    private Image backgroundImage;

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTable jTableOccs;

    /**
     * @param wsWell the workspace well of the analyses
     * @param ws the workspace analysis, or null
     * @param db the database analysis, or null
     * @throws SBException when a taxon of the workspace analysis is not matched to the database
     */
    public DialogMatchTaxonOcc(Dialog parent, boolean modal, WsWell wsWell, Smpdtl ws, Smpdtl db)
            throws SQLException, SBException {
        super(parent, modal);
        this.wsWell = wsWell;
        this.ws = ws;
        this.db = db;
        // Every workspace taxon must have a link before anything is built, because isSame and the
        // add action call getTaxon().getLink() without checking for null; a single unlinked
        // occurrence aborts the whole dialog.
        if (ws != null) {
            for (TaxonOcc occ : ws.getOccurUnsorted()) {
                if (occ.getTaxon() == null || occ.getTaxon().getLink() == null) {
                    throw new SBException("Cannot open dialog - taxa not Matched");
                }
            }
        }
        // initComponents must run before init, which configures the table and buttons it creates.
        initComponents();
        init();
    }

    private void init() throws SQLException {
        // The sample for the title comes from the workspace analysis when there is one, otherwise
        // from the database analysis; with neither, the title is just the prefix.
        Smpdtl dtl = ws != null ? ws : db;
        setTitle("Match Occurrences" + (dtl != null && dtl.getSample() != null ? " : " + dtl.getSample() : ""));
        fillPairs();
        SB.setTableHeaderBold(jTableOccs);
        TableColumnModel columnModel = jTableOccs.getColumnModel();
        // WIDTHS is indexed by column, so it needs an entry for each of the seven titles.
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setPreferredWidth(OccTableModel.WIDTHS[i]);
        }
        // Capping the arrow column keeps it at 20 pixels however wide the table grows.
        columnModel.getColumn(OccTableModel.SIDE).setMaxWidth(OccTableModel.WIDTHS[OccTableModel.SIDE]);
        // Every column except the arrow reports StringStatus, so this renderer draws each side's
        // text in its state colour; the Boolean arrow column uses ArrowCellRenderer.
        jTableOccs.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableOccs.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableOccs.getTableHeader().setReorderingAllowed(false);
        sorter.addMouseListenerToHeaderInTable(jTableOccs);
        // Adding needs both analyses and a matched database well, since the add action uses ws, db
        // and wsWell.getLink() without null checks.
        jButtonAdd.setEnabled(ws != null && db != null && wsWell.getLink() != null);
        getRootPane().setDefaultButton(jButtonClose);
        backgroundImage = Toolkit.getDefaultToolkit().createImage(
                FrameRensaza.class.getResource("/rensaza/icon_new/MatchBG.png"));
    }

    /**
     * Pairs each workspace occurrence with the database occurrence of its linked taxon with the
     * same reworking, identification and species type; database occurrences left over get rows
     * of their own.
     */
    private void fillPairs() throws SQLException {
        pairs.clear();
        // free is the pool of database occurrences not yet claimed; each workspace occurrence
        // takes the first one in it that isSame accepts.
        List<TaxonOcc> free = new ArrayList<TaxonOcc>();
        if (db != null) {
            free.addAll(db.getOccurUnsorted());
        }
        if (ws != null) {
            for (TaxonOcc wsOcc : ws.getOccurUnsorted()) {
                TaxonOcc partner = null;
                for (TaxonOcc dbOcc : free) {
                    if (isSame(wsOcc, dbOcc)) {
                        partner = dbOcc;
                        break;
                    }
                }
                // Taking the claimed partner out of the pool lets a database occurrence pair with
                // at most one workspace occurrence. Example: two workspace occurrences of the same
                // taxon and qualifiers against one database occurrence give a full row and a row
                // whose right side is null, shown as not stored with the arrow.
                free.remove(partner);
                pairs.add(new TaxonOcc[] {wsOcc, partner});
            }
        }
        // Database occurrences that no workspace occurrence claimed come last, each with an empty
        // left side.
        for (TaxonOcc dbOcc : free) {
            pairs.add(new TaxonOcc[] {null, dbOcc});
        }
        // The sorter's index map must be resized to the new number of pairs before the table is
        // told the data changed.
        sorter.reallocateIndexes();
        model.fireTableDataChanged();
    }

    /** @return true when the occurrences are of the same taxon, qualifiers and species type */
    private static boolean isSame(TaxonOcc wsOcc, TaxonOcc dbOcc) throws SQLException {
        // The workspace taxon's link is compared with the database taxon by species id. The
        // constructor has ensured the link exists, while a database occurrence without a taxon
        // never matches.
        Taxon link = wsOcc.getTaxon().getLink();
        return dbOcc.getTaxon() != null && link.getSpecID() == dbOcc.getTaxon().getSpecID()
                && wsOcc.getReworked() == dbOcc.getReworked()
                && wsOcc.getIdentType() == dbOcc.getIdentType()
                && specType(wsOcc).equals(specType(dbOcc));
    }

    private static String specType(TaxonOcc occ) throws SQLException {
        // A species type number of 0 or less counts as none and gives an empty string, as does a
        // null name, so isSame and the qualifiers column never meet null.
        if (occ.getSpecType() <= 0) {
            return "";
        }
        String type = occ.getSpecTypeString();
        return type != null ? type : "";
    }

    /** @return true when the counts, abundance, flags and notes of the occurrences agree */
    private static boolean sameDetails(TaxonOcc a, TaxonOcc b) {
        // Strings pass through text so that null and empty compare equal, while counts and flags
        // must match exactly; for instance, coarse 3 against coarse 4 makes the row a conflict.
        return a.getCoarse() == b.getCoarse() && a.getMedium() == b.getMedium() && a.getFine() == b.getFine()
                && text(a.getSubAbund()).equals(text(b.getSubAbund())) && a.getCaved() == b.getCaved()
                && a.isMarker() == b.isMarker() && text(a.getPreservation()).equals(text(b.getPreservation()))
                && text(a.getColour()).equals(text(b.getColour())) && text(a.getComment()).equals(text(b.getComment()));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** @return the state of a row */
    private static Color getStatus(TaxonOcc[] pair) {
        // A database-only row has no workspace side to store, so it takes the stored colour. A
        // workspace-only row is not stored, and a full pair is stored only when sameDetails holds.
        if (pair[0] == null) {
            return SbugsStatus.STORED;
        }
        if (pair[1] == null) {
            return SbugsStatus.NOTSTORED;
        }
        return sameDetails(pair[0], pair[1]) ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
    }

    private void initComponents() {
        // The panel paints the background image at its current size after its normal painting; the
        // labels, table and buttons added to it then paint on top.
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
        jTableOccs = new JTable();
        jButtonAdd = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(500, 300));

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        jScrollPane1.setViewportBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255)));
        // The table is given the sorter, not the model, so clicking a header reorders the view
        // without touching pairs.
        jTableOccs.setModel(sorter);
        jScrollPane1.setViewportView(jTableOccs);

        jButtonAdd.setText("Add to database");
        jButtonAdd.setToolTipText("Add the selected workspace occurrences missing from the database analysis (all when none is selected)");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                        .addPreferredGap(LayoutStyle.RELATED, 400, Short.MAX_VALUE)
                        .add(jLabel2))
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 620, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jLabel2))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonAdd)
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
     * Adds the chosen workspace occurrences that the database analysis lacks to it, with the
     * linked taxa and the database's species types, and commits.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        // With no rows selected every row is considered, otherwise only the selected ones. Either
        // way only rows with a workspace side and no database side are taken, so full and
        // database-only rows are ignored.
        List<TaxonOcc> toAdd = new ArrayList<TaxonOcc>();
        int[] selected = jTableOccs.getSelectedRows();
        if (selected.length == 0) {
            for (TaxonOcc[] pair : pairs) {
                if (pair[0] != null && pair[1] == null) {
                    toAdd.add(pair[0]);
                }
            }
        } else {
            for (int row : selected) {
                // Selected rows are view rows and are converted through the sorter before indexing
                // pairs.
                TaxonOcc[] pair = pairs.get(sorter.getIndexOf(row));
                if (pair[0] != null && pair[1] == null) {
                    toAdd.add(pair[0]);
                }
            }
        }
        // When nothing qualifies, a message is shown and the database is not touched.
        if (toAdd.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No workspace occurrences missing from the database",
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Reached only while the button is enabled, which requires ws, db and the well link to be
        // non-null.
        Well dbWell = wsWell.getLink();
        SBdb wsDB = ws.getDatabase();
        SBdb dbDB = db.getDatabase();
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            for (TaxonOcc occ : toAdd) {
                // The species type number belongs to the workspace database, so wsDB.getSpecType
                // turns it into that database's type and dbDB.getAddSpecType gives the number the
                // database uses. A number of 0 or less is sent as 0.
                int specType = occ.getSpecType() > 0 ? dbDB.getAddSpecType(wsDB.getSpecType(occ.getSpecType())) : 0;
                // The new occurrence uses the linked database taxon rather than the workspace one,
                // and the identification type is reduced to whether it equals '?'.
                TaxonOcc.Builder builder = new TaxonOcc.Builder(dbDB, occ.getTaxon().getLink(), occ.getReworked(),
                        occ.getIdentType() == '?', specType)
                        .count(occ.getCoarse(), occ.getMedium(), occ.getFine())
                        .subjAbund(occ.getSubAbund())
                        .caved(occ.getCaved())
                        .marker(occ.isMarker())
                        .preservation(occ.getPreservation())
                        .colour(occ.getColour())
                        .comment(occ.getComment());
                // Each insert goes under the matched database well's id.
                db.insertOccurrence(builder, dbWell.getWellID());
            }
            // A single commit covers all the inserts, and observers of the database well are
            // notified only after it succeeds.
            dbDB.commit();
            dbWell.setDataChanged();
            dbWell.notifyObservers(Smpdtl.class);
        } catch (SBException sbe) {
            // A failure on any occurrence rolls back the uncommitted inserts of this action and
            // reports the error.
            dbDB.doRollback();
            SB.showStackError("Error adding occurrences", sbe);
        } catch (SQLException sql) {
            dbDB.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, dbDB);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // The pairs are rebuilt whether the add succeeded or failed, so the rows follow what the
        // database analysis now returns.
        try {
            fillPairs();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, dbDB);
        }
    }

    /**
     * One pair of occurrences a row: taxon, qualifiers and abundance of each side, with the arrow
     * between them for a workspace occurrence the database analysis lacks.
     */
    private class OccTableModel extends AbstractTableModel {

        /**
         * SIDE is the arrow column, between workspace columns 0 to 2 and database columns 4 to 6.
         */
        static final int SIDE = 3;
        final String[] titles = {"Taxon", "Qualifiers", "Abundance", "", "Taxon", "Qualifiers", "Abundance"};
        static final int[] WIDTHS = {200, 70, 70, 20, 200, 70, 70};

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
            // The column classes select the renderers registered in init.
            return column == SIDE ? Boolean.class : StringStatus.class;
        }

        public Object getValueAt(int row, int column) {
            TaxonOcc[] pair = pairs.get(row);
            if (column == SIDE) {
                // The arrow marks exactly the rows the add action would take: a workspace side
                // with no database side.
                return pair[0] != null && pair[1] == null;
            }
            // An empty side yields null, which leaves its three cells blank.
            TaxonOcc occ = column < SIDE ? pair[0] : pair[1];
            if (occ == null) {
                return null;
            }
            Color status = getStatus(pair);
            // column % 4 folds both sides onto the same three fields. Column 5 gives 1, the
            // qualifiers of the database side, and column 6 gives 2, its abundance.
            switch (column % (SIDE + 1)) {
                case 0:
                    return new StringStatus(occ.getTaxon() != null ? occ.getTaxon().toString(false, false) : "", status);
                case 1:
                    // A species type name, when there is one, goes in front of the other
                    // qualifiers, with a separating space only when both are present.
                    String qualifiers = occ.getAllQualifiers();
                    try {
                        String type = specType(occ);
                        if (!type.isEmpty()) {
                            qualifiers = type + (qualifiers.isEmpty() ? "" : " " + qualifiers);
                        }
                    } catch (SQLException sql) {
                        sql.printStackTrace();
                    }
                    return new StringStatus(qualifiers, status);
                default:
                    return new StringStatus(occ.toAbnString(), status);
            }
        }
    }
}
