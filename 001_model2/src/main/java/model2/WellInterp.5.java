package model2;
import java.io.BufferedWriter;
import java.io.FileWriter;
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
import util.SbugsStatus;

/**
 * One interpretation of a well, holding its interval zones, environment intervals and comments in
 * memory. Observers are notified after a refresh that finds changes, with one changed item as the
 * argument.
 */
public class WellInterp extends Observable {
  SBdb SB_2;      // parent database
  int interpID; // unique interpretation ID
  List<IGDIntervalZone> lstrat = new LinkedList<IGDIntervalZone>(),
      chrono = new LinkedList<IGDIntervalZone>(),
      biozone = new LinkedList<IGDIntervalZone>(); // IGD intervals - loaded on demand
  List<Biocom> comments = new LinkedList<Biocom>(); // loaded on demand
  List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>(); // loaded on demand

    private boolean loaded = false;

    // check status of object in memory - against that  in database

    synchronized void refreshZones(Statement stmt, int igdType, Well well, int schemeID)
                    throws SQLException, SBException {

            // Nothing is refreshed until the lists are marked loaded.
            if(!loaded) return;

            String sql = "SELECT top_id,sch_id,hier,updated FROM "+ SB_2.DBTableName("IGD") +
                            " WHERE igd_type="+ igdType +" AND interp_id="+ interpID +" AND well_id="+ well.wellID;
            if(schemeID > 0) sql += " AND sch_id="+ schemeID;
            ResultSet rs = stmt.executeQuery(SB_2.modQuery(sql));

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
                           o = IGDIntervalZone.load(SB_2,igdType,topID,schID,interpID,well,hier,o);
                           notifier = o;
                         }
                         break;
                      }

                    if (!found) {
                      IGDIntervalZone zone = IGDIntervalZone.load(SB_2,igdType,topID,schID,interpID,well,hier,null);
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
                                          " FROM "+SB_2.DBTableName("IGD")+
                                          " WHERE igd_type="+igdType+
                                            " AND  interp_id="+interpID+
                                            " AND well_id="+well.wellID;
              Statement stmt = SB_2.getDatabase().createStatement();
              try {
                ResultSet rs = stmt.executeQuery(SB_2.modQuery(sql));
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
                      new IGDIntervalZone.Builder(SB_2,igdType,well.getSample(topID),well.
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
            sql +=  " FROM "+ SB_2.DBTableName("IGD_ENV") +
                            " WHERE "+
                            " interp_id="+ interpID +
                            " AND well_id="+ well.wellID;

            ResultSet rs = stmt.executeQuery(SB_2.modQuery(sql));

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
                           o = IGDIntervalEnv.load(SB_2,o.getTopID(),interpID,well,o);
                           notifier = o;
                         }
                         break;
                      }

                    if (!found) {
                      IGDIntervalEnv zone = IGDIntervalEnv.load(SB_2,topID,interpID,well,null);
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
                                  " FROM "+SB_2.DBTableName("IGD_ENV")+" WHERE "+
                                    " interp_id="+interpID+
                                    " AND well_id="+well.wellID;
      Statement stmt = SB_2.getDatabase().createStatement();
      ResultSet rs = stmt.executeQuery(SB_2.modQuery(sql));
      while (rs.next()) {
            topID = rs.getInt("top_id");
            baseID = rs.getInt("base_id");
            int schID = rs.getInt("envsch_id");
            EnvScheme scheme = null;
            if (schID > 0) scheme = SB_2.getEnvScheme(schID);
            int up = rs.getInt("up");
            int ud = rs.getInt("ud");
            int lp = rs.getInt("lp");
            int ld = rs.getInt("ld");
            int qual = rs.getInt("qual");
            Sample topSample = well.getSample(topID);
            Sample baseSample = well.getSample(baseID);
            IGDIntervalEnv.Builder builder = new IGDIntervalEnv.Builder(SB_2, topSample, baseSample, schID).up(up).ud(ud).lp(lp).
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
    sample = new Sample(SB_2, wellID, ID, sectionType);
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
            if(schID > 0) SB_2.getIGDScheme(schID);
            List<IGDIntervalZone.Builder> list = new LinkedList<IGDIntervalZone.Builder>();
            Iterator it = getIGDList(igdType,schID).iterator();
            while(it.hasNext())
            {
                IGDIntervalZone zone = (IGDIntervalZone)it.next();
                if(zone.getUppZone() > 0)
                {
                    if(scheme != null && scheme.getSchID() == schID);
                    else
                        scheme = SB_2.getIGDScheme(zone.getSchID());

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
          IGDScheme scheme = SB_2.getIGDScheme(pick.getSurface().getSchID());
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
      return SB_2.getEnvScheme( ( (IGDIntervalEnv) envs.get(0)).getSchID());
    }
    return null;
  }

  // get all environmental schemes used by this interpretation
  public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
    SB_2.getEnvSchemes();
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
          EnvScheme scheme = SB_2.getEnvScheme(env.getSchID());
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
    SB_2.getIGDSchemes(igdType);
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
          IGDScheme scheme = SB_2.getIGDScheme(zone.getSchID());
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
        case 3:
        case 5:
        case 7:
        case 9:
          if(sampleInComments(sampOrDonorID,SBdb.dt2discID(columnType))) return true;
          break;
        case 10:
        case 11:
        case 12:
          if(sampleInIGD(sampOrDonorID,IGDInterval.dType2IGDtype(columnType))) return true;
          break;
        case 15:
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
        case 3:
        case 5:
        case 7:
        case 9:
          writeDEXComments(out,eol,SBdb.dt2discID(columnType));
          break;
        case 10:
        case 11:
        case 12:
          writeDEXIGDIntervals(out,units,eol,IGDInterval.dType2IGDtype(columnType));
          break;
        case 15:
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
        case 3:
        case 5:
        case 7:
        case 9:
            userIDs.addAll(writeXMLComments(out,ind,SBdb.dt2discID(columnType),units));
            break;
        case 10:
        case 11:
        case 12:
            userIDs.addAll(writeXMLIGDIntervals(out,units,ind,IGDInterval.dType2IGDtype(columnType)));
            break;
        case 14:
            writeXMLPicks(out,ind,units);
            break;
        case 15:
            userIDs.addAll(writeXMLEnvIntervals(out,ind,units));
            break;
          case 16:
              writeXMLEvents(out,ind,units);
              break;
          case 17:
              writeXMLloc(out,ind,units);
              break;
          case 18:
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

}
