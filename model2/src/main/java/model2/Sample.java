/*
 * Models one well sample: its top and base depths held in metres, type code, grid position, label
 * and audit, plus its analyses (Smpdtl), lithology units and one age record per interpretation.
 * Samples are built from database rows, DEX file sections, XML elements or copies of other
 * samples. They are written back through store, writeXML, writeDEX and writeSbugs. Ordering rests
 * on getSortEntry, a fixed-width string built from the depths; compareTo and the static insert use
 * it to keep a well's sample list in depth order and to reject duplicates. Mutating methods call
 * setChanged, and status records whether the sample row is stored.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.MergeStatus;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * Sorting goes through SortEntry.getSortEntry, and the colour status values come from the
 * SbugsStatus constants.
 */
public class Sample extends Observable implements SbugsStatus, SortEntry {

    /**
     * Cache filled by getStratigraphy; it is cleared only when that method gets a null
     * interpretation.
     */
    private String stratigraphyString = null;

    /**
     * Sets how many decimal places are used for log sample depths and saves
     * the setting in the DB.
     * @param db
     * @param dp decimal places, valid values: 1,2,3
     * @throws SBException
     * @throws SQLException
     */
    public static void setLogDp(SBdb db, int dp) throws SBException, SQLException {
        // Only 1, 2 or 3 are accepted. The value is held in a static field, so it applies to every
        // Sample in the JVM, and it is saved under the LOGPREC key so that getLogDp can restore it
        // later.
        switch (dp) {
            case 1:
            case 2:
            case 3:
                logDp = dp;
                Lastval.putInt(db, "LOGPREC", dp);
                break;
            default:
                throw new SBException("Can't set log decimal places to: " + dp + ", only 1-3 allowed");
        }
    }

    /**
     * A stored value of 0 or less is treated as not set and leaves the current static value alone;
     * that value starts at 1.
     */
    public static int getLogDp(SBdb db) throws SQLException {
        int p = Lastval.getInt(db, "LOGPREC");
        if (p > 0) {
            logDp = p;
        }
        return logDp;
    }
    /**
     * Read by toString and roundSampleDepth logic only for type "LOG": 3 rounds to thousandths, 2
     * to hundredths and 1 to tenths.
     */
    static int logDp = 1;  // decimal places for log sample depths

    /**
     * Links to a corresponding sample in a different instance, e.g. a
     * workspace sample linked to its committed sample.
     */
    Sample link = null;

    public Sample getLink() {
        return link;
    }

    /**
     * Each own analysis first has its link cleared, so passing null unlinks them all. Otherwise it
     * is paired with the analysis in comp that has the same discipline, analyst and analysis
     * number. If several match, the last one in comp's list wins, and an analysis with no match
     * stays unlinked.
     */
    void setLink(Sample comp) throws SQLException, SBException {
        link = comp;
        for (Iterator it = analyses.iterator(); it.hasNext();) {
            Smpdtl dtl = (Smpdtl) it.next();
            dtl.link = null;
            if (comp != null) {
                int analyNo = dtl.getAnalyNo();
                for (Iterator it2 = comp.analyses.iterator(); it2.hasNext();) {
                    Smpdtl compDtl = (Smpdtl) it2.next();
                    if (compDtl.getDiscID() == dtl.getDiscID()
                            && compDtl.getAnalyst().equals(dtl.getAnalyst())
                            && compDtl.getAnalyNo() == analyNo) {
                        dtl.link = compDtl;
                    }
                }
            }
        }
    }

    /**
     * A null interpretation clears the cache and returns null. The first call with an
     * interpretation always computes the value, and later calls return the cached string unless
     * refresh is true. The lookup depth comes from getDepth, so it is the top or the base
     * depending on useSampleTops.
     */
    public String getStratigraphy(WellInterp wellInterp, boolean refresh) throws SBException {
        if (wellInterp == null) {
            refresh = false;
            stratigraphyString = null;
        }
        if ((stratigraphyString == null) && (wellInterp != null)) {
            refresh = true;
        }
        if (refresh) {
            stratigraphyString = wellInterp.getStratigraphy(this.getDepth());
        }
        return stratigraphyString;
    }
    /**
     * Depths, in metres, closer than this are treated as equal: 1000.000 and 1000.002 compare
     * equal, while 1000.000 and 1000.003 do not.
     */
    public static final float SMALL = 0.0029f; // precision used for comparing depths

    /**
     * Refuses to move when the sample already holds an analysis under the new header's analysis
     * ID, because insert/checkDtl forbid two analyses with one ID. The source analysis is found by
     * the old header's ID.
     */
    public void moveDtl(int wellID, AnalystHeader hdr, AnalystHeader newHdr) throws SBException, SQLException, Exception {
        if (getSmpdtl(newHdr.getAnalyID()) != null) {
            throw new SBException("New Analyst already exists for Sample: " + this);
        }
        Smpdtl dtl = getSmpdtl(hdr.getAnalyID());
        if (dtl == null) {
            throw new SBException("Can't relocate analysis for moving in sample: " + this);
        }
        dtl.move(wellID, newHdr);
        setChanged();
    }

    /**
     * The target must already exist under newHdr. Its occurrences are merged in first, and only
     * then is the donor analysis deleted, both from the database when connected and from the list.
     */
    public void mergeDtl(int wellID, Smpdtl dtl, AnalystHeader newHdr) throws SBException, SQLException, Exception {
        Smpdtl target = getSmpdtl(newHdr.getAnalyID());
        if (target == null) {
            throw new SBException("Cannot find target analysis for Sample: " + this);
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        target.mergeOcc(dtl, stmt, wellID, sampID);
        deleteDtl(wellID, dtl.getHeader().getAnalyID(), dtl);
    }

    /**
     * A null header means any analysis counts. The loop returns at the first matching analysis
     * that reports environmental data, so false means no matching analysis had any.
     */
    boolean hasEnvData(AnalystHeader hdr) {
        boolean hasData = false;
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (hdr == null || smpdtl.getHeader() == hdr) {
                hasData = smpdtl.hasEnvData();
                if (hasData) {
                    return true;
                }
            }
        }
        return hasData;
    }

    /**
     * Each donor analysis is re-parented to this sample and then added through insert. A duplicate
     * analysis ID throws mid-way, leaving the earlier analyses already moved.
     */
    void mergeAnalyses(Sample donor) throws SBException {
        if (donor.analyses != null) {
            Iterator it = donor.analyses.iterator();
            while (it.hasNext()) {
                Smpdtl smpdtl = (Smpdtl) it.next();
                smpdtl.setSample(this, true);
                insert(smpdtl);
            }
        }
    }

    /**
     * Top and base depth of a sample, either may be null.
     */
    class SampleDepth {

        /**
         * Both values are in metres, and null means that end of the sample is unknown.
         * setSectionType negates them when the section type changes.
         */
        Double top;
        Double base;

        SampleDepth() {
        }

        SampleDepth(Double top, Double base) {
            this.top = top;
            this.base = base;
        }

        /**
         * A null base sorts before any value, and two nulls are equal. Within SMALL the two count
         * as equal, otherwise the numeric order applies: a null base against 10.0 gives -1, and
         * 10.0 against 10.002 gives 0.
         */
        private int compareBase(Double base) {
            if (this.base == null && base == null) {
                return 0;
            }
            if (this.base == null) {
                return -1;
            }
            if (base == null) {
                return 1;
            }
            if (Math.abs(this.base - base) < SMALL) {
                return 0;
            }
            return this.base < base ? -1 : 1;
        }

        /**
         * Unlike compareBase, a null on either side counts as equal here. Two samples that differ
         * only because one has no top therefore still compare equal.
         */
        private int compareTop(Double top) {
            if (this.top == null || top == null) {
                return 0;
            } else if (Math.abs(this.top - top) < SMALL) {
                return 0;
            } else {
                return this.top < top ? -1 : 1;
            }
        }
    }

    /**
     * Age record for one interpretation, mirroring one row of SBSSR keyed by well, outer sampID
     * and interp_id. All values are boxed so that null can mean not set.
     */
    class SampleAge {

        /**
         * Set by the loading constructor when a row exists; hasData() recomputes it from the
         * values.
         */
        boolean hasData = false;
        Float ageErrorPlus;
        Float ageErrorMinus;
        Double age;
        Double ageBelow;
        Double ratio;
        Audit ageAudit = new Audit();

        /**
         * Used for in-memory records created by setters and imports before anything is written.
         */
        private SampleAge() {
            age = null;
            ageBelow = null;
            ageErrorPlus = null;
            ageErrorMinus = null;
            ratio = null;
        }

        /**
         * Reads the row for the outer sample's sampID. JDBC getDouble and getFloat return 0 for
         * SQL NULL, so after a hit every value is non-null and may be 0.
         */
        private SampleAge(SBdb SB, int wellID, int interpID) throws SQLException {
            age = null;
            ageBelow = null;
            ageErrorPlus = null;
            ageErrorMinus = null;
            ratio = null;
            String sql = "SELECT age,age_below,ageplus,ageminus,ratio," + Audit.sqlFieldString() + " FROM "
                    + SB.DBTableName("SBSSR")
                    + " WHERE samp_id=" + sampID + " AND well_id=" + wellID
                    + " AND interp_id=" + interpID;
            sql = SB.modQuery(sql);
            Statement stmt = SB.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                hasData = true;
                age = rs.getDouble("age");
                ageBelow = rs.getDouble("age_below");
                ageErrorPlus = rs.getFloat("ageplus");
                ageErrorMinus = rs.getFloat("ageminus");
                ratio = rs.getDouble("ratio");
                ageAudit = new Audit(rs);
            }
            stmt.close();
        }

        /**
         * True as soon as one value is non-null and non-zero. A loaded row whose columns are all
         * NULL reads back as zeros and so reports no data.
         */
        private boolean hasData() {
            hasData = false;
            if (age != null && age != 0.0) {
                hasData = true;
            } else if (ageErrorPlus != null && ageErrorPlus != 0.0f) {
                hasData = true;
            } else if (ageErrorMinus != null && ageErrorMinus != 0.0f) {
                hasData = true;
            } else if (ageBelow != null && ageBelow != 0.0) {
                hasData = true;
            } else if (ratio != null && ratio != 0.0) {
                hasData = true;
            }
            return hasData;
        }

        /**
         * Tries UPDATE first and falls back to INSERT when no row matched, so exactly one row
         * holds the age afterwards. The in-memory value changes only after the statements succeed,
         * and the audit fragment is built with the same Statement.
         */
        private void setAge(SBdb SB, int wellID, int interpID, double age) throws SQLException {
            Statement stmt = SB.getDatabase().createStatement();
            String sql = "UPDATE " + SB.DBTableName("sbssr") + " SET age=" + age + ","
                    + ageAudit.sqlUpdate(SB, stmt, false)
                    + " WHERE samp_id=" + sampID + " AND interp_id=" + interpID
                    + " AND well_id=" + wellID;
            int nRow = stmt.executeUpdate(SB.modQuery(sql));
            if (nRow == 0) {
                sql = "INSERT INTO " + SB.DBTableName("sbssr") + " (well_id,samp_id,age,interp_id,"
                        + Audit.sqlFieldString()
                        + ") VALUES ("
                        + wellID + "," + sampID + "," + age + "," + interpID + "," + ageAudit.sqlInsert(SB, stmt) + ")";
                stmt.executeUpdate(SB.modQuery(sql));
            }
            this.age = age;
            stmt.close();
        }

        /**
         * Same update-then-insert pattern as setAge, applied to age_below only; the other columns
         * are left as they are.
         */
        private void setAgeBelow(SBdb SB, int wellID, int interpID, double ageBelow) throws SQLException {
            Statement stmt = SB.getDatabase().createStatement();
            String sql = "UPDATE " + SB.DBTableName("sbssr") + " SET age_below=" + ageBelow + ","
                    + ageAudit.sqlUpdate(SB, stmt, false)
                    + " WHERE samp_id=" + sampID + " AND interp_id=" + interpID
                    + " AND well_id=" + wellID;
            int nRow = stmt.executeUpdate(SB.modQuery(sql));
            if (nRow == 0) {
                sql = "INSERT INTO " + SB.DBTableName("sbssr") + " (well_id,samp_id,age_below,interp_id,"
                        + Audit.sqlFieldString()
                        + ") VALUES ("
                        + wellID + "," + sampID + "," + ageBelow + "," + interpID + "," + ageAudit.sqlInsert(SB, stmt) + ")";
                stmt.executeUpdate(SB.modQuery(sql));
            }
            this.ageBelow = ageBelow;
            stmt.close();
        }

        /**
         * Deleting first turns the write into a replace without needing to know whether a row
         * exists. When all five values are null nothing is reinserted, so storing an empty record
         * removes it. Null values are concatenated as the text null, which SQL reads as NULL.
         */
        private void store(SBdb SB, int wellID, int interpID) throws SQLException {
            // delete any existing record first, then insert
            String sql = "DELETE FROM " + SB.DBTableName("SBSSR") + ""
                    + " WHERE well_id=" + wellID + " AND samp_id=" + sampID
                    + " AND interp_id=" + interpID;
            Statement stmt = SB.getDatabase().createStatement();
            stmt.executeUpdate(SB.modQuery(sql));
            if (ratio == null && age == null && ageBelow == null && ageErrorPlus == null && ageErrorMinus == null) {
                stmt.close();
                return;
            }
            sql = "INSERT INTO " + SB.DBTableName("SBSSR")
                    + " (well_id,interp_id,samp_id,ratio,age,age_below,ageplus,ageminus," + Audit.sqlFieldString();
            sql += ") VALUES(";
            sql += wellID + "," + interpID + "," + sampID + ","
                    + ratio + "," + age + "," + ageBelow + "," + ageErrorPlus + "," + ageErrorMinus + ","
                    + ageAudit.sqlInsert(SB, stmt);
            sql += ")";
            stmt.executeUpdate(SB.modQuery(sql));
            stmt.close();
        }

