/*
 * Models a lithology qualifier at a single depth, with a type, an alignment and a plot position,
 * and keeps it in step with its SBQLITH rows. It mirrors LithInterval, with the same kinds of
 * constructor, the XML unit and lithology helpers borrowed from it, and DEX and XML writers. Its
 * status test looks for an identical qualifier rather than for overlaps. Its delete removes rows
 * matched by depth window, type, alignment and lithology.
 */
package model2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * A lithology qualifier at one depth of a well (table SBQLITH: well_id, top_depth, type,
 * alignment, plotpos, lith_id). A lith_id of 0 means it has no lithology.
 */
public class LithQualifier extends LithBase {

    /** Type code, as stored in SBQLITH.type. */
    char qType;
    /** Alignment code, as stored in SBQLITH.alignment. */
    char alignment;
    /** Plot position across the lithology column. */
    float xPlotPos;

    /** A qualifier read from the database; the loader fills in its fields. */
    LithQualifier(SBdb db) {
        super(db);
        status = STORED;
    }

    /** A copy of the given qualifier in another database, not stored there. */
    LithQualifier(SBdb db, LithQualifier qual) throws SQLException, SBException {
        // The fields are copied one by one and the lithology is swapped for the target database's
        // own; the copy is NOTSTORED until it is stored.
        super(db);
        topDepth = qual.topDepth;
        qType = qual.qType;
        alignment = qual.alignment;
        xPlotPos = qual.xPlotPos;
        desc = lithologyIn(db, qual.desc);
    }

    /** A copy of the given qualifier, stored for the well in the given database. */
    LithQualifier(SBdb db, int wellID, LithQualifier qual) throws SQLException, SBException {
        this(db, qual);
        store(wellID);
    }

    /** A qualifier read from an XML LithologyQualifier element. */
    LithQualifier(SBdb db, Element xml) throws SQLException, SBException {
        super(db);
        char units = LithInterval.xmlUnits(xml);
        // Depth is required: a missing or non-numeric Depth makes parseDouble throw, while Type,
        // Alignment and PlotPosition are optional.
        topDepth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("Depth")), units);
        String strg = xml.getChildTextNormalize("Type");
        // Only the first character is kept; an absent element leaves the char 0, which writeXML
        // treats as not set and omits.
        if (strg != null && !strg.isEmpty()) qType = strg.charAt(0);
        strg = xml.getChildTextNormalize("Alignment");
        if (strg != null && !strg.isEmpty()) alignment = strg.charAt(0);
        strg = xml.getChildTextNormalize("PlotPosition");
        // A non-numeric PlotPosition makes parseFloat throw; an absent one leaves 0.
        if (strg != null && !strg.isEmpty()) xPlotPos = Float.parseFloat(strg);
        desc = LithInterval.xmlLithology(db, xml);
    }

    /** The ID of the lithology, 0 if there is none. */
    public int getLithCode() {
        return desc == null ? 0 : desc.getLithID();
    }

    public String getSortEntry() {
        return depthEntry(topDepth);
    }

    boolean sameAs(LithQualifier qual) {
        // Every field must match: the plot position exactly as a float, and the depth to the
        // millimetre through the sort entry.
        return qual.getSortEntry().equals(getSortEntry()) && qual.getLithCode() == getLithCode()
                && qual.qType == qType && qual.alignment == alignment && qual.xPlotPos == xPlotPos;
    }

    void updateStatus(List<LithBase> list, boolean isLink) {
        status = NOTSTORED;
        // The qualifier skips itself, and intervals never match. In its own list an identical
        // qualifier is a duplicate and so a CONFLICT; in a linked well's list it means STORED.
        for (LithBase base : list) {
            if (base != this && base instanceof LithQualifier && sameAs((LithQualifier) base)) {
                status = isLink ? STORED : CONFLICT;
                return;
            }
        }
    }

    void store(int wellID) throws SQLException {
        // A qualifier that is already STORED is not inserted again, and without a connection
        // nothing is written.
        if (status == STORED || db == null || !db.isConnected()) return;
        String sql = "INSERT INTO " + db.DBTableName("SBQLITH")
                + " (well_id,top_depth,type,alignment,plotpos,lith_id) VALUES (?,?,?,?,?,?)";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, topDepth);
            // The char codes go into the table as one-character strings.
            ps.setString(3, String.valueOf(qType));
            ps.setString(4, String.valueOf(alignment));
            ps.setFloat(5, xPlotPos);
            ps.setInt(6, getLithCode());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // Reached only after a successful insert.
        status = STORED;
    }

    void delete(int wellID, Statement stmt) throws SQLException {
        if (db == null || !db.isConnected()) return;
        Connection con = (stmt != null) ? stmt.getConnection() : db.getDatabase();
        // The plot position is not part of the match, so qualifiers that differ only in it are all
        // removed; the depth matches within a ±SMALL window.
        String sql = "DELETE FROM " + db.DBTableName("SBQLITH") + " WHERE well_id=?"
                + " AND top_depth>? AND top_depth<? AND type=? AND alignment=? AND lith_id=?";
        PreparedStatement ps = con.prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, topDepth - Sample.SMALL);
            ps.setDouble(3, topDepth + Sample.SMALL);
            ps.setString(4, String.valueOf(qType));
            ps.setString(5, String.valueOf(alignment));
            ps.setInt(6, getLithCode());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        status = NOTSTORED;
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        out.write("[LITHOLOGY QUALIFIER]" + eol);
        out.write("Depth = " + SB.getDepthString(topDepth, units, 3, 'W').trim() + eol);
        out.write("Type = " + qType + eol);
        out.write("Alignment = " + alignment + eol);
        out.write("Plot position = " + xPlotPos + eol);
        if (desc != null) {
            out.write("Lithology = " + desc.getDescr() + eol);
            out.write("  Lithology code : " + desc.getLithID() + eol);
        }
        out.write(eol);
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<LithologyQualifier Units=\"" + units + "\">\n");
        out.write(ind + "   <Depth>" + SB.convFromM(topDepth, units) + "</Depth>\n");
        // Type and alignment are written only when set, so reading the file back leaves them at
        // char 0.
        if (qType != 0) out.write(ind + "   <Type>" + SB.getXMLstring(String.valueOf(qType)) + "</Type>\n");
        if (alignment != 0) out.write(ind + "   <Alignment>" + SB.getXMLstring(String.valueOf(alignment)) + "</Alignment>\n");
        // PlotPosition is always written, in Float.toString form, which parseFloat reads back.
        out.write(ind + "   <PlotPosition>" + xPlotPos + "</PlotPosition>\n");
        if (desc != null) {
            out.write(ind + "   <LithologyID>" + desc.getLithID() + "</LithologyID>\n");
            out.write(ind + "   <Lithology>" + SB.getXMLstring(desc.getDescr()) + "</Lithology>\n");
        }
        out.write(ind + "</LithologyQualifier>\n");
    }

    @Override
    public String toString() {
        return String.format("%.3f m %c %s", topDepth, qType, desc == null ? "" : desc.getDescr());
    }
}
