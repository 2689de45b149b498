package model2;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**   
 * Data structure holding Scratchbook database data
 * A SBdb can refer to a project, which holds well data, or can just be a profile-free repository of, 
 * say, taxonomic data
 * Most of the get methods of SBdb return objects (eg Well) that require completion, ie the full set of details to be
 * fetched from the database. However, the getSample, getSamdtl etc methods of Well, Sample etc can be used to avoid completion.  
 */
public class SBdb extends Observable implements Observer 

{	
	private final TaxaMap taxa;
	private final EventDictionary events;

	// Loaded on first use; from the database only if connected
	private HashMap<Integer,SynonymScheme> synSch=null;
	private List<AbnScheme> abnSchemes = null;
	private List<EnvScheme> envSchemes=null;
	// Lists of the available IGD schemes, by type
	private HashMap<Integer,IGDScheme> chronoSchemes=null;
	private HashMap<Integer,IGDScheme> lstratSchemes=null;
	private HashMap<Integer,IGDScheme> sequenceSchemes = null;
	private HashMap<Integer,IGDScheme> biozoneSchemes = null;	
	private HashMap<Integer,CompositeStandard> compositeStandards = null;
	
	/**
	 * Assumes the abnormality scheme list is already loaded, for instance by getAbnScheme; only
	 * analyst headers in wells of project 0 are repointed.
	 */
	public void mergeAbnScheme(AbnScheme target, AbnScheme donor) throws SQLException, SBException  {
		
		// The donor is merged before it is dropped from the list.
		target.merge(donor);
		abnSchemes.remove(donor);
		// point analyst headers using the donor scheme at the target scheme
		Iterator<Well> it = getProject(0).getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			Iterator<AnalystHeader> itra = well.getAnalystHeaderIterator();
			while (itra.hasNext()) {
				AnalystHeader h = itra.next();
				if (h.getAbnSchID() == donor.getID())
				h.replaceAbnScheme(target.getID());
			}
		}
	}
	
	/** Loads synonym schemes, if not already loaded, and returns the list of all such objects in model
	 * @throws SQLException
	 */
	public Collection<SynonymScheme> getSynSchemes() throws SQLException {
		// Schemes are loaded once and never reloaded by this class.
		if (synSch == null) synSch = SynonymScheme.getSchemes(this);
		return synSch.values();
	}

	
	/** Returns the synonym scheme with the given ID, loading the schemes if not already loaded
	 * @throws SQLException
	 */
	public SynonymScheme getSynSch(int schID) throws SQLException {
		if (synSch == null) synSch = SynonymScheme.getSchemes(this);
		return synSch.get(schID);
	}
	
	/** Returns the default abnormality scheme
	 */
	public AbnScheme getDefaultAbnScheme() throws SQLException {
		getAbnSchemes();
		AbnScheme abnScheme = AbnScheme.getDefault(this,abnSchemes);
		return abnScheme;
	}
	public AbnScheme getAbnScheme(int abnSchID, boolean load) throws SQLException {
		getAbnSchemes();
		// With load set, every scheme in the list is loaded fully, not just the one returned.
		if (load) AbnScheme.loadAll(this,abnSchemes);
		for (AbnScheme abnScheme:abnSchemes) {
			if ( abnScheme.getID() == abnSchID) return abnScheme;			
		}
		return null;
	}
	public AbnScheme getAbnScheme(Well well, int analyID, boolean useDefault) throws SQLException, SBException {
		AnalystHeader header = well.getAnalystHeader(analyID,true);
		// The header's scheme is used whenever a header exists; the default is only considered
		// when there is none.
		if (header != null) return getAbnScheme(header.getAbnSchID(),true);
		if (useDefault) return getDefaultAbnScheme();
		return null;
	}
	/** Fetches list of images
	 * Typically used to get all images (including type) associated with taxa
	 * Gets Smpdtls and Samples only for database views. For a stand alone model
	 * it uses the occurrences as put in smpdtl and taxon
	 * @param taxon
	 * @throws SBException
	 * @throws SQLException
	 */
	public LinkedList<TaxonWellImage> getTaxonImages(Taxon taxon) throws SQLException, SBException {
		LinkedList<TaxonWellImage> list = new LinkedList<>();
		if (isConnected()) {
			Statement stmt = getDatabase().createStatement();
			// Type rows sort first ('Y' before 'N' in descending order); only 'Y' marks an entry
			// as type.
			String sql =
					"SELECT image_set_id, type FROM "+DBTableName("TXIMAGE")+" WHERE spec_id="+taxon.getSpecID()+" ORDER BY type DESC";
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				int imageSetID = rs.getInt("image_set_id");		 	
				TaxonWellImage item = new TaxonWellImage();
				item.well = null; // do not fetch full wells
				item.sample=null;
				item.smpdtl=null;
				item.imageSet=new ImageSet(this,imageSetID); // not completed
				item.isType = SB.getDBChar(rs,"type")=='Y';
				list.add(item);
			}
			sql =
					"SELECT well_id,samp_id,analy_id,image_set_id FROM "+DBTableName("TAXONOCC")+" WHERE spec_id="+taxon.getSpecID()+
					" AND image_set_id IS NOT NULL";
			// Executing a new query on the same Statement closes the previous ResultSet under
			// JDBC, so the first loop must be finished before this line.
			rs = stmt.executeQuery(modQuery(sql));

			while (rs.next()) {
				int wellID = rs.getInt("well_id");
				int sampID = rs.getInt("samp_id");
				int analyID = rs.getInt("analy_id");
				int imageSetID = rs.getInt("image_set_id");
				// need to get this smpdtl and sample and well 
				TaxonWellImage item = new TaxonWellImage();
				// Each occurrence loads its well and the sample details, so a taxon with many
				// imaged occurrences costs several lookups per row.
				item.well=getAddWell(wellID);
				item.sample=new Sample(this,wellID,sampID,item.well.getType());
				item.sample.loadDetails(wellID);
				item.smpdtl = item.sample.getSmpdtl(analyID);
				item.imageSet = new ImageSet(this,imageSetID); // not completed
				for (TaxonWellImage twi:list) {
					if (twi.imageSet.getID()==item.imageSet.getID()) {
						if(twi.isType==true) item.isType = true;
						// Removing inside the for-each is only possible because the loop breaks at
						// once; continuing to iterate would throw ConcurrentModificationException.
						// The occurrence entry replaces the taxon-level entry for the same image
						// set and keeps its type flag.
						list.remove(twi); // drop inferior non-type occurrences
						break;
					}
				}
				list.add(item);
			}
			stmt.close();
			ImageSet unreferenced = taxon.getUnreferencedImages();
			// Taxon images not referenced by any occurrence are appended last and always count as
			// type.
			if (unreferenced != null && unreferenced.getSize(false) > 0) {
				TaxonWellImage item = new TaxonWellImage();
				item.imageSet = unreferenced;
				item.isType = true;
				list.add(item);
			}
		}
		else { // !isConnected
			// do simple stand-alone
			// First the image sets held by the taxon
			if (taxon.getWsImageSets() != null) {
				for (ImageSet set:taxon.getWsImageSets()) {
					TaxonWellImage item = new TaxonWellImage();
					item.well = null; // do not fetch full wells
					item.sample=null;
					item.smpdtl=null;
					item.imageSet=set;					
					list.add(item);
				}
			}

			// then the occurrences; getImageSet is valid for occurrences from Samples included in model:
			Iterator<Well> itWell = getProject(0).getWellIterator();
			while (itWell.hasNext()) {
				Well well = itWell.next();
				for (Sample sample:well.getSamples()) {				
					for (Smpdtl smpdtl:sample.getAnalyses()) {
						if (smpdtl.hasSpecies(taxon.getSpecID())) {
							for (TaxonOcc occ:smpdtl.getOccur()) {
								if (occ.getSpecID()==taxon.getSpecID()) {
									if (occ.getImageSet() != null && occ.getImageSet().getSize() > 0) {
										TaxonWellImage item = new TaxonWellImage();
										item.well = well;
										item.sample=sample;
										item.smpdtl=smpdtl;
										item.imageSet = occ.getImageSet(); // not completed
										list.add(item); 
										// don't mind if there are dups at this stage, eg from two occurrences
										// in same Smpdtl, say
									}									
								}
							}
						}
					}				
				}
			}



		}
		return list;
	}


	public void deleteAbnScheme(AbnScheme scheme) throws SQLException, SBException {
		scheme.delete();
		// The scheme is deleted before it leaves the list, so a failed delete leaves it listed.
		abnSchemes.remove(scheme);
	}
	// --------------------------------------
