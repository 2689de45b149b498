/*
 * Gives DialogMatchSqpick's table its rows. Each row is one pair from MatchData: the workspace
 * pick and its database partner, either of which may be null. Each side's eight cells come from
 * getField, one switch case per field. Cells are StringStatus values that pair the text with a
 * status colour, and the middle column is a Boolean for the arrow. units must be set before the
 * table reads rows, because depths are formatted in it.
 */
package rensaza;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

import model2.SQPick;
import model2.Sample;

import util.MatchData;
import util.SB;
import util.SbugsStatus;
import util.StringStatus;

/**
 * The sequence picks of a workspace version (left) beside the picks of the linked database
 * version (right), one pair a row, for DialogMatchSqpick. The middle column holds an arrow for a
 * workspace pick that Save will add to the database.
 */
public class TableModelMatchSqpick extends AbstractTableModel {

    /** Titles: 8 workspace columns, the arrow, then the same 8 for the database */
    static final String[] colTitles = {
        "Depth", "Type", "Surface", "Surface type", "Age", "Boundary", "Informal name", "?",
        "",
        "Depth", "Type", "Surface", "Surface type", "Age", "Boundary", "Informal name", "?"};
    /** Preferred widths of the columns; the arrow column (8) is not wider than its entry */
    static final int[] colWidths = {
        70, 35, 110, 70, 45, 75, 90, 20,
        20,
        70, 35, 110, 70, 45, 75, 90, 20};
    /** Number of columns of one side */
    private static final int SIDE = 8;

    /** Pairs of workspace and database picks */
    final MatchData<SQPick> data = new MatchData<SQPick>();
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
        // Only the arrow column is Boolean. Every other column on both sides is a StringStatus, so
        // the table chooses renderers by these two classes.
        return column == SIDE ? Boolean.class : StringStatus.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MatchData.MatchPair<SQPick> pair = data.get(row);
        SQPick ws = pair.getWs();
        SQPick db = pair.getDb();
        if (column == SIDE) {
            // Save adds only the workspace picks that have no database partner
            return ws != null && db == null;
        }
        // Columns 0 to 7 map straight to fields 0 to 7, and an empty workspace side gives a null
        // cell. A workspace cell carries the workspace pick's own status colour.
        if (column < SIDE) {
            return ws == null ? null : new StringStatus(getField(ws, column), ws.getStatus());
        }
        if (db == null) {
            return null;
        }
        // Database cells are coloured as stored unless their workspace partner is in conflict, so
        // both halves of a conflicting row show the conflict colour.
        Color status = (ws != null && ws.getStatus() == SbugsStatus.CONFLICT) ? SbugsStatus.CONFLICT : SbugsStatus.STORED;
        // Database columns start after the arrow: column 9 is field 0 and column 16 is field 7 (16
        // - 8 - 1).
        return new StringStatus(getField(db, column - SIDE - 1), status);
    }

    /**
     * @return the text of a field (a column of one side) of a pick
     */
    private String getField(SQPick pick, int field) {
        Sample sample = pick.getSample();
        switch (field) {
            case 0:
                // A pick without a sample shows an empty depth and type.
                return sample != null ? sample.toString(units, true, true, false, true, null, null) : "";
            case 1:
                return sample != null ? sample.getType() : "";
            case 2:
                return pick.getName();
            case 3:
                return pick.getSurface() != null ? pick.getSurface().getTypeString() : "";
            case 4:
                // An age of exactly 0 is shown empty; any other age goes to SB.floatString with 2
                // decimals.
                return pick.getSurface() != null && pick.getSurface().getAge() != 0
                        ? SB.floatString(pick.getSurface().getAge(), 2) : "";
            case 5:
                return pick.getBnd();
            case 6:
                return pick.getInfName() != null ? pick.getInfName() : "";
            // Any other field index, which is field 7 here, shows the questionable flag.
            default:
                return pick.isQuestionable() ? "?" : "";
        }
    }
}
