/*
 * Models one species-level taxon: its genus, species and subspecies names, four species
 * qualifiers, author, year and alpha code, and keeps them in step with the species table and its
 * dependent tables through SQL built on SBdb. New values pass through the nested Builder, which
 * trims and checks them; build() turns a builder into a Taxon for a known ID, store() takes the
 * next ID and inserts the row, and loadAll, load and fillSpecies fill builders from query rows.
 * Notes, references, SIPM codes and image counts are read lazily and cached in fields of each
 * instance. Each Taxon observes its Genus and passes genus changes on to its own observers, while
 * its setters only mark the object changed. Static methods merge, delete, search and sort taxa
 * across the database.
 */
package model2;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import util.InvalidFieldException;
import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * Identity is the pair of species ID and database object: equals checks both and hashCode uses the
 * ID alone. compareTo instead orders by names and qualifiers, so two different records with
 * identical names compare as 0 yet are not equal.
 */
public class Taxon extends Observable implements Comparable, SortEntry, SbugsStatus, Observer {

    private final SBdb sbdb;
    private final int specID;
    private Genus genus;
    private String species = "";
    private String subSpecies = "";
    /**
     * Species qualifiers for positions 4 to 7, held at indices 0 to 3 and stored in columns q1 to
     * q4; positions 0 to 3 belong to the genus. The constructor adopts the builder's array object,
     * and copyFields later overwrites its elements in place, so the array object itself never
     * changes.
     */
    private final Qualifier[] qualifiers;
    private String author = "";
    /**
     * Zero means no year: the builder turns any value outside 1000 to 3000 into 0, and the writers
     * then store NULL or leave the year out.
     */
    private int year;
    private String alphaCode = "";
    /**
     * Null means not yet read; loadNotesAndRefs fills notes and reference from their own tables on
     * first use, and a builder can preset them.
     */
    private String notes = null;
    private String reference = null;
    private Audit audit = new Audit();
    /**
     * Raw text this taxon was matched from during loading; the private toString falls back to it
     * when the formatted name comes out empty.
     */
    String donorString = "";
    /**
     * Read by setFssOccType to decide how an occurrence is marked; the label comparison there
     * ignores case.
     */
    String donorOccType = INSITU_OCC;
    /**
     * When set, getStatus reports STORED and storeMatch records load matches against the linked
     * taxon's ID.
     */
    private Taxon link;
    /**
     * Cache of SIPM codes keyed by dictionary (ccode); null until getSipmCode first loads every
     * code of this species, and kept current by storeSipmCode.
     */
    private HashMap<Integer, Integer> sipmCode = null;

    public static final String INSITU_OCC = "In-situ";
    public static final String REWORKED_OCC = "Reworked";
    public static final String CAVED_OCC = "Caved";
    public static final String QUESTIONABLE_OCC = "Questionable";

    /**
     * Labels the four occurrence kinds with the same strings as the constants above, so a stored
     * label can be turned back into a value with getType.
     */
    public static enum OccType {

        INSITU(INSITU_OCC), REWORKED(REWORKED_OCC), CAVED(CAVED_OCC), QUESTIONABLE(QUESTIONABLE_OCC);
        String name;

        OccType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Matches ignoring case, so "reworked" and "REWORKED" both give REWORKED; an unknown label
         * or null gives null rather than an exception.
         */
        public static OccType getType(String type) {
            for (OccType val : OccType.values()) {
                if (val.toString().equalsIgnoreCase(type)) {
                    return val;
                }
            }
            return null;
        }

    }

    public SBdb getDatabase() {
        return sbdb;
    }

    public Taxon getLink() {
        return link;
    }

    /**
     * Reports STORED once a link taxon has been set and NOTSTORED before, so the colour follows
     * the link alone, not whether the row exists in the database.
     */
    public Color getStatus() {
        if (link != null) {
            return STORED;
        } else {
            return NOTSTORED;
        }
    }

    public void setLink(Taxon link) {
        this.link = link;
    }

    public int getSpecID() {
        return specID;
    }

    /**
     * The sort entry is the name with category but without author or alpha code, because the
     * two-argument toString passes false for the alpha code; isFuncEquivalent compares these
     * strings.
     */
    @Override
    public String getSortEntry() {
        return (toString(false, true));
    }

    /**
     * Needs a genus; every instance built through Builder has one, since validateFields rejects a
     * null genus.
     */
    public int getGenID() {
        return genus.getGenID();
    }

    public String getDonorString() {
        return donorString;
    }

    public String getDonorOccType() {
        return donorOccType;
    }

    public void setDonorOccType(String str) {
        donorOccType = str;
    }

    public String getCatMnem() {
        return genus.getCategory().getMnem();
    }

    public String getGenusName() {
        return genus.getGenus();
    }

    public String getSubGenus() {
        return genus.getSubGenus();
    }

    public String getSpecies() {
        return species;
    }

    public String getSubSpecies() {
        return subSpecies;
    }

    public String getAuthor() {
        return author;
    }

    public int getYear() {
        return year;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    public Genus getGenus() {
        return genus;
    }

    public Audit getAudit() {
        return new Audit(audit);
    }

    /**
     * Returns a fresh Date with the same time, so a caller that changes it cannot alter the audit;
     * null when no modification time is recorded.
     */
    public Date getModified() {
        if (audit.modified != null) {
            return new Date(audit.modified.getTime());
        } else {
            return null;
        }
    }

    /**
     * Resolves the modifier's user ID to its abbreviation. IDs below 1 and unknown users give an
     * empty string, and a database failure gives a message string instead of an exception, so
     * display code never has to catch here.
     */
    public String getModifier() {
        if (audit.modifier < 1) {
            return "";
        }
        try {
            Userdef user = sbdb.getUser(audit.modifier);
            if (user == null) {
                return "";
            }
            return user.getAbr();
        } catch (SQLException sql) {
            return "Error loading users";
        }
    }

    /**
     * Maps the eight positions across genus and species: 0 to 3 come from the genus and 4 to 7
     * from this taxon, so field 6 returns qualifiers[2], the q3 column. Anything outside 0 to 7
     * throws IllegalArgumentException.
     */
    public Qualifier getQualifier(int field) {
        if (field < 0 || field > 7) {
            throw new IllegalArgumentException("Attempt to get taxon qualifier " + field);
        }
        if (field < 4) {
            return genus.getQualifier(field);
        }
        return qualifiers[field - 4];
    }

    /**
     * Takes the species-only index 0 to 3, the same index as in the qualifiers array, unlike
     * getQualifier which adds the genus offset of 4.
     */
    public Qualifier getQualifierSpecies(int field) {
        if (field < 0 || field > 3) {
            throw new IllegalArgumentException("Attempt to get taxon qualifier " + field);
        }
        return qualifiers[field];
    }

    public Qualifier getQ1() {
        return qualifiers[0];
    }

    public Qualifier getQ2() {
        return qualifiers[1];
    }

    public Qualifier getQ3() {
        return qualifiers[2];
    }

    public Qualifier getQ4() {
        return qualifiers[3];
    }

    /**
     * Both getters may hit the database, since loadNotesAndRefs queries whenever either cached
     * value is still null.
     */
    public String getNotes() throws SQLException {
        loadNotesAndRefs();
        return notes;
    }

    public String getReference() throws SQLException {
        loadNotesAndRefs();
        return reference;
    }
    // Caching variables
    private int imageSetCount = -1;
    /**
     * Cached count of type image sets: -1 means not yet counted, and incrementTypeImage,
     * decrementTypeImage and getUnreferencedImages adjust it without asking the database.
     */
    private int hasTypeImage = -1;
    /**
     * Returned as is by getWsImageSets and counted by getNwsImages.
     */
    List<ImageSet> wsImages = null;
    /**
     * First type image set, filled lazily by getImageType and dropped by removeImageType when that
     * set goes away.
     */
    private ImageSet imageType = null;
    static SimpleDateFormat databaseDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Static switches read by the no-argument toString, so changing them alters the display of
     * every taxon at once.
     */
    public static boolean includeAuthorInString = false;
    public static boolean includeCategoryInString = true;
    public static boolean includeAlphaInString = false;

    /**
     * Makes a copy from a builder
     */
    void copyFields(Builder builder) {
        // Validation comes first, so a builder without genus or species throws
        // IllegalStateException before any field is overwritten.
        builder.validateFields();
        species = builder.species;
        subSpecies = builder.subSpecies;
        genus = builder.genus;
        // Copies elements into the existing array rather than replacing it, keeping the array
        // object fixed for anyone holding it.
        System.arraycopy(builder.qualifiers, 0, qualifiers, 0, qualifiers.length);
        author = builder.author;
        year = builder.year;
        alphaCode = builder.alphaCode;
        audit = builder.audit;
        notes = builder.notes;
        reference = builder.reference;
        // Only marks the object changed; observers hear of it when a caller next invokes
        // notifyObservers.
        setChanged();
    }

    // Qualifier symbol tables
    static int NQUAL = 8;
    /**
     * Read only by checkQualField: for each of the first eight entries of qulsym, 1 means a field
     * may not begin with that symbol and 0 means it may not end with it.
     */
    static int[] preqal = {1, 0, 1, 0, 1, 0, 1, 0};
    static int NSYM = 9;
    static int MAXSYM = 6;
    /**
     * Qualifier symbols in display form; containsQualifier tests all nine, checkQualField only the
     * first eight.
     */
    static String[] qulsym = {"\"", "?", "cf.", "aff.", "ss.", "sl.", "grp.", "sensu", "var."};
    static int symord[][] = {
        {1, 2, 3, 0, -1, -1},
        {1, 0, 6, 4, 5, -1},
        {2, 3, 0, -1, -1, -1},
        {1, 0, 6, 4, 5, -1},
        {2, 3, 0, -1, -1, -1},
        {1, 0, 6, 4, 5, 7},
        {2, 3, 0, 8, -1, -1},
        {1, 0, 4, 5, 7, -1}
    };
    static int mutexc[][] = {
        {1, 1, 2, 2, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 2, 2, 2, 0, 0},
        {1, 0, 2, 2, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 2, 2, 2, 0, 0},
        {1, 0, 2, 2, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 2, 2, 2, 2, 0},
        {1, 0, 2, 2, 0, 0, 0, 0, 2},
        {1, 1, 0, 0, 2, 2, 0, 2, 0}
    };

    /**
     * Plain substring test, so any occurrence of a symbol counts: "Globigerina cf. bulloides"
     * returns true because it contains "cf.", and so does any text holding a "?".
     */
    private static boolean containsQualifier(String donorString) {
        for (int i = 0; i < qulsym.length; i++) {
            if (donorString.contains(qulsym[i])) {
                return (true);
            }
        }
        return (false);
    }

    public void setAuthor(SBdb db, String author, int year) throws SQLException {
        // The database row is written only when a database is given and the taxon already has an
        // ID; the in-memory author and year are set in every case.
        if (db != null && specID > 0) {
            // Changes go to a copy of the audit, which replaces the field only after executeUpdate
            // returns, so a failed write leaves the audit as it was.
            Audit tempAudit = new Audit(audit);
            Statement stmt = db.getDatabase().createStatement();
            String sql = "UPDATE " + db.DBTableName("species");
            sql += " SET author=" + SB.DBString(author);
            // A year of 0 or less is written as NULL, matching the builder's use of 0 for no year.
            if (year > 0) {
                sql += ",year=" + year;
            } else {
                sql += ",year=NULL";
            }
            sql += "," + tempAudit.sqlUpdate(db, stmt, false) + " WHERE spec_id=" + specID;
            sql = db.modQuery(sql);
            stmt.executeUpdate(sql);
            stmt.close();
            audit = tempAudit;
        }
        this.author = author;
        this.year = year;
        setChanged();
    }

    public void setAlphaCode(String alphaCode) throws SQLException {
        // Writes only while connected; the alpha code in memory changes either way, and the audit
        // copy is committed only after the update returns.
        if (sbdb.isConnected()) {
            Audit tempAudit = new Audit(audit);
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "UPDATE " + sbdb.DBTableName("species");
            sql += " SET alphacode=" + SB.DBString(alphaCode) + "," + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE spec_id=" + specID;
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            } finally {
                stmt.close();
            }
            audit = tempAudit;
        }
        this.alphaCode = alphaCode;
        setChanged();
    }

    Date getSpeciesUpdated() {
        return audit.updated;
    }

    /**
     * Prepares the single-row species query with spec_id as its only parameter, for use with
     * fillSpecies, which binds a new ID on each call so one statement serves many lookups.
     */
    static PreparedStatement getFillSpeciesStatement(SBdb db) throws SQLException {
        String sql = "SELECT gen_id,q1,species,q2,q3,sub_spec,q4,author,year,alphaCode,"
                + Audit.sqlFieldString();
        sql += " FROM " + db.DBTableName("species") + " s WHERE spec_id=?";
        sql = db.modQuery(sql);
        PreparedStatement pStmt = db.getDatabase().prepareStatement(sql);
        return pStmt;
    }

