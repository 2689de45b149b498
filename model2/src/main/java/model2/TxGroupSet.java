/*
 * Keeps a named group of taxon group IDs and mirrors it in two tables: one GROUPSET row holds the
 * ID, the name and the audit fields, and one SETMBR row holds each member group. loadAll builds
 * every stored set from both tables. refresh later compares audit update stamps to reload changed
 * sets, add new ones and drop deleted ones in the caller's map. getGroups turns the IDs into group
 * objects through sbdb, and isMember and writeXML both work through it. A set built from XML gets
 * its name first and its IDs later through addGroupID.
 */
package model2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import util.SB;
import util.SBException;

/**
 * A named set of taxon groups, stored in GROUPSET with its groups in SETMBR.
 */
public class TxGroupSet implements Comparable<TxGroupSet> {

    private final SBdb sbdb;
    private final int setID;
    private String name;
    /**
     * LinkedHashSet drops duplicate IDs, so store writes one SETMBR row per group, and it keeps
     * the IDs in the order they were added.
     */
    private LinkedHashSet<Integer> groupIDs = new LinkedHashSet<>();
    private Audit audit = new Audit();

    /**
     * New set of the given groups, stored at once when connected
     */
    TxGroupSet(SBdb sbdb, String name, Set<Integer> groupIDs, int setID) throws SQLException {
        this.sbdb = sbdb;
        this.setID = setID;
        // A null name is turned into an empty one so that compareTo and toString never meet null.
        this.name = name == null ? "" : name;
        this.groupIDs.addAll(groupIDs);
        // When the model is not connected nothing is written and the set exists in memory only.
        if (sbdb.isConnected()) {
            store();
        }
    }

    /**
     * Set read from XML; its groups are added with {@link #addGroupID}
     */
    TxGroupSet(SBdb sbdb, int setID, String name, Audit audit) {
        this.sbdb = sbdb;
        this.setID = setID;
        this.name = name == null ? "" : name;
        if (audit != null) {
            this.audit = audit;
        }
    }

