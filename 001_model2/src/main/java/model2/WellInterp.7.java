package model2;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.DTMonitor;
import util.InvalidFieldException;
import util.MergeStatus;
import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
  * Data structure containing all the interpretation data for a well.  This class is concerned with the storage 
  * of well interpretation data, and its retrieval from the database and unloading of data.
  */
public class WellInterp extends Observable {

	SBdb SB_2; 
    int interpID;

    //~ Instance variables *******************************
    List<IGDIntervalZone> chrono = new LinkedList<>();
    List<IGDIntervalZone> biozone = new LinkedList<>();
    List<Biocom> comments = new LinkedList<>();
    List<IGDIntervalEnv> envs = new LinkedList<>();

    //initialise these latter ones to null, so that it's clear that they have 
    //not been loaded from database
    List<WellEvent> events = null;
    List<SQPick> picks = null;
    List<Intcom> intcoms = null;

    LOC loc = null;

	/** unload the data of specified type.  Do nothing except for interpreted data types
	 * @param dType is for data to be unloaded
	 * @throws SBException
	 */
	 void unloadData(int dType)  throws SBException{
		// Only the listed codes unload anything; every other code, 13 included, is ignored.
		switch (dType) {
		case 3:	  unloadBCM('M');
		break;
		case 5:	   unloadBCM('N');
		break;
		case 7:		 unloadBCM('P');
		break;
		case 9:	 unloadBCM('A');
		break;
		case 10:
		case 11:
		case 12:			 unloadIGD(IGDInterval.dType2IGDtype(dType));
         break;
		case 14:				 unloadPicks();
		break;
		case 15:			 unloadEnv();
		break;
		case 16:		 unloadEvents();
		break;
		case 17:		 unloadLOCs();
		break;
        case 18:		 unloadIntcoms();
		break;
		default :
		break;
	}
	}
	
	/** remove all the IGD intervals of specified igdType from list of loaded data
	 * @param igdType is type of interval
	 */
	 void unloadIGD(int igdType) {
	        getIGDList(igdType,0).clear();
	    }
	
	/** unload all the events loaded from database
	 */
	 void unloadEvents() {if (events!=null) events.clear();}
	 

	 /** unload loc
	 */
	 void unloadLOCs() {loc= null;}
	 
	 /** remove all intcomments from intcoms.
     */
	 void unloadIntcoms() {if (intcoms!=null){intcoms.clear();intcoms = null;}}
	
	 /** remove all picks from picks.
	    */
		 void unloadPicks() {if (picks!=null){picks.clear();picks = null;}}
		 

	 public Intcom addIntcom(Well well, Intcom.Builder builder)
             throws InvalidFieldException, SQLException {
         // The overlap check runs before anything is built or inserted, so a rejected intcom
         // changes nothing.
         checkOverlap(builder, null);
         Intcom intcom;
         if (SB_2.isConnected()) {
             intcom = builder.build(well.wellID, interpID);
         } else {
             intcom = builder.build();
         }
         insert(intcom);
         // This only marks the object changed; observers hear of it only when a caller invokes
         // notifyObservers.
         setChanged();
         return intcom;
     }

     public Intcom updateIntcom(Intcom original, int wellID, double topDepth, double baseDepth, String comment)
             throws InvalidFieldException, SQLException {
         Intcom.Builder builder =
                 new Intcom.Builder(SB_2, topDepth).baseDepth(baseDepth).comments(comment);
         // The original is passed so it is not counted as overlapping its own replacement.
         checkOverlap(builder, original);
         // The database row is removed before the replacement is built and inserted. intcoms must
         // already be loaded.
         original.delete(wellID, interpID);
         Intcom intcom = builder.build(wellID, interpID);
         intcoms.remove(original);
         insert(intcom);
         setChanged();
         return intcom;
     }

