package model2;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import javax.swing.undo.UndoableEdit;
import util.InvalidFieldException;
import util.SBException;
import util.SbugsCompoundEdit;

/**
 * Holds one interpretation's picks, faults, zones, environments and comments for a well. Mutators
 * only call setChanged, while the refresh methods also notify observers.
 */
public class WellInterp extends Observable
{
	SBdb SB_2;
	int interpID;			//	unique interpretation ID

	List<Biocom> comments = new LinkedList<Biocom>();
	List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>();
	List<SQPick> picks = null;       //  List of picks from SQPICK Table (sorted by depth)
	List<Intcom> intcoms = null;     //  List of intcoms from the INTCMMNTS table
	List<Fault> faults = null;       //  list of faults (sorted by depth)
	private boolean loaded = false; //  refresh methods do nothing until this is true

	/**
	 * The refresh faults function will compare the current list of faults to the faults table
	 * in the database.  Changes will be updated and new faults will be loaded and then all observers
	 * will be notfied of the changes they might have to make.
	 * @param stmt the query statement to the database
	 * @param well - the well which has the faults that you are checking
	 */
	synchronized void refreshFaults(Statement stmt, Well well) throws SQLException, SBException
	{
		// Nothing is refreshed before the initial load, and a null list means faults were never
		// loaded.
		if (!loaded || faults == null)
		{
			return;
		}
		//  load the fault sample IDs/timestamps from the database
		String sql = "SELECT samp_id,updated ";
		sql += " FROM " + SB_2.DBTableName("FAULTS") + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
		sql = SB_2.modQuery(sql);

		ResultSet rs = stmt.executeQuery(sql);

		// Observers receive one object only. The last fault reloaded or added wins, and a removed
		// fault is passed only when nothing was reloaded or added.
		Fault notifier = null;
		HashSet<String> keys = new HashSet<String>();

		while (rs.next())
		{
			//  cache timestamped values for this fault locally
			int sampID = rs.getInt("samp_id");
			// The key is the sample ID as a string and is compared with the same form built from
			// cached faults.
			String key = "" + sampID;
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			//  is this fault new or out of date?
			boolean found = false;
			Iterator<Fault> it = faults.iterator();
			while (it.hasNext())
			{
				Fault o = it.next();

				String oKey = "" + o.getSample().getSampID();
				if (!oKey.equals(key))
				{
					continue;
				}
				//  found a match: same sample...
				found = true;
				//  if the time is newer, the fault must have been changed in the db
				if (time != null && time.after(o.getUpdated()))
				{
					//  reload the edited fault
					Fault fault = new Fault(SB_2, well, interpID, sampID);
					//  Update the local storage of this object.  Notfiy the well interp 
					//	to update any observers of the change.
					o.copy(fault);
					notifier = o;
				}
				// Sample IDs are treated as unique per well and interpretation, so the scan stops
				// at the first match.
				break;
			}
			//  add a new fault
			if (!found)
			{
				notifier = new Fault(SB_2, well, interpID, sampID);
				faults.add(notifier);
			}

		}//We have compared every fault in the db (by sample) to each of the old faults
		//  So if we still have local faults that are not in the db we need to get rid of them.
		if (keys.size() < faults.size())
		{
			Iterator<Fault> it = faults.iterator();
			while (it.hasNext())
			{
				Fault o = it.next();
				String oKey = "" + o.getSample().getSampID();
				if (keys.contains(oKey))
				{
					continue;
				}
				it.remove();
				if (notifier == null)
				{
					notifier = o;
				}
			}
		}
		//  inform the GUI that a fault has been loaded, updated, or deleted. If it was updated or inserted,
		//	the in memory version of the fault object was passed along.
		if (notifier != null)
		{
			setChanged();
			notifyObservers(notifier);
		}
	}

