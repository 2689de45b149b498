/*
 * Feeds a Swing JTable with one row per interval zone in the zones list, turning each zone into
 * eight display columns. setupTable stores the database handle before delegating to TableModelSB.
 * getValueAt later uses that handle to look up scheme names and analyst strings, so without
 * setupTable the Scheme column stays blank. zones and units are package-visible fields read afresh
 * on every call, so the table shows whatever list they hold when it paints.
 */
package rensaza;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.SBdb;

/**
 * The intervals of one kind (chronostratigraphic, lithostratigraphic or biozones) of the version
 * on show, one row each: top and base samples, name, boundaries, scheme, analyst and date.
 */
public class ZonesTableModel extends TableModelSB {

    /**
     * Header order fixes the column indexes used in getValueAt and getColumnClass; index 7,
     * Modified, is the only Date column.
     */
    private static final String[] COLUMNS = {"Top", "Base", "Interval", "Top boundary", "Base boundary",
        "Scheme", "Analyst", "Modified"};
    /**
     * One default width per entry of COLUMNS, in the same order.
     */
    private static final int[] DEFAULT_WIDTHS = {90, 90, 200, 80, 80, 120, 50, 75};

    /** The intervals shown, in row order */
    List<IGDIntervalZone> zones = new LinkedList<IGDIntervalZone>();
    /** Depth units */
    char units = 'M';
    /**
     * Set by setupTable; while it is null the Scheme column is blank.
     */
    private SBdb sbdb = null;

    /**
     * Sets up the table: stored column layout, several rows may be selected.
     */
    @Override
    void setupTable(JTable table, SBdb sbdb) {
        // Kept for getValueAt, which needs it for the Scheme and Analyst columns.
        this.sbdb = sbdb;
        super.setupTable(table, sbdb);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    String getPrefKey() {
        // Key under which this table's stored column layout is kept.
        return "TBLZONES";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Returned as a clone, so a caller that edits the array cannot change the defaults.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return zones.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declaring column 7 as Date lets JTable pick its date renderer for Modified; every other
        // column is declared String.
        return column == 7 ? Date.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Out-of-range rows give null rather than throwing, e.g. a request for row 3 after the
        // list has shrunk to 2 entries.
        if (row < 0 || row >= zones.size()) {
            return null;
        }
        IGDIntervalZone zone = zones.get(row);
        switch (column) {
            case 0:
                return getSampleString(zone.getTopSample(), units);
            case 1:
                return getSampleString(zone.getBaseSample(), units);
            case 2:
                return zone.toString();
            case 3:
                return zone.getTopBnd();
            case 4:
                return zone.getBaseBnd();
            case 5:
                // No lookup without a database handle or when the scheme ID is zero or below; the
                // cell is then blank.
                if (sbdb == null || zone.getSchID() <= 0) {
                    return "";
                }
                try {
                    IGDScheme scheme = sbdb.getIGDScheme(zone.getSchID());
                    return scheme != null ? scheme.toString() : "";
                } catch (SQLException sql) {
                    sql.printStackTrace();
                    return "";
                }
            case 6:
                // Only the top analyst is shown, formatted by the superclass helper with the same
                // database handle.
                return getUserString(sbdb, zone.getTopAnalyst());
            case 7:
                return zone.getModified();
            default:
                return null;
        }
    }
}
