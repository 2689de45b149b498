/*
 * Holds the genus part of a taxon name (category, genus, sub-genus and four qualifiers) and keeps
 * it in step with the GENUS table. Instances come only from the nested Builder, which trims names,
 * fills every qualifier slot, verifies quoting and then either builds a genus for a known ID or
 * stores a new row. The static loaders read rows into builders through one shared column list and
 * build genera from them. update writes a builder's fields to the row first and only then copies
 * them into the instance. When the database is not connected, the same methods work on memory
 * alone, counting species from the loaded taxa.
 */
package model2;

import java.awt.font.TextAttribute;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * The genus part of a taxon name: category, genus, sub-genus and the four
 * genus qualifiers (positions 0 to 3 of a taxon name). Stored in the GENUS
 * table; several taxa may share one genus. Taxa observe their genus.
 */
public class Genus extends Observable implements Comparable<Genus> {

    /**
     * Set once at build time and never below 1, since build rejects smaller values; every UPDATE,
     * DELETE and SELECT here keys on it, and a reload in place cannot change it.
     */
    private final int genID;
    private Category category;
    private String genus = "";
    private String subGenus = "";
    /**
     * Qualifier slots, as toString renders them and writeDEX labels them: 0 before the genus, 1
     * after it, 2 before the sub-genus, 3 after it. The Builder puts an empty Qualifier in each
     * slot, so the methods below use the slots without null checks.
     */
    private final Qualifier[] qualifiers = new Qualifier[4];
    private Audit audit = new Audit();

    /**
     * Column list shared by every SELECT. The trailing comma lets Audit.sqlFieldString() be
     * appended directly. fillBuilder reads these columns by name, so their order here does not
     * matter.
     */
    private static final String FIELDS = "gen_id,cat_mnem,genus,sub_genus,q1,q2,q3,q4,";

    private Genus(Builder builder, int genID) {
        this.genID = genID;
        // The audit is set apart from the other fields because update copies fields but keeps its
        // own audit.
        copyFields(builder);
        this.audit = builder.audit;
    }

    private void copyFields(Builder builder) {
        category = builder.category;
        genus = builder.genus;
        subGenus = builder.subGenus;
        // Copies the slot references, not the Qualifier objects, so the genus and the builder
        // share the same qualifiers afterwards.
        System.arraycopy(builder.qualifiers, 0, qualifiers, 0, qualifiers.length);
        // Only marks the Observable as changed; nothing here calls notifyObservers.
        setChanged();
    }

    public int getGenID() {
        return genID;
    }

    public Category getCategory() {
        return category;
    }

    public Discipline getDisc() {
        return (category == null ? null : category.getDisc());
    }

    public String getGenus() {
        return genus;
    }

    public String getSubGenus() {
        return subGenus;
    }

