/*
 * Shows MatchData pairs of lithology entries, where an entry is a LithInterval with top and base
 * or another LithBase with only a top depth. Every cell recomputes the row's state with getStatus,
 * which compares lithology IDs of the pair and, for an unpaired workspace interval, scans all rows
 * for an overlap. That state colours both sides and decides the arrow. Both sides use the same
 * three fields, picked by the column index modulo four.
 */
package rensaza;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

import model2.LithBase;
import model2.LithInterval;
import model2.Lithology;
import model2.Sample;
import model2.WsWell;

import util.DoubleStatus;
import util.MatchData;
import util.SB;
import util.SbugsStatus;
import util.StringStatus;

/**
 * The interpreted lithology of a workspace well (left) beside the lithology of its database well
 * (right), one pair of entries (intervals or qualifiers) a row, for DialogMatchIntLith. Depths
 * are shown in the well units. The middle column holds an arrow for a workspace entry that Save
 * will store in the database.
 */
public class TableModelMatchIntLith extends AbstractTableModel {

    /** Titles: workspace top, base and lithology, the arrow, then the database ones */
    static final String[] colTitles = {"Top", "Base", "Lithology", "", "Top", "Base", "Lithology"};
    /** Widths of the columns; the arrow column (3) is not wider than its entry */
    static final int[] colWidths = {70, 70, 150, 20, 70, 70, 150};
    /** Number of columns of one side */
    private static final int SIDE = 3;

    /** Pairs of workspace and database lithology entries */
    final MatchData<LithBase> data = new MatchData<LithBase>();
    /** The workspace well */
    WsWell well;
    /** Depth units */
    char units = 'M';

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return colTitles.length;
    }

    @Override
    public String getColumnName(int column) {
        return colTitles[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if (column == SIDE) {
            return Boolean.class;
        }
        // Column modulo four picks the field: 2 and 6 are lithology text, 0, 1, 4 and 5 depths.
        return (column % (SIDE + 1)) == 2 ? StringStatus.class : DoubleStatus.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MatchData.MatchPair<LithBase> pair = data.get(row);
        LithBase ws = pair.getWs();
        LithBase db = pair.getDb();
        // Computed for every cell, so a table with many unpaired workspace intervals rescans all
        // rows on each repaint.
        Color status = getStatus(ws, db);
        if (column == SIDE) {
            // The arrow marks only a workspace entry with no partner and no overlap; conflicting
            // entries get none.
            return ws != null && status == SbugsStatus.NOTSTORED;
        }
        LithBase lith = column < SIDE ? ws : db;
        if (lith == null) {
            return null;
        }
        // The database side is shown as stored unless the row is in conflict.
        if (column > SIDE && status != SbugsStatus.CONFLICT) {
            status = SbugsStatus.STORED;
        }
        // Same modulo rule as getColumnClass: column 5 gives 1, the base depth.
        switch (column % (SIDE + 1)) {
            case 0:
                return new DoubleStatus(SB.convFromM(lith.getTopDepth(), units), status);
            case 1:
                // Entries that are not intervals have no base, so the cell holds a null value with
                // the row colour.
                return new DoubleStatus(lith instanceof LithInterval
                        ? SB.convFromM(((LithInterval) lith).getBaseDepth(), units) : null, status);
            default:
                Lithology desc = lith.getLithology();
                return new StringStatus(desc != null ? desc.getDescr() : "", status);
        }
    }

    /**
     * The state of a row: a pair with the same lithology is stored, one with another lithology in
     * conflict. A workspace entry without a partner is in conflict when its interval overlaps
     * another interval of the table, otherwise not stored. A database entry alone is stored.
     */
    private Color getStatus(LithBase ws, LithBase db) {
        if (ws == null) {
            return SbugsStatus.STORED;
        }
        if (db != null) {
            // Pairs are compared by lithology ID; two entries without a lithology both give 0 and
            // count as the same.
            return getCode(ws) == getCode(db) ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
        }
        if (ws instanceof LithInterval) {
            LithInterval interval = (LithInterval) ws;
            // Scans both sides of every row; the interval itself is skipped by the identity check
            // in overlaps.
            for (int i = 0; i < data.size(); i++) {
                MatchData.MatchPair<LithBase> other = data.get(i);
                if (overlaps(interval, other.getWs()) || overlaps(interval, other.getDb())) {
                    return SbugsStatus.CONFLICT;
                }
            }
        }
        return SbugsStatus.NOTSTORED;
    }

    private static int getCode(LithBase lith) {
        return lith.getLithology() != null ? lith.getLithology().getLithID() : 0;
    }

    /** @return true when the other entry is another interval whose depths overlap the interval */
    private static boolean overlaps(LithInterval interval, LithBase other) {
        if (other == null || other == interval || !(other instanceof LithInterval)) {
            return false;
        }
        LithInterval lith = (LithInterval) other;
        // Touching intervals do not overlap: 100 to 110 against 110 to 120 gives 110 > 110 + SMALL
        // false, so the workspace interval stays not stored.
        return interval.getTopDepth() < lith.getBaseDepth() - Sample.SMALL
                && interval.getBaseDepth() > lith.getTopDepth() + Sample.SMALL;
    }
}
