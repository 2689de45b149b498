/*
 * Holds one well's grain sizes as depth and size pairs, read from and written back to table SBGS.
 * load appends rows to whatever the list already holds, in depth order. store deletes every stored
 * row of the well and then inserts one row per entry in list order, leaving the commit to the
 * caller.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * The grain sizes of a well by depth (table SBGS: well_id, depth, grain_size), in order of depth.
 */
public class GrainSizeList extends LinkedList<GrainSizeList.GrainSize> {

    /** The grain size at a depth in metres. */
    public static class GrainSize {
        final double depth;
        final double size;

        GrainSize(double depth, double size) {
            this.depth = depth;
            this.size = size;
        }
    }

    /** Adds the grain sizes stored for the well. */
    void load(SBdb db, int wellID) throws SQLException {
        // load only appends, so the ORDER BY is what keeps the list sorted by depth.
        String sql = "SELECT depth,grain_size FROM " + db.DBTableName("SBGS") + " WHERE well_id=? ORDER BY depth";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) add(new GrainSize(rs.getDouble("depth"), rs.getDouble("grain_size")));
        } finally {
            ps.close();
        }
    }

    /** Replaces the grain sizes stored for the well by these, when connected. The caller commits. */
    void store(SBdb db, int wellID) throws SQLException {
        // Without a connected database nothing is deleted or inserted, and the method returns
        // without error.
        if (db == null || !db.isConnected()) return;
        PreparedStatement ps = db.getDatabase().prepareStatement(
                db.modQuery("DELETE FROM " + db.DBTableName("SBGS") + " WHERE well_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // One insert statement is reused for every entry, with all three parameters set again each
        // time. An empty list leaves the well with no stored rows.
        ps = db.getDatabase().prepareStatement(
                db.modQuery("INSERT INTO " + db.DBTableName("SBGS") + " (well_id,depth,grain_size) VALUES (?,?,?)"));
        try {
            for (GrainSize g : this) {
                ps.setInt(1, wellID);
                ps.setDouble(2, g.depth);
                ps.setDouble(3, g.size);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }
}
