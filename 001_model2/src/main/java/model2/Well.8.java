package model2;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import javax.swing.undo.AbstractUndoableEdit;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SbugsStatus;

public class Well extends Observable implements Comparable {

  final SBdb db;

  /** database well ID */
  int wellID = 0;

  WellHeader header = new WellHeader();
  List<WellInterp> interps = new LinkedList<WellInterp>();
  List<LithBase> lithIntervals = null;
  TVDList TVD = null;
  TVDList TVDplan = null;
  TWTList TWT = null;

  /** tests if this well has any depth-related data */
  public boolean hasDepthData() throws SQLException {
    boolean hasDepth = false;
    if (db != null && db.isConnected()) {
      Statement stmt = db.getDatabase().createStatement();
      String[] tables = {"SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT",
        "INTCMMNTS", "LOCNODE", "SBGS", "SBILITH", "SBQLITH", "WELLSMARK",
        "WELLTVD", "WELLTWT"};
      // Stops at the first table holding a row for this well.
      for (String table : tables) {
        String sql = "SELECT well_id FROM " + db.DBTableName(table) +
          " WHERE well_id=" + wellID;
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        if (rs.next()) {
          hasDepth = true;
          break;
        }
      }
      stmt.close();
      return hasDepth;
    }
    return false;
  }

  /** switch well depth units, from m to ft or vice versa */
  public void updateDepthUnits() throws SQLException, SBException {
    boolean hasDepth = false;
    Statement stmt = db.getDatabase().createStatement();
    int rows = 0;
    // When the header units are 'F', stored depths are divided by 0.3048, so 30.48 becomes 100.
    // Otherwise they are multiplied, so 100 becomes 30.48. Running this twice with the same units
    // applies the factor twice.
    String factor = (header.getWellUnits() == 'F') ? "/" : "*";
    factor = factor + "0.3048";
    String[] tables = {"SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT",
      "INTCMMNTS", "LOCNODE", "SBGS", "SBILITH", "SBQLITH", "WELLSMARK",
      "WELLTVD", "WELLTWT"};
    String sql = "UPDATE " + db.DBTableName("samples") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) refreshSamples(stmt);

    sql = "UPDATE " + db.DBTableName("cores") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    // Only the cores row count drives refreshCores; the coreimage and coreshift counts are not
    // used.
    rows = stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("coreimage") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("coreshift") +
          " SET depth=depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) refreshCores(stmt);

    // for Interp refresh, caused by intcmmnts and/or locnode updates
    boolean interpRefresh = false;

    sql = "UPDATE " + db.DBTableName("intcmmnts") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor + "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) interpRefresh = true;

