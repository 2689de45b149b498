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
import util.SB;
import util.SBException;
import util.SbugsCompoundEdit;
import util.SbugsStatus;

/**
 * Represents the zones in one interpretation of a well.
 */
public class WellInterp extends Observable {
    SBdb SB_2;
    InterpHdr interp;
    int interpID;

    List<IGDIntervalZone> lstrat = new LinkedList<>();
    List<IGDIntervalZone> chrono = new LinkedList<>();
    List<IGDIntervalZone> biozone = new LinkedList<>();
    List<Biocom> comments = new LinkedList<>();
    List<IGDIntervalEnv> envs = new LinkedList<>();
    /**
     * Stays null until set elsewhere. The Intcom overlap check, insert and remove need it to be
     * non-null.
     */
    List<Intcom> intcoms = null;
    private boolean loaded = false;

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
        if (SB_2 != null && SB_2.isConnected()) {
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

        if (SB_2 != null && SB_2.isConnected()) {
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
        String sql = "DELETE FROM " + SB_2.DBTableName("IGD_ENV") +
                " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        java.sql.Statement stmt = SB_2.getDatabase().createStatement();
        stmt.executeUpdate(SB_2.modQuery(sql));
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
        sql += " FROM " + SB_2.DBTableName("BCMMNTS") +
                " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
        sql = SB_2.modQuery(sql);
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
            keyIDs.add("" + discID + sampID + analystID);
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
                        b = Biocom.load(SB_2, well, interpID, sampID, discID, analystID, b);
                        // Only the most recent changed comment is kept for the notification,
                        // however many changed.
                        doNotify = b;
                    }
                    break;
                }
            }

            // If not found, add it as a new comment
            if (!found) {
                doNotify = Biocom.load(SB_2, well, interpID, sampID, discID, analystID, null);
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

        sql += " FROM " + SB_2.DBTableName("BCMMNTS") +
                " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
        Statement stmt = SB_2.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(SB_2.modQuery(sql));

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
                    Biocom.Builder builder = new Biocom.Builder(SB_2, d, analyst, topSample, text);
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

}
