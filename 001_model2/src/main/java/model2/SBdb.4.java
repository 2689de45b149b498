package model2;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import util.SB;
import util.SBException;

/**
 * Handles the connection to a Strat-base database
 */
public class SBdb extends Observable implements Observer  {

	/** Connection to the database */
	private Connection connection = null;

	/** Whether sample tops are used */
	private boolean useSampleTops = false;
	
	/** Whether multiple environmental schemes may be applied a a workspace or individual sample */
	boolean allowMultipleEnvSchemes = false;
	
	/** map of category abbreviation to colour */
	private HashMap<String, Color> catColours = null;
	
	/** map of spec type ID to type description (e.g. '5' to 'Juvenile') */
	private HashMap<Integer, String> specTypes = null;
	

	/** Get the number of occurrences of the given species type
	 * @param the species type to look for (e.g. 'Juvenile')
	 */
	public int getSpecTypeUsage(String specType) throws SQLException {
		int iType = getSpecType(specType);
		int nOccs = 0;
		// Only positive IDs are counted, so '<no sub-type>' (ID 0) and an unknown type both give 0
		// without a query.
		if (iType > 0) {
			String sql = "SELECT count(spec_type_id) AS nocc FROM " + DBTableName("taxonocc");
			sql += " WHERE spec_type_id=" + iType;
			Statement stmt = getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			if (rs.next()) {
				nOccs = rs.getInt("nocc");
			}
			stmt.close();
		}
		return nOccs;
	}
	
	/** Get Iterator for all the species types defined in the database */
	public java.util.Iterator getSpecTypeIterator() throws SQLException {
		if (specTypes == null) {
			loadSpecTypes();
		}
		// Iterates over the live cache values, including the '<no sub-type>' entry.
		return specTypes.values().iterator();
	}
	
	/** get a species type name */
	public String getSpecType(int typeID) throws SQLException {
		if (specTypes == null) {
			loadSpecTypes();
		}
		return specTypes.get(typeID);
	}
	
	/** Getter for useSampleTops parameter */
	public boolean useSampleTops() { return useSampleTops; }
	
	/** Getter for allowMultipleEnvSchemes parameter */
	public boolean allowMultipleEnvSchemes() {
		return allowMultipleEnvSchemes; }
	
	/** get the spec_type_id for the given String, add it if not already existing.
	 * @return typeID
	 */
	public int getAddSpecType(String specType) throws SQLException, SBException {
		int typeID = getSpecType(specType);
		// A negative ID means the description is not yet known.
		if (typeID < 0 && isConnected()) {
			typeID = nextControl("speciestype", "spec_type_id");
			String sql = "INSERT INTO " + DBTableName("speciestype");
			sql += " (spec_type_id, descr) VALUES (";
			sql += typeID + "," + SB.DBString(specType) + ")";
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(modQuery(sql));
			stmt.close();
			specTypes.put(typeID, specType); // add to cache
				
		} else if (typeID < 0) {
			// workspace
			int max = 0;
			Iterator<Integer> it = specTypes.keySet().iterator();
			while (it.hasNext()) {
				int i = it.next();
				if (i > max) {
					max = i;
				}
			}
			typeID = max + 1;
			specTypes.put(typeID, specType); // add to cache
		}
		return typeID;
	}
	
