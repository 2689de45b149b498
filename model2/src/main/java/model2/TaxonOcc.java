/*
 * Models one taxon occurrence in an analysis and moves it between memory, the TAXONOCC table,
 * workspaces, and DEX, tab-separated and XML files. Objects are made only through Builder, either
 * unstored by build() or inserted at once by build(Statement, ...). Every SQL write finds its row
 * by well, sample and analysis plus the occurrence key, bound by bindKey under the condition from
 * keyWhere. Each write changes a copy of the Audit and commits the copy and the fields only after
 * the statement succeeds. The status colour tracks how the in-memory state compares with stored
 * data, and the two static fields carry state across one XML export.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * An occurrence of a taxon in an analysis (table TAXONOCC). An occurrence is identified within
 * its analysis by the taxon, reworking (status 'R' or NULL), identification type (ident_type 'P'
 * for confident or '?' for questionable) and species type (spec_type_id, 0 for none). It holds
 * counts in the coarse, medium and fine size fractions and/or a subjective abundance (a class of
 * the analysis' abundance scheme, or "+" for present), caved and marker flags (caved/marker 'Y'),
 * preservation, colour, a comment and a set of images (image_set_id, 0 for none). Observers are
 * told with the new image set when the images change.
 */
public class TaxonOcc extends Observable {

    /** The size fractions of a count */
    public enum SizeFraction {
        /**
         * Used by getDerivedCount to choose which count to return for one fraction.
         */
        COARSE, MEDIUM, FINE
    }

    /**
     * IDs of the species whose names an XML export has written; each species is named once per
     * export. Cleared before each export.
     */
    static final Set<Integer> SPECIESRECORD = new HashSet<>();

    /**
     * The XML of the stored image sets an export has already written (with their image files
     * converted and listed), by image set ID, so that a set used by several occurrences is
     * converted once. Null before each export.
     */
    static HashMap<Integer, String> exportImages = null;

    /**
     * Database of the occurrence, never changed after construction; it supplies table names,
     * species type names and the connection for every statement.
     */
    private final SBdb sbdb;
    /**
     * Part of the row key together with reworked, identType and specType. Changing any of these in
     * memory alone leaves the stored row under its old key.
     */
    private Taxon taxon;
    private boolean reworked;
    private char identType;
    private int specType;
    /**
     * Counts per fraction, 0 meaning not counted; getTotalCount adds all three, and most derived
     * values check that sum first.
     */
    private int coarse;
    private int medium;
    private int fine;
    /**
     * Never null: the constructor and setters turn null into "", so other code calls isEmpty and
     * equals on it directly.
     */
    private String subjAbund = "";
    private boolean caved;
    private boolean marker;
    private String preservation;
    private String colour;
    private String comment;
    /**
     * May be null, unstored (ID 0 or less) or stored. delete, update, copyToDatabase and writeXML
     * each branch on getID() > 0.
     */
    private ImageSet imageSet;
    /**
     * Replaced by a new copy on each successful write, so a failed statement leaves the previous
     * audit in place.
     */
    private Audit audit = new Audit();
    /** Whether the occurrence is stored, or how it compares with another database */
    Color status = SbugsStatus.NOTSTORED;

    /**
     * subjAbund is normalised again in case the builder field was set directly, and the audit is
     * wrapped in a new Audit rather than taken as the builder's field.
     */
    private TaxonOcc(Builder builder) {
        sbdb = builder.sbdb;
        taxon = builder.taxonRef;
        reworked = builder.reworked;
        identType = builder.identType;
        specType = builder.specType;
        coarse = builder.coarse;
        medium = builder.medium;
        fine = builder.fine;
        subjAbund = builder.subjAbund != null ? builder.subjAbund : "";
        caved = builder.caved;
        marker = builder.marker;
        preservation = builder.preservation;
        colour = builder.colour;
        comment = builder.comment;
        imageSet = builder.imageSet;
        audit = new Audit(builder.audit);
        status = builder.status;
    }

    /**
     * Gathers the details of an occurrence to be made.
     */
    public static class Builder {

        /**
         * Key fields are final and set by the constructor. The rest default to zero, empty or
         * NOTSTORED and are set through the chained methods.
         */
        final SBdb sbdb;
        final Taxon taxonRef;
        final boolean reworked;
        final char identType;
        final int specType;
        private int coarse;
        private int medium;
        private int fine;
        private String subjAbund = "";
        private boolean caved;
        private boolean marker;
        private String preservation;
        private String colour;
        private String comment;
        private ImageSet imageSet;
        private Audit audit = new Audit();
        private Color status = SbugsStatus.NOTSTORED;

        /**
         * @param questionable questionable rather than confident identification
         * @param specType species type ID, 0 for none
         */
        public Builder(SBdb sbdb, Taxon taxon, boolean reworked, boolean questionable, int specType) {
            this.sbdb = sbdb;
            this.taxonRef = taxon;
            this.reworked = reworked;
            // Stored as the character written to the ident_type column: '?' questionable, 'P'
            // confident.
            this.identType = questionable ? '?' : 'P';
            this.specType = specType;
        }

        /**
         * Sets all three fractions at once, e.g. count(2, 10, 0) for two coarse and ten medium
         * specimens.
         */
        public Builder count(int coarse, int medium, int fine) {
            this.coarse = coarse;
            this.medium = medium;
            this.fine = fine;
            return this;
        }

        /**
         * Sets the count of the medium (default) fraction.
         */
        public Builder count(int medium) {
            this.medium = medium;
            return this;
        }

        /**
         * Sets the subjective abundance; null means none.
         */
        public Builder subjAbund(String subjAbund) {
            // null is turned into "", so build never receives a null abundance.
            this.subjAbund = subjAbund != null ? subjAbund : "";
            return this;
        }

        public Builder caved(boolean caved) {
            this.caved = caved;
            return this;
        }

        public Builder marker(boolean marker) {
            this.marker = marker;
            return this;
        }

        public Builder preservation(String preservation) {
            this.preservation = preservation;
            return this;
        }

