/*
 * Keeps the display columns for one IGD type in one well interpretation as three parallel lists:
 * coarsest hierarchy level, finest level and title. Each list is indexed by the column number
 * minus one. The loading constructor reads stored rows in column order and falls back to one
 * column per hierarchy level when it reads none. store rewrites the rows with columns numbered
 * from 1, and the getters turn the 1-based column number into a list index.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.SBException;

/**
 * The column map of the intervals of one IGD type in a well interpretation: which hierarchy
 * levels each display column shows (columns are numbered from 1) and the column titles. Stored in
 * table IGD_COLMAP (well_id, interp_id, igd_type, col_no, min_hier, max_hier, title); without
 * stored rows there is one column per hierarchy level of the type.
 */
public class IGDColMap {

    /**
     * The three lists are kept the same length, and position i in each describes column i + 1.
     * getSize counts titles, and store and the getters index all three lists by the same position.
     */
    private final List<Integer> minHier = new ArrayList<>();
    private final List<Integer> maxHier = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    /**
     * Load the column map of a well interpretation, or make the default map.
     */
    public IGDColMap(SBdb db, int wellID, int interpID, int igdType) throws SQLException {
        // A wellID of 0 or less skips the query, so such a map is always the default one.
        if (db != null && db.isConnected() && wellID > 0) {
            PreparedStatement ps = IGDInterval.prepare(db, "SELECT min_hier,max_hier,title FROM " + db.DBTableName("IGD_COLMAP")
                    + " WHERE well_id=? AND interp_id=? AND igd_type=? ORDER BY col_no", wellID, interpID, igdType);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    minHier.add(rs.getInt("min_hier"));
                    maxHier.add(rs.getInt("max_hier"));
                    // A null title from the database is kept as an empty string, so the titles
                    // list holds no nulls from loading.
                    titles.add(rs.getString("title") != null ? rs.getString("title") : "");
                }
            } finally {
                ps.close();
            }
        }
        // The default applies whenever no row was read, including when the query ran but found
        // nothing. For example, a type with three hierarchy levels gets columns 1 to 3, each with
        // minHier and maxHier equal to its column number.
        if (titles.isEmpty()) {
            for (int hier = 1; hier <= IGDIntervalZone.getNHier(igdType, true); hier++) {
                minHier.add(hier);
                maxHier.add(hier);
                titles.add(IGDIntervalZone.getHierName(igdType, hier));
            }
        }
    }

    /**
     * A map with the given columns, in column order: the coarsest and finest hierarchy level and
     * the title of each column.
     */
    public IGDColMap(List<Integer> minHier, List<Integer> maxHier, List<String> titles) {
        // The given elements are added to this map's own lists, so later changes to the argument
        // lists do not reach the map.
        this.minHier.addAll(minHier);
        this.maxHier.addAll(maxHier);
        this.titles.addAll(titles);
    }

    /**
     * Store the map for a well interpretation, replacing any stored map (nothing is stored
     * without a connected database).
     */
    void store(SBdb db, int wellID, int interpID, int igdType) throws SBException, SQLException {
        if (db == null || !db.isConnected()) return;
        if (wellID <= 0) throw new SBException("Cannot store interval column map for well ID " + wellID);
        // The delete runs before the inserts, so a map with fewer columns leaves no
        // higher-numbered rows behind. An empty map stores no rows at all.
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD_COLMAP") + " WHERE well_id=? AND interp_id=? AND igd_type=?",
                wellID, interpID, igdType);
        for (int i = 0; i < titles.size(); i++) {
            IGDInterval.execute(db, "INSERT INTO " + db.DBTableName("IGD_COLMAP")
                    + " (well_id,interp_id,igd_type,col_no,min_hier,max_hier,title) VALUES (?,?,?,?,?,?,?)",
                    wellID, interpID, igdType, i + 1, minHier.get(i), maxHier.get(i), titles.get(i));
        }
    }

    /** @return the number of columns */
    public int getSize() {
        return titles.size();
    }

    /** @return the finest hierarchy level shown in a column (from 1) */
    public int getMaxhier(int column) {
        // A column of 0, or one above getSize, throws IndexOutOfBoundsException from the list.
        return maxHier.get(column - 1);
    }

    /** @return the coarsest hierarchy level shown in a column (from 1) */
    public int getMinhier(int column) {
        return minHier.get(column - 1);
    }

    /** @return the title of a column (from 1) */
    public String getColTitle(int column) {
        return titles.get(column - 1);
    }
}
