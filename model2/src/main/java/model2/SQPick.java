/*
 * Holds one sequence pick in memory and keeps it in step with SQPICK, where a pick is keyed by
 * well, interpretation, sample and surface. Picks come from the Builder, from XML, or from copy
 * constructors that move a pick between a workspace and a connected database. store, delete, move
 * and load then act on the row under that key. The status colour records how this pick compares
 * with a list; updateStatus sets it by matching the sort entries built from sample and surface.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * A sequence pick: a surface of a sequence scheme picked at a sample of a well in one
 * interpretation (table SQPICK), with its boundary type, an informal name and a questionable flag.
 */
public class SQPick implements SbugsStatus, SortEntry {

    /**
     * Model the pick belongs to; whether it is connected decides if changes reach the database.
     */
    private final SBdb db;
    private final Surface surface;
    /**
     * Not final because mergeSamples can move the pick to another sample.
     */
    private Sample sample;
    private int bnd;
    private String infName;
    private boolean questionable;
    private Audit audit;
    /**
     * Starts as NOTSTORED. Builders, copies, store, delete and load set it afterwards.
     */
    Color status = NOTSTORED;

    private SQPick(Builder b) {
        db = b.db;
        surface = b.surface;
        sample = b.sample;
        bnd = b.bnd;
        infName = b.infName;
        questionable = b.questionable;
        audit = b.audit;
    }

    /** Builder gathers the values of a sequence pick */
    public static class Builder {
        private final SBdb db;
        private final Surface surface;
        private final Sample sample;
        private final int bnd;
        private String infName;
        private boolean questionable;
        /**
         * A fresh Audit is the default; audit() replaces it only with a non-null value.
         */
        private Audit audit = new Audit();

        public Builder(SBdb db, Surface surface, Sample sample, int bnd) {
            if (db == null || surface == null || sample == null) {
                throw new IllegalArgumentException("Sequence pick needs a model, surface and sample");
            }
            this.db = db;
            this.surface = surface;
            this.sample = sample;
            this.bnd = bnd;
        }
        public static Builder copyOf(SQPick pick) {
            Builder b = new Builder(pick.db, pick.surface, pick.sample, pick.bnd);
            b.infName = pick.infName;
            b.questionable = pick.questionable;
            // A new Audit is made from the pick's own, so the copy and the original do not share
            // one Audit object.
            b.audit = new Audit(pick.audit);
            return b;
        }
        public Builder informalName(String infName) {
            this.infName = infName;
            return this;
        }
        public Builder questionable(boolean questionable) {
            this.questionable = questionable;
            return this;
        }
        public Builder audit(Audit audit) {
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }

        /**
         * Build the pick in memory: in a connected model it is one read from the database, in a
         * workspace a new one.
         */
        public SQPick build() {
            SQPick pick = new SQPick(this);
            // No row is written; in a connected model the pick is assumed to mirror an existing
            // row and is marked STORED.
            pick.status = db.isConnected() ? STORED : NOTSTORED;
            return pick;
        }

        /** Build the pick and store it in the database when the model is connected */
        public SQPick build(int wellID, int interpID) throws SQLException {
            SQPick pick = new SQPick(this);
            if (db.isConnected()) {
                // In a workspace the pick stays NOTSTORED and the well and interpretation IDs are
                // not used.
                pick.store(wellID, interpID);
            }
            return pick;
        }
    }

    /** Copy of a workspace pick for the database, using the linked surface and sample */
    SQPick(SBdb db, SQPick ws) throws SQLException, SBException {
        this.db = db;
        // getLink supplies the matching database objects; a surface or sample with no link makes
        // the copy fail.
        surface = ws.surface.getLink();
        sample = ws.sample.getLink();
        if (surface == null || sample == null) {
            throw new SBException("Attempt to copy sequence pick with unmatched surface or sample: " + ws);
        }
        bnd = ws.bnd;
        infName = ws.infName;
        questionable = ws.questionable;
        // The audit is rebuilt with both models supplied, going from the workspace model to the
        // database model.
        audit = new Audit(db, ws.db, ws.audit);
    }