        public Builder colour(String colour) {
            this.colour = colour;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder imageSet(ImageSet imageSet) {
            this.imageSet = imageSet;
            return this;
        }

        /**
         * Package-private; loading, copying and parsing use it to carry an existing audit instead
         * of the default new one.
         */
        Builder audit(Audit audit) {
            this.audit = audit;
            return this;
        }

        /**
         * Package-private; load uses it to mark rows read from the database as STORED.
         */
        Builder status(Color status) {
            this.status = status;
            return this;
        }

        /**
         * The occurrence, not stored.
         */
        public TaxonOcc build() {
            return new TaxonOcc(this);
        }

        /**
         * The occurrence, stored in the given analysis of the builder's database.
         * @param abn the abundance scheme of the analysis, for checking the subjective abundance
         */
        TaxonOcc build(Statement stmt, int wellID, int sampID, int analyID, AbnScheme abn)
                throws SQLException, SBException {
            // The occurrence is stored before it is returned, so when store throws, the caller
            // gets no object.
            TaxonOcc occ = new TaxonOcc(this);
            occ.store(stmt, wellID, sampID, analyID, abn);
            return occ;
        }
    }

    // ------------------------------------------------------------------ database

    private static final String FIELDS = "spec_id,status,ident_type,spec_type_id,abund,coarse,medium,fine,"
            + "caved,marker,preserv,colour,comments,image_set_id";

    /**
     * The WHERE clause finding the row of an occurrence with the given reworking; its parameters
     * are bound by {@link #bindKey}.
     */
    private static String keyWhere(boolean reworked) {
        // Reworking is written into the SQL, not bound. Rows with status 'R' match only when
        // reworked is set; any other status, including NULL, matches otherwise. The explicit IS
        // NULL is needed because NULL<>'R' is not true in SQL.
        return " WHERE well_id=? AND samp_id=? AND analy_id=? AND spec_id=? AND ident_type=? AND spec_type_id=? AND "
                + (reworked ? "status='R'" : "(status IS NULL OR status<>'R')");
    }

    /**
     * Binds the six key parameters from index onward, in keyWhere's order, and returns the next
     * free index. Callers can therefore bind SET values first: with one value, the key takes
     * parameters 2 to 7 and 8 is returned.
     */
    private static int bindKey(PreparedStatement stmt, int index, int wellID, int sampID, int analyID,
            int specID, char identType, int specType) throws SQLException {
        stmt.setInt(index++, wellID);
        stmt.setInt(index++, sampID);
        stmt.setInt(index++, analyID);
        stmt.setInt(index++, specID);
        stmt.setString(index++, String.valueOf(identType));
        stmt.setInt(index++, specType);
        return index;
    }

    /**
     * Binds the FIELDS columns from parameter 1 with this occurrence's values; returns the next
     * index.
     */
    private int bindFields(PreparedStatement stmt) throws SQLException {
        // The order must follow FIELDS exactly: 14 parameters, so the returned index is 15.
        int i = 1;
        stmt.setInt(i++, taxon.getSpecID());
        // Flags are written as "R" or "Y" when set and NULL otherwise, which keyWhere and load
        // read back.
        setString(stmt, i++, reworked ? "R" : null);
        stmt.setString(i++, String.valueOf(identType));
        stmt.setInt(i++, specType);
        setString(stmt, i++, subjAbund);
        stmt.setInt(i++, coarse);
        stmt.setInt(i++, medium);
        stmt.setInt(i++, fine);
        setString(stmt, i++, caved ? "Y" : null);
        setString(stmt, i++, marker ? "Y" : null);
        setString(stmt, i++, preservation);
        setString(stmt, i++, colour);
        setString(stmt, i++, comment);
        // No image set is written as 0, not NULL; an unstored set writes its own ID of 0 or less.
        stmt.setInt(i++, imageSet != null ? imageSet.getID() : 0);
        return i;
    }