    /**
     * Writes the GROUPSET row first and then the member rows. The plain statement only serves
     * audit.sqlInsert while the audit part of the SQL is built, and it stays open until that
     * insert has run.
     */
    private void store() throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + sbdb.DBTableName("GROUPSET") + " (grpset_id,name,"
                    + Audit.sqlFieldString() + ") VALUES (?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                pStmt.setInt(1, setID);
                pStmt.setString(2, name);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        } finally {
            stmt.close();
        }
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("SETMBR") + " (grpset_id,grp_id) VALUES (?,?)"));
        try {
            // An empty set writes only the GROUPSET row; one prepared statement is reused for
            // every member.
            for (int grpID : groupIDs) {
                pStmt.setInt(1, setID);
                pStmt.setInt(2, grpID);
                pStmt.executeUpdate();
            }
        } finally {
            pStmt.close();
        }
    }

    void addGroupID(int grpID) {
        groupIDs.add(grpID);
    }

    public int getID() {
        return setID;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the groups of the set that exist, in order of name
     */
    public List<TxGroup> getGroups() throws SQLException {
        // IDs for which sbdb.getTxGroup gives null are skipped, so groups that no longer exist
        // drop out. The rest are sorted by the natural order of TxGroup.
        List<TxGroup> groups = new LinkedList<>();
        for (int grpID : groupIDs) {
            TxGroup group = sbdb.getTxGroup(grpID);
            if (group != null) {
                groups.add(group);
            }
        }
        java.util.Collections.sort(groups);
        return (groups);
    }

    /**
     * @return true if the taxon belongs to any group of the set
     */
    public boolean isMember(int specID) throws SQLException {
        // The groups are fetched again on every call, and the loop stops at the first group that
        // holds the taxon.
        for (TxGroup group : getGroups()) {
            if (group.isMember(specID)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Deletes the set (not its groups) from the database
     */
    void delete() throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        // Member rows are removed before the set row they belong to. The groups themselves are
        // never touched.
        for (String table : new String[]{"SETMBR", "GROUPSET"}) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName(table) + " WHERE grpset_id=?"));
            try {
                pStmt.setInt(1, setID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        }
    }

    /**
     * Loads the group IDs of a stored set
     */
    private void loadGroupIDs() throws SQLException {
        // The IDs are gathered into a new set and swapped in only at the end, so a failing query
        // leaves the old IDs in place. ORDER BY gives ascending ID order, for example 4, 7, 12.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT grp_id FROM "
                + sbdb.DBTableName("SETMBR") + " WHERE grpset_id=? ORDER BY grp_id"));
        try {
            pStmt.setInt(1, setID);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("grp_id"));
            }
        } finally {
            pStmt.close();
        }
        groupIDs = ids;
    }

    /**
     * @return all stored sets keyed by ID; empty when not connected
     */
    static TreeMap<Integer, TxGroupSet> loadAll(SBdb sbdb) throws SQLException {
        TreeMap<Integer, TxGroupSet> sets = new TreeMap<>();
        // Without a connection an empty map is returned rather than an exception.
        if (!sbdb.isConnected()) {
            return (sets);
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "SELECT grpset_id,name," + Audit.sqlFieldString() + " FROM "
                    + sbdb.DBTableName("GROUPSET") + " ORDER BY grpset_id";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int setID = rs.getInt("grpset_id");
                sets.put(setID, new TxGroupSet(sbdb, setID, rs.getString("name"), new Audit(rs)));
            }
        } finally {
            stmt.close();
        }
        // Members are read only after the GROUPSET statement is closed, with one query per set.
        for (TxGroupSet set : sets.values()) {
            set.loadGroupIDs();
        }
        return (sets);
    }

    /**
     * Brings the loaded sets up to date with the database: updated sets are
     * reloaded, new ones added and deleted ones removed
     *
     * @return the last set that changed, or null if none
     */
    static TxGroupSet refresh(SBdb sbdb, TreeMap<Integer, TxGroupSet> sets) throws SQLException {
        TxGroupSet notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        List<TxGroupSet> reload = new LinkedList<>();
        // Every GROUPSET row ID is collected in keys, so that the removal pass afterwards can tell
        // which sets are gone.
        Statement stmt = sbdb.getDatabase(true).createStatement();
        try {
            String sql = "SELECT grpset_id,name," + Audit.sqlFieldString() + " FROM "
                    + sbdb.DBTableName("GROUPSET");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int setID = rs.getInt("grpset_id");
                keys.add(setID);
                Audit dbAudit = new Audit(rs);
                TxGroupSet set = sets.get(setID);
                if (set == null) {
                    set = new TxGroupSet(sbdb, setID, rs.getString("name"), dbAudit);
                    sets.put(setID, set);
                    reload.add(set);
                } else if (dbAudit.updated != null
                        && (set.audit.updated == null || dbAudit.updated.after(set.audit.updated))) {
                    String dbName = rs.getString("name");
                    set.name = dbName == null ? "" : dbName;
                    set.audit = dbAudit;
                    reload.add(set);
                }
            }
        } finally {
            stmt.close();
        }
        // Member IDs are read after the statement is closed, and notifier ends as the last set in
        // reload order.
        for (TxGroupSet set : reload) {
            set.loadGroupIDs();
            notifier = set;
        }
        // Sets whose IDs were not in the query are removed, and a removal overrides notifier. For
        // example, if set 3 was reloaded and set 5 deleted, set 5 is returned.
        Iterator<TxGroupSet> it = sets.values().iterator();
        while (it.hasNext()) {
            TxGroupSet set = it.next();
            if (!keys.contains(set.setID)) {
                it.remove();
                notifier = set;
            }
        }
        return (notifier);
    }

    /**
     * Writes the set with its groups as a GroupSet element
     *
     * @param files collects the image files of the taxa, or null for no
     * images
     */
    public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException,
            SBException {
        String ind = "";
        // Builds the indent as spaces, for example three spaces for indent 3. Nested elements go
        // three deeper.
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write(ind + "<GroupSet>\n");
        out.write(ind + "   <SetID>" + setID + "</SetID>\n");
        out.write(ind + "   <SetName>" + SB.getXMLstring(name) + "</SetName>\n");
        audit.writeXML(out, indent + 3);
        // Groups are written in name order, and missing groups are left out as in getGroups.
        for (TxGroup group : getGroups()) {
            group.writeXML(out, indent + 3, files);
        }
        out.write(ind + "</GroupSet>\n");
    }

    /**
     * Order of names, ignoring case
     */
    @Override
    public int compareTo(TxGroupSet s) {
        // The comparison ignores case, so "Alpha" and "ALPHA" compare as 0.
        return (name.compareToIgnoreCase(s.name));
    }

    @Override
    public String toString() {
        return (name);
    }
}
