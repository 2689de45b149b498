/*
 * Holds a workspace copy of a well that can be matched, through the link field, to a well read
 * from the database, and tracks how far each kind of data agrees with that linked well. Status is
 * kept in DTMonitor objects held in a two-level map keyed by interpretation ID and data-type code.
 * The update*Status methods check each item against its own workspace list and then, unless it
 * already conflicts, against the linked well's list, merging the item statuses into the monitor.
 * getInterpDataRange and getNonInterpDataRange refresh a monitor's depth range only while its
 * status is UNKNOWN, which is why the update methods reset statuses first. Data enters from XML,
 * from the linked well (fillData, fillAnalyses) or from addSample, and leaves through writeXML or
 * store; store, fillData and setLink end by clearing the monitors and recomputing statuses.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.DTMonitor;
import util.InvalidFieldException;
import util.MatchData;
import util.MergeStatus;
import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * A WsWell is a modelled loaded well in the workspace.
 */
public final class WsWell extends Well implements SbugsStatus {

  /**
   * Database well this workspace well is matched to, or null while unmatched; the status methods
   * skip the database comparison when it is null, and store throws SBException.
   */
  Well link = null;

  // HashMap (hash by intepID) of HashMaps (hash by dataTypeID) of DTMonitors:
  HashMap<Integer, HashMap> monitors = new HashMap<>();
  /**
   * Display file name set by the path constructor and by the XML constructor; the other two
   * constructors leave it null.
   */
  public String fileName;

  public WsWell(SBdb ws, String filePath) throws SQLException {
    super(ws);
    String temp;
    // Keeps the part of the path from its last backslash onward, backslash included, and prefixes
    // "..": for "C:\data\w1.xml" temp is "\w1.xml" and fileName becomes "..\w1.xml". A path with
    // no backslash is prefixed whole, so "w1.xml" gives "..w1.xml", and an empty path leaves
    // fileName empty.
    if (filePath.contains("\\")) {
      temp = filePath.substring(filePath.lastIndexOf('\\'));
    } else {
      temp = filePath;
    }

    if (temp.length() > 0) {
      fileName = ".." + temp;
    } else {
      fileName = filePath;
    }
  }

  public WsWell(SBdb ws) throws SQLException {
    super(ws);
  }

  public Well getLink() {
    return link;
  }

  /**
   * Returns the monitor for an interp and data type, creating the inner map and the monitor on
   * first use, so later calls with the same keys get the same object until removeMonitor or
   * resetDataMonitors drops it.
   */
  public DTMonitor getMonitor(int interpID, int dataType) throws SBException {
    // Types for which isInterpDataType is false are stored under interp ID 0, so such a type
    // requested with interp 7 yields the same monitor as with interp 0.
    if (!SBdb.isInterpDataType(dataType)) {
      interpID = 0;
    }
    HashMap<Integer, DTMonitor> map = monitors.get(interpID);
    if (map == null) {
      map = new HashMap<>();
      monitors.put(interpID, map);
    }

    DTMonitor monitor = map.get(dataType);
    if (monitor == null) {
      monitor = new DTMonitor();
      map.put(dataType, monitor);
    }

    return monitor;
  }

  /**
   * Uses the same key folding as getMonitor; with no map for the interp there is nothing to
   * remove, and a later getMonitor call builds a new default monitor.
   */
  void removeMonitor(int interpID, int dataType) throws SBException {
    if (!SBdb.isInterpDataType(dataType)) {
      interpID = 0;
    }
    HashMap<Integer, DTMonitor> map = monitors.get(interpID);
    if (map == null) {
      return;
    }
    map.remove(dataType);
  }

  /**
   * Looks the loaded interp up by the header's interp ID and hands it to Well's removal.
   */
  public void removeInterp(InterpHdr hdr) throws SBException {
    WellInterp wellInterp = super.getInterp(hdr.getInterpID());
    super.removeInterp(wellInterp);
  }

  public WsWell(SBdb ws, Well well) throws SQLException, SBException {
    super(ws, well);
    this.link = well;
    this.wellID = well.getWellID();
    // The workspace well takes the linked well's ID and a copy of its header before its interps
    // are loaded.
    header.copy(well.header);
    loadInterps();
    // Points each loaded interp header at the header of the linked well's interp with the same ID;
    // the interp status methods read this header link to find what to compare against.
    for (WellInterp wellInterp : interps) {
      wellInterp.getHeader().link = link.getInterp(wellInterp.interpID)
          .getHeader();
    }
  }

