/*
 * Presents a list of faults as a Swing table model, one row for each entry of faults. Both the
 * sample depth and the throw are shown in the units held in units. The throw column is typed as a
 * number, so the table sorts and aligns it as one.
 */
package rensaza;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.Fault;
import model2.SBdb;

import util.SB;

/**
 * The faults of the version on show, one row each: sample, throw and label.
 */
public class FaultsTableModel extends TableModelSB {

    private static final String[] COLUMNS = {"Sample", "Throw", "Label"};
    /**
     * One width per column, in the order of COLUMNS, so the two arrays must stay the same length.
     */
    private static final int[] DEFAULT_WIDTHS = {90, 60, 200};

    /** The faults shown, in row order */
    List<Fault> faults = new LinkedList<Fault>();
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
        return "TBLFAULTS";
    }

    @Override
    int[] getDefaultColumnWidths() {
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return faults.size();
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
        return column == 1 ? Double.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row out of range gives null rather than throwing.
        if (row < 0 || row >= faults.size()) {
            return null;
        }
        Fault fault = faults.get(row);
        switch (column) {
            case 0:
                return getSampleString(fault.getSample(), units);
            case 1:
                // The throw is held in metres; it is converted to the chosen units first and only
                // then rounded, so rounding applies to the number shown.
                return SB.round(SB.convFromM(fault.getThrow(), units), 1);
            case 2:
                // A fault with no label shows a blank cell.
                return fault.getLabel() != null ? fault.getLabel() : "";
            default:
                return null;
        }
    }
}
