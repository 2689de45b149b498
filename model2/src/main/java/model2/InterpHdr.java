/*
 * Loads, refreshes and orders the headers of interpretation versions, each an ID and a description
 * with its audit, read from the INTERP table or built in memory. loadAll fills a map keyed by
 * version ID. refresh later updates that same map in place, so the header objects others hold stay
 * valid. A workspace copy keeps a link to the header it came from, and setLink can re-pair or
 * unpair headers later. Version 0 is always present, whether or not it has a row.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import util.SBException;

/**
 * The header of an interpretation version (table INTERP): its ID and description. Version 0 is
 * the default (global) version. The interpreted data of a well are held per version in
 * WellInterp objects, which share the header of their version.
 */
public class InterpHdr implements Comparable<InterpHdr> {

    /** Description of version 0. */
    static final String DEFAULT_DESCRIPTION = "Default Version";

    /**
     * May be null; the constructors and setAnalyst check for null before asking whether it is
     * connected.
     */
    private final SBdb db;
    private final int interpID;
    private String description;
    /**
     * Keeps this empty Audit when no row is read or a null audit is passed in.
     */
    private Audit audit = new Audit();
    /**
     * Corresponding version in another database (e.g. the database version of a workspace
     * version).
     */
    InterpHdr link = null;

    /**
     * The header of a version: version 0 is the default version; another version takes its
     * description from the database when connected.
     */
    public InterpHdr(SBdb db, int interpID) throws SQLException {
        this.db = db;
        this.interpID = interpID;
        // This default is kept when no row is found or the row's descrip is null.
        description = interpID == 0 ? DEFAULT_DESCRIPTION : "Version " + interpID;
        // Only a non-zero version with a connected database is queried; version 0 never reads its
        // row here.
        if (interpID != 0 && db != null && db.isConnected()) {
            PreparedStatement ps = IGDInterval.prepare(db, "SELECT descrip," + Audit.sqlFieldString() + " FROM "
                    + db.DBTableName("INTERP") + " WHERE interp_id=?", interpID);
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    if (rs.getString("descrip") != null) description = rs.getString("descrip");
                    // The audit is replaced only when a row exists.
                    audit = new Audit(rs);
                }
            } finally {
                // Closed in finally, so the statement is released even when executeQuery throws.
                ps.close();
            }
        }
    }

    public InterpHdr(SBdb db, int interpID, String description) {
        this.db = db;
        this.interpID = interpID;
        // A null description gets the same defaults as the querying constructor, e.g. ID 7 gives
        // "Version 7".
        this.description = description != null ? description : (interpID == 0 ? DEFAULT_DESCRIPTION : "Version " + interpID);
    }

    public InterpHdr(SBdb db, int interpID, String description, Audit audit) {
        this(db, interpID, description);
        if (audit != null) this.audit = audit;
    }

    /**
     * A copy of a version header for a workspace, linked to the original; the users of the audit
     * are copied into the workspace.
     */
    public InterpHdr(SBdb ws, InterpHdr hdr) throws SQLException, SBException {
        this(ws, hdr.interpID, hdr.description, new Audit(hdr.audit));
        // The workspace users are filled in only when the source header has a database and it is
        // not the workspace itself.
        if (hdr.db != null && hdr.db != ws) audit.fillWorkspace(hdr.db, ws);
        link = hdr;
    }

    /**
     * Load every version header of the database into the map, keyed by version ID. The default
     * version 0 is always present, with or without a row (a workspace has no rows).
     */
    static void loadAll(SBdb db, HashMap<Integer, InterpHdr> interpHdrs) throws SQLException {
        // Put first, so that a stored row for version 0 later overwrites it with the database
        // description and audit.
        interpHdrs.put(0, new InterpHdr(db, 0, null));
        // An unconnected database yields a map holding only version 0.
        if (!db.isConnected()) return;
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery("SELECT interp_id,descrip," + Audit.sqlFieldString() + " FROM "
                    + db.DBTableName("INTERP")));
            while (rs.next()) {
                int id = rs.getInt("interp_id");
                interpHdrs.put(id, new InterpHdr(db, id, rs.getString("descrip"), new Audit(rs)));
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Bring the headers up to date with the database: changed ones are reloaded in place (they
     * are shared by the well interpretations), new ones added and deleted ones removed. The
     * default version 0 is kept when it has no row.
     */
    static void refresh(Statement stmt, SBdb db, HashMap<Integer, InterpHdr> interpHdrs) throws SQLException {
        // The statement belongs to the caller and is not closed here.
        ResultSet rs = stmt.executeQuery(db.modQuery("SELECT interp_id,descrip," + Audit.sqlFieldString() + " FROM "
                + db.DBTableName("INTERP")));
        HashSet<Integer> keys = new HashSet<>();
        while (rs.next()) {
            int id = rs.getInt("interp_id");
            keys.add(id);
            // The row's update time decides whether a held header is reloaded.
            Date time = rs.getTimestamp("updated");
            InterpHdr hdr = interpHdrs.get(id);
            // An ID not yet in the map gets a new header; a held one keeps its object identity.
            if (hdr == null) {
                interpHdrs.put(id, new InterpHdr(db, id, rs.getString("descrip"), new Audit(rs)));
            } else if (time != null && (hdr.audit.updated == null || time.after(hdr.audit.updated))) {
                // A null descrip keeps the held description.
                if (rs.getString("descrip") != null) hdr.description = rs.getString("descrip");
                hdr.audit = new Audit(rs);
            }
        }
        // Removal goes through the iterator, so the map can change while it is being walked.
        for (Iterator<Map.Entry<Integer, InterpHdr>> it = interpHdrs.entrySet().iterator(); it.hasNext();) {
            int id = it.next().getKey();
            // Version 0 is never removed, even without a row.
            if (id != 0 && !keys.contains(id)) it.remove();
        }
    }

    /**
     * Set the users of the audit to the analyst. Only for headers not attached to a connected
     * database.
     */
    void setAnalyst(Userdef analyst) throws SBException {
        // Throws SBException for a header on a connected database; a null db passes.
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for version: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    public int getInterpID() {
        return interpID;
    }

    public String getDescription() {
        return description;
    }

    public InterpHdr getLink() {
        return link;
    }

    /**
     * Matches a workspace version to a version of the database; null to unmatch.
     */
    public void setLink(InterpHdr link) {
        this.link = link;
    }

    /**
     * Orders by description (ignoring case), then by ID.
     */
    @Override
    public int compareTo(InterpHdr o) {
        // Ties on description fall back to the ID. E.g. "alpha" with ID 3 against "Alpha" with ID
        // 1 gives c = 0, so 3 sorts after 1.
        int c = description.compareToIgnoreCase(o.description);
        return c != 0 ? c : Integer.compare(interpID, o.interpID);
    }

    @Override
    public String toString() {
        return description;
    }
}
