package model2;

import java.awt.Color;
import java.sql.PreparedStatement;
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
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.ProgressBarMonitor;
import util.SB;
import util.SBException;

/**
 * TaxaMap - class to contain all Taxon and Genus objects in a workspace, currently
 * stored in HashMaps indexed by ID.
 * 
 * Class has two functions:
 * - To hold all Genus and Taxon objects, and to handle most Taxa related database operations
 * - To invoke the Observable class, normally by change to collections (new, deleted etc. elements)
 *
 */
public class TaxaMap extends Observable {
	private final SBdb sbdb;
	/**
	 * The maps are plain HashMaps. Writes lock on the map object itself, while most reads take no
	 * lock.
	 */
	private final HashMap<Integer, Taxon> taxa;
	private final HashMap<Integer, Genus> genera;
	private Categories categories;
	/**
	 * Prepared lazily by getTaxon and reused across lookups until clearStatement closes it.
	 */
	PreparedStatement speciesFillStatement;
	
	TaxaMap(SBdb sbdb) throws SQLException {
		if(sbdb == null) {
			throw new IllegalArgumentException("Attempt to construct TaxaMap with no model");
		}
		this.sbdb = sbdb;
		taxa = new HashMap<>();
		genera = new HashMap<>();
	}

	/**
	 * The result is a new list, so changing it does not affect the map.
	 */
	List<Taxon> getTaxa() { return new LinkedList<>(taxa.values()); }
	
	/**
	 * The next database miss in getTaxon prepares a fresh statement.
	 */
	void clearStatement() throws SQLException {
		if(speciesFillStatement != null) {
			speciesFillStatement.close();
			speciesFillStatement = null;
		}
	}
	
	/** hasTaxon - check whether a particular Taxon is registered in the map
	 * @param taxon
	 * @return true is taxon is registered in the map
	 */
	public boolean hasTaxon(Taxon taxon) { return taxa.containsValue(taxon); }
	
	/** getTaxon - get a Taxon object, either from the map, or by loading from the database
	 * (only if a connection is available), null if not found
	 * @param specID
	 * @return Taxon object if found, otherwise null
	 * @throws SQLException
	 */
	Taxon getTaxon(int specID) throws SQLException {
		Taxon taxon = (Taxon) taxa.get(specID);
		// When unconnected, a taxon not already in the map gives null.
		if(taxon == null && sbdb.isConnected()) {
			// The statement is prepared on the first miss and reused until clearStatement.
			if(speciesFillStatement == null) {
				speciesFillStatement = Taxon.getFillSpeciesStatement(sbdb);
			}
			Taxon.Builder tBuilder = new Taxon.Builder();
			int genID = Taxon.fillSpecies(specID, speciesFillStatement, tBuilder);
			// A genID of 0 means no species row was found.
			if(genID == 0) {
				return null;
			}
			tBuilder.genus(getGenus(genID));
			taxon = tBuilder.build(specID, sbdb);
			// The result is reassigned because putSpecies may return an instance already held.
			taxon = putSpecies(specID, taxon);
		}
		return taxon;
	}
	
