/*
 * Loads all log curves of a well and their traces in two queries. First the LOG_CURVE rows are
 * read, each curve indexed by its curve_id in a map. Then every LOG_TRACE row of the well's curves
 * is read through a join on curve_id and appended to its curve. Ordering by curve_id and then
 * depth gives each trace in depth order.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The log curves of a well, read with their traces from LOG_CURVE (curve_id, well_id, abr) and
 * LOG_TRACE (curve_id, depth, value).
 */
public class Curves {

    private final List<Curve> curves = new LinkedList<>();

    /** Loads the curves of the well; a well not in a connected database has none. */
    Curves(SBdb db, Well well) throws SQLException {
        // A well with no connected database, or with an ID of 0 or less, gets an empty list.
        if (db == null || !db.isConnected() || well.getWellID() <= 0) return;
        // Needed only during the load, to route trace rows to their curves.
        Map<Integer, Curve> byID = new HashMap<>();
        String sql = "SELECT curve_id,abr FROM " + db.DBTableName("LOG_CURVE") + " WHERE well_id=? ORDER BY curve_id";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, well.getWellID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Curve curve = new Curve(rs.getString("abr"));
                byID.put(rs.getInt("curve_id"), curve);
                curves.add(curve);
            }
        } finally {
            ps.close();
        }
        // One joined query fetches the traces of all the well's curves instead of one query per
        // curve.
        sql = "SELECT t.curve_id,t.depth,t.value FROM " + db.DBTableName("LOG_TRACE") + " t,"
                + db.DBTableName("LOG_CURVE") + " c WHERE c.well_id=? AND t.curve_id=c.curve_id ORDER BY t.curve_id,t.depth";
        ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, well.getWellID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Curve curve = byID.get(rs.getInt("curve_id"));
                // Rows whose curve_id was not returned by the first query are skipped.
                if (curve != null) curve.getTrace().add(new Curve.CurveValue(rs.getDouble("depth"), rs.getDouble("value")));
            }
        } finally {
            ps.close();
        }
    }

    public List<Curve> getCurves() {
        return curves;
    }
}
