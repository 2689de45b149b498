package model2;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.undo.UndoableEdit;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import util.DTMonitor;
import util.InvalidFieldException;
import util.MergeStatus;
import util.SbugsCompoundEdit;
import util.SbugsEdit;

/**
 * Holds one well's data for one interpretation: zones, comments, envs, headers, events, picks,
 * interval comments, faults and the LOC. Observers receive the changed event or LOC when a refresh
 * finds differences.
 */
public class WellInterp extends Observable {

  SBdb sbDb; //The workspace / database
  InterpHdr interp; //The InterpHdr holds the interpretation header information
  public InterpHdr getHeader() {
    return interp;
  }
    int interpID; // Identification field as a PRIMARY KEY in the database

    /**
     * Replaced in the constructor by the well's own type.
     */
    private char sectionType = 'W';                
    
	//a new interp will be empty, so these lists are initialised ready to use
    List<IGDIntervalZone> lstrat = new LinkedList<IGDIntervalZone>();

    //~ Instance variables *******************************
    List<IGDIntervalZone> chrono = new LinkedList<>();
  List<IGDIntervalZone> biozone = new LinkedList<IGDIntervalZone>(); //The Biozones for this interpretation
  /**
   * The index order must match zoneType2IGDType: indexes 0, 1 and 2 map to IGD types 2, 3 and 4.
   * Loops over this array only reach index 2.
   */
  List[] zoneTypes = {lstrat, chrono, biozone}; //Convenience to allow iterating through zones

    /**
     * generateEventsFromComments only accepts comments from this list.
     */
    List<Biocom> comments = new LinkedList<Biocom>();
  List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>(); //The environments for this interpretation
  List<IGDHdr> headers = null; //List of well interpretation headers, one per scheme
    /**
     * events, picks, intcoms and faults start null rather than empty, so readers must check for
     * null, as getSQPick and mergeSamples do.
     */
    List<WellEvent> events = null;

    /** All the picks in the well for this interpretation.
     * picks is null until it is loaded from the database, or filled by GUI code */
    List<SQPick> picks = null;
    /**
     * Stays null until set elsewhere. The Intcom overlap check, insert and remove need it to be
     * non-null.
     */
    List<Intcom> intcoms = null;
  HashMap<Integer, IGDColMap> colMap = new HashMap<Integer, IGDColMap>(); //Column maps by IGD type, created on demand
  /**
   * The cache key is igdType alone, so a map built with the first wellID is returned for later
   * calls with any wellID.
   */
  public IGDColMap getColMap(int wellID, int igdType) throws SQLException {
    IGDColMap cm = colMap.get(igdType);
    if(cm == null) {
      cm = new IGDColMap(sbDb, wellID, interpID, igdType);
      colMap.put(igdType, cm);
    }
    return cm;
  }

    /** list of faults in this well for this interpretation  */
    List<Fault> faults = null;

    /** The LOC associated with this interpretation - or null */
    LOC loc = null;

    /** boolean indicates when this well has been loaded for this interpretation. */
    private boolean loaded = false;

  /**
   * interpID stays 0 and interp stays null until set elsewhere.
   */
  public WellInterp(SBdb SB, char sectionType) {
    sbDb = database = SB;
    this.sectionType = sectionType;
  }

  @Override
  public String toString() {
    if(interp == null) {
      return "Null Interp";
    } else {
      return interp.toString();
    }
  }

  WellInterp(SBdb SB, int interpID, HashMap<Integer, InterpHdr> interps, char sectionType, boolean loaded) throws SQLException {
    this.sbDb = database = SB;
    this.sectionType = sectionType;
    this.interpID = interpID;
    // Headers come from the shared interps map and are created and registered when absent, so
    // WellInterps with the same ID share one InterpHdr.
    if((interp = interps.get(interpID)) == null) {
      interps.put(interpID, interp = new InterpHdr(SB, interpID));
    }
    this.loaded = loaded;
  }

  /**
   * Only sectionType and interpID are copied. interp stays null, so toString gives "Null Interp",
   * and all lists start empty with loaded false.
   */
  WellInterp(SBdb db, WellInterp wi) throws SBException, SQLException {
    this.sbDb = database = db;
    sectionType = wi.sectionType;
    interpID = wi.interpID;
  }

  /**
   * No data is copied here. fillWorkspace copies it by data type.
   */
  WellInterp(SBdb workspace, WellInterp dbInterp, InterpHdr wsInterpHdr) {
    sectionType = dbInterp.sectionType;
    interpID = dbInterp.interpID;
    interp = wsInterpHdr;
    sbDb = database = workspace;
  }

  //Copies the interpretation data of the requested data types from dbInterp into this workspace interp
  void fillWorkspace(List<Integer> dataTypes, WellInterp dbInterp, WsWell wsWell, Well well) throws SBException, SQLException {
    for(int dType : dataTypes) {
      if(!SBdb.isInterpDataType(dType)) {
        continue;
      }
      switch(dType) {
        case SBdb.DTMICROBS:
        case SBdb.DTNANNOBS:
        case SBdb.DTPALYBS:
        case SBdb.DTMACROBS:
          for(Biocom c : dbInterp.getComments(SBdb.dt2discID(dType))) {
            // Unless data type 1 is also requested, any sample referenced by the copied item that
            // the workspace well lacks is added first.
            if(!dataTypes.contains(1)) {
              checkSamples(c.getTopSample(), c.getBaseSample(), wsWell);
            }
            // Comments, zones and envs already in this interp are skipped, so filling the same
            // type twice does not duplicate them.
            if(!hasBiocom(c)) {
              Biocom com = Biocom.copyToWorkspace(sbDb, c, wsWell);
              insertBiocom(com);
            }
          }
          break;
        case SBdb.DTCHRONO:
        case SBdb.DTBIOZONE:
        case SBdb.DTLITHOSTRAT:
        case SBdb.DTSEQUENCE:
          dbInterp.loadZones(IGDInterval.dType2IGDtype(dType), well);
          for(IGDIntervalZone z : dbInterp.getIGDList(IGDInterval.dType2IGDtype(dType))) {
            if(!dataTypes.contains(1)) {
              checkSamples(z.getTopSample(), z.getBaseSample(), wsWell);
            }
            if(!hasZone(z, IGDInterval.dType2IGDtype(dType))) {
              IGDIntervalZone zone = new IGDIntervalZone(sbDb, z, wsWell);
              insertZone(zone);
            }
          }
          break;
        case SBdb.DTSQPICK:
          if(dbInterp.picks == null) {
            dbInterp.loadSQPicks(well);
          }
          getSQPicks();
          for(SQPick pick : dbInterp.getSQPicks()) {
            if(!dataTypes.contains(1)) {
              checkSamples(pick.getSample(), null, wsWell);
            }
            {
              SQPick p2 = new SQPick(sbDb, pick, wsWell);
              insertPick(p2);
            }
          }
          break;
        case SBdb.DTENV:
          dbInterp.loadEnvs(well);
          for(IGDIntervalEnv e : dbInterp.getEnvs()) {
            if(!dataTypes.contains(1)) {
              checkSamples(e.getTopSample(), e.getBaseSample(), wsWell);
            }
            if(!hasEnv(e)) {
              IGDIntervalEnv z = new IGDIntervalEnv(sbDb, e, wsWell);
              insertEnv(z);
            }
          }
          break;
        case SBdb.DTEVENTS:
          if(dbInterp.events == null) {
            dbInterp.loadEvents(well);
          }
          getEvents();
          for(WellEvent e : dbInterp.getEvents()) {
            if(!dataTypes.contains(1)) {
              checkSamples(e.getSample(), null, wsWell);
            }
            copyToWorkspace(e, well.getDataModel(), wsWell);
          }
          break;
        case SBdb.DTQSLOC:
          // The LOC is read inside loadEvents, so that call is how a missing LOC gets fetched.
          if(dbInterp.loc == null) { //Lazy loading: LOCs might not have been loaded yet
            dbInterp.loadEvents(well);
          }
          // An interp may have no LOC row, leaving loc unchanged.
          if(dbInterp.loc != null) {
            loc = new LOC(sbDb, dbInterp.loc);
          }
          break;
        case SBdb.DTINTCOM:
          if(dbInterp.intcoms == null) { //Lazy loading: intcoms might not have been loaded yet
            dbInterp.loadIntcoms(well);
          }
          getIntcoms();
          for(Intcom ii : dbInterp.getIntcoms()) {
            Intcom wsIntcom = new Intcom(sbDb, ii);
            insert(wsIntcom);
          }
          break;
        default:
          // An unhandled interp type aborts the fill, and types copied before it stay in the
          // workspace.
          throw new SBException("Can't process data type in WellInterp.fillWorkspace: " + dType);
      }
    }
  }

  /*
   * Checks whether the given samples exist in the workspace well and if not adds them
   */
  private void checkSamples(Sample topSample, Sample baseSample, WsWell wsWell) throws SQLException, SBException {
    if(topSample != null && !wsWell.hasSample(topSample)) {
      Sample wsSample = new Sample(wsWell.getDataModel(), topSample);
      Sample.insert(wsWell.getSamples(), wsSample, wsWell.getWellUnits());
    }
    if(baseSample != null && !wsWell.hasSample(baseSample)) {
      Sample wsSample = new Sample(wsWell.getDataModel(), baseSample);
      Sample.insert(wsWell.getSamples(), wsSample, wsWell.getWellUnits());
    }
  }

  //Maps an index into zoneTypes to its IGD type
  static int zoneType2IGDType(int zoneType) throws SBException {
    switch(zoneType) {
      case 0: return 2;
      case 1: return 3;
      case 2: return 4;
      case 3: return 10;
      default: throw new SBException("Overrun of zone type in zoneType2IGDType");
    }
  }

  /*
   * Estimates the minimum age of the zones using the given scheme; -1 if none found
   */
  public double getMinAge(IGDScheme scheme) throws SBException, SQLException {
    // -1 means no zone of the scheme had a known upper unit. For example, upper units aged 5 and
    // 12 give 5.
    double age = -1d;
    for(List zones : zoneTypes) {
      for(Object o : zones) {
        IGDIntervalZone zone = (IGDIntervalZone) o;
        if(zone.getSchID() == scheme.getSchID()) {
          IGDUnit unit = scheme.findUnit(zone.getUppZone());
          if(unit != null) {
            if(age < 0d || unit.getUage() < age) {
              age = unit.getUage();
            }
          }
        }
      }
    }
    return age;
  }

  /*
   * Estimates the maximum age of the zones using the given scheme; -1 if none found
   */
  public double getMaxAge(IGDScheme scheme) throws SBException, SQLException {
    double age = -1d;
    for(List zones : zoneTypes) {
      for(Object o : zones) {
        IGDIntervalZone zone = (IGDIntervalZone) o;
        if(zone.getSchID() == scheme.getSchID()) {
          int zoneID = zone.getLowZone();
          // A lower zone ID of 0 or below is treated as unset, and the upper zone's unit is used
          // instead.
          if(zoneID <= 0) {
            zoneID = zone.getUppZone();
          }
          IGDUnit unit = scheme.findUnit(zoneID);
          if(unit != null) {
            // The largest lower age wins. For example, lower units aged 20 and 31 give 31.
            if(age < 0d || unit.getLage() > age) {
              age = unit.getLage();
            }
          }
        }
      }
    }
    return age;
  }

  //Does this interp have any stored zones of igdType on this well
  boolean hasExistingIGDData(int igdType, int wellID) throws SQLException {
    String sql = "SELECT top_id FROM " + sbDb.DBTableName("IGD");
    sql += " WHERE igd_type=" + igdType + " AND interp_id=" + interpID;
    sql += " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));
    // Any matching row is enough, and closing the statement also closes its result set.
    if(rs.next()) {
      stmt.close();
      return true;
    }
    stmt.close();
    return false;
  }

  /**
   * Deletes all interval zone data for well wellID and igdType.
   * Note this does NOT remove existing data from WellInterp data structures
   */
  @Deprecated
  void deleteExistingIGDData(int igdType, int wellID) throws SQLException {
    String sql = "DELETE FROM " + sbDb.DBTableName("IGD");
    sql += " WHERE igd_type=" + igdType + " AND interp_id=" + interpID;
    sql += " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    stmt.executeUpdate(sbDb.modQuery(sql));
    stmt.close();
  }

  /**
   * Deletes all zones of the given type for this well for this interpretation
   */
  public void deleteZones(int igdType, int wellID) throws SQLException {
    String sql = "DELETE FROM " + sbDb.DBTableName("IGD");
    sql += " WHERE igd_type=" + igdType + " AND interp_id=" + interpID;
    sql += " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    stmt.executeUpdate(sbDb.modQuery(sql));
    stmt.close();
    // Every in-memory zone of igdType is cleared, whatever its scheme. setChanged alone does not
    // notify, so observers hear of this only at the next notifyObservers call.
    List<IGDIntervalZone> lst = getIGDList(igdType);
    if(lst != null) {
      lst.clear();
    }
    setChanged();
  }

  /**
   * Deletes all zones of the given type for this well for this interpretation using the given scheme.
   */
  public void deleteZones(int igdType, int wellID, int schID) throws SQLException {
    String sql = "DELETE FROM " + sbDb.DBTableName("IGD");
    sql += " WHERE igd_type=" + igdType + " AND interp_id=" + interpID;
    sql += " AND well_id=" + wellID + " AND sch_id=" + schID;
    Statement stmt = sbDb.getDatabase().createStatement();
    stmt.executeUpdate(sbDb.modQuery(sql));
    stmt.close();
    for(Iterator<IGDIntervalZone> it = getIGDList(igdType).iterator(); it.hasNext();) {
      IGDIntervalZone z = it.next();
      // Only zones of schID are removed from memory. Other schemes of the same type stay.
      if(z.getSchID() == schID) {
        it.remove();
      }
    }
    setChanged();
  }

  //Does this interp have any stored env data on this well
  boolean hasExistingEnvData(int wellID) throws SQLException {
    String sql = "SELECT top_id FROM " + sbDb.DBTableName("IGD_ENV");
    sql += " WHERE interp_id=" + interpID;
    sql += " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));
    if(rs.next()) {
      stmt.close();
      return true;
    }
    stmt.close();
    return false;
  }

  //Deletes any existing env data on this well for this interpretation
  void deleteExistingEnvData(int wellID) throws SQLException {
    String sql = "DELETE FROM " + sbDb.DBTableName("IGD_ENV");
    sql += " WHERE interp_id=" + interpID;
    sql += " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    stmt.executeUpdate(sbDb.modQuery(sql));
    stmt.close();
  }

  //Does interp have any records in BCMMNTS on this well for this discipline (and analyst, if set)
  boolean hasExistingBiocomData(DiscAnalyst discAnalyst, int wellID) throws SQLException {
    String sql = "SELECT usamp_id FROM " + sbDb.DBTableName("BCMMNTS") + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
    // An analyst of 0 or below matches every analyst in the discipline.
    if(discAnalyst.analyst > 0) {
      sql += " AND analyst=" + discAnalyst.analyst;
    }
    sql += " AND interp_id=" + interpID + " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));
    if(rs.next()) {
      stmt.close();
      return true;
    }
    stmt.close();
    return false;
  }

  //Deletes the BCMMNTS records on this well for this discipline (and analyst, if set)
  void deleteExistingBiocomData(DiscAnalyst discAnalyst, int wellID) throws SQLException {
    String sql = "DELETE FROM " + sbDb.DBTableName("BCMMNTS") + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
    if(discAnalyst.analyst > 0) {
      sql += " AND analyst=" + discAnalyst.analyst;
    }
    sql += " AND interp_id=" + interpID + " AND well_id=" + wellID;
    Statement stmt = sbDb.getDatabase().createStatement();
    stmt.executeUpdate(sbDb.modQuery(sql));
    stmt.close();
  }

  //Find a header for this well, interpID and scheme
  //Returns null if it doesn't exist; creating one is not allowed
  IGDHdr getHeader(int wellID, int schID, boolean create) throws SBException, SQLException {
    if(headers == null) {
      loadHeaders(wellID);
    }
    Iterator it = headers.iterator();
    IGDHdr header = null;
    while(it.hasNext()) {
      header = (IGDHdr) it.next();
      if(header.getSchID() == schID) {
        return header;
      } else {
        header = null;
      }
    }
    // This is reached only when no header matched, so header is null here. Asking to create one is
    // refused with an exception.
    if(create) {
      throw new SBException("Attempt to create IGD header");
    }
    return header;
  }

  void loadHeaders(int wellID) throws SQLException, SBException {
    // The list is created even when no header is stored, so getHeaders stops throwing after a
    // load.
    if(headers == null) {
      headers = new LinkedList<IGDHdr>();
    }
    IGDHdr.load(sbDb, wellID, interpID, headers);
  }

  //Updates the already loaded headers from the database
  synchronized void refreshHeaders(Statement stmt, Well well) throws SQLException, SBException {
    if(headers != null) {
      IGDHdr.refresh(stmt, sbDb, well.wellID, interpID, headers);
    }
  }

  //Deletes the header in the database and removes it from the header list
  public void deleteIGDHdr(int wellID, IGDHdr hdr) throws SBException, SQLException {
    // Headers must already be loaded, because the list is used directly.
    hdr.delete(wellID, interpID);
    headers.remove(hdr);
  }

  /**
   * Removes the headers for the given scheme from the header list
   * @param schID
   */
  public void removeIGDHdr(int schID) {
    if(headers != null) {
      for(Iterator<IGDHdr> it = headers.iterator(); it.hasNext();) {
        if(it.next().getSchID() == schID) {
          it.remove();
        }
      }
    }
  }

  //Replaces hdr by a new stored header with the given values, keeping the original creation audit
  public IGDHdr updateIGDHdr(int wellID, IGDHdr hdr, String comments, String source, String authorised) throws SBException, SQLException {
    // The old header is deleted and dropped from the list before the new one is stored. That order
    // lets addHeader's duplicate check pass. If storing fails, the old header is already gone in
    // both places.
    hdr.delete(wellID, interpID);
    headers.remove(hdr);
    // The creation time and creator come from the replaced header, so the audit keeps its original
    // origin.
    Audit A = new Audit(); //Create an audit for the transfer
    A.created = hdr.getCreated();
    A.creator = hdr.getCreator();
    IGDHdr newHdr = new IGDHdr(sbDb, hdr.getSchID(), source, authorised, comments, A);
    newHdr.store(wellID, interpID);
    addHeader(wellID, newHdr);
    return newHdr;
  }

  //Creates a new IGDHdr from scratch and saves it to database
  public IGDHdr addIGDHdr(int wellID, int schID, String comments, String source, String authorised) throws SBException, SQLException {
    IGDHdr hdr = new IGDHdr(sbDb, schID, source, authorised, comments, new Audit());
    // Loaded before the store, or the load in addHeader would find the new row as a duplicate.
    if(headers == null) loadHeaders(wellID);
    hdr.store(wellID, interpID);
    addHeader(wellID, hdr);
    return hdr;
  }

  void addHeader(int wellID, IGDHdr hdr) throws SBException, SQLException {
    // getHeader loads the headers first if needed, and a second header for the same scheme is
    // refused.
    if(getHeader(wellID, hdr.getSchID(), false) == null) {
      headers.add(hdr);
    } else {
      throw new SBException("Attempt to add header that already exists");
    }
  }

  /**
   * Gets header list for all schemes
   * @return list of headers, may be empty
   * @throws SBException if the headers are not loaded
   */
  public List<IGDHdr> getHeaders() throws SBException {
    if(headers != null) {
      return headers;
    }
    throw new SBException("IGDHdrs not loaded in Wellinterp.getHeaders");
  }

  public SBdb getDatabase() {
    return sbDb;
  }

  //Updates the loaded interp objects with the current state of the database
  void refresh(Statement stmt, Well well) throws SBException, SQLException {
    // An interp that was never loaded has nothing to refresh and is skipped entirely.
    if(loaded) {
      well.getSamples(); //Ensure samples are loaded as well
      refreshComments(stmt, well);
      for(int zoneType = 0; zoneType < zoneTypes.length; zoneType++) {
        refreshZones(stmt, zoneType2IGDType(zoneType), well, 0);
      }
      refreshHeaders(stmt, well);
      refreshEnvs(stmt, well);
      refreshEvents(stmt, well);
      refreshSQPicks(stmt, well);
      refreshIntcoms(stmt, well);
      refreshFaults(stmt, well);
    }
  }

  //Loads all data for this interp once, if connected
  void load(Well well) throws SBException, SQLException {
    // Offline, nothing is loaded and the flag stays false. loaded is set only after every step
    // succeeds, so a failure partway makes the next call repeat all steps.
    if(!loaded && sbDb.isConnected()) {
      System.out.println(well + " : " + this + " : LOADING...");
      System.out.println("Loading interp zones...");
      for(int zoneType = 0; zoneType < zoneTypes.length; zoneType++) {
        loadZones(zoneType2IGDType(zoneType), well);
      }
      System.out.println("Loading headers...");
      loadHeaders(well.wellID);
      System.out.println("Loading interp comments...");
      loadComments((char) 0, well);
      System.out.println("Loading interp envs...");
      loadEnvs(well);
      System.out.println("Loading interp events...");
      loadEvents(well);
      System.out.println("Loading sequence picks...");
      loadSQPicks(well);
      System.out.println("Loading interval comments...");
      loadIntcoms(well);
      System.out.println("Loading faults...");
      loadFaults(well);
      loaded = true;
    }
  }

  synchronized void refreshEvents(Statement stmt, Well well) throws SQLException, SBException {
    // Events never loaded are left alone, and in that case the LOC is not checked either.
    if(!loaded || events == null) {
      return;
    }
    String sql = "SELECT ev_id,samp_id,ev_type,updated ";
    sql += " FROM " + sbDb.DBTableName("EVENTS") + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
    sql = sbDb.modQuery(sql);
    ResultSet rs = stmt.executeQuery(sql);
    WellEvent we = null;
    HashSet<String> eventKeys = new HashSet<String>();
    while(rs.next()) {
      int evID = rs.getInt("ev_id");
      int sampID = rs.getInt("samp_id");
      SBEvent.EventType type = SBEvent.EventType.getType(rs.getString("ev_type"));
      // Events are matched on sample ID, event ID and type name, e.g. sample 12 and event 305 give
      // "12,305," followed by the type name.
      String key = "" + sampID + "," + evID + "," + type.name();
      eventKeys.add(key);
      Date updated = rs.getTimestamp("updated");
      boolean have = false;
      for(WellEvent ev : events) {
        String eventKey = "" + ev.getSampID() + "," + ev.getEvent().getEvID() + "," + ev.getTypeObj().name();
        if(eventKey.equals(key)) { //Key matches: now update only if changed
          have = true;
          // A row with no timestamp is never reloaded once held.
          if(updated != null) {
            if(ev.getUpdated() == null || updated.after(ev.getUpdated())) {
              // Only rows with a non-null timestamp newer than the held copy are reloaded. When
              // several events change, only the last one is passed to the observers.
              we = WellEvent.load(sbDb, well, interpID, evID, sampID, type, ev);
            }
          }
          break;
        }
      }
      if(!have) {
        WellEvent newEvent = WellEvent.load(sbDb, well, interpID, evID, sampID, type, null);
        insertEvent(newEvent);
        we = newEvent;
      }
    }
    // Events added above are already in the list, so a row count below the list size means some
    // in-memory events no longer have a database row. Duplicate keys in the result collapse in the
    // set.
    if(eventKeys.size() < events.size()) {
      for(Iterator<WellEvent> it = events.iterator(); it.hasNext();) {
        WellEvent ev = it.next();
        String eventKey = "" + ev.getSampID() + "," + ev.getEvent().getEvID() + "," + ev.getTypeObj().name();
        if(!eventKeys.contains(eventKey)) {
          it.remove(); //No longer in database
          // A changed or added event takes precedence over a removed one as the object sent to the
          // observers.
          if(we == null) {
            we = ev;
          }
        }
      }
    }
    if(we != null) {
      this.setChanged();
      notifyObservers(we);
    }
    //Do LOC
    sql = "SELECT updated ";
    sql += " FROM " + sbDb.DBTableName("LOC") + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
    sql = sbDb.modQuery(sql);
    rs = stmt.executeQuery(sql);
    boolean notify = false;
    if(rs.next()) {
      // A LOC row with none in memory creates one. A LOC missing from the database is never
      // cleared from memory here.
      if(loc == null) {
        loc = new LOC(sbDb, well.wellID, interpID);
        notify = true;
      } else {
        Date updated = rs.getTimestamp("updated");
        if(updated != null) {
          // Only a strictly newer timestamp replaces the LOC.
          if(updated.after(loc.getUpdated())) { //Need to update: replace old
            System.out.println("Creating new LOC in wellInterp");
            loc = new LOC(sbDb, well.wellID, interpID);
            notify = true;
          }
        }
      }
    }
    if(notify) {
      this.setChanged();
      System.out.println("Notifying in wellInterp.refresh");
      notifyObservers(loc);
    }
  }

