/*
 * Presents a list of palaeoenvironment intervals as a Swing table model, reading one interval of
 * envs per row and one getter per column, with sample depths shown in the units held in units.
 * setupTable stores the database that the scheme and user columns look names up in. Until it has
 * run, the scheme column is blank. The base class keeps the column layout under this model's
 * preference key.
 */
package rensaza;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model2.EnvScheme;
import model2.IGDIntervalEnv;
import model2.SBdb;

/**
 * The palaeoenvironment intervals of the version on show, one row each: top and base samples,
 * environments (proximal-distal at the top / at the base), scheme, who changed it last and when.
 */
public class EnvTableModel extends TableModelSB {

    private static final String[] COLUMNS = {"Top", "Base", "Environment", "Scheme", "Modified by", "Modified"};
    /**
     * One width per column, in the order of COLUMNS, so the two arrays must stay the same length.
     */
    private static final int[] DEFAULT_WIDTHS = {90, 90, 120, 120, 60, 75};

    /** The intervals shown, in row order */
    List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>();
    /** Depth units */
    char units = 'M';
    private SBdb sbdb = null;

    /**
     * Sets up the table: stored column layout, several rows may be selected.
     */
    @Override
    void setupTable(JTable table, SBdb sbdb) {
        // Kept for the scheme and user columns, which look names up in it.
        this.sbdb = sbdb;
        super.setupTable(table, sbdb);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    String getPrefKey() {
        return "TBLENV";
    }

    @Override
    int[] getDefaultColumnWidths() {
        // Returns a copy, so a caller that changes the widths cannot alter the defaults.
        return DEFAULT_WIDTHS.clone();
    }

    @Override
    public int getRowCount() {
        return envs.size();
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
        // Only the Modified column holds dates, which lets the table sort and render that column
        // as dates rather than text.
        return column == 5 ? Date.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row out of range gives null rather than throwing.
        if (row < 0 || row >= envs.size()) {
            return null;
        }
        IGDIntervalEnv env = envs.get(row);
        switch (column) {
            case 0:
                return getSampleString(env.getTopSample(), units);
            case 1:
                return getSampleString(env.getBaseSample(), units);
            case 2:
                return env.toString();
            case 3:
                // A scheme id of zero or below means no scheme; it shows blank without querying
                // the database.
                if (sbdb == null || env.getSchID() <= 0) {
                    return "";
                }
                try {
                    EnvScheme scheme = sbdb.getEnvScheme(env.getSchID());
                    return scheme != null ? scheme.getName() : "";
                } catch (Exception e) {
                    // A failed lookup is printed and shown blank, so one bad row does not stop the
                    // table painting.
                    e.printStackTrace();
                    return "";
                }
            case 4:
                return getUserString(sbdb, env.getModifier());
            case 5:
                return env.getModified();
            default:
                return null;
        }
    }
}
