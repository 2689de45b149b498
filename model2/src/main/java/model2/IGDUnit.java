/*
 * Holds one stratigraphic unit and moves it between the IGD_DICT table, XML and other databases.
 * Units are built from a result set (load keeps the list in sortEntry order through insert), from
 * XML that writeXML wrote, or as workspace copies linked to their database unit. Changes go
 * through Builder: copyOf takes a unit's values, and store either updates the unit the builder was
 * copied from or inserts a new row under an ID from nextControl. Occurrence counts and well lists
 * are queried from the IGD table by unit ID.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * A unit of an interpretation scheme (IGDScheme): a named stratigraphic unit at a
 * hierarchy level, with an upper and lower age and a display colour. Units are
 * stored in the IGD_DICT table; interpreted intervals refer to them by unit ID.
 */
public class IGDUnit {

    /**
     * Database or workspace the unit belongs to; every query and every connection check uses it.
     */
    private final SBdb db;
    /**
     * store compares this with its target scheme to choose between an update and an insert.
     */
    private final int schID;
    /**
     * ID of this unit in the database (unique over all schemes).
     */
    private final int unitID;
    /**
     * Never null: every constructor and the builder turn a missing name into the empty string.
     */
    private String name = "";
    private String abr = "";
    /**
     * Hierarchy level, 1 being the coarsest.
     */
    private int hier = 1;
    /**
     * Upper (younger) age in Ma.
     */
    private double uAge;
    /**
     * Lower (older) age in Ma.
     */
    private double lAge;
    /**
     * Stays white unless a colour is stored, read or given.
     */
    private Color colour = Color.WHITE;
    private Audit audit = new Audit();
    /**
     * Number of intervals using this unit, -1 until counted.
     */
    private int nOccs = -1;
    /**
     * Corresponding unit in another database (e.g. the database unit of a workspace unit).
     */
    private IGDUnit link = null;

    /** Columns read by the constructor from a result set. */
    static String sqlFields() {
        // The names here must match the labels the ResultSet constructor reads, including the
        // audit columns read by Audit(rs).
        return "unit_id,name,abr,hier,u_age,l_age,red,green,blue," + Audit.sqlFieldString();
    }

    /**
     * Construct a unit from the current row of a query on IGD_DICT selecting sqlFields().
     */
    IGDUnit(SBdb db, int schID, ResultSet rs) throws SQLException {
        this.db = db;
        this.schID = schID;
        unitID = rs.getInt("unit_id");
        name = rs.getString("name");
        if (name == null) name = "";
        abr = rs.getString("abr");
        if (abr == null) abr = "";
        // getInt and getDouble give 0 for SQL NULL, so a missing level or age reads as 0.
        hier = rs.getInt("hier");
        uAge = rs.getDouble("u_age");
        lAge = rs.getDouble("l_age");
        // wasNull refers to red only. Channels are clipped because Color rejects values outside
        // 0..255, so a stored 300 shows as 255.
        int red = rs.getInt("red");
        // A unit stored without a colour is shown white.
        if (!rs.wasNull()) {
            colour = new Color(clip(red), clip(rs.getInt("green")), clip(rs.getInt("blue")));
        }
        audit = new Audit(rs);
    }

