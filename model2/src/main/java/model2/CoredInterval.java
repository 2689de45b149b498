/*
 * Holds one cored depth interval of a well, converts it between the CORES table, XML and DEX text,
 * and gives it a colour status from SbugsStatus. A core read from a row starts STORED. One read
 * from XML or copied starts NOTSTORED, and insert and delete set the status to match the row.
 * updateStatus compares a core with a Cores list to mark duplicates, agreement and overlaps.
 * Depths are always held in metres, and other units are converted only on XML input and output.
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
 * A cored interval of a well (table CORES: well_id, top_depth, base_depth, core_no and the audit
 * columns). Depths are in metres.
 */
public class CoredInterval implements SbugsStatus, SortEntry {

    double topDepth;
    double baseDepth;
    /** The core number, "" if none. */
    String corenum = "";
    Audit audit = new Audit();
    /**
     * One of the SbugsStatus colours; updateStatus, insert and delete keep it up to date.
     */
    Color status = NOTSTORED;

    /** A core read from a row of CORES. */
    CoredInterval(ResultSet rs) throws SQLException {
        topDepth = rs.getDouble("top_depth");
        baseDepth = rs.getDouble("base_depth");
        String strg = rs.getString("core_no");
        corenum = (strg == null) ? "" : strg.trim();
        audit = new Audit(rs);
        status = STORED;
    }

    /** A core read from an XML CoredInterval element. */
    CoredInterval(SBdb db, Element xml) throws ParseException, SQLException, SBException {
        // The Units attribute gives the depth units, which SB.convToM turns into metres. The
        // status stays NOTSTORED.
        char units = LithInterval.xmlUnits(xml);
        topDepth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("TopDepth")), units);
        baseDepth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("BaseDepth")), units);
        String strg = xml.getChildTextNormalize("CoreNumber");
        if (strg != null) corenum = strg;
        Element el = xml.getChild("Audit");
        if (el != null) audit = new Audit(db, el);
    }

    /** A copy of the given core, not stored. */
    CoredInterval(CoredInterval core) {
        topDepth = core.topDepth;
        baseDepth = core.baseDepth;
        corenum = core.corenum;
        audit = new Audit(core.audit);
    }

    /** A copy of the given workspace core, stored for the well in the database. */
    CoredInterval(SBdb db, SBdb ws, int wellID, CoredInterval wsCore) throws SQLException, SBException {
        topDepth = wsCore.topDepth;
        baseDepth = wsCore.baseDepth;
        corenum = wsCore.corenum;
        // The audit is built from the workspace core's audit for the target database before insert
        // uses it.
        audit = new Audit(db, ws, wsCore.audit);
        // insert writes the row and sets the status to STORED.
        insert(db, wellID);
    }

    public double getTopDepth() {
        return topDepth;
    }

    public double getBaseDepth() {
        return baseDepth;
    }

    public String getCorenum() {
        return corenum;
    }

    public String getSortEntry() {
        // Top and base depth entries are joined into one string, so two cores with equal strings
        // have the same depths as far as depthEntry tells. updateStatus relies on this.
        return LithBase.depthEntry(topDepth) + LithBase.depthEntry(baseDepth);
    }

    boolean overlaps(CoredInterval core) {
        // The test is strict with a Sample.SMALL margin, so cores that only touch do not overlap.
        // For example, 100-110 and 110-120: 100 < 120 - SMALL holds but 110 > 110 + SMALL fails,
        // so they do not overlap.
        return topDepth < core.baseDepth - Sample.SMALL && baseDepth > core.topDepth + Sample.SMALL;
    }

    /**
     * Sets the status against a list of cores. In its own list a core overlapping another is a
     * CONFLICT. Against another well's list, a core with the same depths is STORED when the core
     * numbers agree and a CONFLICT when they differ; an overlapping core is a CONFLICT, and
     * otherwise the core is NOTSTORED.
     */
    void updateStatus(Cores cores) {
        status = NOTSTORED;
        // The test uses list membership, which is identity since equals is not overridden here. It
        // tells this core's own list apart from another well's list.
        boolean own = cores.getList().contains(this);
        for (CoredInterval core : cores.getList()) {
            if (core == this) continue;
            if (!own && core.getSortEntry().equals(getSortEntry())) {
                // The first core with the same depths decides the status; core numbers are
                // compared without regard to case.
                status = core.corenum.equalsIgnoreCase(corenum) ? STORED : CONFLICT;
                return;
            }
        }
        // In its own list a core with the same depths as another also overlaps it (unless the
        // interval is shorter than 2 * SMALL), and so becomes a CONFLICT.
        for (CoredInterval core : cores.getList()) {
            if (core != this && overlaps(core)) {
                status = CONFLICT;
                return;
            }
        }
    }

    void insert(SBdb db, int wellID) throws SQLException {
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("CORES") + " (well_id,top_depth,base_depth,core_no,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setDouble(2, topDepth);
                ps.setDouble(3, baseDepth);
                ps.setString(4, corenum);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        status = STORED;
    }

    void delete(SBdb db, int wellID) throws SQLException {
        // Rows are matched by depths within Sample.SMALL, not by core number, so every row of the
        // well with about the same top and base is deleted.
        String sql = "DELETE FROM " + db.DBTableName("CORES") + " WHERE well_id=?"
                + " AND top_depth>? AND top_depth<? AND base_depth>? AND base_depth<?";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, topDepth - Sample.SMALL);
            ps.setDouble(3, topDepth + Sample.SMALL);
            ps.setDouble(4, baseDepth - Sample.SMALL);
            ps.setDouble(5, baseDepth + Sample.SMALL);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        status = NOTSTORED;
    }

    void writeDEX(FileWriter out, String eol, char units, char sectionType) throws IOException {
        // The section header is written even when the core number is empty, as "[CORE ]". A blank
        // line closes the section.
        out.write("[CORE " + corenum + "]" + eol);
        out.write("Top Depth = " + SB.getDepthString(topDepth, units, 3, sectionType).trim() + eol);
        out.write("Base Depth = " + SB.getDepthString(baseDepth, units, 3, sectionType).trim() + eol);
        if (corenum.length() > 0) out.write("Core number = " + corenum + eol);
        out.write(eol);
    }

    void writeXML(BufferedWriter out, String ind, char units) throws IOException {
        // Depths are converted from metres to the given units, and the Units attribute lets the
        // XML constructor convert them back. No Audit element is written here.
        out.write(ind + "<CoredInterval Units=\"" + units + "\">\n");
        out.write(ind + "   <TopDepth>" + SB.convFromM(topDepth, units) + "</TopDepth>\n");
        out.write(ind + "   <BaseDepth>" + SB.convFromM(baseDepth, units) + "</BaseDepth>\n");
        if (corenum.length() > 0) out.write(ind + "   <CoreNumber>" + SB.getXMLstring(corenum) + "</CoreNumber>\n");
        out.write(ind + "</CoredInterval>\n");
    }

    @Override
    public String toString() {
        return String.format("Core %s %.3f - %.3f m", corenum, topDepth, baseDepth);
    }
}
