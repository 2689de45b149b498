/*
 * Feeds a sortable Swing table with one row per sample of the well given to setSamples or
 * setInterp. It reads the row list from the well again on every row count and cell request instead
 * of keeping a copy. Depths are held in metres, converted to the chosen units and rounded to three
 * places for display. The corrected flag, fixed at construction, picks both the depth shown and
 * the row order. Stratigraphy and age come from the current interpretation, which setInterp loads
 * for every sample before the table is told to redraw.
 */
package rensaza;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.Sample;
import model2.SampleLithologyUnit;
import model2.Smpdtl;
import model2.Well;
import model2.WellInterp;

import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * The samples of a well, one row each: depth, top and base, type, label, analyses, dates, and
 * the stratigraphy and age of the version on show, and the lithology. Rows are the well's own
 * samples in its depth order, or ordered by corrected depth.
 */
public class TableModelSamples extends TableModelSB {

    /** Column titles; the depth column's title is followed by the units */
    static final String[] columnHeaders = {"Depth", "Top", "Base", "Type", "Label", "Analyses",
        "Created", "Modified", "Stratigraphy", "Age", "Lithology"};
    private static final int[] DEFAULT_WIDTHS = {70, 60, 60, 40, 90, 150, 75, 75, 150, 50, 150};
    private static final String EDIT_TIP = "Double-click to edit the sample";
    /**
     * One tip per column, in the same order as columnHeaders; the sorter shows the tip of the
     * column under the mouse on the header.
     */
    private static final String[] COLUMN_TIPS = {EDIT_TIP, EDIT_TIP, EDIT_TIP, EDIT_TIP, EDIT_TIP,
        "Double-click to show the sample's analyses, or to add one", EDIT_TIP, EDIT_TIP, EDIT_TIP,
        "Double-click to edit the sample's age in the version on show",
        "Double-click to edit the sample's lithology"};

    /** Depths corrected for core shifts (cores and cuttings), with rows in corrected order */
    private final boolean corrected;
    /**
     * Null until a well is set; while it is null there are no rows, so getValueAt never reaches
     * well.getType().
     */
    private Well well = null;
    /**
     * The interpretation read by columns 8 and 9; while it is null, column 8 shows empty text and
     * column 9 a blank.
     */
    private WellInterp interp = null;
    private char units = 'M';

    /**
     * @param corrected show depths corrected for core shifts and order the rows by them
     */
    public TableModelSamples(boolean corrected) {
        this.corrected = corrected;
    }

    /**
     * @return the samples in row order: the well's own list, or a list in corrected depth order
     */
    List<Sample> getSamples() throws SQLException, SBException {
        // With no well the table shows no rows instead of failing.
        if (well == null) {
            return new LinkedList<Sample>();
        }
        return well.getSamples(corrected, corrected);
    }

    /**
     * Shows the samples of the well, with the stratigraphy and ages of the version the panel
     * shows.
     */
    void setSamples(Well well, JPanelWell panel) {
        // Only records the well and the panel's interpretation; unlike setInterp, it loads no
        // stratigraphy and fires no change.
        this.well = well;
        this.interp = panel.getInterp();
    }

    /**
     * Shows the stratigraphy and ages of the version, whose intervals and sample ages are loaded.
     * @param sbdb the well's database
     */
    void setInterp(Well well, WellInterp interp, SBdb sbdb) throws SQLException, SBException {
        this.well = well;
        this.interp = interp;
        // Loads each sample's stratigraphy for the version (second argument true) up front, so the
        // cells of column 8 can later read it with false.
        for (Sample sample : getSamples()) {
            sample.getStratigraphy(interp, true);
        }
        fireTableDataChanged();
    }

    void setUnits(char units) {
        this.units = units;
    }

    /**
     * Sets up the table: stored column layout, selection of one or several rows, tool tips on the
     * column titles telling what a double-click on a column's cells does, and samples without
     * analyses shown in grey.
     * @param sorter the sorter between this model and the table
     * @param multiSelect allow several rows to be selected
     */
    void setupTable(JTable table, TableSorter sorter, boolean multiSelect, SBdb sbdb) {
        // The inherited setup runs first, so the stored layout is in place before the selection
        // mode and header tips are added.
        setupTable(table, sbdb);
        table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().addMouseMotionListener(sorter.createColumnHeaderToolTips(COLUMN_TIPS, table));
    }