    private static void setString(PreparedStatement stmt, int index, String value) throws SQLException {
        // An empty string is written as NULL, so an empty abundance or comment reads back as null
        // and is then turned into "" where the code does that.
        if (value == null || value.isEmpty()) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    /**
     * Inserts the occurrence in the given analysis.
     * @param stmt statement of the caller, may be null
     * @param abn the abundance scheme of the analysis
     * @throws SBException the subjective abundance is not a class of the scheme
     */
    void store(Statement stmt, int wellID, int sampID, int analyID, AbnScheme abn) throws SQLException, SBException {
        // The check runs before any SQL. Empty and "+" always pass; any other value must be a
        // class of abn, and with no scheme every real class is rejected.
        if (!subjAbund.isEmpty() && !subjAbund.equals("+") && (abn == null || abn.getIndex(subjAbund) < 0)) {
            throw new SBException("Abundance '" + subjAbund + "' of " + this
                    + " is not a class of the abundance scheme of the analysis");
        }
        // The audit is changed on a copy, and the copy is assigned only after the insert succeeds.
        Audit temp = new Audit(audit);
        // Seventeen placeholders: the 14 FIELDS, then the well, sample and analysis IDs. The audit
        // values follow as SQL text from sqlInsert, which gets the caller's statement, possibly
        // null.
        String sql = "INSERT INTO " + sbdb.DBTableName("TAXONOCC") + " (" + FIELDS + ",well_id,samp_id,analy_id,"
                + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                + temp.sqlInsert(sbdb, stmt) + ")";
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            // Parameters 15 to 17 take the well, sample and analysis IDs, in the column order
            // written after FIELDS.
            int i = bindFields(pStmt);
            pStmt.setInt(i++, wellID);
            pStmt.setInt(i++, sampID);
            pStmt.setInt(i, analyID);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        // Audit and STORED status are set only once executeUpdate has returned without error.
        audit = temp;
        status = SbugsStatus.STORED;
    }

    /**
     * Updates columns of this occurrence's row: set holds the assignments ("abund=?"), values
     * their values in order (null for NULL); the audit columns are updated too.
     */
    private void updateRow(String set, Object[] values, int wellID, int sampID, int analyID) throws SQLException {
        // SET values are bound first, then the key from the next index. Integers are bound as
        // integers, null as a VARCHAR NULL and anything else by toString.
        Audit temp = new Audit(audit);
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET " + set + "," + temp.sqlUpdate(sbdb, null, false)
                + keyWhere(reworked);
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            int i = 1;
            for (Object value : values) {
                if (value == null) {
                    pStmt.setNull(i++, java.sql.Types.VARCHAR);
                } else if (value instanceof Integer) {
                    pStmt.setInt(i++, (Integer) value);
                } else {
                    pStmt.setString(i++, value.toString());
                }
            }
            // The key uses the current reworked, identType and specType, so callers must change
            // those fields only after this returns.
            bindKey(pStmt, i, wellID, sampID, analyID, taxon.getSpecID(), identType, specType);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        audit = temp;
    }

    /**
     * Deletes the occurrence from the analysis in the database, and its image set unless a taxon
     * or another occurrence still uses it.
     */
    void delete(int wellID, int sampID, int analyID) throws SQLException, SBException {
        // Deletes by the full key. When no row matches, nothing is deleted and no error is raised
        // here.
        String sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + keyWhere(reworked);
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            bindKey(pStmt, 1, wellID, sampID, analyID, taxon.getSpecID(), identType, specType);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        // An unstored set has no row, so only a stored set is passed on; deleteWithTypeCheck
        // decides whether it is still in use.
        if (imageSet != null && imageSet.getID() > 0) {
            ImageSet.deleteWithTypeCheck(sbdb, imageSet.getID(), wellID);
        }
    }

    /**
     * Changes every detail of the occurrence, in the database and here. A new image set is stored
     * first; an image set replaced is deleted unless still in use.
     */
    void update(int wellID, int analyID, boolean reworked, boolean questionable, int specType,
            boolean caved, boolean marker, int coarse, int medium, int fine, String abund,
            String preserv, String colour, String comment, ImageSet image, int sampID)
            throws SBException, SQLException, java.io.FileNotFoundException, IOException {
        // A new set holding images is stored first, so a real ID rather than 0 or less is written
        // into image_set_id.
        if (image != null && image.getID() <= 0 && image.getSize() > 0) {
            image.store();
        }
        // Kept so that, after the update, the code can tell whether the replaced set is to be
        // deleted and observers told.
        ImageSet oldSet = imageSet;
        // A throw-away occurrence holding the new values feeds bindFields, so the row gets the
        // same NULL handling as an insert.
        TaxonOcc changed = new Builder(sbdb, taxon, reworked, questionable, specType)
                .count(coarse, medium, fine).subjAbund(abund).caved(caved).marker(marker)
                .preservation(preserv).colour(colour).comment(comment).imageSet(image).audit(audit).build();
        Audit temp = new Audit(audit);
        // FIELDS becomes "spec_id=?,status=?,...,image_set_id=?". The WHERE uses this.reworked,
        // the old value, because the fields are not yet changed.
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET " + FIELDS.replace(",", "=?,") + "=?,"
                + temp.sqlUpdate(sbdb, null, false) + keyWhere(this.reworked);
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            int i = changed.bindFields(pStmt);
            // The key is bound with the old identType and specType, so it matches the row as it
            // stands before the update.
            bindKey(pStmt, i, wellID, sampID, analyID, taxon.getSpecID(), identType, this.specType);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        // Fields change only after the update succeeded, so a failed statement leaves the object
        // as it was.
        audit = temp;
        this.reworked = reworked;
        this.identType = changed.identType;
        this.specType = specType;
        this.caved = caved;
        this.marker = marker;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.subjAbund = abund != null ? abund : "";
        this.preservation = preserv;
        this.colour = colour;
        this.comment = comment;
        this.imageSet = image;
        // The old set is deleted only when it was stored and the new set is null or has another
        // ID; deleteWithTypeCheck keeps it if still used.
        if (oldSet != null && oldSet.getID() > 0 && (image == null || image.getID() != oldSet.getID())) {
            ImageSet.deleteWithTypeCheck(sbdb, oldSet.getID(), wellID);
        }
        // Observers get the new set, possibly null, only when the object reference differs, not
        // when the same set object is passed back.
        if (image != oldSet) {
            setChanged();
            notifyObservers(image);
        }
    }

    /**
     * Adds factor (which may be negative) to the count of a size fraction: 1 coarse, 3 fine,
     * otherwise medium. The row is updated when the analysis is stored.
     * @throws SBException the count would become negative
     */
    void incrementNumeric(int field, int factor, int wellID, int sampID, int analyID) throws SBException, SQLException {
        // Field 1 is coarse, 3 is fine and any other value is medium. For example, medium 5 with
        // factor -2 gives 3, while factor -6 gives -1 and throws before anything is written.
        String column;
        int count;
        switch (field) {
            case 1:
                column = "coarse";
                count = coarse + factor;
                break;
            case 3:
                column = "fine";
                count = fine + factor;
                break;
            default:
                column = "medium";
                count = medium + factor;
        }
        if (count < 0) {
            throw new SBException("Count of " + this + " cannot be less than 0");
        }
        // The row is written only when connected and the sample is stored (ID above 0); otherwise
        // only the field changes.
        if (sbdb.isConnected() && sampID > 0) {
            updateRow(column + "=?", new Object[]{count}, wellID, sampID, analyID);
        }
        // The field is set after the write succeeds, so an SQL error leaves the count unchanged.
        switch (field) {
            case 1:
                coarse = count;
                break;
            case 3:
                fine = count;
                break;
            default:
                medium = count;
        }
    }

    /**
     * Moves the subjective abundance one class up or down the analysis' abundance scheme. Going
     * up from none (or "+") gives the first class, going down from the first class gives none.
     * @throws SBException no scheme, or no class beyond the current one
     */
    void incrementSubj(boolean incr, int wellID, int sampID, int analyID, int abnSchID) throws SBException, SQLException {
        // The scheme is fetched by its ID each time; no scheme means no class to step through, so
        // the call fails.
        AbnScheme scheme = sbdb.getAbnScheme(abnSchID, false);
        if (scheme == null) {
            throw new SBException("No abundance scheme for the analysis of " + this);
        }
        // Empty and "+" both map to -1, one before the first class.
        int index = (subjAbund.isEmpty() || subjAbund.equals("+")) ? -1 : scheme.getIndex(subjAbund);
        // With three classes, index 2 up gives 3 and throws, and index 0 down gives -1, which
        // clears the abundance to "". Down from none throws because index is below 0.
        int newIndex = incr ? index + 1 : index - 1;
        if (newIndex >= scheme.getNClasses() || (!incr && index < 0)) {
            throw new SBException("No abundance class " + (incr ? "above" : "below") + " '" + subjAbund + "'");
        }
        String newAbund = newIndex < 0 ? "" : scheme.getEntry(newIndex);
        if (sbdb.isConnected() && sampID > 0) {
            // An empty result is written as NULL, as setString does for an insert.
            updateRow("abund=?", new Object[]{newAbund.isEmpty() ? null : newAbund}, wellID, sampID, analyID);
        }
        subjAbund = newAbund;
    }

    /**
     * Sets the subjective abundance of the occurrence of the given analysis, in the database and
     * here.
     */
    void setSubjAbund(int wellID, Smpdtl smpdtl, String subjAbund) throws SQLException, SBException {
        String abund = subjAbund != null ? subjAbund : "";
        // The sample and analysis IDs come from the Smpdtl, so only the well ID is passed in.
        int sampID = smpdtl.getSample().getSampID();
        if (sbdb.isConnected() && sampID > 0) {
            updateRow("abund=?", new Object[]{abund.isEmpty() ? null : abund}, wellID, sampID, smpdtl.getAnalyID());
        }
        this.subjAbund = abund;
    }

    /**
     * Removes the image set from the occurrence in the database and here, leaving the set itself
     * (as when another occurrence takes it over).
     */
    void deleteImageSet(int wellID, int sampID, int analyID) throws SQLException {
        if (sbdb.isConnected() && sampID > 0) {
            // Writes 0, the value bindFields uses for no set; the image set row itself is left
            // alone.
            updateRow("image_set_id=?", new Object[]{0}, wellID, sampID, analyID);
        }
        imageSet = null;
    }

    /**
     * Reads one occurrence of an analysis from the database; null when there is none.
     */
    static TaxonOcc load(SBdb db, int wellID, int sampID, int analyID, Taxon taxon, boolean reworked,
            char identType, int specType) throws SQLException {
        // Only the first row matching the key is read.
        String sql = "SELECT " + FIELDS + " FROM " + db.DBTableName("TAXONOCC") + keyWhere(reworked);
        PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            bindKey(pStmt, 1, wellID, sampID, analyID, taxon.getSpecID(), identType, specType);
            ResultSet rs = pStmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            String strg;
            // The key values come from the arguments rather than the row, since the WHERE clause
            // already fixes them.
            Builder builder = new Builder(db, taxon, reworked, identType == '?', specType);
            // caved accepts "Y" or "C" in any case, marker only "Y". An ImageSet is always made
            // from image_set_id, even when it is 0, and the result is marked STORED.
            builder.count(rs.getInt("coarse"), rs.getInt("medium"), rs.getInt("fine"))
                    .subjAbund(rs.getString("abund"))
                    .caved((strg = rs.getString("caved")) != null && (strg.equalsIgnoreCase("Y") || strg.equalsIgnoreCase("C")))
                    .marker((strg = rs.getString("marker")) != null && strg.equalsIgnoreCase("Y"))
                    .preservation(rs.getString("preserv"))
                    .colour(rs.getString("colour"))
                    .comment(rs.getString("comments"))
                    .imageSet(new ImageSet(db, rs.getInt("image_set_id")))
                    .status(SbugsStatus.STORED);
            return builder.build();
        } finally {
            pStmt.close();
        }
    }

