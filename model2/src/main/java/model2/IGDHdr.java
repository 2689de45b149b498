/*
 * Represents one row of IGD_HDR: the source, authorisation and comments for one scheme within a
 * well interpretation, plus its audit fields. load fills a list from a prepared query. refresh
 * reconciles an existing list with a fresh query run on the caller's Statement, matching headers
 * by scheme ID. store and delete each write a single row. Headers are never edited in place;
 * refresh replaces them with newly read objects when the database holds a later update.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Notes on the use of a scheme within an interpretation of a well (table IGD_HDR): the source
 * of the interpretation, who authorised it, and comments. One header per well, interpretation
 * and scheme.
 */
public class IGDHdr {

    private final SBdb db;
    private final int schID;
    private final String source;
    private final String authorised;
    private final String comments;
    private Audit audit;

    /**
     * @param audit audit of the header (a new Audit for a new header)
     */
    public IGDHdr(SBdb db, int schID, String source, String authorised, String comments, Audit audit) {
        this.db = db;
        this.schID = schID;
        this.source = source;
        this.authorised = authorised;
        this.comments = comments;
        // A null audit becomes a fresh Audit, so getCreated, getCreator and refresh can read audit
        // fields without a null check.
        this.audit = audit != null ? audit : new Audit();
    }

    /**
     * Builds a header from the current row of a query that selected the columns of sqlFields. The
     * Audit reads its own columns from the same row.
     */
    private static IGDHdr fromRow(SBdb db, ResultSet rs) throws SQLException {
        return new IGDHdr(db, rs.getInt("sch_id"), rs.getString("source"), rs.getString("authorised"),
                rs.getString("comments"), new Audit(rs));
    }

    private static String sqlFields() {
        return "sch_id,source,authorised,comments," + Audit.sqlFieldString();
    }

    /**
     * Load the headers of a well interpretation into the list, replacing its contents (nothing is
     * loaded without a connected database).
     */
    static void load(SBdb db, int wellID, int interpID, List<IGDHdr> headers) throws SQLException {
        headers.clear();
        // The list is cleared before the connection check, so without a connected database it ends
        // up empty.
        if (!db.isConnected()) return;
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("IGD_HDR")
                + " WHERE well_id=? AND interp_id=?", wellID, interpID);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                headers.add(fromRow(db, rs));
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Bring the headers of a well interpretation up to date with the database: headers written
     * since they were loaded are replaced, new ones added and deleted ones removed.
     */
    static void refresh(Statement stmt, SBdb db, int wellID, int interpID, List<IGDHdr> headers) throws SQLException {
        // Maps each scheme ID found in the database to its freshly read header. If the same scheme
        // ID appears twice, the last row read wins.
        HashMap<Integer, IGDHdr> rows = new HashMap<>();
        ResultSet rs = stmt.executeQuery(db.modQuery("SELECT " + sqlFields() + " FROM " + db.DBTableName("IGD_HDR")
                + " WHERE well_id=" + wellID + " AND interp_id=" + interpID));
        while (rs.next()) {
            IGDHdr hdr = fromRow(db, rs);
            rows.put(hdr.schID, hdr);
        }
        // First drops every held header whose scheme no longer has a row.
        for (Iterator<IGDHdr> it = headers.iterator(); it.hasNext();) {
            IGDHdr hdr = it.next();
            if (!rows.containsKey(hdr.schID)) it.remove();
        }
        // Then adds headers for schemes not yet held. A held header is replaced only when the row
        // has an update time and the held header has none or an earlier one. For example, a header
        // held with update time t is replaced by a row updated after t, but kept when the row has
        // no update time.
        for (IGDHdr row : rows.values()) {
            IGDHdr have = null;
            for (IGDHdr hdr : headers) {
                if (hdr.schID == row.schID) have = hdr;
            }
            if (have == null) {
                headers.add(row);
            } else if (row.audit.updated != null && (have.audit.updated == null || row.audit.updated.after(have.audit.updated))) {
                headers.set(headers.indexOf(have), row);
            }
        }
    }

    /**
     * Insert this header in the database.
     */
    void store(int wellID, int interpID) throws SQLException {
        // A workspace header cannot be inserted, so storing without a connection throws. delete,
        // by contrast, just returns.
        if (!db.isConnected()) throw new IllegalStateException("Attempt to store workspace interpretation header");
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("IGD_HDR") + " (well_id,interp_id,sch_id,source,authorised,comments,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            IGDInterval.execute(db, sql, wellID, interpID, schID, source, authorised, comments);
        } finally {
            stmt.close();
        }
    }

    /**
     * Delete this header from the database.
     */
    void delete(int wellID, int interpID) throws SQLException {
        if (!db.isConnected()) return;
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD_HDR") + " WHERE well_id=? AND interp_id=? AND sch_id=?",
                wellID, interpID, schID);
    }

    public int getSchID() {
        return schID;
    }

    /** @return the source of the interpretation, or null */
    public String getSource() {
        return source;
    }

    /** @return who authorised the interpretation, or null */
    public String getAuthorised() {
        return authorised;
    }

    /** @return the comments, or null */
    public String getComments() {
        return comments;
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }
}
