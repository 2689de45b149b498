package model2;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.JComboBox;
import util.SB;
import util.SBException;

public class SBdb extends Observable implements Observer
	{
		DBType dbType;

		public enum DBType
			{
				ORACLE(2, "Oracle"),
				ACCESS(6, "Access"),
				MSSQLSERVER(3, "SQL Server"),
				MYSQL(4, "My SQL"),
				SQLITE(5, "SQLite");

				private int regType;
				private String name;

				private DBType(int regType, String name)
					{
						this.regType = regType;
						this.name = name;
					}

				public int getRegType()
					{
						return regType;
					}
				
				public String getName()
					{
					return name;
					}
			}

		ProjectList projects = null;

		private TreeMap<Integer, Userdef> users = null;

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

		/* Taxa */
			private final TaxaMap taxa;
			private final EventDictionary events;
			public Collection<Taxon> getTaxa() { return taxa.getTaxa(); };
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

		Userdef user = null;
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

		public Licence licence = null;
		public static boolean preserveAudit = false;

		private boolean hasTVDplan = false;
		public boolean hasTVDplan() { return this.hasTVDplan; }
		
		/**
		 * discArr and discNounString are parallel: the same index gives a discipline's letter and
		 * its name, e.g. index 2 is 'P' and "Palynology".
		 */
		public static final char[] discArr = {'M', 'N', 'P', 'A'};
		public static final String[] discNounString = {"Micropalaeontology", "Nannopalaeontology",
				"Palynology", "Macropalaeontology"};
		public static final int MAXDIS = 4;
		boolean hasWeightSplits[] = {true, true, true, true};
		boolean hasFssSplits[] = {true, true, true, true};
		boolean hasWellsMaster = false;
		public boolean hasWellsMaster() { return this.hasWellsMaster; }
		boolean hasUserPassword = true;
		boolean hasWellPerm = false;
		boolean hasUserPerm = false;
		boolean hasSIPMdict = false;
		private boolean useSampleTops = false;
		boolean hasSAMBA = false;
		boolean hideDepthRange = false;
		boolean hideCommonSampleTypes = false;
		boolean allowMultipleEnvSchemes	= false;
		boolean hasSBimage = false;
		boolean sbwlIsView = false;
		boolean hasCasdiam = true;
		boolean hasCasingView = false;
		public boolean hasCasingView() {return this.hasCasingView; }
		
		boolean storeImage = true;
		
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
				"Log data", "Markers", "Deviation Survey", "TWT", "Well Header",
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
			
			private HashMap<Integer, Overlay> overlays = null;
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
			
			private HashMap<String,Color> catColours = null;

			/* Species sub-types */
			private HashMap<Integer,String> specTypes = null;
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
		}
