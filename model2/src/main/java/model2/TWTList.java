/*
 * Keeps a well's time-depth points sorted by depth and moves them between memory, the database and
 * text exports. load replaces memory with the stored rows, store deletes the well's rows and
 * inserts the current points, and writeDEX and writeXML write the same points out. Unlike TVDList
 * there is no header, plan flag, status or change notification.
 */
package model2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.SB;

/**
 * The time-depth relation of a well (table WELLTWT: well_id, ddepth, twt), in order of depth.
 */
public class TWTList {

    private final SBdb db;
    private final List<TWTDepth> list = new ArrayList<>();

    public TWTList(SBdb db) {
        this.db = db;
    }

    public int getSize() {
        return list.size();
    }

    public TWTDepth get(int i) {
        return list.get(i);
    }

    /** Adds the point at its place in depth order; the database is not touched. */
    public void add(TWTDepth twt) {
        // Scans back past deeper points, so equal depths keep insertion order and adding in depth
        // order appends without moving anything.
        int i = list.size();
        while (i > 0 && list.get(i - 1).depth > twt.depth) i--;
        list.add(i, twt);
    }

    public void clear() {
        list.clear();
    }

    /** Replaces the points held by those stored for the well. */
    void load(int wellID) throws SQLException {
        list.clear();
        String sql = "SELECT ddepth,twt FROM " + db.DBTableName("WELLTWT") + " WHERE well_id=? ORDER BY ddepth";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new TWTDepth(rs.getDouble("ddepth"), rs.getDouble("twt")));
        } finally {
            ps.close();
        }
    }

    /** Replaces the points stored for the well by these. The caller commits. */
    void store(int wellID) throws SQLException {
        // Without a live connection the stored points are left unchanged.
        if (db == null || !db.isConnected()) return;
        PreparedStatement ps = db.getDatabase().prepareStatement(
                db.modQuery("DELETE FROM " + db.DBTableName("WELLTWT") + " WHERE well_id=?"));
        try {
            ps.setInt(1, wellID);
            // All earlier points of the well are removed first, so the stored set ends up matching
            // this list.
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        ps = db.getDatabase().prepareStatement(
                db.modQuery("INSERT INTO " + db.DBTableName("WELLTWT") + " (well_id,ddepth,twt) VALUES (?,?,?)"));
        try {
            for (TWTDepth t : list) {
                ps.setInt(1, wellID);
                ps.setDouble(2, t.depth);
                ps.setDouble(3, t.twt);
                // One executeUpdate per point, reusing the prepared statement.
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        // An empty relation writes no section at all, while writeXML still writes an empty
        // TimeDepth element.
        if (list.isEmpty()) return;
        out.write("[TWT]" + eol);
        for (TWTDepth t : list) {
            out.write("Depth = " + SB.getDepthString(t.depth, units, 3, 'W').trim() + eol);
            out.write("  TWT : " + t.twt + eol);
        }
        out.write(eol);
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<TimeDepth>\n");
        for (TWTDepth t : list) {
            // Depth is converted from metres to the named units; TWT stays in milliseconds.
            out.write(ind + "   <TWTData Units=\"" + units + "\"><MD>" + SB.convFromM(t.depth, units)
                    + "</MD><TWT>" + t.twt + "</TWT></TWTData>\n");
        }
        out.write(ind + "</TimeDepth>\n");
    }
}