    /**
     * Copy of a database pick into a workspace well, at its sample and at the surface of the
     * workspace copy of the scheme (copied first if need be)
     */
    SQPick(SBdb ws, SQPick dbPick, WsWell wsWell) throws SQLException, SBException {
        db = ws;
        sample = wsWell.getSample(dbPick.getSampID());
        // Makes sure the workspace holds a copy of the pick's scheme, copying it if needed.
        IGDScheme scheme = IGDIntervalZone.workspaceScheme(ws, dbPick.surface.getScheme());
        Surface wsSurface = scheme.getSurface(dbPick.getSurfaceID());
        // Matches by surface ID first, then by name when that ID is not found in the workspace
        // scheme.
        surface = wsSurface != null ? wsSurface : scheme.getSurface(dbPick.getName());
        if (surface == null || sample == null) {
            throw new SBException("Sample or surface of sequence pick '" + dbPick + "' not in workspace");
        }
        bnd = dbPick.bnd;
        infName = dbPick.infName;
        questionable = dbPick.questionable;
        audit = new Audit(dbPick.audit);
        audit.fillWorkspace(dbPick.db, ws);
        // Marked STORED because it mirrors a database row.
        status = STORED;
    }

    /** Pick read from XML written by writeXML; the well's samples and the schemes must be read first */
    SQPick(SBdb ws, WsWell well, Element xml) throws SQLException, SBException, ParseException {
        db = ws;
        String strg;
        // A missing SampleID and an ID unknown to the well both fail. Text that is not a number
        // throws NumberFormatException from parseInt.
        if ((strg = xml.getChildTextNormalize("SampleID")) == null
                || (sample = well.getSample(Integer.parseInt(strg))) == null) {
            throw new SBException("Sequence pick with no sample in: " + well);
        }
        // SchemeID and SurfaceID must be present and numeric, or parseInt throws.
        int schID = Integer.parseInt(xml.getChildTextNormalize("SchemeID"));
        int surfaceID = Integer.parseInt(xml.getChildTextNormalize("SurfaceID"));
        IGDScheme scheme = ws.getIGDScheme(schID);
        surface = scheme != null ? scheme.getSurface(surfaceID) : null;
        if (surface == null) {
            throw new SBException("Unknown surface of sequence pick in: " + well);
        }
        strg = xml.getChildTextNormalize("Boundary");
        // A missing Boundary element takes the surface's default boundary.
        bnd = strg != null ? Integer.parseInt(strg) : surface.getBndDefault();
        infName = xml.getChildText("InformalName");
        // Missing or unrecognised text gives false.
        questionable = Boolean.parseBoolean(xml.getChildTextNormalize("Questionable"));
        Element el = xml.getChild("Audit");
        audit = el != null ? new Audit(ws, el) : new Audit();
    }

    /** Insert the row of this pick */
    void store(int wellID, int interpID) throws SQLException {
        // The Statement is needed only by audit.sqlInsert, which builds the audit values as SQL
        // text; it stays open until the insert is done.
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("SQPICK")
                    + " (well_id,interp_id,samp_id,surface_id,inf,bnd,qualifier," + Audit.sqlFieldString()
                    + ") VALUES (?,?,?,?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setInt(2, interpID);
                ps.setInt(3, sample.getSampID());
                ps.setInt(4, surface.getSurfaceID());
                ps.setString(5, infName);
                ps.setInt(6, bnd);
                // The flag is stored as "?" in the qualifier column, or else NULL; load reads it
                // back the same way.
                ps.setString(7, questionable ? "?" : null);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        // The status changes only after executeUpdate succeeds.
        status = STORED;
    }

