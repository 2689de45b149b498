package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A synonymy scheme: for each junior synonym, the preferred (valid) taxon it
 * stands for. Schemes are stored in SYNSCH and their synonyms in SYNONYMY
 * (sch_id, spec_id of the junior synonym, pref = spec_id of the preferred
 * taxon). A taxon is junior to at most one preferred taxon in a scheme.
 */
public class SynonymScheme {

    private final SBdb sbdb;
    private final int schID;
    private final String name;
    /**
     * Junior synonym spec ID to preferred spec ID
     */
    private final HashMap<Integer, Integer> prefs = new HashMap<>();

    /**
     * New empty scheme, stored at once when connected
     */
    SynonymScheme(SBdb sbdb, String name) throws SQLException {
        this.sbdb = sbdb;
        this.name = name;
        if (sbdb.isConnected()) {
            schID = sbdb.nextControl("SYNSCH", "sch_id");
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                    + sbdb.DBTableName("SYNSCH") + " (sch_id,name) VALUES (?,?)"));
            try {
                pStmt.setInt(1, schID);
                pStmt.setString(2, name);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        } else {
            int maxID = 0;
            for (SynonymScheme s : sbdb.getSynSchemes()) {
                maxID = Math.max(maxID, s.schID);
            }
            schID = maxID + 1;
        }
    }

    private SynonymScheme(SBdb sbdb, int schID, String name) {
        this.sbdb = sbdb;
        this.schID = schID;
        this.name = name;
    }

    public int getSchID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the preferred taxon of a junior synonym, 0 if it has none
     */
    public int getPref(int specID) {
        Integer pref = prefs.get(specID);
        return (pref == null ? 0 : pref);
    }

    /**
     * @return the junior synonyms of a preferred taxon
     */
    public List<Integer> getSyn(int prefID) {
        List<Integer> syn = new LinkedList<>();
        for (Map.Entry<Integer, Integer> e : prefs.entrySet()) {
            if (e.getValue() == prefID) {
                syn.add(e.getKey());
            }
        }
        return (syn);
    }

    /**
     * Removes the junior synonym entry of a taxon
     */
    void remove(int specID) throws SQLException {
        execute("DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE sch_id=? AND spec_id=?", specID);
        prefs.remove(specID);
    }

    /**
     * Removes all junior synonyms of a preferred taxon
     */
    void deleteSyn(int prefID) throws SQLException {
        execute("DELETE FROM " + sbdb.DBTableName("SYNONYMY") + " WHERE sch_id=? AND pref=?", prefID);
        prefs.values().removeIf(p -> p == prefID);
    }

    /**
     * Makes the given taxa the junior synonyms of a preferred taxon,
     * replacing its former synonyms and any other preferred taxon they had
     */
    void updateSyn(int prefID, List<Integer> synonyms) throws SQLException {
        deleteSyn(prefID);
        for (int specID : synonyms) {
            remove(specID);
        }
        remove(prefID); // a preferred taxon is no junior synonym
        if (sbdb.isConnected()) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                    + sbdb.DBTableName("SYNONYMY") + " (sch_id,spec_id,pref) VALUES (?,?,?)"));
            try {
                for (int specID : synonyms) {
                    pStmt.setInt(1, schID);
                    pStmt.setInt(2, specID);
                    pStmt.setInt(3, prefID);
                    pStmt.executeUpdate();
                }
            } finally {
                pStmt.close();
            }
        }
        for (int specID : synonyms) {
            prefs.put(specID, prefID);
        }
    }

    /**
     * Deletes the scheme with its synonyms
     */
    void delete() throws SQLException {
        if (sbdb.isConnected()) {
            for (String table : new String[]{"SYNONYMY", "SYNSCH"}) {
                PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                        + sbdb.DBTableName(table) + " WHERE sch_id=?"));
                try {
                    pStmt.setInt(1, schID);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            }
        }
        prefs.clear();
    }

    private void execute(String sql, int specID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            pStmt.setInt(1, schID);
            pStmt.setInt(2, specID);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
    }

    /**
     * @return all stored schemes with their synonyms, keyed by scheme ID;
     * empty when not connected
     */
    static HashMap<Integer, SynonymScheme> getSchemes(SBdb sbdb) throws SQLException {
        HashMap<Integer, SynonymScheme> schemes = new HashMap<>();
        if (!sbdb.isConnected()) {
            return (schemes);
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT sch_id,name FROM " + sbdb.DBTableName("SYNSCH")));
            while (rs.next()) {
                int schID = rs.getInt("sch_id");
                schemes.put(schID, new SynonymScheme(sbdb, schID, rs.getString("name")));
            }
            rs = stmt.executeQuery(sbdb.modQuery("SELECT sch_id,spec_id,pref FROM " + sbdb.DBTableName("SYNONYMY")));
            while (rs.next()) {
                SynonymScheme scheme = schemes.get(rs.getInt("sch_id"));
                if (scheme != null) {
                    scheme.prefs.put(rs.getInt("spec_id"), rs.getInt("pref"));
                }
            }
        } finally {
            stmt.close();
        }
        return (schemes);
    }

    @Override
    public String toString() {
        return (name);
    }
}