	/** load all the species types from the database (for caching locally */
	private void loadSpecTypes() throws SQLException {
		specTypes = new HashMap<>();
		if (isConnected()) {
			String sql = "SELECT spec_type_id, descr FROM " + DBTableName("speciestype");
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next()) {
				specTypes.put(rs.getInt("spec_type_id"), rs.getString("descr"));
			}
			// Makes sure a row with ID 0 exists in the database so the '<no sub-type>' entry is
			// always available.
			if (specTypes.get(0) == null) {
				sql = "INSERT INTO " + DBTableName("speciestype");
				sql += " (spec_type_id, descr) VALUES (0,";
				sql += SB.DBString("<no sub-type>") + ")"; 
				stmt.executeUpdate(modQuery(sql));
			}
			stmt.close();
		}
		// Entry 0 is always present in the cache, connected or not, and replaces any description
		// read for ID 0.
		specTypes.put(0,"<no sub-type>");
	}

	/** HashMap of all workspace or project LogDef instances */
	HashMap<String, LogDef> logDef = null;
	
	/** Load all the workspace or project Logs and return map to caller*/
	public HashMap<String, LogDef> getLogDef() throws SQLException {
		if (logDef == null) {
			logDef = new HashMap<String, LogDef>();
			// Loaded once; later calls return the same map, so changes made by callers stay in the
			// cache.
			LogDef.load(this, logDef);
		}
		return logDef;
	}
	
	/** get the colour for the given abbreviation */
	public Color getColour(String abr) throws SQLException {
		return getCatColour(abr);
	}
	
	/** get category colour from the workspace or the database */
	public Color getCatColour(String abr) throws SQLException {
		if (catColours == null) {
			catColours = new HashMap<>();
		}
		// Only colours that were found are cached, so an abbreviation with no row is queried again
		// on every call.
		Color colour = catColours.get(abr);
		if (colour == null) {
			Statement stmt = getDatabase().createStatement();
			String sql = "SELECT red, green, blue FROM " + DBTableName("CATCOL");
			// The stored abbreviation is upper-cased before comparison while the argument is not,
			// so only an upper-case argument can match.
			sql += " WHERE Ucase(abr)=" + SB.DBString(abr);
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			if (rs.next()) {
				int r = rs.getInt("red");
				int g = rs.getInt("green");
				int b = rs.getInt("blue");
				colour = new Color(r, g, b);
				catColours.put(abr, colour); // cache for next time
			}
			stmt.close();
		}
		return colour;
	}

	/** Get colour for the abbreviation, or the default colour if none available */
	public Color getCatColour(String abr, Color defaultColor) throws SQLException {
		Color color = getCatColour(abr);
		if (color == null) {
			color = defaultColor;
		}
		return color;
	}
	
	/** Set the colour for the given abbreviation */
	public void setCatColour(String abr, Color colour) throws SQLException {
		if (catColours == null) {
			catColours = new HashMap<>();
		}
		// This is a reference comparison, so an equal but distinct Color object still stores the
		// colour and notifies observers.
		if (catColours.get(abr) != colour) {
			// The database is written before the cache and the category, so a failed store leaves
			// the cached colour unchanged.
			Category.storeColour(this, colour, abr);
		    catColours.remove(abr);
		    catColours.put(abr, colour);
		    if (getCategory(abr) != null) {
		    	getCategory(abr).setColour(colour);
		    }
		    setChanged();
		    notifyObservers(colour);
		}
	}
	
	/** Map of all the TxGroupSet objects for this workspace or project keyed by ID */
	private TreeMap<Integer, TxGroupSet> sets = null;
	
	/** Get a specific TxGroupSet for the workspace or project */
	public TxGroupSet getTxGroupSet(int setID) throws SQLException {
		if (sets == null) {
			sets = TxGroupSet.loadAll(this);
		}
		return sets.get(setID);
	}
	
	/** Get the sets for the workspace or project (unsorted)*/
	public Collection<TxGroupSet> getTxGroupSets() throws SQLException {
		if (sets == null) {
			sets = TxGroupSet.loadAll(this);
		}
		// This is a live view of the cache, so later additions and removals show through.
		return sets.values();
	}

	/** Get all the TxGroupSets sorted */
	public List<TxGroupSet> getTxGroupSetsSorted() throws SQLException {
		if (sets == null) {
			sets = TxGroupSet.loadAll(this);
		}
		// A sorted copy in the natural order of TxGroupSet; changes to it do not affect the cache.
		LinkedList<TxGroupSet> list = new LinkedList<TxGroupSet>(sets.values());
		Collections.sort(list);
		return list;
	}
	
	/** Get a specific TxGroupSet for the workspace or project
	 */
	public TxGroupSet getTxGroupSet(String name) throws SQLException {
		if (sets == null) {
			sets = TxGroupSet.loadAll(this);
		}
		for (TxGroupSet set : sets.values()) {
			if (set.getName().equalsIgnoreCase(name)) {
				return set;
			}
		}
		return null;
	}
	
	/** Add a new TxGroupSet to the database */
	public TxGroupSet addTxGroupSet(String name, Collection<TxGroup> groups) throws SQLException, SBException {
		HashSet<Integer> groupIDs = new HashSet<>();
		for (TxGroup group : groups) {
			groupIDs.add(group.getID());
		}
		return addTxGroupSet(name, groupIDs);
	}
	
	/** Add a new TxGroupSet to the database */
	public TxGroupSet addTxGroupSet(String name, Set<Integer> groupIDs) throws SQLException, SBException {
		// Name clashes are checked case-insensitively; this call also loads sets, which the
		// workspace branch below relies on.
		if (getTxGroupSet(name) != null) {
			throw new SBException("Set: " + name + " already exists");
		}
		int setID;
		if (isConnected()) {
			setID = nextControl("GROUPSET", "GRPSET_ID");
		} else {
			// Without a connection the new ID is one more than the largest existing set ID, e.g.
			// IDs 2 and 5 give 6; with no sets the first ID is 1.
			int maxID = 0;
			Iterator<TxGroupSet> it = sets.values().iterator();
			while (it.hasNext()) {
				TxGroupSet s = it.next();
				if (s.getID() > maxID) {
					maxID = s.getID();
				}
			}
			maxID++;
			setID = maxID;
		}
		TxGroupSet set = new TxGroupSet(this, name, groupIDs, setID);
		getTxGroupSets();
		sets.put(setID, set);
		
		// Marks the object as changed without notifying; observers hear of it only on a later
		// notifyObservers call.
		setChanged();
		return set;
	}

	/** Delete the set from the database */
	public void deleteTxGroupSet(TxGroupSet set) throws SQLException, SBException {
		set.delete();
		sets.remove(set.getID());
	}
	
	/** HashMap of all the TxGroup objects for this workspace or project */
	private HashMap<Integer, TxGroup> txGroups = null;

	/** Get a specific TxGroup for the workspace or project */
	public TxGroup getTxGroup(int groupID) throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			TxGroup.load(this, txGroups);
		}
		return txGroups.get(groupID);
	}
	
	/** Get a specific TxGroup for the workspace or project */
	public TxGroup getTxGroup(String name) throws SQLException {
		// Without a connection the cache starts empty and is filled only through putTxGroup.
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) {
				TxGroup.load(this, txGroups);
			}
		}
		for (TxGroup group : txGroups.values()) {
			if (group.getName().equalsIgnoreCase(name)) {
				return group;
			}
		}
		return null;
	}
	
	/** Get all the taxa that belong to a specific group */
	public Collection<Taxon> getTxGroupTaxa(TxGroup group) throws SQLException {
		group.load();
		// A TreeSet keeps the taxa in their natural order and drops any that compare equal.
		TreeSet<Taxon> set = new TreeSet<>();
		for (Integer i : group.getSpecIDs()) {
			set.add(getTaxon(i.intValue()));
		}
		return set;
	}
	
	/** Get all the taxa that occur in the given well and insert them
	 * in the group. The given analyst (or any analyst if null) is used
	 */
	public void insertGroupTaxa(TxGroup group, Well well, char discID, String analyst) throws SQLException, SBException {
		List<Taxon> toAdd = new LinkedList<Taxon>();
		List<Integer> wellTaxa = this.getWellSpecIDs(well, discID, analyst);
		for (int specID : wellTaxa) {
			// Only taxa not already in the group are added, and addTaxa is called only when there
			// is at least one.
			if (!group.isMember(specID)) {
				toAdd.add(getTaxon(specID));
			}
		}
		if (toAdd.size() > 0) {
				group.addTaxa(toAdd);
			}
		}

	/** Find all the taxa that occur in the given well
	 * @param well		The well to search for
	 * @param discID	The discipline ID to limit the search
	 * @param analyst	Limit to rows with analyst, if null or blank use all
	 * @return a list of Taxon
	 */
	public List<Taxon> getWellTaxa(Well well, char discID, String analyst) throws SQLException, SBException {
		List<Taxon> wellTaxa = new LinkedList<Taxon>();
		List<Integer> wellSpecID = this.getWellSpecIDs(well, discID, analyst);
		for (int specID : wellSpecID) {
			wellTaxa.add(getTaxon(specID));
		}
		return wellTaxa;
	}

	/** Find all the distinct taxa that have images */
	public List<Taxon> getTaxaWithImages() throws SQLException {
		String sql = "SELECT distinct(spec_id) FROM " + this.DBTableName("TXIMAGE");
		Statement stmt = getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			List<Taxon> imageTaxa = new LinkedList<Taxon>();
			while(rs.next()) {
				int specID = rs.getInt("spec_id");
				imageTaxa.add(getTaxon(specID));
			}
			// now add any taxa that have occurrences with an image_set_id
			sql = "SELECT distinct(spec_id) FROM ";
			sql += this.DBTableName("TAXONOCC");
			sql += " WHERE image_set_id IS NOT NULL"; 
			// Running a second query on the same Statement closes the first ResultSet under JDBC,
			// so the loop over rs must be finished before this call.
			ResultSet rs2 = stmt.executeQuery(modQuery(sql));
			while (rs2.next()) {
				int specID = rs2.getInt("spec_id");
				Taxon t = this.getTaxon(specID);
				// Skips taxa already found in the image table so each appears once; this relies on
				// Taxon equality.
				if (!imageTaxa.contains(t)) {
					imageTaxa.add(t);
				}
			}
			return imageTaxa;
		} finally {
			stmt.close();
		}
	}

	/** Get the list of distinct species IDs for the given discipline in the given well
	 * @param well		The well to search
	 * @param discID	The discipline to refine the search
	 * @param the analyst (may be null to suppress)
	 * @return a List of distinct species IDs
	 */
	private List<Integer> getWellSpecIDs(Well well, char discID, String analyst) throws SQLException, SBException {
		String sql = "SELECT distinct(spec_id) FROM " + DBTableName("TAXONOCC") + " f, " + DBTableName("ANALY_HDR") + " h";
		sql += " WHERE f.well_id=" + well.wellID;
		sql += " AND f.well_id=h.well_id AND f.analy_id=h.analy_id AND h.disc_id=" + SB.DBChar(discID);
		// A null or empty analyst leaves the analyst filter out, so rows from every analyst are
		// returned.
		if (analyst != null && analyst.length() > 0) {
			sql += " AND h.analyst=" + getUserID(analyst);
		}
		Statement stmt = getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		List<Integer> wellTaxa = new LinkedList<Integer>();
		while (rs.next()) {
			int specID = rs.getInt("spec_id");
			wellTaxa.add(specID);
		}
		stmt.close();
		return wellTaxa;	}
	
	/** Delete the TxGroup from the database */
	public void deleteTxGroup(TxGroup group) throws SQLException, SBException {
		group.delete();
		txGroups.remove(group.getID());
		setChanged();
		notifyObservers(group);
	}
	
	/** Copy the given group in the workspace to the database and add it to the database.
	 * Delegated method
	 * @param ws			The workspace
	 * @param wsGroup		The group in the workspace
	 * @return the db group in the db workspace
	 */
	public TxGroup copyToDatabase(SBdb ws, TxGroup wsGroup) throws SQLException, SBException {
		TxGroup dbGroup = TxGroup.copyToDatabase(ws, this, wsGroup);
		putTxGroup(dbGroup);
		// let any listeners, such as a taxon tree, know about the change
		setChanged();
		notifyObservers(dbGroup);
		return dbGroup;
	}
	
	/** Add a new TxGroup to the database 
	 * @param name		The group long-name
	 * @param	abr		The group abbreviation
	 * @param groupID	The ID to use if positive, otherwise a new ID is allocated
	 */
	public TxGroup addTxGroup(String name, String abr, int groupID)
			throws SQLException, SBException {
		// Name clashes are checked case-insensitively.
		if (getTxGroup(name) != null) {
			throw new SBException("Group:" + name + " already exists");
		}
		int ID;
		// A positive groupID is used as given; putTxGroup then replaces any cached group with the
		// same ID.
		if (groupID > 0) {
			ID = groupID;
		} else if (isConnected()) {
			ID = TxGroup.nextControl(this);
		} else {
			ID=nextTxGroupID();
		}
		TxGroup group  = new TxGroup(this, name, abr, ID);
		putTxGroup(group);
		setChanged();
		notifyObservers(group);
		return group;
	}
	
	/** Put group into the workspace or project cache */
	private void putTxGroup(TxGroup group) throws SQLException{
		if (txGroups == null) {
			txGroups = new HashMap<>();
		}
		txGroups.put(group.getID(), group);
	}
	
	/** Get all the groups for the workspace or project (unsorted)*/
	public Collection<TxGroup> getTxGroups() throws SQLException {
		if (txGroups == null) {
			txGroups = new HashMap<Integer, TxGroup>();
			if (isConnected()) {
				TxGroup.load(this, txGroups);
			}
		}
		return txGroups.values();
	}
	
	/** Get sorted list of TxGroups */
	public List<TxGroup> getTxGroupsSorted() throws SQLException {
		List<TxGroup> groups = new LinkedList<TxGroup>(getTxGroups());
		Collections.sort(groups);
		return groups;
	}
	
	/** SynonymScheme instances keyed by ID */
	private HashMap<Integer, SynonymScheme> synSch = null;

	/** The projects */
	ProjectList projects = null;

	/** The users keyed by ID */
	private TreeMap<Integer, Userdef> users = null;

	/** All the AbnScheme for the workspace or project */
	private List<AbnScheme> abnSchemes = null;
	
	/** All the environmental schemes for the workspace or project */
	private List<EnvScheme> envSchemes = null;
	
	/**  All the InterpHdr instances for the workspace or project keyed by interpretation ID*/
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	
	/** Getter for InterpHdr HashMap */
	HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		return interpHdrs;
	}

	/** HashMap of the chronostrat schemes keyed by sch_id*/
	private HashMap<Integer, IGDScheme> chronoSchemes = null;

	/** HashMap of the lithostrat schemes keyed by sch_id */
	private HashMap<Integer, IGDScheme> lstratSchemes = null;
	
	/** HashMap of the sequence schemes keyed by sch_id */
	private HashMap<Integer, IGDScheme> sequenceSchemes = null;
	
	/** HashMap of the biozone schemes keyed by sch_id */
	private HashMap<Integer, IGDScheme> biozoneSchemes = null;
	
	/** map of ID to CompositeStandard */
	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	
	/** List of the chart scales */
	private List<Integer> chartScales = null;
	
	/** List of the casing diameters */
	List<String> casingDiameters = null;
	
	/** Map of the SBImages */
	private HashMap<Integer, SBImage> images = new HashMap<>();
	
	private String imageFolder;

	
	/** Get the environmental schemes for the database or workspace */
	public synchronized List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
		if (envSchemes == null) {
			envSchemes = new LinkedList<>();
			if (isConnected()) {
				EnvScheme.loadAll(this, envSchemes);
			}
		}
		return envSchemes;
	}
	
	/** Add a new environment scheme to the database or workspace */
	public synchronized void addEnvScheme(EnvScheme scheme) throws SBException, SQLException {
		getEnvSchemes();
		for (EnvScheme e : this.envSchemes) {
			// Uniqueness is checked case-sensitively, while the insert position below ignores
			// case.
			if (e.getName().equals(scheme.getName())) {
				throw new SBException("New scheme name is not unique");
			}
		}
		if (isConnected()) {
			scheme.store(this);
		}
		// insert in order of scheme name so that we can read direct without needing to sort it
		int index = 0;
		for (EnvScheme e : this.envSchemes) {
			if (e.getName().compareToIgnoreCase(scheme.getName()) > 0) {
				break;
			}
			index++;
		}
		this.envSchemes.add(index, scheme);
	}
	
	/** Add a new environment scheme to the database or workspace
	 * @param schemeID	The scheme ID of the record to be added
	 */
	public void addEnvScheme(EnvScheme scheme, int schemeID) throws SBException, SQLException {
		if (this.envSchemes == null) {
			getEnvSchemes();
		}
		for (EnvScheme e : this.envSchemes) {
			if (e.getName().equals(scheme.getName())) {
				throw new SBException("New scheme name is not unique: " + scheme.getName());
			}
		}
		scheme.store(this, schemeID);
		// Appended at the end, so this overload does not keep the name order that the other one
		// does.
		this.envSchemes.add(scheme);
	}
	
	/** If there are any schemes cached, refresh them from the database
	 * Useful for a hub/session
	 */
	synchronized void refreshEnvSchemes(Statement stmt) throws SQLException, SBException {
		if (envSchemes != null) {
			String sql = "SELECT envsch_id,updated ";
			sql += " FROM " + DBTableName("env_sch");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			EnvScheme notifier = null;
			HashSet<Integer> keys = new HashSet<>();
			while (rs.next()) {
				int key = rs.getInt("envsch_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (EnvScheme a : envSchemes) {
					if (a.getID() != key) {
						continue;
					}
					found = true;
					// A null timestamp in the database never triggers a refresh.
					if (time != null && time.after(a.getUpdated())) {
						// the database version is newer than the version in this workspace
						// so get the latest one
						EnvScheme scheme = new EnvScheme(this, key);
						// The newer database copy is copied into the existing object rather than
						// replacing it, so references held elsewhere see the update.
						a.copy(scheme, true);
						// we will call update at the end
						notifier = a;
					}
					break;
				}
				// this is a new scheme that does not exist in this workspace
				if (!found) {
					notifier = new EnvScheme(this, key);
					envSchemes.add(notifier);
				}
			}
			// look for envScheme in this workspace in case the database has removed something
			// outside this workspace
			if (keys.size() < envSchemes.size()) {
				Iterator<EnvScheme> it = envSchemes.iterator();
				while (it.hasNext()) {
					EnvScheme a = it.next();
					if (!keys.contains(a.getID())) {
						// it has been removed form database, remove from this workspace
						it.remove();
						notifier = a;
					}
				}
			}
			// Only one notification is sent, carrying the last scheme that changed, even when
			// several were updated, added or removed.
			if (notifier != null) {
				setChanged();
				notifyObservers(notifier);
			}
		}		
	}
	
	/** Set the image folder */
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}
	
	/** Get the image folder. If not set, it is picked up from the database preferences.
	 */
	public String getImageFolder() throws SQLException {
		if (imageFolder != null) {
			return imageFolder;
		}
		if (isConnected()) {
			imageFolder = this.getDatabasePref("imagefolder");
			// An empty preference is treated as unset, so the field stays null and the preference
			// is read again on the next call.
			if (imageFolder.isEmpty()) {
				imageFolder = null;
			}
		}
		return imageFolder;
	}
	
	/** get a specific SBImage instance, adding it if needed */
	public SBImage getImage(int imageID) throws SQLException {
		SBImage image;
		if ((image = images.get(imageID)) == null) {
			image = new SBImage(this, imageID);
			images.put(imageID, image);
		}
		return image;
	}

	/** delete the image from the database and from the cache */
	public void deleteImage(int imageID) throws SQLException, SBException {
		SBImage image;
		if ((image = images.get(imageID)) == null) {
			// An uncached image is built only to be deleted and is never added to the cache.
			image = new SBImage(this, imageID);
		}
		if (image != null) {
			image.delete();
			images.remove(imageID);
		}
	}
	
	/** add the given SBImage to the images HashMap */
	void putImage(SBImage image) {
		images.put(image.getImageID(), image);
	}
	
	/** Get the abnormalities schemes for the database or workspace */
	public List<AbnScheme> getAbnSchemes() throws SQLException {
		if (abnSchemes == null) {
			abnSchemes = new LinkedList<>();
			if (isConnected()) {
				AbnScheme.loadAll(this, abnSchemes);
			}
		}
		return abnSchemes;
	}
	
	/** Add a new abn scheme to the database or workspace */
	public void addAbnScheme(AbnScheme scheme) throws SQLException, SBException {
		getAbnSchemes();
		if (isConnected()) {
			scheme.store(this);
		}
		this.abnSchemes.add(scheme);
		// The list is re-sorted after every add, so it stays in natural order.
		Collections.sort(this.abnSchemes);
	}
	
	/** If there are any schemes cached, refresh them from the database
	 * Useful for a hub/session
	 */
	synchronized void refreshAbnSchemes(Statement stmt) throws SQLException, SBException {
		if (abnSchemes != null) {
			String sql = "SELECT scheme_id,updated ";
			sql += " FROM " + DBTableName("abnschme");
			sql = modQuery(sql);
			ResultSet rs = stmt.executeQuery(sql);
			boolean doNotify = false;
			HashSet<Integer> keys = new HashSet<>();
			while (rs.next()) {
				int key = rs.getInt("scheme_id");
				keys.add(key);
				Date time = rs.getTimestamp("updated");
				boolean found = false;
				for (AbnScheme a : abnSchemes) {
					if (a.getID() != key) {
						continue;
					}
					found = true;
					if (time != null && time.after(a.getUpdated())) {
						// the database version is newer than the version in this workspace
						// so get the latest one
						AbnScheme scheme = new AbnScheme(this, key);
						a.copy(scheme);
						// we will call update at the end
						doNotify = true;
					}
					break;
				}
				// this is a new scheme that does not exist in this workspace
				if (!found) {
					// A scheme found only in the database is not added to the cached list here; it
					// only marks the object as changed.
					doNotify = true;
				}
			}
			// look for abnScheme in this workspace in case the database has removed something
			// outside this workspace
			if (keys.size() < abnSchemes.size()) {
				Iterator<AbnScheme> it = abnSchemes.iterator();
				while (it.hasNext()) {
					AbnScheme a = it.next();
					if (!keys.contains(a.getID())) {
						// it has been removed form database, remove from this workspace
						it.remove();
						doNotify = true;
					}
				}
			}
			if (doNotify) {
				// Only marks the object as changed; observers are told on the next notifyObservers
				// call.
				setChanged();
			}
		}		
	}

	/** Add a new abn scheme to the database or workspace
	 * @param scheme	The scheme description
	 * @param schemeID	The scheme ID of the record to be added
	 */
	public void addAbnScheme(AbnScheme scheme, int schemeID) throws SQLException, SBException {
		scheme.store(this, schemeID);
		getAbnSchemes();
		this.abnSchemes.add(scheme);
		Collections.sort(this.abnSchemes);
	}
	
	/** Delete the given environment scheme, including the entries,
	 * from this database
	 */
	public void deleteEnvScheme(EnvScheme scheme) throws SQLException, SBException {
		// The entries go before the scheme itself.
		scheme.deleteEntries();
		scheme.delete();
		envSchemes.remove(scheme);
	}
	
	/** Delete the given IGDscheme from this database and from the cache */
	public void deleteIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		if (isConnected()) {
			// The database row is deleted before the type is checked, so with a connection an
			// unknown type throws only after the deletion.
			scheme.delete();
		}
		
		// IGD types: 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence
		switch(scheme.getIGDType()) {
		case 3:
			this.chronoSchemes.remove(scheme.getID());
			break;
		case 2:
			this.lstratSchemes.remove(scheme.getID());
			break;
		case 4:
			this.biozoneSchemes.remove(scheme.getID());
			break;
		case 10:
			this.sequenceSchemes.remove(scheme.getID());
			break;
			default:
				throw new SBException("Cannot remove scheme, unknown IGD type: "
						+ scheme.getIGDType());
		}
		this.setChanged();
		this.notifyObservers(scheme);
	}
	
	/** Add the given IGD scheme to the list of schemes */
	public IGDScheme addIGDScheme(IGDScheme scheme) throws SQLException, SBException {
		// The ID check uses getSchID while the maps below are keyed by getID.
		if (scheme.getSchID() <= 0) {
			throw new IllegalArgumentException("Attempt to add scheme with ID " + scheme.getSchID());
		}
		// Loads the schemes of this type first; the put below needs the matching map to exist.
		getIGDSchemes(scheme.getIGDType());
		switch (scheme.getIGDType()) {
		case 3:
			this.chronoSchemes.put(scheme.getID(), scheme);
			break;
		case 2:
			this.lstratSchemes.put(scheme.getID(), scheme);
			break;
		case 4:
			this.biozoneSchemes.put(scheme.getID(), scheme);
			break;
		case 10:
			this.sequenceSchemes.put(scheme.getID(), scheme);
			break;
		default:
			throw new SBException("Cannot add new scheme '" + scheme.toString()
					+ "', unknown IGD type: " + scheme.getIGDType());		
		}
		setChanged();
		notifyObservers(scheme);
		return scheme;
	}
	
	/** Add a new workspace IGD scheme to the list of schemes */
	public IGDScheme addIGDScheme(int igdType, String name) throws SQLException, SBException {
		// Workspace schemes only; a connected database must add schemes through
		// addIGDScheme(IGDScheme).
		if (isConnected()) {
			throw new IllegalStateException("Attempt to add workspace scheme to a connected database.");
		}
		/* Find the max sch_id for the schemes in all schemes, it just helps
		 * the user if they view the file by scheme
		 */
		int schID = 1;
		schID = findMaxID(schID, chronoSchemes);
		schID = findMaxID(schID, lstratSchemes);
		schID = findMaxID(schID, biozoneSchemes);
		schID = findMaxID(schID, sequenceSchemes);
		// Biozone schemes (type 4) get the MICRO discipline and sequence schemes (type 10) a
		// depositional sequence type; other types get null for both.
		IGDScheme scheme = new IGDScheme(this, igdType, name,
				igdType == 4 ? Discipline.MICRO : null,
				igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null);
		scheme.setSchID(schID);
		return  addIGDScheme(scheme);
	}

}
