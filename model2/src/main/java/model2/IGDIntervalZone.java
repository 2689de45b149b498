/*
 * Models one stratigraphic interval of a well and moves it between three forms: a row of table
 * IGD, an in-memory object owned by a connected database or a workspace, and an XML or DEX text
 * record. Intervals are built through Builder.build(), which checks samples, hierarchy level and
 * units before calling the private constructor; fromRow() feeds load() and loadAll() the same way.
 * The copying constructors translate scheme, unit, sample and analyst IDs between a workspace and
 * a database through getLink() links. store, update, move, delete and the boundary setters address
 * the row by the KEY columns, and updateStatus() compares an interval with a list from its own or
 * a linked database to set its status colour.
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An interpreted stratigraphic interval (zone) of a well: a lithostratigraphic (IGD type 2),
 * chronostratigraphic (3) or biostratigraphic (4) interval at a hierarchy level of a scheme,
 * between a top and a base sample. The interval names an upper and, optionally, a lower unit of
 * the scheme (or informal names), with boundary types at top and base. Stored in table IGD, keyed
 * by well, interpretation, type, scheme, hierarchy level and top sample.
 */
public class IGDIntervalZone extends IGDInterval {

    /**
     * Names of the boundary types: bnds[i] names boundary type i+1. Type 0 is no boundary.
     * Types 4 and 5 are unconformities.
     */
    public static final String[] bnds = {"Uncertain", "Approximate", "Conformable", "Unconformity",
        "Major unconformity", "Anticline", "Syncline", "Fault"};

    /** Names of the hierarchy levels (1 = first name) of lithostratigraphic intervals. */
    private static final String[] LSTRAT_LEVELS = {"Supergroup", "Group", "Formation", "Member", "Bed"};
    /** Names of the hierarchy levels of chronostratigraphic intervals. */
    private static final String[] CHRONO_LEVELS = {"Eonothem", "Erathem", "System", "Series", "Stage", "Substage"};
    /** Names of the hierarchy levels of biozones. */
    private static final String[] BIO_LEVELS = {"Superzone", "Zone", "Subzone"};
    /** Names of the hierarchy levels of sequence units. */
    private static final String[] SEQUENCE_LEVELS = {"Sequence set", "Sequence", "Systems tract"};

    /** IGD type: 2 lithostrat, 3 chronostrat, 4 biozone. */
    int igdType;
    /**
     * ID of the scheme the units belong to; 0 or less means no scheme, which makes unitName fall
     * back to informal names and skips the unit checks in build().
     */
    private int schID;
    /**
     * Hierarchy level, a 1-based index into the level names of igdType; part of the row key and of
     * equivalence.
     */
    private int hier;
    /**
     * User IDs of the top and base analysts; 0 means none, and only positive IDs are translated,
     * written to XML or replaced by setAnalyst.
     */
    private int topAnalyst;
    private int baseAnalyst;
    /**
     * Boundary types at top and base: 0 for none, else a 1-based index into bnds.
     */
    private int topBnd;
    private int baseBnd;
    /**
     * Whether the upper unit is questionable; it puts a '?' before the upper name and is stored as
     * "Y" or "N".
     */
    private boolean qUzone;
    /**
     * Unit ID of the upper unit in the scheme, 0 for none; the builder clamps negative IDs to 0.
     */
    private int uppZone;
    /**
     * Informal upper name, shown when uppZone does not resolve to a unit of the scheme.
     */
    private String uppInf;
    /**
     * Lower-unit counterparts of qUzone, uppZone and uppInf; a lower name that is empty or equal
     * to the upper one is left out of the displayed name.
     */
    private boolean qLzone;
    private int lowZone;
    private String lowInf;
    /** Separator shown between the upper and lower names (a dash when not set). */
    private String sep;

    /**
     * Maps an IGD type to its level-name table; unknown types get an empty array, so getNHier
     * returns 0 and getHierName always falls back to "Level n".
     */
    private static String[] levels(int igdType) {
        switch (igdType) {
            case 2:
                return LSTRAT_LEVELS;
            case 3:
                return CHRONO_LEVELS;
            case 4:
                return BIO_LEVELS;
            case 10:
                return SEQUENCE_LEVELS;
            default:
                return new String[0];
        }
    }

    /**
     * Number of hierarchy levels of an IGD type; levels run from 1 to this number.
     * @param igdType 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence
     * @param includeSubdivisions true to count the finest level (bed, substage, subzone,
     * systems tract) as well
     */
    public static int getNHier(int igdType, boolean includeSubdivisions) {
        int n = levels(igdType).length;
        // Leaving out subdivisions drops the last, finest level: for type 2 the 5 names give 4. An
        // empty table stays 0 instead of becoming -1.
        return includeSubdivisions || n == 0 ? n : n - 1;
    }

    /**
     * @return the usual hierarchy level of new intervals and units of a type: formation,
     * stage, zone or sequence
     * @throws SBException for an unknown IGD type
     */
    public static int getDefaultHier(int igdType) throws SBException {
        // Each default is a 1-based level: 3 is "Formation" in LSTRAT_LEVELS, 5 is "Stage", and 2
        // is "Zone" or, for type 10, "Sequence".
        switch (igdType) {
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 2;
            case 10:
                return 2;
            default:
                throw new SBException("Unknown IGD type: " + igdType);
        }
    }

    /**
     * @return the name of a hierarchy level of a type, e.g. "Stage", or "Level n" if unnamed
     */
    static String getHierName(int igdType, int hier) {
        String[] names = levels(igdType);
        // For example, getHierName(3, 5) gives "Stage", while getHierName(4, 4) lies beyond the
        // three biozone names and gives "Level 4".
        if (hier >= 1 && hier <= names.length) return names[hier - 1];
        return "Level " + hier;
    }

