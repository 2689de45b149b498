/*
 * Keeps one interval comment in memory, with top and base depth in metres, text, audit and a
 * status colour, and reads and writes its INTCMMNTS row. Stored depths are doubles, so rows are
 * found by a top depth within SMALL of the key rather than by equality. Instances come from the
 * Builder, from a database row, from an XML element, or as copies between a workspace and a
 * database; the status records how a comment relates to a list. The static load and insert keep
 * lists sorted by top depth. store, delete and move change the table only when the database is
 * connected, and always address the row by well, interpretation and top depth.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An interval comment of a well interpretation: a remark (e.g. a condition code or a
 * preservation rating) over a depth range given in metres rather than by samples. Stored in
 * table INTCMMNTS, keyed by well, interpretation and top depth.
 */
public class Intcom implements SbugsStatus, SortEntry {

    /** Depths closer than this (in metres) are the same key depth. */
    private static final double SMALL = 0.005;

    /**
     * updateStatus compares this reference to tell a comment's own list apart from the list of
     * another database.
     */
    private final SBdb db;
    private double topDepth;
    private double baseDepth;
    private String comments;
    private Audit audit = new Audit();
    /**
     * UNKNOWN only until a constructor or build sets the real status.
     */
    private Color status = UNKNOWN;

    /**
     * Status stays UNKNOWN here; build sets NOTSTORED and fromRow sets STORED.
     */
    private Intcom(Builder b) {
        db = b.sbdb;
        topDepth = b.topDepth;
        baseDepth = b.baseDepth;
        comments = b.comments;
        audit = b.audit;
    }

    /**
     * A copy of a database interval comment for a workspace; the users of the audit are copied
     * into the workspace.
     */
    Intcom(SBdb ws, Intcom dbIntcom) throws SQLException, SBException {
        db = ws;
        topDepth = dbIntcom.topDepth;
        baseDepth = dbIntcom.baseDepth;
        comments = dbIntcom.comments;
        audit = new Audit(dbIntcom.audit);
        // fillWorkspace needs both the source database and the workspace, so dbIntcom.db is passed
        // as the source.
        audit.fillWorkspace(dbIntcom.db, ws);
        status = STORED;
    }

    /**
     * A copy of a workspace interval comment for the database, not yet stored.
     */
    Intcom(Intcom wsIntcom, SBdb db) throws SQLException {
        this.db = db;
        topDepth = wsIntcom.topDepth;
        baseDepth = wsIntcom.baseDepth;
        comments = wsIntcom.comments;
        audit = new Audit(db, wsIntcom.db, wsIntcom.audit);
        status = NOTSTORED;
    }

    /**
     * Read an interval comment from an IntervalComment element written by writeXML.
     */
    Intcom(SBdb db, Element xml) throws SQLException, SBException, ParseException {
        this.db = db;
        String strg = xml.getChildTextNormalize("DepthUnits");
        // A missing or empty DepthUnits element means metres; only the first character is used.
        char units = (strg != null && strg.length() > 0) ? strg.charAt(0) : 'M';
        if ((strg = xml.getChildTextNormalize("TopDepth")) == null) {
            throw new SBException("Interval comment with no top depth");
        }
        // Text that is not a number throws NumberFormatException from parseDouble.
        topDepth = SB.convToM(Double.parseDouble(strg), units);
        strg = xml.getChildTextNormalize("BaseDepth");
        // Without a BaseDepth element the comment has zero thickness at its top.
        baseDepth = strg != null ? SB.convToM(Double.parseDouble(strg), units) : topDepth;
        // getChildText, not the normalising form, so the comment text keeps its whitespace.
        comments = xml.getChildText("Comments");
        Element el = xml.getChild("Audit");
        // Without an Audit element the comment keeps the default Audit from the field initializer.
        if (el != null) audit = new Audit(db, el);
        status = NOTSTORED;
    }

    /**
     * Insert an interval comment in a list sorted by top depth, after any of equal depth.
     */
    static void insert(List<Intcom> intcoms, Intcom intcom) {
        // The strict > puts a new comment after all comments of equal depth: with tops 10, 20, 20
        // and 30, a new comment at 20 goes in at index 3.
        int i = 0;
        for (Intcom c : intcoms) {
            if (c.topDepth > intcom.topDepth) {
                intcoms.add(i, intcom);
                return;
            }
            ++i;
        }
        intcoms.add(intcom);
    }

    private static String sqlFields() {
        return "top_depth,base_depth,comments," + Audit.sqlFieldString();
    }

    /**
     * Going through the Builder means a row whose base lies above its top throws
     * IllegalStateException; the builder's default audit is then replaced by the row's audit.
     */
    private static Intcom fromRow(SBdb db, ResultSet rs) throws SQLException {
        Intcom intcom = new Builder(db, rs.getDouble("top_depth")).baseDepth(rs.getDouble("base_depth"))
                .comments(rs.getString("comments")).build();
        intcom.audit = new Audit(rs);
        intcom.status = STORED;
        return intcom;
    }