     public void deleteIntcom(int wellID, Intcom intcom)
             throws SQLException {
         if (intcom == null) {
             throw new IllegalArgumentException("Illegal argument to deleteIntcom: wellID is " + wellID + (intcom == null ? ", intcom is "
                     + intcom : ""));
         }
         // When not connected, only the in-memory list changes and wellID is not checked.
         if (SB_2 != null && SB_2.isConnected()) {
             if (wellID < 1) {
                 throw new IllegalArgumentException("Illegal argument to deleteIntcom: wellID is " + wellID + (intcom == null ? ", intcom is "
                         + intcom : ""));
             }
             intcom.delete(wellID, interpID);
         }
         intcoms.remove(intcom);
         setChanged();
     }

     public void deleteIntcoms(int wellID) throws SQLException {
         // Removes every intcomment of this interpretation for the well. The in-memory list is
         // cleared to match and must be non-null.
         String sql =
                 "DELETE FROM " + SB_2.DBTableName("INTCMMNTS")
                         + " WHERE interp_id=" + interpID + " AND well_id="
                         + wellID;
         Statement stmt = SB_2.getDatabase().createStatement();
         stmt.executeUpdate(SB_2.modQuery(sql));
         stmt.close();
         intcoms.clear();
         setChanged();
     }

	 /** Computes best description of stratigraphy for current well interpretation at nominated sample depth.
	    */

	 String getStratigraphy(double depth) throws SBException {
	    	String strat ="";
	    	int hier = 0;
	    	//search chrono zones, finding deepest level with interval containing current depth
	    	for( IGDIntervalZone z :chrono){
	    		// Both ends are inclusive. The zone with the highest hier wins, and ties keep the
	    		// earlier zone. Zones with hier 0 or less are never chosen.
	    		if((z.getTopSample().getDepth() <=depth) && (z.getBaseSample().getDepth() >=depth)
	    				&& (z.getHier()>hier)) {
	    			strat = z.toString();
	    			hier=z.getHier();
	    		}
	    	}
	    	
	    	//search biozones, finding deepest level with interval containing current depth
	    	hier = 0;
	    	String bzString = "";
	    	for( IGDIntervalZone z :biozone){
	    		if((z.getTopSample().getDepth() <=depth) && (z.getBaseSample().getDepth() >=depth)
	    				&& (z.getHier() > hier)) {
	    			bzString = z.toString();
	    			hier = z.getHier();
	    		}
	    	}	
	    	//append biozone after chrono zone
	    	if (!bzString.isEmpty()) {
	    		if (!strat.isEmpty()) {strat = strat+",";}
				strat = strat+bzString;
	    	}
			
			return strat;
		}
	 
	 /** Store all of specified data types for one well.  Uses wsWellInterp to access data held in workspace.
	    * For the moment can only cope with LOC data and interpreted data .
	    */
	   void store(WellInterp wsWellInterp, int wellID, List<Integer> dataTypes, SBdb workSpace) throws SBException, SQLException  {
	    	for (int dType : dataTypes){
	    		switch (dType) {
	    		case 3:
	    		case 5:
	    		case 7:
	    		case 9:	   storeComments(wsWellInterp, wellID, SBdb.dt2discID(dType));
	    		break;
	    		case 10:	   storeZones(wsWellInterp, wellID, dType);
	    		break;
	    		case 11:	   storeZones(wsWellInterp, wellID, dType);		  
	    		break;
	    		case 12:		   storeZones(wsWellInterp, wellID, dType);		  
	    		break;
	    		// Throwing here stops the remaining data types; types earlier in the list are
	    		// already stored.
	    		case 13:	   throw new SBException("Attempt by wellInterp to store DTSEQUENCE type");		  
	    		case 14:	   storeSqpicks(wsWellInterp,wellID);
	    		break;
	    		case 15:		   storeEnvs(wsWellInterp, wellID);		  
	    		break;
	    		case 16:	   storeEvents(wsWellInterp, wellID, workSpace);		  
	    		break;
	    		case 17:		   storeLOC(wsWellInterp, wellID);		  
	    		break;
	    		case 18:	   storeIntcom(wsWellInterp,wellID);
	    		break;
	    		default: { //for the moment can only deal with interpreted data
	    			// Codes not handled above are skipped. Only interpreted types print a message.
	    			if (SBdb.isInterpDataType(dType)) 
	    				System.out.println("Cannot store interpeted data type: "+dType);
	    		}

			break;
	    		}
	    	} 
	    	
	    }
			
