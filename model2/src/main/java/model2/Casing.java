/*
 * Holds a well's casing points in ascending sort-entry order and moves them between memory and the
 * CASING table. add and clear change only the list. load replaces the list from the table, store
 * inserts the points still NOTSTORED, and deleteAll removes the well's rows and then empties the
 * list. Each change calls only setChanged, so callers must call notifyObservers themselves.
 */
package model2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SbugsStatus;

/**
 * The casing points of a well (table CASING), kept in order of depth.
 */
public class Casing extends Observable {

    private final SBdb db;
    /**
     * getList hands out this same list, so callers who change it bypass both setChanged and the
     * depth order.
     */
    private final List<CasingPoint> points = new LinkedList<>();

    public Casing(SBdb db) {
        this.db = db;
    }

    public List<CasingPoint> getList() {
        return points;
    }

    public int getSize() {
        return points.size();
    }

    public CasingPoint getCasingPoint(int i) {
        return points.get(i);
    }

    /** Adds the point at its place in depth order; the database is not touched. */
    public void add(CasingPoint point) {
        // The scan stops at the first point whose sort entry is greater, so a new point goes after
        // points with an equal entry. For example, with entries for 10, 20 and 20, a new 20 ends
        // at i=3.
        int i = 0;
        for (CasingPoint p : points) {
            if (point.getSortEntry().compareTo(p.getSortEntry()) < 0) break;
            i++;
        }
        points.add(i, point);
        setChanged();
    }

    public void clear() {
        points.clear();
        setChanged();
    }

    /** Replaces the points held by those stored for the well. */
    void load(int wellID) throws SQLException {
        // The list is cleared before the query, so if the query fails partway the list holds only
        // the rows read so far.
        points.clear();
        // ORDER BY depth gives the order that add would, so rows are appended directly.
        String sql = "SELECT depth,diam," + Audit.sqlFieldString() + " FROM " + db.DBTableName("CASING")
                + " WHERE well_id=? ORDER BY depth";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) points.add(new CasingPoint(rs));
        } finally {
            ps.close();
        }
        setChanged();
    }

    /** Inserts the points not yet stored for the well. */
    void store(int wellID) throws SQLException {
        for (CasingPoint point : points) {
            // insert sets STORED, so a second call inserts nothing again; CONFLICT points are
            // never inserted.
            if (point.status == SbugsStatus.NOTSTORED) point.insert(db, wellID);
        }
    }

    /** Deletes every casing point of the well from the database, and empties this list. */
    void deleteAll(int wellID) throws SQLException {
        PreparedStatement ps = db.getDatabase().prepareStatement(
                db.modQuery("DELETE FROM " + db.DBTableName("CASING") + " WHERE well_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // The list is emptied only after the delete succeeds, so on an SQLException it is left as
        // it was.
        clear();
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        // An empty casing writes no section at all, not even the header.
        if (points.isEmpty()) return;
        out.write("[CASING]" + eol);
        for (CasingPoint point : points) point.writeDEX(out, eol, units);
        out.write(eol);
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Builds `indent` spaces; zero or a negative value gives no indent.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        for (CasingPoint point : points) point.writeXML(out, ind, units);
    }
}
