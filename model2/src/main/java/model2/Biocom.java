/*
 * Holds one biostratigraphic comment of a well interpretation, bound to one SBdb, which is either
 * a connected database or a workspace. Comments are made through Builder, which checks them, or
 * read from BCMMNTS rows by fromRow for load and loadAll. store, update, move and delete write
 * rows keyed by well, interpretation, top sample, discipline and analyst, with Audit giving the
 * audit columns. copyToDatabase and copyToWorkspace move a comment between a workspace and a
 * database by replacing its samples and users. parse and writeXML read and write XML, and
 * updateStatus sets the status colour by comparing the comment with a list. Content changes go
 * through the database methods or through setters that refuse a connected database.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * A biostratigraphic comment of a well interpretation: the text an analyst of a discipline
 * wrote at a sample (or over a range of samples). Stored in table BCMMNTS, keyed by well,
 * interpretation, top sample, discipline and analyst.
 */
public class Biocom implements SbugsStatus, SortEntry {

    /**
     * The database or workspace the comment belongs to. It decides whether store runs, and in
     * which user list the analyst ID is looked up.
     */
    private final SBdb db;
    private Discipline discipline;
    /** User ID of the analyst. */
    private int analyst;
    private Sample topSample;
    /** Base sample of a comment over a range, null for a comment at one sample. */
    private Sample baseSample;
    private String text;
    private String source;
    /**
     * Never null: both this default and Builder.audit ensure an Audit is present, so getUpdated
     * and writeDEX can read it directly.
     */
    private Audit audit = new Audit();
    /** Status relative to a linked database. */
    Color status = UNKNOWN;

    /**
     * Fields are taken as they are, so this constructor relies on Builder.build having checked
     * them.
     */
    private Biocom(Builder b) {
        db = b.sbdb;
        discipline = b.discipline;
        analyst = b.analyst;
        topSample = b.topSample;
        baseSample = b.baseSample;
        text = b.text;
        source = b.source;
        audit = b.audit;
        status = b.status;
    }

    /**
     * Used only by copyToDatabase, which sets the fields directly without the Builder checks.
     */
    private Biocom(SBdb db) {
        this.db = db;
    }

    /**
     * A copy of a workspace comment for the database: the samples and the analyst are replaced by
     * the database objects they are matched to. The copy is not stored.
     * @throws SBException if a sample or the analyst is not matched
     */
    static Biocom copyToDatabase(Biocom ws, SBdb db) throws SQLException, SBException {
        // Content is copied as it is. The samples and the analyst go through IGDIntervalZone's
        // link lookups, and the audit's users are translated into db. The status is NOTSTORED
        // because no row has been written yet.
        Biocom b = new Biocom(db);
        b.discipline = ws.discipline;
        b.text = ws.text;
        b.source = ws.source;
        b.topSample = IGDIntervalZone.linkedSample(ws.topSample);
        b.baseSample = IGDIntervalZone.linkedSample(ws.baseSample);
        b.analyst = IGDIntervalZone.linkedUser(ws.db, ws.analyst);
        b.audit = new Audit(db, ws.db, ws.audit);
        b.status = NOTSTORED;
        return b;
    }

    /**
     * A copy of a database comment for a workspace well, whose samples must already be there. The
     * analyst and the users of the audit are copied into the workspace.
     */
    static Biocom copyToWorkspace(SBdb ws, Biocom dbCom, WsWell wsWell) throws SQLException, SBException {
        // Keeps the database analyst ID unchanged; it stays valid because the user with that ID is
        // copied into ws below.
        Biocom b = new Biocom(ws);
        b.discipline = dbCom.discipline;
        b.text = dbCom.text;
        b.source = dbCom.source;
        b.analyst = dbCom.analyst;
        // Samples are found in the workspace well by database sample ID; a missing top sample
        // stops the copy.
        b.topSample = wsWell.getSample(dbCom.topSample.getSampID());
        if (b.topSample == null) throw new SBException("Sample of comment '" + dbCom + "' is not in workspace well " + wsWell);
        if (dbCom.baseSample != null) b.baseSample = wsWell.getSample(dbCom.baseSample.getSampID());
        // The analyst and the audit users are copied into the workspace so that it can show and
        // export them. STORED is set because the copy mirrors an existing database row.
        if (b.analyst > 0) ws.fillUser(dbCom.db, b.analyst);
        b.audit = new Audit(dbCom.audit);
        b.audit.fillWorkspace(dbCom.db, ws);
        b.status = STORED;
        return b;
    }

