/*
 * Holds age curves read from the AGE_CURVE and AGE_TRACE tables and writes them back. loadAll
 * reads every curve row first, then runs one prepared query per curve to fill its points in
 * ascending age. store inserts the curve row and all its points under a newly allocated ID, and
 * only then adopts that ID.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import util.SBException;

/**
 * A curve of values against age (table AGE_CURVE, points in AGE_TRACE), shown beside the
 * schemes of a chart.
 */
public class AgeCurve {

    /**
     * Not final, because store replaces it with the newly allocated ID.
     */
    private int curveID;
    private final String name;
    private Audit audit;
    /** Points in age order: {age, value} */
    private final List<double[]> trace = new LinkedList<>();

    private AgeCurve(int curveID, String name, Audit audit) {
        this.curveID = curveID;
        this.name = name;
        this.audit = audit;
    }

    /** @return the points in age order: {age, value} */
    public List<double[]> getTrace() {
        return trace;
    }

    /** Load the curves of the connected database, with their points, into the list */
    static void loadAll(SBdb db, List<AgeCurve> curves) throws SQLException, SBException {
        // All curve rows are read and the statement is closed before the points query, which is
        // reused for each curve by binding a new ID.
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery("SELECT curve_id,name," + Audit.sqlFieldString()
                    + " FROM " + db.DBTableName("AGE_CURVE") + " ORDER BY name"));
            while (rs.next()) {
                curves.add(new AgeCurve(rs.getInt("curve_id"), rs.getString("name"), new Audit(rs)));
            }
        } finally {
            stmt.close();
        }
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery("SELECT age,val FROM "
                + db.DBTableName("AGE_TRACE") + " WHERE curve_id=? ORDER BY age"));
        try {
            // The points query runs for every curve in the list, not only for those added by this
            // call.
            for (AgeCurve curve : curves) {
                ps.setInt(1, curve.curveID);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    curve.trace.add(new double[]{rs.getDouble("age"), rs.getDouble("val")});
                }
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /** Store the curve and its points in the connected database db, under a new ID */
    void store(SBdb db) throws SQLException, SBException {
        if (!db.isConnected()) {
            throw new SBException("Attempt to store age curve '" + name + "' in unconnected model");
        }
        // A new ID is always taken, even for a curve that already has one, so storing the same
        // curve twice gives two rows.
        int newID = db.nextControl("AGE_CURVE", "CURVE_ID");
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("AGE_CURVE") + " (curve_id,name," + Audit.sqlFieldString()
                    + ") VALUES (?,?," + audit.sqlInsert(db, stmt) + ")";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, newID);
                ps.setString(2, name);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
                + db.DBTableName("AGE_TRACE") + " (curve_id,age,val) VALUES (?,?,?)"));
        try {
            for (double[] point : trace) {
                ps.setInt(1, newID);
                ps.setDouble(2, point[0]);
                ps.setDouble(3, point[1]);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
        // The ID changes only after every insert has succeeded.
        curveID = newID;
    }

    public int getCurveID() {
        return curveID;
    }

    @Override
    public String toString() {
        return name;
    }
}
