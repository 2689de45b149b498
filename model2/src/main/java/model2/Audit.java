/*
 * Keeps when and by whom an object was created, last modified and last written to the database, as
 * dates and user IDs where 0 or null means unknown. An Audit is filled from the audit columns of a
 * result row, from an XML element, or from an audit of another database whose users are translated
 * into this one. The writing side produces the column list plus either INSERT values or UPDATE
 * assignments. Both of those methods first set this object's fields to the values they emit, so
 * callers that may need to discard the change build the SQL from a copy. writeXML emits only the
 * creation and modification details and returns the user IDs it named.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * The audit record kept with every stored object: when and by whom it was created, last
 * modified and last written to the database. The columns are created, creator, modified,
 * modifier, updated and updater; the user columns hold USERDEF user IDs.
 */
public class Audit {

    /** Date of creation, null when not yet known */
    Date created;
    /** User ID of the creator, 0 when not yet known */
    int creator;
    /** Date of the last modification, null when not yet known */
    Date modified;
    /** User ID of the last modifier, 0 when not yet known */
    int modifier;
    /** Time of the last write to the database; refresh compares it with the table's value */
    Date updated;
    /** User ID of the last writer */
    int updater;

    /**
     * Fixes the order of the audit columns for both sqlFieldString variants; sqlInsert emits its
     * values in this same order, so a change here must be matched there.
     */
    private static final String[] FIELDS = {"created", "creator", "modified", "modifier", "updated", "updater"};

    /**
     * An empty audit; storing fills it with the current time and user.
     */
    public Audit() {
    }

    /**
     * A copy of another audit, so that changes can be discarded when a statement fails.
     */
    public Audit(Audit audit) {
        // The Date references are shared with the source audit, not cloned; the setters in this
        // class replace dates rather than change them.
        created = audit.created;
        creator = audit.creator;
        modified = audit.modified;
        modifier = audit.modifier;
        updated = audit.updated;
        updater = audit.updater;
    }

    /**
     * An audit with the given creation and modification details.
     */
    public Audit(int creator, Date created, int modifier, Date modified) {
        this.creator = creator;
        this.created = created;
        this.modifier = modifier;
        this.modified = modified;
    }

    /**
     * @param withModified also tell the last modification
     * @return e.g. "Created 05-Mar-2011 by AB, modified 07-Mar-2011 by CD" for an audit label;
     * unknown dates and users are left out
     */
    public String toString(SBdb db, boolean withModified) throws SQLException {
        // The result starts with "Created" even when nothing is known; with withModified false
        // only the creation part is given.
        String text = "Created" + describe(db, created, creator);
        if (withModified) {
            text += ", modified" + describe(db, modified, modifier);
        }
        return text;
    }

    /**
     * Each part starts with a space so that it can follow "Created" or ", modified" directly. The
     * user is looked up only for a positive ID, and the " by" part is dropped when db has no such
     * user.
     */
    private static String describe(SBdb db, Date date, int userID) throws SQLException {
        String text = date != null ? " " + SB.df.format(date) : "";
        Userdef user = userID > 0 ? db.getUser(userID) : null;
        return user != null ? text + " by " + user.getAbr() : text;
    }

    /**
     * Reads the audit columns of the current row. Columns the query did not select are left
     * unset.
     */
    public Audit(ResultSet rs) throws SQLException {
        this(rs, "");
    }