    /**
     * @param field qualifier position 0 to 3
     */
    public Qualifier getQualifier(int field) {
        // Unlike Builder.qual, an out-of-range position throws here instead of being ignored.
        if (field < 0 || field > 3) {
            throw new IllegalArgumentException("Attempt to get genus qualifier " + field);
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

    public Audit getAudit() {
        // Returns a new Audit built from the field, so a caller never receives the field object
        // itself.
        return new Audit(audit);
    }

    Date getUpdated() {
        return audit.updated;
    }

    /**
     * Workspace clean-up: optionally converts the names to genus case and sets
     * the category
     */
    void clean(boolean convertCase, Category cat) {
        // Both names go through toGenusCase, which also trims them. The category is replaced only
        // when a non-null one is given.
        if (convertCase) {
            genus = toGenusCase(genus);
            subGenus = toGenusCase(subGenus);
        }
        if (cat != null) {
            category = cat;
        }
        setChanged();
    }

    /**
     * @param ignoreCategory compare names and qualifiers only
     * @return true if the builder describes this genus; a builder without
     * category matches any category
     */
    public boolean equalsBuilder(Builder builder, boolean ignoreCategory) {
        // Categories are compared by reference. A builder with no category matches any category,
        // even when ignoreCategory is false.
        if (!ignoreCategory && builder.category != null && builder.category != category) {
            return (false);
        }
        if (!genus.equals(builder.genus) || !subGenus.equals(builder.subGenus)) {
            return (false);
        }
        for (int i = 0; i < qualifiers.length; i++) {
            // Each slot is compared by Qualifier.equals, position by position, so the same
            // qualifier in a different slot does not match.
            if (!qualifiers[i].equals(builder.qualifiers[i])) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Order of genus, sub-genus, qualifiers and category
     */
    @Override
    public int compareTo(Genus g) {
        // Names compare without regard to case, so "globigerina" and "Globigerina" tie here and
        // the order falls to the sub-genus, then the qualifiers, then the category.
        int result = genus.compareToIgnoreCase(g.genus);
        if (result != 0) {
            return (result);
        }
        result = subGenus.compareToIgnoreCase(g.subGenus);
        if (result != 0) {
            return (result);
        }
        for (int i = 0; i < qualifiers.length; i++) {
            // Qualifiers compare by their rendered strings and, unlike the names, with case.
            result = qualifiers[i].toString().compareTo(g.qualifiers[i].toString());
            if (result != 0) {
                return (result);
            }
        }
        // A missing category sorts as an empty mnemonic, ahead of every non-empty one.
        String mnem = category == null ? "" : category.getMnem();
        String gMnem = g.category == null ? "" : g.category.getMnem();
        return (mnem.compareTo(gMnem));
    }

    @Override
    public String toString() {
        return (toString(false));
    }

    public String toString(boolean includeCat) {
        return (toString(includeCat, null));
    }

    /**
     * Category (optional), qualified genus and bracketed sub-genus, e.g.
     * "PF cf. Globigerina (Sub)"
     *
     * @param italics if not null, filled with start/end positions of the names
     * to show in italics
     */
    String toString(boolean includeCat, List<Integer> italics) {
        String name = "";
        // The category prefix is added only when asked for and when it has a non-empty mnemonic.
        if (includeCat && category != null && !category.getMnem().isEmpty()) {
            name = category.getMnem() + " ";
        }
        // Each italic span is recorded as a start and end offset into the growing name. For
        // category "PF", a first qualifier rendering as "cf. ", genus "Globigerina", an empty
        // second qualifier, a third rendering as nothing and sub-genus "Sub", the offsets are 7
        // and 18, then 20 and 23.
        name += qualifiers[0].toString(true);
        if (italics != null) {
            italics.add(name.length());
        }
        name += genus;
        if (italics != null) {
            italics.add(name.length());
        }
        name += qualifiers[1].toString(false);
        // The bracketed part appears when there is a sub-genus or either sub-genus qualifier holds
        // something. Without it, no second pair of offsets is added.
        if (!subGenus.isEmpty() || qualifiers[2].hasQuals() || qualifiers[3].hasQuals()) {
            name += " (" + qualifiers[2].toString(true);
            if (italics != null) {
                italics.add(name.length());
            }
            name += subGenus;
            if (italics != null) {
                italics.add(name.length());
            }
            name += qualifiers[3].toString(false) + ")";
        }
        return (name);
    }

    /**
     * Name with the genus and sub-genus in italics
     */
    public AttributedString toAttributedString(boolean includeCat) {
        LinkedList<Integer> italicsPos = new LinkedList<>();
        AttributedString ats = new AttributedString(toString(includeCat, italicsPos));
        Iterator<Integer> it = italicsPos.iterator();
        // The list always holds one or two start/end pairs, so reading two at a time never runs
        // past the end.
        while (it.hasNext()) { // Positions come in start/end pairs
            int start = it.next();
            int end = it.next();
            // An empty genus or sub-genus gives an equal start and end. Such a span is skipped,
            // because AttributedString refuses an empty range.
            if (start < end) {
                ats.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, start, end);
            }
        }
        return (ats);
    }

    /**
     * @return the name with an upper case first letter and the rest in lower
     * case
     */
    public static String toGenusCase(String strg) {
        // Trims the input first, so " gLOBIGERINA " becomes "Globigerina". The string must not be
        // null.
        strg = strg.trim();
        if (strg.isEmpty()) {
            return (strg);
        }
        return (strg.substring(0, 1).toUpperCase() + strg.substring(1).toLowerCase());
    }

    /**
     * Stores the fields of the builder (not its category if null, nor its
     * audit) and updates the audit of this genus
     */
    void update(SBdb sbdb, Builder builder) throws SQLException {
        // A builder with no category keeps the current one. Builder.copyOf leaves the category
        // null, so it lands here. Note that this writes into the caller's builder.
        if (builder.category == null) {
            builder.category = category;
        }
        // Checking before any database work means a builder with no name changes neither the row
        // nor this object.
        builder.validateFields();
        if (sbdb.isConnected()) {
            // Audit changes go to a temporary audit that replaces the field only after the UPDATE
            // succeeds, so a failed statement leaves the old audit in place.
            Audit tempAudit = new Audit(audit);
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                String sql = "UPDATE " + sbdb.DBTableName("GENUS")
                        + " SET cat_mnem=?,genus=?,sub_genus=?,q1=?,q2=?,q3=?,q4=?,"
                        + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE gen_id=?";
                // setFields binds parameters 1 to 7 and returns 8, and gen_id is then bound at 8.
                // The audit part of the SET clause therefore adds no placeholders.
                PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
                try {
                    int n = builder.setFields(pStmt, 1);
                    pStmt.setInt(n, genID);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            } finally {
                stmt.close();
            }
            audit = tempAudit;
        }
        // Runs whether or not a database is connected. In a workspace this is the whole update,
        // and the audit stays as it was.
        copyFields(builder);
    }

    /**
     * @return number of species of this genus
     */
    public int checkNSpecies(SBdb sbdb) throws SQLException {
        // In a workspace, taxa are counted by identity with this instance, so another Genus object
        // with the same ID is not counted.
        if (!sbdb.isConnected()) {
            int n = 0;
            for (Taxon taxon : sbdb.getTaxa()) {
                if (taxon.getGenus() == this) {
                    n++;
                }
            }
            return (n);
        }
        return (countSpecies(sbdb.getDatabase(), sbdb, genID));
    }

    private static int countSpecies(Connection con, SBdb sbdb, int genID) throws SQLException {
        PreparedStatement pStmt = con.prepareStatement(sbdb.modQuery("SELECT count(spec_id) AS nspecies FROM "
                + sbdb.DBTableName("SPECIES") + " WHERE gen_id=?"));
        try {
            pStmt.setInt(1, genID);
            ResultSet rs = pStmt.executeQuery();
            // count always returns one row; the 0 fallback covers only a driver that returns none.
            return (rs.next() ? rs.getInt("nspecies") : 0);
        } finally {
            pStmt.close();
        }
    }

    /**
     * Deletes this genus if no species uses it
     *
     * @return true if deleted (in a workspace: if unused), false if the
     * database holds no such genus
     * @throws SBException if species still use the genus
     */
    boolean checkDelete(SBdb sbdb) throws SQLException, SBException {
        // The usage check comes first, so a genus in use is never deleted, whether or not a
        // database is connected.
        int nSpecies = checkNSpecies(sbdb);
        if (nSpecies > 0) {
            throw new SBException("Genus " + toString() + " is used by " + nSpecies + " species");
        }
        // In a workspace nothing is removed here; true only means no taxon uses this genus.
        if (!sbdb.isConnected()) {
            return (true);
        }
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName("GENUS") + " WHERE gen_id=?"));
        try {
            pStmt.setInt(1, genID);
            // Zero rows affected means no row had this ID.
            return (pStmt.executeUpdate() > 0);
        } finally {
            pStmt.close();
        }
    }

    /**
     * Deletes from the database those of the given genera that no species
     * uses any more
     */
    static void deleteGenera(SBdb sbdb, Collection<Integer> genIDs) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        // One prepared DELETE is reused for every ID. IDs still used by species are skipped
        // without notice, and a repeated ID simply deletes nothing the second time.
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName("GENUS") + " WHERE gen_id=?"));
        try {
            for (int genID : genIDs) {
                if (countSpecies(sbdb.getDatabase(), sbdb, genID) == 0) {
                    pStmt.setInt(1, genID);
                    pStmt.executeUpdate();
                }
            }
        } finally {
            pStmt.close();
        }
    }

    /**
     * Builds the category through sbdb from the stored mnemonic. Null or blank qualifier columns
     * are ignored by qual, so those slots keep the empty Qualifier from the constructor.
     */
    private static Builder fillBuilder(SBdb sbdb, ResultSet rs) throws SQLException {
        Builder builder = new Builder();
        builder.category(sbdb.getCategory(SB.getDBString(rs, "cat_mnem")));
        builder.genusName(rs.getString("genus"));
        builder.subGenus(rs.getString("sub_genus"));
        builder.qual(0, rs.getString("q1"));
        builder.qual(1, rs.getString("q2"));
        builder.qual(2, rs.getString("q3"));
        builder.qual(3, rs.getString("q4"));
        builder.audit(new Audit(rs));
        return (builder);
    }

    /**
     * Loads a genus from the database
     *
     * @param stmt statement whose connection is used, or null for the main
     * connection
     * @param genus genus to reload in place, or null for a new one
     * @return the genus, or null if not found
     */
    static Genus load(SBdb sbdb, int genID, Statement stmt, Genus genus) throws SQLException {
        // With a statement given, the query runs on that statement's connection rather than the
        // main one.
        Connection con = stmt != null ? stmt.getConnection() : sbdb.getDatabase();
        PreparedStatement pStmt = con.prepareStatement(sbdb.modQuery("SELECT " + FIELDS
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=?"));
        try {
            pStmt.setInt(1, genID);
            ResultSet rs = pStmt.executeQuery();
            if (!rs.next()) {
                return (null);
            }
            Builder builder = fillBuilder(sbdb, rs);
            if (genus == null) {
                return (builder.build(genID));
            }
            // Reloading in place keeps the object's identity, which matters because taxa hold this
            // instance and checkNSpecies compares by reference. The audit is replaced from the row
            // as well.
            genus.copyFields(builder);
            genus.audit = builder.audit;
            return (genus);
        } finally {
            pStmt.close();
        }
    }

    /**
     * Finds stored genera by name, sub-genus and qualifiers. A null category,
     * name, sub-genus or qualifier is not used as a criterion.
     *
     * @return matching genera, or null if none
     */
    static Genus[] load(SBdb sbdb, String catMnem, String genus, String subGenus, Qualifier gq1,
            Qualifier gq2, Qualifier gq3, Qualifier gq4) throws SQLException {
        // "1=1" lets every optional criterion below be appended with AND.
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("GENUS")
                + " WHERE 1=1";
        List<String> values = new LinkedList<>();
        if (catMnem != null) {
            sql += " AND cat_mnem=?";
            values.add(catMnem);
        }
        if (genus != null) {
            // Genus and sub-genus match without regard to case; the category mnemonic must match
            // exactly.
            sql += " AND ucase(genus)=?";
            values.add(genus.toUpperCase());
        }
        if (subGenus != null) {
            // An empty sub-genus asks for genera without one, matching both NULL and '' columns. A
            // null sub-genus puts no limit on the sub-genus at all.
            if (!subGenus.isEmpty()) {
                sql += " AND ucase(sub_genus)=?";
                values.add(subGenus.toUpperCase());
            } else {
                sql += " AND (sub_genus IS NULL OR sub_genus='')";
            }
        }
        Qualifier[] quals = {gq1, gq2, gq3, gq4};
        for (int i = 0; i < quals.length; i++) {
            if (quals[i] != null) {
                if (quals[i].hasQuals()) {
                    // Qualifier columns are compared in lower case. An empty Qualifier asks for an
                    // unset column, in the same way as the empty sub-genus.
                    sql += " AND lcase(q" + (i + 1) + ")=?";
                    values.add(quals[i].toString().toLowerCase());
                } else {
                    sql += " AND (q" + (i + 1) + " IS NULL OR q" + (i + 1) + "='')";
                }
            }
        }
        LinkedList<Genus> results = new LinkedList<>();
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            int n = 1;
            // Values were added in the same order as their placeholders, so binding them from 1
            // upward lines them up. For example, genus "glob" with an empty sub-genus binds only
            // "GLOB".
            for (String value : values) {
                pStmt.setString(n++, value);
            }
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                results.add(fillBuilder(sbdb, rs).build(rs.getInt("gen_id")));
            }
        } finally {
            pStmt.close();
        }
        // No match gives null, not an empty array.
        if (results.isEmpty()) {
            return (null);
        }
        return (results.toArray(new Genus[results.size()]));
    }

    /**
     * Loads all genera not yet in the map
     */
    static void loadAll(SBdb sbdb, HashMap<Integer, Genus> genera) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT " + FIELDS + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("GENUS")
                + " ORDER BY gen_id";
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int genID = rs.getInt("gen_id");
                // Rows whose ID is already in the map are skipped, so genera already loaded keep
                // their identity.
                if (genera.get(genID) == null) {
                    try {
                        genera.put(genID, fillBuilder(sbdb, rs).build(genID));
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
     * @param catMnem category to search, empty for all
     * @param genus start of the genus name
     * @return "category genus" for each stored genus starting with the given
     * text, in order of genus
     */
    public static LinkedList<String> lookupGenus(SBdb sbdb, String catMnem, String genus) throws SQLException {
        // DISTINCT collapses genera that differ only in sub-genus or qualifiers into one entry per
        // category and genus.
        String sql = "SELECT DISTINCT cat_mnem,genus FROM " + sbdb.DBTableName("GENUS")
                + " WHERE ucase(genus) LIKE ?";
        if (catMnem != null && !catMnem.isEmpty()) {
            sql += " AND cat_mnem=?";
        }
        sql += " ORDER BY genus,cat_mnem";
        LinkedList<String> list = new LinkedList<>();
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            // Prefix match without regard to case: " glo " becomes "GLO%". The genus text must not
            // be null.
            pStmt.setString(1, genus.trim().toUpperCase() + "%");
            if (catMnem != null && !catMnem.isEmpty()) {
                // The category parameter is bound only when its clause was appended above, so
                // parameter 2 exists only in that case.
                pStmt.setString(2, catMnem);
            }
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                list.add(SB.getDBString(rs, "cat_mnem") + " " + rs.getString("genus"));
            }
        } finally {
            pStmt.close();
        }
        return (list);
    }

    /**
     * Writes one labeled line per field, with the end-of-line string given by the caller. Empty
     * qualifiers and an empty sub-genus are left out, while the ID and genus line are always
     * written.
     */
    void writeDEX(FileWriter out, String eol) throws IOException {
        if (category != null) {
            out.write("   Category : " + category.getMnem() + eol);
        }
        out.write("   Genus ID : " + genID + eol);
        if (qualifiers[0].hasQuals()) {
            out.write("   Pre-Genus qualifier : " + qualifiers[0].toString() + eol);
        }
        out.write("   Genus : " + genus + eol);
        if (qualifiers[1].hasQuals()) {
            out.write("   Post-Genus qualifier : " + qualifiers[1].toString() + eol);
        }
        if (qualifiers[2].hasQuals()) {
            out.write("   Pre-Subgenus qualifier : " + qualifiers[2].toString() + eol);
        }
        if (!subGenus.isEmpty()) {
            out.write("   Subgenus : " + subGenus + eol);
        }
        if (qualifiers[3].hasQuals()) {
            out.write("   Post-Subgenus qualifier : " + qualifiers[3].toString() + eol);
        }
    }

    /**
     * Writes the genus elements of a taxon, as read by TaxaMap.parseTaxon
     *
     * @param files unused: a genus has no image files
     */
    void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException {
        // Builds the indent from spaces. Elements follow the same order and the same omissions as
        // writeDEX, with text passed through SB.getXMLstring.
        String ind = "";
        while (ind.length() < indent) {
            ind += ' ';
        }
        if (category != null) {
            out.write(ind + "<Category>" + SB.getXMLstring(category.getMnem()) + "</Category>\n");
        }
        out.write(ind + "<GenusID>" + genID + "</GenusID>\n");
        if (qualifiers[0].hasQuals()) {
            out.write(ind + "<GQ1>" + SB.getXMLstring(qualifiers[0].toString()) + "</GQ1>\n");
        }
        out.write(ind + "<Genus>" + SB.getXMLstring(genus) + "</Genus>\n");
        if (qualifiers[1].hasQuals()) {
            out.write(ind + "<GQ2>" + SB.getXMLstring(qualifiers[1].toString()) + "</GQ2>\n");
        }
        if (qualifiers[2].hasQuals()) {
            out.write(ind + "<GQ3>" + SB.getXMLstring(qualifiers[2].toString()) + "</GQ3>\n");
        }
        if (!subGenus.isEmpty()) {
            out.write(ind + "<SubGenus>" + SB.getXMLstring(subGenus) + "</SubGenus>\n");
        }
        if (qualifiers[3].hasQuals()) {
            out.write(ind + "<GQ4>" + SB.getXMLstring(qualifiers[3].toString()) + "</GQ4>\n");
        }
    }

    /**
     * Collects and normalizes genus fields before a Genus exists. It is the only route to the
     * private constructor, either through build for a known ID or through store for a new row.
     */
    public static class Builder {

        private Category category;
        private String genus = "";
        private String subGenus = "";
        private final Qualifier[] qualifiers = new Qualifier[4];
        private Audit audit = new Audit();

        public Builder() {
            // Fills every slot with an empty Qualifier for its position, so no slot is ever null
            // unless it is replaced later.
            for (int i = 0; i < qualifiers.length; i++) {
                qualifiers[i] = new Qualifier(i);
            }
        }

        /**
         * Copies names and qualifiers, not the category nor the audit
         */
        public static Builder copyOf(Genus genus) {
            // The category and audit stay unset. A later update therefore keeps the genus's own
            // category unless one is set on this builder.
            Builder builder = new Builder();
            builder.genusName(genus.genus).subGenus(genus.subGenus);
            for (int i = 0; i < builder.qualifiers.length; i++) {
                // Each slot gets the result of copy() rather than the genus's own Qualifier
                // object.
                builder.qualifiers[i] = genus.qualifiers[i].copy();
            }
            return (builder);
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        /**
         * Sets genus name, empty if null
         */
        public Builder genusName(String genus) {
            this.genus = genus == null ? "" : genus.trim();
            return this;
        }

        /**
         * Sets sub-genus name, empty if null
         */
        public Builder subGenus(String subGenus) {
            this.subGenus = subGenus == null ? "" : subGenus.trim();
            return this;
        }

        /**
         * Sets genus qualifier from a stored string, ignored if empty or
         * position not 0 to 3
         */
        public Builder qual(int qual, String s) {
            // A blank string or an out-of-range position leaves the slot as it was. That is how
            // fillBuilder skips empty qualifier columns.
            if (s == null || s.trim().isEmpty() || qual < 0 || qual > 3) {
                return this;
            }
            qualifiers[qual] = new Qualifier(s.trim(), qual);
            return this;
        }

        /**
         * Sets genus qualifier, empty if null; ignored if position not 0 to 3
         */
        public Builder qual(int qual, Qualifier q) {
            if (qual < 0 || qual > 3) {
                return this;
            }
            // A null Qualifier resets the slot to an empty one, so the slot never becomes null.
            qualifiers[qual] = q == null ? new Qualifier(qual) : q;
            return this;
        }

        public Builder audit(Audit audit) {
            // A null audit keeps the current one, which the field initializer makes a new Audit.
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }

        /**
         * @return true if any genus qualifier holds the given qualifier
         */
        public boolean hasQual(TaxonQual qual) {
            for (Qualifier q : qualifiers) {
                if (q.hasQual(qual)) {
                    return (true);
                }
            }
            return (false);
        }

        /**
         * Pairs quotes around genus and sub-genus, and refuses sub-genus
         * qualifiers without a sub-genus
         */
        public void verify() throws InvalidFieldException {
            // Quoting is forced in pairs. If only the pre-genus qualifier holds QUOTE, the
            // post-genus one gets it too, and the same holds for the two sub-genus slots.
            if (qualifiers[0].hasQual(TaxonQual.QUOTE) || qualifiers[1].hasQual(TaxonQual.QUOTE)) {
                qualifiers[0].addQual(TaxonQual.QUOTE);
                qualifiers[1].addQual(TaxonQual.QUOTE);
            }
            if (qualifiers[2].hasQual(TaxonQual.QUOTE) || qualifiers[3].hasQual(TaxonQual.QUOTE)) {
                qualifiers[2].addQual(TaxonQual.QUOTE);
                qualifiers[3].addQual(TaxonQual.QUOTE);
            }
            // Without this check, toString would print brackets holding only qualifiers.
            if (subGenus.isEmpty() && (qualifiers[2].hasQuals() || qualifiers[3].hasQuals())) {
                throw new InvalidFieldException("You may not use sub-genus qualifiers without a sub-genus.");
            }
        }

        private void validateFields() {
            // A name is the only field required; the category and sub-genus may be empty.
            if (genus.isEmpty()) {
                throw new IllegalStateException("Attempt to build Genus with no name");
            }
        }

        /**
         * Sets category, names and qualifiers as parameters from the given
         * index on
         *
         * @return the next parameter index
         */
        private int setFields(PreparedStatement pStmt, int n) throws SQLException {
            // A missing category is stored as an empty mnemonic. The binding order (category,
            // genus, sub-genus, q1 to q4) must match the column order in the UPDATE and INSERT
            // statements.
            pStmt.setString(n++, category == null ? "" : category.getMnem());
            pStmt.setString(n++, genus);
            pStmt.setString(n++, subGenus);
            for (Qualifier q : qualifiers) {
                pStmt.setString(n++, q.toString());
            }
            return (n);
        }

        Genus build(int genID) {
            // IDs below 1 are rejected, and a nameless builder fails in validateFields.
            if (genID < 1) {
                throw new IllegalArgumentException("Attempt to build Genus with illegal genID: " + genID);
            }
            validateFields();
            return new Genus(this, genID);
        }

        /**
         * Stores a new genus with the next genus ID
         */
        Genus store(SBdb sbdb) throws SQLException {
            // build runs before the INSERT, so a builder with no name fails before any row is
            // written.
            Genus g = build(sbdb.nextControl("GENUS", "gen_id"));
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                // gen_id comes eighth in the column list to match the parameter index that
                // setFields returns, and the audit values follow it.
                String sql = "INSERT INTO " + sbdb.DBTableName("GENUS") + " (cat_mnem,genus,sub_genus,q1,q2,q3,q4,"
                        + "gen_id," + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,"
                        + audit.sqlInsert(sbdb, stmt) + ")";
                PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
                try {
                    int n = setFields(pStmt, 1);
                    pStmt.setInt(n, g.genID);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            } finally {
                stmt.close();
            }
            return (g);
        }

        public String getName() {
            return genus;
        }

        public String getSubGenus() {
            return subGenus;
        }

        Category getCategory() {
            return category;
        }

        Qualifier getQualifier(int i) {
            return qualifiers[i];
        }
    }
}
