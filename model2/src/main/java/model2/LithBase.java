/*
 * Holds what intervals and qualifiers share: the database they belong to, their top depth, their
 * lithology and their storage status. It also provides the helpers both use for sorting and for
 * copying between databases. Subclasses supply storing, deleting, status checks and the DEX and
 * XML writers, and a Builder describes an entry so that the well can create it.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An entry of a well's interpreted lithology: an interval ({@link LithInterval}, table SBILITH)
 * or a qualifier at one depth ({@link LithQualifier}, table SBQLITH). A well keeps both kinds in
 * one list ordered by sort entry, and every sort entry starts with the top depth.
 */
public abstract class LithBase implements SbugsStatus, SortEntry {

    final SBdb db;
    /** Top depth in metres. */
    double topDepth;
    /** The lithology; a qualifier may have none. */
    Lithology desc;
    /**
     * Every new entry starts NOTSTORED; the subclass constructors used for rows read from the
     * database set STORED instead.
     */
    Color status = NOTSTORED;

    LithBase(SBdb db) {
        this.db = db;
    }

    public double getTopDepth() {
        return topDepth;
    }

    public Lithology getLithology() {
        return desc;
    }

    /** The sort entry of a depth: millimetres, offset as in Sample so that it sorts as text. */
    static String depthEntry(double depth) {
        // For example 12.5 m gives 12500 plus SLFACT, zero-padded to eight digits; text order
        // matches depth order only while that sum is non-negative and fits in eight digits.
        // Rounding to the millimetre gives depths that differ by less than half a millimetre the
        // same entry.
        return String.format("%08d", Math.round(depth * 1000.0) + Sample.SLFACT);
    }

    /**
     * The same lithology in the given database's descriptions, matched by ID; a lithology that the
     * database lacks is kept as it is.
     */
    static Lithology lithologyIn(SBdb db, Lithology lith) throws SQLException, SBException {
        if (lith == null) return null;
        // The lookup goes through the target database's Lithdesc, so a copy refers to that
        // database's own object whenever the ID exists there.
        Lithology own = db.getLithdesc().getLithology(lith.getLithID());
        return (own != null) ? own : lith;
    }

    /**
     * Inserts this entry for the well unless it is already stored. Without a connection only the
     * entry in memory exists, and it stays NOTSTORED.
     */
    abstract void store(int wellID) throws SQLException;

    /**
     * Deletes this entry of the well from the database. The statement, when given, supplies the
     * connection.
     */
    abstract void delete(int wellID, Statement stmt) throws SQLException;

    /**
     * Sets the status against a list. With isLink false the list is this entry's own, and an entry
     * clashing with another of it is a CONFLICT, otherwise NOTSTORED. With isLink true the list is
     * the linked well's: a match is STORED, a clash CONFLICT, and otherwise the entry is NOTSTORED.
     */
    abstract void updateStatus(List<LithBase> list, boolean isLink);

    abstract void writeDEX(FileWriter out, String eol, char units) throws IOException;

    abstract void writeXML(BufferedWriter out, int indent, char units) throws IOException;

    /** Describes an entry before it is made, for {@link Well#addLithInterval(LithBase.Builder)}. */
    public abstract static class Builder {

        /**
         * The fields are final: a builder is fixed once made, and the subclass's build reads them
         * to create the entry.
         */
        final SBdb db;
        final double topDepth;
        final Lithology lithology;

        Builder(SBdb db, double topDepth, Lithology lithology) {
            this.db = db;
            this.topDepth = topDepth;
            this.lithology = lithology;
        }

        public double getTopDepth() {
            return topDepth;
        }

        public Lithology getLithology() {
            return lithology;
        }

        public abstract LithBase build();
    }
}
