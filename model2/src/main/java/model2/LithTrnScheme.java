/*
 * Wraps one row of the scheme table as an ID and a display name. It loads all schemes of a
 * database and deletes one together with its translation rows. toString returns the name, so a
 * list of schemes displays by name.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * A lithology transformation scheme (table LTHTRNSCH), which translates the lithologies of
 * imported files to those of the database. Its translations are kept in SBLTHTRN.
 */
public class LithTrnScheme {

    private final int schID;
    private final String name;

    private LithTrnScheme(int schID, String name) {
        this.schID = schID;
        // A NULL name becomes "", so toString never returns null.
        this.name = (name == null) ? "" : name;
    }

    /** The ID of this scheme in the database. */
    public int getID() {
        return schID;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Loads every scheme of the database, by name; an unconnected database has none. */
    static LinkedList<LithTrnScheme> loadSchemes(SBdb db) throws SQLException {
        LinkedList<LithTrnScheme> schemes = new LinkedList<>();
        if (db == null || !db.isConnected()) return schemes;
        String sql = "SELECT sch_id,name FROM " + db.DBTableName("LTHTRNSCH") + " ORDER BY name";
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                // Rows arrive ordered by name, and the LinkedList keeps that order.
                schemes.add(new LithTrnScheme(rs.getInt("sch_id"), rs.getString("name")));
            }
        } finally {
            stmt.close();
        }
        return schemes;
    }

    /** Deletes the scheme and its translations from the database. The caller commits. */
    static void delete(SBdb db, int schID) throws SQLException {
        // Translations are deleted before the scheme row whose sch_id they carry. The database
        // must be connected, since this method has no guard like the one in loadSchemes.
        for (String table : new String[] {"SBLTHTRN", "LTHTRNSCH"}) {
            PreparedStatement ps = db.getDatabase().prepareStatement(
                    db.modQuery("DELETE FROM " + db.DBTableName(table) + " WHERE sch_id=?"));
            try {
                ps.setInt(1, schID);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }
}