	/**
	 * The refresh intcoms function will compare the current list of intcoms to the intcom table
	 * in the database.  Changes will be updated and new comments will be loaded and then all observers
	 * will be notfied of the changes they might have to make.
	 * @param stmt the query statement to the database
	 * @param well - the well which has the intcoms that you are checking
	 */
	synchronized void refreshIntcoms(Statement stmt, Well well) throws SQLException, SBException
	{
		if (!loaded || intcoms == null)
		{
			return;
		}
		//  load the intcom top depths/timestamps from the database
		String sql = "SELECT top_depth,updated ";
		sql += " FROM " + SB_2.DBTableName("INTCMMNTS") + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
		sql = SB_2.modQuery(sql);

		ResultSet rs = stmt.executeQuery(sql);

		Intcom notifier = null;
		HashSet<String> keys = new HashSet<String>();

		while (rs.next())
		{
			//  cache timestamped values for this comment locally
			double topDepth = rs.getDouble("top_depth");
			// Comments are matched by top depth rounded to hundredths, so 1234.567 gives the key
			// "123457"; two depths closer than about 0.005 share a key and are treated as the same
			// comment.
			String key = "" + Math.round(topDepth * 100);
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			//  is this comment new or out of date?
			boolean found = false;
			Iterator<Intcom> it = intcoms.iterator();
			while (it.hasNext())
			{
				Intcom o = it.next();
				// This must round the same way as the database key above, or every cached comment
				// would look deleted and be removed below.
				String oKey = "" + Math.round(o.getTopDepth() * 100);
				if (!oKey.equals(key))
				{
					continue;
				}
				//  found a match: same topDepth...
				found = true;
				//  if the time is newer, the comment must have been changed in the db
				if (time != null && time.after(o.getUpdated()))
				{
					//  reload the edited comment
					o = Intcom.load(SB_2, well.wellID, interpID, topDepth, o);
					notifier = o;
				}
				break;
			}
			//  insert a new comment
			if (!found)
			{
				notifier = Intcom.load(SB_2, well.wellID, interpID, topDepth, null);
				Intcom.insert(intcoms, notifier);
			}

		}//We have compared every new comment (by topDepth) to each of the old comments
		//  So if we still have local comments that are not in the db we need to get rid of them.
		if (keys.size() < intcoms.size())
		{
			Iterator<Intcom> it = intcoms.iterator();
			while (it.hasNext())
			{
				Intcom o = it.next();
				String oKey = "" + Math.round(o.getTopDepth() * 100);
				if (keys.contains(oKey))
				{
					continue;
				}
				it.remove();
				if (notifier == null)
				{
					notifier = o;
				}
			}
		}
		//  inform the GUI that an intcom has been loaded, updated, or deleted. If it was updated or inserted,
		//	the in memory version of the intcom object was passed along.
		if (notifier != null)
		{
			setChanged();
			notifyObservers(notifier);
		}
	}

	void loadIntcoms(Well well) throws SQLException
	{
		if (intcoms == null)
		{
			intcoms = new LinkedList<Intcom>();
		}
		// The list is reused and cleared, so a reload replaces the cached picks instead of adding
		// to them.
		intcoms.clear();

		Intcom.load(intcoms, SB_2, well.wellID, interpID);
	}

