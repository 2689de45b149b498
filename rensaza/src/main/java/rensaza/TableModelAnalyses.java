/*
 * Backs the Analyses table with the list and panel handed in by setSmpdtls; nothing is copied, so
 * each cell is read live from the Smpdtl and its Sample when Swing asks for it. getColumnClass and
 * getValueAt share one column numbering, and getRowForeground compares each row with the analysis
 * currently held by the panel's occurrence model. Column widths and the preference key go to
 * TableModelSB, which lays out the table in setupTable.
 */
package rensaza;

import java.awt.Color;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;

import util.SB;

/**
 * The analyses of a well listed on the Analyses tab, one row each: sample depth and type,
 * discipline, analyst, suite, state, weight, picker, source, notes and date. The analysis shown
 * on the Occurrences tab is drawn in blue.
 */
public class TableModelAnalyses extends TableModelSB {

    /**
     * Column order is the index used by getColumnClass and getValueAt: 0 depth, 6 weight, 4 suite,
     * 10 modified; a new column must be added in all three places and in DEFAULT_WIDTHS.
     */
    static final String[] columnHeaders = {"Depth", "Type", "Discipline", "Analyst", "Suite", "State",
        "Weight", "Picker", "Source", "Notes", "Modified"};
    /**
     * One width per header, same order; the two arrays must stay the same length.
     */
    private static final int[] DEFAULT_WIDTHS = {70, 40, 70, 60, 40, 70, 50, 70, 90, 150, 75};

    /** Depth units */
    char units = 'M';
    /**
     * Starts empty so the row count is 0 before setSmpdtls is called.
     */
    private List<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
    /**
     * Null until setSmpdtls; while null, depths are converted as for well type 'W' and no row is
     * drawn blue.
     */
    private JPanelWell panel = null;

    /**
     * @return the analyses in row order (the list itself)
     */
    List<Smpdtl> getSmpdtls() {
        return smpdtls;
    }

    /**
     * Shows the analyses of a well panel.
     */
    void setSmpdtls(List<Smpdtl> smpdtls, JPanelWell panel) {
        // Keeps the caller's list, so later changes to it show in the table once it is repainted.
        this.smpdtls = smpdtls;
        this.panel = panel;
    }

    /**
     * Sets up the table: stored column layout, several rows may be selected.
     */
    @Override
    void setupTable(JTable table, SBdb sbdb) {
        super.setupTable(table, sbdb);
        // Several analyses can be selected at once, in separate ranges.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    Color getRowForeground(int row) {
        // Compares by identity, so only the very object held by the occurrence model turns blue,
        // not an equal copy; out-of-range rows are skipped before get is called.
        if (panel != null && row >= 0 && row < smpdtls.size() && smpdtls.get(row) == panel.tableModelOcc.smpdtl) {
            return Color.BLUE;
        }
        return null;
    }

    @Override
    String getPrefKey() {
        return "TBLANAL";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Hands out a copy so callers cannot change the shared defaults.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return smpdtls.size();
    }

    @Override
    public int getColumnCount() {
        return columnHeaders.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnHeaders[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Numeric and date classes let a sorter order depth, weight, suite and date by value
        // instead of as text.
        switch (column) {
            case 0:
            case 6:
                return Double.class;
            case 4:
                return Integer.class;
            case 10:
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Rows outside the list give an empty cell instead of an exception.
        if (row < 0 || row >= smpdtls.size()) {
            return null;
        }
        Smpdtl smpdtl = smpdtls.get(row);
        Sample sample = smpdtl.getSample();
        switch (column) {
            case 0:
                // Depths are stored in metres and converted to the table units; the well type
                // takes part in the conversion.
                char type = panel != null ? panel.getWell().getType() : 'W';
                // Rounded to three decimals, e.g. 1234.56789 becomes 1234.568.
                return SB.round(SB.convFromM(sample.getDepth(), units, type), 3);
            case 1:
                return sample.getTypeString();
            case 2:
                return SBdb.getDiscAbr(smpdtl.getDiscID());
            case 3:
                try {
                    // A failed analyst lookup is printed and shown as a blank cell so the rest of
                    // the row still draws.
                    return smpdtl.getAnalyst();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            case 4:
                return smpdtl.getAnalyNo();
            case 5:
                return smpdtl.getAnalysisType() != null ? smpdtl.getAnalysisType().getString() : "";
            case 6:
                // Boxed as Double to match the class given for column 6.
                return (double) smpdtl.getWeight();
            case 7:
                return smpdtl.getPicker();
            case 8:
                return smpdtl.getSource();
            case 9:
                return smpdtl.getNotes();
            case 10:
                return smpdtl.getModified();
            default:
                return null;
        }
    }
}