  //Loads events and LOC for this interp
  public void loadEvents(Well well) throws SQLException, SBException {
    loadEvents(well, null);
  }

  //Loads events and LOC for this interp
  void loadEvents(Well well, List composites) throws SQLException, SBException {
    // Any event already in memory skips the whole load, including the LOC query below.
    if(getEvents().size() > 0) {
      return;
    }
    String sql = "SELECT ev_id,samp_id,ev_type,disc_id,analyst,qualifier,comments,source,company," + Audit.sqlFieldString();
    sql += " FROM " + sbDb.DBTableName("EVENTS") + " WHERE interp_id=" + interpID + " AND well_id=" + well.wellID;
    sql = sbDb.modQuery(sql);
    Statement stmt = sbDb.getDatabase().createStatement();
    try {
      ResultSet rs = stmt.executeQuery(sql);
      while(rs.next()) {
        WellEvent.Builder builder = new WellEvent.Builder();
        builder.event(sbDb.getSBEvent(rs.getInt("ev_id")));
        builder.sample(well.getSample(rs.getInt("samp_id")));
        builder.type(SBEvent.EventType.getType(rs.getString("ev_type")));
        String discID = rs.getString("disc_id");
        if(discID != null) {
          // Only the first character of disc_id selects the discipline.
          builder.discID(Discipline.getDisc(discID.charAt(0)));
        }
        builder.analyst(rs.getInt("analyst"));
        builder.qualifier(rs.getString("qualifier"));
        builder.comments(rs.getString("comments"));
        builder.source(rs.getString("source"));
        builder.company(rs.getString("company"));
        builder.audit(new Audit(rs));
        builder.status = SbugsStatus.STORED;
        // A row that fails to build is reported and skipped, and the remaining rows still load.
        try {
          insertEvent(builder.build(sbDb));
        } catch(RuntimeException re) {
          SB.showStackError("Error loading well event: " + re.getMessage(), re);
        }
      }
      sql = "SELECT std_id,red,green,blue,linewidth," + Audit.sqlFieldString() + " FROM " + sbDb.DBTableName("LOC");
      sql += " WHERE interp_id=" + interpID + " AND well_id=" + well.wellID;
      sql = sbDb.modQuery(sql);
      rs = stmt.executeQuery(sql);
      // Only the first LOC row is used.
      if(rs.next()) {
        int stdID = rs.getInt("std_id");
        int r = rs.getInt("red");
        int g = rs.getInt("green");
        int b = rs.getInt("blue");
        // Color rejects components outside 0–255 with IllegalArgumentException, which escapes this
        // method.
        Color colour = new Color(r, g, b);
        float linewidth = rs.getFloat("linewidth");
        loc = new LOC(sbDb, stdID, interpID, well.wellID, colour, linewidth, new Audit(rs));
      }
    } finally {
      stmt.close();
    }
  }

     /**
     *
     * @param sample
     * @param event
     * @param type
     * @param comments
     * @return The WellEvent that was added
     * @throws util.SBException
     * @throws java.sql.SQLException
     * @throws util.InvalidFieldException if the event already exists
     */
    public WellEvent addEvent(Well well, Sample sample, SBEvent event, SBEvent.EventType type,
            Discipline discID, String analyst, String comments, String qualifier, String source,
            String company) throws SBException, SQLException, InvalidFieldException {
        WellEvent evt;
        // The list is in depth order and a duplicate must share the sample, so the scan stops at
        // the first deeper event. Duplicates match on sample ID, event ID and the identical type
        // object.
        for (WellEvent we : getEventsByDepth()) {
            if ((we.getSampID() == sample.getSampID())
                    && (we.getSbEvent().getEvID() == event.getEvID())
                    && (we.getTypeObj() == type)) {
                throw new InvalidFieldException(
                        "Event '" + we + "' already exists");
            } else if (we.getSample().getDepth() > sample.getDepth()) {
                break;
            }
        }
        // there was no prior entry for this event so add it to the collection:
        WellEvent.Builder builder = new WellEvent.Builder();
        builder.type(type).sample(sample).event(event).discID(discID);
        builder.analyst(sbDb.getUserID(analyst));
        builder.comments(comments).qualifier(qualifier).source(source).company(company);
        evt = builder.build(sbDb, well.getWellID(), interpID);
        insertEvent(evt);
        // Observers are not notified here. generateEventsFromComments notifies once after all its
        // additions.
        setChanged();

        return evt;
    }

    public WellEvent updateEvent(WellEvent original, WellEvent.Builder builder, int wellID) throws InvalidFieldException, SQLException, SBException {
        // check that no other events now overlap with this one
        for (WellEvent we : getEventsByDepth()) {
            // The event being edited is excluded, so keeping its key unchanged is not a clash.
            if ((we != original) && (we.getSampID() == builder.getSample().getSampID())
                    && (we.getSbEvent().getEvID() == builder.getSBEvent().getEvID())
                    && (we.getCharType() == builder.getType())) {
                throw new InvalidFieldException("This event already exists");
            } else if (we.getSample().getDepth() > builder.getSample().getDepth()) {
                break;
            }
        }
        // delete the original from the database
        original.delete(wellID, interpID);

        WellEvent newWE = builder.build(sbDb, wellID, interpID);

        // The original leaves the list before the replacement is inserted, so insertEvent's
        // duplicate check cannot trip on it. The list is non-null here because getEventsByDepth
        // created it.
        events.remove(original);
        insertEvent(newWE);
        setChanged();
        return newWE;
    }

    public void deleteEvent(WellEvent evt, int wellID) throws SQLException, SBException {

        if (evt == null) {
            throw new IllegalArgumentException("Illegal arguments to delete event from well " + wellID + (evt == null ? " (event is null)" : ""));
        }

        // In workspace mode (not connected) only the in-memory list changes. The well ID check
        // applies only when connected.
        if (sbDb != null && sbDb.isConnected()) {
            if (wellID < 1) {
                throw new IllegalArgumentException("Illegal arguments to delete event from well ID: " + wellID + (evt == null ? " (event is null)" : ""));
            } else {
                evt.delete(wellID, interpID);
            }
        }
        events.remove(evt);
        this.setChanged();
    }

    public void deleteEvents(int wellID) throws SQLException {
        String sql = "DELETE FROM " + sbDb.DBTableName("EVENTS")
                + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        Statement stat = sbDb.getDatabase().createStatement();
        stat.executeUpdate(sbDb.modQuery(sql));
        stat.close();
        getEvents().clear();
        this.setChanged();
    }

    /**
     *  Sorts events into depth order if they are not already in this order.
     */
    void sortEventsByDepth() throws SBException {
        boolean done = false;
        while (!done) {
            done = true;
            for (int i = 1; i < events.size(); ++i) {
                WellEvent next = events.get(i);
                WellEvent previous = events.get(i - 1);
                if ((next.getSample() == null || previous.getSample() == null)) {
                    throw new SBException("Null sample encountered during events sort");
                } else if (next.getSample().getDepth('M') < previous.getSample().getDepth('M')) {
                    // Adding at i-1 shifts the old next to i+1, which remove then drops. For
                    // example, [A(10), B(5)] becomes [B, A, B] and then [B, A]. The scan restarts
                    // after each move.
                    events.add(i - 1, next);
                    events.remove(i + 1);
                    done = false;

                    // restart the scan after moving an event
                    break;
                }
            }
        }
    }

    /**
     * Put event in it's proper place in the interpretation.
     * @param event event to be inserted
     */
    void insertEvent(WellEvent event) throws SBException {
        if (event == null || event.getSample() == null) {
            throw new IllegalArgumentException("Attempt to insert null event or event with null sample: " + event);
        }

        // this will make sure events aren't null;
        getEvents();

        int index = 0;
        for (WellEvent we : events) {
            // Only events whose sample ID and event ID are both positive count as duplicates, so
            // events with unset IDs may repeat.
            if (event.getSampID() == we.getSampID()
                    && event.getEvent().getEvID() == we.getEvent().getEvID()
                    && event.getTypeObj() == we.getTypeObj()
                    && event.getSampID() > 0 && event.getEvent().getEvID() > 0) {
                throw new SBException("Attempt to insert duplicate event: " + event);
            } else if ((event.getSortEntry().compareToIgnoreCase(we.getSortEntry())) < 0) {
                events.add(index, event);
                this.setChanged();
                return;
            }
            ++index;
        }

        // fell through so add to end
        events.add(event);
        this.setChanged();
    }

    /**
     * Copy an event of a database well into this workspace interpretation.
     * @param dbEvent the event to be copied
     * @param db {@link SBdb }  of database well from which the copy is to be made.
     * @param wsWell the workspace well that holds the copied samples
     */
    void copyToWorkspace(WellEvent dbEvent, SBdb db, Well wsWell) throws SQLException, SBException {
        // Copying to the workspace is allowed only while sbDb is disconnected; copyToDatabase
        // requires the opposite.
        if (sbDb.isConnected()) {
            throw new IllegalStateException("Attempt to copy WellEvent to workspace when connected");
        }

        WellEvent.Builder eventBuilder = WellEvent.Builder.copyOf(dbEvent);

        Audit audit = new Audit(dbEvent.getAudit());

        audit.fillWorkspace(db, sbDb);
        eventBuilder.audit(audit);

        // The workspace well must already hold a sample with the same sample ID.
        Sample wellSample = wsWell.getSample(dbEvent.getSample().getSampID());
        eventBuilder.sample(wellSample);
        eventBuilder.event(sbDb.fillEvent(db, dbEvent.getEvent()));
        int analyst = dbEvent.getAnalyst();
        // An analyst of zero or less means none, so no user is copied.
        if (analyst > 0) {
            //workspace mode, so this method fills the workspace user list:
            sbDb.fillUser(db, analyst);
            eventBuilder.analyst(analyst);
        }

        WellEvent wellEvent = eventBuilder.build(sbDb);
        // The copy is marked STORED and is built without well and interpretation IDs.
        wellEvent.status = SbugsStatus.STORED;
        insertEvent(wellEvent);
    }

    /**
     * Copy a workspace event into this interpretation in the database.
     * The workspace (ws) arg is for use in fetching the choice list
     * ID's from that are linked into the database.
     */
    void copyToDatabase(WellEvent wsEvent, SBdb ws, int wellID) throws SQLException, SBException {
        if (!sbDb.isConnected()) {
            throw new IllegalStateException("Attempt to copy WellEvent to datavase when not connected");
        }

        WellEvent.Builder builder = WellEvent.Builder.copyOf(wsEvent);
        builder.audit(new Audit(sbDb, ws, wsEvent.getAudit()));
        // The sample and event are replaced by their database links.
        builder.sample(wsEvent.getSample().getLink());
        builder.event(wsEvent.getEvent().getLink());
        // the analyst is only linked when one is set
        if (wsEvent.getAnalyst() > 0) {
            // The workspace user is mapped through its link to the database user ID.
            builder.analyst(ws.getUser(wsEvent.getAnalyst()).getLink().getUsrID());
        }
        WellEvent newEvent = builder.build(sbDb, wellID, interpID);
        insertEvent(newEvent);
    }

    /**
     * Return Fault list.
     */
    public List<Fault> getFaults() {
        if (faults == null) {
            faults = new LinkedList<Fault>();
        }
        return faults;
    }

    /** Returns as a List the events contained in this interpretation */
    public List<WellEvent> getEvents() {
        if (events == null) {
            events = new LinkedList<WellEvent>();
        }
        return events;
    }

    public List<WellEvent> getEventsByDepth() {
        getEvents();
        // This sorts the shared list in place and returns it rather than a copy, replacing the
        // sort-entry order kept by insertEvent.
        Collections.sort(events, new WellEventCompareDepth(true));
        return events;
    }

    public void deleteLOC(int wellID) throws SQLException {
        // The database row is removed only when connected; the local LOC is always dropped.
        if (loc != null && sbDb != null && sbDb.isConnected()) {
            loc.delete(wellID, interpID);
            setChanged();
        }
        loc = null;
    }

    /** Get LOC for this interpretation or null. */
    public LOC getLOC() {
        return loc;
    }

    /** Delete node from the LOC and return the edit, or null if there is no connected LOC. */
    public SbugsCompoundEdit deleteLOCNode(LOC.LOCNode node, int wellID) throws SQLException, InvalidFieldException, SBException {
        // Returns null when there is no LOC or no connection.
        if (loc != null && sbDb != null && sbDb.isConnected()) {
            SbugsCompoundEdit edit = loc.deleteNode(wellID, interpID, node);
            setChanged();
            return edit;
        }
        return null;
    }

    public LOC.LOCNodeEdit addLOCNode(int bnd, double depth, double csu, int wellID) throws SQLException, InvalidFieldException {
        // Returns null when there is no LOC or no connection.
        if (loc != null && sbDb != null && sbDb.isConnected()) {
            LOC.LOCNodeEdit edit = loc.addNode(bnd, depth, csu, wellID, interpID);
            setChanged();
            return edit;
        }
        return null;
    }

