/*
 * Holds an abundance scheme in memory and moves it between the database, a workspace and XML. A
 * scheme is built from its ABNSCHME row plus its ABNSCHMBR rows, from another scheme through copy,
 * or from XML through addClass. The order of the class list is the stored sort_order, rarest class
 * first, and lookups by count depend on that order. Writes go through store, which inserts the
 * header row and then rewrites every class row. Merge instead rewrites the classes and then
 * touches the audit. The sbdb field must be set, by a loading constructor or by store, before any
 * database write.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComboBox;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * A semi-quantitative (subjective) abundance scheme: an ordered list of
 * abundance classes from rarest to most abundant (e.g. P, R, O, C, A), each
 * with a description, the lowest count it stands for and a representative
 * count. Stored in ABNSCHME with its classes in ABNSCHMBR (in order of
 * sort_order). Analyses refer to a scheme through their analyst header.
 */
public class AbnScheme implements Comparable<AbnScheme> {

    /**
     * Null for a scheme made with the ID-only constructor until store sets it; every SQL helper
     * here dereferences it.
     */
    private SBdb sbdb;
    private int schID;
    private String name = "";
    /**
     * The list index becomes sort_order when stored, and getIndex(int) expects the bounds to rise
     * with the index.
     */
    private final List<AbnClass> classes = new ArrayList<>();
    private Audit audit = new Audit();
    /**
     * The matching scheme of the database, for a workspace scheme
     */
    private AbnScheme link = null;

    /**
     * One ABNSCHMBR row: abr is abn_class, descr is descr, bound is minval and value is abn_count.
     */
    private static class AbnClass {

        String abr;
        String descr;
        int bound;
        int value;

        AbnClass(String abr, String descr, int bound, int value) {
            this.abr = abr;
            // A null description becomes empty, so getComboEntry and writeXML can call isEmpty
            // without a null check.
            this.descr = descr == null ? "" : descr;
            this.bound = bound;
            this.value = value;
        }
    }

    /**
     * New scheme without classes, not stored
     */
    public AbnScheme(int schID) {
        this.schID = schID;
    }

