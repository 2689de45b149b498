package model2;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * One well's data keyed by wellID. Sample, lithology, casing, core, marker and true-depth lists
 * start as null and are filled on demand by their getters. Changes call setChanged, and
 * storeLithology is the only method shown here that notifies observers.
 */
public class Well extends Observable implements Comparable {
    final SBdb db;
    Coreshift coreShift;
    
    int wellID = 0;
    
    WellHeader header = new WellHeader();
    private List<Sample> samples = null;

    private boolean analysesLoaded = false;
    List<WellInterp> interps = new LinkedList<WellInterp>();
    List<LithBase> lithIntervals = null;
    Cores cores = null;
    
    Casing casing = null;
    
    Markers markers = null;
    
    TVDList TVD = null;   
    
    void insertLithInterval(LithQualifier newLith) {
        // A load failure is only printed. The loop below then needs lithIntervals to be non-null.
        if (this.lithIntervals==null){
            try{
                this.getLithIntervals();
            }catch (Exception e){
                System.out.println("Exception in add lith interval: " + e.getMessage());
            }
        }
        int insertPoint=0;
        // The list is kept ordered by sort entry. The new entry goes after any entries with an
        // equal key, so repeated inserts of equal keys keep their arrival order.
        for (LithBase lith : this.lithIntervals)
            if (newLith.getSortEntry().compareTo(lith.getSortEntry()) < 0) { break; } else { insertPoint++; }
        
        this.lithIntervals.add(insertPoint, newLith);
    }
    
    public LithBaseEdit deleteLithBase(LithBase lithBase) throws SQLException, SBException {
        LithBaseEdit edit = new LithBaseEdit(lithBase,null);
        edit.doEdit();
        return edit;
    }
    
