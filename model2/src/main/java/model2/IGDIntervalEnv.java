/*
 * Models one palaeoenvironment interval and moves it between a workspace, a connected database,
 * XML and DEX text. Intervals are made through Builder, which checks the samples and environments,
 * or by two copy constructors that translate samples, scheme and audit between a workspace and its
 * linked database. load, store, update, move and delete each act on the IGD_ENV row keyed by well,
 * interpretation and top sample ID, and most of them set status to match. updateStatus sets the
 * status colour by comparing the interval with a list from its own database or from the linked
 * one.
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
import java.text.DateFormat;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An interpreted palaeoenvironment interval of a well, between a top and a base sample. The
 * environment is given as entries of a palaeoenvironment scheme (EnvScheme): a proximal and a
 * distal limit at the top (up, ud) and at the base (lp, ld) of the interval, with a qualifier.
 * Stored in table IGD_ENV, keyed by well, interpretation and top sample.
 */
public class IGDIntervalEnv extends IGDInterval {

    /** ID of the palaeoenvironment scheme (ENV_SCH.envsch_id). */
    private int schID;
    /** Proximal environment at the top. */
    private int up;
    /** Distal environment at the top. */
    private int ud;
    /** Proximal environment at the base. */
    private int lp;
    /** Distal environment at the base. */
    private int ld;
    /** Qualifier of the interpretation (0 for none). */
    private int qual;

    /**
     * Copies every value from the builder without checks; only build calls this, after validating.
     */
    private IGDIntervalEnv(Builder b) {
        db = b.sbdb;
        topSample = b.topSample;
        baseSample = b.baseSample;
        schID = b.schID;
        up = b.up;
        ud = b.ud;
        lp = b.lp;
        ld = b.ld;
        qual = b.qual;
        audit = b.audit;
        status = b.status;
    }

    /**
     * Copies only the scheme, environment and qualifier values. Samples, audit and status are left
     * to each caller, because every copy path sets them differently.
     */
    private void copyFields(IGDIntervalEnv e) {
        schID = e.schID;
        up = e.up;
        ud = e.ud;
        lp = e.lp;
        ld = e.ld;
        qual = e.qual;
    }

    /**
     * Copy a workspace interval into a database: the samples and the scheme are replaced by the
     * database objects they are matched to. The copy is not stored.
     * @throws SBException if a sample or the scheme is not matched
     */
    IGDIntervalEnv(SBdb db, IGDIntervalEnv ws) throws SQLException, SBException {
        this.db = db;
        copyFields(ws);
        topSample = IGDIntervalZone.linkedSample(ws.topSample);
        baseSample = IGDIntervalZone.linkedSample(ws.baseSample);
        // A scheme ID of 0 or less means no scheme and is copied unchanged. A positive workspace
        // ID is replaced by the ID of the database scheme it is linked to.
        if (ws.schID > 0) {
            EnvScheme scheme = ws.db.getEnvScheme(ws.schID);
            if (scheme == null || scheme.getLink() == null) {
                throw new SBException("Palaeoenvironment scheme of interval '" + ws + "' is not matched to the database");
            }
            schID = scheme.getLink().getID();
        }
        audit = new Audit(db, ws.db, ws.audit);
        // The copy exists only in memory, so it is NOTSTORED until store is called.
        status = NOTSTORED;
    }

    /**
     * Copy a database interval into a workspace well, whose samples must already be there. The
     * scheme and the users of the audit are copied into the workspace.
     */
    IGDIntervalEnv(SBdb ws, IGDIntervalEnv dbEnv, WsWell wsWell) throws SQLException, SBException {
        this.db = ws;
        copyFields(dbEnv);
        topSample = wsWell.getSample(dbEnv.getTopID());
        baseSample = wsWell.getSample(dbEnv.getBaseID());
        // Both samples must already be in the workspace well; a null from getSample for either end
        // aborts the copy.
        if (topSample == null || baseSample == null) {
            throw new SBException("Samples of palaeoenvironment interval '" + dbEnv + "' are not in workspace well " + wsWell);
        }
        // schID keeps the database value, and fillEnvScheme is given the source database and that
        // ID so the workspace has the scheme as well.
        if (schID > 0) ws.fillEnvScheme(dbEnv.db, schID);
        audit = new Audit(dbEnv.audit);
        audit.fillWorkspace(dbEnv.db, ws);
        // STORED, because the new interval mirrors an existing database row.
        status = STORED;
    }

