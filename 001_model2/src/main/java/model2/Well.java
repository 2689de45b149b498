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

/**
 * Well bean, holds vbData about a well, and the samples that were obtained from the well
 */
public class Well extends Observable implements Comparable
{
   final SBdb db;
   Coreshift coreShift;
   public static final int SORTDOWNHOLE = 0;
   public static final int SORTUPHOLE = 1;
   public static final int SORTALPHA = 3;
   /**
    * Static, so this value is shared by every well.
    */
   public static int speciesRecord;
   
    
   public SBdb getDataModel() {return db;}
   
   void updateHeader(WellHeader header) throws SQLException, SBException   
   {
      // The stored header is updated from the given one through this well's database.
      this.header.update(db, header);
   }
   
   int wellID = 0;
   public int getWellID() { return wellID; }
 
   
   
   WellHeader header = new WellHeader();
   public String getWellName() { return header.getWellName();}
   public String getWellCode() { return header.getWellCode();}
   public char getType() { return header.getType();}
   public char getWellUnits() { return header.getWellUnits(); }
   public double getTD() { return header.getTD(); }

   public WellHeader getHeader() { return header; }

    
   int environmentScheme = 1;
   
    /** Sample set for the well */
    private List<Sample> samples = null;
    
    /**
     * With load false on an unloaded well, this caches an empty list. Later getSamples() calls
     * then return that empty list and never query the database.
     */
    public List<Sample> getSamples(boolean load) throws SQLException, SBException {
        if(samples == null) {
            if(load) return getSamples();
            samples = new LinkedList<Sample>();
        }
        return samples;
    }
    
    public List<Sample> getSamples() throws SQLException, SBException
    {        
        if(samples == null) {
            samples = new LinkedList<Sample>();
            loadSamples();            
        }        
        return samples;
    }
    
    class CorrectedSample implements Comparable {
        double correctedDepth;
        Sample sample;
        CorrectedSample(double correctedDepth, Sample sample) {
            this.correctedDepth = correctedDepth;
            this.sample = sample;
        }
        public int compareTo(Object o) {
            if(o instanceof CorrectedSample) {
                CorrectedSample cs = (CorrectedSample)o;
                // Depths are scaled by 1000 and truncated to int before comparing, so depths
                // closer than a thousandth compare equal (1234.5678 and 1234.5671 both give
                // 1234567). Collections.sort is stable, so such ties keep their getSamples()
                // order.
                int depth = (int)(correctedDepth * 1000.0);
                int comp = (int)(cs.correctedDepth * 1000.0);
                return depth - comp;
            }
            return -1;
        }
    }
    
    /**
     * With corrected false this returns the cached sample list itself. With corrected true it
     * returns a new list ordered by corrected depth, and the cached list is not reordered.
     */
    public List<Sample> getSamples(boolean corrected, boolean correctCuttings) throws SQLException, SBException {
        List<Sample> samps = getSamples();
        if(!corrected) return samps;
        LinkedList<CorrectedSample> corrSamps = new LinkedList<CorrectedSample>();
        for(Sample sample : samps) {
            double corrDepth = getDepth(sample, corrected, correctCuttings);
            corrSamps.add(new CorrectedSample(corrDepth, sample));
        }
        Collections.sort(corrSamps);
        List<Sample> list = new LinkedList<Sample>();
        for(CorrectedSample cs : corrSamps) { 
            list.add(cs.sample);
        }
        return list;
    }
         
    private boolean analysesLoaded = false;
    private List<AnalystHeader> analystHeaders = null;
       
    List<WellInterp> interps = new LinkedList<WellInterp>();
    private boolean interpsLoaded = false;
    
    List evProjects = new LinkedList();
    boolean evProjectsLoaded = false;
        
    List<LithBase> lithIntervals = null;
    
    public List<LithBase> getLithIntervals() throws SQLException, SBException {
        if(lithIntervals == null) {
            lithIntervals = new LinkedList<LithBase>();
            // Without a connection an empty list is cached, and later calls do not retry the load.
            if(db != null && db.isConnected()) {
                db.getLithdesc();
                loadLithIntervals(lithIntervals, db.lithdesc);
                loadLithQualifiers(lithIntervals, db.lithdesc);
            }
        }
        return lithIntervals;
    }
    
    /**
     * This always rebuilds the intervals and does not call db.getLithdesc(), so db.lithdesc must
     * already be filled.
     */
    public void loadLithology() throws SQLException {
        lithIntervals = new LinkedList<LithBase>();
        loadLithIntervals(lithIntervals, db.lithdesc);
        loadLithQualifiers(lithIntervals, db.lithdesc);
    }
    
    GrainSizeList grainSize = new GrainSizeList();             
    