//	 EVENTS

	public boolean hasEvents() {
		return events.hasEvents();
	}


	/**
	 * Get an Event by ID. 
	 * There may be at most one event matching the given ID
	 * @param evID
	 * @return The Event, or null if none matches
	 * @throws SQLException
	 */
	public SBEvent getSBEvent(int evID) throws SQLException {
		return events.getEvent(evID);
	}

	/**
	 * Get an Event by name
	 * @param evName Case-sensitive event name
	 * @return The Event, or null if none is found by that name
	 * @throws SQLException
	 */
	public SBEvent getSBEvent(String evName) throws SQLException, SBException {
		return events.getEvent(evName, 0, null, null);
	}
	/**
	 * Get an Event by name
	 * @param evName Case-sensitive event name
	 * @param single
	 * @return The Event, or null if none is found by that name
	 * @throws SQLException
	 */
	public SBEvent getSBEvent(String evName, boolean single) throws SQLException {
		return events.getEvent(evName, 0, single, null);
	}


	/**
	 * Get a 'generate' Event by specID
	 * @param specID
	 * @return The Event, or null if none is found or it is not a generate event
	 * @throws SQLException
	 */
	public SBEvent getSBEventGenerate(int specID) throws SQLException {
		SBEvent event = events.getEvent(null, specID, false, true);
		// An event found for the specID that is not a generate event gives null.
		return (event != null && event.isGenerate()) ? event : null;
	}

	/**
	 * Get a List of Events with exact matches against the given specID. Result may be empty.
	 * @param specID
	 * @throws SQLException
	 */
	public List<SBEvent> getSBEvents(int specID) throws SQLException {
		return events.getEvents(specID);
	}

	/**
	 * Get the SBEvent list
	 * @param loadAll if true and connected, loads all events from the database first. If false, gets loaded
	 *   events only 
	 * @return List of SBEvent
	 * @throws SQLException
	 */
	public List<SBEvent> getSBEvents(boolean loadAll) throws SQLException {
		if (loadAll && isConnected()) events.loadAll();
		return events.getEvents();
	}

	/**
	 * Add a new SBEvent to the collection
	 * @param builder SBEvent.Builder for the events
	 * @return SBEvent created
	 * @throws SQLException 
	 */
	public SBEvent addSBEvent(SBEvent.Builder builder) throws SQLException {
		return events.addEvent(builder);
	}

	/**
	 * Add a new SBEvent to the collection with a specified ID
	 * @param builder SBEvent.Builder for the events
	 * @param evID Required ID. Events must have distinct IDs
	 * @return Event created
	 * @throws SQLException
	 */
	public SBEvent addSBEvent(SBEvent.Builder builder, int evID) throws SQLException {
		return events.addEvent(builder, evID);
	}

	/**
	 * Add a new SBEvent to the collection, taking the taxon from its name if the builder has none
	 * @param builder
	 * @param taxonName
	 * @throws SQLException
	 */
	public SBEvent addSBEvent(SBEvent.Builder builder, String taxonName) throws SQLException {
		if ( builder.getTaxon() == null && taxonName != null && !taxonName.isEmpty() ) 
			builder.taxon(this.taxa.getTaxonFromName(taxonName));
		return addSBEvent(builder);
	}

	public void updateSBEventName(SBEvent event, String name) throws SQLException, SBException {
		// Checked only when assertions are enabled.
		assert(events.getEvent(event.getEvID()) == event);
		event.updateName(name);
		// Notify
		event.notifyObservers();
	}
	
	public void updateSBEvent(SBEvent event, SBEvent.Builder builder) 
			throws SQLException, SBEvent.GenerateUniqueException {
		events.updateEvent(event.getEvID(), builder);
	}