    /**
     * @return the boundary type named by the string (ignoring case) or given as a number; 0 (no
     * boundary) for null or an unknown name
     */
    public static int getBoundaryTypeFromString(String bnd) {
        if (bnd == null) return 0;
        // Trimming lets " Fault " match. Names are tried before numbers, so "fault" gives 8.
        bnd = bnd.trim();
        for (int i = 0; i < bnds.length; i++) {
            if (bnds[i].equalsIgnoreCase(bnd)) return i + 1;
        }
        try {
            // A numeric string is accepted from 0 to bnds.length: "3" gives 3, while "9", "-1" or
            // unparsable text give 0.
            int b = Integer.parseInt(bnd);
            if (b >= 0 && b <= bnds.length) return b;
        } catch (NumberFormatException e) {
            // not a number: unknown
        }
        return 0;
    }

    /**
     * @return true for the unconformable boundary types (unconformity, major unconformity)
     */
    public static boolean isUnconformableBnd(int bnd) {
        // The numbers are 1-based positions in bnds: 4 is "Unconformity" and 5 is "Major
        // unconformity".
        return bnd == 4 || bnd == 5;
    }

    private static String bndName(int bnd) {
        // Out-of-range types, including 0, give an empty name, so getTopBnd, getBaseBnd and
        // writeDEX never index past bnds.
        return (bnd >= 1 && bnd <= bnds.length) ? bnds[bnd - 1] : "";
    }

    /**
     * Called from Builder.build() after its checks and from Builder.getName() without them. The
     * fields are taken as they stand, and the builder's Audit object becomes this interval's audit
     * without a new Audit being made.
     */
    private IGDIntervalZone(Builder b) {
        db = b.sbdb;
        igdType = b.igdType;
        topSample = b.topSample;
        baseSample = b.baseSample;
        hier = b.hier;
        schID = b.schID;
        topAnalyst = b.topAnalyst;
        baseAnalyst = b.baseAnalyst;
        topBnd = b.topBnd;
        baseBnd = b.baseBnd;
        qUzone = b.qUzone;
        uppZone = b.uppZone;
        uppInf = b.uppInf;
        qLzone = b.qLzone;
        lowZone = b.lowZone;
        lowInf = b.lowInf;
        sep = b.sep;
        audit = b.audit;
        status = b.status;
    }

    /** Copy every field except database, samples, audit and status. */
    private void copyFields(IGDIntervalZone z) {
        // Used by the copy constructors, load and update. The caller sets db, samples, audit and
        // status itself, because those differ per database.
        igdType = z.igdType;
        schID = z.schID;
        hier = z.hier;
        topAnalyst = z.topAnalyst;
        baseAnalyst = z.baseAnalyst;
        topBnd = z.topBnd;
        baseBnd = z.baseBnd;
        qUzone = z.qUzone;
        uppZone = z.uppZone;
        uppInf = z.uppInf;
        qLzone = z.qLzone;
        lowZone = z.lowZone;
        lowInf = z.lowInf;
        sep = z.sep;
    }

    /**
     * Copy a workspace interval into a database: samples, scheme, units and analysts are replaced
     * by the database objects they are matched to. The copy is not stored.
     * @throws SBException if a sample, the scheme or an analyst is not matched
     */
    IGDIntervalZone(SBdb db, IGDIntervalZone ws) throws SQLException, SBException {
        this.db = db;
        copyFields(ws);
        // Both samples must already be matched; linkedSample throws otherwise, so the copy fails
        // before any scheme or unit translation.
        topSample = linkedSample(ws.topSample);
        baseSample = linkedSample(ws.baseSample);
        // Translation runs only for a positive scheme ID; otherwise schID, uppZone and lowZone
        // keep the workspace values set by copyFields.
        if (ws.schID > 0) {
            IGDScheme wsScheme = ws.db.getIGDScheme(ws.schID);
            if (wsScheme == null || wsScheme.getLink() == null) {
                throw new SBException("Stratigraphic scheme of interval '" + ws + "' is not matched to the database");
            }
            schID = wsScheme.getLink().getSchID();
            IGDUnit unit = wsScheme.findUnit(ws.uppZone);
            // A unit with no database link becomes ID 0, and its name is kept as the informal name
            // unless one is already set, so the name shown stays the same. For example, unmatched
            // workspace unit "X" with an empty uppInf gives uppZone 0 and uppInf "X".
            uppZone = (unit != null && unit.getLink() != null) ? unit.getLink().getUnitID() : 0;
            if (unit != null && uppZone == 0 && (uppInf == null || uppInf.isEmpty())) uppInf = unit.getName();
            unit = wsScheme.findUnit(ws.lowZone);
            lowZone = (unit != null && unit.getLink() != null) ? unit.getLink().getUnitID() : 0;
            if (unit != null && lowZone == 0 && (lowInf == null || lowInf.isEmpty())) lowInf = unit.getName();
        }
        // Analyst IDs of 0 stay 0; an unmatched positive ID throws.
        topAnalyst = linkedUser(ws.db, ws.topAnalyst);
        baseAnalyst = linkedUser(ws.db, ws.baseAnalyst);
        // A new audit is built for the target database from the workspace audit. Status is
        // NOTSTORED because nothing is written until store or update.
        audit = new Audit(db, ws.db, ws.audit);
        status = NOTSTORED;
    }

