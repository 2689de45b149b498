/*
 * Holds what is known about one data type of a well: whether any data exists, its depth range in
 * metres, a state colour and its display text, and an optional link to the same data's monitor on
 * the database side. Plain setters fill the fields, except that setDataRanges fills the range and
 * the data flag from the aggregate columns of a query row.
 */
package util;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Summary of one data type of a well: whether there is data, its depth range (metres) and its
 * storage state. A workspace monitor can be linked to the monitor of the same data in the
 * database.
 */
public class DTMonitor implements SbugsStatus {

    private double depthFrom;
    private double depthTo;
    private boolean hasData;
    /**
     * Starts as the UNKNOWN constant from SbugsStatus until a caller sets a worked-out state.
     */
    private Color status = UNKNOWN;
    private String statusString = "";
    private DTMonitor link;

    public double getDepthFrom() {
        return depthFrom;
    }

    public void setDepthFrom(double depthFrom) {
        this.depthFrom = depthFrom;
    }

    public double getDepthTo() {
        return depthTo;
    }

    public void setDepthTo(double depthTo) {
        this.depthTo = depthTo;
    }

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    /** @return the storage state, UNKNOWN until it is worked out */
    public Color getStatus() {
        return status;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    /** @return the text shown for this data type, e.g. its depth range */
    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    /** @return the monitor of the same data in the linked database, or null */
    public DTMonitor getLink() {
        return link;
    }

    public void setLink(DTMonitor link) {
        this.link = link;
    }

    /**
     * Widens the depth range with the aggregates of the current row of rs: the larger of the two
     * maximum columns and the smaller of the two minimum columns (either of a pair may be NULL).
     * There is data when any of the four is not NULL.
     * @param isSQLite true when rs comes from SQLite, which keeps decimals as doubles
     */
    public void setDataRanges(ResultSet rs, String maxColumn1, String maxColumn2,
            String minColumn1, String minColumn2, boolean isSQLite) throws SQLException {
        // Ranges are only widened from their current values, never reset, so earlier calls or
        // setters fix the starting ends. For example, depthTo 0 with maximum columns 1200.5 and
        // NULL becomes 1200.5.
        boolean found = false;
        for (String column : new String[]{maxColumn1, maxColumn2}) {
            BigDecimal value = SB.getBigDecimal(rs, column, isSQLite);
            if (value != null) {
                found = true;
                depthTo = Math.max(depthTo, value.doubleValue());
            }
        }
        for (String column : new String[]{minColumn1, minColumn2}) {
            BigDecimal value = SB.getBigDecimal(rs, column, isSQLite);
            if (value != null) {
                found = true;
                depthFrom = Math.min(depthFrom, value.doubleValue());
            }
        }
        // Overwrites the flag, so a later call whose four columns are all NULL clears hasData
        // while the range keeps its widened ends.
        hasData = found;
    }
}
