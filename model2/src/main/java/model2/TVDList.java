/*
 * Holds one well's deviation survey, actual or planned, as stations kept in measured depth order,
 * and answers depth queries on it: getTVD interpolates or extrapolates from a measured depth, and
 * getTVDepth searches by vertical section. load and store move the whole survey between memory and
 * the database, picking rows by the plan flag when the database has that column; store deletes the
 * well's rows first, then inserts every station and the header. Every change marks the Observable
 * changed, and status becomes STORED only after a full load or store. writeDEX and writeXML export
 * the same stations as text.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * The deviation survey of a well, actual or planned: its stations ({@link TVDepth}) in order of
 * measured depth, which convert measured depth to true vertical depth and vertical section.
 * Stations are stored in WELLTVD (well_id, ddepth, tvdepth, incrvs (the vertical section), incl,
 * azim, north, east) and the header in TVDHDR (well_id, descrip, tvd_type). When the database has
 * a WELLTVD.PLAN column, both tables carry plan ('Y' for the planned survey); without it only the
 * actual survey can be kept.
 */
public class TVDList extends Observable implements SbugsStatus {

    private final SBdb db;
    /**
     * Fixed at construction; decides the plan value written and which rows load, store and
     * deleteAll touch.
     */
    private final boolean isPlan;
    private final List<TVDepth> list = new ArrayList<>();
    private String headerText = null;
    private boolean isTVDSS = false;
    /**
     * Starts as NOTSTORED and becomes STORED only after load or store finishes; edits in memory
     * never reset it.
     */
    private Color status = NOTSTORED;

    public TVDList(SBdb db, boolean isPlan) {
        this.db = db;
        this.isPlan = isPlan;
    }

    public Color getStatus() {
        return status;
    }

    void setStatus(Color status) {
        this.status = status;
    }

    public List<TVDepth> getList() {
        // The live list, not a copy: changes made through it skip the sorted insert of add and do
        // not mark the Observable changed, while getTVD relies on measured depth order.
        return list;
    }

    public Iterator<TVDepth> getIterator() {
        return list.iterator();
    }

    public ListIterator<TVDepth> getListIterator() {
        return list.listIterator();
    }

    public int getSize() {
        return list.size();
    }

    public TVDepth get(int i) {
        return list.get(i);
    }

    /** The header text, or null if the survey has none. */
    public String getHeaderText() {
        return headerText;
    }

    /** True if the true vertical depths are sub-sea (TVDSS). */
    public boolean isIsTVDSS() {
        return isTVDSS;
    }

    /**
     * @param header the header text, or null
     * @param type 2 if the true vertical depths are sub-sea (TVDSS), 1 otherwise
     */
    public void setHeader(String header, int type) {
        headerText = header;
        // Any type other than 2 counts as plain TVD; store writes the flag back as 2 or 1.
        isTVDSS = (type == 2);
        // Only sets the Observable's changed flag; observers hear of it when notifyObservers is
        // called.
        setChanged();
    }

    /** Adds the station at its place in measured depth order; the database is not touched. */
    public void add(TVDepth tvdepth) {
        // Scans back from the end past stations deeper than the new one, so stations of equal
        // depth keep the order they were added in. For depths 100, 200, 300, adding 250 stops at i
        // = 2 and lands between 200 and 300; adding in depth order never moves anything.
        int i = list.size();
        while (i > 0 && list.get(i - 1).ddepth > tvdepth.ddepth) i--;
        list.add(i, tvdepth);
        setChanged();
    }

    /** Adds the station and stores it for the well, when connected. */
    public void add(TVDepth tvdepth, int wellID) throws SQLException, SBException {
        add(tvdepth);
        if (db != null && db.isConnected()) {
            // Refuses a planned station on a database without a plan column before anything is
            // written, though the station is already in memory by then.
            checkPlan();
            List<TVDepth> one = new ArrayList<>();
            one.add(tvdepth);
            // Only the new row is inserted; the stored survey is not deleted first and status is
            // left as it was.
            insert(wellID, one);
        }
    }