    Cores cores = null;
    public Cores getCores() throws SQLException, SBException {
        if(cores == null ) {
            cores = new Cores(db);
            if(db != null && db.isConnected()) cores.load(wellID);
        }
        return cores;
    }
    
    List<CoreImage> coreImages = null;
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
    
    public void deleteCoreImage(CoreImage coreImage) throws SBException, SQLException {
        // getCoreImages() must have been called first. The database delete runs before the list
        // removal, so a failed delete leaves the list unchanged.
        if(coreImages == null) throw new SBException("Attempt to delete core image when no images loaded");
        coreImage.delete(wellID);        
        coreImages.remove(coreImage);
        setChanged();            
        notifyObservers(coreImage);
    }

    public CoreImage addCoreImage(double topDepth, double baseDepth, SBImage image) throws SBException, SQLException, FileNotFoundException, IOException {
        if(coreImages == null) throw new SBException("Attempt to add core image when no images loaded");
        CoreImage coreImage = new CoreImage(db, wellID, topDepth, baseDepth, image);
        // The new image goes after every image whose top is at or above its own, which keeps the
        // list ordered by top depth. Inserting top 20 into tops 10, 20, 20, 30 gives index 3.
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
    
    Casing casing = null;
    public Casing getCasing() throws SQLException {
        if(casing == null ) {
            casing = new Casing(db);
            if(db != null && db.isConnected()) casing.load(wellID);
        }
        return casing;
    }
    
    public Casing getCasing(boolean refresh) throws SQLException 
    {
        if(refresh && casing != null) {
            // Observers are detached from the discarded casing before getCasing() loads a fresh
            // one.
            casing.deleteObservers();
            casing = null;
        }
        return getCasing();
    }
    
    Markers markers = null;
    
    public Markers getMarkers() throws SQLException 
    {
        if(markers == null) {
            markers = new Markers(db);
            if(db != null && db.isConnected()) markers.load(wellID);
        }
        return markers;
    }

    TVDList TVD = null;
    TVDList TVDplan = null;
    TWTList TWT = null;
    boolean useDonorSamples = false, useDonorTaxa = false;
    
    void init() {
    }
    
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
    
    public TWTList getTWTlist() throws SQLException { 
        if(TWT == null) {
            TWT = new TWTList(db);
            if(db != null && db.isConnected()) TWT.load(wellID);
        }
        return TWT;
    }
    
    void removeInterp(WellInterp wellInterp) {
        // Only marks the well changed. Observers hear of it at the next notifyObservers call.
        if(interps.remove(wellInterp)) {
            setChanged();
        }
    }
    
    public Iterator<WellInterp> getInterpIterator() {return interps.iterator(); }
    
    /**
     * Throws rather than returning null. queryInterp relies on this to detect an interpretation
     * not yet in the list.
     */
    public WellInterp getInterp(int interpID) throws SBException {        
        for(WellInterp interp : interps) {
            WellInterp thisInterp = interp;
            if(interpID == thisInterp.interpID) return thisInterp;            
        }
        throw new SBException("InterpID: "+interpID+" not found in well: "+this);
    }
    
    /**
     * An interpretation is created and announced only when its ID is not already present. An
     * existing one is returned without notification.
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
    
    public boolean hasInterpLoaded(int interpID) {
        WellInterp thisInterp = null;
        for(int i = 0; i < interps.size(); i++) {
            thisInterp = interps.get(i);
            if(interpID == thisInterp.interpID) return true;            
        }
        return false;
    }
   
   /**
    * The hash is the well ID, so it stays stable only while wellID is unchanged.
    */
   public int hashCode() { return wellID; }
   
   public void deleteAnalyses(AnalystHeader hdr) throws SQLException {
       Statement stmt = db.getDatabase().createStatement();
       try {
           // Image set IDs are read before the TAXONOCC rows are deleted, because after the delete
           // nothing is left to find them by. The analysis header row is deleted last.
           String sql = "SELECT DISTINCT image_set_id FROM "+db.DBTableName("TAXONOCC") + 
                   " WHERE well_id="+wellID+" AND analy_id="+hdr.getAnalyID();           
           List<Integer> imageSetIDs = new LinkedList<Integer>();
           ResultSet rs = stmt.executeQuery(db.modQuery(sql));
           while(rs.next()) imageSetIDs.add(rs.getInt("image_set_id"));           
           sql = "DELETE FROM "+db.DBTableName("TAXONOCC") + 
                   " WHERE well_id="+wellID+" AND analy_id="+hdr.getAnalyID();
           stmt.executeUpdate(db.modQuery(sql));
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
       // samples and analystHeaders must already be loaded here. Memory is only updated after
       // every database statement succeeded.
       Iterator<Sample> it = samples.iterator();
       Sample changedSample = null;
       while(it.hasNext()) {
           Sample sample = it.next();
           sample.removeDtl(hdr.getAnalyID());
           // Only the last sample found changed is kept, so only that sample notifies its
           // observers below.
           if(sample.hasChanged()) changedSample = sample;
       }
       Iterator<AnalystHeader> itH = analystHeaders.iterator();
       while(itH.hasNext()) {
           // Headers are matched by identity, not by analysis ID.
           if(itH.next() == hdr) itH.remove();
       }
       setChanged();
       notifyObservers();
       if(changedSample != null) changedSample.notifyObservers();
   }
   
   public int getAnalysesOccs(AnalystHeader hdr) throws SBException, SQLException {
       int nOccs = 0;
       Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator();
       while(it.hasNext()) {
           Smpdtl dtl = it.next();
           if(dtl.getAnalyID() == hdr.getAnalyID()) nOccs++;
       }
       return nOccs;
   }
   
   public boolean setAnalystHeader(AnalystHeader hdr, double top, double base, 
           Date from, Date to, String comments, int envSchID, int abnSchID, Color colour) throws SQLException, SBException {
       boolean updated = false;
       EnvScheme envSch = null;
       if(envSchID > 0) envSch = db.getEnvScheme(envSchID);
       AbnScheme abnSch = null;
       if(abnSchID > 0) abnSch = db.getAbnScheme(abnSchID, true);
       Iterator<Smpdtl> it = getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber()).iterator();
       // 99999.0 marks that no matching detail was found, so top is only replaced when at least
       // one detail matched. baseTemp starts at 0, so base can only be raised.
       double topTemp = 99999.0;
       double baseTemp = 0.0;
       while(it.hasNext()) {
           Smpdtl dtl = it.next();
           if(dtl.getAnalyID() == hdr.getAnalyID()) {
               // from and to are widened to cover the earliest and latest creation dates of the
               // matching details. Any widening makes the method return true.
               if(dtl.getCreated()!= null && (from == null || dtl.getCreated().before(from))) {
                   updated = true;
                   from = dtl.getCreated();
               }
               if(dtl.getCreated() != null && (to == null || dtl.getCreated().after(to))) {
                   updated = true;
                   to = dtl.getCreated();
               }
               double depth = dtl.getSample().getDepth();
               if(depth < topTemp) topTemp = depth;                   
               if(depth > baseTemp) baseTemp = depth;                   
           
               // Every matching detail's proximal and distal class must fit within the new
               // scheme's class count. A violation throws before hdr.update, so nothing is
               // written.
               if(envSch != null) {
                    if(dtl.getProximal() > envSch.getNClasses())
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
                    if(dtl.getDistal() > envSch.getNClasses())
                        throw new SBException("Cannot assign palaeoenvironment scheme because sample data environment falls outside new scheme");
               }
               if(! dtl.checkSubjAbunds(abnSch))
                   throw new SBException("Abundance scheme not appropriate for existing abundance data in sample set in depth: "+dtl.getSample());
           }
       }
       // Top moves to the shallowest sample depth when that is deeper than the given top. Base
       // moves to the deepest sample when deeper than the given base. Example: top 100, base 200,
       // samples 150 to 250 give top 150, base 250.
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
   
  public Iterator<AnalystHeader> getAnalystHeaderIterator() throws SQLException {
      return getAnalystHeaders().iterator(); 
  }
  
  public AnalystHeader addAnalystHeader(String analyst, char discID, int analyNumber, Double top, Double base, 
          Date from, Date to, String comments, int envSchID, int abnSchID, Color colour) throws SQLException, SBException {
      // The duplicate check loads the headers, so analystHeaders is non-null when the new header
      // is added.
      if(getAnalystHeader(analyst, discID, analyNumber, false) != null)
          throw new SBException("Analyst Header already exists");
      AnalystHeader hdr = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID), analyNumber,
              from, to, top, base, comments, envSchID, abnSchID, colour);
      analystHeaders.add(hdr);            
      setChanged();
      notifyObservers(hdr);
      return hdr;
  }
  
