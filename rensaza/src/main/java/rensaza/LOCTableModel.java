/*
 * Presents a line of correlation held by a WellInterp as a three-column table of depth, age and
 * boundary name, one row per node. Depths are converted from metres into the chosen units, and
 * ages are scaled to Ma or Ka. The JTable is kept after setupTable or setLOC, so that changing
 * units or the age format rewrites and repaints its column headers at once. setLOC may load the
 * LOC from the database, and it picks the age format when a different LOC arrives.
 */
package rensaza;

import java.sql.SQLException;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;

import model2.IGDIntervalZone;
import model2.LOC;
import model2.SBdb;
import model2.WellInterp;

import util.AgeFormat;
import util.SB;
import util.SBException;

/**
 * The nodes of the line of correlation (LOC) of the version on show, one row each in depth
 * order: depth, age (in Ma or Ka) and boundary type. The table shows the rows in this order, so a
 * row of the table is the index of its node. Its node depths are held in metres; the well's
 * section type turns them into heights for outcrops.
 */
public class LOCTableModel extends TableModelSB {

    /**
     * Indexed by model column: getColumnName adds units to entries 0 and 1, and entry 2 is shown
     * as it stands.
     */
    private static final String[] COLUMNS = {"Depth", "Age", "Boundary"};
    /**
     * One width per entry of COLUMNS, in the same order; getDefaultColumnWidths hands out a copy
     * so callers cannot change these.
     */
    private static final int[] DEFAULT_WIDTHS = {80, 80, 120};

    /** The database of the well */
    SBdb db = null;
    /** Section type of the well ('O' for an outcrop) */
    char type = 'W';
    /**
     * Depth units, used both for the column 0 title (SB.unitAbr) and for converting node depths
     * (SB.convFromM).
     */
    private char units = 'M';
    private AgeFormat ageFormat = AgeFormat.MA;
    /**
     * Null gives an empty table: getRowCount returns 0 and getValueAt returns null.
     */
    private LOC loc = null;
    /**
     * Null until setupTable or setLOC, and until then title changes are only stored in units and
     * ageFormat.
     */
    private JTable table = null;

    /**
     * Sets up the table (db must be set first): stored column layout, several rows may be
     * selected, column titles with units.
     */
    void setupTable(JTable table) {
        this.table = table;
        // The inherited setup needs db, which is why db must be set before this call. Titles are
        // set afterwards so that they carry the current units and age format.
        setupTable(table, db);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setColumnTitles();
    }

    void setUnits(char units) {
        this.units = units;
        setColumnTitles();
    }

    AgeFormat getAgeFormat() {
        return ageFormat;
    }

    void setAgeFormat(AgeFormat ageFormat) {
        this.ageFormat = ageFormat;
        setColumnTitles();
    }

    /**
     * @return the LOC shown, or null when the version has none
     */
    LOC getLOC() {
        return loc;
    }

    /**
     * Shows the LOC of the version, read from the database when not yet loaded. A LOC not shown
     * before gets ages in Ka when all its ages are below 1 Ma, else in Ma; the LOC already shown
     * keeps the age format chosen.
     * @return the age format used
     */
    AgeFormat setLOC(WellInterp wellInterp, JTable table, int wellID) throws SQLException, SBException {
        // The LOC is read only when none is loaded and the database is connected; otherwise a
        // missing LOC stays null and the table shows no rows.
        if (wellInterp.getLOC() == null && db != null && db.isConnected()) {
            wellInterp.loadLOC(wellID);
        }
        LOC newLoc = wellInterp.getLOC();
        // The format is chosen only for a different, non-empty LOC. For example, a largest age of
        // 0.45 Ma gives KA, so it is shown as 450; the same LOC object again, or an empty one,
        // keeps the current format.
        if (newLoc != null && newLoc != loc && newLoc.getSize() > 0) {
            ageFormat = newLoc.getMaxAge() < 1.0 ? AgeFormat.KA : AgeFormat.MA;
        }
        loc = newLoc;
        this.table = table;
        setColumnTitles();
        return ageFormat;
    }

    /** Puts the depth units and the age format in the column titles of the table */
    private void setColumnTitles() {
        if (table == null) {
            return;
        }
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            // The model index is used because the view order of the columns may differ from
            // COLUMNS; any column beyond COLUMNS is left alone.
            int index = columns.getColumn(i).getModelIndex();
            if (index < COLUMNS.length) {
                columns.getColumn(i).setHeaderValue(getColumnName(index));
            }
        }
        // A changed header value is not drawn until the header is repainted.
        if (table.getTableHeader() != null) {
            table.getTableHeader().repaint();
        }
    }

    @Override
    String getPrefKey() {
        return "TBLLOC";
    }

    @Override
    int[] getDefaultColumnWidths() {
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return loc == null ? 0 : loc.getSize();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                // Gives, for example, "Depth (" + SB.unitAbr(units) + ")", so the title follows
                // setUnits.
                return COLUMNS[0] + " (" + SB.unitAbr(units) + ")";
            case 1:
                return COLUMNS[1] + (ageFormat == AgeFormat.KA ? " (Ka)" : " (Ma)");
            default:
                return COLUMNS[column];
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Depth and age are reported as Double, so JTable uses its number renderer for them; only
        // the boundary column is text.
        return column == 2 ? String.class : Double.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (loc == null || row < 0 || row >= loc.getSize()) {
            return null;
        }
        LOC.LOCNode node = loc.getNode(row);
        switch (column) {
            case 0:
                // Node depths are stored in metres. type is passed so that an outcrop is converted
                // as a height; the result is rounded to 3 decimals.
                return SB.round(SB.convFromM(node.getDepth(), units, type), 3);
            case 1:
                // Node ages are in Ma; in Ka they are multiplied by 1000. For example, 0.0125 Ma
                // shows as 12.5.
                return SB.round(ageFormat == AgeFormat.KA ? node.getCsu() * 1000.0 : node.getCsu(), 3);
            case 2:
                int bnd = node.getBnd();
                // bnd is a 1-based index into IGDIntervalZone.bnds; 0 or any value past the end
                // shows an empty cell.
                return bnd >= 1 && bnd <= IGDIntervalZone.bnds.length ? IGDIntervalZone.bnds[bnd - 1] : "";
            default:
                return null;
        }
    }
}
