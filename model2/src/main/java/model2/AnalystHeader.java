/*
 * Keeps one analyst header in memory and in step with its ANALY_HDR row. Headers come from the
 * database (loadAll, load, refresh), from XML, from a copy into a workspace, or as new ones, which
 * a connected database stores at once. Every change goes through write, which rewrites all FIELDS
 * columns in one UPDATE through bindFields. The column order of FIELDS, bindFields and the
 * placeholders must therefore stay the same. The status colour is set by read, store and
 * copyToWorkspace, and by updateStatus, which compares a workspace header with the database's.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * The header of an analyst's suite of analyses in a well: discipline, analyst and suite number,
 * with the depth range and dates covered, comments, the palaeoenvironment and abundance schemes
 * used and a display colour (table ANALY_HDR: well_id, analy_id, disc_id, analyst, analy_no,
 * top_depth, base_depth, date_from, date_to, comments, envsch_id, abnsch_id, red, green, blue
 * and the audit columns). Depths are in metres; a scheme ID of 0 or less means none.
 */
public class AnalystHeader {

    /**
     * The column list shared by the SELECT, INSERT and UPDATE. bindFields sets these 13 columns in
     * this order, so adding a column means changing both.
     */
    private static final String FIELDS = "disc_id,analyst,analy_no,top_depth,base_depth,date_from,date_to,"
            + "comments,envsch_id,abnsch_id,red,green,blue";

    /**
     * Fixed for the header's life; whether it is connected decides whether writes reach the
     * database.
     */
    private final SBdb db;
    private int wellID;
    /**
     * A header made without a connection takes a count-based ID. A stored header has the ID of its
     * row.
     */
    private int analyID;
    /** User ID of the analyst */
    private int analyst;
    private Discipline discipline;
    private int analyNo;
    /**
     * Boxed so that a missing depth stays null and is written as SQL NULL.
     */
    private Double topDepth;
    private Double baseDepth;
    private Date dateFrom;
    private Date dateTo;
    private String comments;
    /**
     * 0 or less means no scheme, and setScheme writes such values as NULL.
     */
    private int envSchID;
    private int abnSchID;
    private Color colour = Color.BLACK;
    private Audit audit = new Audit();
    /** Compared with the headers of another database by {@link #updateStatus} */
    private Color status = SbugsStatus.NOTSTORED;

    /**
     * Reads the header of the well with the given analysis ID from the database.
     * @throws SBException no such header
     */
    AnalystHeader(SBdb db, int wellID, int analyID) throws SQLException, SBException {
        this.db = db;
        this.wellID = wellID;
        this.analyID = analyID;
        // The unconnected case is refused before any query, so this constructor only serves
        // connected databases.
        if (!db.isConnected() || !load()) {
            throw new SBException("Analyst header not found for well ID: " + wellID + ", analysis ID: " + analyID);
        }
    }

    /**
     * A new header for the analyst's suite; in a connected database it is stored at once under
     * the next free analysis ID, otherwise it takes the ID following the nHeaders headers the
     * well already has.
     */
    AnalystHeader(SBdb db, int wellID, String analyst, Discipline discipline, int analyNo, int nHeaders)
            throws SQLException, SBException {
        // Delegates with no dates, depths, comments or schemes; in a connected database that call
        // has already stored the row.
        this(db, wellID, analyst, discipline, analyNo, null, null, null, null, null, 0, 0, Color.BLACK);
        if (!db.isConnected()) {
            // Only the unconnected case sets the ID here; for example, a well with 2 headers gets
            // analysis ID 3.
            analyID = nHeaders + 1;
        }
    }

