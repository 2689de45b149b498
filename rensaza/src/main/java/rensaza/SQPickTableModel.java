/*
 * Presents a list of SQPick objects as a read-only grid with seven fixed columns. The picks list
 * and units are set from outside, and the row count follows the list's size. Each cell is computed
 * on demand from the pick in that row. The scheme cell reaches through the pick's surface and
 * turns a SQLException into a blank cell, so one failed lookup does not break the table.
 */
package rensaza;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.IGDScheme;
import model2.SBdb;
import model2.SQPick;

/**
 * The sequence stratigraphic picks of the version on show, one row each: sample, surface, its
 * type and scheme, boundary, informal name and whether the pick is questionable.
 */
public class SQPickTableModel extends TableModelSB {

    private static final String[] COLUMNS = {"Sample", "Surface", "Type", "Scheme", "Boundary", "Informal name", "?"};
    /**
     * Each width lines up by index with the column title in COLUMNS, so both arrays must change
     * together.
     */
    private static final int[] DEFAULT_WIDTHS = {90, 150, 50, 120, 90, 120, 25};

    /** The picks shown, in row order */
    List<SQPick> picks = new LinkedList<SQPick>();
    /** Depth units */
    char units = 'M';

    /**
     * Sets up the table: stored column layout, several rows may be selected.
     */
    @Override
    void setupTable(JTable table, SBdb sbdb) {
        super.setupTable(table, sbdb);
        // This replaces whatever selection mode the base setup leaves, so the user can pick
        // several non-adjacent picks.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    String getPrefKey() {
        // This key identifies this table's saved column layout among other tables' layouts.
        return "TBLSQPICK";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // A copy is returned so that a caller changing widths cannot alter the defaults for later
        // tables.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return picks.size();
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
        // Column 6 is declared Boolean so JTable shows the questionable flag as a check box. All
        // other columns are text.
        return column == 6 ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row outside the list gives null instead of throwing.
        if (row < 0 || row >= picks.size()) {
            return null;
        }
        SQPick pick = picks.get(row);
        switch (column) {
            case 0:
                // The sample is formatted with the units field, so changing units changes how
                // depths read in column 0.
                return getSampleString(pick.getSample(), units);
            case 1:
                return pick.getName();
            case 2:
                // A pick without a surface type shows an empty cell instead of failing on null.
                return pick.getSurfaceType() != null ? pick.getSurfaceType().toString() : "";
            case 3:
                try {
                    // This lookup can throw SQLException. The error is printed and the cell is
                    // left empty, so the rest of the row still renders.
                    IGDScheme scheme = pick.getSurface().getScheme();
                    return scheme != null ? scheme.toString() : "";
                } catch (SQLException sql) {
                    sql.printStackTrace();
                    return "";
                }
            case 4:
                return pick.getBnd();
            case 5:
                return pick.getInfName();
            case 6:
                return pick.isQuestionable();
            default:
                return null;
        }
    }
}
