/*
 * Reads and writes per-user key/value preferences with one prepared statement per call, always
 * scoped to the connection's current user ID. The typed getters all go through getString, so a
 * missing row, a NULL value and no connection all collapse to "" before any parsing. Writes try an
 * UPDATE of the user's row first and fall back to an INSERT only when no row changed, so repeated
 * puts of a key reuse its row instead of adding new ones. The Windows/Unix variants only choose
 * which key is used.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The last values and preferences of the logged-in user (last folders, display options, column
 * widths...), kept as key/value rows of table PREF_USER (user_id, pref_key, pref_value). A key
 * that has no value reads as "" (or 0). Without a connection nothing is read or written. Callers
 * commit.
 */
public class Lastval {

    /**
     * The stored text for the key, or "" when there is none.
     */
    public static String getString(SBdb db, String key) throws SQLException {
        if (db == null || !db.isConnected()) {
            return "";
        }
        String sql = "SELECT pref_value FROM " + db.DBTableName("PREF_USER") + " WHERE user_id=? AND pref_key=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, db.getUserID());
            stmt.setString(2, key);
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read; a NULL column and no row at all both end as "".
            String value = null;
            if (rs.next()) {
                value = rs.getString("pref_value");
            }
            return value != null ? value : "";
        } finally {
            stmt.close();
        }
    }

    /**
     * The stored text for the key that suits this system: winKey on Windows, unxKey elsewhere (as
     * for file paths).
     */
    public static String getString(SBdb db, String winKey, String unxKey) throws SQLException {
        return getString(db, osKey(winKey, unxKey));
    }

    /**
     * The stored whole number for the key, or 0 when there is none or it is not a number.
     */
    public static int getInt(SBdb db, String key) throws SQLException {
        // Trimming lets padded text such as " 42 " parse as 42; text such as "abc", or a number
        // beyond the int range, throws NumberFormatException and reads as 0.
        String value = getString(db, key).trim();
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * The first character stored for the key, or the char 0 when there is none.
     */
    public static char getChar(SBdb db, String key) throws SQLException {
        String value = getString(db, key);
        // A stored "XY" gives 'X'; the char 0 is also what callers get when nothing is stored.
        return value.isEmpty() ? 0 : value.charAt(0);
    }

    /**
     * Stores the text for the key, replacing any earlier value.
     */
    public static void putString(SBdb db, String key, String value) throws SQLException {
        if (db == null || !db.isConnected()) {
            return;
        }
        String sql = "UPDATE " + db.DBTableName("PREF_USER") + " SET pref_value=? WHERE user_id=? AND pref_key=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setString(1, value);
            stmt.setInt(2, db.getUserID());
            stmt.setString(3, key);
            // A count above zero means the user's row for this key existed and now holds the
            // value; the finally block still closes the statement before returning.
            if (stmt.executeUpdate() > 0) {
                return;
            }
        } finally {
            stmt.close();
        }
        // Reached only when the UPDATE changed no row, so the key is new for this user.
        sql = "INSERT INTO " + db.DBTableName("PREF_USER") + " (user_id,pref_key,pref_value) VALUES (?,?,?)";
        stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, db.getUserID());
            stmt.setString(2, key);
            stmt.setString(3, value);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Stores the text under the key that suits this system: winKey on Windows, unxKey elsewhere.
     */
    public static void putString(SBdb db, String winKey, String unxKey, String value) throws SQLException {
        putString(db, osKey(winKey, unxKey), value);
    }

    /**
     * Stores the whole number for the key.
     */
    public static void putInt(SBdb db, String key, int value) throws SQLException {
        putString(db, key, String.valueOf(value));
    }

    private static String osKey(String winKey, String unxKey) {
        // A missing os.name reads as "", which selects unxKey; the test ignores case, so any name
        // starting with "Windows" picks winKey.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? winKey : unxKey;
    }
}
