/*
 * Wraps one row of table FAULTS, keyed by well, interpretation and sample, holding the throw, a
 * label and audit data. A fault is built in one of three ways: from values the caller has already
 * read, as a new record that is inserted at once, or by loading the row for a given sample. copy
 * and mergeSamples change a fault that already exists in memory. The well and interpretation IDs
 * are not kept in the object, so inserting and deleting need the caller to pass them in. Nothing
 * touches the database while the model is unconnected.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import util.SBException;

/**
 * A fault picked at a sample of a well in one interpretation (table FAULTS), with its throw and
 * a label.
 */
public class Fault {

    private final SBdb sbdb;
    private Sample sample;
    private double faultThrow;
    private String label;
    private Audit audit;

    /** Fault read from the database by the caller */
    Fault(SBdb sbdb, Sample sample, double faultThrow, String label, Audit audit) {
        this.sbdb = sbdb;
        this.sample = sample;
        this.faultThrow = faultThrow;
        this.label = label;
        // A null audit is replaced by a fresh Audit, so getUpdated never dereferences null.
        this.audit = audit != null ? audit : new Audit();
    }

    /** New fault, stored in the database when the model is connected */
    Fault(SBdb sbdb, Sample sample, int wellID, double faultThrow, String label, int interpID) throws SQLException {
        this(sbdb, sample, faultThrow, label, new Audit());
        // In an unconnected model the new fault lives only in memory.
        if (!sbdb.isConnected()) {
            return;
        }
        // This Statement is only handed to audit.sqlInsert while the SQL text is built, and it is
        // closed in the outer finally, after ps.
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + sbdb.DBTableName("FAULTS") + " (well_id,interp_id,samp_id,throw,label,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setInt(2, interpID);
                ps.setInt(3, sample.getSampID());
                // The column takes whole numbers, so the throw is rounded half up: 12.4 is stored
                // as 12, 12.5 as 13 and -12.5 as -12.
                ps.setInt(4, (int) Math.round(faultThrow));
                ps.setString(5, label);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

    /** Fault at sample sampID of the well, loaded from the database */
    Fault(SBdb sbdb, Well well, int interpID, int sampID) throws SQLException, SBException {
        this.sbdb = sbdb;
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "SELECT throw,label," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("FAULTS")
                + " WHERE well_id=? AND interp_id=? AND samp_id=?"));
        try {
            ps.setInt(1, well.getWellID());
            ps.setInt(2, interpID);
            ps.setInt(3, sampID);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used, and a missing row is an SBException rather than
            // an empty fault.
            if (!rs.next()) {
                throw new SBException("No fault found at sample " + sampID + " of well " + well);
            }
            sample = well.getSample(sampID);
            // The value is read as an int, so a loaded fault always has a whole-number throw.
            faultThrow = rs.getInt("throw");
            label = rs.getString("label");
            audit = new Audit(rs);
        } finally {
            ps.close();
        }
    }

    /** Take over the values of a fault reloaded from the database */
    void copy(Fault fault) {
        // The audit object is shared with the other fault, not duplicated.
        sample = fault.sample;
        faultThrow = fault.faultThrow;
        label = fault.label;
        audit = fault.audit;
    }

    /** Remove this fault from the database; nothing is done in an unconnected model */
    void delete(int wellID, int interpID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName("FAULTS") + " WHERE well_id=? AND interp_id=? AND samp_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            // The key uses the ID of the sample the fault holds now, which may have been changed
            // by mergeSamples.
            ps.setInt(3, sample.getSampID());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Replace the donor sample by the target; true if this fault was at the donor sample */
    boolean mergeSamples(Sample donor, Sample target) {
        // The samples are compared by identity, not equals, so only the same Sample object counts
        // as the donor.
        if (sample == donor) {
            sample = target;
            return true;
        }
        return false;
    }

    public Sample getSample() {
        return sample;
    }
    public double getThrow() {
        return faultThrow;
    }
    /** @return the label of the fault, or null */
    public String getLabel() {
        return label;
    }
    Date getUpdated() {
        return audit.updated;
    }

    @Override
    public String toString() {
        // The result reads "label sample", or just the sample when the label is null or empty.
        return (label != null && !label.isEmpty() ? label + " " : "") + sample;
    }
}
