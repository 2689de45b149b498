/*
 * Keeps one well's data in memory as an Observable model backed by an SBdb database: the header,
 * samples with their analyses and taxon occurrences, analyst headers, interpretations, lithology,
 * cores, casing, markers, depth correlations and core images. Most collections start as null and
 * are filled on first use by a getter or load method, which queries the database only when it is
 * connected, so a disconnected well just gets empty lists. Mutators run their SQL first and then
 * adjust the in-memory lists, calling setChanged and often notifyObservers so views can redraw.
 * refreshSamples and refreshAnalyses compare each row's updated timestamp with the loaded object
 * and copy newer data into the existing objects. Samples must be loaded before analyses, ages,
 * sample lithology or interpretations, because those attach to Sample objects found by ID, and
 * lithology changes go through LithBaseEdit objects that can be undone and redone.
 */
package model2;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import javax.swing.JComboBox;
import util.SBException;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;
import util.DTMonitor;
import util.InvalidFieldException;
import util.MergeStatus;
import util.SB;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SbugsStatus;

/**
 * Well bean, holds vbData about a well, and the samples that were obtained from the well
 */
public class Well extends Observable implements Comparable
{

    /**
     * Database handle used by every query; with a null or disconnected db the lazy getters leave
     * their lists empty instead of querying.
     */
    final SBdb db;					// Main database pointer
   /**
    * Core-depth shift table, created on demand by getCoreShift or taken from a workspace copy in
    * storeCoreshift; getCorrectedDepth reads it.
    */
   Coreshift coreShift;
   /**
    * sortTaxonList and getEndSampleDepth test the raw values 0 and 1: in sortTaxonList any other
    * value, SORTALPHA included, leaves the alphabetical order, and in getEndSampleDepth any value
    * other than 0 takes the base-up scan.
    */
   public static final int SORTDOWNHOLE = 0;
   public static final int SORTUPHOLE = 1;
   public static final int SORTALPHA = 3;
   public static int speciesRecord;
   
    
   public SBdb getDataModel() {return db;}
   
   /**
    * Delegates to the current header's update, passing the database and the header that holds the
    * new values.
    */
   void updateHeader(WellHeader header) throws SQLException, SBException   
   {
      this.header.update(db, header);
   }

	/**
	 * The wellID is the key of the well in the database. It can be obtained
	 * from the well code using the WELL_IDENT table.
	 */
	int wellID = 0;
   /**
    * Zero means the well has not been stored yet: add() allocates an ID only when it is zero, and
    * loadInterps, loadGrainSize and the query in loadSamples skip a well whose ID is zero.
    */
   public int getWellID() { return wellID; }

	/** The WellHeader object contains peripheral information about the well. */
	WellHeader header = new WellHeader();
   /**
    * The name, code, type, units and total depth all come from the header, so they change when
    * update() copies a new header in.
    */
   public String getWellName() { return header.getWellName();}
   public String getWellCode() { return header.getWellCode();}
   public char getType() { return header.getType();}
   public char getWellUnits() { return header.getWellUnits(); }
   public double getTD() { return header.getTD(); }

   public WellHeader getHeader() { return header; }

    
   int environmentScheme = 1;
	/**
	 * Null until samples are first requested; non-null means loaded, or deliberately left empty by
	 * getSamples(false). Lookups such as getSample(int), getSampleNearest and deleteSampleAges
	 * read it directly, so one of the loading methods must run first. Sample.insert keeps it in
	 * depth order.
	 */
	private List<Sample> samples = null;
    
    /**
     * When no samples are loaded, load=true behaves like getSamples(), while load=false installs
     * an empty list without querying. That empty list then counts as loaded, so later getSamples()
     * calls return it and no longer query; only an explicit loadSamples() fills it.
     */
    public List<Sample> getSamples(boolean load) throws SQLException, SBException {
        if(samples == null) {
            if(load) return getSamples();
            samples = new LinkedList<Sample>();
        }
        return samples;
    }
    
    /**
     * The list is created before loadSamples runs so that loadSamples adds into it; if the
     * database is disconnected the list stays empty but is still treated as loaded.
     */
    public List<Sample> getSamples() throws SQLException, SBException
    {        
        if(samples == null) {
            samples = new LinkedList<Sample>();
            loadSamples();            
        }        
        return samples;
    }
    
    /**
     * Pairs a sample with its depth after core-shift correction so samples can be sorted by
     * corrected depth without changing the Sample objects themselves.
     */
    class CorrectedSample implements Comparable {
        double correctedDepth;
        Sample sample;
        CorrectedSample(double correctedDepth, Sample sample) {
            this.correctedDepth = correctedDepth;
            this.sample = sample;
        }
        /**
         * Depths are compared as truncated whole thousandths, so depths closer than that can
         * compare equal; comparing with any other kind of object returns -1.
         */
        public int compareTo(Object o) {
            if(o instanceof CorrectedSample) {
                CorrectedSample cs = (CorrectedSample)o;
                // For example 1234.5678 becomes 1234567 and 1234.5671 also becomes 1234567, so
                // those two samples compare as 0.
                int depth = (int)(correctedDepth * 1000.0);
                int comp = (int)(cs.correctedDepth * 1000.0);
                return depth - comp;
            }
            return -1;
        }
    }
    
    /**
     * When corrected is false the live loaded list is returned unchanged, whatever correctCuttings
     * says. When it is true, corrected is passed to getDepth as the correctCores flag together
     * with correctCuttings, and the samples come back ordered by that depth.
     */
    public List<Sample> getSamples(boolean corrected, boolean correctCuttings) throws SQLException, SBException {
        List<Sample> samps = getSamples();
        if(!corrected) return samps;
        LinkedList<CorrectedSample> corrSamps = new LinkedList<CorrectedSample>();
        for(Sample sample : samps) {
            double corrDepth = getDepth(sample, corrected, correctCuttings);
            corrSamps.add(new CorrectedSample(corrDepth, sample));
        }
        // Collections.sort is stable, so samples whose truncated corrected depths tie keep their
        // original list order.
        Collections.sort(corrSamps);
        // The result is a new list, so callers can reorder it without disturbing the well's own
        // sample order.
        List<Sample> list = new LinkedList<Sample>();
        for(CorrectedSample cs : corrSamps) { 
            list.add(cs.sample);
        }
        return list;
    }
	
	/**
	 * Flag to keep track of whether the complete set of analyses has been
	 * loaded. Analyses are loaded on demand.
	 */
	private boolean analysesLoaded = false;
    /**
     * Analyst headers of the well, null until loadAnalystHeaders runs; entries are looked up
     * either by analyst, discipline and analysis number or by analysis ID.
     */
    private List<AnalystHeader> analystHeaders = null;

	/**
	 * The collection of interpretation objects contains details of individual 
	 * interpretations for each analyst. It may be empty or it may have one or 
	 * more elements with different zone boundaries.
	 */
	List<WellInterp> interps = new LinkedList<WellInterp>();
    /**
     * Set once loadInterps has scanned the interpretation tables; nothing here resets it, so the
     * scan happens at most once per Well object.
     */
    private boolean interpsLoaded = false;
    
    List evProjects = new LinkedList();
    boolean evProjectsLoaded = false;

	/**
	 * Sequential list (on top depths) of lithological intervals and
	 * qualifiers. Intervals are loaded from SBILITH, qualifiers from SBQLITH.
	 */
	List<LithBase> lithIntervals = null;
    
    /**
     * The field is assigned before anything is loaded because insertLithInterval, called for every
     * row, adds into this field and would otherwise call back into this getter. Intervals are
     * loaded before qualifiers, and each entry is placed by its sort entry.
     */
    public List<LithBase> getLithIntervals() throws SQLException, SBException {
        if(lithIntervals == null) {
            lithIntervals = new LinkedList<LithBase>();
            if(db != null && db.isConnected()) {
                // Called for its side effect of making sure db.lithdesc is filled before that
                // field is passed to the loaders.
                db.getLithdesc();
                loadLithIntervals(lithIntervals, db.lithdesc);
                loadLithQualifiers(lithIntervals, db.lithdesc);
            }
        }
        return lithIntervals;
    }
    
    /**
     * Reloads lithology into a fresh list every time; unlike getLithIntervals it reads db.lithdesc
     * without calling getLithdesc, so the lithology descriptions must already be loaded.
     */
    public void loadLithology() throws SQLException {
        lithIntervals = new LinkedList<LithBase>();
        loadLithIntervals(lithIntervals, db.lithdesc);
        loadLithQualifiers(lithIntervals, db.lithdesc);
    }
	
	/** List of grain size intervals for the well. */
	GrainSizeList grainSize = new GrainSizeList();

	/** List of cores. */
	Cores cores = null;
    /**
     * An empty Cores created while disconnected is kept, so this getter will not reload it later
     * even if the database connects.
     */
    public Cores getCores() throws SQLException, SBException {
        if(cores == null ) {
            cores = new Cores(db);
            if(db != null && db.isConnected()) cores.load(wellID);
        }
        return cores;
    }
    
    List<CoreImage> coreImages = null;
    /**
     * Built once; while disconnected the list stays empty and is kept, so addCoreImage and
     * deleteCoreImage can still run against it.
     */
    public List<CoreImage> getCoreImages() throws SQLException 
    {
        if(coreImages == null) {
            coreImages = new LinkedList<CoreImage>();
            if(db != null && db.isConnected()) {
                CoreImage.load(wellID, db, coreImages);
                System.out.println("Loaded core images");
            }
        }
        return coreImages;
    }
    
    /**
     * Requires getCoreImages to have run. The image's database rows are deleted first, then it
     * leaves the list and observers receive the removed image as the argument.
     */
    public void deleteCoreImage(CoreImage coreImage) throws SBException, SQLException {
        if(coreImages == null) throw new SBException("Attempt to delete core image when no images loaded");
        coreImage.delete(wellID);        
        coreImages.remove(coreImage);
        setChanged();            
        notifyObservers(coreImage);
    }

    /**
     * Requires getCoreImages to have run. The image record is built for this well and inserted
     * into the list in top-depth order, and observers receive it as the argument.
     */
    public CoreImage addCoreImage(double topDepth, double baseDepth, SBImage image) throws SBException, SQLException, FileNotFoundException, IOException {
        if(coreImages == null) throw new SBException("Attempt to add core image when no images loaded");
        CoreImage coreImage = new CoreImage(db, wellID, topDepth, baseDepth, image);
        // Counts the entries whose top is not deeper than the new one, so an equal top goes after
        // existing ones: tops 10, 20, 20, 30 and a new top of 20 give position 3.
        int insertPoint = 0;
        for(CoreImage ci : coreImages) {
            if(ci.getTopDepth() > coreImage.getTopDepth()) break;
            insertPoint++;
        }
        coreImages.add(insertPoint, coreImage);
        setChanged();            
        notifyObservers(coreImage);
        return coreImage;
    }

	/** List of casing intervals for the well. */
	Casing casing = null;
    /**
     * Like getCores, a list created while disconnected stays empty until getCasing(true) discards
     * it.
     */
    public Casing getCasing() throws SQLException {
        if(casing == null ) {
            casing = new Casing(db);
            if(db != null && db.isConnected()) casing.load(wellID);
        }
        return casing;
    }
    
    /**
     * Observers are detached from the old Casing before it is dropped, so views still listening to
     * it receive nothing more from it; a fresh one is then loaded through getCasing().
     */
    public Casing getCasing(boolean refresh) throws SQLException 
    {
        if(refresh && casing != null) {
            casing.deleteObservers();
            casing = null;
        }
        return getCasing();
    }

	/** List of markers for the well. */
	Markers markers = null;
    
    public Markers getMarkers() throws SQLException 
    {
        if(markers == null) {
            markers = new Markers(db);
            if(db != null && db.isConnected()) markers.load(wellID);
        }
        return markers;
    }

	/** TVDList contains correlations between MD and TVD depths. */
	TVDList TVD = null;
    /**
     * Planned MD/TVD list kept apart from the actual one; getTVDlist(true) creates it with the
     * plan flag set.
     */
    TVDList TVDplan = null;

	/** TWTList contains correlations between TWT and MD depths. */
	TWTList TWT = null;
    boolean useDonorSamples = false, useDonorTaxa = false;
    
    void init() {
    }
    
    /**
     * Each of the two lists is created and loaded once; updateDepthUnits sets both back to null so
     * the next call reloads converted depths.
     */
    public TVDList getTVDlist(boolean isPlan) throws SQLException {
        if(isPlan) {
            if(TVDplan == null) {
                TVDplan = new TVDList(db, true);
                if(db != null && db.isConnected()) TVDplan.load(wellID);
            } 
            return TVDplan;
        } else {
            if(TVD == null) {
                TVD = new TVDList(db, false);
                if(db != null && db.isConnected()) TVD.load(wellID);
            }
            return TVD;
        }            
    }
    
    /**
     * Built once like the TVD lists; updateDepthUnits nulls it so the next call reloads converted
     * depths.
     */
    public TWTList getTWTlist() throws SQLException { 
        if(TWT == null) {
            TWT = new TWTList(db);
            if(db != null && db.isConnected()) TWT.load(wellID);
        }
        return TWT;
    }
    
    /**
     * Marks the well changed only when the interpretation was in the list; notifyObservers is not
     * called, so observers hear of it only at the next notification.
     */
    void removeInterp(WellInterp wellInterp) {
        if(interps.remove(wellInterp)) {
            setChanged();
        }
    }
    
    /**
     * Iterates the live list, so adding interpretations (for example through getAddInterp) while
     * iterating makes LinkedList's fail-fast iterator throw ConcurrentModificationException.
     */
    public Iterator<WellInterp> getInterpIterator() {return interps.iterator(); }
    
    /**
     * Linear search by ID; queryInterp relies on the SBException thrown on a miss to detect
     * interpretations that still need creating.
     */
    public WellInterp getInterp(int interpID) throws SBException {        
        for(WellInterp interp : interps) {
            WellInterp thisInterp = interp;
            if(interpID == thisInterp.interpID) return thisInterp;            
        }
        throw new SBException("InterpID: "+interpID+" not found in well: "+this);
    }
    
    /**
     * Returns the loaded interpretation with this ID, or creates one from the header map and the
     * well type, adds it and notifies observers with it. It passes true as the last constructor
     * argument, whereas queryInterp passes false.
     */
    public WellInterp getAddInterp(int interpID, HashMap<Integer, InterpHdr> interpHdrs) throws SBException, SQLException {
        WellInterp thisInterp = null;        
        for(int i = 0; i < interps.size(); i++) {
            thisInterp = interps.get(i);
            if(interpID == thisInterp.interpID) return thisInterp;            
        }
        thisInterp = new WellInterp(db, interpID, interpHdrs, header.getType(), true);
        interps.add(thisInterp);
        setChanged();            
        notifyObservers(thisInterp);
        return thisInterp;
    }
    
    /**
     * Same as the map-based version, but the ID comes from the header and the header map from the
     * database.
     */
    public WellInterp getAddInterp(InterpHdr interpHdr) throws SBException, SQLException {
        WellInterp thisInterp = null;        
        for(int i = 0; i < interps.size(); i++) {
            thisInterp = interps.get(i);
            if(interpHdr.getInterpID() == thisInterp.interpID) return thisInterp;            
        }
        thisInterp = new WellInterp(db, interpHdr.getInterpID(), db.getInterpHdrs(), header.getType(), true);
        interps.add(thisInterp);
        setChanged();            
        notifyObservers(thisInterp);
        return thisInterp;
    }
    
    /**
     * Checks only the loaded list; the database is not queried.
     */
    public boolean hasInterpLoaded(int interpID) {
        WellInterp thisInterp = null;
        for(int i = 0; i < interps.size(); i++) {
            thisInterp = interps.get(i);
            if(interpID == thisInterp.interpID) return true;            
        }
        return false;
    }
   
   /**
    * The hash is the well ID, so every unsaved well (ID 0) lands in the same bucket; equals is not
    * overridden, so two distinct Well objects stay unequal even with equal IDs.
    */
   public int hashCode() { return wellID; }
   
   /**
    * Removes one analysis suite: its occurrences, their image sets, the sample details and the
    * header row, then the matching in-memory details and the header object. The statement is
    * closed in finally even when a query fails; the in-memory part needs samples and analyst
    * headers to be loaded.
    */
   public void deleteAnalyses(AnalystHeader hdr) throws SQLException {
       Statement stmt = db.getDatabase().createStatement();
       try {
           // The image set IDs are read before the occurrences are deleted, because that delete
           // removes the rows holding them.
           String sql = "SELECT DISTINCT image_set_id FROM "+db.DBTableName("TAXONOCC") + 
                   " WHERE well_id="+wellID+" AND analy_id="+hdr.getAnalyID();           
           List<Integer> imageSetIDs = new LinkedList<Integer>();
           ResultSet rs = stmt.executeQuery(db.modQuery(sql));
           while(rs.next()) imageSetIDs.add(rs.getInt("image_set_id"));           
           sql = "DELETE FROM "+db.DBTableName("TAXONOCC") + 
                   " WHERE well_id="+wellID+" AND analy_id="+hdr.getAnalyID();
           stmt.executeUpdate(db.modQuery(sql));
           // Each collected image set is removed through ImageSet.deleteWithTypeCheck, passing the
           // well ID.
           for(Integer i : imageSetIDs) {
               System.out.println("Deleting imageSet: "+i);
               ImageSet.deleteWithTypeCheck(db, i, wellID);
           }                       
           sql = "DELETE FROM "+db.DBTableName("SMPDTL") + 
                   " WHERE well_id="+wellID+" AND analy_id="+hdr.getAnalyID();
           stmt.executeUpdate(db.modQuery(sql));
           sql = "DELETE FROM "+db.DBTableName("ANALY_HDR") + 
                   " WHERE well_id="+wellID+" AND analy_id="+hdr.getAnalyID();
           stmt.executeUpdate(db.modQuery(sql));
       } finally {
           stmt.close();
       }
       // Every sample drops its detail for this analysis; only the last sample whose details
       // changed is remembered for notification.
       Iterator<Sample> it = samples.iterator();
       Sample changedSample = null;
       while(it.hasNext()) {
           Sample sample = it.next();
           sample.removeDtl(hdr.getAnalyID());
           if(sample.hasChanged()) changedSample = sample;
       }
       // Removal is by identity, so only this exact header object leaves the list.
       Iterator<AnalystHeader> itH = analystHeaders.iterator();
       while(itH.hasNext()) {
           if(itH.next() == hdr) itH.remove();
       }
       // Well observers receive a null argument; the remembered sample, if any, then notifies its
       // own observers.
       setChanged();
       notifyObservers();
       if(changedSample != null) changedSample.notifyObservers();
   }
   
   /**
    * getAnalyses filters by the header's discipline, analyst and number, and then only details
    * carrying the header's analysis ID are counted, so the result is a count of sample details
    * rather than of taxon occurrences.
    */
   public int getAnalysesOccs(AnalystHeader hdr) throws SBException, SQLException {
       int nOccs = 0;
       Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator();
       while(it.hasNext()) {
           Smpdtl dtl = it.next();
           if(dtl.getAnalyID() == hdr.getAnalyID()) nOccs++;
       }
       return nOccs;
   }
   
   /**
    * Validates and saves analyst header settings, widening the date range and adjusting the depth
    * range to cover the header's existing details. Returns true when any of the passed values had
    * to be changed. Any scheme check failure throws before hdr.update, so nothing is saved in that
    * case.
    */
   public boolean setAnalystHeader(AnalystHeader hdr, double top, double base, 
           Date from, Date to, String comments, int envSchID, int abnSchID, Color colour) throws SQLException, SBException {
       boolean updated = false;
       EnvScheme envSch = null;
       // A scheme ID of zero or below means no scheme: the environment check is skipped and a null
       // abundance scheme is passed to checkSubjAbunds.
       if(envSchID > 0) envSch = db.getEnvScheme(envSchID);
       AbnScheme abnSch = null;
       if(abnSchID > 0) abnSch = db.getAbnScheme(abnSchID, true);
       Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator();
       // Sentinels: topTemp stays 99999 and baseTemp 0 when the header has no details, which
       // leaves top and base as passed.
       double topTemp = 99999.0;
       double baseTemp = 0.0;
       while(it.hasNext()) {
           Smpdtl dtl = it.next();
           if(dtl.getAnalyID() == hdr.getAnalyID()) {
               // A null bound takes the first creation date seen; after that from only moves
               // earlier and to only moves later.
               if(dtl.getCreated()!= null && (from == null || dtl.getCreated().before(from))) {
                   updated = true;
                   from = dtl.getCreated();
               }
               if(dtl.getCreated() != null && (to == null || dtl.getCreated().after(to))) {
                   updated = true;
                   to = dtl.getCreated();
               }
               // Tracks the shallowest and deepest sample depth of the suite.
               double depth = dtl.getSample().getDepth();
               if(depth < topTemp) topTemp = depth;                   
               if(depth > baseTemp) baseTemp = depth;                   
           
               if(envSch != null) {
                    // A proximal or distal class number above the new scheme's class count has no
                    // meaning under that scheme, so the whole update is refused.
                    if(dtl.getProximal() > envSch.getNClasses())
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                    if(dtl.getDistal() > envSch.getNClasses())
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
               }
               if(! dtl.checkSubjAbunds(abnSch))
                   throw new SBException("Abundance scheme not appropriate for existing abundance data in sample set in depth: "+dtl.getSample());
           }
       }
       // Example: top 100, base 250 and details at 150 and 300; topTemp 150 exceeds 100 so top
       // becomes 150, and baseTemp 300 exceeds 250 so base becomes 300, both setting updated.
       if(topTemp < 99999.0 && topTemp > top) {
           updated = true;
           top = topTemp;
       }
       if(baseTemp > base) {
           updated = true;
           base = baseTemp;
       }
       hdr.update(wellID, top, base, from, to, comments, envSchID, abnSchID, colour);
       return updated;
   }

   /**
    * Loads once; when disconnected an empty list is installed and kept, so headers are not fetched
    * on a later connection.
    */
   void  loadAnalystHeaders() throws SQLException {
       if(analystHeaders == null) {
           analystHeaders = new LinkedList<AnalystHeader>();
           if(db != null && db.isConnected()) AnalystHeader.loadAll(db, wellID, analystHeaders);
       }
   }
   
   public List<AnalystHeader> getAnalystHeaders() throws SQLException {       
       loadAnalystHeaders();
       // Return a copy so callers can iterate while the headers change
       return new LinkedList<AnalystHeader>(analystHeaders);           
   }
   
  /**
   * Iterates a copy from getAnalystHeaders, so removing through this iterator leaves the well's
   * headers untouched.
   */
  public Iterator<AnalystHeader> getAnalystHeaderIterator() throws SQLException {
      return getAnalystHeaders().iterator(); 
  }
  
