/*
 * Caches the licensee columns, read once at construction, and writes them back with an
 * update-or-insert. The getters return the cached copy and never re-read the table, so a change
 * made elsewhere shows only in a new Licence.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The licensee of a database: the company and location held in the single row of table LICENCE
 * (company, location). The control panel updates it from the licence it was granted.
 */
public class Licence {

    /**
     * Kept so that setLicence writes to the same database the values were read from.
     */
    private final SBdb db;
    private String company = "";
    private String location = "";

    /**
     * Reads the licensee of the database; both are "" when the table has no row.
     */
    public Licence(SBdb db) throws SQLException {
        this.db = db;
        String sql = "SELECT company,location FROM " + db.DBTableName("LICENCE");
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read; NULL columns become "".
            if (rs.next()) {
                company = rs.getString("company") != null ? rs.getString("company") : "";
                location = rs.getString("location") != null ? rs.getString("location") : "";
            }
        } finally {
            stmt.close();
        }
    }

    public String getCompany() {
        return company;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Stores a new company and location as the licensee of the database.
     */
    public void setLicence(String company, String location) throws SQLException {
        // Without a WHERE clause this updates every row, which suits a table meant to hold one; on
        // an empty table it changes none.
        String sql = "UPDATE " + db.DBTableName("LICENCE") + " SET company=?,location=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        int nRows;
        try {
            stmt.setString(1, company);
            stmt.setString(2, location);
            nRows = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        // No row changed means the table was empty, so the single row is created here.
        if (nRows == 0) {
            sql = "INSERT INTO " + db.DBTableName("LICENCE") + " (company,location) VALUES (?,?)";
            stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                stmt.setString(1, company);
                stmt.setString(2, location);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        }
        // The cache changes only after both statements have succeeded; an SQLException leaves the
        // old values in place.
        this.company = company;
        this.location = location;
    }
}
