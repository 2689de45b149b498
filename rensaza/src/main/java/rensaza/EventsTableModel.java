/*
 * Presents a list of well events as a Swing table model, one row for each entry of events, with
 * each column taken from one getter of the event. Sample depths are shown in the units held in
 * units. The base class keeps the column layout under this model's own preference key. Every
 * column is typed as text.
 */
package rensaza;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.WellEvent;

/**
 * The well events of the version on show, one row each: sample, event (with its top/base prefix
 * and qualifier), discipline, analyst, comments, source and company.
 */
public class EventsTableModel extends TableModelSB {

    private static final String[] COLUMNS = {"Sample", "Event", "Discipline", "Analyst", "Comments", "Source", "Company"};
    /**
     * One width per column, in the order of COLUMNS, so the two arrays must stay the same length.
     */
    private static final int[] DEFAULT_WIDTHS = {90, 250, 70, 50, 150, 80, 80};

    /** The events shown, in row order */
    List<WellEvent> events = new LinkedList<WellEvent>();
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
        return "TBLEVENTS";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Returns a copy, so a caller that changes the widths cannot alter the defaults.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return events.size();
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
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row out of range gives null rather than throwing.
        if (row < 0 || row >= events.size()) {
            return null;
        }
        WellEvent event = events.get(row);
        switch (column) {
            case 0:
                return getSampleString(event.getSample(), units);
            case 1:
                return event.toString();
            case 2:
                // An event with no discipline shows a blank cell.
                return event.getDiscipline() != null ? event.getDiscipline().getNoun() : "";
            case 3:
                // A runtime failure while building the analyst name leaves the cell blank instead
                // of breaking the table's painting.
                try {
                    return event.getAnalystString();
                } catch (RuntimeException re) {
                    return "";
                }
            case 4:
                return event.getComments();
            case 5:
                return event.getSource();
            case 6:
                return event.getCompany();
            default:
                return null;
        }
    }
}