  /**
   * Rejects a second header with the same analyst, discipline and number; the lookup also loads
   * the header list, so it is non-null for the add. Observers receive the new header.
   */
  public AnalystHeader addAnalystHeader(String analyst, char discID, int analyNumber, Double top, Double base, 
          Date from, Date to, String comments, int envSchID, int abnSchID, Color colour) throws SQLException, SBException {
      if(getAnalystHeader(analyst, discID, analyNumber, false) != null)
          throw new SBException("Analyst Header already exists");
      AnalystHeader hdr = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID), analyNumber,
              from, to, top, base, comments, envSchID, abnSchID, colour);
      analystHeaders.add(hdr);            
      setChanged();
      notifyObservers(hdr);
      return hdr;
  }
  
   /**
    * Same duplicate check for an already built header, but without notifying observers.
    */
   void addAnalystHeader(AnalystHeader hdr) throws SBException, SQLException {
      if(getAnalystHeader(hdr.getAnalyst(), hdr.getDiscID(), hdr.getAnalyNumber(), false) != null)
          throw new SBException("Analyst Header already exists");
      analystHeaders.add(hdr);        
  }
  
  /**
   * A clash is reported only when the matching header is a different one, so resubmitting a
   * header's current values passes. The analyst abbreviation is turned into a user ID for the
   * update, and observers receive the header.
   */
  public void setAnalystHeader(AnalystHeader hdr, String analyst, char discID, int analyNumber) throws SQLException, SBException {
      AnalystHeader existing = getAnalystHeader(analyst, discID, analyNumber, false);
      if(existing != null && existing.getAnalyID() != hdr.getAnalyID())
          throw new SBException("Cannot update analyst header details - header already exists");
      hdr.updateDetails(wellID, db.getUserID(analyst), Discipline.getDisc(discID), analyNumber);        
      setChanged();
      notifyObservers(hdr);
  }

  /**
   * Returns null when no header matches and create is false. With create set, a missing header is
   * built with the current list size as its last argument and added without notifying observers.
   */
  public AnalystHeader getAnalystHeader(String analyst, char discID, int analyNo, boolean create) throws SQLException, SBException {
       loadAnalystHeaders();
       Iterator it = analystHeaders.iterator();
       AnalystHeader aHead = null;
       while(it.hasNext()) {
           AnalystHeader aHeader = (AnalystHeader) it.next();
           if(analyst.equals(aHeader.getAnalyst()) && discID == aHeader.getDiscID()&& analyNo == aHeader.getAnalyNumber()) {
               aHead = aHeader;
               break;
           }
       }
       if(aHead == null && create) {
           aHead = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID), analyNo, analystHeaders.size() );
           analystHeaders.add(aHead);
       }
       return aHead;
  }

  /**
   * With load set, a missing header is constructed from the analysis ID and cached in the list;
   * loadAnalyses and refreshAnalyses rely on this to give every detail a header.
   */
  AnalystHeader getAnalystHeader(int analyID, boolean load) throws SQLException, SBException {
      loadAnalystHeaders();
      Iterator it = analystHeaders.iterator();
      AnalystHeader analystHeader = null;
      while(it.hasNext()) {
          AnalystHeader aHeader = (AnalystHeader) it.next();
          if(aHeader.getAnalyID() == analyID) {
              analystHeader = aHeader;
              break;
          }
      }
      if(analystHeader == null && load) {
          analystHeader = new AnalystHeader(db, wellID, analyID);
          analystHeaders.add(analystHeader);
      }
      return analystHeader;
  }
       
    /**
     * 'D' stands for the well's default units and is replaced by the header's unit character; any
     * other code passes through unchanged.
     */
    public char getPrefUnits(char units) {
        if(units == 'D') units = header.getWellUnits(); //Units are in metres or feet                        
        return units;
    }
    
   
    String wellCode() {return header.getWellCode();}
    char type() {return header.getType(); }
    
    /**
     * Moves references to a sample from one analyst user ID to another. With saveToDatabase the
     * zone and comment rows are updated first. The loaded interpretations are not changed here: if
     * any loaded comment or zone still names this sample with the old analyst, an SBException is
     * thrown after those updates have run.
     */
    void updateSampleAnalyst(boolean saveToDatabase, int sampID, char discID, int analyst, int newAnalyst) 
        throws SQLException, SBException
    {
        if(saveToDatabase)
        {
            Statement stmt = db.getDatabase().createStatement();
            // A sample can be the top or the base of a zone, so each end's analyst column is
            // updated on its own.
            String sql = "UPDATE "+db.DBTableName("igd")+" SET top_analy="+newAnalyst+
                " WHERE top_id="+sampID+" AND top_analy="+analyst;
            stmt.executeUpdate(db.modQuery(sql));            
            sql = "UPDATE "+db.DBTableName("igd")+" SET base_analy="+newAnalyst+
                " WHERE base_id="+sampID+" AND base_analy="+analyst;
            stmt.executeUpdate(db.modQuery(sql));
            // Comment rows name their samples in usamp_id and lsamp_id and are further limited to
            // the discipline.
            sql = "UPDATE "+db.DBTableName("bcmmnts")+" SET analyst="+newAnalyst+
                " WHERE usamp_id="+sampID+" AND disc_id='"+discID+"' AND analyst="+analyst;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE "+db.DBTableName("bcmmnts")+" SET analyst="+newAnalyst+
                " WHERE lsamp_id="+sampID+" AND disc_id='"+discID+"' AND analyst="+analyst;
            stmt.executeUpdate(db.modQuery(sql));     
        }
        Iterator it = interps.iterator();
        while(it.hasNext())
        {
            
            WellInterp interp = (WellInterp)it.next();
            Iterator cIt = interp.comments.iterator();
            while(cIt.hasNext())
            {
                Biocom biocom = (Biocom)cIt.next();
                if((biocom.getTopID() == sampID || biocom.getBaseID() == sampID) && biocom.getDiscID() == discID
                    && biocom.getAnalyst() == analyst) throw new SBException("Can't update biocom analyst");
            }
            // Zones come from getIGDList with the arguments 4 and 0, and each is checked at both
            // ends against the sample and old analyst.
            List igdVec = interp.getIGDList(4, 0);
            Iterator itV = igdVec.iterator();
            while(itV.hasNext()) {
                IGDIntervalZone zone = (IGDIntervalZone) itV.next();
                if(zone.getTopID() == sampID && zone.getTopAnalyst() == analyst)
                    throw new SBException("Can't update zonal analyst");
                if(zone.getBaseID() == sampID && zone.getBaseAnalyst() == analyst)
                    throw new SBException("Can't update zonal analyst");
            }
        }
    }
    
 
    /**
     * The WellInterp objects themselves become the combo items, so their toString gives the
     * displayed text and getSelectedItem returns an interpretation.
     */
    public void fillInterpCombo(JComboBox combo)
    {
        combo.removeAllItems();
        Iterator it = interps.iterator();
        while (it.hasNext()) combo.addItem(it.next());
    }
    
   
    public void loadInterps() throws SQLException, SBException {loadInterps(db.getInterpHdrs()); }
    /**
     * Samples are loaded first because the interpretation's data refers to Sample objects; the
     * ages of this interpretation are then read onto those samples.
     */
    public void loadInterp(WellInterp wellInterp) throws SQLException, SBException {
        getSamples();
        wellInterp.load(this);    
        loadSampleAges(wellInterp.interpID);
    }
    
    /**
     * Creates a WellInterp for every distinct interp_id of this well in the table that is not
     * already in the list; no notification is sent for these.
     */
    private void queryInterp(Statement stmt, HashMap<Integer, InterpHdr> interpHdrs, String tableName) throws SQLException {
        String sql = "SELECT DISTINCT interp_id FROM "+db.DBTableName(tableName)+
                 " WHERE well_id="+wellID;
         ResultSet rs = stmt.executeQuery(db.modQuery(sql));
         int interpID = 0;
         while (rs.next())
         {
             try {             
                // The ID is assigned inside the call so the catch block uses the ID that getInterp
                // failed to find.
                getInterp(interpID = rs.getInt("interp_id"));
             } catch(SBException se) {                 
                 interps.add(new WellInterp(db, interpID, interpHdrs, type(), false));
             }
         } 
    }
    
    /**
     * Scans every table that can hold interpretation rows, so an interpretation appears if it has
     * data in any of them. One Statement is reused: running a new query closes its previous
     * ResultSet, which each call has finished reading by then.
     */
    void loadInterps(HashMap<Integer, InterpHdr> interpHdrs) throws SQLException, SBException {
         if(!interpsLoaded && wellID >0 && db.isConnected())
         {
             Statement stmt = db.getDatabase().createStatement();
             queryInterp(stmt, interpHdrs, "IGD");
             queryInterp(stmt, interpHdrs, "IGD_ENV");
             queryInterp(stmt, interpHdrs, "BCMMNTS");
             queryInterp(stmt, interpHdrs, "EVENTS");
             queryInterp(stmt, interpHdrs, "SQPICK");
             queryInterp(stmt, interpHdrs, "INTCMMNTS");
             queryInterp(stmt, interpHdrs, "LOC");
             interpsLoaded = true;
             stmt.close();
         }
         // This runs even for unsaved or disconnected wells, and notifies observers when it has to
         // create interpretation 0.
         getAddInterp(0, interpHdrs); // Allow even if 0 does not exist in database
    }
    
    
    /**
     * An empty list counts as not loaded, so for a well with no grain-size rows each call queries
     * again.
     */
    public void loadGrainSize() throws SQLException {
        if(wellID >0 && grainSize.size() == 0 && db != null && db.isConnected())
            grainSize.load(db, wellID);
   }


	/**
	 * Returns the live list, which storeGrainSize refills in place.
	 */
	public GrainSizeList getGrainSize() {
		return grainSize;
	}

	
	/**
	 * Merges each donor occurrence into its target occurrence within this well, then deletes the donor. If addAbund is set, the target is replaced by one holding the summed counts and abundances, with empty attributes of the target taken from the donor.
	 */
	
	public void mergeCoOcc(java.util.List coOcc, boolean addAbund) throws SQLException, SBException, FileNotFoundException, IOException {
		// The samples list must be loaded; each CoOccurrence names the sample ID, analysis ID,
		// donor occurrence and target occurrence to merge.
		Iterator it = coOcc.iterator();

		while (it.hasNext()) {
			CoOccurrence occ = (CoOccurrence)(it.next());
			TaxonOcc donor = null, target = null;
			Sample sample = null;
			Smpdtl dtl = null;
	
			//
			// find the two occurrences in "this" well:
			//
			Iterator sampleIter = samples.iterator();
			// The sample is found by ID and the analysis by ID; once that analysis is found the
			// labelled break ends the search, whether or not both occurrences were matched in it.
			sampleSearch: while (sampleIter.hasNext()) {
				Sample s = (Sample) sampleIter.next();
				if (s.getSampID() != occ.sampID) {
					continue;
				}
				Iterator analysisIter = s.getAnalyses().iterator();
				while (analysisIter.hasNext()) {
					Smpdtl smpdtl = (Smpdtl) analysisIter.next();
					if (smpdtl.getAnalyID() == occ.analyID) {
						dtl = smpdtl;
						sample = s;
						for (TaxonOcc to: smpdtl.getOccur()) {
							// Occurrences match on taxon object identity plus identification type,
							// reworked flag and specimen type; if several match, the last one in
							// the list is used.
							if (	to.getTaxon() == occ.donor.getTaxon() &&
									to.getIdentType() == occ.donor.getIdentType() &&
									to.getReworked() == occ.donor.getReworked() &&
									to.getSpecType() == occ.donor.getSpecType()	) {
								donor = to;
							}
							if (	to.getTaxon() == occ.target.getTaxon() &&
									to.getIdentType() == occ.target.getIdentType() &&
									to.getReworked() == occ.target.getReworked() &&
									to.getSpecType() == occ.target.getSpecType()	) {
								target = to;
							}
						}
						break sampleSearch;
					}
				}
			}		
			// Both occurrences must be found in the same analysis; otherwise the method throws,
			// and entries of coOcc processed earlier stay merged.
			if (donor == null || target == null) {
				throw new SBException("Cannot relocate donor/target in merge CoOccurrences");
			}
			if (addAbund) {
				// Counts are summed per size class, for example coarse 3 and 2 give 5.
				int coarse = target.getCoarse() + donor.getCoarse();
				int medium = target.getMedium() + donor.getMedium();
				int fine = target.getFine() + donor.getFine();
				String subjAbund = target.getSubAbund();
				// A donor without subjective abundance leaves the target's value, and a target
				// without one takes the donor's. When both have one, each is converted to a count
				// under the analysis's abundance scheme, the counts are added and the scheme's
				// abbreviation for the sum is used.
				if (donor.getSubAbund() != null && donor.getSubAbund().length() > 0) {
					if (subjAbund == null || subjAbund.length() == 0) {
						subjAbund = donor.getSubAbund();
					} else {
						// The scheme ID comes from the loaded analyst header with this analysis
						// ID; zero means no scheme is set.
						int schID = getAnalystHeader(occ.analyID, false).getAbnSchID();
						if (schID == 0) {
							throw new SBException("Cannot merge semi-quantitative abundance: abundance scheme not set.");
						}
						AbnScheme scheme = db.getAbnScheme(schID, false);
						if (scheme == null) {
							throw new SBException("Cannot merge semi-quantitative abundance: abundance scheme not found.");
						}
						subjAbund = scheme.getAbr(scheme.getCount(subjAbund) + scheme.getCount(donor.getSubAbund()));
					}
				}
				// The marker and caved flags are set when either occurrence has them.
				boolean marker = target.isMarker();
				if (donor.isMarker()) {
					marker = true;
				}
				boolean caved = target.getCaved();
				if (donor.getCaved()) {
					caved = true;
				}
				// Preservation, colour and comment keep the target's value and fall back to the
				// donor's only when the target's is null or empty.
				String preserv = target.getPreservation();
				if (preserv == null || preserv.length() == 0) {
					preserv = donor.getPreservation();
				}
				String colour = target.getColour();
				if (colour == null || colour.length() == 0) {
					colour = donor.getColour();
				}
				String comments = target.getComment();
				if (comments == null || comments.length() == 0) {
					comments = donor.getComment();
				}
				
				// The target keeps its own image set; the donor's is used only when the target has
				// none, and the donor's link to it is deleted before the set is handed to the new
				// target occurrence.
				ImageSet imageSet = null;
				if (target.hasImageSet()) {
					imageSet = target.getImageSet();
				}
				if (imageSet == null && donor.hasImageSet()) {
					imageSet = donor.getImageSet();
					donor.deleteImageSet(wellID, occ.sampID, occ.analyID);
				}
				// The target is replaced rather than updated: it is deleted and a new occurrence
				// is built from its taxon, reworked, questionable and specimen-type values plus
				// the merged counts and attributes.
				dtl.deleteOcc(wellID, target);
				dtl.insertOccurrence(
					new TaxonOcc.Builder(db, target.getTaxon(), target.getReworked(), target.getQuestionable(), target.getSpecType())
					.count(coarse, medium, fine)
					.subjAbund(subjAbund)
					.caved(caved)
					.marker(marker)
					.preservation(preserv)
					.colour(colour)
					.comment(comments)
					.imageSet(imageSet),
					wellID, true);
			}
			// The donor is deleted whether or not abundances were merged; without addAbund the
			// target is left as it was.
			dtl.deleteOcc(wellID, donor);
			// notifyObservers is called on the analysis after each merged pair.
			dtl.notifyObservers();
		}
	}
	
	/**
	 * Reassigns every occurrence of the donor taxon in this well to the target taxon in the
	 * database, then updates the loaded analyses; no commit is made here.
	 */
	public void mergeTaxa(Taxon donor, Taxon target) throws SQLException, SBException {
		Statement stmt = db.getDatabase().createStatement();
		String sql = "UPDATE " + db.DBTableName("taxonocc") +
					" SET spec_id=" + target.getSpecID() +
					" WHERE spec_id=" + donor.getSpecID() +
					" AND well_id=" + wellID;
		stmt.executeUpdate(db.modQuery(sql));

		updateTaxonRef(donor, target);
		stmt.close();
	}
	
	/**
	 * Does nothing when samples are not loaded; each analysis that reports a changed reference
	 * notifies its own observers.
	 */
	void updateTaxonRef(Taxon donor, Taxon target) throws SBException {
		if (samples != null) {
			Iterator sampleIter = samples.iterator();
			while (sampleIter.hasNext()) {
				Object sampleObj = sampleIter.next();
				Sample s = (Sample)sampleObj;
				for (Iterator analysisIter = s.analyses.iterator(); analysisIter.hasNext(); ) {
					Object analysisObj = analysisIter.next();
					Smpdtl d = (Smpdtl)analysisObj;
					if (d.updateTaxonRef(donor, target)) {
						d.notifyObservers();
					}
				}
			}
		}
	}

	/**
	 * Creates an unsaved well with ID 0 and an empty header; nothing is read from the database.
	 */
	public Well(SBdb dbase) throws SQLException {
		db = dbase;
		init();
	}

	public Well(final SBdb db, final Well well) {
		this.db = db;
	}

    /**
     * Only the header is read; samples and all other data stay unloaded until requested.
     */
    public Well ( final SBdb dbase, final int id ) throws SQLException, SBException
    {
        this.db = dbase;
        this.wellID = id;
        this.init ();
        this.header.load ( dbase, this.wellID );
    }

    /**
     * Like the ID constructor, but with loadSamp the samples are loaded at once, and with them the
     * sample lithology and the ages of interpretation 0.
     */
    public Well ( final SBdb dbase,
                final int id,
                final boolean loadSamp, final boolean loadFss ) throws SQLException, SBException
    {
        this.db = dbase;
        this.wellID = id;
        this.init ();
        this.header.load ( dbase, this.wellID );
        if ( loadSamp ) {
            this.loadSamples();
        }
    }

    /**
     * Orders wells by their headers; passing anything other than a Well throws ClassCastException.
     */
    public int compareTo (Object o) {
		Well rhs = (Well)o;
		return header.compareTo(rhs.header);
	}

	
	/**
	 * Returns the first sample in list order whose uncorrected depth is at or below the given
	 * depth, or null; samples must be loaded.
	 */
	public Sample getSampleNearestBelow(double depth) throws SBException {
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			if (depth <= sample.getDepth()) { 
				return sample;
			}
		}
		return null;
	}
	
	/**
	 * Walks from the end of the list and returns the first sample whose depth, corrected as
	 * requested, is at or above the given depth, or null.
	 */
	public Sample getSampleNearestAbove(double depth, boolean correctDepths, boolean correctCuttings) throws SBException, SQLException {
		for (int i = samples.size() - 1; i >= 0; i--) {
			Sample sample = (Sample)samples.get(i);
			if (depth >= getDepth(sample, correctDepths, correctCuttings)) { 
				return sample;
			}
		}
		return null;
	}
	
	/**
	 * Returns the sample nearest to depth within withinRange. Note that this will be the lower sample if two are equidistant.
	 */
	
	public Sample getSampleNearest(double depth, float withinRange, boolean correctDepths, boolean correctCuttings) throws SBException, SQLException {
		// Example with samples at 100 and 110 and range 5: depth 104 gives distBelow 6 and
		// distAbove 4, so 100 is returned. Depth 105 gives 5 and 5; the upper sample is not
		// strictly closer and 5 is not below the range, so null is returned.
		Sample sample = null;
		for (int i = 0; i < samples.size(); i++) {
			sample = (Sample)samples.get(i);
			double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
			// The first sample at or below the depth decides the result; every path through this
			// branch returns.
			if (depth <= sampleDepth) {
				double distBelow = sampleDepth - depth;
				Sample sampleAbove = getSampleNearestAbove(depth, correctDepths, correctCuttings);
				if (sampleAbove != null) {
					double distAbove = depth - getDepth(sampleAbove, correctDepths, correctCuttings);
					// Only a strictly closer upper sample wins, so a tie goes to the lower sample.
					if (distAbove < distBelow && distAbove < withinRange) {
						return sampleAbove;
					}
				}
				if (distBelow < withinRange) {
					return sample;
				}
				return null;
			}
		}
		// Reached when every sample is shallower than the depth: the loop variable then holds the
		// last sample in the list, which is returned if it is within range.
		if (sample != null) {
			if (depth - getDepth(sample, correctDepths, correctCuttings) < withinRange) {
				return sample;
			}
		}
		return null;
	}
	
	/**
	 * Matches one depth against top depths when the database is set to use sample tops, and
	 * against base depths otherwise, both in metres and within a fixed tolerance. With useAnyType
	 * false the type must match, defaulting to "CU" when null.
	 */
	public Sample getSample(double depth, String type, boolean useAnyType) {
		if (!useAnyType && type == null) {
			type = "CU";
		}
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			// An SBException from a sample's getters just skips that sample.
			try {
				if (!useAnyType && !sample.getTypeString().equals(type)) {
					continue;
				}
				if (db.useSampleTops()) {
					if (sample.getTopDepth() != null && Math.abs(depth - sample.getTopDepth('M')) < 0.002899999963119626) {
						return sample;
					}
				} else {
					if (sample.getBaseDepth() != null && Math.abs(depth - sample.getBaseDepth('M')) < 0.002899999963119626) {
						return sample;
					}
				}
			} catch (SBException se) { }
		}
		return null;
	}
	
	/**
	 * Returns the first sample matching depths and type, unless a later match also lacks a depth
	 * that the request leaves null; that later one then replaces it. Example: for top 10 and base
	 * null, a sample 10–12 found first gives way to a later sample with top 10 and no base.
	 */
	public Sample getSample(Double topDepth, Double baseDepth, String type, boolean useAnyType) {
		if (!useAnyType && type == null) {
			type = "CU";
		}
		Sample bestMatch = null;
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			try {
				if (!useAnyType && !sample.getTypeString().equals(type)) {
					continue;
				}
				if (sample.compareDepth(topDepth, baseDepth)) {
					if (bestMatch != null) {
						// Prefer a sample whose missing depths match the missing requested depths
						if (	(topDepth == null && !sample.hasTopDepth()) ||
								(baseDepth == null && !sample.hasBaseDepth()))
						{
							bestMatch = sample;
						}
					} else {
						bestMatch = sample;
					}
				}
			} catch (SBException se) { 
				// Just treat sample as not found...
			}
		}
		return bestMatch;
	}
	
	/**
	 * Strict type match without a default: a null type matches nothing, because
	 * String.equals(null) is false.
	 */
	public Sample getSample(Double topDepth, Double baseDepth, String type) {
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			try {
				if (!sample.getTypeString().equals(type)) {
					continue;
				}
				if (sample.compareDepth(topDepth, baseDepth)) {
					return sample;
				}
			} catch (SBException se) { 
				// Just treat sample as not found...
			}
		}
		return null;
	}
	
	/**
	 * Matches on top depth alone within the same tolerance, comparing the type through getType.
	 */
	Sample getTopSample(double topDepth, String type, boolean useAnyType) {
		if (!useAnyType && type == null) {
			type = "CU";
		}
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			try {
				if ((useAnyType || sample.getType().equals(type)) && Math.abs(topDepth - sample.getTopDepth().doubleValue()) < 0.002899999963119626) {
					return sample;
				}
			} catch (SBException se) { }
		}
		return null;
	}
	
	/**
	 * The database row is deleted only when connected, but the sample always leaves the list;
	 * setChanged is called without notifying.
	 */
	public void deleteSample (Sample sample) throws SQLException {
        if ( this.db != null && this.db.isConnected () ) {
            sample.delete ( this.wellID );
        }
        this.samples.remove ( sample );
        setChanged();
    }
	
	/**
	 * Returns a code for the first kind of data found referring to the sample, or 0. The checks
	 * run in order: zones, comments and picks of each interpretation, then sample lithology, then
	 * ages and events per interpretation, then the database when connected. A reference matches by
	 * Sample object or by a positive sample ID, so a sample with ID 0 is matched only by object.
	 */
	public int hasSampleIGD(Sample sample) throws SQLException, SBException {
		Iterator it = interps.iterator();
		int sampID = sample.getSampID();
		while (it.hasNext()) {
			WellInterp interp = (WellInterp)it.next();
			for (int i = 0; i < interp.zoneTypes.length; i++) {
				List zones = interp.zoneTypes[i];
				Iterator zoneIter = zones.iterator();
				while (zoneIter.hasNext()) {
					IGDInterval zone = (IGDInterval) zoneIter.next();
					if (zone.getTopSample() == sample || zone.getBaseSample() == sample) {
						// The zone list index is mapped to an IGD type and then to the data type
						// code that is returned.
						return IGDInterval.igdType2dType(WellInterp.zoneType2IGDType(i));
					}
					if (sampID > 0) {
						if (zone.getTopID() > 0 && sampID == zone.getTopID()) {
							return IGDInterval.igdType2dType(WellInterp.zoneType2IGDType(i));
						}
						if (zone.getBaseID() > 0 && sampID == zone.getBaseID()) {
							return IGDInterval.igdType2dType(WellInterp.zoneType2IGDType(i));
						}
					}
				}
			}
			Iterator commentIter = interp.comments.iterator();
			while (commentIter.hasNext()) {
				Biocom biocom = (Biocom)commentIter.next();
				if (biocom.getTopSample() == sample || biocom.getBaseSample() == sample) {
					// A comment reports the comment type of its discipline.
					return SBdb.did2comType(biocom.getDiscID());
				}
				if (sampID > 0) {
					if (biocom.getTopID() > 0 && sampID == biocom.getTopID()) {
						return SBdb.did2comType(biocom.getDiscID());
					}
					if (biocom.getBaseID() > 0 && sampID == biocom.getBaseID()) {
						return SBdb.did2comType(biocom.getDiscID());
					}
				}
			}
			if (interp.picks != null) {
				Iterator pickIter = interp.picks.iterator();
				while (pickIter.hasNext()) {
					SQPick pick = (SQPick)pickIter.next();
					if (pick.getSample() == sample) {
						// Picks, sample lithology, ages and events each return a fixed code.
						return 14;
					}
				}
			}
		}
		if (sample.sampleLithology.getLithology().size() > 0) {
			return 22;
		}
		for (int ni = 0; ni < interps.size(); ni++){
			WellInterp interp = (WellInterp) this.interps.get ( ni );
			if (sample.hasAgeData(interp.interpID)) {
				return 1;
			}
			if (interp.events != null) {
				Iterator eventIter = interp.events.iterator();
				while (eventIter.hasNext()) {
					WellEvent event = (WellEvent) eventIter.next();
					if (event.getSample() == sample) {
						return 16;
					}
					if (event.getSampID() > 0 && sampID > 0 && event.getSampID() == sampID) {
						return 16;
					}
				}
			}
		}
		if (db != null && db.isConnected()) {
			// With nothing found in memory, the database is asked whether any stored IGD data
			// refers to the sample.
			return sample.hasIGDdataInDB (this.wellID );
		}
		return 0;
	}
	
	public boolean hasSampleLithology() throws SQLException, SBException {
		Iterator<Sample> it = getSamples().iterator();
		while (it.hasNext()) {
			Sample s = (Sample)it.next();
			if (!s.getLithology().lithology.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Linear search by ID over the loaded list; the first match is returned, so with duplicate IDs
	 * later samples are never found. The loaders use this to attach rows to samples.
	 */
	public Sample getSample (final int sampID )
	{
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			if (sample.getSampID() == sampID) {
				return sample;
			}
		}
		return null;
	}

	
	/**
	 * Builds a sample of this well's type and stores and inserts it through addSample, using a
	 * statement opened and closed here.
	 */
	public Sample addSample (Double topDepth, Double baseDepth, String sampleType, String label) throws SBException, SQLException {
		Sample sample = new Sample(db, this.type(), topDepth, baseDepth, sampleType, label);
		Statement stmt = db.getDatabase().createStatement();
        this.addSample(stmt,sample);
        stmt.close();
        return sample;
	}

	/**
	 * Copies a workspace sample's depths, type and label into a new sample of this well, links the
	 * workspace sample to it, and stores it with the caller's statement, which the caller closes.
	 */
	public Sample addWsSample (Statement stmt, Sample wsSample) throws SBException, SQLException {
		Sample sample = new Sample(db, this.type(), wsSample.getTopDepth(), wsSample.getBaseDepth(), wsSample.getType(), wsSample.getLabel());
		wsSample.setLink(sample);
        this.addSample(stmt,sample);
        return sample;
	}
	
	/**
	 * Writes only when the depths or the type and label differ; a depth change also moves the
	 * sample to its new sorted position. sampleType and label must be non-null because equals is
	 * called on them.
	 */
	public void updateSample(Sample sample, Double topDepth, Double baseDepth, String sampleType, String label) throws SBException, SQLException {
		boolean depthChanged = false;
		boolean detailsChanged = false;
		// A depth counts as changed when it was added or removed, or moved by more than 0.0009:
		// top 1000.0 to 1000.0005 is unchanged, to 1000.001 is changed.
		boolean topChanged = (topDepth != null) != sample.hasTopDepth();
		if (topChanged == false && topDepth != null) {
			topChanged = Math.abs(sample.getTopDepth().doubleValue() - topDepth.doubleValue()) > 0.0009d;
		}
		boolean baseChanged = (baseDepth != null) != sample.hasBaseDepth();
		if (baseChanged == false && baseDepth != null) {
			baseChanged = Math.abs(sample.getBaseDepth().doubleValue() - baseDepth.doubleValue()) > 0.0009d;
		}
		if (topChanged || baseChanged) {
			 depthChanged = true;
		}
		if (!sampleType.equals(sample.getType()) ||  !label.equals(sample.getLabel())) {
			detailsChanged = true;
		}
		if (depthChanged || detailsChanged) {
			sample.update(this.wellID, topDepth, baseDepth, sampleType, label);
		}
		if (depthChanged) {
			// Removing and reinserting keeps the list in depth order after the move; observers are
			// only marked, not notified.
			samples.remove(sample);
			Sample.insert(samples, sample, getWellUnits());
			setChanged();
		} else if (detailsChanged) {
			setChanged();
		}
	}

    /**
     * For a connected well, reload the entire well from the database.
     */

    public void refresh (final Statement stmt) throws SQLException, SBException
        {
        // Analyst headers are refreshed before analyses so refreshed details find their headers,
        // and samples before analyses because details attach to Sample objects; interpretations
        // come last.
        this.header.refresh(this.db, this.wellID, stmt);
        AnalystHeader.refresh(stmt, this.db, this.wellID, this.analystHeaders);
        this.refreshSamples ( stmt );
        this.refreshAnalyses ( stmt );
        this.refreshCores ( stmt );
        this.refreshMarkers ( stmt );
        for ( final WellInterp wellInterp : this.interps ) {
            wellInterp.refresh ( stmt, this );
        }
    }

    /**
     * Each refresh helper touches only a collection that is already loaded; an unloaded one reads
     * fresh data when first requested.
     */
    synchronized void refreshCores (final Statement stmt) throws SQLException, SBException
        {
        if (this.cores != null) {
            this.cores.refresh ( stmt, this.wellID );
        }
    }

    synchronized void refreshMarkers (final Statement stmt) throws SQLException, SBException
        {
        if (this.markers != null) {
            this.markers.refresh ( stmt, this.wellID );
        }
    }
    
    /**
     * Brings loaded samples in line with the SAMPLES table: newer rows are reloaded into the
     * existing objects, new rows are inserted, missing rows are removed, and age data newer than
     * its last load is read again. Observers are notified once, with one changed sample as the
     * argument.
     */
    synchronized void refreshSamples (final Statement stmt) throws SQLException, SBException {                
		if (samples == null) {
			// Data isn't loaded, no need to update...
			return;
		}
		String sql = "SELECT samp_id,updated ";
		sql += " FROM " + db.DBTableName("SAMPLES") + " WHERE well_id="+this.wellID;
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		Sample notifier = null;
		HashSet<Integer> sampleIDs = new HashSet<Integer>();
		while(rs.next()) {
			int sampID = rs.getInt("samp_id");
			sampleIDs.add(sampID);
			java.util.Date time = rs.getTimestamp("updated");
			boolean found = false;
			Iterator iter = samples.iterator();
			while (iter.hasNext()) {
				Sample s = (Sample) iter.next();
				if (s.getSampID() == sampID) {
					found = true;
					// The existing object is updated by copying, so zones, comments and views
					// holding it keep a valid reference.
					if (time != null && time.after(s.getUpdated())) {
						Sample sample = new Sample(db, this.wellID, sampID, type());
						s.copy(sample);
						notifier = s;
					}
					break;
				}
			}
			// A row with no sample in memory is loaded and inserted in sorted position.
			if (!found) {
				notifier = new Sample(db, this.wellID, sampID, type());
				Sample.insert(samples, notifier, type());
			}
		}
		// Removal runs only when the table has fewer IDs than the list, for example 3 rows against
		// 4 samples; the sample absent from the table is dropped through the iterator.
		if (sampleIDs.size() < samples.size()) {
			// Some samples were deleted, remove them from the samples list
			Iterator<Sample> it = samples.iterator();
			while (it.hasNext()) {
				Sample s = it.next();
				if (!sampleIDs.contains(s.getSampID())) {
					it.remove();
					// An update or insertion in the first loop stays the notification argument; a
					// deletion or age change is used only when nothing else changed.
					if (notifier == null) {
						notifier = s;
					}
				}
			}
		}
		// Now we'll check for age data
		sql = "SELECT samp_id,interp_id,updated ";
		sql += " FROM " + db.DBTableName("SBSSR") + " WHERE well_id="+this.wellID;
		sql = db.modQuery(sql);
		rs = stmt.executeQuery(sql);
		while(rs.next()) {
			int sampID = rs.getInt("samp_id");
			int interpID = rs.getInt("interp_id");
			java.util.Date time = rs.getTimestamp("updated");
			Sample sample = getSample(sampID);
			// If the time of the last change is after the time we last loaded the ages, update from the database...
			if (time != null && (sample.getAgeUpdated(interpID) == null || time.after(sample.getAgeUpdated(interpID)))) {
				// Only the ages of that one interpretation are reloaded.
				sample.loadAges(this.wellID, interpID);
				if (notifier == null) {
					notifier = sample;
				}
			}
		}
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
	}

    /**
     * Reads every sample row of the well into the list, resolving duplicates, then loads sample
     * lithology and the ages of interpretation 0. It returns silently when disconnected and adds
     * to any existing list, skipping rows that match a loaded sample with the same ID.
     */
    public void loadSamples() throws SQLException, SBException {
        try {
            if (db == null || !db.isConnected()) {
                return;
            }
            System.out.println("WellID: " + wellID + " Loading samples...");
            if (samples == null) {
                samples = new LinkedList<>();
            }

            // An unsaved well skips the query and the follow-up loads.
            if (wellID > 0) {
                // load up samples if we have any
                String sql = "SELECT samp_id,top_depth,base_depth,type,grid_x,grid_y,label,"
                        + Audit.sqlFieldString();
                sql += " FROM " + db.DBTableName("SAMPLES");
                sql += " WHERE well_id=" + wellID;
                sql += " ORDER BY base_depth, top_depth, type, samp_id";
                sql = db.modQuery(sql);

                Statement stmt = db.getDatabase().createStatement();
                ResultSet rs = stmt.executeQuery(sql);

                boolean askDuplicates = false;
                boolean mergeDuplicates = false;

                while (rs.next()) {
                    int sampID = rs.getInt("samp_id");
                    // Depths are read as BigDecimal, with a flag set for SQLite databases, and
                    // converted to Double; a null depth stays null.
                    BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", db.getDBType() == SBdb.DBType.SQLITE);
                    BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", db.getDBType() == SBdb.DBType.SQLITE);
                    String sampleType = rs.getString("type");
                    int gridX = rs.getInt("grid_x");
                    int gridY = rs.getInt("grid_y");
                    String label = rs.getString("label");
                    // The audit fields are read from the columns added by Audit.sqlFieldString.
                    Audit audit = new Audit(rs);

                    // create the new sample
                    Sample sample = new Sample(db, type(), sampID, topDepth == null ? null : topDepth.
                            doubleValue(), baseDepth == null ? null : baseDepth.doubleValue(),
                            sampleType, gridX, gridY, label, audit);
                    // add it to the list but first check no overlaps. 
                    // If so add the label "DUPLICATE" and advise user.
                    boolean exists = false;
                    // Each new sample is compared with every loaded one; compareTo returning 0
                    // means the two occupy the same position.
                    for (int i = 0; i < samples.size(); i++) {
                        Sample exist = samples.get(i);
                        if (sample.compareTo(exist) == 0) {
                            // The same ID, or a loaded sample that has no database ID yet, means
                            // the row is already represented and is skipped.
                            if (exist.getSampID() == sample.getSampID() || exist.getSampID() <= 0) {
                                exists = true;
                                break;
                            }
                            if (SB.hasGUI) {
                                // With a GUI the user is asked once per load whether to merge all
                                // duplicates, and that answer applies to every later duplicate of
                                // the load.
                                if (!askDuplicates) {
                                    int opt = JOptionPane.showConfirmDialog(null,
                                            "Warning: Duplicate sample found at depth: " + sample.toString(header.getWellUnits()) + "\nDo you want to attempt to auto-merge ALL such duplicates?",
                                            "Duplicates", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                    if (opt == JOptionPane.YES_OPTION) {
                                        mergeDuplicates = true;
                                    }
                                    askDuplicates = true;
                                }
                                if (mergeDuplicates) {
                                    // A merge is tried only when mergeSampleCheckConflicts returns
                                    // no reason; the new row is the donor and is merged into the
                                    // loaded sample, so it is not added itself.
                                    String reason = mergeSampleCheckConflicts(exist, sample);
                                    if (reason == null) {
                                        mergeSamples(sample, exist);
                                        exists = true;
                                        break;
                                    }
                                    JOptionPane.showMessageDialog(null,
                                            "Duplicate sample at depth: " + sample.toString(header.getWellUnits()) + "\ncannot be merged because: " + reason,
                                            "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(null,
                                            "Warning: Duplicate sample found.\nYou must merge sample labelled as DUPLICATE at depth: " + sample.toString(header.getWellUnits()) + "\nUse Samples menu: merge.",
                                            "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);

                                }
                            }
                            // Unmerged duplicates are logged, get DUPLICATE appended to their
                            // label and are still inserted, so they can be merged later from the
                            // Samples menu.
                            System.out.println("Warning: Duplicate sample for well: " + this + ", sample: " + sample + ", ID: " + sample.getSampID() + " Original sample ID: " + exist.getSampID());
                            sample.setLabel(sample.getLabel() + "DUPLICATE");
                        }
                    }
                    if (!exists) {
                        Sample.insert(samples, sample, header.getWellUnits());
                    }
                }
                stmt.close();
                // Lithology and ages are loaded after the list is complete because they look
                // samples up by ID.
                loadSampleLithology();
                loadSampleAges(0);
                // mergeSamples does not commit, so all merges of this load are committed here
                // together.
                if (mergeDuplicates) {
                    getDataModel().commit();
                }
            }
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.get(i);
            }
        } catch (SBException se) {
            // Any SBException is rethrown with the well prefixed to its message.
            throw new SBException("Well : " + this + ". Loading samples:" + se.getMessage());
        }
    }

    /**
     * Returns the smallest age of the interpretation over the loaded samples. The 99999 start
     * value, and any minimum above 1000, is reported as 0: ages 5.2 and 12 give 5.2, no ages give
     * 0.
     */
    public double getMinAge(int interpID) {
        double age = 99999;
        for (Sample s : samples) {	// for every sample
            if (s == null) {
                System.out.println("Warning: null sample pointer in Well.getMinAge");
            } else if ((s.getAge(interpID) != null) && (s.getAge(interpID) < age)) {
                age = s.getAge(interpID);
            }
        }
        if (age > 1000.0) {
            age = 0;	// no sample age found
        }
        return age;
    }

    /**
     * Largest age of the interpretation, or 0 when no sample has one.
     */
    public double getMaxAge(int interpID) {
        double age = 0;
        for (Sample s : samples) { // for every sample
            if (s == null) {
                System.out.println("Warning: null sample pointer in Well.getMaxAge");
            } else if ((s.getAge(interpID) != null) && (s.getAge(interpID) > age)) {
                age = s.getAge(interpID);
            }
        }
        return age;
    }

    public void loadSampleAges(WellInterp wellInterp) throws SQLException, SBException {
        loadSampleAges(wellInterp.interpID);
    }

    /**
     * Reads the age columns of one interpretation onto the loaded samples; rows for unknown sample
     * IDs are logged and skipped. getDouble and getFloat return 0 for SQL NULL, so missing values
     * arrive as 0 rather than null.
     */
    public void loadSampleAges(int interpID) throws SQLException, SBException {
        String sql = "SELECT samp_id,age,age_below,ageplus,ageminus,ratio"
                + " FROM " + db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        sql += " AND interp_id=" + interpID;
        sql = db.modQuery(sql);
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        // Samples are ensured before the rows are matched to them.
        getSamples();
        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            Sample sample = getSample(sampID);
            if (sample != null) {
                Double age = rs.getDouble("age");
                Double ageBelow = rs.getDouble("age_below");
                Float ageErrorPlus = rs.getFloat("ageplus");
                Float ageErrorMinus = rs.getFloat("ageminus");
                Double ratio = rs.getDouble("ratio");
                sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
            } else {
                System.out.println("Cannot find sample: " + sampID + " in loadSampleAges");
            }
        }
        stmt.close();
    }

    /**
     * Deletes the interpretation's ages in the database, then clears them from every loaded sample
     * that has them; samples must be loaded.
     */
    public void deleteSampleAges(int interpID) throws SQLException, SBException {
        String sql = "DELETE FROM " + db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        sql += " AND interp_id=" + interpID;
        sql = db.modQuery(sql);
        Statement stmt = db.getDatabase().createStatement();
        stmt.executeUpdate(sql);
        Iterator sampleIterator = samples.iterator();
        while (sampleIterator.hasNext()) {
            Object o = ((Sample) sampleIterator.next());
            Sample sample = (Sample) o;
            if (sample.hasAgeData(interpID)) {
                sample.removeAgeData(interpID);
            }
        }
        stmt.close();
    }

    /**
     * Depth in metres of the first sample in list order; 0 when there are none, which cannot be
     * told apart from a sample at depth 0.
     */
    public double getTopSampleDepth() throws SBException, SQLException {
        if (getSamples().size() > 0) {
            Sample sample = samples.get(0);
            return sample.getDepth('M');
        }
        return 0.0d;
    }

    /**
     * Depth in metres of the last sample in list order, or 0 when there are none.
     */
    public double getBaseSampleDepth() throws SBException, SQLException {
        if (getSamples().size() > 0) {
            Sample sample = samples.get(samples.size() - 1);
            return sample.getDepth('M');
        }

        return 0.0d;
    }

    /**
     * Returns the sample with the greatest value of getCorrectedDepth applied to its depth; the
     * earliest wins a tie, and the -1 start lets a sample at depth 0 qualify.
     */
    public Sample getBaseSample(boolean correctDepths, boolean correctCuttings) throws SBException, SQLException {
        if (getSamples().isEmpty()) {
            return null;
        }
        if (!correctDepths && !correctCuttings) {
            Sample sample = samples.get(samples.size() - 1);
        }
        double deepestCorrDepth = -1D;
        Sample deepestSample = null;
        for (Sample sample : getSamples()) {
            double corrDepth = getCorrectedDepth(sample.getDepth());
            if (corrDepth > deepestCorrDepth) {
                deepestCorrDepth = corrDepth;
                deepestSample = sample;
            }
        }
        return deepestSample;
    }

    /**
     * Rows are ordered by sample ID, so each sample's lithology is cleared on its first row and
     * appended to on the rest. A row for a sample not in the list throws, and a row with lith_id 0
     * clears but adds nothing.
     */
    void loadSampleLithology() throws SQLException, SBException {
        String sql = "SELECT samp_id,lith_id,percnt"
                + " FROM " + db.DBTableName("SBSLITH");
        sql += " WHERE well_id=" + wellID;
        sql += " ORDER BY samp_id";
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        int lastID = 0;
        Sample sample = null;
        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            if (sampID != lastID) {
                sample = getSample(sampID);
                if (sample == null) {
                    throw new SBException("Cannot find sample: " + sampID + " in loadSampleAges");
                }
                sample.sampleLithology.getLithology().clear();
                lastID = sampID;
            }
            int lithID = rs.getInt("lith_id");
            if (lithID != 0) {
                // The unit's lithology comes from the database's lithology descriptions and
                // carries the row's percentage.
                SampleLithologyUnit lith = new SampleLithologyUnit(db, db.getLithdesc().getLithology(lithID),
                        rs.getInt("percnt"));
                sample.sampleLithology.add(lith);
            }
        }
        stmt.close();
    }

    /**
     * Does nothing for an unsaved well.
     */
    void loadHeader() throws SQLException, SBException {
        if (wellID == 0) {
            return;
        }
        header.load(db, wellID);
    }

    public String statusString() {
        return header.statusString();
    }

    @Override
    public String toString() {
        return header.toString();
    }

    /**
     * Writes the passed header to the database, copies it into this well's header, then applies
     * any code change and notifies observers with the passed header. A code clash throws after the
     * header has already been written.
     */
    public void update(String code, WellHeader header) throws SQLException, SBException {
        header.update(db);
        this.header.copy(header);
        updateCode(code);
        setChanged();
        notifyObservers(header);
    }

    /**
     * The new code is trimmed; an unchanged code returns at once and a code held by another well
     * throws. When connected, the code in well_ident is set to NULL first, then the wells row is
     * renamed and well_ident gets the new code, and the change is committed.
     */
    void updateCode(String newCode) throws SQLException, SBException {    // Code has changed, update wells and well_ident
        newCode = newCode.trim();
        if (newCode.equals(wellCode())) // no change
        {
            return;
        } else if (getWellID(db, newCode) > 0) {
            throw new SBException("Well of code: '" + newCode + "' already exists");
        }

        if (db != null && db.isConnected()) {
            // quotes doubled for use inside SQL string literals
            String sqlNewCode = newCode.replace("'", "''");
            String sqlOldCode = wellCode().replace("'", "''");
            Statement stmt = db.getDatabase().createStatement();
            String sql = "UPDATE " + db.DBTableName("well_ident") + " SET well_code=NULL WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("wells") + " SET well_code='" + sqlNewCode + "' WHERE well_code='" + sqlOldCode + "'";
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("well_ident") + " SET well_code='" + sqlNewCode + "' WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            stmt.close();
            db.getDatabase().commit();
        }
        // The header gets the new code in memory even when disconnected.
        header.setWellCode(newCode);
        setChanged();
    }

    /**
     * True as soon as any loaded sample has data for the discipline; samples must be loaded.
     */
    public boolean hasDisciplineData(char discID) {
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            if (sample.hasDisciplineData(discID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a null analyst no header is looked up, and null is passed on as the header.
     */
    public String hasSemiQuantData(char discID, String analyst, int analyNo) throws SQLException, SBException {
        AnalystHeader hdr = null;
        if (analyst != null) {
            hdr = getAnalystHeader(analyst, discID, analyNo, false);
        }
        return hasSemiQuantData(hdr);
    }

    /**
     * The result is threaded through the samples: each call receives what the previous sample
     * returned, and the last value is returned.
     */
    public String hasSemiQuantData(AnalystHeader hdr) throws SQLException, SBException {
        String semiQuant = null;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            semiQuant = sample.hasSemiQuantData(hdr, semiQuant);
        }
        return semiQuant;
    }

    /**
     * Stops at the first sample with environment data for the header.
     */
    public boolean hasSampleEnvData(AnalystHeader hdr) {
        boolean hasData = false;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            hasData = sample.hasEnvData(hdr);
            if (hasData) {
                break;
            }
        }
        return hasData;
    }

    /**
     * Collects the environment schemes of headers that have environment data in any sample. The
     * HashSet drops repeated schemes, so the returned order follows the set's iteration, not the
     * header order.
     */
    public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
        Set<EnvScheme> set = new HashSet<>();	// distinct schemes only
        List<EnvScheme> list = new LinkedList<>();
        loadAnalystHeaders();
        for (AnalystHeader hdr : analystHeaders) {
            if (hasSampleEnvData(hdr)) {
                EnvScheme scheme = db.getEnvScheme(hdr.getEnvSchID());
                set.add(scheme);
            }
        }
        for (EnvScheme scheme : set) {
            list.add(scheme);
        }
        return list;
    }

    public void fillTaxonList(List taxa, char discID, int analyst, int analyNo) {
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            sample.fillTaxa(taxa, discID, analyst, analyNo);
        }
    }

    /**
     * Sorts alphabetically by genus and species, then reorders by each taxon's end depth from
     * getEndSampleDepth: ascending for sort 0, descending for sort 1, untouched for other values.
     * Each pass swaps the first adjacent pair out of order and starts again, so taxa with equal
     * depths keep their alphabetical order.
     */
    public void sortTaxonList(List taxa, char discID, int sort) throws SBException {
        Collections.sort(taxa, new TaxonCompareGenus(new TaxonCompareSpecies()));
        double[] depths = new double[taxa.size()];
        for (int i = 0; i < taxa.size(); i++) {
            Taxon taxon = (Taxon) taxa.get(i);
            // Depths are computed once and swapped in step with the taxa, so index i of both
            // arrays stays aligned.
            depths[i] = getEndSampleDepth(taxon.getSpecID(), discID, sort);
        }
        // move one out-of-order taxon at a time until the list is ordered by depth
        boolean swap = true;
        while (swap) {
            swap = false;
            for (int i = 1; i < depths.length; i++) {
                // && binds tighter than ||, so this reads as (sort 0 and the depth rises) or (sort
                // 1 and it falls). For sort 0, depths 300, 100, 200 become 100, 300, 200 and then
                // 100, 200, 300.
                if (sort == 0 && depths[i] < depths[i - 1] || sort == 1 && depths[i] > depths[i - 1]) {
                    swap = true;
                    double tempDepth = depths[i];
                    depths[i] = depths[i - 1];
                    depths[i - 1] = tempDepth;
                    Taxon tempTaxon = (Taxon) taxa.get(i);
                    taxa.remove(i);
                    taxa.add(i - 1, tempTaxon);
                    break;
                }
            }
        }
    }

    /**
     * For sort 0 the samples are scanned downward and the first where the taxon is in situ with
     * flag 'R' is returned, otherwise the first sample holding the taxon at all. Any other sort
     * scans up from the base with flag 'C'. Depths are in metres, and 0 is returned when the taxon
     * never occurs.
     */
    double getEndSampleDepth(int specID, char discID, int sort) throws SBException {
        double depth = 0.0;
        if (sort == 0) {
            // from the top down
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.get(i);
                if (sample.hasInSituSpecies(discID, specID, 'R')) {
                    depth = sample.getDepth('M');
                    return depth;
                }
                // depth starts at 0, so the test against 0.0029 lets only the first sample holding
                // the taxon be recorded, unless that sample's own depth is below 0.0029.
                if (sample.hasSpecies(discID, specID) && depth < 0.0029f) {
                    depth = sample.getDepth('M');
                }
            }
            return depth;
        }
        // from the base up
        for (int i = samples.size() - 1; i >= 0; i--) {
            Sample sample = samples.get(i);
            if (sample.hasInSituSpecies(discID, specID, 'C')) {
                depth = sample.getDepth('M');
                break;
            }
            if (sample.hasSpecies(discID, specID) && depth < 0.0029f) {
                depth = sample.getDepth('M');
            }
        }
        return depth;
    }

    /**
     * Tells whether loaded data already has rows in the database: zones by type, comments by
     * discipline and analyst, environments, and then occurrences by discipline and analyst user
     * ID. It returns at the first hit.
     */
    boolean hasExistingData() throws SQLException, SBException {
        for (int i = 0; i < interps.size(); i++) {
            WellInterp interpretation = interps.get(i);
            for (int list = 0; list < interpretation.zoneTypes.length; list++) {
                if (interpretation.zoneTypes[list].size() > 0
                        && interpretation.hasExistingIGDData(WellInterp.zoneType2IGDType(list), wellID)) {
                    return true;
                }
            }
            // Discipline and analyst pairs are added only when contains does not already find
            // them, so each pair is checked against the database once.
            LinkedList discAnalystList = new LinkedList<>();
            List comments = interpretation.comments;
            for (int iComm = 0; iComm < comments.size(); iComm++) {
                Biocom comment = (Biocom) comments.get(iComm);
                DiscAnalyst discAnalyst = new DiscAnalyst(comment.getDiscID(), comment.getAnalyst());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
            Iterator it = discAnalystList.iterator();
            while (it.hasNext()) {
                DiscAnalyst discAnalyst = (DiscAnalyst) it.next();
                if (interpretation.hasExistingBiocomData(discAnalyst, wellID)) {
                    return true;
                }
            }
            if (interpretation.envs.size() > 0 && interpretation.hasExistingEnvData(wellID)) {
                return true;
            }
        }
        LinkedList discAnalystList = new LinkedList<>();
        Iterator it = samples.iterator();
        while (it.hasNext()) {
            Sample sample = (Sample) it.next();
            Iterator sdi = sample.analyses.iterator();
            while (sdi.hasNext()) {
                Smpdtl smpdtl = (Smpdtl) sdi.next();
                // The detail's analyst abbreviation is turned into a user ID, which
                // hasExistingAnalyses binds as a string.
                DiscAnalyst discAnalyst = new DiscAnalyst(smpdtl.getDiscID(),
                        db.getUser(smpdtl.getAnalyst()).getUsrID());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
        }
        Iterator dit = discAnalystList.iterator();
        while (dit.hasNext()) {
            DiscAnalyst discAnalyst = (DiscAnalyst) dit.next();
            if (hasExistingAnalyses(discAnalyst)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes, for the loaded interpretations and analyses, the same database rows that
     * hasExistingData checks for, in the same order.
     */
    @Deprecated
    void deleteExistingData() throws SQLException, SBException {
        for (int i = 0; i < interps.size(); i++) {
            WellInterp interpretation = interps.get(i);
            for (int list = 0; list < interpretation.zoneTypes.length; list++) {
                if (interpretation.zoneTypes[list].size() > 0) {
                    interpretation.deleteExistingIGDData(WellInterp.zoneType2IGDType(list), wellID);
                }
            }
            LinkedList discAnalystList = new LinkedList<>();
            List comments = interpretation.comments;
            for (int iComm = 0; iComm < comments.size(); iComm++) {
                Biocom comment = (Biocom) comments.get(iComm);
                DiscAnalyst discAnalyst = new DiscAnalyst(comment.getDiscID(), comment.getAnalyst());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
            Iterator it = discAnalystList.iterator();
            while (it.hasNext()) {
                DiscAnalyst discAnalyst = (DiscAnalyst) it.next();
                interpretation.deleteExistingBiocomData(discAnalyst, wellID);
            }
            if (interpretation.envs.size() > 0) {
                interpretation.deleteExistingEnvData(wellID);
            }
        }
        LinkedList discAnalystList = new LinkedList<>();
        Iterator it = samples.iterator();
        while (it.hasNext()) {
            Sample sample = (Sample) it.next();
            Iterator sdi = sample.analyses.iterator();
            while (sdi.hasNext()) {
                Smpdtl smpdtl = (Smpdtl) sdi.next();
                DiscAnalyst discAnalyst = new DiscAnalyst(smpdtl.getDiscID(),
                        db.getUser(smpdtl.getAnalyst()).getUsrID());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
        }
        Iterator dit = discAnalystList.iterator();
        while (dit.hasNext()) {
            DiscAnalyst discAnalyst = (DiscAnalyst) dit.next();
            deleteExistingAnalyses(discAnalyst);
        }
    }

    /**
     * The analyst is bound as a string parameter; the first row found returns true. Closing the
     * statement also closes its ResultSet.
     */
    boolean hasExistingAnalyses(DiscAnalyst discAnalyst) throws SQLException {
        String sql = "SELECT samp_id FROM " + db.DBTableName("TAXONOCC")
                + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
        sql += " AND analyst=? ";
        sql += " AND well_id =" + wellID;
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        stmt.setString(1, String.valueOf(discAnalyst.analyst));
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            stmt.close();
            return true;
        }
        stmt.close();
        return false;
    }

    /**
     * Occurrences are deleted before the sample details for the same discipline and analyst.
     */
    void deleteExistingAnalyses(DiscAnalyst discAnalyst) throws SQLException {
        String analyst = String.valueOf(discAnalyst.analyst);
        String sql = "DELETE FROM " + db.DBTableName("TAXONOCC")
                + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
        sql += " AND analyst=? ";
        sql += " AND well_id =" + wellID;
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        stmt.setString(1, analyst);
        stmt.executeUpdate();
        stmt.close();
        sql = "DELETE FROM " + db.DBTableName("SMPDTL")
                + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
        sql += " AND analyst=? ";
        sql += " AND well_id =" + wellID;
        stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        stmt.setString(1, analyst);
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Sample.checkOverlap runs first against the loaded list; the current highest samp_id is then
     * passed to store, reading 0 when the well has no samples because getInt returns 0 for a NULL
     * max. The method is synchronized on the well, so concurrent addSample calls on one Well run
     * one at a time.
     */
    public synchronized void addSample(Statement stmt, Sample sample) throws SBException, SQLException {
        if (stmt == null) {
            throw new SBException("Statement null in Well.addSample");
        }
        Sample.checkOverlap(samples, sample, getWellUnits());
        // highest sample ID used so far in this well
        String sql = "SELECT max(samp_id) AS noof_samp FROM " + db.DBTableName("samples")
                + " WHERE well_id=" + wellID;
        sql = db.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        int noofSamp = 0;
        if (rs.next()) {
            noofSamp = rs.getInt("noof_samp");
        }
        rs.close();
        sample.store(stmt, wellID, noofSamp);
        Sample.insert(samples, sample, getWellUnits());
        setChanged();
    }

    /**
     * Creates and stores a new well with the given ID and header; add() inserts its rows and
     * allocates an ID only when the given one is 0.
     */
    public Well(SBdb SB, int wellID, WellHeader header) throws SQLException, SBException {
        this.header = header;
        this.wellID = wellID;
        db = SB;
        add(header.getWellCode());
    }

    /**
     * Creates and stores a new well from a copy of the header; wellID is 0, so add() allocates the
     * ID.
     */
    public Well(SBdb SB, String wellCode, WellHeader header) throws SQLException, SBException {
        this.header = new WellHeader(header);
        db = SB;
        add(wellCode);
    }


	/** Returns a complete list of analyses for the well. */
	public List<Smpdtl> getAnalyses(char discID, String analyst, int analyNo) throws SQLException, SBException {
		// A zero discipline, a null or empty analyst and a number of 0 or less each act as
		// wildcards, so getAnalyses((char)0, null, 0) returns every analysis in sample order.
		List<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
		// Analyses are loaded on first use; each sample's own list is then sorted in place, so the
		// well's stored order changes as a side effect.
		if (!analysesLoaded) loadAnalyses();
		Iterator it = samples.iterator();
		while (it.hasNext()) {
			Sample sample = (Sample) it.next();
			// sort the analyses so that the returned list is sensibly ordered
			Collections.sort(sample.analyses, new SmpdtlCompare());
			Iterator itA = sample.analyses.iterator();
			while (itA.hasNext()) {
				Smpdtl smpdtl = (Smpdtl) itA.next();
				boolean required = true;
				if (discID > 0)
					if (discID != smpdtl.getDiscID()) required = false;
				if (analyst != null && analyst.length() > 0)
					if (!analyst.equals(smpdtl.getAnalyst())) required = false;
				if (analyNo > 0)
					if (smpdtl.getAnalyNo() != analyNo) required = false;
				if (required) smpdtls.add(smpdtl);
			}
		}
		return smpdtls;
	}
	
	/** Returns a complete list of analyses for the well. */
	public List<Smpdtl> getAnalyses(Discipline discID, String analyst, int analyNo) throws SQLException, SBException {
		return getAnalyses(discID.getChar(), analyst, analyNo);
	}

	/**
	 * Reloads analyses that have been updated, added or deleted in the
	 * database since they were loaded, and notifies observers of a change.
	 * @param stmt
	 * @throws SQLException
	 * @throws SBException
	 */
	synchronized void refreshAnalyses(Statement stmt) throws SQLException, SBException {
		// Nothing to compare until analyses have been loaded.
		if (!analysesLoaded) return; // not loaded - no-op
		String sql = "SELECT samp_id,analy_id,updated ";
		sql += " FROM " + db.DBTableName("SMPDTL") ;
		sql += " WHERE well_id=" + wellID + " ORDER BY samp_id";
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		Smpdtl notifier = null; // not null if change so that an object can be notified
		HashSet<String> keys = new HashSet<String>();	// identify keys on samp/analy in d/b to see if any have been deleted
		while (rs.next()) {
			int sampID = rs.getInt("samp_id");
			int analyID = rs.getInt("analy_id");
			// Each database detail is recorded as a key such as "12|3" for sample 12 and analysis
			// 3, used later to find details deleted from the table.
			keys.add(""+sampID+"|"+analyID);
			Date time = rs.getTimestamp("updated");
			boolean found = false;
			for (Sample o : samples) {
				if (o.getSampID()==sampID) {
					for (Smpdtl d : o.getAnalyses()) {	// sample details
						if (d.getAnalyID()!=analyID) continue;
						found = true;
						// A newer row is reloaded and its fields and occurrences copied into the
						// existing detail, which stays in place.
						if (time != null && time.after(d.getUpdated())) {
							Smpdtl smpdtl = new Smpdtl(db, wellID, o, getAnalystHeader(analyID, true));
							d.copyAll(smpdtl);
							d.copyOccs(smpdtl);
							notifier = d;
						}
						break;	// next row
					}
					if (found) break; // next row
				}
			}
			if (found) continue; // next row

			// Not found so reload smpdtl into sample
			Sample sample = getSample(sampID);	// pick up sample object
			// A row without a loaded detail is loaded and inserted into its sample.
			Smpdtl smpdtl = new Smpdtl(db, wellID, sample, getAnalystHeader(analyID, true));
			sample.insert(smpdtl);
			notifier = smpdtl;
		}

		// sanity check - ensure taxon in smpdtl is in master
		for (Sample o : samples) {
			for (Smpdtl d : o.getAnalyses()) {	// details
				for (TaxonOcc t : d.getUnsortedOccur()) {
					// An occurrence whose taxon is missing from the master taxon list makes the
					// whole detail reload from the database.
					if (!db.hasTaxon(t.getTaxon())) {
						Smpdtl smpdtl = new Smpdtl(db, wellID, o, getAnalystHeader(d.getAnalyID(), true));
						d.copyAll(smpdtl);
						d.copyOccs(smpdtl);
						notifier = d;
					}
				}
			}
		}

		// see if any samps/analyses have been deleted
		synchronized (samples) {
			// Details whose key is no longer in the table are removed; the lock only excludes
			// other code that also synchronizes on the samples list.
			for (Sample sample : samples) {
				Iterator<Smpdtl> it = sample.getAnalyses().iterator();
				while (it.hasNext()) {
					Smpdtl dtl = it.next();
					if (!keys.contains(""+sample.getSampID()+"|"+dtl.getAnalyID())) {
						sample.removeDtl(dtl.getAnalyID());
						if (notifier == null) notifier = dtl;
					}
				}
			}
		}
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
	}
	
	/**
	 * Loads the sample details (analyses) with their taxon occurrences from
	 * the d/b into the samples of the well. Duplicate analyses for a sample
	 * are ignored or replaced.
	 * @throws SQLException
	 * @throws SBException
	 */
	public void loadAnalyses() throws SQLException, SBException {
		// Loads once per well; samples are ensured first because every detail is attached to its
		// Sample.
		if (analysesLoaded) return;	
		getSamples();	// ensure samples loaded
		if (db == null || !db.isConnected()) return;
		System.out.println("Loading analyses...");

		// prepare the statement for loading taxon occurrences
		PreparedStatement pStmtTaxonOcc = Smpdtl.getLoadPrepStmt(db);

		db.loadTaxa(wellID);	// ensure relevant part of database taxon loaded

		String sql = "SELECT samp_id,analy_id,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,";
		sql += Audit.sqlFieldString();
		sql += " FROM " + db.DBTableName("SMPDTL") ;
		sql += " WHERE well_id=" + wellID;

		Statement stmt = db.getDatabase().createStatement();
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int sampID = rs.getInt("samp_id");
			int analyID = rs.getInt("analy_id");
			String picker = rs.getString("picker");
			String source = rs.getString("source");
			Smpdtl.AnalysisType analysisType = Smpdtl.AnalysisType.getTypeFromDB(rs.getString("barren"));
			String notes = rs.getString("notes");
			int proximal = rs.getInt("proximal");
			int distal = rs.getInt("distal");
			int fov = rs.getInt("fov");
			float weight = rs.getFloat("weight");
			float coarse = rs.getFloat("coarse");
			float medium = rs.getFloat("medium");
			float fine = rs.getFloat("fine");
			// Details for sample IDs not in the list are logged and skipped.
			Sample sample = getSample(sampID);	// pick up sample object
			if (sample == null) {
				System.out.println("Null sample for sampID =" + sampID + ", wellID=" + wellID + " in Well.loadAnalyses");
				continue;
			}
			// Each detail gets its analyst header by analysis ID, which is created and cached from
			// the database when not yet listed; its occurrences are then loaded with the shared
			// prepared statement.
			Smpdtl dtl = new Smpdtl(db, sample, getAnalystHeader(analyID, true), picker, source, notes, proximal, distal, fov, weight, coarse, medium, fine, new Audit(rs), analysisType);
			dtl.load(wellID, pStmtTaxonOcc);
			
			// check for duplicate analyst
			boolean toAdd = true;
			for (Iterator it=sample.analyses.iterator(); it.hasNext(); ) {
				Smpdtl analysis = (Smpdtl)it.next();
				if (analysis.getAnalyID() != analyID) continue;
				// dtl & analysis have same analyID
				String message = "Duplicate analyst for discID: " + analysis.getDiscID() + ", analyst:" + analysis.getAnalyst() + ", sample ID: " + sampID + ", analyID: " + analyID;
				// Duplicate rule for one analysis ID on one sample: existing 0 and new 5
				// occurrences replace the existing detail; equal counts, 5 and 5 or 0 and 0,
				// ignore the new one; any other mix, such as 3 and 5 or 5 and 0, throws.
				if (dtl.getOccSize() <= 0 || analysis.getOccSize() != 0) {
					if (dtl.getOccSize() == analysis.getOccSize()) {
						System.out.println(message + ", sample details: " + dtl + " ignored.");
						toAdd=false;	// don't throw exception; allow dtl to be ignored
						continue;
					}
					throw new SBException(message + ", analyses have different occurrence records");
				}
				// Existing analysis has no occurrences but the new one has, so replace it
				System.out.println(message + ", sample details: " + analysis + " removed.");
				it.remove();
				break;	// next row
			}
			if (toAdd) {
				sample.analyses.add(dtl);
				// Marks the discipline's details as loaded on the sample, indexed through did2i.
				sample.detailsLoaded[SBdb.did2i(getAnalystHeader(analyID, true).getDiscID())]=true;
			}
		}
		rs.close();
		stmt.close();
		pStmtTaxonOcc.close();
		// Set only after every row is read, so a failure part-way leaves the flag false and a
		// later call reads the table again.
		analysesLoaded = true;
	}

	/**
	 * Inserts a new well: the code must be unused in WELL_IDENT, an ID is allocated from the
	 * control table when none was set, and a country is required. The WELLS row is written first,
	 * then the header is completed from the master data and updated, and finally WELL_IDENT links
	 * ID, code and description.
	 */
	void add(String wellCode) throws SQLException, SBException {
		// check that the well doesn't yet exist
		String sql = "SELECT well_code FROM " + db.DBTableName("WELL_IDENT") + " WHERE well_code=" + SB.DBString(wellCode);
		sql = db.modQuery(sql);
		Statement stmt = db.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) throw new SBException("Well code: '" + wellCode + "' Already exists. Well not saved");
		if (wellID == 0) wellID = db.nextControl("WELL_IDENT","WELL_ID");
		if (wellID == 0) throw new SBException("Cannot get new well ID");
		if (header.getCountry() == null || header.getCountry().length() == 0) throw new SBException("Country name missing for well: " + wellCode);
		// An empty description becomes a creation note with the current date in the database date
		// format.
		if (header.getDescrip()==null || header.getDescrip().trim().length()==0) header.setDescrip("Created: " + (SB.DBdf.format(new Date())));
		sql = "INSERT INTO " + db.DBTableName("WELLS") + " (well_name,well_code,country,"+Audit.sqlFieldString()+") VALUES ("
				+ SB.DBString(header.getWellName()) + "," + SB.DBString(wellCode) + "," + SB.DBString(header.getCountry())
				+ "," + header.audit.sqlInsert(db, stmt)
				+ ")";
		sql = db.modQuery(sql);
		stmt.executeUpdate(sql);
		header.setWellCode(wellCode);	// needed for updateFromMaster
		header.updateFromMaster(db, SB.DBdf, true);
		header.update(db);

		sql = "INSERT INTO " + db.DBTableName("WELL_IDENT") + " (well_id,well_code,descrip) VALUES (";
		sql+=wellID + "," + SB.DBString(wellCode) + "," + SB.DBString(header.getDescrip()) + ")";
		sql = db.modQuery(sql);
		stmt.executeUpdate(sql);
		stmt.close();
		header.setWellCode(wellCode);
	}

	/**
	 * Method to save data for the well - both header information and sample
	 * details.
	 * @throws SBException
	 * @throws SQLException
	 * @throws Exception
	 * @param headerOnly if true, only store the well header information - not
	 * the sample data or lithology details.
	 * @param headerAnalysesOnly if true store only the well header information
	 * and sample analyses but not litholist etc.
	 * @deprecated
	 */
	@Deprecated
	void store(boolean headerOnly, boolean headerAnalysesOnly,
			Lithdesc lithdesc, List envSchemes, List users)
	throws SBException, SQLException, Exception {
		// Only a permission result of 1 allows writing.
		if (header.checkPerm(db) != 1) throw new SBException("No privilege to write data for well: " + toString());
		if (header.getWellCode() == null || header.getWellCode().length() == 0) throw new SBException("Well code blank for well: " + header.getWellName());
		if (wellID == 0) {
			if (header.getWellName().trim().length()==0) throw new SBException("Well name blank for well code: "+header.getWellCode());
			add(header.getWellCode());	// sets wellID
		}
		header.update(db);

		// update description in version table
		String sql = "UPDATE " + db.DBTableName("VERSION") + " SET descrip=" + SB.DBString(header.getDescrip());
		sql+=" WHERE code=" + SB.DBString(header.getWellCode());
		Statement stmt = db.getDatabase().createStatement();
		stmt.executeUpdate(db.modQuery(sql));
		stmt.close();

		// Header-only saves stop here.
		if (headerOnly) return;
		// get last sample number from d/b
		sql = "SELECT noof_samp FROM " + db.DBTableName("version") + " WHERE well_id=" + wellID;
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		int noofSamp=0;
		if (rs.next()) noofSamp = rs.getInt("noof_samp");
		rs.close();
		// loop through samples list storing samples that haven't been stored
		// and Smpdtl's that haven't been stored
		for (int i=0; i<samples.size(); i++) {
			Sample sample = (Sample) samples.get(i);
			// Looks up a sample matching these depths and type to decide whether this one is new.
			Sample existingSample = getSample(sample.getTopDepth(), sample.getBaseDepth(), sample.getType(), false);
			if (existingSample == null) noofSamp = sample.store(null, wellID, noofSamp);	// unique
			else {
				// check analysts of unstored analyses
				for (int j=0; j<sample.analyses.size(); j++) {
					Smpdtl smpdtl = (Smpdtl) sample.analyses.get(j);
					// Analyses not yet fully stored must name an analyst found in the users list.
					if (smpdtl.status==Smpdtl.NOTSTORED || smpdtl.status == Smpdtl.PARTSTORED) {
						if (users == null) throw new SBException("Usrid list null in Well.store()");
						if (!Userdef.checkUsrid(users, smpdtl.getAnalyst())) {
							throw new SBException("Cannot save sample with unkown analyst: " + smpdtl.getAnalyst() + "\n(Use Match | Analyst)");
						}
					}
				}
				if (existingSample.getSampID()==0) {
					noofSamp = existingSample.store(null, wellID, noofSamp);
				} else if (sample.getSampID()>0) {
					// sample already in d/b - store unstored analyses
					for (int j=0; j<sample.analyses.size(); j++) {
						Smpdtl smpdtl = (Smpdtl) sample.analyses.get(j);
						if (smpdtl.status==Smpdtl.NOTSTORED || smpdtl.status == Smpdtl.PARTSTORED) {
							AnalystHeader hdr = getAnalystHeader(wellID,true);
							smpdtl.store(null, wellID, sample.getSampID(), hdr.getAnalyID());
						}
					}
				}
				if (sample.getSampID()!=existingSample.getSampID())
					throw new SBException("Duplicate samples found");
			}
		}

		storeAbn(stmt, (char)0);

		stmt.close();
		if (headerAnalysesOnly) return;

		// interpretation
		for (int i=0; i<interps.size(); i++) {
			((WellInterp)interps.get(i)).store(wellID);
		}

		// litho intervals and qualifiers
		try {
		// An SQLException while storing lithology intervals is swallowed, so the cores, casing,
		// markers and correlations are still stored.
		for (int i=0; i<lithIntervals.size(); i++) {
			LithInterval lith = (LithInterval)lithIntervals.get(i);
			lith.store(db, wellID);
		}
		} catch (SQLException se) {}

		// cores, casing, markers and correlations
		cores.store(wellID);
		casing.store(wellID);
		markers.store(wellID);
		TVD.store(wellID);
		TWT.store(wellID);

	}
	
	@Deprecated
	public boolean checkAbnScheme(AbnScheme scheme, char discID) throws SQLException {
		// Returns false as soon as a non-empty abundance used in this well's occurrences for the
		// discipline has no index in the scheme, and true otherwise, including when no abundances
		// are present.
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT DISTINCT (abund) FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID;
		sql += " AND disc_id='" + discID + "'";
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			String subjAbund = rs.getString("abund");
			if (subjAbund==null || subjAbund.length()<=0) continue;
			if (scheme.getIndex(subjAbund)<0) {
				stmt.close();
				System.out.println("Well subj abund trapped: " + subjAbund);
				return false;
			}
		}
		stmt.close();
		return true;
	}
	
	/**
	 * Replaces a subjective abundance in the taxon occurrences of the given
	 * analysis, both in the d/b and in the loaded analyses.
	 * @param donor the abundance to replace
	 * @param target the new abundance
	 * @param analyID the analysis ID
	 * @return Returns the number of taxon records updated
	 * @throws SQLException
	 */
	public int updateSubjAbund(String donor, String target, int analyID)
	throws SQLException, SBException {

		// The returned count is the number of database rows changed; the in-memory replacement
		// does not add to it.
		int nUpdated = 0;
		Statement stmt = db.getDatabase().createStatement();
		String sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET abund="+SB.DBString(target)
			+" WHERE well_id="+wellID+" AND analy_id="+analyID;
		sql+=" AND abund="+SB.DBString(donor);

		// First update the d/b
		nUpdated += stmt.executeUpdate(db.modQuery(sql));
		stmt.close();

		// Loaded analyses with this ID get the same replacement, and those that changed notify
		// their observers.
		for (Sample sample : samples) {
			for (Smpdtl smpdtl : sample.getAnalyses()) {
				if (smpdtl.getAnalyID()==analyID) {
					smpdtl.replaceSubjAbund(donor,target);
					if (smpdtl.hasChanged())
						smpdtl.notifyObservers();
				}
			}

		}

		return nUpdated;
	}

	/**
	 * No longer supported; always throws.
	 * @throws SBException
	 * @deprecated
	 */
	@Deprecated
	void storeAbn(Statement stmt, char discID) throws SQLException, SBException {
		throw new SBException("Attempt to use StoreAbn");
	}

	/**
	 * Saves the given sample if it is not yet stored, numbering it after the
	 * highest sample ID of the well.
	 * @param sample the given sample, not yet stored or with changes required
	 * @throws SQLException
	 * @throws SBException
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	void saveSample(Sample sample) throws SQLException, SBException, FileNotFoundException, IOException {
		// The new sample number is derived from the database maximum, so the full sample list must
		// be loaded.
		if (samples == null)
			throw new SBException("Attempt to save sample when not all samples loaded for well - can produce duplicates");
		if (sample.status == Sample.STORED) return;	// doesn't apply
		String sql = "SELECT max(samp_id) AS noof_samp FROM " + db.DBTableName("samples") + " WHERE well_id=" + wellID;
		Statement stmt = db.getDatabase().createStatement();
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		int noofSamp=0;
		if (rs.next()) noofSamp = rs.getInt("noof_samp");
		// The next ID is one more than the current maximum: 41 gives 42, and a well with no
		// samples gives 1.
		noofSamp++;
		rs.close();
		noofSamp = sample.store(null, wellID, noofSamp);
	}

	void loadLithIntervals(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {
		// Rows arrive in top-depth order, but insertLithInterval places each by its sort entry
		// anyway and notifies observers once per interval.
		if (db == null || !db.isConnected()) return;
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT top_depth,base_depth,lith_id FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID + " ORDER BY top_depth";
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			LithInterval lithInt = new LithInterval(db);
			lithInt.topDepth = rs.getDouble("top_depth");
			lithInt.baseDepth = rs.getDouble("base_depth");
			lithInt.desc = lithdesc.getLithology(rs.getInt("lith_id"));
			// The assert runs only when assertions are enabled; otherwise an interval with a null
			// description is kept.
			assert(lithInt.desc != null);
			lithInt.status = SbugsStatus.STORED;
			insertLithInterval(lithInt);
		}
		stmt.close();
	}

	void loadLithQualifiers(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {
		if (db == null || !db.isConnected()) return;
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT top_depth,type,alignment,plotpos,lith_id FROM " + db.DBTableName("SBQLITH") + " WHERE well_id=" + wellID + " ORDER BY top_depth";
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			LithQualifier lithQual = new LithQualifier(db);
			lithQual.topDepth = rs.getDouble("top_depth");
			// Type and alignment are single characters, taken from the first character of each
			// column.
			lithQual.qType = rs.getString("type").charAt(0);
			lithQual.alignment = rs.getString("alignment").charAt(0);
			lithQual.xPlotPos = rs.getFloat("plotpos");
			int lithCode = rs.getInt("lith_id");
			// A lith_id of 0 leaves the qualifier without a description.
			if (lithCode != 0) lithQual.desc = lithdesc.getLithology(lithCode);
			// The qualifier overload of insertLithInterval does not notify observers.
			insertLithInterval(lithQual);
		}
		stmt.close();
	}

	/**
	 * Looks up the well ID for a well code, in the d/b if connected or
	 * otherwise in the wells of the first project.
	 * @param code well code to get well ID for.
	 * @return well ID or 0 if well doesn't exist.
	 * @throws SQLException
	 */
	static int getWellID(SBdb sbdb, String code) throws SQLException, SBException {
		// When disconnected, the wells of project 0 are searched ignoring case, unlike the exact
		// comparison of the SQL path.
		if (sbdb == null || !sbdb.isConnected()) {
			for (Iterator<Well> it = sbdb.getProject(0).getWellIterator(); it.hasNext(); ) {
				Well w = it.next();
				if (w.getWellCode().equalsIgnoreCase(code))
					return w.getWellID();
			}
			return 0;
		}
		String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELL_IDENT") + " WHERE well_code=" + SB.DBString(code);
		sql = sbdb.modQuery(sql);
		Statement stmt = sbdb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		int id = 0;
		if (rs.next()) id = rs.getInt("well_id");
		return id;
	}

	/**
	 * Looks up the well ID for a well name.
	 * @param name well name to get well ID for
	 * @return well ID from d/b or 0 if well doesn't exist.
	 * @throws SQLException
	 * @throws SBException if more than one well has the name
	 */
	static int getWellIDFromName(SBdb sbdb, String name) throws SQLException, SBException {
		String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELL_IDENT") + " v, ";
		sql+= sbdb.DBTableName("WELLS") + " w WHERE w.well_name=" + SB.DBString(name) + " AND w.well_code=v.well_code";
		sql = sbdb.modQuery(sql);
		Statement stmt = sbdb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		int id = 0;
		boolean first = true;
		while (rs.next()) {
			id = rs.getInt("well_id");
			if (!first) throw new SBException("Cannot get well ID for well: " + name + ". More than one well with ID exists");
			first = false;
		}
		return id;
	}

	/**
	 * Looks up the well ID for a well name and country.
	 * @param name well name to get well ID for
	 * @param iCountry the name of the country in which the well occurs
	 * @return well ID from d/b or 0 if well doesn't exist.
	 * @throws SQLException
	 * @throws SBException if more than one well matches
	 */
	static int getWellIDFromNameCountry(SBdb sbdb, String name,
			String iCountry) throws SQLException, SBException {
		String sql = "SELECT well_id FROM " + sbdb.DBTableName("WELL_IDENT") + " v, ";
		sql+= sbdb.DBTableName("WELLS") + " w WHERE w.well_name=" + SB.DBString(name);
		sql+= " AND w.well_code=v.well_code AND w.country="+SB.DBString(iCountry);
		sql = sbdb.modQuery(sql);
		Statement stmt = sbdb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		int id = 0;
		boolean first = true;
		while (rs.next()) {
			id = rs.getInt("well_id");
			if (!first) throw new SBException("Cannot get well ID for well: " + name + ",country: "+iCountry+". More than one well with ID exists");
			first = false;
		}
		return id;
	}
	
	/**
	 * Deletes the well from the d/b if it has been stored. Requires write
	 * permission.
	 * @throws SQLException
	 * @throws SBException
	 */
	void delete() throws SQLException, SBException {
		// Requires write permission; an unsaved well has nothing in the database to delete.
		if (header.checkPerm(db) != 1) throw new SBException("No privilege to write data for well: " + toString());
		if (wellID != 0)
		deleteWell(db, wellCode());
	}

	/*
	 * Grain size methods and data
	 */
	/**
	 * Store grain size data and mark the well as changed.
	 * @param list of grain size data.
	 */
	public void storeGrainSize(GrainSizeList list) throws SQLException {
		// The list is stored, then the well's own list is refilled in place so references to it
		// held elsewhere see the new data.
		list.store(db, wellID);
		grainSize.clear(); grainSize.addAll(list);
		setChanged();
	}

	/*
	 * Lith methods and data
	 */
	/**
	 * Replaces the stored lithology of the well with copies of the given
	 * intervals and qualifiers.
	 */
	public void storeLithology(List<LithBase> newList) throws SQLException,SBException {
		// delete everything and clear the lith intervals and then rebuild
		String sql = "DELETE FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID;
		Statement stmt = db.getDatabase().createStatement();
		stmt.executeUpdate(db.modQuery(sql));
		sql = "DELETE FROM " + db.DBTableName("SBQLITH") + " WHERE well_id=" + wellID;
		stmt.executeUpdate(db.modQuery(sql));
		stmt.close();

		// The loaded list must exist; it is cleared and refilled with copies bound to this well's
		// ID, intervals and qualifiers each through their own copy constructor.
		lithIntervals.clear();
		for (LithBase lithBase : newList) {
			LithBase copy=null;
			if (lithBase instanceof LithInterval)
				copy = new LithInterval(db, wellID, (LithInterval)lithBase);
			else if (lithBase instanceof LithQualifier)
				copy = new LithQualifier(db, wellID, (LithQualifier)lithBase);
			assert(copy!=null);
			lithIntervals.add(copy);
		}	
		// setChanged only marks the well; observers hear of it at the next notifyObservers.
		setChanged();
	}

	/**
	 * Distinct analyst user IDs from the discipline's analyst headers, turned into abbreviations
	 * through the database's user records.
	 */
	public List<String> getAnalysts(char discID) throws SQLException, SBException {
		Statement stmt = db.getDatabase().createStatement();
		String query = "SELECT distinct (analyst) FROM " +
		db.DBTableName("ANALY_HDR") +
		" WHERE disc_id='" + discID +
		"' AND well_id=" + wellID;
		ResultSet rs = stmt.executeQuery(db.modQuery(query));
		List list = new ArrayList();
		while (rs.next()) {
			list.add(db.getUser(rs.getInt("analyst")).getAbr());
		}
		return list;
	}

	/**
	 * True when any zone, comment, environment interval or event of a loaded interpretation holds
	 * this exact Sample object; IDs are not compared.
	 */
	boolean sampleLoaded(Sample samp)  {
        for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
            WellInterp wi = (WellInterp) interps.get(wiInd);
            for (int typeInd = 0; typeInd < wi.zoneTypes.length; typeInd ++) {
                List zlist = (List) wi.zoneTypes[typeInd];
                for (int iZone = 0; iZone < zlist.size(); iZone++) {
                    IGDIntervalZone iz = (IGDIntervalZone) zlist.get(iZone);
                    if (iz.getTopSample() == samp) return true;
                    if (iz.getBaseSample() == samp) return true;
                }
            }
            List clist = wi.comments;
            for (int iComm = 0; iComm < clist.size(); iComm++) {
                Biocom bc = (Biocom) clist.get(iComm);
                if (bc.getTopSample() == samp) return true;
                if (bc.getBaseSample() == samp) return true;
            }
            for (int iEnv = 0; iEnv < wi.envs.size(); iEnv++) {
                IGDIntervalEnv igde = (IGDIntervalEnv) wi.envs.get(iEnv);
                if (igde.getTopSample() == samp) return true;
                if (igde.getBaseSample() == samp) return true;
            }
        }           
        for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
            WellInterp wi = (WellInterp) interps.get(wiInd);
            List elist = wi.events;
            for (int iEvent = 0; iEvent < elist.size(); iEvent++) {
                WellEvent ev = (WellEvent)elist.get(iEvent);
                if (ev.getSample() == samp) return true;
            }
        }
        return false;
    }
	
	/**
	 * Writes the header, then the abundance scheme lines for requested disciplines, then the other
	 * requested sections in a fixed order: cores, casing, markers, TVD, TWT, lithology, whatever
	 * the order of dataTypes. Those sections read their fields directly, so they must be loaded
	 * beforehand.
	 */
	void writeDEX(FileWriter fw, String EOLString, boolean DEX, SimpleDateFormat sdf, List dataTypes, char units) 
	throws IOException, SQLException, SBException {
		Iterator types = dataTypes.iterator();

		boolean doCores = false;
		boolean doCasing = false;
		boolean doLith = false;
		boolean doMarkers = false; 
		boolean doTVD = false;
		boolean doTWT = false;
		header.writeDEX(fw, EOLString, DEX, sdf, units);
		while (types.hasNext()) {
			int dType = ((Integer) types.next()).intValue();
			char did = (char) 0;
			switch (dType) {
			case SBdb.DTMICRO :
			case SBdb.DTNANNO :
			case SBdb.DTPALY :
			case SBdb.DTMACRO :
				did = SBdb.dt2discID(dType);
				break;
			case SBdb.DTCORES :
				doCores = true;
				break;
			case SBdb.DTCASING :
				doCasing = true;
				break;
			case SBdb.DTLITHOLOGY :
				doLith = true;
				break;
			case SBdb.DTMARKERS :
				doMarkers = true;
				break;
			case SBdb.DTTVD :
				doTVD = true;
				break;
			case SBdb.DTTWT :
				doTWT = true;
				break;
			default :
				break;
			}
			if (did > 0) {
				Iterator ahs = getAnalystHeaderIterator();
				// One slot per discipline index from did2i; the first non-zero scheme of the
				// discipline is written and remembered.
				int[] abnScheme = new int[4];
				for (int ai=0;ai<4;ai++) {
					abnScheme[ai] = 0;
				}
				while (ahs.hasNext()) {
					AnalystHeader ah = (AnalystHeader) ahs.next();
					if (ah.getAbnSchID() > 0 && ah.getDiscID() == did) {
						// A header repeating the remembered scheme is skipped.
						if (abnScheme[SBdb.did2i(did)] == ah.getAbnSchID()) {
							continue; // scheme already written for this discipline
						} else if (abnScheme[SBdb.did2i(did)] > 0) {
							// two analysts with different abundance schemes
							// for the same discipline cannot be exported
							throw new SBException("Cannot export multiple analysts "+
							"with different Abundance Schemes to DEX file");
						} else {
							fw.write("Abundance scheme ID = ");
							fw.write("" + ah.getAbnSchID());
							fw.write(EOLString + "  Discipline : " + did + EOLString);
							abnScheme[SBdb.did2i(did)] = ah.getAbnSchID();
						}
					}
				}
			}
		}
		fw.write(EOLString);
		if (doCores) cores.writeDEX(fw, EOLString, units, this);
		if (doCasing) casing.writeDEX(fw, EOLString, units);
		if (doMarkers) markers.writeDEX(fw, EOLString, units);
		if (doTVD) TVD.writeDEX(fw, EOLString, units);
		if (doTWT) TWT.writeDEX(fw, EOLString, units);
		if (doLith) {
			Iterator li = lithIntervals.iterator();
			while (li.hasNext()) {
				LithBase lb = (LithBase) li.next();
				lb.writeDEX(fw,EOLString, units);
			}
		}
	}
	
	/**
	 * Writes a SAMPLES heading and then each sample's own record for the discipline, loading
	 * samples if needed.
	 */
	void writeSbugsSamples(FileWriter out, char discID) throws IOException, SQLException, SBException {
		out.write("SAMPLES\n");
		for (Sample s2 : getSamples()) {
			s2.writeSbugs(out, discID);
		}
	}

	/**
	 * Writes one text line per comment or zone of the requested type across all interpretations,
	 * with fields joined by the separator and lines ended by CRLF; other data types throw.
	 */
	void writeText(FileWriter tfw, int dType, char seperator, char units) 
	throws IOException, SBException {
		// Depths print with one to three decimals: 1234.5 prints as 1234.5 and 12.34567 as 12.346.
		DecimalFormat depthformat = new DecimalFormat("#####0.0##");
		switch (dType) {
		case SBdb.DTMICROBS :
		case SBdb.DTNANNOBS :
		case SBdb.DTPALYBS :
		case SBdb.DTMACROBS :
			for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
				WellInterp wi = (WellInterp) interps.get(wiInd);            
				List zlist = wi.comments;
				if (zlist.size() > 0) {
					for (int iComm=0; iComm<zlist.size(); iComm++) {
						// A comment without a base sample uses its top depth at both ends; its
						// text has newlines replaced by the separator and carriage returns by
						// spaces.
						Biocom iz = (Biocom) zlist.get(iComm);
						if (iz.getDiscID() != SBdb.dt2discID(dType)) {
							continue;
						}
						// put the interval depths here
						tfw.write(header.getWellName() + seperator +
								depthformat.format(iz.getTopSample().getDepth(units))+ seperator +
								"-"+ seperator +
									depthformat.format(iz.getBaseSample() != null ? 
											iz.getBaseSample().getDepth(units):
											iz.getTopSample().getDepth(units))+ seperator +
								"-"+ seperator +									
								iz.getText().replace('\n',seperator).replace('\r',' ') +
								"\r\n");   
									
					}
				} 
			}
			break;
		case SBdb.DTCHRONO :
		case SBdb.DTBIOZONE :
		case SBdb.DTLITHOSTRAT :
		case SBdb.DTSEQUENCE :
			for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
				WellInterp wi = (WellInterp) interps.get(wiInd);            
				// Zones are chosen by the IGD type mapped from the data type, and each line
				// carries top and base depths with their boundary values.
				List zlist = wi.getIGDList(IGDInterval.dType2IGDtype(dType), 0);
				if (zlist.size() > 0) {
					for (int iComm=0; iComm<zlist.size(); iComm++) {
						IGDIntervalZone iz = (IGDIntervalZone) zlist.get(iComm);
						tfw.write(header.getWellName() + seperator +
								depthformat.format(iz.getTopSample().getDepth(units))+ seperator +
								iz.getTopBnd() + seperator +
								depthformat.format(iz.getBaseSample().getDepth(units))+ seperator +
								iz.getBaseBnd() + seperator +								
								iz.toString() +
								"\r\n");   
									
					}
				} 
			}
			break;
		default :
			throw new SBException("Export for data type: "+ 
					SBdb.dTypeNames[dType] +" is not currently supported");
		}
	}

	// strip the _SUMLOG from the well name and return.
	String stripHydroName() {
		// Example: ABC/01-02_SUMLOG becomes ABC/01-02, then ABC/1-02, then ABC/1-2. Each step acts
		// only on the last occurrence, and only when it is not at the start of the name.
		String wName = header.getWellName();	
		if (header.getWellName().lastIndexOf("_SUMLOG")>0) {
			wName = header.getWellName().substring(0,
					header.getWellName().lastIndexOf("_SUMLOG"));
		}
		if (wName.lastIndexOf("/0")>0) {
			// drop the zero following the last "/"
			wName = wName.substring(0,wName.lastIndexOf("/0"))+
				"/"+
				wName.substring(wName.lastIndexOf("/0")+2);
		}
		if (wName.lastIndexOf("-0")>0) {
			// drop the zero following the last "-"
			wName = wName.substring(0,wName.lastIndexOf("-0"))+
				"-"+
				wName.substring(wName.lastIndexOf("-0")+2);
		}		
		
		return wName;
	}

	void writeHydroText(FileWriter tfw, int dType) 
	throws IOException, SBException {
		// Exports zones in metres as depth and upper-cased zone text separated by a comma; depths
		// get five decimals, so 1234.5 prints as 1234.50000.
		char units = 'M';
		DecimalFormat depthformat = new DecimalFormat("###0.00000");
		char seperator = ',';
		switch (dType) {
		case SBdb.DTCHRONO :
		case SBdb.DTBIOZONE :
		case SBdb.DTLITHOSTRAT :
		case SBdb.DTSEQUENCE :
			for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
				WellInterp wi = (WellInterp) interps.get(wiInd);            
				List zlist = wi.getIGDList(IGDInterval.dType2IGDtype(dType), 0);
				if (zlist.size() > 0) {
					for (int iComm=0; iComm<zlist.size(); iComm++) {
						IGDIntervalZone iz = (IGDIntervalZone) zlist.get(iComm);
						tfw.write(depthformat.format(iz.getTopSample().getDepth(units)) + seperator +								
								iz.toString().toUpperCase() +
								"\r\n");   
									
					}
				} 
			}
			break;
		default :
			throw new SBException("Hydro export for data type: "+ 
					SBdb.dTypeNames[dType] +" is not currently supported");
		}
	}

	void refreshDataRange(int dType, DTMonitor status) throws SQLException, SBException {
		// Status starts as unknown; each helper sets the depth range and data flag, and some also
		// merge a status.
		status.setStatus(DTMonitor.UNKNOWN);
		switch (dType)  {
		case SBdb.DTSAMPLES :
			refreshSampleRange(status);
			break;
		case SBdb.DTMICRO :
			refreshOccRange('M', status);
			break;
		case SBdb.DTNANNO :
			refreshOccRange('N', status);
			break;
		case SBdb.DTPALY :
			refreshOccRange('P', status);
			break;
		case SBdb.DTMACRO :
			refreshOccRange('A', status);
			break;
		case SBdb.DTCORES :
			refreshCoreRange(status);
			break;
		case SBdb.DTCASING :
			refreshCasingRange(status);
			break;
		case SBdb.DTLITHOLOGY :
			refreshLithologyRange(status);
			break;
		case SBdb.DTSAMPLELITH :
			refreshSampleLithologyRange(status);
			break;
		case SBdb.DTLOGDATA :
			// nothing to refresh
			break;
		case SBdb.DTMARKERS :
			refreshMarkersRange(status);
			break;
		case SBdb.DTTVD :
			refreshTVDRange(status);
			break;
		case SBdb.DTTWT :
			refreshTWTRange(status);
			break;
		default :
			throw new SBException("No status for data type: "+dType);	
		}
		// range never set: no data
		if (status.getDepthFrom() > 99990.0 && status.getDepthTo() < -99990.0)  {
			status.setDepthFrom(0.0);
			status.setDepthTo(0.0);
			status.setHasData(false);
		}
	}
	
	/**
	 * With samples loaded, each sample widens the range with both its top and base and merges its
	 * status; otherwise the database supplies minimum and maximum depths. When loaded but empty,
	 * the sentinels remain and refreshDataRange reports no data.
	 */
	void refreshSampleRange (DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
        if (samples != null) {
        	for (Sample s : getSamples()) {
        		try {
        			if (s.getBaseDepth() != null) {
        				double botD = s.getBaseDepth();
        				if (botD < status.getDepthFrom()) {
        					status.setDepthFrom(botD);
        				}
        				if (botD > status.getDepthTo()) {
        					status.setDepthTo(botD);
        				}
        			}
        		} catch (SBException sbe) {
        			// no base depth
        		}
        		try {
        			if (s.getTopDepth() != null) {
        				double topD = s.getTopDepth();
        				if (topD < status.getDepthFrom()) {
        					status.setDepthFrom(topD);
        				}
        				if (topD > status.getDepthTo()) {
        					status.setDepthTo(topD);
        				}
        			}
        		} catch (SBException sbe) {
        			// no top depth
        		}
        		status.setHasData(true);
        		status.setStatus(MergeStatus.merge(status.getStatus(), s.status));
        	}
        } else {
        	// get info from database
        	if (db == null || !db.isConnected() || wellID <= 0) {
        		return;
        	}
        	String query = "SELECT max(top_depth) as maxtop, max(base_depth) as maxbot," +
        		" min(top_depth) as mintop, min(base_depth) as minbot" +
        		" FROM "+db.DBTableName("samples")+
        		" WHERE well_id="+ wellID;
        	query = db.modQuery(query);
        	Statement stmt = db.getDatabase().createStatement();
        	ResultSet rs = stmt.executeQuery(query);
        	status.setDepthFrom(99999);
        	status.setDepthTo(-99999);
        	status.setStatus(DTMonitor.UNKNOWN);
        	// DTMonitor.setDataRanges reads the four aggregate columns, with a flag for SQLite.
        	if (rs.next()) {
        		status.setDataRanges(rs, "maxtop", "maxbot", "mintop",
        				"minbot", (db.getDBType() == SBdb.DBType.SQLITE));
        	}
        	stmt.close();        	
        }
	}
	
	/**
	 * Like refreshSampleRange, but only samples that have lithology count, and the database path
	 * joins samples to their sample-lithology rows.
	 */
	void refreshSampleLithologyRange (DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
        if (samples != null) {
        	for (Sample s : getSamples()) {
        		if (s.getLithology() == null || s.getLithology().getLithology().isEmpty()) {
        			continue;
        		}
        		try {
        			if (s.getBaseDepth() != null) {
        				double botD = s.getBaseDepth();
        				if (botD < status.getDepthFrom()) {
        					status.setDepthFrom(botD);
        				}
        				if (botD > status.getDepthTo()) {
        					status.setDepthTo(botD);
        				}
        			}
        		} catch (SBException sbe) {
        			// no base depth
        		}
        		try {
        			if (s.getTopDepth() != null) {
        				double topD = s.getTopDepth();
        				if (topD < status.getDepthFrom()) {
        					status.setDepthFrom(topD);
        				}
        				if (topD > status.getDepthTo()) {
        					status.setDepthTo(topD);
        				}
        			}
        		} catch (SBException sbe) {
        			// no top depth
        		}
        		status.setHasData(true);
        		status.setStatus(MergeStatus.merge(status.getStatus(), s.getLithology().getStatus()));
        	}
        } else {
        	// get info from database
        	if (db == null || !db.isConnected() || wellID <= 0) {
        		return;
        	}
        	String query = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot," +
                    " min(s.base_depth) as minbot, min(s.top_depth) as mintop FROM "+db.DBTableName("samples")+" s," +
                    db.DBTableName("sbslith") + " l"+
                    " WHERE s.well_id="+ wellID +
                    " AND s.well_id=l.well_id"+
                    " AND s.samp_id=l.samp_id";
        	query = db.modQuery(query);
        	Statement stmt = db.getDatabase().createStatement();
        	ResultSet rs = stmt.executeQuery(query);
        	status.setDepthFrom(99999);
        	status.setDepthTo(-99999);
        	status.setStatus(DTMonitor.UNKNOWN);
        	if (rs.next()) {
        		status.setDataRanges(rs, "maxtop", "maxbot", "minbot",
        				"mintop", (db.getDBType() == SBdb.DBType.SQLITE));
        	}
        	stmt.close();        	
        }
	}	
	
	/**
	 * Lithology is loaded first, so the database path below runs only when the well has no entries
	 * in memory. Qualifiers have no base, so their top serves as both ends.
	 */
	void refreshLithologyRange (DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
		boolean looked = false;
		getLithIntervals();
		for (int i = 0; i < lithIntervals.size(); i++) { 
			LithBase lb = (LithBase) lithIntervals.get(i);
			looked = true;
			// point lithologies have no base: use the top
			double dep = lb.topDepth;
			if (lb instanceof LithInterval) {
				dep = ((LithInterval) lb).baseDepth;
			}
			if (lb.topDepth < status.getDepthFrom()) {
				status.setDepthFrom(lb.topDepth);
        	}
        	if (dep > status.getDepthTo()) {
        		status.setDepthTo(dep);
        	}
        	status.setHasData(true);
        	status.setStatus(MergeStatus.merge(status.getStatus(), lb.status));
		}

		if (!looked) {
			// might need to look in database for lithologies
			if (db == null || !db.isConnected() || wellID <= 0) {
				return;
			}
			// Aggregates over no rows return NULL, which getDouble reads as 0, so a range from 0
			// to 0 is treated as no data.
			status.setHasData(false);
			// check database sbilith and sbqlith
			String query = "SELECT min(top_depth) as mintop,max(base_depth) as maxbot" +
			" FROM "+db.DBTableName("sbilith")+" b WHERE well_id="+ wellID;
			query = db.modQuery(query);
			Statement stmt = db.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(query);
			if (rs.next()) {
				status.setDepthFrom( rs.getDouble("mintop"));
				status.setDepthTo( rs.getDouble("maxbot"));
				status.setHasData(true);
				if (status.getDepthFrom() == 0 && status.getDepthTo() == 0) {
					status.setHasData(false);
				}		
			}
			// The shallowest qualifier widens whichever end of the range it falls outside.
			query = "SELECT min(top_depth) as mintop FROM "+db.DBTableName("sbqlith")+
					" b WHERE well_id="+ wellID;
			query = db.modQuery(query);
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				double top = rs.getDouble("mintop");
				if (top < status.getDepthFrom()) {
					status.setDepthFrom(top);
				}
				if (top > status.getDepthTo()) {
					status.setDepthTo(top);
				}		
				status.setHasData(true);
				if (status.getDepthFrom() == 0 && status.getDepthTo() == 0) {
					status.setHasData(false);
				}
			}
			stmt.close();        		
		}
	} 
	
	/**
	 * Range of samples with data for the discipline; a missing top or base falls back to the
	 * sample's single depth. No status is merged here.
	 */
	void refreshOccRange (char did, DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
        if (samples != null) {
        	for (Sample s : getSamples()) {
        		if (s.hasDisciplineData(did)) {
        			double sbot = s.getBaseDepth() == null ? s.getDepth() : s.getBaseDepth();
        			double stop = s.getTopDepth() == null ? s.getDepth() : s.getTopDepth();
        			if (sbot < status.getDepthFrom()) {
        				status.setDepthFrom(sbot);
        			}
        			if (sbot > status.getDepthTo()) {
        				status.setDepthTo(sbot);
        			}
        			if (stop < status.getDepthFrom()) {
        				status.setDepthFrom(stop);
        			}
        			if (stop > status.getDepthTo()) {
        				status.setDepthTo(stop);
        			}
        			status.setHasData(true);
        		}
        	}
        } else {
        	// get info from database
        	if (db == null || !db.isConnected() || wellID <= 0) {
        		return;
        	}
        	// occurrences need samples and their analyst header for the discipline
        	String query = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot," +
        	" min(s.base_depth) as minbot, min(s.top_depth) as mintop FROM "+db.DBTableName("samples")+" s," +
        	db.DBTableName("smpdtl") + " d, "+
        			db.DBTableName("analy_hdr") + " h "+
        	" WHERE s.well_id="+ wellID +
        	" AND s.samp_id=d.samp_id AND s.well_id=d.well_id"+
        		" AND h.disc_id='"+did + "'" +
        				" AND h.analy_id=d.analy_id AND h.well_id=s.well_id";
        	query = db.modQuery(query);
        	Statement stmt = db.getDatabase().createStatement();
        	ResultSet rs = stmt.executeQuery(query);
    		if (rs.next()) {
    			status.setDataRanges(rs, "maxtop", "maxbot", "minbot",
        				"mintop", (db.getDBType() == SBdb.DBType.SQLITE));
    		} else {
    			status.setHasData(false);
    		}
        	stmt.close();
        }
	}
	
	/**
	 * Range of loaded cores from the shallowest top to the deepest base; the upper bound starts at
	 * 0, not -99999.
	 */
	void refreshCoreRange(DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(0);
		boolean looked = false;
		getCores();
		double dep;
		for (int i = 0; i < cores.getSize(); i++) { 
			CoredInterval core = cores.getCore(i);
			looked = true;
			dep = core.getTopDepth();
			double dep2 = core.getBaseDepth();
			if (dep < status.getDepthFrom()) {
				status.setDepthFrom(dep);
        	}
        	if (dep2 > status.getDepthTo()) {
        		status.setDepthTo(dep2);
        	}
        	status.setHasData(true);
        	status.setStatus(MergeStatus.merge(status.getStatus(), core.status));
		}

		if (!looked) {
			// might need to look in database for cores
			if (db == null || !db.isConnected() || wellID <= 0) {
				return;
			}
			String query = "SELECT min(top_depth) as mintop,max(base_depth) as maxbot" +
			" FROM "+db.DBTableName("cores")+" b WHERE well_id="+ wellID;
			query = db.modQuery(query);
			Statement stmt = db.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(query);
			if (rs.next()) {
				status.setDepthFrom(rs.getDouble("mintop"));
				status.setDepthTo(rs.getDouble("maxbot"));
				status.setHasData(true);
				if (status.getDepthFrom() == 0 && status.getDepthTo() == 0) {
					status.setHasData(false);
				}
			} else {
				status.setHasData(false);
			}
			stmt.close();        		
		}
	}
    
    /**
     * Range of event sample depths in metres across interpretations. Events without a sample are
     * logged and removed from their interpretation during the scan; the database path joins
     * samples to events when nothing is loaded.
     */
    void refreshEventsRange(DTMonitor monitor) throws SQLException,SBException {
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(-99999.0);
    	boolean hasDataLoaded = false;
		for (int ni=0;ni<interps.size();ni++)   {
    		WellInterp in = interps.get(ni);
    		for(Iterator<WellEvent> it=in.events.iterator(); it.hasNext(); ) {
    			WellEvent event = it.next();
    			if (event.getSample()==null) {
    				System.out.println("Warning: null sample found for event: "+event+" in well: "+ this);
    				it.remove();
    				continue;
    			}
    			hasDataLoaded=true;
    			double depth = event.getSample().getDepth('M');
    			if (depth<monitor.getDepthFrom()) monitor.setDepthFrom(depth);
    			if (depth>monitor.getDepthTo()) monitor.setDepthTo(depth);
    			monitor.setHasData(true);
    			monitor.setStatus(MergeStatus.merge(monitor.getStatus(),event.status));
    		}
    	}
		if (!hasDataLoaded && db!=null && db.isConnected() && wellID>0) {		
	  		String sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,"+
	  				 "min(s.base_depth) as minbot,min(s.top_depth) as mintop "+
	  				 "FROM "+db.DBTableName("samples")+" s,"+db.DBTableName("events")+" e "+
	  				 "WHERE s.well_id="+wellID+" and e.well_id="+wellID+" AND s.samp_id=e.samp_id";
	  		sql=db.modQuery(sql);
			Statement stmt = db.getDatabase().createStatement();
	    	ResultSet rs=stmt.executeQuery(sql);
	    	if (rs.next()) {
	    		monitor.setDataRanges(rs,"maxtop","maxbot","minbot","mintop",db.getDBType()==SBdb.DBType.SQLITE);
	    	} else {
	    		monitor.setHasData(false);
	    	}
	    	stmt.close();
		}

    }
    
    /**
     * Only resets the bounds; the data flag and status are left as they were.
     */
    void refreshLOCRange(DTMonitor monitor) throws SQLException {
		monitor.setDepthFrom(99999.0);monitor.setDepthTo(-99999.0);
    }
    
    /**
     * Casing points are single depths, so each widens both ends; the database is asked only when
     * no points are loaded.
     */
    void refreshCasingRange(DTMonitor monitor) throws SQLException,SBException {
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(0.0);
    	boolean hasDataLoaded = false;
    	this.getCasing();
    	for (int i=0; i<this.casing.getSize(); i++) {
    		CasingPoint casingPoint = this.casing.getCasingPoint(i);
    		hasDataLoaded=true;
			double depth = casingPoint.getDepth();
			if (depth<monitor.getDepthFrom()) monitor.setDepthFrom(depth);
			if (depth>monitor.getDepthTo()) monitor.setDepthTo(depth);
			monitor.setHasData(true);
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(),casingPoint.status));
    	}
		if (!hasDataLoaded && db!=null && db.isConnected() && wellID>0) {		
	  		String sql = "SELECT min(depth) as mintop,max(depth) as maxbot "+
	  				 "FROM "+db.DBTableName("casing")+" b "+
	  				 "WHERE well_id="+wellID;
	  		sql=db.modQuery(sql);
			Statement stmt = db.getDatabase().createStatement();
	    	ResultSet rs=stmt.executeQuery(sql);
	    	if (rs.next()) {
	    		monitor.setDepthFrom(rs.getDouble("mintop"));
	    		monitor.setDepthTo(rs.getDouble("maxbot"));
	    		monitor.setHasData(true);
	    		if (monitor.getDepthFrom()==0.0 && monitor.getDepthTo()==0.0) {
	    			monitor.setHasData(false);
	    		}
	    	} else {
	    		monitor.setHasData(false);
	    	}
	    	stmt.close();
		}
    }

	/**
	 * Same pattern for seismic markers, reading the wellsmark table when none are loaded.
	 */
	void refreshMarkersRange(DTMonitor monitor) throws SQLException,SBException {
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(0.0);
    	boolean hasDataLoaded = false;
    	this.getMarkers();
    	for (int i=0; i<this.markers.getSize(); i++) {
    		SeismicMarker marker = this.markers.get(i);
    		hasDataLoaded=true;
			double depth = marker.getDepth();
			if (depth<monitor.getDepthFrom()) monitor.setDepthFrom(depth);
			if (depth>monitor.getDepthTo()) monitor.setDepthTo(depth);
			monitor.setHasData(true);
			monitor.setStatus(MergeStatus.merge(monitor.getStatus(),marker.status));
    	}
		if (!hasDataLoaded && db!=null && db.isConnected() && wellID>0) {		
	  		String sql = "SELECT min(depth) as mintop,max(depth) as maxbot "+
	  				 "FROM "+db.DBTableName("wellsmark")+" b "+
	  				 "WHERE well_id="+wellID;
	  		sql=db.modQuery(sql);
			Statement stmt = db.getDatabase().createStatement();
	    	ResultSet rs=stmt.executeQuery(sql);
	    	if (rs.next()) {
	    		monitor.setDepthFrom(rs.getDouble("mintop"));
	    		monitor.setDepthTo(rs.getDouble("maxbot"));
	    		monitor.setHasData(true);
	    		if (monitor.getDepthFrom()==0.0 && monitor.getDepthTo()==0.0) {
	    			monitor.setHasData(false);
	    		}
	    	} else {
	    		monitor.setHasData(false);
	    	}
	    	stmt.close();
		}
    }
    
    /**
     * Range of drilled depths in the actual TVD list; the status is taken from the list as a
     * whole, even when it is empty.
     */
    void refreshTVDRange(DTMonitor monitor) throws SQLException {
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(0.0);
    	boolean hasDataLoaded = false;
    	this.getTVDlist(false);
    	for (int i=0; i<this.TVD.getSize(); i++) {
    		TVDepth tvd = this.TVD.get(i);
    		hasDataLoaded=true;
			double depth = tvd.getDDepth();
			if (depth<monitor.getDepthFrom()) monitor.setDepthFrom(depth);
			if (depth>monitor.getDepthTo()) monitor.setDepthTo(depth);
			monitor.setHasData(true);
			if (wellID>0) {
			}
    	}
    	monitor.setStatus(TVD.getStatus());
		if (!hasDataLoaded && db!=null && db.isConnected() && wellID>0) {		
	  		String sql = "SELECT min(ddepth) as mintop,max(ddepth) as maxbot "+
	  				 "FROM "+db.DBTableName("welltvd")+" b "+
	  				 "WHERE well_id="+wellID;
	  		sql=db.modQuery(sql);
			Statement stmt = db.getDatabase().createStatement();
	    	ResultSet rs=stmt.executeQuery(sql);
	    	if (rs.next()) {
	    		monitor.setDepthFrom(rs.getDouble("mintop"));
	    		monitor.setDepthTo(rs.getDouble("maxbot"));
	    		monitor.setHasData(true);
	    		if (monitor.getDepthFrom()==0.0 && monitor.getDepthTo()==0.0) {
	    			monitor.setHasData(false);
	    		}
	    	} else {
	    		monitor.setHasData(false);
	    	}
	    	stmt.close();
		}

    }
    
    /**
     * Same pattern for the TWT list; no status is set here.
     */
    void refreshTWTRange(DTMonitor monitor) throws SQLException {
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(0.0);
    	boolean hasDataLoaded = false;
        this.getTWTlist();
    	for (int i=0; i<this.TWT.getSize(); i++) {
    		TWTDepth twt = this.TWT.get(i);
    		hasDataLoaded=true;
			double depth = twt.getDepth();
			if (depth<monitor.getDepthFrom()) monitor.setDepthFrom(depth);
			if (depth>monitor.getDepthTo()) monitor.setDepthTo(depth);
			monitor.setHasData(true);
			if (wellID>0) {
			}
    	}

		if (!hasDataLoaded && db!=null && db.isConnected() && wellID>0) {		
	  		String sql = "SELECT min(ddepth) as mintop,max(ddepth) as maxbot "+
	  				 "FROM "+db.DBTableName("welltwt")+" b "+
	  				 "WHERE well_id="+wellID;
	  		sql=db.modQuery(sql);
			Statement stmt = db.getDatabase().createStatement();
	    	ResultSet rs=stmt.executeQuery(sql);
	    	if (rs.next()) {
	    		monitor.setDepthFrom(rs.getDouble("mintop"));
	    		monitor.setDepthTo(rs.getDouble("maxbot"));
	    		monitor.setHasData(true);
	    		if (monitor.getDepthFrom()==0.0 && monitor.getDepthTo()==0.0) {
	    			monitor.setHasData(false);
	    		}
	    	} else {
	    		monitor.setHasData(false);
	    	}
	    	stmt.close();
		}
    }
    
	/**
	 * Deletes every database row of a well by its code. The ID is looked up first, and dependent
	 * rows go before the samples and before the well_ident and wells rows. No commit is made here.
	 */
	static void deleteWell(final SBdb b,String wellCode) throws SQLException,SBException {
		// An empty code deletes nothing.
		if (wellCode.length()==0) return;
		String sql="SELECT well_id FROM "+b.DBTableName("well_ident")+" WHERE well_code=?";
		sql=b.modQuery(sql);
		PreparedStatement pstmt = b.getDatabase().prepareStatement(sql);
		pstmt.setString(1, wellCode);
		ResultSet rs = pstmt.executeQuery();
		int id=0;
		if (rs.next()) id=rs.getInt("well_id");
		pstmt.close();
		Statement stmt = b.getDatabase().createStatement();

		sql="DELETE FROM "+b.DBTableName("SBSSR")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("BCMMNTS")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));

		//collect the image sets referenced by the taxon occurrences
		sql="SELECT image_set_id FROM "+b.DBTableName("TAXONOCC")+" WHERE well_id="+
				id+" AND image_set_id IS NOT NULL";
		// Image set IDs are collected before the occurrences holding them are deleted.
		rs = stmt.executeQuery(b.modQuery(sql));
		List<Integer> setids = new LinkedList<Integer>();
		while(rs.next()) {
			setids.add(rs.getInt("image_set_id"));
		}
		//now delete the taxon occurences
		sql="DELETE FROM "+b.DBTableName("TAXONOCC")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		//now delete the ImageSets
		Iterator itr = setids.iterator();
		while(itr.hasNext()) ImageSet.deleteWithTypeCheck(b,(Integer)itr.next(), id);
		
		sql="DELETE FROM "+b.DBTableName("TAXONOCC")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SMPDTL")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("IGD")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("IGD_ENV")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SQPICK")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("INTCMMNTS")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("IGD_HDR")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("LOCNODE")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("LOC")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SBILITH")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SBQLITH")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SBGS")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		// SBWLMB is skipped when the database provides it as a view.
		if (!b.sbwlIsView) {
			sql="DELETE FROM "+b.DBTableName("SBWLMB")+" WHERE well_id ="+id;			
			stmt.executeUpdate(b.modQuery(sql));
		}
		sql="DELETE FROM "+b.DBTableName("ANALY_HDR")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("IGD_COLMAP")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("IGD_HDR")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SBSLITH")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
        sql = "DELETE FROM " + b.DBTableName("EVENTS") + " WHERE well_id=" + id;
        stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("SAMPLES")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		
		sql="DELETE FROM "+b.DBTableName("CASING")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));

		sql="DELETE FROM "+b.DBTableName("CORES")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		sql="DELETE FROM "+b.DBTableName("CORESHIFT")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		//collect the images linked to the well's cores
		HashSet<Integer> imageDeletions = new HashSet<Integer>();
		sql="SELECT image_id FROM "+b.DBTableName("COREIMAGE")+" WHERE well_id="+id;
		rs = stmt.executeQuery(b.modQuery(sql));
		while (rs.next()) {
			int imageID=rs.getInt("image_id");
			imageDeletions.add(imageID);
		}
		//delete the core image links
		sql="DELETE FROM "+b.DBTableName("COREIMAGE")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		//delete the images collected above
		Iterator<Integer> itr2 = imageDeletions.iterator();
		while(itr2.hasNext()) b.deleteImage(itr2.next());
		imageDeletions.clear();

		sql="DELETE FROM "+b.DBTableName("WELLSMARK")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));

		sql="DELETE FROM "+b.DBTableName("WELLTVD")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));
		
		sql="DELETE FROM "+b.DBTableName("TVDHDR")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));

		sql="DELETE FROM "+b.DBTableName("WELLTWT")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));

		sql="SELECT curve_id FROM "+b.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
		rs = stmt.executeQuery(b.modQuery(sql));
		// A second statement runs the trace deletes because executing on stmt would close the
		// ResultSet being read.
		Statement stmt3 = b.getDatabase().createStatement();
		while (rs.next()) {
			int curveID = rs.getInt("curve_id");
			sql="DELETE FROM "+b.DBTableName("LOG_TRACE")+" WHERE curve_id="+curveID;
			stmt3.executeUpdate(b.modQuery(sql));	
		}
		sql="DELETE FROM "+b.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
		stmt.executeUpdate(b.modQuery(sql));

		//delete charts
		if(id > 0){
			// Each chart's child rows are deleted before the chart rows, again through a separate
			// statement while the chart query is read.
			sql = "SELECT chart_id FROM "+b.DBTableName("SBCHARTS")+" WHERE well_id="+id;
			rs = stmt.executeQuery(b.modQuery(sql));
			Statement stmt4 = b.getDatabase().createStatement();
			while (rs.next()){
				int chartID = rs.getInt("chart_id");
				sql="DELETE FROM "+b.DBTableName("SBCHCLIN")+" WHERE chart_id ="+chartID;
				stmt4.executeUpdate(b.modQuery(sql));
				sql="DELETE FROM "+b.DBTableName("SBCHPANL")+" WHERE chart_id ="+chartID;
				stmt4.executeUpdate(b.modQuery(sql));
				sql="DELETE FROM "+b.DBTableName("SBLOGTRC")+" WHERE chart_id ="+chartID;
				stmt4.executeUpdate(b.modQuery(sql));
			}
			sql = "DELETE FROM "+b.DBTableName("SBCHARTS")+" WHERE well_id ="+id;
			stmt.executeUpdate(b.modQuery(sql));
		}
		
		sql="DELETE FROM "+b.DBTableName("WELL_IDENT")+" WHERE well_id ="+id;
		stmt.executeUpdate(b.modQuery(sql));

		// WELLS is keyed by code rather than ID, so the original code is used here.
		sql="DELETE FROM "+b.DBTableName("WELLS")+" WHERE well_code ="+SB.DBString(wellCode);
		stmt.executeUpdate(b.modQuery(sql));

  		stmt.close();
	}
	
	//collects the column names of WELLS_MASTER, if the database has that table
	static void loadWellMasterFields(final SBdb b,final List wellMasterFields)
			throws SQLException {
		// Column names come from JDBC metadata for the database schema, and only when the database
		// has a WELLS_MASTER table.
		if (b.hasWellsMaster) {
			DatabaseMetaData md = b.getDatabase().getMetaData();
			String schema = b.getSchema();
			ResultSet rs = md.getColumns(null, schema, "WELLS_MASTER", null);
			while (rs.next()) {
				wellMasterFields.add(rs.getString("COLUMN_NAME"));
			}
			rs.close();
		}
	}
	
	/**
	 * Returns null for an ID of 0 or less, or when no row matches.
	 */
	static String getName(final SBdb b,int wellID) throws SQLException {
		String wellName=null;
		if (wellID>0) {
	  		String sql = "SELECT w.well_name FROM "+b.DBTableName("WELL_IDENT")+" v, "+
	    				    b.DBTableName("WELLS")+" w "+
	  				 "WHERE v.well_id="+wellID+" AND v.well_code=w.well_code";
	  		sql=b.modQuery(sql);
			Statement stmt = b.getDatabase().createStatement();
	    	ResultSet rs=stmt.executeQuery(sql);
	    	if (rs.next()) {
	    		wellName=rs.getString("well_name");
	    	}
	    	stmt.close();
        }
		return wellName;
	}
	
	/**
	 * Letters, digits, '-' and '_' are kept, '/' becomes '-', everything else is dropped, and the
	 * result is upper-cased: "Well A/12 (re)" gives WELLA-12RE. Codes longer than 25 characters
	 * are cut to 24.
	 */
	public static String makeCode(String name) {
		String code="";
		for (int i=0; i<name.length(); i++) {
			char c=name.charAt(i);
			if (Character.isLetterOrDigit(c)) code += c;
			else if (c=='-' || c=='_') code += c;
			else if (c=='/') code += '-';
		}
		code=code.toUpperCase();
		if (code.length()>25) {
			code=code.substring(0,24);
			System.out.println("Warning: well code truncated");
		}
		return code;
	}

	/**
	 * Requires the cores to be loaded.
	 */
	public void deleteCoredInterval(CoredInterval coredInterval) throws SQLException,SBException {
		cores.delete(db,wellID,coredInterval);
	}
    
    /**
     * One abundance scheme ID per analyst header in header order, zeros and repeats included.
     */
    public LinkedList<Integer> getAbnSchemeList() throws SQLException,SBException {
    	LinkedList<Integer> abnSchemeList = new LinkedList<Integer>();
    	Well well = this;
    	for (Iterator itAn=well.getAnalystHeaderIterator(); itAn.hasNext(); ) {
    		AnalystHeader anHdr = (AnalystHeader)itAn.next();
    		abnSchemeList.add(anHdr.getAbnSchID());
    	}
    	return abnSchemeList;
    }
    
    /**
     * A header's environment scheme ID is added when any of its analyses has a positive proximal
     * value; the same ID can appear more than once.
     */
    public LinkedList<Integer> getEnvSchemeList() throws SQLException,SBException {
    	LinkedList<Integer> envSchemeList = new LinkedList<Integer>();
    	Well well = this;
    	AnalystHeader H;
		for (Iterator itAn=well.getAnalystHeaderIterator(); itAn.hasNext(); ) {
			H = (AnalystHeader)itAn.next();
			List<Smpdtl> analyses = this.getAnalyses(H.getDiscID(),H.getAnalyst(),H.getAnalyNumber());
			for (Smpdtl dtl:analyses) {
				if (dtl.getProximal()>0) {
					envSchemeList.add(H.getEnvSchID());
					break;
				}
			}
		}
    	return envSchemeList;
    }
	
    //inserts the interval at its sorted position and notifies the observers
    public void insertLithInterval(LithInterval newLith) {
    	// Loads the list if needed; getLithIntervals assigns the field before loading, so the
    	// nested inserts find it set. Load failures are printed and ignored.
    	if (lithIntervals==null) {
    		try {this.getLithIntervals();}
    		catch(Exception ex) {System.out.println("Exception in add lith interval: "+ex.getMessage());}
    	}
    	
    	//insert the new interval at appropriate sorted position in list
    	int insertPoint=0;
    	// Stops before the first entry with a greater sort entry, so equal entries keep their
    	// insertion order.
    	for (LithBase lith:lithIntervals) {
    		if (newLith.getSortEntry().compareTo(lith.getSortEntry())<0) break;
    		insertPoint++;
    	}    		
    	if (insertPoint==lithIntervals.size()) lithIntervals.add(newLith);
    	else lithIntervals.add(insertPoint, newLith);

    	this.setChanged();
    	this.notifyObservers(newLith);
    		
    }   
    
    /**
     * Qualifier version of the sorted insert: same ordering rule, but observers are not notified.
     */
    void insertLithInterval(LithQualifier newLith) {
        if (this.lithIntervals==null){
            try{
                this.getLithIntervals();
            }catch (Exception e){
                System.out.println("Exception in add lith interval: " + e.getMessage());
            }
        }
        int insertPoint=0;
        for (LithBase lith : this.lithIntervals)
            if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) { break; } else { insertPoint++; }
        
        this.lithIntervals.add(insertPoint, newLith);
    }
    
    /**
     * Builds a deletion edit and applies it at once; the returned edit can be undone to restore
     * the entry.
     */
    public LithBaseEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException {
        LithBaseEdit edit = new LithBaseEdit(lithBase,null);
        edit.doEdit();
        return edit;
    }
    
    /**
     * Deletes all lithology intervals of this well from the database and clears the list.
     */
    void deleteLithIntervals() throws SQLException {
        // Only the SBILITH rows are deleted, but the whole in-memory list, qualifiers included, is
        // cleared; the list must be loaded.
        String sql = "DELETE FROM " + db.DBTableName("SBILITH") +
                " WHERE well_id=" + this.wellID;
        Statement stmt = this.db.getDatabase().createStatement();
        try {
            stmt.executeUpdate(db.modQuery(sql));
        } finally {
            stmt.close();
        }
        this.lithIntervals.clear();
        this.setChanged();
    }

    /**
     * Each base is deleted from the database when connected and removed from the list; a base
     * missing from the list throws, leaving the earlier ones already removed.
     */
    public void deleteLithBases(LinkedList<LithBase> bases) throws SQLException {
        boolean connected = this.db.isConnected();
        Statement stmt=null;
        if (connected) stmt = this.db.getDatabase().createStatement();
        for (LithBase base : bases) {
            if (connected) base.delete(this.wellID,stmt);
            if (!this.lithIntervals.remove(base)) throw new IllegalArgumentException("Attempt to remove lithology which was not in well: " + base);
        }
        if (connected) stmt.close();
        this.setChanged();
    }
    
    
    /**
     * Cuttings ("CU") are corrected when correctCuttings is set and cores ("CO") when correctCores
     * is set; the corrected value is converted from metres to the requested units. Every other
     * sample returns its own depth in those units.
     */
    public double getDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {
        if (sample.getType().equals("CU") && correctCuttings || sample.getType().equals("CO") && correctCores) {
            return SB.convFromM(this.getCorrectedDepth(sample.getDepth()),units);
        } else {
            return sample.getDepth(units);
        }
    }

    /**
     * Same choice without unit conversion; the corrected value comes straight from
     * getCorrectedDepth.
     */
    public double getDepth(Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException {
        if (sample.getType().equals("CU") && correctCuttings || sample.getType().equals("CO") && correctCores) {
            return this.getCorrectedDepth(sample.getDepth());
        } else {
            return sample.getDepth();
        }
    }
    
    /**
     * Same rule applied to the top depth; the sample must have a top depth when the correction
     * applies.
     */
    public double getSampleTopDepth(Sample sample,
            char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {
        if (sample.getType().equals("CU") && correctCuttings ||
                sample.getType().equals("CO") && correctCores) {
            return SB.convFromM(this.getCorrectedDepth(sample.getTopDepth().doubleValue()),units);
        } else {
            return sample.getTopDepth(units);
        }
    }

    public double getSampleBaseDepth(Sample sample,
            char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {
        if (sample.getType().equals("CU") && correctCuttings ||
                sample.getType().equals("CO") && correctCores) {
            return SB.convFromM(this.getCorrectedDepth(sample.getBaseDepth().doubleValue()),units);
        } else {
            return sample.getBaseDepth(units);
        }
    }    
       
    /**
     * Only wells of type 'W' are corrected through the core shift table; other wells return the
     * depth unchanged.
     */
    public double getCorrectedDepth(double depth) throws SQLException {
        if (header.getType()!='W') return depth;
        return this.getCoreShift().getCorrectedDepth(depth);
    }
    
    /**
     * Workspace casing points whose sort entry is not already present are copied into this well;
     * existing points are left as they are.
     */
    void storeCasing(SBdb ws,Casing wsCasing) throws SQLException, SBException {
        this.getCasing();
        
        for (CasingPoint wsCasingPoint : wsCasing.getList()) {
            boolean found=false;
            for (CasingPoint dbCasingPoint : this.casing.getList())
                if (dbCasingPoint.getSortEntry().equals(wsCasingPoint.getSortEntry())) {
                    found=true;
                    break;
                }
            if (!found) this.casing.add(new CasingPoint(this.db,ws,this.wellID,wsCasingPoint));
        }
        this.casing.notifyObservers();
    }

    void storeTVD(SBdb ws,TVDList wsTVDList) throws SQLException, SBException {
        this.getTVDlist(false);
        for (TVDepth wsTVDepth : wsTVDList.getList()) {
            boolean found=false;
            // Points match when their drilled depths differ by less than 0.0029; unmatched
            // workspace points are copied and added.
            for (TVDepth dbTVDepth : this.TVD.getList())
                if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.0029f) {
                    found=true;
                    break;
                }
            if (!found) this.TVD.add(new TVDepth(wsTVDepth),this.wellID);
        }
    }
    
    
    /**
     * Workspace cores whose sort entry is not already present are copied into this well.
     */
    void storeCores(SBdb ws,Cores wsCores) throws SQLException, SBException {
        this.getCores();
        for (CoredInterval wsCore : wsCores.getList()) {
            boolean found=false;
            for (CoredInterval dbCore : this.cores.getList())
                if (dbCore.getSortEntry().equals(wsCore.getSortEntry())) {
                    found=true;
                    break;
                }
            if (!found) this.cores.add(new CoredInterval(this.db,ws,this.wellID,wsCore));
        }
        this.cores.notifyObservers();
    }

    /**
     * With no shift table held, the workspace table is taken as a whole; otherwise each of its
     * depth and shift pairs is added. The result is then stored.
     */
    void storeCoreshift(SBdb ws,Coreshift wsCoreshift) throws SQLException {
        if (this.coreShift==null)
            this.coreShift = new Coreshift(this.db,wsCoreshift);
        else
            for (int i=0;i<wsCoreshift.getSize();i++) {
                Coreshift.CoreShiftDepth d = wsCoreshift.get(i);
                this.coreShift.add(this.wellID,d.depth,d.shift); 
            }
        this.coreShift.store(this.wellID);
    }
    
    /**
     * Workspace markers whose sort entry is not already present are copied into this well.
     */
    void storeMarkers(SBdb ws,Markers wsMarkers) throws SQLException, SBException {
        this.getMarkers();
        for (int i=0;i<wsMarkers.getSize();i++) {
            SeismicMarker wsMarker = wsMarkers.get(i);
            boolean found=false;
            for (int j=0; j<this.markers.getSize();j++) {
                SeismicMarker dbMarker = this.markers.get(j);
                if (dbMarker.getSortEntry().equals(wsMarker.getSortEntry())) {
                    found=true;
                    break;
                }
            }
            if (!found) this.markers.add(new SeismicMarker(this.db,ws,this.wellID,wsMarker));
        }
        this.markers.notifyObservers();
    }
    
    /**
     * Compares the interval with every other interval in truncated thousandths, so 100.0005
     * becomes 100000. An overlap reported by SB.checkOverlap is rethrown as InvalidFieldException
     * naming the conflicting interval.
     */
    void checkLithInterval(LithInterval lithInt) throws InvalidFieldException {
        for (LithBase base : lithIntervals)
            if (base instanceof LithInterval) {
                LithInterval i = (LithInterval)base;
                if (i != lithInt) {
                    int nzTD = (int)(i.getTopDepth()*1000);
                    int nzBD = (int)(i.getBaseDepth()*1000);
                    int cTD = (int)(lithInt.getTopDepth()*1000);
                    int cBD = (int)(lithInt.getBaseDepth()*1000);
                    try {
                        SB.checkOverlap(nzTD,nzBD,cTD,cBD);
                    }catch (SBException sbe) {
                        throw new InvalidFieldException(sbe.getMessage() + i);
                    }
                }
            }
    }
    
    
    /**
     * Merges workspace lithology in two passes: intervals with a new sort entry are
     * overlap-checked and inserted, then qualifiers are added unless one matches on sort entry,
     * lithology code, alignment, type and plot position. Observers are notified once, with the
     * first workspace item.
     */
    void storeLithology(SBdb ws,List<LithBase> wsLiths) throws SQLException, SBException, InvalidFieldException {
        this.getLithIntervals();
        List<LithBase> dbLiths = new LinkedList<LithBase>();
        for (int i=0;i<wsLiths.size();i++) {
            LithBase wsLith = wsLiths.get(i);
            if (wsLith instanceof LithQualifier) {
                // do nothing; handled later
            } else {
                boolean found=false;
                LithInterval wsLithInterval = (LithInterval)wsLith;
                for (int j=0; j<this.lithIntervals.size();j++) {
                    LithBase dbLith = this.lithIntervals.get(j);
                    if (!(dbLith instanceof LithQualifier)) {
                        if (dbLith.getSortEntry().equals(wsLithInterval.getSortEntry())) {
                            found=true;
                            break;
                        }
                    }
                }
                if (!found) {
                    try {
                        this.checkLithInterval(wsLithInterval);
                    } catch (InvalidFieldException e) {
                        throw new InvalidFieldException("Error storing interval: " + wsLithInterval
                                + ": " +  e.getMessage() + "\nCheck for overlapping intervals.");
                    }
                    this.insertLithInterval(new LithInterval(this.db,this.wellID,wsLithInterval));
                }
            }
        }
        for (int i=0;i<wsLiths.size();i++) {
            LithBase wsLith = wsLiths.get(i);
            if (wsLith instanceof LithQualifier) {
                LithQualifier wsQual = (LithQualifier)wsLith;
                boolean found=false;
                for (int j=0; j<this.lithIntervals.size();j++) {
                    LithBase dbLith = this.lithIntervals.get(j);
                    if (dbLith instanceof LithQualifier) {
                        LithQualifier dbQual = (LithQualifier)dbLith;
                        if (dbQual.getSortEntry().equals(wsQual.getSortEntry()) &&
                                (dbQual.getLithCode()==wsQual.getLithCode()) && 
                                (dbQual.alignment==wsQual.alignment) &&
                                (dbQual.qType==wsQual.qType) && 
                                (wsQual.xPlotPos==dbQual.xPlotPos)) {
                            found=true;
                            break;
                        }
                        
                    }
                }
                if (!found) this.insertLithInterval(new LithQualifier(this.db,this.wellID,wsQual));
            }
        }
        if (wsLiths.size()>0) {
            this.setChanged();
            this.notifyObservers(wsLiths.get(0));
        }
    }    

    /**
     * Built from the database for this well on first use.
     */
    public Coreshift getCoreShift() throws SQLException {
        if (this.coreShift==null)
            this.coreShift = new Coreshift(this.db,this.wellID);
        return this.coreShift;
    }
    
    /* Returns the core number of a core which cuts a particular drilling
     * depth; if no core is cut, it returns an empty string.
     */
    public String getCoreNumber(double depth) {
        // Uses only cores already loaded, scanning until the first core whose base is deeper than
        // the depth. Example: cores 100–110 and 110–120 both contain depth 110, and the second is
        // returned.
        if (this.cores != null) {
            CoredInterval foundCore = null;
            for (CoredInterval core : this.cores.getList()) {
                if (core.getTopDepth() <= depth && core.getBaseDepth() >= depth)
                    foundCore = core;
                if (core.getBaseDepth() > depth)
                    break;
            }
            if (foundCore != null)
                return foundCore.getCorenum();
            else 
                return "";
        } else {
            return "";
        }
    }    
    /**
     * Marks analyses as loaded, so getAnalyses and loadAnalyses no longer query for them.
     */
    void setAnalysesLoaded() {
        this.analysesLoaded=true;
    }
    

    Curves curves = null;
    
    /**
     * Curves are built on first use with a reference to this well.
     */
    public Curves getCurves() throws SQLException {
        if (this.curves==null)
            this.curves = new Curves(db, this);

        return this.curves;
    }

    public void setDataChanged() {
        this.setChanged();
    }

    /**
     * Merges donor with target; all fields in donor are moved to target and donor is deleted.
     * @param donor Sample to be removed from well.
     * @param target Target sample which will receive the bio data.
     */
    public void mergeSamples(Sample donor,Sample target) throws SQLException, SBException{
        
        // Moves every row referring to the donor onto the target within this well: details are
        // copied with INSERT ... SELECT, occurrences repointed and donor details deleted, then
        // zones, environments, comments, events, picks, faults, sample lithology and ages are
        // repointed. No commit is made here; loadSamples commits after its merges.
        Statement stmt = this.db.getDatabase().createStatement();
        String sql;

        /* Copy the donor's analyses to the target sample
         */
        sql = "INSERT INTO " + db.DBTableName("SMPDTL") +
                " (well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal," + Audit.sqlFieldString() + ")" +
                " SELECT well_id," + target.getSampID() + ",analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal," +
                Audit.sqlFieldString() + " FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
            // If the target already has a detail with the same analy_id, the copy gives two
            // details for that pair; mergeSampleCheckConflicts reports that case before merging.
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
            stmt.executeUpdate(db.modQuery(sql));
        sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
            stmt.executeUpdate(db.modQuery(sql));
            
            sql = "UPDATE " + db.DBTableName("IGD") + " SET top_id=" + target.getSampID() + " WHERE top_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("IGD") + " SET base_id=" + target.getSampID() + " WHERE base_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET top_id=" + target.getSampID() + " WHERE top_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("IGD_ENV") + " SET base_id=" + target.getSampID() + " WHERE base_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));

            sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET usamp_id=" + target.getSampID() + " WHERE usamp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("BCMMNTS") + " SET lsamp_id=" + target.getSampID() + " WHERE lsamp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            
            sql = "UPDATE " + db.DBTableName("EVENTS") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));

            sql = "UPDATE " + db.DBTableName("SQPICK") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("FAULTS") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
                
            sql = "UPDATE " + db.DBTableName("SBSLITH") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("SBSSR") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
                stmt.executeUpdate(db.modQuery(sql));

        /* Finally, remove the donor object and data
         */
            stmt.close();
        // In memory the donor is deleted, its analyses are merged into the target, it leaves the
        // list, and every interpretation repoints from donor to target.
        donor.delete(this.wellID);

        target.mergeAnalyses(donor);

        this.samples.remove(donor);
        
        for (WellInterp wellInterp : this.interps) {
            wellInterp.mergeSamples(donor,target);
        }
                
            this.setChanged();
    }
    
    /**
     * Returns the first reason the two samples cannot be merged, or null when no table holds data
     * for both under the same key; each query self-joins a table to pair sample1's rows with
     * sample2's.
     */
    public String mergeSampleCheckConflicts(Sample sample1,Sample sample2) throws SQLException {
        Statement stmt = this.db.getDatabase().createStatement();
        String sql;
        ResultSet rs;
        String table;
        /* Check for data in both samples matching on different fields
         */
        table = db.DBTableName("SMPDTL");

        sql = "SELECT d1.samp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.samp_id=" + sample1.getSampID() +
                " AND d2.samp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id " +
                " AND d1.analy_id=d2.analy_id";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain analyses from the same suite";

        table = db.DBTableName("IGD");

        sql = "SELECT d1.top_id, d1.igd_type, d1.sch_id AS sch_id1, d2.sch_id AS sch_id2" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.top_id=" + sample1.getSampID() +
                " AND d2.top_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id " +
                " AND d1.igd_type=d2.igd_type" +
                " AND d1.interp_id=d2.interp_id";
        
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) {
            int igdType = rs.getInt("igd_type");
            int schID1=rs.getInt("sch_id1");
            int schID2=rs.getInt("sch_id2");
            // type 4 holds biozones, which may coexist when their schemes differ
            if (igdType != 4) {
                return "Both samples contain " + IGDInterval.getIGDName(igdType) + " intervals";
            } else if (schID1==schID2) {
                return "Both samples contain biozone intervals of the same scheme.";
            }
        }

        table = db.DBTableName("IGD_ENV");

        sql = "SELECT d1.top_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.top_id=" + sample1.getSampID() +
                " AND d2.top_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.interp_id=d2.interp_id" +
                " AND d1.well_id=d2.well_id ";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain palaeoenvironments of the same type";

        table = db.DBTableName("BCMMNTS");

        sql = "SELECT d1.usamp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.usamp_id=" + sample1.getSampID() +
                " AND d2.usamp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id " + 
                " AND d1.interp_id=d2.interp_id" +
                " AND d1.analyst=d2.analyst";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain comments of the same analyst";

        table = db.DBTableName("EVENTS");

        sql = "SELECT d1.samp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.samp_id=" + sample1.getSampID() +
                " AND d2.samp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id " + 
                " AND d1.interp_id=d2.interp_id" +
                " AND d1.ev_id=d2.ev_id";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain the same events";

        table = db.DBTableName("FAULTS");

        sql = "SELECT d1.samp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.samp_id=" + sample1.getSampID() +
                " AND d2.samp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id " + 
                " AND d1.interp_id=d2.interp_id";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain fault data";
            
        table = db.DBTableName("SBSLITH");
            
        sql = "SELECT d1.samp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.samp_id=" + sample1.getSampID() +
                " AND d2.samp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id ";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain sample lithologies";

        table = db.DBTableName("SBSSR");
            
        sql = "SELECT d1.samp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.samp_id=" + sample1.getSampID() +
                " AND d2.samp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id ";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain sample age data";

        table = db.DBTableName("SQPICK");

        sql = "SELECT d1.samp_id" +
                " FROM " + table + " d1," + table + " d2" +
                " WHERE d1.samp_id=" + sample1.getSampID() +
                " AND d2.samp_id=" + sample2.getSampID() +
                " AND d1.well_id=" + this.wellID +
                " AND d1.well_id=d2.well_id " + 
                " AND d1.interp_id=d2.interp_id";
        rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) return "Both samples contain sequence pick data";

        stmt.close();

        return null;
        
    }

  /** tests if this well has any depth-related data */
  public boolean hasDepthData() throws SQLException {
    // Returns true at the first listed table holding a row for this well; false when disconnected.
    boolean hasDepth = false;
    if (db != null && db.isConnected()) {
      Statement stmt = db.getDatabase().createStatement();
      String[] tables = {"SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT",
        "INTCMMNTS", "LOCNODE", "SBGS", "SBILITH", "SBQLITH", "WELLSMARK",
        "WELLTVD", "WELLTWT"};
      for (String table : tables) {
        String sql = "SELECT well_id FROM " + db.DBTableName(table) +
          " WHERE well_id=" + wellID;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) {
          hasDepth = true;
          break;
        }
      }
      stmt.close();
      return hasDepth;
    }
    return false;
  }

  /** switch well depth units, from m to ft or vice versa */
  public void updateDepthUnits() throws SQLException, SBException {
    // Rescales every stored depth of the well by 0.3048, dividing when the header units are 'F'
    // and multiplying otherwise: 1000 becomes about 3280.84 or 304.8. Loaded data is then
    // refreshed or dropped so it reloads. The header's unit setting is not changed here.
    boolean hasDepth = false;
    Statement stmt = db.getDatabase().createStatement();
    int rows = 0;
    String factor = (header.getWellUnits() == 'F') ? "/" : "*";
    factor = factor + "0.3048";
    String[] tables = {"SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT",
      "INTCMMNTS", "LOCNODE", "SBGS", "SBILITH", "SBQLITH", "WELLSMARK",
      "WELLTVD", "WELLTWT"};
    String sql = "UPDATE " + db.DBTableName("samples") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    // The audit update changes the rows' timestamps, so refreshSamples sees them as newer and
    // reloads them.
    if (rows > 0) refreshSamples(stmt);

    sql = "UPDATE " + db.DBTableName("cores") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("coreimage") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("coreshift") +
          " SET depth=depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));
    // rows holds the count from the cores update only; the core image and shift updates do not
    // decide this refresh.
    if (rows > 0) refreshCores(stmt);

    // for Interp refresh, caused by intcmmnts and/or locnode updates
    boolean interpRefresh = false;

    sql = "UPDATE " + db.DBTableName("intcmmnts") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) interpRefresh = true;

    sql = "UPDATE " + db.DBTableName("locnode") +
          " SET depth=depth" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) {
      sql = "UPDATE " + db.DBTableName("loc") +
            " SET " + new Audit().sqlUpdate(db, stmt, false) +
            " WHERE well_id=" + wellID;
      rows = stmt.executeUpdate(db.modQuery(sql));
      interpRefresh = true;
    }

    // force reload of lithologies, because no audit fields
    lithIntervals = null;
    sql = "UPDATE " + db.DBTableName("sbgs") +
          " SET depth=depth" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("sbilith") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("sbqlith") +
          " SET top_depth=top_depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));

    sql = "UPDATE " + db.DBTableName("wellsmark") +
          " SET depth=depth" + factor +
          "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) refreshMarkers(stmt);

    sql = "UPDATE " + db.DBTableName("welltvd") +
          " SET ddepth=ddepth" + factor +
          ",tvdepth=tvdepth" + factor +
          ",incrvs=incrvs" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    // force regen of TVDs
    if (rows > 0) {
      TVD = null;
      TVDplan = null;
    }

    sql = "UPDATE " + db.DBTableName("welltwt") +
          " SET ddepth=ddepth" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    // force regen of TWTs
    if (rows > 0) TWT = null;

    // regen interpretations
    if (interpRefresh) {
      // Interpretations are refreshed and their loc dropped when comments or loc nodes were
      // rescaled.
      for (WellInterp wellInterp : interps) {
        wellInterp.refresh(stmt, this);
        wellInterp.loc = null;
      }
    }

    stmt.close();
  }

  /**
   * Allowed only for disconnected data; sets the analyst on the header's audit record.
   */
  void setAnalyst(Userdef analyst) throws SQLException, SBException {
    if (db != null && db.isConnected())
      throw new SBException("Attempt to set analyst on connected database for well: " + this);
    header.audit.setAnalyst(analyst.getUsrID());
  }

  /**
   * Builds, without applying, the edits that add an entry. A LithInterval builder is first
   * snapped: an existing top just below the new base, or an existing base just above the new top,
   * moves that end onto it, the closest candidate winning. After the overlap check, same-lithology
   * neighbours are merged: one is extended, two are replaced by one spanning interval. The caller
   * runs doEdits.
   */
  public SbugsCompoundEdit addLithInterval(LithBase.Builder b) throws SBException, SQLException {
    assert b != null;
    LithBase base = null;
    // Check whether this interval can be combined with nearby intervals.
    // First off, combine if within 50cm, but later reduce the range if
    // another interval occurs closer than this.
    if (b instanceof LithInterval.Builder) {
      LithInterval.Builder builder = (LithInterval.Builder)b;
      // The snap range is 0.5 or the interval's thickness if smaller. Example: new 10.0–12.0 with
      // an existing top at 12.3; 0.3 is under 0.5 and the top lies below 12.0, so the base becomes
      // 12.3.
      double snapScale = Math.min(0.5, builder.getBaseDepth() - builder.getTopDepth());
      double nearestTop = snapScale, nearestBase = snapScale;
      double origTop = b.getTopDepth(), origBase = builder.getBaseDepth();
      for (LithBase l : lithIntervals) {
        if (l instanceof LithInterval) {
          LithInterval existing = (LithInterval)l;
          if (Math.abs(existing.getTopDepth() - origBase) < nearestTop &&
              existing.getTopDepth() - builder.getBaseDepth() < snapScale &&
              existing.getTopDepth() > builder.getBaseDepth()) {
            builder = new LithInterval.Builder(db, builder.getTopDepth(), builder.getLithology(), existing.getTopDepth());
            nearestTop = Math.abs(existing.getTopDepth() - origBase);
          }
          if (Math.abs(existing.getBaseDepth() - builder.getTopDepth()) < nearestBase &&
              existing.getBaseDepth() - builder.getTopDepth() < snapScale &&
              existing.getBaseDepth() < builder.getTopDepth()) {
            builder = new LithInterval.Builder(db, existing.getBaseDepth(), builder.getLithology(), builder.getBaseDepth());
            nearestBase = Math.abs(existing.getBaseDepth() - origTop);
          }
        }
      }
      LithInterval interval = builder.build();
      base = interval;
      try {
        checkLithInterval(interval);
      } catch (InvalidFieldException e) {
        throw new SBException(e.getMessage());
      }
      LithInterval above = null, below = null;
      for (LithBase l : lithIntervals) {
        if (l instanceof LithInterval) {
          LithInterval lith = (LithInterval) l;
          // Neighbours count only when they have the same lithology code.
          if (lith.isNeighbourAbove(interval) && lith.getLithCode() == interval.getLithCode())
            above = lith;
          if (lith.isNeighbourBelow(interval) && lith.getLithCode() == interval.getLithCode())
            below = lith;
        }
      }
      SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
      // Exactly one neighbour: it is extended to cover the new interval.
      if (above != null ^ below != null) {
        // only one neighbour of the same lithology, so just extend it over the new interval
        if (above != null)
          edit.addEdit(new LithBaseEdit(above, new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(),
              interval.getBaseDepth()).build()));
        if (below != null)
          edit.addEdit(new LithBaseEdit(below, new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(),
              below.getBaseDepth()).build()));
        return edit;
      } else if (above != null && below != null) {
        edit.addEdit(new LithBaseEdit(below, null));
        edit.addEdit(new LithBaseEdit(above, null));
        edit.addEdit(new LithBaseEdit(null, new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(),
            below.getBaseDepth()).build()));
        return edit;
      }
    }
    // Qualifier builders, and intervals with no same-lithology neighbour, become a single
    // addition.
    if (base == null) {
      base = b.build();
    }
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
    edit.addEdit(new LithBaseEdit(null, base));
    return edit;
  }

  /** 
   * add a new lithology interval at a specific place in the log.
   * @return an UndoableEdit containing the addition
   */
  public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) 
      throws SBException, SQLException {
    // Adds an interval between two depths and applies it. Reversed depths are swapped, and an end
    // falling inside an existing interval moves to that interval's boundary unless the interval
    // next to it reaches past the new one.
    assert !lith.isQual();
    if (topDepth > baseDepth) {
      double temp = baseDepth;
      baseDepth = topDepth;
      topDepth = temp;
    }

    // adjust if falling within deeper existing interval
    LinkedList<LithInterval> intervals = new LinkedList<LithInterval>();
    for (LithBase l : getLithIntervals()) {
      if (l instanceof LithInterval) {
        intervals.add((LithInterval)l);
      }
    }
    // need bidirectional iterator so can look at index and next value
    ListIterator<LithInterval> it = intervals.listIterator(0);
    while (it.hasNext()) {
      LithInterval existing = it.next();
      // Example: only 10–20 exists and 15–25 is requested; 15 lies inside and there is no next
      // interval, so the top becomes 20 and 20–25 is added.
      if (topDepth > existing.getTopDepth() && topDepth < existing.getBaseDepth()) {
        // create below existing interval, unless existing interval encloses this one
        if (!it.hasNext() || it.next().getBaseDepth() > baseDepth) {
          topDepth = existing.getBaseDepth();
        }
        break;
      } else if (baseDepth > existing.getTopDepth() && baseDepth < existing.getBaseDepth()) {
        // create above existing interval, unless existing interval encloses this one
        it.previous();
        // The previous() call just before steps back over the interval already returned, so this
        // one gives the interval above it. Example: 20–30 comes first and 15–25 is requested;
        // nothing is above, so the base becomes 20 and 15–20 is added.
        if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth) {
          baseDepth = existing.getTopDepth();
        }
        break;
      }
    }

    LithInterval.Builder builder = new LithInterval.Builder(db, topDepth, lith, baseDepth);
    SbugsCompoundEdit edit = addLithInterval(builder);
    edit.doEdits();
    return edit;
  }

  /**
   * Insert a new lithology interval filling the gap between two existing
   * intervals in which the given depth lies.
   * @return an UndoableEdit containing the addition, or null if the depth is not within such a gap
   */
  public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException {
    // Fills the gap containing the depth between two consecutive intervals; a depth exactly on a
    // boundary, or outside every gap, gives null.
    assert !lith.isQual();
    LithInterval.Builder builder = null;
    LithInterval lastInterval = null;

    for (LithBase base : getLithIntervals()) {
      if (base instanceof LithInterval) {
        LithInterval interval = (LithInterval)base;
        if (lastInterval == null) {
          lastInterval = interval;
          continue;
        }
        if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
          builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
        }
        lastInterval = interval;
      }
    }
    if (builder == null) return null;
    SbugsCompoundEdit edit = addLithInterval(builder);
    edit.doEdits();
    return edit;
  }

  /**
   * update lithology of an existing lithology interval
   * @return an UndoableEdit containing the addition
   */
  public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology)
      throws SBException, SQLException {
    // The deletion is applied before the addition is built, so the addition, which may merge with
    // same-lithology neighbours, is checked against the list without the old interval; both are
    // wrapped in one compound edit for undo.
    assert newLithology != null && !newLithology.isQual();
    LithBaseEdit deletion = new LithBaseEdit(interval, null);
    deletion.doEdit();

    SbugsCompoundEdit addition = addLithInterval(
        LithInterval.Builder.copyOf(interval, newLithology));
    addition.doEdits();

    SbugsCompoundEdit edit = new SbugsCompoundEdit("Update lithology");
    edit.addEdit(deletion);
    edit.addEdit(addition);
    edit.end();
    return edit;
  }

  /** 
   * Move a lithology interval boundary from one depth to another, adjusting the
   * intervals on either side. If only one side has an interval and the new depth
   * lies outside it, a new interval of that lithology is added instead.
   * @param currentDepth the current drag point depth
   * @param newDepth the dropped depth for the interval end
   * @return an UndoableEdit, or null if there is no boundary at the current depth
   */
  public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth) throws SBException, SQLException {
    // Moves the boundary near currentDepth to newDepth. Intervals within 0.5 of currentDepth give
    // the one below (by its top) and above (by its base), and newDepth snaps to any boundary
    // within 0.5. Returns null when there is no boundary at currentDepth.
    LithInterval above = null, below = null;
    for (LithBase base : lithIntervals) {
      if (base instanceof LithInterval) {
        LithInterval lith = (LithInterval)base;
        if (Math.abs(lith.getTopDepth() - currentDepth) < 0.5) {
          below = lith;
        }
        else if (Math.abs(lith.getBaseDepth() - currentDepth) < 0.5) {
          above = lith;
        }
        // The last interval in the list with a boundary within 0.5 decides the snapped depth.
        if (Math.abs(lith.getTopDepth() - newDepth) < 0.5) {
          newDepth = lith.getTopDepth();
        } else if (Math.abs(lith.getBaseDepth() - newDepth) < 0.5) {
          newDepth = lith.getBaseDepth();
        }
      }
    }
    // no interval boundary at the current depth
    if (above == null && below == null) return null;
    // ensure it does not overlap more than one interval when going up
    if (above != null && newDepth < above.getTopDepth())
      throw new SBException("Cannot update lithology interval boundary: new depth obscures " + above);
    // ensure it does not overlap more than one interval when going down
    if (below != null && newDepth > below.getBaseDepth())
      throw new SBException("Cannot update lithology interval boundary: new depth obscures " + below);
    // determine whether to split
    // will split if only one neighbour, and new depth not within neighbouring interval
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
    // With one neighbour only and the new depth outside it, the span between the two depths is
    // added with that neighbour's lithology through addLithInterval.
    if (above == null ^ below == null) {
      LithInterval.Builder temp = null;
      // interval size is growing
      if (above != null && (newDepth <= above.getTopDepth() || newDepth >= above.getBaseDepth())) {
        // diff in interval goes to lithology of above
        temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
      } else if (below != null && (newDepth <= below.getTopDepth() || newDepth >= below.getBaseDepth())) {
        // diff in interval goes to lithology of below
        temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
      }
      if (temp != null)
        return addLithInterval(temp);
    }
    // do not split intervals where both above and below exist
    if (newDepth < currentDepth) {
      // dragged to be smaller
      if (above != null) edit.addEdit(new LithBaseEdit(above,
          new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
      // Moving up, the upper interval shrinks before the lower one grows; moving down, the lower
      // one is edited first, so the shrinking interval always comes first. Example: 10–20 and
      // 20–30 with the boundary dragged to 18 give 10–18 and 18–30.
      if (below != null) edit.addEdit(new LithBaseEdit(below,
          new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
    } else {
      // edit below before above
      if (below != null) edit.addEdit(new LithBaseEdit(below,
          new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
      if (above != null) edit.addEdit(new LithBaseEdit(above,
          new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
    }
    // The edit is returned unapplied; the caller runs doEdits.
    return edit;
  }

  /** fills empty Lithology intervals with the passed lithology 
   * @return an UndoableEdit containing the addition */
  public AbstractUndoableEdit fillLithIntervals(Lithology lithology) throws SBException, SQLException {
    // Fills each gap wider than 0.1 between consecutive intervals, such as 20 to 20.5 but not 20
    // to 20.05. Every fill is built against the list as it stands, since all edits are applied
    // together at the end.
    assert lithology != null;
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
    LithInterval lastLith = null;
    for (LithBase base : lithIntervals) {
      if (base instanceof LithQualifier)
        continue;
      LithInterval interval = (LithInterval)base;
      if (lastLith == null) {
        lastLith = interval;
      } else {
        if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
          edit.addEdit(addLithInterval(new LithInterval.Builder(db,
              lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
        }
        lastLith = interval;
      }
    }
    edit.doEdits();
    return edit;
  }

  /**
   * Represents a single Lithology edit
   */
  class LithBaseEdit extends SbugsEdit {
    /**
     * Both set means a replacement, only the original a deletion, only the new one an addition.
     */
    final LithBase originalLith;
    final LithBase newLith;
    final String presentationName;

    /**
     * Constructing an edit changes nothing; doEdit or redo applies it.
     */
    private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
      originalLith = originalInterval;
      newLith = newInterval;
      String s;
      if (originalInterval != null && newInterval != null) s = "update lithology interval";
      else if (originalInterval != null) s = "delete lithology (" + originalInterval.toString() + ")";
      else s = "new lithology (" + newInterval.toString() + ")";
      presentationName = s;
    }

    /**
     * Removes the new entry, restores the original, commits, and notifies with the original when
     * there is one. Errors are reported through SB.showStackError rather than thrown, and
     * super.undo still runs.
     */
    @Override
    public void undo() {
      try {
        if (newLith != null) deleteAction(newLith);
        if (originalLith != null) insertAction(originalLith);
        Well.this.db.commit();
        Well.this.setChanged();
        Well.this.notifyObservers((originalLith != null) ? originalLith : newLith);
      } catch (SQLException sql) {
        SB.showStackError("SQLException in lith interval undo", sql);
      } catch (SBException sbe) {
        SB.showStackError("Error in lith interval undo", sbe);
      }
      super.undo();
    }

    /**
     * Mirror of undo: removes the original, inserts the new entry, commits, and notifies with the
     * new entry when there is one.
     */
    @Override
    public void redo() {
      try {
        if (originalLith != null) deleteAction(originalLith);
        if (newLith != null) insertAction(newLith);
        Well.this.db.commit();
        Well.this.setChanged();
        Well.this.notifyObservers((newLith != null) ? newLith : originalLith);
      } catch (SQLException sql) {
        SB.showStackError("SQLException in lith interval redo", sql);
      } catch (SBException sbe) {
        SB.showStackError("Error in lith interval redo", sbe);
      }
      super.redo();
    }

    /**
     * Deletes with a null statement, then removes the entry from the list by equality.
     */
    private void deleteAction(LithBase lithBase) throws SQLException, SBException {
      lithBase.delete(Well.this.wellID, null);
      Well.this.lithIntervals.remove(lithBase);
    }

    /**
     * The status is reset to NOTSTORED before the sorted insert and the store.
     */
    private void insertAction(LithBase lithBase) throws SQLException {
      lithBase.status = SbugsStatus.NOTSTORED;
      if (lithBase instanceof LithInterval) Well.this.insertLithInterval((LithInterval)lithBase);
      else if (lithBase instanceof LithQualifier) Well.this.insertLithInterval((LithQualifier)lithBase);
      lithBase.store(Well.this.wellID);
    }

    /**
     * Applying an edit for the first time is the same as redoing it.
     */
    public void doEdit() throws SBException, SQLException {
      redo();
    }

    @Override
    public String getPresentationName() {
      return presentationName;
    }

  }
}