    public void clear() {
        list.clear();
        setChanged();
    }

    /** The first measured depth of the survey, 0 if it has no station. */
    public double getTopDD() {
        return list.isEmpty() ? 0 : list.get(0).ddepth;
    }

    /** The last measured depth of the survey, 0 if it has no station. */
    public double getBaseDD() {
        return list.isEmpty() ? 0 : list.get(list.size() - 1).ddepth;
    }

    /** The smallest vertical section of the stations, 0 if none has one. */
    public double getMinVS() {
        Double min = null;
        for (TVDepth t : list) {
            // Stations without a vertical section are skipped rather than counted as 0.
            if (t.vs != null && (min == null || t.vs < min)) min = t.vs;
        }
        return (min == null) ? 0 : min;
    }

    /** The largest vertical section of the stations, 0 if none has one. */
    public double getMaxVS() {
        Double max = null;
        for (TVDepth t : list) {
            if (t.vs != null && (max == null || t.vs > max)) max = t.vs;
        }
        return (max == null) ? 0 : max;
    }

    private static Double interpolate(Double a, Double b, double f) {
        // f is the fraction of the way from a to b; a missing value at either end makes the result
        // missing.
        return (a == null || b == null) ? null : a + (b - a) * f;
    }

    /**
     * The survey at a measured depth. Between stations the true vertical depth, vertical section
     * and offsets are interpolated linearly, and are null where a station lacks them. Above the
     * first station the well is taken as vertical. Below the last one it goes on in the direction
     * of the last two stations, or of the last inclination if there is only one. A well without
     * stations is vertical, with true vertical depth equal to measured depth.
     */
    public TVDepth getTVD(double ddepth) {
        int n = list.size();
        if (n == 0) return new TVDepth(ddepth, ddepth, null, null, 0.0, null, null);
        TVDepth first = list.get(0), last = list.get(n - 1);
        if (ddepth <= first.ddepth) {
            // Above the first station the depth difference is taken as purely vertical: a first
            // station at MD 100, TVD 98 and a query at MD 90 give TVD 88. Vertical section and
            // offsets are copied from the first station, and inclination and azimuth are left
            // null.
            return new TVDepth(ddepth, first.tvd == null ? null : first.tvd - (first.ddepth - ddepth),
                    null, null, first.vs, first.north, first.east);
        }
        if (ddepth >= last.ddepth) {
            double md = ddepth - last.ddepth;
            Double tvdRate = null, vsRate = null;
            if (n > 1) {
                TVDepth prev = list.get(n - 2);
                // Two stations at the same measured depth give step 0, so the rates stay null and
                // the inclination fallback is used.
                double step = last.ddepth - prev.ddepth;
                if (step > 0) {
                    // Rate of change per metre of measured depth: prev at MD 1000, TVD 950 and
                    // last at MD 1100, TVD 1030 give 0.8, so MD 1150 gives TVD 1070.
                    tvdRate = (prev.tvd != null && last.tvd != null) ? (last.tvd - prev.tvd) / step : null;
                    vsRate = (prev.vs != null && last.vs != null) ? (last.vs - prev.vs) / step : null;
                }
            }
            // Without an inclination the extension is vertical, cos 0 = 1 for TVD and sin 0 = 0
            // for vertical section; an inclination of 30 degrees gives rates of about 0.866 and
            // 0.5.
            double incl = (last.incl == null) ? 0 : Math.toRadians(last.incl);
            if (tvdRate == null) tvdRate = Math.cos(incl);
            if (vsRate == null) vsRate = Math.sin(incl);
            // Offsets are not extended below the last station and come back null.
            return new TVDepth(ddepth, last.tvd == null ? null : last.tvd + md * tvdRate, null, null,
                    last.vs == null ? null : last.vs + md * vsRate, null, null);
        }
        int lo = 0, hi = n - 1;
        // Binary search keeping list[lo].ddepth <= ddepth < list[hi].ddepth, which holds at the
        // start because the query lies strictly between the first and last depths; it ends with lo
        // and hi adjacent, the two stations bracketing the query.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (list.get(mid).ddepth <= ddepth) lo = mid;
            else hi = mid;
        }
        TVDepth a = list.get(lo), b = list.get(hi);
        // Fraction of the way between the bracketing stations: a at MD 1000 and b at MD 1100 with
        // a query at 1025 give f = 0.25.
        double f = (b.ddepth > a.ddepth) ? (ddepth - a.ddepth) / (b.ddepth - a.ddepth) : 0;
        return new TVDepth(ddepth, interpolate(a.tvd, b.tvd, f), null, null, interpolate(a.vs, b.vs, f),
                interpolate(a.north, b.north, f), interpolate(a.east, b.east, f));
    }

    /**
     * The survey where it first reaches a vertical section, interpolated between the stations on
     * either side. A vertical section the survey never reaches gives the nearer end station that
     * has one.
     */
    public TVDepth getTVDepth(double vs) {
        TVDepth prev = null, firstVS = null;
        // Walks the stations in measured depth order, so the shallowest crossing wins when the
        // vertical section goes back and forth.
        for (TVDepth t : list) {
            if (t.vs == null) continue;
            // An exact match returns a copy of that station, inclination and azimuth included;
            // interpolated points have them null.
            if (t.vs == vs) return new TVDepth(t);
            // The product is negative only when vs lies strictly between the two sections,
            // whichever way the section runs, and equal sections give a product of at least 0, so
            // the division never has a zero denominator. prev at VS 10, MD 500 and t at VS 30, MD
            // 700 with vs = 15 give f = 0.25 and MD 550.
            if (prev != null && (vs - prev.vs) * (vs - t.vs) < 0) {
                double f = (vs - prev.vs) / (t.vs - prev.vs);
                return new TVDepth(prev.ddepth + (t.ddepth - prev.ddepth) * f, interpolate(prev.tvd, t.tvd, f),
                        null, null, vs, interpolate(prev.north, t.north, f), interpolate(prev.east, t.east, f));
            }
            // firstVS keeps the first station with a section and prev ends as the last one, both
            // for the fallback below.
            if (firstVS == null) firstVS = t;
            prev = t;
        }
        if (firstVS == null) {
            // No station has a vertical section: the top of the survey is returned carrying the
            // asked section, with TVD 0.0 when the list is empty.
            return new TVDepth(getTopDD(), list.isEmpty() ? (Double) 0.0 : list.get(0).tvd, null, null, vs, null, null);
        }
        // The asked section is out of range: the end station nearer in vertical section is copied,
        // the first one on a tie.
        return new TVDepth(Math.abs(vs - firstVS.vs) <= Math.abs(vs - prev.vs) ? firstVS : prev);
    }

    private String planColumn() {
        // PLAN is a reserved word in SQL Server, so the column name is bracketed there.
        return (db.getDBType() == SBdb.DBType.MSSQLSERVER) ? "[plan]" : "plan";
    }

    /** The condition picking this survey's rows, with one parameter for 'Y'; empty without plans. */
    private String planCondition() {
        if (!db.hasTVDplan()) return "";
        // Actual-survey rows are those whose plan is null or not 'Y', so rows written with 'N' and
        // rows left null both count as actual.
        return isPlan ? " AND " + planColumn() + "=?" : " AND (" + planColumn() + " IS NULL OR " + planColumn() + "<>?)";
    }

    private void checkPlan() throws SBException {
        // Called before any row is deleted or inserted.
        if (isPlan && !db.hasTVDplan()) throw new SBException("This database cannot hold a planned deviation survey");
    }

    private static void setNullable(PreparedStatement ps, int i, Number value) throws SQLException {
        // Types.DOUBLE for nulls keeps a missing value as SQL NULL rather than 0.
        if (value == null) ps.setNull(i, Types.DOUBLE);
        else ps.setDouble(i, value.doubleValue());
    }

    private static Double getNullable(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        // getDouble returns 0 for SQL NULL, so wasNull is what tells an unknown value from a real
        // 0.
        return rs.wasNull() ? null : value;
    }

    /** Replaces the stations held by the survey stored for the well, with its header. */
    void load(int wellID) throws SQLException {
        // Memory is reset before reading, so a skipped load leaves an empty survey.
        list.clear();
        headerText = null;
        isTVDSS = false;
        setChanged();
        // A planned survey on a database without a plan column has nothing stored; status is then
        // left unchanged.
        if (isPlan && !db.hasTVDplan()) return;
        String sql = "SELECT ddepth,tvdepth,incrvs,incl,azim,north,east FROM " + db.DBTableName("WELLTVD")
                + " WHERE well_id=?" + planCondition() + " ORDER BY ddepth";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            // The 'Y' parameter exists only when planCondition added its placeholder, hence the
            // same test.
            if (db.hasTVDplan()) ps.setString(2, "Y");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Double incl = getNullable(rs, "incl"), azim = getNullable(rs, "azim");
                // incl and azim are read as doubles and narrowed to the Float fields of TVDepth;
                // rows arrive in ddepth order, so they are appended directly rather than through
                // add.
                list.add(new TVDepth(rs.getDouble("ddepth"), getNullable(rs, "tvdepth"),
                        incl == null ? null : incl.floatValue(), azim == null ? null : azim.floatValue(),
                        getNullable(rs, "incrvs"), getNullable(rs, "north"), getNullable(rs, "east")));
            }
        } finally {
            ps.close();
        }
        sql = "SELECT descrip,tvd_type FROM " + db.DBTableName("TVDHDR") + " WHERE well_id=?" + planCondition();
        ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            if (db.hasTVDplan()) ps.setString(2, "Y");
            ResultSet rs = ps.executeQuery();
            // Only the first header row is used; without one the header stays null and TVDSS
            // false.
            if (rs.next()) {
                headerText = rs.getString("descrip");
                isTVDSS = rs.getInt("tvd_type") == 2;
            }
        } finally {
            ps.close();
        }
        // Reached only when both queries finish.
        status = STORED;
    }

    private void insert(int wellID, List<TVDepth> rows) throws SQLException {
        // The column list, the placeholders and the ninth parameter all follow this one test, so
        // their counts always agree.
        boolean plan = db.hasTVDplan();
        String sql = "INSERT INTO " + db.DBTableName("WELLTVD") + " (well_id,ddepth,tvdepth,incrvs,incl,azim,north,east"
                + (plan ? "," + planColumn() + ") VALUES (?,?,?,?,?,?,?,?,?)" : ") VALUES (?,?,?,?,?,?,?,?)");
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            for (TVDepth t : rows) {
                ps.setInt(1, wellID);
                ps.setDouble(2, t.ddepth);
                setNullable(ps, 3, t.tvd);
                setNullable(ps, 4, t.vs);
                setNullable(ps, 5, t.incl);
                setNullable(ps, 6, t.azim);
                setNullable(ps, 7, t.north);
                setNullable(ps, 8, t.east);
                // Every inserted row gets 'Y' or 'N' explicitly, never null.
                if (plan) ps.setString(9, isPlan ? "Y" : "N");
                // One executeUpdate per station, reusing the prepared statement.
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }

    /** Deletes the stored survey of the well, stations and header. */
    private void deleteRows(int wellID) throws SQLException {
        // Both tables are cleared with the same plan filter, so when the plan column exists the
        // well's other survey is untouched.
        for (String table : new String[] {"WELLTVD", "TVDHDR"}) {
            String sql = "DELETE FROM " + db.DBTableName(table) + " WHERE well_id=?" + planCondition();
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                if (db.hasTVDplan()) ps.setString(2, "Y");
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }

    /** Replaces the survey stored for the well by this one, stations and header. The caller commits. */
    public void store(int wellID) throws SQLException, SBException {
        // Without a live connection nothing happens and status stays as it was.
        if (db == null || !db.isConnected()) return;
        // Checked before deleting, so a refused planned survey leaves the stored rows in place.
        checkPlan();
        deleteRows(wellID);
        insert(wellID, list);
        // No header row is written when the text is null, so the TVDSS flag is stored only
        // together with a header, and load then reads such a survey back as plain TVD.
        if (headerText != null) {
            boolean plan = db.hasTVDplan();
            String sql = "INSERT INTO " + db.DBTableName("TVDHDR") + " (well_id,descrip,tvd_type"
                    + (plan ? "," + planColumn() + ") VALUES (?,?,?,?)" : ") VALUES (?,?,?)");
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setString(2, headerText);
                // Stored as 2 for TVDSS and 1 otherwise, the values setHeader and load expect.
                ps.setInt(3, isTVDSS ? 2 : 1);
                if (plan) ps.setString(4, isPlan ? "Y" : "N");
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
        status = STORED;
    }

    /** Deletes the survey stored for the well, and empties this list. */
    void deleteAll(int wellID) throws SQLException {
        // A planned survey on a database without a plan column has no stored rows, so only memory
        // is cleared.
        if (!isPlan || db.hasTVDplan()) deleteRows(wellID);
        clear();
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        out.write("[DEVIATION SURVEY]" + eol);
        if (headerText != null) out.write("Header = " + headerText + eol);
        out.write("TVD type = " + (isTVDSS ? "TVDSS" : "TVD") + eol);
        for (TVDepth t : list) {
            // Each station starts with its depth line, followed by indented lines only for the
            // values it has.
            out.write("Depth = " + SB.getDepthString(t.ddepth, units, 3, 'W').trim() + eol);
            if (t.tvd != null) out.write("  TVD : " + SB.getDepthString(t.tvd, units, 3, 'W').trim() + eol);
            // Angles are written as stored, in degrees, with no unit conversion.
            if (t.incl != null) out.write("  Inclination : " + t.incl + eol);
            if (t.azim != null) out.write("  Azimuth : " + t.azim + eol);
            if (t.vs != null) out.write("  VS : " + SB.getDepthString(t.vs, units, 3, 'W').trim() + eol);
            if (t.north != null) out.write("  North : " + SB.getDepthString(t.north, units, 3, 'W').trim() + eol);
            if (t.east != null) out.write("  East : " + SB.getDepthString(t.east, units, 3, 'W').trim() + eol);
        }
        // A blank line closes the section.
        out.write(eol);
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<DeviationSurvey>\n");
        for (TVDepth t : list) {
            // Each TVDData element names its own units, which TVDepth(Element) reads back to
            // convert the lengths to metres.
            out.write(ind + "   <TVDData Units=\"" + units + "\">");
            out.write("<MD>" + SB.convFromM(t.ddepth, units) + "</MD>");
            if (t.tvd != null) out.write("<TVD>" + SB.convFromM(t.tvd, units) + "</TVD>");
            if (t.incl != null) out.write("<Inclination>" + t.incl + "</Inclination>");
            if (t.azim != null) out.write("<Azimuth>" + t.azim + "</Azimuth>");
            if (t.vs != null) out.write("<VS>" + SB.convFromM(t.vs, units) + "</VS>");
            if (t.north != null) out.write("<North>" + SB.convFromM(t.north, units) + "</North>");
            if (t.east != null) out.write("<East>" + SB.convFromM(t.east, units) + "</East>");
            out.write("</TVDData>\n");
        }
        out.write(ind + "</DeviationSurvey>\n");
    }

    @Override
    public String toString() {
        return (isPlan ? "Planned deviation survey" : "Deviation survey") + (headerText != null ? ": " + headerText : "");
    }
}
