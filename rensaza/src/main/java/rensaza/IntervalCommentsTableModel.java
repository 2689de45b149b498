/*
 * Feeds a JTable from the comments list and converts the stored metre depths with the units and
 * type fields on every read. Changing those fields and repainting therefore changes the display
 * without touching the comments. setupTable adds multi-row selection to the base class's setup,
 * and the column widths and preference key are given to TableModelSB.
 */
package rensaza;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.Intcom;
import model2.SBdb;

import util.SB;

/**
 * The interval comments of the version on show, one row each: top and base depths and the text.
 * Their depths are held in metres; the well's section type turns them into heights for outcrops.
 */
public class IntervalCommentsTableModel extends TableModelSB {

    private static final String[] COLUMNS = {"Top", "Base", "Comment", "Updated"};
    /**
     * One width for each entry of COLUMNS, in the same order.
     */
    private static final int[] DEFAULT_WIDTHS = {70, 70, 400, 75};

    /** The comments shown, in row order */
    List<Intcom> comments = new LinkedList<Intcom>();
    /** Depth units */
    char units = 'M';
    /** Section type of the well ('O' for an outcrop) */
    char type = 'W';

    /**
     * Sets up the table: stored column layout, several rows may be selected.
     */
    @Override
    void setupTable(JTable table, SBdb sbdb) {
        super.setupTable(table, sbdb);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    String getPrefKey() {
        return "TBLINTCOM";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Returns a copy so that a caller changing the array cannot alter the defaults.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return comments.size();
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
        switch (column) {
            case 0:
            case 1:
                return Double.class;
            case 3:
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row outside the list, such as a stale index, gives null instead of an exception.
        if (row < 0 || row >= comments.size()) {
            return null;
        }
        // comments is a LinkedList, so get(row) walks the list, and each cell read takes time in
        // proportion to the row index.
        Intcom comment = comments.get(row);
        switch (column) {
            case 0:
                // Converted from metres for the units and section type, then passed through
                // SB.round with 3; the base column does the same.
                return SB.round(SB.convFromM(comment.getTopDepth(), units, type), 3);
            case 1:
                return SB.round(SB.convFromM(comment.getBaseDepth(), units, type), 3);
            case 2:
                return comment.getComments();
            case 3:
                return comment.getUpdated();
            default:
                return null;
        }
    }
}
