/*
 * Keeps a well's core shift points, each a depth and a shift in metres, sorted by depth with at
 * most one point per depth within Sample.SMALL. A table comes from the CORESHIFT rows of a well,
 * from a copy of another table, or from an XML CoreShift element. add and store write points to
 * CORESHIFT, and each point's stored flag tells which points still need writing. getCorrectedDepth
 * interpolates a shift for any depth, and writeXML writes the element form that the XML
 * constructor reads back.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import util.SB;

/**
 * The core shift table of a well (table CORESHIFT: well_id, depth, shift): the shift to add to a
 * core or cuttings depth to correct it, at given depths, in metres and in order of depth.
 */
public class Coreshift {

    /** The shift at one depth. */
    public static class CoreShiftDepth {
        final double depth;
        final double shift;
        /**
         * True once the point is in the database for the well: read points start true, copied and
         * XML points start false, and write sets it.
         */
        boolean stored;

        CoreShiftDepth(double depth, double shift, boolean stored) {
            this.depth = depth;
            this.shift = shift;
            this.stored = stored;
        }
    }

    private final SBdb db;
    private final List<CoreShiftDepth> shifts = new ArrayList<>();

    /** The table stored for the well; empty without a connection. */
    Coreshift(SBdb db, int wellID) throws SQLException {
        this.db = db;
        // With no connection or a well ID of 0 or less, the table stays empty instead of failing.
        if (db == null || !db.isConnected() || wellID <= 0) return;
        String sql = "SELECT depth,shift FROM " + db.DBTableName("CORESHIFT") + " WHERE well_id=? ORDER BY depth";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) shifts.add(new CoreShiftDepth(rs.getDouble("depth"), rs.getDouble("shift"), true));
        } finally {
            ps.close();
        }
    }

    /** A copy of another well's table, not stored. */
    Coreshift(SBdb db, Coreshift coreshift) {
        this.db = db;
        // Copies are marked unstored, so a later store writes them for the new well.
        for (CoreShiftDepth d : coreshift.shifts) shifts.add(new CoreShiftDepth(d.depth, d.shift, false));
    }

    /** The table read from an XML CoreShift element. */
    Coreshift(SBdb db, Element xml) {
        this.db = db;
        // Depths and values are converted from the units of the element to metres.
        char units = LithInterval.xmlUnits(xml);
        for (Iterator it = xml.getChildren("Shift").iterator(); it.hasNext();) {
            Element el = (Element) it.next();
            // Goes through insert, so XML points out of order are sorted, and a repeated depth
            // keeps the last point.
            insert(new CoreShiftDepth(SB.convToM(Double.parseDouble(el.getChildTextNormalize("Depth")), units),
                    SB.convToM(Double.parseDouble(el.getChildTextNormalize("Value")), units), false));
        }
    }

    public int getSize() {
        return shifts.size();
    }

    public CoreShiftDepth get(int i) {
        return shifts.get(i);
    }

    /** Puts the point in depth order, replacing a point at the same depth. */
    private void insert(CoreShiftDepth d) {
        int i = 0;
        while (i < shifts.size() && shifts.get(i).depth < d.depth - Sample.SMALL) i++;
        if (i < shifts.size() && Math.abs(shifts.get(i).depth - d.depth) < Sample.SMALL) shifts.set(i, d);
        else shifts.add(i, d);
    }

    /**
     * Sets the shift at a depth, replacing any shift at that depth, and writes it to the database
     * for the well when connected.
     */
    void add(int wellID, double depth, double shift) throws SQLException {
        CoreShiftDepth d = new CoreShiftDepth(depth, shift, false);
        insert(d);
        // Without a connection the point stays unstored until store writes it.
        if (db != null && db.isConnected()) write(wellID, d);
    }

    /** Writes the point for the well, in place of any stored at its depth. */
    private void write(int wellID, CoreShiftDepth d) throws SQLException {
        // The delete covers the open range of ±SMALL, the same test insert uses for the same
        // depth, so the replaced point leaves no old row behind.
        String sql = "DELETE FROM " + db.DBTableName("CORESHIFT") + " WHERE well_id=? AND depth>? AND depth<?";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, d.depth - Sample.SMALL);
            ps.setDouble(3, d.depth + Sample.SMALL);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        sql = "INSERT INTO " + db.DBTableName("CORESHIFT") + " (well_id,depth,shift) VALUES (?,?,?)";
        ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, d.depth);
            ps.setDouble(3, d.shift);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        d.stored = true;
    }

    /** Writes the points not yet stored to the database for the well. */
    void store(int wellID) throws SQLException {
        if (db == null || !db.isConnected()) return;
        for (CoreShiftDepth d : shifts) {
            // Each write deletes and then inserts, so a point is never stored twice at one depth.
            if (!d.stored) write(wellID, d);
        }
    }

    /**
     * The depth corrected by the shift at it: interpolated between the depths of the table, and
     * that of the nearest end outside them. Without a table the depth is unchanged.
     */
    public double getCorrectedDepth(double depth) {
        if (shifts.isEmpty()) return depth;
        CoreShiftDepth first = shifts.get(0), last = shifts.get(shifts.size() - 1);
        // Outside the table the end shift is used unchanged. For example, with points (100, 2) and
        // (200, 4), a depth of 50 gives 52 and a depth of 250 gives 254.
        if (depth <= first.depth) return depth + first.shift;
        if (depth >= last.depth) return depth + last.shift;
        CoreShiftDepth above = first;
        for (CoreShiftDepth d : shifts) {
            if (d.depth >= depth) {
                // The fraction of the way between the two points. For example, depth 150 between
                // (100, 2) and (200, 4) gives f = 0.5, a shift of 3 and a result of 153. Two
                // points at equal depths give f = 0, so there is no division by zero.
                double f = (d.depth > above.depth) ? (depth - above.depth) / (d.depth - above.depth) : 0;
                return depth + above.shift + (d.shift - above.shift) * f;
            }
            above = d;
        }
        // Never reached: here the depth lies above the last point, so the loop always returns.
        return depth + last.shift;
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // An empty table writes no element at all.
        if (shifts.isEmpty()) return;
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        out.write(ind + "<CoreShift Units=\"" + units + "\">\n");
        for (CoreShiftDepth d : shifts) {
            out.write(ind + "   <Shift><Depth>" + SB.convFromM(d.depth, units) + "</Depth><Value>"
                    + SB.convFromM(d.shift, units) + "</Value></Shift>\n");
        }
        out.write(ind + "</CoreShift>\n");
    }
}