    /**
     * Reads the occurrences of every analysis of the wells of project 0.
     * @param taxa the taxon dictionary of the database, loaded before, that the occurrences refer
     * to
     * @return the number of occurrences read
     */
    static int loadAll(SBdb db, TaxaMap taxa) throws SQLException, SBException {
        // One prepared statement from Smpdtl is reused for every analysis and closed in finally.
        // The result is the sum of getOccSize after each load.
        int nOccs = 0;
        PreparedStatement pStmt = Smpdtl.getLoadPrepStmt(db);
        try {
            for (Iterator<Well> it = db.getProject(0).getWellIterator(); it.hasNext();) {
                Well well = it.next();
                for (Sample sample : well.getSamples()) {
                    for (Smpdtl dtl : sample.getAnalyses()) {
                        dtl.load(well.getWellID(), pStmt);
                        nOccs += dtl.getOccSize();
                    }
                }
            }
        } finally {
            pStmt.close();
        }
        return nOccs;
    }

    // ------------------------------------------------------------------ copies

    /**
     * A copy of an occurrence of the database for a workspace; its taxon, species type and users
     * are copied into the workspace.
     */
    static TaxonOcc copyToWorkspace(SBdb ws, TaxonOcc occ) throws SQLException, SBException {
        // The taxon, species type and audit users are translated into the workspace, while the
        // same ImageSet reference is passed to the copy.
        Taxon wsTaxon = ws.fillTaxon(occ.sbdb, occ.taxon);
        // Species type 0 stays 0; any other type is found or added in the workspace by its name.
        int wsSpecType = occ.specType > 0 ? ws.getAddSpecType(occ.getSpecTypeString()) : 0;
        Audit audit = new Audit(occ.audit);
        audit.fillWorkspace(occ.sbdb, ws);
        return occ.copy(ws, wsTaxon, wsSpecType, occ.imageSet).audit(audit).build();
    }