	public void loadSQPicks(Well well) throws SQLException
	{
		if (picks == null)
		{
			picks = new LinkedList<SQPick>();
		}
		picks.clear();

		String sql =
						"SELECT samp_id,sch_id,p.surface_id,inf,bnd,qualifier," + Audit.sqlFieldString("p");
		sql += " FROM " + SB_2.DBTableName("SQPICK") + " p, " + SB_2.DBTableName("SURFACE") + " s " +
						" WHERE interp_id=" + interpID + " AND well_id=" + well.wellID +
						" AND s.surface_id=p.surface_id";
		sql = SB_2.modQuery(sql);
		Statement stmt = SB_2.getDatabase().createStatement();

		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next())
		{
			int sampID = rs.getInt("samp_id");
			int schID = rs.getInt("sch_id");
			IGDScheme scheme = SB_2.getIGDScheme(schID);
			int surfaceID = rs.getInt("surface_id");
			Surface surface = scheme.getSurface(surfaceID);
			String inf = rs.getString("inf");

			int bnd = rs.getInt("bnd");

			String qualifier = rs.getString("qualifier");
			boolean questionable = false;
			// Only the exact qualifier "?" marks a pick questionable; any other value, empty or
			// null, leaves it false.
			if (qualifier != null && qualifier.length() > 0 && qualifier.equals("?"))
			{
				questionable = true;
			}

			// A surface missing from the pick's scheme skips that row and logs it instead of
			// failing the whole load.
			if (surface != null)
			{
				SQPick pick = new SQPick.Builder(SB_2, surface, well.getSample(sampID), bnd).
								informalName(inf).
								questionable(questionable).
								audit(new Audit(rs, "p")).build();
				insertPick(pick);
			}
			else
			{
				System.out.println("Unable to load pick with null surface, sample: " + sampID + " surface: " + surfaceID);
			}
		}
		stmt.close();
	}

	void loadFaults(Well well) throws SQLException
	{
		if (faults == null)
		{
			faults = new LinkedList<Fault>();
		}
		faults.clear();

		String sql = "SELECT samp_id,throw,label,"+Audit.sqlFieldString();
		sql += " FROM " + SB_2.DBTableName("FAULTS") +
						" WHERE interp_id=" + interpID + " AND well_id=" + well.wellID;
		sql = SB_2.modQuery(sql);
		Statement stmt = SB_2.getDatabase().createStatement();

		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next())
		{
			int sampID = rs.getInt("samp_id");
			int faultThrow = rs.getInt("throw");
			String label = rs.getString("label");
			Fault fault = new Fault(SB_2, well.getSample(sampID), faultThrow, label, new Audit(rs));
			insertFault(fault);
		}
		stmt.close();
	}

	void insertFault(Fault fault)
	{
		if (faults == null)
		{
			faults = new LinkedList<Fault>();
		}
		//  find sorted insertion point (sorted by depth)
		int insertPoint = 0;
		// The new entry goes after every entry of equal or lesser depth, so equal depths keep
		// arrival order: with depths 10, 20, 20, 30 a new 20 goes at index 3.
		for (Fault f : faults)
		{
			if (f.getSample().getDepth() > fault.getSample().getDepth())
			{
				break;
			}
			++insertPoint;
		}

		faults.add(insertPoint, fault);
	}

	void insertPick(SQPick pick)
	{
		if (picks == null)
		{
			picks = new LinkedList<SQPick>();
		}
		//  find sorted insertion point (sorted by depth)
		int insertPoint = 0;
		for (SQPick p : picks)
		{
			if (p.getSample().getDepth() > pick.getSample().getDepth())
			{
				break;
			}
			++insertPoint;
		}

		picks.add(insertPoint, pick);
	}

	/**
	 * Delete a picked marker
	 * @param pick is the marker to delete
	 * @param wellID is the well the marker is tied to
	 */
	public void deleteSQPick(SQPick pick, int wellID) throws SQLException
	{
		if (pick == null)
		{
			throw new IllegalArgumentException("Illegal argument to deleteSQPick: " + "pick is null");
		}
		if (SB_2 != null && SB_2.isConnected())
		{
			if (wellID < 1)
			{
				throw new IllegalArgumentException("Illegal argument to deleteSQPick: " +
								"wellID is " + wellID + ", pick is " + pick);
			}
			pick.delete(wellID, interpID);
		}
		// When not connected only the cached list changes, and the wellID check applies only to
		// database deletes. setChanged only marks this object; observers hear of it at the next
		// notifyObservers call.
		picks.remove(pick);

		setChanged();
	}

	/**
	 * Delete all the picked markers for this well in this interp
	 * @param wellID is the well the marker is tied to
	 */
	public void deleteSQPicks(int wellID) throws SQLException
	{
		String sql = "DELETE FROM " + SB_2.DBTableName("SQPICK") + " WHERE interp_id=" +
						interpID + " AND well_id=" + wellID;
		Statement stmt = SB_2.getDatabase().createStatement();
		// The database delete runs before the cache is cleared, so a failed delete leaves the
		// cached picks intact.
		stmt.executeUpdate(SB_2.modQuery(sql));
		stmt.close();
		picks.clear();
		setChanged();
	}

	/**
	 * Delete a fault
	 * @param fault is the fault to delete
	 * @param wellID is the well the fault is tied to
	 */
	public void deleteFault(Fault fault, int wellID) throws SQLException
	{
		if (fault == null)
		{
			throw new IllegalArgumentException("Illegal argument to deleteFault: " +
							"wellID is " + wellID + ", fault is " + fault);
		}
		if (SB_2 != null && SB_2.isConnected())
		{
			if (wellID < 1)
			{
				throw new IllegalArgumentException("Illegal argument to deleteFault: " +
								"wellID is " + wellID + ", fault is " + fault);
			}
			fault.delete(wellID, interpID);
		}
		faults.remove(fault);

		setChanged();
	}

	/**
	 * Delete all the faults for this well in this interp
	 * @param wellID is the well the faults are tied to
	 */
	public void deleteFaults(int wellID) throws SQLException
	{
		String sql = "DELETE FROM " + SB_2.DBTableName("FAULTS") + " WHERE interp_id=" +
						interpID + " AND well_id=" + wellID;
		Statement stmt = SB_2.getDatabase().createStatement();
		stmt.executeUpdate(SB_2.modQuery(sql));
		stmt.close();
		faults.clear();
		setChanged();
	}

	/**
	 * Add a new marker to the well interp
	 * @param well is the well for the marker
	 * @param sample is the sample at which you are marking in this well
	 * @param surface is the surface that you have picked
	 * @param informal is the informal name of that surface
	 * @param questionable is a flag indicating whether this is questionable
	 * @param bnd is the boundary qualifier for the marker
	 */
	public SQPick addSQPick(Well well, Sample sample, Surface surface, String informal,
													boolean questionable, String bnd)
					throws InvalidFieldException, SQLException
	{
		//  check for overlap: don't add a pick on top of another one
		for (SQPick pick : getSQPicks())
		{
			// Samples are compared by identity, so only the same Sample object counts as already
			// picked.
			if (pick.getSample() == sample)
			{
				throw new InvalidFieldException("This sample is already picked for surface '" +
								pick.getSurface().getName() + "'");
			}
		}
		int bndInt = IGDIntervalZone.getBoundaryTypeFromString(bnd);
		SQPick.Builder pickBuilder = new SQPick.Builder(SB_2, surface, sample, bndInt).informalName(informal).
						questionable(questionable);
		SQPick pick;
		// Without a connection the pick is built in memory only and nothing is written to the
		// database.
		if (SB_2 != null && SB_2.isConnected())
		{
			pick = pickBuilder.build(well.getWellID(), interpID);
		}
		else
		{
			pick = pickBuilder.build();
		}

		insertPick(pick);

		setChanged();
		return pick;
	}

	/**
	 * Update an existing pick from well interp 
	 * @param well is the well for the pick
	 * @param original is the pick being replaced
	 * @param sample is the new sample for this pick
	 * @param surface is the surface that you have picked in well interp
	 * @param informal is the informal name of that surface
	 * @param questionable is a flag indicating whether you think it is a good pick or not
	 * @param bnd is the boundary qualifier for this pick
	 */
	public SQPick updateSQPick(SQPick original, Well well, Sample sample, Surface surface, String informal,
													 boolean questionable, String bnd)
					throws InvalidFieldException, SQLException
	{
		//  make sure that sample is unique
		for (SQPick pick : picks)
		{
			// The pick being replaced is skipped so it may keep its own sample. The duplicate
			// check runs before the original is deleted from the database.
			if (pick == original)
			{
				continue;
			}
			if (pick.getSample() == sample)
			{
				throw new InvalidFieldException("There is already a pick at sample '" + sample.toString() + "'");
			}
		}

		//  delete the original and insert an update
		original.delete(well.getWellID(), interpID);

		int bndInt = IGDIntervalZone.getBoundaryTypeFromString(bnd);
		SQPick newPick = new SQPick.Builder(SB_2, surface, sample, bndInt).
						informalName(informal).questionable(questionable).build(well.getWellID(), interpID);

		picks.remove(original);
		insertPick(newPick);

		setChanged();
		return newPick;
	}

	public BiocomEdit addBiocom(Biocom.Builder builder, int wellID)
					throws InvalidFieldException, SQLException
	{
		for (Biocom bc : comments)
		{
			// A duplicate is a comment with the same top sample, discipline and analyst.
			if (bc.getTopID() == builder.getTopSample().getSampID() && bc.getDiscID() == builder.getDiscID())
			{
				if (bc.getAnalyst() == builder.getAnalyst())
				{
					throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
				}
			}
		}
		//  create a new biocom and insert it
		BiocomEdit edit = new BiocomEdit(wellID, null, builder);
		edit.doEdit();
		return edit;
	}

	public Fault addFault(Well well, Sample sample, double faultThrow, String label)
					throws SQLException, InvalidFieldException
	{
		//  check for overlap: don't add a fault on top of another one
		for (Fault fault : getFaults())
		{
			if (fault.getSample() == sample)
			{
				throw new InvalidFieldException("There is already a fault at sample '" + sample.toString() + "'");
			}
		}
		//  insert the fault into the database, then into our interp structure
		Fault fault = new Fault(SB_2, sample, well.getWellID(), faultThrow, label, interpID);
		insertFault(fault);
		setChanged();
		return fault;
	}

	public Fault updateFault(Well well, Fault original, Sample sample, double faultThrow, String label) throws SQLException, InvalidFieldException
	{
		for (Fault ft : faults)
		{
			if (ft == original)
			{
				continue;
			}
			if (ft.getSample() == sample)
			{
				throw new InvalidFieldException("There is already a fault at sample: " + sample.toString());
			}
		}

		//  delete the original and insert the updated version
		original.delete(well.getWellID(), interpID);

		Fault newFault = new Fault(SB_2, sample, well.getWellID(), faultThrow, label, interpID);
		faults.remove(original);
		insertFault(newFault);

		setChanged();

		return newFault;
	}

	public Biocom updateBiocom(Biocom biocom, int wellID, Discipline discID,
													 Sample topSample, Sample baseSample, String analyst, String dataSource, String text)
					throws SQLException, InvalidFieldException
	{

		for (Biocom bc : comments)
		{
			//  make sure that the keys are unique
			if (bc == biocom)
			{
				continue;
			}
			if (bc.getTopID() == topSample.getSampID() && bc.getDiscipline() == discID &&
							bc.getAnalyst() == SB_2.getUser(analyst).getUsrID())
			{
				throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
			}
		}

		//  delete the original and insert the updated version
		biocom.delete(wellID, interpID);

		Biocom b = new Biocom.Builder(SB_2, discID, SB_2.getUser(analyst).getUsrID(), topSample, text).
						source(dataSource).baseSample(baseSample).build(wellID, interpID, null);
		comments.remove(biocom);
		insertBiocom(b);

		setChanged();
		return b;
	}

	public BiocomEdit updateBiocom(Biocom original, Biocom.Builder builder, int wellID)
					throws SBException, SQLException
	{
		// Duplicates are checked only when analyst, top sample or discipline changes; with an
		// unchanged key the original itself would match.
		if (original != null && (original.getAnalyst() != builder.getAnalyst() ||
						original.getTopSample().getSampID() != builder.getTopSample().getSampID() ||
						original.getDiscID() != builder.getDiscID()))
		{
			//  check for duplicate comment types on the same depth for the same user
			for (Biocom bc : comments)
			{
				if (bc.getTopID() == builder.getTopSample().getSampID() && bc.getDiscipline() == builder.getDiscipline() &&
								bc.getAnalyst() == builder.getAnalyst())
				{
					throw new SBException("A comment of this discipline/depth/analyst already exists");
				}
			}
		}

		//  the edit will replace or add as required
		BiocomEdit edit = new BiocomEdit(wellID, original, builder);
		edit.doEdit();

		return edit;
	}

	public void deleteBiocom(int wellID, Biocom biocom) throws SQLException
	{
		if (biocom == null)
		{
			throw new IllegalArgumentException("Illegal arguments to " +
							"delete biocom from well ID: " + wellID +
							(biocom == null ? " (biocom is null)" : ""));
		}

		if (SB_2 != null && SB_2.isConnected())
		{
			if (wellID < 1)
			{
				throw new IllegalArgumentException("Illegal wellID in deleteBiocom: " + wellID);
			}
			biocom.delete(wellID, interpID);
		}
		comments.remove(biocom);

		setChanged();
	}

	public BiocomEdit deleteBiocom(Biocom biocom, int wellID) throws SBException, SQLException
	{
		// A null builder with the comment as original makes this edit a removal.
		BiocomEdit edit = new BiocomEdit(wellID, biocom, null);
		edit.doEdit();
		return edit;
	}

	//  Delete biocoms for current well of the specified type
	public void deleteBiocoms(int wellID, char discID) throws SQLException
	{
		String sql = "DELETE FROM " + SB_2.DBTableName("BCMMNTS") + " WHERE interp_id=" +
						interpID + " AND well_id=" + wellID + " AND disc_id='" + discID + "'";
		Statement stmt = SB_2.getDatabase().createStatement();
		stmt.executeUpdate(SB_2.modQuery(sql));
		stmt.close();

		//  clear out the cached biocoms for current well
		Iterator<Biocom> it = comments.iterator();
		while (it.hasNext())
		{
			// Only cached comments of the given discipline are removed, matching the disc_id
			// filter of the database delete.
			if (it.next().getDiscID() == discID)
			{
				it.remove();
			}
		}

		setChanged();
	}

	//  get the boundary type from a given sample in a given scheme
	public int getBoundaryAtSample(int igdType, Sample sample)
	{
		for (IGDIntervalZone zone : getIGDList(igdType))
		{
			// The first zone in list order that touches the sample decides, and within one zone
			// the base boundary is preferred over the top. A result of -1 means no zone in that
			// list has a boundary at this sample.
			if (zone.getBaseSample() == sample)
			{
				return zone.getBaseBndInt();
			}
			else if (zone.getTopSample() == sample)
			{
				return zone.getTopBndInt();
			}
		}
		return -1;
	}

	/**
	 * Add a zone to the interp after checking it for overlap.
	 * @param builder is the builder for the new zone
	 * @param well is the well the zone belongs to
	 */
	public IGDIntervalZone addZone(IGDIntervalZone.Builder builder, Well well)
					throws InvalidFieldException, SBException, SQLException
	{
		// No original is excluded here, and the flag is true where updateZone passes false to skip
		// boundary checks.
		checkOverlap(builder, null, true);

		IGDIntervalZone zone;
		if (SB_2 != null && SB_2.isConnected())
		{
			zone = builder.build(well.getWellID(), interpID);
		}
		else
		{
			zone = builder.build();
		}
		insertZone(zone);
		//  update the stratigraphy of the samples inside the zone
		for (Sample sample : well.getSamples())
		{
			// Samples at the zone's top and base depths are included, so both boundary samples get
			// their stratigraphy recomputed.
			if (sample.getDepth() >= builder.topSample.getDepth() &&
							sample.getDepth() <= builder.baseSample.getDepth())
			{
				sample.getStratigraphy(this, true);
			}
		}
		setChanged();
		return zone;
	}

	/**
	 * Add an environmental interval to the interpretation. There cannot be overlap with other
	 * envs.
	 * @param builder - the builder for the env zone.
	 * @param wellID - the id of the well to add this env to
	 * @return the new env interval
	 */
	public IGDIntervalEnv addEnvInterval(IGDIntervalEnv.Builder builder, int wellID)
					throws InvalidFieldException, SBException, SQLException
	{
		// No original is excluded, so the new interval must not overlap any existing one.
		checkOverlap(builder.topSample, builder.baseSample, null);

		EnvEdit edit = new EnvEdit(wellID, null, builder);
		edit.doEdit();
		return edit.getEnv();
	}

	/**
	 *  Update an environment interval with new top/base depths, type, or qualifier
	 *  @param original is the interval to be updated
	 *  @param builder is the builder for the new interval
	 *  @param wellID is the well in which this update is taking place
	 */
	public EnvEdit updateEnvInterval(IGDIntervalEnv original, IGDIntervalEnv.Builder builder, int wellID)
					throws SQLException, InvalidFieldException
	{
		checkOverlap(builder.topSample, builder.baseSample, original);

		EnvEdit edit = new EnvEdit(wellID, original, builder);
		edit.doEdit();
		return edit;
	}

	public UndoableEdit updateEnvBoundary(Sample oldSample, Sample newSample, int wellID)
					throws SBException, SQLException, InvalidFieldException
	{
		UndoableEdit edit;
		IGDIntervalEnv moveTop = null, moveBase = null;
		for (IGDIntervalEnv env : envs)
		{
			// The interval whose top is the old sample lies below the boundary, and the one whose
			// base is the old sample lies above it.
			if (env.getTopSample() == oldSample)
			{
				moveTop = env;
				continue;
			}
			else if (env.getBaseSample() == oldSample)
			{
				moveBase = env;
			}
			if (moveTop != null && moveBase != null)
			{
				break;
			}
		}
		// No interval starts or ends at oldSample, so nothing changes and callers must handle a
		// null edit.
		if (moveTop == null && moveBase == null)
		{
			System.out.println("Cannot find env interval to update");
			return null;
		}
		// Exactly one match means the boundary is an outer edge, moved through the normal
		// overlap-checked update.
		if (moveTop != null ^ moveBase != null)
		{
			if (moveTop != null)
			{
				edit = updateEnvInterval(moveTop, IGDIntervalEnv.Builder.copyOf(moveTop, newSample,
								moveTop.getBaseSample()), wellID);
			}
			else
			{
				edit = updateEnvInterval(moveBase, IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
								newSample), wellID);
			}
		}
		else
		{
			//  both found: the boundary is shared by the interval above and the one below
			edit = new SbugsCompoundEdit("Update env boundary");

			// A move of zero depth does not count as moving down and takes the second branch.
			boolean moveDown = (newSample.getDepth() - oldSample.getDepth()) > 0;
			// When the boundary moves down the lower interval shrinks first, and when it moves up
			// the upper interval shrinks first, so the interval that grows never spreads over one
			// that has not yet given up the space.
			if (moveDown)
			{
				// moveTop is the interval below the boundary, and its new top cannot pass its own
				// base.
				if (newSample.getDepth() > moveTop.getBaseSample().getDepth())
				{
					throw new InvalidFieldException("New top is below base");
				}
				//  move top down first, then the base of the interval above
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveTop,
								IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample())));
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveBase,
								IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample)));
			}
			else
			{
				// moveBase is the interval above the boundary, and its new base cannot rise past
				// its own top.
				if (newSample.getDepth() < moveBase.getTopSample().getDepth())
				{
					throw new InvalidFieldException("New base is above top");
				}
				//  move base up first, then the top of the interval below
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveBase,
								IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample)));
				((SbugsCompoundEdit) edit).addEdit(new EnvEdit(wellID, moveTop,
								IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample())));
			}

			((SbugsCompoundEdit) edit).doEdits();

		}
		return edit;
	}

	/**
	 * Update an existing interval zone in the interp
	 * @param original is the old interval zone
	 * @param builder is the interval zone we want to replace this one with
	 * @param well is the well for the edits in this interval zone
	 */
	public IGDIntervalZone updateZone(IGDIntervalZone original, IGDIntervalZone.Builder builder,
																		Well well)
					throws InvalidFieldException, SBException, SQLException
	{
		//  if a boundary type changes, adjacent zones sharing that boundary need updates
		boolean boundaryChange = false;

		//  Check for top/base zones with coincidental boundary qualifiers
		if (builder.getTopBndInt() != original.getTopBndInt() || builder.getBaseBndInt() != original.getBaseBndInt())
		{
			//  a single-sample zone only counts when its top and base boundary qualifiers match
			if (builder.topSample.getSampID() == builder.baseSample.getSampID())
			{
				// A single-sample zone only triggers neighbour updates when its new top and base
				// boundary types are equal.
				if (builder.getTopBndInt() == builder.getBaseBndInt())
				{
					boundaryChange = true;
				}
			}
			else
			{
				boundaryChange = true;
			}
		}

		//  this will raise an exception if there is a conflict; boundaries are not checked
		checkOverlap(builder, original, false);
		original.delete(well.getWellID(), interpID);

		//  update the database, then build the object
		IGDIntervalZone zone = builder.build(well.getWellID(), interpID);
		// The new zone is committed before the cached list is changed.
		SB_2.commit();
		replaceZone(well, zone, original);

		if (boundaryChange)
		{
			List<IGDIntervalZone> list = getIGDList(builder.igdType);
			//  update the relevant zones on either side to keep boundaries consistent
			for (IGDIntervalZone z : list)
			{
				//  zone with the same top sample => match the edited top boundary type
				if (z.getTopID() == builder.topSample.getSampID() && z.getTopBndInt() != builder.getTopBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setTopBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					//  spot zones keep matching top and base boundary types
					if (z.isSpotZone())
					{
						z.setBaseBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					}
				}
				//  zone whose base is the edited top => match the edited top boundary type
				if (z.getBaseID() == builder.topSample.getSampID() && z.getBaseBndInt() != builder.getTopBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setBaseBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					if (z.isSpotZone())
					{
						z.setTopBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					}
				}
				//  zone with the same base sample => match the edited base boundary type
				if (z.getBaseID() == builder.baseSample.getSampID() && z.getBaseBndInt() != builder.getBaseBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setBaseBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					if (z.isSpotZone())
					{
						z.setTopBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					}
				}
				//  zone whose top is the edited base => match the edited base boundary type
				if (z.getTopID() == builder.baseSample.getSampID() && z.getTopBndInt() != builder.getBaseBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setTopBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					if (z.isSpotZone())
					{
						z.setBaseBnd(SB_2, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					}
				}
			}
		}

		setChanged();

		return zone;
	}
}
