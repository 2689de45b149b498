/*
 * Holds one category's mnemonic, discipline, name and colour, plus genus and occurrence counts
 * filled in by Categories. The constructor and setFields turn a null mnemonic or name into "", so
 * compareTo and toString never meet null. storeColour keeps CATCOL at one row per abbreviation by
 * deleting before inserting.
 */
package model2;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A taxon category (e.g. planktonic foraminifera), identified by its
 * mnemonic. Each genus belongs to one category. The category colour is held
 * in the CATCOL table under the mnemonic.
 */
public class Category implements Comparable<Category> {

    private String mnem;
    private Discipline disc;
    private String name;
    private Color colour;
    /**
     * Number of genera and of occurrences in this category, -1 until counted
     * by {@link Categories#loadGenOcc}
     */
    int nGenera = -1;
    int nOcc = -1;

    Category(String mnem, Discipline disc, String name, Color colour) {
        this.mnem = mnem == null ? "" : mnem;
        this.disc = disc;
        this.name = name == null ? "" : name;
        this.colour = colour;
    }

    public String getMnem() {
        return mnem;
    }

    public Discipline getDisc() {
        return disc;
    }

    public String getName() {
        return name;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    void setFields(String mnem, Discipline disc, String name, Color colour) {
        this.mnem = mnem == null ? "" : mnem;
        this.disc = disc;
        this.name = name == null ? "" : name;
        this.colour = colour;
    }

    /**
     * Replaces the stored colour for the abbreviation (a category mnemonic or
     * group abbreviation); a null colour just removes it. Nothing is stored in
     * an unconnected workspace.
     */
    static void storeColour(SBdb sbdb, Color colour, String abr) throws SQLException {
        // An unconnected SBdb leaves CATCOL untouched.
        if (!sbdb.isConnected()) {
            return;
        }
        // Deleting first means the insert replaces rather than duplicates, and a null colour just
        // removes. For example, storeColour(db, null, "PF") only deletes the "PF" row.
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(
                sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("CATCOL") + " WHERE abr=?"));
        try {
            pStmt.setString(1, abr);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        if (colour == null) {
            return;
        }
        pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("CATCOL") + " (abr,red,green,blue) VALUES (?,?,?,?)"));
        try {
            pStmt.setString(1, abr);
            // Only the red, green and blue components (0 to 255) are stored; alpha is not kept.
            pStmt.setInt(2, colour.getRed());
            pStmt.setInt(3, colour.getGreen());
            pStmt.setInt(4, colour.getBlue());
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
    }

    /**
     * Order of the mnemonics
     */
    @Override
    public int compareTo(Category c) {
        // "pf" and "PF" compare as equal, and Collections.sort, being stable, leaves such
        // categories in their previous order.
        return (mnem.compareToIgnoreCase(c.mnem));
    }

    /**
     * @return mnemonic and name as shown in category lists
     */
    @Override
    public String toString() {
        // An empty name gives "PF " with a trailing space; split(" ")[0] still yields the
        // mnemonic.
        return (mnem + " " + name);
    }
}