    /**
     * Reads the audit columns selected with {@link #sqlFieldString(String)} and the same prefix.
     */
    public Audit(ResultSet rs, String prefix) throws SQLException {
        // Labels are gathered lower-cased so that a column is found however the driver reports its
        // case. Checking for the label first means an unselected audit column is skipped instead
        // of raising an SQLException.
        Set<String> columns = new HashSet<>();
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(meta.getColumnLabel(i).toLowerCase());
        }
        // For prefix "g", the label "GCREATED" is stored as "gcreated" and matches "g" +
        // "created".
        prefix = prefix.toLowerCase();
        if (columns.contains(prefix + "created")) {
            // getTimestamp gives null and getInt gives 0 for SQL NULL, which matches this class's
            // convention for unknown values.
            created = rs.getTimestamp(prefix + "created");
        }
        if (columns.contains(prefix + "creator")) {
            creator = rs.getInt(prefix + "creator");
        }
        if (columns.contains(prefix + "modified")) {
            modified = rs.getTimestamp(prefix + "modified");
        }
        if (columns.contains(prefix + "modifier")) {
            modifier = rs.getInt(prefix + "modifier");
        }
        if (columns.contains(prefix + "updated")) {
            updated = rs.getTimestamp(prefix + "updated");
        }
        if (columns.contains(prefix + "updater")) {
            updater = rs.getInt(prefix + "updater");
        }
    }

    /**
     * Reads an Audit element written by {@link #writeXML}. User IDs refer to the users of the
     * document's user list, which must already be in db; an ID db does not know is left unset.
     * @throws SBException a user that is not an ID
     */
    public Audit(SBdb db, Element xml) throws ParseException, SQLException, SBException {
        String strg;
        // A missing child gives null and a blank child gives an empty string; both leave the field
        // unset. Dates are parsed with SB.DBdf, the same format writeXML writes, so an audit
        // survives a round trip.
        if ((strg = xml.getChildTextNormalize("Created")) != null && !strg.isEmpty()) {
            created = SB.DBdf.parse(strg);
        }
        if ((strg = xml.getChildTextNormalize("Creator")) != null && !strg.isEmpty()) {
            creator = parseUser(db, strg);
        }
        if ((strg = xml.getChildTextNormalize("Modified")) != null && !strg.isEmpty()) {
            modified = SB.DBdf.parse(strg);
        }
        if ((strg = xml.getChildTextNormalize("Modifier")) != null && !strg.isEmpty()) {
            modifier = parseUser(db, strg);
        }
    }

    /**
     * Text that is not a number is an error. A numeric ID that db does not know only logs a
     * message and becomes 0, so a later store puts the current user in its place.
     */
    private static int parseUser(SBdb db, String strg) throws SQLException, SBException {
        int userID;
        try {
            userID = Integer.parseInt(strg);
        } catch (NumberFormatException nfe) {
            throw new SBException("Invalid user ID in audit: " + strg);
        }
        if (db.getUser(userID) == null) {
            System.out.println("Audit user ID not in the user list (left unset): " + userID);
            return 0;
        }
        return userID;
    }

    /**
     * Copies an audit of another database (usually a workspace) into this database: the dates are
     * kept and each user is translated to its linked user in db, or to the user of db with the
     * same abbreviation. A user found in neither way is left unset, so storing fills in the
     * current user. The write time is left for the store to set.
     */
    public Audit(SBdb db, SBdb ws, Audit wsAudit) throws SQLException {
        // updated and updater keep their defaults (null and 0); sqlInsert or sqlUpdate sets them
        // when the copy is written.
        created = wsAudit.created;
        modified = wsAudit.modified;
        creator = translateUser(db, ws, wsAudit.creator);
        modifier = translateUser(db, ws, wsAudit.modifier);
    }

    /**
     * The order of preference is: a non-positive ID or a user unknown to ws gives 0; otherwise the
     * user's link into db is used; only when there is no link is db searched by abbreviation.
     */
    private static int translateUser(SBdb db, SBdb ws, int wsUserID) throws SQLException {
        if (wsUserID <= 0) {
            return 0;
        }
        Userdef wsUser = ws.getUser(wsUserID);
        if (wsUser == null) {
            return 0;
        }
        if (wsUser.getLink() != null) {
            return wsUser.getLink().getUsrID();
        }
        return db.getUserID(wsUser.getAbr());
    }

    /**
     * Copies the users this audit refers to from db into the workspace ws, so the workspace can
     * show and export them.
     */
    public void fillWorkspace(SBdb db, SBdb ws) throws SQLException, SBException {
        // The updater is included, although writeXML never names it. Users already in ws are
        // skipped, so repeated calls do not fill them again.
        int[] userIDs = {creator, modifier, updater};
        for (int userID : userIDs) {
            if (userID > 0 && ws.getUser(userID) == null) {
                ws.fillUser(db, userID);
            }
        }
    }

    /**
     * Sets every user of this audit to the given analyst, as for export under a single user.
     */
    void setAnalyst(int userID) {
        // Only the user IDs change; all dates are kept.
        creator = userID;
        modifier = userID;
        updater = userID;
    }

    /**
     * The audit column names, in the order {@link #sqlInsert} gives their values:
     * created,creator,modified,modifier,updated,updater.
     */
    public static String sqlFieldString() {
        // Gives "created,creator,modified,modifier,updated,updater".
        return String.join(",", FIELDS);
    }

    /**
     * The audit columns of a table with the given alias, each renamed with the alias as prefix so
     * that two tables can be read in one row, e.g. "g.created AS gcreated,...". Read them with
     * {@link #Audit(ResultSet, String)}.
     */
    public static String sqlFieldString(String prefix) {
        // For prefix "g" this builds "g.created AS gcreated,g.creator AS gcreator,…" through
        // "g.updater AS gupdater". A comma goes before every entry except the first.
        String sql = "";
        for (String field : FIELDS) {
            if (!sql.isEmpty()) {
                sql += ",";
            }
            sql += prefix + "." + field + " AS " + prefix + field;
        }
        return sql;
    }

    /**
     * The values for the columns of {@link #sqlFieldString()} in an INSERT. Creation and
     * modification details that are not set yet take the current time and user; the write time
     * and writer are always the current ones. This audit is updated to the values given.
     * @param db the database written to
     * @param stmt the statement that will run the INSERT
     */
    public String sqlInsert(SBdb db, Statement stmt) throws SQLException {
        // One timestamp serves every date set here, so a fresh insert has equal created, modified
        // and updated values. Timestamp is a Date subclass.
        Date now = new Timestamp(System.currentTimeMillis());
        int userID = db.getUserID();
        if (created == null) {
            created = now;
        }
        // A creator of 0 or less counts as unset, as after reading a NULL column or a user that
        // could not be translated.
        if (creator <= 0) {
            creator = userID;
        }
        if (modified == null) {
            modified = now;
        }
        if (modifier <= 0) {
            modifier = userID;
        }
        // The write time and writer are overwritten even when already set, so the stored values
        // always describe this write.
        updated = now;
        updater = userID;
        // Values follow the FIELDS order: created, creator, modified, modifier, updated, updater.
        return sqlDate(db, created) + "," + sqlUser(creator) + ","
                + sqlDate(db, modified) + "," + sqlUser(modifier) + ","
                + sqlDate(db, updated) + "," + sqlUser(updater);
    }

    /**
     * The assignments of the audit columns in an UPDATE ("modified=...,modifier=...,updated=...,
     * updater=..."). The modification becomes the current time and user unless preserve is set
     * and a modification is already recorded (as when data keep the details of their source). The
     * write time and writer are always the current ones. This audit is updated to the values
     * given.
     * @param db the database written to
     * @param stmt the statement that will run the UPDATE
     * @param preserve keep the recorded modification details
     */
    public String sqlUpdate(SBdb db, Statement stmt, boolean preserve) throws SQLException {
        Date now = new Timestamp(System.currentTimeMillis());
        int userID = db.getUserID();
        // preserve keeps only details that exist. With preserve true and modified null, modified
        // still becomes now.
        if (!preserve || modified == null) {
            modified = now;
        }
        if (!preserve || modifier <= 0) {
            modifier = userID;
        }
        updated = now;
        updater = userID;
        // Creation columns are never part of an UPDATE, so they keep what the INSERT wrote.
        return "modified=" + sqlDate(db, modified) + ",modifier=" + sqlUser(modifier)
                + ",updated=" + sqlDate(db, updated) + ",updater=" + sqlUser(updater);
    }

    private static String sqlUser(int userID) {
        // IDs of 0 or less become SQL NULL, which reading back with getInt turns into 0 again.
        return userID > 0 ? String.valueOf(userID) : "NULL";
    }

    /**
     * A date literal for the database: Oracle and Access take their own forms, the others a
     * quoted 'yyyy-MM-dd HH:mm:ss.SSS' text, which SQLite keeps as text and reads back with
     * getTimestamp.
     */
    private static String sqlDate(SBdb db, Date date) {
        // A missing date is written as NULL, never as the current time.
        if (date == null) {
            return "NULL";
        }
        SBdb.DBType type = db.getDBType();
        if (type == SBdb.DBType.ORACLE || type == SBdb.DBType.ACCESS) {
            return db.getDBDateSQLString(date.getTime());
        }
        // A new SimpleDateFormat is made on each call because instances of that class must not be
        // shared between threads. The text has millisecond precision.
        return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'";
    }

    /**
     * Writes an Audit element with the creation and modification details.
     * @return the IDs of the users named, for the document's user list
     */
    public LinkedList<Integer> writeXML(BufferedWriter out, int indent) throws IOException {
        LinkedList<Integer> userIDs = new LinkedList<>();
        // Builds a string of indent spaces; for indent 3 the element starts after three spaces and
        // its children after six.
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write(ind + "<Audit>\n");
        if (created != null) {
            out.write(ind + "   <Created>" + SB.DBdf.format(created) + "</Created>\n");
        }
        // Only positive IDs are written. The write time and writer are never written, so an audit
        // parsed from XML leaves them unset.
        if (creator > 0) {
            out.write(ind + "   <Creator>" + creator + "</Creator>\n");
            userIDs.add(creator);
        }
        if (modified != null) {
            out.write(ind + "   <Modified>" + SB.DBdf.format(modified) + "</Modified>\n");
        }
        if (modifier > 0) {
            out.write(ind + "   <Modifier>" + modifier + "</Modifier>\n");
            // When the creator is also the modifier, the ID is listed once.
            if (!userIDs.contains(modifier)) {
                userIDs.add(modifier);
            }
        }
        out.write(ind + "</Audit>\n");
        return userIDs;
    }
}
