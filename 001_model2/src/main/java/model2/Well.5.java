package model2;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.DTMonitor;
import util.MergeStatus;
import util.SBException;

/**
 * Keeps one well's header, samples, interpretations and auxiliary data. A null collection means it
 * is not held in memory, and the range refreshes then query the database instead.
 */
public class Well extends Observable implements Comparable {
	final SBdb db;

	int wellID = 0;

	WellHeader header = new WellHeader();
	private List<Sample> samples = null;
	List<WellInterp> interps = new LinkedList<>();
	List<LithBase> lithIntervals = null;
	Cores cores = null;

	Casing casing = null;

	Markers markers = null;

	TVDList TVD = null;
	TWTList TWT = null;

	public List<String> getAnalysts(char discID) throws SQLException, SBException {
		Statement stmt = db.getDatabase().createStatement();
		String query = "SELECT distinct (analyst) FROM " +
		db.DBTableName("ANALY_HDR") +
		" WHERE disc_id='" + discID +
		"' AND well_id=" + wellID;
		ResultSet rs = stmt.executeQuery(db.modQuery(query));
		// Returns the user abbreviations for the distinct analyst IDs with this discipline in this
		// well, or an empty list if there are none.
		List list = new ArrayList();
		while (rs.next()) {
			list.add(db.getUser(rs.getInt("analyst")).getAbr());
		}
		return list;
	}

