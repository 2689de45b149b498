/*
 * Keeps a named taxon list in memory and in step with its database rows. Member IDs are loaded
 * lazily by load and cached in specIDs. addTaxa and deleteTaxa change the rows and the cache
 * together, then touch stamps the group's audit so that refresh in other sessions sees a newer
 * update time, reloads the group and notifies its observers. Without a database connection the
 * group works on the cache alone. Static methods load, refresh, copy and parse groups held in a
 * map keyed by group ID.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * A named group (list) of taxa, e.g. a picklist saved for later use. Stored
 * in TXGROUP with its members in GROUPMBR; the members are loaded on first
 * use. The group colour is the colour stored for its abbreviation (CATCOL).
 */
public class TxGroup extends Observable implements Comparable<TxGroup> {

    private final SBdb sbdb;
    private final int grpID;
    private String name;
    private String abr;
    /**
     * Replaced, never edited in place, by touch and refresh; its updated time is what refresh
     * compares with the database.
     */
    private Audit audit = new Audit();
    /**
     * Species IDs of the members, null until loaded
     */
    private LinkedHashSet<Integer> specIDs = null;

    /**
     * New group, stored at once when connected
     *
     * @param ID group ID, from {@link #nextControl} when connected
     */
    public TxGroup(SBdb sbdb, String name, String abr, int ID) throws SQLException {
        this.sbdb = sbdb;
        this.grpID = ID;
        this.name = name == null ? "" : name;
        this.abr = abr == null ? "" : abr;
        // A new group has no members, so the cache starts empty and load never queries the
        // database for it.
        this.specIDs = new LinkedHashSet<>();
        if (sbdb.isConnected()) {
            store();
        }
    }

    /**
     * Used for rows read from the database or from XML. specIDs stays null so the members are
     * fetched on first use, and a null audit keeps the fresh default.
     */
    private TxGroup(SBdb sbdb, int grpID, String name, String abr, Audit audit) {
        this.sbdb = sbdb;
        this.grpID = grpID;
        this.name = name == null ? "" : name;
        this.abr = abr == null ? "" : abr;
        if (audit != null) {
            this.audit = audit;
        }
    }