    /**
     * Stored scheme with its classes
     */
    public AbnScheme(SBdb sbdb, int schID) throws SQLException {
        this.sbdb = sbdb;
        this.schID = schID;
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT name,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("ABNSCHME") + " WHERE scheme_id=?"));
        try {
            pStmt.setInt(1, schID);
            ResultSet rs = pStmt.executeQuery();
            // When no row has this ID, the name stays empty and the audit stays default, but the
            // classes are still queried.
            if (rs.next()) {
                name = SB.getDBString(rs, "name");
                audit = new Audit(rs);
            }
        } finally {
            pStmt.close();
        }
        // The classes are read with their own query after the header statement has been closed.
        loadClasses();
    }

    /**
     * Copy of the scheme of another database (usually a database scheme into
     * a workspace), with the same ID; a scheme of a connected database becomes
     * the link of the copy
     */
    public AbnScheme(SBdb sbdb, AbnScheme scheme) {
        this.sbdb = sbdb;
        this.schID = scheme.schID;
        // copy builds new class objects and a new Audit from the source's, so later edits of this
        // copy's classes leave the source's list unchanged.
        copy(scheme);
        // Only a source held by a connected database becomes the link; a copy of an unconnected or
        // XML-built scheme has no link.
        if (scheme.sbdb != null && scheme.sbdb.isConnected()) {
            link = scheme;
        }
    }

    /**
     * Scheme read from an AbundanceScheme element, as written by
     * {@link #writeXML} (the name is an attribute of the element)
     */
    public AbnScheme(SBdb sbdb, Element xml) throws SBException, ParseException, SQLException {
        this.sbdb = sbdb;
        String strgID = xml.getChildTextNormalize("SchemeID");
        if (strgID == null) {
            throw new SBException("Abundance scheme ID null in XML - invalid");
        }
        // A non-numeric ID throws NumberFormatException, which is not caught here.
        schID = Integer.parseInt(strgID);
        name = xml.getAttributeValue("Name") == null ? "" : xml.getAttributeValue("Name");
        for (Object o : xml.getChildren("Class")) {
            Element el = (Element) o;
            String bound = el.getChildTextNormalize("Bound");
            String value = el.getChildTextNormalize("Value");
            // Classes go through addClass, so an abbreviation that is not all letters, or that is
            // repeated, aborts the whole read with an SBException. A missing Bound or Value reads
            // as 0, and the description is taken unnormalized to keep its spacing.
            addClass(el.getChildTextNormalize("Abbreviation"), el.getChildText("Description"),
                    bound == null ? 0 : Integer.parseInt(bound), value == null ? 0 : Integer.parseInt(value));
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            // An unreadable audit is only reported and the default audit is kept, so the scheme
            // itself still loads.
            try {
                audit = new Audit(sbdb, el);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in AbnScheme (ignored): " + sbe.getMessage());
            }
        }
    }

    private void loadClasses() throws SQLException {
        // Cleared first so that a reload never doubles the classes.
        classes.clear();
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "SELECT abn_class,descr,minval,abn_count FROM " + sbdb.DBTableName("ABNSCHMBR")
                + " WHERE scheme_id=? ORDER BY sort_order"));
        try {
            pStmt.setInt(1, schID);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                classes.add(new AbnClass(rs.getString("abn_class"), rs.getString("descr"), rs.getInt("minval"),
                        rs.getInt("abn_count")));
            }
        } finally {
            pStmt.close();
        }
    }

    /**
     * Adds a stored scheme not yet in the list, with its classes, for each
     * scheme of a connected database
     */
    static void loadAll(SBdb sbdb, List<AbnScheme> schemes) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        // IDs already in the list are skipped, so schemes the list holds are never replaced by
        // fresh database copies.
        HashSet<Integer> held = new HashSet<>();
        for (AbnScheme a : schemes) {
            held.add(a.schID);
        }
        List<Integer> ids = new ArrayList<>();
        // All IDs are collected and the statement is closed before the per-ID constructors run
        // their own queries.
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT scheme_id FROM " + sbdb.DBTableName("ABNSCHME")
                    + " ORDER BY scheme_id"));
            while (rs.next()) {
                ids.add(rs.getInt("scheme_id"));
            }
        } finally {
            stmt.close();
        }
        boolean added = false;
        for (int id : ids) {
            if (!held.contains(id)) {
                schemes.add(new AbnScheme(sbdb, id));
                added = true;
            }
        }
        // The list is sorted by name through compareTo, and only when something was added, so an
        // unchanged list keeps its order.
        if (added) {
            java.util.Collections.sort(schemes);
        }
    }

    /**
     * @return the scheme named "Default" (made from imported abundances), else
     * the first of the list, or null if the list is empty
     * @param sbdb unused: the schemes are those of the given list
     */
    static AbnScheme getDefault(SBdb sbdb, List<AbnScheme> schemes) {
        for (AbnScheme a : schemes) {
            if (a.name.equalsIgnoreCase("Default")) {
                return (a);
            }
        }
        return (schemes.isEmpty() ? null : schemes.get(0));
    }

    public int getID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /**
     * @return time of the last write, the start of time if never written
     */
    Date getUpdated() {
        return (audit.updated != null ? audit.updated : new Date(0));
    }

    /**
     * @return the matching scheme of the database, for a workspace scheme;
     * null if not matched
     */
    public AbnScheme getLink() {
        return link;
    }

    /**
     * Matches a workspace scheme to a database scheme
     */
    public void setLink(AbnScheme link) {
        this.link = link;
    }

    public int getNClasses() {
        return (classes.size());
    }

    /**
     * @return abbreviation of the class at the given index
     */
    public String getEntry(int index) {
        return (classes.get(index).abr);
    }

    /**
     * @return index of the class with the given abbreviation (ignoring case),
     * -1 if none
     */
    public int getIndex(String abr) {
        // This is a linear search with case ignored; a null abr never matches, because
        // equalsIgnoreCase returns false for null.
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).abr.equalsIgnoreCase(abr)) {
                return (i);
            }
        }
        return (-1);
    }

    /**
     * @return index of the most abundant class whose lowest count the count
     * reaches, -1 for no count
     */
    public int getIndex(int count) {
        // Every class is scanned, and the last one whose bound is at most the count wins. With
        // bounds 1, 5 and 20, a count of 7 gives index 1 and a count of 25 gives index 2. A count
        // below the first bound still gives -1, and counts of zero or less are treated as no
        // count.
        int index = -1;
        if (count <= 0) {
            return (index);
        }
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).bound <= count) {
                index = i;
            }
        }
        return (index);
    }

    /**
     * @return representative count of the class with the given abbreviation,
     * 0 if none
     */
    public int getCount(String abr) {
        int index = getIndex(abr);
        return (index < 0 ? 0 : classes.get(index).value);
    }

    /**
     * @return abbreviation of the class of a count, empty for no class
     */
    public String getAbr(int count) {
        int index = getIndex(count);
        // With classes R (bound 1) and C (bound 10), a count of 3 gives "R", 12 gives "C" and 0
        // gives "".
        return (index < 0 ? "" : classes.get(index).abr);
    }

    /**
     * @param entry an abbreviation or an entry of a combo filled by
     * {@link #fillCombo}
     * @return abbreviation of the class, empty if the entry names no class
     */
    public String getAbr(String entry) {
        for (AbnClass c : classes) {
            // Both forms are accepted, so a combo selection and a typed abbreviation both resolve.
            // The combo form is compared exactly, with case.
            if (c.abr.equalsIgnoreCase(entry) || getComboEntry(c).equals(entry)) {
                return (c.abr);
            }
        }
        return ("");
    }

    private static String getComboEntry(AbnClass c) {
        // This is the format fillCombo uses, which is what lets getAbr(String) map a combo entry
        // back to its class.
        return (c.descr.isEmpty() ? c.abr : c.abr + " - " + c.descr);
    }

    /**
     * Adds the classes to a combo, from rarest to most abundant
     *
     * @param abrOnly add the abbreviations only, otherwise with the
     * descriptions
     */
    public void fillCombo(JComboBox<String> combo, boolean abrOnly) {
        for (AbnClass c : classes) {
            combo.addItem(abrOnly ? c.abr : getComboEntry(c));
        }
    }

    /**
     * Adds a class after the existing ones (not stored)
     *
     * @param bound lowest count of the class
     * @param value representative count of the class
     * @throws SBException if the abbreviation holds anything but letters or is
     * already used
     */
    public void addClass(String abr, String descr, int bound, int value) throws SBException {
        // \p{L}+ accepts one or more Unicode letters; digits, spaces, punctuation and the empty
        // string are refused.
        if (abr == null || !abr.matches("\\p{L}+")) {
            throw new SBException("Abundance scheme classes must consist of letters only: '" + abr + "'");
        }
        // Duplicates are found with case ignored, so "r" cannot join a scheme that already has
        // "R".
        if (getIndex(abr) >= 0) {
            throw new SBException("Abundance class '" + abr + "' already in scheme " + name);
        }
        // The bound is not checked against the earlier classes; getIndex(int) picks the intended
        // class only when bounds rise in list order.
        classes.add(new AbnClass(abr, descr, bound, value));
    }

    /**
     * @return true if both schemes have the same classes (abbreviations, lowest
     * and representative counts) in the same order
     */
    public boolean match(AbnScheme scheme) {
        // Descriptions and names are not compared, so schemes that differ only in wording still
        // match.
        if (scheme.classes.size() != classes.size()) {
            return (false);
        }
        for (int i = 0; i < classes.size(); i++) {
            AbnClass c1 = classes.get(i);
            AbnClass c2 = scheme.classes.get(i);
            // Abbreviations are compared with case ignored, as in getIndex.
            if (!c1.abr.equalsIgnoreCase(c2.abr) || c1.bound != c2.bound || c1.value != c2.value) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Takes over name, classes and audit of another scheme
     */
    void copy(AbnScheme scheme) {
        name = scheme.name;
        // The link and the ID of this scheme are left as they are.
        classes.clear();
        for (AbnClass c : scheme.classes) {
            classes.add(new AbnClass(c.abr, c.descr, c.bound, c.value));
        }
        audit = new Audit(scheme.audit);
    }

    /**
     * Adds the classes of another scheme that this one lacks, after its own;
     * stored when connected
     */
    void merge(AbnScheme donor) throws SQLException, SBException {
        boolean added = false;
        for (AbnClass c : donor.classes) {
            // A donor class whose abbreviation already exists is dropped even if its counts
            // differ. New classes go after the existing ones, so their stored sort_order follows
            // on.
            if (getIndex(c.abr) < 0) {
                classes.add(new AbnClass(c.abr, c.descr, c.bound, c.value));
                added = true;
            }
        }
        // Without a connection, the merged classes exist only in memory.
        if (added && sbdb != null && sbdb.isConnected()) {
            // All class rows of the scheme are replaced, and then the header's audit columns are
            // updated.
            storeClasses();
            touch();
        }
    }

    /**
     * Stores a new scheme, keeping its ID unless that is already used
     */
    void store(SBdb sbdb) throws SQLException {
        this.sbdb = sbdb;
        int id = schID;
        // An ID of zero or less always takes the next control value. A positive ID is kept only
        // when no ABNSCHME row already has it.
        if (id <= 0) {
            id = sbdb.nextControl("ABNSCHME", "scheme_id");
        } else {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT scheme_id FROM "
                    + sbdb.DBTableName("ABNSCHME") + " WHERE scheme_id=?"));
            try {
                pStmt.setInt(1, id);
                if (pStmt.executeQuery().next()) {
                    id = sbdb.nextControl("ABNSCHME", "scheme_id");
                }
            } finally {
                pStmt.close();
            }
        }
        // Delegating ensures that sbdb and schID are both set before the insert.
        store(sbdb, id);
    }

    /**
     * Stores a new scheme with the given ID
     */
    void store(SBdb sbdb, int schemeID) throws SQLException {
        this.sbdb = sbdb;
        // schID is set first because storeClasses deletes and inserts rows by it.
        this.schID = schemeID;
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + sbdb.DBTableName("ABNSCHME") + " (scheme_id,name," + Audit.sqlFieldString()
                    + ") VALUES (?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                pStmt.setInt(1, schID);
                pStmt.setString(2, name);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        } finally {
            stmt.close();
        }
        storeClasses();
    }

    private void storeClasses() throws SQLException {
        // The old class rows of this ID are deleted first, so the stored rows always equal the
        // list, with sort_order running 0 to n-1.
        deleteRows("ABNSCHMBR");
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("ABNSCHMBR") + " (scheme_id,sort_order,abn_class,descr,minval,abn_count)"
                + " VALUES (?,?,?,?,?,?)"));
        try {
            for (int i = 0; i < classes.size(); i++) {
                AbnClass c = classes.get(i);
                pStmt.setInt(1, schID);
                // The list index is stored as sort_order, which is what loadClasses orders by.
                pStmt.setInt(2, i);
                pStmt.setString(3, c.abr);
                pStmt.setString(4, c.descr);
                pStmt.setInt(5, c.bound);
                pStmt.setInt(6, c.value);
                pStmt.executeUpdate();
            }
        } finally {
            pStmt.close();
        }
    }

    private void touch() throws SQLException {
        // The new audit is built on a copy and taken over only after the UPDATE succeeds, so a
        // failed write leaves the held audit unchanged.
        Audit tempAudit = new Audit(audit);
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "UPDATE " + sbdb.DBTableName("ABNSCHME") + " SET " + tempAudit.sqlUpdate(sbdb, stmt, false)
                    + " WHERE scheme_id=?";
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                pStmt.setInt(1, schID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        } finally {
            stmt.close();
        }
        audit = tempAudit;
    }

    private void deleteRows(String table) throws SQLException {
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName(table) + " WHERE scheme_id=?"));
        try {
            pStmt.setInt(1, schID);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
    }

    /**
     * Deletes the scheme and its classes from the database
     */
    void delete() throws SQLException {
        // Without a connection this does nothing.
        if (sbdb == null || !sbdb.isConnected()) {
            return;
        }
        // The class rows are deleted first, then the header row.
        deleteRows("ABNSCHMBR");
        deleteRows("ABNSCHME");
    }

    /**
     * Writes ID, classes and audit (the content of an AbundanceScheme
     * element)
     */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = "";
        // This builds an indent of exactly indent spaces.
        while (ind.length() < indent) {
            ind += ' ';
        }
        // The name is not written here; the caller puts it in the element's Name attribute, which
        // the XML constructor reads.
        out.write(ind + "<SchemeID>" + schID + "</SchemeID>\n");
        for (AbnClass c : classes) {
            out.write(ind + "<Class>\n");
            out.write(ind + "   <Abbreviation>" + SB.getXMLstring(c.abr) + "</Abbreviation>\n");
            // An empty description is left out, and the XML constructor reads a missing
            // description back as empty.
            if (!c.descr.isEmpty()) {
                out.write(ind + "   <Description>" + SB.getXMLstring(c.descr) + "</Description>\n");
            }
            out.write(ind + "   <Bound>" + c.bound + "</Bound>\n");
            out.write(ind + "   <Value>" + c.value + "</Value>\n");
            out.write(ind + "</Class>\n");
        }
        audit.writeXML(out, indent);
    }

    /**
     * Order of names, ignoring case
     */
    @Override
    public int compareTo(AbnScheme a) {
        // Two schemes with the same name, in any case, compare as 0 even when their IDs differ.
        return (name.compareToIgnoreCase(a.name));
    }

    @Override
    public String toString() {
        return (name);
    }
}
