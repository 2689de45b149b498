/*
 * Holds one well's header fields and moves them between the WELLS and WELL_IDENT tables, an
 * optional WELLS_MASTER table, DEX text and XML. load fills every field from the joined rows and
 * marks the header STORED, while refresh calls load again only when the row's updated time is
 * later than the audit's. update writes the fields back keyed by well code, so the code must
 * already be set. updateStatus merges against a linked database well before writing, and status
 * records the outcome of these steps. The string setters turn null into empty text, so fields set
 * through them can be measured and compared without null checks.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.jdom.Element;

import util.MergeStatus;
import util.SB;
import util.SbugsStatus;

/**
 * The header of a well (table WELLS: well_code, well_name, country, units, type, td, rte, datum,
 * kicko and the audit columns; the description is WELL_IDENT.descrip). Units are 'M' (metres) or
 * 'F' (feet), the type 'W' (well) or 'O' (outcrop section). Depths are in metres: TD, the datum
 * elevation (RTE) and, for a section, the kick-off depth. The datum type is 1 for kelly bushing or
 * rotary table, 2 for sea level and 3 for sea bed.
 */
public class WellHeader implements SbugsStatus, Comparable<WellHeader> {

    /**
     * Empty strings rather than null, because compareTo, writeDEX and writeXML call methods on
     * these fields directly.
     */
    private String wellName = "";
    private String wellCode = "";
    private String country = "";
    private String descrip = "";
    /**
     * 'M' and 'W' are also the values load falls back to when the units or type column is blank.
     */
    private char units = 'M';
    private char type = 'W';
    /**
     * Zero counts as unset for the numeric fields: updateFromMaster fills zero values, and
     * writeDEX leaves out TD and kick-off at zero or below and RTE at zero.
     */
    private double td;
    private double rte;
    private int datum;
    private double kicko;
    Audit audit = new Audit();
    /**
     * Stays NOTSTORED until load, update or updateStatus sets it.
     */
    Color status = NOTSTORED;

    public WellHeader() {
    }

    public WellHeader(WellHeader header) {
        copy(header);
    }

    /** Copies every field of the given header, its code and audit included. */
    void copy(WellHeader header) {
        wellCode = header.wellCode;
        // A new Audit is built from the other header's, so the two headers do not share one Audit
        // object.
        audit = new Audit(header.audit);
        copyDetails(header);
    }

    /**
     * Copies everything but the code, audit and status; update(db, header) relies on this so that
     * the row it writes stays this header's.
     */
    private void copyDetails(WellHeader header) {
        wellName = header.wellName;
        country = header.country;
        descrip = header.descrip;
        units = header.units;
        type = header.type;
        td = header.td;
        rte = header.rte;
        datum = header.datum;
        kicko = header.kicko;
    }

    public String getWellName() {
        return wellName;
    }

    public void setWellName(String wellName) {
        this.wellName = (wellName == null) ? "" : wellName.trim();
    }

    public String getWellCode() {
        return wellCode;
    }

    public void setWellCode(String wellCode) {
        this.wellCode = (wellCode == null) ? "" : wellCode.trim();
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = (country == null) ? "" : country.trim();
    }

    public String getDescrip() {
        return descrip;
    }

    public void setDescrip(String descrip) {
        // Unlike the other text fields, the description keeps its surrounding whitespace.
        this.descrip = (descrip == null) ? "" : descrip;
    }

    public char getWellUnits() {
        return units;
    }

    public void setWellUnits(char units) {
        this.units = units;
    }

    public char getType() {
        return type;
    }

    public void setType(char type) {
        this.type = type;
    }

    public double getTD() {
        return td;
    }

    public void setTD(double td) {
        this.td = td;
    }

    public double getRTE() {
        return rte;
    }

    public void setRTE(double rte) {
        this.rte = rte;
    }

    public int getDatum() {
        return datum;
    }

    public void setDatum(int datum) {
        this.datum = datum;
    }

    public double getKicko() {
        return kicko;
    }

    public void setKicko(double kicko) {
        this.kicko = kicko;
    }

    public Color getStatus() {
        return status;
    }

    public String statusString() {
        return toString();
    }

    @Override
    public String toString() {
        return wellName;
    }

    /** Orders by well name, ignoring case, then by code. */
    public int compareTo(WellHeader header) {
        // Case is ignored at both levels, so "Alpha" sorts before "beta", and two wells both named
        // "A" are ordered by their codes.
        int c = wellName.compareToIgnoreCase(header.wellName);
        return (c != 0) ? c : wellCode.compareToIgnoreCase(header.wellCode);
    }

