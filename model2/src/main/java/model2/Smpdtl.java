package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.zip.ZipFile;

import javax.swing.undo.AbstractUndoableEdit;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.MergeStatus;
import util.SB;
import util.SBException;
import util.SBPrivilegeException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SbugsStatus;
import util.SortEntry;

/**
 * Sample details for analysis
 */
public class Smpdtl extends Observable implements SbugsStatus, SortEntry {

    private final SBdb sbdb;
    private Sample sample;
    /**
     * The corresponding analysis in another database. getDbStatus reports its status, or null when
     * unset.
     */
    Smpdtl link = null;

    /**
     * UNKNOWN is resolved in getStatus, and CONFLICT is set by the comparison methods.
     */
    Color status = NOTSTORED;
    int donorID;

    private AnalystHeader header;
    private String picker;
    private String source;
    private String notes;

    private float weight = 0.0f;
    private float coarse = 0.0f;
    private float medium = 0.0f;
    private float fine = 0.0f;
    private int fov;
    private int proximal;
    private int distal;

    private Audit audit = new Audit();

    private boolean isLoaded = false;
    boolean isStored = false;

    /**Note that if the analysis is barren there won't be any occurrences */
    AnalysisType analysisType;

    /**
     * All occurrence access locks on this list.
     */
    private final List<TaxonOcc> occur = new LinkedList<>();

