/*
 * Holds a deviation survey as seven parallel Double arrays, one per column, which the table reads
 * and edits through column(). load converts a TVDList from metres into the dialog's units, and
 * save converts back, keeping only rows that have a measured depth. The calc methods fill TVD, VS
 * or north and east one row at a time from the row above, so they work down in sorted order. Every
 * edit or calculation sets isDirty, and load clears it.
 */
package rensaza;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.TVDList;
import model2.TVDepth;

import util.SB;

/**
 * Table model of a deviation survey in DialogTVD: one row per survey station, with measured depth,
 * true vertical depth, inclination, azimuth, vertical section, north and east. The values are held
 * in parallel arrays in the depth units of the dialog (angles in degrees); an empty cell is null.
 * The survey is read from and written to a {@link TVDList}, which holds metres.
 */
public class TVDTableModel extends AbstractTableModel {

    /** Column titles, in the order of the arrays */
    private static final String[] COLUMNS = {"MD", "TVD", "Inclination", "Azimuth", "VS", "North", "East"};

    /** Measured depths */
    Double[] depth = new Double[0];
    /** True vertical depths */
    Double[] tvd = new Double[0];
    /** Inclinations, degrees from vertical */
    Double[] inclination = new Double[0];
    /** Azimuths, degrees from north */
    Double[] azimuth = new Double[0];
    /** Vertical sections */
    Double[] vs = new Double[0];
    /** Offsets north */
    Double[] north = new Double[0];
    /** Offsets east */
    Double[] east = new Double[0];
    /** Number of rows (the length of the arrays) */
    int rowCount = 0;
    /** True once the values differ from the stored survey */
    boolean isDirty = false;
    /** Depth units of the values: 'M' metres, 'F' feet */
    private char units = 'M';

    /**
     * Replaces the arrays with empty ones of the given number of rows.
     */
    void setSize(int size) {
        // All seven arrays are replaced together so they keep the same length, and any earlier
        // values are dropped.
        depth = new Double[size];
        tvd = new Double[size];
        inclination = new Double[size];
        azimuth = new Double[size];
        vs = new Double[size];
        north = new Double[size];
        east = new Double[size];
        rowCount = size;
    }

    /**
     * Fills the table from a survey, converting the stored metres to the given units.
     */
    void load(TVDList list, char units) {
        // units is set first because fromM reads it. The measured depth is converted without a
        // null check, and the other nullable values go through fromM so that nulls stay null.
        this.units = units;
        setSize(list.getSize());
        for (int i = 0; i < rowCount; i++) {
            TVDepth t = list.get(i);
            depth[i] = SB.convFromM(t.getDDepth(), units);
            tvd[i] = fromM(t.getTVDepth());
            inclination[i] = t.getInclination() == null ? null : Double.valueOf(t.getInclination());
            azimuth[i] = t.getAzumith() == null ? null : Double.valueOf(t.getAzumith());
            vs[i] = fromM(t.getVS());
            north[i] = fromM(t.getNorth());
            east[i] = fromM(t.getEast());
        }
        // Clean again, since the table now matches the survey it was loaded from.
        isDirty = false;
    }

    /**
     * Replaces the stations of a survey by the rows of the table that have a measured depth,
     * converted to metres.
     */
    void save(TVDList list) {
        // The list is cleared first, so rows without a measured depth are dropped from the survey.
        list.clear();
        for (int i = 0; i < rowCount; i++) {
            if (depth[i] == null) {
                continue;
            }
            // Angles are stored as floats without conversion, while depths and offsets go back to
            // metres with the units that load set.
            list.add(new TVDepth(SB.convToM(depth[i], units), toM(tvd[i]),
                    inclination[i] == null ? null : inclination[i].floatValue(),
                    azimuth[i] == null ? null : azimuth[i].floatValue(),
                    toM(vs[i]), toM(north[i]), toM(east[i])));
        }
    }

    private Double fromM(Double metres) {
        return metres == null ? null : SB.convFromM(metres, units);
    }

    private Double toM(Double value) {
        return value == null ? null : SB.convToM(value, units);
    }

