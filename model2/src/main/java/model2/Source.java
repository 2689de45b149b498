package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import util.SBException;

/**
 * A data source (e.g. a company or a data set) whose taxon names are matched
 * to database taxa on import. Sources are stored in SOURCE; the matches made
 * for a source are stored in TXLOAD, so that the names of the source are
 * matched again without asking.
 */
public class Source {

    private final String sourceID;
    private final String name;

    private Source(String sourceID, String name) {
        this.sourceID = sourceID;
        this.name = name == null ? "" : name;
    }

    public String getID() {
        return sourceID;
    }

    public String getName() {
        return name;
    }

    /**
     * @return all stored sources in order of ID
     */
    public static List<Source> loadAll(SBdb db) throws SQLException {
        List<Source> sources = new LinkedList<>();
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery("SELECT source_id,name FROM " + db.DBTableName("SOURCE")
                    + " ORDER BY source_id"));
            while (rs.next()) {
                sources.add(new Source(rs.getString("source_id"), rs.getString("name")));
            }
        } finally {
            stmt.close();
        }
        return (sources);
    }

    /**
     * Stores a new source
     *
     * @throws SBException if the ID is empty or already used
     */
    public static Source add(SBdb db, String sourceID, String name) throws SQLException, SBException {
        if (sourceID == null || sourceID.trim().isEmpty()) {
            throw new SBException("A data source needs an ID");
        }
        for (Source s : loadAll(db)) {
            if (s.sourceID.equalsIgnoreCase(sourceID.trim())) {
                throw new SBException("Data source '" + sourceID + "' already exists");
            }
        }
        Source source = new Source(sourceID.trim(), name);
        PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
                + db.DBTableName("SOURCE") + " (source_id,name) VALUES (?,?)"));
        try {
            pStmt.setString(1, source.sourceID);
            pStmt.setString(2, source.name);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        return (source);
    }

    /**
     * Stores the match (link) of a workspace taxon for this source, under the
     * name the source gave it
     */
    public void storeMatch(SBdb db, Taxon wsTaxon) throws SQLException {
        wsTaxon.storeMatch(sourceID, getDonorString(wsTaxon), wsTaxon.getDonorOccType(), db);
    }

    private static String getDonorString(Taxon wsTaxon) {
        String donor = wsTaxon.getDonorString();
        if (donor == null || donor.isEmpty()) {
            donor = wsTaxon.toString(true, false);
        }
        return (donor);
    }

    /**
     * Links a workspace taxon to a database taxon: to the match stored for
     * this source under the same name (with its occurrence type), otherwise
     * to the database taxon of the same name, if any. The taxon is left
     * unlinked if neither is found.
     *
     * @param stmt statement whose connection is used
     * @throws SBException if the stored match refers to a taxon that is no
     * longer in the database
     */
    public void getTaxon(SBdb db, Statement stmt, Taxon wsTaxon) throws SQLException, SBException {
        String donor = getDonorString(wsTaxon);
        PreparedStatement pStmt = stmt.getConnection().prepareStatement(db.modQuery("SELECT spec_id,occ_type FROM "
                + db.DBTableName("TXLOAD") + " WHERE source_id=? AND ucase(txt)=?"));
        int specID = 0;
        String occType = null;
        try {
            pStmt.setString(1, sourceID);
            pStmt.setString(2, donor.toUpperCase().replace(Character.toUpperCase('\u00b5'), '\u00b5'));
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                specID = rs.getInt("spec_id");
                occType = rs.getString("occ_type");
            }
        } finally {
            pStmt.close();
        }
        if (specID > 0) {
            Taxon link = db.getTaxon(specID);
            if (link == null) {
                throw new SBException("The match stored for '" + donor + "' (source " + sourceID
                        + ") refers to a taxon no longer in the database (ID=" + specID + ")");
            }
            wsTaxon.setLink(link);
            if (occType != null && !occType.isEmpty()) {
                wsTaxon.setDonorOccType(occType);
            }
            return;
        }
        String catMnem = wsTaxon.getCatMnem().isEmpty() ? null : wsTaxon.getCatMnem();
        Taxon[] matches = db.lookupSpecies(catMnem, wsTaxon.getGenusName(), wsTaxon.getSubGenus(),
                wsTaxon.getSpecies(), wsTaxon.getSubSpecies(), wsTaxon.getQualifier(0), wsTaxon.getQualifier(1),
                wsTaxon.getQualifier(2), wsTaxon.getQualifier(3), wsTaxon.getQualifier(4), wsTaxon.getQualifier(5),
                wsTaxon.getQualifier(6), wsTaxon.getQualifier(7));
        if (matches != null) {
            wsTaxon.setLink(matches[0]);
        }
    }

    @Override
    public String toString() {
        return (sourceID + "," + name);
    }
}