    public AnalystHeader getHeader() {
        return header;
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    public int getProximal() {
        return proximal;
    }

    public int getDistal() {
        return distal;
    }

    /**
     * Returns the live list, not a copy. Callers must lock it while iterating.
     */
    public List<TaxonOcc> getOccurUnsorted() {
        return occur;
    }
    
    /**
     * Returns a snapshot copy taken under the list lock.
     */
    List<TaxonOcc> getUnsortedOccur() {
        LinkedList list;
        synchronized(occur) {
            list = new LinkedList(occur);
        }
        return list;
    }

    int getOccSize() {
        return occur.size();
    }

    /**
     * Sorts the live list in place, so every holder of the list sees the new order.
     */
    public List<TaxonOcc> getOccur() {
        synchronized(occur) {
            Collections.sort(occur, new TaxonOccCompare());
        }
        return occur;
    }

    /**
     * A null comparator sorts by abundance under the header's scheme, then category, genus and
     * species. If the scheme cannot be read, the list comes back unsorted.
     */
    private List<TaxonOcc> getOccur(Comparator comp) {
        if(comp==null) {
            try {
                synchronized(occur) {
                    Collections.sort(occur, new TaxonOccCompareAbund(sbdb.getAbnScheme(getHeader().getAbnSchID(),true),
                            new TaxonCompareCategory(
                            new TaxonCompareGenus(
                            new TaxonCompareSpecies()))));
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        } else {
            synchronized(occur) {
                Collections.sort(occur, new TaxonOccCompare(comp));
            }
        }
        return occur;
    }
    
    public enum SortOrder { SORT_GENUS, SORT_CATEGORY, SORT_ALPHACODE, SORT_ABUND };
    
    public List<TaxonOcc> getOccurSorted(SortOrder order) {
        switch(order) {
            case SORT_GENUS:
                return getOccur(new TaxonCompareGenus(new TaxonCompareSpecies()));
            case SORT_CATEGORY:
                return getOccur(new TaxonCompareCategory(
                            new TaxonCompareGenus(
                            new TaxonCompareSpecies())));
            case SORT_ALPHACODE:
                return getOccur(new TaxonCompareAlphaCode(
                        new TaxonCompareGenus(
                        new TaxonCompareSpecies())));
            case SORT_ABUND:
                return getOccur(null);
            default:
                return getOccur();
        }
    }

    /**Analysis types for storage.
     */
    public enum AnalysisType {
        PREPARED(null,"Prepared"),
        ANALYSED("N","Analysed"),
        BARREN("Y","Barren");
        private final String type;
        private final String description; 
        /**
         * typeCode is the value of the barren column (null, "N" or "Y"). description is the text
         * used in XML and display.
         */
        AnalysisType(String typeCode, String description) {
            this.type = typeCode;
            this.description = description;
        }
        public String getString() {
            return description;
        }
        /**
         * Matches on the description, ignoring case. Null or unknown text gives PREPARED.
         */
        public static AnalysisType parseType(String type) {
            for (AnalysisType t : AnalysisType.values()) {
                if (t.description.equalsIgnoreCase(type)) {
                    return t;
                }
            } //Handle null case here
            return PREPARED;
        }
        /**
         * Matches on the database code, ignoring case. Null or unknown codes give PREPARED.
         */
        public static AnalysisType getTypeFromDB(String barrenField) {
            if(barrenField==null) return PREPARED;
            for(AnalysisType t : AnalysisType.values()) {
                if(t.type!=null&&t.type.equalsIgnoreCase(barrenField))
                    return t;
            }
            return PREPARED;
        }
        /**
         * PREPARED has no code, so this returns null. String concatenation turns it into the
         * literal null in the SQL, which writes a NULL barren value.
         */
        public String getDBString() {
            switch(this) {
                case ANALYSED:
                case BARREN:
                    return SB.DBString(type);
                default: 
                    return type; //Handles null
            }
        }
        /**
         * A barren analysis counts as analysed, even though it has no occurrences.
         */
        public boolean isAnalysed() {
            switch (this) {
                case ANALYSED:
                case BARREN:
                    return true;
                default:
                    return false;
            }
        }
    }
    
    public boolean isAnalysed() {
        return analysisType.isAnalysed();
    }

    void fillTaxonList(List taxa) {
        synchronized(occur) {
            Iterator it = occur.iterator();
            while (it.hasNext()) {
                TaxonOcc fss = (TaxonOcc) it.next();
                fss.fillTaxonList(taxa);
            }
        }
    }

    public int getAnalyID() {
        // Fails with a message instead of a bare dereference when no header is set.
        if (header == null) {
            throw new NullPointerException("Analyst header null in Smpdtl");
        }
        return header.getAnalyID();
    }

    public char getDiscID() {
        return header.getDiscID();
    }

    public String getAnalyst() throws SQLException,SBException {
        return header.getAnalyst();
    }

    public int getAnalyNo() {
        return header.getAnalyNumber();
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifier() {
        return audit.modifier;
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public Sample getSample() {
        return sample;
    }

    public boolean getBarren() {
        return analysisType == AnalysisType.BARREN;
    }

    public AnalysisType getAnalysisType() {
        return analysisType;
    }

    public float getWeight() {
        return weight;
    }

    public float getCoarse() {
        return coarse;
    }

    public float getMedium() {
        return medium;
    }

    public float getFine() {
        return fine;
    }

    public int getFOV() {
        return fov;
    }

    public String getPicker() {
        return picker;
    }

    public String getSource() {
        return source;
    }

    public String getNotes() {
        return notes;
    }

    public boolean hasSplitCountData() {
        synchronized(occur) {
            Iterator it = occur.iterator();
            while (it.hasNext()) {
                TaxonOcc fss = (TaxonOcc) it.next();
                if (fss.getCoarse() > 0 || fss.getFine() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getTotalCount() {
        int total = 0;
        synchronized(occur) {
            for (TaxonOcc occ : occur) {
                total += occ.getTotalCount();
            }
        }
        return total;
    }

    public int getTotalCount(boolean excludeRwCv) {
        int total = 0;
        synchronized(occur) {
            for (TaxonOcc occ : occur) {
                // With excludeRwCv, caved and reworked occurrences add nothing to the total.
                if((!excludeRwCv) || !(occ.getCaved()||occ.getReworked()))
                    total += occ.getTotalCount();
            }
        }
        return total;
    }

    Date getUpdated() {
        return audit.updated;
    }

    @Override
    public String toString() {
        // An analysis never saved shows as an empty string.
        if(audit.modified==null) return ""; //Handle unsaved analysis
        return SB.df.format(audit.modified);
    }

    /** Returns a string of occurrence abundances for the specified taxon 
     * @param t Taxon
     * @return String string list of occurrences for the taxon given
     */
    public String getOccurString(Taxon t) {
        String strg = "";
        for (TaxonOcc occ : getOccurUnsorted()) {
            if (occ.getTaxon().getSpecID() == t.getSpecID()) {
                if (!strg.isEmpty()) {
                    // Matching occurrences are joined with "; ".
                    strg += "; ";
                }
                strg += occ.toAbnString();
            }
        }
        return strg;
    }

    /**Quick check to return a string of any subjective semi-quantitative 
     * abundances. 
     * @return String comma separated string of subjective abundances
     */
    String hasSemiQuantData(String semiQuant) {
        TaxonOcc fss;
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) {
                fss = occur.get(i);
                // Collects distinct labels joined by commas. Starting from null with labels A, B,
                // A gives "A,B".
                if (fss.getSubAbund() != null && fss.getSubAbund().length() > 0) {
                    if (semiQuant == null) {
                        semiQuant = fss.getSubAbund();
                    } else if (!semiQuant.contains(fss.getSubAbund())) {
                        semiQuant += ("," + fss.getSubAbund());
                    }
                }
            }
        }
        return semiQuant;
    }

    /**Detect when occurrences contain subjective abundances only
     * @return boolean is true when subjective abundances are present
     */
    public boolean hasSemiQuantData() {
        synchronized(occur) {
            for(TaxonOcc fss : occur) {
                if (fss.getSubAbund().isEmpty()) {
                    continue;
                }
                // True only for an occurrence that has a label but no counts. getSubAbund must not
                // return null here.
                if (fss.getTotalCount() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

/** Return true if environmental data are present for this analysis
 * @return boolean True if proximal or distal data are present
 */
    boolean hasEnvData() {
        // Only positive values count as environmental data.
        return (proximal > 0 || distal > 0);
    }

    /**Checks whether any occurrences exist for a particular species
     * @param specID the species ID to check for
     * @return boolean returns true if the species exists in the analysis
     */
    public boolean hasSpecies(int specID) {
        synchronized(occur) {
            Iterator occIter = occur.iterator();
            TaxonOcc fss;
            while (occIter.hasNext()) {
                fss = (TaxonOcc) occIter.next();
                if (fss.getTaxon().getSpecID() == specID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**Moves occurrences associated with a specific wellID
     * in the edit database to another sample
     * @param wellID the well ID of the occurrence
     * @param newSmpdtl the sample details to move to
     * @throws java.sql.SQLException
     */
    public void moveOccs(int wellID, Smpdtl newSmpdtl) throws java.sql.SQLException {
        String sql;
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            // Moves the rows to the target sample, then replaces the target's in-memory list with
            // this list's occurrences, which are the same objects.
            sql = "UPDATE " + sbdb.DBTableName("TAXONOCC")
                    + " SET samp_id=" + newSmpdtl.sample.getSampID()
                    + " WHERE well_id=" + wellID
                    + " AND samp_id=" + this.sample.getSampID()
                    + " AND analy_id=" + this.header.getAnalyID();
            stmt.executeUpdate(sbdb.modQuery(sql));
            //Update the target smpdtl
            synchronized(newSmpdtl.occur) {
                newSmpdtl.occur.clear();
                newSmpdtl.occur.addAll(this.occur);
            }
            // Marked loaded so the target does not read its occurrences again.
            newSmpdtl.isLoaded = true;
            newSmpdtl.isStored = true;
        } finally {
            stmt.close();
        }
    }

    /**Returns an occurrence that matches taxonomic details specified including
     * idenitifcation type and species type (null sp etc)
     * @param taxon a taxon to search for
     * @param reworked reworking type (used because there can be multiple 
     * occurrences of the say species except for reworking details)
     * @param identType taxonomic identification type e.g. ? or ' '
     * @param specType species type e.g. null sp, cf.
     * @return TaxonOcc the matching occurrence if any
     */
    public TaxonOcc getFss(Taxon taxon, boolean reworked, char identType, int specType) {
        TaxonOcc f;
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) {
                f = occur.get(i);
                // A taxon matches by identity or by equal species ID.
                if ((f.getTaxon() == taxon || f.getTaxon().getSpecID() == taxon.getSpecID())
                        && f.getIdentType() == identType
                        && f.getReworked() == reworked
                        && f.getSpecType() == specType) {
                    return f;
                }
            }
        }
        return null;
    }

    /**Sets proximal surface count for sample (careful)
     * @param proximal the proximal surface count
     */
    public void setProximal(int proximal) {
        this.proximal = proximal;
    }

    /**Sets distal surface count (careful)
     * @param distal
     */
    public void setDistal(int distal) {
        this.distal = distal;
    }

    /**
     * Picker, source, sample, notes and analyst can be changed only while disconnected.
     */
    public void setPicker(String picker) throws java.sql.SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl picker when connected to database");
        }
        this.picker = picker;
    }

    public void setSource(String source) throws java.sql.SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl source when connected to database");
        }
        this.source = source;
    }

    /**Sets the sample weight for this analysis in the database.
     * @param sbdb the database connection
     * @param wellID the well ID for the sample
     * @param weight the new sample weight
     * @throws java.sql.SQLException
     * @throws SBException not connected to a database
     */
    public void setWeight(SBdb sbdb, int wellID, float weight) throws java.sql.SQLException, SBException {
        // The weight is written to the database first and kept in memory only after the UPDATE
        // succeeds.
        if (sbdb == null || !sbdb.isConnected()) {
            throw new SBException("Attempt to set smpdtl weight not connected to database");
        } else {
            String sql;
            Statement stmt = sbdb.getDatabase().createStatement();
            sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET weight=" + weight
                    + " WHERE well_id=" + wellID
                    + " AND samp_id=" + this.sample.getSampID()
                    + " AND analy_id=" + this.header.getAnalyID();
            stmt.executeUpdate(sbdb.modQuery(sql));
            this.weight = weight;
            stmt.close();
        }
    }
    
    /** Update the barren status of a sample */
    public AbstractUndoableEdit setBarren(int wellID, boolean barren) throws SBException, SQLException {
        // Returns null when the analysis is already in the requested state. Unsetting barren on a
        // PREPARED or ANALYSED analysis therefore yields no edit.
        if(barren&&analysisType==AnalysisType.BARREN) return null;
        if(!barren&&analysisType!=AnalysisType.BARREN) return null;
        SbugsCompoundEdit edit = new SbugsCompoundEdit((!barren?"un":"")+"set barren");
        // Occurrences are deleted inside the same compound edit, so one undo can bring them back
        // along with the barren flag.
        if(barren&&!occur.isEmpty())
            synchronized(occur) {
                edit.addEdit(deleteOccs(wellID, occur));
            }
        // The barren flag is changed after the occurrences are removed, so updateBarren finds an
        // empty list.
        OccBarren occBarren = new OccBarren(wellID, barren);
        occBarren.doEdit();
        edit.addEdit(occBarren);
        edit.end();
        return edit;
    }
    
    void updateBarren(int wellID, AnalysisType analysisType) throws SQLException, SBPrivilegeException {
        // No database work happens when the type is unchanged.
        if(this.analysisType==analysisType) return;
        // Becoming barren first removes every occurrence from the database and from memory.
        if(analysisType==AnalysisType.BARREN&&occur.size()>0)
            deleteOccs(wellID, true);
        // Without a database nothing is written and the in-memory type stays as it was.
        if(sbdb.getDatabase()==null) return;
        Audit temp = new Audit(audit);
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("SMPDTL")
        + " SET barren="+analysisType.getDBString()+","+temp.sqlUpdate(sbdb, stmt, false)
        + " WHERE samp_id=" + sample.getSampID()
        + " AND well_id=" + wellID
        + " AND analy_id=" + header.getAnalyID();
        stmt.executeUpdate(sbdb.modQuery(sql));
        // The audit and the type are updated only after the UPDATE succeeds.
        audit = temp;
        this.analysisType = analysisType;
        stmt.close();
        setChanged();
    }

    /**Sets the sample the smpdtl is attached to neaceseties for quick movement
     * of data between samples. BE CAREFUL WITH THIS METHOD!
     * @param sample the sample to use. 
     * @throws java.sql.SQLException
     * @throws SBException
     */
    void setSample(Sample sample) throws java.sql.SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to reset sample for smpdtl: " + this);
        } else {
            this.sample = sample;
        }
    }
    
    /** Moves sample without checking for connection status. Use only to assign
     * free analyses to samples prior to export.
     * @param sample
     * @param override ignored
     */
    void setSample(Sample sample, boolean override) {
        this.sample = sample;
    }

    void appendNote(String comment) throws java.sql.SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to append note for smpdtl: " + this);
        } else {
            if (notes == null || notes.length() == 0) {
                notes = comment;
            } else {
                // Notes are appended with a single space. Empty or null notes are replaced.
                notes = notes + " " + comment;
            }
        }
    }

    /**Instantiate a Smpdtl object without loading associated occurrence data
     * @param SB
     */
    Smpdtl(SBdb SB) {
        this.sbdb = SB;
    }

    /**Construct an unstored Smpdtl object without occurrences
     * @param sample
     * @param header Analyst header corresponding to this smpdtl
     * @param picker
     * @param source
     * @param notes
     * @param proximal
     * @param distal
     * @param fov
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @param audit
     * @param analysisStatus
     * @throws SBException
     */
    Smpdtl(SBdb SB, Sample sample, AnalystHeader header,
            String picker, String source, String notes,
            int proximal, int distal, int fov, float weight,
            float coarse, float medium, float fine,
            Audit audit, AnalysisType analysisStatus) throws SBException {
        this.header = header;
        this.sbdb = SB;
        this.sample = sample;
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        this.proximal = proximal;
        this.distal = distal;
        this.fov = fov;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.audit = audit;
        analysisType = analysisStatus;
    }

    /**Construct a Smpdtl object and store it in the database
     * @param sample
     * @param header Analyst header corresponding to this smpdtl
     * @param picker
     * @param source
     * @param notes
     * @param analysisStatus
     * @param proximal
     * @param distal
     * @param fov
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @throws java.sql.SQLException
     * @throws SBException
     */
    Smpdtl(SBdb SB, Sample sample, AnalystHeader header,
            String picker, String source, String notes, AnalysisType analysisStatus,
            int proximal, int distal, int fov,
            float weight, float coarse, float medium, float fine, int wellID)
            throws java.sql.SQLException, SBException {

        this.header = header;
        this.sbdb = SB;
        this.sample = sample;
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        // A newly stored analysis is stamped with the current time and user before being inserted.
        audit.modified = new java.util.Date();
        audit.modifier = SB.user.getUsrID();
        this.proximal = proximal;
        this.distal = distal;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.fov = fov;
        this.analysisType = analysisStatus;
        store(null, wellID, sample.getSampID(), header.getAnalyID());
        isLoaded = true; // new: the database holds no other occurrences of it
    }

    /**Construct a Smpdtl object and store in the database (with audit record). 
     * @param stmt a SQL statement object for queries (speeds up)
     * @param SB the SBdb
     * @param wellID the well ID for the copied analysis is provided
     * @param sampID the sample ID 
     * @param analyID the analysis ID
     * @param picker
     * @param source 
     * @param modifier
     * @param modified
     * @param analysisStatus
     * @param notes
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @param proximal
     * @param distal
     * @param fov
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public Smpdtl(Statement stmt, SBdb SB, int wellID, int sampID, int analyID,
            String picker, String source, Userdef modifier, Date modified,
            AnalysisType analysisStatus, String notes,
            float weight, float coarse, float medium, float fine, 
            int proximal, int distal, int fov)
            throws java.sql.SQLException, SBException, java.io.FileNotFoundException, java.io.IOException {
        this.sbdb = SB;
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        audit.modified = modified;
        // A null modifier leaves the modifier at its default. Creator and creation time copy the
        // modifier and modification time.
        if (modifier != null) {
            audit.modifier = modifier.getUsrID();
        }
        audit.created = modified;
        audit.creator = audit.modifier;
        this.analysisType = analysisStatus;
        this.proximal = proximal;
        this.distal = distal;
        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.fov = fov;
        // sample and header are not set here. store() uses only the passed IDs, and the occurrence
        // list is still empty.
        store(stmt, wellID, sampID, analyID);
    }

    /**Constructs a new Smpdtl object from a database record
     * @param SB
     * @param wellID the well the sample belongs to
     * @param sample
     * @param header the analyst header
     * @throws java.sql.SQLException
     * @throws SBException
     */
    Smpdtl(SBdb SB, int wellID, Sample sample, AnalystHeader header) throws java.sql.SQLException, SBException {
        this.sbdb = SB;
        String sql = "SELECT picker,source,barren,notes,proximal,distal,weight,coarse,medium,fine,fov,"
                + Audit.sqlFieldString();
        sql += (" FROM " + SB.DBTableName("SMPDTL")
                + " WHERE well_id=" + wellID
                + " AND samp_id=" + sample.getSampID()
                + " AND analy_id=" + header.getAnalyID());
        Statement stmt = SB.getDatabase().createStatement();
        sql = SB.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        // With no matching row all fields keep their defaults and no occurrences are loaded.
        if (rs.next()) {

            this.sample = sample;
            this.header = header;
            picker = rs.getString("picker");
            source = rs.getString("source");
            analysisType = AnalysisType.getTypeFromDB(rs.getString("barren"));
            notes = rs.getString("notes");
            proximal = rs.getInt("proximal");
            distal = rs.getInt("distal");
            weight = rs.getFloat("weight");
            coarse = rs.getFloat("coarse");
            medium = rs.getFloat("medium");
            fine = rs.getFloat("fine");
            fov = rs.getInt("fov");
            audit = new Audit(rs);

            load(wellID);
        }
        rs.close();
        stmt.close();
    }
    
    Smpdtl(SBdb db, Well well, Sample sample, Element xml, List<Integer> dataTypes, ZipFile zip) 
            throws SBException, SQLException, ParseException {
        this.sbdb=db;
        this.sample=sample;
        String strgID = xml.getChildTextNormalize("AnalysisID");
        // AnalysisID is required. Its header must already exist in the well.
        if(strgID==null) throw new SBException("ID null in XML - invalid");
        int analyID = Integer.parseInt(strgID);
        header = well.getAnalystHeader(analyID, false);
        if(header==null) {
            throw new SBException("No analyst header for analysis: "+analyID + " In smpdtl constructor");
        }
        // Adds this analysis's data type to the caller's list if it is missing.
        if(!dataTypes.contains(SBdb.did2dtype(header.getDiscID())))
            dataTypes.add(SBdb.did2dtype(header.getDiscID()));
        String strg;
        // Missing elements keep their defaults. Without AnalysisType, analysisType stays null.
        if((strg=xml.getChildTextNormalize("AnalysisType"))!=null) 
            analysisType = AnalysisType.parseType(strg);
        if((strg=xml.getChildTextNormalize("Picker"))!=null) 
            picker = strg;
        if((strg=xml.getChildTextNormalize("Source"))!=null) 
            source = strg;
        if((strg=xml.getChildTextNormalize("Notes"))!=null) 
            notes = strg;
        if((strg=xml.getChildTextNormalize("FieldsOfView"))!=null) 
            fov = Integer.parseInt(strg);
        if((strg=xml.getChildTextNormalize("Weight"))!=null) 
            weight = Float.parseFloat(strg);
        if((strg=xml.getChildTextNormalize("CoarseFraction"))!=null) 
            coarse = Float.parseFloat(strg);
        if((strg=xml.getChildTextNormalize("MediumFraction"))!=null) 
            medium = Float.parseFloat(strg);
        if((strg=xml.getChildTextNormalize("FineFraction"))!=null) 
            fine = Float.parseFloat(strg);
        if((strg=xml.getChildTextNormalize("Proximal"))!=null) 
            proximal = Integer.parseInt(strg);
        if((strg=xml.getChildTextNormalize("Distal"))!=null) 
            distal = Integer.parseInt(strg);
        // Collects Occurrence elements at any depth below this element.
        Iterator it = xml.getDescendants(new ElementFilter("Occurrence"));
        while(it.hasNext()) {
            occur.add(TaxonOcc.parse(db, (Element)it.next(),zip));
        }
        Element el = xml.getChild("Audit");
        if(el!=null)
            audit= new Audit(db, el);
        else System.out.println("Warning: no audit info for analysis: "+this);
    }

    /**Constructs a workspace copy of a Smpdtl object
     * @param ws the workspace database connection
     * @param smpdtl the origin smpdtl
     * @throws SBException
     */
    public Smpdtl(SBdb ws, Smpdtl smpdtl, Sample wsSample, AnalystHeader wsHeader)
            throws SBException, SQLException, java.io.FileNotFoundException, java.io.IOException {
        // Copies values from the origin and links back to it, so getDbStatus reports the origin's
        // status.
        copyPrimitives(smpdtl);
        this.sbdb = ws;
        this.header = wsHeader;
        this.audit = new Audit(smpdtl.audit);
        this.sample = wsSample;
        for (TaxonOcc fss : smpdtl.occur) {
            this.occur.add(TaxonOcc.copyToWorkspace(ws, fss));
        }
        audit.fillWorkspace(smpdtl.sbdb, sbdb);
        link = smpdtl;
    }

    /**Clones Smpdtl object to database destination
     * @param stmt input SQL statement
     * @param db destination database
     * @param ws source workspace database
     * @param wsDtl the source smpdtl
     * @param wellID the well ID for the smpdtl
     * @param sampID the sample ID for the smpdtl
     * @param hdr the destination AnalystHeader
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public Smpdtl(Statement stmt, SBdb db, SBdb ws, Smpdtl wsDtl, 
            int wellID, int sampID, AnalystHeader hdr)
            throws java.sql.SQLException, SBException, java.io.FileNotFoundException, java.io.IOException {
        this.copyPrimitives(wsDtl);
        this.sbdb = db;
        this.header = hdr;
        // The sample is looked up through project 0 of the target database.
        this.sample = db.getProject(0).getWell(db,wellID).getSample(sampID);
        this.audit = new Audit(db, ws, wsDtl.audit);
        boolean stmtCreated = false;
        if(stmt==null) {
            stmt = db.getDatabase().createStatement();
            stmtCreated = true;
        }
        // The row is inserted while the occurrence list is still empty, so store() writes the
        // header only. Occurrences are copied with their own keys below.
        store(stmt, wellID, sampID, hdr.getAnalyID());
        if(stmtCreated) stmt.close();
        // The source type is used unless any occurrence is copied, which makes the analysis
        // ANALYSED.
        this.analysisType = wsDtl.analysisType;
        synchronized(occur) {
            for (TaxonOcc occ : wsDtl.occur) {
                analysisType=AnalysisType.ANALYSED;
                this.occur.add(TaxonOcc.copyToDatabase(db, wellID, sampID, hdr.getAnalyID(), occ,
                        db.getAddSpecType(ws.getSpecType(occ.getSpecType())),db.getAbnScheme(header.getAbnSchID(),false)));
            }
        }
        isLoaded = true;
        isStored = true;
    }

    /**Copies primitive fields from another analysis into this one. These are important 
     * primitives such as abundance and sample weight so this should be used carefully.
     * @param rhs The analysis to copy primitive fields from
     */
    final void copyPrimitives(Smpdtl rhs) throws SBException, SQLException {
        picker = rhs.picker;
        source = rhs.source;
        notes = rhs.notes;
        analysisType = rhs.analysisType;
        proximal = rhs.proximal;
        distal = rhs.distal;
        weight = rhs.weight;
        coarse = rhs.coarse;
        medium = rhs.medium;
        fine = rhs.fine;
        fov = rhs.fov;
    }


    /**Copy other fields. Use carefully!
     */
    public void copyAll(Smpdtl rhs) throws SBException, SQLException {
        // The header, sample and audit objects are shared with rhs, not copied.
        copyPrimitives(rhs);
        header = rhs.header;
        sample = rhs.sample;
        audit = rhs.audit;
    }


    /**Copy occurrences. Use carefully.
     * @param rhs
     * @throws SBException
     * @throws SQLException
     */
    public void copyOccs(Smpdtl rhs) throws SBException, SQLException {
        // The same occurrence objects end up in both analyses.
        synchronized(occur) {
            occur.clear();
            occur.addAll(rhs.occur);
        }
    }
    
    /**Replaces the occurrences with a list of TaxonOcc objects. Use only for taxon merge and 
     * similar. Excercise care not to add the same occurrence to two analysis!
     * @param occs
     * @throws SBException
     * @throws SQLException
     */
    public void copyOccs(List<TaxonOcc> occs) throws SBException, SQLException {
        synchronized(occur) {
            occur.clear();
            occur.addAll(occs);
        }
    }

    static PreparedStatement getLoadPrepStmt(SBdb db) throws java.sql.SQLException {
        String sql = "SELECT spec_id,status,ident_type,spec_type_id,"
                + "abund,medium,coarse,fine,caved,marker,preserv,colour,comments,image_set_id";
        // Placeholder order is well_id, analy_id, samp_id, and callers must set them in that
        // order.
        sql += " FROM " + db.DBTableName("TAXONOCC") + " WHERE " + "well_id=? AND analy_id=? AND samp_id=?";
        sql = db.modQuery(sql);
        PreparedStatement pStmt = db.getDatabase().prepareStatement(sql);
        return pStmt;
    }

    /**Load the occurrences for the sample
     * @param wellID
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public final void load(int wellID) throws java.sql.SQLException, SBException {
        PreparedStatement pStmt = getLoadPrepStmt(sbdb);
        load(wellID, pStmt);
        pStmt.close();
    }
    
    void load(int wellID, PreparedStatement pStmt) throws java.sql.SQLException, SBException {
        
        // Occurrences are read at most once per object. moveOccs, the storing and the copy
        // constructors set isLoaded to stop a reload.
        if (isLoaded) {
            return;
        }
        
        // Parameter order must match the placeholders in getLoadPrepStmt: well, analysis, then
        // sample.
        pStmt.setInt(1, wellID);
        pStmt.setInt(2, header.getAnalyID());
        pStmt.setInt(3, this.sample.getSampID());
        ResultSet rs = pStmt.executeQuery();

        String strg;
        while (rs.next()) {
            // Any occurrence row makes the analysis ANALYSED, whatever the barren column said.
            analysisType = AnalysisType.ANALYSED;
            int specID = rs.getInt("spec_id");
            boolean reworked = false;
            if ((strg = rs.getString("status")) != null
                    && strg.compareToIgnoreCase("R") == 0) {
                reworked = true;
            }
            // ident_type must be a non-empty string, and only its first character is used. '?'
            // marks the occurrence as questionable.
            char identType = rs.getString("ident_type").charAt(0);
            int specType = rs.getInt("spec_type_id");
            String subjAbund = (strg = rs.getString("abund")) != null ? strg : "";
            int counts = rs.getInt("medium");
            int fsscoarse = rs.getInt("coarse");
            int fssfine = rs.getInt("fine");

            boolean caved = false;
            // A caved value of "C" or "Y" means caved, ignoring case. Anything else, including
            // null, means not caved.
            if ((strg = rs.getString("caved")) != null
                    && (strg.equalsIgnoreCase("C") || strg.equalsIgnoreCase("Y"))) {
                caved = true;
            }
            boolean marker = false;
            if ((strg = rs.getString("marker")) != null
                    && strg.compareToIgnoreCase("Y") == 0) {
                marker = true;
            }

            String preservation = rs.getString("preserv");
            String colour = rs.getString("colour");
            String comment = rs.getString("comments");
            int imageSetID = rs.getInt("image_set_id");
            TaxonOcc.Builder builder = new TaxonOcc.Builder(
                    sbdb,
                    sbdb.getTaxon(specID),
                    reworked,
                    identType=='?',
                    specType);
            builder.count(fsscoarse, counts, fssfine)
                    .subjAbund(subjAbund)
                    .caved(caved)
                    .marker(marker);
            builder.preservation(preservation)
                    .colour(colour)
                    .comment(comment)
                    .imageSet(new ImageSet(sbdb,imageSetID));
            // Uses the non-storing insert: rows already in the database are not written again, and
            // duplicates are marked CONFLICT instead of rejected.
            insertOccurrence(builder, wellID,false);
        }
        isStored=true;
        isLoaded = true;
        status=STORED;
    }

    /**Stores smpdtl and associated occurrences
     * @param stmt A SQL statement object for the database
     * @param wellID
     * @param sampID
     * @param analyID
     * @throws SQLException
     * @throws SBException
     */
    final void store(Statement stmt, int wellID, int sampID, int analyID)
            throws java.sql.SQLException, SBException {
        // NOTSTORED inserts a new SMPDTL row and PARTSTORED updates the existing one. STORED
        // leaves the header row alone and only the occurrences are checked below.
        if (status==NOTSTORED) {    
            boolean createdStatement = false;
            if (stmt == null) { // Statement may be provided for speed
                stmt = sbdb.getDatabase().createStatement();
                createdStatement = true;
            }

            String sql;
            // The audit is changed on a copy and swapped in only after the INSERT has run, so a
            // failed statement leaves the in-memory audit untouched.
            Audit tempAudit = new Audit(audit);

            // Column names here and values below are added under the same tests in the same order,
            // so the two lists stay paired. A change to one list must be made in the other.
            sql = "INSERT INTO " + sbdb.DBTableName("SMPDTL") + " (well_id,samp_id,analy_id,barren,"
                    + Audit.sqlFieldString();

            if (picker != null && picker.length() > 0) {
                sql += ",picker";
            }
            if (source != null && source.length() > 0) {
                sql += ",source";
            }

            // Fractions and weight within 0.001 of zero are left out of the INSERT, so the column
            // keeps its database default. For example, a weight of 0.0005 is not written at all.
            if (Math.abs(this.weight) > 0.001) {
                sql += ",weight";
            }
            if (Math.abs(this.coarse) > 0.001) {
                sql += ",coarse";
            }
            if (Math.abs(this.medium) > 0.001) {
                sql += ",medium";
            }
            if (Math.abs(this.fine) > 0.001) {
                sql += ",fine";
            }
            // fov is an int, so this test passes for any non-zero value.
            if (Math.abs(this.fov) > 0.001) {
                sql += ",fov";
            }

            if (notes != null && notes.length() > 0) {
                sql += ",notes";
            }

            // Distal is written only when proximal is positive. With proximal 0 and distal 5,
            // neither column is inserted.
            if (proximal > 0) {
                sql += ",proximal,distal";
            }

            sql += (")"
                    + " VALUES (" + wellID + "," + sampID + "," + analyID + ","
                    + analysisType.getDBString() + ","
                    + tempAudit.sqlInsert(sbdb, stmt));

            if (picker != null && picker.length() > 0) {
                sql += ("," + SB.DBString(picker));
            }
            if (source != null && source.length() > 0) {
                sql += ("," + SB.DBString(source));
            }

            if (Math.abs(weight) > 0.001) {
                sql += ("," + weight);
            }
            if (Math.abs(coarse) > 0.001) {
                sql += ("," + coarse);
            }
            if (Math.abs(medium) > 0.001) {
                sql += ("," + medium);
            }
            if (Math.abs(fine) > 0.001) {
                sql += ("," + fine);
            }
            if (Math.abs(fov) > 0.001) {
                sql += ("," + fov);
            }

            if (notes != null && notes.length() > 0) {
                sql += ("," + SB.DBString(notes));
            }

            if (proximal > 0) {
                sql += ("," + proximal);
                sql += ("," + distal);
            }

            sql += ")";
            sql = sbdb.modQuery(sql);
            if (createdStatement) {
                stmt.executeUpdate(sql);
                stmt.close();
            } else {
                stmt.executeUpdate(sql);
            }
            audit = tempAudit;
        } else if(status==PARTSTORED) {
            updateHeader(wellID, analysisType, picker, source, notes, weight, coarse, medium, fine, proximal, distal, fov);
        }
        // If even one occurrence is not fully stored, every occurrence row of this analysis is
        // deleted and the whole in-memory list is written again. The rewrite is all or nothing.
        boolean toStore = false;
        TaxonOcc fss;
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) {
                fss = occur.get(i);
                if (fss.status == PARTSTORED || fss.status==NOTSTORED) {
                    toStore = true;
                    break;
                }
            }
            if (toStore) {
                // false keeps the in-memory list, because it is the source for the rewrite that
                // follows.
                deleteOccs(wellID, false);
                for (int i = 0; i < occur.size(); i++) {
                    fss = occur.get(i);
                    fss.store(stmt, wellID, sample.getSampID(), analyID,sbdb.getAbnScheme(header.getAbnSchID(),false));
                }
            }
        }
        isStored = true;
        status=STORED;
    }

    /**Updates sample details in the database
     * @param wellID
     * @param header
     * @param analysisType
     * @param picker
     * @param source
     * @param notes
     * @param weight
     * @param coarse
     * @param medium
     * @param fine
     * @param proximal
     * @param distal
     * @param fov
     * @throws SQLException
     * @throws SBException
     */
    void update(int wellID, AnalystHeader header,
            AnalysisType analysisType, String picker,
            String source, String notes,
            float weight, float coarse, float medium, float fine, 
            int proximal, int distal, int fov)
            throws java.sql.SQLException, SBException {
        
        // The privilege check comes before any statement runs, so a refused edit changes nothing.
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) { 
            throw new SBPrivilegeException("You can only add/edit data within "
                    + sbdb.getUser().getDiscipline().getNoun());
        }

        // updateKey must run while this.header still holds the old ID, because its WHERE clauses
        // match on that ID. The header is replaced only afterwards, so updateHeader then addresses
        // the row by the new ID.
        if(this.header.getAnalyID()!=header.getAnalyID()) {
            updateKey(wellID, header);
            this.header = header;
        }
        
        updateHeader(wellID, analysisType, picker, source, notes,weight, coarse, medium, fine, proximal, distal, fov);
        
        // Everything okay - update data
        this.picker = picker;
        this.source = source;
        this.notes = notes;
        audit.modified = new java.util.Date();
        audit.modifier = sbdb.user.getUsrID();

        // This must run before this.analysisType changes, because updateBarren returns at once
        // when the types are equal. updateBarren also sets this.analysisType, and moving to BARREN
        // deletes all occurrences.
        if (this.analysisType != analysisType) {
            updateBarren(wellID, analysisType);
        }
        this.proximal = proximal;
        this.distal = distal;

        this.weight = weight;
        this.coarse = coarse;
        this.medium = medium;
        this.fine = fine;
        this.fov = fov;

    }

    /**Updates analysis details in highest level of merge (no primary key field updates - 
     * they should all match.)
     * @param wellID
     * @param ws
     * @throws SBException
     * @throws SQLException
     */
    public void update(int wellID, Smpdtl ws) throws SBException, SQLException {
        if(occur.size()!=ws.occur.size()) throw new SBException("Attmept to update smpdtl from workspace when occurrence lists not equal");
        if(ws.analysisType==AnalysisType.BARREN&&occur.size()>0) throw new SBException("Attmept to set barren smpdtl from workspace when occurrences exist");
        updateHeader(wellID, ws.analysisType, ws.picker, ws.source, ws.notes, ws.weight, ws.coarse, ws.medium, ws.fine, ws.proximal, ws.distal, ws.fov);
        picker = ws.picker;
        source = ws.source;
        notes = ws.notes;
        audit.modified = ws.audit.modified;
        audit.modifier = sbdb.user.getUsrID();
        analysisType = ws.analysisType;
        proximal = ws.proximal;
        distal = ws.distal;
        weight = ws.weight;
        coarse = ws.coarse;
        medium = ws.medium;
        fine = ws.fine;
        fov = ws.fov;
    }

    private void updateHeader(int wellID,
            AnalysisType analysisType, String picker,
            String source, String notes, float weight, float coarse, float medium, 
            float fine, int proximal, int distal, int fov)
            throws java.sql.SQLException, SBException {

        // Prepare and update alteration user and timestamp
        Audit tempAudit = new Audit(audit);
        // Audit changes go to a copy and are kept only after the UPDATE succeeds. Null text fields
        // are written as empty strings.
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = ("UPDATE " + sbdb.DBTableName("SMPDTL") + " SET "
                + tempAudit.sqlUpdate(sbdb, stmt, SBdb.preserveAudit)
                + ",barren=" + analysisType.getDBString()
                + ",picker=" + SB.DBString(picker != null ? picker.toString() : "")
                + ",source=" + SB.DBString(source != null ? source.toString() : "")
                + ",weight=" + weight
                + ",coarse=" + coarse
                + ",medium=" + medium
                + ",fine=" + fine
                + ",fov=" + fov
                + ",notes=" + SB.DBString((notes != null ? notes.toString() : "")));
        sql += (",proximal=" + proximal + ",distal=" + distal);
        sql += (" WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID
                + " AND analy_id=" + this.header.getAnalyID());
        sql = sbdb.modQuery(sql);
        stmt.executeUpdate(sql);
        stmt.close();
        audit = tempAudit;
        setChanged();
    }

    /**Re-associate a Smpdtl object with a new analyst header once stored
     */
    private void updateKey(int wellID, AnalystHeader header) throws java.sql.SQLException {
        // Occurrence rows are re-keyed before the analysis row. Both statements match on the old
        // analysis ID.
        String sql = "UPDATE " + sbdb.DBTableName("TAXONOCC")
                + " SET analy_id=" + header.getAnalyID()
                + " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID
                + " AND analy_id=" + this.header.getAnalyID();
        sql = sbdb.modQuery(sql);
        Statement stmt = sbdb.getDatabase().createStatement();
        int nRows = stmt.executeUpdate(sql);
        System.out.println("Fss Rows updated: " + nRows);
        sql = "UPDATE " + sbdb.DBTableName("SMPDTL")
                + " SET analy_id=" + header.getAnalyID()
                + " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID
                + " AND analy_id=" + this.header.getAnalyID();
        sql = sbdb.modQuery(sql);
        nRows = stmt.executeUpdate(sql);
        System.out.println("Smpdtl Rows updated: " + nRows);
        stmt.close();
        setChanged();
    }

    /**Delete analysis record
     * @param SB corresponding database Object
     * @param wellID the well ID
     * @param sampID the sample ID
     * @param analyID the analysis ID
     * @throws java.sql.SQLException
     */
    static void delete(SBdb SB, int wellID, int sampID, int analyID) throws java.sql.SQLException {
        // Sample ID 0 has no stored details, so nothing is deleted.
        if (sampID == 0) {
            return; // No sample details to delete
        }
        String sql;
        Statement stmt = SB.getDatabase().createStatement();
        // Image set IDs are collected before the occurrence rows that hold them are deleted.
        List<Integer> imgSetIDs = new LinkedList<>();
        sql = "SELECT image_set_id FROM " + SB.DBTableName("TAXONOCC")
                 + " WHERE samp_id=" + sampID + " AND well_id=" + wellID + " AND analy_id=" + analyID;
        ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        while(rs.next())
            imgSetIDs.add(rs.getInt("image_set_id"));
        sql = "DELETE FROM " + SB.DBTableName("TAXONOCC")
        + " WHERE samp_id=" + sampID + " AND well_id=" + wellID + " AND analy_id=" + analyID;
        stmt.executeUpdate(SB.modQuery(sql));
        //Delete image references from database and delete file if no longer referred to
        for(Integer i : imgSetIDs)
            ImageSet.deleteWithTypeCheck(SB, i, wellID);
        // The analysis row is deleted last, after its occurrences and images.
        sql = "DELETE FROM " + SB.DBTableName("SMPDTL")
            + " WHERE samp_id=" + sampID + " AND well_id=" + wellID
            + " AND analy_id=" + analyID;
        stmt = SB.getDatabase().createStatement();
        stmt.executeUpdate(SB.modQuery(sql));
        stmt.close();
    }

    /**Move analysis to another header
     */
    void move(int wellID, AnalystHeader newHdr) throws Exception {
        // The privilege check runs before anything is changed. A refused move leaves the header
        // and the database as they were.
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within "
                    + sbdb.getUser().getDiscipline().getNoun());
        }
        Audit tempAudit = new Audit(audit);
        AnalystHeader oldHeader = header;
        this.header = newHdr;

