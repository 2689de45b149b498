/*
 * Presents a list of Biocom comments as a seven-column Swing table model, reading each row
 * straight from the comments list. getValueAt maps each column index to one accessor of the
 * comment. It turns the top and base samples into strings in the current depth units, and turns a
 * missing discipline or a failing analyst lookup into empty text. The column names, default widths
 * and column class all follow one column order, so a new column must be added to all three.
 */
package rensaza;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.Biocom;
import model2.SBdb;

/**
 * The biostratigraphic comments of the version on show, one row each: top and base samples,
 * discipline, analyst, text, source and the time of the last change.
 */
public class BiocomTableModel extends TableModelSB {

    /**
     * This order fixes the column indices that getValueAt and getColumnClass switch on.
     */
    private static final String[] COLUMNS = {"Top", "Base", "Discipline", "Analyst", "Comment", "Source", "Updated"};
    private static final int[] DEFAULT_WIDTHS = {90, 90, 70, 50, 300, 80, 75};

    /** The comments shown, in row order */
    List<Biocom> comments = new LinkedList<Biocom>();
    /** Depth units */
    char units = 'M';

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
        return "TBLBIOCOM";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Returns a copy, so a caller that adjusts the widths cannot alter the defaults.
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
        // Only the Updated column is typed as Date, so JTable uses its default Date renderer
        // there; every other column is text.
        return column == 6 ? Date.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row outside the list gives null instead of an exception.
        if (row < 0 || row >= comments.size()) {
            return null;
        }
        Biocom comment = comments.get(row);
        switch (column) {
            case 0:
                return getSampleString(comment.getTopSample(), units);
            case 1:
                return getSampleString(comment.getBaseSample(), units);
            case 2:
                return comment.getDiscipline() != null ? comment.getDiscipline().getNoun() : "";
            case 3:
                // If building the analyst text fails, the cell is left empty and the rest of the
                // table still paints.
                try {
                    return comment.getAnalystString();
                } catch (Exception e) {
                    return "";
                }
            case 4:
                return comment.getText();
            case 5:
                return comment.getSource();
            case 6:
                return comment.getUpdated();
            default:
                return null;
        }
    }
}