    /**
     * Reads at most the first row: columns q1 to q4 go to builder positions 4 to 7, and the audit
     * comes from the same row. The genus is not set here; the caller must resolve the returned
     * gen_id, which stays 0 when no row matches the ID.
     */
    static int fillSpecies(int specID, PreparedStatement pStmt, Builder builder) throws SQLException {
        pStmt.setInt(1, specID);
        int genID = 0;
        ResultSet rs = pStmt.executeQuery();
        if (rs.next()) {
            genID = rs.getInt("gen_id");
            builder.qual(4, rs.getString("q1"));
            builder.species(rs.getString("species"));
            builder.qual(5, rs.getString("q2"));
            builder.qual(6, rs.getString("q3"));
            builder.subSpecies(rs.getString("sub_spec"));
            builder.qual(7, rs.getString("q4"));
            builder.author(rs.getString("author"));
            builder.year(rs.getInt("year"));
            builder.alphaCode(rs.getString("alphacode"));
            builder.audit(new Audit(rs));
        }
        return genID;
    }

    /**
     * Loads lazily in two ways: the first call reads every code of this species into the cache,
     * and later calls for a dictionary absent from the cache query that dictionary alone. Absent
     * codes are not remembered, so asking again for a dictionary with no code runs the query
     * again.
     */
    public Integer getSipmCode(int dictionary) throws SQLException {
        if (sipmCode == null) { // Have to load all codes from database
            sipmCode = new HashMap<>();
            String sql = "SELECT ccode,sipm_code FROM " + sbdb.DBTableName("SIPMCODE") + " WHERE spec_id=" + specID;
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    int ccode = rs.getInt("ccode");
                    int code = rs.getInt("sipm_code");
                    sipmCode.put(ccode, code);
                }
            } finally {
                stmt.close();
            }
        } else if (sipmCode.get(dictionary) == null) {
            String sql = "SELECT sipm_code FROM " + sbdb.DBTableName("SIPMCODE") + " WHERE spec_id=" + specID
                    + " AND ccode=" + dictionary;
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int code = rs.getInt("SIPM_CODE");
                    sipmCode.put(dictionary, code);
                }
            } finally {
                stmt.close();
            }
        }
        // Returns the boxed value from the map, null when neither query found a code for the
        // dictionary.
        return (sipmCode.get(dictionary));
    }

    /**
     * Refuses a merge or reassignment when donor and target both occur in the same well, sample
     * and analysis with equal status (two NULL statuses count as equal), identification type and
     * specimen type. Every such sample becomes a CoOccurrence, and all of them are attached to the
     * thrown SBException so the caller can list them.
     */
    public static void checkCoOccurrences(SBdb sbdb, int donor, int target, int targetSpecType, int wellListID, int restrictToWellID) throws SBException, SQLException {
        // A well list and a single well are alternative filters, so giving both is rejected before
        // any query runs.
        if (wellListID > 0 && restrictToWellID > 0) {
            throw new IllegalArgumentException("Error in call to checkOccOccurrences - can't specify both well list and wellID");
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT w.well_name,w.units,v.well_id,v.well_code,s.top_depth,s.base_depth,s.type,f1.samp_id,f1.analy_id,f1.ident_type,f1.status,f1.spec_type_id"
                + " FROM " + sbdb.DBTableName("TAXONOCC") + " f1, " + sbdb.DBTableName("TAXONOCC") + " f2,"
                + sbdb.DBTableName("WELLS") + " w," + sbdb.DBTableName("WELL_IDENT") + " v,"
                + sbdb.DBTableName("SAMPLES") + " s ";
        // The well-list table is joined only when a list is given; its join condition is added
        // further down under the same test.
        if (wellListID > 0) {
            sql += ", " + sbdb.DBTableName("SBWLMB") + " l ";
        }
        sql = sql + " WHERE "
                + " f1.samp_id=f2.samp_id AND f1.analy_id=f2.analy_id AND f1.spec_id=" + donor
                + " AND f2.spec_id=" + target + " AND ((f1.status=f2.status) or (f1.status is null and f2.status is null)) "
                + " AND f1.ident_type=f2.ident_type "
                + " AND f1.spec_type_id=f2.spec_type_id "
                + " AND f1.well_id=f2.well_id "
                + " AND f1.samp_id=s.samp_id AND f1.well_id=v.well_id AND v.well_id=s.well_id AND w.well_code=v.well_code";
        if (wellListID > 0) {
            sql += " AND s.well_id = l.well_id AND l.id=" + wellListID;
        }
        if (restrictToWellID > 0) {
            sql += " AND s.well_id=" + restrictToWellID;
        }
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List coOccurrences = new LinkedList();
            // Consecutive rows from the same well show "<well name>(<code>), " only on the first
            // row and "  ..." on the following ones, so the list reads as one block per well.
            String lastCode = "";
            while (rs.next()) {
                String wellName = rs.getString("well_name");
                char units = SB.getDBChar(rs, "units");
                int wellID = rs.getInt("well_id");
                String wellCode = rs.getString("well_code");
                String item = "";
                if (!wellCode.equals(lastCode)) {
                    item = wellName;
                    item += "(";
                    item += wellCode;
                    item += ")";
                    item += ", ";
                    lastCode = wellCode;
                } else {
                    item += "  ...";
                }
                // The last argument is true only for SQLite databases; either depth may come back
                // null.
                BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                // Depths print as top and base joined by a dash when both exist and as the single
                // value otherwise, so the dash appears only when a top precedes the base.
                if (topDepth != null) {
                    item += SB.getDepthString(topDepth.doubleValue(), units, 2);
                }
                if (baseDepth != null) {
                    if (topDepth != null) {
                        item += "-";
                    }
                    item += SB.getDepthString(baseDepth.doubleValue(), units, 2);
                }
                item += ", ";
                item += rs.getString("type");
                item += " (SampID=";
                int sampID = rs.getInt("samp_id");
                item += sampID;
                item += ")";
                int analyID = rs.getInt("analy_id");
                char identType = SB.getDBChar(rs, "ident_type");
                // Status 'R' marks a reworked occurrence; this flag and the type values locate the
                // matching occurrence of each taxon in the sample.
                boolean reworked = SB.getDBChar(rs, "status") == 'R';
                int specType = rs.getInt("spec_type_id");
                CoOccurrence coOcc = new CoOccurrence();
                coOcc.wellID = wellID;
                coOcc.sampID = sampID;
                coOcc.analyID = analyID;
                coOcc.reason = item;
                coOcc.target = TaxonOcc.load(sbdb, wellID, sampID, analyID, sbdb.getTaxon(target), reworked, identType, specType);
                coOcc.donor = TaxonOcc.load(sbdb, wellID, sampID, analyID, sbdb.getTaxon(donor), reworked, identType, specType);
                coOccurrences.add(coOcc);
            }
            // The exception is thrown only after the whole result set has been read, so it carries
            // every conflicting sample, not just the first.
            if (coOccurrences.size() > 0) {
                SBException e = new SBException("Cannot update/merge taxon (ID=" + donor + ", to ID=" + target + ") because it would create co-occurring data\nThe samples in which this happens are listed");
                e.setData(coOccurrences);
                throw e;
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Before setting every occurrence of this taxon to one specimen type, looks for samples where
     * it already has two occurrences that differ only in specimen type, since a single type for
     * all would make them identical.
     */
    public void updateOccSpecType(int newSpecType) throws SQLException, SBException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT w.well_name,f1.well_id,f1.samp_id,f1.analy_id,f1.ident_type,f1.status,f1.spec_type_id"
                + " FROM " + sbdb.DBTableName("TAXONOCC") + " f1, " + sbdb.DBTableName("TAXONOCC") + " f2,"
                + sbdb.DBTableName("WELLS") + " w," + sbdb.DBTableName("WELL_IDENT") + " v"
                + " WHERE "
                + " f1.well_id=f2.well_id AND f1.samp_id=f2.samp_id AND f1.analy_id=f2.analy_id"
                + " AND f1.spec_id=" + specID + " AND f2.spec_id=" + specID + " AND ((f1.status=f2.status) or (f1.status is null and f2.status is null)) "
                + " AND f1.ident_type=f2.ident_type "
                + " AND f1.spec_type_id<>f2.spec_type_id"
                + " AND f1.well_id=v.well_id AND w.well_code=v.well_code";
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            HashMap<String, Integer> occs = new HashMap<>();
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                char identType = SB.getDBChar(rs, "ident_type");
                char status = SB.getDBChar(rs, "status");
                int specType = rs.getInt("spec_type_id");
                String wellName = rs.getString("well_name");
                // The key leaves out specimen type. The self-join returns each conflicting pair
                // twice, once in each order, and both rows give the same key, so any conflicting
                // sample throws on its second row and the update below never runs.
                String key = "" + wellID + sampID + analyID + identType + status;
                if (occs.get(key) != null) {
                    throw new SBException("Cannot update sub-type for '" + this + "' because it would cause conflicting occurrences in well " + wellName + ".");
                } else {
                    occs.put(key, specType);
                }
            }
            // Reached only when no conflicts were found; the update touches every occurrence of
            // this taxon regardless of its current type.
            sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET spec_type_id=" + newSpecType
                    + " WHERE spec_id=" + specID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
    }

    /**
     * Reads the entire species table in spec_id order and adds a Taxon for each ID not already in
     * set, taking its genus from genera. A row whose genus is missing from the map or whose
     * species is empty fails in build with a RuntimeException, which is shown and skipped so the
     * remaining rows still load. Notes and references stay null here and load on demand.
     */
    static void loadAll(SBdb sbdb, HashMap<Integer, Taxon> set, HashMap<Integer, Genus> genera) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year,alphacode,"
                + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("species") + " ORDER BY spec_id";
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int genID = rs.getInt("gen_id");
                int specID = rs.getInt("spec_id");
                if (set.get(specID) == null) {
                    Taxon.Builder builder = new Taxon.Builder();
                    builder.genus(genera.get(genID));
                    builder.qual(4, rs.getString("q1"));
                    builder.species(SB.getDBString(rs, "species"));
                    builder.qual(5, rs.getString("q2"));
                    builder.qual(6, rs.getString("q3"));
                    builder.subSpecies(rs.getString("sub_spec"));
                    builder.qual(7, rs.getString("q4"));
                    builder.author(rs.getString("author"));
                    builder.year(rs.getInt("year"));
                    builder.alphaCode(rs.getString("alphaCode"));
                    builder.audit(new Audit(rs));
                    try {
                        Taxon t = builder.build(specID, sbdb);
                        set.put(t.specID, t);
                    } catch (RuntimeException re) {
                        SB.showStackError("", re);
                    }
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Merges donor into target
     */
    static boolean merge(SBdb sbdb, boolean checkCoOccurrences, int donor, int target, int targetSpecType) throws SBException, SQLException {
        // Repoints every record of the donor to the target and then deletes the donor. For
        // GROUPMBR, OVR_MAP and SYNONYMY, donor rows the target already has are deleted first so
        // repointing cannot duplicate them; for the other tables the update is tried and, if the
        // database rejects it, the donor rows are dropped instead. Returns true when the donor's
        // genus was deleted because no species used it any more.
        Statement stmt = sbdb.getDatabase().createStatement();
        // With the check on, any co-occurrence throws before anything is changed.
        if (checkCoOccurrences) {
            checkCoOccurrences(sbdb, donor, target, targetSpecType, 0, 0);
        }
        // A second statement runs the deletes because executing on stmt would close the result set
        // still being iterated over it, a JDBC rule for one statement.
        Statement stmt2 = sbdb.getDatabase().createStatement();
        String sql = "SELECT grp_id FROM " + sbdb.DBTableName("GROUPMBR");
        sql += " WHERE spec_id=" + target;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        // For each group the target belongs to, the donor's membership of that group is removed,
        // so only memberships the target lacks survive to be repointed.
        while (rs.next()) {
            int grpID = rs.getInt("grp_id");
            sql = "DELETE FROM ";
            sql += sbdb.DBTableName("GROUPMBR");
            sql += " WHERE spec_id=" + donor;
            sql += " AND grp_id=" + grpID;
            stmt2.executeUpdate(sbdb.modQuery(sql));
        }
        sql = "UPDATE " + sbdb.DBTableName("GROUPMBR");
        sql += " SET spec_id=" + target;
        sql += " WHERE spec_id=" + donor;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "SELECT ovr_id FROM ";
        sql += sbdb.DBTableName("OVR_MAP");
        sql += " WHERE spec_id=" + target;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            int ovrID = rs.getInt("ovr_id");
            sql = "DELETE FROM ";
            sql += sbdb.DBTableName("OVR_MAP");
            sql += " WHERE spec_id=" + donor;
            sql += " AND ovr_id=" + ovrID;
            stmt2.executeUpdate(sbdb.modQuery(sql));
        }
        try {
            sql = "UPDATE " + sbdb.DBTableName("OVR_MAP");
            sql += " SET spec_id=" + target;
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } catch (SQLException ex) {  // Update failed - delete
            sql = "DELETE FROM " + sbdb.DBTableName("OVR_MAP");
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // Synonymy rows match on both preferred term and scheme, so the donor loses only entries
        // that duplicate the target's exactly.
        sql = "SELECT pref,sch_id FROM ";
        sql += sbdb.DBTableName("SYNONYMY");
        sql += " WHERE spec_id=" + target;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            int prefID = rs.getInt("pref");
            int schID = rs.getInt("sch_id");
            sql = "DELETE FROM ";
            sql += sbdb.DBTableName("SYNONYMY");
            sql += " WHERE spec_id=" + donor;
            sql += " AND pref=" + prefID;
            sql += " AND sch_id=" + schID;
            stmt2.executeUpdate(sbdb.modQuery(sql));
        }
        stmt2.close();
        sql = "UPDATE " + sbdb.DBTableName("SYNONYMY");
        sql += " SET spec_id=" + target;
        sql += " WHERE spec_id=" + donor;
        stmt.executeUpdate(sbdb.modQuery(sql));
        try {
            sql = "UPDATE " + sbdb.DBTableName("SIPMCODE");
            sql += " SET spec_id=" + target;
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } catch (SQLException ex) {  // Update failed - delete
            sql = "DELETE FROM " + sbdb.DBTableName("SIPMCODE");
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        sql = "UPDATE " + sbdb.DBTableName("TAXONOCC");
        sql += " SET spec_id=" + target;
        // A targetSpecType of -1 or less keeps each occurrence's own specimen type; any other
        // value overwrites it while the occurrences move.
        if (targetSpecType > -1) {
            sql += ",spec_type_id=" + targetSpecType;
        }
        sql += " WHERE spec_id=" + donor;
        System.out.println("SQL: " + sbdb.modQuery(sql));
        stmt.executeUpdate(sbdb.modQuery(sql));
        // The donor's genus ID is read here, before the species row is deleted further down, when
        // it can no longer be found; it stays 0 if the donor has no row.
        int donorGenID = 0;
        sql = "SELECT gen_id FROM " + sbdb.DBTableName("species");
        sql += " WHERE spec_id=" + donor;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            donorGenID = rs.getInt("gen_id");
        }
        try {
            sql = "UPDATE " + sbdb.DBTableName("TXLOAD");
            sql += " SET spec_id=" + target;
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } catch (SQLException ex) {  // Update failed - delete
            sql = "DELETE FROM " + sbdb.DBTableName("TXLOAD");
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        try {
            sql = "UPDATE " + sbdb.DBTableName("TXDEPTH");
            sql += " SET spec_id=" + target;
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } catch (SQLException ex) {  // Update failed - delete
            sql = "DELETE FROM " + sbdb.DBTableName("TXDEPTH");
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        try {
            sql = "UPDATE " + sbdb.DBTableName("TXNOTES");
            sql += " SET spec_id=" + target;
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } catch (SQLException ex) {  // Update failed - delete
            sql = "DELETE FROM " + sbdb.DBTableName("TXNOTES");
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        try {
            sql = "UPDATE " + sbdb.DBTableName("TXREFS");
            sql += " SET spec_id=" + target;
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        } catch (SQLException ex) {  // Update failed - delete
            sql = "DELETE FROM " + sbdb.DBTableName("TXREFS");
            sql += " WHERE spec_id=" + donor;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        sql = "UPDATE " + sbdb.DBTableName("TXIMAGE");
        sql += " SET spec_id=" + target;
        sql += " WHERE spec_id=" + donor;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SPECIES");
        sql += " WHERE spec_id=" + donor;
        stmt.executeUpdate(sbdb.modQuery(sql));
        // Now check if the donor's genus should be deleted
        boolean deleteGenus = true;
        // The genus is deleted only if, after the donor's removal, no species row still refers to
        // it.
        sql = "SELECT gen_id FROM " + sbdb.DBTableName("species");
        sql += " WHERE gen_id=" + donorGenID;
        rs = stmt.executeQuery(sbdb.modQuery(sql));
        if (rs.next()) {
            deleteGenus = false;
        }
        if (deleteGenus) {
            sql = "DELETE FROM " + sbdb.DBTableName("genus");
            sql += " WHERE gen_id=" + donorGenID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        stmt.close();
        return (deleteGenus);
    }

    /**
     * For validation on delete
     *
     * @return number of species in this taxon's genus
     */
    public int checkNSpeciesOfGenus() throws SQLException {
        // Both the database and the genus must be present, otherwise IllegalStateException is
        // thrown before any query; the count itself comes from the genus.
        if (sbdb == null) {
            throw new IllegalStateException("database reference null in checkNspecies");
        }
        if (genus == null) {
            throw new IllegalStateException("Genus ID zero in checkNspecies");
        }
        return (genus.checkNSpecies(sbdb));
    }

    void update(SBdb sbdb, Builder builder) throws SQLException {
        // The row is rewritten from the builder only while connected, and every column is set, so
        // empty values replace stored ones and year 0 becomes NULL. Qualifiers are stored through
        // toString with a null flag, the same form storeDB writes.
        if (sbdb.isConnected()) {
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "UPDATE " + sbdb.DBTableName("species") + " SET "
                    + "gen_id=" + builder.genus.getGenID()
                    + ",q1=" + SB.DBString(builder.qualifiers[0].toString((Boolean) null))
                    + ",q2=" + SB.DBString(builder.qualifiers[1].toString((Boolean) null))
                    + ",q3=" + SB.DBString(builder.qualifiers[2].toString((Boolean) null))
                    + ",q4=" + SB.DBString(builder.qualifiers[3].toString((Boolean) null))
                    + ",species=" + SB.DBString(builder.species)
                    + ",sub_spec=" + SB.DBString(builder.subSpecies)
                    + ",author=" + SB.DBString(builder.author);
            if (builder.year > 0) {
                sql += ",year=" + builder.year;
            } else {
                sql += ",year=NULL";
            }
            sql += ",alphacode=" + SB.DBString(builder.alphaCode) + "," + builder.audit.sqlUpdate(this.sbdb, stmt, false) + " WHERE spec_id=" + specID;
            try {
                stmt.executeUpdate(this.sbdb.modQuery(sql));
            } finally {
                stmt.close();
            }
        }
        // Reached only if the update succeeded or no connection was open; an SQLException leaves
        // the in-memory fields unchanged.
        copyFields(builder);
    }

    /**
     * Checks to see if species being deleted is used
     *
     * @return number of occurrences recorded
     */
    public int checkOcc(boolean withSpecType) throws SQLException {
        // A taxon without a stored ID has no occurrences, so 0 is returned without touching the
        // database.
        if (specID < 1) {
            return (0);
        }
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
        }
        int nSpecies = 0;
        String sql = "SELECT count(spec_id) as nspecies FROM ";
        sql += sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + specID;
        // withSpecType limits the count to occurrences carrying a positive specimen type ID.
        if (withSpecType) {
            sql += " AND spec_type_id > 0";
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nSpecies += rs.getInt("nspecies");
            }
        } finally {
            stmt.close();
        }
        return (nSpecies);
    }

    /**
     * Counts only occurrences with exactly the given specimen type ID; returns 0 for an unstored
     * taxon.
     */
    public int checkOcc(int specTypeID) throws SQLException {
        if (specID < 1) {
            return (0);
        }
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
        }
        int nSpecies = 0;
        String sql = "SELECT count(spec_id) as nspecies FROM ";
        sql += sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + specID + " AND spec_type_id=" + specTypeID;
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nSpecies += rs.getInt("nspecies");
            }
        } finally {
            stmt.close();
        }
        return (nSpecies);
    }

    /**
     * Counts group memberships of this taxon, alongside checkOcc before deletion; the database
     * reference must be set.
     */
    public int checkGroupOcc() throws SQLException {
        if (sbdb == null) {
            throw new IllegalStateException("Database reference not initialised in taxon.checkGroupOcc()");
        } else {
            int nGroups = 0;
            String sql = "SELECT count(grp_id) as ngroup FROM ";
            sql += sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=" + specID;
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    nGroups += rs.getInt("ngroup");
                }
            } finally {
                stmt.close();
            }
            return (nGroups);
        }
    }

    /**
     * Write record to the database
     *
     * @param sbdb database
     * @throws SQLException
     */
    private void storeDB(SBdb sbdb) throws SQLException {
        // Builds the column list and the value list under identical conditions and in identical
        // order, so any change to one must be mirrored in the other. Optional columns appear only
        // when they hold a value: with only q2 and an author set, the insert names gen_id,
        // species, spec_id, q2, author and the audit fields.
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "INSERT INTO " + sbdb.DBTableName("species") + " ( gen_id, species, spec_id ";
        if (qualifiers[0].hasQuals()) {
            sql += ",q1";
        }
        if (qualifiers[1].hasQuals()) {
            sql += ",q2";
        }
        if (qualifiers[2].hasQuals()) {
            sql += ",q3";
        }
        if (!subSpecies.isEmpty()) {
            sql += ",sub_spec";
        }
        if (qualifiers[3].hasQuals()) {
            sql += ",q4";
        }
        if (!author.isEmpty()) {
            sql += ",author";
        }
        if (year > 0) {
            sql += ",year";
        }
        if (!alphaCode.isEmpty()) {
            sql += ",alphacode";
        }
        // Audit columns close both lists; sqlInsert on the values side must yield values in the
        // same order as sqlFieldString.
        sql += "," + Audit.sqlFieldString();

        sql += ") VALUES (" + genus.getGenID() + "," + SB.DBString(species) + "," + specID;
        if (qualifiers[0].hasQuals()) {
            sql += "," + SB.DBString(qualifiers[0].toString((Boolean) null));
        }
        if (qualifiers[1].hasQuals()) {
            sql += "," + SB.DBString(qualifiers[1].toString((Boolean) null));
        }
        if (qualifiers[2].hasQuals()) {
            sql += "," + SB.DBString(qualifiers[2].toString((Boolean) null));
        }
        if (!subSpecies.isEmpty()) {
            sql += "," + SB.DBString(subSpecies);
        }
        if (qualifiers[3].hasQuals()) {
            sql += "," + SB.DBString(qualifiers[3].toString((Boolean) null));
        }
        if (!author.isEmpty()) {
            sql += "," + SB.DBString(author);
        }
        if (year > 0) {
            sql += "," + year;
        }
        if (!alphaCode.isEmpty()) {
            sql += "," + SB.DBString(alphaCode);
        }
        sql += "," + audit.sqlInsert(sbdb, stmt);
        sql += ")";
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
    }

    // Replaces the stored notes/reference and caches the new values
    public void updateNoteRefs(String notes, String reference) throws SQLException {
        // Deletes both existing rows first, then inserts only non-empty text, so passing an empty
        // string clears a value. Neither argument may be null, because their lengths are read.
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "DELETE FROM " + sbdb.DBTableName("TXNOTES");
        sql += " WHERE spec_id=" + specID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
            if (notes.length() > 0) {
                sql = "INSERT INTO " + sbdb.DBTableName("TXNOTES") + " (spec_id,notes)";
                sql += " VALUES (" + specID;
                sql += "," + SB.DBString(notes) + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            sql = "DELETE FROM " + sbdb.DBTableName("TXREFS");
            sql += " WHERE spec_id=" + specID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            if (reference.length() > 0) {
                sql = "INSERT INTO " + sbdb.DBTableName("TXREFS") + " (spec_id,reference)";
                sql += " VALUES (" + specID;
                sql += "," + SB.DBString(reference) + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        } finally {
            stmt.close();
        }
        // The cache is updated only after all statements have succeeded.
        this.notes = notes;
        this.reference = reference;
    }

    /**
     * With convertSpeciesCase, species and subspecies go through toSpeciesCase. With spSpp true,
     * "sp" or "sp." without a subspecies become "spp."; with it false only "sp" becomes "sp.". In
     * both modes "spp" becomes "spp.". spSpp is unboxed, so it must not be null.
     */
    void clean(boolean convertSpeciesCase, Boolean spSpp) {
        if (convertSpeciesCase) {
            species = toSpeciesCase(species);
            subSpecies = toSpeciesCase(subSpecies);
        }
        if (spSpp) { // species=='sp' or 'spp' -> 'spp.'
            if ((species.equals("sp") || species.equals("sp.")) && subSpecies.isEmpty()) {
                species = "spp.";
            }  // subSpecies present - ambiguous
            if (species.equals("spp")) {
                species = "spp.";
            }
        } else { // only fix single sp
            if (species.equals("sp") && subSpecies.isEmpty()) {
                species = "sp.";
            }
            if (species.equals("spp")) {
                species = "spp.";
            }
        }
    }

    /**
     * @return all species on file for given category, genus and species
     * prefix, with subspecies appended to the name where present
     */
    public static List lookupSpecies(SBdb sbdb, String catMnem, String genus, String species) throws SQLException {
        // Each non-empty filter adds a condition ending in AND, and the join on gen_id closes the
        // WHERE clause, so all filters may be empty. The category matches exactly, the genus
        // ignoring case, and the species as a case-insensitive prefix; single quotes are doubled.
        LinkedList list = new LinkedList();
        String sql = "SELECT s.species, s.sub_spec FROM " + sbdb.DBTableName("GENUS") + " g,"
                + sbdb.DBTableName("SPECIES") + " s WHERE ";
        if (!catMnem.isEmpty()) {
            sql = sql + "g.cat_mnem='" + catMnem.replace("'", "''") + "' AND ";
        }
        if (!genus.isEmpty()) {
            sql += " ucase(g.genus)='" + genus.toUpperCase().replace("'", "''") + "' AND ";
        }
        if (!species.isEmpty()) {
            sql += " ucase(s.species) like '" + species.toUpperCase().replace("'", "''") + "%' AND";
        }
        sql += " g.gen_id=s.gen_id ORDER by species";
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                String item = rs.getString("species");
                String subSpec = rs.getString("sub_spec");
                // A row with species "bulloides" and subspecies "minor" gives "bulloides subsp.
                // minor".
                if (subSpec != null && subSpec.length() > 0) {
                    item += " subsp. " + subSpec;
                }
                list.add(item);
            }
        } finally {
            stmt.close();
        }
        return (list);
    }

    /**
     * Internal method to load notes and references from the database on
     * demand
     */
    void loadNotesAndRefs() throws SQLException {
        // Returns at once only when both values are cached; otherwise both tables are read again.
        // A species without a notes or reference row keeps that field null, so every later call
        // repeats the queries.
        if (notes != null && reference != null) {
            return;
        }
        if (sbdb.isConnected()) {
            String sql = "SELECT notes FROM " + sbdb.DBTableName("TXNOTES");
            sql += " WHERE spec_id=" + specID;
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    notes = rs.getString("notes");
                }
                sql = "SELECT reference FROM " + sbdb.DBTableName("TXREFS");
                sql += " WHERE spec_id=" + specID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    reference = rs.getString("reference");
                }
            } finally {
                stmt.close();
            }
        } else { // Not connected replace null pointer with empty string
            notes = "";
            reference = "";
        }
    }

    // Convenience routines
    public Discipline getDisc() {
        return (genus.getDisc());
    }

    /**
     * Finds stored taxa of the given genus matching species, subspecies and
     * qualifiers. A null qualifier or subspecies is not used as a criterion.
     *
     * @return matching taxa or null if none
     */
    static Taxon[] load(SBdb sbdb, Genus g, String species, String subSpecies, Qualifier sq1, Qualifier sq2,
            Qualifier sq3, Qualifier sq4) throws SQLException {
        // Species matches ignoring case and the genus by ID; each non-null qualifier or subspecies
        // must equal the given value, or be empty when the given one has none. Rows are built with
        // the given genus and a default audit, since audit columns are selected but not passed to
        // the builder. Returns null, not an empty array, when nothing matches.
        String sql = "SELECT spec_id, species, q1, q2, q3, sub_spec, q4, author, year, alphacode,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("SPECIES");
        sql += " WHERE ucase(species)=" + SB.DBString(species.toUpperCase()) + " AND gen_id=" + g.getGenID();
        if (sq1 != null) {
            if (sq1.hasQuals()) {
                sql += " AND lcase(q1)='" + sq1 + "'";
            } else {
                sql += " AND (q1 IS NULL or q1='')";
            }
        }
        if (sq2 != null) {
            if (sq2.hasQuals()) {
                sql += " AND lcase(q2)='" + sq2 + "'";
            } else {
                sql += " AND (q2 IS NULL or q2='')";
            }
        }
        if (sq3 != null) {
            if (sq3.hasQuals()) {
                sql += " AND lcase(q3)='" + sq3 + "'";
            } else {
                sql += " AND (q3 IS NULL or q3='')";
            }
        }
        if (subSpecies != null) {
            if (!subSpecies.isEmpty()) {
                sql += " AND ucase(sub_spec)=" + SB.DBString(subSpecies.toUpperCase());
            } else {
                sql += " AND (sub_spec IS NULL or sub_spec='')";
            }
        }
        if (sq4 != null) {
            if (sq4.hasQuals()) {
                sql += " AND lcase(q4)='" + sq4 + "'";
            } else {
                sql += " AND (q4 IS NULL or q4='')";
            }
        }
        LinkedList<Taxon> results = new LinkedList<>();
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Builder builder = new Builder();
                int specID = rs.getInt("spec_id");
                builder.genus(g);
                builder.species(rs.getString("species"));
                builder.qual(4, rs.getString("q1"));
                builder.qual(5, rs.getString("q2"));
                builder.qual(6, rs.getString("q3"));
                builder.subSpecies(rs.getString("sub_spec"));
                builder.qual(7, rs.getString("q4"));
                builder.author(rs.getString("author"));
                builder.year(rs.getInt("year"));
                builder.alphaCode(rs.getString("alphacode"));
                results.add(builder.build(specID, sbdb));
            }
        } finally {
            stmt.close();
        }
        if (!results.isEmpty()) {
            return (results.toArray(new Taxon[results.size()]));
        }
        return (null);
    }

    public String statusString() {
        return (toString());
    }

    /**
     * Uses the static include flags, so the default text varies with application-wide settings.
     */
    @Override
    public String toString() {
        return (toString(includeAuthorInString, includeAlphaInString, includeCategoryInString));
    }

    public AttributedString toAttributedString(boolean useAuthor, boolean includeCat) {
        return (toAttributedString(useAuthor, includeCat, null, null));
    }

    public AttributedString toAttributedString(boolean useAuthor, boolean includeCat, Integer synschID) {
        return (toAttributedString(useAuthor, includeCat, null, synschID));
    }

    /**
     * Name with species/subspecies in italics, optionally followed by the
     * preferred term of the given synonymy scheme
     */
    public AttributedString toAttributedString(boolean useAuthor, boolean includeCat, String suffix, Integer synschID) {
        // italicsPos receives start/end offset pairs from the private toString; the suffix goes
        // after all of them, so those offsets still hold.
        LinkedList<Integer> italicsPos = new LinkedList<>();
        String string = toString(useAuthor, includeCat, italicsPos, false);
        if (suffix != null) {
            string += suffix;
        }
        if (synschID != null) {
            try {
                Taxon pref = getPreferred(synschID);
                if (pref != null) {
                    LinkedList<Integer> italicsPos2 = new LinkedList<>();
                    String prefString = pref.toString(useAuthor, includeCat, italicsPos2, false);
                    string += "  (";
                    // The preferred term's offsets are shifted by the text already before it: if
                    // the name plus "  (" is 23 characters, a pair 0/5 in the preferred name
                    // becomes 23/28.
                    for (Integer i : italicsPos2) {
                        italicsPos.add(i + string.length());
                    }
                    string += prefString + ")";
                }
            } catch (Exception e) {
                // Any failure while fetching the preferred term is printed and ignored, so the
                // plain name is still returned.
                e.printStackTrace();
            }
        }
        AttributedString ats = new AttributedString(string);
        Iterator<Integer> it = italicsPos.iterator();
        while (it.hasNext()) { // Positions come in start/end pairs
            ats.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, it.next(), it.next());
        }
        return (ats);
    }

    /**
     * Quotes the name only when it contains a comma, turning inner double quotes into single
     * quotes first: Name "x", 1900 becomes "Name 'x', 1900". A species of "." is kept in the text
     * here.
     */
    public String toQuotedString(boolean useAuthor) {
        String strg = toString(useAuthor, false, null, true);
        if (strg.indexOf(',') >= 0) {
            if (strg.indexOf('"') >= 0) {
                strg = strg.replace('"', '\'');
            }
            strg = "\"" + strg + "\"";
        }
        return (strg);
    }

    /**
     * Adds the alpha code in parentheses only when asked for and non-empty, e.g. "Globigerina
     * bulloides (GB01)".
     */
    public String toString(boolean useAuthor, boolean useAlphaCode, boolean includeCat) {
        String name = toString(useAuthor, includeCat, null, false);
        if (useAlphaCode && alphaCode != null && alphaCode.length() > 0) {
            name += " (" + alphaCode + ")";
        }
        return (name);
    }

    public String toString(boolean useAuthor) {
        return (toString(useAuthor, false, true));
    }

    public String toString(boolean useAuthor, boolean includeCat) {
        return (toString(useAuthor, false, includeCat));
    }

    /**
     * Without abr this is the plain name without author. With abr the genus shrinks to its initial
     * and a dot unless the species is a placeholder (spp., sp. followed by text, fragments, group
     * or a bare dot), and the category, if wanted, is padded to six characters: category FOR with
     * Globigerina bulloides gives "FOR   G. bulloides".
     */
    public String toGenString(boolean abr, boolean includeCat) {
        if (!abr) {
            return (toString(false, includeCat, null, false));
        }
        String strg = "";
        if (includeCat) { // Pad category to 6 characters
            strg = getCatMnem();
            while (strg.length() < 6) {
                strg += ' ';
            }
        }
        String genString;
        if (!species.equals("spp.") && !species.startsWith("sp. ") && !species.equals("fragments")
                && !species.equals("group") && !species.equals(".")) {
            genString = getGenusName().charAt(0) + ".";
        } else {
            genString = getGenusName();
        }
        // A bare "." species prints as nothing after the genus and its space.
        return (strg + genString + " " + (species.equals(".") ? "" : species));
    }

    /**
     * @param italics if not null, filled with start/end positions of text to
     * show in italics
     */
    private String toString(boolean useAuthor, boolean includeCat, List<Integer> italics, boolean includeDotSpecName) {
        // Builds the name left to right: genus text (which adds its own italic pairs), q1,
        // species, q2, then q3, subspecies, q4 and author. Each italic run is recorded as a start
        // offset before the text is appended and an end offset after it, so pairs stay matched.
        String name = genus.toString(includeCat, italics);
        boolean italicsFlag = false;
        // A species of "." is left out unless includeDotSpecName is set; an empty species is
        // always left out, and q1 and q2 go with it.
        if (!species.isEmpty() && (includeDotSpecName || !species.equals("."))) {
            name += " ";
            if (qualifiers[0].hasQuals()) {
                name += qualifiers[0].toString(true);
            }
            // Species beginning with sp. or spp. stay upright; italics are tracked only when a
            // list was supplied.
            if (!species.startsWith("sp.") && !species.startsWith("spp.") && italics != null) {
                italics.add(name.length());
                italicsFlag = true;
            }
            name += species;
            if (italicsFlag) {
                italics.add(name.length());
            }
            if (qualifiers[1].hasQuals()) {
                name += qualifiers[1].toString(false);
            }
        }
        // Trimming here drops the trailing space left when the species part was skipped, before q3
        // adds its own leading space.
        name = name.trim();
        if (qualifiers[2].hasQuals()) {
            name += " " + qualifiers[2].toString(true);
        }
        if (subSpecies != null && subSpecies.length() > 0) {
            // The subspecies is italic only when the species was, and not when q2 carries SENSU.
            if (italicsFlag && qualifiers[1].hasQual(TaxonQual.SENSU)) {
                italicsFlag = false;
            }
            if (italicsFlag) {
                italics.add(name.length());
            }
            name += " " + subSpecies;
            if (italicsFlag) {
                italics.add(name.length());
            }
        }
        if (qualifiers[3].hasQuals()) {
            name += qualifiers[3].toString(false);
        }
        name += getAuthorString(useAuthor);
        // If nothing at all came out, the donor text stands in as the name.
        if (name.length() == 0 && donorString != null && donorString.length() > 0) {
            name = donorString;
        }
        return (name.trim());
    }

    /**
     * Author and year, included when requested or when required by a 'sensu'
     * qualifier
     */
    public String getAuthorString(boolean useAuthor) {
        // && binds tighter than ||, so the author shows when requested, when q2 has SENSU and
        // there is no subspecies, or when q4 has SENSU. Author Smith with year 1950 gives " Smith,
        // 1950"; a year alone gives ", 1950".
        String name = "";
        if (useAuthor || qualifiers[1].hasQual(TaxonQual.SENSU) && subSpecies.isEmpty()
                || qualifiers[3].hasQual(TaxonQual.SENSU)) {
            if (author != null && !author.isEmpty()) {
                name += " " + author;
            }
            if (year != 0) {
                name += ", " + String.valueOf(year);
            }
        }
        return (name);
    }

    /**
     * Requires the exact class Taxon and the same database object by reference, so equal IDs from
     * two SBdb instances are different taxa.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return (true);
        }
        if (o == null) {
            return (false);
        }
        if (o.getClass() != Taxon.class) {
            return (false);
        }
        if (((Taxon) o).specID == specID && ((Taxon) o).sbdb == sbdb) {
            return (true);
        }
        return (false);
    }

    @Override
    public int compareTo(Object rhs) {
        return (compareTo((Taxon) rhs));
    }

    /**
     * Compares genus, subgenus, species and subspecies ignoring case, then genus qualifiers 1 to 4
     * and species qualifiers 1 to 4 by exact text. The subgenus step runs only when this taxon has
     * a subgenus.
     */
    public int compareTo(Taxon rhs) {
        int result = getGenusName().compareToIgnoreCase(rhs.getGenusName());
        if (result != 0) {
            return (result);
        }
        if (!getSubGenus().isEmpty()) {
            result = getSubGenus().compareToIgnoreCase(rhs.getSubGenus());
            if (result != 0) {
                return (result);
            }
        }
        result = species.compareToIgnoreCase(rhs.species);
        if (result != 0) {
            return (result);
        }
        result = subSpecies.compareToIgnoreCase(rhs.subSpecies);
        if (result != 0) {
            return (result);
        }
        result = genus.getQ1().toString().compareTo(rhs.genus.getQ1().toString());
        if (result != 0) {
            return (result);
        }
        result = genus.getQ2().toString().compareTo(rhs.genus.getQ2().toString());
        if (result != 0) {
            return (result);
        }
        result = genus.getQ3().toString().compareTo(rhs.genus.getQ3().toString());
        if (result != 0) {
            return (result);
        }
        result = genus.getQ4().toString().compareTo(rhs.genus.getQ4().toString());
        if (result != 0) {
            return (result);
        }
        result = getQ1().toString().compareTo(rhs.getQ1().toString());
        if (result != 0) {
            return (result);
        }
        result = getQ2().toString().compareTo(rhs.getQ2().toString());
        if (result != 0) {
            return (result);
        }
        result = getQ3().toString().compareTo(rhs.getQ3().toString());
        if (result != 0) {
            return (result);
        }
        result = getQ4().toString().compareTo(rhs.getQ4().toString());
        return (result);
    }

    @Override
    public int hashCode() {
        return (specID);
    }

    /**
     * Applies the donor occurrence type to the given occurrence
     */
    public void setFssOccType(TaxonOcc fss) throws SBException, SQLException {
        // Reworked and caved set their flags, questionable sets identification type '?'. Any other
        // label is merged into the occurrence's specimen type: existing type juvenile with label
        // broken asks getAddSpecType for "juvenile/broken". A null or empty label changes nothing.
        if (donorOccType != null && !donorOccType.isEmpty()) {
            if (donorOccType.equalsIgnoreCase(REWORKED_OCC)) {
                fss.setReworked(true, true);
            } else if (donorOccType.equalsIgnoreCase(CAVED_OCC)) {
                fss.setCaved(true, true);
            } else if (donorOccType.equalsIgnoreCase(QUESTIONABLE_OCC)) {
                fss.setIdentType('?', true);
            } else { // Anything else is treated as a specimen type
                String existing = "";
                if (fss.getSpecType() > 0) {
                    existing += fss.getSpecTypeString();
                    if (!existing.isEmpty()) {
                        existing += "/";
                    }
                }
                int specType = sbdb.getAddSpecType(existing + donorOccType);
                fss.setSpecType(specType);
            }
        }
    }

    /**
     * With usePreferredTerm, the preferred term of the scheme is written in place of this taxon
     * when one exists, and that term follows its own preferred term in turn.
     */
    public void writeDEX(FileWriter out, String eol, boolean usePreferredTerm, int synScheme) throws IOException,
            SQLException, SBException {
        if (usePreferredTerm) {
            Taxon taxon = getPreferred(synScheme);
            if (taxon != null) {
                taxon.writeDEX(out, eol, usePreferredTerm, synScheme);
                return;
            }
        }
        // Writes the name with author, then the genus block, then one line per field that has a
        // value; the blank line at the end separates records.
        out.write("Species = " + toString(true, false, false) + eol);
        out.write("   ID : " + getSpecID() + eol);
        genus.writeDEX(out, eol);
        if (getQ1().hasQuals()) {
            out.write("   Pre-Species qualifier : " + getQ1().toString() + eol);
        }
        out.write("   Species : " + species + eol);
        if (getQ2().hasQuals()) {
            out.write("   Post-Species qualifier : " + getQ2().toString() + eol);
        }
        if (getQ3().hasQuals()) {
            out.write("   Pre-Subspecies qualifier : " + getQ3().toString() + eol);
        }
        if (subSpecies != null && subSpecies.length() > 0) {
            out.write("   Subspecies : " + subSpecies + eol);
        }
        if (getQ4().hasQuals()) {
            out.write("   Post-Subspecies qualifier : " + getQ4().toString() + eol);
        }
        if (author != null && author.length() > 0) {
            out.write("   Author : " + author + eol);
        }
        if (year > 0) {
            out.write("   Year : " + year + eol);
        }
        if (alphaCode != null && alphaCode.length() > 0) {
            out.write("   Alphanumeric Code : " + alphaCode + eol);
        }
        out.write(eol);
    }

    @Deprecated
    public void writeSbugs(FileWriter out) throws IOException {
        // Writes two lines: ID and display name, then a tab-separated row of category, genus
        // qualifiers and names, species qualifiers and names, author and year; a missing year
        // leaves its field empty.
        out.write(String.valueOf(specID) + '\t' + toString() + '\n');
        out.write(getCatMnem() + '\t' + genus.getQ1().toString(true) + '\t' + getGenusName() + '\t'
                + genus.getQ2().toString(false) + '\t' + genus.getQ3().toString(true)
                + '\t' + getSubGenus() + '\t' + genus.getQ4().toString(false) + '\t'
                + getQ1().toString() + '\t' + species + '\t' + getQ2().toString() + '\t' + getQ3().toString() + '\t'
                + subSpecies + '\t' + getQ4().toString() + '\t' + author + '\t');
        if (year > 0) {
            out.write(String.valueOf(year));
        }
        out.write("\t\n");
    }

    /**
     * Writes species-level elements only; genus elements come from writeXML. Species is always
     * written, the ID only when positive, and the rest only when present. Notes and references are
     * loaded first when connected; offline, whatever is cached is written and null values are
     * skipped.
     */
    public void writeXMLSpecies(BufferedWriter out, int indent) throws IOException, SQLException {
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        if (specID > 0) {
            out.write(ind + "<SpeciesID>" + specID + "</SpeciesID>\n");
        }
        if (getQ1().hasQuals()) {
            out.write(ind);
            out.write("<SQ1>");
            out.write(getQ1().toString());
            out.write("</SQ1>\n");
        }
        out.write(ind);
        out.write("<Species>");
        out.write(SB.getXMLstring(species));
        out.write("</Species>\n");
        if (getQ2().hasQuals()) {
            out.write(ind);
            out.write("<SQ2>");
            out.write(getQ2().toString());
            out.write("</SQ2>\n");
        }
        if (getQ3().hasQuals()) {
            out.write(ind);
            out.write("<SQ3>");
            out.write(getQ3().toString());
            out.write("</SQ3>\n");
        }
        if (subSpecies != null && subSpecies.length() > 0) {
            out.write(ind);
            out.write("<SubSpecies>");
            out.write(SB.getXMLstring(subSpecies));
            out.write("</SubSpecies>\n");
        }
        if (getQ4().hasQuals()) {
            out.write(ind);
            out.write("<SQ4>");
            out.write(getQ4().toString());
            out.write("</SQ4>\n");
        }
        if (author != null && author.length() > 0) {
            out.write(ind);
            out.write("<Author>");
            out.write(SB.getXMLstring(author));
            out.write("</Author>\n");
        }
        if (year > 0) {
            out.write(ind);
            out.write("<Year>");
            out.write(String.valueOf(year));
            out.write("</Year>\n");
        }
        if (alphaCode != null && alphaCode.length() > 0) {
            out.write(ind);
            out.write("<Alphacode>");
            out.write(SB.getXMLstring(alphaCode));
            out.write("</Alphacode>\n");
        }
        if (sbdb.isConnected()) {
            loadNotesAndRefs();
        }
        if (reference != null && reference.length() > 0) {
            out.write(ind);
            out.write("<Reference>");
            out.write(SB.getXMLstring(reference));
            out.write("</Reference>\n");
        }
        if (notes != null && notes.length() > 0) {
            out.write(ind);
            out.write("<Notes>");
            out.write(SB.getXMLstring(notes));
            out.write("</Notes>\n");
        }
    }

    /**
     * Genus elements come first, then species elements. Type image sets are written only when a
     * file list is supplied, which ImageSet.writeXML receives along with the indent.
     */
    public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException,
            SBException {
        genus.writeXML(out, indent, files);
        writeXMLSpecies(out, indent);
        if (files != null) {
            String ind = new String();
            while (ind.length() < indent) {
                ind += ' ';
            }
            List<ImageSet> types = getImageTypes();
            if (types != null) {
                for (ImageSet set : types) {
                    set.writeXML(out, ind, files, true);
                }
            }
        }
    }

    /**
     * Stores SIPM code for the given dictionary, removes it if code is null
     */
    public void storeSipmCode(int dictionary, Integer code) throws SQLException, SBException {
        // Rejects a code another species already holds in the same dictionary before changing
        // anything. A null code produces a comparison with NULL, which SQL never treats as true,
        // so the check passes and only the delete runs.
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT COUNT(*) FROM " + sbdb.DBTableName("sipmcode") + " WHERE ccode=" + dictionary
                + " AND sipm_code=" + code + " AND spec_id<>" + specID;
        try {
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    throw new SBException("SIPM code is not unique to dictionary");
                }
            }
            // Any existing code of this species for the dictionary is removed first, so the insert
            // never adds a second one.
            sql = "DELETE FROM " + sbdb.DBTableName("sipmcode") + " WHERE ccode=" + dictionary + " AND spec_id="
                    + specID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            if (code != null) {
                sql = "INSERT INTO " + sbdb.DBTableName("sipmcode") + "(spec_ID,ccode,sipm_code) VALUES (" + specID
                        + "," + dictionary + "," + code + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        } finally {
            stmt.close();
        }
        // After a null code the cache may be an empty map, so a later getSipmCode skips the bulk
        // load and queries dictionaries one at a time.
        if (sipmCode != null) {
            sipmCode.remove(dictionary);
        } else {
            sipmCode = new HashMap<>();
        }
        if (code != null) {
            sipmCode.put(dictionary, code);
        }
    }

    public Taxon getPreferred(int synSch) throws SQLException, SBException {
        // An unstored taxon has no synonymy entries, so null is returned without a query.
        if (specID > 0) {
            return (sbdb.getPreferredTerm(synSch, specID));
        }
        return (null);
    }

    public boolean hasEvents() throws SQLException {
        // True when any event dictionary row refers to this taxon.
        String sql = "SELECT count(spec_id) AS total FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE spec_id=" + specID;
        Statement stmt = sbdb.getDatabase().createStatement();
        int nRows = 0;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nRows = rs.getInt("total");
            }
        } finally {
            stmt.close();
        }
        return (nRows > 0);
    }

    /**
     * Fills stats with occurrence counts: total, in-situ, reworked, certain,
     * questionable, caved, not caved
     */
    public void getStats(int[] stats) throws SQLException {
        // The array needs at least seven slots and is zeroed once the query has run. Each row adds
        // to slot 0 and one slot of each pair: 2 if status is 'R' else 1, 4 if identification is
        // '?' else 3, 5 if caved is 'Y' else 6. One row R, ?, Y and one with none of these give
        // {2,1,1,1,1,1,1}.
        String sql = "SELECT status,ident_type,caved FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + specID;
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
            while (rs.next()) {
                char status = SB.getDBChar(rs, "status");
                char identType = SB.getDBChar(rs, "ident_type");
                char caved = SB.getDBChar(rs, "caved");
                stats[0]++;
                if (status == 'R') {
                    stats[2]++;
                } else {
                    stats[1]++;
                }
                if (identType == '?') {
                    stats[4]++;
                } else {
                    stats[3]++;
                }
                if (caved == 'Y') {
                    stats[5]++;
                } else {
                    stats[6]++;
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Sets one single-character column on every occurrence of this taxon and returns the number of
     * rows changed; the column name is inserted as given.
     */
    public int updateOcc(String field, char value) throws SQLException {
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET " + field + "='" + value + "' WHERE spec_id="
                + specID;
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            int nUpdated = stmt.executeUpdate(sbdb.modQuery(sql));
            return (nUpdated);
        } finally {
            stmt.close();
        }
    }

    /**
     * Replaces the stored load match for the donor string; a new match is
     * stored only if the link differs from a plain match of the donor string
     */
    void storeMatch(String sourceID, String donorString, String donorOccType, SBdb db) throws SQLException {
        // Removes the previous match for the source and text, first ignoring case and, if that
        // removes nothing, by exact text.
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "DELETE FROM " + db.DBTableName("TXLOAD") + " WHERE source_id='" + sourceID.replace("'", "''")
                    + "' AND ucase(txt)="
                    + SB.DBString(donorString.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5'));
            int nRows = stmt.executeUpdate(db.modQuery(sql));
            if (nRows == 0) {
                sql = "DELETE FROM " + db.DBTableName("TXLOAD") + " WHERE source_id='" + sourceID.replace("'", "''") + "' AND txt="
                        + SB.DBString(donorString);
                stmt.executeUpdate(db.modQuery(sql));
            }
            // A new row requires a link and any of: donor text differing from the link's own name,
            // differing categories, a qualifier symbol in the text, or a link with a subgenus or
            // subspecies. Donor "G. bulloides" against link "Globigerina bulloides" is stored;
            // donor text equal to a plain link name in the same category is not.
            if (link != null && (!donorString.equals(link.toString(false, false, null, true))
                    || !link.getCatMnem().equals(getCatMnem()) || containsQualifier(donorString)
                    || !link.getSubGenus().isEmpty() || link.subSpecies != null && link.subSpecies.length() > 0)) {
                sql = "INSERT INTO " + db.DBTableName("TXLOAD") + " (source_id,spec_id,txt,occ_type";
                // The row names the linked taxon's ID, not this taxon's.
                sql += ") VALUES('" + sourceID.replace("'", "''") + "'," + link.specID + "," + SB.DBString(donorString);
                sql += "," + SB.DBString(donorOccType);
                sql += ")";
                stmt.executeUpdate(db.modQuery(sql));
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes species and all references to them; occurrences are only
     * deleted if delFss is set
     */
    static void deleteSpecies(SBdb sbdb, Collection<Integer> specIDs, boolean delFss, ProgressBarMonitor prog)
            throws SQLException {
        // Prepares one delete per table once and reuses them for every ID. Dependent tables come
        // before SPECIES, and synonymy is cleared both where the taxon is a member and where it is
        // the preferred term.
        PreparedStatement[] pStmt = new PreparedStatement[13];
        int n = 0;
        String sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("OVR_MAP") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SIPMCODE") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE pref=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("TXDEPTH") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("TXLOAD") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("TXNOTES") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("TXREFS") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        sql = "DELETE FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=?";
        pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        if (prog != null) {
            prog.getProgressBar().setMinimum(0);
            prog.getProgressBar().setMaximum(specIDs.size());
        }
        int i = 0;
        Iterator<Integer> it = specIDs.iterator();
        try {
            while (it.hasNext()) {
                int specID = it.next();
                // First statement deletes occurrences
                for (n = delFss ? 0 : 1; n < pStmt.length; n++) {
                    pStmt[n].setInt(1, specID);
                    pStmt[n].execute();
                }
                if (prog != null) {
                    // An interrupt returns after finishing the current ID; IDs already processed
                    // stay deleted, and the finally block still closes all statements.
                    if (prog.getInterrupt()) {
                        return;
                    }
                    prog.getProgressBar().setValue(i++);
                }
            }
        } finally {
            for (n = 0; n < pStmt.length; n++) {
                pStmt[n].close();
            }
        }
    }

    /**
     * Search on name fields; a null qualifier is not used as a criterion
     */
    public static List<Taxon> search(SBdb SB, String catMnem, boolean includeSubCategories,
            String genus, String subGenus, String species, String subSpecies, String alphaCode,
            String gq1, String gq2, String gq3, String gq4, String sq1, String sq2, String sq3, String sq4) throws SQLException, SBException {
        // Text filters are upper-cased, with the micro sign restored and quotes doubled; one
        // containing % becomes a LIKE pattern, otherwise an exact match, and an empty value or a
        // lone % adds no condition. The category matches exactly, or as a prefix when
        // subcategories are included.
        String sql = "SELECT spec_id FROM " + SB.DBTableName("genus") + " g,"
                + SB.DBTableName("species") + " s WHERE s.gen_id=g.gen_id ";
        if (catMnem.length() > 0) {
            // Appends AND unless the text already ends with "AND "; the base WHERE clause ends
            // with a join condition, so the first filter always gets one.
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            if (includeSubCategories) {
                sql += "g.cat_mnem like '" + catMnem.replace("'", "''") + "%'";
            } else {
                sql += "g.cat_mnem='" + catMnem.replace("'", "''") + "'";
            }
        }
        String text = genus.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5').replace("'", "''");
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "ucase(g.genus) like '" + text + "'";
            } else {
                sql += "ucase(g.genus)='" + text + "'";
            }
        }
        text = subGenus.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5').replace("'", "''");
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "ucase(g.sub_genus) like '" + text + "'";
            } else {
                sql += "ucase(g.sub_genus)='" + text + "'";
            }
        }
        text = species.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5').replace("'", "''");
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "ucase(s.species) like '" + text + "'";
            } else {
                sql += "ucase(s.species)='" + text + "'";
            }
        }
        text = subSpecies.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5').replace("'", "''");
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "ucase(s.sub_spec) like '" + text + "'";
            } else {
                sql += "ucase(s.sub_spec)='" + text + "'";
            }
        }
        text = alphaCode.toUpperCase().replace("'", "''");
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            if (text.indexOf('%') >= 0) {
                sql += "ucase(s.alphaCode) like '" + text + "'";
            } else {
                sql += "ucase(s.alphaCode)='" + text + "'";
            }
        }
        Statement stmt = SB.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        List<Taxon> resultList = new LinkedList<>();
        while (rs.next()) {
            // Each matching ID is resolved through getTaxon and then checked against the qualifier
            // arguments by case-insensitive text; positions 0 to 3 are genus qualifiers and 4 to 7
            // species ones.
            Taxon taxon = SB.getTaxon(rs.getInt("spec_id"));
            boolean toAdd = true;
            // Qualifiers are filtered here rather than in SQL
            if (gq1 != null && !taxon.getQualifier(0).toString().equalsIgnoreCase(gq1)) {
                toAdd = false;
            }
            if (gq2 != null && !taxon.getQualifier(1).toString().equalsIgnoreCase(gq2)) {
                toAdd = false;
            }
            if (gq3 != null && !taxon.getQualifier(2).toString().equalsIgnoreCase(gq3)) {
                toAdd = false;
            }
            if (gq4 != null && !taxon.getQualifier(3).toString().equalsIgnoreCase(gq4)) {
                toAdd = false;
            }
            if (sq1 != null && !taxon.getQualifier(4).toString().equalsIgnoreCase(sq1)) {
                toAdd = false;
            }
            if (sq2 != null && !taxon.getQualifier(5).toString().equalsIgnoreCase(sq2)) {
                toAdd = false;
            }
            if (sq3 != null && !taxon.getQualifier(6).toString().equalsIgnoreCase(sq3)) {
                toAdd = false;
            }
            if (sq4 != null && !taxon.getQualifier(7).toString().equalsIgnoreCase(sq4)) {
                toAdd = false;
            }
            if (toAdd) {
                resultList.add(taxon);
            }
        }
        // Results are ordered by category, then genus, then species.
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(
                new TaxonCompareSpecies())));
        stmt.close();
        return (resultList);
    }

    /**
     * Soundex search on name fields
     */
    public static List<Taxon> searchSoundex(SBdb SB,
            String genus, String subGenus, String species, String subSpecies) throws SQLException, SBException {
        // Each non-empty name field must sound alike by the database's soundex function; % signs
        // are stripped first, since soundex is not a pattern match, and quotes are doubled.
        String sql = "SELECT spec_id FROM " + SB.DBTableName("genus") + " g,"
                + SB.DBTableName("species") + " s WHERE s.gen_id=g.gen_id ";
        String text = genus.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "").replace("'", "''");
            sql += "soundex(g.genus)=soundex('" + text + "')";
        }
        text = subGenus.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "").replace("'", "''");
            sql += "soundex(g.sub_genus)=soundex('" + text + "')";
        }
        text = species.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "").replace("'", "''");
            sql += "soundex(s.species)=soundex('" + text + "')";
        }
        text = subSpecies.toUpperCase();
        if (text.length() > 0 && !text.equals("%")) {
            if (sql.lastIndexOf("AND ") != sql.length() - "AND ".length()) {
                sql += " AND ";
            }
            text = text.replaceAll("%", "").replace("'", "''");
            sql += "soundex(s.sub_spec)=soundex('" + text + "')";
        }
        Statement stmt = SB.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        List<Taxon> resultList = new LinkedList<>();
        while (rs.next()) {
            Taxon taxon = SB.getTaxon(rs.getInt("spec_id"));
            resultList.add(taxon);
        }
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(
                new TaxonCompareSpecies())));
        stmt.close();
        return (resultList);
    }

    /**
     * For compact of database
     */
    public static void getUnusedSpecies(SBdb sbdb, List<Integer> taxaToDie) throws SQLException {
        // Fills taxaToDie with every species ID, then removes those with occurrences or events,
        // leaving the IDs nothing refers to. IDs are appended to whatever the list already holds.
        String sql = "SELECT spec_id FROM " + sbdb.DBTableName("species");
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                taxaToDie.add(new Integer(rs.getInt("spec_id")));
            }
            sql = "SELECT distinct(spec_id) FROM " + sbdb.DBTableName("taxonocc");
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                // Removing a boxed Integer calls remove(Object), not remove(int index); a false
                // result means an occurrence names an ID that is not in the list, which is
                // reported.
                if (!taxaToDie.remove(new Integer(specID))) {
                    System.out.println("TAXONOCC SpecID with no corresponding species record: " + specID);
                }
            }
            sql = "SELECT distinct(spec_id) FROM " + sbdb.DBTableName("eventdic");
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                if (!taxaToDie.remove(new Integer(specID))) {
                }
            }
        } finally {
            stmt.close();
        }

    }

    /**
     * Search for wells containing this taxon
     *
     * @param db unused; the taxon's own database is searched
     * @param project Selected project to for list, null for entire database
     * @param upper Upper depth constraint or null for none
     * @param lower Lower depth constraint or null for none
     * @param abund Abundance constraint or 0 for none
     * @param addSql SQL for additional constraints or null for none
     * @return sorted list of well IDs
     * @throws SQLException
     */
    public List<Integer> search(SBdb db, Project project, Double upper, Double lower, int abund, String addSql) throws SQLException {
        // Returns well IDs in ascending order where this taxon occurs; the project, abundance,
        // depth and extra SQL filters are each optional.
        String sql = "SELECT DISTINCT f.well_id FROM ";
        sql += sbdb.DBTableName("TAXONOCC");
        sql += " f, ";
        if (project != null && project.getID() > 0) {
            sql += sbdb.DBTableName("SBWLMB");
            sql += " w, ";
        }
        sql += sbdb.DBTableName("SAMPLES");
        sql += " s WHERE f.well_id=s.well_id AND f.samp_id=s.samp_id AND f.spec_id=" + specID;
        if (abund > 0) {
            // The abundance filter passes when any of the coarse, medium or fine counts exceeds
            // it.
            sql += " AND (f.coarse>" + abund;
            sql += " OR f.medium>" + abund;
            sql += " OR f.fine>" + abund;
            sql += ")";
        }
        // A sample's depth for the upper test is its top, or its base when the top is NULL, and
        // for the lower test the reverse; Access needs IIF and IsNull where the other databases
        // use NVL.
        if (upper != null) {
            if (sbdb.dbType == SBdb.DBType.ACCESS) {
                sql += " AND IIF(IsNull(s.top_depth),s.base_depth,s.top_depth)>=" + upper;
            } else {
                sql += " AND NVL(s.top_depth,s.base_depth)>=" + upper;
            }
        }
        if (lower != null) {
            if (sbdb.dbType == SBdb.DBType.ACCESS) {
                sql += " AND IIF(IsNull(s.base_depth),s.top_depth,s.base_depth)<=" + lower;
            } else {
                sql += " AND NVL(s.base_depth,s.top_depth)<=" + lower;
            }
        }
        if (project != null && project.getID() > 0) {
            sql += " AND f.well_id=w.well_id AND w.id=" + project.getID();
        }
        // addSql is appended directly after the last condition, so it must begin with its own AND.
        if (addSql != null) {
            sql += addSql;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List<Integer> resultList = new LinkedList<>();
            while (rs.next()) {
                resultList.add(rs.getInt("well_id"));
            }
            Collections.sort(resultList);
            return (resultList);
        } finally {
            stmt.close();
        }
    }

    public static List<Taxon> search(SBdb db, int upperCode, int lowerCode, int dictID) throws SQLException {
        // After the swap upper is at least lower, and a negative value means no bound: (-1, 7)
        // swaps to upper 7, lower -1 and searches sipm_code=7; (20, 10) searches 10 to 20
        // inclusive; with both negative the smaller value is searched.
        if (upperCode < lowerCode) { // Swap values
            int temp = upperCode;
            upperCode = lowerCode;
            lowerCode = temp;
        }
        List<Taxon> resultList = new LinkedList<>();
        Statement stmt = db.getDatabase().createStatement();
        String sql = "SELECT DISTINCT spec_id FROM " + db.DBTableName("SIPMCODE") + " WHERE sipm_code";
        if (upperCode < 0) {
            sql += "=" + lowerCode;
        } else if (lowerCode < 0) {
            sql += "=" + upperCode;
        } else {
            sql += ">=" + lowerCode + " AND sipm_code<=" + upperCode;
        }
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                resultList.add(db.getTaxon(rs.getInt("spec_id")));
            }
            Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
            return (resultList);
        } finally {
            stmt.close();
        }
    }

    /**
     * Search for taxa occurring within the depth range of the given unit in
     * each well
     *
     * @param SB Database to search
     * @param discs Disciplines to search on (e.g. "PCF")
     * @param abund Minimum abundance filter (C, M and F) or 0 for none
     * @param addSql SQL for additional match criteria or null for none
     * @return sorted list of taxa matching criteria
     * @throws SQLException
     * @throws SBException
     */
    public static List<Taxon> search(SBdb SB, String discs, TxGroup group, Project project,
            IGDUnit unit, int abund, String addSql) throws SQLException, SBException {
        // For every well whose interval row has the unit as upper or lower zone, takes the
        // shallowest depth of its top samples and the deepest of its base samples, then runs the
        // per-well sample search over that range and merges the taxa without duplicates.
        Statement stmt = SB.getDatabase().createStatement();
        List<Taxon> resultList = new LinkedList<>();
        // useSampleTops decides whether top or base depths define the range, for both ends alike.
        String sql = "SELECT i.well_id,min(s1." + (SB.useSampleTops() ? "top_depth" : "base_depth") + ") AS upper,"
                + "max(s2." + (SB.useSampleTops() ? "top_depth" : "base_depth") + ") AS lower ";
        sql += "FROM " + SB.DBTableName("IGD") + " i, " + SB.DBTableName("SAMPLES") + " s1, "
                + SB.DBTableName("SAMPLES") + " s2";
        if (project != null && project.getID() > 0) {
            sql += ",";
            sql += SB.DBTableName("SBWLMB");
            sql += " w ";
        }
        sql += " WHERE (i.upp_zone=" + unit.getUnitID() + " OR i.low_zone=" + unit.getUnitID() + ") AND "
                + "s1.well_id=i.well_id AND s2.well_id=i.well_id AND s1.samp_id=i.top_id AND s2.samp_id=i.base_id ";
        if (project != null && project.getID() > 0) {
            sql += " AND i.well_id=w.well_id AND w.id=" + project.getID();
        }
        sql += " GROUP BY i.well_id";
        System.out.println(sql);
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        while (rs.next()) {
            int wellID = rs.getInt("well_id");
            BigDecimal upper = rs.getBigDecimal("upper");
            BigDecimal lower = rs.getBigDecimal("lower");
            // Wells whose bounding samples lack the chosen depth are skipped.
            if (upper == null || lower == null) {
                continue; // Sample doesn't have depths
            }
            System.out.println("Executing query for wellID=" + wellID + " upper="
                    + upper + ", lower=" + lower);
            // Run SQL query for this well and add to the list
            List<Taxon> wellResultList = search(SB, discs, group, (Project) null,
                    wellID, upper.doubleValue(), lower.doubleValue(), abund, addSql);
            // The project filter was already applied when picking wells, which is why the per-well
            // call passes a null project. contains uses equals, so a taxon found in several wells
            // is listed once.
            for (Taxon taxon : wellResultList) {
                if (!resultList.contains(taxon)) {
                    resultList.add(taxon);
                }
            }
        }
        stmt.close();
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        return (resultList);
    }

    /**
     * Search for taxa occurring in samples within the depth range
     *
     * @param SB Database to search
     * @param discs Disciplines to search on (e.g. "PCF")
     * @param group Group (species list) to match - null for none
     * @param project Selected project to for list, null for entire database
     * @param wellID Well being searched or 0 for all wells in project
     * @param upper Upper search limit or null for none
     * @param lower Lower search limit or null for none
     * @param abund Minimum abundance filter (C, M and F) or 0 for none
     * @param addSql SQL for additional match criteria or null for none
     * @return sorted list of taxa matching criteria
     * @throws SQLException
     * @throws SBException
     */
    public static List<Taxon> search(SBdb SB, String discs, TxGroup group, Project project, int wellID,
            Double upper, Double lower, int abund, String addSql) throws SQLException, SBException {
        // Each character of discs becomes an alternative disc_id, so "PC" searches disciplines P
        // and C. The remaining filters are optional and joined with AND.
        String sql = "SELECT DISTINCT f.spec_id FROM ";
        sql += SB.DBTableName("TAXONOCC");
        sql += " f, ";
        sql += SB.DBTableName("ANALY_HDR");
        sql += " a, ";
        if (group != null) {
            sql += SB.DBTableName("GROUPMBR");
            sql += " g, ";
        }
        if (project != null && project.getID() > 0) {
            sql += SB.DBTableName("SBWLMB");
            sql += " w, ";
        }
        sql += SB.DBTableName("SAMPLES");
        sql += " s WHERE f.analy_id=a.analy_id AND a.well_id=f.well_id AND f.samp_id=s.samp_id AND f.well_id=s.well_id";
        sql += " AND (";
        for (int i = 0; i < discs.length(); i++) {
            if (i > 0) {
                sql += " OR ";
            }
            sql += "a.disc_id='" + discs.charAt(i) + "'";
        }
        sql += ")";
        if (abund > 0) {
            sql += " AND (f.coarse>" + abund;
            sql += " OR f.medium>" + abund;
            sql += " OR f.fine>" + abund;
            sql += ")";
        }
        // A sample passes a bound when either of its depths does: with upper 1000 and lower 1200,
        // a sample from 990 to 1005 passes both, since its base is at least 1000 and its top at
        // most 1200.
        if (upper != null) {
            sql += " AND (s.top_depth>=" + upper + " OR s.base_depth >= " + upper + ")";
        }
        if (lower != null) {
            sql += " AND (s.base_depth<=" + lower + " OR s.top_depth <= " + lower + ")";
        }
        if (group != null) {
            sql += " AND f.spec_id=g.spec_id AND g.grp_id=" + group.getID();
        }
        if (project != null && project.getID() > 0) {
            sql += " AND f.well_id=w.well_id AND w.id=" + project.getID();
        }
        if (wellID > 0) {
            sql += " AND f.well_id=" + wellID;
        }
        if (addSql != null) {
            sql += addSql;
        }
        Statement stmt = SB.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        List<Taxon> resultList = new LinkedList<>();
        while (rs.next()) {
            resultList.add(SB.getTaxon(rs.getInt("spec_id")));
        }
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        stmt.close();
        return (resultList);
    }

    /**
     * Search for taxa modified between the given dates, or after dateFrom if
     * dateTo is null
     *
     * @param sbdb
     * @param dateFrom
     * @param dateTo
     * @return sorted list of matching taxa
     */
    public static List<Taxon> search(SBdb sbdb, Date dateFrom, Date dateTo) throws SQLException, SBException {
        // A start date is required; without an end date the search is strictly after the start,
        // otherwise BETWEEN includes both ends.
        if (dateFrom == null && dateTo == null) {
            throw new SBException("No dates to search on");
        }
        if (dateFrom == null && dateTo != null) {
            throw new SBException("Date from null in between date search");
        }
        String sql = "SELECT distinct spec_id from " + sbdb.DBTableName("SPECIES");
        if (dateTo != null) {
            sql += " WHERE modified BETWEEN " + sbdb.DBDate(dateFrom) + " AND " + sbdb.DBDate(dateTo);
        } else {
            sql += " WHERE modified > " + sbdb.DBDate(dateFrom);
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        List<Taxon> resultList = new LinkedList<>();
        while (rs.next()) {
            resultList.add(sbdb.getTaxon(rs.getInt("spec_id")));
        }
        Collections.sort(resultList, new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
        stmt.close();
        return (resultList);
    }

    /**
     * Check that qualifier strings have correct leading and trailing qualifiers
     */
    private boolean checkQualField(String field) {
        // Null and empty fields pass. A field may not start or end with "?", nor start with a
        // symbol marked 1 in preqal or end with one marked 0: "cf. x" fails because "cf." is
        // marked 1, and "x aff." fails because "aff." is marked 0.
        if (field == null || field.length() == 0) {
            return (true);
        }
        if (field.startsWith("?") || field.endsWith("?")) {
            return (false);
        }
        for (int i = 0; i < preqal.length; i++) {
            if (preqal[i] > 0 && field.startsWith(qulsym[i])) {
                return (false);
            }
            if (preqal[i] == 0 && field.endsWith(qulsym[i])) {
                return (false);
            }
        }
        return (true);
    }

    // Image sets...
    /**
     * Clears the cached type image if it belongs to the given image set
     */
    void removeImageType(int imageSetID) {
        if (imageType != null && imageType.getID() == imageSetID) {
            imageType = null;
        }
    }

    /**
     * Returns the count as text for display, or null when the list is empty or absent.
     */
    public String getNwsImages() {
        if (wsImages != null && wsImages.size() > 0) {
            return ("" + wsImages.size());
        } else {
            return (null);
        }
    }

    public List<ImageSet> getWsImageSets() {
        return (wsImages);
    }

    /**
     * Two entries count as equivalent when their sort strings compare equal; for taxa that means
     * the same category and name without author.
     */
    public boolean isFuncEquivalent(SortEntry e) {
        if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Relays only notifications from this taxon's genus, passing the genus as the argument, so
     * views watching the taxon see genus edits; other observables are ignored.
     */
    @Override
    public void update(Observable obs, Object arg) {
        if (obs == genus) {
            setChanged();
            notifyObservers(genus);
        }
    }

    public enum SortOrder {

        SORT_GENUS, SORT_SPECIES, SORT_CATEGORY, SORT_ALPHACODE, SORT_SIPMCODE
    }

    /**
     * SORT_SIPMCODE needs a dictionary and has no case here, so the list is left unchanged for it;
     * the three-argument form handles it.
     */
    public static void sort(List<Taxon> list, SortOrder order) {
        switch (order) {
            case SORT_GENUS:
                Collections.sort(list, new TaxonCompareGenus(new TaxonCompareSpecies()));
                break;
            case SORT_SPECIES:
                Collections.sort(list, new TaxonCompareSpecies());
                break;
            case SORT_CATEGORY:
                Collections.sort(list, new TaxonCompareCategory(
                        new TaxonCompareGenus(new TaxonCompareSpecies())));
                break;
            case SORT_ALPHACODE:
                Collections.sort(list, new TaxonCompareAlphaCode(
                        new TaxonCompareGenus(new TaxonCompareSpecies())));

                break;
        }
    }

    /**
     * Handles the SIPM order with the given dictionary and passes every other order to the
     * two-argument form.
     */
    public static void sort(List<Taxon> list, SortOrder order, int sipmDictID) {
        switch (order) {

            case SORT_SIPMCODE:
                Collections.sort(list, new TaxonCompareSIPMCode(sipmDictID,
                        new TaxonCompareGenus(new TaxonCompareSpecies())));
                break;
            default:
                sort(list, order);
        }
    }

    /**
     * @return name in lower case, except for text following an "sp."/"sp "/
     * "var " prefix and the " spt", " rri" and " ms" markers, which are upper
     * case
     */
    public static String toSpeciesCase(String strg) {
        // Lower-cases everything, then upper-cases the text after a leading "sp.", "sp " or "var
        // ": "SP. A" becomes "sp. A" and "VAR X" becomes "var X".
        strg = strg.toLowerCase();
        // Text after sp. prefix is upper case
        if (strg.startsWith("sp.") || strg.startsWith("sp ")
                || strg.startsWith("var ")) {
            String upper = strg.substring(3);
            upper = upper.toUpperCase();
            strg = strg.substring(0, 3) + upper;
        }

        String[] replacers = {" spt", " rri", " ms"};
        for (int j = 0; j < replacers.length; j++) {
            // handle "H spt" and "H spt gene A" case
            String replacer = replacers[j];
            // The first " spt " followed by more text and a trailing " spt" are both upper-cased,
            // and likewise for " rri" and " ms": "h spt gene a" becomes "h SPT gene a" and "h ms"
            // becomes "h MS"; later repeats inside the text are left alone.
            int i;
            if ((i = strg.indexOf(replacer + " ")) >= 0) {
                strg = strg.substring(0, i) + replacer.toUpperCase()
                        + " " + strg.substring(i + replacer.length(), strg.length());
            }

            if (strg.endsWith(replacer)
                    && (i = strg.indexOf(replacer)) >= 0) {
                strg = strg.substring(0, i) + replacer.toUpperCase();
            }
        }
        return (strg);
    }

    // Database size/info  for main frame
    public static int getNSpecies(SBdb sbdb) throws SQLException {
        String sql = "SELECT count(spec_id) AS nspecies FROM " + sbdb.DBTableName("species");
        sql = sbdb.modQuery(sql);
        Statement stmt = sbdb.getDatabase().createStatement();
        int nSpecies = 0;
        try {
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                nSpecies = rs.getInt("nspecies");
            }
        } finally {
            stmt.close();
        }
        return (nSpecies);
    }

    public List<TxGroup> getGroups() throws SQLException, SBException {
        // Fails with SBException when not connected instead of returning an empty list; each group
        // is resolved through getTxGroup.
        if (sbdb != null && sbdb.isConnected()) {
            LinkedList<TxGroup> groups = new LinkedList<>();
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "SELECT grp_id FROM " + sbdb.DBTableName("groupmbr") + " WHERE spec_id=" + specID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                groups.add(sbdb.getTxGroup(rs.getInt("grp_id")));
            }
            stmt.close();
            return (groups);
        } else {
            throw new SBException("Taxon.getGroups(). Not connected to database.");
        }
    }

    /**
     * Counts image sets linked in tximage, adds one for each occurrence row whose image set is not
     * among those, and one more if matching files sit unreferenced in the image folder. Sets 3 and
     * 5 in tximage with occurrence rows naming 5 and 8 give 3, or 4 with loose files.
     */
    public int getImageSetCount(boolean refresh) throws SQLException {
        // Cached, recounted on refresh
        if (refresh || imageSetCount < 0) {
            imageSetCount = 0;
            String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("tximage") + " WHERE spec_id=" + specID + " AND image_set_id > 0";
            sql = sbdb.modQuery(sql);
            Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            List<Integer> imageSets = new LinkedList<>();
            while (rs.next()) {
                imageSets.add(rs.getInt("image_set_id"));
            }
            imageSetCount = imageSets.size();
            // Now check image type occurrences
            sql = "SELECT image_set_id FROM " + sbdb.DBTableName("taxonocc") + " WHERE spec_id=" + specID + " AND image_set_id IS NOT NULL";
            sql = sbdb.modQuery(sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                if (!imageSets.contains(rs.getInt("image_set_id"))) {
                    imageSetCount++;
                }
            }
            stmt.close();
            // Check for unreferenced images
            if (hasUnreferencedImages()) {
                imageSetCount++;
            }
        }
        return (imageSetCount);
    }

    ImageSet getUnreferencedImages() throws SQLException, SBException {
        // Groups the loose files named after this taxon; when any exist their number is added to
        // the type image count, which is loaded first if not yet known.
        if (sbdb.getImageFolder() != null) {
            ImageSet unreferenced = new ImageSet(sbdb, subsFileNameChars(toString(false, false)));
            if (unreferenced.getSize(false) > 0) {
                if (hasTypeImage > 0) {
                    hasTypeImage += unreferenced.getSize();
                } else if (hasTypeImage()) {
                    hasTypeImage += unreferenced.getSize();
                } else {
                    hasTypeImage = unreferenced.getSize(); // Inefficient but transparent
                }
                return (unreferenced);
            }
        }
        return (null);
    }

    private boolean hasUnreferencedImages() throws SQLException {
        // Looks for any file in the image folder whose path starts, ignoring case, with the
        // folder, a backslash, the file-safe name and an underscore: folder img and name
        // Globigerina bulloides give the prefix img\globigerina bulloides_. A missing or
        // unreadable folder gives false.
        String imageFolder = sbdb.getImageFolder();
        if (imageFolder == null || imageFolder.isEmpty()) {
            return (false);
        }
        File dir = new File(imageFolder);
        File[] files = dir.listFiles();
        if (files == null) {
            return (false);
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].getPath().toLowerCase().startsWith((imageFolder + "\\" + subsFileNameChars(toString(false, false))).toLowerCase() + "_")) {
                return (true);
            }
        }
        return (false);
    }

    private String subsFileNameChars(String name) {
        // Characters not allowed in Windows file names: ` ? * \  / < > | " :
        final char[] ILLEGAL_CHARACTERS = {'/', '`', '?', '*', '\\', '<', '>',
            '|', '"', ':'};
        // Replaces each listed character, turning a double quote into a single quote and anything
        // else into '-': "A/B" becomes "A-B".
        String newName = "";
        for (char c : name.toCharArray()) {
            for (char ill : ILLEGAL_CHARACTERS) {
                if (ill == c) {
                    if (ill == '"') {
                        c = '\'';
                    } else {
                        c = '-';
                    }
                    break;
                }
            }
            newName += c;
        }
        return (newName);
    }

    public boolean hasTypeImage() throws SQLException {
        // Counts type image sets once and caches the number; if loose files exist, the count is
        // forced to 1 and true is returned, so later calls answer from the cache.
        if (hasTypeImage < 0) {
            String sql = "SELECT count(image_set_id) AS nset FROM " + sbdb.DBTableName("tximage") + " WHERE spec_id=" + specID + " AND image_set_id > 0 and type='Y'";
            sql = sbdb.modQuery(sql);
            Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            hasTypeImage = 0;
            while (rs.next()) {
                hasTypeImage = rs.getInt("nset");
            }
            stmt.close();
            if (hasUnreferencedImages()) {
                hasTypeImage = 1;
                return (true);
            }
        }
        return (hasTypeImage > 0);
    }

    /**
     * Increments type image count
     */
    public void incrementTypeImage() {
        hasTypeImage++;
    }

    /**
     * Decrements type image count
     */
    public void decrementTypeImage() {
        hasTypeImage--;
    }

    /**
     * An imageSetCount of 0 means already known to have none, so nothing is queried; -1 or a
     * positive count with no cached set refreshes the count and takes the first type set, which
     * stays cached until removeImageType clears it.
     */
    public ImageSet getImageType() throws SQLException, SBException {
        if (imageSetCount != 0 && imageType == null) {
            getImageSetCount(true); // forces an update so sets are recent
            List<ImageSet> sets = getImageTypes();
            if (sets != null && sets.size() > 0) {
                imageType = sets.get(0);
            }
        }
        return (imageType);
    }

    /**
     * Decrements image set count
     */
    public void decrementImageSetCount() {
        imageSetCount--;
        setChanged();
    }

    public List<ImageSet> getImageTypes() throws SQLException, SBException {
        // Returns the type sets listed in tximage or, only when there are none, a single set of
        // loose files; null when neither exists.
        List<ImageSet> sets = null;
        String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("tximage") + " WHERE spec_id=" + specID + " AND image_set_id > 0 AND type='Y'";
        sql = sbdb.modQuery(sql);
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            int imageSetID = rs.getInt("image_set_id");
            if (sets == null) {
                sets = new LinkedList<>();
            }
            sets.add(new ImageSet(sbdb, imageSetID));
        }
        stmt.close();
        if (sets != null) {
            return (sets);
        }  // Look for unreferenced
        ImageSet unref = getUnreferencedImages();
        if (unref != null) {
            sets = new LinkedList<>();
            sets.add(unref);
        }
        return (sets);
    }

    public boolean equalsBuilder(Builder builder) {
        // A builder without a genus matches any genus; otherwise the very same Genus object is
        // required. Names, author, alpha code and year must match exactly and the four qualifiers
        // by equals; notes, reference and audit are not compared.
        if (builder.genus != null && genus != builder.genus) {
            return false;
        }
        if (!species.equals(builder.species)) {
            return false;
        }
        if (!subSpecies.equals(builder.subSpecies)) {
            return false;
        }
        for (int i = 0; i < qualifiers.length; i++) {
            if (!qualifiers[i].equals(builder.qualifiers[i])) {
                return (false);
            }
        }
        if (!author.equals(builder.author)) {
            return false;
        }
        if (!alphaCode.equals(builder.alphaCode)) {
            return false;
        }
        if (year != builder.year) {
            return false;
        }
        return true;
    }

    /**
     * Private to force use of builder
     *
     * @param builder source of field values
     * @param specID
     * @param sbdb
     */
    private Taxon(Builder builder, int specID, SBdb sbdb) {
        // Registers with the genus so its changes are relayed through update. The qualifier array
        // is adopted from the builder, not copied, so a builder must not be changed after building
        // or the taxon's qualifiers change with it.
        this.specID = specID;
        this.sbdb = sbdb;
        this.genus = builder.genus;
        this.genus.addObserver(this);
        this.species = builder.species;
        this.subSpecies = builder.subSpecies;
        this.qualifiers = builder.qualifiers;
        this.alphaCode = builder.alphaCode;
        this.author = builder.author;
        this.year = builder.year;
        this.notes = builder.notes;
        this.reference = builder.reference;
        this.audit = builder.audit;
    }

    /**
     * Collects taxon fields before a Taxon exists: setters trim text, turn null into empty strings
     * and keep qualifier positions 4 to 7, each returning the builder for chaining. build checks
     * the ID, database, genus and species before creating the Taxon.
     */
    public static class Builder {

        private Genus genus;
        private String species = "";
        private String subSpecies = "";
        /**
         * Index i holds qualifier position i + 4; the constructor fills every slot, so the array
         * never holds nulls.
         */
        private Qualifier[] qualifiers = new Qualifier[4];
        private String alphaCode = "";
        private String author = "";
        private int year;
        Audit audit = new Audit();
        String notes = null;
        String reference = null;

        public Builder() {
            for (int i = 0; i < qualifiers.length; i++) {
                qualifiers[i] = new Qualifier(i + 4);
            }
        }

        // Doesn't copy genus
        static Builder copyOf(Taxon taxon) {
            // Qualifiers come through copy() and the audit is left at a fresh default; the genus
            // must be set separately before building.
            Builder builder = new Builder();
            builder.species(taxon.species).subSpecies(taxon.subSpecies);
            for (int i = 0; i < builder.qualifiers.length; i++) {
                Qualifier q = taxon.getQualifierSpecies(i);
                if (q != null) {
                    builder.qualifiers[i] = q.copy();
                }
            }
            builder.alphaCode(taxon.getAlphaCode()).author(taxon.author).year(taxon.year)
                    .notes(taxon.notes).reference(taxon.reference);
            return (builder);
        }

        public void verify() throws InvalidFieldException {
            // Quotes go in pairs: a quote on q1 or q2 is added to both, and likewise for q3 and
            // q4. Sensu may appear on only one of q2 and q4 and needs an author, or for q2 a
            // subspecies instead. This method changes the builder as well as checking it.
            if (qualifiers[0].hasQual(TaxonQual.QUOTE) || qualifiers[1].hasQual(TaxonQual.QUOTE)) {
                qualifiers[0].addQual(TaxonQual.QUOTE);
                qualifiers[1].addQual(TaxonQual.QUOTE);
            }
            if (qualifiers[2].hasQual(TaxonQual.QUOTE) || qualifiers[3].hasQual(TaxonQual.QUOTE)) {
                qualifiers[2].addQual(TaxonQual.QUOTE);
                qualifiers[3].addQual(TaxonQual.QUOTE);
            }
            if (qualifiers[1].hasQual(TaxonQual.SENSU) && qualifiers[3].hasQual(TaxonQual.SENSU)) {
                throw new InvalidFieldException("You may not use the 'sensu' qualifier twice.");
            }
            if (qualifiers[1].hasQual(TaxonQual.SENSU) && subSpecies.isEmpty() && author.isEmpty()) {
                throw new InvalidFieldException("You must enter an author name in the sub-species or author fields if you use the 'sensu' qualifier.");
            }
            if (qualifiers[3].hasQual(TaxonQual.SENSU) && author.isEmpty()) {
                throw new InvalidFieldException("You must enter an author name if you use the 'sensu' qualifier.");
            }
        }

        private void validateFields() {

            // Shared by build and Taxon.copyFields: a genus and a non-empty species are the
            // minimum for a name.
            if (genus == null) {
                throw new IllegalStateException("Attempt to build Taxon with no Genus: " + species);
            }
            if (species.isEmpty()) {
                throw new IllegalStateException("Attempt to build Taxon with no name: " + genus);
            }
        }

        /**
         * @param specID species ID, must be at least 1
         * @param sbdb
         * @return new Taxon
         */
        Taxon build(int specID, SBdb sbdb) {
            // IDs below 1 and a null database are rejected before the field check.
            if (specID < 1) {
                throw new IllegalArgumentException("Attempt to build Taxon with illegal specID: " + specID);
            }
            if (sbdb == null) {
                throw new IllegalArgumentException("Attempt to build Taxon with null data model");
            }
            validateFields();
            return new Taxon(this, specID, sbdb);
        }

        /**
         * Stores new Taxon in the database
         *
         * @param sbdb database to store Taxon in
         * @return Stored Taxon
         * @throws SQLException
         */
        Taxon store(SBdb sbdb) throws SQLException {
            // Takes the next species ID from the control table, builds with it and inserts the
            // row; the returned Taxon carries that ID.
            int specID = sbdb.nextControl("SPECIES", "spec_id");
            Taxon taxon = build(specID, sbdb);
            taxon.storeDB(sbdb);
            return (taxon);
        }

        /**
         * @param g genus
         * @return this builder
         */
        public Builder genus(Genus g) {
            this.genus = g;
            return this;
        }

        /**
         * Sets species qualifier from a string, ignored if empty or position
         * not 4 to 7
         *
         * @param qual qualifier position
         * @param s qualifier string
         * @return this builder
         */
        public Builder qual(int qual, String s) {
            // Position 5 with " cf. " stores a new Qualifier made from "cf." at index 1;
            // out-of-range positions and empty text leave the slot as it was.
            if (s == null || s.isEmpty() || qual < 4 || qual > 7) {
                return this;
            }
            qualifiers[qual - 4] = new Qualifier(s.trim(), qual);
            return this;
        }

        public Builder qual(int qual, Qualifier q) {
            // A null qualifier resets the slot to an empty one for that position; a given
            // qualifier is stored as the same object.
            if (qual < 4 || qual > 7) {
                return this;
            }
            if (q == null) {
                this.qualifiers[qual - 4] = new Qualifier(qual);
            } else {
                this.qualifiers[qual - 4] = q;
            }
            return this;
        }

        public Builder qual(int qual, TaxonQual q) {
            // Adds one qualifier type to the qualifier already in the slot rather than replacing
            // it.
            if (q == null || qual < 4 || qual > 7) {
                return this;
            }
            qualifiers[qual - 4].addQual(q);
            return (this);
        }

        /**
         * Adds to existing species string, adds space if string non-empty
         *
         * @return this builder
         */
        public Builder speciesAdd(String species) {
            // Appending "A" to "sp." gives "sp. A"; appending to an empty species adds no leading
            // space.
            if (species == null) {  // do nothing
            } else {
                if (!this.species.isEmpty()) {
                    this.species += " ";
                }
                this.species += species;
            }
            return this;
        }

        /**
         * Sets species string, set to empty if given null
         *
         * @param species species name
         */
        public Builder species(String species) {
            if (species != null) {
                this.species = species.trim();
            } else {
                this.species = "";
            }
            return this;
        }

        /**
         * Sets subspecies string, set to empty if given null
         *
         * @param subSpecies subspecies name
         */
        public Builder subSpecies(String subSpecies) {
            if (subSpecies != null) {
                this.subSpecies = subSpecies.trim();
            } else {
                this.subSpecies = "";
            }
            return this;
        }

        public Builder author(String author) {
            if (author == null) {
                author = "";
            }
            this.author = author.trim();
            return this;
        }

        public Builder alphaCode(String alphaCode) {
            if (alphaCode == null) {
                alphaCode = "";
            }
            this.alphaCode = alphaCode.trim();
            return this;
        }

        /**
         * Set year, sets to zero if not in range 1000 to 3000
         *
         * @param year
         * @return this builder
         */
        public Builder year(int year) {
            // 1950 is kept, while 950 or 3500 becomes 0, which elsewhere means no year.
            if (year < 1000 || year > 3000) {
                year = 0;
            }
            this.year = year;
            return this;
        }

        /**
         * @param qual TaxonQual to check for
         * @return true if any qualifier has the given qualifier
         */
        public boolean hasQual(TaxonQual qual) {
            // Checks only the four species qualifiers, not the genus ones.
            for (Qualifier q : qualifiers) {
                if (q.hasQual(qual)) {
                    return (true);
                }
            }
            return false;
        }

        public Builder audit(Audit audit) {
            // A null audit is ignored, keeping the previous one.
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }

        Builder notes(String notes) {
            // Left null, the built taxon loads its notes on demand.
            this.notes = notes;
            return this;
        }

        Builder reference(String reference) {
            this.reference = reference;
            return this;
        }

        // Get properties without making defensive copies
        Qualifier getQualifier(int i) {
            return qualifiers[i];
        }

        /**
         * Get the species component of the name
         *
         * @return species name
         */
        public String getName() {
            return species;
        }

        public String getSubSpecies() {
            return subSpecies;
        }

        public String getAlphaCode() {
            return alphaCode;
        }

        String getAuthor() {
            return author;
        }

        Genus getGenus() {
            return genus;
        }
    }
}
