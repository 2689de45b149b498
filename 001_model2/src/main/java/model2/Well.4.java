package model2;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * This represents a well or outcrop.
 * 
 *  A well holds its header, its samples with their analyses (sample details
 *  and taxon occurrences per analyst), interpretations, lithological
 *  intervals and qualifiers, grain size data, cores, casing, markers and
 *  depth correlations (TVD and TWT).
 */
@SuppressWarnings("unchecked")
public class Well extends Observable implements Comparable{

	final SBdb db;

	/**
	 * The wellID is the key of the well in the database. It can be obtained
	 * from the well code using the WELL_IDENT table.
	 */
	int wellID = 0;

	/** The WellHeader object contains peripheral information about the well. */
	WellHeader header = new WellHeader();
	
	/**
	 * The list of Sample objects which contains details of samples and their
	 * analyses for <i>all</i> disciplines and <i>all</i> analysts of each 
	 * sample.
	 */
	private List<Sample> samples = null;
	
	/**
	 * Flag to keep track of whether the complete set of analyses has been
	 * loaded. Analyses are loaded on demand.
	 */
	private boolean analysesLoaded = false;

	/**
	 * The collection of interpretation objects contains details of individual 
	 * interpretations for each analyst. It may be empty or it may have one or 
	 * more elements with different zone boundaries.
	 */
	List<WellInterp> interps = new LinkedList<WellInterp>();

	/**
	 * Sequential list (on top depths) of lithological intervals and
	 * qualifiers. Intervals are loaded from SBILITH, qualifiers from SBQLITH.
	 */
	List<LithBase> lithIntervals = null;
	
	/** List of grain size intervals for the well. */
	GrainSizeList grainSize = new GrainSizeList();

	/** List of cores. */
	Cores cores = null;

	/** List of casing intervals for the well. */
	Casing casing = null;

	/** List of markers for the well. */
	Markers markers = null;

	/** TVDList contains correlations between MD and TVD depths. */
	TVDList TVD = null;

	/** TWTList contains correlations between TWT and MD depths. */
	TWTList TWT = null;


