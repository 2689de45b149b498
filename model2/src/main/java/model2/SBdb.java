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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import util.InvalidFieldException;
import util.ProgressBarMonitor;

/**
 * Provides all database Access routines for the SB
 */
public class SBdb extends Observable implements Observer
{

	Userdef user = null; // User currently logged on

	boolean storeImage = true;    // Store images in database if true (set in preferences table)

    /**
     * Dictionary of the taxa for which the database can store data.
     */
    private final TaxaMap taxa;
	private final EventDictionary events;
    /**
     * Cached overlays, held as a map between {@link Overlay} index IDs and
     * the overlays.
     */
    private HashMap<Integer,Overlay> overlays = null;
	
	/** Map of all the TxGroupSet objects for this workspace or project keyed by ID */
	private TreeMap<Integer, TxGroupSet> sets = null;
	
	/** HashMap of all the TxGroup objects for this workspace or project */
	private HashMap<Integer, TxGroup> txGroups = null;

    /**
     * Dictionary of users, held as a map between {@link Userdef} index IDs and
     * themselves.
     */
    private TreeMap<Integer,Userdef> users = null;

	/** All the AbnScheme for the workspace or project */
	private List<AbnScheme> abnSchemes = null;
	
	/**  All the InterpHdr instances for the workspace or project keyed by interpretation ID*/
	private HashMap<Integer, InterpHdr> interpHdrs = null;

    /** Dictionary of composite standards */
    private HashMap<Integer,CompositeStandard> compositeStandards = null;

	/** Connection to the database */
	private Connection connection = null;
	
	public Connection getDatabase()
	{
		return connection;
	}
	/**
	 * Second connection to the same URL with the same login; it is not opened for SQLite, so it
	 * stays null there.
	 */
	private Connection connection2 = null;

	public Connection getDatabase(boolean useAlternate) {
		// Without an alternate connection the primary one is returned, so callers can always
		// request the alternate.
		if (useAlternate && connection2 != null)
			return connection2;
		return connection;
	}
	
	
	private DatabaseMetaData meta = null;
	/**
	 * Set from instanceName in connect: the whole name for ODBC, or the text after the last '.'
	 * for Oracle. getSchema and describeText read the part before the first '.'.
	 */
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
    /** Enum representing types of databases supported */
    public enum DBType {
            /**
             * The regType values do not follow declaration order, so ordinal() cannot stand in for
             * getRegType().
             */
            ORACLE(2,"Oracle"),
            ACCESS(6,"Access"),
            MSSQLSERVER(3,"SQL Server"),
            MYSQL(4,"My SQL"),
            SQLITE(5,"SQLite");
            private int regType;
            private String name;
            DBType(int regType, String name){
                this.regType = regType;
                this.name = name;
            }

            public int getRegType(){return this.regType;}
            public String getName(){return this.name;}
            
        }

	/** Whether sample tops are used */
	private boolean useSampleTops = false;
	
	/** Whether multiple environmental schemes may be applied a a workspace or individual sample */
	boolean allowMultipleEnvSchemes = false;

	/** HashMap of all workspace or project LogDef instances */
	HashMap<String, LogDef> logDef = null;
	
	/** All the environmental schemes for the workspace or project */
	private List<EnvScheme> envSchemes = null;