    /**
     * 1 if the logged-in user may write well data, 0 if not. Without a connection, or with no user
     * logged in, there is nothing to guard.
     */
    int checkPerm(SBdb db) {
        // The mask 0x42 tests both bits at once: a privilege of 0x43 or 0x40 gives 1, while 0x01
        // gives 0.
        if (db == null || !db.isConnected() || db.getUser() == null) return 1;
        // 2 is a standard user and 0x40 a super user; other users may only read
        return ((db.getUser().getPriv() & 0x42) != 0) ? 1 : 0;
    }

    /**
     * Null columns become empty text and the value is trimmed, so the string fields stay non-null
     * and free of surrounding spaces.
     */
    private static String text(ResultSet rs, String column) throws SQLException {
        String strg = rs.getString(column);
        return (strg == null) ? "" : strg.trim();
    }

    /**
     * Takes the first non-blank character in upper case, so " feet" gives 'F'; null or blank text
     * gives dflt.
     */
    private static char flag(String strg, char dflt) {
        return (strg == null || strg.trim().isEmpty()) ? dflt : Character.toUpperCase(strg.trim().charAt(0));
    }

    /** Reads the header of the well; an unknown well ID leaves the header as it is. */
    public void load(SBdb db, int wellID) throws SQLException {
        // Joins WELL_IDENT to WELLS on well_code so that the integer ID finds the coded row; the
        // audit column list comes from Audit.sqlFieldString and is read back below by new
        // Audit(rs) from the same row.
        String sql = "SELECT w.well_code,w.well_name,w.country,w.units,w.type,w.td,w.rte,w.datum,w.kicko,v.descrip,"
                + Audit.sqlFieldString() + " FROM " + db.DBTableName("WELLS") + " w,"
                + db.DBTableName("WELL_IDENT") + " v WHERE v.well_id=? AND w.well_code=v.well_code";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used; with no row, neither the fields nor the status
            // change.
            if (rs.next()) {
                wellCode = text(rs, "well_code");
                wellName = text(rs, "well_name");
                country = text(rs, "country");
                units = flag(rs.getString("units"), 'M');
                type = flag(rs.getString("type"), 'W');
                // getDouble and getInt give 0 for NULL columns, which the rest of the class treats
                // as unset.
                td = rs.getDouble("td");
                rte = rs.getDouble("rte");
                datum = rs.getInt("datum");
                kicko = rs.getDouble("kicko");
                String strg = rs.getString("descrip");
                // The description is not trimmed, matching setDescrip.
                descrip = (strg == null) ? "" : strg;
                audit = new Audit(rs);
                status = STORED;
            }
        } finally {
            // Closing the statement also closes its result set, and the finally block does this
            // even when reading throws.
            ps.close();
        }
    }

    /** Reloads the header if its row was updated since it was read, through the statement's connection. */
    void refresh(SBdb db, int wellID, Statement stmt) throws SQLException {
        String sql = "SELECT w.updated FROM " + db.DBTableName("WELLS") + " w," + db.DBTableName("WELL_IDENT")
                + " v WHERE v.well_id=? AND w.well_code=v.well_code";
        // Uses the connection of the caller's statement rather than db's own for the check, while
        // load below still uses db.getDatabase().
        PreparedStatement ps = stmt.getConnection().prepareStatement(db.modQuery(sql));
        Date time = null;
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) time = rs.getTimestamp("updated");
        } finally {
            ps.close();
        }
        // Reloads when the row has a timestamp and either no audit time is known yet or the row is
        // newer; a missing row or a null updated value leaves the header untouched. For example,
        // an audit time of 10:00 and a row time of 10:05 reloads, while equal times do not.
        if (time != null && (audit.updated == null || time.after(audit.updated))) load(db, wellID);
    }

    /** Writes this header to the row of its well code, and its description to WELL_IDENT. */
    void update(SBdb db) throws SQLException {
        // Without a connection nothing is written and the status stays as it was.
        if (db == null || !db.isConnected()) return;
        // This statement is only handed to audit.sqlUpdate while the SQL is built, and it is
        // closed after both updates.
        Statement stmt = db.getDatabase().createStatement();
        try {
            // The audit part is inlined as text rather than as placeholders, so well_code is
            // parameter 9, right after the eight data fields; adding a column means renumbering
            // it.
            String sql = "UPDATE " + db.DBTableName("WELLS") + " SET well_name=?,country=?,units=?,type=?,td=?,rte=?,"
                    + "datum=?,kicko=?," + audit.sqlUpdate(db, stmt, false) + " WHERE well_code=?";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setString(1, wellName);
                ps.setString(2, country);
                ps.setString(3, String.valueOf(units));
                ps.setString(4, String.valueOf(type));
                ps.setDouble(5, td);
                ps.setDouble(6, rte);
                ps.setInt(7, datum);
                ps.setDouble(8, kicko);
                ps.setString(9, wellCode);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            // The description lives in WELL_IDENT, so a second statement writes it, keyed by the
            // same well code.
            ps = db.getDatabase().prepareStatement(db.modQuery(
                    "UPDATE " + db.DBTableName("WELL_IDENT") + " SET descrip=? WHERE well_code=?"));
            try {
                ps.setString(1, descrip);
                ps.setString(2, wellCode);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        // STORED is set only after both updates succeed; an exception leaves the previous status.
        status = STORED;
    }

    /** Takes the details of the given header, keeping this one's code, and writes them. */
    void update(SBdb db, WellHeader header) throws SQLException {
        // Because copyDetails leaves wellCode alone, the WHERE clause in update targets this
        // header's row, not the other's.
        copyDetails(header);
        update(db);
    }

    /**
     * Fills the header from the row of its well code in WELLS_MASTER, when the database has one.
     * Columns named as those of WELLS are read; date values become text through df.
     * @param overwrite true to replace values already set, false to fill only empty ones
     */
    void updateFromMaster(SBdb db, SimpleDateFormat df, boolean overwrite) throws SQLException {
        // Nothing happens unless a master table exists and field names are configured; that field
        // list, not the result set, decides which columns are read.
        if (!db.hasWellsMaster() || db.wellMasterFields.isEmpty()) return;
        String sql = "SELECT * FROM " + db.DBTableName("WELLS_MASTER") + " WHERE well_code=?";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setString(1, wellCode);
            ResultSet rs = ps.executeQuery();
            // A well code missing from the master leaves the header unchanged, and the finally
            // block still closes the statement.
            if (!rs.next()) return;
            for (Object field : db.wellMasterFields) {
                String column = field.toString();
                Object value = rs.getObject(column);
                if (value == null) continue;
                // Dates are formatted with df so that every value reaches the switch as text;
                // numbers become text here and are parsed back below.
                String strg = (value instanceof Date) ? df.format((Date) value) : value.toString().trim();
                if (strg.isEmpty()) continue;
                // Column names are lower-cased under the English locale so that the match does not
                // depend on the default locale.
                switch (column.toLowerCase(Locale.ENGLISH)) {
                    case "well_name":
                        if (overwrite || wellName.isEmpty()) wellName = strg;
                        break;
                    case "country":
                        if (overwrite || country.isEmpty()) country = strg;
                        break;
                    case "units":
                        // Units and type change only when overwriting, since they always hold a
                        // value and cannot be told apart from unset.
                        if (overwrite) units = flag(strg, units);
                        break;
                    case "type":
                        if (overwrite) type = flag(strg, type);
                        break;
                    case "td":
                        // A non-numeric value in a numeric column throws NumberFormatException out
                        // of this method.
                        if (overwrite || td == 0) td = Double.parseDouble(strg);
                        break;
                    case "rte":
                        if (overwrite || rte == 0) rte = Double.parseDouble(strg);
                        break;
                    case "datum":
                        // Parsed as a double and then truncated, so "2.0" gives datum type 2.
                        if (overwrite || datum == 0) datum = (int) Double.parseDouble(strg);
                        break;
                    case "kicko":
                        if (overwrite || kicko == 0) kicko = Double.parseDouble(strg);
                        break;
                    default:
                        break;
                }
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Sets the status against the linked database well, field by field (MergeStatus): STORED if
     * the headers agree, PARTSTORED if only this one holds a value (the linked header needs
     * updating), CONFLICT if both hold different values or units or types differ. A value that
     * only the linked header holds is taken, so that the update does not blank it.
     */
    void updateStatus(SBdb db, Well link) {
        WellHeader h = link.getHeader();
        // Differing units or types start the merge as CONFLICT; otherwise it starts as STORED and
        // the field comparisons decide.
        MergeStatus m = new MergeStatus(units == h.units && type == h.type ? STORED : CONFLICT);
        // Each field is replaced by what its compare call returns, and m.getStatus at the end
        // gives the combined status.
        wellName = m.compareStringField("Well name", wellName, h.wellName, true);
        country = m.compareStringField("Country", country, h.country, true);
        descrip = m.compareStringField("Description", descrip, h.descrip, false);
        td = m.compareDoubleField("TD", td, h.td);
        rte = m.compareDoubleField("Datum elevation", rte, h.rte);
        datum = m.compareIntField("Datum type", datum, h.datum);
        kicko = m.compareDoubleField("Kick-off depth", kicko, h.kicko);
        status = m.getStatus();
    }

    /**
     * The units parameter, not this.units, sets how depths are shown, while this.units is written
     * as stored; DEX adds the section heading line.
     */
    void writeDEX(FileWriter out, String eol, boolean DEX, SimpleDateFormat sdf, char units) throws IOException {
        if (DEX) out.write("[WELL " + wellName + "]" + eol);
        out.write("Well name = " + wellName + eol);
        out.write("Well code = " + wellCode + eol);
        if (country.length() > 0) out.write("Country = " + country + eol);
        if (descrip.length() > 0) out.write("Description = " + descrip + eol);
        out.write("Units = " + this.units + eol);
        out.write("Type = " + type + eol);
        if (td > 0) out.write("TD = " + SB.getDepthString(td, units, 3, type).trim() + eol);
        // RTE is always formatted as a well depth ('W'), whatever the header's type.
        if (rte != 0) out.write("Datum elevation = " + SB.getDepthString(rte, units, 3, 'W').trim() + eol);
        // Datum types 1 to 3 map to KB, SL and SB, so 2 writes "Datum type = SL"; any other value
        // is left out.
        if (datum >= 1 && datum <= 3) out.write("Datum type = " + new String[] {"KB", "SL", "SB"}[datum - 1] + eol);
        if (kicko > 0) out.write("Kick-off depth = " + SB.getDepthString(kicko, units, 3, type).trim() + eol);
        if (audit.created != null) out.write("Created = " + sdf.format(audit.created) + eol);
        if (audit.modified != null) out.write("Modified = " + sdf.format(audit.modified) + eol);
        out.write(eol);
    }

    /** Writes the header elements; depths are in metres. Returns the user IDs of the audit. */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent) throws IOException {
        // Builds an indent of exactly indent spaces; zero or a negative value gives none.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<WellCode>" + SB.getXMLstring(wellCode) + "</WellCode>\n");
        if (country.length() > 0) out.write(ind + "<Country>" + SB.getXMLstring(country) + "</Country>\n");
        if (descrip.length() > 0) out.write(ind + "<Description>" + SB.getXMLstring(descrip) + "</Description>\n");
        out.write(ind + "<Units>" + units + "</Units>\n");
        out.write(ind + "<Type>" + type + "</Type>\n");
        // Numbers are written with Double.toString, which parseXML reads back with
        // Double.parseDouble.
        out.write(ind + "<TD>" + td + "</TD>\n");
        out.write(ind + "<RTE>" + rte + "</RTE>\n");
        out.write(ind + "<Datum>" + datum + "</Datum>\n");
        out.write(ind + "<KickOff>" + kicko + "</KickOff>\n");
        return audit.writeXML(out, indent);
    }

    /** Reads the header elements written by writeXML. */
    void parseXML(Element xml) throws ParseException {
        // A null element leaves the header unchanged; each child is passed by name to the
        // two-argument parseXML, so element order does not matter.
        if (xml == null) return;
        for (Object child : xml.getChildren()) {
            Element el = (Element) child;
            parseXML(el.getTextNormalize(), el.getName());
        }
    }

    /** Sets the field of one header element from its text; other elements are ignored. */
    void parseXML(String chars, String element) throws ParseException {
        // Null text is treated as empty, so an empty numeric element fails to parse and becomes a
        // ParseException.
        String strg = (chars == null) ? "" : chars.trim();
        try {
            switch (element) {
                // WellCode goes through its setter, while Country and Description are assigned
                // directly because strg is already trimmed.
                case "WellCode": setWellCode(strg); break;
                case "Country": country = strg; break;
                case "Description": descrip = strg; break;
                case "Units": units = flag(strg, units); break;
                case "Type": type = flag(strg, type); break;
                case "TD": td = Double.parseDouble(strg); break;
                case "RTE": rte = Double.parseDouble(strg); break;
                case "Datum": datum = Integer.parseInt(strg); break;
                case "KickOff": kicko = Double.parseDouble(strg); break;
                default: break;
            }
        } catch (NumberFormatException nfe) {
            // The error offset is 0 because no position in the text is tracked; for example,
            // <TD>abc</TD> gives "Bad value for well header element TD: abc".
            throw new ParseException("Bad value for well header element " + element + ": " + strg, 0);
        }
    }
}
