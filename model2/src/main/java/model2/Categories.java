/*
 * Keeps the taxon categories sorted by mnemonic, case-insensitively through Category.compareTo.
 * When the SBdb is connected, edits are mirrored into CATEGORY, CATCOL and GENUS; when it is not,
 * they stay in memory and genus counts come from sbdb.getTaxa. Each changing method does its
 * database work before touching the list, so an SQLException raised there leaves the list
 * unchanged. setSelection and getCatmnem take the first space-separated word of a combo item as
 * the mnemonic, so a mnemonic containing a space would not round-trip.
 */
package model2;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

import util.SB;
import util.SBException;

/**
 * The taxon categories of a database or workspace, kept in order of their
 * mnemonics. Category combos hold strings of the form "mnemonic name" (or the
 * mnemonic alone), whose first word is the mnemonic.
 */
public class Categories {

    /**
     * Changed only in place here; getList returns a copy so callers cannot break the order.
     */
    private final List<Category> list = new LinkedList<>();

    /**
     * Loads the categories and their colours from a connected database; a
     * workspace (or null) starts with none.
     */
    Categories(SBdb sbdb) throws SQLException {
        if (sbdb == null || !sbdb.isConnected()) {
            return;
        }
        // Colours are read first so each category row can take its colour by mnemonic. A mnemonic
        // without a CATCOL row gets a null colour, and CATCOL keys matching no category are simply
        // not used.
        HashMap<String, Color> colours = new HashMap<>();
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "SELECT abr,red,green,blue FROM " + sbdb.DBTableName("CATCOL");
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                colours.put(rs.getString("abr"), new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")));
            }
            sql = "SELECT cat_mnem,disc_id,name FROM " + sbdb.DBTableName("CATEGORY");
            // Re-executing the same Statement closes the first ResultSet, which has been fully
            // read by this point.
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                String mnem = SB.getDBString(rs, "cat_mnem");
                Discipline disc = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
                list.add(new Category(mnem, disc, rs.getString("name"), colours.get(mnem)));
            }
        } finally {
            stmt.close();
        }
        // The SELECT has no ORDER BY, so the list is sorted here.
        Collections.sort(list);
    }

    /**
     * @return the categories in order of mnemonic (a copy)
     */
    List<Category> getList() {
        return (new LinkedList<>(list));
    }

    /**
     * @return the category with the given mnemonic, or null
     */
    Category getCategory(String mnem) {
        if (mnem == null) {
            return (null);
        }
        for (Category cat : list) {
            // The match is exact and case-sensitive, although sorting ignores case: "pf" does not
            // find "PF".
            if (cat.getMnem().equals(mnem)) {
                return (cat);
            }
        }
        return (null);
    }

    /**
     * Adds a category, storing it and its colour when connected
     */
    Category add(SBdb sbdb, String mnem, Discipline disc, String name, Color colour) throws SQLException {
        Category cat = new Category(mnem, disc, name, colour);
        // When not connected the category exists only in memory.
        if (sbdb != null && sbdb.isConnected()) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                    + sbdb.DBTableName("CATEGORY") + " (cat_mnem,disc_id,name) VALUES (?,?,?)"));
            try {
                pStmt.setString(1, cat.getMnem());
                // A null discipline is stored as SQL NULL.
                pStmt.setString(2, disc == null ? null : String.valueOf(disc.getChar()));
                pStmt.setString(3, cat.getName());
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
            if (colour != null) {
                // storeColour first deletes any CATCOL row under the mnemonic and then inserts
                // this colour.
                Category.storeColour(sbdb, colour, cat.getMnem());
            }
        }
        list.add(cat);
        // The new category is appended and then re-sorted into mnemonic order.
        Collections.sort(list);
        return (cat);
    }

    /**
     * Deletes a category that no genus uses
     *
     * @throws SBException if genera still belong to the category
     */
    void delete(SBdb sbdb, Category cat) throws SQLException, SBException {
        // Genera are counted before anything is deleted. The message uses "genus" for 1 and
        // "genera" otherwise, for example "holds 3 genera".
        int nGenera = countGenera(sbdb, cat);
        if (nGenera > 0) {
            throw new SBException("Category '" + cat.getMnem() + "' cannot be deleted: it holds "
                    + nGenera + (nGenera > 1 ? " genera" : " genus"));
        }
        if (sbdb.isConnected()) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName("CATEGORY") + " WHERE cat_mnem=?"));
            try {
                pStmt.setString(1, cat.getMnem());
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
            // A null colour makes storeColour delete the category's CATCOL row.
            Category.storeColour(sbdb, null, cat.getMnem());
        }
        // Category does not override equals, so cat must be the same object held in this list.
        list.remove(cat);
    }

    private int countGenera(SBdb sbdb, Category cat) throws SQLException {
        if (!sbdb.isConnected()) {
            // Unconnected, the count is the number of distinct genus IDs among taxa whose genus
            // holds this very category object; the set keeps several species of one genus from
            // counting twice.
            HashSet<Integer> genIDs = new HashSet<>();
            for (Taxon taxon : sbdb.getTaxa()) {
                if (taxon.getGenus().getCategory() == cat) {
                    genIDs.add(taxon.getGenID());
                }
            }
            return (genIDs.size());
        }
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT count(gen_id) AS ngen FROM "
                + sbdb.DBTableName("GENUS") + " WHERE cat_mnem=?"));
        try {
            pStmt.setString(1, cat.getMnem());
            ResultSet rs = pStmt.executeQuery();
            // A count query returns one row; 0 is the fallback if none comes back.
            return (rs.next() ? rs.getInt("ngen") : 0);
        } finally {
            pStmt.close();
        }
    }

    /**
     * Changes mnemonic, discipline, name and colour of a category; when
     * connected the genera of the category follow a new mnemonic
     */
    void updateCat(SBdb sbdb, Category cat, String abr, Discipline disc, String description, Color colour) throws SQLException {
        // The old mnemonic is captured before setFields overwrites it; the UPDATE and the genus
        // move below both select by it.
        String oldMnem = cat.getMnem();
        if (sbdb.isConnected()) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("UPDATE "
                    + sbdb.DBTableName("CATEGORY") + " SET cat_mnem=?,disc_id=?,name=? WHERE cat_mnem=?"));
            try {
                pStmt.setString(1, abr);
                pStmt.setString(2, disc == null ? null : String.valueOf(disc.getChar()));
                pStmt.setString(3, description);
                pStmt.setString(4, oldMnem);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
            // When the mnemonic changes, the genera follow it and the CATCOL row under the old
            // mnemonic is removed. If no new colour is given, the current colour is re-stored
            // under the new mnemonic. A new colour is left to setCatColour below.
            if (!oldMnem.equals(abr)) {
                pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("UPDATE "
                        + sbdb.DBTableName("GENUS") + " SET cat_mnem=? WHERE cat_mnem=?"));
                try {
                    pStmt.setString(1, abr);
                    pStmt.setString(2, oldMnem);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
                Category.storeColour(sbdb, null, oldMnem);
                if (colour == null && cat.getColour() != null) {
                    Category.storeColour(sbdb, cat.getColour(), abr);
                }
            }
        }
        // The current colour is kept at this step; a new colour is applied afterwards, through
        // sbdb.setCatColour and then setColour.
        cat.setFields(abr, disc, description, cat.getColour());
        // The mnemonic may have changed, so the list is re-sorted.
        Collections.sort(list);
        if (colour != null) {
            sbdb.setCatColour(cat.getMnem(), colour);
            cat.setColour(colour);
        }
    }

    /**
     * Adds the categories, optionally of one discipline only, to a combo
     *
     * @param mnemOnly add the mnemonics only, otherwise "mnemonic name"
     * @param disc discipline, or null for all
     */
    void fillCombo(JComboBox combo, boolean mnemOnly, Discipline disc) {
        for (Category cat : list) {
            // Disciplines are compared by identity.
            if (disc == null || cat.getDisc() == disc) {
                combo.addItem(mnemOnly ? cat.getMnem() : cat.toString());
            }
        }
    }

    /**
     * Selects the combo entry of the category with the given mnemonic, if
     * present
     */
    void setSelection(JComboBox combo, String mnem) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object item = combo.getItemAt(i);
            // An item "PF Planktonic foraminifera" matches mnem "PF". With no match the selection
            // is left as it was.
            if (item != null && item.toString().split(" ")[0].equals(mnem)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * @return the mnemonic of the category selected in a combo, empty if none
     */
    public static String getCatmnem(JComboBox combo) {
        Object item = combo.getSelectedItem();
        if (item == null) {
            return ("");
        }
        // For "PF Planktonic foraminifera" this returns "PF"; a combo filled with mnemonics only
        // returns the whole item.
        return (item.toString().split(" ")[0]);
    }

    /**
     * Counts the genera and, when connected, the occurrences of each category
     */
    void loadGenOcc(SBdb sbdb) throws SQLException {
        for (Category cat : list) {
            cat.nGenera = 0;
            // nGenera restarts at 0 so categories missing from the GROUP BY show 0. nOcc is -1
            // when unconnected, meaning not counted.
            cat.nOcc = sbdb.isConnected() ? 0 : -1;
        }
        if (!sbdb.isConnected()) {
            for (Category cat : list) {
                cat.nGenera = countGenera(sbdb, cat);
            }
            return;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "SELECT cat_mnem,count(gen_id) AS ngen FROM " + sbdb.DBTableName("GENUS")
                    + " GROUP BY cat_mnem";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                // Rows whose mnemonic matches no category, including a null mnemonic, are skipped.
                Category cat = getCategory(SB.getDBString(rs, "cat_mnem"));
                if (cat != null) {
                    cat.nGenera = rs.getInt("ngen");
                }
            }
            // The join runs genus to species to TAXONOCC, so each occurrence row counts once for
            // its genus's category.
            sql = "SELECT g.cat_mnem,count(t.spec_id) AS nocc FROM " + sbdb.DBTableName("GENUS") + " g,"
                    + sbdb.DBTableName("SPECIES") + " s," + sbdb.DBTableName("TAXONOCC") + " t"
                    + " WHERE g.gen_id=s.gen_id AND s.spec_id=t.spec_id GROUP BY g.cat_mnem";
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Category cat = getCategory(SB.getDBString(rs, "cat_mnem"));
                if (cat != null) {
                    cat.nOcc = rs.getInt("nocc");
                }
            }
        } finally {
            stmt.close();
        }
    }
}