   void addAnalystHeader(AnalystHeader hdr) throws SBException, SQLException {
      // The lookup also loads the headers before the add below.
      if(getAnalystHeader(hdr.getAnalyst(), hdr.getDiscID(), hdr.getAnalyNumber(), false) != null)
          throw new SBException("Analyst Header already exists");
      analystHeaders.add(hdr);        
  }
  
  public void setAnalystHeader(AnalystHeader hdr, String analyst, char discID, int analyNumber) throws SQLException, SBException {
      AnalystHeader existing = getAnalystHeader(analyst, discID, analyNumber, false);
      // Renaming to the key the header already holds is allowed. Only a different header with that
      // key is rejected.
      if(existing != null && existing.getAnalyID() != hdr.getAnalyID())
          throw new SBException("Cannot update analyst header details - header already exists");
      hdr.updateDetails(wellID, db.getUserID(analyst), Discipline.getDisc(discID), analyNumber);        
      setChanged();
      notifyObservers(hdr);
  }

  public AnalystHeader getAnalystHeader(String analyst, char discID, int analyNo, boolean create) throws SQLException, SBException {
       loadAnalystHeaders();
       Iterator it = analystHeaders.iterator();
       AnalystHeader aHead = null;
       while(it.hasNext()) {
           AnalystHeader aHeader = (AnalystHeader) it.next();
           // analyst must be non-null. It is compared with equals, and disc ID and number exactly.
           if(analyst.equals(aHeader.getAnalyst()) && discID == aHeader.getDiscID()&& analyNo == aHeader.getAnalyNumber()) {
               aHead = aHeader;
               break;
           }
       }
       if(aHead == null && create) {
           // A created header is added to the list without notifying observers.
           aHead = new AnalystHeader(db, wellID, analyst, Discipline.getDisc(discID), analyNo, analystHeaders.size() );
           analystHeaders.add(aHead);
       }
       return aHead;
  }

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
       