    /**
     * Deletes all lithology intervals of this well from the database and clears the list.
     */
    void deleteLithIntervals() throws SQLException {
        // The database delete runs before the list is cleared, so a failing delete leaves the
        // in-memory list intact.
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
     * When the database is not connected, only the in-memory list changes. When it is connected,
     * each row is deleted before the base is removed from the list, so a base missing from the
     * list throws after its row has already been deleted.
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
    
    
    public double getDepth(Sample sample, char units, boolean correctCores, boolean correctCuttings) throws SQLException, SBException {
        // && binds tighter than ||, so cuttings ("CU") are corrected only when correctCuttings is
        // set, and cores ("CO") only when correctCores is set. All other sample types are never
        // corrected.
        if (sample.getType().equals("CU") && correctCuttings || sample.getType().equals("CO") && correctCores) {
            // The corrected depth is converted with SB.convFromM, while the uncorrected branch
            // uses the sample's own unit conversion.
            return SB.convFromM(this.getCorrectedDepth(sample.getDepth()),units);
        } else {
            return sample.getDepth(units);
        }
    }

    public double getDepth(Sample sample, boolean correctCores, boolean correctCuttings) throws SQLException {
        if (sample.getType().equals("CU") && correctCuttings || sample.getType().equals("CO") && correctCores) {
            return this.getCorrectedDepth(sample.getDepth());
        } else {
            return sample.getDepth();
        }
    }
    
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
       
    public double getCorrectedDepth(double depth) throws SQLException {
        // Only wells whose header type is 'W' are core-shift corrected. Any other type returns the
        // input depth unchanged.
        if (header.getType()!='W') return depth;
        return this.getCoreShift().getCorrectedDepth(depth);
    }
    
    /**
     * Merges workspace casing points into this well, adding only points whose sort entry is not
     * already present. getCasing() is called first so that this.casing is loaded before the
     * comparison.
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
            for (TVDepth dbTVDepth : this.TVD.getList())
                if (Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth()) < 0.0029f) {
                    found=true;
                    break;
                }
            if (!found) this.TVD.add(new TVDepth(wsTVDepth),this.wellID);
        }
    }
    
    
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
     * The field is tested directly rather than through getCoreShift. A well whose shift table has
     * not been loaded takes a copy of the workspace table, and a loaded table has each workspace
     * depth and shift added to it.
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
    
    void checkLithInterval(LithInterval lithInt) throws InvalidFieldException {
        for (LithBase base : lithIntervals)
            if (base instanceof LithInterval) {
                LithInterval i = (LithInterval)base;
                if (i != lithInt) {
                    // Depths are compared as whole thousandths, truncated rather than rounded, so
                    // 12.3456 becomes 12345 and differences below 0.001 are ignored by the overlap
                    // check.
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
     * Intervals are merged in the first pass and qualifiers in the second, so qualifiers are
     * inserted into a list that already holds the new intervals. A new interval is rejected with
     * InvalidFieldException if it overlaps an existing one, and nothing after it is stored.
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
                        // A qualifier counts as a duplicate only if sort entry, lith code,
                        // alignment, type and plot position all match. Differing in any one of
                        // these adds a second qualifier at the same sort entry.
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
        // Observers are notified only for a non-empty input, and receive only the first workspace
        // entry as the argument.
        if (wsLiths.size()>0) {
            this.setChanged();
            this.notifyObservers(wsLiths.get(0));
        }
    }    

    /**
     * Loaded lazily on first use and cached, so later calls return the same object.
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
        // Cores are not loaded here, so a well whose cores have not been fetched reports no core
        // for every depth.
        if (this.cores != null) {
            CoredInterval foundCore = null;
            for (CoredInterval core : this.cores.getList()) {
                // This assumes cores are ordered by depth. Where cores touch, the deeper one wins:
                // with cores 100-110 and 110-120, depth 110 matches the first, does not stop the
                // scan because its base is not greater than 110, then matches the second and
                // returns it.
                if (core.getTopDepth() <= depth && core.getBaseDepth() >= depth)
                    foundCore = core;
                // The scan ends at the first core whose base lies below the depth, because no
                // later core can contain it.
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
    void setAnalysesLoaded() {
        this.analysesLoaded=true;
    }
    

    Curves curves = null;
    
    /**
     * Built on first use with this well as owner and reused afterwards.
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
        
        Statement stmt = this.db.getDatabase().createStatement();
        String sql;

        /* Copy the donor's analyses to the target sample
         */
        sql = "INSERT INTO " + db.DBTableName("SMPDTL") +
                " (well_id,samp_id,analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal," + Audit.sqlFieldString() + ")" +
                " SELECT well_id," + target.getSampID() + ",analy_id,picker,source,barren,fov,weight,coarse,medium,fine,notes,proximal,distal," +
                Audit.sqlFieldString() + " FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
            // Duplicates the donor's analysis rows under the target's sample id, then moves taxon
            // occurrences, and only then deletes the donor's rows. mergeSampleCheckConflicts
            // reports the case where both samples already hold the same analy_id.
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET samp_id=" + target.getSampID() + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
            stmt.executeUpdate(db.modQuery(sql));
        sql = "DELETE FROM " + db.DBTableName("SMPDTL") + " WHERE samp_id=" + donor.getSampID() + " AND well_id=" + this.wellID;
            stmt.executeUpdate(db.modQuery(sql));
            
            // Interval references are rewritten on both top_id and base_id, so an interval bounded
            // by the donor at either end now points at the target.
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
        // The in-memory objects are updated only after all table rewrites. If an update throws,
        // the sample list and interpretations still hold the donor.
        donor.delete(this.wellID);

        target.mergeAnalyses(donor);

        this.samples.remove(donor);
        
        // Each interpretation repeats the donor-to-target substitution on its own loaded data.
        for (WellInterp wellInterp : this.interps) {
            wellInterp.mergeSamples(donor,target);
        }
                
            this.setChanged();
    }
    
    /**
     * Returns a message for the first table in which both samples hold rows that would collide
     * after a merge, or null if no table does. Every query joins the table to itself on the two
     * sample ids within this well.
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
        // Only the first colliding row is examined. A biozone pair from different schemes lets the
        // check go on to the remaining tables.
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
}
