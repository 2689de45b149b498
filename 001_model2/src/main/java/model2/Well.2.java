package model2;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import util.SB;
import util.SBException;

/**
 * A well with its header, samples and interpretations. Mutators call setChanged(), and some also
 * notify observers. Ordering between wells comes from the header alone.
 */
public class Well extends Observable implements Comparable {

	final SBdb db;
	
	int wellID = 0;

	WellHeader header = new WellHeader();
	/**
	 * Stays null until samples are loaded. refreshSamples and updateTaxonRef skip a null list, but
	 * most lookups here iterate it directly, so samples must be loaded before calling them.
	 */
	private List<Sample> samples = null;
	private List<AnalystHeader> analystHeaders = null;
	List<WellInterp> interps = new LinkedList<WellInterp>();

	GrainSizeList grainSize = new GrainSizeList();
	Cores cores = null;

	Markers markers = null;


	public GrainSizeList getGrainSize() {
		return grainSize;
	}

	
	/**
	 * Merges each donor occurrence into its target occurrence within this well, then deletes the donor. If addAbund is set, the target is replaced by one holding the summed counts and abundances, with empty attributes of the target taken from the donor.
	 */
	
	public void mergeCoOcc(java.util.List coOcc, boolean addAbund) throws SQLException, SBException, FileNotFoundException, IOException {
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
			// The search stops at the first analysis whose ID matches, even if donor or target was
			// not found in it. Taxa are compared by reference, and if several occurrences match,
			// the last one wins.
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
			// This also covers a sample or analysis that was not found at all, since both stay
			// null then.
			if (donor == null || target == null) {
				throw new SBException("Cannot relocate donor/target in merge CoOccurrences");
			}
			if (addAbund) {
				int coarse = target.getCoarse() + donor.getCoarse();
				int medium = target.getMedium() + donor.getMedium();
				int fine = target.getFine() + donor.getFine();
				String subjAbund = target.getSubAbund();
				if (donor.getSubAbund() != null && donor.getSubAbund().length() > 0) {
					if (subjAbund == null || subjAbund.length() == 0) {
						subjAbund = donor.getSubAbund();
					} else {
						// Two non-empty semi-quantitative abundances are merged by converting each
						// to a count in the analyst's scheme, summing, and converting back to an
						// abbreviation.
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
				boolean marker = target.isMarker();
				if (donor.isMarker()) {
					marker = true;
				}
				boolean caved = target.getCaved();
				if (donor.getCaved()) {
					caved = true;
				}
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
				
				ImageSet imageSet = null;
				// The target's image set wins. The donor's set is taken first and then deleted
				// from the donor, so the new occurrence can still carry it.
				if (target.hasImageSet()) {
					imageSet = target.getImageSet();
				}
				if (imageSet == null && donor.hasImageSet()) {
					imageSet = donor.getImageSet();
					donor.deleteImageSet(wellID, occ.sampID, occ.analyID);
				}
				// The target is replaced, not updated in place. It is deleted and rebuilt from its
				// taxon, reworked, questionable and spec type with the merged values.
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
			// The donor is removed whether or not abundances were added.
			dtl.deleteOcc(wellID, donor);
			dtl.notifyObservers();
		}
	}
	
	/**
	 * Only this well's occurrence rows are moved to the target taxon. The in-memory references are
	 * then updated to match.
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
	
	void updateTaxonRef(Taxon donor, Taxon target) throws SBException {
		if (samples != null) {
			Iterator sampleIter = samples.iterator();
			while (sampleIter.hasNext()) {
				Object sampleObj = sampleIter.next();
				Sample s = (Sample)sampleObj;
				for (Iterator analysisIter = s.analyses.iterator(); analysisIter.hasNext(); ) {
					Object analysisObj = analysisIter.next();
					Smpdtl d = (Smpdtl)analysisObj;
					// Only analyses that actually changed notify their observers.
					if (d.updateTaxonRef(donor, target)) {
						d.notifyObservers();
					}
				}
			}
		}
	}

	public Well(SBdb dbase) throws SQLException {
		db = dbase;
		init();
	}

	public Well(final SBdb db, final Well well) {
		this.db = db;
	}

    public Well ( final SBdb dbase, final int id ) throws SQLException, SBException
    {
        this.db = dbase;
        this.wellID = id;
        this.init ();
        this.header.load ( dbase, this.wellID );
    }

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

    public int compareTo (Object o) {
		Well rhs = (Well)o;
		return header.compareTo(rhs.header);
	}

	
	/**
	 * Relies on samples being in ascending depth order. The first sample at or below depth is
	 * returned.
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
		Sample sample = null;
		// Ties go to the lower sample, because the sample above must be strictly closer. For
		// example, with depth 100, above 98 and below 103, the sample above wins (2 < 3). With
		// above 98 and below 102, the lower one wins. The range is exclusive.
		for (int i = 0; i < samples.size(); i++) {
			sample = (Sample)samples.get(i);
			double sampleDepth = getDepth(sample, correctDepths, correctCuttings);
			if (depth <= sampleDepth) {
				double distBelow = sampleDepth - depth;
				Sample sampleAbove = getSampleNearestAbove(depth, correctDepths, correctCuttings);
				if (sampleAbove != null) {
					double distAbove = depth - getDepth(sampleAbove, correctDepths, correctCuttings);
					if (distAbove < distBelow && distAbove < withinRange) {
						return sampleAbove;
					}
				}
				if (distBelow < withinRange) {
					return sample;
				}
				// The nearest sample at or below is out of range, and the one above was not closer
				// within range, so nothing matches.
				return null;
			}
		}
		if (sample != null) {
			if (getDepth(sample, correctDepths, correctCuttings) - depth < withinRange) {
				return sample;
			}
		}
		return null;
	}
	
	public Sample getSample(double depth, String type, boolean useAnyType) {
		// Without useAnyType, a null type means "CU".
		if (!useAnyType && type == null) {
			type = "CU";
		}
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			try {
				if (!useAnyType && !sample.getTypeString().equals(type)) {
					continue;
				}
				if (db.useSampleTops()) {
					// A match is any depth within 0.0029 of the requested one. Whether tops or
					// bases are compared depends on the database setting.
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
					// The first match is kept unless a later match lacks a depth that the request
					// also leaves null. The last such sample wins.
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
	
	public Sample getSample(Double topDepth, Double baseDepth, String type) {
		for (int i = 0; i < samples.size(); i++) {
			Sample sample = (Sample)samples.get(i);
			try {
				// A null type matches no sample.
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
	 * The database row is deleted only when connected, but the sample always leaves the list.
	 * Observers are only marked changed, not notified.
	 */
	public void deleteSample (Sample sample) throws SQLException {
        if ( this.db != null && this.db.isConnected () ) {
            sample.delete ( this.wellID );
        }
        this.samples.remove ( sample );
        setChanged();
    }
	
	/**
	 * Returns a type code for the first thing found that refers to this sample, checked in this
	 * order: interpretation zones, comments, picks, lithology, age data, events, then the
	 * database. It returns 0 when nothing refers to it. Sample IDs are compared only when
	 * positive, so an unsaved sample with ID 0 never matches an unset zone ID.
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

	
	public Sample addSample (Double topDepth, Double baseDepth, String sampleType, String label) throws SBException, SQLException {
		Sample sample = new Sample(db, this.type(), topDepth, baseDepth, sampleType, label);
		Statement stmt = db.getDatabase().createStatement();
        this.addSample(stmt,sample);
        stmt.close();
        return sample;
	}

	public Sample addWsSample (Statement stmt, Sample wsSample) throws SBException, SQLException {
		Sample sample = new Sample(db, this.type(), wsSample.getTopDepth(), wsSample.getBaseDepth(), wsSample.getType(), wsSample.getLabel());
		wsSample.setLink(sample);
        this.addSample(stmt,sample);
        return sample;
	}
	
	/**
	 * sampleType and label must not be null. Depth changes smaller than 0.0009 are ignored, but
	 * gaining or losing a depth always counts as a change.
	 */
	public void updateSample(Sample sample, Double topDepth, Double baseDepth, String sampleType, String label) throws SBException, SQLException {
		boolean depthChanged = false;
		boolean detailsChanged = false;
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
			// The sample is removed and reinserted so the list stays in depth order.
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
    
    synchronized void refreshSamples (final Statement stmt) throws SQLException, SBException {                
		// A sample is reloaded only when its database timestamp is newer than the copy held here.
		// A null timestamp never triggers a reload.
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
					if (time != null && time.after(s.getUpdated())) {
						Sample sample = new Sample(db, this.wellID, sampID, type());
						// The existing Sample object stays in the list, so references held
						// elsewhere remain valid.
						s.copy(sample);
						notifier = s;
					}
					break;
				}
			}
			if (!found) {
				notifier = new Sample(db, this.wellID, sampID, type());
				Sample.insert(samples, notifier, type());
			}
		}
		// After the loop, every database ID is in the list. A larger list therefore means some
		// loaded samples were deleted in the database.
		if (sampleIDs.size() < samples.size()) {
			// Some samples were deleted, remove them from the samples list
			Iterator<Sample> it = samples.iterator();
			while (it.hasNext()) {
				Sample s = it.next();
				if (!sampleIDs.contains(s.getSampID())) {
					it.remove();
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
				sample.loadAges(this.wellID, interpID);
				if (notifier == null) {
					notifier = sample;
				}
			}
		}
		// Observers get one notification carrying a single changed sample, even when several
		// changed.
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
	}


}