    /**
     * Read a comment from a BiostratigraphicComment element written by writeXML, adding the
     * comment data type of its discipline to dataTypes.
     */
    static Biocom parse(SBdb db, WsWell well, Element xml, List<Integer> dataTypes) throws SQLException, SBException, ParseException {
        // Only the first character of the element chooses the discipline, for example "M…" gives
        // Discipline.getDisc('M'). A missing or empty element is an error.
        String strg = xml.getChildTextNormalize("Discipline");
        Discipline disc = (strg != null && strg.length() > 0) ? Discipline.getDisc(strg.charAt(0)) : null;
        if (disc == null) throw new SBException("Biostratigraphic comment with no discipline in well " + well);
        Sample top = IGDIntervalZone.xmlSample(well, xml, "Top");
        if (top == null) throw new SBException("Sample of biostratigraphic comment not found in well " + well);
        String text = xml.getChildText("Text");
        // The analyst is read with a default of 0. A missing Text element becomes "" so that build
        // does not reject the comment.
        Builder b = new Builder(db, disc, IGDIntervalZone.intChild(xml, "Analyst", 0), top, text != null ? text : "");
        b.baseSample(IGDIntervalZone.xmlSample(well, xml, "Base")).source(xml.getChildText("Source"));
        Element el = xml.getChild("Audit");
        if (el != null) b.audit(new Audit(db, el));
        b.status(NOTSTORED);
        // Each discipline's comment data type is added to dataTypes once, however many comments
        // share it.
        int dType = SBdb.did2comType(disc.getChar());
        if (!dataTypes.contains(dType)) dataTypes.add(dType);
        return b.build();
    }

    /**
     * fromRow reads these columns by name, so the order only matters for the audit columns, which
     * follow Audit.sqlFieldString.
     */
    private static String sqlFields() {
        return "usamp_id,lsamp_id,disc_id,analyst,comments,source," + Audit.sqlFieldString();
    }

    /** A builder filled from the current row of a query selecting sqlFields(). */
    private static Builder fromRow(SBdb db, Well well, ResultSet rs) throws SQLException {
        // store writes lsamp_id equal to usamp_id for a single-sample comment. Here equal IDs mean
        // no base: usamp 17 with lsamp 17 gives no base, while lsamp 23 gives sample 23 as the
        // base.
        int topID = rs.getInt("usamp_id");
        int baseID = rs.getInt("lsamp_id");
        String disc = rs.getString("disc_id");
        String text = rs.getString("comments");
        Builder b = new Builder(db, (disc != null && disc.length() > 0) ? Discipline.getDisc(disc.charAt(0)) : null,
                rs.getInt("analyst"), well.getSample(topID), text != null ? text : "");
        b.baseSample(baseID > 0 && baseID != topID ? well.getSample(baseID) : null).source(rs.getString("source"))
                .audit(new Audit(rs)).status(STORED);
        return b;
    }