    /**
     * Construct a unit from an XML element written by writeXML.
     */
    IGDUnit(SBdb ws, int schID, Element xml) throws SQLException, SBException, ParseException {
        this.db = ws;
        this.schID = schID;
        String strg;
        // Only the unit ID is required. Every other missing element leaves its default: empty
        // name, level 1, age 0, white.
        if ((strg = xml.getChildTextNormalize("UnitID")) != null) {
            unitID = Integer.parseInt(strg);
        } else {
            throw new SBException("Cannot parse scheme unit with no unit ID");
        }
        if ((strg = xml.getChildTextNormalize("Name")) != null) name = strg;
        if ((strg = xml.getChildTextNormalize("Abbreviation")) != null) abr = strg;
        if ((strg = xml.getChildTextNormalize("Hierarchy")) != null) hier = Integer.parseInt(strg);
        if ((strg = xml.getChildTextNormalize("UpperAge")) != null) uAge = Double.parseDouble(strg);
        if ((strg = xml.getChildTextNormalize("LowerAge")) != null) lAge = Double.parseDouble(strg);
        if ((strg = xml.getChildTextNormalize("Colour")) != null) {
            // A colour text without exactly three comma parts is ignored and the unit stays white;
            // a non-numeric part throws NumberFormatException.
            String[] rgb = strg.split(",");
            if (rgb.length == 3) {
                colour = new Color(clip(Integer.parseInt(rgb[0].trim())), clip(Integer.parseInt(rgb[1].trim())),
                        clip(Integer.parseInt(rgb[2].trim())));
            }
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(ws, el);
        }
    }

    /**
     * Copy a database unit into a workspace scheme, linking the copy to the original.
     */
    IGDUnit(SBdb ws, int schID, IGDUnit dbUnit) throws SQLException, SBException {
        this.db = ws;
        this.schID = schID;
        // The ID is kept, so the workspace copy and its database unit share one unit ID.
        this.unitID = dbUnit.unitID;
        this.name = dbUnit.name;
        this.abr = dbUnit.abr;
        this.hier = dbUnit.hier;
        this.uAge = dbUnit.uAge;
        this.lAge = dbUnit.lAge;
        this.colour = dbUnit.colour;
        this.audit = new Audit(dbUnit.audit);
        this.audit.fillWorkspace(dbUnit.db, ws);
        // getLink later leads from the copy back to the database unit.
        this.link = dbUnit;
    }

    /**
     * Called only from build, after validation. The unit takes the builder's own Audit object, not
     * a new one.
     */
    private IGDUnit(Builder builder, int unitID, int schID) {
        this.db = builder.sbdb;
        this.unitID = unitID;
        this.schID = schID;
        this.name = builder.name;
        this.abr = builder.abr;
        this.hier = builder.hier;
        this.uAge = builder.uAge;
        this.lAge = builder.lAge;
        this.colour = builder.colour;
        this.audit = builder.audit;
    }

    /**
     * For example, -5 becomes 0 and 300 becomes 255.
     */
    private static int clip(int c) {
        return Math.max(0, Math.min(255, c));
    }