	/**
	 * @param wsWellInterp
	 * @param wellID
	 * @param discID
	 * @throws SBException
	 * @throws SQLException 
	 */
	public void storeComments(WellInterp wsWellInterp, int wellID, char discID) 
			throws SBException, SQLException {

		for (Biocom wsBiocom: wsWellInterp.getComments()) {
			// Only comments with the requested discriminator are considered; a comment is matched
			// against the first functionally equivalent stored one.
			if (wsBiocom.getDiscID() == discID)  {
				Biocom dbBiocom = null;		
				for (Biocom db : comments){
					if (wsBiocom.isFuncEquivalent(db)){
						dbBiocom = db;
						break;
					}
				}
				if (dbBiocom==null) { //wsBiocom doesn't match any in db 
					dbBiocom = Biocom.copyToDatabase(wsBiocom, SB_2);
					dbBiocom.store(wellID,interpID);
					insertBiocom(dbBiocom);
					wsBiocom.status = Biocom.STORED;
					setChanged();
					}
				else { //workspace comment matches stored one -should we update?
					// Only PARTSTORED matches are written. The workspace comment's status is not
					// changed afterwards, unlike storeZones.
					if (wsBiocom.getStatus() ==Biocom.PARTSTORED) {
						// workspace comment was derived from stored one and hasn't been stored since the change, so update database
						Biocom dbNewBiocom = Biocom.copyToDatabase(wsBiocom, SB_2);
						dbBiocom.update(dbNewBiocom, wellID,interpID);
						setChanged();
					}
				}
			}
		}
	}
	/** overloaded version of storeZones to take copy of workspace data type
	 * @param wsWellInterp
	 * @param wellID
	 * @param dType  interpreted data type
	 */
	public void storeZones(WellInterp wsWellInterp, int wellID, int dType)
			throws SBException, SQLException {
		storeZones(wsWellInterp.getIGDList(IGDInterval.dType2IGDtype(dType)),wellID,dType);
		
	}

	/**
	 * @param wsZones
	 * @param wellID
	 * @param dType
	 * @throws SQLException 
	 * @throws SBException 
	 */
	public void storeZones(List<IGDIntervalZone> wsZones, int wellID, int dType)
			throws SBException, SQLException {
		List<IGDIntervalZone> toStore = new LinkedList<>();
		// Starts from the stored zones, so each new zone is checked against those and against the
		// new zones already accepted in this batch.
		List<IGDIntervalZone> toCheck = new LinkedList<>(getIGDList(IGDInterval.dType2IGDtype(dType)));
		//loop through all workspace data, finding ones not in db as IGDIntervalZones 
		for (IGDIntervalZone wsZone: wsZones) {
			IGDIntervalZone dbZone = null;		
			for (IGDIntervalZone db : getIGDList(IGDInterval.dType2IGDtype(dType))){
				if (wsZone.isFuncEquivalent(db)){
					dbZone = db;
					break;
				}
			}
			if (dbZone!=null) { //workspace interval matches stored one -should we update?
				if (wsZone.getStatus() ==SbugsStatus.PARTSTORED) {
					// workspace  was derived from stored one and hasn't been stored since the change, so update database
					dbZone.update(wsZone, wellID,interpID);
					wsZone.status = IGDInterval.STORED;
					setChanged();
				}
			} else { //data doesn't exist in db, so create new one 
					dbZone = new IGDIntervalZone(SB_2,wsZone);
					try {
						// Every overlap check runs before any new zone is written. An overlap
						// therefore stores none of the new zones, although PARTSTORED updates made
						// earlier in this loop remain.
						checkOverlap(toCheck,  IGDIntervalZone.Builder.copyOf(dbZone) , null, true);
					} catch (InvalidFieldException e) {
						// Only the message is carried over; the original exception is not kept as
						// the cause.
						throw new SBException(e.getMessage());
					}
					toCheck.add(dbZone);
					toStore.add(dbZone);
				}
			
		}
		//loop through all the intervals to be stored, storing each then marking it stored 
		for (IGDIntervalZone zone: toStore) {
			zone.store(wellID,interpID);
			zone.status = IGDInterval.STORED;
        }
		//loop through all the stored intervals, inserting them into this interpretation 
		for (IGDIntervalZone zone: toStore) {	
			insertZone(zone);
			setChanged();
		}
	}