    /**
     * The audit values are built into the SQL text through stmt, while the group fields go through
     * placeholders. Both statements are closed in nested finally blocks even if the insert fails.
     */
    private void store() throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + sbdb.DBTableName("TXGROUP") + " (grp_id,name,abr,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                pStmt.setInt(1, grpID);
                pStmt.setString(2, name);
                pStmt.setString(3, abr);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        } finally {
            stmt.close();
        }
    }

    public int getID() {
        return grpID;
    }

    public String getName() {
        return name;
    }

    public String getAbr() {
        return abr;
    }

    /**
     * @return the colour stored for the group abbreviation, or null if none
     */
    public Color getColour() {
        // With no connection or an empty abbreviation there is nothing to look up. A database
        // error is shown to the user and reported as no colour rather than thrown.
        if (!sbdb.isConnected() || abr.isEmpty()) {
            return (null);
        }
        try {
            return (sbdb.getCatColour(abr));
        } catch (SQLException sql) {
            SB.showStackError("Error getting colour of group " + name, sql);
            return (null);
        }
    }

    /**
     * Loads the members from the database if not yet loaded
     */
    public void load() throws SQLException {
        // A non-null cache, even an empty one, counts as loaded; refresh sets it back to null to
        // force a reload.
        if (specIDs != null) {
            return;
        }
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        // When not connected, the cache becomes an empty set, so later calls do not try again.
        // ORDER BY puts loaded IDs in ascending order; later additions are appended after them.
        if (sbdb.isConnected()) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT spec_id FROM "
                    + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=? ORDER BY spec_id"));
            try {
                pStmt.setInt(1, grpID);
                ResultSet rs = pStmt.executeQuery();
                while (rs.next()) {
                    ids.add(rs.getInt("spec_id"));
                }
            } finally {
                pStmt.close();
            }
        }
        specIDs = ids;
    }

    /**
     * @return species IDs of the members (a copy)
     */
    public Collection<Integer> getSpecIDs() throws SQLException {
        load();
        return (new LinkedHashSet<>(specIDs));
    }

    public int getSize() throws SQLException {
        load();
        return (specIDs.size());
    }

    public boolean isMember(int specID) throws SQLException {
        load();
        return (specIDs.contains(specID));
    }

    /**
     * Adds the taxa that are not yet members, storing them when connected
     */
    public void addTaxa(Collection<Taxon> taxa) throws SQLException {
        load();
        PreparedStatement pStmt = null;
        try {
            for (Taxon taxon : taxa) {
                // Taxa already in the group are skipped, so duplicates in the argument, or two
                // taxa with one species ID, add only one row.
                if (specIDs.contains(taxon.getSpecID())) {
                    continue;
                }
                if (sbdb.isConnected()) {
                    // The statement is prepared only when the first new member needs storing, and
                    // it is reused for the rest. The finally block closes it even if an insert
                    // fails part way; rows stored before the failure stay stored and cached.
                    if (pStmt == null) {
                        pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                                + sbdb.DBTableName("GROUPMBR") + " (grp_id,spec_id) VALUES (?,?)"));
                    }
                    pStmt.setInt(1, grpID);
                    pStmt.setInt(2, taxon.getSpecID());
                    pStmt.executeUpdate();
                }
                // The cache is updated only after its row is written, so a failed insert leaves
                // that taxon out of the cache.
                specIDs.add(taxon.getSpecID());
                // setChanged marks the Observable; no observers are notified here, but the flag
                // decides whether touch runs below.
                setChanged();
            }
        } finally {
            if (pStmt != null) {
                pStmt.close();
            }
        }
        if (hasChanged()) {
            touch();
        }
    }

    /**
     * Removes the given taxa from the group, in the database too when
     * connected
     */
    public void deleteTaxa(Collection<Taxon> taxa) throws SQLException {
        load();
        PreparedStatement pStmt = null;
        try {
            for (Taxon taxon : taxa) {
                // Non-members are skipped, as in addTaxa; the statement is prepared lazily and
                // closed in finally in the same way.
                if (!specIDs.contains(taxon.getSpecID())) {
                    continue;
                }
                if (sbdb.isConnected()) {
                    if (pStmt == null) {
                        pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                                + sbdb.DBTableName("GROUPMBR") + " WHERE grp_id=? AND spec_id=?"));
                    }
                    pStmt.setInt(1, grpID);
                    pStmt.setInt(2, taxon.getSpecID());
                    pStmt.executeUpdate();
                }
                specIDs.remove(taxon.getSpecID());
                setChanged();
            }
        } finally {
            if (pStmt != null) {
                pStmt.close();
            }
        }
        if (hasChanged()) {
            touch();
        }
    }

    /**
     * Removes all members, in the database too when connected
     */
    public void deleteAllTaxa() throws SQLException {
        // No load is needed because the cache is replaced by an empty set whether or not it was
        // loaded; the group is marked changed even if it had no members.
        if (sbdb.isConnected()) {
            deleteRows("GROUPMBR");
            touch();
        }
        specIDs = new LinkedHashSet<>();
        setChanged();
    }

    /**
     * Deletes every row of the named table for this group ID; used for members, set memberships
     * and the group row itself.
     */
    private void deleteRows(String table) throws SQLException {
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName(table) + " WHERE grp_id=?"));
        try {
            pStmt.setInt(1, grpID);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
    }

    /**
     * Records the change of members in the group audit, so that other
     * sessions refresh the group
     */
    private void touch() throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        // The stamp is made on a copy and adopted only after the update succeeds, so a failed
        // update leaves the audit unchanged. sqlUpdate writes the SET clause; the WHERE uses a
        // placeholder.
        Audit tempAudit = new Audit(audit);
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "UPDATE " + sbdb.DBTableName("TXGROUP") + " SET "
                    + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE grp_id=?";
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                pStmt.setInt(1, grpID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        } finally {
            stmt.close();
        }
        audit = tempAudit;
    }

    /**
     * Removes a species from the loaded members only (the database rows are
     * handled by the caller, e.g. on merging or deleting taxa)
     *
     * @return true if it was a member
     */
    public boolean removeSpecies(int specID) {
        // When the members are not loaded there is nothing to change and false is returned; the
        // next load reads the rows as the caller left them.
        if (specIDs != null && specIDs.remove(specID)) {
            setChanged();
            return (true);
        }
        return (false);
    }

    /**
     * Adds a species to the loaded members only (the database rows are
     * handled by the caller)
     */
    public void insertSpecies(int specID) {
        // Ignored when the members are not loaded; a species that is already present does not mark
        // a change.
        if (specIDs != null && specIDs.add(specID)) {
            setChanged();
        }
    }

    /**
     * Deletes the group, its members and its set memberships from the
     * database
     */
    public void delete() throws SQLException {
        // Member rows and set memberships are deleted before the group row. Without a connection
        // only the cache is emptied.
        if (sbdb.isConnected()) {
            deleteRows("GROUPMBR");
            deleteRows("SETMBR");
            deleteRows("TXGROUP");
        }
        specIDs = new LinkedHashSet<>();
    }

    /**
     * @return the next free group ID in the database
     */
    public static int nextControl(SBdb sbdb) throws SQLException {
        return (sbdb.nextControl("TXGROUP", "grp_id"));
    }

    /**
     * Loads all groups (without members) not yet in the map
     */
    static void load(SBdb sbdb, HashMap<Integer, TxGroup> groups) throws SQLException {
        // Groups already in the map keep their objects, so references held elsewhere stay valid;
        // new ones come without members, which load on first use.
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "SELECT grp_id,name,abr," + Audit.sqlFieldString() + " FROM "
                    + sbdb.DBTableName("TXGROUP") + " ORDER BY grp_id";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int grpID = rs.getInt("grp_id");
                if (groups.get(grpID) == null) {
                    groups.put(grpID, new TxGroup(sbdb, grpID, rs.getString("name"), rs.getString("abr"),
                            new Audit(rs)));
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Brings the loaded groups up to date with the database: groups updated
     * since loading are reloaded (and notify their observers), new groups are
     * added and deleted ones removed
     *
     * @return the last group that changed, or null if none
     */
    static TxGroup refresh(SBdb sbdb, HashMap<Integer, TxGroup> groups) throws SQLException {
        TxGroup notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        // Every group ID in the table is collected in keys; the second pass uses them to drop
        // groups deleted elsewhere.
        Statement stmt = sbdb.getDatabase(true).createStatement();
        try {
            String sql = "SELECT grp_id,name,abr," + Audit.sqlFieldString() + " FROM "
                    + sbdb.DBTableName("TXGROUP");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int grpID = rs.getInt("grp_id");
                keys.add(grpID);
                Audit dbAudit = new Audit(rs);
                TxGroup group = groups.get(grpID);
                if (group == null) {
                    group = new TxGroup(sbdb, grpID, rs.getString("name"), rs.getString("abr"), dbAudit);
                    groups.put(grpID, group);
                    notifier = group;
                } else if (dbAudit.updated != null
                        && (group.audit.updated == null || dbAudit.updated.after(group.audit.updated))) {
                    // Reached only when the database update time is set and is later than the
                    // cached one, or the cached one is null; equal times leave the group as it is.
                    String dbName = rs.getString("name");
                    String dbAbr = rs.getString("abr");
                    group.name = dbName == null ? "" : dbName;
                    group.abr = dbAbr == null ? "" : dbAbr;
                    group.audit = dbAudit;
                    group.specIDs = null; // members reloaded on next use
                    // setChanged must come before notifyObservers, which otherwise does nothing.
                    group.setChanged();
                    group.notifyObservers();
                    notifier = group;
                }
            }
        } finally {
            stmt.close();
        }
        // Removal goes through the iterator, because removing from the map during the loop would
        // fail. Example: with groups 1 and 2 cached and 2 and 3 in the table, group 3 is added and
        // group 1 is removed and returned, since this pass runs last.
        Iterator<TxGroup> it = groups.values().iterator();
        while (it.hasNext()) {
            TxGroup group = it.next();
            if (!keys.contains(group.grpID)) {
                it.remove();
                notifier = group;
            }
        }
        // When several groups changed, which one is returned depends on the order of the result
        // set and of the map, and neither is sorted here.
        return (notifier);
    }

    /**
     * Copies a workspace group to the database, with the database taxa the
     * workspace taxa are linked to; unlinked taxa are left out
     *
     * @return the new group in the database
     */
    static TxGroup copyToDatabase(SBdb ws, SBdb db, TxGroup wsGroup) throws SQLException, SBException {
        // The new audit is derived from the workspace audit for the target database. specIDs is
        // set empty before store so that addTaxa does not query the database for members.
        TxGroup dbGroup = new TxGroup(db, nextControl(db), wsGroup.name, wsGroup.abr,
                new Audit(db, ws, wsGroup.audit));
        dbGroup.specIDs = new LinkedHashSet<>();
        dbGroup.store();
        List<Taxon> dbTaxa = new java.util.LinkedList<>();
        // getSpecIDs loads the workspace members, and each one is mapped to its linked database
        // taxon. Taxa missing from the workspace, or not linked, are only reported on standard
        // output.
        for (Integer specID : wsGroup.getSpecIDs()) {
            Taxon wsTaxon = ws.getTaxon(specID);
            if (wsTaxon != null && wsTaxon.getLink() != null) {
                dbTaxa.add(wsTaxon.getLink());
            } else {
                System.out.println("WARNING: taxon not copied to group " + wsGroup.name + ", no link for ID " + specID);
            }
        }
        // addTaxa writes the member rows and skips duplicates, so two workspace taxa linked to one
        // database taxon give a single member; it also stamps the new audit.
        dbGroup.addTaxa(dbTaxa);
        return (dbGroup);
    }

    /**
     * Reads a group (without its taxa) from its XML element, as written by
     * {@link #writeXML}
     */
    static TxGroup parseTxGroup(Element xml, SBdb sbdb) throws SBException, ParseException, SQLException {
        // Only the ID is required. A missing name or abbreviation becomes an empty string in the
        // constructor, and a non-numeric ID makes parseInt throw NumberFormatException.
        String strgID = xml.getChildTextNormalize("GroupID");
        if (strgID == null) {
            throw new SBException("Group ID null in XML - invalid");
        }
        Audit audit = null;
        Element el = xml.getChild("Audit");
        if (el != null) {
            // An audit naming users the document does not list is ignored
            try {
                audit = new Audit(sbdb, el);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroup (ignored): " + sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroup: " + xml.getChildText("Name"));
        }
        TxGroup group = new TxGroup(sbdb, Integer.parseInt(strgID), xml.getChildText("Name"),
                xml.getChildText("Abbreviation"), audit);
        // An empty cache stops load from querying the database for a group read from XML, so the
        // group has no members until some are added.
        group.specIDs = new LinkedHashSet<>();
        return (group);
    }

    /**
     * Writes the group with its taxa as a TaxonGroup element
     *
     * @param files collects the image files of the taxa, or null for no
     * images
     */
    public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException,
            SBException {
        // The indent is built as that many spaces; nested elements add 3 per level, and the taxon
        // content goes 9 spaces in.
        String ind = "";
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write(ind + "<TaxonGroup>\n");
        out.write(ind + "   <GroupID>" + grpID + "</GroupID>\n");
        out.write(ind + "   <Name>" + SB.getXMLstring(name) + "</Name>\n");
        out.write(ind + "   <Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
        audit.writeXML(out, indent + 3);
        out.write(ind + "   <TaxonList>\n");
        for (Integer specID : getSpecIDs()) {
            Taxon taxon = sbdb.getTaxon(specID);
            // Member IDs with no taxon in sbdb are skipped, so the XML can list fewer taxa than
            // getSize reports.
            if (taxon == null) {
                continue;
            }
            // The Species attribute holds the taxon's display name escaped for XML, and files is
            // passed on so that each taxon can add its image files.
            out.write(ind + "      <Taxon Species=\"" + SB.getXMLstring(taxon.toString()) + "\">\n");
            taxon.writeXML(out, indent + 9, files);
            out.write(ind + "      </Taxon>\n");
        }
        out.write(ind + "   </TaxonList>\n");
        out.write(ind + "</TaxonGroup>\n");
    }

    /**
     * Order of names, ignoring case
     */
    @Override
    public int compareTo(TxGroup g) {
        // Case is ignored, so groups named "Forams" and "forams" compare as equal; equals is not
        // overridden.
        return (name.compareToIgnoreCase(g.name));
    }

    @Override
    public String toString() {
        return (name);
    }
}