        String sql;

        try {
            // Store the analysis under the new header; occurrences are marked stored so they are not re-inserted
            status = NOTSTORED;
            Statement stmt = sbdb.getDatabase().createStatement();
            synchronized(occur) {
                for (TaxonOcc occ : occur) {
                    occ.status = STORED;
                }
            }
            // Add the analysis
            store(stmt, wellID, sample.getSampID(), header.getAnalyID());

            // Move occurrence data to the new analysis number
            sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET "
                    + tempAudit.sqlUpdate(sbdb, stmt, false)
                    + ",analy_id=" + newHdr.getAnalyID()
                    + " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID
                    + " AND analy_id=" + oldHeader.getAnalyID();
            sql = sbdb.modQuery(sql);
            stmt.executeUpdate(sql);

            sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL")
                    + " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID
                    + " AND analy_id=" + oldHeader.getAnalyID();
            sql = sbdb.modQuery(sql);
            stmt.executeUpdate(sql);
            stmt.close();
            audit = tempAudit;
            synchronized(occur) {
                for (TaxonOcc occ : occur) {
                    occ.setMoved(tempAudit);
                }
            }
            setChanged();
        } catch (Exception ex) {
            this.header = oldHeader;
            throw ex;
        }
    }

    /**Updates modifier details
     */
    private void updateTimestamp(int wellID)
            throws java.sql.SQLException {
        String sql;
        Statement stmt = sbdb.getDatabase().createStatement();
        Audit temp = new Audit(audit);
        sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET "
                + temp.sqlUpdate(sbdb, stmt, false)
                + " WHERE samp_id=" + sample.getSampID() + " AND well_id=" + wellID
                + " AND analy_id=" + this.header.getAnalyID();
        stmt.executeUpdate(sbdb.modQuery(sql));
        this.audit = temp;
        stmt.close();
    }

    /**Load all analyses in the database incrementing the number loaded in wells
     * @param SB the database to load from
     * @return int the number of analyses loaded
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public static int loadAll(SBdb SB) throws java.sql.SQLException, SBException {
        int nAnalyses = 0;
        String sql = "SELECT well_id,samp_id,analy_id,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,"
                + Audit.sqlFieldString()
                + " FROM " + SB.DBTableName("SMPDTL");
        Statement stmt = SB.getDatabase().createStatement();
        java.sql.ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
        while (rs.next()) {

            int wellID = rs.getInt("well_id");
            int sampID = rs.getInt("samp_id");
            int analyID = rs.getInt("analy_id");
            String picker = rs.getString("picker");
            String source = rs.getString("source");
            AnalysisType analysisType = AnalysisType.getTypeFromDB(rs.getString("barren"));

            String notes = rs.getString("notes");

            int proximal = rs.getInt("proximal");
            int distal = rs.getInt("distal");
            int fov = rs.getInt("fov");
            float weight = rs.getFloat("weight");
            float coarse = rs.getFloat("coarse");
            float medium = rs.getFloat("medium");
            float fine = rs.getFloat("fine");

            Well well = SB.getAddWell(wellID);
            Smpdtl dtl = new Smpdtl(SB, well.getSample(sampID), well.getAnalystHeader(analyID,true),
                    picker, source, notes,
                    proximal, distal, fov,
                    weight, coarse, medium, fine, new Audit(rs), analysisType);
            // Rows read from the database start as STORED.
            dtl.status=STORED;
            // Rows with analysis ID 0 or an unknown sample are reported and skipped. The well is
            // still marked as loaded.
            if (analyID == 0) {
                System.out.println("Analyst null for sample : " + sampID);
            } else if (dtl.sample == null) {
                System.out.println("Sample null for sample ID : " + sampID);
            } else {
                try {
                    dtl.sample.insert(dtl);
                    // Only successful inserts are counted. An SBException is logged and the loop
                    // goes on.
                    ++nAnalyses;  // one more analyses constructed
                } catch (SBException sbe) {
                    System.out.println("Exception inserting smpdtl for well: "
                            + well.getWellName() + ",wellID:" + well.getWellID()
                            + ", sample: " + dtl.sample + " : "+sbe.getMessage());
                }
            }
            well.setAnalysesLoaded();
        }
        return nAnalyses;
    }

    /** Insert an occurrence according to the analysis status of the sample
     * @param builder
     * @param wellID
     * @return OccAddDelete the edit that added the occurrence
     * @throws SBException
     * @throws SQLException
     */
    public OccAddDelete insertOccurrence(TaxonOcc.Builder builder, int wellID) throws SBException, SQLException {
        OccAddDelete edit = new OccAddDelete(builder, wellID);
        edit.doEdit();
        setChanged();
        return edit;
    }

    /**Add an occurrence to the analysis. Checks whether an 
     * identical occurrence already exists in this analysis. If storing this is an
     * error, otherwise conflict status is assigned. When storing, the barren
     * status and the Smpdtl timestamp are also updated.
     * @param builder
     * @param wellID
     * @param store
     * @return TaxonOcc The occurrence added
     * @throws SBException Exception for occurrence already in analysis
     * @throws java.sql.SQLException SQLException in database may be local or remote
     */
    TaxonOcc insertOccurrence(TaxonOcc.Builder builder, int wellID, boolean store) throws SBException, SQLException {
        synchronized(occur) {
            // Check for an identical occurrence in this analysis
            for (TaxonOcc f : occur) {
                // A duplicate is the same Taxon object with equal identification type, reworking
                // and species type.
                if (f.getTaxon()==builder.taxonRef
                        && f.getIdentType()==builder.identType
                        && f.getReworked()==builder.reworked
                        && f.getSpecType()==builder.specType) {
                    // When storing, a duplicate is an error. Otherwise it is still added, marked
                    // CONFLICT.
                    if (store) {
                        throw new SBException("Occurrence of: " + builder.taxonRef
                                + " already exists in sample: "
                                + getSample().toString());
                    }
                    builder = builder.status(CONFLICT); // Indicate occurrence status as a conflict if not storing
                }
            }
            TaxonOcc occ;
            // The storing path checks discipline privilege and writes the row before adding it to
            // memory through insert().
            if(store) {
                if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) { 
                    throw new SBException("You can only add/edit data within "
                            +sbdb.getUser().getDiscipline().getNoun());
                } 
                occ = builder.build(null,wellID, getSample().getSampID(), getAnalyID(),sbdb.getAbnScheme(getHeader().getAbnSchID(),false));
                insert(occ,wellID);
            } else {
                occ=builder.build();
                occur.add(occ);
                // An in-memory occurrence also forces ANALYSED, without touching the database.
                analysisType = AnalysisType.ANALYSED;
            }
            return occ;
        }
    }
    
    private TaxonOcc insert(TaxonOcc occ, int wellID) throws SQLException, SBPrivilegeException {
        synchronized(occur) {
            occur.add(occ);
        }
        // An analysis with occurrences cannot stay barren or prepared.
        updateBarren(wellID, AnalysisType.ANALYSED); //Must not be barren if now occurrences
        isStored = false; //Clears the smpdtl stored status to allow storage of added occ
        // A sample ID of 0 means an unstored workspace sample, so no timestamp is written.
        if (sbdb != null && sbdb.isConnected() && sample.getSampID() > 0) { //Not in workspace!
            updateTimestamp(wellID);
        }
        // The analysis status absorbs the new occurrence's status.
        status = MergeStatus.merge(status, occ.status);
        setChanged();
        return occ;
    }

    /**Delete all occurrences of this analysis from the database and optionally from memory
     * @param wellID
     * @param clearFss also clear the in-memory occurrence list
     * @throws java.sql.SQLException
     */
    private void deleteOccs(int wellID, boolean clearFss) throws SQLException, SBPrivilegeException {
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within "
                    + sbdb.getUser().getDiscipline().getNoun());
        }
        // A sample ID of 0 means nothing is in the database, so only the in-memory list can be
        // cleared.
        if(sample.getSampID() != 0) { 
            // Need to avoid deletion from database if just deleting from memory
            String sql;
            sql = "DELETE ";
            sql += (" FROM " + sbdb.DBTableName("TAXONOCC")
                    + " WHERE well_id=" + wellID
                    + " AND analy_id=" + this.header.getAnalyID()
                    + " AND samp_id=" + sample.getSampID());
            Statement stmt = sbdb.getDatabase().createStatement();
            stmt.executeUpdate(sbdb.modQuery(sql));
            updateTimestamp(wellID);
        }
        // With clearFss false the database rows go but memory keeps the list, as store() needs
        // when rewriting.
        if(clearFss) {
            synchronized(occur) {
                occur.clear();
            }
            setChanged();
        }
    }
    
    /** Delete an array of occurrences. Record not stored.
     * @param wellID well ID of the sample
     * @param occs occurrences to delete
     * @return AbstractUndoableEdit edit record for undo
     * @throws SBException
     * @throws SQLException
     */
    public AbstractUndoableEdit deleteOccs(int wellID, List<TaxonOcc> occs) throws SBException, SQLException {
        String presentationName = "delete"+(occs.size()>1?" "+ occs.size()+" occurrences":" occurrence: "+occs.get(0).toStringNoCat());
        if(analysisType==AnalysisType.BARREN)
            presentationName = "set barren ("+presentationName+")";
        SbugsCompoundEdit edit = new SbugsCompoundEdit(presentationName);
        for(TaxonOcc occ : occs)
            edit.addEdit(new OccAddDelete(occ,wellID));
        edit.end();
        edit.doEdits();
        return edit;
    }
    
    /**Deletes an individual occurrences
     * @param wellID
     * @param fss
     * @throws java.sql.SQLException
     * @throws SBException occurrence not present in analysis
     */
    public void deleteOcc(int wellID, TaxonOcc fss) throws java.sql.SQLException, SBException {
        synchronized(occur) {
            // The occurrence must already be in this analysis. Database rows are deleted only
            // while connected, and memory is always updated.
            if (!occur.contains(fss)) {
                throw new SBException("Fss not found in smpdtl.delete");
            } else if (sbdb != null && sbdb.isConnected()) {
                if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
                    throw new SBPrivilegeException("You can only add/edit data within "
                            + sbdb.getUser().getDiscipline().getNoun());
                }
                fss.delete(wellID, sample.getSampID(), header.getAnalyID());
                updateTimestamp(wellID);
            }
            occur.remove(fss);
            setChanged();
        }
    }
    
    public void updateOcc(int wellID, TaxonOcc fss, boolean reworked, boolean questionable, int specType, 
            boolean caved, boolean marker, int coarse, int medium, int fine, String abund, 
            String preserv, String colour, String comment, ImageSet image) 
            throws SBException, SQLException, java.io.FileNotFoundException, java.io.IOException {
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within "
                    + sbdb.getUser().getDiscipline().getNoun());
        }
        synchronized(occur) {
            for (TaxonOcc f : occur) {
                // Rejects only a questionable edit that would match another questionable
                // occurrence of the same species, reworking and species type.
                if (f != fss && f.getSpecID() == fss.getSpecID()
                        && f.getReworked() == reworked
                        && f.getSpecType() == specType && f.getIdentType() == '?' && questionable) {
                    throw new SBException("An occurrence of this type already exists");
                }
            }
        }
        fss.update(wellID, header.getAnalyID(), reworked, questionable, specType, 
                caved, marker, coarse, medium, fine, abund,	preserv, colour, comment, image,sample.getSampID());
        updateTimestamp(wellID);
        setChanged();
    }

    /**Updates a field of all occurrences of a taxon in memory
     * @param taxon A taxon object identifying the occurrence(s) to update
     * @param field A string field code (status, ident_type or caved), may be null
     * @param newValue new field value
     * @param newSpecType new species type, ignored if negative
     * @return boolean true if any occurrence was changed
     * @throws SBException
     */
    boolean updateOcc(Taxon taxon, String field, char newValue, int newSpecType) throws SBException {
        synchronized(occur) {
            TaxonOcc fss;
            Iterator fssIter = occur.iterator();
            while (fssIter.hasNext()) {
                fss = (TaxonOcc) fssIter.next();
                if (fss.getSpecID() == taxon.getSpecID()) {
                    if(field!=null) {
                        if (field.equalsIgnoreCase("status")) {
                            // newValue 'R' means reworked and anything else not reworked. For
                            // caved below, 'Y' means caved.
                            fss.setReworked(newValue=='R', true);
                        } else if (field.equalsIgnoreCase("ident_type")) {
                            fss.setIdentType(newValue, true);
                        } else if (field.equalsIgnoreCase("caved")) {
                            fss.setCaved(newValue=='Y', true);
                        }
                    }
                    // A negative species type leaves the species type unchanged.
                    if(newSpecType>-1)
                        fss.setSpecType(newSpecType);
                    setChanged();
                }
            }
        }
        // Every matched occurrence flags a change, even when the new value equals the old one.
        return hasChanged();
    }
    
    /**Undoable command to increment or decrement an occurrence. Data can be quantitative
     * or qualitative (or both).
     * @param wellID
     * @param sampID
     * @param occ
     * @param field 1 - coarse, 2 - medium, 3 - fine
     * @param factor
     * @param quant true for a numeric change, false for a subjective one
     * @return AbstractUndoableEdit the edit for undo to usein GUI component
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public AbstractUndoableEdit incrementOcc(int wellID, int sampID, TaxonOcc occ, 
            int field, int factor, boolean quant) throws java.sql.SQLException, SBException {
        // The privilege check runs before any edit is built.
        if (sbdb.restrictedToDiscID(getHeader().getDiscipline())) {
            throw new SBPrivilegeException("You can only add/edit data within "
                    + sbdb.getUser().getDiscipline().getNoun());
        }
        // All steps go into one compound edit so the GUI undoes them as one action.
        SbugsCompoundEdit compoundEdit = new SbugsCompoundEdit((factor>0?"increment":"decrement")+" occurrence");
        if(quant) {
            // Clear any subjective abundance before the numeric change
            if(!occ.getSubAbund().isEmpty()) {
                AbnScheme scheme = sbdb.getAbnScheme(getHeader().getAbnSchID(),false);
                for(int qFactor = scheme.getIndex(occ.getSubAbund());qFactor>-1;qFactor--) {
                    compoundEdit.addEdit(new OccIncrementSubjective(wellID,sampID,occ,-1));
                }
            }
            compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,field,factor));
        } else {
            if(occ.getCoarse()>0)
                compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,1,-occ.getCoarse()));
            if(occ.getMedium()>0)
                compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,2,-occ.getMedium()));
            if(occ.getFine()>0)
                compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,3,-occ.getFine()));
            compoundEdit.addEdit(new OccIncrementSubjective(wellID,sampID,occ,factor));
        }
        compoundEdit.end();
        compoundEdit.doEdits();
        return compoundEdit;
    }
    
    /**Increments occurrence for symbol or subjective data without regard to
     * quantitative data (for symbols). This is not undoable.
     * @param wellID 
     * @param occ the occurrence to increment
     * @param subjAbund provide a string abundance
     * @throws java.sql.SQLException
     * @throws SBException
     */
    public void incremenetOcc(int wellID, TaxonOcc occ, String subjAbund) throws java.sql.SQLException, SBException {
        // Not undoable. The timestamp is refreshed and observers are flagged.
        occ.setSubjAbund(wellID, this, subjAbund);
        updateTimestamp(wellID);
        setChanged();
    }
    
    /**Ensure subjective abundance labels are consistent with the abundance 
     * scheme.
     * @param abnSch the abundance scheme (maybe null if no subjective abundance data are present).
     * @return boolean true when labels are consistent
     */
    boolean checkSubjAbunds(AbnScheme abnSch) {
        synchronized(occur) {
            for (TaxonOcc fss : occur) {
                if (fss.getSubAbund() != null && fss.getSubAbund().length() > 0
                        && !fss.getSubAbund().equals("+")) {
                    if (abnSch == null) {
                        return false;
                    }
                    if (abnSch.getIndex(fss.getSubAbund())<0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**Remove all occurrences for an individual species from a sample
     * @param specID the species ID of the taxon to remove
     * @throws SBException
     * @return boolean true if occurrences exist for the taxon
     */
    boolean removeSpecies(int specID) throws SBException { 
        // In-memory occurrence deletion only
        synchronized(occur) {
            Iterator<TaxonOcc> fssIter = occur.iterator();
            TaxonOcc fss;
            while (fssIter.hasNext()) {
                fss = fssIter.next();
                if (fss.getSpecID() == specID) {
                    fssIter.remove();
                    setChanged();
                }
            }
        }
        // hasChanged also reports changes flagged earlier and not yet notified.
        return hasChanged();
    }
    /**Replaces all occurrences with a new set
     * @param wellID
     * @param occur
     * @throws java.sql.SQLException
     * @throws SBException
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void replaceOccs(int wellID, List<TaxonOcc> occur) throws java.sql.SQLException, SBException, java.io.FileNotFoundException, java.io.IOException {
        deleteOccs(wellID, true);
        for (TaxonOcc occ : occur) {
            // Each occurrence is written under this analysis's keys. Its species type is resolved
            // by name, and created in the database if needed.
            TaxonOcc dbOcc = TaxonOcc.copyToDatabase(this.sbdb, wellID, this.sample.getSampID(), 
                    this.header.getAnalyID(), occ, 
                    this.sbdb.getAddSpecType(occ.getSpecTypeString()), 
                    this.sbdb.getAbnScheme(this.header.getAbnSchID(),false));
            synchronized(occur) {
                this.occur.add(dbOcc);
            }
        }
    }

    /**Adds unstored occurrences from a list to the smpdtl 
     * @param wellID
     * @param occur Occurrence list
     * @throws java.sql.SQLException
     * @throws SBException
     * @throws java.io.IOException 
     */
    public void addOccs(int wellID, List<TaxonOcc> occur) throws SBException, SQLException, java.io.IOException {
        synchronized(occur) {
            for (TaxonOcc occ : occur) {
                // Only unstored occurrences are copied. Colours are compared by RGB value.
                if (occ.status.getRGB()==NOTSTORED.getRGB()) {
                    TaxonOcc dbOcc = TaxonOcc.copyToDatabase(sbdb, wellID, sample.getSampID(),
                            header.getAnalyID(), occ, sbdb.getAddSpecType(occ.getSpecTypeString()), 
                            sbdb.getAbnScheme(header.getAbnSchID(),false));
                    this.occur.add(dbOcc);
                    // No timestamp here!
                }
            }
        }
    }

    /**Delete imageSet from all occurrences
     * @param imageSet the set of images to de-reference
     * @throws SBException on failure to delete SBImages
     * @throws java.sql.SQLException on failure to delete set record
     */
    public void deleteImageSet(ImageSet imageSet) throws SQLException, SBException {
        synchronized(occur) {
            for (TaxonOcc occ : occur) {
                ImageSet set = occ.getImageSet(true);
                if (set == null) {
                    continue;
                }
                // Stops at the first occurrence that uses the set. Others using it keep a
                // reference to deleted images.
                if (set.getID() == imageSet.getID()) {
                    // If more than one occurrence references the image set one will still 
                    // have a reference but the image will have been deleted
                    set.delete();
                    occ.clearImageSet(); //Remove the reference from the occurrence
                    setChanged();
                    notifyObservers();
                    break;
                }
            }
        }
    }

    /**Check for a species occurring in situ
     * @param specID
     * @param flag 'R' for not reworked, 'C' for not caved
     * @return boolean
     */
    boolean hasInSituSpecies(int specID, char flag) {
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) {
                TaxonOcc fss = occur.get(i);
                if (fss.getTaxon().getSpecID() == specID) {
                    // 'R' asks for a non-reworked occurrence and 'C' for a non-caved one. Any
                    // other flag gives false.
                    if (flag == 'R' && fss.getReworked() != true) {
                        return true;
                    }
                    if (flag == 'C' && fss.getCaved() != true) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**Moves occurrences of a donor taxon to a target taxon following a taxon merge. 
     * @param donor Donor taxon (to remove and merge with target)
     * @param target Target taxon
     * @throws SBException updating records causes a conflict 
     * @return boolean True if records were updated
     */
    boolean updateTaxonRef(Taxon donor, Taxon target) throws SBException {
        synchronized(occur) {
            for (TaxonOcc f1 : occur) {
                // Each donor occurrence is checked against the target before it is moved. If the
                // check throws, earlier donor occurrences stay moved.
                if (f1.getTaxon() == donor) {
                    for (TaxonOcc f2 : occur) {
                        if (f2.getTaxon() == target
                                && f2.getSpecType() == f1.getSpecType()
                                && f1.getIdentType() == f2.getIdentType()
                                && f1.getReworked() == f2.getReworked()) {
                            throw new SBException("Error updating records: " + f1 + " and " + f2);
                        }
                    }
                    f1.setTaxon(target); // Update to the target
                    setChanged();
                }
            }
        }
        // hasChanged also reports changes flagged earlier and not yet notified.
        return hasChanged();
    }

    /** Removes the occurrence whose taxonomic details match the given TaxonOcc
     * object, which must not itself be in this analysis.
     * @param fss Fossil that corresponds to existing TaxonRecord to remove.
     * @throws SBException the given object is already in the analysis.
     */
    void removeOcc(TaxonOcc fss) throws SBException {
        synchronized(occur) {
            Iterator occIter = occur.iterator();
            TaxonOcc f;
            while (occIter.hasNext()) {
                f = (TaxonOcc) occIter.next();
                // The argument must be a different object. The match is made on species,
                // reworking, species type and identification type.
                if (f == fss) {
                    throw new SBException("TaxonOcc object already exists in TaxonOcc.removeOcc");
                } else if (f.getSpecID() == fss.getSpecID()
                        && f.getReworked() == fss.getReworked()
                        && f.getSpecType() == fss.getSpecType()
                        && f.getIdentType() == fss.getIdentType()) {
                    // Returns straight after removing, so the iterator is not used on the changed
                    // list.
                    occur.remove(f);
                    return;
                }
            }
        }
        System.out.println("Fss record not found in TaxonOcc.removeOcc");
        setChanged();
    }

    /**Replaces an existing occurrence that is not a direct reference to the 
     * record with the given one.
     * @param wellID
     * @param fss the occurrence used to update
     * @throws SBException
     * @throws java.sql.SQLException
     */
    void replaceOcc(int wellID, TaxonOcc fss) throws SBException, java.sql.SQLException {
        synchronized(occur) {
            Iterator occIter = occur.iterator();
            TaxonOcc f;
            while (occIter.hasNext()) {
                f = (TaxonOcc) occIter.next();
                // The argument must be a different object from the one it replaces.
                if (f == fss) {
                    throw new SBException("TaxonOcc object already exists in TaxonOcc.replaceOcc");
                } else if (f.getSpecID() == fss.getSpecID()
                        && f.getReworked() == fss.getReworked()
                        && f.getSpecType() == fss.getSpecType()
                        && f.getIdentType() == fss.getIdentType()) {
                    occur.remove(f);
                    // insert() marks the analysis ANALYSED and updates the timestamp.
                    insert(fss, wellID);
                    return;
                }
            }
        }
        System.out.println("Fss record not found in TaxonOcc.replaceOcc");
    }

    /**
     * Replaces one subjective label with another across all occurrences. Equal labels do nothing.
     */
    void replaceSubjAbund(String donor, String target) {
        if (donor.equals(target)) {
            return;
        }
        synchronized(occur) {
            for (TaxonOcc f : occur) {
                if (f.getSubAbund().equals(donor)) {
                    f.setSubjAbund(target);
                    setChanged();
                }
            }
        }
        notifyObservers();
    }

    /**Adds unique occurrences from another Smpdtl object corresponding to the
     * same analysis and storing to the current database
     * @param donor
     * @param stmt
     * @param wellID
     * @param sampID
     * @throws java.sql.SQLException
     * @throws SBException
     */
    void mergeOcc(Smpdtl donor, Statement stmt, int wellID, int sampID)
            throws java.sql.SQLException, SBException, java.io.FileNotFoundException, java.io.IOException {
        Audit tempAudit = new Audit(audit);
        synchronized(occur) {
            // Donor occurrences are matched by sort entry. Unmatched ones take this analysis's
            // audit and ID, are stored, and the same object is added here.
            for (TaxonOcc fDonor : donor.occur) {
                boolean exists = false;
                for (TaxonOcc fTarget : occur) {
                    if (fTarget.getSortEntry().equals(fDonor.getSortEntry())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) { // Add to target analysis
                    fDonor.setMoved(tempAudit); //Sets audit record to target
                    fDonor.store(stmt, wellID, sampID, this.header.getAnalyID(),sbdb.getAbnScheme(header.getAbnSchID(),false));
                    occur.add(fDonor);
                }
            }
        }
    }

    /**Attempt to combine occurrence records with these taxonomic details
     */
    public void mergeDuplicateOccurrences(AbnScheme abn) throws SBException {
        // A pass restarts from the beginning after any merge, because it2.remove changes the list
        // that it1 is iterating. Breaking out stops it1 from being used after the change.
        boolean wasMerger = true;
        synchronized(occur) {
            while(wasMerger) {
                wasMerger = false;
                Iterator it1 = occur.iterator();
                while (it1.hasNext()) {
                    TaxonOcc fss1 = (TaxonOcc) it1.next();
                    if (fss1.getTaxon() == null) {
                        throw new SBException("Null TaxonOcc reference : " + fss1.toString());
                    }
                    Iterator it2 = occur.iterator();
                    while (it2.hasNext()) {
                        TaxonOcc fss2 = (TaxonOcc) it2.next();
                        if (fss1 != fss2) {
                            if (fss2.getTaxon() == null) {
                                throw new SBException("Null TaxonOcc reference : " + fss2.toString());
                            }
                            // Occurrences count as duplicates when species ID, reworking,
                            // identification type and species type all match. With A, B and C
                            // equal, one pass merges B and C into A, and the next pass finds
                            // nothing and stops.
                            if (fss2.getTaxon().getSpecID() == fss1.getTaxon().getSpecID()
                                    && fss2.getReworked() == fss1.getReworked()
                                    && fss2.getIdentType() == fss1.getIdentType()
                                    && fss2.getSpecType() == fss1.getSpecType()) {
                                wasMerger = true;
                                fss1.merge(fss2,abn);
                                it2.remove();
                            }
                        }
                    }
                    if(wasMerger) break;
                }
            }
            // A merge leaves the stored rows out of date, so isStored is cleared for the next
            // store.
            if (wasMerger) {
                isStored=false;
            }
        }
    }

    public String getSortEntry() {
        try {
            // The key joins the sample key, analyst and analysis number. On an SQL error it is an
            // empty string.
            return sample.getSortEntry() + header.getAnalyst() + header.getAnalyNumber();
        } catch (SQLException ex) {
            System.out.println("Exception in Smpdtl.GetSortEntry: " + ex.getMessage());
            ex.printStackTrace();
            return "";
        }
    }

/**Tests for functional equivalence between objects, child objects and sets 
 * @return boolean true where objects are functionally equivalent
 * @param e The sort entry (Smpdtl object) to compare
 * @throws SQLException
 * @throws SBException
 */
    public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
        // Equal sort entries count as equivalent. Otherwise the sample must be equivalent and the
        // analyst and number must match.
        if(this.getSortEntry().compareTo(e.getSortEntry())==0) return true;
        if(e instanceof Smpdtl) {
            Smpdtl comp = (Smpdtl) e;
            if(sample.isFuncEquivalent(comp.getSample())
                    && header.getAnalyst().equals(comp.getHeader().getAnalyst())
                    && header.getAnalyNumber()==comp.getHeader().getAnalyNumber()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Null when this analysis is not linked to one in another database.
     */
    public Color getDbStatus() {
        return link!=null?link.status:null;
    }
    
    public String dbStatusString() {
        return link!=null?link.statusString():null;
    }

    public String statusString() {
        return toString();
    }
    
    public Color getStatus() {
        // UNKNOWN is resolved lazily. A positive sample ID gives STORED or PARTSTORED depending on
        // isStored, and ID 0 gives NOTSTORED.
        if(status==UNKNOWN) {
            if(sample.getSampID()!=0) {
                if(isStored) status=STORED;
                else status=PARTSTORED;
            } else status=NOTSTORED;
        }
        return status;
    }

    /**Checks smpdtl fields and occurrences against the database. Note that this method
     * checks consistency of all occurrences regardless of taxonomic identity.
     * @param wellID - required for lower level update methods
     * @param iSampID sample id of analysis to validate
     * @return Color status of analysis compared to database
     * @throws java.sql.SQLException
     * @throws SBException
     */
    Color updateStatus(int wellID, int iSampID)
            throws java.sql.SQLException, SBException {
        status = NOTSTORED; 
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) {
                TaxonOcc occ = occur.get(i);
                // An analysis whose sample has ID 0 cannot have stored occurrences, so each one is
                // forced to NOTSTORED.
                if (sample.getSampID() == 0) {
                    occ.status = NOTSTORED;
                }
                occ.updateStatus(occur); 
                status = MergeStatus.merge(status, occ.status);
            }
        }
        // Can't perform database check if this is an offline or un-stored Smpdtl
        if (iSampID == 0) { 
            return status;
        }
        // Update Smpdtl status
        String sql = "SELECT picker,source,barren,notes,proximal,distal,"
                + Audit.sqlFieldString();
        sql += (" FROM " + sbdb.DBTableName("SMPDTL")
                + " WHERE well_id=" + wellID
                + " AND analy_id=" + this.header.getAnalyID()
                + " AND samp_id=" + sample.getSampID());
        sql = sbdb.modQuery(sql);
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            status = STORED;
            MergeStatus m = new MergeStatus(status);
            m.compareStringField("Picker", picker, rs.getString("picker"), true);
            m.compareStringField("Source", source, rs.getString("source"), true);
            // A mismatch in barren state is a conflict on its own.
            if(analysisType!=AnalysisType.getTypeFromDB(rs.getString("barren"))) {
                status=CONFLICT;
            }
            m.compareStringField("notes", notes, rs.getString("notes"), true);
            m.compareIntField("Proximal", proximal, rs.getInt("proximal"));
            m.compareIntField("Distal", distal, rs.getInt("distal"));
            if (status != CONFLICT) {
                status = m.getStatus();
            }
            // The database audit is adopted only when no conflict was found.
            if (status != CONFLICT) {
                audit = new Audit(rs);
            }
        } else { // Smpdtl not found in database
            status = NOTSTORED;
        }
        rs.close();
        if(occur.size()>0) {
            sql = "SELECT spec_id,status,ident_type,species_type,abund,medium,caved,marker";
            sql += (" FROM " + sbdb.DBTableName("TAXONOCC")
                    + " WHERE well_id=" + wellID
                    + " AND analy_id=" + this.header.getAnalyID()
                    + " AND samp_id=" + sample.getSampID());
            sql = sbdb.modQuery(sql);
            rs = stmt.executeQuery(sql);
            synchronized(occur) {
                for(TaxonOcc occ : occur)
                    occ.status=NOTSTORED;
            }
            int numberInDatabase = 0;
            if(rs.next()) {
                throw new SBException("In TaxonOcc::updateStatus");
            }
            stmt.close();
            if (numberInDatabase > occur.size()) {
                status = CONFLICT;
            } else {
                synchronized(occur) {
                    for (int i = 0; i < occur.size(); i++) {
                        TaxonOcc occ = occur.get(i);
                        if (occ.status == CONFLICT) {
                            status = CONFLICT;
                            break;
                        }
                        if (status == STORED && occ.status == NOTSTORED) {
                            status = CONFLICT;
                        }
                    }
                }
            }
        }
        return status;
    }

    /**Updates status within a database (no database operations).
     */
    public Color updateStatus() {
        // A single occurrence cannot duplicate another, so the pairwise check is skipped.
        if (occur.size() == 1) {
            TaxonOcc occ = occur.get(0);
            if (status == NOTSTORED && occ.getTaxon().getLink() != null) {
                occ.status = NOTSTORED;
            }
            return status;
        }
        synchronized(occur) {
            // True checks against other fossils
            for (int i = 0; i < occur.size(); i++) {
                TaxonOcc fss = occur.get(i);
                for (int j = 0; j < occur.size(); j++) {
                    if (i != j) {
                        TaxonOcc fssCmp = occur.get(j);
                        // Two occurrences with the same sort entry are both marked CONFLICT as the
                        // outer loop reaches each one.
                        if (fssCmp.getSortEntry().equals(fss.getSortEntry())) {
                            fss.status = CONFLICT;
                            status = CONFLICT;
                        } else if (status == NOTSTORED && fss.getTaxon() != null && fss.getTaxon().getLink() != null) {
                            fss.status = NOTSTORED;
                        }
                    }
                }
            }
        }
        return status;
    }

    /**Compares smpdtl with a corresponding one from another database
     * @param smpdtl
     * @return
     * @throws SQLException
     * @throws SBException
     */
    public Color updateStatus(Smpdtl smpdtl) throws java.sql.SQLException, SBException {
        status = NOTSTORED;
        MergeStatus m = new MergeStatus(status);
        m.compareStringField("Picker", this.picker, smpdtl.picker, true);
        m.compareStringField("Source", this.source, smpdtl.source, true);
        m.compareStringField("Notes", this.notes, smpdtl.notes, true);
        m.compareIntField("Proximal", this.proximal, smpdtl.proximal);
        m.compareIntField("Distal", this.distal, smpdtl.distal);
        m.compareFloatField("Weight", this.weight, smpdtl.weight);
        m.compareFloatField("Coarse", this.coarse, smpdtl.coarse);
        m.compareFloatField("Medium", this.medium, smpdtl.medium);
        m.compareFloatField("Fine", this.fine, smpdtl.fine);
        m.compareFloatField("FOV", this.fov, smpdtl.fov);
        status=m.getStatus();
        // A type difference is a conflict only if it cannot be synced. For example, this analysis
        // ANALYSED with no occurrences and the other BARREN is not a conflict.
        if(this.analysisType != smpdtl.analysisType
                &&(!this.occur.isEmpty()||smpdtl.analysisType!=AnalysisType.BARREN))
            //Only a conflict if the analysis status cannot be synchronised because the receiving
            //analysis already has occurrences
            status = CONFLICT;
        if (occur.size() != smpdtl.occur.size()) {
            status = CONFLICT;
        }
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) { //Update status of associated Fossil records
                TaxonOcc fss = occur.get(i);
                fss.updateStatus(smpdtl.occur);
                if (fss.status == CONFLICT) {
                    status = CONFLICT;
                }
                // An occurrence with no match in the other analysis also makes the whole analysis
                // a conflict.
                if (fss.status == NOTSTORED) {
                    status = CONFLICT;
                }
            }
        }
        // Any result other than CONFLICT or PARTSTORED is reported as STORED.
        if (status != CONFLICT && status != PARTSTORED) {
            status = STORED;
        }
        return status;
    }

    void writeDEX(FileWriter out, LinkedList taxa, SimpleDateFormat df, String eol) throws java.io.IOException, SBException, java.sql.SQLException {
        out.write("Discipline = " + header.getDiscipline().getChar() + eol);
        if (audit.modified != null) {
            out.write("  Modified : " + df.format(audit.modified) + eol);
        }
        if (audit.modifier > 0) {
            out.write("  Modifier : " + sbdb.getUser(audit.modifier).getAbr() + eol);
        }
        if (header.getAnalyst().length() > 0) {
            out.write("  Analyst : " + header.getAnalystv18() + eol);
        }
        if (picker != null && picker.length() > 0) {
            out.write("  Picker : " + picker.toString() + eol);
        }
        if (source != null && source.length() > 0) {
            out.write("  Source : " + source.toString() + eol);
        }
        if (notes != null && notes.length() > 0) {
            out.write("  Notes : " + notes.toString() + eol);
        }
        if (weight > 0) {
            out.write("  Weight : " + weight + eol);
        }
        if (coarse > 0 || medium > 0 || fine > 0) {
            out.write("  Coarse fraction : " + coarse + eol);
            out.write("  Medium fraction : " + medium + eol);
            out.write("  Fine fraction : " + fine + eol);
        }
        if (fov > 0) {
            out.write(" Fields of View: " + fov + eol);
        }
        if (analysisType == AnalysisType.BARREN) {
            out.write("  Analysis : barren" + eol);
        }
        TaxonOcc fss;
        synchronized(occur) {
            for(Iterator it = occur.iterator(); it.hasNext();) {
                fss = (TaxonOcc) it.next();
                // An occurrence with a species type is exported under a derived taxon whose
                // subspecies has the type appended. For example, subspecies "minor" with type T
                // becomes "minor T". The occurrence keeps the derived taxon afterwards.
                if (fss.getSpecType() > 0) {  // Change the name of the specimen to merge null spp etc
                    Taxon.Builder builder = Taxon.Builder.copyOf(fss.getTaxon());
                    String subSpec = fss.getTaxon().getSubSpecies(); 
                    if(!subSpec.isEmpty()) subSpec+=" ";
                    builder.subSpecies(subSpec+fss.getSpecTypeString());
                    builder.genus(fss.getTaxon().getGenus()).audit(fss.getTaxon().getAudit());
                    Taxon newTaxon = sbdb.getTaxon(builder);
                    newTaxon.setLink(fss.getTaxon()); 
                    newTaxon.donorOccType = fss.getSpecTypeString();
                    fss.setTaxon(newTaxon); // Update transient internal Taxon object
                }
                out.write("Species = " + fss.getTaxon().toString(true, false, false) + eol);
                // Each distinct taxon is added to the caller's list once.
                if (!taxa.contains(fss.getTaxon())) { // add the new taxon - assumes the taxon list is not ordered
                    taxa.add(fss.getTaxon());
                }
                out.write("  Code : " + fss.getTaxon().getCatMnem() + eol);
                fss.writeDEX(out, eol);
            }
        }
    }

    LinkedList<Integer> writeXML(BufferedWriter out, int indent, List<File> files) throws java.io.IOException, SBException, java.sql.SQLException {
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        // Unsaved analyses with ID 0 or less are written without an ID.
        if (header.getAnalyID() > 0) {
            out.write(ind + "<AnalysisID>" + header.getAnalyID() + "</AnalysisID>\n");
        }
        // Collects the user IDs from the audit and from every occurrence, so the caller can export
        // those users.
        LinkedList<Integer> userIDs=audit.writeXML(out, indent);
        if (picker != null && picker.length() > 0) {
            out.write(ind + "<Picker>" + picker + "</Picker>\n");
        }
        if (source != null && source.length() > 0) {
            out.write(ind + "<Source>" + source + "</Source>\n");
        }
        out.write(ind + "<AnalysisType>");
        // analysisType must not be null here.
        out.write(analysisType.getString());
        out.write("</AnalysisType>\n");
        if (fov > 0) {
            out.write(ind + "<FieldsOfView>" + fov + "</FieldsOfView>\n");
        }
        if (notes != null && notes.length() > 0) {
            out.write(ind + "<Notes>" + SB.getXMLstring(notes) + "</Notes>\n");
        }
        if (Math.abs(weight) > 0.001) {
            out.write(ind + "<Weight>" + weight + "</Weight>\n");
        }
        if (coarse > 0) {
            out.write(ind + "<CoarseFraction>" + coarse + "</CoarseFraction>\n");
        }
        if (medium > 0) {
            out.write(ind + "<MediumFraction>" + medium + "</MediumFraction>\n");
        }
        if (fine > 0) {
            out.write(ind + "<FineFraction>" + fine + "</FineFraction>\n");
        }
        if (proximal > 0) {
            out.write(ind + "<Proximal>" + proximal + "</Proximal>\n");
        }
        if (distal > 0) {
            out.write(ind + "<Distal>" + distal + "</Distal>\n");
        }
        TaxonOcc fss;
        synchronized(occur) {
            for (int i = 0; i < occur.size(); ++i) {
                fss = (TaxonOcc) occur.get(i);
                out.write(ind + "<Occurrence>\n");
                userIDs.addAll(fss.writeXML(out, indent + 3,files));
                out.write(ind + "</Occurrence>\n");
            }
        }
        return userIDs;
    }

    void writeSbugs(FileWriter out)
            throws java.io.IOException, java.sql.SQLException, SBException {
        TaxonOcc fss;
        // Writes "D Y" for barren and "D N" otherwise. The analyst follows with no separator, then
        // tab-separated fields, with null fields left empty.
        out.write("D " + (analysisType==AnalysisType.BARREN ? "Y" : "N"));
        if (header.getAnalyst() != null) {
            out.write(header.getAnalyst().toString());
        }
        out.write('\t');
        if (picker != null) {
            out.write(picker.toString());
        }
        out.write('\t');
        if (source != null) {
            out.write(source.toString());
        }
        out.write('\t');
        if (notes != null) {
            out.write(notes.toString());
        }
        out.write('\t');
        if (audit.modified != null) {
            out.write(SB.df.format(audit.modified));
        }
        out.write('\n');
        synchronized(occur) {
            for (int i = 0; i < occur.size(); i++) {
                fss = occur.get(i);
                fss.writeSbugs(out);
            }
        }
    }

    /**Method to update analyst in current database
     * @param analyst
     * @throws SQLException
     * @throws SBException
     */
    void setAnalyst(Userdef analyst) throws java.sql.SQLException, SBException {
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for sample: " + this);
        }
        // Sets the analyst on the audit and on every occurrence. This is only allowed while
        // disconnected.
        audit.setAnalyst(analyst.getUsrID());
        synchronized(occur) {
            for (TaxonOcc occ : occur) {
                occ.setAnalyst(analyst);
            }
        }
    }

    /**Turn an xml element into data
     */
    void parseXML(String chars, String element) throws java.text.ParseException, SBException, java.sql.SQLException {
        // Discipline and Analyst are accepted but not stored. Discipline comes from the analyst
        // header.
        if (element.compareTo("Discipline") == 0) {
            chars.charAt(0); //Discipline determined from Analyst header
        } else if (element.compareTo("Modified") == 0) {
            this.audit.modified = SB.DBdf.parse(chars);
        } else if (element.compareTo("Modifier") == 0) {
            this.audit.modifier = this.sbdb.getUser(chars).getUsrID();
        } else if (element.compareTo("Analyst") == 0) {
            String analyst = chars;
        } else if (element.compareTo("Picker") == 0) {
            picker = chars;
        } else if (element.compareTo("Source") == 0) {
            source = chars;
        } else if (element.compareTo("Notes") == 0) {
            notes = chars;
        } else if (element.compareTo("Weight") == 0) {
            this.weight = Float.parseFloat(chars);
        } else if (element.compareTo("CoarseFraction") == 0) {
            this.coarse = Float.parseFloat(chars);
        } else if (element.compareTo("MediumFraction") == 0) {
            this.medium = Float.parseFloat(chars);
        } else if (element.compareTo("FineFraction") == 0) {
            this.fine = Float.parseFloat(chars);
        }
    }
    
    //<editor-fold defaultstate="collapsed" desc="Incrementor">
    /** Abstract base class for fossil incrementation/decrementation.
     */
    private abstract class Incrementor extends SbugsEdit {
        final String presentationName;
        final int wellID;
        final int sampID;
        final TaxonOcc occ; // high level occurrence information
        /**
         * Base for single numeric or subjective steps. Undo and redo both use the well, sample and
         * occurrence given here.
         */
        Incrementor(int wellID, int sampID, TaxonOcc occ, String presentationName) { 
            this.wellID=wellID;
            this.sampID=sampID;
            this.occ = occ;
            this.presentationName = presentationName;
        }
        public boolean canUndo() { return true; }
        public boolean canRedo() { return true; }
        public String getPresentationName() { return presentationName; }
    }
    //</editor-fold>

    /** Class extending Undoable edit to increment an occurrence
     */
    public class OccIncrementNumeric extends Incrementor {
        
        final int field;
        final int factor;
        
        OccIncrementNumeric(int wellID, int sampID, TaxonOcc occ, int field, int factor) { 
            // The presentation name carries an explicit sign for positive factors, for example
            // "+2" or "-1".
            super(wellID,sampID,occ,occ.getTaxon().toString(false,false)+" "+(factor>0?"+":"")+factor);
            this.field = field;
            this.factor = factor;
        }
        
        @Override
        public void undo() {
            try {
                // Undo applies the negated factor to the same field. For example, +3 on field 2 is
                // undone by -3 on field 2.
                occ.incrementNumeric(this.field, -this.factor, wellID,sampID,getAnalyID());
                updateTimestamp(wellID);
                setChanged();
            } catch(Exception e) {
                SB.showStackError("Error undoing", e);
            }
        }

        @Override
        public void redo() {
            try {
                this.doEdit();
            } catch(Exception e) {
                SB.showStackError("Error undoing", e);
            }
        }

        public void doEdit() throws SBException, java.sql.SQLException {
            occ.incrementNumeric(this.field, this.factor, wellID,sampID,getAnalyID());
            updateTimestamp(wellID);
            setChanged();
        }
    }
    
    /** Class extending Undoable edit to increment a subjective occurrence
     */
    public class OccIncrementSubjective extends Incrementor {
        
        final boolean incr;
        
        OccIncrementSubjective(int wellID, int sampID, TaxonOcc occ, int factor) { 
            super(wellID,sampID,occ,occ.getTaxon().toString(false,false)+(factor>0?" increment":" decrement"));
            if(factor>0) incr=true;
            else incr=false;
        }
        
        @Override
        public void undo() {
            try {
                // Undo steps the subjective abundance in the opposite direction.
                occ.incrementSubj(!incr,wellID,sampID,getAnalyID(),getHeader().getAbnSchID());
                updateTimestamp(wellID);
                setChanged();
            } catch(Exception e) {
                SB.showStackError("Error undoing", e);
            }
        }

        @Override
        public void redo() {
            try {
                this.doEdit();
            } catch(Exception e) {
                SB.showStackError("Error undoing", e);
            }
        }

        public void doEdit() throws SBException, java.sql.SQLException {
            occ.incrementSubj(incr,wellID,sampID,getAnalyID(),getHeader().getAbnSchID());
            updateTimestamp(wellID);
            setChanged();
        }
    }
    
    /** Class extending Undoable edit to add and delete an occurrence
     */
    public class OccAddDelete extends SbugsEdit {

        private final boolean isAddition;
        private final TaxonOcc.Builder builder;
        private final String presentationName;
        private final int wellID;
        /**
         * Records the type before an addition so that undoing it can restore PREPARED or BARREN.
         * insert() always forces ANALYSED.
         */
        private final Smpdtl.AnalysisType origAnalysisType; //Used for barren record edit
        private TaxonOcc occurrence;

        OccAddDelete(TaxonOcc.Builder builder, int wellID) throws java.sql.SQLException {
            isAddition = true;
            this.builder = builder;
            this.wellID = wellID;
            this.presentationName = "new occurrence: "+builder.taxonRef.toString(false,false) 
                    + (builder.reworked ? " Rw" : "")
                    + (builder.identType == 'P' ? "" : " ?" + (builder.specType > 0 ? " " + sbdb.getSpecType(builder.specType) : ""));
            this.origAnalysisType=getAnalysisType();
        }
        
        OccAddDelete(TaxonOcc occ, int wellID) {
            isAddition = false;
            occurrence = occ;
            builder = null;
            this.wellID = wellID;
            presentationName = "delete occurrence: "+occurrence.toString();
            // A deletion only happens to an analysed record, so ANALYSED is recorded as its
            // original type.
            this.origAnalysisType=AnalysisType.ANALYSED;
        }

        @Override
        public void undo() {
            try {
                if (isAddition) {
                    deleteAction();
                } else {
                    insertAction();
                }
            } catch (Exception sbe) {
                SB.showStackError("Error undoing "+presentationName, sbe);
            }
        }

        @Override
        public void redo() {
            try {
                if (isAddition) {
                    insertAction();
                } else {
                    deleteAction();
                }
            } catch (Exception e) {
                SB.showStackError("Error redoing "+presentationName, e);
            }
        }

        private void deleteAction() throws java.sql.SQLException, SBException {
            deleteOcc(wellID,occurrence);
            // Restores the type recorded at construction if removing the occurrence leaves a
            // different one.
            if(origAnalysisType!=getAnalysisType()) {
                updateBarren(wellID, origAnalysisType);
            }
            // Marked NOTSTORED so a later redo or undo re-inserts it as a new row.
            occurrence.status=NOTSTORED;
        }

        private void insertAction() throws SBException, java.sql.SQLException, java.io.FileNotFoundException, java.io.IOException {
            // The image set is stored before the occurrence. If an image file is missing, the
            // reference is dropped and the occurrence is still stored without it.
            if(occurrence.hasImageSet()) {
                try {
                    occurrence.getImageSet().store();
                } catch(java.io.FileNotFoundException nfe) {
                    System.out.println("Failed to store SBImage - clearing image set for occurrence: "+occurrence.toString());
                    occurrence.clearImageSet();
                }
            }
            occurrence.store(null, wellID, getSample().getSampID(), getAnalyID(),sbdb.getAbnScheme(getHeader().getAbnSchID(),false));            
            insert(occurrence,wellID);
        }

        /**
         * An addition can be undone only after doEdit has produced the occurrence.
         */
        @Override
        public boolean canUndo() {
            if(occurrence!=null)
                return true;
            return false;
        }
        @Override
        public boolean canRedo() {
            if(occurrence!=null)
                return true;
            return false;
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }

        public void doEdit() throws SBException, java.sql.SQLException {
            if(isAddition) {
                occurrence = insertOccurrence(builder, wellID, true);
            } else
                deleteAction();
        }
        
        public TaxonOcc getOccurrence() {
            return occurrence;
        }
    }
    
    public class OccBarren extends SbugsEdit {
        
        private final boolean barren;
        private final int wellID;
        
        public OccBarren(int wellID, boolean barren) {
            this.barren=barren;
            this.wellID=wellID;
        }
        
        public void undo() {
            barren(!barren);
        }
        
        public void redo() {
            barren(barren);
        }
        
        /**
         * Undoing a barren setting goes to PREPARED, not to the earlier type. Occurrences
         * re-inserted by the same compound edit set ANALYSED again through insert().
         */
        private void barren(boolean b) {
            try {
                updateBarren(wellID,b?AnalysisType.BARREN:AnalysisType.PREPARED);
            } catch(Exception ex) {
                SB.showStackError("Error "+(b==barren?"redoing":"undoing"), ex);
            }
        }

        public void doEdit() throws SBException, java.sql.SQLException {
            barren(barren);
        }
    }
}