	/**
	 * @param wsWellInterp
	 * @param wellID
	 * @throws SQLException 
	 * @throws SBException 
	 */
	void storeEnvs(WellInterp wsWellInterp, int wellID)
			throws SBException, SQLException {
		//loop through all workspace data, finding ones not in db as IGDIntervalEnvs 

		for (IGDIntervalEnv ws: wsWellInterp.envs) {
			IGDIntervalEnv dbEnv = null;		
			for (IGDIntervalEnv db : envs){
				if (db.isFuncEquivalent(ws)){
					dbEnv = db;
					break;
				}
			}
			if (dbEnv!=null) { //workspace interval matches stored one -should we update?
				if (ws.getStatus() ==IGDInterval.PARTSTORED) {
					// workspace  was derived from stored one and hasn't been stored since the change, so update database
					dbEnv.update(ws, wellID,interpID);
					ws.status = IGDInterval.STORED;
					setChanged();
				}
			} 
			else { //data doesn't exist in db, so create new one 
					// Unlike the list variant, there is no overlap check. Each new interval is
					// inserted at once, so later workspace intervals are matched against it too.
					dbEnv = new IGDIntervalEnv(SB_2,ws);
					dbEnv.store(null,wellID,interpID);
					insertEnv(dbEnv);
					// The status set here belongs to the new database copy; the workspace interval
					// keeps its own status.
					dbEnv.status = IGDInterval.STORED;
					setChanged();
				}
		}
	}

	/** variant of storeEnvs allowing for storage of arbitrary set of env. intervals
	 * @param envs list of intervals to stored
	 * @param wellID
	 * @throws SQLException 
	 * @throws SBException 
	 */
	public void storeEnvs(List<IGDIntervalEnv> envs, int wellID) throws SBException, SQLException{
	
		List<IGDIntervalEnv> toStore = new LinkedList<>();
		// Starts empty, so new intervals are checked only against each other in this batch, not
		// against intervals already stored.
		List<IGDIntervalEnv> toCheck = new LinkedList<>();
		//loop through all workspace data, finding ones not in db as IGDIntervalEnvs 
		for (IGDIntervalEnv wsZone: envs) {
			IGDIntervalEnv dbZone = null;		
			for (IGDIntervalEnv db : getEnvs()){
				if (wsZone.isFuncEquivalent(db)){
					dbZone = db;
					break;
				}
			}
			if (dbZone!=null) { //workspace interval matches stored one -should we update?
				if (wsZone.getStatus() ==SbugsStatus.PARTSTORED) {
					// workspace  was derived from stored one and hasn't been stored since the change, so update database
					dbZone.update(wsZone, wellID,interpID);
					wsZone.status = IGDInterval.STORED;
					setChanged();
				}
			} else { //data doesn't exist in db, so create new one 
					dbZone = new IGDIntervalEnv(SB_2,wsZone);
					try {
						checkOverlap(toCheck,  IGDIntervalEnv.Builder.copyOf(dbZone) , null, true);
					} catch (InvalidFieldException e) {
						throw new SBException(e.getMessage());
					}
					toCheck.add(dbZone);
					toStore.add(dbZone);
				}
			
		}
		//make one statement for storing all of them
		Statement stmt = SB_2.getDatabase().createStatement();
		
		//loop through all the intervals to be stored, storing each then marking it stored 
		for (IGDIntervalEnv zone: toStore) {
			zone.store(stmt, wellID,interpID);
			zone.status = IGDInterval.STORED;
        }
		//loop through all the stored intervals, inserting them into this interpretation 
		for (IGDIntervalEnv zone: toStore) {	
			insertEnv(zone);
			setChanged();
		}
		stmt.close();
	}

	
	/**
	 * @param wsWellInterp
	 * @param wellID
	 * @throws SQLException 
	 * @throws SBException 
	 */
	void storeIntcom(WellInterp wsWellInterp, int wellID)
			throws SBException, SQLException {
		if (wsWellInterp.intcoms != null) {
			// Called before the loop, which reads the intcoms field directly.
			getIntcoms();
			for (Intcom ws: wsWellInterp.intcoms) {
				Intcom dbIntcom = null;		
				for (Intcom db : intcoms){
					// Intcoms are matched by sort entry, not by functional equivalence. A match is
					// only logged and never updated.
					if (db.getSortEntry().equals(ws.getSortEntry())) {
						dbIntcom = db;
						break;
							}
						}
					if (dbIntcom!=null) {		
					//	ws matches a database one, so no updating is done
						System.out.println("WellInterp.storeIntcom:attempt to udpate");
					}
					 else { //no matching database one, so create new database one
							dbIntcom = new Intcom(ws, SB_2);
							dbIntcom.store(wellID,interpID);
							insert(dbIntcom);
							setChanged();
							}
						}
					}
		}