        /**
         * Removes only the row for this interpretation; other interpretations' ages for the sample
         * remain.
         */
        private void delete(SBdb SB, int wellID, int interpID) throws SQLException {
            String sql = "DELETE FROM " + SB.DBTableName("SBSSR") + ""
                    + " WHERE well_id=" + wellID + " AND samp_id=" + sampID
                    + " AND interp_id=" + interpID;
            Statement stmt = SB.getDatabase().createStatement();
            stmt.executeUpdate(SB.modQuery(sql));
            stmt.close();
        }
    }

    /**
     * Key 0 is the record that imports write into and that store() persists. It is created lazily
     * so that parseXML can fill it field by field.
     */
    private SampleAge getDefaultSampleAge() {
        SampleAge age = ages.get(0);
        if (age == null) {
            age = new SampleAge();
            ages.put(0, age);
        }
        return age;
    }
    /**
     * Final and set by every constructor; it supplies table names, the connection and the
     * useSampleTops setting.
     */
    private final SBdb sbdb;
    /**
     * Zero means not yet in the database: store assigns serialNumber+1, while delete and replace
     * reset it to zero.
     */
    private int sampID; // SBugs internal sample identifier
    /**
     * Stays null until a constructor or depth setter fills it. The depth getters throw SBException
     * while it is null.
     */
    private SampleDepth depth = null; // top and base depths in metres
    /**
     * Canonical type codes. setType matches them case-insensitively and stores the canonical
     * spelling.
     */
    static final String[] SBSampleTypes = {"CU", "CO", "SC", "OC", "LOG"};
    private String type = ""; // sample type
    private double gridX; // grid x location
    private double gridY; // grid y location
    private String textLabel = ""; // text label associated with sample
    /**
     * Passed to SB.convToM/convFromM. For any value other than 'W' the depth setters reverse their
     * order check, and setSectionType negates stored depths when it changes.
     */
    private char sectionType = 'W';
    private Audit audit = new Audit(); // audit information
    String donorAnalyst = ""; // used when importing files
    String donorSampleType = null; // in case have weird sample types
    /**
     * Set when a DEX section supplies age fields. It stops loadAges from replacing them with
     * database values until storeAge clears it.
     */
    boolean hasImportedAgeData = false;
    /**
     * UNKNOWN is resolved lazily by getStatus from whether sampID is set.
     */
    Color status = SbugsStatus.UNKNOWN; // object status
    /**
     * Unit code used by the no-argument toString. Imports set it from the parsed depth units, and
     * writeDEX sets it to the export units.
     */
    public char displayUnits = 'M';    // drawing units used for display
    boolean[] detailsLoaded = new boolean[4]; // indicates if details for Smpdtl has been loaded from database
    /**
     * Analysis IDs are unique within this list; insert, checkDtl and both addDtl methods throw on
     * a repeat.
     */
    List<Smpdtl> analyses = new LinkedList<>(); // analysis details by discipline
    /**
     * Replaced wholesale by merge when this sample has no lithology of its own.
     */
    SampleLithology sampleLithology = new SampleLithology();
    /**
     * Keyed by interpretation ID. Key 0 is the default record used by imports, store and writeDEX.
     */
    private HashMap<Integer, SampleAge> ages = new HashMap<>();

    public SampleLithology getLithology() {
        return sampleLithology;
    }

    /**
     * Added to the millimetre depth so that sort keys have a fixed width. For 1234.5 m: 1234500 +
     * 10000000 = 11234500, eight digits. A depth of -5 m gives 9995000, which is padded with one
     * leading space, and since a space sorts before any digit, negative depths sort first.
     */
    static int SLFACT = 10000000;

    /**
     * Depths are truncated to whole millimetres, and a missing end is replaced by the other one.
     * With useSampleTops, top 1234.5 and base 1240.0 of type CU give "11234500" + "11240000" +
     * "CU"; otherwise the base key comes first. Because the width is fixed, string order matches
     * numeric order. Any exception, for example a null depth, falls back to toString().
     */
    @Override
    public String getSortEntry() {
        int first;
        int second;
        String entry;
        try {
            int top;
            if (getTopDepth() == null) {
                top = (int) (getBaseDepth() * 1000.0);
            } else {
                top = (int) (getTopDepth() * 1000.0);
            }
            int base;
            if (getBaseDepth() == null) {
                base = (int) (getTopDepth() * 1000.0);
            } else {
                base = (int) (getBaseDepth() * 1000.0);
            }
            if (sbdb.useSampleTops()) {
                first = top;
                second = base;
            } else {
                first = base;
                second = top;
            }
            entry = "" + (first + SLFACT);
            while (entry.length() < 8) {
                entry = ' ' + entry;
            }
            String baseString;
            baseString = "" + (second + SLFACT);
            while (baseString.length() < 8) {
                baseString = ' ' + baseString;
            }
            entry += baseString;
            entry += type;
        } catch (Exception e) {
            entry = toString();
        }
        return entry;
    }

    /**
     * Identical sort entries are equivalent. Otherwise only a sample missing its top or its base
     * can match, and only when the other sample has the same type, both depths, and agrees within
     * SMALL on the end this sample has. For example, base 100.0 with no top matches a same-type
     * 90.0–100.0 sample.
     */
    public boolean isFuncEquivalent(SortEntry e) throws SBException {
        if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
            return true;
        }

        if (getTopDepth() != null && getBaseDepth() != null) {
            return false;
        }
        Sample sample = (Sample) e;
        if (!sample.type.equals(type) || sample.getTopDepth() == null || sample.getBaseDepth() == null) {
            return false;
        }
        if (getTopDepth() != null && depth.compareTop(sample.getTopDepth()) == 0) {
            return true;
        }
        if (getBaseDepth() != null && depth.compareBase(sample.getBaseDepth()) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Enum form of SBSampleTypes, with the same five codes in the same order.
     */
    public enum SampleType {

        CU, CO, SC, OC, LOG;

        /**
         * Case-insensitive match on the constant name. Anything else throws
         * IllegalArgumentException rather than returning null.
         */
        public static SampleType getType(String typeAbr) {
            for (SampleType t : SampleType.values()) {
                if (typeAbr.equalsIgnoreCase(t.name())) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unrecognised sample type: " + typeAbr);
        }

        /**
         * Translate sample type abbreviations to SBugs codes.
         */
        public static SampleType parseType(String buff) {
            // types and sbTypes are parallel arrays: types[i] maps to sbTypes[i], so both must
            // keep the same length and order. For example "SWC", index 5, gives SC. Matching
            // ignores case, and the prefix fallback below does not.
            String[] types = {"CU", "DC", "WDC", "DDC", "SC", "SWC", "MSCT",
                "CO", "CORE", "CC", "OC", "CUTTING", "SW", "LOG", "SWS", "Ditch Cutting",
                "Sidewall Core"
            };
            SampleType[] sbTypes = {CU, CU, CU, CU, SC, SC, SC, CO, CO, CO, OC,
                CU, SC, LOG, SC, CU, SC
            };
            for (int i = 0; i < types.length; i++) {
                if (buff.equalsIgnoreCase(types[i])) {
                    return sbTypes[i];
                }
            }
            if (buff.startsWith("SWC") || buff.startsWith("SC")) {
                return SC;
            }
            return null;
        }
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public int getModifier() {
        return audit.modifier;
    }

    /**
     * Returns null when there is no record for the interpretation.
     */
    SampleAge getSampleAge(int interpID) {
        return ages.get((Integer) interpID);
    }

    /**
     * Null means either no record or a record whose age is unset; the interp-ID getters below
     * follow the same rule.
     */
    public Double getAge(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age != null) {
            return age.age;
        }
        return null;
    }

    public Double getRatio(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age != null) {
            return age.ratio;
        }
        return null;
    }

    public Float getAgeErrorPlus(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age != null) {
            return age.ageErrorPlus;
        }
        return null;
    }

    public Float getAgeErrorMinus(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age != null) {
            return age.ageErrorMinus;
        }
        return null;
    }

    public Double getAgeBelow(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age != null) {
            return age.ageBelow;
        }
        return null;
    }

    /**
     * Unboxing a null Double throws NullPointerException, so this is only usable for
     * interpretations that have a record with an age; hasAgeData answers that first.
     */
    public double getAge(WellInterp interp) {
        return (getAge(interp.interpID));
    }

    public double getAgeBelow(WellInterp interp) {
        return (getAgeBelow(interp.interpID));
    }

    /**
     * Leaves depth null and type empty; callers must set both before store will accept the sample.
     */
    Sample(SBdb SB, char sectionType) {
        this.sbdb = SB;
        this.sectionType = sectionType;
    }

    /*
     * This constructor used for cloning sample objects for comparisons between different instances.
     */
    public Sample(SBdb db, Sample sample, boolean clearSampID) throws SQLException, SBException {
        // copy() shares the source's Audit object, so a new Audit combining both databases
        // replaces it. The source gets its link pointed at this clone, and NOTSTORED makes store
        // insert the row. clearSampID=true lets store assign a fresh ID.
        copy(sample);
        sbdb = db;
        if (clearSampID) {
            sampID = 0;
        }
        audit = new Audit(sbdb, sample.sbdb, audit);
        sample.link = this;
        status = NOTSTORED;
    }

    /*
     * This constructor used for cloning Sample objects for import into a workspace.
     */
    public Sample(SBdb ws, Sample sample) throws SQLException, SBException {
        // Links in the opposite direction to the comparison constructor: the workspace clone
        // points at its source, and the source is not changed.
        copy(sample);
        audit.fillWorkspace(sample.sbdb, ws);
        sbdb = ws;
        link = sample;
    }

    /*
     * Creates a sample from a DEX file section.
     */
    Sample(SBdb db, Lithdesc lithdesc, DEXFile.DEXsection section, char sectionType, Well well, List dataTypes,
            int[] wellAbn, boolean setWellHeaderUnits) throws SBException, SQLException {
        // Labels are processed in file order as a small state machine. LITHOLOGY CODE, DISCIPLINE
        // and SPECIES each close the pending lithology, analysis or taxon and start a new one, and
        // the last pending items are closed after the loop. Every field therefore belongs to the
        // most recent such header above it. The '=' and ':' separators tell sample-level ANALYST
        // and MODIFIED apart from analysis-level ones.
        this.sbdb = db;
        this.sectionType = sectionType;
        char discID = 0;
        int lithCode = 0;
        int lithPercent = 0;
        String analyst = null;
        String picker = null;
        String source = null;
        String notes = null;
        Date smpdtlModified = null;
        String smpdtlModifier = null;
        float coarse = 0.0f;
        float medium = 0.0f;
        float fine = 0.0f;
        float weight = 0.0f;
        // Becomes BARREN on "ANALYSIS = Barren". It is reset to ANALYSED only when a new SPECIES
        // starts, not at a new DISCIPLINE.
        Smpdtl.AnalysisType analysisType = Smpdtl.AnalysisType.ANALYSED;
        // taxonomy variables
        String taxonDonorString = null;
        int counts = 0;
        int fssCoarse = 0;
        int fssFine = 0;
        boolean reworked = false;
        boolean caved = false;
        boolean marker = false;
        char identType = 'P';
        char form = 'C';
        char growth = 'A';
        String preservation = null;
        String comment = null;
        String colour = null;
        String subjAbund = null;
        String speciesType = null;
        List<TaxonOcc> occs = new LinkedList<>();
        int specID = 0;
        status = NOTSTORED;
        // section.label, value and sepChar are parallel lists read at the same index.
        for (int i = 0; i < section.label.size(); i++) {
            String label = ((String) section.label.get(i)).toUpperCase();
            String value = ((String) section.value.get(i));
            char sepChar = ((Character) section.sepChar.get(i));
            // Sample details.
            if (label.equalsIgnoreCase("TOP DEPTH")) {
                // The parsed value is passed with unit 'M'. The units found in the text set
                // displayUnits and, when setWellHeaderUnits is true and they are positive and
                // differ, the well header's units.
                setTopDepth(SB.parseDepthString(value), 'M');
                displayUnits = SB.parseDepthUnitsFromString(value);
                if (well.getWellUnits() != displayUnits
                        && displayUnits > 0
                        && setWellHeaderUnits) {
                    well.getHeader().setWellUnits(displayUnits);
                }
            } else if (label.equalsIgnoreCase("BASE DEPTH")) {
                setBaseDepth(SB.parseDepthString(value), 'M');
                displayUnits = SB.parseDepthUnitsFromString(value);
                if (well.getWellUnits() != displayUnits
                        && displayUnits > 0
                        && setWellHeaderUnits) {
                    well.getHeader().setWellUnits(displayUnits);
                }
            } else if (label.equalsIgnoreCase("TYPE")) {
                setType(value);
            } else if (label.equalsIgnoreCase("SAMPLE ID")) {
                // A file-supplied ID is kept. status is NOTSTORED, so store will INSERT using this
                // ID rather than generate one.
                sampID = Integer.parseInt(value);
                System.out.println("Parsing sample, ID=" + sampID);
            } else if (label.equalsIgnoreCase("ANALYST") && sepChar == '=') {
                donorAnalyst = value;
                if (sbdb.getUser(analyst) == null) {
                    sbdb.getAddUserID(donorAnalyst);
                }
            } else if (label.equalsIgnoreCase("GRID X")) {
                gridX = Double.parseDouble(value);
            } else if (label.equalsIgnoreCase("GRID Y")) {
                gridY = Double.parseDouble(value);
            } else if (label.equalsIgnoreCase("LABEL")) {
                textLabel = value;
            } else if (label.equalsIgnoreCase("AGE")) {
                // Imported ages always go to interpretation 0. The flag keeps loadAges from
                // overwriting them before storeAge runs.
                SampleAge age = getAddAge(0);
                age.age = Double.parseDouble(value);
                hasImportedAgeData = true;
            } else if (label.equalsIgnoreCase("AGE BELOW UNCONFORMITY")) {
                SampleAge age = getAddAge(0);
                age.ageBelow = Double.parseDouble(value);
                hasImportedAgeData = true;
            } else if (label.equalsIgnoreCase("AGE ERROR PLUS")) {
                SampleAge age = getAddAge(0);
                age.ageErrorPlus = Float.parseFloat(value);
                hasImportedAgeData = true;
            } else if (label.equalsIgnoreCase("AGE ERROR MINUS")) {
                SampleAge age = getAddAge(0);
                age.ageErrorMinus = Float.parseFloat(value);
                hasImportedAgeData = true;
            } else if (label.equalsIgnoreCase("RATIO")) {
                SampleAge age = getAddAge(0);
                age.ratio = Double.parseDouble(value);
                hasImportedAgeData = true;
            } // Sample litho details
            else if (label.equalsIgnoreCase("LITHOLOGY CODE")) {
                // A new code closes the previous one using the last percent read. A PERCENT line
                // must therefore follow its CODE, and because lithPercent is never reset, a code
                // with no percent reuses the previous one. Data type 22 is added to the list only
                // once.
                if (lithCode != 0) {
                    SampleLithologyUnit lith = new SampleLithologyUnit(lithdesc.getLithology(lithCode), lithPercent);
                    sampleLithology.add(lith);
                    if (!dataTypes.contains(22)) {
                        dataTypes.add(22);
                    }
                }
                lithCode = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("LITHOLOGY PERCENT")) {
                lithPercent = Integer.parseInt(value);
            } // Analysis (sample detail) details
            else if (label.equalsIgnoreCase("DISCIPLINE")) {
                // Closes the previous analysis. The analyst defaults to the current user's
                // abbreviation. The analysis audit copies the sample audit unless both MODIFIER
                // and MODIFIED were given, in which case that user and date fill both the creator
                // and modifier slots. The pending taxon and all collected occurrences go into this
                // analysis.
                if (discID != 0) {
                    // Add previous completed sample details
                    try {
                        if (analyst == null) {
                            analyst = db.getUser().getAbr();
                        }
                        AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
                        Audit smpdtlAudit = new Audit(audit);
                        if (smpdtlModifier != null && smpdtlModified != null) {
                            smpdtlAudit = new Audit(sbdb.getAddUserID(smpdtlModifier), smpdtlModified,
                                    sbdb.getAddUserID(smpdtlModifier), smpdtlModified);
                        }
                        Smpdtl smpdtl = new Smpdtl(db, this, header, picker, source, notes, 0, 0, 0,
                                weight, coarse, medium, fine, smpdtlAudit, analysisType);
                        insert(smpdtl);
                        // The discipline's data type is recorded once, so the caller learns which
                        // kinds of data the file held.
                        Integer dataType = new Integer(SBdb.did2dtype(discID));
                        if (!dataTypes.contains(dataType)) {
                            dataTypes.add(dataType);
                        }
                        // When no taxon exists with the file's species ID, one is created from the
                        // donor name under that ID before the occurrence is built.
                        if (taxonDonorString != null) {
                            if (db.getTaxon(specID) == null) {
                                db.getTaxon(taxonDonorString, specID, true);
                            }
                            // add previous taxon record
                            TaxonOcc.Builder builder = new TaxonOcc.Builder(db, db.getTaxon(specID), reworked,
                                    identType == '?', db.getAddSpecType(form, growth, speciesType));
                            builder.caved(caved).marker(marker).count(fssCoarse, counts, fssFine).subjAbund(subjAbund);
                            builder.preservation(preservation).colour(colour).comment(comment);
                            occs.add(builder.build());
                            // clear taxonomy variables
                            counts = 0;
                            fssCoarse = 0;
                            fssFine = 0;
                            reworked = false;
                            caved = false;
                            marker = false;
                            identType = 'P';
                            form = 'C';
                            growth = 'A';
                            preservation = null;
                            comment = null;
                            colour = null;
                            subjAbund = null;
                            speciesType = null;
                        }
                        // Any occurrence with a non-empty subjective abundance switches the header
                        // to the well's abundance scheme for this discipline, picked from wellAbn
                        // by discipline index.
                        boolean hasSemiQuant = false;
                        // done taxa
                        for (TaxonOcc occ : occs) {
                            Taxon taxon = db.getTaxon(occ.getSpecID());
                            if (taxon != null) {
                                occ.setTaxon(taxon);
                            }
                            if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0) {
                                hasSemiQuant = true;
                            }
                        }
                        // Occurrences are resolved to taxa before copying, so each carries its
                        // Taxon object.
                        smpdtl.copyOccs(occs);
                        if (hasSemiQuant) {
                            header.setAbnScheme(wellAbn[SBdb.did2i(discID)]);
                        }
                        // Only the occurrence list and taxon name restart. Picker, source, notes,
                        // weight, fractions, analyst and modifier carry over to the next
                        // DISCIPLINE unless they are given again.
                        occs = new LinkedList<>();
                        taxonDonorString = null;
                    } catch (Exception ex) {
                        // Any failure while building the analysis, including unchecked exceptions,
                        // is reported as an SBException naming the sample ID.
                        throw new SBException("Error reading analysis for sample ID " + sampID + ": " + ex);
                    }
                }
                // The discipline ID is the first character of the value.
                discID = value.charAt(0);
            } else if (label.equalsIgnoreCase("MODIFIED") && sepChar == ':') {
                // An unparseable date is ignored, leaving the previous value in place.
                try {
                    smpdtlModified = SB.df.parse(value);
                } catch (ParseException pe) {
                }
            } else if (label.equalsIgnoreCase("MODIFIER") && sepChar == ':') {
                smpdtlModifier = value;
            } else if (label.equalsIgnoreCase("ANALYST") && sepChar == ':') {
                analyst = value;
            } else if (label.equalsIgnoreCase("PICKER")) {
                picker = value;
            } else if (label.equalsIgnoreCase("SOURCE")) {
                source = value;
            } else if (label.equalsIgnoreCase("NOTES")) {
                notes = value;
            } else if (label.equalsIgnoreCase("COARSE FRACTION")) {
                coarse = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("MEDIUM FRACTION")) {
                medium = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("FINE FRACTION")) {
                fine = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("WEIGHT")) {
                weight = Float.parseFloat(value);
            } else if (label.equalsIgnoreCase("ANALYSIS")) {
                if (value.equalsIgnoreCase("Barren")) {
                    analysisType = Smpdtl.AnalysisType.BARREN;
                }
            } /* Taxonomy details (occurrence records) */ else if (label.equalsIgnoreCase("SPECIES") && sepChar == '=') {
                // A SPECIES line with '=' starts a new taxon record after closing the pending one.
                // The species fields that follow apply to the new taxon until the next SPECIES.
                if (taxonDonorString != null) {
                    if (db.getTaxon(specID) == null) {
                        db.getTaxon(taxonDonorString, specID, true);
                    }
                    // add previous taxon record
                    TaxonOcc.Builder builder = new TaxonOcc.Builder(db, db.getTaxon(specID), reworked,
                            identType == '?', db.getAddSpecType(form, growth, speciesType));
                    builder.caved(caved).marker(marker).count(fssCoarse, counts, fssFine).subjAbund(subjAbund);
                    builder.preservation(preservation).colour(colour).comment(comment);
                    occs.add(builder.build());
                    // clear taxonomy variables
                    counts = 0;
                    fssCoarse = 0;
                    fssFine = 0;
                    reworked = false;
                    caved = false;
                    marker = false;
                    identType = 'P';
                    form = 'C';
                    growth = 'A';
                    preservation = null;
                    comment = null;
                    colour = null;
                    subjAbund = null;
                    speciesType = null;
                    // The analysis type returns to ANALYSED whenever a new species starts, so
                    // BARREN holds only until the next SPECIES line.
                    analysisType = Smpdtl.AnalysisType.ANALYSED;
                }
                // begin new taxon record
                taxonDonorString = value;
            } else if (label.equalsIgnoreCase("SPECIES ID")) {
                specID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("SPECIES COUNT")) {
                counts = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("SPECIES COUNT COARSE")) {
                fssCoarse = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("SPECIES COUNT FINE")) {
                fssFine = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("QUALIFIER")) {
                // Only the first character counts: 'R' marks the taxon reworked, and '?' sets
                // identType so the builder's identification flag is true.
                if (value.charAt(0) == 'R') {
                    reworked = true;
                }
                if (value.charAt(0) == '?') {
                    identType = '?';
                }
            } else if (label.equalsIgnoreCase("FLAG")) {
                // Only 'C' (caved) and 'M' (marker) are recognised; other first characters leave
                // both flags false.
                if (value.charAt(0) == 'C') {
                    caved = true;
                }
                if (value.charAt(0) == 'M') {
                    marker = true;
                }
            } else if (label.equalsIgnoreCase("FORM")) {
                form = value.charAt(0);
            } else if (label.equalsIgnoreCase("GROWTH STAGE")) {
                growth = value.charAt(0);
            } else if (label.equalsIgnoreCase("SPECIES TYPE")) {
                speciesType = value;
            } else if (label.equalsIgnoreCase("PRESERVATION")) {
                preservation = value;
            } else if (label.equalsIgnoreCase("SP COMMENT")) {
                comment = value;
            } else if (label.equalsIgnoreCase("COLOUR")) {
                colour = value;
            } else if (label.equalsIgnoreCase("ABUNDANCE")) {
                subjAbund = value;
            } else if (label.equalsIgnoreCase("CREATED")) {
                try {
                    // CREATED and '=' MODIFIED go to the sample's own audit. The ':' forms go to
                    // the analysis audit built at the next flush.
                    audit.created = SB.df.parse(value);
                } catch (ParseException pe) {
                }
            } else if (label.equalsIgnoreCase("MODIFIED") && sepChar == '=') {
                try {
                    audit.modified = SB.df.parse(value);
                } catch (ParseException pe) {
                }
            }
        }
        // The last lithology code is added only here, because nothing after it in the loop closes
        // it.
        if (lithCode != 0) {
            SampleLithologyUnit lith = new SampleLithologyUnit(lithdesc.getLithology(lithCode), lithPercent);
            sampleLithology.add(lith);
            if (!dataTypes.contains(22)) {
                dataTypes.add(22);
            }
        }
        // The final taxon must be added to occs before the final analysis below is built, so that
        // it ends up in that analysis.
        if (taxonDonorString != null) {
            if (db.getTaxon(specID) == null) {
                db.getTaxon(taxonDonorString, specID, true);
            }
            // add last taxon record
            TaxonOcc.Builder builder = new TaxonOcc.Builder(db, db.getTaxon(specID), reworked,
                    identType == '?', db.getAddSpecType(form, growth, speciesType));
            builder.caved(caved).marker(marker).count(fssCoarse, counts, fssFine).subjAbund(subjAbund);
            builder.preservation(preservation).colour(colour).comment(comment);
            occs.add(builder.build());
        }
        // Same flush as the DISCIPLINE branch. Occurrences collected when no discipline was ever
        // seen are dropped, because no analysis is built for them.
        if (discID != 0) {
            try { // Add last analysis details
                if (analyst == null) {
                    analyst = db.getUser().getAbr();
                }
                AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
                Audit smpdtlAudit = new Audit(audit);
                if (smpdtlModifier != null && smpdtlModified != null) {
                    smpdtlAudit = new Audit(sbdb.getAddUserID(smpdtlModifier), smpdtlModified,
                            sbdb.getAddUserID(smpdtlModifier), smpdtlModified);
                }
                Smpdtl smpdtl = new Smpdtl(db, this, header, picker, source, notes, 0, 0, 0,
                        weight, coarse, medium, fine, smpdtlAudit, analysisType);
                insert(smpdtl);
                Integer dataType = new Integer(SBdb.did2dtype(discID));
                if (!dataTypes.contains(dataType)) {
                    dataTypes.add(dataType);
                }
                boolean hasSemiQuant = false;
                // finally done taxa
                for (TaxonOcc occ : occs) {
                    Taxon taxon = db.getTaxon(occ.getSpecID());
                    if (taxon != null) {
                        occ.setTaxon(taxon);
                    }
                    if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0) {
                        hasSemiQuant = true;
                    }
                }
                smpdtl.copyOccs(occs);
                if (hasSemiQuant) {
                    header.setAbnScheme(wellAbn[SBdb.did2i(discID)]);
                }
                occs = new LinkedList<>();
            } catch (Exception ex) {
                throw new SBException("Error reading analysis for sample ID " + sampID + ": " + ex);
            }
        }
    }

    /**
     * Creates and registers the record on first use, so repeated age labels fill the same record.
     */
    private SampleAge getAddAge(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age == null) {
            age = new SampleAge();
            ages.put((Integer) interpID, age);
        }
        return age;
    }

    /*
     * Copies the basic sample fields from another sample.
     */
    void copy(Sample rhs) {
        // Copies only the scalar fields. depth gets a new SampleDepth, so later depth edits do not
        // touch rhs, but audit is the same object as rhs's. Analyses, lithology, ages, status and
        // links are not copied, and rhs.depth must not be null.
        sectionType = rhs.sectionType;
        sampID = rhs.sampID;
        depth = new SampleDepth();
        depth.top = rhs.depth.top;
        depth.base = rhs.depth.base;
        type = rhs.type;
        gridX = rhs.gridX;
        gridY = rhs.gridY;
        audit = rhs.audit;
        textLabel = rhs.textLabel;
        setChanged();
    }

    /**
     * Clears first, then deep-copies each unit through SampleLithologyUnit's copy constructor, so
     * later edits to either side stay separate.
     */
    public void copyLithology(SampleLithology rhs) {
        sampleLithology.getLithology().clear();
        for (SampleLithologyUnit lith : rhs.getLithology()) {
            sampleLithology.add(new SampleLithologyUnit(lith));
        }
    }

    public List<Smpdtl> getAnalyses() {
        return analyses;
    }

    /**
     * setDepth checks that top does not exceed base and that neither is above 99999, throwing
     * SBException; loadAll relies on that to skip bad rows.
     */
    Sample(SBdb SB, char sectionType, int sampID, Double topDepth, Double baseDepth,
            String sampleType, double gridX, double gridY,
            String label, Audit audit) throws SBException {
        sbdb = SB;
        this.sectionType = sectionType;
        this.sampID = sampID;
        setDepth(topDepth, baseDepth, 'M');
        type = sampleType;
        this.gridX = gridX;
        this.gridY = gridY;
        this.audit = audit;
        textLabel = label;
    }

    public Sample(Statement stmt, SBdb SB, char sectionType, int wellID, int sampID, Double topDepth, Double baseDepth,
            String sampleType, String label, double gridX, double gridY, Date created, Userdef creator, Date modified,
            Userdef modifier) throws SBException, SQLException, FileNotFoundException, IOException {
        // Stores immediately. When both depths are null they become 0.0 so that store's null-depth
        // checks pass. The sampID argument doubles as the serial number, so an ID of 0 makes store
        // assign 1.
        sbdb = SB;
        this.sectionType = sectionType;
        this.sampID = sampID;
        if (topDepth == null && baseDepth == null) {
            topDepth = baseDepth = 0.0;
        }
        // Unit code 0 is passed to SB.convToM here, unlike the 'M' used by the other constructors.
        setDepth(topDepth, baseDepth, (char) 0);
        type = sampleType;
        this.gridX = gridX;
        this.gridY = gridY;
        audit.created = created;
        if (creator != null) {
            audit.creator = creator.getUsrID();
        }
        audit.modified = modified;
        if (modifier != null) {
            audit.modifier = modifier.getUsrID();
        }
        textLabel = label;
        status = NOTSTORED;
        store(stmt, wellID, sampID);
    }

    Sample(SBdb SB, char sectionType, Double topDepth, Double baseDepth,
            String sampleType, String label) throws SBException {
        // setType throws when the type is not one of SBSampleTypes, because the type starts empty.
        sbdb = SB;
        this.sectionType = sectionType;
        setDepth(topDepth, baseDepth, 'M');
        setType(sampleType);
        textLabel = label;
    }

    /**
     * Creates a sample from the database
     */
    public Sample(SBdb sbdb, int wellID, int sampID, char sectionType)
            throws SQLException, SBException {
        // Throws for ID 0 and for a missing row. Depths go through the BigDecimal helper with an
        // SQLite flag, and either may stay null.
        this.sectionType = sectionType;
        this.sbdb = sbdb;

        System.out.println("In sample constructor INDIVIDUAL");
        if (sampID == 0) {
            throw new SBException("Can't create new sample from zero sample ID");
        }
        String sql = "SELECT top_depth,base_depth,type,grid_x,grid_y,label,"
                + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("SAMPLES") + " WHERE well_id=" + wellID
                + " AND samp_id =" + sampID;
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            this.sampID = sampID;
            depth = new SampleDepth();
            BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType()
                    == SBdb.DBType.SQLITE);
            BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType()
                    == SBdb.DBType.SQLITE);
            if (topDepth != null) {
                depth.top = topDepth.doubleValue();
            }
            if (baseDepth != null) {
                depth.base = baseDepth.doubleValue();
            }
            type = rs.getString("type");
            status = STORED;
            // Grid values are read as int, so fractional grid coordinates in the row lose their
            // fraction.
            gridX = rs.getInt("grid_x");
            gridY = rs.getInt("grid_y");
            String strg;
            if ((strg = rs.getString("label")) != null) {
                textLabel = strg;
            }
            audit = new Audit(rs);
            stmt.close();
            return;
        } else {
            throw new SBException("Sample missing for ID: " + sampID);
        }
    }

    void setSectionType(char newSectionType) {
        // A change of section type flips the sign of both depths, for example top 100 becomes
        // -100. Setting the same type again does nothing, and changing back restores the original
        // values.
        if (sectionType == newSectionType) {
            return;
        }
        if (depth != null) {
            if (depth.top != null) {
                depth.top = -depth.top;
            }
            if (depth.base != null) {
                depth.base = -depth.base;
            }
        }
        sectionType = newSectionType;
    }

    public String getType() {
        return type;
    }

    /**
     * Null-safe form of getType for callers that compare strings.
     */
    public String getTypeString() {
        if (type == null) {
            return "";
        }
        return type;
    }

    Date getAgeUpdated(int interpID) {
        SampleAge age = ages.get((Integer) interpID);
        if (age != null) {
            // Date of the last database change to the age for that interpretation, or null when
            // there is no record.
            return age.ageAudit.updated;
        }
        return null;
    }

    Date getUpdated() {
        return audit.updated;
    }

    public void update(Well well, Sample sample) throws SQLException {
        // Only the label is taken from the other sample. The audit copy receives the update
        // fragment and replaces the current audit after the database write succeeds.
        Audit temp = new Audit(audit);
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("samples") + " SET label='" + escapeSql(sample.textLabel) + "',"
                + temp.sqlUpdate(sbdb, stmt, false)
                + " WHERE samp_id=" + sampID + " AND well_id=" + well.wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        textLabel = sample.textLabel;
        audit = temp;
    }

    void update(int wellID, Double topDepth, Double baseDepth, String type,
            String label) throws SQLException, SBException {
        // setDepth validates first, so an invalid depth throws before type, label or audit change.
        // When offline only memory is updated, but the audit copy still replaces the current one.
        Audit temp = new Audit(audit);
        setDepth(topDepth, baseDepth, 'M');  // default = metres
        this.type = type;
        textLabel = label;
        if (sbdb == null || !sbdb.isConnected()) {
            // offline
        } else {
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "UPDATE " + sbdb.DBTableName("samples") + " SET "
                    + "top_depth=" + depth.top + ",base_depth=" + depth.base + ",type='"
                    + escapeSql(type) + "',label='" + escapeSql(label) + "',"
                    + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        audit = temp;
    }

    public String getLabel() {
        if (textLabel != null && textLabel.length() > 0) {
            return textLabel.toString();
        }
        return "";
    }

    public Date getModified() {
        return audit.modified;
    }

    /**
     * With useSampleTops the top is preferred and the base is the fallback; otherwise the reverse.
     * Top 100 and base 110 give 100 or 110 accordingly, and 0.0 when both are null.
     */
    public double getDepth() {
        if (sbdb.useSampleTops()) {
            if (depth.top != null) {
                return depth.top;
            }
            if (depth.base != null) {
                return depth.base;
            }
        } else {
            if (depth.base != null) {
                return depth.base;
            }
            if (depth.top != null) {
                return depth.top;
            }
        }
        return 0.0;
    }

    /**
     * Converts with the two-argument SB.convFromM, which takes no section type, unlike
     * getTopDepth(char).
     */
    public double getDepth(char units) {
        return SB.convFromM(getDepth(), units);
    }

    /**
     * Requires both ends and a difference above SMALL: 100.000–100.002 is not a range,
     * 100.000–100.010 is.
     */
    public boolean hasDepthRange() {
        if (depth == null || depth.top == null || depth.base == null) {
            return false;
        }
        if (Math.abs(depth.top - depth.base) > SMALL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the whole depth with a single end, so any previous other end is lost. With
     * useSectionType false the conversion treats the section as 'W'.
     */
    public void setDepth(double d, char units, boolean useSampleTops, boolean useSectionType) {
        if (useSampleTops) {
            depth = new SampleDepth(SB.convToM(d, units, useSectionType ? sectionType : 'W'), null);
        } else {
            depth = new SampleDepth(null, SB.convToM(d, units, useSectionType ? sectionType : 'W'));
        }
    }

    public boolean hasTopDepth() {
        if (depth == null) {
            return false;
        }
        return depth.top != null;
    }

    public boolean hasBaseDepth() {
        if (depth == null) {
            return false;
        }
        return depth.base != null;
    }

    /**
     * Returns 0 for a missing top, so a missing top cannot be told from one at zero without
     * hasTopDepth.
     */
    public double getTopDepth(char units) throws SBException {
        if (depth == null) {
            throw new SBException("Null depth requested for sample, ID no: " + sampID);
        }
        if (depth.top == null) {
            return 0;
        }
        return SB.convFromM(depth.top, units, sectionType);
    }

    /**
     * Returns 0 for a missing base, as getTopDepth(char) does for the top.
     */
    public double getBaseDepth(char units) throws SBException {
        if (depth == null) {
            throw new SBException("Null depth requested for sample, ID no: " + sampID);
        }
        if (depth.base == null) {
            return 0;
        }
        return SB.convFromM(depth.base, units, sectionType);
    }

    /**
     * Returns null for a missing top and throws only when there is no depth object at all.
     */
    public Double getTopDepth() throws SBException {
        if (depth == null) {
            throw new SBException("Null depth requested for sample, ID no: " + sampID);
        }
        return depth.top;
    }

    public Double getBaseDepth() throws SBException {
        if (depth == null) {
            throw new SBException("Null depth requested for sample, ID no: " + sampID);
        }
        return depth.base;
    }

    public boolean hasDepth() {
        if (depth != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The new base is written before the checks, so when one throws the new value is already kept.
     * For 'W' the top must not exceed the base; for other section types the base must not exceed
     * the top. Only the upper bound of 99999 is checked for the base.
     */
    public void setBaseDepth(double d, char units) throws SBException {
        if (depth == null) {
            depth = new SampleDepth(null, SB.convToM(d, units, sectionType));
        } else {
            depth.base = SB.convToM(d, units, sectionType);
        }
        if (depth.top != null) {
            if (sectionType == 'W') {
                if (depth.top > depth.base) {
                    throw new SBException("Top depth larger than base depth: "
                            + SB.convFromM(depth.top, units) + " - " + SB.convFromM(depth.base, units));
                }
            } else {
                if (depth.base > depth.top) {
                    throw new SBException("Base depth larger than top depth: "
                            + SB.convFromM(depth.top, units) + " - " + SB.convFromM(depth.base, units));
                }
            }
        }
        if (depth.base > 99999) {
            throw new SBException("Base depth set to unreasonably high value: " + SB.convFromM(depth.base, units));
        }
    }

    /**
     * After this the depth getters throw SBException and store refuses the sample.
     */
    void clearDepths() {
        depth = null;
    }

    /**
     * Mirrors setBaseDepth: the value is written before the order check, and the top is bounded on
     * both sides, within plus or minus 99999.
     */
    public void setTopDepth(double d, char units) throws SBException {
        if (depth == null) {
            depth = new SampleDepth(SB.convToM(d, units, sectionType), null);
        } else {
            depth.top = SB.convToM(d, units, sectionType);
        }
        if (depth.base != null) {
            if (sectionType == 'W') {
                if (depth.top > depth.base) {
                    throw new SBException("Top depth larger than base depth");
                }
            } else {
                if (depth.base > depth.top) {
                    throw new SBException("Base depth larger than top depth");
                }
            }
        }
        if (depth.top > 99999 || depth.top < -99999) {
            throw new SBException("Top depth set to unreasonably high value");
        }
    }

    /**
     * Sets top/base depth, converting from the given units to metres.
     */
    public void setDepth(Double top, Double base, char units) throws SBException {
        // The checks use the values before unit conversion, and the order check is top <= base
        // whatever the section type. Example: top 120 and base 100 throw. depth is replaced only
        // after both checks pass, and conversion uses no section type.
        if (top != null && base != null) {
            if (top > base) {
                throw new SBException("Top depth larger than base depth in sample: "
                        + top + " - " + base);
            }
        }
        if ((top != null && top > 99999) || (base != null && base > 99999)) {
            throw new SBException("Top or base depth unreasonably high value in sample: " + top + " - " + base);
        }
        depth = new SampleDepth(top == null ? null : SB.convToM(top, units),
                base == null ? null : SB.convToM(base, units));
    }

    /**
     * Compares bases first and tops only on a tie, with nulls handled as in SampleDepth. A null
     * depth on either side returns 1, so the result is not symmetric.
     */
    int compareDepth(Sample s) {
        if (depth == null || s.depth == null) {
            return 1;
        }
        int compareBase = depth.compareBase(s.depth.base);
        if (compareBase == 0) {
            return depth.compareTop(s.depth.top);
        }
        return compareBase;
    }

    /**
     * True when both ends agree within SMALL. A null top matches any top, while a null base
     * matches only a null base.
     */
    boolean compareDepth(Double topDepth, Double baseDepth) throws SBException {
        if (depth == null) {
            throw new SBException("Attempt to compare null sample depth for sample: " + this);
        }
        if (topDepth == null && baseDepth == null) {
            throw new SBException("Attempt to compare top & base sample depths with sample: " + this);
        }
        return depth.compareBase(baseDepth) == 0 && depth.compareTop(topDepth) == 0;
    }

    /**
     * Tries to find depth, sample type and label info in a string. Allows for
     * top and base depths.
     */
    void parseDepthTypeLabelString(String buff, char units, boolean decideUnits,
            boolean useSampleTops) throws SBException, NumberFormatException {
        // Tokens are split on spaces and '-', so "1200-1210" gives two tokens and a leading minus
        // sign is lost. A first pass looks for standalone unit tokens m, f or ft.
        StringTokenizer tok = new StringTokenizer(buff, " -");
        boolean hasTopDepth = false;
        boolean hasBaseDepth = false;
        boolean hasType = false;
        boolean hasUnits = false;
        // first check if units marked
        while (tok.hasMoreTokens()) {
            String strg = tok.nextToken();
            if (strg.equalsIgnoreCase("m")) {
                units = 'M';
                hasUnits = true;
            } else if (strg.equalsIgnoreCase("f") || strg.equalsIgnoreCase("ft")) {
                units = 'F';
                hasUnits = true;
            }
        }
        // Without a unit token the units are guessed from any m, f or apostrophe in the text.
        // Later checks win, so text with both 'm' and 'f' gives 'F'.
        if (!hasUnits && decideUnits) {
            // decide units from other string content since not given
            if (buff.indexOf('m') >= 0 || buff.indexOf('M') >= 0) {
                units = 'M';
            }
            if (buff.indexOf('f') >= 0 || buff.indexOf('F') >= 0) {
                units = 'F';
            }
            if (buff.indexOf('\'') >= 0) {
                units = 'F';
            }
        }
        // Parse object data
        tok = new StringTokenizer(buff, " -");
        // Second pass, traced for "1234.5 - 1240 SWC12 m" with useSampleTops: 1234.5 sets a
        // top-only depth, 1240 becomes the base, "SWC12" is parsed as type SC with "12" added to
        // the label, and "m" is skipped. Tokens are appended to the label without separators.
        while (tok.hasMoreTokens()) {
            String strg = tok.nextToken();

            // The marked unit token is skipped only once; a second unit token falls through to the
            // type and label handling.
            if (hasUnits && (strg.equalsIgnoreCase("m") || strg.equalsIgnoreCase("f")
                    || strg.equalsIgnoreCase("ft"))) {
                hasUnits = false;
            } else if (Character.isDigit(strg.charAt(0))) {
                // Numeric tokens fill the first end, then the base, then go to the label.
                if (!hasTopDepth) {
                    setDepth(Double.parseDouble((stripUnitsFromDepth(strg))), units,
                            useSampleTops, true);
                    hasTopDepth = true;
                } else if (!hasBaseDepth) {
                    setBaseDepth(Double.parseDouble((stripUnitsFromDepth(strg))), units);
                    hasBaseDepth = true;
                } else {
                    if (strg != null && !strg.toUpperCase().trim().equals("SAMPLE")) {
                        textLabel += strg;
                    }
                    if (hasTopDepth) {
                        hasBaseDepth = true;
                    }
                }
            } else {
                // Any non-numeric token after the first depth closes the depth part, so later
                // numbers are treated as label text.
                if (hasTopDepth) {
                    hasBaseDepth = true;
                }
                if (!hasType) {
                    if (!(hasType = parseType(strg))) {
                        textLabel += strg;
                    }
                } else {
                    if (strg != null && !strg.toUpperCase().trim().equals("SAMPLE")) {
                        textLabel += strg;
                    }
                }
            }
        }
    }

    /**
     * An exact, case-insensitive table match comes first. The case-sensitive "SWC"/"SC" prefixes
     * then set SC and append the rest to the label, so "SC" alone appends nothing. Unmatched text
     * is kept in donorSampleType: "sc3" matches neither the table nor a prefix.
     */
    boolean parseType(String buff) {
        boolean parsed = false;
        // Parallel arrays: types[i] maps to sbTypes[i], and both must keep the same length and
        // order.
        String[] types = {"CU", "DC", "WDC", "DDC", "SC", "SWC", "MSCT",
            "CO", "CORE", "CC", "OC", "CUTTING", "SW"
        };
        String[] sbTypes = {"CU", "CU", "CU", "CU", "SC", "SC", "SC",
            "CO", "CO", "CO", "OC", "CU", "SC"
        };
        for (int i = 0; i < types.length; i++) {
            if (buff.equalsIgnoreCase(types[i])) {
                type = sbTypes[i];
                parsed = true;
                break;
            }
        }
        if (buff.startsWith("SWC")) {
            type = "SC";
            textLabel += buff.substring(3);
            parsed = true;
        } else if (buff.startsWith("SC")) {
            type = "SC";
            textLabel += buff.substring(2);
            parsed = true;
        }
        if (!parsed) {
            donorSampleType = buff;
        }
        return parsed;
    }

    public String getDonorSampleType() {
        return donorSampleType;
    }

    /**
     * Sets sample top and base depth values from buff, can parse single or a
     * pair of values.
     */
    void parseDepthString(String buff, char units, boolean decideUnits,
            boolean useSampleTops) throws SBException, NumberFormatException {
        // Units are guessed as in parseDepthTypeLabelString, with a later match taking over;
        // without decideUnits the passed units stand.
        if (decideUnits) {
            buff = buff.trim();
            if (buff.indexOf('m') >= 0 || buff.indexOf('M') >= 0) {
                units = 'M';
            }
            if (buff.indexOf('f') >= 0 || buff.indexOf('F') >= 0) {
                units = 'F';
            }
            if (buff.indexOf('\'') >= 0) {
                units = 'F';
            }
        }
        StringTokenizer tok = new StringTokenizer(buff, " -");
        // A single token sets one end chosen by useSampleTops; with two or more tokens the first
        // two are top and base, and the rest are ignored. Example: "1200 1210m" with decideUnits
        // gives top 1200 and base 1210 in metres.
        if (tok.countTokens() == 1) {
            String depthString = tok.nextToken();
            if (useSampleTops) {
                setDepth(new Double(stripUnitsFromDepth(depthString)), null, units);
            } else {
                setDepth(null, new Double(stripUnitsFromDepth(depthString)), units);

            }
        } else {
            String topDepthString = tok.nextToken();
            String baseDepthString = tok.nextToken();
            try {
                setDepth(new Double(stripUnitsFromDepth(topDepthString)),
                        new Double(stripUnitsFromDepth(baseDepthString)), units);
            } catch (NumberFormatException ex) {
                // When a token is not numeric after stripping, the first token is parsed raw as a
                // single end; a token that still carries units throws NumberFormatException from
                // here.
                setDepth(Float.parseFloat((topDepthString)), units, useSampleTops, true);
            }
        }
    }

    /**
     * Returns the numeric part of a text depth value.
     */
    public String stripUnitsFromDepth(String buff) {
        // Text from the first m, f or apostrophe onward is cut unless it starts the string. Commas
        // are then removed as thousands separators, and any other non-digit, non-dot character
        // truncates the rest with a warning. Examples: "1,234.5m" gives "1234.5", and "12ab" gives
        // "12".
        buff = buff.trim();
        buff = buff.toLowerCase();
        if (buff.indexOf('m') > 0) {
            buff = buff.substring(0, buff.indexOf('m'));
        }
        if (buff.indexOf('f') > 0) {
            buff = buff.substring(0, buff.indexOf('f'));
        }
        if (buff.indexOf('\'') > 0) {
            buff = buff.substring(0, buff.indexOf('\''));
        }
        for (int i = 0; i < buff.length(); i++) {
            if (!Character.isDigit(buff.charAt(i)) && buff.charAt(i) != '.'
                    && buff.charAt(i) != ',') {
                System.out.println("Warning: truncating string: " + buff);
                buff = buff.substring(0, i);
            } else if (buff.charAt(i) == ',') {
                if (buff.length() > i + 1) {
                    buff = buff.substring(0, i) + buff.substring(i + 1);
                } else {
                    buff = buff.substring(0, i);
                }
            }
        }
        return buff;
    }

    /**
     * The sort-entry string decides nearly every pair. compareDepth breaks ties, which happen when
     * both entries fell back to toString or were equal to the millimetre.
     */
    public int compareTo(Sample other) {
        getSortEntry();
        other.getSortEntry();
        // first compare SortEntry
        int comp = getSortEntry().compareTo(other.getSortEntry());
        if (comp != 0) {
            return comp;
        }
        // nearly all comparison should end here.

        if ((comp = compareDepth(other)) != 0) {
            return comp;
        }
        return 0;
    }

    /**
     * Sets the sample type to the matching standard type.
     */
    public void setType(String type) throws SBException {
        // Matches are stored in canonical case, for example "cu" becomes "CU". An unknown code
        // throws only when no type is set yet; otherwise the existing type is kept silently.
        for (int i = 0; i < SBSampleTypes.length; i++) {
            if (type.equalsIgnoreCase(SBSampleTypes[i])) {
                this.type = SBSampleTypes[i];
                return;
            }
        }
        if (this.type.length() == 0) {
            throw new SBException("Can't parse sample type: " + type);
        }
    }

    public static String[] getSampleTypes() {
        return SBSampleTypes;
    }

    void setLabel(String label) {
        // Null is ignored, so the current label stays.
        if (label != null) {
            textLabel = label;
        }
    }

    /*
     * Loads sample lithology  records from Database.
     */
    void loadLithology(int wellID, Lithdesc lithdesc) throws SQLException, SBException {
        // Unstored samples have no rows and keep their in-memory lithology. Otherwise the list is
        // cleared and rebuilt from SBSLITH using the database's own lithology descriptions.
        if (sampID <= 0) {
            return;
        }
        String sql;
        sampleLithology.getLithology().clear();
        sql = "SELECT lith_id,percnt FROM " + sbdb.DBTableName("SBSLITH")
                + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            int lithID = rs.getInt("lith_id");
            SampleLithologyUnit lith = new SampleLithologyUnit(sbdb, sbdb.getLithdesc().getLithology(lithID),
                    rs.getInt("percnt"));
            sampleLithology.add(lith);
        }
        stmt.close();
    }

    public Color getDbStatus() {
        return null;
    }

    public String dbStatusString() {
        return null;
    }

    public Color getStatus() {
        // Resolves UNKNOWN from sampID: non-zero means STORED, zero means NOTSTORED. Any other
        // status is returned unchanged.
        if (status == UNKNOWN) {
            if (sampID != 0) {
                status = STORED;
            } else {
                status = NOTSTORED;
            }
        }
        return status;
    }

    /*
     * Loads age details from the DB.
     */
    void loadAges(int wellID, int interpID) throws SQLException {
        // Skipped for unstored samples and while imported ages wait to be stored. The record for
        // this interpretation is dropped and reloaded, and kept only if a row exists, so a deleted
        // row also disappears from memory.
        if (sampID == 0) {
            return;
        }
        if (hasImportedAgeData) {
            return;
        }
        ages.remove(interpID);
        SampleAge age = new SampleAge(sbdb, wellID, interpID);
        if (age.hasData) {
            ages.put(interpID, age);
        }
    }

    /*
     * Loads object records from the DB.
     */
    void loadDetails(int wellID) throws SQLException, SBException {
        // Builds one Smpdtl per SMPDTL row, with the header resolved through the well by analy_id,
        // then calls load and marks it STORED. Rows for an analysis already in the list go through
        // the duplicate rules below.
        String sql;
        if (sampID == 0) {
            return;
        }
        sql = "SELECT analy_id,picker,source,barren,notes,"
                + "proximal,distal,fov,weight,"
                + "coarse,medium,fine,"
                + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("SMPDTL")
                + " WHERE samp_id=" + sampID
                + " and well_id=" + wellID;
        Statement stmt = sbdb.getDatabase().createStatement();
        sql = sbdb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        String strg = null;
        while (rs.next()) {
            int analyID = rs.getInt("analy_id");
            String picker = rs.getString("picker");
            String source = rs.getString("source");
            Smpdtl.AnalysisType analysisType = Smpdtl.AnalysisType.getTypeFromDB(rs.getString("barren"));
            String notes = rs.getString("notes");
            int proximal = 0;
            int distal = 0;
            proximal = rs.getInt("proximal");
            distal = rs.getInt("distal");
            int fov = rs.getInt("fov");
            float weight = 0.0f;
            float coarse = 0.0f;
            float medium = 0.0f;
            float fine = 0.0f;
            weight = rs.getFloat("weight");
            coarse = rs.getFloat("coarse");
            medium = rs.getFloat("medium");
            fine = rs.getFloat("fine");

            Well well = sbdb.getAddWell(wellID);
            Smpdtl dtl = new Smpdtl(sbdb, this,
                    well.getAnalystHeader(analyID, true),
                    picker, source, notes,
                    proximal, distal, fov, weight, coarse, medium,
                    fine, new Audit(rs), analysisType);
            dtl.load(wellID);
            dtl.status = STORED;
            // check for duplicate analyses already loaded
            boolean toAdd = true;
            Iterator it = analyses.iterator();
            while (it.hasNext()) {
                Smpdtl analysis = (Smpdtl) it.next();
                if (analysis.getDiscID() == dtl.getDiscID()
                        && analysis.getAnalyst().equals(dtl.getAnalyst())
                        && analysis.getAnalyNo() == dtl.getAnalyNo()) {
                    String message = "Duplicate analyst for discID: " + analysis.getDiscID()
                            + ", analyst:" + analysis.getAnalyst() + ", sample ID: " + sampID;
                    if (dtl.getOccSize() > 0 && analysis.getOccSize() == 0) {
                        System.out.println(message + ", sample details: " + analysis
                                + " removed.");
                        it.remove();
                        break;
                    } else if (dtl.getOccSize() == analysis.getOccSize()) {
                        System.out.println(message + ", sample details: " + dtl
                                + " ignored.");
                        toAdd = false;
                    } else {
                        throw new SBException(message + ", analyses have different occurrence records");
                    }
                }
            }
            if (toAdd) {
                analyses.add(dtl);
            }
        }
        rs.close();
        stmt.close();
    }

    /**
     * Zero in any filter is a wildcard: discID 0, analyst 5 and analyNo 0 take every analysis by
     * user 5.
     */
    void fillTaxa(List taxa, char discID, int analyst, int analyNo) {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (discID == 0 || discID == smpdtl.getDiscID()) {
                if (analyst == 0 || smpdtl.getHeader().getAnalystUsrid() == analyst) {
                    if (analyNo == 0 || smpdtl.getHeader().getAnalyNumber() == analyNo) {
                        smpdtl.fillTaxonList(taxa);
                    }
                }
            }
        }
    }

    /**
     * True when any analysis in memory has the discipline; database rows not yet loaded are not
     * consulted.
     */
    public boolean hasDisciplineData(char discID) {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                return true;
            }
        }
        return false;
    }

    /**
     * The running value is passed through each matching analysis in list order, and the last
     * answer is returned; a null header matches every analysis.
     */
    String hasSemiQuantData(AnalystHeader hdr, String semiQuant) {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (hdr == null || smpdtl.getHeader() == hdr) {
                semiQuant = smpdtl.hasSemiQuantData(semiQuant);
            }
        }
        return semiQuant;
    }

    /**
     * Deletes the sample and the records depending on it from the database.
     */
    void delete(int wellID) throws SQLException {
        // Dependent rows are deleted before the SAMPLES row. Image set IDs are collected before
        // the occurrences go, so linked image sets can be deleted after them. sampID returns to 0,
        // so a later store inserts a new row.
        if (sampID == 0) {
            return;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "DELETE FROM " + sbdb.DBTableName("SBSLITH") + ""
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SBSSR") + ""
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("FAULTS") + ""
                + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") + ""
                + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        List<Integer> imgIDs = new LinkedList<>();
        while (rs.next()) {
            imgIDs.add(rs.getInt("image_set_id"));
        }
        sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + ""
                + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        for (Integer i : imgIDs) {
            ImageSet.deleteWithTypeCheck(sbdb, i, wellID);
        }
        sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL") + ""
                + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + ""
                + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        stmt.close();
        sampID = 0;
    }

    /**
     * Counts rows in each related table that refer to this sample and lists the non-zero ones, for
     * example "2 Intervals, 3 Pick". IGD, IGD_ENV and BCMMNTS match either of their two sample
     * columns.
     */
    public String getIGDOccurrences(int wellID) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String table;
        String sql;
        ResultSet rs;
        String strg = "";
        // igd datafiles
        table = sbdb.DBTableName("IGD");
        sql = "SELECT count(d1.top_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE (d1.top_id=" + sampID + " OR d1.base_id=" + sampID + ")"
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Intervals, ";
            }
        }
        table = sbdb.DBTableName("IGD_ENV");
        sql = "SELECT count(d1.top_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE (d1.top_id=" + sampID + " OR d1.base_id=" + sampID + ")"
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Envs, ";
            }
        }
        // comments
        table = sbdb.DBTableName("BCMMNTS");
        sql = "SELECT count(d1.usamp_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE (d1.usamp_id=" + sampID + " OR d1.lsamp_id=" + sampID + ") "
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Comments, ";
            }
        }
        // events
        table = sbdb.DBTableName("EVENTS");
        sql = "SELECT count(d1.samp_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE d1.samp_id=" + sampID
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Events, ";
            }
        }
        // faults
        table = sbdb.DBTableName("FAULTS");
        sql = "SELECT count(d1.samp_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE d1.samp_id=" + sampID
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Faults, ";
            }
        }
        // lithology
        table = sbdb.DBTableName("SBSLITH");
        sql = "SELECT count(d1.samp_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE d1.samp_id=" + sampID
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Liths, ";
            }
        }
        // sbssr
        table = sbdb.DBTableName("SBSSR");
        sql = "SELECT count(d1.samp_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE d1.samp_id=" + sampID
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Age, ";
            }
        }
        // sqpick
        table = sbdb.DBTableName("SQPICK");
        sql = "SELECT count(d1.samp_id) AS n"
                + " FROM " + table + " d1"
                + " WHERE d1.samp_id=" + sampID
                + " AND d1.well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            int n = rs.getInt("n");
            if (n > 0) {
                strg += "" + n + " Pick";
            }
        }
        strg = strg.trim();
        if (strg.endsWith(",")) {
            strg = strg.substring(0, strg.length() - 2);
        }
        stmt.close();
        return strg;
    }

    /*
     * Replace occurrences of sample with new one, will be applied to all
     * committed tables.
     */
    void replace(int wellID, int newSampID) throws SQLException {
        // Every referencing table is re-pointed from this ID to newSampID, with two-column tables
        // updated one column at a time. Only then is the old SAMPLES row deleted, and sampID is
        // reset to 0.
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("SBSLITH") + " SET samp_id=" + newSampID
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("SBSSR") + " SET samp_id=" + newSampID
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET samp_id=" + newSampID
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET samp_id=" + newSampID
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // events
        sql = "UPDATE " + sbdb.DBTableName("EVENTS") + " SET samp_id=" + newSampID
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // igd datafiles
        sql = "UPDATE " + sbdb.DBTableName("IGD") + " SET top_id=" + newSampID
                + " WHERE top_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET top_id=" + newSampID
                + " WHERE top_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("IGD") + " SET base_id=" + newSampID
                + " WHERE base_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET base_id=" + newSampID
                + " WHERE base_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // comments
        sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") + " SET usamp_id=" + newSampID
                + " WHERE usamp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") + " SET lsamp_id=" + newSampID
                + " WHERE lsamp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // finally remove the old sample
        sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + ""
                + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        stmt.close();
        sampID = 0;
    }

    /**
     * Checks whether any table in the database refers to this sample. Returns
     * the data type of the first record found, or 0 if there is none.
     */
    int hasIGDdataInDB(int wellID) throws SQLException, SBException {
        // Tables are checked in a fixed order and the first hit decides the code. IGD hits are
        // converted through IGDIntervalZone, comment hits through SBdb.did2comType, and the other
        // tables return fixed codes. 0 means no reference, including for an unstored sample.
        if (sampID == 0) {
            return 0;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs;
        String sql;
        String table;
        // igd datafiles
        table = sbdb.DBTableName("IGD");
        sql = "SELECT igd_type FROM " + table + " WHERE top_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return IGDIntervalZone.igdType2dType(rs.getInt("igd_type"));
        }
        table = sbdb.DBTableName("IGD_ENV");
        sql = "SELECT top_id FROM " + table + " WHERE top_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return 15;
        }
        table = sbdb.DBTableName("IGD");
        sql = "SELECT igd_type FROM " + table + " WHERE base_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return IGDIntervalZone.igdType2dType(rs.getInt("igd_type"));
        }
        table = sbdb.DBTableName("IGD_ENV");
        sql = "SELECT base_id FROM " + table + " WHERE base_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return 15;
        }
        // sqpick
        table = sbdb.DBTableName("SQPICK");
        sql = "SELECT samp_id FROM " + table + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return 14;
        }
        // liths
        table = sbdb.DBTableName("SBSLITH");
        sql = "SELECT samp_id FROM " + table + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return 21;
        }
        // comments
        table = sbdb.DBTableName("BCMMNTS");
        sql = "SELECT disc_id FROM " + table + " WHERE usamp_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
        }
        // comments
        table = sbdb.DBTableName("BCMMNTS");
        sql = "SELECT disc_id FROM " + table + " WHERE lsamp_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
        }
        // events
        table = sbdb.DBTableName("EVENTS");
        sql = "SELECT samp_id FROM " + table + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return 16;
        }
        // sbssr
        table = sbdb.DBTableName("SBSSR");
        sql = "SELECT samp_id FROM " + table + " WHERE samp_id=" + sampID
                + " AND well_id=" + wellID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            return 1;
        }
        stmt.close();
        return 0;
    }

    /**
     * An empty analyst string matches any analyst; the first match in list order is returned,
     * whatever its analysis number.
     */
    public Smpdtl getAnySmpdtl(char discID, String analyst) throws SQLException, SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                if (analyst.length() == 0 || smpdtl.getAnalyst().equals(analyst)) {
                    return smpdtl;
                }
            }
        }
        return null;
    }

    /**
     * Like getAnySmpdtl but also requires the analysis number, so several suites by one analyst
     * can be told apart.
     */
    public Smpdtl getSmpdtl(char discID, String analyst, int suiteNo) throws SQLException, SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                if (analyst.length() == 0 || smpdtl.getAnalyst().equals(analyst)) {
                    if (smpdtl.getAnalyNo() == suiteNo) {
                        return smpdtl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns analyst values stored in the smpdtl database table and in the
     * loaded analyses.
     */
    public List getAnalysts(int wellID, char discID) throws SQLException, SBException {
        // The database part runs only for stored samples and is filtered by discipline when discID
        // is non-zero. In-memory analysts are then added when not already present, so unsaved
        // analyses are included.
        LinkedList analysts = new LinkedList();
        if (sampID > 0) {
            String sql = "SELECT distinct analyst FROM " + sbdb.DBTableName("SMPDTL")
                    + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
            if (discID > 0) {
                sql += " AND disc_id='" + discID + "'";
            }
            Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                analysts.add(rs.getString("analyst"));
            }
            stmt.close();
        }
        Iterator it = analyses.iterator();
        while (it.hasNext()) {
            Smpdtl dtl = (Smpdtl) it.next();
            if (discID != 0 && discID != dtl.getDiscID()) {
                continue;  // ignore this one
            }
            if (!analysts.contains(dtl.getAnalyst())) {
                analysts.add(dtl.getAnalyst());
            }
        }
        return analysts;
    }

    /**
     * Matches the analysis's own ID, where getAnalysis matches its header's ID.
     */
    Smpdtl getSmpdtl(int analyID) throws SBException {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getAnalyID() == analyID) {
                return smpdtl;
            }
        }
        return null;
    }

    void removeSmpdtl(char discID) {
        // Removes only the first analysis of the discipline, from memory only.
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                analyses.remove(i);
                break;
            }
        }
    }

    void removeSmpdtl(char discID, String analyst) throws SQLException, SBException {
        // Removes only the first match for the discipline and analyst, from memory only; the
        // database row stays.
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID && smpdtl.getAnalyst().equals(analyst)) {
                analyses.remove(i);
                break;
            }
        }
    }

    /**
     * Checks whether an identical sample is already stored in the database; if
     * so takes over its samp_id and compares its fields. Updates the status of
     * the analyses of a stored sample.
     */
    Color updateStatus(int wellID) throws SQLException, SBException {
        // For an unstored sample it looks for a row with the same type and the base within SMALL,
        // plus the top when there is a range. On a hit it takes the row's ID, merges grid and
        // label through MergeStatus and keeps the stored audit unless the merge conflicts. This
        // branch then ends with SBException.
        if (sampID == 0) {
            String sql = "SELECT samp_id,grid_x,grid_y,label,"
                    + Audit.sqlFieldString();
            sql += " FROM " + sbdb.DBTableName("SAMPLES") + " WHERE well_id =" + wellID;
            sql += " AND base_depth >" + Double.toString(depth.base - SMALL)
                    + " AND base_depth < " + Double.toString(depth.base + SMALL)
                    + " AND type='" + escapeSql(type) + "'";
            if (hasDepthRange()) {
                sql += " AND depth >" + Double.toString(depth.top - SMALL)
                        + " AND depth < " + Double.toString(depth.top + SMALL);
            }
            Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                sampID = rs.getInt("samp_id");
                status = STORED;
                MergeStatus m = new MergeStatus(status);
                gridX = m.compareDoubleField("grid x", gridX, rs.getDouble("grid_x"));
                gridY = m.compareDoubleField("grid y", gridY, rs.getDouble("grid_y"));
                m.compareStringField("Label", textLabel, rs.getString("label"), true);
                status = m.getStatus();
                if (status != CONFLICT) {
                    audit = new Audit(rs);
                }
            }
            stmt.close();
            throw new SBException("Attempt to update sample status");
        } else if (sampID != 0) {
            // now update analyses
            for (int i = 0; i < analyses.size(); i++) {
                Smpdtl smpdtl = analyses.get(i);
                smpdtl.updateStatus(wellID, sampID);
            }
        } else {
            status = NOTSTORED;
        }
        return status;
    }

    /**
     * For every listed sample that this one sorts after, the lithology status is compared against
     * that sample's lithology.
     */
    void updateLithologyStatus(List<Sample> list) {
        for (Sample sample : list) {
            if (compareTo(sample) > 0) {
                getLithology().getStatus(sample.getLithology());
            }
        }
    }

    /**
     * Compares grid and label fields with the given sample and updates the
     * status accordingly.
     */
    Color updateStatus(Sample sample) throws SQLException, SBException {
        // MergeStatus returns the grid values to keep, which are assigned back, and folds each
        // field difference into the resulting status.
        MergeStatus m = new MergeStatus(status);
        gridX = m.compareDoubleField("grid x", gridX, sample.gridX);
        gridY = m.compareDoubleField("grid y", gridY, sample.gridY);
        m.compareStringField("Label", textLabel, sample.textLabel, true);
        status = m.getStatus();
        return status;
    }

    /**
     * Returns true is the sample contains given species.
     * @param discID
     * @param specID
     * @return
     */
    boolean hasSpecies(char discID, int specID) {
        // Only analyses of the given discipline are searched, and the first one holding the
        // species answers true.
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID && smpdtl.hasSpecies(specID)) {
                return true;
            }
        }
        return false;
    }

    boolean hasInSituSpecies(char discID, int specID, char flag) {
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                if (smpdtl.hasInSituSpecies(specID, flag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes one "S" line per analysis of the discipline, followed by the analysis's own lines.
     * Traced for top 1234.5, base 1240, type CU: "S    1234.5    CU\t", then the grids and "
     * 1240.0"-style base because top and base differ. When the top is within SMALL of zero, the
     * base is written instead and no second depth follows.
     */
    void writeSbugs(FileWriter out, char discID) throws IOException, SQLException, SBException {
        String blanks = "                        ";
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            if (smpdtl.getDiscID() == discID) {
                out.write("S ");
                if (Math.abs(depth.top) > SMALL) {
                    out.write(padDouble(9, 3, depth.top));
                } else {
                    out.write(padDouble(9, 3, depth.base));
                }
                out.write(blanks.substring(0, 6 - type.length()) + type + '\t');
                out.write(padInt(6, ((int) gridX)) + '\t');
                out.write(padInt(6, ((int) gridY)) + '\t');
                if (Math.abs(depth.top) > SMALL
                        && Math.abs(depth.top - depth.base) > SMALL) {
                    out.write(padDouble(9, 3, depth.base));
                }
                out.write('\n');
                smpdtl.writeSbugs(out);
            }
        }
    }

    /**
     * Truncates rather than rounds and keeps precision-1 decimals: padFloat(9, 3, 1.23456f) gives
     * "1.23", padded to "     1.23". Longer results are not cut to width.
     */
    public String padFloat(int width, int precision, float number) {
        String result = String.valueOf(number);
        if (result.length() - result.indexOf('.') > precision) {
            result = result.substring(0, result.indexOf('.') + precision);
        }
        while (result.length() < width) {
            result = " " + result;
        }
        return result;
    }

    /**
     * Same rule for doubles: padDouble(9, 3, 1234.5678) cuts "1234.5678" to "1234.56" and pads it
     * to "  1234.56".
     */
    public String padDouble(int width, int precision, double number) {
        String result = String.valueOf(number);
        if (result.length() - result.indexOf('.') > precision) {
            result = result.substring(0, result.indexOf('.') + precision);
        }
        while (result.length() < width) {
            result = " " + result;
        }
        return result;
    }

    /**
     * Left-pads with spaces; a value longer than width is returned unchanged.
     */
    public String padInt(int width, int value) {
        String result = String.valueOf(value);
        while (result.length() < width) {
            result = " " + result;
        }
        return result;
    }

    public String statusString() {
        return toString();
    }

    @Override
    public String toString() {
        // Uses displayUnits and shows units, label, type and range.
        return toString(displayUnits);
    }

    public String toString(char units) {
        return toString(units, true, true);
    }

    public String toString(char units, boolean showUnits, boolean showLabel) {
        return toString(units, showUnits, showLabel, true, true, null, null);
    }

    /* Same as above but adds necessary spaces to keep format consistent.
     */
    public String toString(char units, boolean showUnits, boolean showLabel, boolean pad) {
        // Left-pads until the first '.' or space sits at index 5, which lines up integer parts in
        // lists: "12.5m CU" gets three spaces. Text with neither character, or whose first one is
        // at index 0 or beyond 4, is unchanged.
        String string = toString(units, showUnits, showLabel, true, true, null, null);
        if (!pad) {
            return string;
        }
        int dotIndex = string.indexOf('.');
        int spIndex = string.indexOf(' ');
        int index = 0;
        if (dotIndex > 0 && spIndex > 0) {
            index = Math.min(dotIndex, spIndex);
        } else if (dotIndex > 0) {
            index = dotIndex;
        } else {
            index = spIndex;
        }
        while (index > 0 && index < 5) {
            string = " " + string;
            index++;
        }
        return string;
    }

    public String toString(char units, boolean showUnits, boolean showLabel, boolean showType, boolean showRange,
            Double correctedDepthTop, Double correctedDepthBase) {
        double displayTop;
        double displayBase;
        // Corrected depths override the stored ones and go through the same unit conversion.
        if (correctedDepthTop != null) {
            displayTop = SB.convFromM(correctedDepthTop, units, sectionType);
        } else {
            displayTop = depth.top != null ? SB.convFromM(depth.top, units, sectionType) : 0;
        }
        if (correctedDepthBase != null) {
            displayBase = SB.convFromM(correctedDepthBase, units, sectionType);
        } else {
            displayBase = depth.base != null ? SB.convFromM(depth.base, units, sectionType) : 0;
        }
        // Rounding follows the type: LOG uses logDp, CO and OC 2 decimals, SC 1, and all others
        // whole units. An SC sample at 1234.46–1234.48 rounds to 1234.5 at both ends and so prints
        // as a single value.
        int dp = 0;
        if (type.equals("LOG") && logDp == 3) {
            displayTop = Math.round(displayTop * 1000) / 1000.0;
            displayBase = Math.round(displayBase * 1000) / 1000.0;
            dp = 3;
        } else if (type.equals("CO") || type.equals("OC") || (type.equals("LOG") && logDp == 2)) {
            displayTop = Math.round(displayTop * 100) / 100.0;
            displayBase = Math.round(displayBase * 100) / 100.0;
            dp = 2;
        } else if (type.equals("SC") || (type.equals("LOG") && logDp == 1)) {
            displayTop = Math.round(displayTop * 10) / 10.0;
            displayBase = Math.round(displayBase * 10) / 10.0;
            dp = 1;
        } else {
            displayTop = Math.round(displayTop);
            displayBase = Math.round(displayBase);
            dp = 0;
        }
        String s = new String();
        // A range is shown only when the rounded ends differ and showRange is set; otherwise the
        // base is preferred and the top is used only when the base is missing.
        if (Math.abs(displayTop - displayBase) > SMALL && showRange) {
            if (depth.top != null) {
                s += SB.floatString(displayTop, dp);
                if (depth.base != null) {
                    s += " - ";
                }
            }
            if (depth.base != null) {
                s += SB.floatString(displayBase, dp).trim();
            }
        } else if (depth.base != null) {
            s += SB.floatString(displayBase, dp);
        } else {
            s += SB.floatString(displayTop, dp);
        }
        if (showUnits) {
            if (units == 'F') {
                s += '\'';
            } else {
                s += 'm';
            }
        }
        // With hideCommonSampleTypes set, CU and OC are left out of the text.
        if (showType) {
            if (sbdb.hideCommonSampleTypes) {
                if (!type.equals("CU") && !type.equals("OC")) {
                    s += ' ' + type;
                }
            } else {
                s += ' ' + type;
            }
        }
        if (showLabel && textLabel != null && textLabel.length() > 0) {
            s += ' ';
            s += textLabel.toString();
        }
        return s;
    }

    /**
     * Creates a new Smpdtl object holding the analyst details for this sample
     * and adds it to the sample.
     */
    public Smpdtl addDtl(int wellID, AnalystHeader hdr,
            Smpdtl.AnalysisType analysisType, String picker, String source, String notes,
            float weight, float coarse, float medium, float fine,
            int proximal, int distal, int fov) throws SBException, SQLException {
        // check for duplicate
        Iterator it = analyses.iterator();
        // Rejects an analysis ID already present; the message shows the sample in the units of the
        // well looked up through project 0. insert repeats the check before adding.
        while (it.hasNext()) {
            Object o = it.next();
            Smpdtl d = (Smpdtl) o;
            if (d.getAnalyID() == hdr.getAnalyID()) {
                throw new SBException("Duplicate analyst ID: " + hdr.getAnalyID()
                        + " for sample: " + toString(sbdb.getProject(0).getWell(sbdb, wellID).getWellUnits()));
            }
        }
        Smpdtl smpdtl = new Smpdtl(sbdb, this, hdr, picker, source, notes,
                analysisType, proximal, distal, fov, weight, coarse, medium,
                fine, wellID);
        insert(smpdtl); // add to the list of analyses
        setChanged();
        return smpdtl;
    }

    /**
     * Adds a new Smpdtl object to the sample object.
     */
    public void addDtl(Smpdtl smpdtl) throws SBException {
        // Same duplicate check as the other addDtl, for an analysis built elsewhere; the sample it
        // refers to is not changed here.
        AnalystHeader hdr = smpdtl.getHeader();
        // check for duplicate analyst ID
        Iterator it = analyses.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            Smpdtl d = (Smpdtl) o;
            if (d.getAnalyID() == hdr.getAnalyID()) {
                throw new SBException("Duplicate analyst ID: " + hdr.getAnalyID()
                        + " for sample: " + toString());
            }
        }
        insert(smpdtl); // add to the list of analyses
        setChanged();
    }

    /**
     * Deletes an analysis from the sample, and from the database when
     * connected.
     */
    public void deleteDtl(int wellID, int analyID, Smpdtl smpdtl) throws SQLException {
        // The database row is deleted only when connected, while the in-memory removal and change
        // mark always happen.
        if (sbdb == null || !sbdb.isConnected()) {
            // offline
        } else {
            Smpdtl.delete(sbdb, wellID, sampID, analyID);
        }
        analyses.remove(smpdtl);
        setChanged();
    }

    void removeDtl(int analyID) {
        // Memory only; only the first analysis with the ID is removed, and the sample is marked
        // changed only when one was found.
        Iterator<Smpdtl> it = analyses.iterator();
        while (it.hasNext()) {
            Smpdtl dtl = it.next();
            if (analyID == dtl.getAnalyID()) {
                it.remove();
                setChanged();
                break;
            }
        }
    }

    /**
     * Matches through the header's analysis ID rather than the analysis's own.
     */
    public Smpdtl getAnalysis(int analyID) {
        for (Smpdtl dtl : analyses) {
            if (dtl.getHeader().getAnalyID() == analyID) {
                return dtl;
            }
        }
        return null;
    }

    public void updateDtl(int wellID, Smpdtl smpdtl, AnalystHeader hdr, Smpdtl.AnalysisType analysisType,
            String picker, String source, String notes,
            float weight, float coarse, float medium, float fine,
            int proximal, int distal, int fov) throws SBException, SQLException {
        // check for duplicate
        Iterator it = analyses.iterator();
        // The analysis being updated is excluded from the duplicate check, so keeping its own
        // header passes. The sample is marked changed only when the header changes, because that
        // alters which analysis the sample holds.
        while (it.hasNext()) {
            Object o = it.next();
            Smpdtl d = (Smpdtl) o;
            if (d != smpdtl) {
                if (d.getAnalyID() == hdr.getAnalyID()) {
                    throw new SBException("Duplicate analyst & discipline for sample: "
                            + toString());
                }
            }
        }
        if (hdr != smpdtl.getHeader()) {
            setChanged();
        }
        smpdtl.update(wellID, hdr, analysisType, picker, source, notes,
                weight, coarse, medium, fine, proximal, distal, fov);
    }

    /**
     * The single entry point for adding an analysis: checkDtl throws on a repeated analysis ID
     * before anything is added.
     */
    void insert(Smpdtl smpdtl) throws SBException {
        checkDtl(smpdtl);
        analyses.add(smpdtl);
    }

    void checkDtl(Smpdtl smpdtl)
            throws SBException {
        // check that no analysis with this analyst ID exists
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl dtl = (Smpdtl) analyses.get(i);
            if (dtl.getAnalyID() == smpdtl.getAnalyID()) {
                throw new SBException("Duplicate analyst,discipline & no for sample: "
                        + toString());
            }
        }
    }

    // doubles single quotes so the value can be used inside an SQL string literal
    private static String escapeSql(String value) {
        // For example it's becomes it''s; null stays null.
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    int store(Statement stmt, int wellID, int serialNumber) throws SQLException, SBException {
        String sql = null;
        // Type and at least one depth are required before anything is written.
        if (type == null || type.length() == 0) {
            throw new SBException("Cannot save sample with null sample type: " + toString());
        }
        if (depth == null) {
            throw new SBException("Cannot save sample with null depth");
        }
        if (depth.top == null && depth.base == null) {
            throw new SBException("Cannot save sample with null top and base depth");
        }
        // store old audit data
        Audit tempAudit = new Audit(audit);
        // Inserts when there is no ID or when the status is NOTSTORED, for example a DEX import
        // with file IDs. With no ID, serialNumber+1 becomes the ID and is returned, so the caller
        // can pass it to the next sample: 41 gives ID 42 and returns 42. Optional columns appear
        // only when set, and grid values of 0 or less are left out.
        if (sampID == 0 || status == NOTSTORED) {  // i.e. not loaded yet
            if (sampID == 0) {
                serialNumber++;
                sampID = serialNumber;
            }
            sql = "INSERT INTO " + sbdb.DBTableName("SAMPLES")
                    + " (well_id,samp_id,type," + Audit.sqlFieldString();
            if (depth.top != null) {
                sql += ",top_depth";
            }
            if (depth.base != null) {
                sql += ",base_depth";
            }
            if (textLabel != null && textLabel.length() > 0) {
                sql += ",label";
            }
            if (gridX > 0) {
                sql += ",grid_x";
            }
            if (gridY > 0) {
                sql += ",grid_y";
            }
            sql += ") VALUES (";
            sql += wellID + "," + sampID + ",'" + escapeSql(type) + "',"
                    + tempAudit.sqlInsert(sbdb, stmt);
            if (depth.top != null) {
                sql += "," + depth.top;
            }
            if (depth.base != null) {
                sql += "," + depth.base;
            }
            if (textLabel != null && textLabel.length() > 0) {
                sql += ",'" + escapeSql(textLabel) + "'";
            }
            if (gridX > 0) {
                sql += "," + gridX;
            }
            if (gridY > 0) {
                sql += "," + gridY;
            }
            sql += ")";
        } else if (status == PARTSTORED) {
            sql = "UPDATE " + sbdb.DBTableName("SAMPLES") + " SET ";
            sql += "top_depth=" + (depth.top != null ? depth.top : "NULL") + ",";
            sql += "base_depth=" + (depth.base != null ? depth.base : "NULL") + ",type='"
                    + escapeSql(type) + "'," + tempAudit.sqlUpdate(sbdb, stmt, SBdb.preserveAudit);
            if (textLabel.length() > 0) { // do not overwrite a saved label with an empty one
                sql += ",label='" + escapeSql(textLabel) + "'";
            }
            if (gridX > 0) {
                sql += ",grid_x=" + gridX;
            }
            if (gridY > 0) {
                sql += ",grid_y=" + gridY;
            }
            sql += " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
        }
        // Uses the caller's Statement when given and closes only a Statement it created itself.
        // The analyses are stored with the same Statement before it is closed.
        boolean ownStmt = stmt == null;
        if (stmt == null) {
            stmt = sbdb.getDatabase().createStatement();
            stmt.executeUpdate(sbdb.modQuery(sql));
        } else {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        audit = tempAudit;
        // store associated objects
        for (int i = 0; i < analyses.size(); i++) {
            Smpdtl smpdtl = analyses.get(i);
            smpdtl.store(stmt, wellID, sampID, smpdtl.getAnalyID());
        }
        if (ownStmt) {
            stmt.close();
        }
        // Lithology is stored only when present, and the default-interpretation age follows; the
        // status becomes STORED only after all of these succeed.
        if (sampleLithology != null && !sampleLithology.getLithology().isEmpty()) {
            sampleLithology.store(wellID, sampID, sbdb);
        }
        storeAge(wellID, 0);
        status = STORED;
        return serialNumber;
    }

    public void updateLithology(List<SampleLithologyUnit> liths, int wellID) throws SQLException, SBException {
        // The lithology object performs the database change using this sample's ID, and the sample
        // is then marked changed.
        sampleLithology.updateLithology(liths, wellID, sampID, sbdb);
        setChanged();
    }

    public void storeAge(int wellID, int interpID) throws SQLException {
        // Unstored samples write nothing and keep the flag. Otherwise the flag is cleared even
        // when there is no record, which lets loadAges reload from the database again.
        if (sampID == 0) {
            return;
        }
        SampleAge age = ages.get(interpID);
        if (age != null) {
            age.store(sbdb, wellID, interpID);
        }
        hasImportedAgeData = false;
    }

    void parseXML(String chars, String element, char units) throws ParseException, SBException, SQLException {
        // Element text may arrive in chunks, so Label appends. Depths set displayUnits to the
        // parse units, and SBException is rethrown as ParseException at offset 0. Age elements
        // fill the interpretation 0 record, and grid values must be whole numbers.
        if (element.compareTo("Label") == 0) {
            textLabel += chars;
        } else if (element.compareTo("TopDepth") == 0) {
            try {
                setTopDepth(Float.parseFloat(chars), units);
                displayUnits = units;
            } catch (SBException se) {
                throw new ParseException("Error trying to parse: " + chars + " : "
                        + se.getMessage(), 0);
            }
        } else if (element.compareTo("BaseDepth") == 0) {
            try {
                setBaseDepth(Float.parseFloat(chars), units);
                displayUnits = units;
            } catch (SBException se) {
                throw new ParseException("Error trying to parse: " + chars + " : "
                        + se.getMessage(), 0);
            }
        } else if (element.compareTo("Type") == 0) {
            type = chars;
        } else if (element.compareTo("Created") == 0) {
            audit.created = SB.DBdf.parse(chars);
        } else if (element.compareTo("Creator") == 0) {
            System.out.println("Parsing as userID for sample: " + this + " : " + chars);
            audit.creator = sbdb.getUser(chars).getUsrID();
        } else if (element.compareTo("Modified") == 0) {
            audit.modified = SB.DBdf.parse(chars);
        } else if (element.compareTo("Modifier") == 0) {
            audit.modifier = sbdb.getUser(chars).getUsrID();
        } else if (element.compareTo("GridX") == 0) {
            gridX = Integer.parseInt(chars);
        } else if (element.compareTo("GridY") == 0) {
            gridY = Integer.parseInt(chars);
        } else if (element.compareTo("Age") == 0) {
            SampleAge age = getDefaultSampleAge();
            age.age = Double.parseDouble(chars);
        } else if (element.compareTo("AgeBelowUnconformity") == 0) {
            SampleAge age = getDefaultSampleAge();
            age.ageBelow = Double.parseDouble(chars);
        } else if (element.compareTo("AgeErrorPlus") == 0) {
            SampleAge age = getDefaultSampleAge();
            age.ageErrorPlus = Float.parseFloat(chars);
        } else if (element.compareTo("AgeErrorMinus") == 0) {
            SampleAge age = getDefaultSampleAge();
            age.ageErrorMinus = Float.parseFloat(chars);
        } else if (element.compareTo("Ratio") == 0) {
            SampleAge age = getDefaultSampleAge();
            age.ratio = Double.parseDouble(chars);
        }
    }

    /**
     * Writes nothing when there is no record for the interpretation. Age is always written; the
     * other values only when their absolute value passes the threshold. The audit block is written
     * when a record exists under key 0, and the user IDs it mentions are returned.
     */
    LinkedList<Integer> writeXMLAges(BufferedWriter out, int indent, int interpID) throws IOException {
        LinkedList<Integer> userIDs = new LinkedList<>();
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        SampleAge age = ages.get(interpID);
        if (age == null) {
            return userIDs;
        }
        out.write(ind + "<SampleID>" + sampID + "</SampleID>\n");
        out.write(ind + "<Age>" + age.age + "</Age>\n");
        if (Math.abs(age.ageBelow) > 0.000001) {
            out.write(ind + "<AgeBelowUnconformity>" + age.ageBelow
                    + "</AgeBelowUnconformity>\n");
        }
        if (Math.abs(age.ageErrorPlus) > 0.0001) {
            out.write(ind + "<AgeErrorPlus>" + age.ageErrorPlus + "</AgeErrorPlus>\n");
        }
        if (Math.abs(age.ageErrorMinus) > 0.0001) {
            out.write(ind + "<AgeErrorMinus>" + age.ageErrorMinus + "</AgeErrorMinus>\n");
        }
        if (Math.abs(age.ratio) > 0.0001) {
            out.write(ind + "<Ratio>" + age.ratio + "</Ratio>\n");
        }
        if (ages.get(0) != null) {
            out.write(ind + "<AgeAudit>\n");
            out.write(ind);
            userIDs.addAll(age.ageAudit.writeXML(out, indent + 3));
            out.write(ind + "</AgeAudit>\n");
        }
        return userIDs;
    }

    /**
     * Both depth ends give TopDepth and BaseDepth. A single end gives its own tag for CU and a
     * generic Depth from getDepth for other types, which the XML constructor reads back as a
     * single end. Depths are converted to the given units, and the returned user IDs come from the
     * audits.
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units, List<File> files) throws IOException, SQLException, SBException {
        LinkedList<Integer> userIDs = new LinkedList<>();
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        if (sampID > 0) {
            out.write(ind + "<SampleID>" + sampID + "</SampleID>\n");
        }
        if (depth != null) {
            if (depth.top == null || depth.base == null) {
                if (type.equals("CU")) {
                    if (depth.top != null) {
                        out.write(ind + "<TopDepth>" + SB.convFromM(depth.top, units)
                                + "</TopDepth>\n");
                    }
                    if (depth.base != null) {
                        out.write(ind + "<BaseDepth>" + SB.convFromM(depth.base, units)
                                + "</BaseDepth>\n");
                    }
                } else {
                    out.write(ind + "<Depth>" + SB.convFromM(getDepth(), units)
                            + "</Depth>\n");
                }
            } else {
                out.write(ind + "<TopDepth>" + SB.convFromM(depth.top, units)
                        + "</TopDepth>\n");
                out.write(ind + "<BaseDepth>" + SB.convFromM(depth.base, units)
                        + "</BaseDepth>\n");
            }
        }
        out.write(ind + "<Type>" + type + "</Type>\n");
        if (gridX != 0) {
            out.write(ind + "<GridX>" + gridX + "</GridX>\n");
        }
        if (gridY != 0) {
            out.write(ind + "<GridY>" + gridY + "</GridY>\n");
        }
        if (textLabel != null && textLabel.length() > 0) {
            out.write(ind + "<Label>" + SB.getXMLstring(textLabel.toString()) + "</Label>\n");
        }
        if (audit != null) {
            // The sample audit's user IDs start the list, and each analysis adds its own after it.
            userIDs = audit.writeXML(out, indent);
        }
        for (int i = 0; i < sampleLithology.getLithology().size(); i++) {
            out.write(ind + "<Lithology>\n");
            SampleLithologyUnit lith = sampleLithology.getLithology().get(i);
            lith.writeXML(out, indent + 3);
            out.write(ind + "</Lithology>\n");
        }
        for (int i = 0; i < analyses.size(); i++) {
            out.write(ind + "<Analysis>\n");
            Smpdtl smpdtl = analyses.get(i);
            userIDs.addAll(smpdtl.writeXML(out, indent + 3, files));
            out.write(ind + "</Analysis>\n");
        }
        return userIDs;
    }

    /**
     * Reads the layout written by writeXML. Depths are converted from the well's units, and Depth
     * becomes one end chosen by useSampleTops without section type. Analyses and lithology are
     * found at any depth below the element. Data type 1 is always added to the caller's list, and
     * 22 when any lithology is read.
     */
    Sample(SBdb db, Well well, char sectionType, Element xml, List<Integer> dataTypes, ZipFile zip)
            throws ParseException, SBException, SQLException {
        this.sbdb = db;
        this.sectionType = sectionType;
        String strg;
        if ((strg = xml.getChildTextNormalize("SampleID")) != null) {
            sampID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
            if (depth == null) {
                depth = new SampleDepth();
            }
            depth.top = SB.convToM(new Double(strg), well.getWellUnits());
        }
        if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
            if (depth == null) {
                depth = new SampleDepth();
            }
            depth.base = SB.convToM(new Double(strg), well.getWellUnits());
        }
        if ((strg = xml.getChildTextNormalize("Depth")) != null) {
            setDepth(new Double(strg), well.getWellUnits(), db.useSampleTops(), false);
        }
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
            type = strg;
        }
        if ((strg = xml.getChildText("Label")) != null) {
            textLabel = strg;
            textLabel.trim();
        }
        if ((strg = xml.getChildTextNormalize("GridX")) != null) {
            gridX = Double.parseDouble(strg);
        }
        if ((strg = xml.getChildTextNormalize("GridY")) != null) {
            gridY = Double.parseDouble(strg);
        }
        // read analyses
        for (Iterator it = xml.getDescendants(new ElementFilter("Analysis"));
                it.hasNext();) {
            analyses.add(new Smpdtl(db, well, this, (Element) it.next(), dataTypes, zip));
        }
        // read lithology details
        for (Iterator it = xml.getDescendants(new ElementFilter("Lithology"));
                it.hasNext();) {
            sampleLithology.add(new SampleLithologyUnit(db, (Element) it.next()));
            if (!dataTypes.contains(22)) {
                dataTypes.add(22);
            }
        }
        // A missing Audit element keeps the default Audit and only prints a warning.
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(db, el);
        } else {
            System.out.println("Warning: no audit info for sample: " + this);
        }
        if (!dataTypes.contains(1)) {
            dataTypes.add(1);
        }
    }

    public int getSampID() {
        return sampID;
    }

    public void setAge(int interpID, Double age, Double ageBelow, Float ageErrorPlus,
            Float ageErrorMinus, Double ratio, int wellID) throws SQLException {
        // When every value is null, the record is dropped from memory and its row deleted, and
        // nothing else happens. Otherwise all five values are replaced in memory only; they reach
        // the database through storeAge. For example, setAge(3, 12.5, null, null, null, null, w)
        // leaves record 3 with only its age set.
        SampleAge sampleAge = ages.get(interpID);
        if (age == null && ageBelow == null && ageErrorPlus == null && ageErrorMinus == null && ratio == null) {
            // no age data left, remove the record
            if (sampleAge != null) {
                ages.remove(interpID);
                sampleAge.delete(sbdb, wellID, interpID);
            }
            return;
        }
        if (sampleAge == null) {
            sampleAge = new SampleAge();
            ages.put(interpID, sampleAge);
        }
        sampleAge.age = age;
        sampleAge.ageBelow = ageBelow;
        sampleAge.ageErrorPlus = ageErrorPlus;
        sampleAge.ageErrorMinus = ageErrorMinus;
        sampleAge.ratio = ratio;
        setChanged();
    }

    public void updateAge(int wellID, double age, WellInterp interp) throws SQLException {
        // Writes to the database at once through SampleAge.setAge, creating the record first if
        // needed; the other age values stay as they were.
        SampleAge sage = ages.get((Integer) interp.interpID);
        if (sage == null) {
            sage = new SampleAge();
            ages.put(interp.interpID, sage);
        }
        sage.setAge(sbdb, wellID, interp.interpID, age);
        setChanged();
    }

    public void updateAgeBelow(int wellID, double age, WellInterp interp) throws SQLException {
        // Same as updateAge, for the age below the unconformity.
        SampleAge sage = ages.get((Integer) interp.interpID);
        if (sage == null) {
            sage = new SampleAge();
            ages.put(interp.interpID, sage);
        }
        sage.setAgeBelow(sbdb, wellID, interp.interpID, age);
        setChanged();
    }

    void writeDEX(FileWriter out, List dataTypes, boolean useAges,
            boolean useLithology, LinkedList taxa, char units, String eol, SimpleDateFormat df) throws IOException, SBException, SQLException {
        // The section header uses toString in the export units. Depths are written with 3 decimals
        // and the section type. Ages come from the interpretation 0 record, with the
        // below-unconformity age and ratio only when positive, and each lithology unit takes three
        // lines.
        displayUnits = units;
        out.write("[SAMPLE " + this.toString().trim() + "]" + eol);
        if (depth != null) {
            if (depth.top != null) {
                out.write("Top Depth = " + SB.getDepthString(depth.top, units, 3,
                        sectionType).trim() + eol);
            }
            if (depth.base != null) {
                out.write("Base Depth = " + SB.getDepthString(depth.base, units, 3,
                        sectionType).trim() + eol);
            }
        }
        out.write("Type = " + type + eol);
        if (gridX > 0) {
            out.write("Grid X = " + gridX + eol);
        }
        if (gridY > 0) {
            out.write("Grid Y = " + gridY + eol);
        }
        if (audit.created != null) {
            out.write("Created = " + df.format(audit.created) + eol);
        }
        if (audit.modified != null) {
            out.write("Modified = " + df.format(audit.modified) + eol);
        }
        out.write("Sample id = " + this.getSampID() + eol);
        if (textLabel != null && textLabel.length() > 0) {
            out.write("Label = " + textLabel + eol);
        }
        SampleAge sampleAge = ages.get(0);
        if (useAges && sampleAge != null) {
            out.write("Age = " + sampleAge.age + eol);
            out.write("Age error plus : " + sampleAge.ageErrorPlus + eol);
            out.write("Age error minus : " + sampleAge.ageErrorMinus + eol);
        }
        if (useAges && sampleAge != null && sampleAge.ageBelow > 0) {
            out.write("Age below unconformity = " + sampleAge.ageBelow + eol);
        }
        if (useAges && sampleAge != null && sampleAge.ratio > 0) {
            out.write("Ratio : " + sampleAge.ratio + eol);
        }
        if (useLithology) {
            for (int i = 0; i < sampleLithology.getLithology().size(); i++) {
                SampleLithologyUnit lith = sampleLithology.getLithology().get(i);
                out.write("Lithology = " + lith.getDescription().getDescr() + eol);
                out.write("  Lithology code : " + lith.getDescription().getLithID() + eol);
                out.write("  Lithology percent : " + lith.getPercent() + eol);
            }
        }
        // Analyses are written only for data types 8, 2, 6 and 4, in the order of dataTypes. Each
        // is mapped to its discipline and skipped when this sample has no analysis for it.
        for (Iterator it = dataTypes.iterator(); it.hasNext();) {
            int columnType = (Integer) it.next();
            if (columnType == 8
                    || columnType == 2
                    || columnType == 6
                    || columnType == 4) {
                if (!this.hasDisciplineData(SBdb.dt2discID(columnType))) {
                    continue;
                }
                out.write(eol);
                for (int i = 0; i < analyses.size(); i++) {
                    Smpdtl smpdtl = analyses.get(i);
                    if (smpdtl.getDiscID() == SBdb.dt2discID(columnType)) {
                        smpdtl.writeDEX(out, taxa, df, eol);
                    }
                }
            }
        }
        out.write(eol);
    }

    /**
     * Memory only; any database row for the interpretation remains.
     */
    void removeAgeData(int interpID) {
        ages.remove((Integer) interpID);
    }

    public boolean hasAgeData(WellInterp interp) {
        return (hasAgeData(interp.interpID));
    }

    public boolean hasAgeData(int interpID) {
        // Relies on SampleAge.hasData, so a record whose values are all zero counts as having no
        // age data.
        SampleAge age = ages.get(interpID);
        if (age != null && age.hasData()) {
            return true;
        }
        return false;
    }

    /*
     * Merges in two samples.
     */
    void merge(Sample sample) throws SBException, SQLException {
        // Allowed only when offline and when both sort entries are equal. Analyses sharing a
        // header object are refused, and the rest are re-parented and appended. Lithology, ages
        // and grid values are taken from the other sample only when this one has none, and
        // lithology and ages are taken as the same objects rather than copies.
        if (sbdb == null || !sbdb.isConnected()) {
            // offline
        } else {
            throw new SBException("Attempt to merge samples in database instance.");
        }
        if (!getSortEntry().equals(sample.getSortEntry())) {
            throw new SBException("Attempt to merge unequal.");
        }
        // test for duplicate analyses
        for (Smpdtl smpdtl : analyses) {
            for (Smpdtl mergeAnaly : sample.analyses) {
                if (smpdtl.getHeader() == mergeAnaly.getHeader()) {
                    throw new SBException("Attempt to read/merge sample with duplicate analyses:  " + this + " : " + smpdtl.getHeader());
                }
            }
        }
        for (Smpdtl mergeAnaly : sample.analyses) {
            mergeAnaly.setSample(this);
        }
        analyses.addAll(sample.analyses);
        textLabel = SB.mergeString(textLabel, sample.textLabel, true);
        if (sampleLithology.getLithology().size() == 0 && sample.getLithology().getLithology().size() > 0) {
            sampleLithology = sample.getLithology();
        }
        if (ages.size() == 0 && sample.ages.size() > 0) {
            ages = sample.ages;
        }
        if (Math.abs(gridX) < SMALL && Math.abs(sample.gridX) > SMALL) {
            gridX = sample.gridX;
        }
        if (Math.abs(gridY) < SMALL && Math.abs(sample.gridY) > SMALL) {
            gridY = sample.gridY;
        }
    }

    /**
     * The list is kept in compareTo order and the new sample goes before the first entry it sorts
     * under: between 100 and 200, a 150 lands at index 1. On an equal entry, a stored sample hands
     * its ID and status to an unstored existing one and scanning continues. Different stored IDs
     * insert it right there; any other equal case throws SampleInsertException carrying the
     * existing sample. Only the add itself is synchronized on the list.
     */
    public static void insert(List samples, Sample sample, char wellUnits) throws SBException {
        // look for sample to insert after
        int i;
        for (i = 0; i < samples.size(); i++) {
            Sample existing = (Sample) samples.get(i);
            int compare;
            if ((compare = sample.compareTo(existing)) == 0) {
                if (sample.sampID > 0 && existing.sampID == 0) {
                    existing.sampID = sample.sampID;  // transfer from db
                    existing.status = sample.status;  // transfer stored status too
                } else {
                    if (sample.sampID > 0 && existing.sampID > 0
                            && sample.sampID != existing.sampID) {
                        break;
                    }
                    sample.displayUnits = wellUnits;
                    throw new SampleInsertException("Duplicate sample at depth: "
                            + sample.toString() + ". Sample ID: " + sample.sampID, existing);
                }
            }
            if (compare < 0) {// insert here
                break;
            }
        }
        synchronized (samples) {
            samples.add(i, sample);
        }
    }

    /**
     * Applies the same equality rules as insert without inserting: ID transfers and distinct
     * stored IDs pass, and any other equal entry throws.
     */
    public static void checkOverlap(List samples, Sample sample, char wellUnits) throws SBException {
        for (int i = 0; i < samples.size(); i++) {
            Sample existing = (Sample) samples.get(i);
            if (sample.compareTo(existing) == 0) {
                if (sample.sampID > 0 && existing.sampID == 0) {
                    existing.sampID = sample.sampID;  // transfer from db
                    existing.status = sample.status;  // transfer stored status too
                    continue;
                }
                if (sample.sampID > 0 && existing.sampID > 0
                        && sample.sampID != existing.sampID) {
                    continue;
                }
                sample.displayUnits = wellUnits;
                throw new SampleInsertException("Duplicate sample at depth: "
                        + sample.toString() + ". Sample ID: " + sample.sampID, existing);
            }
        }
    }

    static int getNumAnalyses(SBdb SB, String userID) throws SQLException {
        int num = 0;
        Statement stmt = SB.getDatabase().createStatement();
        ResultSet rs = null;
        String sql;
        // Sums the counts for the first four disciplines in SBdb.discArr, one query each.
        for (int i = 0; i < 4; i++) {
            sql = "SELECT count(analyst) AS analyses FROM " + SB.DBTableName("SMPDTL")
                    + " WHERE disc_id='" + SBdb.discArr[i] + "'"
                    + " AND analyst='" + escapeSql(userID) + "'";
            rs = stmt.executeQuery(SB.modQuery(sql));
            if (rs.next()) {
                num += rs.getInt("analyses");
            }
        }
        stmt.close();
        return num;
    }

    /**
     * The hash code is the sample ID.
     */
    @Override
    public int hashCode() {
        // Unstored samples all hash to 0, and the hash changes when store assigns an ID or delete
        // resets it, so a sample placed in a hash collection before storing is filed under the old
        // value.
        return sampID;
    }

    /**
     * Loads every sample row ordered by well and ID, skipping rows whose well the project cannot
     * find. Each sample is built through the validating constructor, inserted in depth order into
     * its well's list and given its lithology. An SBException, including a duplicate insert, only
     * skips that row, and the count of samples added is returned.
     */
    static int loadAll(SBdb sbdb, Project project) throws SQLException, SBException {
        int nSamples = 0;
        String sql;
        sql = "SELECT WELL_ID,SAMP_ID,TOP_DEPTH,BASE_DEPTH,TYPE,GRID_X,GRID_Y,"
                + "LABEL,"
                + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("samples")
                + " ORDER BY well_id,samp_id";
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            int wellID = rs.getInt("well_id");
            int sampID = rs.getInt("samp_id");
            Well well = project.getWell(sbdb, wellID);
            if (well == null) {
                System.out.println("WARNING: well is null for sample: " + sampID);
                continue;
            }
            try {
                BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                String sampleType = rs.getString("type");
                int gridX = rs.getInt("grid_x");
                int gridY = rs.getInt("grid_y");
                String strg;
                strg = rs.getString("label");
                Audit audit = new Audit(rs);
                Sample sample = new Sample(sbdb, well.getType(), sampID,
                        topDepth == null ? null : topDepth.doubleValue(),
                        baseDepth == null ? null : baseDepth.doubleValue(),
                        sampleType, gridX, gridY,
                        strg, audit);
                Sample.insert(well.getSamples(false), sample, well.getWellUnits());
                sample.loadLithology(wellID, sbdb.getLithdesc());
                nSamples++;
            } catch (SBException sbe) {
                System.out.println("Exception inserting sample for well: " + well + " : " + sbe.getMessage());
            }
        }
        return nSamples;
    }

    public char getSectionType() {
        return sectionType;
    }

    public void deleteLithology(int wellID) throws SQLException {
        // Database rows are cleared only when connected and the well ID is positive; the in-memory
        // list is always cleared.
        if (sbdb != null && sbdb.isConnected() && wellID > 0) {
            SampleLithology.clear(sbdb, wellID, sampID);
        }
        sampleLithology.lithology.clear();
    }

    /**
     * CO uses 2 decimals, SC and LOG 1, and every other type 0. Unlike toString, OC gets 0
     * decimals here and LOG ignores logDp.
     */
    public static String roundSampleDepth(Sample sample) throws SBException {
        if (sample.getTypeString().equals("CO")) {
            return SB.floatString(sample.getDepth(), 2);
        }
        if (!sample.getTypeString().equals("SC") && !sample.getTypeString().equals("LOG")) {
            return SB.floatString(sample.getDepth(), 0);
        } else {
            return SB.floatString(sample.getDepth(), 1);
        }
    }

    /**
     * Same decimal rules as the Sample overload, applied to a given depth and type code.
     */
    public static String roundSampleDepth(double corrDepth, String type) throws SBException {
        if (type.equals("CO")) {
            return SB.floatString(corrDepth, 2);
        }
        if (!type.equals("SC") && !type.equals("LOG")) {
            return SB.floatString(corrDepth, 0);
        } else {
            return SB.floatString(corrDepth, 1);
        }
    }

    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Allowed only when offline: the analyst is written into the sample audit and into every
        // analysis. A connected database throws instead.
        if (sbdb == null || !sbdb.isConnected()) {
            audit.setAnalyst(analyst.getUsrID());
            for (Smpdtl dtl : this.getAnalyses()) {
                dtl.setAnalyst(analyst);
            }
        } else {
            throw new SBException("Attempt to set analyst on connected database for sample: " + this);
        }
    }
}