//	---------------- 
	
	// Environmental interpretative classes
	
	public EnvScheme getEnvScheme(int schID) throws SQLException, SBException {
		// The list is created before loading, so a disconnected model keeps an empty list and does
		// not retry.
		if (envSchemes == null) {
			envSchemes = new LinkedList<>();
			if (isConnected()) 
				EnvScheme.loadAll(this, envSchemes);
		}
		for (EnvScheme scheme : envSchemes) {
			if (scheme.getID() == schID) return scheme;
		}
		return null;
	}
	public EnvScheme getEnvScheme(String schemeName) throws SQLException, SBException {
		if (envSchemes == null) {
			envSchemes = new LinkedList<>();
			if (isConnected()) 
				EnvScheme.loadAll(this, envSchemes);
		}
		for (EnvScheme scheme : envSchemes) {
			// Unlike composite standards, scheme names match case-sensitively.
			if (scheme.getName().equals(schemeName)) return scheme;
		}
		return null;
	}
//------------------------------------------------
	
//  COMPOSITE STANDARDS
	
	public Collection<CompositeStandard> getCompositeStandards() throws SQLException {
		initComposites();
		// Returns a new list, so callers may change it without touching the map.
		return new LinkedList<>(compositeStandards.values());
	}
	
	private void initComposites() throws SQLException {
		if (compositeStandards != null) return;
		if (compositeStandards == null) {
			// The map is created before loading, so a disconnected model starts with no standards
			// and later calls do not retry the load.
			compositeStandards = new HashMap<>();
			if (isConnected()) {
				List<CompositeStandard> stds = CompositeStandard.loadAll(this);
				for (CompositeStandard std : stds) putComposite(std);
			}
		}
	}
	private void putComposite(CompositeStandard std) {
		// IDs must be positive; putting the same instance again under its own ID is allowed.
		if (std.getStdID() <= 0)
			throw new IllegalArgumentException("Attempt to put composite with ID: " + std.getStdID());
		// Locks on the map itself, the same lock refreshCompositeStandards holds while it scans
		// and removes entries.
		synchronized(compositeStandards) {
			CompositeStandard orig = compositeStandards.put(std.getStdID(), std);
			if (orig != null && orig != std) {
				throw new IllegalStateException("New composite '" + std +
					"' replaced old '" + orig + "', ID: "	+ std.getStdID());
			}
		}
	}
	/**
	 * Add a Composite Standard to the model.
	 * The new CompositeStandard is returned
	 * An error is thrown if there is already a composite standard with the name of the intended new
	 * one
	 * @param name
	 * @param minAge
	 * @param maxAge
	 * @param topCSU
	 * @param baseCSU
	 * @param ageScale
	 * @param builders
	 * @param audit
	 * @throws SQLException
	 */
	public CompositeStandard addCompositeStandard(String name, double minAge, double maxAge,
			double topCSU, double baseCSU, boolean ageScale,
			List<CompositeStandardEvent.Builder> builders, Audit audit)
					throws SQLException, InvalidFieldException {
		int stdID;
		if (isConnected() ) {
			stdID = nextControl("CMPSTD", "STD_ID");		
		}
		else stdID = nextStdID();

		CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge,
				topCSU, baseCSU, ageScale, builders, audit);
		initComposites();
		// Names are compared ignoring case, so "Abc" and "ABC" clash; the check runs before the
		// standard is put into the map.
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getName().equalsIgnoreCase(cmpStd.getName())) {
				throw new InvalidFieldException("Composite Standard to be added already exists in model");
			}
		}
		putComposite(cmpStd);
		// Marks the model changed but does not notify observers; copyCompositeStandard notifies
		// after committing.
		setChanged();
		return cmpStd;
	}

	/**
	 * Gets the composite standard with the specified ID
	 * @param stdID
	 * @return the CompositeStandard, or null.
	 * @throws SQLException
	 */
	public CompositeStandard getCompositeStandard(int stdID) throws SQLException {
		initComposites();
		return compositeStandards.get(stdID);
	}
	
	
	/**
	 * Gets the composite standard with the specified name
	 * @param name
	 * @return the CompositeStandard, or null.
	 * @throws SQLException
	 */
	public CompositeStandard getCompositeStandard(String name) throws SQLException {
		initComposites();
		for (CompositeStandard std : compositeStandards.values()) {
			if (std.getName().equalsIgnoreCase(name)) return std;
		}
		return null;
	}

	public CompositeStandard recalibrateComposite(CompositeStandard original,
			IGDScheme chronoOld, IGDScheme chronoNew, String newName) 
					throws SQLException, InvalidFieldException {
		// Events must be loaded before getEvents is read.
		original.loadEvents();
		// Copy the events, recalibrating each CSU from the old to the new chrono scheme
		
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<>();
		for (CompositeStandardEvent event : original.getEvents()) {
			CompositeStandardEvent.Builder b = 
					CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent());
			// Only event CSUs are recalibrated; minimum and maximum age and top and base CSU are
			// copied unchanged.
			b.csu(chronoNew.getRecalibratedAge(chronoOld, event.getCSU()));
			cmpEvents.add(b);
		}
		CompositeStandard copy = addCompositeStandard(newName,
				original.getMinAge(), original.getMaxAge(),
				original.getTopCSU(), original.getBaseCSU(), original.isAgeScale(),
				cmpEvents, null);
		// If the new name already exists, addCompositeStandard throws before this commit is
		// reached.
		commit();
		return copy;
	}
	



	/**
	 * Only for a disconnected workspace taking a standard from another model; an existing standard
	 * with the same ID is returned as it is.
	 */
	public CompositeStandard fillCompositeStandard(CompositeStandard std) 
			throws SQLException, SBException {
		if (isConnected())
			throw new IllegalStateException("Attempt to fill composite to connected workspace");
		if (std.getDatabase() == this)
			throw new IllegalArgumentException("Attempt to copy composite within same model");
		initComposites();
		CompositeStandard wsStd = getCompositeStandard(std.getStdID());
		// No check is made whether an existing composite with this ID differs from std
		if (wsStd == null) {
			putComposite(wsStd = new CompositeStandard(this, std));
		}
		return wsStd;
	}
	
	public CompositeStandard copyCompositeStandard(CompositeStandard std, String name) 
			throws InvalidFieldException, SQLException {
		// Copies a standard within the same model under a new name, and notifies observers
		if (std.getDatabase() != this)
			throw new IllegalStateException("Attempt to copy compositeStandard to a different model");
		initComposites();
		// The name is checked here before any events are loaded or copied; addCompositeStandard
		// checks it again.
		if (this.getCompositeStandard(name) != null)
			throw new InvalidFieldException("A composite with this name already exists");
		LinkedList<CompositeStandardEvent.Builder> cmpEvents = new LinkedList<>();
		std.loadEvents();
		for (CompositeStandardEvent event : std.getEvents() ) {
			cmpEvents.add(CompositeStandardEvent.Builder.copyOf(event).event(event.getEvent()));
		}
		CompositeStandard copy = addCompositeStandard(name, std.getMinAge(), std.getMaxAge(),
			std.getTopCSU(), std.getBaseCSU(), std.isAgeScale(), 
			cmpEvents, null);
		commit();
		setChanged();
		notifyObservers(copy);
		return copy;
	}
	
	
	/**
	 * Next free composite standard ID, one above the highest in use. Only valid for non-connected model
	 */
	private int nextStdID() {
		if (isConnected()) throw new IllegalStateException(
			"Attempt to get next composite standard ID in connected database");
		try {
			// initComposites only queries the database when connected, which was excluded above.
			initComposites(); // in case
		} catch (SQLException e) {}
		// IDs start at 1 and the result is one above the highest in use, for example IDs 3 and 7
		// give 8; gaps are never reused and an empty map gives 1.
		int maxID = 1;
		for (CompositeStandard std: compositeStandards.values()) {
			if (std.getStdID() >= maxID) maxID = std.getStdID() + 1; 
		}
		return maxID;		
	}

	void refreshCompositeStandards(Statement stmt) throws SQLException, SBException {
		// Only standards already loaded are compared; if the map was never created there is
		// nothing to refresh.
		if (compositeStandards == null) return;
		synchronized(compositeStandards) {
			String sql = "SELECT std_id,updated FROM " + DBTableName("CMPSTD");
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			boolean doNotify = false;
			HashSet<Integer> keys = new HashSet<>();
			while (rs.next()) {
				int key = rs.getInt("std_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				Iterator<CompositeStandard> it = compositeStandards.values().iterator();
				while (it.hasNext()) {
					CompositeStandard c = it.next();
					if (c.getStdID() == key) {
						found = true;
						// Reloads only when the database timestamp is strictly later than the
						// in-memory audit time; a null database timestamp never triggers a reload.
						if (time != null && time.after(c.getAudit().updated)) {
							CompositeStandard.load(this, key, c); // reload if modified
							doNotify = true;
						}
						break;
					}
				}
				if (!found) doNotify = true;
			}
			// remove any no longer in the database
			if (keys.size() < compositeStandards.size()) {
				Iterator<CompositeStandard> it = compositeStandards.values().iterator();
				while (it.hasNext()) {
					CompositeStandard c = it.next();
					if (!keys.contains(c.getStdID())) {
						it.remove();
						doNotify = true;
					}
				}
			}
		}
	}

	void refreshEvents(Statement stmt) throws SQLException, SBException {
		events.refreshEvents(stmt);
	}

	void refreshTaxa(Statement stmt) throws SQLException, SBException {
		taxa.refreshTaxa(stmt);
	}

	
	// ----------------

	/**
	 * Gets the collection of IGD schemes of a type
	 * @param igdType 2=lstrat, 3=chrono, 4=biozone, 10=sequence
	 * @return the schemes, or null for an unknown type
	 * @throws SQLException
	 */
	public Collection<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
				
		// Types outside 2, 3, 4 and 10 give null here, whereas getIGDScheme by name throws.
		switch (igdType) {
		case 2: 
			if (lstratSchemes==null) 
				loadLstratSchemes();
			return lstratSchemes.values();
		case 3: 
			if (chronoSchemes==null) 
				loadChronoSchemes();
			return chronoSchemes.values();
		case 4: 
			if (biozoneSchemes==null) 
				loadBiozoneSchemes();
			return biozoneSchemes.values();
		case 10: 
			if (sequenceSchemes==null) 
				loadSequenceSchemes();
			return sequenceSchemes.values();
		default: 
			return null;	
		}
	}
	
	/**
	 * Gets a scheme, regardless of its type
	 * @param schID
	 * @throws SQLException
	 */
	public IGDScheme getIGDScheme(int schID) throws SQLException {
		IGDScheme scheme = null;
		// Types are searched in the order chrono, lithostratigraphic, biozone, sequence, loading
		// each until a match; if an ID occurs in more than one type, the first found wins.
		if (chronoSchemes==null) 
			loadChronoSchemes();
		if (chronoSchemes != null && (scheme = chronoSchemes.get(schID) ) != null) 
			return scheme;
		if (lstratSchemes==null) 
			loadLstratSchemes();
		if (lstratSchemes != null && (scheme = lstratSchemes.get(schID) ) != null) 
			return scheme;
		if (biozoneSchemes==null) 
			loadBiozoneSchemes();
		if (biozoneSchemes != null && (scheme = biozoneSchemes.get(schID) ) != null) 
			return scheme;
		if (sequenceSchemes==null) 
			loadSequenceSchemes();
		if (sequenceSchemes != null && (scheme = sequenceSchemes.get(schID) ) != null) 
			return scheme;
		return null;
	}


	public IGDScheme getIGDScheme(String name, int igdType) throws SQLException, SBException {
		Iterator<IGDScheme> it = null;
		IGDScheme scheme;
		switch (igdType) {
		case 2: 
			if (lstratSchemes==null) 
				loadLstratSchemes();
			it = lstratSchemes.values().iterator(); 
			break;
		case 3: 
			if (chronoSchemes==null) 
				loadChronoSchemes();
			it = chronoSchemes.values().iterator();
			break;
		case 4: 
			if (biozoneSchemes==null) 
				loadBiozoneSchemes();
			it = biozoneSchemes.values().iterator();
			break;
		case 10: 
			if (sequenceSchemes==null) 
				loadSequenceSchemes();
			it = sequenceSchemes.values().iterator();
			break;
		default: 
			throw new SBException("Unknown IGD type in getIGDScheme: " + igdType);	
		}

		while (it.hasNext()) {
			scheme = it.next();
			// Matches on the scheme's toString, ignoring case.
			if (scheme.toString().equalsIgnoreCase(name)) return scheme;
		}
		return null;	
	}

	public IGDScheme getIGDScheme(int schID, int igdType) throws SQLException {
		switch (igdType) {
		case 2: 
			if (lstratSchemes==null) 
				loadLstratSchemes();
			return lstratSchemes.get(schID);
		case 3: 
			if (chronoSchemes==null) 
				loadChronoSchemes();
			return chronoSchemes.get(schID);
		case 4: 
			if (biozoneSchemes==null) 
				loadBiozoneSchemes();
			return biozoneSchemes.get(schID);
		case 10:
			if (sequenceSchemes==null) 
				loadSequenceSchemes();
			return sequenceSchemes.get(schID);
		default: 
			return null;	
		}
	}

	/**
	 * Only the types already loaded are refreshed; unloaded maps stay null until first use.
	 */
	private synchronized void refreshIGDSchemes(Statement stmt) throws SQLException, SBException {
		// Refresh all schemes currently in memory, updating if modified and removing if removed
		if (chronoSchemes != null) refreshIGDSchemes(stmt, 3, chronoSchemes);
		if (lstratSchemes != null) refreshIGDSchemes(stmt, 2, lstratSchemes);
		if (biozoneSchemes != null) refreshIGDSchemes(stmt, 4, biozoneSchemes);
		if (sequenceSchemes != null) refreshIGDSchemes(stmt, 10, sequenceSchemes);
	}
	
	private  synchronized void refreshIGDSchemes(Statement stmt, int igdType, HashMap<Integer,IGDScheme> schemes) 
			throws SQLException, SBException {
		String sql = "SELECT sch_id,updated ";
		sql += " FROM " + DBTableName("IGD_SCH") + " WHERE igd_type=" + igdType;
		sql = modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);
		// Holds the last scheme reloaded or added; a removed scheme becomes the notifier only if
		// nothing was reloaded or added, so at most one notification is sent per type.
		IGDScheme notifier = null;
		HashSet<Integer> keys = new HashSet<>();
		while (rs.next()) {
			int key = rs.getInt("sch_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			boolean found = false;
			for (IGDScheme o: schemes.values()) {
				if (o.getSchID() == key) {
					found = true;
					// A scheme with no in-memory update time is always reloaded when the database
					// has a timestamp.
					if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()) )) {
						IGDScheme.load(this, key, o); // reload if necessary
						notifier = o;	
					}	
					break;
				}
			}
			// Schemes present in the table but not in memory are loaded and added here.
			if (!found) {
				notifier = IGDScheme.load(this,key,null);
				schemes.put(key, notifier);
			}
		}
		// remove any not found
		Iterator<IGDScheme> it = schemes.values().iterator();
		while (it.hasNext()) {
			IGDScheme o = it.next();
			if (!keys.contains(o.getSchID())) {
				it.remove();
				if (notifier==null) notifier = o;
			}
			else o.refresh(stmt); // refresh the retained scheme
		}
		if (notifier != null) {
			setChanged();
			notifyObservers(notifier);
		}
	}
	
	private void loadChronoSchemes() throws SQLException {
		// The map is created even when disconnected, so the scheme list is then empty and not
		// reloaded.
		chronoSchemes = new HashMap<>();
		if (isConnected()) {
			@SuppressWarnings("unchecked")
			List<IGDScheme> list = IGDScheme.getSchemes(this, 3);
			for (IGDScheme scheme:list) {
				chronoSchemes.put(scheme.getSchID(), scheme);
			}
		}
	}
	private void loadLstratSchemes() throws SQLException {
		lstratSchemes = new HashMap<>();
		if (isConnected()) {
			@SuppressWarnings("unchecked")
			List<IGDScheme> list = IGDScheme.getSchemes(this, 2);
			for (IGDScheme scheme:list) {
				lstratSchemes.put(scheme.getSchID(), scheme);
			}
		}
	}
}