	/** getTaxon, used when workspace is not connected
	 * @param builder - Builder for Taxon to find
	 * @return the Taxon, first search existing taxa, then new Taxon from builder
	 */
	Taxon getTaxon(Taxon.Builder builder) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to get Taxon by builder");
		}
		// A new ID is one past the highest spec ID in the map, starting at 1. With IDs 1 and 4,
		// the new taxon gets 5. The maximum is only complete when no taxon matches, which is the
		// only case that uses it.
		int maxSpecID = 1;
		for(Taxon taxon : taxa.values()) {
			if(taxon.equalsBuilder(builder)) {
				return taxon;
			} else {
				if( taxon.getSpecID() >= maxSpecID) {
					maxSpecID = taxon.getSpecID() + 1;
				}
			}
		}
		Taxon newTaxon = builder.build(maxSpecID, sbdb);
		newTaxon = putSpecies(maxSpecID, newTaxon);
		return newTaxon;
	}
	
	/** getTaxonFromName - lookup taxon by taxon name, ignores authors
	 * @param taxonName
	 * @return taxon, null if not found
	 * @throws SQLException
	 */
	Taxon getTaxonFromName(String taxonName) throws SQLException { // IGNORE authors
		// The name is split on whitespace. An empty or blank name makes nextToken throw
		// NoSuchElementException. More than three words, for example with an author, return null.
		StringTokenizer tok = new StringTokenizer(taxonName);
		String genus = tok.nextToken();
		String species = "";
		String subSpecies = null;
		if(tok.hasMoreTokens()) {
			species = tok.nextToken();
		}
		if(tok.hasMoreTokens()) {
			subSpecies = tok.nextToken();
		}
		if(tok.hasMoreTokens()) {
			return null;
		}
		// try find taxon first, ignore auth
		Taxon[] specArr = lookupSpecies(null, genus, "", species, subSpecies, null, null, null, null, null, null, null, null);
		if(specArr != null) {
			Taxon taxon = specArr[0];
			if(specArr.length > 1) {
				// more than one species found above, choose one without subSpec if subSpec not specified
				System.out.println("WARNING: other matches found for " + genus + " " + species);
				// When several taxa match and no sub-species was given, the first with an empty
				// sub-species is preferred. Otherwise the first match is returned.
				if(subSpecies == null) {
					for(Taxon t : specArr) {
						if(t.getSubSpecies().isEmpty()) {
							taxon = t;
							System.out.println("chose no sub-species option");
							break;
						}
					}
				}
			}
			return taxon;
		}
		// no taxa found, try genus name
		Genus[] genArr = lookupGenus(new Genus.Builder().genusName(genus));
		// A new taxon is added only when exactly one genus matches. Zero or several matches return
		// null.
		if(genArr != null && genArr.length == 1) {
			// a single genus found, try add and return taxon
			Taxon.Builder txBuilder = new Taxon.Builder().species(species).subSpecies(subSpecies).genus(genArr[0]);
			return addTaxon(txBuilder);
		}
		return null;
	}
	
	/** getGenus - get genus, if not found in existing map, attempt to load from database
	 * @param genID
	 * @return 
	 * @throws SQLException
	 */
	private Genus getGenus(int genID) throws SQLException {
		Genus genus = genera.get(genID);
		if(genus == null) {
			genus = Genus.load(sbdb, genID, null, null);
			if(genus != null) {
				genus = putGenus(genID, genus);
			}
		}
		return genus;
	}
	
	/** putGenus - place an already complete Genus object (i.e. loaded) in the map
	 * @param genID ID of the genus to put
	 * @param genus
	 * @return
	 */
	private Genus putGenus(int genID, Genus genus) {
		if(genus == null) {
			throw new IllegalArgumentException("Attempt to put null genus for ID: " + genID);
		}
		synchronized(genera) {
			// This follows the putSpecies pattern with a stricter test. Any existing genus that
			// compares unequal is rejected. An equal one is restored and returned in place of the
			// argument, so callers must reassign.
			Genus existing = genera.put(genID, genus);
			if(existing != null && existing != genus) {
				if(existing.compareTo(genus) != 0) {
					throw new IllegalArgumentException("Attempt to replace genus with ID=" + genID + " in workspace: " +
							existing.toString() + " with: " + genus.toString());
				} else { // redundant put due to multi-threading
					genera.put(genID, existing);
					return existing;
				}
			}
		}
		return genus;
	}
	
	/** putSpecies - put complete Taxon object (i.e. loaded) in the map
	 * @param specID ID of the taxon to put
	 * @param species
	 * @return
	 */
	private Taxon putSpecies(int specID, Taxon species) {
		if(species == null) {
			throw new IllegalArgumentException("Attempt to put null genus for ID: " + specID);
		}
		synchronized(taxa) {
			// The new taxon is put first and the old one restored afterwards. An existing entry
			// that does not compare greater than the new one is put back and returned, so the map
			// keeps one instance per ID and callers must use the returned Taxon. Only an existing
			// entry that compares greater raises an exception.
			Taxon existing = taxa.put(specID, species);
			if(existing != null && existing != species) {
				if(existing.compareTo(species) > 0) {
					throw new IllegalArgumentException("Attempt to replace taxon with ID=" + specID + " in workspace: " +
							existing.toString() + " with: " + species.toString());
				} else { // redundant put due to multi-threading
					taxa.put(specID, existing);
					return existing;
				}
			}
		}
		return species;		
	}
	
	/** removeTaxon removes a taxon from the map, workspace only
	 * @param taxon
	 */
	void removeTaxon(Taxon taxon) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to remove species from connected database");
		}
		// Removing a taxon absent from the map is an error. The taxon's genus stays in the map.
		if(taxa.get(taxon.getSpecID()) == null) {
			throw new IllegalArgumentException("Attempt to remove species not in map");
		} else {
			synchronized(taxa) {
				taxa.remove(taxon.getSpecID());
			}
		}
	}

	/** loadTaxa populates map with all species associated with a given well
	 * @param wellID
	 * @throws SQLException
	 */
	void loadTaxa(int wellID) throws SQLException {
		loadCategories();
		String sql = "SELECT g.gen_id,g.cat_mnem,g.genus,g.sub_genus,g.q1 AS gq1,g.q2 AS gq2,g.q3 AS gq3,g.q4 AS gq4, " + Audit.sqlFieldString("g") + ",";
		sql += "s.spec_id,s.species,s.sub_spec,s.q1 AS sq1,s.q2 AS sq2,s.q3 AS sq3,s.q4 AS sq4,s.author,s.year,s.alphaCode," + Audit.sqlFieldString("s");
		sql += " FROM " + sbdb.DBTableName("species") + " s,"; 
		sql += sbdb.DBTableName("genus") + " g, ";
		sql += sbdb.DBTableName("taxonocc") + " t ";
		sql += "WHERE g.gen_id=s.gen_id AND s.spec_id=t.spec_id AND t.well_id=" + wellID;
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while(rs.next()) {
				// A RuntimeException on one row is reported and that row skipped. The remaining
				// rows still load.
				try {
					int genID = rs.getInt("gen_id");
					// Several rows share a genus, so each genus is built once and reused.
					Genus genus = (Genus) genera.get(genID);
					if(genus == null) {
						Genus.Builder genBuilder = new Genus.Builder();
						genBuilder.category(sbdb.getCategory(rs.getString("cat_mnem")));
						genBuilder.genusName(rs.getString("genus"));
						genBuilder.subGenus(rs.getString("sub_genus"));
						genBuilder.qual(0, rs.getString("gq1"));
						genBuilder.qual(1, rs.getString("gq2"));
						genBuilder.qual(2, rs.getString("gq3"));
						genBuilder.qual(3, rs.getString("gq4"));
						genBuilder.audit(new Audit(rs, "g"));
						genus = genBuilder.build(genID);
						genus = putGenus(genID, genus);
					}
					int specID = rs.getInt("spec_id");
					Taxon taxon = (Taxon) taxa.get(new Integer(specID));
					if(taxon == null) {
						Taxon.Builder builder = new Taxon.Builder();
						builder.genus(genus);
						builder.species(rs.getString("species"));
						builder.subSpecies(rs.getString("sub_spec"));
						// Species qualifiers use indices 4 to 7, and genus qualifiers use 0 to 3.
						builder.qual(4, rs.getString("sq1"));
						builder.qual(5, rs.getString("sq2"));
						builder.qual(6, rs.getString("sq3"));
						builder.qual(7, rs.getString("sq4"));
						builder.author(rs.getString("author"));
						builder.year(rs.getInt("year"));
						builder.alphaCode(rs.getString("alphaCode"));
						builder.audit(new Audit(rs, "s"));
						putSpecies(specID, builder.build(specID, sbdb));
					}
				} catch (RuntimeException re) {
					SB.showStackError("Failed to load species: ", re);
				}
			}
		} finally {
			stmt.close();
		}
	}
	
	/** addTaxon - stores a taxon already constructed via a Builder, requires workspace to be connected.
	 * @param builder - Builder presumably with audit already set (i.e. not null)
	 * @return taxon added to the map
	 * @throws SQLException
	 */
	Taxon addTaxon(Taxon.Builder builder) throws SQLException {
		if(!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to store Taxon in unconnected model");
		}
		Taxon t = builder.store(sbdb);
		t = putSpecies(t.getSpecID(), t);
		return t;
	}
	
	/** addTaxon - used when copying Taxon objects (record pairs), ensures only a single genus object is created.
	 * TODO: the logic here is a little wacky - to handle both loading in workspace and copying from db to ws
	 * NB also use GenID as suggested starting point for new
	 * @param txBuilder
	 * @param genBuilder
	 * @param cat_mnem
	 * @param specID
	 * @param genID
	 * @return
	 */
	Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, Integer genID) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to add Taxon to connected workspace");
		}
		// The spec ID comes from the caller and must be positive.
		if(specID <= 0 ) {
			throw new IllegalArgumentException("Attempt to add taxon to workspace with ID: " + specID);
		}
		assert genBuilder.getCategory() == null;
		try {
			// A null mnem is treated as "", which maps to the shared none category. An unknown
			// non-empty mnem is created as a MICRO category in blue, named by its mnem.
			if(cat_mnem == null) {
				cat_mnem = "";
			}
			Category cat = getCategory(cat_mnem);
			if(cat == null) {
				if(cat_mnem.isEmpty()) {
					cat = getNullCategory();
				} else {
					cat = addCategory(cat_mnem, Discipline.MICRO, cat_mnem, Color.blue);
				}
			}
			genBuilder.category(cat);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Genus genus = findGenus(genBuilder);
		if(genus == null) {
			int id;
			// The suggested genID is used only when it is positive and not already taken.
			// Otherwise the next free ID is used.
			if(genID != null && genID > 0 && genera.get(genID) == null) {
				id = genID;
			} else {
				id = nextGenID();
			}
			genus = genBuilder.build(id);
			genus = putGenus(genus.getGenID(), genus);
		}
		txBuilder.genus(genus);
		Taxon taxon = txBuilder.build(specID, sbdb);
		taxon = putSpecies(specID, taxon);
		return taxon;
	}
	
	/** copyToWorkspace - find genus in workspace, if not create,
	 * then create taxon in workspace. Uses same ID
	 * @param ws
	 * @param dbTaxon - Taxon to copy
	 * @param db - DatabaseModel associated with workspace
	 * @return resulting Taxon
	 * @throws SQLException
	 * @throws SBException
	 */
	Taxon copyToWorkspace(SBdb ws, Taxon dbTaxon, SBdb db) throws SQLException, SBException {
		// The copy works only from a connected database into an unconnected workspace. Any other
		// combination throws.
		if(!ws.isConnected() && db.isConnected()) {
			Taxon taxon = (Taxon) taxa.get(dbTaxon.getSpecID());
			if(taxon == null) {
				Genus genus = (Genus) genera.get(dbTaxon.getGenus().getGenID());
				if(genus == null) {
					Category dbCat = dbTaxon.getGenus().getCategory();
					Category wsCat = getCategory(dbCat.getMnem());
					if(wsCat == null) { // does not exist yet in workspace
						wsCat = addCategory(dbCat.getMnem(), dbCat.getDisc(), dbCat.getName(), dbCat.getColour());
					}
					Genus.Builder wsGenBuilder = Genus.Builder.copyOf(dbTaxon.getGenus());
					wsGenBuilder.category(wsCat);
					Audit audit = new Audit(dbTaxon.getGenus().getAudit());
					audit.fillWorkspace(db, ws); // transfer user refs
					wsGenBuilder.audit(audit);
					genus = wsGenBuilder.build(dbTaxon.getGenus().getGenID()); // keep same ID
					genus = putGenus(genus.getGenID(), genus);
				}
				// Notes and references are loaded before copyOf so the copy carries them.
				dbTaxon.loadNotesAndRefs(); // make sure
				Taxon.Builder builder = Taxon.Builder.copyOf(dbTaxon);
				builder.genus(genus);
				Audit audit = new Audit(dbTaxon.getAudit());
				audit.fillWorkspace(db, ws); // transfer user refs
				builder.audit(audit);
				taxon = builder.build(dbTaxon.getSpecID(), sbdb);
				// The workspace taxon keeps the database taxon as its link.
				taxon.setLink(dbTaxon); // workspace taxon link as image link changes, and instance of database taxon part of workspace 
				taxon = putSpecies(taxon.getSpecID(), taxon);
			}
			return taxon;
		} else {
			throw new IllegalArgumentException("Attempt to copy Taxon to connected workspace");
		}
	}

	/** copyToDataBase - within a workspace, find genus and taxon in main database,
	 * if not create them.
	 * TODO: problems remain here with handling of e.g. subgenus
	 * @param wsTaxon
	 * @param ws
	 * @param cat - Category to use in the database
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	Taxon copyToDataBase(Taxon wsTaxon, SBdb ws, Category cat) throws SQLException, SBException {
		if(!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to copy Taxon to unconnected database");
		}
		// categories is used directly, so it must already be loaded, for example by loadAll or
		// getCategory. Otherwise a NullPointerException follows.
		if(categories.getCategory(cat.getMnem()) == null) {
			// if unknown category, assume broken XML or embedded nulls, don't import
			throw new IllegalArgumentException("Could not copy taxon because category '" + cat.getMnem() +"' was not recognised.");
		}
		Genus.Builder dbGenBuilder = Genus.Builder.copyOf(wsTaxon.getGenus());
		dbGenBuilder.category(cat);
		Genus genus = findGenus(dbGenBuilder);
		// A matching genus is reused, otherwise a new one is stored. The taxon itself is always
		// stored as a new record, and the workspace taxon is then linked to it.
		if(genus == null) {
			dbGenBuilder.audit(new Audit(sbdb, ws, wsTaxon.getGenus().getAudit()));
			genus = dbGenBuilder.store(sbdb);
			genus = putGenus(genus.getGenID(), genus);
		}
		Taxon.Builder builder1 = Taxon.Builder.copyOf(wsTaxon);
		builder1.genus(genus);
		builder1.audit(new Audit(sbdb, ws, wsTaxon.getAudit()));
		Taxon taxon = builder1.store(sbdb);
		taxon = putSpecies(taxon.getSpecID(), taxon);
		wsTaxon.setLink(taxon);
		return taxon;
	}
	
	/** copyLink - copy SBdb linked Taxon data to Taxon and Genus within SB
	 * workspace. Generally used when a fresh link (see lookupTaxonLink)
	 * has just been made.
	 * @param specID - taxon ID in SB, should already be linked
	 */
	void copyLink(int specID) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to copy taxon in connected workspace");
		}
		Taxon taxon = (Taxon) taxa.get(specID);
		if(taxon == null) {
			throw new IllegalStateException("Attempt to copy link on non-existant taxon");
		} else if(taxon.getLink() == null) {
			throw new IllegalArgumentException("Attempt to copy link on unlinked taxon: " + taxon.toString() + " ID=" + taxon.getSpecID());
		}
		Genus linkGen = taxon.getLink().getGenus();
		try {
			Category cat = null;
			cat = getCategory(linkGen.getCategory().getMnem()); // get category of genus in SB workspace
			if(cat == null) {
				cat = addCategory(linkGen.getCategory().getMnem(), linkGen.getCategory().getDisc(), linkGen.getCategory().getName(), linkGen.getCategory().getColour());
			}
			Taxon.Builder copyTx = Taxon.Builder.copyOf(taxon.getLink());
			Genus.Builder copyGen = Genus.Builder.copyOf(linkGen).category(cat);
			
			// When the link's genus differs from the current one, an equal genus already in the
			// map is reused, or a new one is created with the next ID. The current genus itself is
			// not changed.
			if(!taxon.getGenus().equalsBuilder(copyGen, false)) { // just genus not same as link, either attach to similar or create new
				Genus newGen = findGenus(copyGen);
				if(newGen == null) {
					newGen = copyGen.build(nextGenID());
					newGen = putGenus(newGen.getGenID(), newGen);
				}
				copyTx.genus(newGen);
			} else {
				copyTx.genus(taxon.getGenus());
			}
			
			taxon.update(sbdb, copyTx);
		} catch (SQLException sql) {
			System.out.println("WARNING error copying fields to workspace taxon: " + taxon); // TODO proper ensapsulation
			sql.printStackTrace();
		}
	}
		
	/** setChangeNotify - notify observers that the map has changed
	 * @param notifier
	 */
	void setChangeNotify(Object notifier) {
		setChanged();
		notifyObservers(notifier);
	}
	
	/** get - get Taxon from map
	 * @param specID
	 * @return Taxon or null if not in map
	 */
	Taxon get(int specID) { return (Taxon) taxa.get(specID); }
	
	/** loadAll - loads all Genus and Taxon objects from the connected database
	 * @throws SQLException
	 */
	void loadAll() throws SQLException {
		if(!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to load taxa from unconnected database");
		} else {
			loadCategories();
			synchronized(genera) {
				Genus.loadAll(sbdb, genera);
			}
			synchronized(taxa) {
				// Genera must be loaded first, since Taxon.loadAll is given the genera map to
				// attach each taxon.
				Taxon.loadAll(sbdb, taxa, genera);
			}
		}
	}
	
	/** getSize - returns size of map
	 * @return
	 */
	int getSize() { return taxa.size(); }

	/** getTaxon - see if Taxon already loaded, given the string of the original donor
	 * @param donorString
	 * @param specID, the ID in the donor database, so that the map can be reset
	 * @return first found species in map with that donor String, null if not found
	 */
	Taxon getTaxon(String donorString, int specID) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Looking for donor strings in database");
		}
		for (Iterator it = taxa.values().iterator(); it.hasNext();) {
			Taxon taxon = (Taxon) it.next();
			if(taxon.donorString != null && taxon.donorString.equals(donorString)) {
				if(taxon.getSpecID() != specID) {
					// The same instance is then held under both its own spec ID and specID. Its
					// own ID is not changed.
					taxa.put(specID, taxon);
				}
				return taxon;
			}
		}
		return null;
	}
	
	/** addGenus adds a Genus, given a builder, must be in connected workspace
	 * @param builder - containing at least the genus
	 * @return a genus
	 * @throws SQLException
	 */
	Genus addGenus(Genus.Builder builder) throws SQLException {
		if(!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to store Genus in unconnected database");
		}
		Genus genus = builder.store(sbdb);
		genus = putGenus(genus.getGenID(), genus);
		return genus;
	}
	
	/** lookupGenus looks for a match to the set genus on the builder
	 * 
	 * @param genus - Builder to match
	 * @return - all Genus in database matching the builder
	 * @throws SQLException
	 */
	Genus[] lookupGenus(Genus.Builder genus) throws SQLException {
		if(!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to lookup genus in unconnected database");
		}
		loadCategories();
		Category cat = genus.getCategory();
		// An empty mnem stands for the none category and becomes no category filter.
		if(cat != null && cat.getMnem().isEmpty()) { // check to consistently handle null categories in database, should be a single None Category with mnem="" 
			cat = null;
		}
		Genus[] genArr = Genus.load(sbdb, cat != null ? cat.getMnem() : null, genus.getName(), genus.getSubGenus(), genus.getQualifier(0), genus.getQualifier(1), genus.getQualifier(2), genus.getQualifier(3));
		if(genArr != null) {
			// Loaded genera already in the map are swapped for the held instances, so callers and
			// taxa share one Genus per ID.
			for(int i = 0; i < genArr.length; i++) {
				if(genera.get(genArr[i].getGenID()) != null) {
					genArr[i] = (Genus) genera.get(genArr[i].getGenID());
				} else {
					putGenus(genArr[i].getGenID(), genArr[i]);
				}
			}
		}
		return genArr;
	}
	
	/** lookupSpecies, used to find possible matches to a given taxon by name etc. in the db
	 * 
	 * @param cat_mnem
	 * @param genus
	 * @param subGenus
	 * @param species
	 * @param subSpecies
	 * @param gq1
	 * @param gq2
	 * @param gq3
	 * @param gq4
	 * @param sq1
	 * @param sq2
	 * @param sq3
	 * @param sq4
	 * @return all Taxon objects matching
	 * @throws SQLException
	 */
	Taxon[] lookupSpecies(String cat_mnem, String genus, String subGenus,
			String species, String subSpecies, Qualifier gq1, Qualifier gq2,
			Qualifier gq3, Qualifier gq4, Qualifier sq1, Qualifier sq2, Qualifier sq3,
			Qualifier sq4) throws SQLException {
		if(!sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to lookup species in unconnected database");
		}
		Genus[] genArr = Genus.load(sbdb, cat_mnem, genus, subGenus, gq1, gq2, gq3, gq4);
		if(genArr != null && genArr.length != 0) {
			for(int i = 0; i < genArr.length; i++) { // for each matching genus
				Genus loaded = genArr[i];
				if(genera.get(loaded.getGenID()) != null) {
					genArr[i] = (Genus) genera.get(loaded.getGenID());
				} else {
					putGenus(loaded.getGenID(), loaded);
				}
			}
			LinkedList<Taxon> tList = new LinkedList<>();
			for(Genus g : genArr) {
				// Each taxon is loaded against the held genus instance.
				Taxon[] tArr = Taxon.load(sbdb, g, species, subSpecies, sq1, sq2, sq3, sq4);
				if(tArr != null) {
					for(Taxon t : tArr) {
						if(taxa.get(t.getSpecID()) != null) {
							t = (Taxon) taxa.get(t.getSpecID());
						} else {
							putSpecies(t.getSpecID(), t);
						}
						tList.add(t);
					}
				}
			}
			// This returns null rather than an empty array, and callers test for null.
			if(tList.isEmpty()) {
				return null;
			}
			return tList.toArray(new Taxon[tList.size()]);
		}
		return null;
	}
	
	/** lookupTaxonLink looks for a match in SB given a taxon, used for linking up pairs
	 * @param taxon - must not be in same map
	 * @throws SQLException
	 */
	void lookupTaxonLink(Taxon taxon) throws SQLException {
		if(taxa.get(taxon.getSpecID()) != null && taxa.get(taxon.getSpecID()) == taxon) {
			throw new IllegalStateException("Attempt to link taxon within same model");
		}
		// An empty mnem means no category filter.
		String cat_mnem = taxon.getCatMnem().isEmpty() ? null : taxon.getCatMnem();
		Taxon[] arr = lookupSpecies(cat_mnem, taxon
				.getGenusName(), taxon.getSubGenus(), taxon.getSpecies(), taxon
				.getSubSpecies(), taxon.getQualifier(0), taxon.getQualifier(1), taxon
				.getQualifier(2), taxon
				.getQualifier(3), taxon
				.getQualifier(4), taxon
				.getQualifier(5), taxon
				.getQualifier(6), taxon.getQualifier(7));
		if(arr != null) {
			// Only the first match is linked. With no match, any previous link is cleared.
			taxon.setLink(arr[0]);
		} else {
			taxon.setLink(null);
		}
	}
	
	/** lookupTaxon looks up a Taxon given its alphacode string, ignoring case
	 * @param alphaCode
	 * @return Taxon if found, null otherwise
	 * @throws SQLException
	 */
	Taxon lookupTaxon(String alphaCode) throws SQLException {
		// Both sides are uppercased, so matching ignores case. A null alphaCode throws
		// NullPointerException.
		String sql = "SELECT spec_id FROM " + sbdb.DBTableName("species") + " WHERE ucase(alphacode)=" + SB.DBString(alphaCode.toUpperCase());
		sql = sbdb.modQuery(sql);
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				return getTaxon(rs.getInt("spec_id"));
			} else {
				return null;
			}
		} finally {
			stmt.close();
		}
	}
		
	/** updateGenus - update a genus in the map from a builder and notify its observers
	 * @param genID
	 * @param genBuilder
	 * @throws SQLException
	 */
	void updateGenus(int genID, Genus.Builder genBuilder) throws SQLException {
		Genus genus = (Genus) genera.get(genID);
		genus.update(sbdb, genBuilder);
		genus.notifyObservers();
	}
	
	/** updateSpecies - update a taxon in the map from a builder and notify its observers
	 * @param specID
	 * @param builder
	 * @throws SQLException
	 */
	void updateSpecies(int specID, Taxon.Builder builder) throws SQLException {
		Taxon taxon = (Taxon) taxa.get(specID);
		// The original genus is taken before update so a change of genus can be detected. The old
		// genus is then deleted only if checkDelete allows it.
		Genus origGenus = taxon.getGenus();
		taxon.update(sbdb, builder);
		if(origGenus != taxon.getGenus()) {
			// genus relationship changed, check original not orphaned
			checkDeleteGenus(origGenus.getGenID());
		}
		taxon.notifyObservers();
	}

	// Category code
	
	private void loadCategories() throws SQLException {
		if(categories == null) {
			categories = new Categories(sbdb);
		}
	}
	
	/** getCategories
	 * @return list of categories
	 * @throws SQLException
	 */
	List<Category> getCategories() throws SQLException { loadCategories(); return categories.getList(); }
	
	/** addCategory
	 * @param mnem
	 * @param discID
	 * @param name
	 * @param colour
	 * @return the new Category
	 * @throws SQLException
	 */
	Category addCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException {
		loadCategories(); return categories.add(sbdb, mnem, discID, name, colour);
	}
	
	/** getCategory
	 * @param mnem
	 * @return Category with that mnem
	 * @throws SQLException
	 */
	Category getCategory(String mnem) throws SQLException { loadCategories(); return categories.getCategory(mnem); }
	
	/** deleteCategory
	 * @param cat
	 * @throws SQLException
	 * @throws SBException
	 */
	void deleteCategory(Category cat) throws SQLException, SBException { loadCategories(); categories.delete(sbdb, cat); }
	
	/** updateCategory
	 * @param cat
	 * @param abr
	 * @param discID
	 * @param description
	 * @param colour
	 * @throws SQLException
	 */
	void updateCategory(Category cat, String abr, Discipline discID, String description, Color colour) throws SQLException { loadCategories(); categories.updateCat(sbdb, cat, abr, discID, description, colour); }
	
	/** fillCatCombo
	 * @param combo
	 * @param mnemOnly
	 * @param discID
	 * @throws SQLException
	 */
	void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID) throws SQLException { loadCategories(); categories.fillCombo(combo, mnemOnly, discID); }
		
	/** setCatSelection
	 * @param combo
	 * @param mnem
	 */
	void setCatSelection(JComboBox combo, String mnem) { categories.setSelection(combo, mnem); }
	
	/** loadCatGenOcc
	 * @throws SQLException
	 */
	void loadCatGenOcc() throws SQLException { loadCategories(); categories.loadGenOcc(sbdb); }
	
	/** cleanTaxon - in an SB workspace, the selected Taxon (only) is made case consistent
	 * @param specID
	 * @param convertCase - true if should also convert case
	 * @param clearCat - true if category should be set to "none"
	 * @param spSpp - if true, put 'sp.' in Taxon name as appropriate
	 */
	void cleanTaxon(int specID, boolean convertCase, boolean clearCat, boolean spSpp) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to clean database taxon");
		}		
		Taxon taxon = (Taxon) taxa.get(specID);
		if(taxon == null) {
			return;
		}
		// The category is chosen before cleaning: either the none category or the genus's current
		// one.
		Category cat = clearCat ? getNullCategory() : taxon.getGenus().getCategory();
		taxon.clean(convertCase, spSpp);
		taxon.getGenus().clean(convertCase, cat);
	}
	
	private Category getNullCategory() {
		// find none category
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to find dummy category in connected workspace");
		}		
		try {
			Category cat = getCategory("");
			if(cat == null) {
				// The none category, with empty mnem, is created on first use.
				cat = categories.add(sbdb, "", Discipline.MICRO, "no_category", Color.BLACK);
			}
			return cat;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null is returned when lookup or creation of the category fails.
		return null;
	}

	/**
	 * findGenus: find a Genus with the same genus, subgenus and qualifier
	 * fields. Used in Workspace mode
	 * @param builder
	 * @return First genus found
	 */
	private Genus findGenus(Genus.Builder builder) {
		for(Genus g : genera.values()) {
			if(g.equalsBuilder(builder, false)) {
				return g;
			}
		}
		return null;
	}
	
	/** checkDeleteGenus - delete the genus if possible and remove it from the map
	 * @param genID
	 * @throws SQLException
	 */
	void checkDeleteGenus(int genID) throws SQLException {
		Genus genus = (Genus) genera.get(genID);
		if(genus == null) {
			throw new IllegalArgumentException("Attempt to delete non-loaded genus: " + genID);
		} else {
			try {
				// The genus leaves the map only when checkDelete reports it deleted. An
				// SBException leaves it in place.
				if(genus.checkDelete(sbdb)) {
					synchronized(genera) {
						genera.remove(genID);
					}
				}
			} catch (SBException sbe) {
				System.out.println("WARNING: Genus not deleted: " + genus.getGenus());
			}
		}
	}
	
	/** deleteTaxa - deletes one or many taxa and associated genera from workspace
	 * and possibly main database (if connected).
	 * NB caller should commit changes to main database if required
	 * @param specIDs - set of IDs to delete
	 * @param delFss - true if FSS should be deleted too (only for workspaces)
	 * @param prog - ProgressBar, for large deletions
	 * @throws SQLException
	 */
	void deleteTaxa(Collection<Integer> specIDs, boolean delFss, ProgressBarMonitor prog) throws SQLException {
		if(specIDs.isEmpty()) {
			return;
		}
		// first get complete list of Genus IDs
		HashSet<Integer> genIDs = new HashSet<>();
		for(Iterator<Integer> it = specIDs.iterator(); it.hasNext();) {
			Taxon taxon = (Taxon) taxa.get(it.next());
			if(taxon != null) { // should really all be in map
				genIDs.add(taxon.getGenID());
			}
		}
		
		Taxon.deleteSpecies(sbdb, specIDs, delFss, prog);
		Genus.deleteGenera(sbdb, genIDs);
		
		synchronized(taxa) {
			for(Iterator<Integer> it = specIDs.iterator(); it.hasNext();) {
				taxa.remove(it.next());
			}
		}
		
		synchronized(genera) {
			for(Iterator<Integer> it = genIDs.iterator(); it.hasNext();) {
				Integer genID = it.next();
				boolean inUse = false;
				for(Taxon t : taxa.values()) {
					if(t.getGenID() == genID.intValue()) {
						inUse = true;
						break;
					}
				}
				if(!inUse) {
					genera.remove(genID);
				}
			}
		}
		
		setChanged();
		notifyObservers();
	}
	
	/**
	 * refreshTaxa - this method reloads all Genus and Taxa records if they
	 * have been updated in the database after the workspace copy.
	 */
	void refreshTaxa(Statement stmt) throws SQLException {
		// Genera are refreshed first, so taxa re-filled below attach through getGenus to the
		// refreshed genus.
		synchronized(genera) {
			PreparedStatement pStmtGenus = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT updated FROM " + sbdb.DBTableName("GENUS") + " WHERE gen_id=?"));
			try {
			for (Iterator it = genera.values().iterator(); it.hasNext();) {
				Genus genus = (Genus) it.next();
				pStmtGenus.setInt(1, genus.getGenID());
				ResultSet rs = pStmtGenus.executeQuery();
				if(rs.next()) {
					Date time = rs.getTimestamp("updated");
					// A record is reloaded only when the database timestamp is newer than the one
					// held, or none is held.
					if(time != null && (genus.getUpdated() == null || time.after(genus.getUpdated()))) {
						Genus.load(sbdb, genus.getGenID(), stmt, genus);
						genus.notifyObservers();
					}
				} else { // no longer exists in database, remove
					// Iterator.remove drops the entry without breaking the ongoing iteration.
					it.remove();
				}
			}
			} finally {
				pStmtGenus.close();
			}
		}
		synchronized(taxa) {
			PreparedStatement pStmtSpeciesUpdate = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT updated FROM " + sbdb.DBTableName("SPECIES") + " WHERE spec_id=?"));
			PreparedStatement pStmt = null;
			try {
			for (Iterator it = taxa.values().iterator(); it.hasNext();) {
				Taxon taxon = (Taxon) it.next();
				pStmtSpeciesUpdate.setInt(1, taxon.getSpecID());
				ResultSet rs = pStmtSpeciesUpdate.executeQuery();
				if(rs.next()) {
					Date time = rs.getTimestamp("updated");
					if(time != null && ( taxon.getSpeciesUpdated() == null || time.after(taxon.getSpeciesUpdated()))) {
						if(pStmt == null) {
							pStmt = Taxon.getFillSpeciesStatement(sbdb);
						}
						Taxon.Builder builder = new Taxon.Builder();
						int genID = Taxon.fillSpecies(taxon.getSpecID(), pStmt, builder);
						builder.genus(getGenus(genID));
						taxon.copyFields(builder);
						taxon.notifyObservers();
					}
				} else { // no longer exists in database, remove
					it.remove();
					setChanged();
				}
			}
			} finally {
			if(pStmt != null) {
				pStmt.close();
			}
			pStmtSpeciesUpdate.close();
			}
		}
		// setChanged is only called when a taxon has disappeared, so observers of the map are
		// notified only then. Reloaded genera and taxa notify their own observers instead.
		notifyObservers();
	}
	
	/** parse parses a string of form <Genus>[" (subGenus)"] <species> [<subSpecies>] [rest]
	 * @param s
	 * @param specID
	 * @param notNull
	 * @return new Taxon
	 */
	Taxon parse(String s, int specID, boolean notNull) { // parse donorString
		BuilderPair bp = parse(s);
		if(bp == null) {
			if(!notNull) {
				return null;
			}
			// add genus specifier
			int its = 3;
			String string = s;
			// Each pass appends " unknown" and reparses, at most three times. A lone "Abc" fails
			// parse because nothing follows the genus, while "Abc unknown" gives species
			// "unknown".
			for ( ; bp == null && its > 0; bp = parse(string), its--) {
				string += " unknown";
			}
			if(bp == null) {
				throw new IllegalArgumentException("Cannot create Taxon from string: '" + s + "'");
			}
		}
		// Categories are built with no database so that getNullCategory can find or add the none
		// category in a workspace.
		if(categories == null) {
			try {
				categories = new Categories(null);
			} catch (SQLException sql) {
				sql.printStackTrace();
			}
		}
		Category cat = getNullCategory();
		bp.genusBuilder.category(cat);
		Genus genus = findGenus(bp.genusBuilder);
		if(genus == null) {
			genus = bp.genusBuilder.build(nextGenID());
			genus = putGenus(genus.getGenID(), genus);
		}
		bp.taxonBuilder.genus(genus);
		Taxon taxon = bp.taxonBuilder.build(specID, sbdb);
		taxon.donorString = s;
		// This is a direct put, not putSpecies, so any taxon already held under specID is replaced
		// without a check.
		taxa.put(specID, taxon);
		return taxon;
	}
	
	/** setTaxonCat - set category for the genus of a taxon, workspace only
	 * @param specID - taxon
	 * @param cat_mnem - category mnem only for consistency
	 */
	void setTaxonCat(int specID, String cat_mnem) {
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to set taxon category in connected workspace");
		}		
		Taxon taxon = (Taxon) taxa.get(specID);
		if(taxon == null) {
			return;
		}
		try {
			// categories is used directly, so it must already be loaded.
			Category cat = categories.getCategory(cat_mnem);
			if(cat == null) {
				cat = categories.add(sbdb, cat_mnem, Discipline.MICRO, cat_mnem, Color.blue);
			} 
			taxon.getGenus().clean(false, cat);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private int nextGenID() {
		// The result is one past the highest genus ID: IDs 2 and 7 give 8, and an empty map gives
		// 1.
		int maxID = 1;
		for(Genus g : genera.values()) {
			if( g.getGenID() >= maxID) {
				maxID = g.getGenID() + 1;
			}
		}
		 return maxID;
	}
	
	/** merge - performs merging of two taxa as specified by user.
	 * TODO: need to re-look at sustainability of data structures and observables
	 * TODO: commit now by default???
	 * @param donor
	 * @param target
	 * @param targetSpecType 
	 * @throws SQLException
	 * @throws SBException
	 */
	void merge(Taxon donor, Taxon target, int targetSpecType) throws SQLException, SBException {
		boolean genusDeleted;
		synchronized(taxa) {
			genusDeleted = Taxon.merge(sbdb, true, donor.getSpecID(), target.getSpecID(), targetSpecType);
			// The merge is committed at once.
			sbdb.commit();
			if(taxa.remove(donor.getSpecID()) != null) {
				// This only marks the map changed. Observers are not notified here;
				// setChangeNotify does that.
				this.setChanged();
			}
		}
		// The donor's genus leaves the map only when Taxon.merge reports it deleted.
		if(genusDeleted) {
			synchronized(genera) {
				genera.remove(donor.getGenID());
			}
		}
	}
	
	/**
	 * Returns null when no genus followed by a species word can be read.
	 */
	public static BuilderPair parse(String s) {
		// TODO StripQualifiers doesn't work unless purely set qualifier, not the others
		String[] arr = s.split(" ");
		if (arr.length < 1) {
			return null;
		}
		Genus.Builder genBuilder = new Genus.Builder();
		Taxon.Builder txBuilder = new Taxon.Builder();
		Qualifier q1 = genBuilder.getQualifier(0), q2 = genBuilder
				.getQualifier(1);
		String stripped;
		int i = 0;
		// The first token whose stripped form is non-empty becomes the genus name. Qualifier-only
		// tokens before it fill genus qualifiers 0 and 1. If the genus is the last token, the loop
		// runs out and null is returned below.
		for (; i < arr.length; i++) {
			if (genBuilder.getName().isEmpty()) {
				stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);

				if (!stripped.isEmpty()) {
					genBuilder.genusName(stripped);
				}
				continue;
			}
			if (arr[i].startsWith("(")) {
				String subGen = arr[i].replaceAll("[()]", "");
				genBuilder.subGenus(subGen);
				i++;
			}
			q1 = genBuilder.getQualifier(1);
			q2 = txBuilder.getQualifier(0);
			// After a sub-genus the next loop starts on the following token, otherwise on this
			// same token.
			break;
		}
		if (i == arr.length) {
			return null;
		}
		// Qualifier slots move forward, from genus qualifier 1 / taxon qualifier 0 to taxon
		// qualifiers 1 and 2 once a species word is added. Species words accumulate while taxon
		// qualifier 1 holds no qualifier. After that, the next word becomes the sub-species and
		// scanning moves on to authors.
		for (; i < arr.length; i++) {
			// first check for separate Q / quote qualifiers
			if ((q1 == genBuilder.getQualifier(1) && (arr[i]
					.endsWith(TaxonQual.Q.toString()) || arr[i]
					.startsWith(TaxonQual.Q.toString())))
					|| arr[i].endsWith(TaxonQual.QUOTE.toString())
					|| arr[i].startsWith(TaxonQual.QUOTE.toString())) {
				q1 = q2;
				q2 = txBuilder.getQualifier(1);
			}
			stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
			if (q1 == genBuilder.getQualifier(1) && q1.hasQuals()) {
				q1 = q2;
				q2 = txBuilder.getQualifier(1);
			}
			if (!stripped.isEmpty()) {
				if (txBuilder.getName().isEmpty()
						|| !txBuilder.getQualifier(1).hasQuals()) {
					txBuilder.speciesAdd(stripped);
					q1 = txBuilder.getQualifier(1);
					q2 = txBuilder.getQualifier(2);
				} else {
					txBuilder.subSpecies(stripped);
					i++;
					break;
				}
			}
		}
		if (txBuilder.getName().isEmpty()) {
			return null;
		}
		// Anything left after the sub-species is read as author and year.
		if (i < arr.length) { // must be author etc.
			q1 = txBuilder.getQualifier(2);
			q2 = txBuilder.getQualifier(3);
			for (; i < arr.length; i++) {
				stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
				if (!stripped.isEmpty()) {
					// A token with leading digits gives the year, and any rest goes to the author.
					// For example, "1971)" sets year 1971 and appends ")".
					if (Character.isDigit(stripped.charAt(0))) {
						for (int j = 0; j <= stripped.length(); j++) {
							if (j == stripped.length() || !Character.isDigit(stripped.charAt(j))) {
								txBuilder.year(Integer.parseInt(stripped
										.substring(0, j)));
								stripped = stripped.substring(j);
								break;
							}
						}
					}
					if (!stripped.isEmpty()) {
						// Author words are joined with single spaces.
						txBuilder
								.author((txBuilder.getAuthor().isEmpty() ? ""
										: txBuilder.getAuthor() + " ")
										+ stripped);
					}
				}
			}
		}
		return new BuilderPair(txBuilder, genBuilder);
	}
	
	public static BuilderPair copy(Taxon taxon) {
		Genus.Builder genBuilder = Genus.Builder.copyOf(taxon.getGenus());
		genBuilder.category(taxon.getGenus().getCategory());
		Taxon.Builder txBuilder = Taxon.Builder.copyOf(taxon);
		return new BuilderPair(txBuilder, genBuilder);
	}
	
	public static class BuilderPair {
		public final Taxon.Builder taxonBuilder;
		public final Genus.Builder genusBuilder;
		
		BuilderPair(Taxon.Builder txBuilder, Genus.Builder genBuilder) {
			// Both builders are required.
			if( txBuilder == null || genBuilder == null) {
				throw new IllegalArgumentException("Attempt to create BuilderPair with one or more null Builder");
			}
			taxonBuilder = txBuilder;
			genusBuilder = genBuilder;
		}
		
		@Override
		public String toString() {
			// Genus "Abc", sub-genus "Def" and species "ghi" give "Abc Def ghi".
			String s = genusBuilder.getName();
			if(!genusBuilder.getSubGenus().isEmpty()) {
				s += " " + genusBuilder.getSubGenus();
			}
			s += " " + taxonBuilder.getName();
			if(!taxonBuilder.getSubSpecies().isEmpty()) {
				s += " " + taxonBuilder.getSubSpecies();
			}
			return s;
		}
	}
	
	/**
	 * parseTaxon - parse Child Element xml into a Taxon added to the map.
	 * @param xml
	 * @param zip
	 * @throws SQLException
	 * @throws SBException
	 */
	Taxon parseTaxon(Element xml, ZipFile zip) throws SBException, SQLException {
		String strg, strgID, cat_mnem = "";
		int genID, specID;
		Genus.Builder genBuilder = new Genus.Builder();
		Taxon.Builder txBuilder = new Taxon.Builder();
	    
		// A missing Category element leaves "", which addTaxon maps to the none category.
		if((strg = xml.getChildText("Category")) != null) {
			cat_mnem = strg;
		}
		// GenusID and SpeciesID are required. A non-numeric value throws NumberFormatException.
		if((strgID = xml.getChildTextNormalize("GenusID")) == null) {
			throw new SBException("ID null in XML - invalid");
		} else {
			genID = Integer.parseInt(strgID);
		}
		if((strgID = xml.getChildTextNormalize("SpeciesID")) == null) {
			throw new SBException("ID null in XML - invalid");
		} else {
			specID = Integer.parseInt(strgID);
		}
		txBuilder.species(xml.getChildText("Species"));
		genBuilder.genusName(xml.getChildText("Genus"));
		if((strg = xml.getChildText("GQ1")) != null) {
			genBuilder.qual(0, strg);
		}
		if((strg = xml.getChildText("GQ2")) != null) {
			genBuilder.qual(1, strg);
		}
		if((strg = xml.getChildText("GQ3")) != null) {
			genBuilder.qual(2, strg);
		}
		if((strg = xml.getChildText("GQ4")) != null) {
			genBuilder.qual(3, strg);
		}
		if((strg = xml.getChildText("SubGenus")) != null) {
			genBuilder.subGenus(strg);
		}
		if((strg = xml.getChildText("SQ1")) != null) {
			txBuilder.qual(4, strg);
		}
		if((strg = xml.getChildText("SQ2")) != null) {
			txBuilder.qual(5, strg);
		}
		if((strg = xml.getChildText("SQ3")) != null) {
			txBuilder.qual(6, strg);
		}
		if((strg = xml.getChildText("SQ4")) != null) {
			txBuilder.qual(7, strg);
		}
		if((strg = xml.getChildText("SubSpecies")) != null) {
			txBuilder.subSpecies(strg);
		}
		if((strg = xml.getChildText("Alphacode")) != null) {
			txBuilder.alphaCode(strg);
		}
		if((strg = xml.getChildText("Author")) != null) {
			txBuilder.author(strg);
		}
		if((strg = xml.getChildText("Notes")) != null) {
			txBuilder.notes(strg);
		}
		if((strg = xml.getChildText("Reference")) != null) {
			txBuilder.reference(strg);
		}
		strgID = xml.getChildTextNormalize("Year");
		if(strgID != null) {
			txBuilder.year(Integer.parseInt(strgID));
		}
		Taxon taxon = addTaxon(txBuilder, genBuilder, cat_mnem, specID, Integer.valueOf(genID));
		// donorString is set so that later donor-string lookups can find this taxon.
		taxon.donorString = taxon.toString(true, false);
		
		// getDescendants searches at any depth. Images in each set are inserted in document order
		// from index 0.
		for(Iterator its = xml.getDescendants(new ElementFilter("ImageSet")); its.hasNext();) {
			Element xmlImageSet = (Element) its.next();
			Iterator it = xmlImageSet.getDescendants(new ElementFilter("Image")); 
			int imageIndex = 0;
			if(taxon.wsImages == null) {
				taxon.wsImages = new LinkedList();
			}
			ImageSet imageSet = new ImageSet(sbdb);
			while(it.hasNext()) {
				imageSet.insert(imageIndex++, new SBImage(sbdb, (Element) it.next(), zip));
			}
			taxon.wsImages.add(imageSet);
		}

		return taxon;
	}
}