    public char getPrefUnits(char units) {
        // 'D' stands for the well's own units.
        if(units == 'D') units = header.getWellUnits(); //Units are in metres or feet                        
        return units;
    }
    
   
    String wellCode() {return header.getWellCode();}
    char type() {return header.getType(); }
    
    void updateSampleAnalyst(boolean saveToDatabase, int sampID, char discID, int analyst, int newAnalyst) 
        throws SQLException, SBException
    {
        // The database updates run before the checks on loaded interpretations below. An exception
        // thrown there comes after these updates have executed.
        if(saveToDatabase)
        {
            Statement stmt = db.getDatabase().createStatement();
            String sql = "UPDATE "+db.DBTableName("igd")+" SET top_analy="+newAnalyst+
                " WHERE top_id="+sampID+" AND top_analy="+analyst;
            stmt.executeUpdate(db.modQuery(sql));            
            sql = "UPDATE "+db.DBTableName("igd")+" SET base_analy="+newAnalyst+
                " WHERE base_id="+sampID+" AND base_analy="+analyst;
            stmt.executeUpdate(db.modQuery(sql));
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
                // Any loaded biocomment or zone boundary still tied to this sample, discipline and
                // analyst blocks the change.
                if((biocom.getTopID() == sampID || biocom.getBaseID() == sampID) && biocom.getDiscID() == discID
                    && biocom.getAnalyst() == analyst) throw new SBException("Can't update biocom analyst");
            }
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
    
 
    public void fillInterpCombo(JComboBox combo)
    {
        combo.removeAllItems();
        Iterator it = interps.iterator();
        while (it.hasNext()) combo.addItem(it.next());
    }
    
   
    public void loadInterps() throws SQLException, SBException {loadInterps(db.getInterpHdrs()); }
    public void loadInterp(WellInterp wellInterp) throws SQLException, SBException {
        // Samples are loaded before the interpretation, and sample ages for it afterwards.
        getSamples();
        wellInterp.load(this);    
        loadSampleAges(wellInterp.interpID);
    }
    
    private void queryInterp(Statement stmt, HashMap<Integer, InterpHdr> interpHdrs, String tableName) throws SQLException {
        String sql = "SELECT DISTINCT interp_id FROM "+db.DBTableName(tableName)+
                 " WHERE well_id="+wellID;
         ResultSet rs = stmt.executeQuery(db.modQuery(sql));
         int interpID = 0;
         while (rs.next())
         {
             try {             
                // interpID is assigned inside the call, so the catch branch adds the ID of this
                // row. An ID found in several tables is added once.
                getInterp(interpID = rs.getInt("interp_id"));
             } catch(SBException se) {                 
                 interps.add(new WellInterp(db, interpID, interpHdrs, type(), false));
             }
         } 
    }
    
    void loadInterps(HashMap<Integer, InterpHdr> interpHdrs) throws SQLException, SBException {
         // The table scan runs once per well, and only for a positive well ID. db must be non-null
         // here.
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
         // Interpretation 0 is always present after this call, even when nothing was loaded.
         getAddInterp(0, interpHdrs); // Allow even if 0 does not exist in database
    }
    
    
    public void loadGrainSize() throws SQLException {
        // Grain size loads only while the list is empty, so repeated calls do not reload it.
        if(wellID >0 && grainSize.size() == 0 && db != null && db.isConnected())
            grainSize.load(db, wellID);
   }
}
