/*
 * Is the common base of a well's interpreted intervals, holding the database, the top and base
 * samples, the audit and a status colour. Its static methods convert between interpreted data
 * types and IGD types, and name the IGD types. They also supply the keys used to compare
 * intervals: sample sort entries and whole-centimetre depths. prepare and execute bind parameter
 * values for the subclasses' loads, stores and deletes. prepare hands the open statement to the
 * caller, while execute prepares, runs and closes one in a single call.
 */
package model2;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An interpreted interval of a well between a top and a base sample. The
 * stratigraphic zones (IGDIntervalZone) and the palaeoenvironment intervals
 * (IGDIntervalEnv) are both intervals.
 */
public abstract class IGDInterval implements SbugsStatus, SortEntry {

    /** The database (or workspace) this interval belongs to. */
    SBdb db;
    /** Sample at the top of the interval. */
    Sample topSample;
    /** Sample at the base of the interval (the top sample for a one-sample interval). */
    Sample baseSample;
    /** Audit information of the interval. */
    Audit audit = new Audit();
    /** Status of this interval relative to a linked database. */
    Color status = UNKNOWN;

    /**
     * Converts an interpreted data type (SBdb.DTCHRONO etc.) to its IGD type.
     * @param dType 10 chronostrat, 11 biozone, 12 lithostrat, 13 sequence
     * @return IGD type: 3 chronostrat, 4 biozone, 2 lithostrat, 10 sequence
     * @throws SBException for any other data type
     */
    public static int dType2IGDtype(int dType) throws SBException {
        // This switch and the one in igdType2dType map the same four pairs in opposite directions,
        // so a type added to one must be added to the other.
        switch (dType) {
            case SBdb.DTCHRONO:
                return 3;
            case SBdb.DTBIOZONE:
                return 4;
            case SBdb.DTLITHOSTRAT:
                return 2;
            case SBdb.DTSEQUENCE:
                return 10;
            default:
                throw new SBException("Data type " + dType + " is not an interval data type");
        }
    }

    /**
     * Converts an IGD type to its interpreted data type (SBdb.DTCHRONO etc.).
     * @param igdType 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence
     * @return data type: 12, 10, 11 or 13
     * @throws SBException for any other IGD type
     */
    public static int igdType2dType(int igdType) throws SBException {
        switch (igdType) {
            case 2:
                return 12;
            case 3:
                return 10;
            case 4:
                return 11;
            case 10:
                return 13;
            default:
                throw new SBException("Unknown IGD type: " + igdType);
        }
    }

    /**
     * @param igdType 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence
     * @return the name of the interpretation kind of an IGD type
     */
    public static String getIGDName(int igdType) {
        // Unlike the two converters, an unknown type does not throw; it returns a name that
        // includes the number.
        switch (igdType) {
            case 2:
                return "Lithostratigraphy";
            case 3:
                return "Chronostratigraphy";
            case 4:
                return "Biostratigraphy";
            case 10:
                return "Sequence stratigraphy";
            default:
                return "Unknown interpretation type " + igdType;
        }
    }

    public Sample getTopSample() {
        return topSample;
    }

    public Sample getBaseSample() {
        return baseSample;
    }

    /**
     * @return sample ID of the top sample, 0 if there is none
     */
    public int getTopID() {
        return topSample != null ? topSample.getSampID() : 0;
    }

    /**
     * @return sample ID of the base sample, 0 if there is none
     */
    public int getBaseID() {
        return baseSample != null ? baseSample.getSampID() : 0;
    }

    public Color getStatus() {
        return status;
    }

    /**
     * @return time of the last database update of this interval (null if unknown)
     */
    public Date getUpdated() {
        return audit.updated;
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifier() {
        return audit.modifier;
    }

    /**
     * Replaces the donor sample by the target sample at the top and/or base.
     * Only the objects in memory change; the database rows are moved by the well.
     * @return true if either end referred to the donor
     */
    boolean mergeSamples(Sample donor, Sample target) {
        // Samples are compared by identity, not equals. Both ends are checked, so a one-sample
        // interval whose top and base are the donor has both replaced.
        boolean merged = false;
        if (topSample == donor) {
            topSample = target;
            merged = true;
        }
        if (baseSample == donor) {
            baseSample = target;
            merged = true;
        }
        return merged;
    }

    /**
     * @return the sort entry of a sample, or an empty string for no sample
     */
    static String sampleKey(Sample sample) {
        // The empty string lets two missing samples compare equal when used as a key.
        return sample != null ? sample.getSortEntry() : "";
    }

    /**
     * @return depth of a sample in metres as whole centimetres, the resolution at which
     * intervals are compared
     */
    static int cm(Sample sample) {
        // The cast truncates toward zero: a depth of 12.3456 m gives 1234 cm. Depths within the
        // same centimetre therefore compare equal.
        return (int) (sample.getDepth('M') * 100.0);
    }

    /**
     * Prepares a statement and binds the values to its parameters in order. Strings, Integers,
     * Doubles and Characters are bound by type; a null is bound as a null string.
     * @param db the database whose connection prepares the statement
     * @param sql the SQL with one '?' per value
     * @param values the values of the parameters
     * @return the prepared statement, which the caller closes
     * @throws SQLException if the statement cannot be prepared
     */
    static PreparedStatement prepare(SBdb db, String sql, Object... values) throws SQLException {
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            // Parameter indexes are 1-based, so values[i] is bound to parameter i + 1.
            for (int i = 0; i < values.length; i++) {
                Object v = values[i];
                if (v == null) {
                    ps.setNull(i + 1, Types.VARCHAR);
                } else if (v instanceof Integer) {
                    ps.setInt(i + 1, (Integer) v);
                } else if (v instanceof Double) {
                    ps.setDouble(i + 1, (Double) v);
                } else {
                    ps.setString(i + 1, v.toString());
                }
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with the values bound as parameters.
     * @return the number of rows changed
     */
    static int execute(SBdb db, String sql, Object... values) throws SQLException {
        PreparedStatement ps = prepare(db, sql, values);
        try {
            // The statement is closed whether the update succeeds or throws.
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
