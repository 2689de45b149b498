package model2;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import util.SB;
import util.SBException;

/**
 * Provides all database Access routines for the SB
 */
public class SBdb extends Observable implements Observer
{
	
	Userdef user = null;
	
	boolean storeImage = true;
	private final TaxaMap taxa;
	private final EventDictionary events;
	
	private HashMap <Integer, Overlay> overlays = null;
	
	private TreeMap <Integer, TxGroupSet> sets = null;

	private HashMap <Integer, TxGroup> txGroups = null;
	private TreeMap <Integer, Userdef> users = null;
	private List <AbnScheme> abnSchemes = null; 
	private HashMap <Integer, InterpHdr> interpHdrs = null;

	private HashMap<Integer, CompositeStandard> compositeStandards = null;
	
	private Connection connection = null;
	
	public Connection getDatabase()
	{
		return connection;
	}
	
	private Connection connection2 = null;

	public Connection getDatabase(boolean useAlternate) {
		// Without an alternate connection the primary one is returned, so callers can always
		// request the alternate.
		if (useAlternate && connection2 != null)
			return connection2;
		return connection;
	}
	
	
	private DatabaseMetaData meta = null;
	private String tablePrefix = "";
	
	public String getTablePrefix() {
		return tablePrefix;
	}
	
    /**
     * Return contents of pref_system table.<br>
     * @param item Parameter name to look for.
     * @return return value found in pref_system table, or empty string if not found.
     */
    public String getDatabasePref(String item) throws java.sql.SQLException {
        String sql = "SELECT pref_value FROM " + DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        String result = "";
        // An absent key gives "", the same as a stored empty value.
        if (rs.next()) {
            result = rs.getString("pref_value");
        }
        stmt.close();
        return result;
    } 
    