    /**
     * Maps a column index to its array in the order of COLUMNS; any index past 5 gives east.
     */
    private Double[] column(int col) {
        switch (col) {
            case 0:
                return depth;
            case 1:
                return tvd;
            case 2:
                return inclination;
            case 3:
                return azimuth;
            case 4:
                return vs;
            case 5:
                return north;
            default:
                return east;
        }
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return Double.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return column(col)[row];
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // A number is taken as it is, a blank string clears the cell to null, and other text is
        // parsed, so text that is not a number throws NumberFormatException. The table is marked
        // dirty even when the value is unchanged.
        Double d = null;
        if (value instanceof Number) {
            d = ((Number) value).doubleValue();
        } else if (value != null && !value.toString().trim().isEmpty()) {
            d = Double.parseDouble(value.toString().trim());
        }
        column(col)[row] = d;
        isDirty = true;
        fireTableCellUpdated(row, col);
    }

    /**
     * The rows to calculate, in order: the given rows, or all rows when none are given.
     */
    private int[] rowsToCalc(int[] selectedRows) {
        // The selection is cloned and sorted, so the caller's array is left as it was and each row
        // is worked out after the row above it. An empty array, unlike null, calculates nothing.
        if (selectedRows != null) {
            int[] rows = selectedRows.clone();
            java.util.Arrays.sort(rows);
            return rows;
        }
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        return rows;
    }

    /**
     * Ratio factor of the minimum curvature method for the dogleg between two stations, with the
     * angles in radians.
     */
    private static double ratioFactor(double incl1, double incl2, double az1, double az2) {
        // cosDL is the cosine of the dogleg angle between the two station directions. It is
        // clamped to [-1, 1] so that rounding cannot make acos return NaN. For a dogleg near zero,
        // 2/dl·tan(dl/2) tends to 1, so 1 is returned to avoid 0/0. For example, a dogleg of 0.2
        // rad gives 10 × tan(0.1) ≈ 1.0033.
        double cosDL = Math.cos(incl2 - incl1) - Math.sin(incl1) * Math.sin(incl2) * (1 - Math.cos(az2 - az1));
        double dl = Math.acos(Math.max(-1.0, Math.min(1.0, cosDL)));
        return dl < 1E-9 ? 1.0 : 2.0 / dl * Math.tan(dl / 2.0);
    }

    /** The azimuth of a row in radians; a row without one counts as having the previous one */
    private double azRad(int row, double previous) {
        return azimuth[row] == null ? previous : Math.toRadians(azimuth[row]);
    }

    /**
     * Calculates the true vertical depth ("TVD") or the vertical section ("VS") of the rows from
     * the measured depths and inclinations, by the minimum curvature method (azimuths are used
     * for the dogleg where they are given). Each row is calculated from the row above it; the
     * first row keeps its value, or takes its measured depth as TVD and 0 as VS when empty (the
     * well vertical above it). Rows that lack a measured depth or inclination, or follow such a
     * row, are left as they are and listed to the user.
     *
     * @param which "TVD" or "VS"
     * @param parent owner of the message
     * @param selectedRows rows to calculate, or null for all
     */
    void calcTVDVS(String which, Component parent, int[] selectedRows) {
        // Any value of which other than "TVD" calculates VS.
        boolean isTVD = "TVD".equals(which);
        Double[] target = isTVD ? tvd : vs;
        StringBuilder skipped = new StringBuilder();
        for (int row : rowsToCalc(selectedRows)) {
            // Row 0 has no row above, so it gets its measured depth as TVD, or 0 as VS, only when
            // the cell is empty and the measured depth is known.
            if (row == 0) {
                if (target[0] == null && depth[0] != null) {
                    target[0] = isTVD ? depth[0] : 0.0;
                }
                continue;
            }
            int prev = row - 1;
            // Rows are reported 1-based. When the row above was skipped and has no value of its
            // own, this row is skipped too, so one gap can stop the rows that follow it.
            if (depth[row] == null || depth[prev] == null || inclination[row] == null || inclination[prev] == null
                    || target[prev] == null) {
                skipped.append(' ').append(row + 1);
                continue;
            }
            double i1 = Math.toRadians(inclination[prev]);
            double i2 = Math.toRadians(inclination[row]);
            // A missing azimuth counts as 0 for the upper station and as the upper station's
            // azimuth for the lower one, so two stations without azimuths have no azimuth change.
            double a1 = azRad(prev, 0.0);
            double a2 = azRad(row, a1);
            // half is half the measured-depth step times the ratio factor. For example, MD 1000 to
            // 1100 with inclination 0° to 10° and the same azimuth gives a dogleg of 0.1745 rad, a
            // factor of ≈ 1.0025, half ≈ 50.13 and a TVD step of 50.13 × (1 + 0.9848) ≈ 99.49.
            double half = (depth[row] - depth[prev]) / 2.0 * ratioFactor(i1, i2, a1, a2);
            if (isTVD) {
                target[row] = target[prev] + half * (Math.cos(i1) + Math.cos(i2));
            } else {
                // The horizontal step uses the sines of the inclinations; in the example above, VS
                // grows by 50.13 × 0.1736 ≈ 8.70.
                target[row] = target[prev] + half * (Math.sin(i1) + Math.sin(i2));
            }
        }
        isDirty = true;
        reportSkipped(parent, skipped, isTVD ? "TVD" : "VS");
    }