    /**
     * Load the interval comments of a well interpretation into a list.
     */
    static void load(List<Intcom> intcoms, SBdb db, int wellID, int interpID) throws SQLException {
        // The query has no ORDER BY; the sorted order comes from insert.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("INTCMMNTS")
                + " WHERE well_id=? AND interp_id=?", wellID, interpID);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                insert(intcoms, fromRow(db, rs));
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Reload the interval comment at a top depth.
     * @param intcom the comment to refresh in place, or null to load a new one
     */
    static Intcom load(SBdb db, int wellID, int interpID, double topDepth, Intcom intcom) throws SQLException, SBException {
        // The window is open at both ends: for a top of 1234.5 m, rows with top strictly between
        // 1234.495 and 1234.505 match, and only the first row returned is used.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("INTCMMNTS")
                + " WHERE well_id=? AND interp_id=? AND top_depth>? AND top_depth<?", wellID, interpID, topDepth - SMALL, topDepth + SMALL);
        Intcom loaded;
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SBException("No interval comment at depth " + topDepth + " for well ID " + wellID);
            loaded = fromRow(db, rs);
        } finally {
            ps.close();
        }
        // Refreshing in place lets every holder of the existing object see the reloaded values.
        if (intcom == null) return loaded;
        intcom.topDepth = loaded.topDepth;
        intcom.baseDepth = loaded.baseDepth;
        intcom.comments = loaded.comments;
        intcom.audit = loaded.audit;
        intcom.status = STORED;
        return intcom;
    }

    /**
     * Insert this interval comment in the database.
     */
    void store(int wellID, int interpID) throws SQLException {
        // Storing a workspace comment throws rather than doing nothing silently.
        if (!db.isConnected()) throw new IllegalStateException("Attempt to store workspace interval comment " + this);
        Statement stmt = db.getDatabase().createStatement();
        try {
            // The SQL text that audit.sqlInsert builds with stmt goes straight into the VALUES
            // list; the five ? are filled by execute in the order given.
            String sql = "INSERT INTO " + db.DBTableName("INTCMMNTS") + " (well_id,interp_id,top_depth,base_depth,comments,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            IGDInterval.execute(db, sql, wellID, interpID, topDepth, baseDepth, comments);
        } finally {
            stmt.close();
        }
        // The status becomes STORED only if execute returned without an exception.
        status = STORED;
    }

    /**
     * Delete this interval comment from the database (nothing is done without a connected
     * database).
     */
    void delete(int wellID, int interpID) throws SQLException {
        if (!db.isConnected()) return;
        // Uses the same ±SMALL window on top depth as load.
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("INTCMMNTS") + " WHERE well_id=? AND interp_id=? AND top_depth>? AND top_depth<?",
                wellID, interpID, topDepth - SMALL, topDepth + SMALL);
        status = NOTSTORED;
    }

    /**
     * Move this interval comment to another interpretation of the well in the database.
     */
    void move(int wellID, int interpID, int newInterpID) throws SQLException {
        if (!db.isConnected()) return;
        // The audit is changed on a copy and assigned back only after the update succeeds, so a
        // failed statement leaves it unchanged.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            // The arguments follow the placeholders: the new interpretation in SET first, then
            // well, old interpretation and the depth window.
            IGDInterval.execute(db, "UPDATE " + db.DBTableName("INTCMMNTS") + " SET interp_id=?," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE well_id=? AND interp_id=? AND top_depth>? AND top_depth<?",
                    newInterpID, wellID, interpID, topDepth - SMALL, topDepth + SMALL);
        } finally {
            stmt.close();
        }
        audit = temp;
    }

    /**
     * Set the analyst of the audit. Only for comments not attached to a connected database.
     */
    void setAnalyst(Userdef analyst) throws SBException {
        // A null db counts as not connected, so setting the analyst is allowed.
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for interval comment: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    private boolean overlaps(Intcom c) {
        // Depths are compared in whole centimetres, so rounding noise does not create an overlap,
        // and ranges that only touch do not overlap: for 10.00–12.00 and 12.00–14.00, 1200 < 1200
        // is false.
        return Math.round(topDepth * 100) < Math.round(c.baseDepth * 100) && Math.round(c.topDepth * 100) < Math.round(baseDepth * 100);
    }

    /**
     * Update the status against a list: against its own list a comment at the same top depth or
     * an overlapping one is a CONFLICT (otherwise NOTSTORED); against the list of a linked
     * database a comment at the same top depth gives STORED when base and text are the same and
     * PARTSTORED otherwise, an overlapping one CONFLICT, and none NOTSTORED.
     */
    public Color updateStatus(List<Intcom> list) {
        if (list == null) return status;
        // The list counts as the comment's own if it contains this object or its first element
        // belongs to the same db reference.
        boolean own = list.contains(this) || (!list.isEmpty() && list.get(0).db == db);
        Intcom match = null;
        boolean overlap = false;
        for (Intcom c : list) {
            if (c == this) continue;
            // If several comments share the top depth, the last one found wins; a comment at the
            // same top is never also counted as an overlap.
            if (Math.abs(c.topDepth - topDepth) < SMALL) match = c;
            else if (overlaps(c)) overlap = true;
        }
        if (own) {
            status = (match != null || overlap) ? CONFLICT : NOTSTORED;
        } else if (match != null) {
            // The same means a base within SMALL and the same text, where two null texts count as
            // equal.
            boolean same = Math.abs(match.baseDepth - baseDepth) < SMALL
                    && (comments == null ? match.comments == null : comments.equals(match.comments));
            status = same ? STORED : PARTSTORED;
        } else {
            status = overlap ? CONFLICT : NOTSTORED;
        }
        return status;
    }

    /**
     * @return key of the depth range: top and base in centimetres, zero padded
     */
    @Override
    public String getSortEntry() {
        // The offset of 10^11 cm makes negative depths positive, so sorting the strings matches
        // sorting the depths: 12.34 m gives "100000001234", while -5 m gives "099999999500".
        return String.format("%012d-%012d", Math.round(topDepth * 100) + 100000000000L, Math.round(baseDepth * 100) + 100000000000L);
    }

    /**
     * Write the interval comment as an IntervalComment element, depths in the given units.
     */
    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        String ind2 = ind + "   ";
        out.write(ind + "<IntervalComment>\n");
        out.write(ind2 + "<DepthUnits>" + units + "</DepthUnits>\n");
        // The depths are converted into the units written in DepthUnits, and the XML constructor
        // converts them back to metres.
        out.write(ind2 + "<TopDepth>" + SB.convFromM(topDepth, units) + "</TopDepth>\n");
        out.write(ind2 + "<BaseDepth>" + SB.convFromM(baseDepth, units) + "</BaseDepth>\n");
        // A null text leaves out the Comments element, which the XML constructor reads back as
        // null.
        if (comments != null) out.write(ind2 + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
        audit.writeXML(out, indent + 3);
        out.write(ind + "</IntervalComment>\n");
    }

    /**
     * @return depth range (metres) and comment text
     */
    @Override
    public String toString() {
        return topDepth + " - " + baseDepth + " m: " + (comments != null ? comments : "");
    }

    /** @return top depth in metres */
    public double getTopDepth() {
        return topDepth;
    }

    /** @return base depth in metres */
    public double getBaseDepth() {
        return baseDepth;
    }

    /** @return the comment text, or null */
    public String getComments() {
        return comments;
    }

    public Color getStatus() {
        return status;
    }

    public Date getUpdated() {
        return audit.updated;
    }

// <editor-fold defaultstate="collapsed" desc="Intcom.Builder">
    /**
     * Builder for interval comments; depths in metres. build() gives a comment in memory;
     * build(wellID, interpID) also stores it when the database is connected.
     */
    public static class Builder {

        /**
         * build(wellID, interpID) checks whether this database is connected.
         */
        private final SBdb sbdb;
        private final double topDepth;
        /**
         * Starts equal to the top depth, so a builder without baseDepth gives a zero-thickness
         * comment.
         */
        private double baseDepth;
        private String comments;
        private Audit audit = new Audit();

        public Builder(SBdb sbdb, double topDepth) {
            // Rejected here because build(wellID, interpID) calls sbdb.isConnected.
            if (sbdb == null) throw new IllegalArgumentException("Illegal argument to Intcom.Builder: sbdb must not be null");
            this.sbdb = sbdb;
            this.topDepth = topDepth;
            this.baseDepth = topDepth;
        }

        public Builder baseDepth(double baseDepth) {
            this.baseDepth = baseDepth;
            return this;
        }

        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }

        public double getTopDepth() {
            return topDepth;
        }

        public double getBaseDepth() {
            return baseDepth;
        }

        public static Builder copyOf(Intcom intcom) {
            Builder b = new Builder(intcom.db, intcom.topDepth).baseDepth(intcom.baseDepth).comments(intcom.comments);
            // The builder gets a new Audit made from the original's, not the original's own
            // object.
            b.audit = new Audit(intcom.audit);
            return b;
        }

        /**
         * Build the interval comment in memory.
         * @throws IllegalStateException if the base is above the top
         */
        public Intcom build() {
            // The base may lie up to SMALL above the top: with a top of 100.000, a base of 99.996
            // is accepted and 99.994 is rejected.
            if (baseDepth < topDepth - SMALL) {
                throw new IllegalStateException("Attempt to build interval comment with base " + baseDepth + " above top " + topDepth);
            }
            Intcom intcom = new Intcom(this);
            intcom.status = NOTSTORED;
            return intcom;
        }

        /**
         * Build the interval comment and store it when the database is connected.
         */
        public Intcom build(int wellID, int interpID) throws SQLException {
            Intcom intcom = build();
            // Without a connection the comment comes back NOTSTORED, and nothing is stored.
            if (sbdb.isConnected()) intcom.store(wellID, interpID);
            return intcom;
        }
    }
// </editor-fold>
}