    /** Load LOC from database */
    public void loadLOC(int wellID) throws SQLException, SBException {
        // An existing LOC is kept, so reloading requires clearing loc first. Only the first row is
        // used, and loc stays null when there is none.
        if (loc != null) // already loaded - nothing to do
        {
            return;
        }
        Statement stmt = sbDb.getDatabase().createStatement();
        String sql = "SELECT std_id,red,green,blue,linewidth," + Audit.sqlFieldString()
                + " FROM " + sbDb.DBTableName("LOC")
                + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        sql = sbDb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            int stdID = rs.getInt("std_id");
            int r = rs.getInt("red");
            int g = rs.getInt("green");
            int b = rs.getInt("blue");
            // Color throws IllegalArgumentException for any component outside 0 to 255.
            Color colour = new Color(r, g, b);
            float lineWidth = rs.getFloat("linewidth");
            loc = new LOC(sbDb, stdID, interpID, wellID, colour, lineWidth, new Audit(rs));
        }
        stmt.close();
    }

    /** Add LOC to this interpretation, with a node for each sample that has an age. */
    public void addLOC(Well well, CompositeStandard cmpStd,
            double csu1,
            double depth1,
            double csu2,
            double depth2)
            throws SBException, SQLException {

        // Only one LOC may exist per interpretation; deriveLOC instead replaces it.
        if (loc != null) {
            throw new IllegalArgumentException("Attempt to create new LOC for well interpretation when it already exists");
        } else {
            loc = new LOC(sbDb, cmpStd, well.wellID, interpID, depth1, depth2, csu1, csu2);
        }

        boolean first = true; // flag to ensure first sample is added

        for (Sample sample : well.getSamples()) {
            if (sample.getAge(interpID) != null
                    // avoid adding nodes for samples with zero ages unless it is first sample
                    && (Math.abs(sample.getAge(interpID).doubleValue()) > 0.002899999963119626 || first)) {
                loc.addNode(sample.getDepth(),
                        sample.getAge(interpID).doubleValue(),
                        3,
                        well.getWellID(), interpID);
                first = false;
            }
        }

        setChanged();
        notifyObservers(loc);
    }

    /** Derive LOC for this interpretation from the zones of the given scheme,
     * replacing the current LOC.
     * @throws IllegalArgumentException if no scheme is selected
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void deriveLOC(IGDScheme scheme, Well well, CompositeStandard cmpStd)
            throws SQLException, SBException {
        if (scheme == null) {
            throw new IllegalArgumentException("No Interpretation Scheme selected");
        }
        List<IGDIntervalZone> zones = getIGDList(scheme.getIGDType(), scheme.getSchID());
        // Starting at -1 means the first zone always gets a top node when its top depth is
        // non-negative.
        double lastDepth = -1.0F;
        double lastCsu = -1.0F;
        // The current LOC is replaced unconditionally, with standard ID 0 when no standard is
        // given. It is stored before any nodes are added.
        loc = new LOC(sbDb, (cmpStd != null ? cmpStd.getStdID() : 0),
                interpID, well.wellID, Color.BLACK, 1.0F);
        loc.store(well.getWellID(), interpID);

        for (IGDIntervalZone zone : zones) {
            if (zone.getSchID() == scheme.getID()) {
                IGDUnit uppUnit = scheme.findUnit(zone.getUppZone());
                IGDUnit lowUnit = scheme.findUnit(zone.getLowZone());
                // Zones whose upper unit is not in the scheme are skipped. A missing lower unit
                // falls back to the upper one.
                if (uppUnit != null) {
                    if (lowUnit == null) {
                        lowUnit = uppUnit;
                    }
                    double lowDepth = zone.getTopSample().getDepth();
                    // A top node is skipped only when this zone starts no deeper than the previous
                    // base and its upper age is within 0.001 of the previous lower age, so
                    // touching zones share one node. For example, a previous base at 1200 with age
                    // 10.5 and a next top at 1200 with age 10.5 adds no top node; a top at 1250
                    // adds one.
                    if (lowDepth > lastDepth
                            || Math.abs(lastCsu - uppUnit.getUage()) > 0.001) {
                        loc.addNode(lowDepth, uppUnit.getUage(),
                                3,
                                well.getWellID(), interpID);
                    }
                    lastDepth = zone.getBaseSample().getDepth();
                    lastCsu = lowUnit.getLage();
                    loc.addNode(lastDepth, lastCsu, 3, well.getWellID(), interpID);
                }
            }
        }
        // setUncf runs only after all nodes exist.
        loc.setUncf(well.getWellID(), interpID);
        this.setChanged();
        notifyObservers(loc);
    }

    public UndoableEdit updateLOCNode(LOC.LOCNode node, double depth, double age, int bnd, int wellID)
            throws SQLException, InvalidFieldException {
        UndoableEdit edit = null;
        try {
            // The LOC must already exist. On SBException the trace is printed and null is
            // returned, and observers are notified either way.
            edit = loc.updateNode(depth, age, bnd, node, wellID, interpID);
        } catch (SBException sbe) {
            sbe.printStackTrace();
        }
        setChanged();
        notifyObservers(loc);
        return edit;
    }

    /** Generate events from base and first occurance of taxa in the list of analysis's that
     * are passed in for the discipline passed in also passed in only samples of selected type
     * are processed.
     * @param incFDO true if events are to be created for FDOs
     * @param incLDO true if events are to be created for LDOs
     * @param incCU true if events are to be generated for CU samples
     * @param incCV true if events are to be generated for Caved
     * @param incCO true if events are to be generated for CO samples
     * @param incSC true if events are to be generated for SC samples
     * @param incOC true if events are to be generated for OC samples
     * @param discs disciplines to use (internal view String)
     * @param std Composite Standard being used to generate these events
     * @param useSynonym if true then check for PreferredSynonyms
     * @return the number of events added
     */
    public int generateEvents(Well well, List<AnalystHeader> suites,
            boolean incFDO, boolean incLDO, boolean incCU,
            boolean incCO, boolean incSC, boolean incOC, String discs,
            boolean incRW, boolean incCV, boolean incQuestionable,
            CompositeStandard std, boolean useSynonym, int synSch,
            List<SBEvent.Builder> nonInserts) throws SQLException, SBException {
        well.loadAnalyses();
        if (std != null) {
            std.loadEvents();
        }
        SBEvent event;
        boolean genTop;
        boolean genBase;
        // first add new events to a temp list so comparisons with
        // existing events are easier (and don't get confused with new)
        // also don't duplicate bases
        HashMap<Integer, Smpdtl> bases = new HashMap<Integer, Smpdtl>();
        // Existing events are copied so new events can be checked against them and against each
        // other. The events list must be non-null here.
        LinkedList<WellEvent> stored = new LinkedList<WellEvent>();
        stored.addAll(events);
        for (Sample sample : well.getSamples()) {
            String type = sample.getType();
            // Only CU, SC, CO and OC samples are considered. incCV filters caved occurrences, not
            // a sample type.
            if ((type.equals("CU") && incCU)
                    || (type.equals("SC") && incSC)
                    || (type.equals("CO") && incCO)
                    || (type.equals("OC") && incOC)) {
                Iterator analysesIter = sample.analyses.iterator();
                while (analysesIter.hasNext()) {
                    Object sd = analysesIter.next();
                    Smpdtl smpdtl = (Smpdtl) sd;
                    // A null suite list accepts all headers. A discipline passes when its ID
                    // occurs anywhere in discs.
                    if ((suites == null || suites.contains(smpdtl.getHeader())) && discs.indexOf(smpdtl.getDiscID()) >= 0) {
                        smpdtl.load(well.wellID);
                        for (TaxonOcc fss : smpdtl.getOccurUnsorted()) {
                            if ((!fss.getReworked() || incRW)
                                    && (!fss.getCaved() || incCV)
                                    && (!fss.getQuestionable() || incQuestionable)) {
                                // Without a standard, every qualifying occurrence is a candidate
                                // for a top or base as the flags allow. With one, only taxa
                                // matching a generate-flagged standard event qualify.
                                genTop = (std == null);
                                if (!incFDO) {
                                    genTop = false;
                                }
                                genBase = (std == null);
                                if (!incLDO) {
                                    genBase = false;
                                }
                                // only see if a composite standard is selected as a template.
                                SBEvent topEvent = null;
                                SBEvent baseEvent = null;
                                if (std != null) {
                                    for (CompositeStandardEvent evt : std.getEvents()) {
                                        Taxon taxon = evt.getEvent().getTaxon();
                                        // Synonyms match by reference identity with the preferred
                                        // term for synSch.
                                        if ((taxon != null && evt.getEvent().isGenerate())
                                                && (taxon.getSpecID() == fss.getSpecID()
                                                || (useSynonym
                                                && taxon == sbDb.getPreferredTerm(synSch, fss.getSpecID())))) {
                                            if (evt.getEvType() == 'F' && incFDO) {
                                                genTop = true;
                                                topEvent = evt.getEvent();
                                            } else if (evt.getEvType() == 'L' && incLDO) {
                                                genBase = true;
                                                baseEvent = evt.getEvent();
                                            }
                                        }
                                    }
                                }
                                // An existing or already generated event for the same taxon (or
                                // its preferred synonym) suppresses that event type. Because
                                // stored grows during the run, each taxon gets its top at the
                                // first qualifying occurrence met.
                                for (WellEvent we : stored) {
                                    if ((we.getEvent().getSpecID() == fss.getSpecID()
                                            || (useSynonym
                                            && (we.getEvent().getTaxon() != null)
                                            && (we.getEvent().getTaxon()
                                            == sbDb.getPreferredTerm(synSch, fss.getSpecID()))))) {
                                        if (we.getCharType() == 'F') {
                                            genTop = false;
                                        } else if (we.getCharType() == 'L') {
                                            genBase = false;
                                        }
                                    }
                                }
                                //now we can generate from the defaults
                                String eventName = fss.getTaxon().toString(false, false);
                                if (genTop) {
                                    if (topEvent == null)
                                    {
                                        topEvent = sbDb.getSBEventGenerate(fss.getTaxon().getSpecID());
                                    }
                                    if (topEvent == null) {
                                        SBEvent.Builder eventBuilder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                                        eventBuilder.desc("Generated from well data").isGenerate(true).isSingle(false);
                                        // the check isn't needed, but it might be interesting to see how often this is the case
                                        event = sbDb.getSBEvent(eventName);
                                        if (event != null) {
                                            nonInserts.add(eventBuilder);
                                            continue;
                                        } else {
                                            topEvent = sbDb.addSBEvent(eventBuilder);
                                        }
                                    }
                                    WellEvent.Builder eventBuilder = new WellEvent.Builder();
                                    eventBuilder.event(topEvent).sample(smpdtl.getSample());
                                    eventBuilder.type(SBEvent.EventType.TOP);
                                    //get the discipline ID from its internal String
                                    eventBuilder.discID(Discipline.getDisc(smpdtl.getDiscID()));
                                    eventBuilder.analyst(sbDb.getUserID(smpdtl.getAnalyst()));
                                    eventBuilder.comments(std != null ? "Generated using: " + std : "");
                                    stored.add(eventBuilder.build(sbDb, well.getWellID(), interpID));
                                }
                                if (genBase) {
                                    if (baseEvent == null)
                                    {
                                        baseEvent = sbDb.getSBEventGenerate(fss.getTaxon().getSpecID());
                                    }
                                    if (baseEvent == null) {
                                        SBEvent.Builder eventBuilder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                                        eventBuilder.desc("Generated from well data").isGenerate(true).isSingle(false);
                                        event = sbDb.getSBEvent(eventName);
                                        if (event != null) {
                                            nonInserts.add(eventBuilder);
                                            continue;
                                        } else {
                                            baseEvent = sbDb.addSBEvent(eventBuilder);
                                        }
                                    }
                                    // don't add to list yet. just memory
                                    // keep only the 'deepest' base
                                    if (bases.get(baseEvent.getEvID()) != null) {
                                        bases.remove(baseEvent.getEvID());
                                    }
                                    bases.put(baseEvent.getEvID(), smpdtl);
                                }
                            }
                        }
                    }
                }
            }
        }
        // now add the bases
        Set<Map.Entry<Integer, Smpdtl>> baseSet = bases.entrySet();
        for (Map.Entry entry : baseSet) {
            Smpdtl smpdtl = (Smpdtl) entry.getValue();
            WellEvent.Builder eventBuilder = new WellEvent.Builder();
            eventBuilder.event(sbDb.getSBEvent((Integer) entry.getKey())).sample(smpdtl.getSample());
            eventBuilder.type(SBEvent.EventType.BASE);
            //get the discipline ID from its internal String
            eventBuilder.discID(Discipline.getDisc(smpdtl.getDiscID()));
            eventBuilder.analyst(sbDb.getUserID(smpdtl.getAnalyst()));
            eventBuilder.comments(std != null ? "Generated using: " + std : "");
            stored.add(eventBuilder.build(sbDb, well.getWellID(), interpID));
        }
        // The count is taken before events is cleared. Rebuilding through insertEvent leaves
        // everything in sort-entry order and throws SBException on a duplicate.
        int nAdded = stored.size() - events.size();
        events.clear();
        for (WellEvent we : stored) {
            insertEvent(we);
        }
        return nAdded;
    }

    public void generateEventsFromComments(List<Biocom> toUse, CompositeStandard cmpStd, Well well) throws SBException, SQLException, InvalidFieldException {
        if (toUse.isEmpty()) {
            return;
        }
        // Every comment used must belong to this interpretation's comment list.
        if (!comments.containsAll(toUse)) {
            throw new IllegalStateException("Using wrong interp to parse events");
        }
        HashMap<String, CompositeStandardEvent> map = new HashMap<String, CompositeStandardEvent>();
        // abbreviated two-word names: first initial, ". ", then the second word
        HashMap<String, CompositeStandardEvent> abrMap = new HashMap<String, CompositeStandardEvent>();

        cmpStd.loadEvents();
        for (CompositeStandardEvent e : cmpStd.getEvents()) {
            String name = e.getEvent().getName().toUpperCase();
            map.put(name, e);
            String[] split = name.split(" ");
            if (split.length == 2) {
                // For example, the name "ALPHA BETA" is also keyed as "A. BETA". Names of any
                // other word count get no abbreviation.
                abrMap.put(split[0].charAt(0) + ". " + split[1], e);
            }
        }
        WellEvent notifier = null;
        for (Biocom biocom : toUse) {
            // Comment text holds comma-separated tokens. The first word of each token must parse
            // as an event type, and the rest, uppercased, names the event.
            String[] tokens = biocom.getText().split(",");
            for (String token : tokens) {
                token = token.trim();
                String[] smallTokens = token.split(" ");
                if (smallTokens.length < 2) {
                    continue;
                }
                SBEvent.EventType type = SBEvent.EventType.parseType(smallTokens[0]);
                if (type == null) {
                    continue;
                }
                // this will check that the event is in the composite standard:
                token = token.substring(smallTokens[0].length()).trim().toUpperCase();
                // Matching tries an exact full name, then an exact abbreviation, then a prefix of
                // a full name, then a prefix of an abbreviation. Prefix matches follow HashMap
                // iteration order, so which of several candidates wins is unspecified.
                CompositeStandardEvent e = map.get(token.trim());
                if (e == null) {
                    e = abrMap.get(token);
                }

                searchMap:
                {
                    if (e == null) {
                        // try less exact
                        Iterator mapIter = map.keySet().iterator();
                        while (mapIter.hasNext()) {
                            String key = (String) mapIter.next();
                            if (key.startsWith(token)) {
                                e = map.get(key);
                                break searchMap;
                            }
                        }
                    }
                }
                // single char abbreviation:
                searchAbr:
                {
                    if (e == null) {
                        Iterator abrIter = abrMap.keySet().iterator();
                        while (abrIter.hasNext()) {
                            String abr = (String) abrIter.next();
                            if (abr.startsWith(token)) {
                                e = abrMap.get(abr);
                                break searchAbr;
                            }
                        }
                    }
                }
                if (e != null) {
                    // A duplicate makes addEvent throw InvalidFieldException out of this method,
                    // leaving the events added from earlier tokens in place.
                    notifier = this.addEvent(well,
                            biocom.getSample(), e.getEvent(), type,
                            null, null,
                            "Generated from comments", null, null, null);
                    System.out.println("Added event: " + notifier);
                }
            }
        }
        // A single notification carries the last event added; addEvent already marked the change.
        if (notifier != null) {
            this.notifyObservers(notifier);
        }
    }

    /**
     * Deletes the sample ages of this interpretation in the well.
     */
    public void deriveSampleAges(Well well, CompositeStandard cmpStd, char displayUnits) throws SQLException, SBException {
        List<Sample> samples = well.getSamples();
        well.deleteSampleAges(interpID);
        for (Sample sample : samples) {
        }
    }

    /**
     * Get a List of {@link Intcom}s in this interpretation.
     */
    public List<Intcom> getIntcoms() {
        if (intcoms == null) {
            intcoms = new LinkedList<Intcom>();
        }
        return intcoms;
    }

    /**
     * Get a List of {@link SQPick}s in this interpretation.
     */
    public List<SQPick> getSQPicks() {
        if (picks == null) {
            picks = new LinkedList<SQPick>();
        }
        return picks;
    }

    /** Return a list of the picks in this {@link WellInterp} whose surface has scheme ID 'schID'. */
    public List<SQPick> getSQPicks(int schID) {
        // A new list is returned, so changing it does not alter the picks.
        LinkedList<SQPick> p = new LinkedList<SQPick>();
        for (SQPick pick : this.getSQPicks()) {
            if (pick.getSurface().getSchID() == schID) {
                p.add(pick);
            }
        }
        return p;
    }

    // Refresh the list of picks if new ones have been recorded (from other refresh)
    // by loading any new picks from the DB.
    synchronized void refreshSQPicks(Statement stat, Well well) throws SQLException, SBException {
        // Nothing is refreshed until the interpretation is loaded and picks exist.
        if (!loaded || picks == null) {
            return;
        }

        String sql = "SELECT samp_id,surface_id,updated ";
        sql += " FROM " + sbDb.DBTableName("SQPICK")
                + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
        sql = sbDb.modQuery(sql);
        ResultSet rs = stat.executeQuery(sql);
        SQPick notifier = null;

        // set of keys of the form "sampID|surfaceID"
        HashSet<String> keys = new HashSet<String>();

        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            int surfaceID = rs.getInt("surface_id");
            // For example, sample 12 and surface 7 give the key "12|7".
            String key = "" + sampID + "|" + surfaceID;
            keys.add(key);
            Date time = rs.getTimestamp("updated");

            // look for matching pick
            boolean found = false;
            for (SQPick p : picks) {
                String oKey = "" + p.getSampID() + "|" + p.getSurfaceID();
                if (oKey.equals(key)) {
                    found = true;
                    // reload if the remote copy is newer or the local one has no update time
                    if (time != null && (p.getUpdated() == null || time.after(p.getUpdated()))) {
                        p = SQPick.load(sbDb, well, interpID, p.getSampID(), p.getSurfaceID(), p);
                        notifier = p;
                    }
                    break;
                }
            }
            if (!found) {
                notifier = SQPick.load(sbDb, well, interpID, sampID, surfaceID, null);
                insertPick(notifier);
            }
        }

        // Every remote row now has a local pick, because missing ones were inserted above. More
        // local picks than remote keys therefore means some local pick was deleted remotely. For
        // example, 3 remote rows against 4 local picks means one removal.
        if (keys.size() < picks.size()) {
            // not all local entries were found, therefore at least one deletion occured
            for (Iterator<SQPick> it = picks.iterator(); it.hasNext();) {
                SQPick o = it.next();
                String oKey = "" + o.getSampID() + "|" + o.getSurfaceID();
                if (keys.contains(oKey)) {
                    continue;
                }
                // if we get here then the local entry has been deleted remotely
                it.remove();
                // A deletion becomes the notifier only when no load has already set one.
                if (notifier == null) {
                    notifier = o;
                }
            }

        }

        if (notifier != null) {
            setChanged();
            notifyObservers(notifier);
        }
    }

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
		sql += " FROM " + sbDb.DBTableName("FAULTS") + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
		sql = sbDb.modQuery(sql);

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
					Fault fault = new Fault(sbDb, well, interpID, sampID);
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
				notifier = new Fault(sbDb, well, interpID, sampID);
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
		sql += " FROM " + sbDb.DBTableName("INTCMMNTS") + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
		sql = sbDb.modQuery(sql);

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
					o = Intcom.load(sbDb, well.wellID, interpID, topDepth, o);
					notifier = o;
				}
				break;
			}
			//  insert a new comment
			if (!found)
			{
				notifier = Intcom.load(sbDb, well.wellID, interpID, topDepth, null);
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

		Intcom.load(intcoms, sbDb, well.wellID, interpID);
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
		sql += " FROM " + sbDb.DBTableName("SQPICK") + " p, " + sbDb.DBTableName("SURFACE") + " s " +
						" WHERE interp_id=" + interpID + " AND well_id=" + well.wellID +
						" AND s.surface_id=p.surface_id";
		sql = sbDb.modQuery(sql);
		Statement stmt = sbDb.getDatabase().createStatement();

		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next())
		{
			int sampID = rs.getInt("samp_id");
			int schID = rs.getInt("sch_id");
			IGDScheme scheme = sbDb.getIGDScheme(schID);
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
				SQPick pick = new SQPick.Builder(sbDb, surface, well.getSample(sampID), bnd).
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
		sql += " FROM " + sbDb.DBTableName("FAULTS") +
						" WHERE interp_id=" + interpID + " AND well_id=" + well.wellID;
		sql = sbDb.modQuery(sql);
		Statement stmt = sbDb.getDatabase().createStatement();

		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next())
		{
			int sampID = rs.getInt("samp_id");
			int faultThrow = rs.getInt("throw");
			String label = rs.getString("label");
			Fault fault = new Fault(sbDb, well.getSample(sampID), faultThrow, label, new Audit(rs));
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
		if (sbDb != null && sbDb.isConnected())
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
		String sql = "DELETE FROM " + sbDb.DBTableName("SQPICK") + " WHERE interp_id=" +
						interpID + " AND well_id=" + wellID;
		Statement stmt = sbDb.getDatabase().createStatement();
		// The database delete runs before the cache is cleared, so a failed delete leaves the
		// cached picks intact.
		stmt.executeUpdate(sbDb.modQuery(sql));
		stmt.close();
		getSQPicks().clear();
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
		if (sbDb != null && sbDb.isConnected())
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
		String sql = "DELETE FROM " + sbDb.DBTableName("FAULTS") + " WHERE interp_id=" +
						interpID + " AND well_id=" + wellID;
		Statement stmt = sbDb.getDatabase().createStatement();
		stmt.executeUpdate(sbDb.modQuery(sql));
		stmt.close();
		getFaults().clear();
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
		SQPick.Builder pickBuilder = new SQPick.Builder(sbDb, surface, sample, bndInt).informalName(informal).
						questionable(questionable);
		SQPick pick;
		// Without a connection the pick is built in memory only and nothing is written to the
		// database.
		if (sbDb != null && sbDb.isConnected())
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
		SQPick newPick = new SQPick.Builder(sbDb, surface, sample, bndInt).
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
		Fault fault = new Fault(sbDb, sample, well.getWellID(), faultThrow, label, interpID);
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

		Fault newFault = new Fault(sbDb, sample, well.getWellID(), faultThrow, label, interpID);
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
							bc.getAnalyst() == sbDb.getUser(analyst).getUsrID())
			{
				throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
			}
		}

		//  delete the original and insert the updated version
		biocom.delete(wellID, interpID);

		Biocom b = new Biocom.Builder(sbDb, discID, sbDb.getUser(analyst).getUsrID(), topSample, text).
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

		if (sbDb != null && sbDb.isConnected())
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
		String sql = "DELETE FROM " + sbDb.DBTableName("BCMMNTS") + " WHERE interp_id=" +
						interpID + " AND well_id=" + wellID + " AND disc_id='" + discID + "'";
		Statement stmt = sbDb.getDatabase().createStatement();
		stmt.executeUpdate(sbDb.modQuery(sql));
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
		if (sbDb != null && sbDb.isConnected())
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
		sbDb.commit();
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
					z.setTopBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					//  spot zones keep matching top and base boundary types
					if (z.isSpotZone())
					{
						z.setBaseBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					}
				}
				//  zone whose base is the edited top => match the edited top boundary type
				if (z.getBaseID() == builder.topSample.getSampID() && z.getBaseBndInt() != builder.getTopBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setBaseBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					if (z.isSpotZone())
					{
						z.setTopBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getTopBndInt());
					}
				}
				//  zone with the same base sample => match the edited base boundary type
				if (z.getBaseID() == builder.baseSample.getSampID() && z.getBaseBndInt() != builder.getBaseBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setBaseBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					if (z.isSpotZone())
					{
						z.setTopBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					}
				}
				//  zone whose top is the edited base => match the edited base boundary type
				if (z.getTopID() == builder.baseSample.getSampID() && z.getTopBndInt() != builder.getBaseBndInt() &&
								(!z.isSpotZone() || z.isSpotZone() && z.getTopBndInt() == z.getBaseBndInt()))
				{
					z.setTopBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					if (z.isSpotZone())
					{
						z.setBaseBnd(sbDb, well.wellID, interpID, builder.igdType, builder.getBaseBndInt());
					}
				}
			}
		}

		setChanged();

		return zone;
	}

    /**
     * Update the position of an interval boundary.
     *
     * @param oldSample  The position we are dragging from
     * @param newSample  The position being dragged to
     * @param wellID     ID of well that we are dragging on
     * @param igdType    IGD_BIO etc
     * @param schID      scheme ID if lithostrat
     * @return an edit recording the change
     * @throws InvalidFieldException if new interval has no thickness or would overlap an existing interval
     * @throws SBException           if other error in new interval
     * @throws SQLException          if database operation fails
     */
    public UndoableEdit updateIntervalBoundary(Sample oldSample, Sample newSample,
                                               int wellID, int igdType, int schID)
            throws InvalidFieldException, SBException, SQLException {
        IGDIntervalZone moveTop;
        IGDIntervalZone moveBase;

        // Tell which direction the move is in
        boolean moveDown = (newSample.getDepth() - oldSample.getDepth()) > 0;

        Iterator<IGDIntervalZone> zoneIterator = getIGDList(igdType, schID).iterator();

        // Find the zones we have to move, one per hierarchy level
        IGDIntervalZone[] moveTops = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
        IGDIntervalZone[] moveBases = new IGDIntervalZone[IGDIntervalZone.getNHier(igdType, true)];
        while (zoneIterator.hasNext()) {
            IGDIntervalZone zone = zoneIterator.next();
            // all tops being moved down are distinct; they are either a single interval
            // or an internal top, but never both a top and a base (since that would imply
            // that they are the same interval)
            // So for moving down: the tops moved are only those that are below the new position of the
            // top and are either internal tops or (if a single interval) and top and bases
            // For moving up: the bases moved are only those that are above the new position of
            // the base, and either internal bases or, (if a single interval) also tops
            if (zone.getTopSample() == oldSample &&
                    (zone.getTopSample() != zone.getBaseSample() || !moveDown) &&
                    zone.getBaseSample().getDepth() > newSample.getDepth()) {
                // A zone's top is moved only if its base stays below the new position, so the zone
                // keeps some thickness. A single-sample zone (top equals base) is moved by its top
                // only when dragging up. The array slot is hier - 1, so hier must run from 1 to
                // getNHier. If two zones match at one level, the later one in the list replaces
                // the earlier.
                moveTops[zone.getHier() - 1] = zone;
            }
            if (zone.getBaseSample() == oldSample &&
                    (zone.getTopSample() != zone.getBaseSample() || moveDown) &&
                    zone.getTopSample().getDepth() < newSample.getDepth()) {
                // This mirrors the top rule. A base is moved only if the zone's top stays above
                // the new position. A single-sample zone is moved by its base only when dragging
                // down, so it is never picked as both a top and a base.
                moveBases[zone.getHier() - 1] = zone;
            }
        }
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Update interval boundary");

        try {
            // Now we know which ones need to be updated, move the boundaries
            for (int i = 0; i < moveTops.length; i++) {
                moveTop = moveTops[i];
                moveBase = moveBases[i];
                if (moveTop == null && moveBase == null) {
                    continue;
                }

                // If exactly one edge at this level moves, updateInterval is used, which checks
                // for overlap and copies the boundary type from neighbours. If both move, the
                // boundary shared by two adjacent zones moves, and neither an overlap check nor
                // boundary matching is done.
                if (((moveTop != null) ^ (moveBase != null))) {
                    if (moveTop != null) {
                        edit.addEdit(
                                updateInterval(moveTop,
                                        IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample()),
                                        wellID));
                    } else {
                        edit.addEdit(
                                updateInterval(moveBase,
                                        IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample),
                                        wellID));
                    }
                } else {
                    SbugsCompoundEdit edit2 = new SbugsCompoundEdit("Update interval boundary");
                    if (moveDown) {
                        // When moving down, the lower zone (moveTop) shrinks and the upper zone
                        // (moveBase) grows. The new top may equal the old base, giving a
                        // single-sample zone, but it may not go past it.
                        if (newSample.getDepth() > moveTop.getBaseSample().getDepth()) {
                            throw new InvalidFieldException("New top is below base");
                        }
                        // The shrinking zone is queued before the growing one, so once edit2
                        // applies its edits in order, the two zones never overlap.
                        edit2.addEdit(new ZoneEdit(wellID, moveTop,
                                IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample())));
                        edit2.addEdit(new ZoneEdit(wellID, moveBase,
                                IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample)));
                    } else { // moving up
                        // When moving up, the upper zone (moveBase) shrinks first, and its new
                        // base may not rise above its own top.
                        if (newSample.getDepth() < moveBase.getTopSample().getDepth()) {
                            throw new InvalidFieldException("New base is above top");
                        }
                        edit2.addEdit(new ZoneEdit(wellID, moveBase,
                                IGDIntervalZone.Builder.copyOf(moveBase, moveBase.getTopSample(), newSample)));
                        edit2.addEdit(new ZoneEdit(wellID, moveTop,
                                IGDIntervalZone.Builder.copyOf(moveTop, newSample, moveTop.getBaseSample())));
                    }
                    // Apply both boundary moves
                    edit2.doEdits();
                    edit.addEdit(edit2);
                }
            }

        } catch (InvalidFieldException e) {
            // Rolls back the edits already applied when the compound edit reports it can, then
            // rethrows the same exception, so the caller gets no edit back.
            if (edit.canRedo()) edit.undo();
            throw e;
        } catch (SBException e) {
            if (edit.canRedo()) edit.undo();
            throw e;
        } catch (SQLException e) {
            if (edit.canRedo()) edit.undo();
            throw e;
        }
        // Closes the compound edit, so the whole drag across every hierarchy level comes back as
        // one undoable step.
        edit.end();
        return edit;
    }

    // Updates a single interval, matching the boundary type of the moved edge
    // to any neighbouring zone sharing that sample
    private ZoneEdit updateInterval(IGDIntervalZone original, IGDIntervalZone.Builder newZoneBuilder, int wellID)
            throws SQLException, InvalidFieldException, SBException {

        // Boundaries are not checked here, because the boundary type of the moved edge is
        // overwritten from the neighbours below.
        checkOverlap(newZoneBuilder, original, false);

        // find which edge has moved
        Boolean topSample = null;

        // Samples are compared by identity. If neither edge refers to a different Sample object,
        // topSample stays null and no boundary type is copied.
        if (newZoneBuilder.topSample != original.getTopSample()) topSample = true;
        else if (newZoneBuilder.getBaseSample() != original.getBaseSample()) topSample = false;

        if (topSample != null) {
            // For igdType 4 the list is fetched per scheme ID. For other types scheme 0 is used.
            List<IGDIntervalZone> zones = getIGDList(original.igdType, original.igdType == 4 ? original.getSchID() : 0);

            for (IGDIntervalZone zone : zones) {
                if (zone == original) continue;

                Sample builderSample = topSample ? newZoneBuilder.topSample : newZoneBuilder.baseSample;
                int builderBnd = topSample ? newZoneBuilder.getTopBndInt() : newZoneBuilder.getBaseBndInt();

                // Any other zone touching the moved edge at the same sample sets that edge's
                // boundary type. If several zones touch it, the last one in the list wins.
                if (zone.getTopSample() == builderSample && zone.getTopBndInt() != builderBnd) {
                    if (topSample) newZoneBuilder.topBnd(zone.getTopBndInt()); else newZoneBuilder.baseBnd(zone.getTopBndInt());
                }
                if (zone.getBaseSample() == builderSample && zone.getBaseBndInt() != builderBnd) {
                    if (topSample) newZoneBuilder.topBnd(zone.getBaseBndInt()); else newZoneBuilder.baseBnd(zone.getBaseBndInt());
                }
            }

        }
        ZoneEdit edit = new ZoneEdit(wellID, original, newZoneBuilder);
        edit.doEdit();
        return edit;
    }

    // Assumes that the new zone being updated has valid boundaries
    // (i.e. that the samples exist)
    public void checkOverlap(IGDIntervalZone.Builder zone, IGDIntervalZone original, boolean checkBoundaries)
            throws InvalidFieldException, SBException, SQLException {
        List zones = getIGDList(zone.igdType, 0);
        checkOverlap(zones, zone, original, checkBoundaries);
    }

    public static IGDIntervalZone checkOverlap(
            List<IGDIntervalZone> zones, IGDIntervalZone.Builder zone, IGDIntervalZone original,
            boolean checkBoundaries)
            throws InvalidFieldException, SBException, SQLException {
        if (zone.topSample == null || zone.baseSample == null)
            throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);
        // Depths are taken in metres and truncated to whole centimetres before comparing. For
        // example, 12.345 m becomes 1234, so depths less than 1 cm apart can compare as equal.
        int nzTD = (int) (zone.topSample.getDepth('M') * 100.0);
        int nzBD = (int) (zone.baseSample.getDepth('M') * 100.0);

        for (int i = 0; i < zones.size(); i++) {
            IGDIntervalZone compareWith = zones.get(i);

            // don't bother with the boundary getting dragged
            if (compareWith == original) continue;

            // only compare zones of the same hierarchy level
            if (compareWith.getHier() != zone.getHier()) continue;

            int cTD = (int) (compareWith.topSample.getDepth('M') * 100.0);
            int cBD = (int) (compareWith.baseSample.getDepth('M') * 100.0);

            // if scheme, only compare within the same scheme
            if (zone.igdType == 4
                    && zone.getSchID() != compareWith.getSchID())
                continue;

            try {
                // Depths compared to 1cm
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                // The overlap error from SB.checkOverlap is rethrown as InvalidFieldException. The
                // message names the new zone and the zone it clashes with.
                throw new InvalidFieldException(
                        "Error inserting interval : " + zone.getName() + " " +
                                sbe.getMessage() + " " + compareWith.toString());
            }

            if (checkBoundaries) {
                // Boundaries shared with a neighbouring zone must be of the same type
                if (cBD == nzTD && compareWith.getBaseBndInt() != zone.getTopBndInt())
                    throw new InvalidFieldException(zone.toString() + " " +
                            "New interval boundary clashes with: " + compareWith.toString());
                // A clash counts only when the two depths are exactly equal after truncating to
                // centimetres.
                if (cTD == nzBD && compareWith.getTopBndInt() != zone.getBaseBndInt())
                    throw new InvalidFieldException(zone.toString() + " " +
                            "New interval boundary clashes with: " + compareWith.toString());
            }

        }
        // The zone is built only after every comparison has passed, so a failed check never
        // produces a zone.
        return zone.build();
    }

    public static IGDIntervalEnv checkOverlap(
            List<IGDIntervalEnv> zones, IGDIntervalEnv.Builder zone, IGDIntervalEnv original,
            boolean checkBoundaries) throws InvalidFieldException, SBException, SQLException {
        if (zone.topSample == null || zone.baseSample == null)
            throw new SBException("Zone passed to checkOverlap has null top/base sample: " + zone);
        int nzTD = (int) (zone.topSample.getDepth('M') * 100.0);
        int nzBD = (int) (zone.baseSample.getDepth('M') * 100.0);

        for (int i = 0; i < zones.size(); i++) {
            IGDIntervalEnv compareWith = zones.get(i);

            // don't bother with the boundary getting dragged
            if (compareWith == original) continue;

            // Environments are compared against every other environment, with no hierarchy or
            // scheme filter.
            int cTD = (int) (compareWith.topSample.getDepth('M') * 100.0);
            int cBD = (int) (compareWith.baseSample.getDepth('M') * 100.0);

            try {
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                throw new InvalidFieldException(
                        "Error inserting interval : " + zone.toString() + " " +
                                sbe.getMessage() + " " + compareWith.toString());
            }
        }
        return zone.build();
    }

    public void checkOverlap(Sample topSample, Sample baseSample, IGDIntervalEnv original)
            throws InvalidFieldException {
        int nzTD = (int) (topSample.getDepth('M') * 100.0);
        int nzBD = (int) (baseSample.getDepth('M') * 100.0);

        for (int i = 0; i < envs.size(); i++) {
            IGDIntervalEnv compareWith = envs.get(i);

            // don't bother with the boundary getting dragged
            if (compareWith == original) continue;

            int cTD = (int) (compareWith.topSample.getDepth('M') * 100.0);
            int cBD = (int) (compareWith.baseSample.getDepth('M') * 100.0);

            try {
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                throw new InvalidFieldException(
                        "Error inserting palaeoenvironment: " +
                                sbe.getMessage() + " " + compareWith.toString());
            }
        }
    }

    /**
     * Check that other and the new version don't overlap
     */
    public void checkOverlap(Intcom.Builder intcomBuilder, Intcom original)
            throws InvalidFieldException {
        // Intcom depths are used as given, with no unit conversion, then truncated to centimetres.
        int nzTD = (int) (intcomBuilder.getTopDepth() * 100.0);
        int nzBD = (int) (intcomBuilder.getBaseDepth() * 100.0);

        for (int i = 0; i < intcoms.size(); i++) {
            Intcom compareWith = intcoms.get(i);

            // don't compare it to itself
            if (compareWith == original) continue;

            int cTD = (int) (compareWith.getTopDepth() * 100.0);
            int cBD = (int) (compareWith.getBaseDepth() * 100.0);

            try {
                SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
            } catch (SBException sbe) {
                String compareWithString;
                // Long descriptions are cut to 89 characters plus "...". For example, a
                // 120-character string appears as its first 89 characters followed by "...".
                if (compareWith.toString().length() > 90) {
                    compareWithString = compareWith.toString().substring(0, 89) + "...";
                } else compareWithString = compareWith.toString();
                throw new InvalidFieldException(
                        "Error inserting interval: " +
                                sbe.getMessage() + " " + compareWithString);
            }
        }
    }

    public void replaceZone(Well well, IGDIntervalZone zone, IGDIntervalZone original) throws SBException, SQLException {
        // Removing first and then inserting puts the replacement in its sorted position rather
        // than where the original was.
        removeZone(original);
        insertZone(zone);

        // Samples in both the old range and the new range are refreshed, both ends included,
        // because a sample may have left the interval or joined it.
        for (Sample sample : well.getSamples()) {
            // need to refresh samples between top and base of both original and new interval
            if ((sample.getDepth() >= zone.getTopSample().getDepth()
                    && sample.getDepth() <= zone.getBaseSample().getDepth())
                    || (sample.getDepth() >= original.getTopSample().getDepth()
                    && sample.getDepth() <= original.getBaseSample().getDepth())) {
                sample.getStratigraphy(this, true);
            }
        }
    }

    /**
     * Delete a zone from the database and from memory
     *
     * @param well Well that it is in
     * @param zone IGDIntervalZone to delete
     */
    public void deleteZone(Well well, IGDIntervalZone zone) throws SQLException, SBException {
        if (well == null || zone == null) {
            throw new IllegalArgumentException("Illegal argument to delete zone: well is " + well + " , zone is " + zone);
        }

        // If it's not a local well
        if (sbDb != null && sbDb.isConnected()) {
            zone.delete(well.getWellID(), interpID);
        }
        removeZone(zone);

        for (Sample sample : well.getSamples()) {
            // need to refresh samples between top and base of the deleted interval
            if (sample.getDepth() >= zone.getTopSample().getDepth()
                    && sample.getDepth() <= zone.getBaseSample().getDepth()) {
                sample.getStratigraphy(this, true);
            }
        }
    }

    /**
     * Delete an environment from the database and from memory.
     *
     * @param env    IGDIntervalEnv to delete
     * @param wellID Well that it is in
     * @throws SQLException if database operation fails
     */

    public void deleteEnv(IGDIntervalEnv env, int wellID) throws SQLException {
        if (env == null) {
            throw new IllegalArgumentException("Illegal argument to deleteEnv: wellID is " + wellID + ", env is " + env);
        }

        if (sbDb != null && sbDb.isConnected()) {
            // A positive well ID is required only when the database delete will actually run.
            if (wellID < 1) {
                throw new IllegalArgumentException("Illegal argument to deleteEnv: wellID is " + wellID + ", env is " + env);
            } else {
                env.delete(wellID, interpID);
            }
        }
        envs.remove(env);
        // This only marks the object as changed. Observers hear nothing until notifyObservers is
        // called.
        setChanged();
    }

    /**
     * Delete all the environments from the database and from memory.
     *
     * @param wellID Well that they are in
     * @throws SQLException if a database operation fails
     */
    public void deleteEnvs(int wellID) throws SQLException {
        // Removes every environment row for this interpretation and well, then clears the
        // in-memory list to match.
        String sql = "DELETE FROM " + sbDb.DBTableName("IGD_ENV") +
                " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        java.sql.Statement stmt = sbDb.getDatabase().createStatement();
        stmt.executeUpdate(sbDb.modQuery(sql));
        stmt.close();
        envs.clear();
        setChanged();
    }

    public void removeZone(IGDIntervalZone zone) {
        List zones = getIGDList(zone.igdType, 0);
        zones.remove(zone);
        setChanged();
    }

    public void remove(IGDIntervalEnv zone) {
        envs.remove(zone);
        setChanged();
    }

    public void remove(Biocom biocom) {
        comments.remove(biocom);
        setChanged();
    }

    public void remove(Intcom intcom) {
        intcoms.remove(intcom);
        setChanged();
    }

    /**
     * Insert an environment into the list of environments for this
     * well interp in memory only.
     *
     * @param zone IGDIntervalEnv to insert.
     */
    public void insertEnv(IGDIntervalEnv zone) {
        // Keeps envs sorted by top depth in metres. A new entry with the same top goes after the
        // existing ones, and one with no top sample is added at the end.
        for (int i = 0; i < envs.size(); i++) {
            IGDIntervalEnv insertPoint = envs.get(i);
            if (zone.topSample == null) {
                break;
            }
            if (zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
                envs.add(i, zone);
                return;
            }
        }
        // If not inserted yet, add at the end of the list
        envs.add(zone);
    }

    /**
     * Keeps zones sorted by top depth. At an equal top, the new zone goes before the first zone
     * whose hierarchy number is the same or higher, so smaller hierarchy numbers come first.
     * Entries without a top sample are never used as insertion points.
     */
    private static void insertZone(List<IGDIntervalZone> zones, IGDIntervalZone zone) throws SBException {
        for (int i = 0; i < zones.size(); i++) {
            IGDIntervalZone insertPoint = zones.get(i);
            if (zone.topSample == null) {
                break;
            }
            if (insertPoint.topSample != null) {
                // If the tops of two entries with the same position, insert lower-level one after
                if (zone.topSample.getDepth('M') < insertPoint.topSample.getDepth('M')) {
                    zones.add(i, zone);
                    return;
                } else if (zone.topSample.getDepth('M') == insertPoint.topSample.getDepth('M')) {
                    if (zone.getHier() <= insertPoint.getHier()) {
                        zones.add(i, zone);
                        return;
                    }
                }
            }
        }
        // If not inserted yet, add at the end of the list
        zones.add(zone);
    }

    /**
     * Insert an interval zone into the list of those for this well
     * in memory only.
     *
     * @param zone the interval
     */
    public void insertZone(IGDIntervalZone zone) throws SBException {
        List<IGDIntervalZone> zones = getIGDList(zone.igdType, 0);
        // A null list means the zone's igdType matches none of the lists, so nothing is inserted.
        if (zones == null) {
            throw new SBException("Unrecognised IGD type in interval: '" + zone.toString() + "'");
        }
        insertZone(zones, zone);
    }

    public void insert(Intcom zone) {
        Intcom.insert(intcoms, zone);
    }

    /**
     * Store all the zones, comments and environments for this interp in the database.
     *
     * @param wellID ID of the well
     * @throws SQLException if database operation fails
     */
    public void store(int wellID) throws SQLException, SBException {
        // An interpretation ID of zero is accepted only for the interpretation described as
        // "Default Version".
        if (interpID == 0 && !interp.getDescription().equals("Default Version")) {
            throw new SBException("Attempt to store interpretation '" +
                    interp.getDescription() + "' with zero ID");
        }
        int i;
        // Zones are stored in this order: chronostratigraphy, then lithostratigraphy, then
        // biozones, then comments, then environments.
        for (i = 0; i < chrono.size(); i++) {
            IGDIntervalZone zone = chrono.get(i);
            zone.store(wellID, interpID);
        }

        for (i = 0; i < lstrat.size(); i++) {
            IGDIntervalZone zone = lstrat.get(i);
            zone.store(wellID, interpID);
        }

        for (i = 0; i < biozone.size(); i++) {
            IGDIntervalZone zone = biozone.get(i);
            zone.store(wellID, interpID);
        }

        storeComments(wellID);

        for (i = 0; i < envs.size(); i++) {
            IGDIntervalEnv env = envs.get(i);
            env.store(null, wellID, interpID);
        }
    }

    void storeComments(int wellID) throws SQLException {
        for (int i = 0; i < comments.size(); i++) {
            Biocom comment = comments.get(i);
            comment.store(wellID, interpID);
        }
    }

    /**
     * Refresh the comments for the well in question, but only if
     * the comments have been loaded
     *
     * @param stmt statement to run the query on
     * @param well well
     * @throws SQLException if database operation fails
     */
    synchronized void refreshComments(Statement stmt, Well well) throws SQLException, SBException {
        // Does nothing until the comments have been loaded, so unloaded comments are never partly
        // filled in by a refresh.
        if (!loaded || comments == null) return;

        String sql = "SELECT usamp_id,disc_id,analyst,updated ";
        sql += " FROM " + sbDb.DBTableName("BCMMNTS") +
                " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
        sql = sbDb.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        Biocom doNotify = null;

        // To determine new comments and changes
        HashSet<String> keyIDs = new HashSet<>();

        // For each comment loaded
        while (rs.next()) {
            int sampID = rs.getInt("usamp_id");
            Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
            int analystID = rs.getInt("analyst");
            // Each database row adds a key. The key set is used below to detect comments that were
            // deleted in the database.
            keyIDs.add("" + Discipline.getChar(discID) + sampID + analystID);
            Date time = rs.getTimestamp("updated");

            // Is this comment loaded?
            boolean found = false;
            Iterator it = comments.iterator();
            while (it.hasNext()) {
                Biocom b = (Biocom) it.next();
                if (b.getTopID() == sampID && b.getDiscipline() == discID &&
                        b.getAnalyst() == analystID) {
                    // Found it, compare the times
                    found = true;
                    // If the one in the database is more recent
                    if (time != null && (b.getUpdated() == null || time.after(b.getUpdated()))) {
                        b = Biocom.load(sbDb, well, interpID, sampID, discID, analystID, b);
                        // Only the most recent changed comment is kept for the notification,
                        // however many changed.
                        doNotify = b;
                    }
                    break;
                }
            }

            // If not found, add it as a new comment
            if (!found) {
                doNotify = Biocom.load(sbDb, well, interpID, sampID, discID, analystID, null);
                insertBiocom(doNotify);
            }
        }

        // If some comments not found in database there must have been deletions
        if (keyIDs.size() < comments.size()) {
            Iterator it = comments.iterator();
            while (it.hasNext()) {
                Biocom b = (Biocom) it.next();
                if (!keyIDs.contains("" + b.getDiscID() + b.getTopID() + b.getAnalyst())) {
                    it.remove();
                    // A deleted comment becomes the notification argument only if nothing was
                    // added or reloaded.
                    if (doNotify == null) doNotify = b;
                }
            }
        }
        // setChanged and notifyObservers are called together here, so observers hear about the
        // refresh straight away.
        if (doNotify != null) {
            setChanged();
            notifyObservers(doNotify);
        }
    }

    /**
     * Load the comments.
     */
    void loadComments(char discID, Well well) throws SQLException, SBException {
        // A well ID of zero loads nothing and leaves the existing comments untouched.
        if (well.wellID == 0) return;
        String sql = "SELECT usamp_id,lsamp_id,disc_id,analyst," +
                "comments,source," + Audit.sqlFieldString();

        sql += " FROM " + sbDb.DBTableName("BCMMNTS") +
                " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
        Statement stmt = sbDb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));

        Iterator en = comments.iterator();

        while (en.hasNext()) {
            Biocom comment = (Biocom) en.next();
            // Clears only the comments for this discipline before the rows are read back.
            if (comment.getDiscID() == discID) en.remove();
        }

        well.getSamples();

        while (rs.next()) {
            int topID = rs.getInt("usamp_id");
            int baseID = rs.getInt("lsamp_id");
            // A base equal to the top is stored as no base, meaning a single-sample comment.
            if (baseID == topID) baseID = 0;
            Discipline d = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
            int analyst = rs.getInt("analyst");
            String text = rs.getString("comments");
            if (text == null) text = "";
            String source = rs.getString("source");

            Sample topSample = well.getSample(topID);
            Sample baseSample = null;
            if (baseID > 0) {
                baseSample = well.getSample(baseID);
            }

            // A row whose top sample is not in the well is reported on the console and skipped.
            if (topSample != null) {
                try {
                    Biocom.Builder builder = new Biocom.Builder(sbDb, d, analyst, topSample, text);
                    builder.source(source).baseSample(baseSample).audit(new Audit(rs))
                            .status(SbugsStatus.STORED);
                    insertBiocom(builder.build());
                } catch (IllegalStateException e) {
                    SB.showStackError("Error loading comment: " + e.getMessage(), e);
                }
            } else {
                System.out.println("Error Loading: " + text + ", Sample ID: " + topID);
            }
        }
        stmt.close();
    }

    void insertBiocom(Biocom biocom) {
        Iterator en = comments.iterator();
        int i = 0;
        while (en.hasNext()) {
            Biocom current = (Biocom) en.next();
            // Keeps comments sorted by top depth. A comment with the same depth goes after the
            // existing ones.
            if (biocom.getTopSample().getDepth('M') < current.getTopSample().getDepth('M')) {
                comments.add(i, biocom);
                // added in right place
                return;
            }
            i++;
        }
        comments.add(biocom);
    }

    boolean hasBiocom(Biocom biocom) throws SBException {
        Iterator en = comments.iterator();
        while (en.hasNext()) {
            Biocom current = (Biocom) en.next();
            // Two comments count as the same when top sample ID, discipline ID and analyst all
            // match.
            if (biocom.getTopID() == current.getTopID() &&
                    biocom.getDiscID() == current.getDiscID() &&
                    biocom.getAnalyst() == current.getAnalyst())
                return true;
        }
        return false;
    }

    boolean hasZone(IGDIntervalZone zone, int igdType) throws SBException {
        List<IGDIntervalZone> zones = getIGDList(igdType);
        Iterator en = zones.iterator();
        while (en.hasNext()) {
            IGDIntervalZone current = (IGDIntervalZone) en.next();
            // Two zones count as the same when top sample ID, scheme and hierarchy level all
            // match. The base is not compared.
            if (zone.getTopID() == current.getTopID() &&
                    zone.getSchID() == current.getSchID() &&
                    zone.getHier() == current.getHier())
                return true;
        }
        return false;
    }

    // check status of object in memory - against that  in database

    synchronized void refreshZones(Statement stmt, int igdType, Well well, int schemeID)
                    throws SQLException, SBException {

            // Nothing is refreshed until the lists are marked loaded.
            if(!loaded) return;

            String sql = "SELECT top_id,sch_id,hier,updated FROM "+ sbDb.DBTableName("IGD") +
                            " WHERE igd_type="+ igdType +" AND interp_id="+ interpID +" AND well_id="+ well.wellID;
            if(schemeID > 0) sql += " AND sch_id="+ schemeID;
            ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));

            IGDIntervalZone notifier = null;
            HashSet<String> keys = new HashSet<String>();
            List<IGDIntervalZone> zones = getIGDList(igdType);

            // Types other than 2, 3 and 4 have no list, so the refresh stops here.
            if(zones == null) return;
            while (rs.next()) {

                    int topID = rs.getInt("top_id");
                    int schID = rs.getInt("sch_id");
                    int hier = rs.getInt("hier");

                    // The key combines top, scheme and hierarchy, for example "12|3|2". Lines 59
                    // and 81 must build the same format, or every zone would look new or deleted.
                    String key = ""+topID+"|"+schID+"|"+hier;
                    keys.add(key);
                    Date time = rs.getTimestamp("updated");

                    boolean found = false;
                    for (IGDIntervalZone o : zones)
                      if (key.equals(""+o.getTopID()+"|"+o.getSchID()+"|"+o.getHier())) {
                         found = true;
                         // Reloads only when the row carries a timestamp newer than the copy in
                         // memory, or the copy has none. A row with a null timestamp never
                         // triggers a reload.
                         if (time != null && (o.getUpdated() == null || time.after(o.getUpdated()))) {
                           // The existing zone is passed to load. Reassigning the loop variable
                           // changes only what notifier points to, not the list.
                           o = IGDIntervalZone.load(sbDb,igdType,topID,schID,interpID,well,hier,o);
                           notifier = o;
                         }
                         break;
                      }

                    if (!found) {
                      IGDIntervalZone zone = IGDIntervalZone.load(sbDb,igdType,topID,schID,interpID,well,hier,null);
                      insertZone(zone);
                      notifier = zone;
                    }
                  }

                  // Now remove zones from memory not in database
                  if (keys.size() < zones.size()) {
                    // Reached only when memory holds more zones than the query returned. Otherwise
                    // no zone can be missing from the database.
                    Iterator<IGDIntervalZone> it = zones.iterator();
                    while (it.hasNext()) {
                      IGDIntervalZone zone = it.next();
                      // With a scheme filter, zones of other schemes were not queried, so they
                      // must not be treated as deleted.
                      if (schemeID!=0 && zone.getSchID()!=schemeID) continue;
                      boolean found = keys.contains(""+zone.getTopID()+"|"+zone.getSchID()+"|"+zone.getHier());
                      if (!found) {
                        it.remove();
                        // A removed zone becomes the notification argument only if no zone was
                        // updated or inserted in this refresh.
                        if (notifier==null) notifier = zone;
                      }
                    }
                  }
                  // At most one notification is sent per refresh, however many zones changed.
                  if (notifier!=null) {
                    setChanged();
                    notifyObservers(notifier); // update any subscribed lists
                  }

          }

          public void loadZones(int igdType, Well well) throws SQLException, SBException {
              // With wellID 0 this returns before clearing, so the list keeps its current
              // contents.
              if (well.wellID==0) return;
              int topID, baseID, hier;
              // Clears the live list for the type. A type other than 2, 3 or 4 gives null here.
              getIGDList(igdType,0).clear();
              String sql = "SELECT hier,top_id,base_id,top_analy,base_analy,top_bnd,base_bnd,sch_id,q_uzone,upp_zone,upp_inf,"+
                                              "q_lzone,low_zone,low_inf,sep,"+
                                              Audit.sqlFieldString()+
                                          " FROM "+sbDb.DBTableName("IGD")+
                                          " WHERE igd_type="+igdType+
                                            " AND  interp_id="+interpID+
                                            " AND well_id="+well.wellID;
              Statement stmt = sbDb.getDatabase().createStatement();
              try {
                ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));
                while (rs.next()) {
                  hier = rs.getInt("hier");
                  topID = rs.getInt("top_id");
                  baseID = rs.getInt("base_id");
                  // A missing base is treated as a one-sample interval at the top sample.
                  if (baseID==0) {
                    System.out.println("Warning: baseID null in IGD for topID: "+topID+", wellID: "+well.wellID+", interpID: "+interpID+", type: "+igdType);
                    baseID = topID;
                  }
                  int topAnalyst = rs.getInt("top_analy");
                  int baseAnalyst = rs.getInt("base_analy");
                  int topBnd = rs.getInt("top_bnd");
                  int baseBnd = rs.getInt("base_bnd");
                  int schID = rs.getInt("sch_id");

                  String strg = rs.getString("q_uzone");
                  boolean qUzone;
                  // Only the first character is read, and null counts as false.
                  if (strg!=null && strg.charAt(0)=='Y') qUzone = true;
                  else qUzone = false;
                  int uppZone = rs.getInt("upp_zone");
                  // Negative zone IDs are clamped to 0, the value later code tests with "> 0" as
                  // unset.
                  if (uppZone < 0) uppZone = 0;
                  String uppInf = rs.getString("upp_inf");

                  strg = rs.getString("q_lzone");
                  boolean qLzone;
                  if (strg!=null && strg.charAt(0)=='Y') qLzone = true;
                  else qLzone = false;
                  int lowZone = rs.getInt("low_zone");
                  if (lowZone < 0) lowZone = 0;
                  String lowInf = rs.getString("low_inf");
                  String sep = rs.getString("sep");

                  IGDIntervalZone.Builder builder =
                      new IGDIntervalZone.Builder(sbDb,igdType,well.getSample(topID),well.
                      getSample(baseID),hier,schID);
                  builder.topAnalyst(topAnalyst).baseAnalyst(baseAnalyst).topBnd(topBnd).baseBnd(baseBnd);
                  builder.uppZone(uppZone).uppInf(uppInf).lowZone(lowZone).lowInf(lowInf).qUzone(qUzone).qLzone(qLzone).
                      sep(sep).audit(new Audit(rs));
                  // Marked STORED because the values come straight from database rows.
                  builder.status = SbugsStatus.STORED;
                  try {
                    insertZone(builder.build());
                  } catch (IllegalStateException ise) {
                    // A "Reset Units: " failure is reported, then retried once with both zones
                    // cleared. A second failure, or any other failure, is reported and the row is
                    // skipped while loading continues.
                    if (ise.getMessage().startsWith("Reset Units: ")) {
                      try {
                        SB.showStackError("Error building interval in well "+well.getWellName()+" - edit and re-save interval to reset this error.",ise);
                        builder.uppZone(0).lowZone(0);
                        insertZone(builder.build());
                      } catch (IllegalStateException ise2) {
                        SB.showStackError("Error building Interval in well " + well.getWellName()+": ", ise2);
                      }
                    } else {
                      SB.showStackError("Error building Interval in well " + well.getWellName()+": ", ise);
                    }
                  }
                }
              } finally {
                // The statement is closed even if the query or a row throws.
                stmt.close();
              }
            }

    synchronized void refreshEnvs(Statement stmt, Well well)
                    throws SQLException, SBException {
                    // Skipped until loaded, and also when envs is null.
                    if(!loaded || envs == null) return;

            String sql = "SELECT top_id,updated ";
            sql +=  " FROM "+ sbDb.DBTableName("IGD_ENV") +
                            " WHERE "+
                            " interp_id="+ interpID +
                            " AND well_id="+ well.wellID;

            ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));

            IGDIntervalEnv notifier = null;
            // Environment intervals are matched by top sample ID only.
            HashSet<Integer> keys = new HashSet<Integer>();
            while (rs.next()) {

                    int topID = rs.getInt("top_id");
                    keys.add(topID);
                    Date time = rs.getTimestamp("updated");

                    boolean found = false;
                    for (IGDIntervalEnv o : envs)
                      if (topID == o.getTopID()) {
                         found = true;
                         // Reloads only when the row's timestamp is newer than the copy in memory.
                         if (time!=null && time.after(o.getUpdated())) {
                           o = IGDIntervalEnv.load(sbDb,o.getTopID(),interpID,well,o);
                           notifier = o;
                         }
                         break;
                      }

                    if (!found) {
                      IGDIntervalEnv zone = IGDIntervalEnv.load(sbDb,topID,interpID,well,null);
                      insertEnv(zone);
                      notifier = zone;
                    }
                  }

                  // Now remove zones from memory not in database
                  if (keys.size() < envs.size()) {
                    // Reached only when memory holds more intervals than rows returned. Intervals
                    // whose top ID was not returned are dropped.
                    Iterator<IGDIntervalEnv> it = envs.iterator();
                    while (it.hasNext()) {
                      IGDIntervalEnv env = it.next();
                      if (!keys.contains(env.getTopID())) {
                        it.remove();
                        // A removed interval is passed to observers only if nothing was updated or
                        // inserted.
                        if (notifier==null) notifier = env;
                      }
                    }
                  }

                  if (notifier!=null) {
                    setChanged();
                    notifyObservers(notifier); // update any subscribed lists
                  }

          }

    public void loadEnvs(Well well) throws SQLException, SBException {
      if (well.wellID==0) return;
      // Clears only after the wellID check, so a well with ID 0 keeps the existing list.
      envs.clear();
      int topID, baseID;
      String sql = "SELECT top_id,base_id,envsch_id,up,ud,lp,ld,qual,"+
                                      Audit.sqlFieldString()+
                                  " FROM "+sbDb.DBTableName("IGD_ENV")+" WHERE "+
                                    " interp_id="+interpID+
                                    " AND well_id="+well.wellID;
      Statement stmt = sbDb.getDatabase().createStatement();
      try {
      ResultSet rs = stmt.executeQuery(sbDb.modQuery(sql));
      while (rs.next()) {
            topID = rs.getInt("top_id");
            baseID = rs.getInt("base_id");
            int schID = rs.getInt("envsch_id");
            EnvScheme scheme = null;
            if (schID > 0) scheme = sbDb.getEnvScheme(schID);
            int up = rs.getInt("up");
            int ud = rs.getInt("ud");
            int lp = rs.getInt("lp");
            int ld = rs.getInt("ld");
            int qual = rs.getInt("qual");
            Sample topSample = well.getSample(topID);
            Sample baseSample = well.getSample(baseID);
            IGDIntervalEnv.Builder builder = new IGDIntervalEnv.Builder(sbDb, topSample, baseSample, schID).up(up).ud(ud).lp(lp).
                ld(ld).qual(qual).audit(new Audit(rs));
            builder.status = IGDIntervalEnv.STORED;
            try {
              insertEnv(builder.build());
            } catch (IllegalStateException sbe) {
              // Only this build failure gets a repaired retry. Any other IllegalStateException
              // propagates and stops the load.
              if (sbe.getMessage().startsWith("Attempt to build env interval")) {
                SB.showStackError("Error building Environent Interval: interval reset: check interval at: "+topSample.toString()+" - "+baseSample.toString(), sbe);
                // fill missing limits from their neighbours until all are set
                do {
                  if (ld==0) ld = lp;
                  if (lp==0) lp = up;
                  if (ud==0) ud = up;
                  if (up==0) up = 1;
                } while (ld==0 || lp==0 || ud==0 || up==0);
                builder.up(up).ud(ud).lp(lp).ld(ld);
                insertEnv(builder.build());
              } else throw sbe;
            }
      }
      } finally {
        stmt.close();
      }
    }

  /**
   * Linear search by sample ID. If none is found, a new sample is created and inserted, so later
   * calls with the same ID return that same object.
   */
  Sample getSample(List samples, int wellID, int ID, char units, char sectionType) throws SQLException, SBException {
    Sample sample = null;
    Iterator samps = samples.iterator();
    while (samps.hasNext()) {
      sample = (Sample) samps.next();
      if (ID == sample.getSampID()) return sample;
    }
    sample = new Sample(sbDb, wellID, ID, sectionType);
    Sample.insert(samples, sample, units);
    return sample;
  }

  // sort units by depth
  void sortByDepth(int igdType) throws SBException {
    boolean swap = true;
    IGDInterval zone, prevZone;
    List igd = getIGDList(igdType,0);
    while (swap) {
      swap = false;
      for (int i=1; i < igd.size(); i++) {
        zone = (IGDInterval) igd.get(i);
        prevZone = (IGDInterval) igd.get(i-1);

        if (zone.topSample == null || prevZone.topSample == null)
          throw new SBException("Null sample encountered during IGD sort");
        else if (zone.topSample.getDepth('M') < prevZone.topSample.getDepth('M')) {
          // Moves zone in front of prevZone: adding at i-1 shifts the old copy of zone to i+1,
          // which is then removed. For [A,B,C] with C shallowest at i=2, [A,C,B,C] becomes
          // [A,C,B].
          igd.add(i-1,zone);
          igd.remove(i+1);
          swap = true;
          // Each move restarts the scan from the start, so the loop ends only after a full pass
          // with no move. Equal depths are never swapped, so their order is kept.
          break;
        }
      }
    }
  }


  void sortEnvByDepth() throws SBException {
    boolean swap = true;
    IGDIntervalEnv zone, prevZone;
    while (swap) {
      swap = false;
      for (int i = 1; i < envs.size(); i++) {
        zone = (IGDIntervalEnv) envs.get(i);
        prevZone = (IGDIntervalEnv) envs.get(i - 1);
        if (zone.topSample == null || prevZone.topSample == null)
          throw new SBException(
              "Null sample encountered during palaeoenvironments sort");
        else if (zone.topSample.getDepth('M') <
                 prevZone.topSample.getDepth('M')) {
          // Same move-and-remove step as the zone sort. Adding at i-1 leaves the old copy of zone
          // at i+1.
          envs.add(i - 1, zone);
          envs.remove(i + 1);
          swap = true;
          break;
        }
      }
    }
  }

  // sort comments by depth
  void sortComments() throws SBException {
    boolean swap = true;
    Biocom comment, prevComment;
    while (swap) {
      swap = false;
      for (int i=1; i < comments.size(); i++) {
        comment = (Biocom) comments.get(i);
        prevComment = (Biocom) comments.get(i-1);

        if (comment.getTopSample() == null || prevComment.getTopSample() == null)
          throw new SBException("Null sample encountered during comment sort");
        else if (comment.getTopSample().getDepth('M') < prevComment.getTopSample().getDepth('M')) {
          // Same move-and-remove step. Comments at equal depth keep their order.
          comments.add(i-1,comment);
          comments.remove(i+1);
          swap = true;
          break;
        }
      }
    }
  }

  // public get methods ------------------------------------------------------

  public List<Biocom> getComments() { return comments; }

  public List<Biocom> getComments(char discID) {
    // Returns a new list. Changing it does not affect comments.
    List<Biocom> discList = new LinkedList<Biocom>();
    for(Biocom biocom : comments)
      if(biocom.getDiscID() == discID)
        discList.add(biocom);
    return discList;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<IGDIntervalEnv> getEnvs() {return envs;}

    public List<IGDIntervalZone> getIGDList(int igdType) {
      // 2 is lstrat, 3 is chrono and 4 is biozone. Any other type gives null.
      switch(igdType) {
        case 2:
          return lstrat;
        case 3:
          return chrono;
        case 4:
          return biozone;
        default:
         return null;
      }
    }

    public List<IGDIntervalZone> getIGDList(int igdType, int schID) {
        // Type 10 has no zone list. With schID > 0 a new filtered list is returned; otherwise the
        // live list is.
        if(igdType == 10) return null;
        if(schID > 0) {
            List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
            Iterator it = getIGDList(igdType).iterator();
            while (it.hasNext()) {
                IGDIntervalZone zone = (IGDIntervalZone) it.next();
                if (zone.getSchID() == schID) list.add(zone);
            }
            return list;
        } else
            return getIGDList(igdType);
    }
  public boolean hasData(int igdType)
  {
      // Types 2, 3 and 4 check the zone lists, 21 picks, 20 events, 5 environments, 19 comments
      // and 22 intcoms. Any other type prints a warning and returns false.
      if(igdType == 3 ||
              igdType == 4 ||
              igdType == 2
              )
      {
          if( !getIGDList(igdType,0).isEmpty() )
              return true;
      }
      else if(igdType == 21)
      {
        if( !getSQPicks().isEmpty() )
            return true;
      }

      else if(igdType == 20)
      {
          if( !getEvents().isEmpty() )
              return true;
      }
      else if(igdType == 5)
      {
          if( !getEnvs().isEmpty() )
              return true;
      }
      else if(igdType == 19)
      {
          if( !getComments().isEmpty() )
              return true;
      }
      else if(igdType == 22)
      {
          if( !getIntcoms().isEmpty() )
              return true;
      }
      else
          System.out.println("WellInterp.hasData: Given data type did not match");
      return false;
  }

    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int minHier, int maxHier)
            throws SBException, SQLException
    {
            List<IGDIntervalZone> list = new LinkedList<IGDIntervalZone>();
            // Walks from maxHier down to minHier, so higher hierarchy zones enter first. If
            // minHier > maxHier the list is empty.
            for(int hier = maxHier; hier >= minHier; hier--)
            {
                Iterator it = getIGDList(igdType,schID).iterator();
                while(it.hasNext())
                {
                    IGDIntervalZone zone = (IGDIntervalZone)it.next();
                    if( zone.getHier() == hier )
                    {
                        boolean toAdd = true;
                        for(IGDIntervalZone zoneInList : list)
                        {
                            // A zone is added only if checkDepthBracketing holds against every
                            // zone already in the list.
                            if( !zoneInList.checkDepthBracketing( zone ) )
                            {
                                toAdd = false;
                                break;
                            }
                        }
                        if(toAdd)
                            insertZone(list, zone);
                    }
                }
            }
            return list;
    }

    @Deprecated
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int hier)
      throws SBException, SQLException
    {
        // Hierarchy 0 returns the unfiltered list for the scheme.
        if(hier == 0)
            return getIGDList(igdType,schID);

            IGDScheme scheme = null;
            if(schID > 0) sbDb.getIGDScheme(schID);
            List<IGDIntervalZone.Builder> list = new LinkedList<IGDIntervalZone.Builder>();
            Iterator it = getIGDList(igdType,schID).iterator();
            while(it.hasNext())
            {
                IGDIntervalZone zone = (IGDIntervalZone)it.next();
                if(zone.getUppZone() > 0)
                {
                    if(scheme != null && scheme.getSchID() == schID);
                    else
                        scheme = sbDb.getIGDScheme(zone.getSchID());

                    double uAge = scheme.findUnit(zone.getUppZone()).getUage();
                    double lAge;
                    if(zone.getLowZone() > 0)
                        lAge = scheme.findUnit(zone.getLowZone()).getLage();
                    else
                        lAge = scheme.findUnit(zone.getUppZone()).getLage();

                    scheme.findUnit(uAge,lAge,hier);
                }
            }

            List<IGDIntervalZone> zoneList = new LinkedList<IGDIntervalZone>();
            for(IGDIntervalZone.Builder b : list) zoneList.add(b.build());
            return zoneList;
    }

  // get all sequence schemes used by this interpretation
  public List<IGDScheme> getSequenceSchemes() throws SQLException {
    List<IGDScheme> list = new LinkedList<IGDScheme>();
    // Collects each scheme once, in order of first use. Picks with scheme ID 0 or less, and
    // schemes not found, are skipped.
    Iterator<SQPick> it = this.getSQPicks().iterator();
    while (it.hasNext()) {
      SQPick pick = (SQPick) it.next();
      if (pick.getSurface().getSchID() > 0) {
        boolean found = false;
        Iterator<IGDScheme> itS = list.iterator();
        while (itS.hasNext()) {
          IGDScheme scheme = (IGDScheme) itS.next();
          if (scheme.getSchID() == pick.getSurface().getSchID()) {
            found = true;
            break;
          }
        }
        if (!found) {
          IGDScheme scheme = sbDb.getIGDScheme(pick.getSurface().getSchID());
          if (scheme != null)
            list.add(scheme);
        }
      }
    }
    return list;
  }

  // get single environmental scheme for well
  public EnvScheme getEnvScheme()
    throws SQLException, SBException
  {
    // Takes the scheme of the first interval only.
    if (envs != null && !envs.isEmpty()) {
      return sbDb.getEnvScheme( ( (IGDIntervalEnv) envs.get(0)).getSchID());
    }
    return null;
  }

  // get all environmental schemes used by this interpretation
  public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
    sbDb.getEnvSchemes();
    List<EnvScheme> list = new LinkedList<EnvScheme>();
    // Schemes are collected once each, in order of first use. Non-positive scheme IDs and lookups
    // returning null are skipped.
    Iterator<IGDIntervalEnv> it = this.getEnvs().iterator();
    while (it.hasNext()) {
      IGDIntervalEnv env = (IGDIntervalEnv) it.next();
      if (env.getSchID() > 0) {
        boolean found = false;
        Iterator<EnvScheme> itS = list.iterator();
        while (itS.hasNext()) {
          EnvScheme scheme = (EnvScheme) itS.next();
          if (scheme.getID() == env.getSchID()) {
            found = true;
            break;
          }
        }
        if (!found) {
          EnvScheme scheme = sbDb.getEnvScheme(env.getSchID());
          if (scheme != null)
            list.add(scheme);
        }
      }
    }
    return list;
  }

  // get all IGD schemes used by this interpretation
  public List<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
    // Type 10 is served from the sequence picks, not from a zone list.
    if (igdType == 10) return getSequenceSchemes();
    sbDb.getIGDSchemes(igdType);
    List<IGDScheme> list = new LinkedList<IGDScheme>();
    // Deduplicates zone scheme IDs in order of first use. A type with no zone list fails here.
    Iterator<IGDIntervalZone> it = this.getIGDList(igdType).iterator();
    while (it.hasNext()) {
      IGDIntervalZone zone = (IGDIntervalZone) it.next();
      if (zone.getSchID() > 0) {
        boolean found = false;
        Iterator<IGDScheme> itS = list.iterator();
        while (itS.hasNext()) {
          IGDScheme scheme = (IGDScheme) itS.next();
          if (scheme.getSchID() == zone.getSchID()) {
            found = true;
            break;
          }
        }
        if (!found) {
          IGDScheme scheme = sbDb.getIGDScheme(zone.getSchID());
          if (scheme != null)
            list.add(scheme);
        }
      }
    }
    return list;
  }

  boolean sampleIsUsed(int sampOrDonorID, List dataTypes) throws SBException {
    // Sample ID 0 never counts as used.
    if(sampOrDonorID == 0) return false;

    Iterator it = dataTypes.iterator();
    while (it.hasNext()) {
      // Types 3, 5, 7 and 9 check comments, 10 to 12 the zone lists and 15 environments. Other
      // types are ignored, and the first match returns true.
      int columnType = (Integer) it.next();
      switch (columnType) {
        case SBdb.DTMICROBS:
        case SBdb.DTNANNOBS:
        case SBdb.DTPALYBS:
        case SBdb.DTMACROBS:
          if(sampleInComments(sampOrDonorID,SBdb.dt2discID(columnType))) return true;
          break;
        case SBdb.DTCHRONO:
        case SBdb.DTBIOZONE:
        case SBdb.DTLITHOSTRAT:
          if(sampleInIGD(sampOrDonorID,IGDInterval.dType2IGDtype(columnType))) return true;
          break;
        case SBdb.DTENV:
          if(sampleInEnv(sampOrDonorID)) return true;
          break;
      }
    }
    return false;
  }

  void writeDEX(FileWriter out, char units, String eol, List dataTypes) throws IOException, SBException, SQLException
  {
    // Sections are written in the order of dataTypes. Types with no DEX writer are skipped.
    Iterator en = dataTypes.iterator();
    while (en.hasNext()) {
      int columnType = (Integer) en.next();
      switch (columnType) {
        case SBdb.DTMICROBS:
        case SBdb.DTNANNOBS:
        case SBdb.DTPALYBS:
        case SBdb.DTMACROBS:
          writeDEXComments(out,eol,SBdb.dt2discID(columnType));
          break;
        case SBdb.DTCHRONO:
        case SBdb.DTBIOZONE:
        case SBdb.DTLITHOSTRAT:
          writeDEXIGDIntervals(out,units,eol,IGDInterval.dType2IGDtype(columnType));
          break;
        case SBdb.DTENV:
          writeDEXEnvIntervals(out,units,eol);
          break;
        default:
          break;
      }
    }
  }

    /** Write XML. Specify dataTypes as data type values
     * to write particular data classes.
     *
     * @param out BufferedWriter
     * @param units char Units selected by user
     * @param ind int Indentation: number of spaces prefixing data.
     * @param dataTypes List List of data type values
     * @throws IOException
     * @throws SBException
     * @throws SQLException
     * @return LinkedList
     */
  public LinkedList<Integer> writeXML(BufferedWriter out, char units, int ind, List<Integer> dataTypes) throws IOException, SBException, SQLException

  {
    // Collects user IDs from the comment, zone and environment writers only. They are not
    // deduplicated.
    LinkedList<Integer> userIDs = new LinkedList<Integer>();
    // Written before any data section, always with a plain "\n" and no indentation.
    out.write("<WellInterpretationID>"+interpID+"</WellInterpretationID>\n");
    Iterator it = dataTypes.iterator();
    while (it.hasNext()) {
      int columnType = (Integer) it.next();
      switch (columnType) {
        case SBdb.DTMICROBS:
        case SBdb.DTNANNOBS:
        case SBdb.DTPALYBS:
        case SBdb.DTMACROBS:
            userIDs.addAll(writeXMLComments(out,ind,SBdb.dt2discID(columnType),units));
            break;
        case SBdb.DTCHRONO:
        case SBdb.DTBIOZONE:
        case SBdb.DTLITHOSTRAT:
            userIDs.addAll(writeXMLIGDIntervals(out,units,ind,IGDInterval.dType2IGDtype(columnType)));
            break;
        case SBdb.DTSQPICK:
            writeXMLPicks(out,ind,units);
            break;
        case SBdb.DTENV:
            userIDs.addAll(writeXMLEnvIntervals(out,ind,units));
            break;
          case SBdb.DTEVENTS:
              writeXMLEvents(out,ind,units);
              break;
          case SBdb.DTQSLOC:
              writeXMLloc(out,ind,units);
              break;
          case SBdb.DTINTCOM:
              writeXMLIntcom(out,ind,units);
              break;
        // Unhandled types are skipped. A message is printed only for interpretation data types.
        default:
        // is data type interpretationDataType?
          if (SBdb.isInterpDataType(columnType))
            System.out.println("WellInterp.writeXML:Cannot write XML for data type: "+columnType);
      }
    }
    return userIDs;
  }
    /**
     * Used for the database fallback in the range helpers and to load schemes.
     */
    SBdb database; // Database reference to generate database driven interpretation sets

    
    /**
     *  Creates a new instance of WellInterp from an XML element
     */
    WellInterp(SBdb db, WsWell well, Element xml, List<Integer> dataTypes) throws SQLException, SBException, ParseException {
        // Builds the series from XML. dataTypes is extended in place with each data type found,
        // each added once, so the caller learns which columns this interpretation fills. The codes
        // match the cases in refreshDataRange: 14 picks, 15 environments, 16 events, 17 LOC, 18
        // interval comments.
        database = sbDb = db;

        sectionType = well.getType();

        // *********************************
        // WELL INTERPRETATION ID
        // *********************************
        String strg;
        // If there is no WellInterpretationID child, interpID stays 0.
        if ((strg = xml.getChildTextNormalize("WellInterpretationID")) != null) {
            interpID = Integer.parseInt(strg);
        }

        // *********************************
        // WELL INTERPRETATION
        // *********************************
        interp = db.getInterp(interpID);
        // An ID the database does not know still gets a header, built from the element's
        // Description attribute.
        if (interp == null) {
            interp = new InterpHdr(db, interpID, xml.getAttributeValue("Description"));
        }

        // *********************************
        // BIOSTRATIGRAPHIC COMMENTS
        // *********************************
        Iterator it = xml.getContent(new ElementFilter("BiostratigraphicComment")).iterator();
        while (it.hasNext()) {
            Biocom biocom = Biocom.parse(db, well, (Element) it.next(), dataTypes);
            // Comments with null or empty text are dropped at load. Whitespace-only text is kept
            // here but skipped by writeXMLComments.
            if (biocom.getText() != null) {
                if (biocom.getText().length() > 0) {
                    comments.add(biocom);
                }
            }
        }

        // *********************************
        // INDIVIDUAL IGD INTERVALS
        // *********************************
        it = xml.getContent(new ElementFilter("IGDInterval")).iterator();
        while (it.hasNext()) {
            IGDIntervalZone zone = new IGDIntervalZone(db, well, (Element) it.next());

            // IGD types are mapped to data types first, so the codes written to dataTypes use the
            // same numbering as the fixed codes below.
            if (!dataTypes.contains(IGDInterval.igdType2dType(zone.getIGDType()))) {
                dataTypes.add(IGDInterval.igdType2dType(zone.getIGDType()));
            }

            insertZone(zone);
            
        }

        // *********************************
        // INDIVIDUAL ENVIRONMENT INTERVALS
        // *********************************
        it = xml.getContent(new ElementFilter("EnvironmentInterval")).iterator();
        while (it.hasNext()) {
            IGDIntervalEnv env = IGDIntervalEnv.parse(db, well, (Element) it.next());

            if (!dataTypes.contains(15)) {
                dataTypes.add(15);
            }

            insertEnv(env);
        }

        // *********************************
        // INTERVAL COMMENTS (Condition Code / Preservation Rating)
        // *********************************
        it = xml.getContent(new ElementFilter("IntervalComment")).iterator();
        while (it.hasNext()) {
            Intcom intcom = new Intcom(db,  (Element) it.next());

            if (!dataTypes.contains(18)) {
                dataTypes.add(18);
            }
            
            // Intcoms, picks and events stay null until their loader runs. Each loop calls the
            // loader before its first insert, and the writers treat null as nothing to write.
            if (intcoms == null) {
                getIntcoms();
            }
            
            insert(intcom);
        }

        // *********************************
        // SEQUENCE PICKS
        // *********************************
        it = xml.getContent(new ElementFilter("SequencePick")).iterator();
        while (it.hasNext()) {
            SQPick pick = new SQPick(db, well, (Element) it.next());

            if (!dataTypes.contains(14)) {
                dataTypes.add(14);
            }
            if (picks == null) {
                getSQPicks();
            }

            insertPick(pick);
            
        }

        // ********************************
        // LOC DATA
        // ********************************
        Element el = xml.getChild("LOC");
        if (el != null) {
            loc = new LOC(db, el);
            if (!dataTypes.contains(17)) {
                dataTypes.add(17);
            }
        }

        // *********************************
        // EVENT DATA
        // *********************************
        it = xml.getContent(new ElementFilter("WellEvent")).iterator();
        while (it.hasNext()) {
        	// Each event is parsed into a builder and built only after the event list has been
        	// loaded.
        	WellEvent.Builder eventBuilder = WellEvent.parse(db, well, (Element) it.next());

            if (!dataTypes.contains(16)) {
                dataTypes.add(16);
            }

            if (events == null) {
                getEvents();
            }

            insertEvent(eventBuilder.build(db));
            
        }
    }

    /**
     * @param out
     * @param eol
     * @param discID
     * @throws IOException
     * @throws SBException
     */
    void writeDEXComments(FileWriter out, String eol, char discID) throws IOException, SBException, SQLException {
        // Only comments of the given discipline are written, in list order.
        for (int i = 0; i < comments.size(); i++) {
            Biocom comment = (Biocom) comments.get(i);
            if (comment.getDiscID() == discID) {
                comment.writeDEX(out, eol);
            }
        }
    }

    /**
     * @param out
     * @param indent
     * @param discID
     * @param units
     * @throws IOException
     * @throws SBException
     * @return the user ids of the written comments
     */
    LinkedList<Integer> writeXMLComments(BufferedWriter out, int indent, char discID, char units) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs = new LinkedList<>();

        for (int i = 0; i < comments.size(); i++) {
            Biocom comment = (Biocom) comments.get(i);
            // Only comments of the requested discipline are written, in list order.
            if (comment.getDiscID() == discID) {
                // Only write comments that have text
                if (!comment.getText().trim().isEmpty()) {
                    // User IDs are appended as each writer returns them, so the result may hold
                    // repeats.
                    userIDs.addAll(comment.writeXML(out, indent, units));
                }
            }
        }

        return userIDs;
    }

    void writeXMLIntcom(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
        if (intcoms == null) {
            return;
        }
        
        for (Intcom intcom : intcoms) {
            intcom.writeXML(out, indent, units);
        }
    }

    void writeXMLPicks(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
        if (picks == null) {
            return;
        }
        
        for (SQPick pick : picks) {
            pick.writeXML(out, indent, units);
        }
    }
    
    void writeXMLEvents(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
        if (events == null) {
            return;
        }
        
        for (WellEvent event : events) {
            event.writeXML(out, indent, units);
        }
    }
    
    void writeXMLloc(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
        if (loc == null) {
            return;
        }
        loc.writeXML(out, indent, units);
    }

    /**
     * Determine whether a sample is used by a comment of the given discipline.
     * How: Determine whether the sample is the top or base sample of a
     * comment stored in the in-memory (possibly edited) comments
     */
    boolean sampleInComments(int sampOrDonorID, char discID) throws SBException {
        // Comments are scanned in list order, and only those of the given discipline are checked.
        // Either the top or the base sample ID can match.
        for (int i = 0; i < comments.size(); i++) {
            Biocom comment = (Biocom) comments.get(i);
            if (comment.getDiscID() == discID) {
                // Every comment of this discipline must have a top sample. The base may be null.
                if (comment.getTopSample() == null) {
                    throw new SBException("Sample null in comment : " + comment);
                }
                if (comment.getTopSample().getSampID() == sampOrDonorID
                        || ((comment.getBaseSample() != null)
                        && (comment.getBaseSample().getSampID() == sampOrDonorID))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Zones
     */
    void writeDEXIGDIntervals(FileWriter out, char units, String eol, int igdType) throws IOException, SBException, SQLException {
        List igd = getIGDList(igdType, 0);
        for (int i = 0; i < igd.size(); i++) {
            IGDIntervalZone zone = (IGDIntervalZone) igd.get(i);
            // An extra eol follows each zone's DEX output.
            zone.writeDEX(out, eol, units, SB.df);
            out.write(eol);
        }
    }

    /**
     * Writes the IGD intervals of the given type
     */
    LinkedList<Integer> writeXMLIGDIntervals(BufferedWriter out, char units, int ind, int igdType) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs = new LinkedList<>();

        List igd = getIGDList(igdType, 0);
        for (int i = 0; i < igd.size(); i++) {
            IGDIntervalZone zone = (IGDIntervalZone) igd.get(i);
            userIDs.addAll(zone.writeXML(out, ind, units, database));
        }

        return userIDs;
    }

    /**
     * Environments
     */
    void writeDEXEnvIntervals(FileWriter out, char units, String eol) throws IOException, SBException, SQLException {
        for (int i = 0; i < envs.size(); i++) {
            IGDIntervalEnv env = (IGDIntervalEnv) envs.get(i);
            // An extra eol follows each environment's DEX output.
            env.writeDEX(out, eol, units, SB.df);
            out.write(eol);
        }
    }

    /**
     * Environment Intervals
     */
    LinkedList<Integer> writeXMLEnvIntervals(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
        LinkedList<Integer> userIDs = new LinkedList<>();

        for (int i = 0; i < envs.size(); i++) {
            IGDIntervalEnv env = (IGDIntervalEnv) envs.get(i);
            userIDs.addAll(env.writeXML(out, indent, units));
        }

        return userIDs;
    }

    
    /**
     * Determine whether a sample is in an IGD interval of the given type.
     * How: Determine whether the sample is the top or base sample of an
     * interval stored in memory
     */
    boolean sampleInIGD(int sampOrDonorID, int igdType) throws SBException {
        List igd = getIGDList(igdType, 0);
        for (int i = 0; i < igd.size(); i++) {
            IGDIntervalZone zone = (IGDIntervalZone) igd.get(i);

            // The base sample may be absent
            if (zone.topSample.getSampID() == sampOrDonorID
                    || (zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID)) {
                return true;
            }
        }
        return false;
    }

    boolean sampleInEnv(int sampOrDonorID) throws SBException {
        for (int i = 0; i < envs.size(); i++) {
            IGDIntervalEnv zone = (IGDIntervalEnv) envs.get(i);
            // Same top-or-base match as sampleInIGD, applied to the environment intervals.
            if (zone.topSample.getSampID() == sampOrDonorID
                    || (zone.baseSample != null && zone.baseSample.getSampID() == sampOrDonorID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param dType the data type whose depth range is refreshed
     */
    void refreshDataRange(int wellID, int dType, DTMonitor monitor) throws SQLException, SBException {
        // Status starts as UNKNOWN. The range helpers below set depths and hasData.
        monitor.setStatus(DTMonitor.UNKNOWN);

        // Discipline comment codes map to disc IDs: 3 is 'M', 5 is 'N', 7 is 'P', 9 is 'A'. Codes
        // 10 to 12 go through IGD type conversion. Any code not listed throws SBException.
        switch (dType) {
            case SBdb.DTMICROBS:
                refreshBCMRange(wellID, 'M', monitor);
                break;
            case SBdb.DTNANNOBS:
                refreshBCMRange(wellID, 'N', monitor);
                break;
            case SBdb.DTPALYBS:
                refreshBCMRange(wellID, 'P', monitor);
                break;
            case SBdb.DTMACROBS:
                refreshBCMRange(wellID, 'A', monitor);
                break;

            case SBdb.DTCHRONO:
            case SBdb.DTBIOZONE:
            case SBdb.DTLITHOSTRAT:
                refreshIGDRange(wellID, IGDInterval.dType2IGDtype(dType), monitor);
                break;

            case SBdb.DTSQPICK:
                refreshSqpickRange(wellID, monitor);
                break;

            case SBdb.DTENV:
                refreshEnvRange(wellID, monitor);
                break;
                
            case SBdb.DTEVENTS:
                refreshEventsRange(wellID, monitor);
                break;
                
            case SBdb.DTQSLOC:
                refreshLOCRange(wellID, monitor);
                break;
                
            case SBdb.DTINTCOM:
                refreshIntcomRange(wellID, monitor);
                break;
                
            default:
                throw new SBException("No WellInterp status for data type: " + dType);
        }

        // No data
        if (monitor.getDepthFrom() > 99990.0 && monitor.getDepthTo() < -99990.0) {
            monitor.setDepthFrom(0.0);
            monitor.setDepthTo(0.0);
            monitor.setHasData(false);
        }
    }

    void refreshIGDRange(int wellID, int igdType, DTMonitor monitor) throws SQLException, SBException {
        // reset range
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);

        boolean hasDataLoaded = false;
        double topDepth, baseDepth;

        List list = getIGDList(igdType, 0);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                IGDInterval zone = (IGDInterval) list.get(i);
                hasDataLoaded = true;

                // All depths are read in metres ('M'), whatever the output units.
                topDepth = zone.getTopSample().getDepth('M');
                baseDepth = topDepth;
                if (zone.getBaseSample() != null) {
                    baseDepth = zone.getBaseSample().getDepth('M');
                }

                // ensure the base is never above the top
                if (baseDepth < topDepth) {
                    baseDepth = topDepth;
                }

                // set the minimum depth as the minimum of these values & the new zone range
                // Similarly the maximum
                if (topDepth < monitor.getDepthFrom()) {
                    monitor.setDepthFrom(topDepth);
                }
                if (baseDepth > monitor.getDepthTo()) {
                    monitor.setDepthTo(baseDepth);
                }

                monitor.setHasData(true);
            }
        }

        // Otherwise, load the ranges direct from the database
        if (!hasDataLoaded && wellID > 0 && database.isConnected()) {
            // A sample counts if it is either the top or the base of an interval of this type. min
            // and max of both depth columns go to setDataRanges.
            String sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,"
                    + "min(s.base_depth) as minbot,min(s.top_depth) as mintop"
                    + " FROM " + database.DBTableName("samples") + " s,"
                    + database.DBTableName("igd") + " i WHERE s.well_id=" + wellID
                    + " AND i.well_id=" + wellID
                    + " AND i.igd_type=" + igdType
                    + " AND (s.samp_id=i.top_id"
                    + " OR s.samp_id=i.base_id)"
                    + " AND interp_id=" + interpID;

            sql = database.modQuery(sql);

            Statement stmt = database.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                monitor.setDataRanges(rs,
                        "maxtop", "maxbot", "minbot", "mintop",
                        (database.getDBType() == SBdb.DBType.SQLITE));
            } else {
                monitor.setHasData(false);
            }

            stmt.close();
        }
    }

    void refreshBCMRange(int wellID, char discID, DTMonitor monitor) throws SQLException, SBException {
        // reset range
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);
        // Unlike the IGD and environment helpers, hasData is cleared here before scanning, so it
        // stays false unless a comment of this discipline, or the query, sets it.
        monitor.setHasData(false);

        boolean hasDataLoaded = false;
        double topDepth, baseDepth;

        if (comments.size() > 0) {
            for (int i = 0; i < comments.size(); i++) {
                Biocom comment = (Biocom) comments.get(i);
                // Only comments of the requested discipline count. Comments of other disciplines
                // neither set the range nor stop the database fallback.
                if (comment.getDiscID() == discID) {
                    hasDataLoaded = true;

                    topDepth = comment.getTopSample().getDepth('M');
                    baseDepth = topDepth;
                    if (comment.getBaseSample() != null) {
                        baseDepth = comment.getBaseSample().getDepth('M');
                    }

                    // ensure the base is never above the top
                    if (baseDepth < topDepth) {
                        baseDepth = topDepth;
                    }

                    // set the minimum depth as the minimum of these values & the new zone range
                    // Similarly the maximum
                    if (topDepth < monitor.getDepthFrom()) {
                        monitor.setDepthFrom(topDepth);
                    }
                    if (baseDepth > monitor.getDepthTo()) {
                        monitor.setDepthTo(baseDepth);
                    }

                    monitor.setHasData(true);
                }
            }
        }

        // Otherwise, load the ranges direct from the database
        if (!hasDataLoaded && wellID > 0 && database.isConnected()) {
            String sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,"
                    + "min(s.base_depth) as minbot,min(s.top_depth) as mintop"
                    + " FROM " + database.DBTableName("samples") + " s,"
                    + database.DBTableName("BCMMNTS") + " b WHERE s.well_id=" + wellID
                    + " AND s.samp_id=b.usamp_id AND s.well_id=b.well_id"
                    + " AND b.disc_id='" + discID + "'"
                    + " AND interp_id=" + interpID;

            sql = database.modQuery(sql);

            Statement stmt = database.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                monitor.setDataRanges(rs,
                        "maxtop", "maxbot", "minbot", "mintop",
                        (database.getDBType() == SBdb.DBType.SQLITE));
            } else {
                monitor.setHasData(false);
            }
            
            stmt.close();
        }

    }

    void refreshEnvRange(int wellID, DTMonitor monitor) throws SQLException, SBException {
        // reset range
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);

        boolean hasDataLoaded = false;
        double topDepth, baseDepth;

        if (envs.size() > 0) {
            for (int i = 0; i < envs.size(); i++) {
                IGDIntervalEnv env = (IGDIntervalEnv) envs.get(i);
                hasDataLoaded = true;

                topDepth = env.getTopSample().getDepth('M');
                baseDepth = topDepth;
                if (env.getBaseSample() != null) {
                    baseDepth = env.getBaseSample().getDepth('M');
                }

                // ensure the base is never above the top
                if (baseDepth < topDepth) {
                    baseDepth = topDepth;
                }

                // set the minimum depth as the minimum of these values & the new zone range
                // Similarly the maximum
                if (topDepth < monitor.getDepthFrom()) {
                    monitor.setDepthFrom(topDepth);
                }
                if (baseDepth > monitor.getDepthTo()) {
                    monitor.setDepthTo(baseDepth);
                }

                monitor.setHasData(true);
            }
        }

        // Otherwise, load the ranges direct from the database
        if (!hasDataLoaded && wellID > 0 && database.isConnected()) {
            // Only the top sample of each environment interval is joined, so maxbot and minbot
            // come from those top samples' rows.
            String sql = "SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,"
                    + "min(s.base_depth) as minbot,min(s.top_depth) as mintop"
                    + " FROM " + database.DBTableName("samples") + " s,"
                    + database.DBTableName("IGD_ENV") + " b WHERE s.well_id=" + wellID
                    + " AND s.samp_id=b.top_id AND s.well_id=b.well_id"
                    + " AND interp_id=" + interpID;

            sql = database.modQuery(sql);

            Statement stmt = database.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                monitor.setDataRanges(rs,
                        "maxtop", "maxbot", "minbot", "mintop",
                        (database.getDBType() == SBdb.DBType.SQLITE));
            } else {
                monitor.setHasData(false);
            }

            stmt.close();
        }
    }

    /**
     * Setup IGDSchemes for an output section. If an interval has a scheme
     * this must be added to the output
     */
    void getIGDschemes(List dataTypes, List igdSchemes, List envSchemes) throws SBException, SQLException {
        Iterator dtIt = dataTypes.iterator();
        int columnType;
        Iterator it, sch;
        while (dtIt.hasNext()) {
            columnType = ((Integer) dtIt.next()).intValue();

            // Codes 10 to 13 collect IGD schemes and 15 collects environment schemes. Other data
            // types add nothing.
            switch (columnType) {
                // Will load datum, and any other igds into this list
                case SBdb.DTCHRONO:
                case SBdb.DTBIOZONE:
                case SBdb.DTLITHOSTRAT:
                case SBdb.DTSEQUENCE:
                    List igdList = getIGDList(IGDInterval.dType2IGDtype(columnType), 0);
                    it = igdList.iterator();

                    while (it.hasNext()) {
                        IGDIntervalZone zone = (IGDIntervalZone) it.next();
                        // A scheme ID of 0 or less means the interval has no scheme.
                        if (zone.getSchID() > 0) {
                            sch = igdSchemes.iterator();
                            boolean found = false;
                            // A linear search keeps each scheme ID in the output once, however
                            // many intervals share it.
                            while (sch.hasNext()) {
                                IGDScheme scheme = (IGDScheme) sch.next();
                                if (scheme.getSchID() == zone.getSchID()) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                // A scheme that fails to load is rethrown with the zone added to
                                // the message. EnvScheme failures below propagate unchanged.
                                try {
                                    igdSchemes.add(new IGDScheme(database, zone.getSchID()));
                                } catch (SBException sb) {
                                    sb.printStackTrace();
                                    throw new SBException("Zone: " + zone + ", " + sb.getMessage());
                                }
                            }
                        }
                    }
                    break;

                case SBdb.DTENV:
                    Iterator it2 = envs.iterator();

                    while (it2.hasNext()) {
                        IGDIntervalEnv env = (IGDIntervalEnv) it2.next();
                        if (env.getSchID() > 0) {
                            sch = envSchemes.iterator();
                            boolean found = false;
                            while (sch.hasNext()) {
                                EnvScheme scheme = (EnvScheme) sch.next();
                                if (scheme.getID() == env.getSchID()) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                envSchemes.add(new EnvScheme(database, env.getSchID()));
                            }
                        }
                    }
                    break;
            }
        }
    }

    //************************************************************
    //** <------------ STATIC METHODS --------------->
    //*************************************************************
    /**
     * Static method to load a ComboBox model with interpretation headers
     */
    public static void loadCombo(SBdb db, DefaultComboBoxModel interps, boolean wellOnly, int wellID, char sectionType) throws SQLException {
        LinkedList list = new LinkedList();
        loadInterps(db, list, wellOnly, wellID, sectionType);

        interps.removeAllElements();
        Iterator it = list.iterator();
        // Add the interps to the tail (thus Global will appear first)
        while (it.hasNext()) {
            interps.addElement(it.next());
        }
    }

    /**
     * Static method to load a list model with interpretation headers
     * @param wellOnly only return interps that are relationally related to
     * data with this well_id
     * @param wellID the well to be considered
     */
    static void loadList(SBdb db, DefaultListModel interps, boolean wellOnly, int wellID, char sectionType) throws SQLException {
        LinkedList list = new LinkedList();
        loadInterps(db, list, wellOnly, wellID, sectionType);

        interps.removeAllElements();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            interps.addElement(it.next());
        }
    }

    /**
     * Static Method does the work filling a List with interpretation headers,
     * whether for a combo box or a list for selecting (or creating) an interp.
     * @param interps a List to return the interpretation headers
     * @param wellOnly only return interps that are relationally related to
     * data with this well_id
     * @param wellID the well to be considered
     */
    static void loadInterps(SBdb db, List interps, boolean wellOnly, int wellID, char sectionType) throws SQLException {
        // The list is cleared first, so the caller's contents are always replaced.
        interps.clear();

        InterpHdr interp;
        int interpID;
        String description;
        String sql;

        // Either the interps related to the well's IGD intervals, or all of them
        if (wellOnly && wellID != 0) {
            sql = "SELECT DISTINCT i.interp_id, i.descrip, i.created, i.creator FROM " + db.DBTableName("INTERP") + " i,"
                    + db.DBTableName("IGD") + " g"
                    + " WHERE i.interp_id=g.interp_id"
                    + " AND g.well_id=" + wellID;
        } else {
            sql = "SELECT interp_id, descrip, created, creator FROM " + db.DBTableName("INTERP");
        }
        // Sorting applies within each query, so the IGD block is in description order and the
        // later blocks are appended after it.
        sql += " ORDER BY descrip";

        // One statement serves all three queries and is closed at the end.
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));

        // The global interpretation, ID 0, is always the first entry, even when no rows match.
        interp = new InterpHdr(db, 0); // Add the global interpretation
        interps.add(interp);
        while (rs.next()) {
            interpID = rs.getInt("interp_id");
            description = rs.getString("descrip");

            interp = new InterpHdr(db, interpID, description, new Audit(rs));
            interps.add(interp);
        }

        if (wellOnly && wellID != 0) { // (still wellID record only)
            sql = "SELECT DISTINCT i.interp_id, i.descrip, i.created, i.creator FROM " + db.DBTableName("INTERP") + " i,"
                    + db.DBTableName("IGD_ENV") + " g"
                    + " WHERE i.interp_id=g.interp_id"
                    + " AND g.well_id=" + wellID;
            sql += " ORDER BY descrip";
            rs = stmt.executeQuery(db.modQuery(sql));

            while (rs.next()) {
                interpID = rs.getInt("interp_id");

                // To avoid duplicates
                Iterator en = interps.iterator();
                boolean match = false;
                while (en.hasNext()) {
                    if (((InterpHdr) en.next()).getInterpID() == interpID) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    description = rs.getString("descrip");

                    interp = new InterpHdr(db, interpID, description, new Audit(rs));
                    interps.add(interp);
                }
            }
        }

        if (wellOnly && wellID != 0) { // (still wellID record only)
            sql = "SELECT DISTINCT i.interp_id, i.descrip, i.created, i.creator FROM " + db.DBTableName("INTERP") + " i,"
                    + db.DBTableName("BCMMNTS") + " g"
                    + " WHERE i.interp_id=g.interp_id"
                    + " AND g.well_id=" + wellID
                    + " ORDER BY descrip";

            rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                interpID = rs.getInt("interp_id");

                // To avoid duplicates
                Iterator en = interps.iterator();
                boolean match = false;
                while (en.hasNext()) {
                    if (((InterpHdr) en.next()).getInterpID() == interpID) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    description = rs.getString("descrip");

                    interp = new InterpHdr(db, interpID, description, new Audit(rs));
                    interps.add(interp);
                }
            }
        }
        stmt.close();
    }

    /**
     * Removes all environments from the current interpretation
     */
    void unloadEnv() {
        // Only environments are cleared. Comments, picks, events, interval comments and LOC are
        // untouched.
        envs.clear();
    }

    /**
     * Removes all biostrat comments from the current interpretation with
     * this discID
     */
    void unloadBCM(char discID) {
        // Removing through the iterator allows deletion during traversal without a
        // ConcurrentModificationException.
        Iterator it = comments.iterator();
        while (it.hasNext()) {
            Biocom comm = (Biocom) it.next();
            if (comm.getDiscID() == discID) {
                it.remove();
            }
        }
    }

	/** unload the data of specified type.  Do nothing except for interpreted data types
	 * @param dType is for data to be unloaded
	 * @throws SBException
	 */
	 void unloadData(int dType)  throws SBException{
		// Only the listed codes unload anything; every other code, 13 included, is ignored.
		switch (dType) {
		case SBdb.DTMICROBS:	  unloadBCM('M');
		break;
		case SBdb.DTNANNOBS:	   unloadBCM('N');
		break;
		case SBdb.DTPALYBS:		 unloadBCM('P');
		break;
		case SBdb.DTMACROBS:	 unloadBCM('A');
		break;
		case SBdb.DTCHRONO:
		case SBdb.DTBIOZONE:
		case SBdb.DTLITHOSTRAT:			 unloadIGD(IGDInterval.dType2IGDtype(dType));
         break;
		case SBdb.DTSQPICK:				 unloadPicks();
		break;
		case SBdb.DTENV:			 unloadEnv();
		break;
		case SBdb.DTEVENTS:		 unloadEvents();
		break;
		case SBdb.DTQSLOC:		 unloadLOCs();
		break;
        case SBdb.DTINTCOM:		 unloadIntcoms();
		break;
		default :
		break;
	}
	}
	
	/** remove all the IGD intervals of specified igdType from list of loaded data
	 * @param igdType is type of interval
	 */
	 void unloadIGD(int igdType) {
	        getIGDList(igdType,0).clear();
	    }
	
	/** unload all the events loaded from database
	 */
	 void unloadEvents() {if (events!=null) events.clear();}
	 

	 /** unload loc
	 */
	 void unloadLOCs() {loc= null;}
	 
	 /** remove all intcomments from intcoms.
     */
	 void unloadIntcoms() {if (intcoms!=null){intcoms.clear();intcoms = null;}}
	
	 /** remove all picks from picks.
	    */
		 void unloadPicks() {if (picks!=null){picks.clear();picks = null;}}
		 

	 public Intcom addIntcom(Well well, Intcom.Builder builder)
             throws InvalidFieldException, SQLException {
         // The overlap check runs before anything is built or inserted, so a rejected intcom
         // changes nothing.
         checkOverlap(builder, null);
         Intcom intcom;
         if (sbDb.isConnected()) {
             intcom = builder.build(well.wellID, interpID);
         } else {
             intcom = builder.build();
         }
         insert(intcom);
         // This only marks the object changed; observers hear of it only when a caller invokes
         // notifyObservers.
         setChanged();
         return intcom;
     }

     public Intcom updateIntcom(Intcom original, int wellID, double topDepth, double baseDepth, String comment)
             throws InvalidFieldException, SQLException {
         Intcom.Builder builder =
                 new Intcom.Builder(sbDb, topDepth).baseDepth(baseDepth).comments(comment);
         // The original is passed so it is not counted as overlapping its own replacement.
         checkOverlap(builder, original);
         // The database row is removed before the replacement is built and inserted. intcoms must
         // already be loaded.
         original.delete(wellID, interpID);
         Intcom intcom = builder.build(wellID, interpID);
         intcoms.remove(original);
         insert(intcom);
         setChanged();
         return intcom;
     }

     public void deleteIntcom(int wellID, Intcom intcom)
             throws SQLException {
         if (intcom == null) {
             throw new IllegalArgumentException("Illegal argument to deleteIntcom: wellID is " + wellID + (intcom == null ? ", intcom is "
                     + intcom : ""));
         }
         // When not connected, only the in-memory list changes and wellID is not checked.
         if (sbDb != null && sbDb.isConnected()) {
             if (wellID < 1) {
                 throw new IllegalArgumentException("Illegal argument to deleteIntcom: wellID is " + wellID + (intcom == null ? ", intcom is "
                         + intcom : ""));
             }
             intcom.delete(wellID, interpID);
         }
         intcoms.remove(intcom);
         setChanged();
     }

     public void deleteIntcoms(int wellID) throws SQLException {
         // Removes every intcomment of this interpretation for the well. The in-memory list is
         // cleared to match.
         String sql =
                 "DELETE FROM " + sbDb.DBTableName("INTCMMNTS")
                         + " WHERE interp_id=" + interpID + " AND well_id="
                         + wellID;
         Statement stmt = sbDb.getDatabase().createStatement();
         stmt.executeUpdate(sbDb.modQuery(sql));
         stmt.close();
         getIntcoms().clear();
         setChanged();
     }

	 /** Computes best description of stratigraphy for current well interpretation at nominated sample depth.
	    */

	 String getStratigraphy(double depth) throws SBException {
	    	String strat ="";
	    	int hier = 0;
	    	//search chrono zones, finding deepest level with interval containing current depth
	    	for( IGDIntervalZone z :chrono){
	    		// Both ends are inclusive. The zone with the highest hier wins, and ties keep the
	    		// earlier zone. Zones with hier 0 or less are never chosen.
	    		if((z.getTopSample().getDepth() <=depth) && (z.getBaseSample().getDepth() >=depth)
	    				&& (z.getHier()>hier)) {
	    			strat = z.toString();
	    			hier=z.getHier();
	    		}
	    	}
	    	
	    	//search biozones, finding deepest level with interval containing current depth
	    	hier = 0;
	    	String bzString = "";
	    	for( IGDIntervalZone z :biozone){
	    		if((z.getTopSample().getDepth() <=depth) && (z.getBaseSample().getDepth() >=depth)
	    				&& (z.getHier() > hier)) {
	    			bzString = z.toString();
	    			hier = z.getHier();
	    		}
	    	}	
	    	//append biozone after chrono zone
	    	if (!bzString.isEmpty()) {
	    		if (!strat.isEmpty()) {strat = strat+",";}
				strat = strat+bzString;
	    	}
			
			return strat;
		}
	 
	 /** Store all of specified data types for one well.  Uses wsWellInterp to access data held in workspace.
	    * For the moment can only cope with LOC data and interpreted data .
	    */
	   void store(WellInterp wsWellInterp, int wellID, List<Integer> dataTypes, SBdb workSpace) throws SBException, SQLException  {
	    	for (int dType : dataTypes){
	    		switch (dType) {
	    		case SBdb.DTMICROBS:
	    		case SBdb.DTNANNOBS:
	    		case SBdb.DTPALYBS:
	    		case SBdb.DTMACROBS:	   storeComments(wsWellInterp, wellID, SBdb.dt2discID(dType));
	    		break;
	    		case SBdb.DTCHRONO:	   storeZones(wsWellInterp, wellID, dType);
	    		break;
	    		case SBdb.DTBIOZONE:	   storeZones(wsWellInterp, wellID, dType);		  
	    		break;
	    		case SBdb.DTLITHOSTRAT:		   storeZones(wsWellInterp, wellID, dType);		  
	    		break;
	    		// Throwing here stops the remaining data types; types earlier in the list are
	    		// already stored.
	    		case SBdb.DTSEQUENCE:	   throw new SBException("Attempt by wellInterp to store DTSEQUENCE type");		  
	    		case SBdb.DTSQPICK:	   storeSqpicks(wsWellInterp,wellID);
	    		break;
	    		case SBdb.DTENV:		   storeEnvs(wsWellInterp, wellID);		  
	    		break;
	    		case SBdb.DTEVENTS:	   storeEvents(wsWellInterp, wellID, workSpace);		  
	    		break;
	    		case SBdb.DTQSLOC:		   storeLOC(wsWellInterp, wellID);		  
	    		break;
	    		case SBdb.DTINTCOM:	   storeIntcom(wsWellInterp,wellID);
	    		break;
	    		default: { //for the moment can only deal with interpreted data
	    			// Codes not handled above are skipped. Only interpreted types print a message.
	    			if (SBdb.isInterpDataType(dType)) 
	    				System.out.println("Cannot store interpeted data type: "+dType);
	    		}

			break;
	    		}
	    	} 
	    	
	    }
			
	/**
	 * @param wsWellInterp
	 * @param wellID
	 * @param discID
	 * @throws SBException
	 * @throws SQLException 
	 */
	public void storeComments(WellInterp wsWellInterp, int wellID, char discID) 
			throws SBException, SQLException {

		for (Biocom wsBiocom: wsWellInterp.getComments()) {
			// Only comments with the requested discriminator are considered; a comment is matched
			// against the first functionally equivalent stored one.
			if (wsBiocom.getDiscID() == discID)  {
				Biocom dbBiocom = null;		
				for (Biocom db : comments){
					if (wsBiocom.isFuncEquivalent(db)){
						dbBiocom = db;
						break;
					}
				}
				if (dbBiocom==null) { //wsBiocom doesn't match any in db 
					dbBiocom = Biocom.copyToDatabase(wsBiocom, sbDb);
					dbBiocom.store(wellID,interpID);
					insertBiocom(dbBiocom);
					wsBiocom.status = Biocom.STORED;
					setChanged();
					}
				else { //workspace comment matches stored one -should we update?
					// Only PARTSTORED matches are written. The workspace comment's status is not
					// changed afterwards, unlike storeZones.
					if (wsBiocom.getStatus() ==Biocom.PARTSTORED) {
						// workspace comment was derived from stored one and hasn't been stored since the change, so update database
						Biocom dbNewBiocom = Biocom.copyToDatabase(wsBiocom, sbDb);
						dbBiocom.update(dbNewBiocom, wellID,interpID);
						setChanged();
					}
				}
			}
		}
	}
	/** overloaded version of storeZones to take copy of workspace data type
	 * @param wsWellInterp
	 * @param wellID
	 * @param dType  interpreted data type
	 */
	public void storeZones(WellInterp wsWellInterp, int wellID, int dType)
			throws SBException, SQLException {
		storeZones(wsWellInterp.getIGDList(IGDInterval.dType2IGDtype(dType)),wellID,dType);
		
	}

	/**
	 * @param wsZones
	 * @param wellID
	 * @param dType
	 * @throws SQLException 
	 * @throws SBException 
	 */
	public void storeZones(List<IGDIntervalZone> wsZones, int wellID, int dType)
			throws SBException, SQLException {
		List<IGDIntervalZone> toStore = new LinkedList<>();
		// Starts from the stored zones, so each new zone is checked against those and against the
		// new zones already accepted in this batch.
		List<IGDIntervalZone> toCheck = new LinkedList<>(getIGDList(IGDInterval.dType2IGDtype(dType)));
		//loop through all workspace data, finding ones not in db as IGDIntervalZones 
		for (IGDIntervalZone wsZone: wsZones) {
			IGDIntervalZone dbZone = null;		
			for (IGDIntervalZone db : getIGDList(IGDInterval.dType2IGDtype(dType))){
				if (wsZone.isFuncEquivalent(db)){
					dbZone = db;
					break;
				}
			}
			if (dbZone!=null) { //workspace interval matches stored one -should we update?
				if (wsZone.getStatus() ==SbugsStatus.PARTSTORED) {
					// workspace  was derived from stored one and hasn't been stored since the change, so update database
					dbZone.update(wsZone, wellID,interpID);
					wsZone.status = IGDInterval.STORED;
					setChanged();
				}
			} else { //data doesn't exist in db, so create new one 
					dbZone = new IGDIntervalZone(sbDb,wsZone);
					try {
						// Every overlap check runs before any new zone is written. An overlap
						// therefore stores none of the new zones, although PARTSTORED updates made
						// earlier in this loop remain.
						checkOverlap(toCheck,  IGDIntervalZone.Builder.copyOf(dbZone) , null, true);
					} catch (InvalidFieldException e) {
						// Only the message is carried over; the original exception is not kept as
						// the cause.
						throw new SBException(e.getMessage());
					}
					toCheck.add(dbZone);
					toStore.add(dbZone);
				}
			
		}
		//loop through all the intervals to be stored, storing each then marking it stored 
		for (IGDIntervalZone zone: toStore) {
			zone.store(wellID,interpID);
			zone.status = IGDInterval.STORED;
        }
		//loop through all the stored intervals, inserting them into this interpretation 
		for (IGDIntervalZone zone: toStore) {	
			insertZone(zone);
			setChanged();
		}
	}

	/**
	 * @param wsWellInterp
	 * @param wellID
	 * @throws SQLException 
	 * @throws SBException 
	 */
	void storeEnvs(WellInterp wsWellInterp, int wellID)
			throws SBException, SQLException {
		//loop through all workspace data, finding ones not in db as IGDIntervalEnvs 

		for (IGDIntervalEnv ws: wsWellInterp.envs) {
			IGDIntervalEnv dbEnv = null;		
			for (IGDIntervalEnv db : envs){
				if (db.isFuncEquivalent(ws)){
					dbEnv = db;
					break;
				}
			}
			if (dbEnv!=null) { //workspace interval matches stored one -should we update?
				if (ws.getStatus() ==IGDInterval.PARTSTORED) {
					// workspace  was derived from stored one and hasn't been stored since the change, so update database
					dbEnv.update(ws, wellID,interpID);
					ws.status = IGDInterval.STORED;
					setChanged();
				}
			} 
			else { //data doesn't exist in db, so create new one 
					// Unlike the list variant, there is no overlap check. Each new interval is
					// inserted at once, so later workspace intervals are matched against it too.
					dbEnv = new IGDIntervalEnv(sbDb,ws);
					dbEnv.store(null,wellID,interpID);
					insertEnv(dbEnv);
					// The status set here belongs to the new database copy; the workspace interval
					// keeps its own status.
					dbEnv.status = IGDInterval.STORED;
					setChanged();
				}
		}
	}

	/** variant of storeEnvs allowing for storage of arbitrary set of env. intervals
	 * @param envs list of intervals to stored
	 * @param wellID
	 * @throws SQLException 
	 * @throws SBException 
	 */
	public void storeEnvs(List<IGDIntervalEnv> envs, int wellID) throws SBException, SQLException{
	
		List<IGDIntervalEnv> toStore = new LinkedList<>();
		// Starts empty, so new intervals are checked only against each other in this batch, not
		// against intervals already stored.
		List<IGDIntervalEnv> toCheck = new LinkedList<>();
		//loop through all workspace data, finding ones not in db as IGDIntervalEnvs 
		for (IGDIntervalEnv wsZone: envs) {
			IGDIntervalEnv dbZone = null;		
			for (IGDIntervalEnv db : getEnvs()){
				if (wsZone.isFuncEquivalent(db)){
					dbZone = db;
					break;
				}
			}
			if (dbZone!=null) { //workspace interval matches stored one -should we update?
				if (wsZone.getStatus() ==SbugsStatus.PARTSTORED) {
					// workspace  was derived from stored one and hasn't been stored since the change, so update database
					dbZone.update(wsZone, wellID,interpID);
					wsZone.status = IGDInterval.STORED;
					setChanged();
				}
			} else { //data doesn't exist in db, so create new one 
					dbZone = new IGDIntervalEnv(sbDb,wsZone);
					try {
						checkOverlap(toCheck,  IGDIntervalEnv.Builder.copyOf(dbZone) , null, true);
					} catch (InvalidFieldException e) {
						throw new SBException(e.getMessage());
					}
					toCheck.add(dbZone);
					toStore.add(dbZone);
				}
			
		}
		//make one statement for storing all of them
		Statement stmt = sbDb.getDatabase().createStatement();
		
		//loop through all the intervals to be stored, storing each then marking it stored 
		for (IGDIntervalEnv zone: toStore) {
			zone.store(stmt, wellID,interpID);
			zone.status = IGDInterval.STORED;
        }
		//loop through all the stored intervals, inserting them into this interpretation 
		for (IGDIntervalEnv zone: toStore) {	
			insertEnv(zone);
			setChanged();
		}
		stmt.close();
	}

	
	/**
	 * @param wsWellInterp
	 * @param wellID
	 * @throws SQLException 
	 * @throws SBException 
	 */
	void storeIntcom(WellInterp wsWellInterp, int wellID)
			throws SBException, SQLException {
		if (wsWellInterp.intcoms != null) {
			// Called before the loop, which reads the intcoms field directly.
			getIntcoms();
			for (Intcom ws: wsWellInterp.intcoms) {
				Intcom dbIntcom = null;		
				for (Intcom db : intcoms){
					// Intcoms are matched by sort entry, not by functional equivalence. A match is
					// only logged and never updated.
					if (db.getSortEntry().equals(ws.getSortEntry())) {
						dbIntcom = db;
						break;
							}
						}
					if (dbIntcom!=null) {		
					//	ws matches a database one, so no updating is done
						System.out.println("WellInterp.storeIntcom:attempt to udpate");
					}
					 else { //no matching database one, so create new database one
							dbIntcom = new Intcom(ws, sbDb);
							dbIntcom.store(wellID,interpID);
							insert(dbIntcom);
							setChanged();
							}
						}
					}
		}

	/**
     * @param wsWellInterp
     * @param wellID
     * @throws SQLException 
     * @throws SBException 
     */
    void storeSqpicks(WellInterp wsWellInterp, int wellID)
            throws SBException, SQLException {
        if (wsWellInterp.picks != null) {
        	getSQPicks();
            for (SQPick ws: wsWellInterp.picks) {
            	SQPick dbPick = null;		
            	for (SQPick db : picks){
            	    if (ws.isFuncEquivalent(db)) {
        	    	    dbPick = db;
        		     break;
                    	}
                }
            	    if (dbPick==null) {
            //no matching database pick, so create new database one
            	    	if (ws.getSurface()!=null && ws.getSurface().getLink()!=null) {
            	    		dbPick = new SQPick(sbDb, ws);
            	    	dbPick.store(wellID,interpID);
            	    	insertPick(dbPick);
            	    	ws.status = SQPick.STORED;
            	    	setChanged();
            	    	} else{
            	    		throw  new SBException("Attempt to store sequence pick with no matched surface: "+ws);
            	    	}
            		} else { 
            	
            		System.out.println("WellInterp.storeSqpick:attempt to udpate");
            		}
                }
            }
        }
	
	/** store event type data in workspace versions of well interpretation data 
	 * @param wsWellInterp stores workspace versions of well interpretation data
	 * @throws SQLException 
	 * @throws SBException 
	 */
	public void storeEvents(WellInterp wsWellInterp, int wellID, SBdb workSpace) throws SBException, SQLException {
		if (wsWellInterp.events != null) {
		getEvents();
		for (WellEvent wsEvent:wsWellInterp.events) {
			WellEvent dbEvent = null;

			//look through database events to see if wsEvent is already there
			for (WellEvent dbE : events){
				if (wsEvent.isFuncEquivalent(dbE)){
					dbEvent = dbE;
					break;
				}
			}
			if (dbEvent!=null) { //wsEvent matches a db one -should we do any updating?
				System.out.println("WellInterp.storeEvents:attempt to udpate");
			} 
			else { //no matching database event, so create new database one
				// Unlike picks, an unlinked event is skipped with a message and the loop goes on.
				if (wsEvent.getEvent().getLink()!=null) {
					copyToDatabase(wsEvent, workSpace, wellID);
				}
				else {
					System.out.println("WellInterp.storeEvents:Can't store unlinked event: "+wsEvent);
				}
			}
		}

	}
	}


