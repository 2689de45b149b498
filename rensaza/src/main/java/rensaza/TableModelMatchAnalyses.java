/*
 * Supplies DialogMatchAnalyses with rows built from MatchData pairs, each pair holding a workspace
 * analysis, a database analysis, or both. Each side is rendered through the same getField by
 * mapping the table column to a field index, so both halves always show the same fields in the
 * same order. The workspace side is coloured by the analysis's own status; the database side is
 * coloured stored unless its partner is in conflict. The arrow column follows the same status
 * rules.
 */
package rensaza;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Smpdtl;

import util.MatchData;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.StringStatus;

/**
 * The analyses of a workspace well (left) beside the analyses of its database well (right), one
 * pair of analyses a row, for DialogMatchAnalyses. Each side shows the fields that are compared
 * between the two copies, in the colour of the storage state. The middle column holds an arrow
 * for a workspace analysis that Save will copy into the database.
 */
public class TableModelMatchAnalyses extends AbstractTableModel {

    /** Titles: 15 workspace columns, the arrow, then the same 15 for the database */
    static final String[] colTitles = {
        "Sample", "Analyst", "Suite", "Analysis", "Taxa", "Weight", "Coarse", "Medium", "Fine", "FOV",
        "Proximal", "Distal", "Picker", "Source", "Notes",
        "",
        "Sample", "Analyst", "Suite", "Analysis", "Taxa", "Weight", "Coarse", "Medium", "Fine", "FOV",
        "Proximal", "Distal", "Picker", "Source", "Notes"};
    /** Preferred widths of the columns; the arrow column (15) is not wider than its entry */
    static final int[] colWidths = {
        90, 45, 35, 60, 35, 45, 45, 45, 45, 35, 50, 45, 50, 50, 80,
        20,
        90, 45, 35, 60, 35, 45, 45, 45, 45, 35, 50, 45, 50, 50, 80};
    /** Number of columns of one side */
    private static final int SIDE = 15;

    /** Pairs of workspace and database analyses (Smpdtl) */
    final MatchData<Smpdtl> data = new MatchData<Smpdtl>();
    /** Depth units of the samples shown */
    char units = 'M';
    /** The workspace holding the well */
    SBdb workspace;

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
        // Boolean for the arrow lets a Boolean renderer draw it; every other cell is a
        // StringStatus carrying text and colour.
        return column == SIDE ? Boolean.class : StringStatus.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        MatchData.MatchPair<Smpdtl> pair = data.get(row);
        Smpdtl ws = pair.getWs();
        Smpdtl db = pair.getDb();
        if (column == SIDE) {
            // Save creates the database analyses missing and updates the part stored ones
            if (ws == null || ws.getStatus() == SbugsStatus.CONFLICT) {
                return Boolean.FALSE;
            }
            // A workspace analysis stored in part with a database partner, or one with no partner,
            // gets the arrow; a fully stored pair does not. A missing or conflicting workspace
            // analysis never does.
            return db == null || ws.getStatus() == SbugsStatus.PARTSTORED;
        }
        if (column < SIDE) {
            // A row with only a database analysis leaves the workspace cells empty.
            return ws == null ? null : new StringStatus(getField(ws, column), ws.getStatus());
        }
        if (db == null) {
            return null;
        }
        // The database copy shares the conflict colour of its workspace partner so both halves of
        // a conflicting row stand out.
        Color status = (ws != null && ws.getStatus() == SbugsStatus.CONFLICT) ? SbugsStatus.CONFLICT : SbugsStatus.STORED;
        // Database columns start one past the arrow: column 16 maps to field 0 (sample), column 30
        // to field 14 (notes).
        return new StringStatus(getField(db, column - SIDE - 1), status);
    }

    /**
     * @return the text of a field (a column of one side) of an analysis
     */
    private String getField(Smpdtl dtl, int field) {
        try {
            switch (field) {
                case 0:
                    return dtl.getSample() != null ? dtl.getSample().toString(units) : "";
                case 1:
                    return dtl.getAnalyst();
                case 2:
                    return String.valueOf(dtl.getAnalyNo());
                case 3:
                    return dtl.getAnalysisType() != null ? dtl.getAnalysisType().getString() : "";
                case 4:
                    // Shows how many occurrences the analysis has, not the taxa themselves.
                    return String.valueOf(dtl.getOccurUnsorted().size());
                case 5:
                    return number(dtl.getWeight());
                case 6:
                    return number(dtl.getCoarse());
                case 7:
                    return number(dtl.getMedium());
                case 8:
                    return number(dtl.getFine());
                case 9:
                    // Zero or negative counts show as blank, like missing weights.
                    return dtl.getFOV() > 0 ? String.valueOf(dtl.getFOV()) : "";
                case 10:
                    return dtl.getProximal() > 0 ? String.valueOf(dtl.getProximal()) : "";
                case 11:
                    return dtl.getDistal() > 0 ? String.valueOf(dtl.getDistal()) : "";
                case 12:
                    return dtl.getPicker();
                case 13:
                    return dtl.getSource();
                case 14:
                    return dtl.getNotes();
                default:
                    return "";
            }
        } catch (java.sql.SQLException | SBException e) {
            // A failed read shows "?" in that one cell and the rest of the table still draws.
            e.printStackTrace();
            return "?";
        }
    }

    /** @return a weight or fraction with two decimals, "" for none */
    private static String number(float value) {
        // Zero or negative values show as blank; others with two decimals, e.g. 3.456 as 3.46 by
        // SB.floatString.
        return value > 0 ? SB.floatString(value, 2) : "";
    }
}
