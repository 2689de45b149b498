package model2;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.DTMonitor;
import util.MergeStatus;
import util.SB;
import util.SBException;

/**
 * Observers of a well are told about inserted lith intervals. The cores, casing, markers, TVD, TWT
 * and lith lists start as null and are filled by their getters.
 */
public class Well extends Observable implements Comparable{
    final SBdb db;
    int wellID;
    /**
     * Events in these interps can be removed by refreshEventsRange when they have no sample.
     */
    List<WellInterp> interps = new LinkedList<WellInterp>();
    List<LithBase> lithIntervals = null;
    Cores cores = null;
    Casing casing = null;
    Markers markers = null;
    TVDList TVD = null;
    TWTList TWT = null;
    
    void refreshEventsRange(DTMonitor monitor) throws SQLException,SBException {
    	// Start values sit outside any real depth so the first event sets both ends of the range.
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(-99999.0);
    	boolean hasDataLoaded = false;
		for (int ni=0;ni<interps.size();ni++)   {
    		WellInterp in = interps.get(ni);
    		for(Iterator<WellEvent> it=in.events.iterator(); it.hasNext(); ) {
    			WellEvent event = it.next();
    			if (event.getSample()==null) {
    				System.out.println("Warning: null sample found for event: "+event+" in well: "+ this);
    				// Events without a sample are removed from the interp's list for good, through
    				// the iterator so the loop is not disturbed.
    				it.remove();
    				continue;
    			}
    			hasDataLoaded=true;
    			// Depths are read in 'M' units, so the range is in those units too.
    			double depth = event.getSample().getDepth('M');
    			if (depth<monitor.getDepthFrom()) monitor.setDepthFrom(depth);
    			if (depth>monitor.getDepthTo()) monitor.setDepthTo(depth);
    			monitor.setHasData(true);
    			monitor.setStatus(MergeStatus.merge(monitor.getStatus(),event.status));
    		}
    	}
		// The database is queried only when no loaded event had a sample; the range then comes
		// from samples that have events in this well.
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
     * Only resets the range; the data flag and status are left as they were.
     */
    void refreshLOCRange(DTMonitor monitor) throws SQLException {
		monitor.setDepthFrom(99999.0);monitor.setDepthTo(-99999.0);
    }
    
    void refreshCasingRange(DTMonitor monitor) throws SQLException,SBException {
    	// The upper end starts at 0, so a range made only of negative depths keeps 0 as its upper
    	// end.
    	monitor.setDepthFrom(99999.0);monitor.setDepthTo(0.0);
    	boolean hasDataLoaded = false;
    	// Called for its side effect of loading this.casing, which the loop then reads.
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
	    		// Aggregates over zero rows still return one row, with NULLs that getDouble reads
	    		// as 0, so 0/0 is taken as no data.
	    		if (monitor.getDepthFrom()==0.0 && monitor.getDepthTo()==0.0) {
	    			monitor.setHasData(false);
	    		}
	    	} else {
	    		monitor.setHasData(false);
	    	}
	    	stmt.close();
		}
    }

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
    	// Status comes from the whole list, set once after the loop, not merged point by point as
    	// in the other refresh methods.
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
    
	static void deleteWell(final SBdb b,String wellCode) throws SQLException,SBException {
		// An empty code deletes nothing.
		if (wellCode.length()==0) return;
		String sql="SELECT well_id FROM "+b.DBTableName("well_ident")+" WHERE well_code=?";
		sql=b.modQuery(sql);
		PreparedStatement pstmt = b.getDatabase().prepareStatement(sql);
		pstmt.setString(1, wellCode);
		ResultSet rs = pstmt.executeQuery();
		// If no well_ident row matches the code, id stays 0 and every delete below runs with
		// well_id=0; only the chart deletion checks for id > 0.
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
		// When SBWLMB is a view its rows are not deleted here.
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

		// Traces are keyed by curve_id, so they are deleted curve by curve before the LOG_CURVE
		// rows that supply those ids.
		sql="SELECT curve_id FROM "+b.DBTableName("LOG_CURVE")+" WHERE well_id="+id;
		rs = stmt.executeQuery(b.modQuery(sql));
		// A second Statement is needed because running another query or update on stmt would close
		// the curve result set while it is still being read.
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
			sql = "SELECT chart_id FROM "+b.DBTableName("SBCHARTS")+" WHERE well_id="+id;
			rs = stmt.executeQuery(b.modQuery(sql));
			// Separate statement for the same reason: stmt's chart result set is still open during
			// these deletes.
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

		// WELLS is the only table matched on well_code; all the others are matched on the numeric
		// id.
		sql="DELETE FROM "+b.DBTableName("WELLS")+" WHERE well_code ="+SB.DBString(wellCode);
		stmt.executeUpdate(b.modQuery(sql));

  		stmt.close();
	}
	
	//collects the column names of WELLS_MASTER, if the database has that table
	static void loadWellMasterFields(final SBdb b,final List wellMasterFields)
			throws SQLException {
		// Columns are appended to the caller's list, which is not cleared first.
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
	 * Returns null when wellID is not positive or no well matches.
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
	 * Keeps letters, digits, '-' and '_', turns '/' into '-', drops everything else, then
	 * uppercases; "Well 12/3a" gives "WELL12-3A".
	 */
	public static String makeCode(String name) {
		String code="";
		for (int i=0; i<name.length(); i++) {
			char c=name.charAt(i);
			if (Character.isLetterOrDigit(c)) code += c;
			else if (c=='-' || c=='_') code += c;
			else if (c=='/') code += '-';
		}
		// Uppercasing comes before the length check because it can lengthen a string, such as 'ß'
		// becoming "SS".
		code=code.toUpperCase();
		// A code longer than 25 characters is cut to its first 24.
		if (code.length()>25) {
			code=code.substring(0,24);
			System.out.println("Warning: well code truncated");
		}
		return code;
	}

	public void deleteCoredInterval(CoredInterval coredInterval) throws SQLException,SBException {
		cores.delete(db,wellID,coredInterval);
	}
    
    /**
     * One entry per analyst header, in iterator order; duplicate scheme ids are kept.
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
    
    public LinkedList<Integer> getEnvSchemeList() throws SQLException,SBException {
    	LinkedList<Integer> envSchemeList = new LinkedList<Integer>();
    	Well well = this;
    	AnalystHeader H;
		// A header's environment scheme is added at most once, when at least one of its analyses
		// has a positive proximal value; other headers can still add the same id again.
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
    	if (lithIntervals==null) {
    		try {this.getLithIntervals();}
    		catch(Exception ex) {System.out.println("Exception in add lith interval: "+ex.getMessage());}
    	}
    	
    	//insert the new interval at appropriate sorted position in list
    	int insertPoint=0;
    	// Stops at the first entry that sorts after the new one, so an interval with an equal sort
    	// entry goes after the existing ones.
    	for (LithBase lith:lithIntervals) {
    		if (newLith.getSortEntry().compareTo(lith.getSortEntry())<0) break;
    		insertPoint++;
    	}    		
    	if (insertPoint==lithIntervals.size()) lithIntervals.add(newLith);
    	else lithIntervals.add(insertPoint, newLith);

    	// Observable only notifies when setChanged was called first; observers receive the
    	// inserted interval.
    	this.setChanged();
    	this.notifyObservers(newLith);
    		
    }

}