    /**
     * Reload a comment from the database.
     * @param biocom the comment to refresh in place, or null to load a new one
     */
    static Biocom load(SBdb db, Well well, int interpID, int sampID, Discipline disc, int analystID, Biocom biocom)
            throws SQLException, SBException {
        // The discipline is bound as a one-character string, as it is in store and KEY.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("BCMMNTS")
                + " WHERE well_id=? AND interp_id=? AND usamp_id=? AND disc_id=? AND analyst=?",
                well.wellID, interpID, sampID, "" + Discipline.getChar(disc), analystID);
        Biocom loaded;
        try {
            ResultSet rs = ps.executeQuery();
            // An empty result and a row that fails the Builder checks both become SBException. The
            // statement is closed in the finally block on every path.
            if (!rs.next()) throw new SBException("No comment found in well " + well + " at sample ID " + sampID);
            loaded = fromRow(db, well, rs).build();
        } catch (IllegalStateException e) {
            throw new SBException("Error loading comment in well " + well + ": " + e.getMessage());
        } finally {
            ps.close();
        }
        // When refreshing, the existing object is overwritten field by field so that references to
        // it in lists stay valid; its status becomes STORED.
        if (biocom == null) return loaded;
        biocom.discipline = loaded.discipline;
        biocom.analyst = loaded.analyst;
        biocom.topSample = loaded.topSample;
        biocom.baseSample = loaded.baseSample;
        biocom.text = loaded.text;
        biocom.source = loaded.source;
        biocom.audit = loaded.audit;
        biocom.status = STORED;
        return biocom;
    }

    /**
     * Load every comment of the database into the interpretations of the given wells.
     * @return the number of comments loaded
     */
    static int loadAll(SBdb db, HashMap<Integer, Well> wells, HashMap<Integer, InterpHdr> interps) throws SQLException, SBException {
        int n = 0;
        Statement stmt = db.getDatabase().createStatement();
        try {
            // Comments of wells not in the map are skipped. A row that fails the Builder checks is
            // logged and skipped, so one bad row does not stop the load; n counts only inserted
            // comments.
            ResultSet rs = stmt.executeQuery(db.modQuery("SELECT well_id,interp_id," + sqlFields() + " FROM " + db.DBTableName("BCMMNTS")));
            while (rs.next()) {
                Well well = wells.get(rs.getInt("well_id"));
                if (well == null) continue;
                WellInterp wellInterp = well.getAddInterp(rs.getInt("interp_id"), interps);
                try {
                    wellInterp.insertBiocom(fromRow(db, well, rs).build());
                    n++;
                } catch (IllegalStateException e) {
                    System.out.println("Comment not loaded in well " + well + ": " + e.getMessage());
                }
            }
        } finally {
            stmt.close();
        }
        return n;
    }

    /**
     * Insert this comment in the database.
     */
    void store(int wellID, int interpID) throws SQLException {
        store(null, wellID, interpID);
    }

    /**
     * Insert this comment in the database.
     * @param statement statement to use, or null to use one of its own
     */
    private void store(Statement statement, int wellID, int interpID) throws SQLException {
        // A workspace comment cannot be inserted; delete and move simply return in that case
        // instead.
        if (!db.isConnected()) throw new IllegalStateException("Attempt to store workspace comment " + this);
        // A statement made here is closed in the finally block; one passed in is left open for its
        // owner.
        Statement stmt = statement != null ? statement : db.getDatabase().createStatement();
        try {
            // The audit values are inlined as SQL literals by sqlInsert and the other values are
            // bound as parameters. sqlInsert sets this comment's audit fields before the INSERT
            // runs.
            String sql = "INSERT INTO " + db.DBTableName("BCMMNTS") + " (well_id,interp_id,usamp_id,lsamp_id,disc_id,analyst,comments,source,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            // With no base, lsamp_id is written as the top sample ID, which fromRow reads back as
            // no base.
            IGDInterval.execute(db, sql, wellID, interpID, topSample.getSampID(), getBaseID() > 0 ? getBaseID() : topSample.getSampID(),
                    "" + getDiscID(), analyst, text, source);
        } finally {
            if (statement == null) stmt.close();
        }
        status = STORED;
    }

    /**
     * Parameters bind in the order well, interpretation, top sample ID, discipline string, analyst
     * ID, the same key used by load.
     */
    private static final String KEY = " WHERE well_id=? AND interp_id=? AND usamp_id=? AND disc_id=? AND analyst=?";

    /**
     * Delete this comment from the database (nothing is done without a connected database).
     */
    void delete(int wellID, int interpID) throws SQLException {
        // Without a connection nothing happens and the status is left unchanged.
        if (!db.isConnected()) return;
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("BCMMNTS") + KEY, wellID, interpID, topSample.getSampID(),
                "" + getDiscID(), analyst);
        status = NOTSTORED;
    }

    /**
     * Update this stored comment with the values of another comment of the same database.
     */
    void update(Biocom newBiocom, int wellID, int interpID) throws SQLException {
        // The new modification details go into a copy. The copy replaces audit only after the
        // UPDATE returns, so an exception leaves the old audit in place.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET usamp_id=?,lsamp_id=?,disc_id=?,analyst=?,comments=?,source=?,"
                    + temp.sqlUpdate(db, stmt, false) + KEY;
            // SET takes newBiocom's values while WHERE uses this comment's current key. The fields
            // are reassigned only after the statement, because the key columns themselves may
            // change.
            IGDInterval.execute(db, sql, newBiocom.topSample.getSampID(),
                    newBiocom.getBaseID() > 0 ? newBiocom.getBaseID() : newBiocom.topSample.getSampID(), "" + newBiocom.getDiscID(),
                    newBiocom.analyst, newBiocom.text, newBiocom.source,
                    wellID, interpID, topSample.getSampID(), "" + getDiscID(), analyst);
        } finally {
            stmt.close();
        }
        discipline = newBiocom.discipline;
        analyst = newBiocom.analyst;
        topSample = newBiocom.topSample;
        baseSample = newBiocom.baseSample;
        text = newBiocom.text;
        source = newBiocom.source;
        audit = temp;
        status = STORED;
    }

    /**
     * Move this comment to another interpretation of the well in the database.
     */
    void move(int wellID, int interpID, int newInterpID) throws SQLException {
        // Only interp_id and the audit columns change. Discipline, samples and status stay the
        // same.
        if (!db.isConnected()) return;
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            IGDInterval.execute(db, "UPDATE " + db.DBTableName("BCMMNTS") + " SET interp_id=?," + temp.sqlUpdate(db, stmt, false) + KEY,
                    newInterpID, wellID, interpID, topSample.getSampID(), "" + getDiscID(), analyst);
        } finally {
            stmt.close();
        }
        audit = temp;
    }

    /**
     * Replaces the donor sample by the target sample (in memory; the well moves the rows).
     * @return true if the comment referred to the donor
     */
    boolean mergeSamples(Sample donor, Sample target) {
        // Samples are compared by identity, so only the exact donor object is replaced; the top
        // and the base are each checked.
        boolean merged = false;
        if (topSample == donor) {
            topSample = target;
            merged = true;
        }
        if (baseSample == donor) {
            baseSample = target;
            merged = true;
        }
        return merged;
    }

    /**
     * Set the analyst of the comment and its audit. Only for comments not attached to a connected
     * database.
     */
    void setAnalyst(Userdef user) throws SBException {
        // A comment with a null db may be changed as well as one on a disconnected database.
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for comment: " + this);
        }
        analyst = user.getUsrID();
        audit.setAnalyst(user.getUsrID());
    }

    /**
     * Replace the text. Only for comments not attached to a connected database; stored comments
     * are changed through their interpretation.
     */
    void setText(String text) throws SBException {
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set text of stored comment: " + this);
        }
        this.text = text;
    }

    /**
     * Two comments are equivalent when they have the same discipline, top sample and analyst
     * (compared by abbreviation for comments of different databases).
     */
    public boolean isFuncEquivalent(SortEntry e) {
        // Two comments are equivalent only if discipline, top-sample key and analyst all match.
        // Text, source and base are compared later, in updateStatus.
        if (!(e instanceof Biocom)) return false;
        Biocom b = (Biocom) e;
        if (b.discipline != discipline || !IGDInterval.sampleKey(b.topSample).equals(IGDInterval.sampleKey(topSample))) return false;
        // Within one database, analyst IDs are compared. Across databases, abbreviations are
        // compared, with the "#ID" fallback so that unknown analysts match only when their IDs do.
        if (b.db == db) return b.analyst == analyst;
        return analystKey().equals(b.analystKey());
    }

    private String analystKey() {
        try {
            return getAnalystString();
        } catch (SQLException | SBException e) {
            // an unknown analyst is compared by ID
            return "#" + analyst;
        }
    }

    /**
     * Update the status against a list: against its own list an equivalent comment is a
     * CONFLICT (otherwise NOTSTORED); against the list of a linked database an equivalent comment
     * gives STORED when text, source and base are the same and PARTSTORED otherwise, and none
     * NOTSTORED.
     */
    public Color updateStatus(List<Biocom> list) {
        if (list == null) return status;
        // A list counts as the comment's own list when it holds this comment or when its first
        // element shares this comment's db. An empty list that does not hold it counts as a
        // foreign list.
        boolean own = list.contains(this) || (!list.isEmpty() && list.get(0).db == db);
        Biocom match = null;
        // The comment itself is skipped; when several entries match, the last one decides.
        for (Biocom b : list) {
            if (b != this && isFuncEquivalent(b)) match = b;
        }
        if (own) {
            status = match != null ? CONFLICT : NOTSTORED;
        } else if (match != null) {
            // Text and source are compared with equal, so null and "" count as the same; the bases
            // are compared by sample key.
            status = (equal(text, match.text) && equal(source, match.source)
                    && IGDInterval.sampleKey(baseSample).equals(IGDInterval.sampleKey(match.baseSample))) ? STORED : PARTSTORED;
        } else {
            status = NOTSTORED;
        }
        return status;
    }

    private static boolean equal(String a, String b) {
        // equal(null, "") is true, and equal("a", null) is false.
        return (a == null || a.isEmpty()) ? (b == null || b.isEmpty()) : a.equals(b);
    }

    @Override
    public String getSortEntry() {
        // Sorts by top-sample key, then discipline character, then analyst abbreviation, for
        // example "<sample key>-M-AB".
        return IGDInterval.sampleKey(topSample) + '-' + getDiscID() + '-' + analystKey();
    }

    /**
     * Write the comment as a BiostratigraphicComment element.
     * @return IDs of the users referred to
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // ind holds indent spaces; child elements are indented three more.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        String ind2 = ind + "   ";
        out.write(ind + "<BiostratigraphicComment>\n");
        out.write(ind2 + "<Discipline>" + getDiscID() + "</Discipline>\n");
        IGDIntervalZone.writeXMLSample(out, ind2, "Top", topSample, units);
        IGDIntervalZone.writeXMLSample(out, ind2, "Base", baseSample, units);
        LinkedList<Integer> userIDs = new LinkedList<>();
        if (analyst > 0) {
            out.write(ind2 + "<Analyst>" + analyst + "</Analyst>\n");
            userIDs.add(analyst);
        }
        // Text is always written, even when empty, while Source is written only when non-empty;
        // parse accepts both cases.
        out.write(ind2 + "<Text>" + SB.getXMLstring(text) + "</Text>\n");
        if (source != null && source.length() > 0) out.write(ind2 + "<Source>" + SB.getXMLstring(source) + "</Source>\n");
        // The audit's IDs are appended without checking for duplicates, so an analyst who is also
        // the creator appears twice in the result.
        userIDs.addAll(audit.writeXML(out, indent + 3));
        out.write(ind + "</BiostratigraphicComment>\n");
        return userIDs;
    }

    /**
     * Write the comment to a DEX file.
     */
    void writeDEX(FileWriter out, String eol) throws IOException, SQLException, SBException {
        // Line breaks become spaces so that the comment stays on one "Comment =" line. A null text
        // would throw here.
        out.write("Comment = " + text.replace('\n', ' ').replace('\r', ' ') + eol);
        out.write("   Discipline : " + getDiscID() + eol);
        out.write("   Top sample : " + topSample + eol);
        if (baseSample != null) out.write("   Base sample : " + baseSample + eol);
        // An analyst unknown to db throws SBException from getAnalystString and ends the write at
        // this point.
        out.write("   Analyst : " + getAnalystString() + eol);
        if (source != null && source.length() > 0) out.write("   Source : " + source + eol);
        if (audit.modified != null) out.write("   Modified : " + SB.DBdf.format(audit.modified) + eol);
    }

    @Override
    public String toString() {
        return text;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    /** @return discipline character (M, N, P or A) */
    public char getDiscID() {
        return Discipline.getChar(discipline);
    }

    /** @return user ID of the analyst */
    public int getAnalyst() {
        return analyst;
    }

    /**
     * @return abbreviation of the analyst
     * @throws SBException if the analyst is not a user of the database
     */
    public String getAnalystString() throws SQLException, SBException {
        // Looked up in the comment's own db, so a workspace comment needs its analyst copied into
        // the workspace first.
        Userdef user = db.getUser(analyst);
        if (user == null) throw new SBException("Analyst ID " + analyst + " of comment at " + topSample + " is not a user");
        return user.getAbr();
    }

    public Sample getTopSample() {
        return topSample;
    }

    /** @return the sample of the comment (its top sample) */
    public Sample getSample() {
        return topSample;
    }

    public Sample getBaseSample() {
        return baseSample;
    }

    public int getTopID() {
        // 0 when there is no top sample; a comment that passed build always has one.
        return topSample != null ? topSample.getSampID() : 0;
    }

    /** @return sample ID of the base sample, 0 for a comment at one sample */
    public int getBaseID() {
        return baseSample != null ? baseSample.getSampID() : 0;
    }

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }

    public Color getStatus() {
        return status;
    }

    public Date getUpdated() {
        return audit.updated;
    }