    /**
     * Load the units of a scheme, sorted by age, hierarchy and name.
     */
    static List<IGDUnit> load(SBdb db, int schID) throws SQLException {
        List<IGDUnit> units = new LinkedList<>();
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + sqlFields() + " FROM " + db.DBTableName("IGD_DICT")
                + " WHERE sch_id=?", schID);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Rows arrive in any order; insert places each one, so the list is sorted without
                // an ORDER BY.
                insert(units, new IGDUnit(db, schID, rs));
            }
        } finally {
            ps.close();
        }
        return units;
    }

    /**
     * Insert a unit in a list sorted by sort entry, after any unit with an equal entry.
     */
    static void insert(List<IGDUnit> units, IGDUnit unit) {
        // The new unit's entry is computed once; each listed unit's entry is rebuilt at every
        // comparison.
        String entry = unit.sortEntry();
        int i = 0;
        for (IGDUnit u : units) {
            // Strictly greater, so a unit whose entry ties goes after the equal ones, and ties
            // keep the order they were added in.
            if (u.sortEntry().compareTo(entry) > 0) {
                units.add(i, unit);
                return;
            }
            ++i;
        }
        // The list is empty, or no entry is greater: the unit goes at the end.
        units.add(unit);
    }

    /**
     * Sort key: upper age in millionths of Ma (zero padded), then hierarchy, then name, so that
     * units sort youngest first and coarse before fine at the same age.
     */
    static String sortEntry(double uAge, int hier, String name) {
        // Rounding to millionths of Ma: 66.0 gives 66000000, padded to 000066000000, so text order
        // equals numeric order for ages below one million Ma. With level 2 and name "Danian" the
        // entry is 000066000000-002-DANIAN.
        String sage = "" + Math.round(uAge * 1E6);
        while (sage.length() < 12) sage = '0' + sage;
        String shier = "" + hier;
        while (shier.length() < 3) shier = '0' + shier;
        // A null name gives an empty last part; upper-casing makes the name order ignore case.
        return sage + '-' + shier + '-' + (name != null ? name.toUpperCase() : "");
    }

    String sortEntry() {
        return sortEntry(uAge, hier, name);
    }

    private void storeDB() throws SQLException {
        // The Statement is handed to audit.sqlInsert, which builds the audit part of the VALUES
        // list; it is closed only after the insert has run.
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("IGD_DICT")
                    + " (unit_id,sch_id,name,abr,hier,u_age,l_age,red,green,blue," + Audit.sqlFieldString()
                    + ") VALUES (?,?,?,?,?,?,?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            // Values bind in the order of the column list above, from unit_id through blue; the
            // audit part is already in the SQL text.
            IGDInterval.execute(db, sql, unitID, schID, name, abr, hier, uAge, lAge,
                    colour.getRed(), colour.getGreen(), colour.getBlue());
        } finally {
            stmt.close();
        }
    }

    private void update(Builder rhs) throws SQLException, SBException {
        // The update works on a new Audit built from the current one, and the fields are assigned
        // only after the row count check. So an exception, or a count other than one, leaves this
        // unit unchanged in memory.
        Audit temp = new Audit(audit);
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "UPDATE " + db.DBTableName("IGD_DICT")
                    + " SET name=?,abr=?,hier=?,u_age=?,l_age=?,red=?,green=?,blue=?,"
                    + temp.sqlUpdate(db, stmt, false) + " WHERE unit_id=?";
            int n = IGDInterval.execute(db, sql, rhs.name, rhs.abr, rhs.hier, rhs.uAge, rhs.lAge,
                    rhs.colour.getRed(), rhs.colour.getGreen(), rhs.colour.getBlue(), unitID);
            if (n != 1) throw new SBException("Could not update scheme unit: " + rhs.name);
        } finally {
            stmt.close();
        }
        name = rhs.name;
        abr = rhs.abr;
        hier = rhs.hier;
        uAge = rhs.uAge;
        lAge = rhs.lAge;
        colour = rhs.colour;
        audit = temp;
    }

    /**
     * Delete this unit from the database.
     */
    void delete() throws SQLException {
        // Only the IGD_DICT row is removed; intervals that refer to this unit ID are not touched
        // here.
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD_DICT") + " WHERE unit_id=?", unitID);
    }

    /**
     * Writes only the child elements, each prefixed by indent spaces, with no enclosing element;
     * the XML constructor reads them back. An empty abbreviation is left out and reads back as the
     * empty default.
     */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<UnitID>" + unitID + "</UnitID>\n");
        out.write(ind + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
        if (abr != null && abr.length() > 0) {
            out.write(ind + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
        }
        out.write(ind + "<Hierarchy>" + hier + "</Hierarchy>\n");
        out.write(ind + "<UpperAge>" + uAge + "</UpperAge>\n");
        out.write(ind + "<LowerAge>" + lAge + "</LowerAge>\n");
        // Written as "r,g,b", the form the XML constructor splits on commas.
        out.write(ind + "<Colour>" + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + "</Colour>\n");
        audit.writeXML(out, indent);
    }

    /**
     * Set the analyst of the audit. Only for units that are not attached to a connected database.
     */
    void setAnalyst(Userdef analyst) throws SBException {
        // Workspace units, and units whose database is not connected, pass; a unit of a connected
        // database is refused.
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for unit: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Number of interpreted intervals that use this unit as upper or lower unit. The count is kept
     * after the first call; refresh counts again. 0 without a connected database.
     */
    public int getNoccs(boolean refresh) throws SQLException {
        if (nOccs < 0 || refresh) {
            // The reset comes before the connection check, so without a connected database 0 is
            // returned and kept until the next refresh.
            nOccs = 0;
            if (db != null && db.isConnected()) {
                // An interval counts once even when this unit is both its upper and lower unit,
                // since the OR matches the row once.
                PreparedStatement ps = IGDInterval.prepare(db, "SELECT count(*) AS nOccs FROM " + db.DBTableName("IGD")
                        + " WHERE upp_zone=? OR low_zone=?", unitID, unitID);
                try {
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) nOccs = rs.getInt("nOccs");
                } finally {
                    ps.close();
                }
            }
        }
        return nOccs;
    }

    /**
     * @return the codes of the wells with intervals that use this unit, in code order (empty
     * without a connected database)
     */
    public List<String> getOccs() throws SQLException {
        List<String> list = new LinkedList<>();
        if (db == null || !db.isConnected()) return list;
        // DISTINCT lists each well once, however many of its intervals use the unit.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT DISTINCT v.well_code FROM " + db.DBTableName("IGD") + " i, "
                + db.DBTableName("WELL_IDENT") + " v WHERE v.well_id=i.well_id AND (i.upp_zone=? OR i.low_zone=?)"
                + " ORDER BY v.well_code", unitID, unitID);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(rs.getString("well_code"));
            }
        } finally {
            ps.close();
        }
        return list;
    }

    public int getUnitID() {
        return unitID;
    }

    public int getSchID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    public String getAbr() {
        return abr;
    }

    public int getHier() {
        return hier;
    }

    public double getUage() {
        return uAge;
    }

    public double getLage() {
        return lAge;
    }

    public Color getColour() {
        return colour;
    }

    Date getUpdated() {
        return audit.updated;
    }

    public IGDUnit getLink() {
        return link;
    }

    public void setLink(IGDUnit link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }

