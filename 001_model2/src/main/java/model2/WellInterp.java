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

  int interpID; //The interpretation ID
  private char sectionType = 'W';

  //Well zones
  List<IGDIntervalZone> lstrat = new LinkedList<IGDIntervalZone>(); //The lithostrat zones for this interpretation
  List<IGDIntervalZone> chrono = new LinkedList<IGDIntervalZone>(); //The chrostrat for this interpretation
  List<IGDIntervalZone> biozone = new LinkedList<IGDIntervalZone>(); //The Biozones for this interpretation
  /**
   * The index order must match zoneType2IGDType: indexes 0, 1 and 2 map to IGD types 2, 3 and 4.
   * Loops over this array only reach index 2.
   */
  List[] zoneTypes = {lstrat, chrono, biozone}; //Convenience to allow iterating through zones

  List<Biocom> comments = new LinkedList<Biocom>(); //The comments for this interpretation
  List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>(); //The environments for this interpretation
  List<IGDHdr> headers = null; //List of well interpretation headers, one per scheme
  List<WellEvent> events = null; //Well events for this interpretation
  List<SQPick> picks = null; //Sequence picks for this interpretation
  List<Intcom> intcoms = null; //Interval comments for this interpretation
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

  List<Fault> faults = null; //Faults for this interpretation
  LOC loc = null; //Line of correlation
  private boolean loaded = false; //Set to true by load()

  /**
   * interpID stays 0 and interp stays null until set elsewhere.
   */
  public WellInterp(SBdb SB, char sectionType) {
    sbDb = SB;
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
    this.sbDb = SB;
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
    this.sbDb = db;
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
    sbDb = workspace;
  }

  //Copies the interpretation data of the requested data types from dbInterp into this workspace interp
  void fillWorkspace(List<Integer> dataTypes, WellInterp dbInterp, WsWell wsWell, Well well) throws SBException, SQLException {
    for(int dType : dataTypes) {
      if(!SBdb.isInterpDataType(dType)) {
        continue;
      }
      switch(dType) {
        case 3:
        case 5:
        case 7:
        case 9:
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
        case 10:
        case 11:
        case 12:
        case 13:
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
        case 14:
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
        case 15:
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
        case 16:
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
        case 17:
          // The LOC is read inside loadEvents, so that call is how a missing LOC gets fetched.
          if(dbInterp.loc == null) { //Lazy loading: LOCs might not have been loaded yet
            dbInterp.loadEvents(well);
          }
          // An interp may have no LOC row, leaving loc unchanged.
          if(dbInterp.loc != null) {
            loc = new LOC(sbDb, dbInterp.loc);
          }
          break;
        case 18:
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
}