    /**
     * Stores a copy of an occurrence (usually of a workspace) in the given analysis of the
     * database. The taxon is the occurrence's own in the same database, otherwise the one it is
     * matched to. Images of a set not stored are stored with the copy.
     * @param specType the species type ID in db
     * @param abn the abundance scheme of the analysis
     * @throws SBException the taxon is not matched
     */
    static TaxonOcc copyToDatabase(SBdb db, int wellID, int sampID, int analyID, TaxonOcc occ, int specType,
            AbnScheme abn) throws SQLException, SBException, IOException {
        // Within one database the taxon is used as it is; across databases it must have a link,
        // else the copy is refused.
        Taxon dbTaxon = occ.sbdb == db ? occ.taxon : occ.taxon.getLink();
        if (dbTaxon == null) {
            throw new SBException("Taxon not matched to the database: " + occ.taxon);
        }
        // Only an unstored set (ID 0 or less) gets new rows; a stored set is referenced by its ID.
        ImageSet dbSet = occ.imageSet;
        if (dbSet != null && dbSet.getID() <= 0) {
            dbSet = copyImages(db, dbSet);
        }
        // Across databases the audit is built from both databases, so its user references can be
        // translated.
        Audit audit = occ.sbdb == db ? new Audit(occ.audit) : new Audit(db, occ.sbdb, occ.audit);
        // Built with a null statement and stored at once, so the abundance is checked against abn
        // before the insert.
        return occ.copy(db, dbTaxon, specType, dbSet).audit(audit).build(null, wellID, sampID, analyID, abn);
    }

    /**
     * A stored copy in db of an image set not stored (e.g. read from a file into a workspace);
     * null when the set is empty.
     */
    private static ImageSet copyImages(SBdb db, ImageSet set) throws SQLException, IOException {
        // An empty set gives null, so the copy gets image_set_id 0.
        if (set.getSize() == 0) {
            return null;
        }
        ImageSet dbSet = new ImageSet(db);
        for (int i = 0; i < set.getSize(); i++) {
            SBImage image = set.getImage(i);
            // Each image's bytes go to a temporary file named after the last part of its path, or
            // "image", and the file is deleted when the JVM exits. A new SBImage is then made from
            // that file.
            String name = image.getPath() != null ? new File(image.getPath()).getName() : "image";
            File file = File.createTempFile("occ", "_" + name);
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(image.getData());
            } finally {
                out.close();
            }
            dbSet.insert(i, new SBImage(db, file));
        }
        // The set is stored once all images are inserted, giving it the ID that the copied
        // occurrence writes.
        dbSet.store();
        return dbSet;
    }

    /**
     * Copies everything except the taxon, species type and image set, which the caller supplies
     * for the target database; audit and status are left to the caller.
     */
    private Builder copy(SBdb db, Taxon taxon, int specType, ImageSet set) {
        return new Builder(db, taxon, reworked, identType == '?', specType)
                .count(coarse, medium, fine).subjAbund(subjAbund).caved(caved).marker(marker)
                .preservation(preservation).colour(colour).comment(comment).imageSet(set);
    }

    // ------------------------------------------------------------------ in memory

    /**
     * Adds the counts of another occurrence of the same taxon and qualifiers, combines the
     * subjective abundances through the scheme and takes the other's details where this one has
     * none.
     * @throws SBException two subjective abundances and no scheme to combine them
     */
    void merge(TaxonOcc other, AbnScheme abn) throws SBException {
        // Counts add per fraction. For the abundance, an empty or "+" other changes nothing, and
        // empty or "+" here takes the other's value. Two classes are added through their
        // representative counts, e.g. 10 and 20 give the class abbreviation for 30.
        coarse += other.coarse;
        medium += other.medium;
        fine += other.fine;
        if (!other.subjAbund.isEmpty()) {
            if (subjAbund.isEmpty() || subjAbund.equals("+")) {
                subjAbund = other.subjAbund;
            } else if (!other.subjAbund.equals("+")) {
                if (abn == null) {
                    throw new SBException("Cannot merge the abundances of " + this + ": no abundance scheme");
                }
                subjAbund = abn.getAbr(abn.getCount(subjAbund) + abn.getCount(other.subjAbund));
            }
        }
        // A flag set on either occurrence stays set.
        caved |= other.caved;
        marker |= other.marker;
        // Texts are filled only where this one has null or empty, so existing values win.
        if (preservation == null || preservation.isEmpty()) {
            preservation = other.preservation;
        }
        if (colour == null || colour.isEmpty()) {
            colour = other.colour;
        }
        if (comment == null || comment.isEmpty()) {
            comment = other.comment;
        }
        if (imageSet == null) {
            imageSet = other.imageSet;
        }
        // Any merge marks the occurrence PARTSTORED, even when nothing changed.
        status = SbugsStatus.PARTSTORED;
    }

    /**
     * Compares this occurrence with the occurrence of the same taxon and qualifiers in the list
     * (another analysis, or this one's own list, where it finds duplicates): STORED when all
     * details agree, CONFLICT when they differ, NOTSTORED when there is none.
     */
    void updateStatus(List<TaxonOcc> occs) {
        Color newStatus = SbugsStatus.NOTSTORED;
        // The key is built once; each entry in the list builds its own, which can look up species
        // type names.
        String key = getSortEntry();
        // The list is locked while scanned. This object is skipped, so its own analysis list can
        // be passed to find duplicates, and only the first other match decides.
        synchronized (occs) {
            for (TaxonOcc occ : occs) {
                if (occ != this && occ.getSortEntry().equals(key)) {
                    newStatus = sameDetails(occ) ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
                    break;
                }
            }
        }
        status = newStatus;
    }