    sql = "UPDATE " + db.DBTableName("locnode") +
          " SET depth=depth" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) {
      // When any locnode depth moved, the audit fields of this well's loc rows are updated.
      sql = "UPDATE " + db.DBTableName("loc") +
            " SET " + new Audit().sqlUpdate(db, stmt, false) +
            " WHERE well_id=" + wellID;
      rows = stmt.executeUpdate(db.modQuery(sql));
      interpRefresh = true;
    }

    // force reload of lithologies, because no audit fields
    lithIntervals = null;
    sql = "UPDATE " + db.DBTableName("sbgs") +
          " SET depth=depth" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("sbilith") +
          " SET top_depth=top_depth" + factor +
          ", base_depth=base_depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));
    sql = "UPDATE " + db.DBTableName("sbqlith") +
          " SET top_depth=top_depth" + factor +
          " WHERE well_id=" + wellID;
    stmt.executeUpdate(db.modQuery(sql));

    sql = "UPDATE " + db.DBTableName("wellsmark") +
          " SET depth=depth" + factor +
          "," + new Audit().sqlUpdate(db, stmt, false) +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    if (rows > 0) refreshMarkers(stmt);

    sql = "UPDATE " + db.DBTableName("welltvd") +
          " SET ddepth=ddepth" + factor +
          ",tvdepth=tvdepth" + factor +
          ",incrvs=incrvs" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    // force regen of TVDs
    if (rows > 0) {
      TVD = null;
      TVDplan = null;
    }

    sql = "UPDATE " + db.DBTableName("welltwt") +
          " SET ddepth=ddepth" + factor +
          " WHERE well_id=" + wellID;
    rows = stmt.executeUpdate(db.modQuery(sql));
    // force regen of TWTs
    if (rows > 0) TWT = null;

    // regen interpretations
    if (interpRefresh) {
      for (WellInterp wellInterp : interps) {
        wellInterp.refresh(stmt, this);
        // loc is cleared after each refresh so it is reloaded.
        wellInterp.loc = null;
      }
    }

    stmt.close();
  }

  void setAnalyst(Userdef analyst) throws SQLException, SBException {
    // An analyst may only be set while no database is connected.
    if (db != null && db.isConnected())
      throw new SBException("Attempt to set analyst on connected database for well: " + this);
    header.audit.setAnalyst(analyst.getUsrID());
  }

  public SbugsCompoundEdit addLithInterval(LithBase.Builder b) throws SBException, SQLException {
    assert b != null;
    LithBase base = null;
    // Check whether this interval can be combined with nearby intervals.
    // First off, combine if within 50cm, but later reduce the range if
    // another interval occurs closer than this.
    if (b instanceof LithInterval.Builder) {
      LithInterval.Builder builder = (LithInterval.Builder)b;
      // Snapping reaches at most 0.5, and never more than the interval's own thickness. A 0.2
      // thick interval snaps only within 0.2.
      double snapScale = Math.min(0.5, builder.getBaseDepth() - builder.getTopDepth());
      double nearestTop = snapScale, nearestBase = snapScale;
      double origTop = b.getTopDepth(), origBase = builder.getBaseDepth();
      // This reads the field directly, so the lithology list must already be loaded; a null list
      // throws here.
      for (LithBase l : lithIntervals) {
        if (l instanceof LithInterval) {
          LithInterval existing = (LithInterval)l;
          // Pulls the new base down onto the top of an existing interval lying just below it. The
          // gap must be under the snap scale and closer than any earlier match, measured from the
          // original base. For example, a base of 10.0 with a top at 10.3 becomes 10.3.
          if (Math.abs(existing.getTopDepth() - origBase) < nearestTop &&
              existing.getTopDepth() - builder.getBaseDepth() < snapScale &&
              existing.getTopDepth() > builder.getBaseDepth()) {
            builder = new LithInterval.Builder(db, builder.getTopDepth(), builder.getLithology(), existing.getTopDepth());
            nearestTop = Math.abs(existing.getTopDepth() - origBase);
          }
          // Pulls the new top up onto the base of an existing interval lying just above it, by the
          // same rule measured from the original top.
          if (Math.abs(existing.getBaseDepth() - builder.getTopDepth()) < nearestBase &&
              existing.getBaseDepth() - builder.getTopDepth() < snapScale &&
              existing.getBaseDepth() < builder.getTopDepth()) {
            builder = new LithInterval.Builder(db, existing.getBaseDepth(), builder.getLithology(), builder.getBaseDepth());
            nearestBase = Math.abs(existing.getBaseDepth() - origTop);
          }
        }
      }
      LithInterval interval = builder.build();
      base = interval;
      try {
        // Only the message of the validation error is kept in the SBException.
        checkLithInterval(interval);
      } catch (InvalidFieldException e) {
        throw new SBException(e.getMessage());
      }
      LithInterval above = null, below = null;
      for (LithBase l : lithIntervals) {
        if (l instanceof LithInterval) {
          LithInterval lith = (LithInterval) l;
          if (lith.isNeighbourAbove(interval) && lith.getLithCode() == interval.getLithCode())
            above = lith;
          if (lith.isNeighbourBelow(interval) && lith.getLithCode() == interval.getLithCode())
            below = lith;
        }
      }
      SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
      // Exactly one same-lithology neighbour: that neighbour is stretched over the new interval,
      // and the new interval itself is never inserted.
      if (above != null ^ below != null) {
        // only one neighbour of the same lithology, so just extend it over the new interval
        if (above != null)
          edit.addEdit(new LithBaseEdit(above, new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(),
              interval.getBaseDepth()).build()));
        if (below != null)
          edit.addEdit(new LithBaseEdit(below, new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(),
              below.getBaseDepth()).build()));
        return edit;
      } else if (above != null && below != null) {
        edit.addEdit(new LithBaseEdit(below, null));
        edit.addEdit(new LithBaseEdit(above, null));
        edit.addEdit(new LithBaseEdit(null, new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(),
            below.getBaseDepth()).build()));
        return edit;
      }
    }
    // Qualifier builders, and intervals without a same-lithology neighbour, are added unchanged.
    // The edit is returned without being applied.
    if (base == null) {
      base = b.build();
    }
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
    edit.addEdit(new LithBaseEdit(null, base));
    return edit;
  }

  /** 
   * add a new lithology interval at a specific place in the log.
   * @return an UndoableEdit containing the addition
   */
  public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) 
      throws SBException, SQLException {
    assert !lith.isQual();
    // Depths may be given in either order; from here on, top is not greater than base.
    if (topDepth > baseDepth) {
      double temp = baseDepth;
      baseDepth = topDepth;
      topDepth = temp;
    }

    // adjust if falling within deeper existing interval
    LinkedList<LithInterval> intervals = new LinkedList<LithInterval>();
    for (LithBase l : getLithIntervals()) {
      if (l instanceof LithInterval) {
        intervals.add((LithInterval)l);
      }
    }
    // need bidirectional iterator so can look at index and next value
    ListIterator<LithInterval> it = intervals.listIterator(0);
    while (it.hasNext()) {
      LithInterval existing = it.next();
      if (topDepth > existing.getTopDepth() && topDepth < existing.getBaseDepth()) {
        // create below existing interval, unless existing interval encloses this one
        if (!it.hasNext() || it.next().getBaseDepth() > baseDepth) {
          topDepth = existing.getBaseDepth();
        }
        break;
      } else if (baseDepth > existing.getTopDepth() && baseDepth < existing.getBaseDepth()) {
        // create above existing interval, unless existing interval encloses this one
        it.previous();
        if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth) {
          baseDepth = existing.getTopDepth();
        }
        break;
      }
    }

    LithInterval.Builder builder = new LithInterval.Builder(db, topDepth, lith, baseDepth);
    SbugsCompoundEdit edit = addLithInterval(builder);
    // Applied at once, and returned so it can be undone.
    edit.doEdits();
    return edit;
  }

  /**
   * Insert a new lithology interval filling the gap between two existing
   * intervals in which the given depth lies.
   * @return an UndoableEdit containing the addition, or null if the depth is not within such a gap
   */
  public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException {
    assert !lith.isQual();
    LithInterval.Builder builder = null;
    LithInterval lastInterval = null;

    for (LithBase base : getLithIntervals()) {
      if (base instanceof LithInterval) {
        LithInterval interval = (LithInterval)base;
        if (lastInterval == null) {
          lastInterval = interval;
          continue;
        }
        // The depth must lie strictly inside a gap. A depth on a boundary, outside all gaps, or in
        // a log with fewer than two intervals gives null.
        if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
          builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
        }
        lastInterval = interval;
      }
    }
    if (builder == null) return null;
    SbugsCompoundEdit edit = addLithInterval(builder);
    edit.doEdits();
    return edit;
  }

  /**
   * update lithology of an existing lithology interval
   * @return an UndoableEdit containing the addition
   */
  public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology)
      throws SBException, SQLException {
    assert newLithology != null && !newLithology.isQual();
    // The old interval is removed first, so the re-added copy can merge with same-lithology
    // neighbours and is not matched against itself.
    LithBaseEdit deletion = new LithBaseEdit(interval, null);
    deletion.doEdit();

    SbugsCompoundEdit addition = addLithInterval(
        LithInterval.Builder.copyOf(interval, newLithology));
    addition.doEdits();

    // Both parts are already done. This compound only groups them so one undo reverses both.
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Update lithology");
    edit.addEdit(deletion);
    edit.addEdit(addition);
    return edit;
  }

  /** 
   * Move a lithology interval boundary from one depth to another, adjusting the
   * intervals on either side. If only one side has an interval and the new depth
   * lies outside it, a new interval of that lithology is added instead.
   * @param currentDepth the current drag point depth
   * @param newDepth the dropped depth for the interval end
   * @return an UndoableEdit, or null if there is no boundary at the current depth
   */
  public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth) throws SBException, SQLException {
    LithInterval above = null, below = null;
    for (LithBase base : lithIntervals) {
      if (base instanceof LithInterval) {
        LithInterval lith = (LithInterval)base;
        // An interval whose top is within 0.5 of the drag point lies below the boundary. Only if
        // its top does not match is its base tested, so one interval fills only one side.
        if (Math.abs(lith.getTopDepth() - currentDepth) < 0.5) {
          below = lith;
        }
        else if (Math.abs(lith.getBaseDepth() - currentDepth) < 0.5) {
          above = lith;
        }
        // The new depth snaps to any boundary within 0.5. A later interval in the list overrides
        // an earlier snap, and the changed value is used for the rest of the loop.
        if (Math.abs(lith.getTopDepth() - newDepth) < 0.5) {
          newDepth = lith.getTopDepth();
        } else if (Math.abs(lith.getBaseDepth() - newDepth) < 0.5) {
          newDepth = lith.getBaseDepth();
        }
      }
    }
    // no interval boundary at the current depth
    if (above == null && below == null) return null;
    // ensure it does not overlap more than one interval when going up
    if (above != null && newDepth < above.getTopDepth())
      throw new SBException("Cannot update lithology interval boundary: new depth obscures " + above);
    // ensure it does not overlap more than one interval when going down
    if (below != null && newDepth > below.getBaseDepth())
      throw new SBException("Cannot update lithology interval boundary: new depth obscures " + below);
    // determine whether to split
    // will split if only one neighbour, and new depth not within neighbouring interval
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
    if (above == null ^ below == null) {
      LithInterval.Builder temp = null;
      // interval size is growing
      if (above != null && (newDepth <= above.getTopDepth() || newDepth >= above.getBaseDepth())) {
        // diff in interval goes to lithology of above
        temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
      } else if (below != null && (newDepth <= below.getTopDepth() || newDepth >= below.getBaseDepth())) {
        // diff in interval goes to lithology of below
        temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
      }
      if (temp != null)
        return addLithInterval(temp);
    }
    // do not split intervals where both above and below exist
    if (newDepth < currentDepth) {
      // dragged to be smaller
      if (above != null) edit.addEdit(new LithBaseEdit(above,
          new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
      if (below != null) edit.addEdit(new LithBaseEdit(below,
          new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
    } else {
      // edit below before above
      if (below != null) edit.addEdit(new LithBaseEdit(below,
          new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
      if (above != null) edit.addEdit(new LithBaseEdit(above,
          new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
    }
    // None of these edits have been applied. The caller must run them.
    return edit;
  }

  /** fills empty Lithology intervals with the passed lithology 
   * @return an UndoableEdit containing the addition */
  public AbstractUndoableEdit fillLithIntervals(Lithology lithology) throws SBException, SQLException {
    assert lithology != null;
    SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
    LithInterval lastLith = null;
    for (LithBase base : lithIntervals) {
      if (base instanceof LithQualifier)
        continue;
      LithInterval interval = (LithInterval)base;
      if (lastLith == null) {
        lastLith = interval;
      } else {
        // Only gaps wider than 0.1 are filled; a base of 10.0 followed by a top of 10.05 is left
        // as is.
        if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
          // All fill edits are computed against the list before any of them is applied.
          edit.addEdit(addLithInterval(new LithInterval.Builder(db,
              lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
        }
        lastLith = interval;
      }
    }
    edit.doEdits();
    return edit;
  }

  /**
   * Represents a single Lithology edit
   */
  class LithBaseEdit extends SbugsEdit {
    final LithBase originalLith;
    final LithBase newLith;
    final String presentationName;

    /**
     * At least one interval must be non-null, or building the name fails. Both set means an
     * update.
     */
    private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
      originalLith = originalInterval;
      newLith = newInterval;
      String s;
      if (originalInterval != null && newInterval != null) s = "update lithology interval";
      else if (originalInterval != null) s = "delete lithology (" + originalInterval.toString() + ")";
      else s = "new lithology (" + newInterval.toString() + ")";
      presentationName = s;
    }

    @Override
    public void undo() {
      try {
        // Undo reverses redo's order: the new interval is removed before the original is restored.
        if (newLith != null) deleteAction(newLith);
        if (originalLith != null) insertAction(originalLith);
        Well.this.db.commit();
        Well.this.setChanged();
        Well.this.notifyObservers((originalLith != null) ? originalLith : newLith);
      } catch (SQLException sql) {
        // Errors are shown, not rethrown, and super.undo still runs, so the edit counts as undone
        // even after a failure.
        SB.showStackError("SQLException in lith interval undo", sql);
      } catch (SBException sbe) {
        SB.showStackError("Error in lith interval undo", sbe);
      }
      super.undo();
    }

    @Override
    public void redo() {
      try {
        if (originalLith != null) deleteAction(originalLith);
        if (newLith != null) insertAction(newLith);
        Well.this.db.commit();
        Well.this.setChanged();
        Well.this.notifyObservers((newLith != null) ? newLith : originalLith);
      } catch (SQLException sql) {
        SB.showStackError("SQLException in lith interval redo", sql);
      } catch (SBException sbe) {
        SB.showStackError("Error in lith interval redo", sbe);
      }
      super.redo();
    }

    private void deleteAction(LithBase lithBase) throws SQLException, SBException {
      lithBase.delete(Well.this.wellID, null);
      Well.this.lithIntervals.remove(lithBase);
    }

    private void insertAction(LithBase lithBase) throws SQLException {
      // A reinserted interval was deleted before, so it is marked as not stored before it is added
      // and stored again.
      lithBase.status = SbugsStatus.NOTSTORED;
      if (lithBase instanceof LithInterval) Well.this.insertLithInterval((LithInterval)lithBase);
      else if (lithBase instanceof LithQualifier) Well.this.insertLithInterval((LithQualifier)lithBase);
      lithBase.store(Well.this.wellID);
    }

    public void doEdit() throws SBException, SQLException {
      // The first application shares the redo path.
      redo();
    }

    @Override
    public String getPresentationName() {
      return presentationName;
    }

  }
}