    /**
     * Calculates the vertical section of the rows from the measured and true vertical depths: the
     * horizontal step between two stations is the third side of the triangle of their measured
     * and vertical steps. The first row keeps its value, or takes 0 when empty.
     *
     * @param parent owner of the message
     * @param selectedRows rows to calculate, or null for all
     */
    void calcVS(Component parent, int[] selectedRows) {
        StringBuilder skipped = new StringBuilder();
        for (int row : rowsToCalc(selectedRows)) {
            if (row == 0) {
                if (vs[0] == null && depth[0] != null) {
                    vs[0] = 0.0;
                }
                continue;
            }
            int prev = row - 1;
            if (depth[row] == null || depth[prev] == null || tvd[row] == null || tvd[prev] == null || vs[prev] == null) {
                skipped.append(' ').append(row + 1);
                continue;
            }
            // Treats the hole between the two stations as straight. The value under the root is
            // clamped at 0 for when TVD grows more than MD. For example, an MD step of 100 with a
            // TVD step of 80 gives a step of 60.
            double dMD = depth[row] - depth[prev];
            double dTVD = tvd[row] - tvd[prev];
            vs[row] = vs[prev] + Math.sqrt(Math.max(0.0, dMD * dMD - dTVD * dTVD));
        }
        isDirty = true;
        reportSkipped(parent, skipped, "VS");
    }

    /**
     * Calculates the north and east offsets of the rows from the measured depths, inclinations and
     * azimuths, by the minimum curvature method. The first row keeps its offsets, or takes 0 when
     * empty.
     *
     * @param parent owner of the message
     * @param selectedRows rows to calculate, or null for all
     */
    void calcNE(Component parent, int[] selectedRows) {
        StringBuilder skipped = new StringBuilder();
        for (int row : rowsToCalc(selectedRows)) {
            if (row == 0) {
                // Only the offsets that are missing are set to 0, and only when row 0 has a
                // measured depth.
                if (depth[0] != null) {
                    if (north[0] == null) {
                        north[0] = 0.0;
                    }
                    if (east[0] == null) {
                        east[0] = 0.0;
                    }
                }
                continue;
            }
            int prev = row - 1;
            // Unlike calcTVDVS, this needs both azimuths, because the direction is not assumed.
            if (depth[row] == null || depth[prev] == null || inclination[row] == null || inclination[prev] == null
                    || azimuth[row] == null || azimuth[prev] == null || north[prev] == null || east[prev] == null) {
                skipped.append(' ').append(row + 1);
                continue;
            }
            double i1 = Math.toRadians(inclination[prev]);
            double i2 = Math.toRadians(inclination[row]);
            double a1 = Math.toRadians(azimuth[prev]);
            double a2 = Math.toRadians(azimuth[row]);
            double half = (depth[row] - depth[prev]) / 2.0 * ratioFactor(i1, i2, a1, a2);
            // Each offset grows by the curvature-corrected half step times the sum of the two
            // stations' horizontal direction components. For example, with inclination 10° and
            // azimuth 90° at both stations and an MD step of 100, the factor is 1, north grows by
            // about 0 and east by 100 × sin 10° ≈ 17.36.
            north[row] = north[prev] + half * (Math.sin(i1) * Math.cos(a1) + Math.sin(i2) * Math.cos(a2));
            east[row] = east[prev] + half * (Math.sin(i1) * Math.sin(a1) + Math.sin(i2) * Math.sin(a2));
        }
        isDirty = true;
        reportSkipped(parent, skipped, "North/East");
    }

    private static void reportSkipped(Component parent, StringBuilder skipped, String what) {
        // Shows one warning listing the skipped rows (1-based), and only when there are any.
        if (skipped.length() > 0) {
            JOptionPane.showMessageDialog(parent, what + " could not be calculated for row(s):" + skipped
                    + "\n(missing values in the row or the row above)", "Calculate", JOptionPane.WARNING_MESSAGE);
        }
    }
}