	/**
     * @param wsWellInterp
     * @param wellID
     * @throws SQLException 
     * @throws SBException 
     */
    void storeSqpicks(WellInterp wsWellInterp, int wellID)
            throws SBException, SQLException {
        if (wsWellInterp.picks != null) {
        	getSQPicks();
            for (SQPick ws: wsWellInterp.picks) {
            	SQPick dbPick = null;		
            	for (SQPick db : picks){
            	    if (ws.isFuncEquivalent(db)) {
        	    	    dbPick = db;
        		     break;
                    	}
                }
            	    if (dbPick==null) {
            //no matching database pick, so create new database one
            	    	if (ws.getSurface()!=null && ws.getSurface().getLink()!=null) {
            	    		dbPick = new SQPick(SB_2, ws);
            	    	dbPick.store(wellID,interpID);
            	    	insertPick(dbPick);
            	    	ws.status = SQPick.STORED;
            	    	setChanged();
            	    	} else{
            	    		throw  new SBException("Attempt to store sequence pick with no matched surface: "+ws);
            	    	}
            		} else { 
            	
            		System.out.println("WellInterp.storeSqpick:attempt to udpate");
            		}
                }
            }
        }
	
	/** store event type data in workspace versions of well interpretation data 
	 * @param wsWellInterp stores workspace versions of well interpretation data
	 * @throws SQLException 
	 * @throws SBException 
	 */
	public void storeEvents(WellInterp wsWellInterp, int wellID, SBdb workSpace) throws SBException, SQLException {
		if (wsWellInterp.events != null) {
		getEvents();
		for (WellEvent wsEvent:wsWellInterp.events) {
			WellEvent dbEvent = null;

			//look through database events to see if wsEvent is already there
			for (WellEvent dbE : events){
				if (wsEvent.isFuncEquivalent(dbE)){
					dbEvent = dbE;
					break;
				}
			}
			if (dbEvent!=null) { //wsEvent matches a db one -should we do any updating?
				System.out.println("WellInterp.storeEvents:attempt to udpate");
			} 
			else { //no matching database event, so create new database one
				// Unlike picks, an unlinked event is skipped with a message and the loop goes on.
				if (wsEvent.getEvent().getLink()!=null) {
					copyToDatabase(wsEvent, workSpace, wellID);
				}
				else {
					System.out.println("WellInterp.storeEvents:Can't store unlinked event: "+wsEvent);
				}
			}
		}

	}
	}


/** store workspace version of loc in database
 * @param wsWellInterp
 * @param wellID
 * @throws SQLException 
 * @throws SBException 
 */
void storeLOC(WellInterp wsWellInterp, int wellID) throws SBException, SQLException  {
	// A workspace without a LOC leaves the stored one untouched rather than deleting it.
	if (wsWellInterp.loc==null) {
		return;
	}

	//remove old Loc if need to
	if (loc != null) {
		if (wsWellInterp.loc.equals(loc)) {
			return; //nothing to do
		}
		// The old LOC is deleted before the new one is stored, so the interpretation keeps at most
		// one.
		loc.delete(wellID,interpID);
	}
	
		
	//now put in the new Loc
	loc = new LOC(wsWellInterp.loc, SB_2);
	loc.store(wellID,interpID);
	setChanged();
	
}

/** determine range of depths for loaded intcomments or for whole set of intcomments.  Place result in monitor.
 * If there are no intcomments set monitors hasData to false
 * @param wellID
 * @param envMonitor
 * @throws SQLException
 * @throws SBException
 */
void  refreshIntcomRange(int wellID, DTMonitor envMonitor) throws SQLException, SBException  {
	// Sentinels start the range inverted so the first real depth replaces both ends. If nothing is
	// found, the range stays inverted. If the list is empty and the database is not queried,
	// hasData is left as it was.
	envMonitor.setDepthFrom(99999.0);
	envMonitor.setDepthTo(-99999.0);
	
	// first check if intcoms are loaded on them compute range
	boolean hasDataLoaded = false;
	if (intcoms != null && intcoms.size()>0) {
        for (int i=0; i<intcoms.size(); i++){
        	Intcom intcom = intcoms.get(i);
			hasDataLoaded = true;
			double topDepth = intcom.getTopDepth();
			double baseDepth = intcom.getBaseDepth();
			// A base above its top is treated as a point at the top. For example, top 1200 and
			// base 1100 counts as 1200 to 1200.
			if (baseDepth<topDepth) baseDepth = topDepth;
			if (topDepth < envMonitor.getDepthFrom())
				envMonitor.setDepthFrom(topDepth);
			if (baseDepth > envMonitor.getDepthTo())
				envMonitor.setDepthTo(baseDepth);
			envMonitor.setHasData(true);
		}
	}
	
	//now look in database for intcoms
	
	if (!hasDataLoaded &&  wellID > 0 && SB_2.isConnected()) { //only query database if connected and no data loaded
		double depth;
		// prepare to execute query
		String sql =
			"SELECT max(top_depth) as maxtop,max(base_depth) as maxbot,min(base_depth) "+
			"as minbot,min(top_depth) as mintop FROM "+
			 SB_2.DBTableName("INTCMMNTS")+" WHERE well_id="+wellID+
			" AND interp_id="+interpID;
		 sql = SB_2.modQuery(sql);
	
		Statement stmt = SB_2.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			depth = rs.getDouble("maxtop");
			 envMonitor.setDepthTo(rs.getDouble("maxbot"));
			
			 // The deepest top can lie below the deepest base when bases are NULL or shallower, so
			 // the range takes whichever is deeper.
			 if (depth > envMonitor.getDepthTo()) envMonitor.setDepthTo(depth);
			depth = rs.getDouble("minbot");
			envMonitor.setDepthFrom(rs.getDouble("mintop"));
			// A minimum base of 0 usually comes from NULL base depths, so it may only pull the
			// range's top shallower when it is positive. For example, mintop 1000 and minbot 0
			// gives a top of 1000.
			if (depth > 0) {
				 if (depth<envMonitor.getDepthFrom())envMonitor.setDepthFrom(depth);
			}
			envMonitor.setHasData(true);
			// An aggregate over no matching rows still returns one row of NULLs, and getDouble
			// reads NULL as 0. A range of exactly 0 to 0 is therefore taken to mean the well has
			// no intcomments.
			if (envMonitor.getDepthFrom() == 0 && envMonitor.getDepthTo() == 0) {
				envMonitor.setHasData(false);
			}
		} else {
			envMonitor.setHasData(false);
		}
		stmt.close();
	}
	
}
	/** determine range of depths for loaded sqpicks or for whole set of sqpicks.  Place result in monitor.
	 * If there are no sqpicks set monitors hasData to false.
	 * @param wellID
	 * @param monitor  to monitor the range
	 * @throws SQLException
	 * @throws SBException
	 */
	void refreshSqpickRange(int wellID, DTMonitor monitor) throws SQLException, SBException  {
		monitor.setDepthFrom(99999.0);
		monitor.setDepthTo(-99999.0);

		// first check if picks loaded on them compute range
		boolean hasDataLoaded = false;
		if (picks != null && picks.size() >0) {
	        for (int i=0; i<picks.size(); i++){
	        	SQPick pick = picks.get(i);
				hasDataLoaded = true;
				double depth = pick.getSample().getDepth('M');
				if (depth < monitor.getDepthFrom())
					monitor.setDepthFrom(depth);
				if (depth > monitor.getDepthTo())
					monitor.setDepthTo(depth);
				monitor.setHasData(true);
			}
		}

		//now look in database for sqpicks
		if (!hasDataLoaded &&  wellID > 0 && SB_2.isConnected()) { //only query database if connected and no data loaded
			double depth;
			// prepare to execute query
			String sql =
				"SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) "+
				"as minbot,min(s.top_depth) as mintop FROM "+
				SB_2.DBTableName("samples")+" s,"+SB_2.DBTableName("SQPICK")+" b"+
				" WHERE s.well_id="+wellID+
				" AND s.samp_id=b.samp_id AND s.well_id=b.well_id"+
				" AND interp_id="+interpID;
			 sql = SB_2.modQuery(sql);
			Statement stmt = SB_2.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				depth = rs.getDouble("maxtop");
				 monitor.setDepthTo(rs.getDouble("maxbot"));
				 if (depth > monitor.getDepthTo()) monitor.setDepthTo(depth);
				depth = rs.getDouble("minbot");
				monitor.setDepthFrom(rs.getDouble("mintop"));
				if (depth > 0) {
					 if (depth<monitor.getDepthFrom())monitor.setDepthFrom(depth);
				}
				monitor.setHasData(true);
				// As for intcomments, NULL aggregates read as 0 and a 0 to 0 range means no picks.
				if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0) {
					monitor.setHasData(false);
				}
			} else {
				monitor.setHasData(false);
			}
			stmt.close();
		}

		
		
	}

		/** determine range of depths for loc.
		 * If there are no loaded nodes set monitors hasData to false
		 * @param wellID
		 * @param monitor
		 * @throws SQLException
		 * @throws SBException
		 */
		void refreshLOCRange(int wellID, DTMonitor monitor) throws SQLException, SBException  {
			monitor.setDepthFrom(99999.0);
			monitor.setDepthTo(-99999.0);
			
			//  check if nodes loaded on them compute range
			boolean hasDataLoaded = false;
			if (loc != null ) {
					hasDataLoaded = true;
					monitor.setDepthFrom(loc.getTopDepth());
					monitor.setDepthTo(loc.getBaseDepth());
					monitor.setHasData(true);
				}
			
			
			//now look in database for LOC nodes 
			if (!hasDataLoaded &&  wellID > 0  && SB_2.isConnected()) {//only query database if no data loaded
				BigDecimal depth;
				// prepare to execute query
				String sql =
					"SELECT max(depth) as max,min(depth) as min FROM "
					+     SB_2.DBTableName("LOCNODE")
					+ " WHERE well_id="+wellID +
					" AND interp_id="+interpID;
				 	sql = SB_2.modQuery(sql);

				Statement stmt = SB_2.getDatabase().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					 // A null value means no LOC nodes matched. hasData is only ever set to true
					 // in this method, never false.
					 depth = SB.getBigDecimal(rs,"max",SB_2.getDBType()==SBdb.DBType.SQLITE);
					 if (depth!=null && depth.doubleValue() > monitor.getDepthTo()) {
						 monitor.setDepthTo(depth.doubleValue());
						 monitor.setHasData(true);
					 }
					 depth = SB.getBigDecimal(rs,"min",SB_2.getDBType()==SBdb.DBType.SQLITE);
					if (depth!=null && depth.doubleValue() < monitor.getDepthFrom()) {
						 monitor.setDepthFrom(depth.doubleValue());
						 monitor.setHasData(true);
					 }
				}
				stmt.close();
			}
		}
		
		
		/** determine range of depths for loaded events or for set of events.
		    * @param wellID
		    * @param monitor
		    * @throws SQLException
		    * @throws SBException
		    */
		 void refreshEventsRange(int wellID, DTMonitor monitor) throws SQLException, SBException  {
			monitor.setDepthFrom(99999.0);
			monitor.setDepthTo(-99999.0);

				// first check if events loaded on them compute range
				boolean hasDataLoaded = false;
				if (events != null && events.size() > 0) {
			        for (int i=0; i<events.size(); i++){
			        	WellEvent event = events.get(i);
						hasDataLoaded = true;
						double depth = event.getSample().getDepth('M');
						if (depth < monitor.getDepthFrom())
							monitor.setDepthFrom(depth);
						if (depth > monitor.getDepthTo())
							monitor.setDepthTo(depth);
						monitor.setHasData(true);
					}
				}

				//now look in database for events set
				if (!hasDataLoaded &&  wellID > 0 && SB_2.isConnected()) { //only query database if connected and no data loaded
					double depth;
					// prepare to execute query
					String sql =
						"SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) "+
						"as minbot,min(s.top_depth) as mintop FROM "+
						SB_2.DBTableName("samples")+" s,"+SB_2.DBTableName("EVENTS")+" b"+
						" WHERE s.well_id="+wellID+
						" AND s.samp_id=b.samp_id AND s.well_id=b.well_id"+
						" AND interp_id="+interpID;
					 sql = SB_2.modQuery(sql);
					Statement stmt = SB_2.getDatabase().createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						depth = rs.getDouble("maxtop");
						 monitor.setDepthTo(rs.getDouble("maxbot"));
						 if (depth > monitor.getDepthTo()) monitor.setDepthTo(depth);
						depth = rs.getDouble("minbot");
						monitor.setDepthFrom(rs.getDouble("mintop"));
						if (depth > 0) {
							 if (depth<monitor.getDepthFrom())monitor.setDepthFrom(depth);
						}
						monitor.setHasData(true);
						// As for intcomments, NULL aggregates read as 0 and a 0 to 0 range means
						// no events.
						if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0) {
							monitor.setHasData(false);
						}
					} else {
						monitor.setHasData(false);
					}
					stmt.close();
				}
}

		/** check sqpick status for a well in the workspace against the corresponding pick in the database.
	     * @param monitor
	     * @param link
	     * @param wellUnits
	     * @throws SBException
	     * @throws SQLException 
	     */
	   public void updateSQPickStatus( DTMonitor monitor,
	                                 Well link, char wellUnits)
			throws SBException, SQLException {
		if (monitor == null ) throw new SBException("Data type monitor null in updateSQPickStatus");
		monitor.setStatus(SbugsStatus.UNKNOWN);
		// refresh the monitor range before merging pick statuses
		refreshSqpickRange(interpID, monitor);
		System.out.println("After SQPick refresh range: "+monitor.getStatusString());
		// picks must already be loaded. With an empty list, the status stays UNKNOWN.
		for (int iPick = 0; iPick < picks.size(); iPick++) {
			SQPick pick = picks.get(iPick);			
			if (monitor != null) {
				monitor.setHasData(true);
				// Without a linked well, each pick is compared with this interpretation's own
				// picks. Otherwise it is compared with the linked well's interpretation of the
				// same interpID.
				if (link == null || link.wellID == 0) {
					pick.updateStatus(picks);
				} else {
					pick.updateStatus(link.getInterp(interpID).getSQPicks());
				}
				// The monitor ends with the merge of every pick's status.
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), pick.getStatus()));
			}
		}
	}
}
