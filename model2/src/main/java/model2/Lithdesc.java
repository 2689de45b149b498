/*
 * Loads all descriptions once at construction into a map keyed by ID and, by ID range, into three
 * lists. getLithology serves lookups from the map, and code in the package reads the lists
 * directly. Nothing reloads, so later changes to the table need a new Lithdesc.
 */
package model2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * The lithology descriptions of the database (table LITHDESC), with the accessories, stringers and
 * qualifiers also listed apart. See {@link Lithology} for the ID ranges.
 */
public class Lithdesc {

    /** Every description, keyed by lithology ID. */
    final Hashtable<Integer, Lithology> lithologies = new Hashtable<>();
    /**
     * Accessories hold IDs 2000–2999, stringers 3000–3999 and qualifiers 4000–4999; any other ID
     * is only in the map.
     */
    final List<Lithology> accessories = new ArrayList<>();
    final List<Lithology> stringers = new ArrayList<>();
    final List<Lithology> qualifiers = new ArrayList<>();

    /**
     * Loads the descriptions. Without a connection the lists stay empty.
     * @param sortByDescr true to order the accessory, stringer and qualifier lists by description;
     * false keeps them in ID order
     */
    Lithdesc(SBdb sbdb, boolean sortByDescr) throws SQLException {
        if (sbdb == null || !sbdb.isConnected()) return;
        String sql = "SELECT lith_id,descr FROM " + sbdb.DBTableName("LITHDESC") + " ORDER BY lith_id";
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int lithID = rs.getInt("lith_id");
                String descr = rs.getString("descr");
                // A NULL description becomes "" and text is trimmed, so sorting and display never
                // meet null or padding.
                Lithology lith = new Lithology(lithID, descr == null ? "" : descr.trim());
                lithologies.put(lithID, lith);
                // For example, ID 3050 goes to stringers, and ID 1500 is kept only in the map.
                if (lithID >= 2000 && lithID < 3000) accessories.add(lith);
                else if (lithID >= 3000 && lithID < 4000) stringers.add(lith);
                else if (lithID >= 4000 && lithID < 5000) qualifiers.add(lith);
            }
        } finally {
            stmt.close();
        }
        if (sortByDescr) {
            // List.sort is stable, so descriptions that are equal apart from case keep their ID
            // order.
            Comparator<Lithology> byDescr = Comparator.comparing(Lithology::getDescr, String.CASE_INSENSITIVE_ORDER);
            accessories.sort(byDescr);
            stringers.sort(byDescr);
            qualifiers.sort(byDescr);
        }
    }

    /** The description with the given ID, or null if there is none. */
    public Lithology getLithology(int lithID) {
        return lithologies.get(lithID);
    }
}