    /**
     * A new header with all its details; in a connected database it is stored at once under the
     * next free analysis ID.
     */
    AnalystHeader(SBdb db, int wellID, String analyst, Discipline discipline, int analyNo,
            Date dateFrom, Date dateTo, Double topDepth, Double baseDepth, String comments,
            int envSchID, int abnSchID, Color colour) throws SQLException, SBException {
        this.db = db;
        this.wellID = wellID;
        // Checked before any lookup, because bindFields calls discipline.getChar.
        if (discipline == null) {
            throw new SBException("No discipline for analyst header of analyst: " + analyst);
        }
        if (db.isConnected()) {
            // A connected database accepts only a known user, whereas an unconnected one adds the
            // user when missing.
            this.analyst = db.getUserID(analyst);
            if (this.analyst <= 0) {
                throw new SBException("Unknown analyst: " + analyst);
            }
        } else {
            this.analyst = db.getAddUserID(analyst);
        }
        this.discipline = discipline;
        this.analyNo = analyNo;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
        this.comments = comments;
        this.envSchID = envSchID;
        this.abnSchID = abnSchID;
        this.colour = colour != null ? colour : Color.BLACK;
        if (db.isConnected()) {
            // The next control value of analy_id becomes the ID; store sets it once the insert has
            // run.
            store(db.nextControl("ANALY_HDR", "analy_id"));
        }
    }