    /**
     * Read an interval from an EnvironmentInterval element written by writeXML.
     */
    static IGDIntervalEnv parse(SBdb db, WsWell well, Element xml) throws SQLException, SBException, ParseException {
        Sample top = IGDIntervalZone.xmlSample(well, xml, "Top");
        Sample base = IGDIntervalZone.xmlSample(well, xml, "Base");
        // A missing base is allowed and gives a one-sample interval with the top as its base. A
        // missing top is an error.
        if (top == null) throw new SBException("Top sample of palaeoenvironment interval not found in well " + well);
        // Missing numeric children default to 0. For any environment limit, that makes build throw
        // IllegalStateException.
        Builder b = new Builder(db, top, base != null ? base : top, IGDIntervalZone.intChild(xml, "SchemeID", 0));
        b.up(IGDIntervalZone.intChild(xml, "UpperProximal", 0)).ud(IGDIntervalZone.intChild(xml, "UpperDistal", 0))
                .lp(IGDIntervalZone.intChild(xml, "LowerProximal", 0)).ld(IGDIntervalZone.intChild(xml, "LowerDistal", 0))
                .qual(IGDIntervalZone.intChild(xml, "Qualifier", 0));
        Element el = xml.getChild("Audit");
        if (el != null) b.audit(new Audit(db, el));
        // Parsed intervals are new to the database they are read into, so they start as NOTSTORED.
        b.status = NOTSTORED;
        return b.build();
    }

    private static String sqlFields() {
        return "top_id,base_id,envsch_id,up,ud,lp,ld,qual," + Audit.sqlFieldString();
    }

