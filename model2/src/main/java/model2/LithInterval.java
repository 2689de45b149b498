/*
 * Models a depth interval with one lithology and keeps it in step with its SBILITH rows. Entries
 * come from the database loader, from explicit depths, from a copy in another database or from an
 * XML element, and they can be written out as DEX text or as XML that the XML constructor reads
 * back. Depth comparisons use a tolerance of Sample.SMALL throughout, for neighbours and overlaps
 * and for finding rows to delete. updateStatus checks the interval against its own well's list or
 * a linked well's list and marks it STORED, NOTSTORED or CONFLICT.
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
 * A lithology interval of a well (table SBILITH: well_id, top_depth, base_depth, lith_id).
 */
public class LithInterval extends LithBase {

    /** Base depth in metres. */
    double baseDepth;

    /** An interval read from the database; the loader fills in its fields. */
    LithInterval(SBdb db) {
        super(db);
        status = STORED;
    }

    public LithInterval(SBdb db, double topDepth, double baseDepth, Lithology lithology) {
        super(db);
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
        this.desc = lithology;
    }

    /** A copy of the given interval in another database, not stored there. */
    LithInterval(SBdb db, LithInterval lith) throws SQLException, SBException {
        // The lithology is swapped for the target database's own object with the same ID; the new
        // interval is NOTSTORED until it is stored.
        this(db, lith.topDepth, lith.baseDepth, lithologyIn(db, lith.desc));
    }

    /** A copy of the given interval, stored for the well in the given database. */
    LithInterval(SBdb db, int wellID, LithInterval lith) throws SQLException, SBException {
        this(db, lith);
        // The copy constructor leaves the status NOTSTORED, so the insert happens whenever the
        // target is connected.
        store(wellID);
    }

