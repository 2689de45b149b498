/*
 * Holds one well marker at a depth kept in metres. A marker is built from a database row, an XML
 * element, a copy, or a workspace marker, which is inserted at once. Depths are converted to
 * metres on XML input and back to the requested units on output. The status field records whether
 * the marker is stored and, after updateStatus, how it compares with a list of markers. The sort
 * entry, made of the depth entry and the upper-cased name, is the key both for sorting and for
 * matching.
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
 * A seismic marker of a well (table WELLSMARK: well_id, depth, name and the audit columns): the
 * depth in metres at which the well meets a named seismic horizon.
 */
public class SeismicMarker implements SbugsStatus, SortEntry {

    double depth;
    String name = "";
    Audit audit = new Audit();
    /**
     * New markers start as NOTSTORED; the ResultSet constructor and insert set them to STORED.
     */
    Color status = NOTSTORED;

    /** A marker read from a row of WELLSMARK. */
    SeismicMarker(ResultSet rs) throws SQLException {
        depth = rs.getDouble("depth");
        String strg = rs.getString("name");
        name = (strg == null) ? "" : strg.trim();
        audit = new Audit(rs);
        status = STORED;
    }

    /** A marker read from an XML SeismicMarker element. */
    SeismicMarker(SBdb db, Element xml) throws ParseException, SQLException, SBException {
        char units = LithInterval.xmlUnits(xml);
        // Depth is read in the element's units and converted to metres before it is kept.
        depth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("Depth")), units);
        String strg = xml.getChildTextNormalize("Name");
        if (strg != null) name = strg;
        Element el = xml.getChild("Audit");
        if (el != null) audit = new Audit(db, el);
    }

    /** A copy of the given marker, not stored. */
    SeismicMarker(SeismicMarker marker) {
        depth = marker.depth;
        name = marker.name;
        // The copy keeps the NOTSTORED default rather than the source's status, and gets its own
        // Audit built from the source's.
        audit = new Audit(marker.audit);
    }

    /** A copy of the given workspace marker, stored for the well in the database. */
    SeismicMarker(SBdb db, SBdb ws, int wellID, SeismicMarker wsMarker) throws SQLException, SBException {
        depth = wsMarker.depth;
        name = wsMarker.name;
        audit = new Audit(db, ws, wsMarker.audit);
        // Inserting here leaves the new marker STORED as soon as construction finishes.
        insert(db, wellID);
    }

    public double getDepth() {
        return depth;
    }

    public String getSortEntry() {
        // Two markers match when their depth entries are the same and their names agree regardless
        // of case.
        return LithBase.depthEntry(depth) + name.toUpperCase();
    }

    /**
     * Sets the status against a list of markers. In its own list a marker repeated is a CONFLICT.
     * Against another well's list, the same marker at the same depth is STORED and the same name at
     * another depth a CONFLICT; otherwise the marker is NOTSTORED.
     */
    void updateStatus(Markers markers) {
        status = NOTSTORED;
        // own tells whether the list is this marker's own list. In that case, any other entry with
        // the same sort key is a duplicate.
        boolean own = markers.getList().contains(this);
        for (SeismicMarker marker : markers.getList()) {
            if (marker == this) continue;
            if (marker.getSortEntry().equals(getSortEntry())) {
                status = own ? CONFLICT : STORED;
                return;
            }
        }
        // The name check runs only against another well's list, because in its own list the marker
        // would match itself here. Example: A at 1000 m checked against a list holding A at 1010 m
        // finds no sort-key match but a name match, so it becomes CONFLICT.
        if (!own) {
            for (SeismicMarker marker : markers.getList()) {
                if (marker.name.equalsIgnoreCase(name)) {
                    status = CONFLICT;
                    return;
                }
            }
        }
    }

    void insert(SBdb db, int wellID) throws SQLException {
        // The plain Statement is passed to audit.sqlInsert and is closed only after the prepared
        // insert has run.
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("WELLSMARK") + " (well_id,depth,name,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?," + audit.sqlInsert(db, stmt) + ")";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setDouble(2, depth);
                ps.setString(3, name);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        // The status changes only if the insert did not throw.
        status = STORED;
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        out.write("[MARKER " + name + "]" + eol);
        // The depth is converted from metres to the given units and trimmed.
        out.write("Depth = " + SB.getDepthString(depth, units, 3, 'W').trim() + eol);
        out.write(eol);
    }

    void writeXML(BufferedWriter out, String ind, char units) throws IOException {
        out.write(ind + "<SeismicMarker Units=\"" + units + "\">\n");
        out.write(ind + "   <Name>" + SB.getXMLstring(name) + "</Name>\n");
        out.write(ind + "   <Depth>" + SB.convFromM(depth, units) + "</Depth>\n");
        out.write(ind + "</SeismicMarker>\n");
    }

    @Override
    public String toString() {
        // The depth is always shown in metres, whatever the well's units.
        return String.format("%s %.3f m", name, depth);
    }
}