	/** Returns a complete list of analyses for the well. */
	public List<Smpdtl> getAnalyses(char discID, String analyst, int analyNo) throws SQLException, SBException {
		// Filters: discID 0, a null or empty analyst, or analyNo of 0 or less each match
		// everything.
		List<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
		// Analyses are loaded on first use, so this call may hit the d/b.
		if (!analysesLoaded) loadAnalyses();
		Iterator it = samples.iterator();
		while (it.hasNext()) {
			Sample sample = (Sample) it.next();
			// sort the analyses so that the returned list is sensibly ordered
			Collections.sort(sample.analyses, new SmpdtlCompare());
			// The sort above reorders the sample's own analysis list in place, not a copy.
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
		// Before the first load there is nothing to compare; loadAnalyses will read the current
		// rows anyway.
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
			// Keys join sample and analysis IDs with a separator, e.g. "12|3", so that sample 1
			// with analysis 23 ("1|23") and sample 12 with analysis 3 ("12|3") stay distinct.
			keys.add(""+sampID+"|"+analyID);
			Date time = rs.getTimestamp("updated");
			boolean found = false;
			for (Sample o : samples) {
				if (o.getSampID()==sampID) {
					for (Smpdtl d : o.getAnalyses()) {	// sample details
						if (d.getAnalyID()!=analyID) continue;
						found = true;
						// A detail is reloaded only when the d/b timestamp is later than the
						// loaded one; rows with a null timestamp are left as loaded.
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
			// Rows matched to a loaded detail are done here; only rows with no loaded detail fall
			// through to be added.
			if (found) continue; // next row

			// Not found so reload smpdtl into sample
			Sample sample = getSample(sampID);	// pick up sample object
			Smpdtl smpdtl = new Smpdtl(db, wellID, sample, getAnalystHeader(analyID, true));
			sample.insert(smpdtl);
			notifier = smpdtl;
		}

		// sanity check - ensure taxon in smpdtl is in master
		for (Sample o : samples) {
			for (Smpdtl d : o.getAnalyses()) {	// details
				for (TaxonOcc t : d.getUnsortedOccur()) {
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
			for (Sample sample : samples) {
				Iterator<Smpdtl> it = sample.getAnalyses().iterator();
				while (it.hasNext()) {
					Smpdtl dtl = it.next();
					if (!keys.contains(""+sample.getSampID()+"|"+dtl.getAnalyID())) {
						sample.removeDtl(dtl.getAnalyID());
						// Deletions set the notifier only when no update or insert has already set
						// one, so the event names an updated or added detail in preference.
						if (notifier == null) notifier = dtl;
					}
				}
			}
		}
		// Observers get at most one notification per refresh, carrying a single changed detail
		// even if several changed.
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
		if (analysesLoaded) return;	
		getSamples();	// ensure samples loaded
		// Samples are fetched before the connection check; without a connection the flag stays
		// false, so a later call tries again.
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
			Sample sample = getSample(sampID);	// pick up sample object
			// Rows whose sample is not in the well are logged and skipped rather than failing the
			// load.
			if (sample == null) {
				System.out.println("Null sample for sampID =" + sampID + ", wellID=" + wellID + " in Well.loadAnalyses");
				continue;
			}
			Smpdtl dtl = new Smpdtl(db, sample, getAnalystHeader(analyID, true), picker, source, notes, proximal, distal, fov, weight, coarse, medium, fine, new Audit(rs), analysisType);
			// Occurrences are loaded before the duplicate check because that check compares
			// occurrence counts.
			dtl.load(wellID, pStmtTaxonOcc);
			
			// check for duplicate analyst
			boolean toAdd = true;
			for (Iterator it=sample.analyses.iterator(); it.hasNext(); ) {
				Smpdtl analysis = (Smpdtl)it.next();
				if (analysis.getAnalyID() != analyID) continue;
				// dtl & analysis have same analyID
				String message = "Duplicate analyst for discID: " + analysis.getDiscID() + ", analyst:" + analysis.getAnalyst() + ", sample ID: " + sampID + ", analyID: " + analyID;
				// An existing analysis with the same analyID is kept unless it has no occurrences
				// and the new one has some. Equal counts drop the new row (0 and 0, or 5 and 5);
				// any other mismatch throws (new 0 against existing 3, or 5 against 3); new 5
				// against existing 0 replaces it.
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
				// Marks this analysis's discipline as loaded for the sample, indexed via did2i.
				sample.detailsLoaded[SBdb.did2i(getAnalystHeader(analyID, true).getDiscID())]=true;
			}
		}
		rs.close();
		stmt.close();
		pStmtTaxonOcc.close();
		// Set only after every row is processed; an exception above leaves the flag false.
		analysesLoaded = true;
	}

	void add(String wellCode) throws SQLException, SBException {
		// check that the well doesn't yet exist
		String sql = "SELECT well_code FROM " + db.DBTableName("WELL_IDENT") + " WHERE well_code=" + SB.DBString(wellCode);
		sql = db.modQuery(sql);
		Statement stmt = db.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) throw new SBException("Well code: '" + wellCode + "' Already exists. Well not saved");
		// A preassigned well ID is kept; otherwise the next ID comes from the control table, and 0
		// means none could be allocated.
		if (wellID == 0) wellID = db.nextControl("WELL_IDENT","WELL_ID");
		if (wellID == 0) throw new SBException("Cannot get new well ID");
		if (header.getCountry() == null || header.getCountry().length() == 0) throw new SBException("Country name missing for well: " + wellCode);
		if (header.getDescrip()==null || header.getDescrip().trim().length()==0) header.setDescrip("Created: " + (SB.DBdf.format(new Date())));
		sql = "INSERT INTO " + db.DBTableName("WELLS") + " (well_name,well_code,country,"+Audit.sqlFieldString()+") VALUES ("
				+ SB.DBString(header.getWellName()) + "," + SB.DBString(wellCode) + "," + SB.DBString(header.getCountry())
				+ "," + header.audit.sqlInsert(db, stmt)
				+ ")";
		sql = db.modQuery(sql);
		stmt.executeUpdate(sql);
		// The well code must be on the header before updateFromMaster runs.
		header.setWellCode(wellCode);	// needed for updateFromMaster
		header.updateFromMaster(db, SB.DBdf, true);
		header.update(db);

		// The WELL_IDENT row is written last, after the WELLS row and header, so code lookups by
		// well code find the well only once those exist.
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
		// Write access requires checkPerm to return exactly 1.
		if (header.checkPerm(db) != 1) throw new SBException("No privilege to write data for well: " + toString());
		if (header.getWellCode() == null || header.getWellCode().length() == 0) throw new SBException("Well code blank for well: " + header.getWellName());
		// A well ID of 0 means the well is not yet in the d/b; add assigns the ID.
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

		// With headerOnly, only the header and the version description are written.
		if (headerOnly) return;
		// get last sample number from d/b
		sql = "SELECT noof_samp FROM " + db.DBTableName("version") + " WHERE well_id=" + wellID;
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		int noofSamp=0;
		// Without a version row, sample numbering starts from 0.
		if (rs.next()) noofSamp = rs.getInt("noof_samp");
		rs.close();
		// loop through samples list storing samples that haven't been stored
		// and Smpdtl's that haven't been stored
		for (int i=0; i<samples.size(); i++) {
			Sample sample = (Sample) samples.get(i);
			Sample existingSample = getSample(sample.getTopDepth(), sample.getBaseDepth(), sample.getType(), false);
			// A null match means no sample with this top, base and type exists, so this one is
			// stored as new and the counter advances.
			if (existingSample == null) noofSamp = sample.store(null, wellID, noofSamp);	// unique
			else {
				// check analysts of unstored analyses
				for (int j=0; j<sample.analyses.size(); j++) {
					Smpdtl smpdtl = (Smpdtl) sample.analyses.get(j);
					if (smpdtl.status==Smpdtl.NOTSTORED || smpdtl.status == Smpdtl.PARTSTORED) {
						if (users == null) throw new SBException("Usrid list null in Well.store()");
						if (!Userdef.checkUsrid(users, smpdtl.getAnalyst())) {
							throw new SBException("Cannot save sample with unkown analyst: " + smpdtl.getAnalyst() + "\n(Use Match | Analyst)");
						}
					}
				}
				// A matching sample with ID 0 has not been stored yet.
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
				// The matched sample and this one must carry the same ID, or they are treated as
				// duplicates.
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
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT DISTINCT (abund) FROM " + db.DBTableName("TAXONOCC") + " WHERE well_id=" + wellID;
		sql += " AND disc_id='" + discID + "'";
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			String subjAbund = rs.getString("abund");
			// Blank abundances are ignored; the first abundance not in the scheme returns false.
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

		int nUpdated = 0;
		Statement stmt = db.getDatabase().createStatement();
		String sql = "UPDATE " + db.DBTableName("TAXONOCC") + " SET abund="+SB.DBString(target)
			+" WHERE well_id="+wellID+" AND analy_id="+analyID;
		sql+=" AND abund="+SB.DBString(donor);

		// First update the d/b
		nUpdated += stmt.executeUpdate(db.modQuery(sql));
		stmt.close();

		// Requires samples to be loaded.
		for (Sample sample : samples) {
			for (Smpdtl smpdtl : sample.getAnalyses()) {
				if (smpdtl.getAnalyID()==analyID) {
					smpdtl.replaceSubjAbund(donor,target);
					// Observers are notified only for details that the replacement marked as
					// changed.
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
		// Numbering relies on the full sample list being present.
		if (samples == null)
			throw new SBException("Attempt to save sample when not all samples loaded for well - can produce duplicates");
		if (sample.status == Sample.STORED) return;	// doesn't apply
		String sql = "SELECT max(samp_id) AS noof_samp FROM " + db.DBTableName("samples") + " WHERE well_id=" + wellID;
		Statement stmt = db.getDatabase().createStatement();
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		int noofSamp=0;
		if (rs.next()) noofSamp = rs.getInt("noof_samp");
		// The new sample number is one past the highest stored ID: a maximum of 41 gives 42, and a
		// well with no samples gives a SQL NULL maximum, read as 0, so numbering starts at 1.
		noofSamp++;
		rs.close();
		noofSamp = sample.store(null, wellID, noofSamp);
	}

	void loadLithIntervals(List<LithBase> lithology, Lithdesc lithdesc) throws SQLException {
		if (db == null || !db.isConnected()) return;
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT top_depth,base_depth,lith_id FROM " + db.DBTableName("SBILITH") + " WHERE well_id=" + wellID + " ORDER BY top_depth";
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			LithInterval lithInt = new LithInterval(db);
			lithInt.topDepth = rs.getDouble("top_depth");
			lithInt.baseDepth = rs.getDouble("base_depth");
			lithInt.desc = lithdesc.getLithology(rs.getInt("lith_id"));
			assert(lithInt.desc != null);
			// Marked STORED so that loaded intervals are not written again as new.
			lithInt.status = SbugsStatus.STORED;
			// Rows arrive ordered by top depth, matching the top-depth ordering of lithIntervals.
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
			// Type and alignment must be non-empty strings; only their first character is kept.
			lithQual.qType = rs.getString("type").charAt(0);
			lithQual.alignment = rs.getString("alignment").charAt(0);
			lithQual.xPlotPos = rs.getFloat("plotpos");
			int lithCode = rs.getInt("lith_id");
			// A lith_id of 0 leaves the qualifier without a lithology description.
			if (lithCode != 0) lithQual.desc = lithdesc.getLithology(lithCode);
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
		// Without a d/b connection the lookup falls back to the wells of project 0, comparing
		// codes case-insensitively.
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
		// 0 means no well has this code.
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
			// A second matching row throws; no row returns 0.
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
			// As with the name lookup, a second matching row throws and no row returns 0.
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
		if (header.checkPerm(db) != 1) throw new SBException("No privilege to write data for well: " + toString());
		// A well with ID 0 was never stored, so there is nothing to delete in the d/b.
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
		// The d/b is written before the in-memory list is replaced.
		list.store(db, wellID);
		grainSize.clear(); grainSize.addAll(list);
		// Only marks the well changed; observers hear of it only when notifyObservers is called.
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

		// Requires lithIntervals to be loaded.
		lithIntervals.clear();
		for (LithBase lithBase : newList) {
			LithBase copy=null;
			// Each copy is bound to this well's ID; only intervals and qualifiers are copied.
			if (lithBase instanceof LithInterval)
				copy = new LithInterval(db, wellID, (LithInterval)lithBase);
			else if (lithBase instanceof LithQualifier)
				copy = new LithQualifier(db, wellID, (LithQualifier)lithBase);
			assert(copy!=null);
			lithIntervals.add(copy);
		}	
		setChanged();
	}
	
}