    /**
     * A header read from an AnalystHeader element written by {@link #writeXML}.
     */
    AnalystHeader(SBdb db, Element xml) throws ParseException, SQLException, SBException {
        this.db = db;
        String strg = xml.getAttributeValue("DisciplineID");
        // Only the first character of DisciplineID is used.
        discipline = (strg != null && !strg.isEmpty()) ? Discipline.getDisc(strg.charAt(0)) : null;
        if (discipline == null) {
            throw new SBException("Analyst header without a valid DisciplineID in XML");
        }
        if ((strg = xml.getChildTextNormalize("AnalysisID")) == null) {
            throw new SBException("Analyst header without AnalysisID in XML");
        }
        analyID = Integer.parseInt(strg);
        // The analyst ID must already be known to the target database's user list, or the read
        // fails.
        if ((strg = xml.getChildTextNormalize("AnalystID")) == null || db.getUser(Integer.parseInt(strg)) == null) {
            throw new SBException("Analyst header " + analyID + " without a known AnalystID in XML");
        }
        analyst = Integer.parseInt(strg);
        if ((strg = xml.getChildTextNormalize("AnalysisNumber")) != null) {
            analyNo = Integer.parseInt(strg);
        }
        strg = xml.getChildTextNormalize("Units");
        // Depths in the XML are in the given units, metres when no units are given, and are
        // converted to metres here.
        char units = (strg == null || strg.isEmpty()) ? 'M' : strg.charAt(0);
        if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
            topDepth = SB.convToM(Double.parseDouble(strg), units);
        }
        if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
            baseDepth = SB.convToM(Double.parseDouble(strg), units);
        }
        if ((strg = xml.getChildTextNormalize("DateFrom")) != null) {
            dateFrom = SB.DBdf.parse(strg);
        }
        if ((strg = xml.getChildTextNormalize("DateTo")) != null) {
            dateTo = SB.DBdf.parse(strg);
        }
        // Comments are read without normalizing, to keep their layout.
        comments = xml.getChildText("Comments");
        if ((strg = xml.getChildTextNormalize("EnvironmentSchemeID")) != null) {
            envSchID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("AbundanceSchemeID")) != null) {
            abnSchID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("Colour")) != null) {
            // The colour is the packed RGB integer written by writeXML.
            colour = new Color(Integer.parseInt(strg));
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(db, el);
        }
    }

    /**
     * A copy of a header for another database (a workspace); the analyst and the schemes it uses
     * are copied into the workspace too.
     */
    static AnalystHeader copyToWorkspace(SBdb ws, AnalystHeader hdr) throws SQLException, SBException {
        // The copy keeps the source's well and analysis IDs.
        AnalystHeader copy = new AnalystHeader(ws, hdr);
        // The analyst user is copied only when the workspace lacks that user ID.
        if (ws.getUser(hdr.analyst) == null) {
            ws.fillUser(hdr.db, hdr.analyst);
        }
        copy.audit.fillWorkspace(hdr.db, ws);
        // Only positive scheme IDs name schemes, so a value of 0 or less copies nothing.
        if (hdr.abnSchID > 0) {
            ws.fillAbundanceScheme(hdr.db, hdr.abnSchID);
        }
        if (hdr.envSchID > 0) {
            ws.fillEnvScheme(hdr.db, hdr.envSchID);
        }
        // Marked stored because it mirrors a header stored in the source database.
        copy.status = SbugsStatus.STORED;
        return copy;
    }

    /**
     * The Date and Color objects are shared with the source; only the audit is built anew.
     */
    private AnalystHeader(SBdb db, AnalystHeader hdr) {
        this.db = db;
        wellID = hdr.wellID;
        analyID = hdr.analyID;
        analyst = hdr.analyst;
        discipline = hdr.discipline;
        analyNo = hdr.analyNo;
        topDepth = hdr.topDepth;
        baseDepth = hdr.baseDepth;
        dateFrom = hdr.dateFrom;
        dateTo = hdr.dateTo;
        comments = hdr.comments;
        envSchID = hdr.envSchID;
        abnSchID = hdr.abnSchID;
        colour = hdr.colour;
        audit = new Audit(hdr.audit);
    }

    /**
     * Reads the headers of a well into the list.
     */
    static void loadAll(SBdb db, int wellID, List<AnalystHeader> headers) throws SQLException {
        String sql = "SELECT analy_id," + FIELDS + "," + Audit.sqlFieldString()
                + " FROM " + db.DBTableName("ANALY_HDR") + " WHERE well_id=? ORDER BY analy_id";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, wellID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Each header reads its own fields from the current row of the open result set.
                AnalystHeader hdr = new AnalystHeader(db, wellID, rs);
                headers.add(hdr);
            }
        } finally {
            stmt.close();
        }
    }

    private AnalystHeader(SBdb db, int wellID, ResultSet rs) throws SQLException {
        this.db = db;
        this.wellID = wellID;
        this.analyID = rs.getInt("analy_id");
        read(rs);
    }

    /**
     * Reads the fields of this header from the database; false when it has no row.
     */
    private boolean load() throws SQLException {
        String sql = "SELECT " + FIELDS + "," + Audit.sqlFieldString()
                + " FROM " + db.DBTableName("ANALY_HDR") + " WHERE well_id=? AND analy_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, wellID);
            stmt.setInt(2, analyID);
            ResultSet rs = stmt.executeQuery();
            // When there is no row, the fields are left untouched and false is returned.
            if (!rs.next()) {
                return false;
            }
            read(rs);
            return true;
        } finally {
            stmt.close();
        }
    }

    private void read(ResultSet rs) throws SQLException {
        // Columns are read by name, so the SELECT must list FIELDS and the audit fields.
        discipline = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
        analyst = rs.getInt("analyst");
        analyNo = rs.getInt("analy_no");
        double d = rs.getDouble("top_depth");
        // wasNull tells a NULL depth apart from 0, since getDouble returns 0 for NULL.
        topDepth = rs.wasNull() ? null : d;
        d = rs.getDouble("base_depth");
        baseDepth = rs.wasNull() ? null : d;
        dateFrom = rs.getTimestamp("date_from");
        dateTo = rs.getTimestamp("date_to");
        comments = rs.getString("comments");
        // A NULL scheme column reads as 0 through getInt, which is the value for no scheme.
        envSchID = rs.getInt("envsch_id");
        abnSchID = rs.getInt("abnsch_id");
        int red = rs.getInt("red");
        // A NULL red means no colour was stored. Components outside 0 to 255 make Color throw,
        // which also falls back to black.
        if (rs.wasNull()) {
            colour = Color.BLACK;
        } else {
            try {
                colour = new Color(red, rs.getInt("green"), rs.getInt("blue"));
            } catch (IllegalArgumentException ex) {
                colour = Color.BLACK;
            }
        }
        audit = new Audit(rs);
        // Anything read from a row counts as stored.
        status = SbugsStatus.STORED;
    }

    /**
     * Brings the headers of a connected well up to date with the database: changed headers are
     * read again, new ones added and deleted ones removed. Nothing happens before the headers are
     * loaded.
     */
    static void refresh(Statement stmt, SBdb db, int wellID, List<AnalystHeader> headers) throws SQLException, SBException {
        // A null list means the headers were never loaded, so there is nothing to bring up to
        // date.
        if (headers == null) {
            return;
        }
        // Only the ID and update time are read; the int well ID is placed directly in the SQL
        // text.
        String sql = "SELECT analy_id,updated FROM " + db.DBTableName("ANALY_HDR") + " WHERE well_id=" + wellID;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        Set<Integer> keys = new HashSet<>();
        List<Integer> toLoad = new LinkedList<>();
        while (rs.next()) {
            int key = rs.getInt("analy_id");
            keys.add(key);
            Date time = rs.getTimestamp("updated");
            AnalystHeader found = null;
            for (AnalystHeader hdr : headers) {
                if (hdr.analyID == key) {
                    found = hdr;
                    break;
                }
            }
            // A header is reloaded when it is not held here, or when the row has a time and the
            // held audit has none or an older one. For example, a row at 10:05 against a held
            // 10:00 reloads it, while a row without a time never does.
            if (found == null || (time != null && (found.audit.updated == null || time.after(found.audit.updated)))) {
                toLoad.add(key);
            }
        }
        rs.close();
        // Loading waits until the result set is closed, because the constructor and load run their
        // own statements.
        for (int key : toLoad) {
            AnalystHeader found = null;
            for (AnalystHeader hdr : headers) {
                if (hdr.analyID == key) {
                    found = hdr;
                    break;
                }
            }
            if (found == null) {
                // The ID constructor throws if the row has disappeared since the scan.
                headers.add(new AnalystHeader(db, wellID, key));
            } else {
                found.load();
            }
        }
        // Headers whose ID is absent from the table are removed from the list.
        for (Iterator<AnalystHeader> it = headers.iterator(); it.hasNext();) {
            if (!keys.contains(it.next().analyID)) {
                it.remove();
            }
        }
    }

    /**
     * Inserts this header under the given analysis ID.
     */
    private void store(int newID) throws SQLException {
        // The audit for the insert is prepared on a copy, which is kept only if the insert
        // succeeds.
        Audit temp = new Audit(audit);
        String sql = "INSERT INTO " + db.DBTableName("ANALY_HDR") + " (" + FIELDS + ",well_id,analy_id,"
                + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + temp.sqlInsert(db, null) + ")";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            int index = bindFields(stmt, analyst, discipline, analyNo, topDepth, baseDepth, dateFrom, dateTo,
                    comments, envSchID, abnSchID, colour);
            stmt.setInt(index++, wellID);
            stmt.setInt(index, newID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        // The ID, audit and status change only after the insert has run.
        analyID = newID;
        audit = temp;
        status = SbugsStatus.STORED;
    }

    /**
     * Binds the values of the FIELDS columns, in order, from parameter 1; returns the next index.
     */
    private static int bindFields(PreparedStatement stmt, int analyst, Discipline discipline, int analyNo,
            Double topDepth, Double baseDepth, Date dateFrom, Date dateTo, String comments,
            int envSchID, int abnSchID, Color colour) throws SQLException {
        int i = 1;
        // The discipline is stored as its one-character code.
        stmt.setString(i++, String.valueOf(discipline.getChar()));
        stmt.setInt(i++, analyst);
        stmt.setInt(i++, analyNo);
        setDouble(stmt, i++, topDepth);
        setDouble(stmt, i++, baseDepth);
        setDate(stmt, i++, dateFrom);
        setDate(stmt, i++, dateTo);
        stmt.setString(i++, comments);
        // Scheme IDs of 0 or less become NULL, which read turns back into 0.
        setScheme(stmt, i++, envSchID);
        setScheme(stmt, i++, abnSchID);
        // A null colour is written as black.
        Color c = colour != null ? colour : Color.BLACK;
        stmt.setInt(i++, c.getRed());
        stmt.setInt(i++, c.getGreen());
        stmt.setInt(i++, c.getBlue());
        // After the 13 fields this is 14, the next free parameter index.
        return i;
    }

    private static void setDouble(PreparedStatement stmt, int index, Double value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.DOUBLE);
        } else {
            stmt.setDouble(index, value);
        }
    }

    private static void setDate(PreparedStatement stmt, int index, Date value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index, new Timestamp(value.getTime()));
        }
    }

    private static void setScheme(PreparedStatement stmt, int index, int schID) throws SQLException {
        if (schID <= 0) {
            stmt.setNull(index, Types.INTEGER);
        } else {
            stmt.setInt(index, schID);
        }
    }

    /**
     * Writes the given values to this header's row; nothing is written without a connection.
     */
    private void write(int wellID, int analyst, Discipline discipline, int analyNo, Double topDepth,
            Double baseDepth, Date dateFrom, Date dateTo, String comments, int envSchID, int abnSchID,
            Color colour) throws SQLException {
        // Without a connection, only the row write is skipped; the calling setters still change
        // the fields in memory.
        if (!db.isConnected()) {
            return;
        }
        Audit temp = new Audit(audit);
        String sql = "UPDATE " + db.DBTableName("ANALY_HDR") + " SET "
                + FIELDS.replace(",", "=?,") + "=?," + temp.sqlUpdate(db, null, false)
                + " WHERE well_id=? AND analy_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            int index = bindFields(stmt, analyst, discipline, analyNo, topDepth, baseDepth, dateFrom, dateTo,
                    comments, envSchID, abnSchID, colour);
            // The WHERE clause uses the wellID passed in, not the field.
            stmt.setInt(index++, wellID);
            stmt.setInt(index, analyID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        // The new audit is kept only after the UPDATE has run.
        audit = temp;
    }

    /**
     * Changes the depth range, dates, comments, schemes and colour, in the database and here.
     */
    void update(int wellID, double top, double base, Date from, Date to, String comments,
            int envSchID, int abnSchID, Color colour) throws SQLException {
        // The row is written first, so a failing write leaves every field unchanged.
        write(wellID, analyst, discipline, analyNo, top, base, from, to, comments, envSchID, abnSchID, colour);
        this.topDepth = top;
        this.baseDepth = base;
        this.dateFrom = from;
        this.dateTo = to;
        this.comments = comments;
        this.envSchID = envSchID;
        this.abnSchID = abnSchID;
        // The colour is kept as passed, even when null, while the row gets black for null.
        this.colour = colour;
    }

    /**
     * Changes the analyst, discipline and suite number, in the database and here.
     */
    void updateDetails(int wellID, int analyst, Discipline discipline, int analyNo) throws SQLException, SBException {
        // Only the sign is checked; no lookup confirms that the user exists.
        if (analyst <= 0) {
            throw new SBException("Unknown analyst for analyst header");
        }
        write(wellID, analyst, discipline, analyNo, topDepth, baseDepth, dateFrom, dateTo, comments,
                envSchID, abnSchID, colour);
        this.analyst = analyst;
        this.discipline = discipline;
        this.analyNo = analyNo;
    }

    /**
     * Sets the abundance scheme, in the database (when connected) and here; 0 or less means none.
     */
    void setAbnScheme(int wellID, int abnSchID) throws SQLException {
        write(wellID, analyst, discipline, analyNo, topDepth, baseDepth, dateFrom, dateTo, comments,
                envSchID, abnSchID, colour);
        this.abnSchID = abnSchID;
    }

    /**
     * Sets the abundance scheme of this well's header, in the database (when connected) and here;
     * 0 or less means none.
     */
    public void setAbnScheme(int abnSchID) throws SQLException {
        setAbnScheme(wellID, abnSchID);
    }

    /**
     * Points the header at another abundance scheme (as after a merge of schemes), in the
     * database and here.
     */
    void replaceAbnScheme(int abnSchID) throws SQLException {
        setAbnScheme(wellID, abnSchID);
    }

    /**
     * Sets the palaeoenvironment scheme, in the database (when connected) and here; 0 or less
     * means none.
     */
    void setEnvScheme(int envSchID) throws SQLException {
        write(wellID, analyst, discipline, analyNo, topDepth, baseDepth, dateFrom, dateTo, comments,
                envSchID, abnSchID, colour);
        this.envSchID = envSchID;
    }

    /**
     * Sets the suite number in memory only.
     */
    void setAnalyNo(int analyNo) {
        this.analyNo = analyNo;
    }

    /**
     * Sets the analyst, as for export under a single user; only allowed without a connection.
     */
    void setAnalyst(Userdef analyst) throws SBException {
        // Refused on a connected database, so only headers held in memory can be changed this way.
        if (db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for analyst header: " + this);
        }
        this.analyst = analyst.getUsrID();
        // The same user ID is also passed to the audit.
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * True if the database holds analyses of this header for the well.
     */
    boolean hasData(int wellID) throws SQLException {
        // Counts the SMPDTL rows that carry this header's analysis ID in the given well.
        String sql = "SELECT COUNT(*) AS nAnalyses FROM " + db.DBTableName("SMPDTL") + " WHERE well_id=? AND analy_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, wellID);
            stmt.setInt(2, analyID);
            ResultSet rs = stmt.executeQuery();
            // No row, or a count of 0, means no data.
            return rs.next() && rs.getInt("nAnalyses") > 0;
        } finally {
            stmt.close();
        }
    }

    /**
     * Compares this (workspace) header with the headers of the linked database well: NOTSTORED
     * when none has the same analyst, discipline and suite number, CONFLICT when that header uses
     * other abundance or palaeoenvironment schemes than this one's matched schemes, else STORED.
     */
    void updateStatus(List<AnalystHeader> dbHdrs) throws SQLException, SBException {
        // Starts as not stored and stays so when no database header matches.
        status = SbugsStatus.NOTSTORED;
        String abr = getAnalyst();
        for (AnalystHeader hdr : dbHdrs) {
            // A header matches on discipline, suite number and analyst abbreviation; analysts are
            // compared by abbreviation, not by user ID.
            if (hdr.discipline != discipline || hdr.analyNo != analyNo || !abr.equals(hdr.getAnalyst())) {
                continue;
            }
            status = SbugsStatus.STORED;
            // Schemes are checked only when both headers name one. The workspace scheme must be
            // linked to exactly the database header's scheme: workspace scheme 3 linked to
            // database scheme 7 agrees only with a header using 7.
            if (abnSchID > 0 && hdr.abnSchID > 0) {
                AbnScheme scheme = db.getAbnScheme(abnSchID, false);
                if (scheme == null || scheme.getLink() == null || scheme.getLink().getID() != hdr.abnSchID) {
                    status = SbugsStatus.CONFLICT;
                }
            }
            if (envSchID > 0 && hdr.envSchID > 0) {
                EnvScheme scheme = db.getEnvScheme(envSchID);
                if (scheme == null || scheme.getLink() == null || scheme.getLink().getID() != hdr.envSchID) {
                    status = SbugsStatus.CONFLICT;
                }
            }
            // Only the first matching header is considered.
            break;
        }
    }

    /**
     * Writes the content of an AnalystHeader element, depths in the given units.
     * @return the IDs of the users named, for the document's user list
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write(ind + "<AnalysisID>" + analyID + "</AnalysisID>\n");
        out.write(ind + "<AnalystID>" + analyst + "</AnalystID>\n");
        out.write(ind + "<AnalysisNumber>" + analyNo + "</AnalysisNumber>\n");
        out.write(ind + "<Units>" + units + "</Units>\n");
        // Depths are converted from metres to the given units, and the Units element lets the
        // reader convert them back.
        if (topDepth != null) {
            out.write(ind + "<TopDepth>" + SB.convFromM(topDepth, units) + "</TopDepth>\n");
        }
        if (baseDepth != null) {
            out.write(ind + "<BaseDepth>" + SB.convFromM(baseDepth, units) + "</BaseDepth>\n");
        }
        if (dateFrom != null) {
            out.write(ind + "<DateFrom>" + SB.DBdf.format(dateFrom) + "</DateFrom>\n");
        }
        if (dateTo != null) {
            out.write(ind + "<DateTo>" + SB.DBdf.format(dateTo) + "</DateTo>\n");
        }
        if (comments != null && !comments.isEmpty()) {
            out.write(ind + "<Comments>" + SB.getXMLstring(comments) + "</Comments>\n");
        }
        if (envSchID > 0) {
            out.write(ind + "<EnvironmentSchemeID>" + envSchID + "</EnvironmentSchemeID>\n");
        }
        if (abnSchID > 0) {
            out.write(ind + "<AbundanceSchemeID>" + abnSchID + "</AbundanceSchemeID>\n");
        }
        // The packed RGB integer includes alpha, which new Color(int) ignores when reading it
        // back.
        if (colour != null) {
            out.write(ind + "<Colour>" + colour.getRGB() + "</Colour>\n");
        }
        // The audit returns the user IDs it names, and the analyst is added once, so the caller
        // gets every user the element refers to.
        LinkedList<Integer> userIDs = audit.writeXML(out, indent);
        if (!userIDs.contains(analyst)) {
            userIDs.add(analyst);
        }
        return userIDs;
    }

    public int getAnalyID() {
        return analyID;
    }

    /**
     * The abbreviation of the analyst, "" when the analyst is not a known user.
     */
    public String getAnalyst() throws SQLException {
        Userdef user = db.getUser(analyst);
        // An unknown analyst gives an empty abbreviation, which updateStatus then compares as "".
        return user != null ? user.getAbr() : "";
    }

    /**
     * The analyst as written in DEX files: the abbreviation.
     */
    String getAnalystv18() throws SQLException {
        return getAnalyst();
    }

    /**
     * The user ID of the analyst.
     */
    public int getAnalystUsrid() {
        return analyst;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public char getDiscID() {
        return Discipline.getChar(discipline);
    }

    /**
     * The suite number of the analyst's analyses.
     */
    public int getAnalyNumber() {
        return analyNo;
    }

    /**
     * Top of the depth range covered, in metres, or null.
     */
    public Double getDepthFrom() {
        return topDepth;
    }

    /**
     * Base of the depth range covered, in metres, or null.
     */
    public Double getDepthTo() {
        return baseDepth;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public String getComments() {
        return comments;
    }

    public int getEnvSchID() {
        return envSchID;
    }

    public int getAbnSchID() {
        return abnSchID;
    }

    public Color getColour() {
        return colour;
    }

    /**
     * The status found by the last comparison with the linked database.
     */
    public Color getStatus() {
        return status;
    }

    /**
     * Discipline, analyst and suite number, e.g. "Paly. AS 1".
     */
    @Override
    public String toString() {
        String abr;
        try {
            abr = getAnalystv18();
        } catch (SQLException ex) {
            // If the user lookup fails, the numeric user ID is shown instead.
            abr = String.valueOf(analyst);
        }
        return SBdb.getDiscAbr(getDiscID()) + " " + abr + " " + analyNo;
    }
}