    private TxGroup parseTxGroup(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        TxGroup group = TxGroup.parseTxGroup(xml, this);
        // The element must have a TaxonList child. Taxa are added in document order.
        Element taxonList = xml.getChild("TaxonList");
        Iterator it = taxonList.getContent(new ElementFilter("Taxon")).iterator();
        LinkedList<Taxon> grpTaxa = new LinkedList<>();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            grpTaxa.add(taxa.parseTaxon(el, zip));
        }
        group.addTaxa(grpTaxa);
        return group;
    }

    private TxGroupSet parseTxGroupSet(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        String name = xml.getChildText("SetName");
        System.out.println("Set name is: " + name);
        String strgID = xml.getChildTextNormalize("SetID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        // SetID is required, and it must be an integer.
        int grpSetID = Integer.parseInt(strgID);
        Element ela = xml.getChild("Audit");
        Audit audit = null;
        if (ela != null) {
            // An unreadable Audit is logged, and the set is built with a null audit.
            try {
                audit = new Audit(this, ela);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroupSet: " + this);
        }
        TxGroupSet set = new TxGroupSet(this, grpSetID, name, audit);
        Iterator it = xml.getContent(new ElementFilter("TaxonGroup")).iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            TxGroup group = parseTxGroup(el, zip);
            // Only the ID of each parsed group is recorded in the set.
            set.addGroupID(group.getID());
        }
        return set;
    }

    /**
     * Reads a taxon list text file and adds its taxa as a new TxGroup. Must be
     * offline (ie no current DB connection) with no taxa loaded yet.
     *
     */
    public void parseTaxonList(File textFile) throws IOException, SQLException, SBException {
        // Taxon list import needs an offline workspace with no taxa loaded.
        if (isConnected() || taxa.getSize() > 0) {
            throw new IllegalStateException("Illegal use of taxon list parse in database");
        }

        BufferedReader in = new BufferedReader(new FileReader(textFile));
        String buff = in.readLine();
        int specID = 1;
        while (buff != null) {
            // specID only advances when a line yields a taxon, so accepted taxa get consecutive
            // IDs starting at 1.
            if (taxa.parse(buff, specID, false) != null) {
                specID++;
            }
            buff = in.readLine();
        }
        // The group name is the file name without its last extension, so "list.txt" gives "list".
        // The name must contain a dot.
        TxGroup grp = new TxGroup(this,
                textFile.getName().substring(0, textFile.getName().lastIndexOf('.')),
                "NEW",
                nextTxGroupID());
        grp.addTaxa(taxa.getTaxa());
        putTxGroup(grp);
    }

    /**
     * Returns one more than the largest TxGroup ID already held, or 1 when there are none. For
     * example, keys {1, 4} give 5. This is only valid in an unconnected workspace.
     */
    private int nextTxGroupID() {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
        }
        if (txGroups == null) {
            txGroups = new HashMap<>();
        }
        int maxID = 1;
        for (Integer i : txGroups.keySet()) {
            if (i >= maxID) {
                maxID = i + 1;
            }
        }
        return maxID;
    }

    public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
        }
        // If the workspace already has an event with this ID, that event is returned and nothing
        // is copied.
        SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
        if (wsEvent == null) {
            Taxon wsTaxon = null;
            // The taxon is filled first so that the copied event refers to the workspace taxon,
            // not the database one.
            if (dbEvent.getTaxon() != null) {
                wsTaxon = fillTaxon(db, dbEvent.getTaxon());
            }
            wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
        }
        return wsEvent;
    }

    public Taxon fillTaxon(SBdb db, Taxon dbTaxon) throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to fill taxon into connected workspace");
        }

        // The lookup is by specID, so each source taxon is copied into the workspace at most once.
        Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
        if (wsTaxon == null) {
            wsTaxon = taxa.copyToWorkspace(this, dbTaxon, db);
        }
        return wsTaxon;
    }

    public Taxon fillTaxonFromWorkspace(SBdb ws, Taxon wsTaxon, Category cat) throws SQLException, SBException {
        // This copies in the opposite direction from fillTaxon, so it requires a connected
        // database.
        if (!isConnected()) {
            throw new IllegalStateException("Attempt to fill taxon to unconnected database");
        }
        return taxa.copyToDataBase(wsTaxon, ws, cat);
    }

    void fillAbundanceScheme(SBdb SB, int abnSchID) throws SQLException, SBException {
        // The scheme is copied from SB only when no scheme with this ID exists here.
        if (getAbnScheme(abnSchID, false) == null) {
            AbnScheme abnScheme = new AbnScheme(this, SB.getAbnScheme(abnSchID, true));
            abnSchemes.add(abnScheme);
        }
    }

    void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException {
        if (getEnvScheme(envSchID) == null) {
            EnvScheme envScheme = new EnvScheme(this, SB.getEnvScheme(envSchID));
            envSchemes.add(envScheme);
        }
    }

    public int getAddIGDScheme(String string, int igdType, char discID) throws SQLException, SBException {
        // Schemes are matched by name and type. A new scheme is stored before it is added in
        // memory.
        IGDScheme scheme = getIGDScheme(string, igdType);
        if (scheme == null) {
            scheme = new IGDScheme(this, igdType, string, Discipline.getDisc(discID),
                    igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null);
            scheme.storeDetails();
            addIGDScheme(scheme);
            System.out.println("Added IGD Scheme: " + scheme);
        }
        return scheme.getSchID();
    }

    /**
     * Raises schID past every existing key and leaves it as is when the map is null. For example,
     * schID 3 with keys {2, 7} gives 8.
     */
    private int findMaxID(int schID, HashMap<Integer, IGDScheme> schemeMap) {
        if (schemeMap == null) {
            return schID;
        }
        Iterator<Integer> it = schemeMap.keySet().iterator();
        int existingID;
        while (it.hasNext()) {
            existingID = it.next();
            if (existingID >= schID) {
                schID = existingID + 1;
            }
        }
        return schID;
    }

    public void deleteSBEvent(SBEvent event) throws SQLException, SBException {
        events.deleteEvent(event.getEvID());
        // Events are matched by identity. References are removed from every interpretation of
        // every well in project 0.
        Iterator<Well> wit = getProject(0).getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            Iterator<WellInterp> iit = well.getInterpIterator();
            while (iit.hasNext()) {
                WellInterp interp = iit.next();
                if (interp.getEvents() != null) {
                    Iterator<WellEvent> evIt = interp.getEvents().iterator();
                    while (evIt.hasNext()) {
                        WellEvent wellEvent = evIt.next();
                        if (wellEvent.getEvent() == event) {
                            evIt.remove();
                        }
                    }
                }
            }
        }
        if (compositeStandards != null) {
            for (CompositeStandard std : compositeStandards.values()) {
                // Each standard's events are loaded before scanning so that its event list can be
                // searched.
                std.loadEvents();
                Iterator it = std.getEvents().iterator();
                while (it.hasNext()) {
                    CompositeStandardEvent cmpEvent = (CompositeStandardEvent) it.next();
                    if (cmpEvent.getEvent() == event) {
                        it.remove();
                    }
                }
            }
        }

        // This only marks the object as changed. Observers are not told until notifyObservers is
        // called.
        setChanged();
    }

    public void clearUsers() {
        if (users != null) {
            users.clear();
            users = null;
        }

    }

    public void deleteOverlay(Overlay overlay) throws SQLException, SBException {
        // The persisted record is deleted first, so if the delete throws, the overlay stays in the
        // map.
        overlay.delete();
        overlays.remove(overlay.getOvrID());

    }

    public void deleteCompositeStandard(CompositeStandard std) throws SQLException {
        // If the delete fails, the standard remains in the map.
        std.delete();
        compositeStandards.remove(std.getStdID());
    }

    HashMap<Integer, String> sipmDicts = null;

    public HashMap<Integer, String> getSIPMDicts() throws SQLException {
        // The SIPM dictionaries are loaded once on first use and cached by ccode.
        if (sipmDicts == null) {
            loadSipmDicts();
        }
        return sipmDicts;
    }

    private void loadSipmDicts() throws SQLException {
        sipmDicts = new HashMap<>();
        String sql = "SELECT ccode,txt FROM " + DBTableName("sipmdict") + " ORDER BY ccode";
        Statement stmt = getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int countryCode = rs.getInt("ccode");
            String text = rs.getString("txt");
            sipmDicts.put(countryCode, text);
        }
        stmt.close();
    }

    public String getSipmDict(int cCode) throws SQLException {
        if (sipmDicts == null) {
            loadSipmDicts();
        }
        return sipmDicts.get(cCode);
    }

    public int addSipmDict(String sipmArea) throws SQLException, SBException {
        Statement stmt = getDatabase().createStatement();
        // The duplicate check ignores case, so "north" and "NORTH" clash.
        String sql = "SELECT ccode FROM " + DBTableName("sipmdict") + " WHERE ucase(txt)=?";
        PreparedStatement query = getDatabase().prepareStatement(modQuery(sql));
        query.setString(1, sipmArea.toUpperCase());
        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            query.close();
            stmt.close();
            throw new SBException("SIPMDict entry already exists: " + sipmArea);
        }
        query.close();
        int ccode = nextControl("sipmdict", "ccode");
        // This call also loads the cache if it is empty, so the cache exists by the time the new
        // entry is added to it.
        if (getSipmDict(ccode) != null) {
            throw new SBException("New ccode in SipmDict already exists");
        }
        sql = "INSERT INTO " + DBTableName("sipmdict") + "(ccode,txt) VALUES (" + ccode + "," + SB.DBString(sipmArea) + ")";
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        sipmDicts.put(ccode, sipmArea);
        return ccode;
    }

    public int deleteSipmDict(int ccode) throws SQLException, SBException {
        Statement stmt = getDatabase().createStatement();
        // Codes that use this dictionary are deleted before the dictionary entry itself.
        String sql = "DELETE FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
        stmt.executeUpdate(modQuery(sql));
        sql = "DELETE FROM " + DBTableName("sipmdict") + " WHERE ccode=" + ccode;
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        sipmDicts.remove(ccode);
        return ccode;
    }

    public int getSipmDictEntryCount(int ccode) throws SQLException, SBException {
        Statement stmt = getDatabase().createStatement();
        String sql = "SELECT count(spec_id) AS nSpec FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        int nSpec = 0;
        // A COUNT query returns one row even when no rows match, giving 0.
        if (rs.next()) {
            nSpec = rs.getInt("nSpec");
            stmt.close();
        } else {
            throw new SBException("Error getting number of species from sipmcode table");
        }
        return nSpec;
    }

    public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {
        Statement stmt = getDatabase().createStatement();
        String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        HashMap<Integer, Integer> dict = new HashMap<>();
        while (rs.next()) {
            int specID = rs.getInt("spec_id");
            int sipmCode = rs.getInt("sipm_code");
            // When keyed by SIPM code, duplicate codes overwrite each other and the last row read
            // wins.
            if (keyIsSpecID) {
                dict.put(specID, sipmCode);
            } else {
                dict.put(sipmCode, specID);
            }
        }
        stmt.close();
        return dict;
    }

    public void deleteLogdef(LogDef d) throws SQLException, SBException {
        d.delete();
        logDef.remove(d.getAbr());
    }

    public LogDef addLogDef(String abr, String title, String units,
            float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle,
            float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException {

        LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval,
                asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        newEntry.store();
        logDef.put(abr, newEntry);
        return newEntry;
    }

    public void updateLogDef(LogDef logDefEntry, String abr, String title, String units,
            float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle,
            float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException {
        // A changed abbreviation is the map key, so it gets a new record. The replacement is
        // stored first, then curves are moved from the old abbreviation, and only then is the old
        // entry deleted.
        if (!logDefEntry.getAbr().equals(abr)) {
            LogDef replacement = new LogDef(this, abr, title, units, minval, maxval,
                    asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
            replacement.store();
            replacement.updateCurveAbr(logDefEntry.getAbr());
            logDef.remove(logDefEntry.getAbr());
            logDefEntry.delete();
            logDef.put(abr, replacement);
        } else {
            // With the same abbreviation, the existing entry is updated in place and its map key
            // stays valid.
            logDefEntry.update(this, title, units,
                    minval, maxval, asLog,
                    backColour, lineColour, penStyle, traceStyle,
                    penWidth, wrapTrace, symbol);
        }
    }

    void removeImageSetTxRefs(int imageSetID) {
        for (Taxon taxon : taxa.getTaxa()) {
            taxon.removeImageType(imageSetID);
        }
    }

    public final void setSampleTops(boolean b) throws SQLException {
        if (b) {
            useSampleTops = true;
        } else {
            useSampleTops = false;
        }
        // The setting is persisted only when connected. A workspace keeps it in memory only.
        if (isConnected()) {
            putDatabasePref("sampletops", useSampleTops);
        }
    }

    /**
     * Returns whether or not to use sample tops, as stored in the database
     * preferences. Otherwise uses base_depth.
     */
    public boolean getSampleTops() throws SQLException {
        // A stored database preference overrides the in-memory value, and the in-memory value is
        // used when none is stored.
        Boolean which = getDatabasePrefBool("sampletops");
        if (which != null) {
            useSampleTops = which;
        }
        return useSampleTops;
    }

    private void setEventPrefixes() throws SQLException {
        // The prefixes are set in two pairs: top and base for well events, then top and base for
        // composite standard events.
        String wTop = getDatabasePref("EVENTPRXWT");
        String wBase = getDatabasePref("EVENTPRXWB");
        WellEvent.setPrefixes(wTop, wBase);
        String sTop = getDatabasePref("EVENTPRXCT");
        String sBase = getDatabasePref("EVENTPRXCB");
        CompositeStandardEvent.setPrefixes(sTop, sBase);
    }

    public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
        if (b) {
            allowMultipleEnvSchemes = true;
        } else {
            allowMultipleEnvSchemes = false;
        }
        if (isConnected()) {
            putDatabasePref("multenvsch", allowMultipleEnvSchemes);
        }
    }

    public boolean getAllowMultipleEnvSchemes() throws SQLException {
        // A stored preference overrides the field, and the field is used when none is stored.
        Boolean which = getDatabasePrefBool("multenvsch");
        if (which != null) {
            allowMultipleEnvSchemes = which;
        }
        return allowMultipleEnvSchemes;
    }
    /** The type of database to which this StrataBugs instance connects */
    DBType dbType;
	private boolean emptyConnection; // no user logged in but we can create the tables...

    public String getDBCharType() {
        // Oracle uses varchar2 and MySQL and SQL Server use varchar. Access, SQLite and an unset
        // dbType all use text.
        if (dbType == DBType.ORACLE) {
            return "varchar2";
        } else if (dbType == DBType.MYSQL || dbType == DBType.MSSQLSERVER) {
            return "varchar";
        } else {
            return "text";
        }
    }

    /**
     * Sets null values in Samples details to be either top_depth or base_depth
     * according to which has a value. If both set to same value then the other
     * is set to null.
     *
     * @param setTops if true set tops (bases) to null, and set bases (tops) to
     * new value.
     * @throws SQLException
     */
    public int setNullSampleDepths(boolean setTops) throws SQLException {
        Statement stmt = getDatabase().createStatement();
        String sql = "UPDATE " + DBTableName("samples") + " SET ";
        if (setTops) { // If both tops and bases set to same value then set top to null
            sql += " top_depth=NULL ";
        } else {
            sql += " base_depth=NULL ";
        }
        // Rows where both depths are NULL are never matched, because NULL=NULL is not true in SQL.
        sql += " WHERE top_depth=base_depth";
        int nRows = stmt.executeUpdate(modQuery(sql));
        System.out.println("First tranche nrows: " + nRows);
        // This second step must run after the first. Rows whose top and base were equal now hold a
        // single value, and this step moves that value into the kept column. For example, with
        // setTops true, top=50 and base=NULL becomes base=50 and top=NULL.
        sql = "UPDATE " + DBTableName("samples") + " SET ";
        if (setTops) { // If bases null, set bases to tops and tops to null. Applies to samples with only a top value
            sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL"
                    + " AND top_depth is not NULL";
        } else {
            sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL"
                    + " AND base_depth is not NULL ";
        }
        // The result is the total number of rows changed by both updates.
        nRows += stmt.executeUpdate(modQuery(sql));
        stmt.close();
        return nRows;
    }

    /**
     * Wrapper for the projects contained in the currently connected database.
     */
    ProjectList projects = null;

		public void mergeEvents(SBEvent donorEvent, SBEvent targetEvent)
				throws SQLException, SBException
			{
			/* Where the target event already exists for the same sample and event type in an interp,
			 * remove the donor event rows from the workspace and the database */
			Statement stmt = this.getDatabase().createStatement();
			Statement auditStmt = getDatabase().createStatement();
			// Deletes are queued here and run only after the result set is read, because running
			// another statement on stmt closes the open result set. The TreeSet also drops
			// repeated statements, which would otherwise delete nothing the second time and trip
			// the zero-row check.
			TreeSet<String> deleteSql = new TreeSet<String>();
	
			String sql = "SELECT e1.well_id, e1.interp_id, e1.samp_id, e1.ev_type"
					+ " FROM " + DBTableName("events")
					+ " e1, "+ DBTableName("events") +" e2 "
					+ " WHERE e1.well_id=e2.well_id AND e1.interp_id=e2.interp_id AND e1.samp_id=e2.samp_id AND e1.ev_type=e2.ev_type AND "
					+ " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			while (rs.next())
				{
				int wellID = rs.getInt("well_id");
				int interpID = rs.getInt("interp_id");
				int sampID = rs.getInt("samp_id");
				char evType = SB.getDBChar(rs, "ev_type");
				Iterator<Well> wit = this.projects.getProject(0).getWellIterator();
				wellLoop:
				while (wit.hasNext())
					{
					Well well = wit.next();
					if (well.getWellID() == wellID)
						{
						Iterator<WellInterp> iit = well.getInterpIterator();
						while (iit.hasNext())
							{
							WellInterp wellInterp = iit.next();
							if (wellInterp.getHeader().getInterpID() == interpID)
								{
								/* Have to search for event and remove events for interp */
								Iterator<WellEvent> eit = wellInterp.getEvents().iterator();
								while (eit.hasNext())
									{
									WellEvent wellEvent = eit.next();
									if (wellEvent.getSampID() == sampID &&
											wellEvent.getEvent().getEvID() == donorEvent.getEvID() &&
											wellEvent.getCharType() == evType)
										{
										System.out.println("Removing event from well: " + well + ", sample: " + well.getSample(sampID));
										eit.remove();
										// Only the first matching workspace event is removed for
										// each result row; the search then moves on to queue that
										// row's delete.
										break wellLoop;
										}
									}
								}
							}
						}
					}
				deleteSql.add("DELETE FROM " + DBTableName("events")
						+ " WHERE well_id=" + wellID
						+ " AND interp_id=" + interpID 
						+ " AND samp_id=" + sampID
						+ " AND ev_type=" + SB.DBChar(evType)
						+ " AND ev_id=" + donorEvent.getEvID());
				} // End of rs loop
			// Donor rows that would clash with an existing target row must go before the UPDATE
			// below. Otherwise the update leaves two rows with the target ID for the same well,
			// interp, sample and event type.
			while (!deleteSql.isEmpty())
				{
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				// Every queued delete must remove at least one row, so each statement has to be
				// unique and its row must still exist when it runs.
				if (nRows == 0) throw new SBException("Error: no rows deleted in statement: " + SB.sql);
				}

			Audit audit = new Audit();
			// Every remaining donor row, in any well, is repointed at the target, and the audit
			// columns are set in the same statement.
			sql = "UPDATE " + DBTableName("events") + " SET ev_id=" + targetEvent.getEvID() + ","
					+ audit.sqlUpdate(this, auditStmt, true) + " WHERE ev_id=" + donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			// Update events existing in the workspace
			if (projects != null && this.projects.getProject(0) != null)
				{
				Iterator<Well> wit = this.projects.getProject(0).getWellIterator();
				while (wit.hasNext())
					{
					Well well = wit.next();
					Iterator<WellInterp> iit = well.getInterpIterator();
					while (iit.hasNext())
						{
						WellInterp wellInterp = iit.next();
						Iterator<WellEvent> eit = wellInterp.getEvents().iterator();
						while (eit.hasNext())
							{
							WellEvent wellEvent = eit.next();
							if (wellEvent.getEvent().getEvID() == donorEvent.getEvID())
								wellEvent.setEvent(targetEvent);
							}
						}
					}
				}
			
			/* Same for composite standards */
			sql = "SELECT e1.std_id,e1.ev_type"
					+ " FROM " + DBTableName("cmpstdev")
					+ " e1, "+ DBTableName("cmpstdev") +" e2 "
					+ " WHERE e1.std_id=e2.std_id AND e1.ev_type=e2.ev_type AND "
					+ " e1.ev_id=" + donorEvent.getEvID() + " AND e2.ev_id=" + targetEvent.getEvID();
			rs = stmt.executeQuery(modQuery(sql));
			while (rs.next())
				{
				int stdID = rs.getInt("std_id");
				char evType = SB.getDBChar(rs, "ev_type");
				Iterator<CompositeStandard> csit = this.getCompositeStandards().iterator();
				while (csit.hasNext())
					{
					CompositeStandard std = csit.next();
					if (std.getStdID() == stdID)
						{
						// The standard's events are loaded before searching, so the removal works
						// on its current list.
						std.loadEvents();
						/* Have to search for event and remove events for standard */
						Iterator<CompositeStandardEvent> cit = std.getEvents().iterator();
						while(cit.hasNext())
							{
							CompositeStandardEvent event = cit.next();
							if (event.getEvID() == donorEvent.getEvID() && event.getEvType() == evType)
								cit.remove();
							}
						}
					}
				deleteSql.add("DELETE FROM " + DBTableName("cmpstdev")
						+ " WHERE std_id=" + stdID
						+ " AND ev_type=" + SB.DBChar(evType)
						+ " AND ev_id=" + donorEvent.getEvID());
				} // End of rs loop
			// The queue is empty again after the events pass, so it now holds only composite
			// standard deletes. The same one-result-set rule and zero-row check apply.
			while (!deleteSql.isEmpty())
				{
				int nRows = stmt.executeUpdate(modQuery(deleteSql.pollFirst()));
				if (nRows == 0) throw new SBException("Error: no rows deleted in statement: " + SB.sql);
				}

			sql = "UPDATE " + DBTableName("cmpstdev") + " SET ev_id=" + targetEvent.getEvID() + ","
					+ audit.sqlUpdate(this, auditStmt, true) + " WHERE ev_id=" + donorEvent.getEvID();
			stmt.executeUpdate(modQuery(sql));
			// Update composite standard events existing in the workspace
			Iterator<CompositeStandard> csit = this.getCompositeStandards().iterator();
			while(csit.hasNext())
				{
				CompositeStandard std = csit.next();
				std.loadEvents();
				Iterator<CompositeStandardEvent> cit = std.getEvents().iterator();
				while(cit.hasNext())
					{
					CompositeStandardEvent event = cit.next();
					if (event.getEvID() == donorEvent.getEvID())
						event.setSBEvent(targetEvent);
					}
				}

			/* Delete donor event */
			this.events.deleteEvent(donorEvent.getEvID());
			// This only marks the object changed. Observers hear of the merge at the next
			// notifyObservers call.
			setChanged();
			}

		public boolean hasSoundex()
			{
			// SOUNDEX is built into Oracle, SQL Server and MySQL. For Access and SQLite this
			// returns false.
			switch (this.dbType)
				{
				case ORACLE:
				case MSSQLSERVER:
				case MYSQL:
					return true;
				default:
					return false;
				}
			}
			public Collection<Taxon> getTaxa() { return taxa.getTaxa(); }
			public boolean hasTaxa()
				{
				if (taxa != null && taxa.getSize() > 0)
					return true;
				else
					return false;
				}
			public boolean hasTaxon(Taxon taxon) {return this.taxa.hasTaxon(taxon); }
			@Override
			public void update(Observable o, Object arg) 
				{
				// Taxa changes are passed on as Taxon.class. Event changes pass on the changed
				// SBEvent when one is given, and SBEvent.class otherwise.
				if (o == taxa)
					{
					setChanged();
					notifyObservers(Taxon.class);
					}
				else if (o == events)
					{
					setChanged();
					if (arg != null && arg instanceof SBEvent)
						notifyObservers(arg);
					else
						notifyObservers(SBEvent.class);
					}
				}

		/* Data restrictions */
		public boolean restrictedToDiscID(char discID)
			{
			int priv = this.getUser().getPriv();
			// Bit 0x40 of the privilege mask lifts any discipline restriction. Failing that, bit 4
			// restricts the user to their own discipline. A user must be set before this is
			// called.
			if ((priv & 0x40) > 0) 
				return false; // Not restricted by discipline
			else if ((priv & 4) > 0 && discID != this.getUser().getDiscipline().getChar()) 
				return true;
			return false;
			}
		public boolean restrictedToDiscID(Discipline discID)	{
			// Same rule as the char form, comparing Discipline values directly.
			int priv = this.getUser().getPriv();
			if ((priv & 0x40) > 0) 
				return false; // Not restricted by discipline
			else if ((priv & 4) > 0 && discID != this.getUser().getDiscipline()) 
				return true;
			return false;
			}
		// Method to return donor sample types for the data in this SBdb
		public HashSet<String> getDonorSampleTypes() throws SQLException, SBException 
			{
			HashSet<String> donorTypes = null;
			Iterator<Well> it = this.getProject(0).getWellIterator();
			while (it.hasNext())
				{
				Well well = it.next();
				Iterator<Sample> sit = well.getSamples().iterator();
				while(sit.hasNext())
					{
					Sample sample = sit.next();
					if (sample.donorSampleType != null)
						{
						if (donorTypes == null) donorTypes = new HashSet<String>();
						donorTypes.add(sample.donorSampleType);
						}
					}
				}
			// Returns null, not an empty set, when no sample has a donor sample type.
			return donorTypes;
			}


		public void reloadReassignedEnvScheme(EnvScheme scheme) throws SQLException, SBException 
			{
			if (this.projects != null)
				{
				Iterator<Well> wit = this.projects.getProject(0).getWellIterator();
				while (wit.hasNext())
					{
					Well well = wit.next();
					Iterator<WellInterp> iit = well.getInterpIterator();
					while (iit.hasNext())
						{
						WellInterp wellInterp = iit.next();
						Iterator<EnvScheme> sit = wellInterp.getEnvSchemes().iterator();
						while (sit.hasNext())
							{
							// One matching scheme is enough. The interp is reloaded once and the
							// scheme loop stops.
							if (sit.next().getID() == scheme.getID())
								{
								/* This interp uses the altered scheme - reload its envs */
								wellInterp.loadEnvs(well);
								// Notify interp display
								wellInterp.setChanged(null);
								IGDIntervalEnv arg = null;
								Iterator<IGDIntervalEnv> envit = wellInterp.getEnvs().iterator();
								// Observers are notified only when the reloaded interp has at
								// least one env, and they receive the first one.
								if (envit.hasNext()) // change the interp display if any envs exist
									{
									arg = envit.next();
									}
								if (arg != null)
									wellInterp.notifyObservers(arg);
								break;
								}
							}
						}
					}
				}
			}

		public DBType getDBType()
			{
			return this.dbType;
			}
		public Userdef getUser() { return user; }
		public void setUser(String abr) throws SBException, SQLException
			{
			this.getUsers();
			Iterator<Userdef> it = this.users.values().iterator();
			while (it.hasNext())
				{
				Userdef temp = it.next();
				if (temp.getAbr().equals(abr))
					{
					this.user = temp;
					break;
					}
				}
			if (user == null) throw new SBException("Attempt to set user to invalid abbreviation: " + abr);
			}

		public String getUserObjectTimestamp() throws SBException
			{
			/* Returns the current date and user ID as SQL values */
			String strg;
			if (this.getUser() == null) throw new SBException("User not set in sbdb");
			// Returns two SQL values joined by a comma, e.g. the quoted formatted current date
			// then the user ID, as in "'<date>',12".
			strg = "'" + SB.DBdf.format(new Date()) + "',";
			strg += this.getUser().getUsrID();
			return strg;
			}

		private boolean needsPassword = true;
		public boolean needsPassword() { return needsPassword; }

    /** A {@link Licence} object representing the licence of this database */
    public Licence licence = null;
		public static boolean preserveAudit = false;

		private boolean hasTVDplan = false;
		public boolean hasTVDplan() { return this.hasTVDplan; }
		
		/**
		 * discArr and discNounString are parallel: the same index gives a discipline's letter and
		 * its name, e.g. index 2 is 'P' and "Palynology".
		 */
		public static final char[] discArr = {'M', 'N', 'P', 'A'};
	
	public static final String[] discNounString = new String[] {
		"Micropalaeontology",
		"Nannopalaeontology",
		"Palynology",
		"Macropalaeontology"
	};
		public static final int MAXDIS = 4;
		boolean hasWeightSplits[] = {true, true, true, true};
		boolean hasFssSplits[] = {true, true, true, true};
		boolean hasWellsMaster = false;
		public boolean hasWellsMaster() { return this.hasWellsMaster; }
		boolean hasUserPassword = true;
		boolean hasWellPerm = false;
		boolean hasUserPerm = false;
		boolean hasSIPMdict = false;
		boolean hasSAMBA = false;
		boolean hideDepthRange = false;
		boolean hideCommonSampleTypes = false;
		boolean hasSBimage = false;
		boolean sbwlIsView = false;
		boolean hasCasdiam = true;
		boolean hasCasingView = false;
		public boolean hasCasingView() {return this.hasCasingView; }
		
		public static final int DTSAMPLES = 1,  DTMICRO = 2, DTMICROBS = 3, DTNANNO = 4, DTNANNOBS = 5,
				DTPALY = 6, DTPALYBS = 7, DTMACRO = 8, DTMACROBS = 9, DTCHRONO = 10, DTBIOZONE = 11, DTLITHOSTRAT = 12,
				DTSEQUENCE = 13, DTSQPICK = 14, DTENV = 15, DTEVENTS = 16, DTQSLOC = 17, DTINTCOM = 18, DTCORES = 19,
				DTCASING = 20, DTLITHOLOGY = 21, DTSAMPLELITH = 22, DTLOGDATA = 23, DTMARKERS = 24, DTTVD = 25, DTTWT = 26,
				DTFAULTS = 27, DTWELLHDR = 28;
		/**
		 * A DT constant indexes its name here, e.g. dTypeNames[DTEVENTS] is "Events". Index 0
		 * names the well or outcrop itself.
		 */
		public static final String[] dTypeNames ={ "Well/Outcrop", "Samples", "Micro", "Micro. comments", "Nanno", "Nanno. comments",
				"Paly", "Paly. comments", "Macro", "Macro. comments", "Chronostrat", "Biozone", "Lithostrat", "Sequences","Sequence Picks",
				"Palaeoenv.", "Events", "LOCs", "Interval Comments", "Cores", "Casing", "Interpreted Lithology", "Sample Lithology",
				"Log data", "Markers", "Deviation Survey", "TWT", "Faults", "Well Header",
				};
		public static final int NDTYPES = 27;
		public static final int NINTERPDTYPES = 9;
		public static boolean isInterpDataType(int dType) throws SBException
			{
			// Types not listed here, including DTFAULTS and DTWELLHDR, throw rather than fall back
			// to false.
			switch (dType)
				{
				case DTMICROBS:
				case DTNANNOBS:
				case DTPALYBS:
				case DTMACROBS:
				case DTCHRONO:
				case DTBIOZONE:
				case DTLITHOSTRAT:
				case DTSEQUENCE:
				case DTSQPICK:
				case DTENV:
				case DTEVENTS:
				case DTQSLOC:
				case DTINTCOM:
					return true;
				case DTSAMPLES:
				case DTMICRO:
				case DTNANNO:
				case DTPALY:
				case DTMACRO:
				case DTCORES:
				case DTCASING:
				case DTLITHOLOGY:
				case DTSAMPLELITH:
				case DTLOGDATA:
				case DTMARKERS:
				case DTTVD:
				case DTTWT:
					return false;
				default:
					throw new SBException("Unknown data type: " + dType + " passed to isInterpDataType");
				}
			}

		/* user registry routine */
		public native static String getReg(String regName);
		public native static String getUReg(String regName);
		public native static String getRegOption(String regName);
		public native static String getURegOption(String regName);

		List wellMasterFields = new ArrayList();


			Well currentWell = null;
    /**
     * The Lithology Description hierarchy
     */
    Lithdesc lithdesc = null;

		/* Specimen Taxonomic Methods */
			public Taxon getTaxon(int specID) throws SQLException
				{
				return this.taxa.getTaxon(specID);
				}
			public Taxon getTaxon(String donorString, int specID, boolean notNull)
				{
				Taxon taxon = this.taxa.getTaxon(donorString, specID);
				// When the donor string and ID give no known taxon, one is parsed from the donor
				// string.
				if (taxon == null)
					taxon = this.taxa.parse(donorString, specID, notNull);
				return taxon;
				}
			public Taxon getTaxon(Taxon.Builder builder)
				{
				return this.taxa.getTaxon(builder);
				}
			public void removeTaxon(Taxon taxon) { this.taxa.removeTaxon(taxon); }

			public List <Category> getCategoryList() throws SQLException
				{
				return this.taxa.getCategories();
				}
			public Category addCategory(String mnem, Discipline discID, String name, Color colour) throws SQLException
				{
				return this.taxa.addCategory(mnem,  discID, name, colour);
				}
			public void deleteCategory(Category cat) throws SQLException, SBException
				{
				this.taxa.deleteCategory(cat);
				}
			public void updateCategory(Category cat, String abr, Discipline discID, String description, Color colour) 
					throws SQLException
				{
				this.taxa.updateCategory(cat, abr, discID, description, colour);
				}
			public void loadCatGenOcc() throws SQLException
				{
				taxa.loadCatGenOcc();
				}
			public void setTaxonCat(int specID, String cat_mnem)
				{
				taxa.setTaxonCat(specID, cat_mnem);
				}
			public void fillCatCombo(JComboBox combo, boolean mnemOnly, Discipline discID) throws SQLException
				{
				this.taxa.fillCatCombo(combo, mnemOnly, discID);
				}
			public void setCatSelection(JComboBox combo, String mnem)
				{
				int selection = 0;
				for (int i = 0; i < combo.getModel().getSize(); i++)
					{
					String comboString = (String) combo.getModel().getElementAt(i);
					// Entries are matched on their first space-separated word, so "ABC
					// description" matches mnem "ABC". Empty entries are skipped.
					if (!comboString.isEmpty() && comboString.split(" ")[0].equals(mnem))
						{
						selection = i;
						break;
						}
					}
				// Falls back to the first entry when no entry matches.
				combo.setSelectedIndex(selection);
				}
			
			public Taxon[] lookupSpecies(String cat_mnem, String genus, String subGenus, String species, String subSpecies,
					Qualifier gq1, Qualifier gq2, Qualifier gq3, Qualifier gq4,
					Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4) throws SQLException
				{
				return this.taxa.lookupSpecies(cat_mnem, genus, subGenus, species, subSpecies, gq1, gq2, gq3, gq4, sq1, sq2, sq3, sq4);
				}
			public Genus[] lookupGenus(Genus.Builder genBuilder) throws SQLException
				{
				return this.taxa.lookupGenus(genBuilder);
				}
			public void checkDeleteGenus(int genID) throws SQLException, SBException
				{
				this.taxa.checkDeleteGenus(genID);
				}
			public Taxon lookupTaxon(String alphaCode) throws SQLException
				{
				return this.taxa.lookupTaxon(alphaCode);
				}
			public void lookupTaxonLink(Taxon taxon) throws SQLException
				{
				this.taxa.lookupTaxonLink(taxon);
				}
			public Genus addGenus(Genus.Builder builder) throws SQLException
				{
				return this.taxa.addGenus(builder);
				} 
			public Taxon addTaxon(Taxon.Builder builder) throws SQLException
				{
				return this.taxa.addTaxon(builder);
				}		
			public Taxon addTaxon(Taxon.Builder txBuilder, Genus.Builder genBuilder, String cat_mnem, int specID, String donorString)
					throws SQLException, SBException
				{
				// This form only builds the taxa of an unconnected workspace; it throws while a
				// database is connected.
				if (this.isConnected()) throw new IllegalStateException("Attempt to add Taxon to database");
				Taxon taxon = this.taxa.get(specID);
				if (taxon == null)
					{
						taxon = this.taxa.addTaxon(txBuilder, genBuilder, cat_mnem, specID, null);
						taxon.donorString = donorString;
					}
				else
					{
						Category cat = taxa.getCategory(cat_mnem);
						// The category is set on the caller's genus builder before comparing, so a
						// category difference also counts as a clash.
						if (cat != null) genBuilder.category(cat);
						// A spec ID already in the workspace must describe the same taxon and
						// genus. A different name under the same ID is an error, not a second
						// entry.
						if (!taxon.equalsBuilder(txBuilder) || !taxon.getGenus().equalsBuilder(genBuilder, false))
							throw new SBException("Duplicate species IDs in workspace for: " + taxon.toString() 
									+ " and " + genBuilder.getName() + " " + txBuilder.getName());
					}
				return taxon;
				}
			
			public void copyLinkedTaxon(int specID)
				{
				this.taxa.copyLink(specID);
				}
			
			public void copyLinkedEvent(int evID)
				{
				this.events.copyLink(evID);
				}
			
			public Category getCategory(String mnem) throws SQLException
				{
				return this.taxa.getCategory(mnem);
				}
			public Collection<Overlay> getOverlays() throws SQLException
				{
				// Overlays are loaded from the database on first use and cached after that. Each
				// accessor checks the cache before using it.
				if (this.overlays == null)
					this.overlays = Overlay.loadAll(this);
				return this.overlays.values();
				}
			public Overlay getOverlay(int ovrID) throws SQLException
				{
				if (this.overlays == null)
					this.overlays = Overlay.loadAll(this);
				return this.overlays.get(ovrID);
				}
			public Overlay getOverlay(String name) throws SQLException
				{
				if (this.overlays == null)
					this.overlays = Overlay.loadAll(this);
				Iterator<Overlay> it = this.overlays.values().iterator();
				while (it.hasNext())
					{
					Overlay overlay = it.next();
					// Names match without regard to case. The first match wins, and null means no
					// overlay has that name.
					if (overlay.getName().equalsIgnoreCase(name)) return overlay;
					}
				return null;
				}
			public void addOverlay(Overlay overlay) throws SBException, SQLException
				{
				if (this.overlays == null)
					this.overlays = Overlay.loadAll(this);

				// By the time this throws, put has already replaced the earlier overlay with the
				// same ID.
				if (this.overlays.put(overlay.getOvrID(), overlay) != null)
					throw new SBException("Error putting new overlay: Over;lay ID already exists");
				}
	
	/** map of category abbreviation to colour */
	private HashMap<String, Color> catColours = null;
	
	/** map of spec type ID to type description (e.g. '5' to 'Juvenile') */
	private HashMap<Integer, String> specTypes = null;
			public static final String specTypeDefault = "<no sub-type>";

			public int getSpecType(char form, char growth) throws SQLException
				{
				return getSpecType(getSpecTypeStringv18(form, growth));
				}

			public int getAddSpecType(char form, char growth, String speciesType) throws SQLException, SBException
				{
				String type = getSpecTypeStringv18(form, growth);
				if (speciesType != null)
					{
					// The form/growth string and the species type are joined with '/'. When the
					// form/growth string is empty, the result is the species type alone.
					if (!type.isEmpty()) type = type + '/';
					type = type + speciesType;
					}
				return getAddSpecType(type);
				}

			// Returns 0 for an empty sub-type, -1 if the sub-type is unknown
			public int getSpecType(String specType) throws SQLException
				{
				if (specType != null && specType.length() != 0)
					{
					if (specTypes == null) loadSpecTypes();
					Iterator<Integer> it = specTypes.keySet().iterator();
					while (it.hasNext())
						{
						Integer key = it.next();
						if (specTypes.get(key).equalsIgnoreCase(specType)) return key;
						}
					return -1;
					}
				return 0;
				}

			public void updateSpecType(int ID, String specType) throws SQLException
				{
				// The cache is loaded first, so the put below adds to the full list and not to a
				// null map.
				if (specTypes == null) loadSpecTypes();
				String sql = "UPDATE " + DBTableName("speciestype") + " SET descr=" + SB.DBString(specType)
						+ " WHERE spec_type_id=" + ID;
				Statement stmt = getDatabase().createStatement();
				stmt.executeUpdate(modQuery(sql));
				stmt.close();
				specTypes.remove(Integer.valueOf(ID));
				specTypes.put(ID, specType);
				}

			public void deleteSpecType(String specType) throws SQLException
				{
				if (specTypes == null) loadSpecTypes();
				// An unknown sub-type gives -1 and an empty one 0, so the DELETE removes nothing
				// unless a row has that ID.
				int ID = getSpecType(specType);
				String sql = "DELETE FROM " + DBTableName("speciestype") + " WHERE spec_type_id=" + ID;
				Statement stmt = getDatabase().createStatement();
				stmt.executeUpdate(modQuery(sql));
				stmt.close();
				specTypes.remove(Integer.valueOf(ID));
				}

			public void clearSpecType()
				{
				// The sub-type cache reloads at the next lookup that needs it.
				specTypes = null;
				}
	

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
			// Both sides are upper-cased, so the abbreviation matches in any case.
			sql += " WHERE Ucase(abr)=" + SB.DBString(abr.toUpperCase(Locale.ENGLISH));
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

    /**
     * Dictionary of synonymies, held as a map between schID (synonymy scheme index
     * ID) and the {@link SynonymScheme} holding the synonym information.
     */
    private HashMap<Integer,SynonymScheme> synSch = null;
	
	/** Getter for InterpHdr HashMap */
	HashMap<Integer, InterpHdr> getInterpHdrs() throws SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		return interpHdrs;
	}

    /**
     * Dictionary of chronostratigraphic schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> chronoSchemes = null;

    /**
     * Dictionary of lithostratigraphic schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> lstratSchemes = null;

    /**
     * Dictionary of sequence schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> sequenceSchemes = null;

    /**
     * Dictionary of biozone schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> biozoneSchemes = null;
	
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

		initComposites();
		CompositeStandard cmpStd = new CompositeStandard(this, stdID, name, minAge, maxAge,
				topCSU, baseCSU, ageScale, builders, audit);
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
		boolean doNotify = false;
		CompositeStandard notifier = null;
		synchronized(compositeStandards) {
			String sql = "SELECT std_id,updated FROM " + DBTableName("CMPSTD");
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			boolean newFound = false;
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
							notifier = c;
						}
						break;
					}
				}
				if (!found) newFound = true;
			}
			// add any new in the database
			if (newFound) {
				for (CompositeStandard std : CompositeStandard.loadAll(this)) {
					if (!compositeStandards.containsKey(std.getStdID())) {
						putComposite(std);
						doNotify = true;
						notifier = std;
					}
				}
			}
			// remove any no longer in the database
			if (keys.size() < compositeStandards.size()) {
				Iterator<CompositeStandard> it = compositeStandards.values().iterator();
				while (it.hasNext()) {
					CompositeStandard c = it.next();
					if (!keys.contains(c.getStdID())) {
						it.remove();
						doNotify = true;
						notifier = c;
					}
				}
			}
		}
		if (doNotify) {
			setChanged();
			notifyObservers(notifier);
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

    public SBdb() throws SQLException {
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        this.init();
    }

    /**
     * Shares the lithology hierarchy and sample tops of the given instance. The taxa map and event
     * dictionary are always new, so they start empty and must be loaded again.
     */
    public SBdb(SBdb db) throws SQLException, SBException {
        this.lithdesc = db.getLithdesc();
        this.setSampleTops(db.getSampleTops());
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        this.init();
    }

    private void init() {
        taxa.addObserver(this);
        events.addObserver(this);
    }

    public Lithdesc getLithdesc() throws SQLException, SBException {
        if (lithdesc == null) {
            lithdesc = new Lithdesc(this, false);
        }
        return lithdesc;
    }

    /**
     * Lithologies with IDs from 1000 to 1999 are inserted in ascending order and duplicates are
     * skipped. For example, "Marl" goes between "Clay" and "Sand". Accessories, stringers and
     * qualifiers follow in list order after separator lines.
     */
    public JComboBox getLithologyCombo(boolean includeQualifiers) throws SQLException, SBException {
        JComboBox comboBox = new JComboBox();
        Enumeration elements = getLithdesc().lithologies.elements();
        while (elements.hasMoreElements()) {
            Lithology lith = (Lithology) elements.nextElement();
            if (lith.getLithID() >= 1000 && lith.getLithID() < 2000) {
                String descr = lith.getDescr();
                boolean inserted = false;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    String item = (String) comboBox.getItemAt(i);
                    if (item.compareTo(descr) > 0) {
                        comboBox.insertItemAt(descr, i);
                        inserted = true;
                        break;
                    } else if (item.equals(descr)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    comboBox.addItem(descr);
                }
            }
        }
        if (includeQualifiers) {
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().accessories) {
                String string = "Accessory : " + lith.getDescr();
                comboBox.addItem(string);
            }
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().stringers) {
                String string = "Stringer : " + lith.getDescr();
                comboBox.addItem(string);
            }
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().qualifiers) {
                String string = "Qualifier : " + lith.getDescr();
                comboBox.addItem(string);
            }
        }
        comboBox.setMaximumRowCount(25);
        return comboBox;
    }

    /**
     * Deletes the taxa first, then strips each ID from every analysis in project 0. An analysis is
     * notified only when removeSpecies reports a change. Every taxon group is notified once, after
     * all IDs have been removed from it.
     */
    public void deleteSpecies(Collection<Integer> specIDs, boolean delFss, ProgressBarMonitor prog) throws SQLException, SBException {
        taxa.deleteTaxa(specIDs, delFss, prog);
        Iterator<Integer> it = specIDs.iterator();
        int specID;
        while (it.hasNext()) {
            specID = it.next();
            Iterator<Well> itw = getProject(0).getWellIterator();
            while (itw.hasNext()) {
                Well well = itw.next();
                Iterator sampleIterator = well.getSamples().iterator();
                while (sampleIterator.hasNext()) {
                    Sample sample = (Sample) sampleIterator.next();
                    Iterator analyIter = sample.analyses.iterator();
                    while (analyIter.hasNext()) {
                        Smpdtl smpdtl = (Smpdtl) analyIter.next();
                        if (smpdtl.removeSpecies(specID)) {
                            smpdtl.notifyObservers();
                        }
                    }
                }
            }
        }
        if (txGroups != null) {
        for (TxGroup group : txGroups.values()) {
            it = specIDs.iterator();
            while (it.hasNext()) {
                specID = it.next();
                group.removeSpecies(specID);
            }
            group.notifyObservers();
        }
        }
    }

    /**
     * Updates the stored occurrences through the taxon, then the in-memory analyses. Passing -1 as
     * the spec type marks this as a field update.
     */
    public int updateOcc(Taxon taxon, String field, char newValue) throws SQLException, SBException {
        int nUpdated = taxon.updateOcc(field, newValue);
        this.updateOcc(taxon, field, newValue, -1);
        return nUpdated;
    }

    /**
     * The in-memory pass gets a null field and a zero char, so only the spec type applies.
     */
    public void updateOcc(Taxon taxon, int newSpecType) throws SQLException, SBException {
        taxon.updateOccSpecType(newSpecType);
        this.updateOcc(taxon, null, (char) 0, newSpecType);
    }

    private void updateOcc(Taxon taxon, String field, char newValue, int newSpecType) throws SQLException, SBException {
        Iterator<Well> itw = getProject(0).getWellIterator();
        while (itw.hasNext()) {
            Well well = itw.next();
            Iterator sampleIterator = well.getSamples().iterator();
            while (sampleIterator.hasNext()) {
                Sample sample = (Sample) sampleIterator.next();
                Iterator analyIter = sample.analyses.iterator();
                while (analyIter.hasNext()) {
                    Smpdtl smpdtl = (Smpdtl) analyIter.next();
                    if (smpdtl.updateOcc(taxon, field, newValue, newSpecType)) {
                        smpdtl.notifyObservers();
                    }
                }
            }
        }
    }

    /**
     * Returns false if any sample has two distinct analyses, one by usrID1 and one by usrID2. It
     * also returns false if any interpretation has two distinct comments on the same sample by
     * those users. Otherwise it returns true. When both IDs are equal, two analyses by that one
     * user on a sample already count as a clash.
     */
    public boolean checkAnalystConflicts(int usrID1, int usrID2) throws SQLException, SBException {
        Iterator<Well> itw = getProject(0).getWellIterator();
        while (itw.hasNext()) {
            Well well = itw.next();
            Iterator sampleIterator = well.getSamples().iterator();
            while (sampleIterator.hasNext()) {
                Sample sample = (Sample) sampleIterator.next();
                Iterator analyIter = sample.analyses.iterator();
                while (analyIter.hasNext()) {
                    Smpdtl smpdtl = (Smpdtl) analyIter.next();
                    if (smpdtl.getHeader().getAnalystUsrid() == usrID1) {
                        Iterator analyIter2 = sample.analyses.iterator();
                        while (analyIter2.hasNext()) {
                            Smpdtl smpdtl2 = (Smpdtl) analyIter2.next();
                            if (smpdtl != smpdtl2 && smpdtl2.getHeader().getAnalystUsrid() == usrID2) {
                                return false;
                            }
                        }
                    }
                }
            }
            Iterator<WellInterp> wellInterpIterator = well.getInterpIterator();
            while (wellInterpIterator.hasNext()) {
                WellInterp interp = wellInterpIterator.next();
                for (Biocom biocom : interp.getComments()) {
                    if (biocom.getAnalyst() == usrID1) {
                        for (Biocom biocom2 : interp.getComments()) {
                            if (biocom != biocom2 && biocom.getSample() == biocom2.getSample() && biocom2.getAnalyst() == usrID2) {
                                return false;
                            }
                        }
                    }
                }
            }

        }
        return true;
    }

    /**
     * Refreshes only what is already cached, so it never triggers a first load.
     */
    void refreshInterps(Statement stmt) throws SQLException {
        if (interpHdrs != null) {
            InterpHdr.refresh(stmt, this, interpHdrs);
        }
    }

    void loadInterps() throws SQLException {
        if (interpHdrs == null) {
            interpHdrs = new HashMap<Integer, InterpHdr>();
            InterpHdr.loadAll(this, interpHdrs);
        }
    }

    /**
     * Returns a new list: interpretations with positive IDs in their natural order, preceded by
     * interpretation 0 when present. Negative IDs are left out.
     */
    public List<InterpHdr> getInterps() throws SQLException {
        if (interpHdrs == null) {
            this.loadInterps();
        }
        LinkedList<InterpHdr> list = new LinkedList<InterpHdr>();
        Collection values = interpHdrs.values();
        for (Object obj : values) {
            InterpHdr interp = (InterpHdr) obj;
            if (interp.getInterpID() > 0) {
                list.add(interp);
            }
        }
        Collections.sort(list);
        InterpHdr defaultInterp = interpHdrs.get(new Integer(0));
        if (defaultInterp != null) {
            list.add(0, defaultInterp);
        }
        return list;
    }

    public InterpHdr getInterp(int interpID) throws SQLException {
        if (interpHdrs == null) {
            this.loadInterps();
        }
        return interpHdrs.get(new Integer(interpID));
    }

    /**
     * Matches case-insensitively. If several share a name, which one is returned depends on hash
     * map order.
     */
    public InterpHdr getInterp(String name) throws SQLException {
        if (interpHdrs == null) {
            this.loadInterps();
        }
        Collection values = interpHdrs.values();
        for (Object obj : values) {
            InterpHdr interp = (InterpHdr) obj;
            if (interp.getDescription().equalsIgnoreCase(name)) {
                return interp;
            }
        }
        return null;
    }

    /**
     * Remove an interpretation - removes the corresponding WellInterp from
     * every well of the project, then the interpretation itself
     *
     * @param interp
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void removeInterp(InterpHdr interp) throws SQLException, SBException {
        // Wells that lack this interpretation throw SBException, which is ignored so the loop
        // continues with the remaining wells.
        Project project = this.getProject(0);
        Iterator<Well> it = project.getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            try {
                WellInterp wellInterp = well.getInterp(interp.getInterpID());
                well.removeInterp(wellInterp);
                well.notifyObservers(interp);
            } catch (SBException ex) {
            }
        }
        interpHdrs.remove(interp.getInterpID());
    }

    /**
     * Load all taxa from DB
     *
     * @throws java.sql.SQLException
     */
    public void loadTaxa() throws SQLException {
        taxa.loadAll();
        System.out.println("Number of taxa loaded: " + taxa.getSize());
    }

    void loadTaxa(int wellID) throws SQLException {
        taxa.loadTaxa(wellID);
    }

    /**
     * Full load, and the order matters. Taxa come before occurrences, wells before samples,
     * samples before analyses and occurrences, and interpretations before IGD intervals and
     * comments, which are filed by interpretation. The per-well interpretation data loads last.
     * The user must already be set, because its ID is printed without a null check.
     */
    public void load() throws SQLException, SBException {
        Calendar time = Calendar.getInstance();
        taxa.loadAll();
        System.out.println("Number of taxa loaded: " + taxa.getSize());

        lithdesc = new Lithdesc(this, false);

        System.out.println("User: " + user.getUsrID());

        this.getAbnSchemes();
        this.getEnvScheme(0);

        String sql = "SELECT well_id FROM " + DBTableName("well_ident") + " ORDER BY well_id";
        Statement stmt = getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int wellID = rs.getInt("well_id");
            Well well = new Well(this, wellID);
            // Wells whose code is null or empty are reported and left out of project 0, so their
            // samples have no well to attach to.
            if (well.wellCode() == null || well.wellCode().length() == 0) {
                System.out.println("Well not found for well_id: " + well.wellID);
            } else {
                getProject(0).addWell(well);
            }
        }
        System.out.println("Loaded: " + getProject(0).getSize() + " wells");
        int nSamples = Sample.loadAll(this, getProject(0));
        System.out.println("Loaded: " + nSamples + " samples");
        System.out.println("Loaded: " + Smpdtl.loadAll(this) + " analyses.");
        System.out.println("Loaded: " + TaxonOcc.loadAll(this, taxa) + " occurrences.");

        this.loadInterps();

        // Now load the rest
        HashMap<Integer, Well> wellLookup = new HashMap<Integer, Well>();
        Iterator<Well> it = getProject(0).getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            wellLookup.put(well.wellID, well);
        }
        System.out.println("Loaded: " + IGDIntervalZone.loadAll(this, wellLookup, interpHdrs) + " IGD intervals.");
        System.out.println("Loaded: " + Biocom.loadAll(this, wellLookup, interpHdrs) + " Biostrat Comments.");
        it = getProject(0).getWellIterator();
        int totalWells = getProject(0).getSize();
        int n = 0;
        while (it.hasNext()) {
            Well well = it.next();
            System.out.println("Loading data for well (" + (++n) + "/" + totalWells + ") :" + well);
            System.out.flush();
            Iterator<WellInterp> wit = well.getInterpIterator();
            while (wit.hasNext()) {
                WellInterp wellInterp = wit.next();
                wellInterp.loadEnvs(well);
                wellInterp.loadIntcoms(well);
                wellInterp.loadEvents(well);
                wellInterp.loadSQPicks(well);
                wellInterp.loadFaults(well);
                well.loadSampleAges(wellInterp);
            }
            // Only data types 19 to 21 and 24 to 26 load anything. Because 19 and 20 fall through,
            // one pass over 19 to 21 calls getCores once, getCasing twice and getLithIntervals
            // three times.
            for (int dType = 1; dType < 27; dType++) {
                switch (dType) {
                    case DTSAMPLES:
                    case DTMICRO:
                    case DTMICROBS:
                    case DTNANNO:
                    case DTNANNOBS:
                    case DTPALY:
                    case DTPALYBS:
                    case DTMACRO:
                    case DTMACROBS:
                    case DTCHRONO:
                    case DTBIOZONE:
                    case DTLITHOSTRAT:
                    case DTSEQUENCE:
                    case DTSQPICK:
                    case DTENV:
                    case DTEVENTS:
                    case DTQSLOC:
                    case DTINTCOM:
                    case DTSAMPLELITH:
                    case DTLOGDATA:
                    case DTFAULTS:
                        break;
                    // 19 and 20 fall through to the following loads
                    case DTCORES:
                        well.getCores();
                    case DTCASING:
                        well.getCasing();
                    case DTLITHOLOGY:
                        well.getLithIntervals();
                        break;
                    case DTMARKERS:
                        well.getMarkers();
                        break;
                    case DTTVD:
                        well.getTVDlist(true);
                        well.getTVDlist(false);
                        break;
                    case DTTWT:
                        well.getTWTlist();
                        break;
                    default:
                        try {
                            throw new SBException("Attempt to load data");
                        } catch (SBException sbe) {
                            System.out.println("Exception while loading data type: " + dType + " : " + sbe.getMessage());
                        }
                }
            }
            java.lang.Runtime.getRuntime().gc();
        }
        // Integer division truncates the elapsed time, so 12 345 ms prints as 12 secs.
        System.out.println(
                "Elapsed: " + ((Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis()) / 1000) + " secs.");
    }

    /**
     * Clears the model first, then adds each scale as a string.
     */
    public void getChartScales(DefaultComboBoxModel model) throws SQLException {
        if (chartScales == null) {
            this.loadChartScales();
        }
        model.removeAllElements();
        for (Iterator iter = chartScales.iterator(); iter.hasNext();) {
            Object scale = (Integer) iter.next();
            model.addElement(scale.toString());
        }
    }

    /**
     * Returns a copy, so callers cannot alter the cached scales.
     */
    public List getChartScales() throws SQLException {
        if (chartScales == null) {
            this.loadChartScales();
        }
        return new ArrayList(chartScales);
    }

    /**
     * Moves everything owned by the donor to the target in the database, then deletes the donor's
     * preferences and user record. Only the database changes here; the cached users map still
     * holds the donor.
     */
    public void mergeUsers(Userdef donor, Userdef target) throws SQLException {
        String[] auditTables = {"ABNSCHME", "AGE_CURVE", "ANALY_HDR", "BCMMNTS",
            "CASING", "CMPSTD", "CMPSTDEV", "CORES", "ENV_SCH", "EVENTDIC", "EVENTS",
            "FAULTS", "GENUS", "GROUPSET", "IGD", "IGD_DICT", "IGD_ENV", "IGD_HDR",
            "IGD_SCH", "INTCMMNTS", "INTERP", "LOC", "LOG_CURVE", "OVERLAY", "SAMPLES",
            "SBCHARTS", "SBSLITH", "SBSSR", "SBWLLST", "SMPDTL", "SPECIES", "SQPICK",
            "SURFACE", "TAXONOCC", "TXGROUP", "WELLS", "WELLSMARK"
        };

        // The first statement's result set is updated in place, so it must be scrollable and
        // updatable. The count queries run on a second statement because running a new query on a
        // statement closes the result set it already has open.
        Statement stmt = getDatabase().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        Statement stmt2 = getDatabase().createStatement();

        int donorID = donor.getUsrID();
        int targetID = target.getUsrID();
        String sql = "SELECT well_id,disc_id,analy_no,analyst FROM "
                + DBTableName("ANALY_HDR") + " WHERE analyst=" + donorID;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            int analy_no = rs.getInt("analy_no");
            rs.getInt("analyst");
            sql = "SELECT COUNT(analy_id) AS nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                    + targetID + " AND well_id=" + well_id + " AND analy_no="
                    + analy_no + " AND disc_id=" + SB.DBChar(disc_id);
            ResultSet rs2 = stmt2.executeQuery(modQuery(sql));
            // If the count query returns no row, the value stays -1 and is treated as no clash.
            int nMatches = -1;
            if (rs2.next()) {
                nMatches = rs2.getInt("nMatches");
            }
            rs.refreshRow();
            // The target already has an analysis with this well, discipline and number. The number
            // is raised until it is free: with target numbers 1 and 2 already taken, a donor
            // analysis numbered 1 becomes 3.
            if (nMatches > 0) {
                boolean allowed = false;
                int matches = -1;
                // The loop ends only once a count of 0 is read. If a count query returns no row,
                // the previous count is kept.
                while (!allowed) {
                    analy_no++;
                    sql = "SELECT COUNT(analy_id) as nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                            + targetID + " AND well_id=" + well_id + " AND analy_no="
                            + analy_no + " AND disc_id=" + SB.DBChar(disc_id);
                    rs2 = stmt2.executeQuery(modQuery(sql));
                    if (rs2.next()) {
                        matches = rs2.getInt("nMatches");
                    }
                    if (matches == 0) {
                        allowed = true;
                    }
                }
                rs.updateInt("analy_no", analy_no);
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            } else {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }
        // A donor comment is reassigned only when the target has no comment for the same well,
        // sample, interpretation and discipline. Comments that clash are left with the donor and
        // deleted next.
        sql = "SELECT well_id,usamp_id,interp_id,disc_id,analyst FROM "
                + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            int usamp_id = rs.getInt("usamp_id");
            int interp_id = rs.getInt("interp_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            sql = "SELECT COUNT(1) AS nMatches FROM " + DBTableName("BCMMNTS") + " WHERE analyst="
                    + targetID + " AND well_id=" + well_id + " AND usamp_id="
                    + usamp_id + " AND interp_id=" + interp_id + " AND disc_id=" + SB.DBChar(disc_id);
            ResultSet rs2 = stmt2.executeQuery(modQuery(sql));
            int nMatches = -1;
            if (rs2.next()) {
                nMatches = rs2.getInt("nMatches");
            }
            if (nMatches <= 0) {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }
        // donor comments still left match an existing target comment; drop them
        sql = "DELETE FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        // Now update donors to target in audit fields for all tables
        for (int i = 0; i < auditTables.length; i++) {
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET creator=" + targetID + " WHERE creator=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET modifier=" + targetID + " WHERE modifier=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET updater=" + targetID + " WHERE updater=" + donorID;
            stmt.executeUpdate(modQuery(sql));
        }
        sql = "UPDATE " + DBTableName("IGD") + " SET top_analy=" + targetID + " WHERE top_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("IGD") + " SET base_analy=" + targetID + " WHERE base_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("EVENTS") + " SET analyst=" + targetID + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        // Template ownership is matched by user abbreviation, not by ID.
        sql = "UPDATE " + DBTableName("SBTEMPLT") + " SET owner=" + SB.DBString(target.getAbr())
                + " WHERE owner=" + SB.DBString(donor.getAbr());
        stmt.executeUpdate(modQuery(sql));
        // These deletes come last so that no reference to the donor is left when its user record
        // goes.
        sql = "DELETE FROM " + DBTableName("PREF_USER") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "DELETE FROM " + DBTableName("USERDEF") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        stmt2.close();
    } 
    private String hostName;

    /**
     * The map is replaced even when disconnected, so a disconnected call caches an empty map and
     * no reload happens later.
     */
    private void loadBiozoneSchemes() throws SQLException {
        biozoneSchemes = new HashMap<Integer, IGDScheme>();
        if (this.isConnected()) {
            List list = IGDScheme.getSchemes(this, 4);
            for (Object obj : list) {
                IGDScheme scheme = (IGDScheme) obj;
                biozoneSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadSequenceSchemes() throws SQLException {
        sequenceSchemes = new HashMap<Integer, IGDScheme>();
        if (this.isConnected()) {
            List list = IGDScheme.getSchemes(this, 10);
            for (Object obj : list) {
                IGDScheme scheme = (IGDScheme) obj;
                sequenceSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    /* Users */
    public Userdef getUser(int userID) throws SQLException {
        if (users == null) {
            this.getUsers();
        }
        return users.get(userID);
    }

    /**
     * Returns 0 for a null, empty or unknown abbreviation. Users loaded from the database never
     * have an ID of 0 or below.
     */
    public int getUserID(String userAbr) throws SQLException {
        if (userAbr == null || userAbr.length() == 0) {
            return 0;
        }
        Userdef u = this.getUser(userAbr);
        if(u==null) return 0;
        return u.getUsrID();
    }

    public int getUserID() {
        if (user == null) {
            return 0;
        }
        return user.getUsrID();
    }

    /**
     * Exact, case-sensitive match. The first hit in ascending ID order wins.
     */
    public Userdef getUser(String userAbr) throws SQLException {
        if (users == null) {
            this.getUsers();
        }
        Iterator<Userdef> it = users.values().iterator();
        while (it.hasNext()) {
            Userdef temp = it.next();
            String abr = temp.getAbr();
            if (abr != null && abr.equals(userAbr)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * An existing entry with the same ID is kept, not replaced.
     */
    public void putUser(Userdef user) throws SQLException {
        if (users == null) {
            this.getUsers();
        }
        if (users.get(user.getUsrID()) == null) {
            users.put(new Integer(user.getUsrID()), user);
        }
    }

    /**
     * IDs in first-insertion order without duplicates. The contains check is linear in the list
     * size.
     */
    LinkedList<Integer> userIDs = new LinkedList<Integer>();

    /**
     * Adds the given user IDs to the list, skipping those already present
     * @param userIDList 
     */
    public void putUserIDs(List<Integer> userIDList) {
        for (Integer userID : userIDList) {
            if (!userIDs.contains(userID)) {
                userIDs.add(userID);
            }
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public List getUserIDs() {
        return userIDs;
    }

    /**
     * An unknown abbreviation resolves to 0, which loaded users never have, so nothing is removed.
     */
    void removeUser(String userID) throws SQLException {
        users.remove(getUserID(userID));
    }

    /**
     * Returns list of all Userdef objects
     *
     * @return
     * @throws java.sql.SQLException
     */
    public Collection<Userdef> getUsers() throws SQLException {
        // The map is assigned before filling, so putUser does not re-enter loading. An ID of 0 or
        // below, or a duplicate, throws IllegalArgumentException and leaves the partly filled map
        // cached.
        if (users == null) {
            users = new TreeMap<Integer, Userdef>();
            if (this.isConnected()) {
                for (Userdef u : Userdef.getUsers(this)) {
                    if (u.getUsrID() <= 0) {
                        throw new IllegalArgumentException("Attempt to add user with ID: " + u.getUsrID());
                    } else if (users.get(u.getUsrID()) != null) {
                        throw new IllegalArgumentException("Attempt to add duplicate user: " + u.getAbr());
                    }
                    this.putUser(u);
                }
            }
        }
        // Live view in ascending user ID order.
        return users.values();
    }

    public static final int CHART_SCALE_MIN = 1;
    public static final int CHART_SCALE_MAX = 100000;

	////////////////////////////////////////////////////////////////////////////
	// ---------------- Chart scales
	private void loadChartScales() throws SQLException {
		// Loaded only once. After that, addChartScale and deleteChartScale keep this cached list
		// in step with SBSCALES.
		if (chartScales!=null) return;
		chartScales = new ArrayList<Integer>();
		String sql = "SELECT scale FROM "+DBTableName("SBSCALES")+" ORDER BY scale";
		Statement stmt = this.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(this.modQuery(sql));
			while (rs.next()) {
				int iScale = rs.getInt("scale");
				chartScales.add(iScale);
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Add new chart scale and store in database if it has not already been defined.
	 * If the scale is less than one (or more then 100,000) then throw an <code>IllegalArgumentException</code> 
	 * since this is probably an error.
	 * @param scale chart scale to add
	 * @throws SQLException Problem writing to database
	 */
	public void addChartScale(int scale) throws SQLException {
		// Both bounds are inclusive: 1 and 100000 are accepted, while 0 and 100001 throw.
		if (scale < 1 || scale > 100000) throw new IllegalArgumentException("Attempt to add illegal chart scale: "+scale);
		this.loadChartScales();
		// Check for duplicates...
		for (Integer i : this.chartScales) {
			// Unboxes for the comparison. A scale that already exists returns without touching the
			// database.
			if (i==scale) return;
		}
		// Add to database...
		String sql = "INSERT INTO "+this.DBTableName("SBSCALES")+" (scale) VALUES ("+scale+")";
		// The database insert comes first, so the cached list only changes if the insert succeeds.
		Statement stmt = this.getDatabase().createStatement();
		try {
			stmt.executeUpdate(this.modQuery(sql));
		} finally {
			stmt.close();
		}
		// Add to list and sort...
		this.chartScales.add(scale);
		// Keeps the list ascending, the same order as the ORDER BY in loadChartScales.
		Collections.sort(this.chartScales);
		return;
	}

	/**
	 * Delete given chart scale if it exists
	 * @param scale chart scale to delete
	 * @throws SQLException Problem writing to database
	 */
	public void deleteChartScale(int scale) throws SQLException {
		this.loadChartScales();
		// Find the scale...
		Integer found = null;
		for (Integer i : this.chartScales) {
			if (i.equals(scale)) {
				// Keeps the list's own Integer so that remove(found) removes by value; remove with
				// an int argument would remove by index.
				found = i;
			}
		}
		if (found == null) return;
		// Delete from database...
		String sql = "DELETE FROM "+this.DBTableName("SBSCALES")+" WHERE scale="+scale;
		Statement stmt = this.getDatabase().createStatement();
		try {
			stmt.executeUpdate(this.modQuery(sql));
		} finally {
			stmt.close();
		}
		// Remove from list...
		this.chartScales.remove(found);
	}

	// ------------------- Casing Diameters
	/**
	 * Return a list of casing diameters: a default list extended by those stored in the database
	 * @return list of casing diameters as strings
	 */
	public List<String> getCasingDiameters() throws SQLException {
		// Returns the cached list itself, so callers share it.
		if (this.casingDiameters!=null) return this.casingDiameters;
		this.casingDiameters = new ArrayList<String>();
		// The defaults come first. Database rows are appended in sort_order and skipped when
		// already present, so each default keeps its place.
		String[] diams = { "42", "36", "32 3/4", "32", "30", "26", "24", "20", "18 3/4", "18 5/8", "18 1/2", "18",
				"16", "13 3/8", "10 3/4", "10 3/8", "9 5/8", "8 1/2", "7 5/8", "7", "6", "5 1/2", "5", "4 1/2"};
		this.casingDiameters.addAll(Arrays.asList(diams));
		// When not connected, only the defaults are cached. They stay until storeCasingDiameters
		// replaces the list.
		if (this.isConnected()) {
			String sql = "SELECT diam FROM "+this.DBTableName("casdiam")+" ORDER BY sort_order";
			Statement stmt = this.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(this.modQuery(sql));
			while (rs.next()) {
				String diam = rs.getString("diam");
				if (!this.casingDiameters.contains(diam)) this.casingDiameters.add(diam);
			}
			stmt.close();
		}
		return this.casingDiameters;
	}
	/** Create casing diameter table if it doesn't exist */
	public void createCasdiam() throws SQLException {
		// Returns at once while hasCasdiam is true, which is its initial value.
		if (this.hasCasdiam) return;
		Statement stmt = this.getDatabase().createStatement();
		// Create the table...
		String sql = "CREATE TABLE "+this.DBTableName("casdiam")+" (sort_order number, diam ";
		sql += this.getDBCharType();
		sql += "(10))";
		stmt.executeUpdate(this.modQuery(sql));

		// On Oracle the new table is granted to PUBLIC so that other users can read and edit it.
		if (this.dbType == DBType.ORACLE){
			sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON "+this.DBTableName("casdiam")+" TO PUBLIC";
			stmt.executeUpdate(this.modQuery(sql));
		}
		stmt.close();
		this.hasCasdiam = true;
	}
	/**
	 * Store a list of casing diameters in the database
	 * @param diameters new list of casing diameters
	 */
	public void storeCasingDiameters(List<String> diameters) throws SQLException, SBException {
		// Rewrites the whole table and numbers the rows from 1 in list order. A null or empty
		// entry throws part way through. Rows written before it stay in the open transaction,
		// because auto-commit is off after connect.
		if (diameters!=null && this.hasCasdiam) {
			Statement stmt = this.getDatabase().createStatement();
			String sql = "DELETE FROM "+this.DBTableName("casdiam");
			stmt.executeUpdate(this.modQuery(sql));
			int n = 1;
			for (String d : diameters) {
				if (d == null || d.length() == 0) throw new SBException("Casing diameter blank");
				sql = "INSERT INTO "+this.DBTableName("casdiam")+" (sort_order, diam) VALUES ("+n+","+SB.DBString(d)+")";
				stmt.executeUpdate(this.modQuery(sql));
				n++;
			}
			stmt.close();
		}
		// The cache is replaced even when nothing was written. A null list clears the cache, so
		// the next getCasingDiameters builds it again.
		this.casingDiameters = diameters;
	}
	public boolean getHasCasdiam() { return this.hasCasdiam;}
	// ----------

	/**
	 * @return The schema for this database, taken from the table prefix
	 */
	public String getSchema() {
		String schema=null;
		if (tablePrefix!=null && tablePrefix.length()>0) {
			// "abc.sb_" gives "ABC" and "abc" gives "ABC". A '.' in first position is not taken as
			// a separator, so ".x" gives ".X".
			if (tablePrefix.indexOf('.')>0) schema = tablePrefix.substring(0, tablePrefix.indexOf('.'));
			else schema = tablePrefix;
			schema = schema.toUpperCase(Locale.ENGLISH);
		}
		return schema;
	}

	public Well getCurrentWell() throws SQLException, SBException {
		if (currentWell!=null) return currentWell;
		// A value of zero or below means there is no current well. Nothing is cached then, so the
		// next call looks it up again.
		int wellID = Lastval.getInt(this,"WELL_ID");
		if (wellID>0) {
			currentWell = getAddWell(wellID);
			return currentWell;
		} else return null;
	}

	public ProjectList getProjects() throws SQLException, SBException {
		if (projects==null) projects = new ProjectList(this);
		return projects;
	}

	void refreshProjects(Statement stmt) throws SQLException, SBException {
		if (projects!=null) projects.refresh(stmt,this);
	}

	public Project getProject(int ID) throws SQLException, SBException {
		this.getProjects();
		return this.projects.getProject(ID);
	}

	public void deleteWell(Well well) throws SQLException, SBException {
		Well.deleteWell(this,well.getWellCode());
		this.projects.removeWell(well);
	}

	public Well getAddWell(int wellID) throws SQLException, SBException {
		Project project = this.getProject(0);
		return project.getWell(this,wellID);
	}

	public void insertWell(Well well) throws SQLException, SBException {
		Project project = this.getProject(0);
		project.addWell(well);
	}

	/** Returns the maximum value of the given column plus one **/
	public int nextControl(String tableName, String columnName) throws SQLException {
		int oldval = 0;
		Statement stmt = connection.createStatement();
		String sql = "SELECT max("+columnName+") as conval FROM "+DBTableName(tableName);
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		if (rs.next()) { oldval = rs.getInt("conval");}
		rs.close();
		stmt.close();
		oldval += 1;
		return oldval;
	}

	/** Get metadata and find which optional tables exist. Called after connecting */
	void queryMetaData() throws SQLException, SBException {
		assert meta!=null : "Metadata not set";
		connection.setAutoCommit(false); // start transaction...
		String schema = getSchema();
		// Reset here and set again only if USERDEF has a PASSWORD column. The other has* flags are
		// only ever set to true.
		hasUserPassword = false;
		// Columns are read table by table: the SQLite driver cannot list all the columns of a
		// large schema in one getColumns call.
		List<String> tableNames = new LinkedList<String>();
		ResultSet rs = meta.getTables(null, schema, "%", null);
		while (rs.next()) tableNames.add(rs.getString("TABLE_NAME"));
		rs.close();
		boolean tablesExist = false;
		for (String table : tableNames) {
		rs = meta.getColumns(null, schema, table, "%");
		while (rs.next()) { tablesExist = true;
		String tableName = rs.getString("TABLE_NAME");
		String columnName = rs.getString("COLUMN_NAME");
		if      (tableName.equalsIgnoreCase("WELLPERM"))     hasWellPerm = true;
		else if (tableName.equalsIgnoreCase("USERPERM"))     hasUserPerm = true;
		else if (tableName.equalsIgnoreCase("SBIMAGE"))      hasSBimage = true;
		else if (tableName.equalsIgnoreCase("WELLTVD") && columnName.equalsIgnoreCase("PLAN")) hasTVDplan=true;
		else if (tableName.equalsIgnoreCase("USERDEF") && columnName.equalsIgnoreCase("PASSWORD")) hasUserPassword = true;      
		}
		rs.close();
		}
		// --- Check for available modules...
		rs = meta.getTables(null,schema,"%",null);
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			String tableType = rs.getString("TABLE_TYPE");
			if (tableName.equalsIgnoreCase("SBWLMB")) {
				if (tableType.equalsIgnoreCase("VIEW")) sbwlIsView = true;
			} else if (tableName.equalsIgnoreCase("WELLS_MASTER")) {
				if (tableType.equalsIgnoreCase("VIEW")) hasWellsMaster = true;
				// Field loading runs for a WELLS_MASTER table or view, while hasWellsMaster is set
				// only for a view.
				Well.loadWellMasterFields(this,wellMasterFields);
			} else if (tableName.equalsIgnoreCase("CASING_CDS")) {
				this.hasCasingView = true;
			}
		}
		rs.close();

		if (!tablesExist) throw new SBException("No tables found for schema: "+schema);
		try {		
			// Get flag to determine images to be stored in database or as files...
			Boolean bool = this.getDatabasePrefBool("IMAGEDB");
			// With no IMAGEDB preference, storeImage keeps its default of true.
			if (bool !=null) storeImage = bool.booleanValue();
		} catch (SQLException sqle) {
			throw new SBException("Error querying table: "+DBTableName("pref_system")+"\nSQL Error: "+sqle.getMessage());
		}
		if (dbType == DBType.ORACLE) {
			// Check for SAMBA tables...
			rs = meta.getTables(null,"EPISAMGR","CORES",null);
			if (rs.next()) hasSAMBA = true;
			rs.close();
		}
	}

	/**
	 * We need to be able to access some values outside this class before we connect,
	 * so we provide two methods to read from the registry: the user setting first, else the system setting.
	 * @param str The value to read
	 * @return the setting
	 * @throws UnsatisfiedLinkError
	 */
	public static String getJregOption(String str) throws UnsatisfiedLinkError {
		String value = getURegOption(str);
		// Falls back to the system setting when the user value is null, empty, or starts with
		// "Error".
		if (value==null || value.length()==0 || value.startsWith("Error")) { // no prefs yet => JReg settings...
			String setting = getRegOption(str);
			return setting;
		} else return value;
	}

	public static String getJreg(String str) throws UnsatisfiedLinkError {
		String value = getUReg(str);
		if (value==null || value.length()==0 || value.startsWith("Error")) { // no prefs yet => JReg settings...
			String setting = getReg(str);
			return setting;
		} else return value;
	}

	////////////////////////////////////////////////////////////////////////////
	/** Return true if connected */
	public boolean isConnected() {
		if (connection==null) return false; else return true;
	}


	public static String getHostName(String hostName) {
		// A name ending in ".mdb", in any case, is wrapped in an Access ODBC driver string. The
		// no-argument getHostName returns the name as given.
		if (hostName.toLowerCase().endsWith(".mdb")) {      // Microsoft Access &/or ODBC?
			hostName = "Driver={Microsoft Access Driver (*.mdb)};DBQ="+hostName;
		}
		return hostName;
	}

	/** Return host name given on connecting **/
	public String getHostName() {
		return hostName;
	}

	public double getFileSize() {
		if (hostName.endsWith("mdb")){
			File file = new File(hostName);
			return file.length()/(1024*1024);
		} else return 0.0;
	}

	/**
	 * Connect to the database.
	 *
	 * @param driverName - ODBC for Access databases (end in .mdb), normal value for others
	 * @param hostName - for ODBC connections the database file, ELSE url
	 * @param instanceName - name of database; for Oracle may end in ".prefix" giving the table prefix
	 * @param instanceLogin - name of user/schema
	 * @param password - password of user
	 * @returns true if connection successful
	 */
	public boolean connect(String driverName, String hostName, String instanceName, String instanceLogin, String password) throws SQLException,
	InstantiationException, IllegalAccessException, Exception {
		String driverString = null;
		this.hostName = hostName;
		boolean createConnection2 = true;
		if (driverName.equalsIgnoreCase("odbc")) {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
			driverString = "jdbc:odbc:" + getHostName(hostName) + ";MARS_Connection=yes";
			if (instanceName!=null) tablePrefix = instanceName;         // for later use...
		} else if (driverName.startsWith("sqlite")) {
			// driverName "sqlite" loads org.sqlite.JDBC. Here instanceName is the database path
			// and hostName is not used.
			Class.forName("org."+driverName+".JDBC").newInstance();
			driverString = "jdbc:"+driverName+":"+instanceName;
			createConnection2 = false;
		} else if (driverName.contains("mysql")) {  //case: mysql
			Class.forName("com." + driverName+".jdbc.Driver").newInstance();
			driverString = "jdbc:"+driverName+"://"+hostName+"/"+instanceName;
		} else if (driverName.contains("oracle")) {
			Class.forName(driverName+".jdbc.OracleDriver").newInstance(); //driver's name is oracle
			if (instanceName.contains(".")){ // Getting tablePrefix and instance name from instanceName-variable...
				// Splits at the last '.': "ORCL.SB" gives instance "ORCL" and prefix "SB", and
				// "a.b.c" gives instance "a.b" and prefix "c".
				tablePrefix = instanceName.substring(instanceName.lastIndexOf('.')+1);
				instanceName = instanceName.substring(0,instanceName.lastIndexOf("."));
			}
			driverString = "jdbc:"+driverName+":thin:@//"+hostName+"/"+instanceName;
		} else if (driverName.contains("sqlserver")) {
			Class.forName ("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
			driverString = "jdbc:"+driverName+"://"+hostName+";databaseName="+instanceName;
		}

		System.out.println("Connecting (v2) with: "+driverString+", prefix="+tablePrefix+" (user="+instanceLogin
				+", password="+(password==null?"":"("+password.length()+" chars)")+")");
		connection = DriverManager.getConnection(driverString, instanceLogin, password);
		System.out.println("Connection properties: ");
		if (createConnection2) connection2 = DriverManager.getConnection(driverString, instanceLogin, password);
		meta = connection.getMetaData();
		setDBType();
		connection.setAutoCommit(false);
		// connection2 is only opened when createConnection2 is set, which the sqlite branch
		// clears.
		if (dbType!=DBType.SQLITE) this.connection2.setAutoCommit(false);// start transactions

		// Stays true until login succeeds in reaching the user check.
		emptyConnection = true;
		return true;
	}

	public boolean validSchema() throws SQLException {
		if (!isConnected()) return false;
		ResultSet rs = meta.getColumns(null,getSchema(),"PREF_SYSTEM","%");
		boolean tablesExist = false;
		while (rs.next()) { tablesExist = true; }
		return tablesExist;
	}

	/** Log in to database with User Initials and Password
	 * @param abr
	 * @param password
	 * @return true if user initials and password are ok
	 * @throws SQLException  */
	public boolean login(String abr, String password) throws SQLException, SBException {
		// queryMetaData runs first and throws when the schema has no tables, before any user
		// lookup.
		queryMetaData();
		// Note: connection should not be empty any more...
		emptyConnection = false;
		fillUserDetails(abr,password);   // throws SBexception
		licence = new Licence(this);
		getSampleTops();
		this.setEventPrefixes();
		this.getAllowMultipleEnvSchemes();
		return true; // if no exception
	}
	public String getDefaultUser(String sysName) throws SQLException, SBException {
		// With no system name, the current database login is asked for on Oracle and SQL Server
		// only. Other databases return null.
		if (sysName==null || sysName.length()==0) {
			if (dbType == DBType.ORACLE) {
				String sql = "SELECT user FROM DUAL";
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				if (rs.next()) { sysName = rs.getString("user"); }
				stmt.close();
				System.out.println("Queried for default Oracle user: "+sysName);
				if (sysName==null || sysName.isEmpty()) return null;
			} else if (dbType == DBType.MSSQLSERVER) {
				String sql2 = "SELECT SYSTEM_USER AS mssqluser";
				Statement stmt2 = connection.createStatement();
				ResultSet rs2 = stmt2.executeQuery(modQuery(sql2));
				if (rs2.next()) { sysName = rs2.getString("mssqluser"); }
				stmt2.close();
				System.out.println("Queried for default SQL Server user: "+sysName);
				if (sysName==null || sysName.isEmpty()) return null;
			} else {
				return null;
			}
		}
		String sql = "SELECT abr, user_priv FROM "+DBTableName("USERDEF")+" WHERE ucase(sys_name)="+SB.DBString(sysName.toUpperCase());
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		int count = 0; String abr=null; int priv=0;
		while (rs.next()) {
			count ++;
			abr = rs.getString("abr");
			priv = rs.getInt("user_priv");
		}
		// Exactly one matching USERDEF row is needed; zero or several return null. A privilege of
		// 0 throws. On success, needsPassword is cleared.
		if (count==1) {
			if (priv==0) 
				throw new SBException("Database connection successful but no privilege to use StrataBugs.");
			needsPassword = false;
			return abr;
		} else return null;
	}
	/** Close connections */
	public void close() throws SQLException {
		if(connection !=null){
			connection.close();
		}
		if (connection2 !=null){
			connection2.close();
		}
	}

	public void describeText(File file) throws SBException, SQLException, IOException {
		// Written with CRLF line endings.
		String eol = "\r\n"; // rather eol="<BR>\n" for html export
		if (connection==null) throw new SBException("No connection");
		if (meta==null) meta = connection.getMetaData();
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		String lastTable=null;
		String schema = tablePrefix;
		System.out.println("Scheme is: "+schema);
		// Uses the prefix before the first '.'. Unlike getSchema, it does not upper-case it.
		if (schema!=null && schema.indexOf('.')>=0) schema = schema.substring(0,schema.indexOf('.'));
		// Columns are read table by table, as in queryMetaData.
		List<String> tableNames = new LinkedList<String>();
		ResultSet rs = meta.getTables(null, schema, "%", null);
		while (rs.next()) tableNames.add(rs.getString("TABLE_NAME"));
		rs.close();
		List<String> pks = new LinkedList<String>(); // list of primary keys
		for (String table : tableNames) {
		rs = meta.getColumns(null,schema,table,"%");
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			// Skips tables whose name starts with "MSys" or contains a space.
			if (tableName.startsWith("MSys") || tableName.indexOf(' ')>=0) continue; // Access system tables
			String columnName = rs.getString("COLUMN_NAME");
			if (!tableName.equals(lastTable)) {
				lastTable = tableName;
				out.write("#"+eol+tableName);
				pks.clear(); // forget primary keys from last table
				try {
					ResultSet rs2 = meta.getPrimaryKeys(null, schema, tableName);
					while (rs2.next()) {
						pks.add(rs2.getString("COLUMN_NAME"));
					}
				} catch (Exception e) {
					System.out.println("Warning: primary keys not supported.");
				}
				out.write(eol);
			}
			// Pads or cuts to fixed widths: "SAMPLE_DEPTH_M" becomes "SAMPLE_DEPTH", and
			// "VARCHAR2" becomes "VARCHAR2  " (10 characters).
			String paddedColumnName = (columnName+"            ").substring(0,12);
			String paddedTypName = (rs.getString("TYPE_NAME")+"             ").substring(0,10);
			out.write("Column\t"+paddedColumnName+"\t\t"+paddedTypName+"\t"
					+rs.getInt("COLUMN_SIZE"));
			if (pks.contains(columnName)) out.write("\tPRIMARYKEY");
			int nullable = rs.getInt("NULLABLE"); // Oracle - both this and IS_NULLABLE...
			// Both checks run, so a driver that reports both forms writes NOTNULL twice.
			if (nullable==0) out.write("\tNOTNULL");
			String isNullable = rs.getString("IS_NULLABLE"); // Oracle
			if (isNullable!=null && isNullable.equals("NO")) out.write("\tNOTNULL");
			String remarks = rs.getString("REMARKS");
			if (remarks!=null) out.write("\t# "+remarks);
			out.write(eol);
		}
		rs.close();
		}
		out.write(eol);
		out.close();
	}

	/** Create tables as defined in the given schema file */
	public void createTables(File schemaFile) throws SQLException, IOException, SBException {
		// Format: '#' starts a comment, and [OPTIONAL] or [REQUIRED] switches the section. "Column
		// name type [size] [NOTNULL] [PRIMARYKEY]" adds a column, and any other line names the
		// next table. A table is saved when the next name, a section marker, or the end of the
		// file is reached.
		BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
		String line = tableDef.readLine();
		boolean requiredTable = true;
		String tableName = null;
		List columns = new LinkedList();
		Statement stmt = connection.createStatement();
		while (line!=null) {
			line = line.trim();
			if (line.length()>0 && !line.startsWith("#")) {
				// Only trailing comments reach this point, because lines starting with '#' were
				// skipped above.
				if (line.indexOf('#')>0) line = line.substring(0,line.indexOf('#')).trim();
				if (line.equalsIgnoreCase("[OPTIONAL]")) {
					if (!saveTable(requiredTable, stmt, tableName,columns)) {
						tableName = null;
						break;
					}
					tableName = null;
					requiredTable = false;
				} else if (line.equalsIgnoreCase("[REQUIRED]")) {
					if (!saveTable(requiredTable, stmt, tableName,columns)) {
						tableName = null;
						break;
					}
					tableName = null;
					requiredTable = true;
				} else if (line.startsWith("Column") || line.startsWith("Optional")) {
					StringTokenizer tok = new StringTokenizer(line);
					Column column = new Column();
					// "Optional Column name ..." drops both leading words.
					if (tok.nextToken().equals("Optional")) tok.nextToken();  // Remove Optional and Column...
					column.name = tok.nextToken();
					// A column named "references" is renamed to "reference".
					if (column.name.equalsIgnoreCase("references")) column.name="reference"; // Oracle reserved word...
					column.type = tok.nextToken();
					// The size must be an integer, otherwise parseInt throws
					// NumberFormatException.
					if (tok.hasMoreTokens()) column.size = Integer.parseInt(tok.nextToken().trim());
					while (tok.hasMoreTokens()) {
						String constraint = tok.nextToken();
						if (constraint.equalsIgnoreCase("NOTNULL")) column.notNull = true;
						else if (constraint.equalsIgnoreCase("PRIMARYKEY")) column.primaryKey = true;
						else throw new SBException("Unrecognised constraint in line: "+line);
					}
					columns.add(column);
				} else {
					// A table name followed directly by another name has no columns and is never
					// created.
					if (tableName!=null && columns.size()>0) {
						if (saveTable(requiredTable, stmt, tableName,columns)) tableName = null;
						else {
							tableName = null;
							break;
						}
					}
					tableName = line;
				}
			}
			line = tableDef.readLine();
		}
		if (!saveTable(requiredTable, stmt, tableName,columns)) return;
		stmt.close();
		// All tables are committed together after the whole file has been read.
		connection.commit();
		tableDef.close();
	}
	/** Create the table if it is required or one of the optional tables always created, then clear the columns */
	boolean saveTable(boolean requiredTable, Statement stmt, String tableName, List columns) throws SQLException {
		if (tableName!=null) {
			if (requiredTable
					|| tableName.equalsIgnoreCase("ANALY_HDR")
					|| tableName.equalsIgnoreCase("CASDIAM")
					|| tableName.equalsIgnoreCase("ENVTRN")
					|| tableName.equalsIgnoreCase("IGD_HDR")
					|| tableName.equalsIgnoreCase("SBLTHTRN")
					|| tableName.equalsIgnoreCase("LTHTRNSCH")
					|| tableName.equalsIgnoreCase("SYNSCH")
					) {
				createTable(stmt, tableName, columns, false);
				System.out.println("Created table: "+tableName);
				columns.clear();
			} else columns.clear();
		}
		return true;
	}
	
	/**
	 * Copy all the data from the current database to another
	 * @param newDB Database to copy to
	 * @throws SQLException If there is an error accessing the databases
	 */
	public void copyTables(SBdb newDB) throws SQLException {
		String[] tables = new String[] {"USERDEF","WELLS","WELL_IDENT","INTERP","SAMPLES","ABNSCHME",
				"ABNSCHMBR","CASDIAM","CASING","DISCS","CATEGORY","CATCOL",
				"SMPTYPES","CHLABELS","CMPSTD","CORES","CORESHIFT",
				"ENV_SCH","ENVSCHMBR","AGE_CURVE","AGE_TRACE",
				"ANALY_HDR","BCMMNTS","ENVTRN","FAULTS","GENUS",
				"IGD_DEF","IGD_SCH","IGD_DICT","IGD_ENV","IGD_HDR",
				"IGD","IGD_COLMAP","SBIMAGE","IMAGE_SET","IMAGE_SETMBR",
				"INTCMMNTS","LICENCE","LITHDESC","LOC","LOCNODE","LOGDEF",
				"LOG_CURVE","LOG_TRACE","LTHTRNSCH","PREF_SYSTEM","PREF_USER",
				"SBCHARTS","SBCHCLIN","SBCHPANL","SBGS","SBILITH","SBLOGTRC",
				"SBLTHSCH","SBLTHMBR","SBLTHPAT","SBLTHTRN","SBQLITH",
				"SBSCALES","SBSLITH","SBSSR","SBTEMPLT","SBPANELS",
				"SBLOGTPL","SBWLLST","SBWLMB","SMPDTL","SOURCE","SPECIES",
				"SIPMDICT","SIPMCODE","EVENTDIC","EVENTS","CMPSTDEV",
				"OVERLAY","OVR_MAP","SPECIESTYPE","TXGROUP",
				"GROUPMBR","GROUPSET","SETMBR","SURFACE","SQPICK",
				"SYNSCH","SYNONYMY","TAXONOCC","COREIMAGE","TVDHDR",
				"TXDEPTH","TXIMAGE","TXLOAD","TXNOTES","TXREFS",
				"WELLSMARK","WELLTVD","WELLTWT"
		};
		// OK_OPTION has the same value as YES_OPTION, so Yes copies every table, No asks about
		// each one, and Cancel stops. Closing the dialog counts as No.
		int opt1 = JOptionPane.showConfirmDialog(null, "Copy all tables?",
				"New Schema",JOptionPane.YES_NO_CANCEL_OPTION);
		if(opt1 == JOptionPane.CANCEL_OPTION) return;
		boolean allTables = false;
		if(opt1 == JOptionPane.OK_OPTION) {
			allTables = true;
		}
		for(String tableName:tables) {
			boolean repeat = true;
			while(repeat) {
				try {
					repeat = false;
					boolean doCopy = allTables;
					if(!allTables) {
						int opt = JOptionPane.showConfirmDialog(null, "Copy table: "+tableName+"?",
								"New Schema",JOptionPane.YES_NO_CANCEL_OPTION);
						if(opt == JOptionPane.CANCEL_OPTION) return;
						if(opt == JOptionPane.OK_OPTION) {
							doCopy = true;
						}
					}
					if(doCopy) {
						copyTable(newDB,tableName,null,true);
					}
				} catch (SQLException se) {
					String message = se.getMessage();
					se.printStackTrace();
					// Discards the failed table's partial rows. Answering No retries the same
					// table, for example after the destination schema has been corrected.
					newDB.getDatabase().rollback();
					int opt = JOptionPane.showConfirmDialog(null,
							"Error copying data: "+message+
							"\nSkip this table?\nClick NO to continue after correcting error.",
							tableName,JOptionPane.YES_NO_OPTION);
					if(opt == JOptionPane.NO_OPTION) repeat = true;
				}
			}
		}
	}
	
	/**
	 * Reads the destination's column list from an unused SELECT * and selects only those columns
	 * from the source, so source-only columns are dropped. If that select fails, the whole source
	 * row is copied with the source's metadata instead. whereClause is appended right after the
	 * table name, so it must begin with a space, e.g. " WHERE well_id=3". Everything is committed
	 * once, at the end.
	 */
	public void copyTable(SBdb newDB, String tableName, String whereClause, boolean clearValues) throws SQLException {
		Statement newStmt = newDB.connection.createStatement();
		if(clearValues) {
			System.out.println("Deleting from table: "+newDB.DBTableName(tableName));
			newStmt.executeUpdate("DELETE FROM "+newDB.DBTableName(tableName));
		}
		String q = "SELECT * FROM "+newDB.DBTableName(tableName);
		ResultSet rsNew = newStmt.executeQuery(q);
		ResultSetMetaData copyMeta = rsNew.getMetaData();
		int nCols = copyMeta.getColumnCount();
		q = "SELECT ";
		for(int i=1;i<=nCols;i++) {
			// Enclose reserved word 'PLAN' in square brackets for SQL Server
			String columnName = copyMeta.getColumnName(i);
			if(columnName.equalsIgnoreCase("PLAN") && dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			q += columnName;
			if(i < nCols) q += ",";
		}
		q += " FROM "+DBTableName(tableName);
		Statement stmt = getDatabase().createStatement();
		if(whereClause != null) q += whereClause;
		ResultSet rs;
		try {
			System.out.println("Executing query in copyTable: "+q);
			rs = stmt.executeQuery(q);
		} catch (SQLException se) {
			q = "SELECT * FROM "+DBTableName(tableName);
			if(whereClause != null) q += whereClause;
			System.out.println("Re-trying: Select query: "+q);
			rs = stmt.executeQuery(q);
			copyMeta = rs.getMetaData();
			nCols = copyMeta.getColumnCount();			
		}
		q = "INSERT INTO "+newDB.DBTableName(tableName)+" (";
		for(int i=1;i<=nCols;i++) {
			// Enclose reserved word 'PLAN' in square brackets for SQL Server
			String columnName = copyMeta.getColumnName(i);
			if(columnName.equalsIgnoreCase("PLAN") && newDB.dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			q += columnName;
			if(i < nCols) q += ",";
		}
		q += " ) VALUES (";
		for(int i=1;i<=nCols;i++) {
			q += "?";
			if(i < nCols) q += ",";
		}
		q += ")";
		PreparedStatement pStmt = newDB.getDatabase().prepareStatement(q);
		while(rs.next()) {
			Object obj;
			String paramString = "";
			// Every column is set again for each row, so any old parameter value is overwritten
			// either way.
			if(newDB.dbType != DBType.ORACLE) pStmt.clearParameters();
			for(int col=1;col <= nCols; col++) {
				obj = rs.getObject(col);
				if(obj != null) {
					// Goes through floatValue, so a SQLite target stores the float's exact value:
					// 0.1f becomes 0.10000000149011612.
					if(newDB.dbType == DBType.SQLITE && obj instanceof Float) {
						obj = new Double(((Float)obj).floatValue()); 
					}
					// Trailing and leading blanks are removed, so padded character values are not
					// carried over.
					if(obj instanceof String) obj = ((String) obj).trim();
					String columnName = copyMeta.getColumnName(col);
					// toString() lets a numeric 0 and a string "0" both match.
					if((columnName.equalsIgnoreCase("CREATOR") ||
							columnName.equalsIgnoreCase("MODIFIER") ||
							columnName.equalsIgnoreCase("UPDATER"))
							&& (obj.toString().equals("0"))) {
						// A zero user ID is written as null
						pStmt.setNull(col, copyMeta.getColumnType(col));
					} else {
						pStmt.setObject(col, obj);
					}
				} else {
					int type = copyMeta.getColumnType(col);
					// Null DECIMAL values are bound as DOUBLE.
					if(type == java.sql.Types.DECIMAL) type = java.sql.Types.DOUBLE;
					pStmt.setNull(col, type);
				}
				// Used only for the log messages below.
				paramString += obj + ",";
			}
			// Access "GENERAL ERROR" and Oracle ORA-00001 are treated as duplicates: the row is
			// logged and skipped and the copy goes on. Any other error is rethrown with earlier
			// rows still uncommitted.
			try {
				pStmt.executeUpdate();
			} catch (SQLException se) {
				/*
				 * Duplicate insertion leads to ACCESS GENERAL ERROR
				 */
				if(newDB.dbType == DBType.ACCESS &&
						se.getMessage().equalsIgnoreCase("GENERAL ERROR")) {
					System.out.println("Duplicate/General record error when inserting into "+
							tableName+": "+paramString);
				} else if(newDB.dbType == DBType.ORACLE &&
						se.getMessage().indexOf("ORA-00001") >= 0) {
					System.out.println("Unique constraint error when inserting into "+
							tableName+": "+paramString);
				} else {
					System.out.println("SQL :"+q+": "+paramString);
					throw se;
				}
			}
		}
		newStmt.close();
		pStmt.close();
		stmt.close();
		newDB.commit();
	}

	/**
	 * Oracle only. Grants every table in this schema to grantee; the name is put into the SQL as
	 * given.
	 */
	public void setGrants(String grantee) throws SQLException, SBException {
		if(dbType != DBType.ORACLE) throw new SBException("Not an Oracle database");
		ResultSet tables = meta.getTables(null,getSchema(),"%",
				new String[] {"TABLE"});
		Statement stmt = connection.createStatement();
		while(tables.next()) {
			String tableName = tables.getString("table_name");
			String sql = "GRANT ALL ON "+DBTableName(tableName)+" TO "+grantee;
			stmt.execute(sql);
		}
		stmt.close();
		connection.commit();
	}
	
	/** One "Column name type [size] [NOTNULL] [PRIMARYKEY]" line of the tables file */
	static class Column {
		String name;
		String type;
		int size;
		boolean notNull;
		boolean primaryKey;

		/**
		 * The SQL type of this column on the given database. The tables file uses the words
		 * text, memo, int, float, double, date, timestamp and blob; createTable adds the size after
		 * "text" itself. Any other word is taken as a native type name, with the size added to
		 * character types.
		 */
		String getType(DBType dbType) {
			boolean oracle = dbType == DBType.ORACLE, mssql = dbType == DBType.MSSQLSERVER,
					mysql = dbType == DBType.MYSQL, access = dbType == DBType.ACCESS;
			switch (type.toLowerCase(Locale.ENGLISH)) {
				case "text": return oracle ? "varchar2" : (mssql || mysql) ? "varchar" : "text";
				case "memo": return oracle ? "clob" : mssql ? "varchar(max)" : access ? "memo" : "text";
				case "int": return oracle ? "number(10)" : access ? "long" : (mssql || mysql) ? "int" : "integer";
				case "float": return oracle ? "binary_float" : mysql ? "float" : access ? "single" : "real";
				case "double": return oracle ? "number" : mssql ? "float" : (mysql || access) ? "double" : "real";
				case "date": return oracle ? "date" : (mssql || mysql || access) ? "datetime" : "timestamp";
				case "timestamp": return oracle ? "timestamp" : mssql ? "datetime2" : mysql ? "datetime(3)"
						: access ? "datetime" : "timestamp";
				case "blob": return oracle ? "blob" : mssql ? "varbinary(max)" : mysql ? "longblob"
						: access ? "longbinary" : "blob";
				default:
					if (size > 0 && type.toLowerCase(Locale.ENGLISH).contains("char")) return type + "(" + size + ")";
					return type;
			}
		}
	}

	/**
	 * A table named "image", in any case, is never created. Errors from the optional DROP are
	 * ignored, so a table that does not exist yet is fine. Primary-key columns X and Y of table T
	 * add ", CONSTRAINT T_pk PRIMARY KEY (X,Y)". Only "text" columns get a size.
	 */
	void createTable(Statement stmt, String name,
			List columns, boolean drop) throws SQLException {
		if(name.equalsIgnoreCase("image")) return;
		String sql;
		if(drop) {
			try {
				sql = "DROP table "+name;
				stmt.executeUpdate(sql);
			} catch (Exception e) {}
		}
		sql = "CREATE TABLE "+DBTableName(name)+" ( ";
		Iterator it = columns.iterator();
		String pk = " CONSTRAINT "+name+"_pk PRIMARY KEY (";
		boolean hasPk = false;
		while(it.hasNext()) {
			Column column = (Column) it.next();
			sql += column.name+" ";
			sql += column.getType(dbType);
			if(column.type.equalsIgnoreCase("text")) {
				sql += "("+column.size+")";
			}
			if(column.notNull) sql += " NOT NULL";
			if(column.primaryKey) {
				if(hasPk) pk += ",";
				pk += column.name;
				hasPk = true;
			}
			if(it.hasNext()) sql += ",";
		}
		if(hasPk) sql += ","+pk+")";
		sql += ")";
		stmt.executeUpdate(sql);
	}

	private void setDBType() throws Exception {
		String dbTypeName = meta.getDatabaseProductName();
		if(dbTypeName.equalsIgnoreCase("ACCESS")) {
			dbType = DBType.ACCESS;
		} else if(dbTypeName.equalsIgnoreCase("ORACLE")) {
			dbType = DBType.ORACLE;
			Statement stmt = connection.createStatement();
			stmt.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT='yyyy-mm-dd HH24:MI:SS'");
			stmt.executeUpdate("ALTER SESSION SET NLS_NUMERIC_CHARACTERS='.,'");
			stmt.close();
		} else if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) {
			dbType = DBType.MSSQLSERVER;
		} else if (dbTypeName.equalsIgnoreCase("MySQL")) {
			dbType = DBType.MYSQL;
			String mySQLtrans = "SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED";
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(mySQLtrans);
			stmt.close();
			Statement stmt2 = connection2.createStatement();
			stmt2.executeUpdate(mySQLtrans);
			stmt2.close();
		} else if(dbTypeName.equalsIgnoreCase("SQLite")) {
			dbType = DBType.SQLITE;
			Statement stmt = connection.createStatement();
			// Turn on foreign key enforcement
			String pragma = "PRAGMA foreign_keys = ON;";
			stmt.executeUpdate(pragma);
			stmt.close();
		} else {
			throw new Exception("Cannot recognise database type of ODBC connection: "+dbTypeName);
		}
	}

	/**
	 * The upper-casing uses Locale.ENGLISH, so a lower-case 'i' becomes a plain 'I' under every
	 * default locale. With prefix "SB", or with prefix "SB.", "wells" becomes "SB.WELLS". A prefix
	 * that already contains a '.' is joined without adding another one.
	 */
	public String DBTableName(String tableName) {
		tableName = tableName.toUpperCase(Locale.ENGLISH);
		if(tablePrefix == null || tablePrefix.length()==0) {
			return tableName;
		}
		if(!tablePrefix.contains(".")) {
			return tablePrefix + "." + tableName;
		} else {
			return tablePrefix + tableName; // Include the '.' in tablePrefix
		}

	}
	/**
	 * Replaces Access functions ucase() and lcase() with upper() and lower() for
	 * other databases (Oracle, etc.), and floor() with int() for Access.
	 * @param query To be modified
	 * @return Modified query
	 */
	public String modQuery(String query) {
		if(dbType == DBType.ORACLE || dbType == DBType.MSSQLSERVER ||
				dbType == DBType.MYSQL || dbType == DBType.SQLITE) {
			int i;
			for(;(i=query.indexOf(" ucase"))>=0;) {
				query = query.substring(0,i)+" upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" lcase"))>=0;) {
				query = query.substring(0,i)+" lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=ucase"))>=0;) {
				query = query.substring(0,i)+"=upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",ucase"))>=0;) {
				query = query.substring(0,i)+",upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=lcase"))>=0;) {
				query = query.substring(0,i)+"=lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",lcase"))>=0;) {
				query = query.substring(0,i)+",lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" UCASE"))>=0;) {
				query = query.substring(0,i)+" upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" LCASE"))>=0;) {
				query = query.substring(0,i)+" lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",UCASE"))>=0;) {
				query = query.substring(0,i)+",upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",LCASE"))>=0;) {
				query = query.substring(0,i)+",lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=UCASE"))>=0;) {
				query = query.substring(0,i)+"=upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=LCASE"))>=0;) {
				query = query.substring(0,i)+"=lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" Ucase"))>=0;) {
				query = query.substring(0,i)+" upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" Lcase"))>=0;) {
				query = query.substring(0,i)+" lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=Ucase"))>=0;) {
				query = query.substring(0,i)+"=upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=Lcase"))>=0;) {
				query = query.substring(0,i)+"=lower"+query.substring(i+6);
			}
		} else {
			int i;
			// Only lower-case "floor(" is rewritten; "floor(x)" becomes "int(x)".
			while((i=query.indexOf("floor("))>=0) {
				query = query.substring(0,i)+"int("+query.substring(i+6);
			}
		}
		// The final query is kept in SB.sql and echoed when SB.showSql is set.
		SB.sql = query;
		if(SB.showSql) {
			if(SB.sqlLogFile != null) {
				SB.sqlLogFile.println(SB.sql);
			} else {
				System.out.println(SB.sql);
			}
		}
		return query;
	}

	@SuppressWarnings("resource")
	private void fillUserDetails(String abr,String password) throws SQLException, SBException {
		String sql = "SELECT user_id,name,sys_name,disc,user_priv,red,green,blue";
		if(needsPassword()) sql += ",password";
		sql += " FROM "+DBTableName("USERDEF")+
				" WHERE abr=?";
		PreparedStatement stmt = connection.prepareStatement(modQuery(sql));
		
		try {
			stmt.setString(1, abr);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				int userID = rs.getInt("user_id");
				String name = rs.getString("name");
				String sysName = rs.getString("sys_name");
				// Only the first character of disc is used; an empty value throws here.
				char discID = rs.getString("disc").charAt(0); // First letter is the discipline ID
				Discipline disc = Discipline.getDisc(discID);
				int priv = rs.getInt("user_priv");
				Color colour;
				try {
					// Color rejects values outside 0-255, e.g. red=300, and the user then gets
					// black.
					colour = new Color(rs.getInt("red"),rs.getInt("green"),rs.getInt("blue"));
				} catch (Exception ex) {
					colour = Color.BLACK;
				}
				String userPassword = "";
				if(needsPassword()) {
					userPassword = rs.getString("password");
					// Assume password in database is encrypted
					if(userPassword != null) userPassword = SB.crypt(false,"SBPW",userPassword);
				} 
				if(needsPassword() && (userPassword == null || 
						!userPassword.equalsIgnoreCase(password))) {
					stmt.close();
					throw new SBException("Password incorrect");
				}
				// Looked up by ID so that each user has a single Userdef.
				user = getUser(userID);  // Use an existing user, if any
				if(user == null) user = new Userdef(this,userID,abr,name,sysName,disc,
						colour,userPassword,priv);
			} else {
				stmt.close();
				throw new SBException("Login name not recognised");
			}
		} catch(NumberFormatException ne) {
			stmt.close();
			throw new SBException("Problem getting password from database");
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Add a new user. User details are put to the database. Throws an
	 * SBException if user already exists.
	 * @return The new user
	 * @throws SQLException Database exception
	 * @throws SBException If user already exists (login name clash)
	 */
	public Userdef addUser(String abr, String name, String sysName,
			Discipline discID, Color colour, String pwd, int priv)
	throws SQLException, SBException {
		// Login names (abr) must be unique.
		if(getUser(abr) != null) {
			throw new SBException("User: "+abr+" already exists");
		}
		Userdef u = new Userdef(this,abr,name,sysName,
				discID,colour,pwd,priv);
		putUser(u);
		return u;
	}
	
	/**
	 * abr must name an existing user.
	 */
	public void deleteUser(String abr) throws SQLException {
		Userdef u = getUser(abr);
		u.delete();
		users.remove(u.getUsrID());
	}
	
	/**
	 * Data type codes are even and come in pairs with the comment codes from did2comType: 'P'
	 * gives 6 here and 7 there. dt2discID maps both of them back to 'P'. An unknown ID gives 0.
	 */
	public static int did2dtype(char discID) {
		switch(discID) {
		case 'M':
			return 2;
		case 'N':
			return 4;
		case 'P':
			return 6;
		case 'A':
			return 8;
		default:
			return 0;
		}
	}

	public static int did2comType(char discID) {
		switch(discID) {
		case 'M':
			return 3;
		case 'N':
			return 5;
		case 'P':
			return 7;
		case 'A':
			return 9;
		default:
			return 0;
		}
	}

	/**
	 * Any unknown ID falls back to Micropalaeontology, the same as 'M'.
	 */
	public static String getDiscNoun(char discID) {
		switch(discID) {
		case 'N': return discNounString[1];
		case 'P': return discNounString[2];
		case 'A': return discNounString[3];
		default: return discNounString[0];
		}
	}
	
	/**
	 * Returns the char 0 when nothing matches, so callers must test for it.
	 */
	public static char getDiscIDFromNoun(String discAdj) {
		if(discAdj.equalsIgnoreCase(discNounString[0])) {
			return 'M';
		} else if(discAdj.equalsIgnoreCase(discNounString[1])) {
			return 'N';
		} else if(discAdj.equalsIgnoreCase(discNounString[2])) {
			return 'P';
		} else if(discAdj.equalsIgnoreCase(discNounString[3])) {
			return 'A';
		}
		return 0;
	}
	
	/**
	 * Convert discipline ID to integer (1=Nannos, 2=Palys, 3=Macros)
	 */
	public static int did2i(char discID) {
		switch(discID) {
		case 'N':
			return 1;
		case 'P':
			return 2;
		case 'A':
			return 3;
		default:
			return 0;
		}
	}
	
	/**
	 * An unknown code gives ' ', not the 0 returned by getDiscIDFromNoun and getDiscIDFromAdj.
	 */
	public static char dt2discID(int dataType) {
		switch(dataType) {
		case DTMICRO:
		case DTMICROBS:
			return 'M';
		case DTNANNO:
		case DTNANNOBS:
			return 'N';
		case DTPALY:
		case DTPALYBS:
			return 'P';
		case DTMACRO:
		case DTMACROBS:
			return 'A';
		}
		return ' ';
	}
	
	/**
	 * Convert discipline ID to string abbreviation.
	 */
	public static String getDiscAbr(char discID) {
		switch(discID) {
		case 'A':
			return "Macro.";
		case 'N':
			return "Nanno.";
		case 'P':
			return "Paly.";
		default:
			return "Micro.";
		}
	}
	
	/**
	 * Convert discipline ID to adjective (e.g. Microfaunal)
	 */
	public static String getDiscAdj(char discID) {
		switch(discID) {
		case 'A':
			return "Macrofaunal";
		case 'N':
			return "Nannofloral";
		case 'P':
			return "Palynofloral";
		default:
			return "Microfaunal";
		}
	}
	
	/**
	 * Convert discipline adjective (e.g. Microfaunal) to discipline ID
	 */
	public static char getDiscIDFromAdj(String discAdj) {
		if(discAdj.equalsIgnoreCase("Microfaunal")) {
			return 'M';
		} else if(discAdj.equalsIgnoreCase("Nannofloral")) {
			return 'N';
		} else if(discAdj.equalsIgnoreCase("Palynofloral")) {
			return 'P';
		} else if(discAdj.equalsIgnoreCase("Macrofaunal")) {
			return 'A';
		}
		return 0;
	}
	
	/**
	 * Stored as space-separated pixel widths, e.g. "80 120 45 ".
	 */
	public void putTableColumnWidths(String name, JTable table) throws SQLException {
		String widths = "";
		for(int i=0;i<table.getColumnCount();i++) {
			int columnWidth = table.getColumnModel().getColumn(i).getWidth();
			widths += columnWidth + " ";
		}
		Lastval.putString(this,name,widths);
	}
	
	/**
	 * Set the widths of table columns.
	 * @param name Table name
	 * @param table Table to set
	 * @throws SQLException
	 */
	public void setTableColumnWidths(String name,JTable table) throws SQLException {
		String widths = Lastval.getString(this,name);
		if(widths != null && widths.length() > 0) {
			StringTokenizer tok = new StringTokenizer(widths);
			// Saved widths are ignored when their count differs from the current column count. A
			// token that is not a number throws NumberFormatException.
			if(tok.countTokens() != table.getColumnCount()) return;
			int i=0;
			while(tok.hasMoreTokens()) {
				int columnWidth = Integer.parseInt(tok.nextToken());
				table.getColumnModel().getColumn(i++).setPreferredWidth(columnWidth);
			}
		}
	}
	
	/**
	 * Commit the database.
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		// The taxa statement is cleared before each commit.
		taxa.clearStatement();
		getDatabase().commit();
	}
	
	public void doRollback() {
		try {
			if(getDatabase() != null) {
				getDatabase().rollback();
			}
		} catch (SQLException sqle) {
			System.out.println("Error rolling back: "+sqle.getMessage());
			sqle.printStackTrace();
		}
	}

	/**
	 * Get the preferred term for a particular species name, according to the specified
	 * synonym scheme.
	 * @param schID ID of synonym scheme to use.
	 * @param specID ID of species to search for in scheme.
	 * @return Preferred name for species (according to scheme), or null if none.
	 * @throws SQLException, SBException Database errors
	 */
	public Taxon getPreferredTerm(int schID, int specID) throws SQLException, SBException {
		SynonymScheme scheme = getSynSch(schID);
		if(scheme == null) {
			throw new SBException("Synonym scheme ID: "+schID+" unknown in SBdb.getPreferredTerm");
		}
		int prefID = scheme.getPref(specID);
		// An ID of zero or below means the scheme has no preferred term.
		if(prefID > 0) return getTaxon(prefID);
		return null;
	}


    /**
     * Method that updates a synonymy scheme with new synonyms for a taxon.
     * Makes the additional linkages / deletions to form the map of junior synonyms
     * with first as 'valid' name.
     *
     * @param schID   scheme to which the update to synonymy applies
     * @param taxon the junior synonym being updated
     * @param pref    preferred term to which the synonyms should be updated
     * @param synonymList list of junior synonyms to be added (can be a single synonym)
     * @throws SQLException  for update failure to storage
     * @throws SBException for processing errors
     */
    public void updateSynonymy(int schID, Taxon taxon, Taxon pref, List<Taxon> synonymList)
            throws SQLException, SBException{
        SynonymScheme scheme = getSynSch(schID);
        // A null list makes the taxon a preferred term, so only its junior entry is removed.
        if(synonymList == null){ // turns into preferred term, just delete jnr entry
            scheme.remove(taxon.getSpecID());
        }
        else{
            if(pref == null){throw new SBException("No prefrred term");}
            List<Integer> list = new ArrayList<Integer>(synonymList.size());
            for(Taxon t: synonymList){// species may not be a synonym of itself
                if(t == pref){throw new SBException("Synonym is same as preferred term");}
                list.add(new Integer(t.getSpecID()));
            }
            // check existing synonymy (i.e. disconnect synonyms from original master)
            Taxon prefPref;
            // If the new preferred term is itself a junior synonym elsewhere, that link is deleted
            // so it can head its own list. The old senior term is not re-added; it is only
            // reported when missing from the new list.
            if ((prefPref = getPreferredTerm(schID, pref.getSpecID())) != null) {
                if(!list.contains(prefPref.getSpecID())){
                    System.out.println("Previous Preferred term: " + prefPref +
                            " is not listed as a junior synonym of: " + pref);
                }
                scheme.deleteSyn(prefPref.getSpecID());
            }
            // add the taxon itself if it is not the preferred term and not yet listed
            if(taxon != pref && !list.contains(taxon.getSpecID())){
                list.add(taxon.getSpecID());
            }
            scheme.updateSyn(pref.getSpecID(), list);
        }
    }

    /**
     * Method which for a specified taxon identifies any synonyms under a synonymy
     * scheme.
     *
     * @param schID synonymy scheme to look in
     * @param specID taxon whose synonyms are to be retrieved
     * @return synonymList
     */
    public List<Taxon> getSynonymy(int schID, int specID) throws SQLException, SBException{
        SynonymScheme scheme = getSynSch(schID);
        if(scheme == null){throw new SBException("Synonym scheme ID: " + schID +
                " unknown in SBdb.getSynonymy");}

        List<Taxon>  tSyn = new LinkedList<Taxon>();
        List<Integer> syn = scheme.getSyn(specID);
        for (Integer synID : syn) {
            tSyn.add(getTaxon(synID));
        }
        return tSyn;
    }

    public void deleteSynonymScheme(SynonymScheme scheme)
            throws SQLException, SBException{
        scheme.delete();
        // The stored scheme is deleted first; if that throws, the cached entry stays.
        synSch.remove(scheme.getSchID());
    }

    public SynonymScheme addSynonymScheme(String name) throws SQLException, InvalidFieldException {
        Collection<SynonymScheme> c =getSynSchemes();
        for(SynonymScheme s: c){
            // Names are compared ignoring case, so a name differing only in case is rejected.
            if (s.getName().equalsIgnoreCase(name)) {
                throw new InvalidFieldException("Scheme '" + name + "' already exists");
            }
        }
        SynonymScheme scheme = new SynonymScheme(this, name);
        synSch.put(scheme.getSchID(),scheme);
        return scheme;
    }

    /**
     * Merges co-occurrences in the workspace project through
     * {@link Project#mergeOcc(SBdb, CoOccurrence, boolean)}.
     *
     * @param coOcc specifies co-occurrences to be merged and other merge details
     * @param mergeAbundance whether abundances are merged as well
     * @throws SQLException will be thrown for SQL store failures
     * @throws SBException a merge problem
     */
    public void mergeOcc(CoOccurrence coOcc, boolean mergeAbundance)
            throws SQLException, SBException {
        // Project 0 is the workspace project.
        Project project = getProjects().getProject(0);
        project.mergeOcc(this, coOcc, mergeAbundance);
    }

    /**
     * Merges the donor taxon into the target taxon: events, the taxon dictionary,
     * the workspace project, taxon groups and loaded overlays are updated to refer
     * to the target, and observers are notified.
     *
     * @param donor taxon merged away
     * @param target taxon kept
     * @param targetSpecType species type of the target
     * @throws SQLException
     * @throws SBException
     */
    public void mergeTaxa(Taxon donor, Taxon target, int targetSpecType)
            throws SQLException, SBException{
        // Events are merged first, before the taxon dictionary and everything else that refers to
        // the donor's specID.
        events.mergeTaxonEvents(donor.getSpecID(), target.getSpecID());
        taxa.merge(donor, target, targetSpecType);

        // have to go on to tx groups and occurrences for which said junior synonym specID was taxon
        if (this.projects != null) {
             Project project = this.projects.getProject(0);
             project.updateTaxonRef(donor, target); // for all the wells

        }
        if(txGroups != null){
            for(TxGroup group:txGroups.values()){
                // The target is inserted only into groups that held the donor.
                if(group.removeSpecies(donor.getSpecID())){
                    group.insertSpecies(target.getSpecID());
                }
                // notify for list update listener if changed
                if(group.hasChanged()){
                    group.notifyObservers();
                }
            }
        }

        if (overlays != null) {
             for (Overlay overlay :  overlays.values()) {
                 // Overlays that are not loaded are left alone.
                 if (overlay.isLoaded() && overlay.hasSpecID(donor.getSpecID())){
                     // When the overlay already holds the target, the donor's entry is cleared
                     // instead of renamed, so the target is not held twice.
                     if (overlay.hasSpecID(target.getSpecID())){
                        overlay.clearTaxon(donor.getSpecID());
                     } else{
                        overlay.replaceSpecID(donor.getSpecID(), target.getSpecID());
                        overlay.notifyObservers();
                     }
                 }
             }


        }
        setChanged();
        // Observers receive Taxon.class as the argument, telling them which kind of data changed.
        notifyObservers(Taxon.class);
    }



    List<AgeCurve> ageCurves = null;

    /**
     * Returns the age curve(s) in the database
     *
     * @return Age curve(s) in the database
     * @throws SQLException
     * @throws SBException
     */
    public List<AgeCurve> getAgeCurves() throws SQLException, SBException {
        // A null list means not loaded yet. When not connected an empty list is cached, so curves
        // are loaded at most once per instance.
        if (this.ageCurves == null) {
            this.ageCurves = new LinkedList<AgeCurve>();
            if(isConnected()){
                AgeCurve.loadAll(this, this.ageCurves);
            }
        }
        return this.ageCurves;
    }

    /**
     * Returns the {@link AgeCurve age curve with the
     * specified ID} in the database
     *
     * @param curveID Age curve ID to search for
     * @return Age curve in the database with the specified ID
     * @throws SQLException
     * @throws SBException if no curve has the ID
     */
    public AgeCurve getAgeCurve(int curveID) throws SQLException, SBException {
        // A missing ID throws rather than returning null.
        for (AgeCurve curve : getAgeCurves()) {
            if (curve.getCurveID() == curveID) {
                return curve;
            }
        }
        throw new SBException("No age curve found for ID: " + curveID);
    }
    /**
     * Add new age curve to this SB database
     *
     * @param ageCurve New curve
     * @throws SQLException
     */
    public void addAgeCurve(AgeCurve ageCurve) throws SQLException, SBException{
        // The curve is stored before being listed, so a failed store leaves the list unchanged.
        ageCurve.store(this);
        if(this.ageCurves == null){this.ageCurves = new LinkedList<AgeCurve>();}
        this.ageCurves.add(ageCurve);

    }

    /**
     * Writes the XML declaration and the prologue and opens the StrataBugs root element without
     * closing it, so each caller writes the closing tag. The licence must be non-null.
     */
    public static void writeXMLHeader(BufferedWriter out, Licence licence)
            throws IOException {
        out.write("<?xml version = '1.0' encoding ='UTF-8' ?>\n");
        String dir = System.getProperty("user.dir");
        File f1 = new File(dir);
        for(File root = f1;root.getParentFile() != null;root = root.getParentFile());
        out.write("<StrataBugs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        out.write(
                "xsi:noNamespaceSchemaLocation=\"http://schemas.example/sbugsml/v2.0/docs/SBugsML2-0.xsd\">\n");
        // Insert prologue info here
        out.write("<Prologue>\n");
        out.write("   <Organisation>" + SB.getXMLstring(licence.getCompany()) + "</Organisation>\n");
        out.write("   <Location>" + SB.getXMLstring(licence.getLocation()) + "</Location>\n");
        out.write("   <Date>" + SB.DBdf.format(new java.util.Date()) + "</Date>\n");
        out.write("   <Software>StrataBugs v2.0</Software>\n");
        out.write("</Prologue>\n");

    }

    /**
     * Export the StrataBugs database to sbe file in XML format
     *
     * @param out the writer to write to
     * @param dataTypes array of all data type IDs the user selected to export
     * @throws IOException
     */
    public void writeXML(BufferedWriter out, List<Integer> dataTypes
            , SBdb db, List<File> files)  throws IOException, SQLException, SBException {
        // The cached single-user setting is read without reloading it from storage. Reassignment
        // runs only when an abbreviation is set, and setWorkspaceUserID refuses a connected
        // database.
        if(db.getExportSingleUser(false)){
            String abr = db.getExportSingleUserAbr(false);
            if(abr != null && ! abr.isEmpty()){
                this.setWorkspaceUserID(abr, dataTypes);
            }
        }
        final int INDENT = 3;
        // clear out misc items done with previous exports
        TaxonOcc.SPECIESRECORD.clear(); // dont want any old species confusing the exports
        writeXMLHeader(out, db.licence);
        // Write the used schemes and standards to file ...
        if (this.chronoSchemes != null) {
            for (IGDScheme scheme : this.chronoSchemes.values()) {
                scheme.writeXML(out, INDENT);
            }
        }
        if (this.lstratSchemes != null) {
            for (IGDScheme scheme : this.lstratSchemes.values()) {
                scheme.writeXML(out, INDENT);
            }
        }
        if (this.biozoneSchemes != null) {
            for (IGDScheme scheme : this.biozoneSchemes.values()) {
                 scheme.writeXML(out, INDENT);
             }
        }
        if (this.sequenceSchemes != null) {
            for (IGDScheme scheme : this.sequenceSchemes.values()) {
                scheme.writeXML(out, INDENT);
            }
        }
        if (this.envSchemes != null) {
            for (EnvScheme scheme : this.envSchemes) {
                    scheme.writeXML(out, INDENT);
            }
        }
        // only the abundance schemes used by the workspace wells are written
        LinkedList<Integer> abnSchemeList = new LinkedList<Integer>();
        // Abundance scheme IDs are collected from all workspace wells, duplicates included. Only
        // schemes found in this list are written.
        Iterator<Well> itWell = this.getProject(0).getWellIterator();
        while(itWell.hasNext()){
            WsWell well = (WsWell)itWell.next();
            abnSchemeList.addAll(well.getAbnSchemeList());
        }
        Iterator ena = this.getAbnSchemes().iterator();
        while(ena.hasNext()){
            AbnScheme abn = (AbnScheme)ena.next();
            if(abnSchemeList.contains(abn.getID())){
                out.write("   <AbundanceScheme Name=\"" + SB.getXMLstring(abn.getName()) + "\">\n");
                // Nested content is indented by 2 × INDENT = 6, and taxon content below by 3 ×
                // INDENT = 9.
                abn.writeXML(out, (2 * INDENT));
                out.write("   </AbundanceScheme>\n");
            }
        }

        out.write("<TaxonList>\n");
        for(Iterator itTaxa = this.taxa.getTaxa().iterator(); itTaxa.hasNext();){
            Taxon taxon = (Taxon)itTaxa.next();
            out.write("   <Taxon Species=\"" + SB.getXMLstring(taxon.toString()) +
                    "\">\n");
            taxon.writeXML(out, 3 * INDENT,null);
            out.write("   </Taxon>\n");
        }
        out.write("</TaxonList>\n");

        out.write("<UserList>\n");
        // After a single-user reassignment this holds only that user, because setWorkspaceUserID
        // replaced the dictionary.
        for(Userdef userdef: this.getUsers()){
            userdef.writeXML(out, INDENT);
        }
        out.write("</UserList>\n");

        for(SBEvent event: this.getSBEvents(false)){
            event.writeXML(out, INDENT);
        }

         if (this.compositeStandards != null) {
             for (CompositeStandard std : this.compositeStandards.values()) {
                 std.writeXML(out, INDENT);
             }
         }

        // Iterate over wells writing them out
        itWell = this.getProject(0).getWellIterator();
        // The static export image store is reset before the wells are written, for the same
        // reason.
        TaxonOcc.exportImages = null; // clear out last conversions
        while (itWell.hasNext()) {
           WsWell well = (WsWell) itWell.next();
           out.write("<Well Name=\""  + SB.getXMLstring(well.getWellName()) +
                   "\">\n");
           // User IDs returned by each well's writer are collected through putUserIDs.
           this.putUserIDs(well.writeXML(out, INDENT,well.getWellUnits(),dataTypes, files));
           out.write("</Well>\n");
        }
       // Close off and flush output stream

        out.write("</StrataBugs>\n");
        out.flush();
        // The writer is closed here, so the caller must not write to it afterwards.
        out.close();

}

   /**
     * Export a taxon group to sbe file in XML format
     *
     * @param out the writer to write to
     *
     * @throws IOException
     */
    public void writeXML(BufferedWriter out,TxGroup group, List<File> files)
            throws IOException, SQLException, SBException {
        final int INDENT = 3;
        // Same header as a full export; the root element is closed after the group and the writer
        // is closed on return.
        SBdb.writeXMLHeader(out, this.licence);
            group.writeXML(out, INDENT, files);
        out.write("</StrataBugs>\n");
        out.flush();
        out.close();

   }

    /**
     * Export a taxon group set to sbe file in XML format
     *
     * @param out the writer to write to
     *
     * @throws IOException
     */
    public void writeXML(BufferedWriter out,TxGroupSet groupSet, List<File> files)
            throws IOException, SQLException, SBException {
        final int INDENT = 3;
        // Same header as a full export; the root element is closed after the set and the writer is
        // closed on return.
        SBdb.writeXMLHeader(out, this.licence);
            groupSet.writeXML(out, INDENT, files);
        out.write("</StrataBugs>\n");
        out.flush();
        out.close();

   }

    LinkedList<LithTrnScheme> lithTrnSchemes;

    /**
     * Returns the list of lithology transformation schemes stored in this project
     * @return List of LithtrnScheme objects stored in this project
     */
    public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException{
        // A null list means not loaded yet.
        if(this.lithTrnSchemes == null){
            this.lithTrnSchemes = LithTrnScheme.loadSchemes(this);
        }
        return this.lithTrnSchemes;
    }

    /**
     * Adds a scheme to the loaded list unless a scheme with the same ID is already there
     *
     * @param scheme scheme to add
     */
    public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException{
        // The list is loaded first so the duplicate check sees stored schemes. A scheme whose ID
        // is already present is ignored.
        this.getLithTrnSchemes();
        for(LithTrnScheme sch: lithTrnSchemes){
            if(sch.getID() == scheme.getID()){
                return;
            }
        }
        this.lithTrnSchemes.add(scheme);
    }
    /**
     *
     * @param schID ID <b>in the database</b> of scheme to delete
     * @throws SBException if scheme not found in database
     */
    public void deleteLithTrnScheme(int schID) throws SBException, SQLException{
        LithTrnScheme scheme = null;
        for(LithTrnScheme sch: this.getLithTrnSchemes()){
            if(sch.getID() == schID){
                scheme = sch;
                break;
            }
        }
        // An unknown ID throws before anything is deleted from storage.
        if(scheme == null){
            throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
        }
        // The deletion is committed before the cached list drops the scheme.
        LithTrnScheme.delete(this,schID);
        this.commit();
        this.lithTrnSchemes.remove(scheme);

    }


    /** Retrieve from last value the last chart print prefs */
    public boolean decodeChartPrintPrefs(){
        boolean shrink = false;
        try{
            String params = Lastval.getString(this, "CHPRNTPREF");
            if(params.isEmpty()){
                System.out.println("No chart print parameters to decode");
                return shrink; // nothing to decode
            }
            else{
                // Parameters are '|'-separated and only the first is read: 1 means shrink. Any
                // other value, an empty string or an SQLException gives false.
                StringTokenizer tok = new StringTokenizer(params,"|"); // we will allow for
                // future number of parameters

                if(tok.hasMoreTokens()){
                    int token = Integer.parseInt(tok.nextToken());
                    shrink = token==1?true:false;
                }
            }
        }
        catch(SQLException ex){
            //dont really care
        }
        return shrink;
    }


    /**
     * Get the sql for the passed in long
     * @param date java date
     * @return sql string
     */
    public String getDBDateSQLString(long date){
        // Access takes a #yyyy-MM-dd HH:mm:ss# literal with no fraction of a second. Other
        // databases get to_timestamp over Timestamp.toString, which keeps the fraction; for
        // example, 250 ms gives ".25".
        if(this.dbType == DBType.ACCESS){
            java.util.Date utilDate=new java.util.Date(date);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "#" + df.format(utilDate) + "#";
        }
        else{
            Timestamp stamp = new Timestamp(date);
            return "to_timestamp('" + stamp +"', " +
                    "'YYYY-MM-DD HH24:MI:SS.FF')";
        }
    }

    /** Whether export assigns all data to a single user */
    private static boolean EXPORT_SINGLE_USER = false;
    /** Abbreviation of the single user used during export */
    static String EXPORT_SINGLE_USER_ABR = null;


    /**
     * The flag is static, so it is shared by every instance; load=true refreshes it from storage
     * first.
     */
    public boolean getExportSingleUser(boolean load)throws SQLException{
        if(load){
            EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR")==1;
        }
        return EXPORT_SINGLE_USER;
    }
    public void setExportSingleUser(boolean exportSingle)throws SQLException{
        // Storage is written only when the value differs from the cached one.
        if(exportSingle != EXPORT_SINGLE_USER){
            Lastval.putInt(this, "EXPSGLUSR", exportSingle?1:0);
        }
        EXPORT_SINGLE_USER = exportSingle;
    }

    public String getExportSingleUserAbr(boolean load) throws SQLException{
        if(load){
            // The abbreviation is kept as a database preference, while the flag is read through
            // Lastval.
            EXPORT_SINGLE_USER_ABR = this.getDatabasePref("expsglusr");
        }
        return EXPORT_SINGLE_USER_ABR;
    }

    public void setExportSingleUserAbr(String abr)throws SQLException{
        // Only the preference is written; the static copy changes on the next load.
        this.putDatabasePref("expsglusr", abr);
    }

    void setWorkspaceUserID(String abr, List<Integer> dTypes) throws SBException, SQLException{
        // Reassignment is only allowed while the database is not connected.
        if(this.isConnected()){throw new SBException("Attempt to change user ID on connected database");}
        // firstly check for constraints
        Iterator<Well> it = this.getProject(0).getWellIterator();
        while(it.hasNext()){
            Well well = it.next();
            Iterator<WellInterp> interpIt = well.getInterpIterator();
            while(interpIt.hasNext()){
                WellInterp interp = interpIt.next();
                // Every ordered pair of distinct comments in an interpretation is checked. Any two
                // with the same discipline and top sample stop the export before anything is
                // reassigned.
                for(Biocom b: interp.getComments()){
                    for(Biocom comp: interp.getComments()){
                        if(b != comp && b.getDiscID() == comp.getDiscID() &&
                                ((Object) b.getTopSample()).equals(comp.getTopSample())){
                            throw new SBException("Cannot export with single user ID due to duplicated comments.\nEnsure you export only one comment per discipline/depth.");
                        }
                    }
                }
            }
        }

        // ensure that we will get unique analysis numbers for each discipline for all wells
        it = this.getProject(0).getWellIterator();
        while(it.hasNext()){
            Well well = it.next();
            for(Discipline discID: Discipline.values()){
                List<AnalystHeader> thisDisc = new LinkedList<AnalystHeader>();
                for(AnalystHeader hdr: well.getAnalystHeaders()){
                    if(hdr.getDiscipline() == discID){
                        thisDisc.add(hdr);
                    }
                }
                if(thisDisc.size()>1){//correct analNos
                    Set<Integer> used = new HashSet<Integer>();
                    // Duplicate analysis numbers within one discipline of one well take the lowest
                    // number not yet seen, and newNo only grows. Example: numbers 1, 1, 2 become
                    // 1, 2, 3. The second 1 takes 2, which makes the original 2 a duplicate that
                    // then takes 3.
                    int newNo = 1;
                    for(AnalystHeader h: thisDisc){
                        if(used.contains(h.getAnalyNumber())){
                            while(used.contains(newNo)){newNo++;}
                            h.setAnalyNo(newNo);
                        }
                        used.add(h.getAnalyNumber());
                    }
                }
            }
        }

        Userdef newUser = this.getUser(abr);
        if(newUser == null){// doesnt exist, so create
            // The new user takes an ID one above the highest existing one. TreeMap.lastKey throws
            // on an empty map, so at least one user must already be held.
            int ID = this.users.lastKey() + 1;
            newUser = new Userdef(this,ID, abr,abr,"",Discipline.MICRO, Color.BLACK, null, 0);
            this.putUser(newUser);
        }
        System.out.println("Setting all workspace data to user: " + newUser.getAbr());
        it = this.getProject(0).getWellIterator();
        while(it.hasNext()){
            Well well = it.next();
            for(Integer i:dTypes){
                // Interpretation data types are applied to each interpretation of the well; the
                // rest apply at well level.
                if(SBdb.isInterpDataType(i)){
                    Iterator<WellInterp> interpIt = well.getInterpIterator();
                    while(interpIt.hasNext()){
                        WellInterp interp = interpIt.next();
                        switch(i){
                            // comment data types
                            case 3:
                            case 5:
                            case 7:
                            case 9:
                                for(Biocom comment: interp.getComments( dt2discID(i))){
                                    comment.setAnalyst(newUser);
                                }
                                break;
                            // zone data types
                            case 10:
                            case 11:
                            case 12:
                                List<IGDIntervalZone> igdList = interp.getIGDList( IGDInterval.dType2IGDtype(i));
                                for(IGDIntervalZone zone: igdList){
                                    zone.setAnalyst(newUser);
                                }
                                break;
                               case 14:
                                   for(SQPick pick: interp.getSQPicks()){
                                       pick.setAnalyst(newUser);
                                   }
                                   break;
                                case 15:
                                    for(IGDIntervalEnv env: interp.getEnvs()){
                                        env.audit.setAnalyst(newUser.getUsrID());
                                    }break;
                               case 16:
                                   for(WellEvent event: interp.getEvents()){
                                       event.setAnalyst(newUser);
                                   }
                                   break;
                               case 17:
                                   interp.getLOC().setAnalyst(newUser);
                                   break;
                                case 18:
                                    for(Intcom intcom: interp.getIntcoms()){
                                        intcom.setAnalyst(newUser);
                                    }
                                    break;

                        }
                        // WE ALWAYS COVER THESE

                        interp.getHeader().setAnalyst(newUser);
                    }
                }
                else{
                    switch(i){
                        case 1:
                            for(Sample sample: well.getSamples()){
                                sample.setAnalyst(newUser);
                            }
                            break;
                        // analyst header data types
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            for(AnalystHeader hdr: well.getAnalystHeaders()){
                                // Only headers whose discipline matches the data type are
                                // reassigned.
                                if(hdr.getDiscID() == dt2discID(i)){
                                    hdr.setAnalyst(newUser);
                                }
                            }
                            break;
                        case 24:
                            well.getMarkers().setAnalyst(newUser);
                            break;

                    }
                }
            }
            // The well itself is reassigned whatever data types were chosen.
            well.setAnalyst(newUser);
        }
        // scheme types whose schemes are reassigned, by exported zone data type
        List<Integer> schTypes = new LinkedList<Integer>();
        // Each exported zone data type maps to a scheme type: 10 to 3, 12 to 2, 11 to 4 and 14 to
        // 10. A mapping is used only if the matching scheme dictionary has been loaded.
        if(dTypes.contains(10) && this.chronoSchemes != null){
            schTypes.add(3);
        }
        if(dTypes.contains(12) && this.lstratSchemes != null){
            schTypes.add(2);
        }
         if(dTypes.contains(11) && this.biozoneSchemes != null){
            schTypes.add(4);
        }
         if(dTypes.contains(14) && this.sequenceSchemes != null){
            schTypes.add(10);
        }
         for(Integer i: schTypes){
             for(IGDScheme s: this.getIGDSchemes(i)){
                 s.setAnalyst(newUser);
             }
         }
         if(dTypes.contains(15)){
             for (EnvScheme es: this.getEnvSchemes()){
                 es.setAnalyst(newUser);
             }
         }

        if(dTypes.contains(16)){
            for(SBEvent e: this.getSBEvents(false)){
                   e.setAnalyst(newUser);
            }
            if (this.compositeStandards != null) {
                for (CompositeStandard cmpStd : this.compositeStandards.values()) {
                    cmpStd.setAnalyst(newUser);
                }
            }
        }

        
        // The user dictionary is replaced by one holding only the export user, so the UserList
        // that writeXML writes afterwards lists that user alone, and every other user is dropped
        // from this instance.
        this.users = new TreeMap<Integer,Userdef>();
        this.users.put(newUser.getUsrID(),newUser);
    }

    public String DBDate(Date date){
        String string = SB.DBdf.format(date);
        // Access dates are wrapped in # like the timestamp literal above; other databases pass
        // through SB.DBString.
        if(this.dbType == DBType.ACCESS){
            string = "#" + string + "#";
        }
        else{
            string = SB.DBString(string);
        }
        return string;
    }

    public boolean isNetworkError(SQLException ex){
        int code = ex.getErrorCode();
        System.out.println("SQLError code is: " + code);
        // Only Oracle code 3113 and Access codes -1022 and -1023 count as network errors. Every
        // other code, and every other database type, gives false.
        switch(this.dbType){
            case ORACLE:
                if(code == 3113){return true;}else{return false;}
            case ACCESS:
                if(code == -1022 || code == -1023){return true;}else{return false;}
            case MSSQLSERVER:
                return false;
        }
        return false;
    }	
	
}