    /** An interval read from an XML LithologyInterval element. */
    LithInterval(SBdb db, Element xml) throws SQLException, SBException {
        super(db);
        char units = xmlUnits(xml);
        // A missing or non-numeric TopDepth or BaseDepth makes parseDouble throw, so such an
        // element is rejected rather than read with depth 0.
        topDepth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("TopDepth")), units);
        baseDepth = SB.convToM(Double.parseDouble(xml.getChildTextNormalize("BaseDepth")), units);
        desc = xmlLithology(db, xml);
    }

    /** The Units attribute of an element, metres when absent. */
    static char xmlUnits(Element xml) {
        String strg = xml.getAttributeValue("Units");
        // Only the first character counts, so Units="ft" reads as 'f'.
        return (strg == null || strg.isEmpty()) ? 'M' : strg.charAt(0);
    }

    /** The lithology of an XML element, by its LithologyID; null when it has none. */
    static Lithology xmlLithology(SBdb db, Element xml) throws SQLException, SBException {
        String strg = xml.getChildTextNormalize("LithologyID");
        // An absent, empty or 0 LithologyID means no lithology; a non-numeric one makes parseInt
        // throw.
        if (strg == null || strg.isEmpty()) return null;
        int lithID = Integer.parseInt(strg);
        if (lithID == 0) return null;
        Lithology lith = db.getLithdesc().getLithology(lithID);
        // An ID unknown to the database still yields a Lithology carrying the element's own
        // description; it is not added to Lithdesc.
        if (lith == null) lith = new Lithology(lithID, xml.getChildTextNormalize("Lithology"));
        return lith;
    }

    public double getBaseDepth() {
        return baseDepth;
    }

    /** The ID of the lithology, 0 if there is none. */
    public int getLithCode() {
        return desc == null ? 0 : desc.getLithID();
    }

    /** Sets the lithology; a workspace lithology is replaced by the database lithology it is matched to. */
    public void setLithology(Lithology lithology) {
        // Only a workspace lithology with a link is replaced; an unlinked one is kept as it is.
        if (lithology instanceof WsLithology && ((WsLithology) lithology).getLink() != null) {
            lithology = ((WsLithology) lithology).getLink();
        }
        this.desc = lithology;
    }

    /** True if this interval ends where the given one starts. */
    public boolean isNeighbourAbove(LithInterval interval) {
        // The ends only need to lie within Sample.SMALL of each other, so a boundary that rounding
        // has shifted slightly still counts as shared.
        return interval != this && Math.abs(baseDepth - interval.topDepth) < Sample.SMALL;
    }

    /** True if this interval starts where the given one ends. */
    public boolean isNeighbourBelow(LithInterval interval) {
        return interval != this && Math.abs(topDepth - interval.baseDepth) < Sample.SMALL;
    }

    boolean overlaps(LithInterval interval) {
        // The SMALL margins keep touching intervals from overlapping: for 10–20 against 20–30, 10
        // < 30 - SMALL holds but 20 > 20 + SMALL fails.
        return topDepth < interval.baseDepth - Sample.SMALL && baseDepth > interval.topDepth + Sample.SMALL;
    }

    public String getSortEntry() {
        // Top comes before base, so intervals with the same top sort by base, and a qualifier's
        // entry at the same top is a prefix of this one.
        return depthEntry(topDepth) + depthEntry(baseDepth);
    }

    void updateStatus(List<LithBase> list, boolean isLink) {
        // The status is reset first, so a pass that finds nothing leaves NOTSTORED.
        status = NOTSTORED;
        if (!isLink) {
            for (LithBase base : list) {
                // Against its own list the interval skips itself and ignores qualifiers; one
                // overlap is enough for CONFLICT.
                if (base != this && base instanceof LithInterval && overlaps((LithInterval) base)) {
                    status = CONFLICT;
                    return;
                }
            }
            return;
        }
        // Against the linked well an exact depth match decides first: the same lithology ID gives
        // STORED, a different one CONFLICT.
        for (LithBase base : list) {
            if (base instanceof LithInterval && base.getSortEntry().equals(getSortEntry())) {
                status = (((LithInterval) base).getLithCode() == getLithCode()) ? STORED : CONFLICT;
                return;
            }
        }
        // With no exact match, any overlapping linked interval is a CONFLICT; intervals that only
        // touch are not.
        for (LithBase base : list) {
            if (base instanceof LithInterval && overlaps((LithInterval) base)) {
                status = CONFLICT;
                return;
            }
        }
    }

    void store(int wellID) throws SQLException {
        store(db, wellID);
    }

    /** Inserts this interval for the well into the given database, unless it is already stored. */
    void store(SBdb sbdb, int wellID) throws SQLException {
        // An interval already STORED is never inserted twice; without a target connection nothing
        // is written and the status stays as it was.
        if (status == STORED || sbdb == null || !sbdb.isConnected()) return;
        String sql = "INSERT INTO " + sbdb.DBTableName("SBILITH")
                + " (well_id,top_depth,base_depth,lith_id) VALUES (?,?,?,?)";
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, topDepth);
            ps.setDouble(3, baseDepth);
            ps.setInt(4, getLithCode());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // Set only after the insert succeeded; an SQLException leaves the status unchanged.
        status = STORED;
    }

    void delete(int wellID, Statement stmt) throws SQLException {
        if (db == null || !db.isConnected()) return;
        // When a statement is given, the delete runs on the same connection as the caller's
        // statement.
        Connection con = (stmt != null) ? stmt.getConnection() : db.getDatabase();
        // Rows are found by windows of ±SMALL around each depth, not by equality. Every row of the
        // well whose top and base fall within both windows is removed, whatever its lith_id.
        String sql = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=?"
                + " AND top_depth>? AND top_depth<? AND base_depth>? AND base_depth<?";
        PreparedStatement ps = con.prepareStatement(db.modQuery(sql));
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

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        out.write("[LITHOLOGY INTERVAL]" + eol);
        // Depths are formatted in the requested units and trimmed of padding; the lithology lines
        // appear only when there is a lithology.
        out.write("Top Depth = " + SB.getDepthString(topDepth, units, 3, 'W').trim() + eol);
        out.write("Base Depth = " + SB.getDepthString(baseDepth, units, 3, 'W').trim() + eol);
        if (desc != null) {
            out.write("Lithology = " + desc.getDescr() + eol);
            out.write("  Lithology code : " + desc.getLithID() + eol);
        }
        out.write(eol);
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<LithologyInterval Units=\"" + units + "\">\n");
        // Depths are converted from metres into the units named in the Units attribute, which
        // xmlUnits reads back when the file is loaded.
        out.write(ind + "   <TopDepth>" + SB.convFromM(topDepth, units) + "</TopDepth>\n");
        out.write(ind + "   <BaseDepth>" + SB.convFromM(baseDepth, units) + "</BaseDepth>\n");
        if (desc != null) {
            out.write(ind + "   <LithologyID>" + desc.getLithID() + "</LithologyID>\n");
            out.write(ind + "   <Lithology>" + SB.getXMLstring(desc.getDescr()) + "</Lithology>\n");
        }
        out.write(ind + "</LithologyInterval>\n");
    }

    @Override
    public String toString() {
        return String.format("%.3f - %.3f m %s", topDepth, baseDepth, desc == null ? "" : desc.getDescr());
    }

    /** An interval to be made. */
    public static class Builder extends LithBase.Builder {

        private final double baseDepth;

        public Builder(SBdb db, double topDepth, Lithology lithology, double baseDepth) {
            super(db, topDepth, lithology);
            this.baseDepth = baseDepth;
        }

        /** The depths of the given interval with another lithology. */
        public static Builder copyOf(LithInterval interval, Lithology lithology) {
            // The builder takes the interval's database, so the new entry belongs where the old
            // one does.
            return new Builder(interval.db, interval.topDepth, lithology, interval.baseDepth);
        }

        public double getBaseDepth() {
            return baseDepth;
        }

        @Override
        public LithInterval build() {
            return new LithInterval(db, topDepth, baseDepth, lithology);
        }
    }
}