// <editor-fold defaultstate="collapsed" desc="Biocom.Builder">
    /**
     * Builder for comments. build() gives a comment in memory; build(wellID, interpID, stmt) also
     * stores it when the database is connected.
     */
    public static class Builder {

        private final SBdb sbdb;
        private final Discipline discipline;
        private final int analyst;
        private final Sample topSample;
        private final String text;
        private Sample baseSample;
        private String source;
        private Audit audit = new Audit();
        private Color status = NOTSTORED;

        /**
         * @param analyst user ID of the analyst
         */
        public Builder(SBdb sbdb, Discipline discipline, int analyst, Sample topSample, String text) {
            // Only a null sbdb is rejected here. The other values are checked in build, so that a
            // builder can be filled step by step.
            if (sbdb == null) throw new IllegalArgumentException("Illegal argument to Biocom.Builder: sbdb must not be null");
            this.sbdb = sbdb;
            this.discipline = discipline;
            this.analyst = analyst;
            this.topSample = topSample;
            this.text = text;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /**
         * @param baseSample base of a comment over a range; null or the top sample for a comment
         * at one sample
         */
        public Builder baseSample(Sample baseSample) {
            // A base equal to the top is stored as null, so a single-sample comment has only one
            // form.
            this.baseSample = baseSample != topSample ? baseSample : null;
            return this;
        }

        public Builder audit(Audit audit) {
            // null keeps the current audit, so the builder never holds a null audit.
            if (audit != null) this.audit = audit;
            return this;
        }

        public Builder status(Color status) {
            if (status != null) this.status = status;
            return this;
        }

        public Sample getTopSample() {
            return topSample;
        }

        public Discipline getDiscipline() {
            return discipline;
        }

        public char getDiscID() {
            return Discipline.getChar(discipline);
        }

        public int getAnalyst() {
            return analyst;
        }

        /**
         * Copy a comment into a builder for the given database.
         */
        public static Builder copyOf(Biocom biocom, SBdb sbdb) throws SQLException {
            // Samples and the analyst ID are kept as they are. The audit is copied directly for
            // the same database, or has its users translated when sbdb differs from the comment's
            // db.
            Builder b = new Builder(sbdb, biocom.discipline, biocom.analyst, biocom.topSample, biocom.text);
            b.baseSample(biocom.baseSample).source(biocom.source);
            b.audit = sbdb == biocom.db ? new Audit(biocom.audit) : new Audit(sbdb, biocom.db, biocom.audit);
            return b;
        }

        /**
         * Build the comment in memory.
         * @throws IllegalStateException if the top sample, the discipline or the text is missing,
         * or the base is above the top
         */
        public Biocom build() {
            // Checks run in this order, so the first missing value is the one reported. The base
            // check compares IGDInterval.cm values: a top of 1000 with a base of 950 is rejected.
            if (topSample == null) throw new IllegalStateException("Attempt to build comment with no sample");
            if (discipline == null) throw new IllegalStateException("Attempt to build comment with no discipline");
            if (text == null) throw new IllegalStateException("Attempt to build comment with no text");
            if (baseSample != null && IGDInterval.cm(baseSample) < IGDInterval.cm(topSample)) {
                throw new IllegalStateException("Attempt to build comment with base " + baseSample + " above top " + topSample);
            }
            return new Biocom(this);
        }

        /**
         * Build the comment and store it when the database is connected.
         * @param stmt statement to use, or null
         */
        public Biocom build(int wellID, int interpID, Statement stmt) throws SQLException {
            Biocom biocom = build();
            // On a disconnected database the comment is only built and keeps the builder's status,
            // NOTSTORED unless it was set otherwise.
            if (sbdb.isConnected()) biocom.store(stmt, wellID, interpID);
            return biocom;
        }
    }
// </editor-fold>
}