    /**
     * Copy a database interval into a workspace well. The samples must already be in the
     * workspace well; the scheme is copied into the workspace if it is not there yet and the
     * analysts are added to the workspace users.
     */
    IGDIntervalZone(SBdb ws, IGDIntervalZone dbZone, WsWell wsWell) throws SQLException, SBException {
        this.db = ws;
        copyFields(dbZone);
        // Samples are looked up by the database sample IDs, so the workspace well must already
        // hold samples with those IDs; if either is missing the constructor throws.
        topSample = wsWell.getSample(dbZone.getTopID());
        baseSample = wsWell.getSample(dbZone.getBaseID());
        if (topSample == null || baseSample == null) {
            throw new SBException("Samples of interval '" + dbZone + "' are not in workspace well " + wsWell);
        }
        if (dbZone.schID > 0) {
            IGDScheme dbScheme = dbZone.db.getIGDScheme(dbZone.schID);
            if (dbScheme != null) {
                // workspaceScheme may add a copy of the database scheme to the workspace, and that
                // addition stays even if a later step throws.
                IGDScheme wsScheme = workspaceScheme(ws, dbScheme);
                schID = wsScheme.getSchID();
                // Units with no workspace unit linked to them become 0. Unlike the opposite
                // direction, no informal name is filled in here.
                uppZone = workspaceUnitID(wsScheme, dbScheme, dbZone.uppZone);
                lowZone = workspaceUnitID(wsScheme, dbScheme, dbZone.lowZone);
            }
        }
        // The analysts keep their database user IDs; fillUser is called with the source database
        // to make those IDs known in the workspace.
        if (topAnalyst > 0) ws.fillUser(dbZone.db, topAnalyst);
        if (baseAnalyst > 0) ws.fillUser(dbZone.db, baseAnalyst);
        // The audit is copied and then filled for the workspace. Status is STORED because the
        // interval mirrors a stored row.
        audit = new Audit(dbZone.audit);
        audit.fillWorkspace(dbZone.db, ws);
        status = STORED;
    }

    /**
     * Read an interval from an IGDInterval element written by writeXML. Samples are found by
     * sample ID, or else by depth and type, in the workspace well.
     */
    IGDIntervalZone(SBdb db, WsWell well, Element xml) throws SQLException, SBException, ParseException {
        this.db = db;
        // Missing children take defaults: type and scheme 0, hierarchy 1, boundaries and analysts
        // 0. The result does not pass through the builder's checks.
        igdType = intChild(xml, "Type", 0);
        schID = intChild(xml, "SchemeID", 0);
        hier = intChild(xml, "Hierarchy", 1);
        topSample = xmlSample(well, xml, "Top");
        baseSample = xmlSample(well, xml, "Base");
        if (topSample == null) throw new SBException("Top sample of interval not found in well " + well);
        // A missing base gives a spot interval that uses the top as its base, while a missing top
        // is fatal.
        if (baseSample == null) baseSample = topSample;
        topBnd = intChild(xml, "TopBoundary", 0);
        baseBnd = intChild(xml, "BaseBoundary", 0);
        topAnalyst = intChild(xml, "TopAnalyst", 0);
        baseAnalyst = intChild(xml, "BaseAnalyst", 0);
        uppZone = intChild(xml, "UpperUnitID", 0);
        uppInf = xml.getChildText("UpperInformal");
        // The questionable flags are true only for the text "true" in any case; any other text or
        // a missing child gives false. writeXML writes them as "true" or "false".
        qUzone = "true".equalsIgnoreCase(xml.getChildTextNormalize("UpperQuestionable"));
        lowZone = intChild(xml, "LowerUnitID", 0);
        lowInf = xml.getChildText("LowerInformal");
        qLzone = "true".equalsIgnoreCase(xml.getChildTextNormalize("LowerQuestionable"));
        sep = xml.getChildText("Separator");
        // Without an Audit child, the audit field is left as it was.
        Element el = xml.getChild("Audit");
        if (el != null) audit = new Audit(db, el);
        status = NOTSTORED;
    }

    static int intChild(Element xml, String name, int def) {
        String strg = xml.getChildTextNormalize(name);
        // Empty or missing text gives the default; non-numeric text throws NumberFormatException,
        // which is not caught here.
        return (strg != null && strg.length() > 0) ? Integer.parseInt(strg) : def;
    }

    /**
     * Find the sample of one end of an interval in an XML element: by the prefix + "SampleID"
     * child, or by the prefix + "Depth" (well units) and prefix + "Type" children.
     */
    static Sample xmlSample(Well well, Element xml, String prefix) {
        // The sample ID is tried first. Depth and type are used only when the ID is 0 or not found
        // in the well.
        int id = intChild(xml, prefix + "SampleID", 0);
        Sample sample = id > 0 ? well.getSample(id) : null;
        String depth = xml.getChildTextNormalize(prefix + "Depth");
        if (sample == null && depth != null) {
            // The depth is read in the well's units and converted with SB.convToM before the
            // lookup, together with the type text.
            sample = well.getSample(SB.convToM(Double.parseDouble(depth), well.getWellUnits()),
                    xml.getChildTextNormalize(prefix + "Type"), false);
        }
        return sample;
    }

    /** Write the sample of one end of an interval as read by xmlSample. */
    static void writeXMLSample(BufferedWriter out, String ind, String prefix, Sample sample, char units) throws IOException {
        // A null sample writes nothing, so xmlSample later returns null for that end.
        if (sample == null) return;
        out.write(ind + "<" + prefix + "SampleID>" + sample.getSampID() + "</" + prefix + "SampleID>\n");
        // All three children are written, so xmlSample can fall back to depth and type when the ID
        // is not found.
        out.write(ind + "<" + prefix + "Depth>" + sample.getDepth(units) + "</" + prefix + "Depth>\n");
        out.write(ind + "<" + prefix + "Type>" + SB.getXMLstring(sample.getType()) + "</" + prefix + "Type>\n");
    }

    /** @return the database sample matched to a workspace sample */
    static Sample linkedSample(Sample wsSample) throws SBException {
        // A null sample maps to null; a sample without a link throws.
        if (wsSample == null) return null;
        if (wsSample.getLink() == null) throw new SBException("Sample " + wsSample + " is not matched to the database");
        return wsSample.getLink();
    }

    /** @return the database user ID matched to a workspace user ID (0 stays 0) */
    static int linkedUser(SBdb ws, int userID) throws SQLException, SBException {
        // IDs of 0 or below mean no analyst and map to 0 without a lookup.
        if (userID <= 0) return 0;
        Userdef user = ws.getUser(userID);
        if (user == null || user.getLink() == null) {
            throw new SBException("Analyst " + (user != null ? user.getAbr() : "ID " + userID) + " is not matched to the database");
        }
        return user.getLink().getUsrID();
    }