    public Boolean getDatabasePrefBool(String item) throws SQLException {
        String sql = "SELECT pref_value FROM " + DBTableName("pref_system") + " WHERE pref_key=" + SB.DBString(item);
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        Boolean result = null;
        if (rs.next()) {
            String strg = rs.getString("pref_value");
            if (strg.length() > 0) {
                // Only the first letter decides the value, case-insensitively: any text starting
                // with F or f gives false and any other non-empty text gives true. "false" gives
                // false, while "no" or "0" give true. A missing key or an empty value gives null,
                // so callers need their own default.
                if (strg.toUpperCase(Locale.ENGLISH).charAt(0) == 'F') {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        stmt.close();
        return result;
    }
    
    
    /**
     * Update a preference database.  Database commit is not called
     * @param item Key to insert or update
     * @param bool Value boolean translated to string before storing.
     * @throws java.sql.SQLException
     */
    public void putDatabasePref(String item, boolean bool) throws java.sql.SQLException {
        // The boolean is stored as "true" or "false", which getDatabasePrefBool reads back by its
        // first letter.
        putDatabasePref(item, bool + "");
    }
    
    /**
     * Update a database preference.  Database commit is not called
     * @param item Key is the field to insert or to look up...
     * @param pref Value to insert on update...
     * @throws java.sql.SQLException
     */
    public void putDatabasePref(String item, String pref) throws java.sql.SQLException  {
        Statement stmt = connection.createStatement();
        // The old row is always deleted first, so this works as an insert-or-replace with no
        // separate existence check. A null or empty pref leaves the key with no row at all, and
        // getDatabasePref then returns "" for it. Nothing is committed here.
        String sql = "DELETE FROM " + DBTableName("PREF_SYSTEM") +
            " WHERE pref_key=" + SB.DBString(item);
            stmt.executeUpdate(modQuery(sql));
            if (pref != null && pref.length() > 0) {
                sql = "INSERT INTO " + DBTableName("PREF_SYSTEM") + " ( pref_key, pref_value ) VALUES (" +
                SB.DBString(item) + "," + SB.DBString(pref) + ")";
                stmt.executeUpdate(modQuery(sql));
            }
        stmt.close();
    }
	
	
	
	public static final String version = "v2.0";	
	public long monitorInterval = 0L;
    public long taxaMonitorInterval = 600000L;
    
	
	public String getDatabaseInfo() throws java.sql.SQLException {
		Statement stmt = connection.createStatement();
		String info = "";
		String [] tables = {"WELL_IDENT", "SBWLLST", "SAMPLES", "SMPDTL", "TAXONOCC", "SBIMAGE", "INTERP", "LOC", "IGD", "IGD_Env", "Events", "BCMMNTS", "SQPICK", "INTCMMNTS", "FAULTS", "LOG_CURVE", "SBCHARTS", "USERDEF", "SPECIES", "GENUS", "CATEGORY", "TXGROUP", "IGD_SCH", "CMPSTD", "ENV_SCH", "AGE_CURVE"};
		try {
			for (int i=0; i<tables.length; i++) {
				// The counts are appended in array order, each followed by a comma, so the result
				// ends with a comma, e.g. "12,0,5,...,". Reordering the array changes what each
				// position means.
				String sql = "SELECT COUNT(*) as result FROM " + DBTableName(tables[i]);
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				while (rs.next()) {
					int j = rs.getInt("result");
					info += j + ",";
				}
			}
		} 
		finally {
			stmt.close();
		}
		return info;
	}
	
	public void setStoreImage(boolean bool) throws java.sql.SQLException {
		putDatabasePref("IMAGEDB", bool);
		storeImage = bool;
	}
    
    
    /**
     * Export all images stored in the database to a folder.
     * @param folder
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     * @throws FileNotFoundException
     * @throws SBException
     */
    public void exportImages(File folder) throws java.sql.SQLException, SBException, FileNotFoundException, IOException {
        Statement stmt = connection.createStatement();
        String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NOT NULL";

        ResultSet rs = stmt.executeQuery(modQuery(sql));

        while (rs.next()) {
            int imageID = rs.getInt("image_id");
            SBImage image = getImage(imageID);
            image.export(folder);
            System.out.println("Exporting image: " + image.getPath());
        }
        stmt.close();
    }
    
    
    /**
     * Import all images not yet stored in the database.
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     * @throws java.io.FileNotFoundException
     * @throws SBException
     */
    public void importImages() throws java.sql.SQLException, SBException, java.io.FileNotFoundException, java.io.IOException {
        Statement stmt = connection.createStatement();
        String sql = "SELECT image_id FROM " + DBTableName("SBIMAGE") + " WHERE image_data IS NULL";

        ResultSet rs = stmt.executeQuery(modQuery(sql));

        while (rs.next()) {
            int imageID = rs.getInt("image_id");
            SBImage image = getImage(imageID);
            image.importImage();
            System.out.println("Importing image: " + image.getPath());
        }
        stmt.close();
    }
    
    public int getImageCount(boolean b) throws java.sql.SQLException {
    	Statement stmt = connection.createStatement();
    	String sql = "SELECT count(image_id) as nitems FROM " + DBTableName("SBIMAGE") + 
    		" WHERE image_data IS ";
    	// When b is true, only images with stored data are counted; when b is false, only those
    	// without.
    	if (b) sql += "NOT ";
    	sql += " NULL";
    	ResultSet rs = stmt.executeQuery(modQuery(sql));
    	int nItems = 0;
    	if (rs.next()) {
    		nItems = rs.getInt("nitems");
    	}
    	stmt.close();
    	return nItems;
        
    }
    
	/**
	 * Refresh all cached schemes, taxa, groups, interpretations, projects and wells, then commit.
	 * @throws java.sql.SQLException
	 * @throws util.SBException
	 */
	public synchronized void refresh() throws java.sql.SQLException, util.SBException {
		// get refresh statement from the alternate connection
		Statement stmt = getDatabase(true).createStatement();
		try {
			refreshAbnSchemes(stmt);
			refreshEnvSchemes(stmt);
			refreshIGDSchemes(stmt);
			refreshEvents( stmt );
			refreshCompositeStandards(stmt);
			refreshTaxa( stmt );
	
			// Group and set caches are refreshed only if they were already loaded. Observers are
			// notified only when refresh returns a non-null object, and that object is passed to
			// them.
			if (txGroups != null) {
				TxGroup notifier = TxGroup.refresh(this, txGroups);
				if (notifier != null) {
					setChanged(); notifyObservers(notifier);			
				};
			}
	
			if ( sets != null ) {
				TxGroupSet notifier = TxGroupSet.refresh( this, sets );
				if ( notifier != null ) {
					setChanged();
					notifyObservers( notifier );
				}
			}

			if ( overlays != null )
				Overlay.refresh( this, stmt, overlays );

			refreshInterps(stmt);
			refreshProjects(stmt);
		
			Project project0 = getProject( 0 );
			// The lock on project 0 keeps other code that synchronizes on it from changing its
			// wells during this loop.
			synchronized (project0) {
				java.util.Iterator<Well> it = project0.getWellIterator();
				while (it.hasNext()) {
					Well well = it.next();
					well.refresh(stmt);
				}
			}
		}
		finally {
			stmt.close();
		}
		getDatabase(true).commit();
	}

	public synchronized void refreshTaxa() throws java.sql.SQLException, util.SBException {
		Statement stmt = getDatabase(true).createStatement();
		try {
			refreshTaxa( stmt );
		} finally {
			stmt.close();
		}
		getDatabase(true).commit();
	}
	
	synchronized void refreshIntervals( IGDScheme scheme ) throws java.sql.SQLException, util.SBException  {

		System.out.println("Refreshing linked intervals for scheme '" + scheme + "'");
		// Unlike refresh(), this uses the primary connection and does not commit.
		Statement stmt = getDatabase().createStatement();
		java.util.Iterator<Well> it = getProject(0).getWellIterator();
		try {
			while (it.hasNext()) {
				Well well = it.next();
				well.getSamples();
				java.util.Iterator<WellInterp> interpIterator = well.getInterpIterator();
				while (interpIterator.hasNext()) {
					WellInterp interp = interpIterator.next();
					interp.refreshZones(stmt, scheme.getIGDType(), well, scheme.getSchID());
				}
			}
		}
		finally {
			stmt.close();
		}
	}
	
	public boolean storeImage() {
		return storeImage;
	}
	
	public void cleanTaxon(int specID, boolean convertCase, boolean clearCat, boolean spSpp) {
		taxa.cleanTaxon(specID, convertCase, clearCat, spSpp);
	}

	public void updateGenus(final int genID, final Genus.Builder genBuilder) throws SQLException {
		taxa.updateGenus(genID, genBuilder);
	}
	
	public void updateSpecies(final int specID, final Taxon.Builder builder) throws SQLException {
		taxa.updateSpecies(specID, builder);
	} 
	
	/**
	 * Return a user ID. Return a new one if not found
	 */
	int getAddUserID(String value) throws java.sql.SQLException {
		int ID = getUserID(value);
		if (ID == 0) {
			try {
				// The new ID is one above the highest cached ID. Any exception here, including
				// lastKey() on an empty map, falls back to 1. Only the in-memory map gets the new
				// user.
				ID = this.users.lastKey().intValue() + 1;
			}
			catch (Exception e) {
				ID = 1;
			}
			Userdef u = new Userdef(this, ID, value, "", "", Discipline.MICRO, Color.BLACK, "", 0);
			getUsers();
			users.put(ID, u);
		}
		return ID;
	}
	
	void setUser(Userdef defaultUser) throws java.sql.SQLException {
		// The early returns keep the current user when it is the same instance or when
		// isConnected() reports true. In that case defaultUser is ignored.
		if ( user == defaultUser ) {
			return;
		}
		
		if (isConnected()) {
			return;
		}
		
		user = getUser( defaultUser.getAbr() );
		// A user not found by abbreviation is added under defaultUser's own ID, replacing any
		// cached user with that ID.
		if ( user == null ) {
			user = defaultUser;
			users.put(defaultUser.getUsrID(), user);
		}
	}

	public String getSpecTypeStringv18(final char form, final char growth) {
		
		String specTypeString = "";
		
		// the following combination suppresses remark from display
		
		if ( form != 'C' || growth != 'A' ) {
			switch ( form ) {
				case 'B':
					specTypeString = "Broken";
					break;
				case 'C':
					specTypeString = "Component";
					break;
				case 'E':
					specTypeString = "Entire";
					break;
				case 'F':
					specTypeString = "Fragment";
					break;
			}
			
			switch ( growth ) {
				case 'A':
					if ( specTypeString.length() > 0 ) {
						specTypeString += '/';
					}
					specTypeString += "Adult";
					break;
				case 'J':
					if ( specTypeString.length() > 0 ) {
						specTypeString += '/';
					}
					specTypeString += "Juvenile";
			}
		}
		
		return specTypeString;
	}

	public boolean hasEnvSchemeOccs(EnvScheme scheme) throws java.sql.SQLException,  util.SBException {
		java.util.Iterator<Well> it = getProject(0).getWellIterator();
		while (it.hasNext()) {
			Well well = it.next();
			 
			java.util.Iterator<WellInterp> iti = well.getInterpIterator();
			while (iti.hasNext()) {
				WellInterp wellInterp = iti.next();
				java.util.Iterator<IGDIntervalEnv> ite = wellInterp.getEnvs().iterator();
				while (ite.hasNext()) {
					IGDIntervalEnv zone = ite.next();
					if (zone.getSchID() == scheme.getID()) {
						return true;
					}			
				}
			}
			
			for (Sample sample : well.getSamples()) {
				for (Smpdtl dtl : sample.getAnalyses()) {
					// Only analyses with a positive proximal value count as using the environment
					// scheme.
					if (dtl.getProximal() > 0 && dtl.getHeader().getEnvSchID() == scheme.getID()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Add a taxon image set
	 * @param taxon - Taxon for the image set
	 * @param imageSet - Image set
	 * @throws java.sql.SQLException
	 */
	public void addTaxonImageSet(Taxon taxon, ImageSet imageSet) throws java.sql.SQLException {
		Statement stmt = connection.createStatement();
		String sql = "INSERT INTO " + DBTableName("TXIMAGE") +
			" (spec_id, image_set_id) VALUES (" + taxon.getSpecID() + "," +
			imageSet.getID() + ")";
		stmt.executeUpdate(modQuery(sql));
		stmt.close();
		taxon.getImageSetCount(true);
	}
	
	
	/**
	 * Setter for taxon image type status...
	 * @param taxon - Taxon for the image set
	 * @param imageSet - Image set for changing type status. 
	 * @param isType - Type status to set
	 * @throws java.sql.SQLException
	 */
	public void setTaxonImageSetType(Taxon taxon, ImageSet imageSet, boolean isType) throws java.sql.SQLException {
		Statement stmt = connection.createStatement();
		String sql;
		ResultSet rs;
		sql = "SELECT image_set_id FROM " + DBTableName("TXIMAGE") +
			" WHERE image_set_id=" + imageSet.getID();
		rs = stmt.executeQuery(modQuery(sql));
		boolean exists = false;
		boolean update = false;
		while (rs.next()) {
			exists = true;
		}
		// Existence is checked by image set alone, but the UPDATE below also matches spec_id. A
		// row for this set under another taxon therefore counts as existing but is not updated.
		// When no row exists and isType is false, the UPDATE matches no rows.
		if ( ! exists && isType == true) {
			sql = "INSERT INTO " + DBTableName("TXIMAGE") + " (spec_id, image_set_id, type) VALUES (" +
				taxon.getSpecID() + "," + imageSet.getID() + ",'Y')";
			stmt.executeUpdate(modQuery(sql));
		}
		else if ((exists && isType == true) ||
			(!exists && isType == false))
		{
			update = true;
		}
		else if (exists && isType == false) {
			// Clearing type status removes the link row when an occurrence still uses the image
			// set. Otherwise the row is kept and marked 'N'.
			sql = "SELECT image_set_id FROM " + DBTableName("TAXONOCC") +
				" WHERE image_set_id=" + imageSet.getID();
			rs = stmt.executeQuery(modQuery(sql));
			if (rs.next()) {
				sql = "DELETE FROM " + DBTableName("TXIMAGE") +
					" WHERE image_set_id=" + imageSet.getID();
				stmt.executeUpdate(modQuery(sql));
			}
			else {
				update = true;
			}
		}
		if (update) {
			sql = "UPDATE " + DBTableName("TXIMAGE") + " SET type='" + (isType ? "Y" : "N") +
				"' WHERE spec_id=" + taxon.getSpecID() + " AND image_set_id=" + imageSet.getID();
			stmt.executeUpdate(modQuery(sql));
		}
		stmt.close();
		// The taxon's type-image count moves by one on every call, whichever branch ran above.
		if (isType) {
			taxon.incrementTypeImage();
		}
		else {
			taxon.decrementTypeImage();
		}
	}
	
	public boolean hasAbnSchemeOccs(AbnScheme scheme) throws java.sql.SQLException, util.SBException {
		java.util.Iterator<Well> wit = getProject(0).getWellIterator();
		while (wit.hasNext()) {
			Well well = wit.next();
			List<AnalystHeader> selectedAnalystHeaders = null;
			java.util.Iterator<AnalystHeader> ait = well.getAnalystHeaderIterator();
			while (ait.hasNext()) {
				AnalystHeader header = ait.next();
				// A scheme ID of 0 means no scheme, so those headers are never selected.
				if (header.getAbnSchID() > 0 && header.getAbnSchID() == scheme.getID()) {
					if (selectedAnalystHeaders == null) {
						selectedAnalystHeaders = new LinkedList<AnalystHeader>();
					}
					selectedAnalystHeaders.add(header); 
				}
			}
			
			java.util.Iterator<Sample> sit = well.getSamples().iterator();
			while (sit.hasNext()) {
				Sample sample = sit.next();
				java.util.Iterator<Smpdtl> dit = sample.getAnalyses().iterator();
				while (dit.hasNext()) {
					Smpdtl smpdtl = dit.next();
					boolean process = false;
					if (selectedAnalystHeaders != null) {
						java.util.Iterator<AnalystHeader> it = selectedAnalystHeaders.iterator();
						while (it.hasNext()) {
							AnalystHeader header = it.next();
							if (header == smpdtl.getHeader()) {
								process = true;
								break;
							}
						}
					}
					if (process) {
						java.util.Iterator<TaxonOcc> oit = smpdtl.getOccur().iterator();
						while (oit.hasNext()) {
							TaxonOcc occ = oit.next();
							// An empty subjective abundance and a plain "+" are not treated as
							// using an abundance class.
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
}
	
	public AbnScheme checkDefaultAbnScheme() throws java.sql.SQLException, SBException {
		java.util.Iterator<Well> wit = getProject(0).getWellIterator();
		AbnScheme scheme = null;
		// Repeated passes raise newSchID until it is greater than every existing scheme ID,
		// whatever order the schemes are in. For IDs {1, 3}, the first pass gives 3 and the second
		// gives 4; the third pass changes nothing and ends the loop. With no schemes the result is
		// 1.
		int newSchID = 1;
		boolean done = false;
		while (!done) {
			done = true;
			java.util.Iterator<AbnScheme> it = getAbnSchemes().iterator();
			while (it.hasNext()) {
				AbnScheme sch = it.next();
				if (newSchID <= sch.getID()) {
					newSchID++;
					done = false;
				}
			}
		}
		try {
			while (wit.hasNext()) {
				Well well = wit.next();
				java.util.Iterator<Sample> sit = well.getSamples().iterator();
				while (sit.hasNext()) {
					Sample sample = sit.next();
					java.util.Iterator<Smpdtl> dit = sample.getAnalyses().iterator();
					while (dit.hasNext()) {
						Smpdtl smpdtl = dit.next();
						java.util.Iterator<TaxonOcc> oit = smpdtl.getOccur().iterator();
						while (oit.hasNext()) {
							TaxonOcc occ = oit.next();
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								String subjAbund = occ.getSubAbund();
								AnalystHeader header = smpdtl.getHeader();
								if (header == null) {
									throw new SBException("Analyst header null for Analysis: " + smpdtl);
								}
								// Headers with no scheme (0) or already on the new ID are moved to
								// the Default scheme. The scheme is created on the first
								// qualifying occurrence, and each distinct subjective abundance
								// becomes a class once.
								if (header.getAbnSchID() == 0 || header.getAbnSchID() == newSchID) {
									if (scheme == null) {
										scheme = new AbnScheme(newSchID);
										scheme.setName("Default");
										try {
											scheme.addClass(subjAbund, null, 0, 0);
										}
										catch (SBException sbe) {
											// A letters-only class failure is rethrown with the
											// occurrence and sample added, so the bad source value
											// can be found. Any other SBException passes through
											// unchanged.
											if (sbe.getMessage().startsWith("Abundance scheme classes must consist of letters only")) {
												String newMessage = "Error creating class in Default Abundance Scheme using subjective abundance in occurrence: " + occ +
													" in sample: " + sample.toString() + ".\n";
												newMessage += sbe.getMessage() + "\n";
												newMessage += "You should edit your source file and try the import again.";
												throw new SBException(newMessage);
											}
											else {
												throw sbe;
											}
										}
									}
									else if (scheme.getIndex(subjAbund) < 0) {
										scheme.addClass(subjAbund, null, 0, 0);
									}
									header.setAbnScheme(newSchID);
								}
							}
						}
					}
				}
			}
		}
		finally {
			// This runs even when an exception stopped the scan partway. Any headers already
			// switched to newSchID therefore still get a scheme with that ID.
			if (scheme != null) {
				addAbnScheme(scheme);
			}
		}
		return scheme;
	}
	
	/**
	 * @param hdr
	 * @return
	 * @throws java.sql.SQLException
	 * @throws SBException
	 */
	public InterpHdr addInterp(InterpHdr hdr) throws java.sql.SQLException, SBException {
		InterpHdr wsHdr = new InterpHdr(this, hdr);
		// The header copy is built before this check. An existing entry with the same interp ID is
		// replaced.
		if (interpHdrs == null) {
			throw new SBException("No versions loaded");
		}
		interpHdrs.put(wsHdr.getInterpID(), wsHdr);
		for (InterpHdr whdr : interpHdrs.values()) {
			System.out.println("In sbdb.addInterp: " + whdr.getDescription() + "/" + whdr.getInterpID());
		}
		return wsHdr;
	}
	
	void fillUser(SBdb db, int userID) throws java.sql.SQLException, SBException {
		Userdef dbUser = db.getUser(userID);
		if (dbUser == null) {
			throw new SBException("User not found for user ID: " + userID + " in SBdb.fillUser");
		}
		// The user from the other database is copied only when no user with that abbreviation
		// exists here. It keeps the source user ID as its key.
		if (this.getUser(dbUser.getAbr()) == null) {
			users.put(userID, new Userdef(this, dbUser));
		}
		
	}
	
	public void parseXMLDocument(Document xmlDocument, List<Integer> dataTypes, ZipFile zip, String fileName ) 
		throws SBException, java.sql.SQLException, ParseException, java.io.FileNotFoundException, java.io.IOException
	{
		Iterator it = xmlDocument.getDescendants(new ElementFilter("UserList"));
		// Only the first UserList is read. Its users replace cached users with the same ID, and a
		// second list raises an error after the first has been merged.
		if (it.hasNext()) {
			getUsers();
			Element userList = (Element)it.next();
			Iterator uit = userList.getChildren().iterator();
			while (uit.hasNext()) {
				Element xmlUser = (Element)uit.next();
				Userdef us = new Userdef(this, xmlUser);
				users.put(us.getUsrID(), us);
			}
		}
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one user list");
		}
		
		 it = xmlDocument.getDescendants(new ElementFilter("StratigraphicScheme"));
		while (it.hasNext()) {
			Element xmlIgd = (Element)it.next();
			IGDScheme igdScheme = new IGDScheme(this, xmlIgd);
			addIGDScheme(igdScheme);
		}

		it = xmlDocument.getDescendants(new ElementFilter("EnvironmentScheme"));
		while (it.hasNext()) {
			Element xmlIgd = (Element)it.next();
			EnvScheme envScheme = new EnvScheme(this, xmlIgd);
			addEnvScheme(envScheme);
		}

		it = xmlDocument.getDescendants(new ElementFilter("AbundanceScheme"));
		while (it.hasNext()) {
			getAbnSchemes();
			Element xmlAbn = (Element)it.next();
			AbnScheme abnScheme = new AbnScheme(this, xmlAbn);
			abnSchemes.add(abnScheme);
		}
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one abundance scheme list");
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("TaxonList"));
		// Only the first TaxonList is read; any further ones are ignored.
		if (it.hasNext()) {
			Element txList = (Element)it.next();
			Iterator uit = txList.getChildren().iterator();
			while (uit.hasNext()) {
				Element xmlTx = (Element)uit.next();
				taxa.parseTaxon(xmlTx, zip );
			}
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("GroupSet"));
		while (it.hasNext()) {
			Element xmlGs = (Element)it.next();
			TxGroupSet set = parseTxGroupSet(xmlGs, zip );
			getTxGroupSets();
			sets.put(set.getID(), set);
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("TaxonGroup"));
		while (it.hasNext()) {
			Element xmlGs = (Element)it.next();
			TxGroup group = parseTxGroup(xmlGs, zip);
			getTxGroups();
			txGroups.put(group.getID(), group);
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("Event"));
		while (it.hasNext()) {
			Element element = (Element)it.next();
			events.parseEvent( element );
		}
		
		it = xmlDocument.getDescendants(new ElementFilter("CompositeStandard"));
		while (it.hasNext()) {
			getCompositeStandards();
			Element element = (Element)it.next();
			CompositeStandard std = new CompositeStandard(this, element);
			// Composite standards without a name are not kept.
			if (std.getName() != null) {
				compositeStandards.put(std.getStdID(), std);
			}
		}
		
		// Wells are parsed last, after all users, schemes, taxa, groups, events and standards in
		// the document have been added.
		it = xmlDocument.getDescendants(new ElementFilter("Well"));
		while (it.hasNext()) {
			Element well = (Element)it.next();
			getProject(0).addWell(new WsWell(this, well, dataTypes, zip, fileName));
		}
	}	
	
}