  public void updateLithologyStatus(boolean reloadRange) throws SBException,
      SQLException {
    // Lithology status lives in the well-level monitor for code 21, the code updateStatus(List)
    // sends here.
    DTMonitor monitor = getMonitor(0, 21);
    // With no interval list loaded, the monitor shows UNKNOWN with no data and the range refresh
    // is skipped.
    if (this.lithIntervals == null) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating lithology status...");
    // Resetting both monitors to UNKNOWN makes getNonInterpDataRange below reload the workspace
    // and linked depth ranges; with reloadRange false the cached ranges are reused.
    if (monitor != null && reloadRange) {
      monitor.setStatus(UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(UNKNOWN);
      }
    }
    getNonInterpDataRange(21, getWellUnits());

    if (lithIntervals.size() > 0) {
      // Seeds the merge with UNKNOWN, discarding the status left by the range refresh, so the
      // result depends on the intervals checked below.
      monitor.setStatus(UNKNOWN);
      for (int i = 0; i < lithIntervals.size(); i++) {
        LithBase lith = lithIntervals.get(i);
        if (lith instanceof LithQualifier) {
          LithQualifier qual = (LithQualifier) lith;
          qual.updateStatus(lithIntervals, false);
          // The database comparison is skipped once an interval conflicts with another workspace
          // interval, so that conflict stays its status; it is also skipped when the linked well
          // has no intervals.
          if (qual.status != CONFLICT) {
            if (link != null && link.getLithIntervals().size() > 0) {
              qual.updateStatus(link.getLithIntervals(), true);
            }
          }
        } else {
          lith.updateStatus(lithIntervals, false);
          if (lith.status != CONFLICT) {
            if (link != null && link.getLithIntervals().size() > 0) {
              lith.updateStatus(link.getLithIntervals(), true);
            }
          }
        }
        // Folds this interval's status into the running monitor status, so with N intervals the
        // monitor ends as the merge of all N.
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(), lith.status));
      }
    }
  }

  public void updateCoreStatus(boolean reloadRange) throws SBException,
      SQLException {
    // Cored intervals use code 19 and the same pattern as lithology, except that a null cores list
    // returns without touching the monitor.
    if (cores == null) {
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating Cores status...");
    DTMonitor monitor = getMonitor(0, 19);
    if (monitor != null && reloadRange) {
      monitor.setStatus(UNKNOWN);
      if (link != null) {
        if (monitor.getLink() != null) {
          monitor.getLink().setStatus(UNKNOWN);
        }
      }
    }
    getNonInterpDataRange(19, getWellUnits());

    if (cores.getSize() > 0) {
      monitor.setStatus(UNKNOWN);
      for (int i = 0; i < cores.getSize(); i++) {
        CoredInterval core = cores.getCore(i);
        core.updateStatus(cores);
        // Unlike lithology, the linked cores are compared whenever a link exists, even if the
        // linked list is empty.
        if (link != null) {
          if (core.status != CONFLICT) {
            core.updateStatus(link.getCores());
          }
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(), core.status));
      }
    }
  }

  /**
   * In addition to updating the status of the header, we also check if the headers have abundance or palaeoenvironment schemes defined without any associated
   * analyses. In which case, these schemes are cleared.
   */
  public void updateAnalystHeadersStatus() throws SQLException, SBException {

    // Analyst header status needs a linked well; unlinked wells keep their header statuses.
    if (link == null) {
      return;
    }

    // Database headers are fetched before the workspace headers are reloaded, and both stay in use
    // through the loop.
    List<AnalystHeader> dbHdrs = link.getAnalystHeaders();
    loadAnalystHeaders();

    if (!getAnalystHeaders().isEmpty()) {
      System.out.println("WsWell " + getWellName()
          + " updating analyst header status...");
    }

    for (AnalystHeader hdr : getAnalystHeaders()) {

      // Headers with an environment or abundance scheme are checked against their analyses, found
      // by discipline, analyst and analyst number. A detail with proximal or distal above 0 counts
      // as environment data; one whose hasSemiQuantData(null) is non-null counts as abundance
      // data; the scan stops once both are found. A scheme with no matching data is set to -1, so
      // a header whose analyses hold only proximal/distal values loses its abundance scheme.
      if (hdr.getAbnSchID() > 0 || hdr.getEnvSchID() > 0) {
        boolean hasAbn = false;
        boolean hasEnv = false;
        for (Smpdtl dtl : getAnalyses(hdr.getDiscID(), hdr.getAnalyst(), hdr.getAnalyNumber())) {
          if (dtl.getProximal() > 0 || dtl.getDistal() > 0) {
            hasEnv = true;
          }
          if (dtl.hasSemiQuantData(null) != null) {
            hasAbn = true;
          }
          if (hasAbn && hasEnv) {
            break;
          }
        }
        if (!hasAbn) {
          hdr.setAbnScheme(-1);
        }
        if (!hasEnv) {
          hdr.setEnvScheme(-1);
        }
      }
      // The comparison with the database headers happens after any scheme clearing, so a cleared
      // scheme takes part in it.
      hdr.updateStatus(dbHdrs);
    }
  }

  public void updateTVDStatus(boolean reloadRange) throws SBException,
      SQLException {
    // Depth pairs use code 25; unlike the list-based types, the status is held on the TVD list and
    // copied to the monitor at the end.
    if (TVD == null) {
      return;
    }

    System.out.println("WsWell " + getWellName() + " updating TVD status...");
    DTMonitor monitor = getMonitor(0, 25);

    if (monitor != null && reloadRange) {
      monitor.setStatus(UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(UNKNOWN);
      }
    }
    getNonInterpDataRange(25, getWellUnits());

    boolean stored = false;
    boolean conflict = false;
    boolean notstored = false;

    // The comparison runs only when the linked well has a non-empty TVD list; getTVDlist(false) is
    // called again for each workspace point's inner scan.
    if (link != null
        && link.getTVDlist(false) != null
        && !link.getTVDlist(false).getList().isEmpty()) {

      // Stop at the first workspace depth that matches a database depth
      outer:
      for (TVDepth wsTVDepth : TVD.getList()) {
        // Trace: first workspace point D 100, TVD 99; database points (50, 50) then (100, 99). The
        // first database point misses on D and sets notstored; the second matches D and TVD, sets
        // stored and leaves both loops, giving PARTSTORED. The first D match ends the scan, so
        // later workspace points are not examined.
        Iterator dbIterator = link.getTVDlist(false).getList().iterator();
        while (dbIterator.hasNext()) {
          TVDepth dbTVDepth = (TVDepth) dbIterator.next();

          double ddpthDiff;
          ddpthDiff = Math.abs(dbTVDepth.getDDepth() - wsTVDepth.getDDepth());

          // Two depths count as equal when they differ by less than this threshold; the same
          // threshold is used for the TVD value and in hasTDorTop.
          if (ddpthDiff < 0.002899999963119626) {  //Matching records
            ddpthDiff = Math.abs(wsTVDepth.getTVDepth() - dbTVDepth.getTVDepth());
            if(ddpthDiff < 0.002899999963119626){
              stored = true;
            } else {
              conflict = true;
            }
            break outer;
          } else {
            notstored = true;
          }

        }
      }

      // Priority is CONFLICT, then PARTSTORED, NOTSTORED and STORED; when neither flag was set, as
      // with an empty workspace list, the list keeps its previous status.
      if (conflict) {
        TVD.setStatus(CONFLICT);
      } else if (stored && notstored) {
        TVD.setStatus(PARTSTORED);
      } else if (notstored && !stored) {
        TVD.setStatus(NOTSTORED);
      } else if (stored && !notstored) {
        TVD.setStatus(STORED);
      }

    } else if (TVD.getSize() > 0) {
      TVD.setStatus(NOTSTORED);
    }
    // The monitor takes the list status as it stands instead of merging item statuses; with no
    // linked data a non-empty list was set NOTSTORED just above.
    monitor.setStatus(TVD.getStatus());
  }

  public void updateCasingStatus(boolean reloadRange) throws SBException,
      SQLException {
    // Casing points use code 20 and the same pattern as cores: each point is checked within the
    // workspace list, then, if linked and not in conflict, against the linked casing, and merged
    // into the monitor.
    if (casing == null) {
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating Casing status...");
    DTMonitor monitor = getMonitor(0, 20);
    if (monitor != null && reloadRange) {
      monitor.setStatus(UNKNOWN);
      if (link != null) {
        if (monitor.getLink() != null) {
          monitor.getLink().setStatus(UNKNOWN);
        }
      }
    }
    getNonInterpDataRange(20, getWellUnits());

    if (casing.getSize() > 0) {
      monitor.setStatus(UNKNOWN);
      for (int i = 0; i < casing.getSize(); i++) {
        CasingPoint casingPoint = casing.getCasingPoint(i);
        casingPoint.updateStatus(casing);
        if (link != null) {
          if (casingPoint.status != CONFLICT) {
            casingPoint.updateStatus(link.getCasing());
          }
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
            casingPoint.status));
      }
    }
  }

  public void updateSampleLithologyStatus(boolean reloadRange)
      throws SBException, SQLException {
    if (this.getSamples() == null) {
      return;
    }
    // Sample lithology (code 22) is computed only when at least one sample has a non-empty
    // lithology; otherwise the method returns before touching the monitor.
    boolean found = false;
    for (Sample sample : this.getSamples()) {
      if (sample.getLithology() != null && !sample.getLithology().lithology.isEmpty()) {
        found = true;
        break;
      }
    }
    if (!found) {
      return;
    }

    System.out.println("WsWell " + getWellName()
        + " updating sample lithology status...");
    DTMonitor monitor = getMonitor(0, 22);
    if (monitor != null && reloadRange) {
      monitor.setStatus(UNKNOWN);
      if (link != null) {
        if (monitor.getLink() != null) {
          monitor.getLink().setStatus(UNKNOWN);
        }
      }
    }
    getNonInterpDataRange(22, getWellUnits());

    if (getSamples().size() > 0) {
      monitor.setStatus(UNKNOWN);
      for (int i = 0; i < getSamples().size(); i++) {
        Sample sample = (Sample) getSamples().get(i);
        // Samples without lithology stay out of the merge. The linked sample's lithology is passed
        // for comparison when both the well and the sample are linked, otherwise null; sample
        // links are set by updateSampleStatus, so that must run first for a current result.
        if (sample.getLithology() != null && !sample.getLithology().getLithology().isEmpty()) {
          monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
              sample.getLithology().getStatus(link != null && sample.link != null
              ? sample.link.getLithology()
              : null)));
        }
      }
    }
  }

  public void updateMarkersStatus(boolean reloadRange) throws SBException,
      SQLException {
    // Seismic markers use code 24 and the cores pattern, comparing against the linked well's
    // markers field directly.
    if (markers == null) {
      return;
    }
    System.out.println("WsWell " + getWellName()
        + " updating marker status...");
    DTMonitor monitor = getMonitor(0, 24);
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getNonInterpDataRange(24, getWellUnits());

    if (markers.getSize() > 0) {
      monitor.setStatus(UNKNOWN);
      for (int i = 0; i < markers.getSize(); i++) {
        SeismicMarker marker = markers.get(i);
        marker.updateStatus(markers);
        if (link != null) {
          if (marker.status != CONFLICT) {
            marker.updateStatus(link.markers);
          }
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(), marker.status));
      }
    }
  }

  /**
   * Recomputes every status in a fixed order; samples come before sample lithology because
   * updateSampleStatus sets the sample links that updateSampleLithologyStatus reads.
   */
  public void updateStatus() throws SQLException, SBException {
    System.out.println("Full update status");
    updateHeaderStatus();
    updateAnalystHeadersStatus();
    updateSampleStatus(true);

    // Reloading the linked interps lets updateInterpStatus compare against current database
    // interpretation data.
    if (link != null) {
      link.loadInterps();
    }
    for (int i = 0; i < interps.size(); i++) {
      WellInterp interp = interps.get(i);
      updateInterpStatus(interp, getWellUnits());
    }
    updateCoreStatus(true);
    updateCasingStatus(true);
    updateMarkersStatus(true);
    updateTVDStatus(true);
    updateLithologyStatus(true);
    updateSampleLithologyStatus(true);

  }

  /**
   * Recomputes statuses for the listed type codes only. Trace for [2, 8, 19]: 2 runs
   * updateSampleStatus, 8 finds samples already done, 19 runs updateCoreStatus. A code outside the
   * handled set throws SBException, leaving later codes unprocessed.
   */
  public void updateStatus(List<Integer> dTypes) throws SQLException, SBException {
    boolean samplesUpdated = false;
    boolean allBCMUpdated = false;
    boolean allZonesUpdated = false;
    for (Integer i : dTypes) {
      if (SBdb.isInterpDataType(i)) {
        // Within one call, codes 3, 5, 7 and 9 are processed once between them, as are 10, 11 and
        // 12: the first seen runs and later ones hit continue. Other interp codes run each time
        // they appear.
        switch (i) {
          case 3:
          case 5:
          case 7:
          case 9:
            if (allBCMUpdated) {
              continue;
            }
            allBCMUpdated = true;
            break;
          case 10:
          case 11:
          case 12:
            if (allZonesUpdated) {
              continue;
            }
            allZonesUpdated = true;
            break;
        }
        // The chosen code is applied to every loaded interp.
        for (int j = 0; j < interps.size(); j++) {
          WellInterp interp = interps.get(j);
          updateInterpTypeStatus(interp, i, getWellUnits());
        }
      } else {
        switch (i) {
          case 1:
          case 2:
          case 4:
          case 6:
          case 8:
            if (!samplesUpdated) {
              updateSampleStatus(true);
              samplesUpdated = true;
            }
            break;
          case 19:
            updateCoreStatus(true);
            break;
          case 20:
            updateCasingStatus(true);
            break;
          case 21:
            updateLithologyStatus(true);
            break;
          case 22:
            updateSampleLithologyStatus(true);
            break;
          case 24:
            updateMarkersStatus(true);
            break;
          case 25:
            updateTVDStatus(true);
            break;
          // Code 26 is accepted and needs no work here.
          case 26:
            break;
          default:
            throw new SBException(
                "Unrecognised data type is WsWell.updateStatus: " + i);
        }
      }
    }
  }

  public void updateSampleStatus(boolean refreshRange) throws SBException,
      SQLException {
    // An empty sample list returns early, so the sample monitors keep their previous state.
    if (this.getSamples().isEmpty()) {
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating Sample status...");
    // With refreshRange the five sample-family monitors (1, 2, 4, 6, 8) are set UNKNOWN so the
    // range calls below reload their depth ranges.
    if (refreshRange) {
      DTMonitor monitor;
      monitor = getMonitor(0, 1);
      monitor.setStatus(UNKNOWN);
      monitor = getMonitor(0, 2);
      monitor.setStatus(UNKNOWN);
      monitor = getMonitor(0, 4);
      monitor.setStatus(UNKNOWN);
      monitor = getMonitor(0, 6);
      monitor.setStatus(UNKNOWN);
      monitor = getMonitor(0, 8);
      monitor.setStatus(UNKNOWN);
    }
    getNonInterpDataRange(1, getWellUnits());
    getNonInterpDataRange(2, getWellUnits());
    getNonInterpDataRange(4, getWellUnits());
    getNonInterpDataRange(6, getWellUnits());
    getNonInterpDataRange(8, getWellUnits());
    // Linked analyses are loaded before matching so details can be compared with their database
    // counterparts.
    if (link != null) {
      link.loadAnalyses();
    }

    // Sample statuses accumulate in monitor 1, seeded with UNKNOWN.
    DTMonitor monitor = getMonitor(0, 1);
    monitor.setStatus(UNKNOWN);
    for (Sample sample : this.getSamples()) {
      // Each sample starts as NOTSTORED and is raised only by the checks below.
      sample.status = Sample.NOTSTORED;
      for (Sample comp : getSamples()) {
        // Compared by reference to skip itself; two distinct samples with equal sort entries both
        // become CONFLICT because each finds the other.
        if (sample != comp && comp.getSortEntry().equals(sample.getSortEntry())) {
          sample.status = Sample.CONFLICT;
          break;
        }
      }
      if (link != null && sample.status != Sample.CONFLICT) {
        for (Sample comp : link.getSamples()) {
          // There is no break: every functionally equivalent database sample updates status and
          // link, so with several the last one becomes the link.
          if (sample.isFuncEquivalent(comp)) {
            sample.status = SbugsStatus.STORED;
            sample.updateStatus(comp);
            sample.setLink(comp);
          }
        }
        // In a linked well, a sample with no equivalent has its link cleared so a link from an
        // earlier match does not remain.
        if (sample.status == Sample.NOTSTORED) {
          sample.setLink(null);
        }
      } else if (link == null) {
        sample.setLink(null);
      }
      monitor = getMonitor(0, 1);
      monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
          sample.getStatus()));
      monitor.setHasData(true);
      for (int j = 0; j < sample.analyses.size(); j++) {
        Smpdtl smpdtl = sample.analyses.get(j);
        // A detail is compared with its own link only when both sample and detail are linked;
        // otherwise it is marked NOTSTORED and updated on its own.
        if ((sample.link == null) || (sample.link != null && smpdtl.link == null)) {
          smpdtl.status = Smpdtl.NOTSTORED;
          smpdtl.updateStatus();
        } else {
          smpdtl.updateStatus(smpdtl.link);
        }
        // Detail statuses go to the monitor of the type that did2dtype maps the detail's
        // discipline ID to, and each such monitor is marked as having data.
        monitor = getMonitor(0, SBdb.did2dtype(smpdtl.getDiscID()));
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
            smpdtl.getStatus()));
        monitor.setHasData(true);
      }
    }
  }

  public void resetDataMonitors() {
    // Drops every monitor with its range and status; the callers in this class follow it with an
    // updateStatus call so fresh monitors are rebuilt.
    monitors.clear();
  }

  public void resetInterpDataMonitors(List<Integer> dataTypes, int interpID)
      throws SBException {
    for (Iterator it = dataTypes.iterator(); it.hasNext();) {
      int dType = ((Integer) it.next()).intValue();
      // Only the listed interp types are removed for this one interp; code 0 and well-level codes
      // are skipped, so shared well-level monitors survive.
      if (dType == 0) {
        continue;
      }
      if (SBdb.isInterpDataType(dType)) {
        removeMonitor(interpID, dType);
      }
    }
  }

  /**
   * Return the named data monitor, possibly reloading its data range.
   */
  public DTMonitor getDataMonitor(int dType, char units, int interpID)
      throws SQLException, SBException {
    // Units 'D' means the well's own units. The monitor is fetched before the range call, and the
    // same object is returned once its range and status string are filled in.
    if (units == 'D') {
      units = header.getWellUnits();
    }
    DTMonitor monitor = getMonitor(interpID, dType);
    // Interp types take their range from the loaded interp, passing the linked well's ID or 0 when
    // unlinked.
    if (SBdb.isInterpDataType(dType)) {
      WellInterp interp = getInterp(interpID);
      getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
          dType, units);
    } else {
      getNonInterpDataRange(dType, units);
    }
    return monitor;
  }

  public DTMonitor getInterpDataRange(WellInterp interp, int wellID,
      int dType, char units) throws SQLException, SBException {
    // For one interp and type: refreshes the workspace range while the monitor is UNKNOWN, formats
    // its status string, and when linked does the same for a link monitor filled from the matching
    // database interp.
    DTMonitor monitor = getMonitor(interp.interpID, dType);
    if (monitor.getStatus() == UNKNOWN) {
      interp.refreshDataRange(wellID, dType, monitor);
    }
    // Without data the string is "(No data)" and the status becomes UNKNOWN, so the next call
    // tries the refresh again; with data the string is the from and to depths formatted by
    // SB.getDepthString and joined by " - ".
    if (!monitor.isHasData()) {
      monitor.setStatusString("(No data)");
      monitor.setStatus(SbugsStatus.UNKNOWN);
    } else {
      String range = SB.getDepthString(monitor.getDepthFrom(), units,
          2, getType())
          + " - "
          + SB.getDepthString(monitor.getDepthTo(), units,
              2, getType());
      monitor.setStatusString(range);
    }
    if (link != null) {
      if (monitor.getLink() == null) {
        // The link monitor is created on first need and then kept with this monitor.
        monitor.setLink(new DTMonitor());
      }
      InterpHdr linkInterpHdr = interp.getHeader().getLink();
      if (linkInterpHdr != null && monitor.getLink().getStatus() == UNKNOWN) {
        try {
          this.link.getInterp(linkInterpHdr.getInterpID()).refreshDataRange(wellID, dType,
              monitor.getLink());
        } catch (SBException ex) {
          // A failed refresh of the linked range is shown as no data instead of being thrown.
          monitor.getLink().setHasData(false);
        }
      } else {
        // Reached both when the interp has no linked header and when the linked range is already
        // known; only a console message results.
        System.out.println("Attempt to get data range from null linkInterp");
      }
      if (!monitor.getLink().isHasData()) {
        monitor.getLink().setStatusString("(No data)");
        monitor.getLink().setStatus(SbugsStatus.UNKNOWN);
      } else {
        String range = SB.getDepthString(monitor.getLink().getDepthFrom(),
            units, 2, getType())
            + " - "
            + SB.getDepthString(monitor.getLink().getDepthTo(), units,
                2, getType());
        monitor.getLink().setStatusString(range);
      }
    }
    return monitor;
  }

  public DTMonitor getNonInterpDataRange(int dType, char units)
      throws SQLException, SBException {
    // Same flow as getInterpDataRange for well-level data under interp ID 0, using
    // refreshDataRange on this well and on the linked well.
    DTMonitor monitor = getMonitor(0, dType);
    if (monitor.getStatus() == UNKNOWN) {
      refreshDataRange(dType, monitor);
    }
    if (!monitor.isHasData()) {
      monitor.setStatusString("(No data)");
      monitor.setStatus(SbugsStatus.UNKNOWN);
    } else {
      String range = SB.getDepthString(monitor.getDepthFrom(), units,
          2, getType())
          + " - "
          + SB.getDepthString(monitor.getDepthTo(), units,
              2, getType());
      monitor.setStatusString(range);
    }
    if (link != null) {
      if (monitor.getLink() == null) {
        monitor.setLink(new DTMonitor());
      }
      if (monitor.getLink().getStatus() == UNKNOWN) {
        try {
          this.link.refreshDataRange(dType, monitor.getLink());
        } catch (SBException ex) {
          monitor.getLink().setHasData(false);
        }
      }
      if (!monitor.getLink().isHasData()) {
        monitor.getLink().setStatusString("(No data)");
        monitor.getLink().setStatus(SbugsStatus.UNKNOWN);
      } else {
        String range = SB.getDepthString(monitor.getLink().getDepthFrom(),
            units, 2, getType())
            + " - "
            + SB.getDepthString(monitor.getLink().getDepthTo(), units,
                2, getType());
        monitor.getLink().setStatusString(range);
      }
    }
    return monitor;
  }

  /** Write the workspace well in XML format. */
  public List<Integer> writeXML(BufferedWriter out, int indent, char units, List<Integer> dataTypes,
      List<File> files) throws IOException, SBException, SQLException {
    // Collects the user IDs returned by the nested writers so the caller gets them all from one
    // call.
    List<Integer> userIDList = new LinkedList<>();
    boolean wantCores = false, wantCasing = false, wantLithology = false,
        wantMarkers = false, wantTVD = false, wantTWT = false;
    boolean wantCoreImages = true, wantSampleLithology = false;
    Iterator it;
    String ind = new String();

    // Builds an indent of the requested number of spaces, used before the AnalystHeader and Sample
    // tags.
    while (ind.length() < indent) {
      ind = ind + ' ';
    }
    it = dataTypes.iterator();
    out.write("<WellHeader>\n");
    userIDList.addAll(this.getHeader().writeXML(out, indent + 3));
    out.write("</WellHeader>\n");

    /*
     * Scan selected data types to determine which well-level data types are
     * required:
     */
    while (it.hasNext()) {
      // The scan sets flags for well-level types only; codes without a case leave the flags
      // unchanged, and analyst headers, samples and interps are written whatever the list holds.
      int columnType = ((Integer) it.next()).intValue();
      char discID = '\0';

      switch (columnType) {
        case SBdb.DTMICRO:
        case SBdb.DTMACRO:
        case SBdb.DTNANNO:
        case SBdb.DTPALY:
          discID = SBdb.dt2discID(columnType);
          break;
        case SBdb.DTCORES:
          wantCores = true;
          break;
        case SBdb.DTCASING:
          wantCasing = true;
          break;
        case SBdb.DTLITHOLOGY:
          wantLithology = true;
          break;
        case SBdb.DTSAMPLELITH:
          wantSampleLithology = true;
          break;
        case SBdb.DTMARKERS:
          wantMarkers = true;
          break;
        case SBdb.DTTVD:
          wantTVD = true;
          break;
        case SBdb.DTTWT:
          wantTWT = true;
          break;
      }
    }

    /* Save analyst headers */
    Iterator ita = getAnalystHeaderIterator();
    // Each analyst header is tagged with its discipline character and written 3 spaces deeper.
    while (ita.hasNext()) {
      AnalystHeader analyHdr = (AnalystHeader) ita.next();
      out.write(ind + "<AnalystHeader DisciplineID=\""
          + analyHdr.getDiscipline().getChar() + "\">\n");
      userIDList.addAll(analyHdr.writeXML(out, indent + 3, units));
      out.write(ind + "</AnalystHeader>\n");
    }

    // Sample labels come from toString in the well's units, escaped by SB.getXMLstring; the files
    // list is passed on to each sample writer.
    for (int i = 0; i < this.getSamples().size(); i++) {
      Sample sample = (Sample) getSamples().get(i);
      out.write(ind + "<Sample Label=\""
          + SB.getXMLstring(sample.toString(getWellUnits())) + "\">\n");
      userIDList.addAll(sample.writeXML(out, indent + 3, getWellUnits(), files));
      out.write(ind + "</Sample>\n");
    }
    /*
     * List of interps associated with this well, with header information and
     * interp-specific data:
     */
    Iterator itWellInterp = getInterpIterator();
    // Interp writers receive dataTypes and decide for themselves which interp data to write.
    while (itWellInterp.hasNext()) {
      WellInterp wellInterp = (WellInterp) itWellInterp.next();
      out.write("<WellInterpretation Description=\""
          + SB.getXMLstring(wellInterp.getHeader().getDescription()) + "\">\n");
      userIDList.addAll(wellInterp.writeXML(out, units, indent + 3, dataTypes));
      out.write("</WellInterpretation>\n");
    }

    /* Casing, cores and markers are unique so write them now: */
    if (wantCasing) {
      this.getCasing().writeXML(out, indent, units);
    }
    // Core output includes the core shift.
    if (wantCores) {
      this.getCores().writeXML(out, indent, units);
      this.getCoreShift().writeXML(out, indent, units);
    }
    if (wantMarkers) {
      this.getMarkers().writeXML(out, indent, units);
    }
    if (wantTVD) {
      System.out.println("Calling writeXML...");
      this.getTVDlist(false).writeXML(out, indent, units);
    }
    if (wantTWT) {
      this.getTWTlist().writeXML(out, indent, units);
    }
    // Two passes write every plain interval before any qualifier; the XML constructor likewise
    // reads LithologyInterval elements before LithologyQualifier ones.
    if (wantLithology) {
      /* Do ordinary lithology intervals first: */
      for (LithBase zone : getLithIntervals()) {
        if (!(zone instanceof LithQualifier)) {
          zone.writeXML(out, indent, units);
        }
      }
      /* now Iterate and do the qualifiers: */
      for (LithBase zone : getLithIntervals()) {
        if (zone instanceof LithQualifier) {
          LithQualifier qual = (LithQualifier) zone;
          qual.writeXML(out, indent, units);
        }
      }
    }
    return userIDList;
  }

  /** Load data from an XML file into a WsWell. */
  WsWell(SBdb db, Element xml, List<Integer> dataTypes, ZipFile zip, String fileName)
      throws SQLException, SBException, ParseException,
      FileNotFoundException, IOException {
    // Builds a well from XML in a fixed order: header, analyst headers, samples, cores, core
    // shift, casing, markers, interps, lithology, deviation survey, then statuses. The caller's
    // dataTypes list is extended with codes 19, 20, 24, 21 and 25 when matching elements exist, so
    // the final updateStatus also covers them.
    super(db);
    Element element;
    Iterator it;

    header.setWellName(xml.getAttributeValue("Name"));
    header.parseXML(xml.getChild("WellHeader"));
    this.fileName = fileName;

    // getDescendants searches the whole subtree, not only direct children, so nested elements of
    // each kind are picked up too.
    it = xml.getDescendants(new ElementFilter("AnalystHeader"));
    while (it.hasNext()) {
      addAnalystHeader((new AnalystHeader(db, (Element) it.next())));
    }

    // Monitors are cleared before interps are read, because the interp loop fills them with data
    // ranges.
    resetDataMonitors();

    it = xml.getDescendants(new ElementFilter("Sample"));
    this.getSamples();
    while (it.hasNext()) {
      Sample.insert(getSamples(),
          (new Sample(db, this, this.getType(), (Element) it.next(), dataTypes, zip)), getWellUnits());
    }

    /* Core intervals: */
    it = xml.getDescendants(new ElementFilter("CoredInterval"));
    while (it.hasNext()) {
      // The getter is called while the field is null and the field is then used directly, relying
      // on the getter to set it before add.
      if (cores == null) {
        getCores();
      }
      cores.add(new CoredInterval(db, (Element) it.next()));
      if (!dataTypes.contains(19)) {
        dataTypes.add(19);
      }
    }

    /* Core shift: */
    element = xml.getChild("CoreShift");
    if (element != null) {
      coreShift = new Coreshift(db, element);
    }

    /* Casing points: */
    it = xml.getDescendants(new ElementFilter("CasingPoint"));
    while (it.hasNext()) {
      if (casing == null) {
        getCasing();
      }
      casing.add(new CasingPoint(db, (Element) it.next()));
      if (!dataTypes.contains(20)) {
        dataTypes.add(20);
      }
    }

    /* Seismic markers: */
    it = xml.getDescendants(new ElementFilter("SeismicMarker"));
    while (it.hasNext()) {
      if (markers == null) {
        getMarkers();
      }
      markers.add(new SeismicMarker(db, (Element) it.next()));
      if (!dataTypes.contains(24)) {
        dataTypes.add(24);
      }
    }

    it = xml.getDescendants(new ElementFilter("WellInterpretation"));
    while (it.hasNext()) {
      WellInterp wellInterp = new WellInterp(db, this, ((Element) it.next()),
          dataTypes);
      System.out.println("Processing interp: " + wellInterp);
      // An already loaded interp with the same interp ID is removed first, so the XML version
      // replaces it.
      for (Iterator<WellInterp> wit = interps.iterator(); wit.hasNext();) {
        WellInterp interp = wit.next();
        if (interp.interpID == wellInterp.interpID) {
          wit.remove();
          break;
        }
      }
      interps.add(wellInterp);
      // Ranges for each interp type in dataTypes are filled into this interp's monitors, using
      // this well's own wellID.
      for (Integer integer : dataTypes) {
        int dType = integer;
        if (SBdb.isInterpDataType(dType)) {
          wellInterp.refreshDataRange(wellID, dType, getMonitor(wellInterp.interpID, dType));
        }
      }
    }

    /* Lithology intervals: */
    it = xml.getDescendants(new ElementFilter("LithologyInterval"));
    while (it.hasNext()) {
      if (lithIntervals == null) {
        getLithIntervals();
      }
      insertLithInterval(new LithInterval(db, (Element) it.next()));
      if (!dataTypes.contains(21)) {
        dataTypes.add(21);
      }
    }
    /* Lithology interval qualifiers: */
    it = xml.getDescendants(new ElementFilter("LithologyQualifier"));
    while (it.hasNext()) {
      if (lithIntervals == null) {
        getLithIntervals();
      }
      LithQualifier qual = new LithQualifier(db, (Element) it.next());
      insertLithInterval(qual);
      if (!dataTypes.contains(21)) {
        dataTypes.add(21);
      }
    }

    /* Deviation survey data: */
    it = xml.getDescendants(new ElementFilter("DeviationSurvey"));
    // The inner loop reuses it for TVDData elements of the whole document, so one TVDList receives
    // every TVDData point and the outer loop ends after one pass.
    while (it.hasNext()) {
      TVD = new TVDList(db, false);
      /* Individual data points: */
      it = xml.getDescendants(new ElementFilter("TVDData"));
      while (it.hasNext()) {
        TVDepth tvd = new TVDepth((Element) it.next());
        TVD.add(tvd);
      }
      if (!dataTypes.contains(25)) {
        dataTypes.add(25);
      }
    }

    // Statuses are computed for every listed type, including the codes added above.
    updateStatus(dataTypes);
  }

  void parseXML(String chars, String element) throws ParseException {
    header.parseXML(chars, element);
  }

  public Color getStatus() {
    // A well's overall status is its header status.
    return header.getStatus();
  }

  public void updateHeaderStatus() throws SBException, SQLException {
    System.out.println("WsWell " + getWellName() + " updating header status...");
    // Unlinked headers are NOTSTORED; linked ones are compared by the header against the linked
    // well.
    if (link != null) {
      header.updateStatus(db, link);
    } else {
      header.status = WellHeader.NOTSTORED;
    }
  }

  public void setSectionType(char type) throws SBException, SQLException {
    // Nothing happens when the type is unchanged. After each sample converts its depth, the list
    // is copied, cleared and refilled through Sample.insert so the order follows the new depths;
    // the copy is needed because the list being refilled is the one just cleared.
    if (this.getType() != type) {
      header.setType(type);
      for (Sample sample : this.getSamples()) {
        System.out.println("Sample depth before switch: " + sample.getDepth());
        sample.setSectionType(type);
        System.out.println("Sample depth after switch: " + sample.getDepth());
      }
      List<Sample> tempSamples = new LinkedList<>(this.getSamples());
      getSamples().clear();
      for (Sample sample : tempSamples) {
        Sample.insert(getSamples(), sample, getWellUnits());
      }
      for (Sample sample : this.getSamples()) {
        System.out.println("Sample depth after sort: " + sample.getDepth());
      }
    }
  }

  public void setLink(Well linkWell) throws SQLException, SBException {
    // Compared by reference; a new link drops all monitors and runs a full status update, while
    // setting the same link again does nothing.
    if (linkWell != link) {
      link = linkWell;
      resetDataMonitors();
      updateStatus();
    }
  }

  /**
   * Finds a database well by name, and by code when this well has one, joined on well_code to the
   * well_ident view; the first row's well_id is linked through db.getAddWell, and with no row the
   * current link is kept.
   */
  public void match(SBdb db) throws SQLException, SBException {
    Statement stmt = db.getDatabase().createStatement();

    /*
     * Match by joining with the well_ident view; the well code is only
     * compared when this well has one.
     */
    String sql = "SELECT well_id FROM " + db.DBTableName("wells") + " w, "
        + db.DBTableName("well_ident") + " v WHERE w.well_name="
        + SB.DBString(getWellName());
    // Values pass through SB.DBString before being added to the SQL text.
    if (getWellCode().length() > 0) {
      sql += " AND w.well_code=" + SB.DBString(getWellCode());
    }
    sql += " AND w.well_code = v.well_code";
    ResultSet rs = stmt.executeQuery(sql);
    if (rs.next()) {
      setLink(db.getAddWell(rs.getInt("well_id")));
    }
    rs.close();
    stmt.close();
  }

  /** Unmatch, but don't remove loaded interps. */
  public void unMatch() {
    // Monitors and item statuses stay as they were until the next update.
    link = null;
  }

  /**
   * Unload a data type from this well.
   */
  public void unloadData(int dType, int interpID) throws SBException, SQLException {

    /* If dataType is interpreted, then unload the corresponding interp: */
    if (SBdb.isInterpDataType(dType)) {
      // Interp data is unloaded through the interp when it is loaded; this path returns without
      // removing a monitor.
      if (hasInterpLoaded(interpID)) {
        WellInterp interp = getInterp(interpID);
        interp.unloadData(dType);
      }
      return;
    }

    // Nothing is unloaded when the monitor reports no data; getMonitor creates the monitor if it
    // is absent.
    if (getMonitor(interpID, dType).isHasData() == false) {
      return;
    }
    switch (dType) {
      // Samples are refused with SBException; analyses and sample lithology are unloaded from the
      // samples by the other cases.
      case SBdb.DTSAMPLES:
        throw new SBException("Attempt to unload Samples data");
      case SBdb.DTMACRO:
        unloadOccs('A');
        break;
      case SBdb.DTMICRO:
        unloadOccs('M');
        break;
      case SBdb.DTNANNO:
        unloadOccs('N');
        break;
      case SBdb.DTPALY:
        unloadOccs('P');
        break;
      case SBdb.DTCORES:
        cores.clear();
        break;
      case SBdb.DTCASING:
        casing.clear();
        break;
      case SBdb.DTLITHOLOGY:
        unloadLithology();
        break;
      case SBdb.DTTVD:
        unloadTVDs();
        break;
      case SBdb.DTTWT:
        unloadTWTs();
        break;
      case SBdb.DTMARKERS:
        markers.clear();
        break;
      case SBdb.DTSAMPLELITH:
        unloadSampleLithology();
        break;
      case SBdb.DTLOGDATA:
        break;
      default:
        throw new SBException("No status for data type: " + dType);
    }
    // The monitor is removed so the next query builds a fresh one.
    removeMonitor(interpID, dType);
  }

  /** Delete the specified data type from the linked database. */
  public void deleteLinkData(List<Integer> dataTypes) throws SQLException, SBException {
    int i;

    // Deletes from the linked well, not the workspace; all changes are committed once at the end.
    for (Integer integer : dataTypes) {
      i = integer;
      if (SBdb.isInterpDataType(i)) {
        for (WellInterp interp : this.interps) {
          // For interp types, each workspace interp must map through its header to a linked
          // interp, otherwise SBException stops the loop before the commit.
          WellInterp linkInterp = link.getAddInterp(interp.getHeader());
          if (linkInterp == null) {
            throw new SBException("Attempt to delete linked data for interp: "
                + interp + " - not linked");
          }
          linkInterp.deleteLinkData(i, link.getWellID());
        }
        continue;
      }
      switch (i) {
        case 21:
          link.deleteLithIntervals();
          break;
        case 25:
          if (link.TVD != null) {
            link.TVD.deleteAll(link.wellID);
            link.TVD = null;
          }
          break;
        case 20:
          if (link.casing != null) {
            link.casing.deleteAll(link.wellID);
            link.casing = null;
          }
          break;
        case 19:
          Cores.deleteAll(link.db, link.wellID);
          link.cores = null;
          break;
        case 24:
          if (link.markers != null) {
            link.markers.deleteAll(link.wellID);
            link.markers = null;
          }
          break;
        case 8:
        case 2:
        case 4:
        case 6:
          // Each database detail of the discipline is deleted through its sample; observers are
          // notified once, with the last sample and detail, when anything was deleted.
          Sample s = null;
          Smpdtl d = null;
          for (Smpdtl dtl : link
                  .getAnalyses(SBdb.dt2discID(i), null, 0)) {
            d = dtl;
            s = dtl.getSample();
            s.deleteDtl(link.wellID, dtl.getAnalyID(), dtl);
          }
          if (s != null && d != null) {
            s.notifyObservers(d);
          }
          break;
        case 1:
        case 22:
          // Nothing is deleted for these two.
          break;
        // Unknown codes are only logged, so the remaining types are still processed.
        default:
          System.out.println("Unrecognised data type in WsWell.deleteLinkData(): "
              + SBdb.dTypeNames[i]);
      }
    }
    link.db.commit();
  }

  /**
   * Store the specified information to the linked database.
   */
  public void store(List<Integer> dataTypes)
      throws SBException, SQLException, FileNotFoundException, IOException {

    // Storing needs a linked well.
    if (link == null) {
      throw new SBException("Attempt to store well with no linked well");
    }

    /* Save the (linked) well header: */
    if (header.getStatus() == WellHeader.PARTSTORED) {
      // The linked header is updated from the workspace header only when its status is PARTSTORED.
      link.updateHeader(header);
    }

    /* Sample information: */
    Statement stmt = link.db.getDatabase().createStatement();
    MatchData<Sample> matchSamples = new MatchData<>();
    // MatchData pairs workspace and database samples; either side of a pair can be null, and pairs
    // with no workspace sample are skipped.
    matchSamples.init(this.getSamples(), link.getSamples());
    boolean storeLiths = dataTypes.contains(22);
    SampleLithology notifier = null;
    for (int row = 0; row < matchSamples.size(); row++) {
      MatchData.MatchPair pair = matchSamples.get(row);
      Sample ws = (Sample) pair.getWs();
      Sample dbSample = (Sample) pair.getDb();
      if (ws == null) {
        continue;
      }
      // An unmatched workspace sample is created in the linked well through the shared statement
      // and marked STORED; a PARTSTORED one updates its database copy.
      if (dbSample == null) {
        /* Create a new sample in the linked database: */
        dbSample = new Sample(link.getDataModel(), ws, true);
        link.addSample(stmt, dbSample);
        ws.status = Sample.STORED;
      } else if (ws.getStatus() == Sample.PARTSTORED) {
        dbSample.update(link, ws);
      }
      /* Store the sample lithology: */
      if (storeLiths) {
        // Sample lithology is written when code 22 is selected; notifier ends as the lithology of
        // the last sample written and is passed to the observers after the loop.
        if (ws.getLithology() != null) {
          if (dbSample != null) {
            dbSample.updateLithology(ws.getLithology().lithology, link.wellID);
            notifier = dbSample.getLithology();
          }
        }
      }
    }

    if (storeLiths) {
      link.setDataChanged();
      link.notifyObservers(notifier);
    }

    /* Sample detail information: */
    MatchData<Smpdtl> matchSmpdtls = new MatchData<>();
    // Analyses are stored for each discipline in SBdb.discArr whose data type is in the list.
    for (int i = 0; i < SBdb.discArr.length; i++) {
      char discID = SBdb.discArr[i];
      int dType = SBdb.did2dtype(discID);
      if (dataTypes.contains(dType)) {
        matchSmpdtls.init(this.getAnalyses(discID, null, 0),
            link.getAnalyses(discID, null, 0));
        for (int row = 0; row < matchSmpdtls.size(); row++) {
          MatchData.MatchPair pair = matchSmpdtls.get(row);
          Smpdtl ws = (Smpdtl) pair.getWs();
          if (ws == null) {
            continue;
          }
          Smpdtl dbSmpdtl = (Smpdtl) pair.getDb();
          // Looks up the linked well's header for the detail's analyst, discipline and analyst
          // number.
          AnalystHeader hdr = link.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
          if (dbSmpdtl == null) {
            /*
             * Get the sample associated with this smpdtl from the linked
             * database, creating it if necessary.
             */
            Sample wsSample = ws.getSample();
            // An unmatched detail needs a database sample with the same top depth, base depth and
            // type; one is created if none exists.
            Sample dbSample = link.getSample(
                wsSample.getTopDepth(), wsSample.getBaseDepth(),
                wsSample.getType(), false);
            if (dbSample == null) {
              dbSample = new Sample(link.getDataModel(), wsSample, true);
              link.addSample(stmt, dbSample);
            }
            if (hdr == null) {

              /*
               * If we have the header in the workspace, use it to create a
               * header in the linked database using the linked db schemes.
               */
              AnalystHeader wsHdr = getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
              // With no workspace header, the linked well's getAnalystHeader is called with true
              // for the header. Otherwise the new database header takes depths, dates and comments
              // from the workspace header, with scheme IDs translated to the linked schemes; -1 is
              // kept when the workspace header has no scheme, and a scheme that is missing or not
              // matched stops the store with SBException.
              if (wsHdr == null) {
                hdr = link.getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), true);
              } else {
                int envSchID = -1;
                int abnSchID = -1;
                if (wsHdr.getEnvSchID() > 0) {
                  EnvScheme envScheme
                          = db.getEnvScheme(wsHdr.getEnvSchID());
                  if (envScheme == null) {
                    throw new SBException("Error in well: "
                            + this.getWellName()
                            + ". Palaeoeonvironment scheme from analyst header not found in workspace: "
                            + wsHdr.getEnvSchID());
                  }
                  if (envScheme.getLink() == null) {
                    throw new SBException("Cannot store well: "
                        + this.getWellName()
                        + ". Palaeoenvironment scheme not matched: "
                        + envScheme.toString());
                  }
                  envSchID = envScheme.getLink().getID();
                }
                if (wsHdr.getAbnSchID() > 0) {
                  AbnScheme abnScheme = db.getAbnScheme(wsHdr.getAbnSchID(), false);
                  if (abnScheme == null) {
                    throw new SBException("Error in well: "
                        + this.getWellName()
                        + ". Abundance scheme from analyst header not found in workspace: "
                        + wsHdr.getAbnSchID());
                  }
                  if (abnScheme.getLink() == null) {
                    throw new SBException("Cannot store well: "
                        + this.getWellName()
                        + ". Abundance scheme not matched: "
                        + abnScheme.toString());
                  }
                  abnSchID = abnScheme.getLink().getID();
                }
                hdr = link.addAnalystHeader(ws.getAnalyst(), ws.getDiscID(),
                    ws.getAnalyNo(), wsHdr.getDepthFrom(), wsHdr.getDepthTo(),
                    wsHdr.getDateFrom(), wsHdr.getDateTo(), wsHdr.getComments(), envSchID,
                    abnSchID, Color.BLACK);
              }
            } else {
              /*
               * We have the header for this analysis, so update the linked
               * header from the workspace header if required:
               */
              AnalystHeader wsHdr = getAnalystHeader(ws.getAnalyst(), ws.getDiscID(), ws.getAnalyNo(), false);
              // A workspace header in conflict stops the whole store.
              if (wsHdr.getStatus() == SbugsStatus.CONFLICT) {
                throw new SBException(
                    "Cannot save analyses due to conflict in analyst headers");
              }
              // The workspace abundance scheme is copied only when the database header has none
              // (ID 0); an existing database scheme is kept.
              if (wsHdr.getAbnSchID() > 0 && hdr.getAbnSchID() == 0) {
                AbnScheme wsScheme = db.getAbnScheme(wsHdr.getAbnSchID(), false);
                if (wsScheme.getLink() == null) {
                  throw new SBException("Cannot store well: "
                      + this.getWellName()
                      + ". Abundance scheme not matched: "
                      + wsScheme.toString());
                }
                hdr.setAbnScheme(link.wellID, wsScheme.getLink().getID());
              }
            }
            // The new detail is created in the database through the shared statement and added to
            // the database sample.
            dbSmpdtl = new Smpdtl(stmt, link.getDataModel(), db, ws, link.getWellID(), dbSample.getSampID(), hdr);
            dbSample.addDtl(dbSmpdtl);
          } else {
            /*
             * Modify the fields of this detail in the linked database if
             * required.
             */
            if (ws.getStatus() == Smpdtl.PARTSTORED) {
              dbSmpdtl.update(link.getWellID(), ws);
            }
          }
          // Every workspace detail handled in this pass is marked STORED, whether new, updated or
          // unchanged.
          ws.status = Smpdtl.STORED;
        }
      }
    }

    /* Notify listeners that the samples changed in some way. */
    link.notifyObservers(Sample.class);

    // The statement shared by sample and detail inserts is closed before the interps are stored.
    stmt.close();

    /*
     * Scan interpretations, calling store() on them to store their relevant
     * properties:
     */
    Iterator<WellInterp> it = getInterpIterator();
    while (it.hasNext()) {
      WellInterp wellInterp = it.next();
      // Interps without a linked header are skipped with a message.
      if (wellInterp.getHeader().getLink() == null) {
        System.out.println("Can't store wellInterp - not linked. (or no interpreted data)");
        continue;
      }
      WellInterp linkedInterp = link.getAddInterp(wellInterp.getHeader().getLink());
      linkedInterp.store(wellInterp, link.wellID, dataTypes, getDataModel());

      linkedInterp.notifyObservers(linkedInterp);
    }

    /* Store other well-dependent types: */
    for (Integer integer : dataTypes) {
      int dType = integer;
      switch (dType) {
        // Sample-based types were stored above; interp types fall to default and are covered by
        // the interp stores.
        case SBdb.DTSAMPLES:
        case SBdb.DTSAMPLELITH:
        case SBdb.DTMACRO:
        case SBdb.DTMICRO:
        case SBdb.DTNANNO:
        case SBdb.DTPALY:
          break;
          /* Already been stored as a batch. */
        case SBdb.DTCORES:
          if (cores != null) {
            link.storeCores(db, cores);
          }
          if (coreShift != null) {
            link.storeCoreshift(db, coreShift);
          }
          break;
        case SBdb.DTMARKERS:
          if (markers != null) {
            link.storeMarkers(db, markers);
          }
          break;
        case SBdb.DTLITHOLOGY:
          if (lithIntervals != null) {
            try {
              link.storeLithology(db, lithIntervals);
            } catch (InvalidFieldException e) {
              // InvalidFieldException is rethrown as SBException with the same message.
              throw new SBException(e.getMessage());
            }
          }
          break;
        case SBdb.DTTVD:
          if (TVD != null) {
            link.storeTVD(db, TVD);
          }
          break;
        case SBdb.DTCASING:
          if (casing != null) {
            link.storeCasing(db, casing);
          }
          break;
        default:
          if (!SBdb.isInterpDataType(dType)) {
            System.out.println("WsWell: Cannot store data type: " + dType);
          }
      }
    }

    /* Now get ready for the status monitors to be reset: */
    resetDataMonitors();
    // Monitors are rebuilt from the stored state, so stored items show their new status.
    updateStatus();

    link.notifyObservers(); // For all types except interps
  }

  public void storeLithology()
      throws SQLException, SBException, InvalidFieldException {
    // Writes only the lithology intervals, with no status refresh or observer notification.
    if (lithIntervals != null) {
      link.storeLithology(db, lithIntervals);
    }
  }

  /** Unload all data of the specified interp-specific data types */
  void unloadIGD(int igdType) {
    // Clears, in place, the list each interp returns for the type.
    for (int ni = 0; ni < interps.size(); ni++) {
      WellInterp in = interps.get(ni);
      List vect = in.getIGDList(igdType, 0);
      vect.clear();
    }
  }

  /** Unload all WellEvents data */
  void unloadEvents() {
    for (int ni = 0; ni < interps.size(); ni++) {
      WellInterp in = interps.get(ni);
      in.events.clear();
    }
  }

  /** Unload LOC data */
  void unloadLOCs() {
    for (int ni = 0; ni < interps.size(); ni++) {
      WellInterp in = interps.get(ni);
      // Setting loc to null makes updateLOCStatus return early for that interp.
      in.loc = null;
    }
  }

  void unloadTVDs() {
    TVD.clear();
  }

  void unloadTWTs() {
    TWT.clear();
  }

  void unloadLithology() {
    lithIntervals.clear();
  }

  /** Samples are not loaded from the link for a workspace well. */
  @Override
  public void loadSamples() {
    // Overrides Well.loadSamples with a body that does nothing, so workspace samples come from
    // XML, fillData, fillAnalyses or addSample.
    if (link != null) {
    }
  }

  /** Unload all samples analyses of the specified discipline */
  void unloadOccs(char discID) throws SQLException, SBException {
    for (Sample sample : this.getSamples()) {
      // Iterator.remove drops matching details during iteration without a
      // ConcurrentModificationException.
      for (Iterator it = sample.analyses.iterator(); it.hasNext();) {
        Smpdtl smpdtl = (Smpdtl) it.next();
        if (smpdtl.getDiscID() == discID) {
          it.remove();
        }
      }
    }
  }

  void unloadSampleLithology() throws SQLException, SBException {
    for (Sample sample : this.getSamples()) {
      sample.deleteLithology(0);
    }
  }

  /** Unload biofacies comment */
  void unloadBCM(char discID) {
    for (int ni = 0; ni < interps.size(); ni++) {
      WellInterp in = interps.get(ni);
      // The comments list holds all disciplines; only those of discID are removed.
      for (Iterator it = in.comments.iterator(); it.hasNext();) {
        Biocom comm = (Biocom) it.next();
        if (comm.getDiscID() == discID) {
          it.remove();
        }
      }
    }
  }

  /**
   * Update the status of all interp-specific data types of the given interp.
   */
  public void updateInterpStatus(WellInterp interp, char units)
      throws SBException, SQLException {
    /*
     * Make sure any link interp is loaded if link != null. If it cannot be
     * loaded, the status is updated against this interp only.
     */
    InterpHdr linkInterpHdr = interp.getHeader().getLink();
    // Unlinked wells get no database comparison, and any exception while loading the linked interp
    // drops it too, leaving internal checks only. Zones and BCMs then run before the other types,
    // each with true so it resets its monitor before the range refresh.
    if (link == null) {
      linkInterpHdr = null;
    }
    if (linkInterpHdr != null) {
      try {
        this.link.getInterp(linkInterpHdr.getInterpID()).load(link);
      } catch (Exception ex) {
        System.out.println("link well " + link + " did not have interp "
            + linkInterpHdr + "; updating interp status for internal consistency");
        linkInterpHdr = null;
      }
    }

    /* Get zone statuses first: */
    updateAllZonesStatus(interp, linkInterpHdr, units, true);
    /* and BCMs: */
    updateAllBCMStatus(interp, linkInterpHdr, units, true);

    /* Ordinary updates: */
    updateEnvStatus(interp, linkInterpHdr, units, true);
    updateSQPickStatus(interp, linkInterpHdr, units, true);
    updateEventsStatus(interp, linkInterpHdr, units, true);
    updateIntcomStatus(interp, linkInterpHdr, units, true);
    updateLOCStatus(interp, linkInterpHdr, units, true);
  }

  public void updateInterpTypeStatus(WellInterp interp, int dType, char units)
      throws SBException, SQLException {
    /*
     * Make sure any link interp is loaded if link != null. If it cannot be
     * loaded, the status is updated against this interp only.
     */
    InterpHdr linkInterpHdr = interp.getHeader().getLink();
    // Same link loading as updateInterpStatus, except that a failure drops the comparison without
    // a message.
    if (link == null) {
      linkInterpHdr = null;
    }
    if (linkInterpHdr != null) {
      try {
        this.link.getInterp(linkInterpHdr.getInterpID()).load(link);
      } catch (Exception ex) {
        linkInterpHdr = null;
      }
    }

    // A BCM code updates all four disciplines and a zone code every zone list; unknown codes throw
    // SBException.
    switch (dType) {
      case SBdb.DTMICROBS:
      case SBdb.DTPALYBS:
      case SBdb.DTNANNOBS:
      case SBdb.DTMACROBS:
        updateAllBCMStatus(interp, linkInterpHdr, units, true);
        break;
      case SBdb.DTCHRONO:
      case SBdb.DTBIOZONE:
      case SBdb.DTLITHOSTRAT:
        updateAllZonesStatus(interp, linkInterpHdr, units, true);
        break;
      case SBdb.DTENV:
        updateEnvStatus(interp, linkInterpHdr, units, true);
        break;

      case SBdb.DTEVENTS:
        updateEventsStatus(interp, linkInterpHdr, units, true);
        break;

      case SBdb.DTINTCOM:
        updateIntcomStatus(interp, linkInterpHdr, units, true);
        break;

      case SBdb.DTQSLOC:
        updateLOCStatus(interp, linkInterpHdr, units, true);
        break;

      case SBdb.DTSQPICK:
        updateSQPickStatus(interp, linkInterpHdr, units, true);
        break;
      default:
        throw new SBException("Unknown data type in updateInterpType: "
            + dType);
    }
  }

  public void updateLOCStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    // LOC status uses code 17; a null loc returns before the monitor is touched.
    if (interp.loc == null) {
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating LOC status...");
    DTMonitor monitor = getMonitor(interp.interpID, 17);
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0), 17, units);
    if (interp.loc == null || monitor == null) {
      return;
    }

    monitor.setStatus(UNKNOWN);
    // The LOC is NOTSTORED when there is no linked header or the linked interp has no LOC;
    // otherwise it is compared with the LOC getAddInterp returns for the linked header.
    if (linkInterpHdr == null || link.getInterp(linkInterpHdr.getInterpID()).loc == null) {
      interp.loc.status = LOC.NOTSTORED;
    } else {
      interp.loc.updateStatus(link.getAddInterp(linkInterpHdr).loc);
    }
    monitor.setStatus(MergeStatus.merge(monitor.getStatus(), interp.loc.getStatus()));
  }

  public void updateAllZonesStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    /*
     * Iterate through all potential zone types and update their statuses.
     */
    for (int list = 0; list < interp.zoneTypes.length; list++) {
      // Each index into zoneTypes is mapped to an IGD list type and updated separately.
      int igdType = WellInterp.zoneType2IGDType(list);
      updateZoneStatus(interp, linkInterpHdr, igdType, units, reloadRange);
    }
  }

  /** Update the status of the given list of zones. */
  public void updateZoneStatus(WellInterp interp, InterpHdr linkInterpHdr,
      int igdType, char units, boolean reloadRange) throws SBException,
      SQLException {
    // The monitor's data type is derived from the IGD type by igdType2dType.
    DTMonitor monitor = getMonitor(interp.interpID,
        IGDInterval.igdType2dType(igdType));

    // An empty zone list marks the monitor UNKNOWN with no data and skips the range refresh.
    if (interp.getIGDList(igdType).isEmpty()) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating "
        + SBdb.dTypeNames[IGDInterval.igdType2dType(igdType)] + " status...");
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
        IGDInterval.igdType2dType(igdType), units);
    if (!interp.getIGDList(igdType).isEmpty()) {
      monitor.setStatus(UNKNOWN);
      for (IGDIntervalZone zone : interp.getIGDList(igdType)) {
        zone.updateStatus(interp.getIGDList(igdType));
        // The database comparison needs both a linked well and a linked header, and is skipped for
        // zones already in conflict.
        if ((link != null)
            && (linkInterpHdr != null)
            && (zone.status != CONFLICT)) {
          zone.updateStatus(link.getAddInterp(linkInterpHdr).getIGDList(igdType, 0));
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
            zone.getStatus()));
      }
    }
  }

  public void updateAllBCMStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    // Covers the first four discipline IDs in SBdb.discArr, passing true so each resets its
    // monitor.
    for (int i = 0; i < 4; i++) {
      char discID = SBdb.discArr[i];
      updateBCMStatus(interp, linkInterpHdr, discID, units, true);
    }
  }

  /** Update the status of the given BCM */
  public void updateBCMStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char discID, char units, boolean reloadRange) throws SBException,
      SQLException {

    // Each discipline has its own monitor, keyed by did2comType of its discipline ID.
    DTMonitor monitor = getMonitor(interp.interpID, SBdb.did2comType(discID));

    if (interp.getComments(discID).isEmpty()) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }

    System.out.println("WsWell " + getWellName() + " updating "
        + SBdb.getDiscAdj(discID) + " comments...");
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
        SBdb.did2comType(discID), units);
    if (interp.comments.size() > 0) {
      monitor.setStatus(UNKNOWN);
      for (int iComm = 0; iComm < interp.comments.size(); iComm++) {
        Biocom comment = interp.comments.get(iComm);
        // The comments list is shared by disciplines, so only comments of this discipline are
        // merged, though each is checked against the whole list.
        if (comment.getDiscID() == discID) {
          comment.updateStatus(interp.comments);
          if (linkInterpHdr != null && comment.status != CONFLICT) {
            comment.updateStatus(link.getAddInterp(linkInterpHdr).getComments());
          }
          monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
              comment.getStatus()));
        }
      }
    }
  }

  public void updateEnvStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    // Environment intervals use code 15; a null or empty list marks the monitor UNKNOWN with no
    // data.
    DTMonitor monitor = getMonitor(interp.interpID, 15);
    if (interp.getEnvs() == null || interp.getEnvs().isEmpty()) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating Envs status...");
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
        15, units);
    if (interp.envs.size() > 0) {
      monitor.setStatus(UNKNOWN);
      for (int iEnv = 0; iEnv < interp.envs.size(); iEnv++) {
        IGDIntervalEnv env = interp.envs.get(iEnv);
        env.updateStatus(interp.envs);
        if (linkInterpHdr != null && env.status != CONFLICT) {
          env.updateStatus(link.getAddInterp(linkInterpHdr).getEnvs());
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(), env.status));
      }
    }
  }

  public void updateSQPickStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    // Picks use code 14, checked within the workspace and then, unless conflicting, against the
    // linked interp's picks.
    DTMonitor monitor = getMonitor(interp.interpID, 14);

    if (interp.getSQPicks().isEmpty()) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating SQPick status...");
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
        14, units);
    if (interp.picks != null) {
      monitor.setStatus(UNKNOWN);
      for (SQPick pick : interp.picks) {
        pick.updateStatus(interp.picks);
        if (linkInterpHdr != null && pick.status != CONFLICT) {
          pick.updateStatus(link.getAddInterp(linkInterpHdr).getSQPicks());
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
            pick.getStatus()));
      }
    }
  }

  public void updateEventsStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    // Events use code 16 with the same pattern.
    DTMonitor monitor = getMonitor(interp.interpID, 16);

    if (interp.getEvents().isEmpty()) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating Events status...");
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
        16, units);
    if (interp.events != null) {
      if (interp.events.size() > 0) {
        monitor.setStatus(UNKNOWN);
        for (WellEvent event : interp.events) {
          event.updateStatus(interp.events);
          if (linkInterpHdr != null && event.status != CONFLICT) {
            event.updateStatus(link.getAddInterp(linkInterpHdr).getEvents());
          }
          monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
              event.getStatus()));
        }
      }
    }
  }

  public void updateIntcomStatus(WellInterp interp, InterpHdr linkInterpHdr,
      char units, boolean reloadRange) throws SBException, SQLException {
    // Interpretation comments use code 18 with the same pattern.
    DTMonitor monitor = getMonitor(interp.interpID, 18);

    if (interp.intcoms == null || interp.intcoms.isEmpty()) {
      monitor.setStatus(UNKNOWN);
      monitor.setHasData(false);
      return;
    }
    System.out.println("WsWell " + getWellName() + " updating intcom status...");
    if (monitor != null && reloadRange) {
      monitor.setStatus(DTMonitor.UNKNOWN);
      if (monitor.getLink() != null) {
        monitor.getLink().setStatus(DTMonitor.UNKNOWN);
      }
    }
    getInterpDataRange(interp, (link != null ? link.getWellID() : 0),
        18, units);
    if (interp.intcoms != null) {
      monitor.setStatus(UNKNOWN);
      for (Intcom intcom : interp.intcoms) {
        intcom.updateStatus(interp.intcoms);
        if (linkInterpHdr != null && intcom.getStatus() != CONFLICT) {
          intcom.updateStatus(link.getAddInterp(linkInterpHdr).getIntcoms());
        }
        monitor.setStatus(MergeStatus.merge(monitor.getStatus(), intcom.getStatus()));
      }
    }
  }

  /** Fill any dataTypes in workspace from link. */
  public void fillData(List<Integer> dataTypes) throws SQLException, SBException {
    // Copies data from the linked well into the workspace; an unlinked well is left untouched.
    // Code 2 pairs with discipline MICRO and 'M', 4 with NANNO and 'N', 6 with PALY and 'P', 8
    // with MACRO and 'A'.
    if (link == null) {
      return;
    }

    if (dataTypes.contains(4)
        || dataTypes.contains(2)
        || dataTypes.contains(6)
        || dataTypes.contains(8)) {
      link.loadAnalystHeaders();
      getAnalystHeaders();
      // Copy the link headers of the selected disciplines that have data
      Iterator itHdr = link.getAnalystHeaderIterator();
      while (itHdr.hasNext()) {
        AnalystHeader analyHdr = (AnalystHeader) itHdr.next();
        if ((dataTypes.contains(2)
            && analyHdr.getDiscipline() == Discipline.MICRO)
            || (dataTypes.contains(4)
            && analyHdr.getDiscipline() == Discipline.NANNO)
            || (dataTypes.contains(6)
            && analyHdr.getDiscipline() == Discipline.PALY)
            || (dataTypes.contains(8)
            && analyHdr.getDiscipline() == Discipline.MACRO)) {
          // Only database headers that hasData reports as having data in the linked well are
          // copied.
          if (analyHdr.hasData(link.wellID)) {
            AnalystHeader wsAnalyHdr = AnalystHeader.copyToWorkspace(db, analyHdr);
            addAnalystHeader(wsAnalyHdr);
          }
        }
      }
    }

    Iterator<Sample> it = link.getSamples().iterator();
    if (dataTypes.contains(1)) {
      while (it.hasNext()) {
        Sample sample = it.next();
        // Samples are matched by sample ID through hasSample; copies are inserted with
        // Sample.insert in the well's units.
        if (!hasSample(sample)) {
          Sample wsSample = new Sample(db, sample);
          Sample.insert(getSamples(), wsSample, getWellUnits());
        }
      }
    }
    if (dataTypes.contains(2)
        || dataTypes.contains(4)
        || dataTypes.contains(6)
        || dataTypes.contains(8)) {
      // The linked analyses are loaded first; a detail's sample is copied if absent, and a
      // workspace detail with the same discipline, analyst and number is replaced.
      link.loadAnalyses();
      it = link.getSamples().iterator();
      while (it.hasNext()) {
        Sample sample = it.next();
        if (!sample.getAnalyses().isEmpty()) {
          for (Smpdtl smpdtl : sample.getAnalyses()) {
            if ((dataTypes.contains(2) && smpdtl.getDiscID() == 'M')
                || (dataTypes.contains(4) && smpdtl.getDiscID() == 'N')
                || (dataTypes.contains(6) && smpdtl.getDiscID() == 'P')
                || (dataTypes.contains(8) && smpdtl.getDiscID() == 'A')) {
              Sample wsSample;
              if (!hasSample(sample)) {
                wsSample = new Sample(db, sample);
                Sample.insert(getSamples(), wsSample, getWellUnits());
              } else {
                wsSample = getSample(sample.getSampID());
              }
              try {
                // Any exception, including a missing workspace header for the detail's analyst ID,
                // is shown through SB.showStackError and that detail is skipped.
                AnalystHeader wsHeader = getAnalystHeader(smpdtl.getAnalyID(), false);
                Smpdtl existing;
                if ((existing = wsSample.getSmpdtl(smpdtl.getDiscID(),
                    wsHeader.getAnalyst(), wsHeader.getAnalyNumber())) != null) {
                  wsSample.deleteDtl(0, 0, existing);
                }
                Smpdtl wsSmpdtl = new Smpdtl(db, smpdtl, wsSample, wsHeader);
                wsSample.insert(wsSmpdtl);
              } catch (Exception e) {
                SB.showStackError("Error creating sample detail", e);
              }
            }
          }
        }
      }
    }

    if (dataTypes.contains(22)) {
      /* Load sample lithology data: */
      it = link.getSamples().iterator();
      while (it.hasNext()) {
        Sample sample = it.next();
        if (sample.getLithology() != null && !sample.getLithology().getLithology().isEmpty()) {
          // Lithology is reloaded on the database sample before being copied onto the workspace
          // sample.
          sample.loadLithology(link.wellID, link.getDataModel().getLithdesc());
          Sample wsSample;
          if (!hasSample(sample)) {
            wsSample = new Sample(db, sample);
            Sample.insert(getSamples(), wsSample, getWellUnits());
          } else {
            wsSample = getSample(sample.getSampID());
          }
          /* Copy from the sample to the workspace sample: */
          wsSample.copyLithology(sample.getLithology());
        }
      }
    }
    for (Integer integer : dataTypes) {
      int dType = integer;
      // Interp codes are filled by the fillData overload that takes an interp header.
      if (SBdb.isInterpDataType(dType)) {
        continue;
      }

      switch (dType) {
        case SBdb.DTTWT:
          // TWT entries are added as the same objects, while TVD points are copied with new
          // TVDepth.
          if (link.getTWTlist().getSize() > 0) {
            this.TWT = new TWTList(db);
            for (int i = 0; i < link.getTWTlist().getSize(); i++) {
              this.TWT.add(link.getTWTlist().get(i));
            }
          }
          break;
        case SBdb.DTTVD:
          if (link.getTVDlist(false).getSize() > 0) {
            this.TVD = new TVDList(db, false);
            for (int i = 0; i < link.getTVDlist(false).getSize(); i++) {
              this.TVD.add(new TVDepth(link.getTVDlist(false).get(i)));
            }
          }
          break;
        case SBdb.DTMICRO:
        case SBdb.DTNANNO:
        case SBdb.DTPALY:
        case SBdb.DTMACRO:

        case SBdb.DTSAMPLELITH:
        case SBdb.DTSAMPLES:
          break;
          // Already filled above.
        case SBdb.DTMARKERS:
          // Markers replace the workspace list even when the linked list is empty.
          Markers wsMarkers = new Markers(db);
          for (int i = 0; i < link.getMarkers().getSize(); i++) {
            wsMarkers.add(new SeismicMarker(link.getMarkers().get(i)));
          }
          this.markers = wsMarkers;
          break;
        case SBdb.DTLITHOLOGY:
          if (link.getLithIntervals().size() > 0) {
            this.lithIntervals = null;
            getLithIntervals();
            Iterator itLith = link.getLithIntervals().iterator();
            while (itLith.hasNext()) {
              LithBase lithInterval = (LithBase) itLith.next();
              LithBase wsLithInterval;
              // Qualifiers are copied as LithQualifier and the rest as LithInterval.
              if (lithInterval instanceof LithQualifier) {
                wsLithInterval = new LithQualifier(db, (LithQualifier) lithInterval);
              } else {
                wsLithInterval = new LithInterval(db, (LithInterval) lithInterval);
              }
              this.lithIntervals.add(wsLithInterval);
            }
          }
          break;
        case SBdb.DTCASING:
          Casing wsCasing = new Casing(db);
          // Casing is reloaded from the database first; the workspace list is replaced only when
          // the linked list is non-empty.
          link.getCasing().load(link.getWellID());
          Iterator itCasing = link.getCasing().getList().iterator();
          if (!link.getCasing().getList().isEmpty()) {
            while (itCasing.hasNext()) {
              CasingPoint casingPoint = (CasingPoint) itCasing.next();
              CasingPoint wsCasingPoint = new CasingPoint(casingPoint);
              wsCasing.add(wsCasingPoint);
              this.casing = wsCasing;
            }
          }
          break;
        case SBdb.DTCORES:
          Cores wsCores = new Cores(db);
          Iterator itCores = link.getCores().getIterator();
          if (!link.getCores().getList().isEmpty()) {
            while (itCores.hasNext()) {
              CoredInterval coredInterval = (CoredInterval) itCores.next();
              CoredInterval wsCoredInterval = new CoredInterval(coredInterval);
              wsCores.add(wsCoredInterval);
              this.cores = wsCores;
            }
          }
          // Core images are copied into a new list, while the core shift is shared with the linked
          // well rather than copied.
          if (!link.getCoreImages().isEmpty()) {
            coreImages = new LinkedList<>();
            Iterator itCorIm = link.getCoreImages().iterator();
            while (itCorIm.hasNext()) {
              CoreImage coreImage = (CoreImage) itCorIm.next();
              CoreImage wsCoreImage = new CoreImage(db, coreImage);
              coreImages.add(wsCoreImage);
            }
          }
          this.coreShift = link.getCoreShift();
          break;
        default:
          // Codes without a case stop the fill with SBException before monitors are rebuilt.
          throw new SBException("Cannot process data type: " + dType
              + " in WsWell.fillData");
      }
    }
    /* Reset and update status monitors: */
    resetDataMonitors();
    // Monitors are rebuilt and statuses recomputed for the filled types only.
    updateStatus(dataTypes);
  }

  /** Fill this workspace well with an array of sample detail information. */
  public void fillAnalyses(List<Smpdtl> dtls) throws SQLException, SBException {
    // Adds details with no type filter; samples are matched by ID and copied when absent.
    for (Smpdtl smpdtl : dtls) {
      // First, we need to be sure that we already have the sample.
      Sample sample = smpdtl.getSample();
      Sample wsSample;
      if (!hasSample(sample)) {
        wsSample = new Sample(db, sample);
        Sample.insert(getSamples(), wsSample, getWellUnits());
      } else {
        wsSample = getSample(sample.getSampID());
      }
      // Copy the detail to the workspace sample, getting or creating the
      // analyst header if necessary:
      try {
        // The header is looked up by the detail header's analyst, discipline and analyst number
        // with true passed; failures are shown via SB.showStackError and the loop continues.
        AnalystHeader wsHeader = getAnalystHeader(
                smpdtl.getHeader().getAnalyst(),
                smpdtl.getDiscID(), smpdtl.getAnalyNo(), true);
        Smpdtl wsSmpdtl = new Smpdtl(db, smpdtl, wsSample, wsHeader);
        wsSample.insert(wsSmpdtl);
      } catch (Exception e) {
        SB.showStackError("Error creating sample detail", e);
      }
    }
  }

  /**
   * Fill specified data types from the linked interp. We create a new workspace interp if necessary.
   *
   * @param dataTypes List of data types to load
   * @param wsHdr InterpHdr of the workspace interp
   */
  public void fillData(List<Integer> dataTypes, InterpHdr wsHdr) throws SQLException, SBException {
    if (link == null) {
      return;
    }

    // First, is there a workspace interp defined with the header we passed?
    WellInterp wsWellInterp = null;
    // Looks for a workspace interp with the header's interp ID, otherwise creates one from the
    // linked interp named by wsHdr's link, so that link must be set.
    for (WellInterp wsInterp : interps) {
      if (wsInterp.getHeader().getInterpID() == wsHdr.getInterpID()) {
        wsWellInterp = wsInterp;
        break;
      }
    }
    if (wsWellInterp == null) {
      System.out.println("Adding Interp in wsWell.fillData: " + wsHdr.toString());
      // Make a workspace interp from the link interp:
      wsWellInterp = new WellInterp(db, link.getInterp(wsHdr.getLink().getInterpID()), wsHdr);
      interps.add(wsWellInterp);
    }

    WellInterp dbWellInterp = link.getInterp(wsHdr.getLink().getInterpID());
    // fillWorkspace copies the selected types from the database interp; monitors and statuses are
    // then rebuilt.
    wsWellInterp.fillWorkspace(dataTypes, dbWellInterp, this, link);

    /* Now get ready for the status monitors to be reset: */
    resetDataMonitors();
    updateStatus(dataTypes);
  }

  /** Add a sample to the workspace. */
  @Override
  public Sample addSample(Double topDepth, Double baseDepth, String sampleType,
      String label) throws SBException, SQLException {
    // The sample is only inserted into the workspace list; nothing reaches the database until
    // store.
    Sample sample = new Sample(db, this.type(), topDepth, baseDepth,
        sampleType, label);
    Sample.insert(getSamples(), sample, getWellUnits());
    return sample;
  }

  /** Does the supplied sample have an equivalent in this well? */
  boolean hasSample(Sample sample) throws SQLException, SBException {
    // Equivalence here means equal sample IDs only.
    for (Sample current : getSamples()) {
      if (sample.getSampID() == current.getSampID()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return false if a well has no TD, or a section has a kick-off depth.
   */
  public boolean hasTDorTop() {
    // Uses the same threshold as updateTVDStatus: type 'W' with TD 0 returns false, type 'O' with
    // kick-off 100 returns false, and other types return true.
    if (getType() == 'W' && header.getTD() < 0.002899999963119626) {
      return false;
    }
    if (getType() == 'O' && header.getKicko() > 0.002899999963119626) {
      return false;
    }
    return true;
  }

}