    /**
     * @return the workspace scheme linked to a database scheme, copying the database scheme into
     * the workspace when there is none
     */
    static IGDScheme workspaceScheme(SBdb ws, IGDScheme dbScheme) throws SQLException, SBException {
        // Searches only the workspace schemes of the same IGD type, matching by identity of the
        // linked database object.
        for (IGDScheme s : ws.getIGDSchemes(dbScheme.getIGDType())) {
            if (s.getLink() == dbScheme) return s;
        }
        // When no scheme matches, the database scheme is copied and added, and the added scheme is
        // returned.
        return ws.addIGDScheme(IGDScheme.copyToWorkspace(ws, dbScheme));
    }

    private static int workspaceUnitID(IGDScheme wsScheme, IGDScheme dbScheme, int dbUnitID) throws SQLException {
        // Scans the workspace units for the one linked to the database unit ID. The result is 0
        // when the ID is not positive or no unit links to it.
        if (dbUnitID <= 0) return 0;
        for (IGDUnit u : wsScheme.getUnits()) {
            if (u.getLink() != null && u.getLink().getUnitID() == dbUnitID) return u.getUnitID();
        }
        return 0;
    }

    /**
     * Reload an interval from the database.
     * @param zone the interval to refresh in place, or null to load a new one
     * @return the refreshed or new interval
     */
    static IGDIntervalZone load(SBdb db, int igdType, int topID, int schID, int interpID, Well well, int hier,
            IGDIntervalZone zone) throws SQLException, SBException {
        // The WHERE clause binds all six key columns in order; only the first row of the result is
        // read.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("IGD")
                + " WHERE well_id=? AND interp_id=? AND igd_type=? AND top_id=? AND sch_id=? AND hier=?",
                well.wellID, interpID, igdType, topID, schID, hier);
        IGDIntervalZone loaded;
        try {
            ResultSet rs = ps.executeQuery();
            // An empty result throws, leaving any passed-in zone unchanged.
            if (!rs.next()) {
                throw new SBException("No interval found in well " + well + " for top sample ID " + topID);
            }
            // The row goes through fromRow and build(), so a row that fails the builder checks
            // throws IllegalStateException here.
            loaded = fromRow(db, well, igdType, rs).build();
        } finally {
            // The statement is closed even when reading fails.
            ps.close();
        }
        if (zone == null) return loaded;
        // Refreshing in place keeps the same object, so existing references see the new fields,
        // samples and audit taken from the loaded copy.
        zone.copyFields(loaded);
        zone.topSample = loaded.topSample;
        zone.baseSample = loaded.baseSample;
        zone.audit = loaded.audit;
        zone.status = STORED;
        return zone;
    }

    /**
     * Load every interval of the database into the interpretations of the given wells.
     * @return the number of intervals loaded
     */
    static int loadAll(SBdb db, HashMap<Integer, Well> wells, HashMap<Integer, InterpHdr> interps)
            throws SQLException, SBException {
        int n = 0;
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery("SELECT well_id,interp_id,igd_type," + sqlFields()
                    + " FROM " + db.DBTableName("IGD")));
            while (rs.next()) {
                Well well = wells.get(rs.getInt("well_id"));
                // Rows of wells not in the map are skipped.
                if (well == null) continue;
                WellInterp wellInterp = well.getAddInterp(rs.getInt("interp_id"), interps);
                try {
                    wellInterp.insertZone(fromRow(db, well, rs.getInt("igd_type"), rs).build());
                    n++;
                } catch (IllegalStateException e) {
                    System.out.println("Interval not loaded in well " + well + ": " + e.getMessage());
                }
            }
        } finally {
            stmt.close();
        }
        return n;
    }

    private static String sqlFields() {
        // Column list shared by load and loadAll, so that fromRow finds every column it reads by
        // name; the audit columns come from Audit.
        return "hier,top_id,base_id,top_analy,base_analy,top_bnd,base_bnd,sch_id,q_uzone,upp_zone,upp_inf,"
                + "q_lzone,low_zone,low_inf,sep," + Audit.sqlFieldString();
    }

    /** A builder filled from the current row of a query selecting sqlFields(). */
    private static Builder fromRow(SBdb db, Well well, int igdType, ResultSet rs) throws SQLException {
        int topID = rs.getInt("top_id");
        int baseID = rs.getInt("base_id");
        // A base_id of 0 means a spot interval: top_id is used for the base.
        if (baseID == 0) baseID = topID;
        Builder b = new Builder(db, igdType, well.getSample(topID), well.getSample(baseID), rs.getInt("hier"), rs.getInt("sch_id"));
        // The questionable flags are stored as text; only values starting with "Y" count as true,
        // so null or "N" give false.
        String qU = rs.getString("q_uzone");
        String qL = rs.getString("q_lzone");
        // Unit IDs are clamped to 0, so negative stored values read as no unit.
        b.topAnalyst(rs.getInt("top_analy")).baseAnalyst(rs.getInt("base_analy")).topBnd(rs.getInt("top_bnd"))
                .baseBnd(rs.getInt("base_bnd")).uppZone(Math.max(0, rs.getInt("upp_zone"))).uppInf(rs.getString("upp_inf"))
                .qUzone(qU != null && qU.startsWith("Y")).lowZone(Math.max(0, rs.getInt("low_zone")))
                .lowInf(rs.getString("low_inf")).qLzone(qL != null && qL.startsWith("Y")).sep(rs.getString("sep"))
                .audit(new Audit(rs));
        // Marked STORED because it comes from the table; the constructor copies this status into
        // the interval.
        b.status = STORED;
        return b;
    }

    /**
     * Insert this interval in the database.
     */
    void store(int wellID, int interpID) throws SQLException {
        // Only intervals of a connected database are inserted; a workspace interval throws before
        // any SQL runs.
        if (!db.isConnected()) throw new IllegalStateException("Attempt to store workspace interval " + this);
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("IGD") + " (well_id,interp_id,igd_type,sch_id,hier,top_id,base_id,"
                    + "top_analy,base_analy,top_bnd,base_bnd,q_uzone,upp_zone,upp_inf,q_lzone,low_zone,low_inf,sep,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            IGDInterval.execute(db, sql, wellID, interpID, igdType, schID, hier, getTopID(), getBaseID(), topAnalyst,
                    baseAnalyst, topBnd, baseBnd, qUzone ? "Y" : "N", uppZone, uppInf, qLzone ? "Y" : "N", lowZone, lowInf, sep);
        } finally {
            stmt.close();
        }
        // Set only after the insert returns without an exception.
        status = STORED;
    }

    /**
     * Row key shared by delete, update, move and the boundary setters; its six parameters must
     * follow any SET values in exactly this order.
     */
    private static final String KEY = " WHERE well_id=? AND interp_id=? AND igd_type=? AND sch_id=? AND hier=? AND top_id=?";

    /**
     * Delete this interval from the database (nothing is done without a connected database).
     */
    void delete(int wellID, int interpID) throws SQLException {
        // Without a connected database, the status is left as it is.
        if (!db.isConnected()) return;
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD") + KEY, wellID, interpID, igdType, schID, hier, getTopID());
        status = NOTSTORED;
    }

    /**
     * Update this database interval from a workspace interval derived from it.
     */
    void update(IGDIntervalZone ws, int wellID, int interpID) throws SQLException, SBException {
        // The workspace interval is first translated to database IDs. That step throws SBException
        // for anything unmatched, before any SQL runs.
        IGDIntervalZone conv = new IGDIntervalZone(db, ws);
        // The update builds its audit SQL from a copy of the audit, which replaces this.audit only
        // after the UPDATE has run.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "UPDATE " + db.DBTableName("IGD") + " SET sch_id=?,hier=?,top_id=?,base_id=?,top_analy=?,base_analy=?,"
                    + "top_bnd=?,base_bnd=?,q_uzone=?,upp_zone=?,upp_inf=?,q_lzone=?,low_zone=?,low_inf=?,sep=?,"
                    + temp.sqlUpdate(db, stmt, false) + KEY;
            // The SET values come from conv, but the key values come from this object's current
            // fields. A changed scheme, level or top sample therefore rewrites the row's key,
            // while the type never changes.
            IGDInterval.execute(db, sql, conv.schID, conv.hier, conv.getTopID(), conv.getBaseID(), conv.topAnalyst,
                    conv.baseAnalyst, conv.topBnd, conv.baseBnd, conv.qUzone ? "Y" : "N", conv.uppZone, conv.uppInf,
                    conv.qLzone ? "Y" : "N", conv.lowZone, conv.lowInf, conv.sep,
                    wellID, interpID, igdType, schID, hier, getTopID());
        } finally {
            stmt.close();
        }
        // This object then takes conv's fields and samples, so its key matches the updated row
        // again.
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
        // Uses the same copy-then-assign step for the audit as update. Only the row's interp_id
        // changes; the object holds no interpretation ID.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            IGDInterval.execute(db, "UPDATE " + db.DBTableName("IGD") + " SET interp_id=?," + temp.sqlUpdate(db, stmt, false) + KEY,
                    newInterpID, wellID, interpID, igdType, schID, hier, getTopID());
        } finally {
            stmt.close();
        }
        audit = temp;
    }

    /**
     * Set the top boundary type, in the database too when connected.
     */
    void setTopBnd(SBdb sbdb, int wellID, int interpID, int igdType, int bnd) throws SQLException {
        // The database passed in is used for the row. The row is updated only when that database
        // is given and connected, but the field is always set.
        if (sbdb != null && sbdb.isConnected()) {
            IGDInterval.execute(sbdb, "UPDATE " + sbdb.DBTableName("IGD") + " SET top_bnd=?" + KEY,
                    bnd, wellID, interpID, igdType, schID, hier, getTopID());
        }
        topBnd = bnd;
    }

    /**
     * Set the base boundary type, in the database too when connected.
     */
    void setBaseBnd(SBdb sbdb, int wellID, int interpID, int igdType, int bnd) throws SQLException {
        if (sbdb != null && sbdb.isConnected()) {
            IGDInterval.execute(sbdb, "UPDATE " + sbdb.DBTableName("IGD") + " SET base_bnd=?" + KEY,
                    bnd, wellID, interpID, igdType, schID, hier, getTopID());
        }
        baseBnd = bnd;
    }

    /**
     * Set the analyst of the audit and of the boundaries that have one. Only for intervals not
     * attached to a connected database.
     */
    void setAnalyst(Userdef analyst) throws SBException {
        // Only for unconnected intervals. The audit analyst is always replaced, but a boundary
        // analyst only when one is already set, so a boundary without an analyst stays without.
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for interval: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
        if (topAnalyst > 0) topAnalyst = analyst.getUsrID();
        if (baseAnalyst > 0) baseAnalyst = analyst.getUsrID();
    }

    /**
     * @return the scheme ID this interval has in the database: its own when connected, else that
     * of the database scheme linked to its workspace scheme (negative when unmatched)
     */
    private int dbSchID() {
        // For example, a workspace interval with schID 7 linked to database scheme 12 gives 12; if
        // it is unlinked it gives -7, which never equals a positive database ID.
        if (db.isConnected() || schID <= 0) return schID;
        try {
            IGDScheme scheme = db.getIGDScheme(schID);
            if (scheme != null && scheme.getLink() != null) return scheme.getLink().getSchID();
        } catch (SQLException e) {
            // treated as unmatched
            e.printStackTrace();
        }
        return -schID;
    }

    private boolean sameScheme(IGDIntervalZone z) {
        // In the same database the raw IDs are compared; across databases the database scheme IDs
        // from dbSchID are compared.
        if (z.db == db) return z.schID == schID;
        return z.dbSchID() == dbSchID();
    }

    /**
     * Two intervals are equivalent when they have the same type, hierarchy level, scheme (through
     * the scheme links for intervals of different databases) and top sample.
     */
    public boolean isFuncEquivalent(SortEntry e) {
        if (!(e instanceof IGDIntervalZone)) return false;
        IGDIntervalZone z = (IGDIntervalZone) e;
        // Top samples are compared through sampleKey rather than as objects, so intervals of
        // different databases can match.
        return z.igdType == igdType && z.hier == hier && sameScheme(z) && sampleKey(z.topSample).equals(sampleKey(topSample));
    }

    private boolean overlaps(IGDIntervalZone z) {
        // The comparisons are strict, so intervals that only touch do not overlap. For example,
        // 100–200 against 200–300: 100 < 300 holds but 200 < 200 fails, so there is no overlap.
        return cm(topSample) < cm(z.baseSample) && cm(z.topSample) < cm(baseSample);
    }

    /**
     * Update the status of this interval against a list: against its own list an equivalent or
     * overlapping interval of the same level and scheme is a CONFLICT (otherwise NOTSTORED);
     * against the list of a linked database an equivalent interval gives STORED when it is the
     * same and PARTSTORED when it differs, an overlapping one CONFLICT, and none NOTSTORED.
     */
    public Color updateStatus(List<IGDIntervalZone> list) {
        if (list == null) return status;
        // The list counts as this interval's own when it contains it or when its first element has
        // the same database; an empty list counts as a linked list.
        boolean own = list.contains(this) || (!list.isEmpty() && list.get(0).db == db);
        IGDIntervalZone match = null;
        boolean overlap = false;
        for (IGDIntervalZone z : list) {
            // Only intervals of the same type, level and scheme are compared; if several are
            // equivalent, the last one becomes the match.
            if (z == this || z.igdType != igdType || z.hier != hier || !sameScheme(z)) continue;
            if (isFuncEquivalent(z)) match = z;
            else if (overlaps(z)) overlap = true;
        }
        if (own) {
            // In its own list, any other equivalent or overlapping interval is a conflict.
            status = (match != null || overlap) ? CONFLICT : NOTSTORED;
        } else if (match != null) {
            // STORED requires the same name, the same base sample key and the same boundary types;
            // type, level, scheme and top already match through equivalence. Analysts and audit
            // are not compared.
            status = (toString().equals(match.toString()) && sampleKey(baseSample).equals(sampleKey(match.baseSample))
                    && topBnd == match.topBnd && baseBnd == match.baseBnd) ? STORED : PARTSTORED;
        } else {
            status = overlap ? CONFLICT : NOTSTORED;
        }
        return status;
    }

    /**
     * @return false if the depth ranges of the two intervals overlap (touching ranges do not)
     */
    public boolean checkDepthBracketing(IGDIntervalZone zone) {
        return !overlaps(zone);
    }

    @Override
    public String getSortEntry() {
        // The level is padded to three digits, e.g. hier 3 gives "003", so entries with the same
        // top key sort by level and then by base.
        String shier = "" + hier;
        while (shier.length() < 3) shier = '0' + shier;
        return sampleKey(topSample) + '-' + shier + '-' + sampleKey(baseSample);
    }

    /**
     * Write the interval as an IGDInterval element.
     * @param database database for the unit names written as comments (this interval's own when
     * null)
     * @return IDs of the users referred to
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units, SBdb database) throws IOException, SQLException {
        // The element is indented by indent spaces and its children by three more.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        String ind2 = ind + "   ";
        // The Name attribute is not read back by the XML constructor.
        out.write(ind + "<IGDInterval Name=\"" + SB.getXMLstring(toString()) + "\">\n");
        out.write(ind2 + "<Type>" + igdType + "</Type>\n");
        out.write(ind2 + "<SchemeID>" + schID + "</SchemeID>\n");
        out.write(ind2 + "<Hierarchy>" + hier + "</Hierarchy>\n");
        writeXMLSample(out, ind2, "Top", topSample, units);
        writeXMLSample(out, ind2, "Base", baseSample, units);
        out.write(ind2 + "<TopBoundary>" + topBnd + "</TopBoundary>\n");
        out.write(ind2 + "<BaseBoundary>" + baseBnd + "</BaseBoundary>\n");
        LinkedList<Integer> userIDs = new LinkedList<>();
        // Analysts are written and collected only when set; their IDs are returned together with
        // the audit's user IDs.
        if (topAnalyst > 0) {
            out.write(ind2 + "<TopAnalyst>" + topAnalyst + "</TopAnalyst>\n");
            userIDs.add(topAnalyst);
        }
        if (baseAnalyst > 0) {
            out.write(ind2 + "<BaseAnalyst>" + baseAnalyst + "</BaseAnalyst>\n");
            userIDs.add(baseAnalyst);
        }
        if (uppZone > 0) out.write(ind2 + "<UpperUnitID>" + uppZone + "</UpperUnitID>\n");
        // Null strings are left out, and the reader then gets null for them.
        if (uppInf != null) out.write(ind2 + "<UpperInformal>" + SB.getXMLstring(uppInf) + "</UpperInformal>\n");
        // Written as "true" or "false", matching the XML constructor's case-insensitive test.
        out.write(ind2 + "<UpperQuestionable>" + qUzone + "</UpperQuestionable>\n");
        if (lowZone > 0) out.write(ind2 + "<LowerUnitID>" + lowZone + "</LowerUnitID>\n");
        if (lowInf != null) out.write(ind2 + "<LowerInformal>" + SB.getXMLstring(lowInf) + "</LowerInformal>\n");
        out.write(ind2 + "<LowerQuestionable>" + qLzone + "</LowerQuestionable>\n");
        if (sep != null) out.write(ind2 + "<Separator>" + SB.getXMLstring(sep) + "</Separator>\n");
        // The audit is nested three spaces deeper, and its user IDs are appended to the list.
        userIDs.addAll(audit.writeXML(out, indent + 3));
        out.write(ind + "</IGDInterval>\n");
        return userIDs;
    }

    /**
     * Write the interval to a DEX file.
     */
    void writeDEX(FileWriter out, String eol, char units, DateFormat df) throws IOException, SQLException {
        out.write("Interval = " + toString() + eol);
        out.write("   Type : " + getIGDName(igdType) + eol);
        // The scheme line is written only when the ID is positive and the scheme is found.
        IGDScheme scheme = schID > 0 ? db.getIGDScheme(schID) : null;
        if (scheme != null) out.write("   Scheme : " + scheme + eol);
        out.write("   Level : " + getHierName(igdType, hier) + eol);
        out.write("   Top sample : " + topSample.toString(units) + eol);
        out.write("   Base sample : " + baseSample.toString(units) + eol);
        // Boundary lines are written only for a set boundary type.
        if (topBnd > 0) out.write("   Top boundary : " + bndName(topBnd) + eol);
        if (baseBnd > 0) out.write("   Base boundary : " + bndName(baseBnd) + eol);
        if (audit.modified != null) out.write("   Modified : " + df.format(audit.modified) + eol);
    }

    /**
     * @param id unit ID or 0
     * @param inf informal name or null
     * @return abbreviation (when wanted and set) or name of the unit, else the informal name
     */
    private String unitName(int id, String inf, boolean useAbrs) {
        // A unit name needs both a unit ID and a scheme. Lookup failures print the stack trace and
        // fall back to the trimmed informal name, or "" when there is none.
        if (id > 0 && schID > 0) {
            try {
                IGDScheme scheme = db.getIGDScheme(schID);
                IGDUnit unit = scheme != null ? scheme.findUnit(id) : null;
                if (unit != null) {
                    // The abbreviation is used only when asked for and non-empty.
                    return (useAbrs && unit.getAbr() != null && !unit.getAbr().isEmpty()) ? unit.getAbr() : unit.getName();
                }
            } catch (SQLException e) {
                // fall back to the informal name
                e.printStackTrace();
            }
        }
        return inf != null ? inf.trim() : "";
    }

    private static String zoneName(String upp, boolean qU, String low, boolean qL, String sep) {
        String s = (qU ? "?" : "") + upp;
        // The lower part is added only when it is non-empty and differs, ignoring case, from the
        // upper one. For example, upper "A", lower "B", qL true and no separator give "A - ?B";
        // with separator "to" they give "A to ?B"; a lower name "a" gives just "A".
        if (low != null && !low.isEmpty() && !low.equalsIgnoreCase(upp)) {
            s += ((sep != null && !sep.trim().isEmpty()) ? " " + sep.trim() + " " : " - ") + (qL ? "?" : "") + low;
        }
        return s;
    }

    /**
     * @param useAbrs use the unit abbreviations where set
     * @return the name: upper unit, then the lower unit when it differs; '?' marks a
     * questionable unit
     */
    public String toString(boolean useAbrs) {
        // Both ends are resolved the same way, so at each end a resolvable unit name takes
        // precedence over the informal name.
        return zoneName(unitName(uppZone, uppInf, useAbrs), qUzone, unitName(lowZone, lowInf, useAbrs), qLzone, sep);
    }

    /**
     * @return the label drawn vertically in narrow columns: the same as toString(useAbrs)
     */
    public String toVertString(boolean useAbrs) {
        return toString(useAbrs);
    }

    @Override
    public String toString() {
        // Uses the full unit names, not the abbreviations.
        return toString(false);
    }

    /**
     * @return colour of the upper (or lower) unit, or null when there is no such unit
     */
    public Color getUnitColour(boolean upper) throws SQLException {
        int id = upper ? uppZone : lowZone;
        // There is no colour without a positive unit ID and scheme ID, or when the unit is not in
        // the scheme.
        if (id <= 0 || schID <= 0) return null;
        IGDScheme scheme = db.getIGDScheme(schID);
        IGDUnit unit = scheme != null ? scheme.findUnit(id) : null;
        return unit != null ? unit.getColour() : null;
    }

    public int getIGDType() {
        return igdType;
    }

    public int getSchID() {
        return schID;
    }

    public int getHier() {
        return hier;
    }

    public int getTopAnalyst() {
        return topAnalyst;
    }

    public int getBaseAnalyst() {
        return baseAnalyst;
    }

    public int getTopBndInt() {
        return topBnd;
    }

    public int getBaseBndInt() {
        return baseBnd;
    }

    /** @return name of the top boundary type ("" for none) */
    public String getTopBnd() {
        return bndName(topBnd);
    }

    /** @return name of the base boundary type ("" for none) */
    public String getBaseBnd() {
        return bndName(baseBnd);
    }

    public int getUppZone() {
        return uppZone;
    }

    public int getLowZone() {
        return lowZone;
    }

    /** @return informal name of the upper unit ("" if none) */
    public String getUppInf() {
        return uppInf != null ? uppInf : "";
    }

    /** @return informal name of the lower unit ("" if none) */
    public String getLowInf() {
        return lowInf != null ? lowInf : "";
    }

    /** @return true when the upper unit is questionable */
    public boolean isQUzone() {
        return qUzone;
    }

    /** @return true when the lower unit is questionable */
    public boolean isQLzone() {
        return qLzone;
    }

    /**
     * @return true for an interval of a single sample (top and base are the same sample)
     */
    public boolean isSpotZone() {
        // Compares object identity, so two different sample objects at the same depth do not make
        // a spot interval.
        return topSample == baseSample;
    }