// <editor-fold defaultstate="collapsed" desc="IGDUnit.Builder">
    /**
     * Builder for units. A builder copied from a unit of the same database keeps that unit as
     * its original, and storing the builder then updates the original.
     */
    public static class Builder {

        /**
         * Never null, as the constructor checks. copyOf compares it by identity with a unit's
         * database, and store inserts new units into it.
         */
        private final SBdb sbdb;
        private String name = "";
        private String abr = "";
        private int hier = 1;
        private double uAge;
        private double lAge;
        private Color colour = Color.WHITE;
        /**
         * copyOf may replace it; build hands this same object to the new unit.
         */
        private Audit audit = new Audit();
        /**
         * Only held for callers through setNOccs and getNOccs; build and store never read it.
         */
        private int nOccs;
        /**
         * Unit from which this builder was copied (same database), or null.
         */
        private IGDUnit original;

        public Builder(SBdb sbdb) {
            if (sbdb == null) throw new IllegalArgumentException("Illegal argument to IGDUnit.Builder: sbdb must not be null");
            this.sbdb = sbdb;
        }

        public Builder name(String name) {
            // Trimming makes " Danian " equal "Danian" when store compares names. Null becomes
            // empty, which validateFields rejects.
            this.name = name != null ? name.trim() : "";
            return this;
        }

        public Builder abr(String abr) {
            this.abr = abr != null ? abr.trim() : "";
            return this;
        }

        public Builder hier(int hier) {
            this.hier = hier;
            return this;
        }

        public Builder uAge(double uAge) {
            // A negative age is ignored and the previous value stays (0 for a new builder).
            if (uAge >= 0) this.uAge = uAge;
            return this;
        }

        public Builder lAge(double lAge) {
            if (lAge >= 0) this.lAge = lAge;
            return this;
        }

        public Builder age(double uAge, double lAge) {
            return uAge(uAge).lAge(lAge);
        }

        public Builder colour(Color colour) {
            if (colour != null) this.colour = colour;
            return this;
        }

        public String getName() {
            return name;
        }

        public String getAbr() {
            return abr;
        }

        public int getHier() {
            return hier;
        }

        public double getUage() {
            return uAge;
        }

        public double getLage() {
            return lAge;
        }

        public Color getColour() {
            return colour;
        }

        /**
         * Uses the same key as the units, so builders sort like loaded units.
         */
        public String getSortEntry() {
            return sortEntry(uAge, hier, name);
        }

        public void setNOccs(int nOccs) {
            this.nOccs = nOccs;
        }

        public int getNOccs() {
            return nOccs;
        }

        /**
         * @return unit ID of the unit this builder was copied from, 0 for a new unit
         */
        public int getOriginalID() {
            return original != null ? original.getUnitID() : 0;
        }

        IGDUnit getOriginal() {
            return original;
        }

        private void validateFields() {
            if (name.isEmpty()) throw new IllegalStateException("Attempt to build scheme unit with empty name");
            // Equal ages pass, so a unit with both ages 0 is valid; upper 66 with lower 61 fails.
            if (lAge < uAge) throw new IllegalStateException("Lower age of unit '" + name + "' is younger than its upper age");
        }

        /**
         * Build a unit with the given IDs; the builder is not changed.
         */
        IGDUnit build(int unitID, int schID) {
            // A positive ID is required; store takes its IDs from nextControl.
            if (unitID <= 0) throw new IllegalArgumentException("Cannot build scheme unit with ID " + unitID);
            validateFields();
            return new IGDUnit(this, unitID, schID);
        }

        /**
         * Store the unit in the database: the original is updated when it differs from this
         * builder, otherwise a new unit is inserted with a new unit ID.
         */
        IGDUnit store(int schID) throws SQLException, SBException {
            // Validation comes before both paths, so an invalid builder neither updates nor
            // inserts.
            validateFields();
            // A builder copied from a unit of another scheme is stored as a new unit.
            if (original != null && original.schID == schID) {
                // Ages compare within 1E-6 Ma, the resolution of the sort key, so rounding noise
                // does not cause an update. When nothing differs, the original is returned without
                // touching the database.
                if (!name.equals(original.name) || !abr.equals(original.abr) || hier != original.hier
                        || Math.abs(uAge - original.uAge) > 1E-6 || Math.abs(lAge - original.lAge) > 1E-6
                        || !colour.equals(original.colour)) {
                    original.update(this);
                }
                return original;
            }
            // Only a connected database gets new units; a workspace builder without an original of
            // this scheme is refused.
            if (!sbdb.isConnected()) throw new IllegalStateException("Attempt to store IGDUnit in workspace");
            // build validates again and gives the new unit this builder's audit.
            IGDUnit unit = build(sbdb.nextControl("IGD_DICT", "UNIT_ID"), schID);
            unit.storeDB();
            return unit;
        }

        /**
         * Copy a unit into a new builder. For a unit of sbdb the unit becomes the original of the
         * builder; a workspace unit copied for a connected database has its audit imported.
         */
        public static Builder copyOf(IGDUnit unit, SBdb sbdb) throws SQLException, SBException {
            Builder builder = new Builder(sbdb);
            builder.name(unit.name).abr(unit.abr).hier(unit.hier).age(unit.uAge, unit.lAge).colour(unit.colour);
            // Identity comparison: the unit must belong to this same SBdb object.
            if (sbdb == unit.db) {
                builder.original = unit;
                builder.audit = new Audit(unit.audit);
            } else if (!unit.db.isConnected() && sbdb.isConnected()) {
                builder.audit = new Audit(sbdb, unit.db, unit.audit);
            }
            return builder;
        }
    }
// </editor-fold>
}