    /**
     * Compares counts, abundance, flags and texts, with null and empty text equal. Taxon, key
     * fields and image set are not compared, since the caller matched on the key.
     */
    private boolean sameDetails(TaxonOcc occ) {
        return coarse == occ.coarse && medium == occ.medium && fine == occ.fine
                && subjAbund.equals(occ.subjAbund) && caved == occ.caved && marker == occ.marker
                && same(preservation, occ.preservation) && same(colour, occ.colour) && same(comment, occ.comment);
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    void setTaxon(Taxon taxon) {
        this.taxon = taxon;
    }

    /**
     * @param markUnstored mark the occurrence for writing when the value changes
     */
    void setReworked(boolean reworked, boolean markUnstored) {
        // Without markUnstored the status is left as it is, e.g. while loading.
        if (markUnstored && this.reworked != reworked) {
            status = SbugsStatus.NOTSTORED;
        }
        this.reworked = reworked;
    }

    /**
     * @param markUnstored mark the occurrence for writing when the value changes
     */
    void setCaved(boolean caved, boolean markUnstored) {
        if (markUnstored && this.caved != caved) {
            status = SbugsStatus.NOTSTORED;
        }
        this.caved = caved;
    }

    /**
     * @param identType 'P' confident or '?' questionable
     * @param markUnstored mark the occurrence for writing when the value changes
     */
    void setIdentType(char identType, boolean markUnstored) {
        if (markUnstored && this.identType != identType) {
            status = SbugsStatus.NOTSTORED;
        }
        this.identType = identType;
    }

    /**
     * Sets the species type; the occurrence is marked for writing when it changes.
     */
    void setSpecType(int specType) {
        // Unlike the other setters, this always marks a changed value as not stored.
        if (this.specType != specType) {
            status = SbugsStatus.NOTSTORED;
        }
        this.specType = specType;
    }

    /**
     * Changes only the field: no status change and no database write.
     */
    void setMedium(int medium) {
        this.medium = medium;
    }

    void setSubjAbund(String subjAbund) {
        this.subjAbund = subjAbund != null ? subjAbund : "";
    }

    /**
     * Takes the audit of the analysis the occurrence has moved to.
     */
    void setMoved(Audit audit) {
        // Wraps the given audit in a new Audit rather than keeping the caller's object.
        this.audit = new Audit(audit);
    }

    void setAnalyst(Userdef analyst) {
        // Only the analyst ID is kept in the audit; nothing is written to the database here.
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Forgets the image set (after it was deleted).
     */
    void clearImageSet() {
        imageSet = null;
    }

    /**
     * Adds the taxon once, using the list's contains check; the list is raw, so any element type
     * is accepted.
     */
    void fillTaxonList(List taxa) {
        if (!taxa.contains(taxon)) {
            taxa.add(taxon);
        }
    }

    // ------------------------------------------------------------------ getters

    public Taxon getTaxon() {
        return taxon;
    }

    public int getSpecID() {
        return taxon.getSpecID();
    }

    public boolean getReworked() {
        return reworked;
    }

    /**
     * 'P' for a confident identification, '?' for a questionable one.
     */
    public char getIdentType() {
        return identType;
    }

    public boolean getQuestionable() {
        return identType == '?';
    }

    /**
     * The species type ID, 0 for none.
     */
    public int getSpecType() {
        return specType;
    }

    /**
     * The name of the species type (for 0 the name of "no type").
     */
    public String getSpecTypeString() throws SQLException {
        // Looked up in the database on each call, so every display or key built from it may query
        // and can throw.
        return sbdb.getSpecType(specType);
    }

    public boolean getCaved() {
        return caved;
    }

    public boolean isMarker() {
        return marker;
    }

    public int getCoarse() {
        return coarse;
    }

    public int getMedium() {
        return medium;
    }

    public int getFine() {
        return fine;
    }

    public String getPreservation() {
        return preservation;
    }

    public String getColour() {
        return colour;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The subjective abundance, "" for none.
     */
    public String getSubAbund() {
        return subjAbund;
    }

    /**
     * The subjective abundance; with presence set, "+" for an occurrence with neither subjective
     * abundance nor counts.
     */
    public String getSubAbund(boolean presence) {
        // For example, no abundance with counts 0/0/0 gives "+", while any count keeps "".
        if (presence && subjAbund.isEmpty() && getTotalCount() == 0) {
            return "+";
        }
        return subjAbund;
    }

    /**
     * The subjective abundance, or else the class of the count in the scheme ("" when the scheme
     * has none or there is no scheme), or "+" for an occurrence without counts.
     */
    public String getSubAbund(AbnScheme abn) {
        if (!subjAbund.isEmpty()) {
            return subjAbund;
        }
        int total = getTotalCount();
        if (total == 0) {
            return "+";
        }
        // For example, empty abundance with counts 2/5/0 gives total 7, and the result is the
        // class abn gives for 7.
        return abn != null ? abn.getAbr(total) : "";
    }

    /**
     * The sum of the counts of the three fractions.
     */
    public int getTotalCount() {
        return coarse + medium + fine;
    }

    /**
     * The sum of the counts, each divided by the part of its fraction that was examined; a part of
     * 0 or less leaves the count as it is.
     */
    public double getTotalCount(float coarseSplit, float mediumSplit, float fineSplit) {
        // Each fraction is scaled on its own before the three are added.
        return split(coarse, coarseSplit) + split(medium, mediumSplit) + split(fine, fineSplit);
    }

    private static double split(int count, float part) {
        // For example, medium 12 with part 0.25 gives 48.0, and a part of 0 or below leaves 12.0.
        return part > 0f ? count / (double) part : count;
    }

    /**
     * The total count, or for an occurrence without counts the representative count of its
     * subjective abundance class in the scheme (0 without a scheme or for "+").
     */
    public int getDerivedCount(AbnScheme abn) {
        int total = getTotalCount();
        if (total > 0) {
            return total;
        }
        // A total of 0 falls back to the subjective class, so an occurrence with both counts and a
        // class uses the counts.
        return subjectiveCount(abn);
    }

    private int subjectiveCount(AbnScheme abn) {
        // Empty, "+" or no scheme give 0.
        if (abn == null || subjAbund.isEmpty() || subjAbund.equals("+")) {
            return 0;
        }
        return abn.getCount(subjAbund);
    }

    /**
     * As {@link #getDerivedCount(AbnScheme)}, with counts divided by the part of their fraction
     * examined as in {@link #getTotalCount(float, float, float)}.
     */
    public double getDerivedCount(AbnScheme abn, float coarseSplit, float mediumSplit, float fineSplit) {
        // The unscaled total decides the branch, so parts never turn counts into the subjective
        // fallback.
        if (getTotalCount() > 0) {
            return getTotalCount(coarseSplit, mediumSplit, fineSplit);
        }
        return subjectiveCount(abn);
    }

    /**
     * The count of one fraction; an occurrence without counts has its subjective abundance in the
     * medium fraction.
     */
    public int getDerivedCount(AbnScheme abn, SizeFraction fraction) {
        switch (fraction) {
            case COARSE:
                return coarse;
            case FINE:
                return fine;
            default:
                // Only medium falls back to the subjective count; coarse and fine return their
                // counts even when 0.
                return getTotalCount() > 0 ? medium : subjectiveCount(abn);
        }
    }

    /**
     * True for an occurrence only noted as present: no counts and no subjective abundance (or
     * "+").
     */
    public boolean isOutsideCount() {
        // An occurrence with any count or a real class is inside the count.
        return getTotalCount() == 0 && (subjAbund.isEmpty() || subjAbund.equals("+"));
    }

    /**
     * The set of images, which may be empty, or null.
     */
    public ImageSet getImageSet() {
        return imageSet;
    }

    /**
     * The set of images; with includeEmpty false, null unless the set has images.
     */
    public ImageSet getImageSet(boolean includeEmpty) throws SQLException {
        // A null set is returned as null either way; only an empty non-null set is hidden.
        if (includeEmpty || imageSet == null || imageSet.getSize() > 0) {
            return imageSet;
        }
        return null;
    }

    public boolean hasImageSet() throws SQLException {
        // getSize may query the database, hence the SQLException.
        return imageSet != null && imageSet.getSize() > 0;
    }

    /**
     * The first image of the set.
     */
    public SBImage getImage() throws SQLException {
        // imageSet must not be null; callers check hasImageSet first.
        return imageSet.getImage(0);
    }

    /**
     * The flags of the occurrence separated by spaces: Rw (reworked), Cv (caved), ? (questionable).
     */
    public String getAllQualifiers() {
        // Order is Rw, Cv, then ?, separated by single spaces, e.g. "Rw ?" for a reworked
        // questionable occurrence.
        String qualifiers = "";
        if (reworked) {
            qualifiers += "Rw";
        }
        if (caved) {
            qualifiers += (qualifiers.isEmpty() ? "" : " ") + "Cv";
        }
        if (identType == '?') {
            qualifiers += (qualifiers.isEmpty() ? "" : " ") + "?";
        }
        return qualifiers;
    }

    /**
     * The key of the occurrence in its analysis: taxon, reworking, identification and species
     * type, comparable between databases.
     */
    public String getSortEntry() {
        String type;
        try {
            // A failed lookup falls back to "#" and the ID, e.g. "#4", so a key can still be
            // built.
            type = specType > 0 ? getSpecTypeString() : "";
        } catch (SQLException ex) {
            type = "#" + specType;
        }
        // Parts joined by "|": taxon entry, "R" or empty, identType, type name. For example, an
        // unreworked confident occurrence with no type ends in "||P|".
        return (taxon != null ? taxon.getSortEntry() : "") + "|" + (reworked ? "R" : "") + "|" + identType + "|" + type;
    }

    /**
     * The abundance for display: the counts (coarse/medium/fine when the coarse or fine fraction
     * is counted), else the subjective abundance, else "+".
     */
    public String toAbnString() {
        if (getTotalCount() > 0) {
            // For example, 0/7/0 shows "7" and 2/7/0 shows "2/7/0".
            return (coarse > 0 || fine > 0) ? coarse + "/" + medium + "/" + fine : String.valueOf(medium);
        }
        return subjAbund.isEmpty() ? "+" : subjAbund;
    }

    /**
     * The taxon, without category, with the species type and flags.
     */
    public String toStringNoCat() {
        return (taxon != null ? taxon.toString(false, false) : "") + flags();
    }

    /**
     * Order here is type, Rw, ?, Cv, unlike getAllQualifiers; each part starts with a space so it
     * can follow the taxon name.
     */
    private String flags() {
        String flags = "";
        if (specType > 0) {
            try {
                flags += " " + getSpecTypeString();
            } catch (SQLException ex) {
                flags += " #" + specType;
            }
        }
        if (reworked) {
            flags += " Rw";
        }
        if (identType == '?') {
            flags += " ?";
        }
        if (caved) {
            flags += " Cv";
        }
        return flags;
    }

    /**
     * The taxon with category, species type and flags.
     */
    @Override
    public String toString() {
        // taxon.toString(false, true) includes the category, whereas toStringNoCat passes false.
        return (taxon != null ? taxon.toString(false, true) : "") + flags();
    }

    // ------------------------------------------------------------------ files

    /**
     * Writes the details of the occurrence in DEX form, after the caller's Species and Code lines.
     */
    void writeDEX(FileWriter out, String eol) throws IOException {
        // Only non-zero counts and set values are written, each as "  Name : value" ended by eol.
        out.write("  Species ID : " + taxon.getSpecID() + eol);
        if (medium > 0) {
            out.write("  Species count : " + medium + eol);
        }
        if (coarse > 0) {
            out.write("  Species count coarse : " + coarse + eol);
        }
        if (fine > 0) {
            out.write("  Species count fine : " + fine + eol);
        }
        if (reworked) {
            out.write("  Qualifier : R" + eol);
        }
        if (identType == '?') {
            out.write("  Qualifier : ?" + eol);
        }
        if (caved) {
            out.write("  Flag : C" + eol);
        }
        if (marker) {
            out.write("  Flag : M" + eol);
        }
        if (!subjAbund.isEmpty()) {
            out.write("  Abundance : " + subjAbund + eol);
        }
        if (preservation != null && !preservation.isEmpty()) {
            out.write("  Preservation : " + preservation + eol);
        }
        if (colour != null && !colour.isEmpty()) {
            out.write("  Colour : " + colour + eol);
        }
        if (comment != null && !comment.isEmpty()) {
            out.write("  Sp comment : " + comment + eol);
        }
    }

    /**
     * Writes the occurrence as a tab-separated line: "F", species ID, qualifiers (R and/or ?),
     * flags (C and/or M), coarse, medium and fine counts and the subjective abundance.
     */
    void writeSbugs(FileWriter out) throws IOException {
        // All seven fields are always written, even when empty, so each stays at a fixed position,
        // e.g. "F 12\tR\t\t0\t3\t0\t" and a newline.
        out.write("F " + taxon.getSpecID() + '\t'
                + (reworked ? "R" : "") + (identType == '?' ? "?" : "") + '\t'
                + (caved ? "C" : "") + (marker ? "M" : "") + '\t'
                + coarse + '\t' + medium + '\t' + fine + '\t' + subjAbund + '\n');
    }

    /**
     * Writes the content of an Occurrence element. The species is named the first time it is
     * written in an export; images are written, with their files added to files, only when files
     * is given.
     * @return the IDs of the users named, for the document's user list
     */
    LinkedList<Integer> writeXML(BufferedWriter out, int indent, List<File> files) throws IOException, SQLException {
        // Indentation is that many spaces, prefixed to every element line.
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write(ind + "<SpeciesID>" + taxon.getSpecID() + "</SpeciesID>\n");
        // add returns false once the ID is recorded, so the Species name appears only with the
        // first occurrence of that species in an export.
        if (SPECIESRECORD.add(taxon.getSpecID())) {
            out.write(ind + "<Species>" + SB.getXMLstring(taxon.toString(true, false)) + "</Species>\n");
        }
        if (reworked) {
            out.write(ind + "<Reworked>Y</Reworked>\n");
        }
        if (identType == '?') {
            out.write(ind + "<Questionable>Y</Questionable>\n");
        }
        if (specType > 0) {
            out.write(ind + "<SpeciesType>" + SB.getXMLstring(getSpecTypeString()) + "</SpeciesType>\n");
        }
        if (coarse > 0) {
            out.write(ind + "<CoarseCount>" + coarse + "</CoarseCount>\n");
        }
        if (medium > 0) {
            out.write(ind + "<Count>" + medium + "</Count>\n");
        }
        if (fine > 0) {
            out.write(ind + "<FineCount>" + fine + "</FineCount>\n");
        }
        if (!subjAbund.isEmpty()) {
            out.write(ind + "<Abundance>" + SB.getXMLstring(subjAbund) + "</Abundance>\n");
        }
        if (caved) {
            out.write(ind + "<Caved>Y</Caved>\n");
        }
        if (marker) {
            out.write(ind + "<Marker>Y</Marker>\n");
        }
        if (preservation != null && !preservation.isEmpty()) {
            out.write(ind + "<Preservation>" + SB.getXMLstring(preservation) + "</Preservation>\n");
        }
        if (colour != null && !colour.isEmpty()) {
            out.write(ind + "<Colour>" + SB.getXMLstring(colour) + "</Colour>\n");
        }
        if (comment != null && !comment.isEmpty()) {
            out.write(ind + "<Comment>" + SB.getXMLstring(comment) + "</Comment>\n");
        }
        // Images are written only when there is a file list and the set holds images.
        if (files != null && hasImageSet()) {
            String xml = null;
            // A stored set already written in this export reuses its cached XML, so its files are
            // converted and listed once. Unstored sets are never cached.
            if (imageSet.getID() > 0 && exportImages != null) {
                xml = exportImages.get(imageSet.getID());
            }
            if (xml == null) {
                StringWriter text = new StringWriter();
                BufferedWriter setOut = new BufferedWriter(text);
                // Written to a string first so that the same text can be cached and written.
                imageSet.writeXML(setOut, ind, files, false);
                setOut.flush();
                xml = text.toString();
                if (imageSet.getID() > 0) {
                    if (exportImages == null) {
                        exportImages = new HashMap<>();
                    }
                    exportImages.put(imageSet.getID(), xml);
                }
            }
            out.write(xml);
        }
        // The audit is written last, and its user IDs are returned for the document's user list.
        return audit.writeXML(out, indent);
    }

    /**
     * An occurrence read from an Occurrence element written by {@link #writeXML}. A species the
     * database does not know is made from the name given in the element.
     * @param zip the archive holding the image files, or null
     */
    static TaxonOcc parse(SBdb db, Element xml, ZipFile zip) throws SBException, SQLException, ParseException {
        String strg = xml.getChildTextNormalize("SpeciesID");
        if (strg == null) {
            throw new SBException("Occurrence without SpeciesID in XML");
        }
        // A SpeciesID that is not a number throws NumberFormatException rather than SBException.
        int specID = Integer.parseInt(strg);
        Taxon taxon = db.getTaxon(specID);
        // When the ID is unknown, the Species name written by writeXML is used to find or make the
        // taxon in db.
        if (taxon == null && (strg = xml.getChildTextNormalize("Species")) != null) {
            taxon = db.getTaxon(strg, specID, true);
        }
        if (taxon == null) {
            throw new SBException("Unknown species ID in XML occurrence: " + specID);
        }
        int specType = 0;
        // A species type is found or added in db by its name.
        if ((strg = xml.getChildTextNormalize("SpeciesType")) != null && !strg.isEmpty()) {
            specType = db.getAddSpecType(strg);
        }
        // Flags are true only for the exact text "Y".
        Builder builder = new Builder(db, taxon, "Y".equals(xml.getChildTextNormalize("Reworked")),
                "Y".equals(xml.getChildTextNormalize("Questionable")), specType);
        // Missing or empty counts give 0. Preservation, colour and comment are read with
        // getChildText, keeping their whitespace, while the other values are normalised.
        builder.count(parseInt(xml, "CoarseCount"), parseInt(xml, "Count"), parseInt(xml, "FineCount"))
                .subjAbund(xml.getChildTextNormalize("Abundance"))
                .caved("Y".equals(xml.getChildTextNormalize("Caved")))
                .marker("Y".equals(xml.getChildTextNormalize("Marker")))
                .preservation(xml.getChildText("Preservation"))
                .colour(xml.getChildText("Colour"))
                .comment(xml.getChildText("Comment"));
        Element setElement = xml.getChild("ImageSet");
        if (setElement != null) {
            ImageSet set = new ImageSet(db);
            int index = 0;
            // Image elements at any depth below ImageSet are taken in document order, and the set
            // is left unstored.
            for (Iterator it = setElement.getDescendants(new ElementFilter("Image")); it.hasNext();) {
                set.insert(index++, new SBImage(db, (Element) it.next(), zip));
            }
            builder.imageSet(set);
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            // Without an Audit element the builder keeps its default new Audit.
            builder.audit(new Audit(db, el));
        }
        // The result is unstored, with status NOTSTORED.
        return builder.build();
    }

    private static int parseInt(Element xml, String name) {
        String strg = xml.getChildTextNormalize(name);
        return (strg == null || strg.isEmpty()) ? 0 : Integer.parseInt(strg);
    }
}
