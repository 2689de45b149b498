/*
 * Holds a well's cored intervals in depth order, as an Observable. Cores are read from the CORES
 * table by well ID through read, which both load (on the main connection) and refresh (on a given
 * statement's connection) use, and add keeps depth order by each core's sort entry. store inserts
 * only cores whose status is NOTSTORED, and delete removes one core from the database and from the
 * list. add, clear and load only mark the object changed, so a caller must notify observers;
 * refresh and delete notify on their own.
 */
package model2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SbugsStatus;

/**
 * The cored intervals of a well (table CORES), kept in order of depth.
 */
public class Cores extends Observable {

    private final SBdb db;
    private final List<CoredInterval> cores = new LinkedList<>();

    public Cores(SBdb db) {
        this.db = db;
    }

    public List<CoredInterval> getList() {
        return cores;
    }

    public Iterator<CoredInterval> getIterator() {
        return cores.iterator();
    }

    public int getSize() {
        return cores.size();
    }

    public CoredInterval getCore(int i) {
        return cores.get(i);
    }

    /** Adds the core at its place in depth order; the database is not touched. */
    public void add(CoredInterval core) {
        // Scans for the first core whose sort entry is greater, so a new core goes after any equal
        // ones. For example, with entries A and C, adding B breaks at C with i = 1, giving A, B,
        // C.
        int i = 0;
        for (CoredInterval c : cores) {
            if (core.getSortEntry().compareTo(c.getSortEntry()) < 0) break;
            i++;
        }
        cores.add(i, core);
        // Marks the change without notifying: observers hear of it only when a caller calls
        // notifyObservers.
        setChanged();
    }

    public void clear() {
        cores.clear();
        setChanged();
    }

    private static List<CoredInterval> read(SBdb db, Connection con, int wellID) throws SQLException {
        List<CoredInterval> list = new LinkedList<>();
        // The audit columns are selected alongside the depths for the CoredInterval built from
        // each row, and ORDER BY already yields depth order, so the list is not sorted again.
        String sql = "SELECT top_depth,base_depth,core_no," + Audit.sqlFieldString() + " FROM "
                + db.DBTableName("CORES") + " WHERE well_id=? ORDER BY top_depth,base_depth";
        PreparedStatement ps = con.prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new CoredInterval(rs));
        } finally {
            // Closing the statement also closes its result set, under JDBC rules.
            ps.close();
        }
        return list;
    }

    /** Replaces the cores held by those stored for the well. */
    void load(int wellID) throws SQLException {
        cores.clear();
        cores.addAll(read(db, db.getDatabase(), wellID));
        setChanged();
    }

    /**
     * Reloads the cores of the well through the statement's connection, and notifies observers if
     * they differ from those held.
     */
    void refresh(Statement stmt, int wellID) throws SQLException {
        List<CoredInterval> fresh = read(db, stmt.getConnection(), wellID);
        // A size difference settles it at once. Otherwise both lists are in the same depth order,
        // so they are compared position by position on sort entry and core number, stopping at the
        // first difference.
        boolean changed = fresh.size() != cores.size();
        for (int i = 0; !changed && i < fresh.size(); i++) {
            CoredInterval a = fresh.get(i), b = cores.get(i);
            changed = !a.getSortEntry().equals(b.getSortEntry()) || !a.corenum.equals(b.corenum);
        }
        if (changed) {
            cores.clear();
            cores.addAll(fresh);
            setChanged();
            notifyObservers();
        }
    }

    /** Inserts the cores not yet stored for the well. */
    void store(int wellID) throws SQLException {
        for (CoredInterval core : cores) {
            // Only cores with status NOTSTORED are written; all others are left as they are.
            if (core.status == SbugsStatus.NOTSTORED) core.insert(db, wellID);
        }
    }

    /** Deletes the core from the database, when connected, and from this list. */
    void delete(SBdb sbdb, int wellID, CoredInterval core) throws SQLException {
        // Without a connected database only the list entry goes. Observers receive the deleted
        // core as the notification argument.
        if (sbdb != null && sbdb.isConnected()) core.delete(sbdb, wellID);
        cores.remove(core);
        setChanged();
        notifyObservers(core);
    }

    /** Deletes every core of the well from the database. */
    static void deleteAll(SBdb db, int wellID) throws SQLException {
        PreparedStatement ps = db.getDatabase().prepareStatement(
                db.modQuery("DELETE FROM " + db.DBTableName("CORES") + " WHERE well_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    void writeDEX(FileWriter out, String eol, char units, Well well) throws IOException {
        for (CoredInterval core : cores) core.writeDEX(out, eol, units, well.getType());
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Builds an indent of `indent` spaces; zero or a negative value gives none.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        for (CoredInterval core : cores) core.writeXML(out, ind, units);
    }
}