    /**
     * Reload an interval from the database.
     * @param env the interval to refresh in place, or null to load a new one
     */
    static IGDIntervalEnv load(SBdb db, int topID, int interpID, Well well, IGDIntervalEnv env) throws SQLException, SBException {
        // The query is keyed by top sample ID, the key of IGD_ENV, so only the first row is read.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("IGD_ENV")
                + " WHERE well_id=? AND interp_id=? AND top_id=?", well.wellID, interpID, topID);
        IGDIntervalEnv loaded;
        try {
            ResultSet rs = ps.executeQuery();
            // A missing row throws SBException, and the finally block still closes the statement.
            if (!rs.next()) throw new SBException("No palaeoenvironment interval in well " + well + " at sample ID " + topID);
            // Samples are looked up in the well by their stored IDs. A sample not found there
            // gives null, and build then throws IllegalStateException.
            Builder b = new Builder(db, well.getSample(rs.getInt("top_id")), well.getSample(rs.getInt("base_id")),
                    rs.getInt("envsch_id"));
            b.up(rs.getInt("up")).ud(rs.getInt("ud")).lp(rs.getInt("lp")).ld(rs.getInt("ld")).qual(rs.getInt("qual"))
                    .audit(new Audit(rs));
            b.status = STORED;
            loaded = b.build();
        } finally {
            ps.close();
        }
        // When env is given, its fields are overwritten in place, so references held elsewhere see
        // the reloaded values; env itself is returned.
        if (env == null) return loaded;
        env.copyFields(loaded);
        env.topSample = loaded.topSample;
        env.baseSample = loaded.baseSample;
        env.audit = loaded.audit;
        env.status = STORED;
        return env;
    }

    /**
     * Insert this interval in the database.
     * @param stmt statement to use, or null to use one of its own
     */
    void store(Statement stmt, int wellID, int interpID) throws SQLException, SBException {
        if (!db.isConnected()) throw new SBException("Attempt to store workspace palaeoenvironment interval " + this);
        // A statement passed in by the caller is only borrowed and is not closed here. One created
        // here is closed in the finally block.
        Statement statement = stmt != null ? stmt : db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("IGD_ENV") + " (well_id,interp_id,top_id,base_id,envsch_id,up,ud,lp,ld,qual,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,?,?," + audit.sqlInsert(db, statement) + ")";
            // The ten interval values are bound to the placeholders; the audit values come from
            // sqlInsert.
            IGDInterval.execute(db, sql, wellID, interpID, getTopID(), getBaseID(), schID, up, ud, lp, ld, qual);
        } finally {
            if (stmt == null) statement.close();
        }
        // Status changes only after the insert succeeded; an exception leaves it as it was.
        status = STORED;
    }

    /**
     * Delete this interval from the database (nothing is done without a connected database).
     */
    void delete(int wellID, int interpID) throws SQLException {
        // Without a connection neither the row nor the status is touched.
        if (!db.isConnected()) return;
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD_ENV") + " WHERE well_id=? AND interp_id=? AND top_id=?",
                wellID, interpID, getTopID());
        status = NOTSTORED;
    }

    /**
     * Update this database interval from a workspace interval derived from it.
     */
    void update(IGDIntervalEnv ws, int wellID, int interpID) throws SQLException, SBException {
        // The workspace interval is first converted into database samples and scheme. That
        // conversion throws SBException before any SQL runs when a sample or the scheme is not
        // matched.
        IGDIntervalEnv conv = new IGDIntervalEnv(db, ws);
        // The audit changes go to a copy, which replaces the held audit only after the update
        // succeeds. A failure therefore leaves this interval's fields as they were.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET top_id=?,base_id=?,envsch_id=?,up=?,ud=?,lp=?,ld=?,qual=?,"
                    + temp.sqlUpdate(db, stmt, false) + " WHERE well_id=? AND interp_id=? AND top_id=?";
            // The row is found by this interval's current top ID, because the update may move
            // top_id to the workspace interval's top sample.
            IGDInterval.execute(db, sql, conv.getTopID(), conv.getBaseID(), conv.schID, conv.up, conv.ud, conv.lp, conv.ld,
                    conv.qual, wellID, interpID, getTopID());
        } finally {
            stmt.close();
        }
        copyFields(conv);
        topSample = conv.topSample;
        baseSample = conv.baseSample;
        audit = temp;
        status = STORED;
    }

    /**
     * Move this interval to another interpretation of the well in the database.
     */
    void move(int wellID, int interpID, int newInterpID) throws SQLException {
        if (!db.isConnected()) return;
        // As in update, the audit copy is adopted only if the statement succeeds. The order of the
        // parameters is the new interpretation first, then the three key values. Status is not
        // changed.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            IGDInterval.execute(db, "UPDATE " + db.DBTableName("IGD_ENV") + " SET interp_id=?," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE well_id=? AND interp_id=? AND top_id=?", newInterpID, wellID, interpID, getTopID());
        } finally {
            stmt.close();
        }
        audit = temp;
    }

    /**
     * @return the ID of the scheme in the database: its own when connected, else that of the
     * database scheme linked to its workspace scheme (negative when unmatched)
     */
    private int dbSchID() {
        // A connected interval already holds a database ID, and 0 or less means no scheme, so both
        // are returned as they are.
        if (db.isConnected() || schID <= 0) return schID;
        try {
            EnvScheme scheme = db.getEnvScheme(schID);
            if (scheme != null && scheme.getLink() != null) return scheme.getLink().getID();
        } catch (SQLException | SBException e) {
            // treated as unmatched
            e.printStackTrace();
        }
        // Negation keeps an unmatched workspace ID apart from every positive database ID. For
        // example, unmatched workspace scheme 7 gives -7, which no linked database scheme 7
        // equals.
        return -schID;
    }

    /**
     * Two intervals are equivalent when they start at the same sample (the key of IGD_ENV).
     */
    public boolean isFuncEquivalent(SortEntry e) {
        // Only the top sample's sort entry is compared, so intervals with different bases or
        // environments are still equivalent.
        return (e instanceof IGDIntervalEnv) && sampleKey(((IGDIntervalEnv) e).topSample).equals(sampleKey(topSample));
    }

    private boolean overlaps(IGDIntervalEnv e) {
        // Comparisons are strict and in whole centimetres, so intervals that only touch do not
        // overlap. For example, 100–200 cm and 200–300 cm: 100 < 300 holds, but 200 < 200 fails.
        return cm(topSample) < cm(e.baseSample) && cm(e.topSample) < cm(baseSample);
    }

    /**
     * Update the status of this interval against a list: against its own list an equivalent or
     * overlapping interval is a CONFLICT (otherwise NOTSTORED); against the list of a linked
     * database an equivalent interval gives STORED when it is the same and PARTSTORED when it
     * differs, an overlapping one CONFLICT, and none NOTSTORED.
     */
    public Color updateStatus(List<IGDIntervalEnv> list) {
        if (list == null) return status;
        // The list counts as this interval's own when it contains this interval or when its first
        // element has the same database. An empty list is never its own, so it gives NOTSTORED.
        boolean own = list.contains(this) || (!list.isEmpty() && list.get(0).db == db);
        IGDIntervalEnv match = null;
        boolean overlap = false;
        for (IGDIntervalEnv e : list) {
            // Skipping this interval itself stops it from matching or overlapping itself.
            if (e == this) continue;
            // An equivalent interval is not also tested for overlap. When several intervals are
            // equivalent, the last one in the list is kept.
            if (isFuncEquivalent(e)) match = e;
            else if (overlaps(e)) overlap = true;
        }
        if (own) {
            status = (match != null || overlap) ? CONFLICT : NOTSTORED;
        } else if (match != null) {
            // Every field but the top is compared. Schemes are compared through dbSchID, so a
            // workspace scheme equals the database scheme it is linked to.
            status = (sampleKey(baseSample).equals(sampleKey(match.baseSample)) && dbSchID() == match.dbSchID()
                    && up == match.up && ud == match.ud && lp == match.lp && ld == match.ld && qual == match.qual)
                    ? STORED : PARTSTORED;
        } else {
            status = overlap ? CONFLICT : NOTSTORED;
        }
        return status;
    }

    @Override
    public String getSortEntry() {
        // The key starts with the top sample's entry, followed by '-' and the base sample's entry.
        return sampleKey(topSample) + '-' + sampleKey(baseSample);
    }

    /**
     * Write the interval as an EnvironmentInterval element.
     * @return IDs of the users referred to
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Builds an indent of the given number of spaces; child elements are indented three spaces
        // more.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        String ind2 = ind + "   ";
        out.write(ind + "<EnvironmentInterval>\n");
        out.write(ind2 + "<SchemeID>" + schID + "</SchemeID>\n");
        IGDIntervalZone.writeXMLSample(out, ind2, "Top", topSample, units);
        IGDIntervalZone.writeXMLSample(out, ind2, "Base", baseSample, units);
        out.write(ind2 + "<UpperProximal>" + up + "</UpperProximal>\n");
        out.write(ind2 + "<UpperDistal>" + ud + "</UpperDistal>\n");
        out.write(ind2 + "<LowerProximal>" + lp + "</LowerProximal>\n");
        out.write(ind2 + "<LowerDistal>" + ld + "</LowerDistal>\n");
        out.write(ind2 + "<Qualifier>" + qual + "</Qualifier>\n");
        // The audit is written inside the element at the deeper indent, and the user IDs it
        // returns are passed back to the caller.
        LinkedList<Integer> userIDs = audit.writeXML(out, indent + 3);
        out.write(ind + "</EnvironmentInterval>\n");
        return userIDs;
    }

    /**
     * Write the interval to a DEX file.
     */
    void writeDEX(FileWriter out, String eol, char units, DateFormat df) throws IOException {
        out.write("Palaeoenvironment = " + toString() + eol);
        out.write("   Scheme id : " + schID + eol);
        out.write("   Top sample : " + topSample.toString(units) + eol);
        out.write("   Base sample : " + baseSample.toString(units) + eol);
        out.write("   Upper proximal : " + up + eol);
        out.write("   Upper distal : " + ud + eol);
        out.write("   Lower proximal : " + lp + eol);
        out.write("   Lower distal : " + ld + eol);
        // The qualifier line is written only when the qualifier is above 0, and the modified line
        // only when a modification time is known.
        if (qual > 0) out.write("   Qualifier : " + qual + eol);
        if (audit.modified != null) out.write("   Modified : " + df.format(audit.modified) + eol);
    }

    /**
     * @return the environments as "up-ud / lp-ld" (scheme entry numbers), '?' added when
     * qualified
     */
    @Override
    public String toString() {
        // For example, up 2, ud 5, lp 3, ld 6 with qualifier 1 gives "2-5 / 3-6 ?".
        return up + "-" + ud + " / " + lp + "-" + ld + (qual > 0 ? " ?" : "");
    }

    public int getSchID() {
        return schID;
    }

    public int getUp() {
        return up;
    }

    public int getUd() {
        return ud;
    }

    public int getLp() {
        return lp;
    }

    public int getLd() {
        return ld;
    }

    /** @return the qualifier (0 for none, above 0 for a questionable interpretation) */
    public int getQual() {
        return qual;
    }