	boolean sampleLoaded(Sample samp)  {
        // Compares by identity (==), not equals, so only the same Sample instance counts. The
        // events of each interpretation are checked in a second pass after all zones, comments and
        // environments.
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
			// dataTypes must hold Integer values. Types 2, 4, 6 and 8 map to a discipline ID, 19
			// to 26 set section flags, and any other type is ignored.
			int dType = ((Integer) types.next()).intValue();
			// A value of 0 means the type is not a discipline type, so no abundance scheme is
			// written for it.
			char did = (char) 0;
			switch (dType) {
			case 2 :
			case 4 :
			case 6 :
			case 8 :
				did = SBdb.dt2discID(dType);
				break;
			case 19 :
				doCores = true;
				break;
			case 20 :
				doCasing = true;
				break;
			case 21 :
				doLith = true;
				break;
			case 24 :
				doMarkers = true;
				break;
			case 25 :
				doTVD = true;
				break;
			case 26 :
				doTWT = true;
				break;
			default :
				break;
			}
			if (did > 0) {
				Iterator ahs = getAnalystHeaderIterator();
				// Slot per discipline, indexed through SBdb.did2i and reset for each data type. A
				// scheme is written once per discipline. A second analyst with a different nonzero
				// scheme aborts the export, and the lines already written stay in fw. Analysts
				// with scheme 0 are skipped.
				int[] abnScheme = new int[4];
				for (int ai=0;ai<4;ai++) {
					abnScheme[ai] = 0;
				}
				while (ahs.hasNext()) {
					AnalystHeader ah = (AnalystHeader) ahs.next();
					if (ah.getAbnSchID() > 0 && ah.getDiscID() == did) {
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
		// Sections follow a fixed order whatever the order of dataTypes. The matching field must
		// already be loaded when its flag is set, since it is used directly.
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
	
	void writeSbugsSamples(FileWriter out, char discID) throws IOException, SQLException, SBException {
		// The section uses "\n" line endings, unlike the CRLF of the text exports.
		out.write("SAMPLES\n");
		for (Sample s2 : getSamples()) {
			s2.writeSbugs(out, discID);
		}
	}

	void writeText(FileWriter tfw, int dType, char seperator, char units) 
	throws IOException, SBException {
		// Gives one to three decimals, for example 100 gives "100.0" and 12.34567 gives "12.346".
		DecimalFormat depthformat = new DecimalFormat("#####0.0##");
		switch (dType) {
		case 3 :
		case 5 :
		case 7 :
		case 9 :
			for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
				WellInterp wi = (WellInterp) interps.get(wiInd);            
				List zlist = wi.comments;
				if (zlist.size() > 0) {
					for (int iComm=0; iComm<zlist.size(); iComm++) {
						Biocom iz = (Biocom) zlist.get(iComm);
						// Only comments whose discipline matches the requested text type are
						// written.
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
		case 10 :
		case 11 :
		case 12 :
		case 13 :
			for (int wiInd = 0; wiInd < interps.size(); wiInd ++) {
				WellInterp wi = (WellInterp) interps.get(wiInd);            
				List zlist = wi.getIGDList(IGDInterval.dType2IGDtype(dType), 0);
				if (zlist.size() > 0) {
					for (int iComm=0; iComm<zlist.size(); iComm++) {
						IGDIntervalZone iz = (IGDIntervalZone) zlist.get(iComm);
						// Zones need both a top and a base sample here, unlike comments.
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
		// Only the last "_SUMLOG", "/0" and "-0" are changed, and only when not at index 0.
		// Example: "W/01-02_SUMLOG" gives "W/01-02", then "W/1-02", then "W/1-2".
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
		// Hydro export always uses metres, a comma separator and five decimals, for example 12.5
		// gives "12.50000". Only the top depth is written, followed by the zone text in upper
		// case.
		char units = 'M';
		DecimalFormat depthformat = new DecimalFormat("###0.00000");
		char seperator = ',';
		switch (dType) {
		case 10 :
		case 11 :
		case 12 :
		case 13 :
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
		// Reset before the refresh so MergeStatus.merge starts from UNKNOWN rather than from an
		// earlier result.
		status.setStatus(DTMonitor.UNKNOWN);
		switch (dType)  {
		case 1 :
			refreshSampleRange(status);
			break;
		case 2 :
			refreshOccRange('M', status);
			break;
		case 4 :
			refreshOccRange('N', status);
			break;
		case 6 :
			refreshOccRange('P', status);
			break;
		case 8 :
			refreshOccRange('A', status);
			break;
		case 19 :
			refreshCoreRange(status);
			break;
		case 20 :
			refreshCasingRange(status);
			break;
		case 21 :
			refreshLithologyRange(status);
			break;
		case 22 :
			refreshSampleLithologyRange(status);
			break;
		case 23 :
			// nothing to refresh
			break;
		case 24 :
			refreshMarkersRange(status);
			break;
		case 25 :
			refreshTVDRange(status);
			break;
		case 26 :
			refreshTWTRange(status);
			break;
		default :
			throw new SBException("No status for data type: "+dType);	
		}
		// range never set: no data
		if (status.getDepthFrom() > 99990.0 && status.getDepthTo() < -99990.0)  {
			// Both ends are still beyond ±99990 only when no item narrowed the 99999 / -99999
			// start values, for example from=99999 and to=-99999. In that case report 0.0 to 0.0
			// with no data rather than leave those values in place.
			status.setDepthFrom(0.0);
			status.setDepthTo(0.0);
			status.setHasData(false);
		}
	}
	
	void refreshSampleRange (DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
        if (samples != null) {
        	// Top and base are each compared against both ends because either can hold the
        	// extreme. Each is read in its own try, so a missing base still lets the top count.
        	// Every sample sets hasData, even one with neither depth.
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
        	if (rs.next()) {
        		status.setDataRanges(rs, "maxtop", "maxbot", "mintop",
        				"minbot", (db.getDBType() == SBdb.DBType.SQLITE));
        	}
        	stmt.close();        	
        }
	}
	
	void refreshSampleLithologyRange (DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
        if (samples != null) {
        	for (Sample s : getSamples()) {
        		// Samples with no lithology, or an empty one, do not count towards the range.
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
        	// The join keeps only samples that have a row in sbslith.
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
	
	void refreshLithologyRange (DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
		boolean looked = false;
		// Called for its effect of filling lithIntervals before the loop reads it.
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

		// The database is consulted only when no lithology interval was found in memory.
		if (!looked) {
			// might need to look in database for lithologies
			if (db == null || !db.isConnected() || wellID <= 0) {
				return;
			}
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
				// An aggregate over no rows is SQL NULL, which getDouble reads as 0, so 0 to 0 is
				// taken to mean there are no interval lithology rows.
				if (status.getDepthFrom() == 0 && status.getDepthTo() == 0) {
					status.setHasData(false);
				}		
			}
			// Point lithologies carry only a top depth, so their minimum top is compared against
			// both ends of the range.
			query = "SELECT min(top_depth) as mintop FROM "+db.DBTableName("sbqlith")+
					" b WHERE well_id="+ wellID;
			query = db.modQuery(query);
			// Executing again on the same statement closes the previous result set; its values are
			// already copied into status.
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
	
	void refreshOccRange (char did, DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(-99999.0);
        if (samples != null) {
        	for (Sample s : getSamples()) {
        		if (s.hasDisciplineData(did)) {
        			// A sample without a top or base depth falls back to getDepth, so a point
        			// sample still widens the range.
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
    			// An aggregate query still returns one row, so this branch runs only if the query
    			// yields none.
    			status.setHasData(false);
    		}
        	stmt.close();
        }
	}
	
	void refreshCoreRange(DTMonitor status) throws SQLException, SBException {
        status.setDepthFrom(99999.0);
        status.setDepthTo(0);
		boolean looked = false;
		// Called for its effect of filling cores before the loop reads it.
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

}