    @Override
    Color getRowForeground(int row) {
        Sample sample = getSample(row);
        // A sample with an empty analysis list is grey; a missing row or any other sample gets
        // null, the usual colour.
        return sample != null && sample.getAnalyses().isEmpty() ? Color.GRAY : null;
    }

    /** @return the sample of the row, or null */
    private Sample getSample(int row) {
        try {
            List<Sample> samples = getSamples();
            // A row outside 0 to size-1, or any failure to read the samples, gives null, which
            // getValueAt shows as an empty cell.
            return row >= 0 && row < samples.size() ? samples.get(row) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    String getPrefKey() {
        return "TBLSAMP";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Returns a copy, so a caller that resizes columns cannot change the defaults shared by
        // every table.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        try {
            // Reads the whole list on each call; if it cannot be read, the trace is printed and
            // the table has no rows.
            return getSamples().size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getColumnCount() {
        return columnHeaders.length;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            // Only the depth title carries the units, as SB.unitAbr of the current units in
            // brackets; it is built on each call, so it follows setUnits once the header is
            // redrawn.
            return columnHeaders[0] + " (" + SB.unitAbr(units) + ")";
        }
        return columnHeaders[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // These classes must match what getValueAt returns: Double for the three depths and the
        // age, Date for the two dates, and String for the rest.
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 9:
                return Double.class;
            case 6:
            case 7:
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Sample sample = getSample(row);
        if (sample == null) {
            return null;
        }
        try {
            char type = well.getType();
            switch (column) {
                case 0:
                    // A corrected table shows the well's corrected depth of the sample, the others
                    // its stored depth; either is converted for the well's type and rounded to
                    // three decimals.
                    return SB.round(SB.convFromM(corrected ? well.getDepth(sample, true, true) : sample.getDepth(),
                            units, type), 3);
                case 1:
                    // A missing top or base stays null and shows as an empty cell, not as zero.
                    return sample.getTopDepth() == null ? null : SB.round(SB.convFromM(sample.getTopDepth(), units, type), 3);
                case 2:
                    return sample.getBaseDepth() == null ? null : SB.round(SB.convFromM(sample.getBaseDepth(), units, type), 3);
                case 3:
                    return sample.getTypeString();
                case 4:
                    return sample.getLabel();
                case 5:
                    return getAnalysesString(sample);
                case 6:
                    return sample.getCreated();
                case 7:
                    return sample.getModified();
                case 8:
                    return interp == null ? "" : sample.getStratigraphy(interp, false);
                case 9:
                    return interp == null ? null : sample.getAge(interp.getHeader().getInterpID());
                case 10:
                    return getLithologyString(sample);
                default:
                    return null;
            }
        } catch (SQLException sql) {
            // A database or program error in one cell is printed, and that cell falls through to
            // null.
            sql.printStackTrace();
        } catch (SBException sbe) {
            sbe.printStackTrace();
        }
        return null;
    }

    /** @return the analyses of the sample, e.g. "Micro. AB/1, Paly. CD/2" */
    private static String getAnalysesString(Sample sample) {
        StringBuilder s = new StringBuilder();
        for (Smpdtl smpdtl : sample.getAnalyses()) {
            // The separator goes before every entry except the first, so there is never a trailing
            // comma.
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(SBdb.getDiscAbr(smpdtl.getDiscID()));
            // If the analyst cannot be read, the trace is printed and the entry still gets its
            // discipline abbreviation and number.
            try {
                s.append(' ').append(smpdtl.getAnalyst());
            } catch (Exception e) {
                // shown without the analyst
                e.printStackTrace();
            }
            s.append('/').append(smpdtl.getAnalyNo());
        }
        return s.toString();
    }

    /** @return the lithology of the sample, e.g. "60% Sandstone, 40% Shale" */
    private static String getLithologyString(Sample sample) {
        StringBuilder s = new StringBuilder();
        for (SampleLithologyUnit unit : sample.getLithology().getLithology()) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(unit.getPercent()).append("% ").append(unit.getDescription());
        }
        return s.toString();
    }
}