// <editor-fold defaultstate="collapsed" desc="IGDIntervalZone.Builder">
    /**
     * Builder for intervals. build() gives an interval in memory; build(wellID, interpID) also
     * stores it when the database is connected.
     */
    public static class Builder {

        /**
         * Database the interval will belong to; the constructor rejects null.
         */
        private final SBdb sbdb;
        final int igdType;
        Sample topSample;
        Sample baseSample;
        private final int hier;
        private final int schID;
        private int topAnalyst;
        private int baseAnalyst;
        private int topBnd;
        private int baseBnd;
        private boolean qUzone;
        private int uppZone;
        private String uppInf;
        private boolean qLzone;
        private int lowZone;
        private String lowInf;
        private String sep;
        /**
         * Starts with a new Audit; audit(null) keeps it.
         */
        private Audit audit = new Audit();
        /**
         * Builders start as NOTSTORED; fromRow sets STORED for rows read from the table.
         */
        Color status = SbugsStatus.NOTSTORED;

        public Builder(SBdb sbdb, int igdType, Sample topSample, Sample baseSample, int hier, int schID) {
            if (sbdb == null) throw new IllegalArgumentException("Illegal argument to IGDIntervalZone.Builder: sbdb must not be null");
            this.sbdb = sbdb;
            this.igdType = igdType;
            this.topSample = topSample;
            this.baseSample = baseSample;
            this.hier = hier;
            this.schID = schID;
        }

        public Builder topAnalyst(int analyst) {
            this.topAnalyst = analyst;
            return this;
        }

        public Builder baseAnalyst(int analyst) {
            this.baseAnalyst = analyst;
            return this;
        }

        public Builder topBnd(int bnd) {
            this.topBnd = bnd;
            return this;
        }

        public Builder baseBnd(int bnd) {
            this.baseBnd = bnd;
            return this;
        }

        public Builder uppZone(int unitID) {
            // Negative unit IDs become 0, meaning no unit.
            this.uppZone = Math.max(0, unitID);
            return this;
        }

        public Builder uppInf(String inf) {
            this.uppInf = inf;
            return this;
        }

        public Builder qUzone(boolean questionable) {
            this.qUzone = questionable;
            return this;
        }

        public Builder lowZone(int unitID) {
            this.lowZone = Math.max(0, unitID);
            return this;
        }

        public Builder lowInf(String inf) {
            this.lowInf = inf;
            return this;
        }

        public Builder qLzone(boolean questionable) {
            this.qLzone = questionable;
            return this;
        }

        public Builder sep(String sep) {
            this.sep = sep;
            return this;
        }

        public Builder audit(Audit audit) {
            if (audit != null) this.audit = audit;
            return this;
        }

        public int getTopBndInt() {
            return topBnd;
        }

        public int getBaseBndInt() {
            return baseBnd;
        }

        public int getSchID() {
            return schID;
        }

        public int getHier() {
            return hier;
        }

        public Sample getBaseSample() {
            return baseSample;
        }

        /**
         * @return the name the interval will have
         */
        public String getName() {
            // Calls the private constructor directly and skips the checks of build(), so a name is
            // produced even for a builder that build() would reject.
            return new IGDIntervalZone(this).toString();
        }

        /**
         * Copy an interval into a builder for the same database.
         */
        public static Builder copyOf(IGDIntervalZone zone) {
            return copyOf(zone, zone.topSample, zone.baseSample);
        }

        /**
         * Copy an interval into a builder with new top and base samples.
         */
        public static Builder copyOf(IGDIntervalZone zone, Sample topSample, Sample baseSample) {
            // Uses the source interval's database and gives the builder a new Audit made from the
            // source audit instead of sharing it; the status stays NOTSTORED.
            Builder b = new Builder(zone.db, zone.igdType, topSample, baseSample, zone.hier, zone.schID);
            b.topAnalyst = zone.topAnalyst;
            b.baseAnalyst = zone.baseAnalyst;
            b.topBnd = zone.topBnd;
            b.baseBnd = zone.baseBnd;
            b.qUzone = zone.qUzone;
            b.uppZone = zone.uppZone;
            b.uppInf = zone.uppInf;
            b.qLzone = zone.qLzone;
            b.lowZone = zone.lowZone;
            b.lowInf = zone.lowInf;
            b.sep = zone.sep;
            b.audit = new Audit(zone.audit);
            return b;
        }

        /**
         * Build the interval in memory.
         * @throws IllegalStateException if a sample is missing, the base is above the top, the
         * level is outside the levels of the type, or (message starting "Reset Units: ") a unit is
         * not in the scheme or the lower unit is younger than the upper unit
         */
        public IGDIntervalZone build() throws SQLException {
            if (topSample == null || baseSample == null) {
                throw new IllegalStateException("Attempt to build interval with no top or base sample");
            }
            // Equal positions are allowed, so a spot interval passes this check.
            if (cm(baseSample) < cm(topSample)) {
                throw new IllegalStateException("Attempt to build interval with base " + baseSample + " above top " + topSample);
            }
            // The level must lie within all levels, subdivisions included: 1 to 3 for type 4.
            // Unknown types have 0 levels, so every level fails for them.
            if (hier < 1 || hier > getNHier(igdType, true)) {
                throw new IllegalStateException("Attempt to build interval with hierarchy level " + hier);
            }
            // Unit checks run only when the scheme is found; without a scheme, any unit IDs pass.
            IGDScheme scheme = schID > 0 ? sbdb.getIGDScheme(schID) : null;
            if (scheme != null) {
                IGDUnit upp = scheme.findUnit(uppZone);
                IGDUnit low = scheme.findUnit(lowZone);
                if (uppZone > 0 && upp == null) {
                    throw new IllegalStateException("Reset Units: upper unit ID " + uppZone + " not in scheme " + scheme);
                }
                if (lowZone > 0 && low == null) {
                    throw new IllegalStateException("Reset Units: lower unit ID " + lowZone + " not in scheme " + scheme);
                }
                // Fails when the lower unit's getLage() is smaller than the upper unit's
                // getUage().
                if (upp != null && low != null && low.getLage() < upp.getUage()) {
                    throw new IllegalStateException("Reset Units: lower unit " + low + " is younger than upper unit " + upp);
                }
            }
            return new IGDIntervalZone(this);
        }

        /**
         * Build the interval and store it in the database when connected.
         */
        public IGDIntervalZone build(int wellID, int interpID) throws SQLException {
            IGDIntervalZone zone = build();
            // Stored only with a connected database; a workspace interval is returned unstored,
            // with status NOTSTORED.
            if (sbdb.isConnected()) {
                zone.store(wellID, interpID);
            }
            return zone;
        }

        @Override
        public String toString() {
            // Builds a fresh unvalidated interval for the name on each call, then appends both
            // samples.
            return getName() + " (" + topSample + " - " + baseSample + ")";
        }
    }
// </editor-fold>
}