// <editor-fold defaultstate="collapsed" desc="IGDIntervalEnv.Builder">
    /**
     * Builder for palaeoenvironment intervals. build() gives an interval in memory;
     * build(wellID, interpID, stmt) also stores it when the database is connected.
     */
    public static class Builder {

        private final SBdb sbdb;
        Sample topSample;
        Sample baseSample;
        private final int schID;
        private int up;
        private int ud;
        private int lp;
        private int ld;
        private int qual;
        private Audit audit = new Audit();
        /**
         * Builders start as NOTSTORED; parse and load set status directly before calling build.
         */
        Color status = SbugsStatus.NOTSTORED;

        public Builder(SBdb sbdb, Sample topSample, Sample baseSample, int schID) {
            // Samples may be null here; build rejects a missing one.
            if (sbdb == null) throw new IllegalArgumentException("Illegal argument to IGDIntervalEnv.Builder: sbdb must not be null");
            this.sbdb = sbdb;
            this.topSample = topSample;
            this.baseSample = baseSample;
            this.schID = schID;
        }

        public Builder up(int up) {
            this.up = up;
            return this;
        }

        public Builder ud(int ud) {
            this.ud = ud;
            return this;
        }

        public Builder lp(int lp) {
            this.lp = lp;
            return this;
        }

        public Builder ld(int ld) {
            this.ld = ld;
            return this;
        }

        public Builder qual(int qual) {
            this.qual = qual;
            return this;
        }

        public Builder audit(Audit audit) {
            // A null audit keeps the builder's current one.
            if (audit != null) this.audit = audit;
            return this;
        }

        public static Builder copyOf(IGDIntervalEnv env) {
            return copyOf(env, env.topSample, env.baseSample);
        }

        /**
         * Copy an interval into a builder with new top and base samples.
         */
        public static Builder copyOf(IGDIntervalEnv env, Sample topSample, Sample baseSample) {
            // The new builder uses the interval's own database. Its audit is a new Audit made from
            // the interval's audit rather than the same object.
            Builder b = new Builder(env.db, topSample, baseSample, env.schID);
            b.up = env.up;
            b.ud = env.ud;
            b.lp = env.lp;
            b.ld = env.ld;
            b.qual = env.qual;
            b.audit = new Audit(env.audit);
            return b;
        }

        /**
         * Build the interval in memory.
         * @throws IllegalStateException if a sample is missing, the base is above the top or an
         * environment limit is not set (message starting "Attempt to build env interval")
         */
        public IGDIntervalEnv build() {
            if (topSample == null || baseSample == null) {
                throw new IllegalStateException("Attempt to build palaeoenvironment interval with no top or base sample");
            }
            // The check is in whole centimetres, so a base that is less than a centimetre above
            // the top within the same centimetre still builds. A base equal to the top gives a
            // one-sample interval.
            if (cm(baseSample) < cm(topSample)) {
                throw new IllegalStateException("Attempt to build palaeoenvironment interval with base " + baseSample + " above top " + topSample);
            }
            // Every environment limit must be positive; 0 is the builder's unset default.
            if (up <= 0 || ud <= 0 || lp <= 0 || ld <= 0) {
                throw new IllegalStateException("Attempt to build env interval with unset environment: " + up + "-" + ud + " / " + lp + "-" + ld);
            }
            return new IGDIntervalEnv(this);
        }

        /**
         * Build the interval and store it when the database is connected.
         * @param stmt statement to use, or null
         */
        public IGDIntervalEnv build(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
            IGDIntervalEnv env = build();
            // Without a connected database the interval is only built in memory and keeps the
            // builder's status.
            if (sbdb.isConnected()) env.store(stmt, wellID, interpID);
            return env;
        }

        @Override
        public String toString() {
            return up + "-" + ud + " / " + lp + "-" + ld + " (" + topSample + " - " + baseSample + ")";
        }
    }
// </editor-fold>
}