/** store workspace version of loc in database
 * @param wsWellInterp
 * @param wellID
 * @throws SQLException 
 * @throws SBException 
 */
void storeLOC(WellInterp wsWellInterp, int wellID) throws SBException, SQLException  {
	// A workspace without a LOC leaves the stored one untouched rather than deleting it.
	if (wsWellInterp.loc==null) {
		return;
	}

	//remove old Loc if need to
	if (loc != null) {
		if (wsWellInterp.loc.equals(loc)) {
			return; //nothing to do
		}
		// The old LOC is deleted before the new one is stored, so the interpretation keeps at most
		// one.
		loc.delete(wellID,interpID);
	}
	
		
	//now put in the new Loc
	loc = new LOC(wsWellInterp.loc, sbDb);
	loc.store(wellID,interpID);
	setChanged();
	
}

/** determine range of depths for loaded intcomments or for whole set of intcomments.  Place result in monitor.
 * If there are no intcomments set monitors hasData to false
 * @param wellID
 * @param envMonitor
 * @throws SQLException
 * @throws SBException
 */
void  refreshIntcomRange(int wellID, DTMonitor envMonitor) throws SQLException, SBException  {
	// Sentinels start the range inverted so the first real depth replaces both ends. If nothing is
	// found, the range stays inverted. If the list is empty and the database is not queried,
	// hasData is left as it was.
	envMonitor.setDepthFrom(99999.0);
	envMonitor.setDepthTo(-99999.0);
	
	// first check if intcoms are loaded on them compute range
	boolean hasDataLoaded = false;
	if (intcoms != null && intcoms.size()>0) {
        for (int i=0; i<intcoms.size(); i++){
        	Intcom intcom = intcoms.get(i);
			hasDataLoaded = true;
			double topDepth = intcom.getTopDepth();
			double baseDepth = intcom.getBaseDepth();
			// A base above its top is treated as a point at the top. For example, top 1200 and
			// base 1100 counts as 1200 to 1200.
			if (baseDepth<topDepth) baseDepth = topDepth;
			if (topDepth < envMonitor.getDepthFrom())
				envMonitor.setDepthFrom(topDepth);
			if (baseDepth > envMonitor.getDepthTo())
				envMonitor.setDepthTo(baseDepth);
			envMonitor.setHasData(true);
		}
	}
	
	//now look in database for intcoms
	
	if (!hasDataLoaded &&  wellID > 0 && sbDb.isConnected()) { //only query database if connected and no data loaded
		double depth;
		// prepare to execute query
		String sql =
			"SELECT max(top_depth) as maxtop,max(base_depth) as maxbot,min(base_depth) "+
			"as minbot,min(top_depth) as mintop FROM "+
			 sbDb.DBTableName("INTCMMNTS")+" WHERE well_id="+wellID+
			" AND interp_id="+interpID;
		 sql = sbDb.modQuery(sql);
	
		Statement stmt = sbDb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			depth = rs.getDouble("maxtop");
			 envMonitor.setDepthTo(rs.getDouble("maxbot"));
			
			 // The deepest top can lie below the deepest base when bases are NULL or shallower, so
			 // the range takes whichever is deeper.
			 if (depth > envMonitor.getDepthTo()) envMonitor.setDepthTo(depth);
			depth = rs.getDouble("minbot");
			envMonitor.setDepthFrom(rs.getDouble("mintop"));
			// A minimum base of 0 usually comes from NULL base depths, so it may only pull the
			// range's top shallower when it is positive. For example, mintop 1000 and minbot 0
			// gives a top of 1000.
			if (depth > 0) {
				 if (depth<envMonitor.getDepthFrom())envMonitor.setDepthFrom(depth);
			}
			envMonitor.setHasData(true);
			// An aggregate over no matching rows still returns one row of NULLs, and getDouble
			// reads NULL as 0. A range of exactly 0 to 0 is therefore taken to mean the well has
			// no intcomments.
			if (envMonitor.getDepthFrom() == 0 && envMonitor.getDepthTo() == 0) {
				envMonitor.setHasData(false);
			}
		} else {
			envMonitor.setHasData(false);
		}
		stmt.close();
	}
	
}
	/** determine range of depths for loaded sqpicks or for whole set of sqpicks.  Place result in monitor.
	 * If there are no sqpicks set monitors hasData to false.
	 * @param wellID
	 * @param monitor  to monitor the range
	 * @throws SQLException
	 * @throws SBException
	 */
	void refreshSqpickRange(int wellID, DTMonitor monitor) throws SQLException, SBException  {
		monitor.setDepthFrom(99999.0);
		monitor.setDepthTo(-99999.0);

		// first check if picks loaded on them compute range
		boolean hasDataLoaded = false;
		if (picks != null && picks.size() >0) {
	        for (int i=0; i<picks.size(); i++){
	        	SQPick pick = picks.get(i);
				hasDataLoaded = true;
				double depth = pick.getSample().getDepth('M');
				if (depth < monitor.getDepthFrom())
					monitor.setDepthFrom(depth);
				if (depth > monitor.getDepthTo())
					monitor.setDepthTo(depth);
				monitor.setHasData(true);
			}
		}

		//now look in database for sqpicks
		if (!hasDataLoaded &&  wellID > 0 && sbDb.isConnected()) { //only query database if connected and no data loaded
			double depth;
			// prepare to execute query
			String sql =
				"SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) "+
				"as minbot,min(s.top_depth) as mintop FROM "+
				sbDb.DBTableName("samples")+" s,"+sbDb.DBTableName("SQPICK")+" b"+
				" WHERE s.well_id="+wellID+
				" AND s.samp_id=b.samp_id AND s.well_id=b.well_id"+
				" AND interp_id="+interpID;
			 sql = sbDb.modQuery(sql);
			Statement stmt = sbDb.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				depth = rs.getDouble("maxtop");
				 monitor.setDepthTo(rs.getDouble("maxbot"));
				 if (depth > monitor.getDepthTo()) monitor.setDepthTo(depth);
				depth = rs.getDouble("minbot");
				monitor.setDepthFrom(rs.getDouble("mintop"));
				if (depth > 0) {
					 if (depth<monitor.getDepthFrom())monitor.setDepthFrom(depth);
				}
				monitor.setHasData(true);
				// As for intcomments, NULL aggregates read as 0 and a 0 to 0 range means no picks.
				if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0) {
					monitor.setHasData(false);
				}
			} else {
				monitor.setHasData(false);
			}
			stmt.close();
		}

		
		
	}

		/** determine range of depths for loc.
		 * If there are no loaded nodes set monitors hasData to false
		 * @param wellID
		 * @param monitor
		 * @throws SQLException
		 * @throws SBException
		 */
		void refreshLOCRange(int wellID, DTMonitor monitor) throws SQLException, SBException  {
			monitor.setDepthFrom(99999.0);
			monitor.setDepthTo(-99999.0);
			
			//  check if nodes loaded on them compute range
			boolean hasDataLoaded = false;
			if (loc != null ) {
					hasDataLoaded = true;
					monitor.setDepthFrom(loc.getTopDepth());
					monitor.setDepthTo(loc.getBaseDepth());
					monitor.setHasData(true);
				}
			
			
			//now look in database for LOC nodes 
			if (!hasDataLoaded &&  wellID > 0  && sbDb.isConnected()) {//only query database if no data loaded
				BigDecimal depth;
				// prepare to execute query
				String sql =
					"SELECT max(depth) as max,min(depth) as min FROM "
					+     sbDb.DBTableName("LOCNODE")
					+ " WHERE well_id="+wellID +
					" AND interp_id="+interpID;
				 	sql = sbDb.modQuery(sql);

				Statement stmt = sbDb.getDatabase().createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					 // A null value means no LOC nodes matched. hasData is only ever set to true
					 // in this method, never false.
					 depth = SB.getBigDecimal(rs,"max",sbDb.getDBType()==SBdb.DBType.SQLITE);
					 if (depth!=null && depth.doubleValue() > monitor.getDepthTo()) {
						 monitor.setDepthTo(depth.doubleValue());
						 monitor.setHasData(true);
					 }
					 depth = SB.getBigDecimal(rs,"min",sbDb.getDBType()==SBdb.DBType.SQLITE);
					if (depth!=null && depth.doubleValue() < monitor.getDepthFrom()) {
						 monitor.setDepthFrom(depth.doubleValue());
						 monitor.setHasData(true);
					 }
				}
				stmt.close();
			}
		}
		
		
		/** determine range of depths for loaded events or for set of events.
		    * @param wellID
		    * @param monitor
		    * @throws SQLException
		    * @throws SBException
		    */
		 void refreshEventsRange(int wellID, DTMonitor monitor) throws SQLException, SBException  {
			monitor.setDepthFrom(99999.0);
			monitor.setDepthTo(-99999.0);

				// first check if events loaded on them compute range
				boolean hasDataLoaded = false;
				if (events != null && events.size() > 0) {
			        for (int i=0; i<events.size(); i++){
			        	WellEvent event = events.get(i);
						hasDataLoaded = true;
						double depth = event.getSample().getDepth('M');
						if (depth < monitor.getDepthFrom())
							monitor.setDepthFrom(depth);
						if (depth > monitor.getDepthTo())
							monitor.setDepthTo(depth);
						monitor.setHasData(true);
					}
				}

				//now look in database for events set
				if (!hasDataLoaded &&  wellID > 0 && sbDb.isConnected()) { //only query database if connected and no data loaded
					double depth;
					// prepare to execute query
					String sql =
						"SELECT max(s.top_depth) as maxtop,max(s.base_depth) as maxbot,min(s.base_depth) "+
						"as minbot,min(s.top_depth) as mintop FROM "+
						sbDb.DBTableName("samples")+" s,"+sbDb.DBTableName("EVENTS")+" b"+
						" WHERE s.well_id="+wellID+
						" AND s.samp_id=b.samp_id AND s.well_id=b.well_id"+
						" AND interp_id="+interpID;
					 sql = sbDb.modQuery(sql);
					Statement stmt = sbDb.getDatabase().createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						depth = rs.getDouble("maxtop");
						 monitor.setDepthTo(rs.getDouble("maxbot"));
						 if (depth > monitor.getDepthTo()) monitor.setDepthTo(depth);
						depth = rs.getDouble("minbot");
						monitor.setDepthFrom(rs.getDouble("mintop"));
						if (depth > 0) {
							 if (depth<monitor.getDepthFrom())monitor.setDepthFrom(depth);
						}
						monitor.setHasData(true);
						// As for intcomments, NULL aggregates read as 0 and a 0 to 0 range means
						// no events.
						if (monitor.getDepthFrom() == 0 && monitor.getDepthTo() == 0) {
							monitor.setHasData(false);
						}
					} else {
						monitor.setHasData(false);
					}
					stmt.close();
				}
}

		/** check sqpick status for a well in the workspace against the corresponding pick in the database.
	     * @param monitor
	     * @param link
	     * @param wellUnits
	     * @throws SBException
	     * @throws SQLException 
	     */
	   public void updateSQPickStatus( DTMonitor monitor,
	                                 Well link, char wellUnits)
			throws SBException, SQLException {
		if (monitor == null ) throw new SBException("Data type monitor null in updateSQPickStatus");
		monitor.setStatus(SbugsStatus.UNKNOWN);
		// refresh the monitor range before merging pick statuses
		refreshSqpickRange(link != null ? link.wellID : 0, monitor);
		System.out.println("After SQPick refresh range: "+monitor.getStatusString());
		// picks must already be loaded. With an empty list, the status stays UNKNOWN.
		for (int iPick = 0; iPick < picks.size(); iPick++) {
			SQPick pick = picks.get(iPick);			
			if (monitor != null) {
				monitor.setHasData(true);
				// Without a linked well, each pick is compared with this interpretation's own
				// picks. Otherwise it is compared with the linked well's interpretation of the
				// same interpID.
				if (link == null || link.wellID == 0) {
					pick.updateStatus(picks);
				} else {
					pick.updateStatus(link.getInterp(interpID).getSQPicks());
				}
				// The monitor ends with the merge of every pick's status.
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(), pick.getStatus()));
			}
		}
	}

    /**
     * Envs are matched by top ID only, so two envs with the same top ID count as one. Returns
     * false for an empty list.
     */
    private boolean hasEnv(IGDIntervalEnv env) {
        for (IGDIntervalEnv current : envs) {
            if (env.getTopID() == current.getTopID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The database move runs first, so if it throws neither list is changed. Both versions are
     * marked changed, since one loses the comment and the other gains it.
     */
    public void moveBiocom(Well well,Biocom biocom, WellInterp newWellInterp) throws SQLException, SBException {
        biocom.move(well.getWellID(), interpID, newWellInterp.interpID);
        remove(biocom);
        newWellInterp.insertBiocom(biocom);
        newWellInterp.setChanged();
        this.setChanged();
    }
    
    /**
     * The copy is built against the target's database handle; the original stays in this version.
     */
    public void copyBiocom(Well well,Biocom biocom, WellInterp newWellInterp) throws SQLException, SBException {
        Biocom.Builder b = Biocom.Builder.copyOf(biocom,newWellInterp.sbDb);
        newWellInterp.insertBiocom(b.build(well.getWellID(),newWellInterp.interpID,null));
        newWellInterp.setChanged();
        this.setChanged();
    }
   
    /**
     * When deleteOriginal is true, the same object is moved to the target. Otherwise a new Intcom
     * is built for the target and the original stays here.
     */
    public void copyIntcom(Well well,Intcom intcom, WellInterp newWellInterp,boolean deleteOriginal) throws SQLException, SBException, InvalidFieldException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move interval comment: new version is the same as original version");
        }
		//this next check will only work if intcom is an existing Intcom in this version (rather than a copy of one)
        if (!intcoms.contains(intcom)) {
            throw new IllegalArgumentException("Illegal attempt to move interval comment: comment is not in version");
        }
        
		// check to see if we already have comments for this interval
		Intcom.Builder b = Intcom.Builder.copyOf(intcom);
        // The overlap check runs before anything is moved or built, so a rejection leaves both
        // versions unchanged. The builder is taken from intcom first, so a copy carries the
        // original's fields.
        newWellInterp.checkOverlap(b, null);
		if (deleteOriginal) {
            intcom.move(well.getWellID(), interpID, newWellInterp.interpID);
            this.intcoms.remove(intcom);
        }
        else intcom = b.build(well.getWellID(),newWellInterp.interpID);
        newWellInterp.insert(intcom);
        newWellInterp.setChanged();
        this.setChanged();        
    }
 
    /*
      NOTE: will only move LOC if newWellInterp has no LOC (or an empty one) already
     */
    public void copyLOC(int wellID,WellInterp newWellInterp,boolean deleteOriginal) throws SQLException, SBException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move LOC: new version is the same as original version");
        }
		// Refused when there is no LOC here or the target already has a LOC with nodes. A target
		// LOC that is null or has no nodes is replaced.
		if ((loc == null)|| ((newWellInterp.getLOC()!= null)&&(!newWellInterp.getLOC().getNodes().isEmpty()))) {
            throw new IllegalArgumentException("Illegal attempt to move LOC: original is null or new interp already contains LOC");
        }
        // create a copy first and make that the LOC for newWellInterp
        LOC copy = new LOC(loc);
        copy.store(wellID, newWellInterp.getHeader().getInterpID());
        newWellInterp.loc = copy;
        
        if (deleteOriginal) deleteLOC(wellID);
        newWellInterp.setChanged();
        this.setChanged();
    }
    
    public void moveZone(Well well,IGDIntervalZone zone, WellInterp newWellInterp) throws SQLException, SBException {
        zone.move(well.getWellID(), interpID, newWellInterp.interpID);
        removeZone(zone);
        newWellInterp.insertZone(zone);
        newWellInterp.setChanged();
        this.setChanged();
    }

    public void moveEnv(Well well,IGDIntervalEnv zone, WellInterp newWellInterp) throws SQLException, SBException {
        zone.move(well.getWellID(), interpID, newWellInterp.interpID);
        remove(zone);
        newWellInterp.insertEnv(zone);
        newWellInterp.setChanged();
        this.setChanged();
    }
		
    /**
     * Takes a well ID rather than a Well. The original zone stays in this version.
     */
    public void copyZone(int wellID,IGDIntervalZone zone, WellInterp newWellInterp) throws SQLException, SBException {
		newWellInterp.insertZone(IGDIntervalZone.Builder.copyOf(zone)
                .build(wellID,newWellInterp.interpID));
        newWellInterp.setChanged();
        this.setChanged();
	}

    public void copyEnv(Well well,IGDIntervalEnv zone, WellInterp newWellInterp) throws SQLException, SBException {
        newWellInterp.insertEnv(IGDIntervalEnv.Builder.copyOf(zone).build(well.getWellID(),newWellInterp.interpID,null));
        newWellInterp.setChanged();
        this.setChanged();
    }

    public void copySQPick(Well well, SQPick pick,WellInterp newWellInterp,boolean deleteOriginal) throws InvalidFieldException, SQLException, SBException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to copy pick: new version is the same as original version");
        }
        if (!picks.contains(pick)) {
            throw new IllegalArgumentException("Illegal attempt to copy pick: event is not in version");
        }
        //if there is already a pick for this sample, reject the move
        for (SQPick p : newWellInterp.getSQPicks()) {
            if (p.getSampID() == pick.getSampID()) {
                throw new InvalidFieldException("Sample '" + p.getSample() 
                        + "' already has a sequence pick");
            }
        }
		if (deleteOriginal) {
            pick.move(well.getWellID(), interpID, newWellInterp.interpID);
            picks.remove(pick);
        }
        else pick = SQPick.Builder.copyOf(pick).build(well.getWellID(),newWellInterp.interpID);
        newWellInterp.insertPick(pick);
        newWellInterp.setChanged();
        this.setChanged();
    }    
    
   public void copyEvent(Well well, WellEvent event,WellInterp newWellInterp,boolean deleteOriginal) throws SBException, SQLException, InvalidFieldException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move event: new version is the same as original version");
        }
        if (!events.contains(event)) {
            throw new IllegalArgumentException("Illegal attempt to move event: event is not in version");
        }
        //if this is a duplicate, don't move it and tell the user why
        for (WellEvent we : newWellInterp.getEventsByDepth()) {
            // A duplicate has the same sample ID, event ID and char type. This check runs before
            // any database change, so a rejected copy leaves both versions untouched.
            if (we.getSampID() == event.getSample().getSampID()
                    && we.getSbEvent().getEvID() == event.getEvent().getEvID()
                    && we.getCharType() == event.getCharType()) {
                throw new InvalidFieldException("Event '" + we + "' already exists");                
            }
            // The early break relies on getEventsByDepth returning events in ascending sample
            // depth: once a deeper sample is reached, no later entry can share this sample. Events
            // at equal depth are still checked.
            if (we.getSample().getDepth() > event.getSample().getDepth()) break;
        }
		if (deleteOriginal) {
            event.move(well.getWellID(), interpID, newWellInterp.interpID);
            events.remove(event);
        }
        else {
            // Event, sample and analyst are set explicitly on the copied builder before building
            // for the target interp ID.
            WellEvent.Builder b =  WellEvent.Builder.copyOf(event).event(event.getEvent())
                .sample(event.getSample()).analyst(event.getAnalyst());
            event = b.build(sbDb,well.getWellID(),newWellInterp.getHeader().getInterpID());
        }
        newWellInterp.insertEvent(event);
        newWellInterp.setChanged();
        this.setChanged();
    }

    public SQPick getSQPick(Sample sample) {
        if (picks != null) {
            for (SQPick pick : picks) {
                // Samples are compared by identity, so a pick is found only for the same Sample
                // object. Returns null when picks is null or nothing matches.
                if (pick.getSample() == sample) {
                    return pick;
                }
            }
        }
        return null;
    }

    /**
     * The map is updated only after store returns, so a failed store keeps the old entry. One
     * column map is kept per igdType.
     */
    public void setColMap(int wellID,int igdType,IGDColMap colmap) throws SBException, SQLException {
        colmap.store(sbDb,wellID,interpID,igdType);
        colMap.remove(igdType);
        colMap.put(igdType,colmap);
        this.setChanged();
    }
    
    /**
     * Observable.setChanged is protected; this overload lets other classes mark the version
     * changed. The zone argument is ignored.
     */
    public void setChanged(IGDIntervalZone zone) {
		this.setChanged();
	}     

    void mergeSamples(Sample donor, Sample target) {
        // Every collection is visited even after a change is found, so the donor is merged
        // everywhere. Null collections are skipped. The version is marked changed only when at
        // least one item reports a merge.
        boolean hasChanged = false;
        // Check the samples in the ChronoZones, if donor is known merge,
        if (chrono != null) {
            for (IGDIntervalZone zone : chrono) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Biozones, if donor is known merge,
        if (biozone != null) {
            for (IGDIntervalZone zone : biozone) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the LStrats, if donor is known merge,
        if (lstrat != null) {
            for (IGDIntervalZone zone : lstrat) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Environs, if donor is known merge,
        if (envs != null) {
            for (IGDIntervalEnv zone : envs) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the SQPicks, if donor is known merge,
        if (picks != null) {
            for (SQPick pick : picks) {
                if (pick.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the WellEvents, if donor is known merge,
        if (events != null) {
            for (WellEvent event : events) {
                if (event.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Biocoms, if donor is known merge,
        if (comments != null) {
            for (Biocom biocom : comments) {
                if (biocom.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Faults, if donor is known merge,
        if (faults != null) {
			for (Fault fault : faults) {
				if (fault.mergeSamples(donor, target)) {
					hasChanged = true;
				}
			}
		}
        if (hasChanged) {
            this.setChanged();
        }
    }  
    
    
    /**
     * Each recognised data type code maps to one delete. Codes 10 to 12 share deleteZones, which
     * receives the code converted to its IGD type. Any other code throws SBException.
     */
    public void deleteLinkData(int dType,int wellID) throws SBException, SQLException {
        switch (dType) {
            case SBdb.DTMICROBS: deleteBiocoms(wellID, 'M'); break;
            case SBdb.DTNANNOBS: deleteBiocoms(wellID, 'N'); break;
            case SBdb.DTPALYBS: deleteBiocoms(wellID, 'P'); break;
            case SBdb.DTMACROBS: deleteBiocoms(wellID, 'A'); break;
            case SBdb.DTCHRONO: case SBdb.DTBIOZONE: case SBdb.DTLITHOSTRAT:
                deleteZones(IGDInterval.dType2IGDtype(dType), wellID);
                break;
            case SBdb.DTSQPICK: deleteSQPicks(wellID); break;
            case SBdb.DTENV: deleteEnvs(wellID); break;
            case SBdb.DTEVENTS: this.deleteEvents(wellID); break;
            case SBdb.DTQSLOC: deleteLOC(wellID); break;
            case SBdb.DTINTCOM: deleteIntcoms(wellID); break;
            case SBdb.DTFAULTS: deleteFaults(wellID); break;
            default: throw new SBException("Interp tried to delete unrecognised data type: " + dType);
        }
    } 
    
    
        /**
         * Undoable add, update or delete of one comment in this version. The constructor is
         * private, so only WellInterp creates these edits.
         */
        public class BiocomEdit extends SbugsEdit {
            final Biocom originalComment;
            final int wellID;
            Biocom.Builder builder;
            Biocom newComment;
            final String presentationName;

            /**
             * The arguments decide the kind of edit. Original plus builder is an update, original
             * alone is a delete, and builder alone is a new comment. The name is fixed here and
             * does not change on later undo or redo.
             */
            private BiocomEdit(int wellID,Biocom originalComment,Biocom.Builder builder) {
                this.originalComment = originalComment;
                this.builder = builder;
                this.wellID = wellID;
                String s;
                if (originalComment != null && builder != null) {
                    s = "update comment";
                }
                else if (originalComment != null) {
                    s = "delete comment";
                }
                else {
                    s = "new comment";
                }
                this.presentationName = s;
            }

            @Override
            public void undo() {
                // Database changes are committed before the comments list is touched, so a failure
                // rolls back and leaves the in-memory list as it was.
                try {
                    if (newComment != null) {
                        deleteActionDB(newComment);
                    }
                    if (originalComment != null) {
                        insertActionDB(originalComment);                    
                    }
                    sbDb.commit();

                }
                catch (Exception e) {
                    sbDb.doRollback();
                    throw new RuntimeException("Error undoing biocom edit",e);
                }
                if (newComment != null) {deleteActionModel(newComment);}
                if (originalComment != null) {insertActionModel(originalComment);}
                setChanged();
                notifyObservers(originalComment != null ? originalComment : newComment);
                super.undo();
            }
                        
            @Override
            public void redo() {
                try {
                    if (originalComment != null) {
                        deleteActionDB(originalComment);
                    }
                    boolean built = buildNewComment();
                    if (!built) {
                        if (newComment != null) {
                            insertActionDB(newComment);
                        }
                    }
                    sbDb.commit();
                }
                catch (SQLException e) {
                    sbDb.doRollback();
                    throw new RuntimeException("Error redoing biocom edit",e);
                }
                if (originalComment != null) {
                    deleteActionModel(originalComment);
                }
                if (newComment != null) {
                    insertActionModel(newComment);
                }
                setChanged();
                notifyObservers(newComment != null ? newComment : originalComment);
                super.redo();
            }
            
            /**
             * The builder is used on the first redo and then set to null. Later redos reinsert the
             * same newComment instead of building another one. A delete edit has neither builder
             * nor newComment, so its redo only removes the original.
             */
            private boolean buildNewComment() throws SQLException {
                if (builder == null) {
                    return false;
                }
                newComment = builder.build(wellID,interpID,null);
                builder = null;
                return true;
            }
        
            private void insertActionDB(Biocom bc) throws SQLException {
                bc.store(wellID,interpID);                
            }
            
            private void insertActionModel(Biocom bc) {
                WellInterp.this.insertBiocom(bc);
            }
            
            private void deleteActionDB(Biocom bc) throws SQLException {
                bc.delete(wellID,interpID);
            }
            
            private void deleteActionModel(Biocom bc) {
                WellInterp.this.comments.remove(bc);
            }
            
            /**
             * Runs the edit for the first time through redo. An SQLException that redo wrapped is
             * unwrapped so callers get the checked exception; any other runtime exception is
             * rethrown unchanged.
             */
            public void doEdit() throws SQLException {
                try {
                    redo();
                }
                catch (RuntimeException e) {
                    if (e.getCause() != null && (e.getCause() instanceof SQLException)) {
                        throw (SQLException)e.getCause();
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            @Override
            public String getPresentationName() {
                return presentationName;
            }
            
            /**
             * Null until the first redo, and always null for a delete edit.
             */
            public Biocom getBiocom() {
                return newComment;
            }
           
        }
        
        /**
         * Undoable add, update or delete of one environment interval. The database change is
         * committed before the envs list is updated, and observers are notified after both.
         */
        public class EnvEdit extends SbugsEdit {
            final IGDIntervalEnv originalEnv;
            final int wellID;
            IGDIntervalEnv.Builder builder;
            IGDIntervalEnv newEnv;
            final String presentationName;

            private EnvEdit(int wellID,IGDIntervalEnv originalEnv,IGDIntervalEnv.Builder builder) {
                this.originalEnv = originalEnv;
                this.builder = builder;
                this.wellID = wellID;
                String s;
                if (originalEnv != null && builder != null) {
                    s = "update environment";
                }
                else if (originalEnv != null) {
                    s = "delete environment";
                }
                else {
                    s = "new environment";
                }
                this.presentationName = s;
            }

            @Override
            public void undo() {
                try {
                    if (newEnv != null) {
                        deleteActionDB(newEnv);
                    }
                    if (originalEnv != null) {
                        insertActionDB(originalEnv);
                    }
                    sbDb.commit();
                }
                catch (Exception e) {
                    sbDb.doRollback();
                    throw new RuntimeException("Error undoing environment edit",e);
                }
                if (newEnv != null) {deleteActionModel(newEnv);}
                if (originalEnv != null) {insertActionModel(originalEnv);}
                setChanged();
                notifyObservers(originalEnv != null ? originalEnv : newEnv);
                super.undo();
            }
                        
            @Override
            public void redo() {
                try {
                    if (originalEnv != null) {
                        deleteActionDB(originalEnv);
                    }
                    boolean built = buildNewEnv();
                    if (!built) {
                        if (newEnv != null) {
                            insertActionDB(newEnv);
                        }
                    }
                    sbDb.commit();
                }
                catch (Exception e) {
                    sbDb.doRollback();
                    throw new RuntimeException("Error redoing environment edit",e);
                }
                if (originalEnv != null) {
                    deleteActionModel(originalEnv);
                }
                if (newEnv != null) {
                    insertActionModel(newEnv);
                }
                setChanged();
                notifyObservers(newEnv != null ? newEnv : originalEnv);
                super.redo();
            }
            
            private boolean buildNewEnv() throws SQLException, SBException {
                if (builder == null) {
                    return false;
                }
                newEnv = builder.build(wellID,interpID,null);
                builder = null;
                return true;
            }
        
            private void insertActionDB(IGDIntervalEnv env) throws SQLException, SBException {
                env.store(null,wellID,interpID);                
            }
            
            private void insertActionModel(IGDIntervalEnv env) {
                WellInterp.this.insertEnv(env);
            }
            
            private void deleteActionDB(IGDIntervalEnv env) throws SQLException {
                env.delete(wellID,interpID);
            }
            
            private void deleteActionModel(IGDIntervalEnv env) {
                WellInterp.this.envs.remove(env);
            }
            
            public void doEdit() throws SQLException {
                try {
                    redo();
                }
                catch (RuntimeException e) {
                    if (e.getCause() != null && (e.getCause() instanceof SQLException)) {
                        throw (SQLException)e.getCause();
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            @Override
            public String getPresentationName() {
                return presentationName;
            }
            
            /**
             * Null until the first redo, and always null for a delete edit.
             */
            public IGDIntervalEnv getEnv() {
                return newEnv;
            }
           
        }
        

        /**
         * Undoable add, update or delete of one interval zone. The list that changes in memory
         * depends on the zone's igdType.
         */
        public class ZoneEdit extends SbugsEdit {
            final IGDIntervalZone originalZone;
            final int wellID;
            IGDIntervalZone.Builder builder;
            IGDIntervalZone newZone;
            final String presentationName;

            private ZoneEdit(int wellID,IGDIntervalZone originalZone,IGDIntervalZone.Builder builder) {
                this.originalZone = originalZone;
                this.builder = builder;
                this.wellID = wellID;
                String s;
                if (originalZone != null && builder != null) {
                    s = "update interval";
                }
                else if (originalZone != null) {
                    s = "delete interval";
                }
                else {
                    s = "new interval";
                }
                this.presentationName = s;
            }

            @Override
            public void undo() {
                try {
                    if (newZone != null) {
                        deleteActionDB(newZone);
                    }
                    if (originalZone != null) {
                        insertActionDB(originalZone);
                    }
                    sbDb.commit();
                    // Here the in-memory update runs inside the try, after commit, so an
                    // SBException from insertZone also reaches the rollback and the
                    // RuntimeException.
                    if (newZone != null) {deleteActionModel(newZone);}
                    if (originalZone != null) {insertActionModel(originalZone);}                    
                }
                catch (Exception e) {
                    sbDb.doRollback();
                    e.printStackTrace();
                    throw new RuntimeException("Error undoing interval edit",e);
                }
                setChanged();
                notifyObservers(originalZone != null ? originalZone : newZone);
                super.undo();
            }
                        
            @Override
            public void redo() {
                try {
                    if (originalZone != null) {
                        deleteActionDB(originalZone);
                    }
                    boolean built = buildNewZone();
                    if (!built) {
                        if (newZone != null) {
                            insertActionDB(newZone);
                        }
                    }
                    sbDb.commit();
                    if (originalZone != null) {deleteActionModel(originalZone);}
                    if (newZone != null) {insertActionModel(newZone);}
                }
                catch (Exception e) {
                    sbDb.doRollback();
                    e.printStackTrace();
                    throw new RuntimeException("Error redoing interval edit",e);
                }
                setChanged();
                notifyObservers(newZone != null ? newZone :originalZone);
                super.redo();
            }
            
            private boolean buildNewZone() throws SQLException, SBException {
                if (builder == null) {
                    return false;
                }
                newZone = builder.build(wellID,interpID);
                builder = null;
                return true;
            }
        
            private void insertActionDB(IGDIntervalZone zone) throws SQLException, SBException {
                zone.store(wellID,interpID);                
            }
            
            private void insertActionModel(IGDIntervalZone zone) throws SBException {
                WellInterp.this.insertZone(zone);
            }
            
            private void deleteActionDB(IGDIntervalZone zone) throws SQLException, SBException {
                zone.delete(wellID,interpID);
            }
            
            private void deleteActionModel(IGDIntervalZone zone) {
                // The list is chosen by the zone's igdType, so it must be the list the zone was
                // inserted into. A miss only prints a warning; nothing is thrown.
                if (!WellInterp.this.getIGDList(zone.igdType).remove(zone)) {
                    System.out.println("WARNING: did deleteActionModel did not work");
                }
            }
            
            public void doEdit() throws SQLException {
                try {
                    redo();
                }
                catch (RuntimeException e) {
                    if (e.getCause() != null && (e.getCause() instanceof SQLException)) {
                        throw (SQLException)e.getCause();
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            @Override
            public String getPresentationName() {
                return presentationName;
            }
            
            /**
             * Null until the first redo, and always null for a delete edit.
             */
            public IGDIntervalZone getZone() {
                return newZone;
            }
           
        }
}
