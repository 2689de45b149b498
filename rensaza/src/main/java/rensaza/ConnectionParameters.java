/*
 * Holds one connection's settings in memory and moves them to and from a Preferences node. load
 * builds an object from a child node, reading each missing or empty text key as null. save writes
 * each field back, removing the keys whose value is null or empty, so an empty value never stays
 * stored. The node's own name, not a stored key, is the connection's name.
 */
package rensaza;

import java.util.prefs.Preferences;

/**
 * The settings of one database connection, as SBdb.connect takes them, and the login that goes
 * with it. Saved connections are kept in java.util.prefs: each is a child node, named by the
 * connection name, of the node that the control panel keeps its settings under.
 */
public class ConnectionParameters {

    /** Driver names as SBdb.connect takes them */
    static final String SQLITE = "sqlite";
    static final String MYSQL = "mysql";
    static final String ORACLE = "oracle";
    static final String SQLSERVER = "sqlserver";

    /** Name shown for the connection: the saved name, or a description of an unsaved one */
    String name = null;
    /** One of SQLITE, MYSQL, ORACLE, SQLSERVER */
    String driverName = SQLITE;
    /** Server host (and port) for the server databases; the database file for SQLite */
    String hostName = null;
    /** Database or instance name; for Oracle it may end in ".prefix"; the database file for SQLite */
    String instanceName = null;
    /** Database login, or null */
    String UID = null;
    /** Database password, or null */
    String pwd = null;
    /** Login name (user ID) in the program's own user table */
    String sbUID = null;
    /** Password of that login */
    String sbPwd = null;
    /** Separate ODBC name for the external chart program, or null to use the host */
    String sbchartODBC = null;
    /** SQL Server only: log in with the Windows account instead of UID and pwd */
    boolean SQLServerIntegratedSecurity = false;

    /**
     * @return the preferences node under which the control panel keeps its settings and the saved
     * connections
     */
    static Preferences getPrefRoot() {
        // userNodeForPackage gives a per-user node for the rensaza package, and node creates the
        // named child if it does not exist yet.
        return Preferences.userNodeForPackage(Rensaza.class).node("v2.0");
    }

    /**
     * Reads a saved connection; the node name is the connection name.
     */
    static ConnectionParameters load(Preferences node) {
        ConnectionParameters parms = new ConnectionParameters();
        // The name comes from the node and save does not write it, so renaming a connection means
        // storing it under another node.
        parms.name = node.name();
        // A node without a driver key reads as SQLite.
        parms.driverName = node.get("driver", SQLITE);
        parms.hostName = emptyToNull(node.get("host", null));
        parms.instanceName = emptyToNull(node.get("instance", null));
        parms.UID = emptyToNull(node.get("uid", null));
        parms.pwd = emptyToNull(node.get("pwd", null));
        parms.sbUID = emptyToNull(node.get("sbuid", null));
        parms.sbPwd = emptyToNull(node.get("sbpwd", null));
        parms.sbchartODBC = emptyToNull(node.get("sbchartodbc", null));
        // A missing flag reads as false.
        parms.SQLServerIntegratedSecurity = node.getBoolean("integrated", false);
        return parms;
    }

    /**
     * Writes this connection into the node; empty values remove their key.
     */
    void save(Preferences node) {
        put(node, "driver", driverName);
        put(node, "host", hostName);
        put(node, "instance", instanceName);
        put(node, "uid", UID);
        put(node, "pwd", pwd);
        put(node, "sbuid", sbUID);
        put(node, "sbpwd", sbPwd);
        put(node, "sbchartodbc", sbchartODBC);
        node.putBoolean("integrated", SQLServerIntegratedSecurity);
    }

    private static void put(Preferences node, String key, String value) {
        // Removing the key instead of storing "" keeps what is stored in step with load, which
        // turns empty texts into null anyway.
        if (value == null || value.isEmpty()) {
            node.remove(key);
        } else {
            node.put(key, value);
        }
    }

    /**
     * @return null for a null or empty text, else the text as it is
     */
    static String emptyToNull(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        return s;
    }
}
