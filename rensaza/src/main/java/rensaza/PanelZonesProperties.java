/*
 * Holds and persists the layout of a zones panel as a '|'-separated string, including one plotted
 * flag per column of the interval type's column map. The flags are kept the same length as the
 * column map. The constructor starts with no flags, and setColumns runs after construction and
 * again after decode. It pads new columns with true and drops flags past the map's size. decode
 * sets fields by position and skips empty ones, leaving their current values.
 */
package rensaza;

import model2.IGDColMap;
import model2.SBdb;

import util.SBException;

/**
 * Properties of a zones panel: the width of each interval column, which columns of the
 * interpretation's column map are plotted, and how the zones are labelled.
 * Stored as the '|'-separated string of {@link #encode}.
 */
public class PanelZonesProperties extends PanelProperties {

    /** Width of each interval column, in mm */
    float columnWidth = 15f;
    /** Write boundary depths at the top and base of each zone */
    boolean drawBndDepths = false;
    /** Whether each column of the column map is plotted (index column-1) */
    boolean[] plotCols;
    /** Label zones with unit abbreviations rather than full names */
    boolean useAbrs = true;
    /** Fill zones with their unit colours */
    boolean useColours = true;
    /** Prefer vertical labels where a zone has room for them */
    boolean vertPref = false;

    /**
     * Default properties, plotting every column of the column map.
     * @param db the database connection
     * @param colmap column map of the panel's interval type
     * @throws SBException if there is no column map
     */
    PanelZonesProperties(SBdb db, IGDColMap colmap) throws SBException {
        // Starting with no flags makes setColumns plot every column of the map.
        plotCols = new boolean[0];
        setColumns(colmap);
    }

    /**
     * Properties read from a string written by {@link #encode}.
     * @param db the database connection
     * @param colmap column map of the panel's interval type
     * @param props properties string
     * @throws SBException if there is no column map or the string is invalid
     */
    PanelZonesProperties(SBdb db, IGDColMap colmap, String props) throws SBException {
        this(db, colmap);
        decode(props);
        // decode may read a flag string that is longer or shorter than the map, so fitting again
        // keeps plotCols the length of colmap. A stored "10" with a three-column map gives true,
        // false, true.
        setColumns(colmap);
    }

    /**
     * Fits the plotted-column flags to a (changed) column map: existing columns keep their flags,
     * new columns are plotted.
     * @param colmap the column map
     * @throws SBException if colmap is null
     */
    void setColumns(IGDColMap colmap) throws SBException {
        if (colmap == null) {
            throw new SBException("No column map for zones panel");
        }
        // Flag i belongs to column i + 1 of the map; a map of size 0 leaves no flags.
        boolean[] cols = new boolean[colmap.getSize()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = i < plotCols.length ? plotCols[i] : true;
        }
        plotCols = cols;
    }

    @Override
    String encode() {
        String cols = "";
        for (boolean plot : plotCols) {
            cols += plot ? "1" : "0";
        }
        // Six fields: width, boundary-depth flag, the column flags, then the abbreviation, colour
        // and vertical-label flags. The column flags are one '1' or '0' per column with no
        // separator, so "101" plots columns 1 and 3.
        return columnWidth + "|" + (drawBndDepths ? 1 : 0) + "|" + cols + "|"
                + (useAbrs ? 1 : 0) + "|" + (useColours ? 1 : 0) + "|" + (vertPref ? 1 : 0) + "|";
    }

    @Override
    void decode(String props) throws SBException {
        // The default split drops trailing empty fields. An empty column field (no columns) is
        // skipped, keeping the flags set by the constructor.
        String[] s = props.split("\\|");
        try {
            for (int i = 0; i < s.length; i++) {
                if (s[i].isEmpty()) {
                    continue;
                }
                switch (i) {
                    case 0: columnWidth = Float.parseFloat(s[i]); break;
                    case 1: drawBndDepths = s[i].equals("1"); break;
                    case 2:
                        plotCols = new boolean[s[i].length()];
                        for (int j = 0; j < plotCols.length; j++) {
                            // Any character other than '1' leaves the column unplotted.
                            plotCols[j] = s[i].charAt(j) == '1';
                        }
                        break;
                    case 3: useAbrs = s[i].equals("1"); break;
                    case 4: useColours = s[i].equals("1"); break;
                    case 5: vertPref = s[i].equals("1"); break;
                    default:
                }
            }
        } catch (NumberFormatException nfe) {
            // Only the column width is parsed as a number, so only that field can fail here.
            throw new SBException("Invalid zones panel properties: " + props);
        }
    }
}
