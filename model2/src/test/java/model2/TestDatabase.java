/*
 * Makes throwaway SQLite databases for tests. create runs the steps in the order they need:
 * newFile gives a free path, connect opens it through SBdb, which makes the file, createTables
 * builds the tables from a copy of the shipped tables file, and insertLoginRows adds the rows that
 * logging in reads. The connection is then closed, and login opens a new one and logs in as USER.
 * Further helpers add a project or a well the way the application does and count the rows of a
 * table.
 */
package model2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import util.SB;

/**
 * Makes fresh SQLite databases from the shipped tables file, with the rows that logging in
 * needs: one user (ADMIN, password {@link #PASSWORD}), a licence row and the system preferences.
 * The rensaza tests use it too (Model2 test jar).
 */
public final class TestDatabase {

    /**
     * The login name and password; insertLoginRows stores the password only in encrypted form, so
     * login must be given this plain text.
     */
    public static final String USER = "ADMIN";
    public static final String PASSWORD = "secret";

    private TestDatabase() {
    }

    /** The tables file, copied from the classpath to a temporary file */
    public static File tablesFile() throws IOException {
        // Every call makes a new copy, removed when the JVM exits.
        File file = File.createTempFile("tables", ".txt");
        file.deleteOnExit();
        try (InputStream in = TestDatabase.class.getResourceAsStream("/model2/tables.txt")) {
            // getResourceAsStream gives null for a missing resource, which is turned into an
            // IOException here.
            if (in == null) {
                throw new IOException("Resource /model2/tables.txt not found");
            }
            // REPLACE_EXISTING is needed because createTempFile already made the empty target
            // file.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** The table names of the tables file, in its order */
    public static List<String> tableNames() throws IOException {
        List<String> names = new ArrayList<>();
        // Blank lines, lines starting with "#" or "[", and column lines are skipped; every other
        // trimmed line counts as a table name.
        for (String line : Files.readAllLines(tablesFile().toPath())) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.startsWith("Column")) {
                names.add(line);
            }
        }
        return names;
    }

    /** The number of rows of a table */
    public static int count(SBdb db, String table) throws Exception {
        Statement stmt = db.getDatabase().createStatement();
        // The logical table name is mapped through DBTableName; count(*) always returns one row,
        // so -1 is left only for an empty result.
        ResultSet rs = stmt.executeQuery("SELECT count(*) AS n FROM " + db.DBTableName(table));
        int n = rs.next() ? rs.getInt("n") : -1;
        // Closing the statement also closes its ResultSet.
        stmt.close();
        return n;
    }

    /** A new, empty database file (not yet created) */
    public static File newFile() throws IOException {
        File file = File.createTempFile("sbtest", ".db");
        // The file is deleted again so that the path is free until connect makes the database
        // there; deleteOnExit still removes it later.
        file.delete();
        file.deleteOnExit();
        return file;
    }

    /** Connects to an SQLite database file (the file is made when missing) */
    public static SBdb connect(File file) throws Exception {
        SBdb db = new SBdb();
        db.connect("sqlite", null, file.getPath(), null, null);
        return db;
    }

    /** Makes the tables in a new database file and inserts the login rows; returns the file */
    public static File create() throws Exception {
        File file = newFile();
        SBdb db = connect(file);
        db.createTables(tablesFile());
        insertLoginRows(db);
        // Closing here means login always works on a new connection.
        db.close();
        return file;
    }

    /** A new database, connected and logged in as {@link #USER} */
    public static SBdb createAndLogin() throws Exception {
        return login(create());
    }

    /** Connects to the database file and logs in as {@link #USER} */
    public static SBdb login(File file) throws Exception {
        SBdb db = connect(file);
        db.login(USER, PASSWORD);
        return db;
    }

    /** Adds a project (well list) as the project dialog does; returns its ID */
    public static int addProject(SBdb db, String name) throws Exception {
        // The new ID comes from db.nextControl for column id of SBWLLST.
        int id = db.nextControl("SBWLLST", "id");
        Statement stmt = db.getDatabase().createStatement();
        PreparedStatement ps = db.getDatabase().prepareStatement("INSERT INTO SBWLLST (id,name,"
                + Audit.sqlFieldString() + ") VALUES (?,?," + new Audit().sqlInsert(db, stmt) + ")");
        ps.setInt(1, id);
        ps.setString(2, name);
        ps.executeUpdate();
        ps.close();
        db.commit();
        // The project list is refreshed only after the commit, so it contains the new row.
        db.getProjects().refresh(stmt, db);
        stmt.close();
        return id;
    }

    /** Adds a new well to the database and to its project 0 */
    public static Well addWell(SBdb db, String code, String name) throws Exception {
        WellHeader header = new WellHeader();
        header.setWellName(name);
        header.parseXML("Norway", "Country");
        Well well = new Well(db, code, header);
        db.insertWell(well);
        return well;
    }

    /**
     * Inserts the user row with ID 1, a licence row and three system preferences, then commits; it
     * is called by create on a new set of tables.
     */
    public static void insertLoginRows(SBdb db) throws Exception {
        PreparedStatement ps = db.getDatabase().prepareStatement("INSERT INTO USERDEF"
                + " (user_id,abr,name,sys_name,disc,user_priv,red,green,blue,password) VALUES (?,?,?,?,?,?,?,?,?,?)");
        ps.setInt(1, 1);
        ps.setString(2, USER);
        ps.setString(3, "Administrator");
        ps.setString(4, "sbuser");
        ps.setString(5, "M");
        ps.setInt(6, 66);
        ps.setInt(7, 0);
        ps.setInt(8, 0);
        ps.setInt(9, 0);
        // The password is stored as SB.crypt(true, "SBPW", PASSWORD), which SBTest shows is
        // reversed by crypt(false, ...).
        ps.setString(10, SB.crypt(true, "SBPW", PASSWORD));
        ps.executeUpdate();
        ps.close();
        Statement stmt = db.getDatabase().createStatement();
        stmt.executeUpdate("INSERT INTO LICENCE (company,location) VALUES ('Test Company','Test Location')");
        stmt.executeUpdate("INSERT INTO PREF_SYSTEM (pref_key,pref_value) VALUES ('IMAGEDB','true')");
        stmt.executeUpdate("INSERT INTO PREF_SYSTEM (pref_key,pref_value) VALUES ('sampletops','false')");
        stmt.executeUpdate("INSERT INTO PREF_SYSTEM (pref_key,pref_value) VALUES ('multenvsch','false')");
        stmt.close();
        // The commit makes the rows permanent before create closes the connection.
        db.commit();
    }
}