    /** Remove this pick from the database; nothing is done in an unconnected model */
    void delete(int wellID, int interpID) throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery("DELETE FROM "
                + db.DBTableName("SQPICK") + " WHERE well_id=? AND interp_id=? AND samp_id=? AND surface_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            ps.setInt(3, sample.getSampID());
            ps.setInt(4, surface.getSurfaceID());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        status = NOTSTORED;
    }

    /** Move the stored pick to another interpretation of the same well */
    void move(int wellID, int interpID, int newInterpID) throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        Statement stmt = db.getDatabase().createStatement();
        try {
            // The audit update is built on a copy and kept only after the update succeeds, so a
            // failure leaves this pick's audit as it was.
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + db.DBTableName("SQPICK") + " SET interp_id=?," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE well_id=? AND interp_id=? AND samp_id=? AND surface_id=?";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                // Parameters follow the SQL: the new interpretation in SET first, then the four
                // key columns of the old row.
                ps.setInt(1, newInterpID);
                ps.setInt(2, wellID);
                ps.setInt(3, interpID);
                ps.setInt(4, sample.getSampID());
                ps.setInt(5, surface.getSurfaceID());
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            audit = temp;
        } finally {
            stmt.close();
        }
    }

    /**
     * Load one pick from the database; null if the row does not exist. When 'pick' is given it
     * is refreshed in place and returned.
     */
    static SQPick load(SBdb db, Well well, int interpID, int sampID, int surfaceID, SQPick pick)
            throws SQLException, SBException {
        // Refreshing a pick whose sample or surface differs from the key is refused before any
        // query.
        if (pick != null && (pick.getSampID() != sampID || pick.getSurfaceID() != surfaceID)) {
            throw new IllegalArgumentException("Attempt to refresh sequence pick with incorrect key");
        }
        // The join with SURFACE supplies the scheme ID, which is needed to find the Surface
        // object.
        String sql = "SELECT p.inf,p.bnd,p.qualifier,s.sch_id," + Audit.sqlFieldString("p")
                + " FROM " + db.DBTableName("SQPICK") + " p, " + db.DBTableName("SURFACE") + " s"
                + " WHERE p.well_id=? AND p.interp_id=? AND p.samp_id=? AND p.surface_id=? AND s.surface_id=p.surface_id";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, well.getWellID());
            ps.setInt(2, interpID);
            ps.setInt(3, sampID);
            ps.setInt(4, surfaceID);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            IGDScheme scheme = db.getIGDScheme(rs.getInt("sch_id"));
            Surface surface = scheme != null ? scheme.getSurface(surfaceID) : null;
            if (surface == null) {
                throw new SBException("Unknown surface " + surfaceID + " of sequence pick at sample " + sampID);
            }
            // build() marks the result STORED when the model is connected.
            SQPick loaded = new Builder(db, surface, well.getSample(sampID), rs.getInt("bnd"))
                    .informalName(rs.getString("inf"))
                    .questionable("?".equals(rs.getString("qualifier")))
                    .audit(new Audit(rs, "p")).build();
            if (pick == null) {
                return loaded;
            }
            // Only the changeable fields are copied into the given pick; its sample and surface
            // already match the key checked above.
            pick.bnd = loaded.bnd;
            pick.infName = loaded.infName;
            pick.questionable = loaded.questionable;
            pick.audit = loaded.audit;
            pick.status = STORED;
            return pick;
        } finally {
            ps.close();
        }
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        // Builds a string of indent spaces.
        while (ind.length() < indent) {
            ind += ' ';
        }
        // The opening and closing tags are written without the indent; only the child elements get
        // it.
        out.write("<SequencePick>\n");
        out.write(ind + "<SampleID>" + sample.getSampID() + "</SampleID>\n");
        out.write(ind + "<SchemeID>" + surface.getSchID() + "</SchemeID>\n");
        out.write(ind + "<SurfaceID>" + surface.getSurfaceID() + "</SurfaceID>\n");
        out.write(ind + "<SurfaceName>" + SB.getXMLstring(surface.getName()) + "</SurfaceName>\n");
        out.write(ind + "<Boundary>" + bnd + "</Boundary>\n");
        if (infName != null && !infName.isEmpty()) {
            out.write(ind + "<InformalName>" + SB.getXMLstring(infName) + "</InformalName>\n");
        }
        out.write(ind + "<Questionable>" + questionable + "</Questionable>\n");
        audit.writeXML(out, indent);
        out.write("</SequencePick>\n");
    }

    /**
     * Compare with the picks of a list. In its own list another pick at the same sample is a
     * conflict; in another model's list an equivalent pick makes this one stored, or part stored
     * when its boundary, informal name or flag differ.
     */
    void updateStatus(List<SQPick> list) {
        // contains uses equals, which this class does not override, so this branch is taken when
        // this very object is in the list.
        if (list.contains(this)) {
            status = NOTSTORED;
            for (SQPick p : list) {
                // Any other pick at a sample with the same sort entry, such as a second surface
                // picked at that sample, gives CONFLICT.
                if (p != this && p.getSample().getSortEntry().equals(sample.getSortEntry())) {
                    status = CONFLICT;
                }
            }
            return;
        }
        status = NOTSTORED;
        for (SQPick p : list) {
            // A match needs the same sample sort entry and the same upper-cased surface name; the
            // first match decides the status.
            if (getSortEntry().equals(p.getSortEntry())) {
                // Null and blank names compare equal: null and "  " both become "".
                String inf1 = infName == null ? "" : infName.trim();
                String inf2 = p.infName == null ? "" : p.infName.trim();
                status = (bnd == p.bnd && questionable == p.questionable && inf1.equals(inf2)) ? STORED : PARTSTORED;
                return;
            }
        }
    }

    /** Replace the donor sample by the target; true if this pick was at the donor sample */
    boolean mergeSamples(Sample donor, Sample target) {
        // Compared by identity, not by sample ID.
        if (sample == donor) {
            sample = target;
            return true;
        }
        return false;
    }

    /** Set the analyst of a workspace pick, for export under one user */
    void setAnalyst(Userdef newAnalyst) throws SQLException, SBException {
        // Only workspace picks may have their analyst changed; a connected model throws.
        if (db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for sequence pick: " + this);
        }
        audit.setAnalyst(newAnalyst.getUsrID());
    }

    /** Depth order of the sample, then surface name */
    @Override
    public String getSortEntry() {
        // Upper-casing the surface name makes ordering and matching ignore case; '|' separates it
        // from the sample part.
        return sample.getSortEntry() + '|' + surface.getName().toUpperCase();
    }

    @Override
    public String toString() {
        return getName() + " " + sample;
    }

    public Color getStatus() {
        return status;
    }
    public Surface getSurface() {
        return surface;
    }
    public int getSurfaceID() {
        return surface.getSurfaceID();
    }
    public Surface.SurfaceType getSurfaceType() {
        return surface.getType();
    }
    /** The surface name */
    public String getName() {
        return surface.getName();
    }
    public String getInfName() {
        return infName;
    }
    public boolean isQuestionable() {
        return questionable;
    }
    public int getBndInt() {
        return bnd;
    }
    /** The name of the boundary type, as IGDIntervalZone.getBoundaryTypeFromString reads it */
    public String getBnd() {
        // bnd is a 1-based index into bnds, so bnd 1 gives bnds[0]; 0 or any value past the end
        // gives "".
        return bnd >= 1 && bnd <= IGDIntervalZone.bnds.length ? IGDIntervalZone.bnds[bnd - 1] : "";
    }
    public Sample getSample() {
        return sample;
    }
    public int getSampID() {
        return sample.getSampID();
    }
    Date getUpdated() {
        return audit.updated;
    }
}
