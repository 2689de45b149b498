/*
 * Holds a sample's lithology units, reports how far they are stored, and writes them to the
 * SBSLITH table. The status field caches the result of getStatus(other). Both add and store reset
 * it to UNKNOWN, so getStatus() falls back to counting the units' stored flags. store deletes the
 * sample's rows through clear and then inserts one row per unit, so after it succeeds the table
 * matches the list. updateLithology swaps in copies of the given units and then stores them.
 */
package model2;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import util.SbugsStatus;

/**
 * The lithologies of a sample with their percentages (table SBSLITH: well_id, samp_id, lith_id,
 * percnt and the audit columns).
 */
public class SampleLithology {

    /** The units of the sample; the list is live */
    final List<SampleLithologyUnit> lithology = new LinkedList<>();
    /** Set by comparison with another sample's lithology; UNKNOWN until then */
    private Color status = SbugsStatus.UNKNOWN;

    /**
     * The live list of units.
     */
    public List<SampleLithologyUnit> getLithology() {
        // Callers that change this list directly do not reset the cached status, unlike add.
        return lithology;
    }

    void add(SampleLithologyUnit unit) {
        lithology.add(unit);
        // A comparison made before a unit was added no longer holds, so the cached status is
        // dropped.
        status = SbugsStatus.UNKNOWN;
    }

    /**
     * The status found by the last comparison, or else STORED when every unit is stored,
     * NOTSTORED when none is and PARTSTORED otherwise.
     */
    public Color getStatus() {
        if (status != SbugsStatus.UNKNOWN) {
            return status;
        }
        // Example: three units with two stored flags set give PARTSTORED. An empty list gives
        // NOTSTORED, because nStored stays 0.
        int nStored = 0;
        for (SampleLithologyUnit unit : lithology) {
            if (unit.stored) {
                nStored++;
            }
        }
        if (nStored == 0) {
            return SbugsStatus.NOTSTORED;
        }
        return nStored == lithology.size() ? SbugsStatus.STORED : SbugsStatus.PARTSTORED;
    }

    /**
     * Compares these units with the lithology of the matching sample in another database: STORED
     * when both hold the same lithologies and percentages, CONFLICT when they differ, NOTSTORED
     * when there is nothing to compare with.
     */
    public Color getStatus(SampleLithology other) {
        if (other == null || other.lithology.isEmpty()) {
            status = SbugsStatus.NOTSTORED;
        } else if (sameUnits(other)) {
            status = SbugsStatus.STORED;
        } else {
            status = SbugsStatus.CONFLICT;
        }
        return status;
    }

    private boolean sameUnits(SampleLithology other) {
        // Units are matched by lith_id and percent, regardless of order. For example, [sand 60,
        // shale 40] matches [shale 40, sand 60], because the sizes are equal and every unit here
        // finds a partner.
        if (other.lithology.size() != lithology.size()) {
            return false;
        }
        for (SampleLithologyUnit unit : lithology) {
            boolean found = false;
            for (SampleLithologyUnit o : other.lithology) {
                if (o.getDescription().getLithID() == unit.getDescription().getLithID()
                        && o.getPercent() == unit.getPercent()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the lithology rows of a sample.
     */
    static void clear(SBdb db, int wellID, int sampID) throws SQLException {
        String sql = "DELETE FROM " + db.DBTableName("SBSLITH") + " WHERE well_id=? AND samp_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, wellID);
            stmt.setInt(2, sampID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Writes the units of the sample to the database, replacing the rows it had.
     */
    void store(int wellID, int sampID, SBdb db) throws SQLException {
        // Deleting first means a second call does not duplicate rows. If an insert then fails, the
        // sample's earlier rows are already gone.
        clear(db, wellID, sampID);
        // One prepared statement is reused for every unit, and the audit values from a single
        // fresh Audit are written into its SQL text once.
        String sql = "INSERT INTO " + db.DBTableName("SBSLITH") + " (well_id,samp_id,lith_id,percnt,"
                + Audit.sqlFieldString() + ") VALUES (?,?,?,?," + new Audit().sqlInsert(db, null) + ")";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            for (SampleLithologyUnit unit : lithology) {
                stmt.setInt(1, wellID);
                stmt.setInt(2, sampID);
                stmt.setInt(3, unit.getDescription().getLithID());
                stmt.setInt(4, unit.getPercent());
                stmt.executeUpdate();
            }
        } finally {
            stmt.close();
        }
        // The flags are set only after every insert has succeeded, so an exception leaves them as
        // they were.
        for (SampleLithologyUnit unit : lithology) {
            unit.stored = true;
        }
        // Dropping the cache makes getStatus() recount the flags and report STORED.
        status = SbugsStatus.UNKNOWN;
    }

    /**
     * Replaces the units of the sample, in the database and here, with copies of the given ones.
     */
    void updateLithology(List<SampleLithologyUnit> liths, int wellID, int sampID, SBdb db) throws SQLException {
        // Copies are made before the list is cleared, so passing this object's own list still
        // works. The copies start unstored until store marks them.
        List<SampleLithologyUnit> copies = new LinkedList<>();
        for (SampleLithologyUnit unit : liths) {
            copies.add(new SampleLithologyUnit(unit));
        }
        lithology.clear();
        lithology.addAll(copies);
        store(wellID, sampID, db);
    }
}
