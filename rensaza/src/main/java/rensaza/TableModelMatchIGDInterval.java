/*
 * Feeds DialogMatchIGDIntervals from MatchData pairs of intervals, each row holding a workspace
 * interval, a database interval, or both. Both sides are read through one getField by shifting the
 * column index past the arrow, so the halves show the same five fields. setUpTable attaches the
 * status and arrow renderers by the column classes reported by getColumnClass. Sample depths are
 * written in the units held in units.
 */
package rensaza;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2.IGDIntervalZone;
import model2.Sample;
import model2.WellInterp;
import model2.WsWell;

import util.ArrowCellRenderer;
import util.MatchData;
import util.SB;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * The intervals of one type of a workspace version (left) beside the intervals of the linked
 * database version (right), one pair a row, for DialogMatchIGDIntervals. The middle column holds
 * an arrow for a workspace interval that Save will add to the database.
 */
public class TableModelMatchIGDInterval extends AbstractTableModel {

    /** Titles: 5 workspace columns, the arrow, then the same 5 for the database */
    static final String[] colTitles = {"Top", "Base", "Interval", "Top boundary", "Base boundary",
        "",
        "Top", "Base", "Interval", "Top boundary", "Base boundary"};
    /** Preferred widths of the columns; the arrow column (5) is not wider than its entry */
    static final int[] colWidths = {80, 80, 140, 80, 80, 20, 80, 80, 140, 80, 80};
    /** Number of columns of one side */
    private static final int SIDE = 5;

    /** Pairs of workspace and database intervals */
    final MatchData<IGDIntervalZone> data = new MatchData<IGDIntervalZone>();
    /** The workspace well */
    WsWell wsWell;
    /** The workspace version, null when the well has none loaded */
    WellInterp wsInterp;
    /** The linked database version, null when there is no link */
    WellInterp dbInterp;
    /** The interval type shown (IGDInterval types) */
    int igdType;
    /** Depth units */
    char units = 'M';

    /**
     * Sets up a table showing this model: bold titles, widths, the status colours and the arrow.
     */
    void setUpTable(JTable table) {
        SB.setTableHeaderBold(table);
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount() && i < colWidths.length; i++) {
            columnModel.getColumn(i).setPreferredWidth(colWidths[i]);
        }
        // The arrow column cannot be widened past its preferred width.
        columnModel.getColumn(SIDE).setMaxWidth(colWidths[SIDE]);
        table.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        // The arrow column reports Boolean, so this renderer draws it; all other cells are
        // StringStatus.
        table.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        // Columns stay in model order, keeping the workspace and database sides apart.
        table.getTableHeader().setReorderingAllowed(false);
    }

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
        return column == SIDE ? Boolean.class : StringStatus.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MatchData.MatchPair<IGDIntervalZone> pair = data.get(row);
        IGDIntervalZone ws = pair.getWs();
        IGDIntervalZone db = pair.getDb();
        if (column == SIDE) {
            // Save adds only the workspace intervals that have no database partner
            return ws != null && db == null;
        }
        if (column < SIDE) {
            // A row with only a database interval leaves the workspace cells empty.
            return ws == null ? null : new StringStatus(getField(ws, column), ws.getStatus());
        }
        if (db == null) {
            return null;
        }
        // The database copy takes the conflict colour of its workspace partner, otherwise it is
        // shown as stored.
        Color status = (ws != null && ws.getStatus() == SbugsStatus.CONFLICT) ? SbugsStatus.CONFLICT : SbugsStatus.STORED;
        // Database columns start one past the arrow: column 6 maps to field 0 (top), column 8 to
        // field 2 (interval name).
        return new StringStatus(getField(db, column - SIDE - 1), status);
    }

    /**
     * @return the text of a field (a column of one side) of an interval
     */
    private String getField(IGDIntervalZone zone, int field) {
        switch (field) {
            case 0:
                return sampleString(zone.getTopSample());
            case 1:
                return sampleString(zone.getBaseSample());
            case 2:
                return zone.toString();
            case 3:
                return zone.getTopBnd();
            default:
                // The default branch serves field 4, the base boundary.
                return zone.getBaseBnd();
        }
    }

    private String sampleString(Sample sample) {
        // A zone without a sample shows a blank depth.
        return sample != null ? sample.toString(units) : "";
    }
}
