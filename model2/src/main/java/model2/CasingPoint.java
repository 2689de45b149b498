/*
 * One casing shoe of a well: a depth in metres, a diameter text, audit fields and an SbugsStatus
 * colour. It is built from a CASING row (STORED), from an XML element, as an unstored copy, or as
 * a copy that is inserted at once. Casing orders points by getSortEntry. updateStatus sets the
 * status by comparing against a list, insert writes the row and marks the point STORED, and
 * writeDEX and writeXML export in the requested units.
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

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * A casing point of a well (table CASING: well_id, depth, diam and the audit columns): the depth
 * in metres of a casing shoe and the casing diameter, as listed in CASDIAM.
 */
public class CasingPoint implements SbugsStatus, SortEntry {

    double depth;
    String diam = "";
    Audit audit = new Audit();
    /**
     * Only the ResultSet constructor and insert set STORED; updateStatus may also set CONFLICT or
     * reset to NOTSTORED.
     */
    Color status = NOTSTORED;

    /** A casing point read from a row of CASING. */
    CasingPoint(ResultSet rs) throws SQLException {
        depth = rs.getDouble("depth");
        String strg = rs.getString("diam");
        // A null diameter becomes "", so later trim and length calls need no null check.
        diam = (strg == null) ? "" : strg.trim();
        audit = new Audit(rs);
        status = STORED;
    }

    /** A casing point read from an XML CasingPoint element. */
    CasingPoint(SBdb db, Element xml) throws ParseException, SQLException, SBException {
        char units = LithInterval.xmlUnits(xml);
        // The depth is converted to metres from the element's Units. A missing or non-numeric
        // Depth makes parseDouble throw.
        depth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("Depth")), units);
        String strg = xml.getChildTextNormalize("Diameter");
        if (strg != null) diam = strg;
        Element el = xml.getChild("Audit");
        // Without an Audit child the default Audit from the field initializer is kept.
        if (el != null) audit = new Audit(db, el);
    }

    /** A copy of the given casing point, not stored. */
    CasingPoint(CasingPoint point) {
        depth = point.depth;
        diam = point.diam;
        // The status stays NOTSTORED from the field initializer.
        audit = new Audit(point.audit);
    }

    /** A copy of the given workspace casing point, stored for the well in the database. */
    CasingPoint(SBdb db, SBdb ws, int wellID, CasingPoint wsPoint) throws SQLException, SBException {
        depth = wsPoint.depth;
        diam = wsPoint.diam;
        audit = new Audit(db, ws, wsPoint.audit);
        // The point is inserted during construction, so it is STORED on return; an SQLException
        // means no object is produced.
        insert(db, wellID);
    }

    public double getDepth() {
        return depth;
    }

    public String getSortEntry() {
        // Points count as the same depth when these entries are equal, so depth equality has the
        // resolution of depthEntry.
        return LithBase.depthEntry(depth);
    }

    /**
     * Sets the status against a list of casing points. In its own list a point at the depth of
     * another is a CONFLICT. Against another well's list, a point at the same depth is STORED when
     * the diameters agree and a CONFLICT when they differ; otherwise the point is NOTSTORED.
     */
    void updateStatus(Casing casing) {
        status = NOTSTORED;
        // CasingPoint does not override equals, so this is an identity test: is this very object
        // in the list?
        boolean own = casing.getList().contains(this);
        for (CasingPoint point : casing.getList()) {
            if (point != this && point.getSortEntry().equals(getSortEntry())) {
                // The first point at the same entry decides. In its own list any such point gives
                // CONFLICT whatever its diameter. Against another well, "9 5/8" and " 9 5/8 " give
                // STORED, while "9 5/8" against "13 3/8" gives CONFLICT.
                status = (!own && point.diam.trim().equalsIgnoreCase(diam.trim())) ? STORED : CONFLICT;
                return;
            }
        }
    }

    void insert(SBdb db, int wellID) throws SQLException {
        // This Statement is passed to audit.sqlInsert to build the audit values, and it stays open
        // until the insert is done.
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("CASING") + " (well_id,depth,diam,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?," + audit.sqlInsert(db, stmt) + ")";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setDouble(2, depth);
                ps.setString(3, diam);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        // Reached only when executeUpdate succeeded.
        status = STORED;
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        out.write("Casing Depth = " + SB.getDepthString(depth, units, 3, 'W').trim() + eol);
        if (diam.length() > 0) out.write("  Diameter : " + diam + eol);
    }

    void writeXML(BufferedWriter out, String ind, char units) throws IOException {
        out.write(ind + "<CasingPoint Units=\"" + units + "\">\n");
        out.write(ind + "   <Depth>" + SB.convFromM(depth, units) + "</Depth>\n");
        // The Units attribute records the units of the converted depth, so the XML constructor can
        // convert it back to metres.
        if (diam.length() > 0) out.write(ind + "   <Diameter>" + SB.getXMLstring(diam) + "</Diameter>\n");
        out.write(ind + "</CasingPoint>\n");
    }

    @Override
    public String toString() {
        return String.format("%.3f m %s", depth, diam);
    }
}
