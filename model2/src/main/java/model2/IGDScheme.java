/*
 * Models one stratigraphic scheme and keeps it in step with the IGD_SCH, IGD_DICT and SURFACE
 * tables or, when its SBdb is not connected, with a workspace that lives in memory and is written
 * to or read from XML. The ID constructor reads the scheme row at once through loadDetails, while
 * units and surfaces stay null until loadUnits or loadSurfaces first needs them; getUnitsX and
 * getSurfacesX read them without loading. Edits go through update, addUnit and addSurface, which
 * store through the builders when connected and otherwise hand out the next free workspace ID,
 * then mark the object changed for its observers. Deleting a unit and linking an informal name
 * both rewrite the IGD interval table and then call db.refreshIntervals.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * An interpretation scheme: a chronostratigraphic (IGD type 3), lithostratigraphic (2),
 * biostratigraphic (4, per discipline) or sequence stratigraphic (10) scheme. A scheme holds its
 * units (IGDUnit, hierarchical, with ages and colours) and, for sequence schemes, its surfaces.
 * Schemes are stored in IGD_SCH, their units in IGD_DICT and their surfaces in SURFACE.
 * Observers are told when the scheme is edited or refreshed.
 */
public class IGDScheme extends Observable {

    /**
     * Kind of a sequence scheme: depositional sequences are bounded by sequence boundaries,
     * genetic sequences by maximum flooding surfaces. Stored as the ordinal.
     */
    public static enum SequenceType {
        /**
         * The ordinal is what is written to sq_type, so reordering or inserting constants would
         * change the meaning of stored rows; loadDetails turns an unknown ordinal into null, and a
         * type 10 scheme then falls back to DEPOSITIONAL.
         */
        DEPOSITIONAL, GENETIC
    }

    /**
     * An informal interval name used in wells with this scheme but not linked to a unit.
     */
    public static class UnlinkedInterval {
        /** The informal name. */
        public final String name;
        /** Number of interval ends (upper or lower) using the name. */
        public int occs;
        /** True when the scheme has a unit of this name, so the intervals can be linked to it. */
        public boolean linked;

        /**
         * The count starts at 0 and linked at false; getUnlinkedIntervals increments occs once for
         * each matching interval end and sets linked afterwards.
         */
        UnlinkedInterval(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // A name used by three interval ends shows as the name followed by " (3)".
            return name + " (" + occs + ")";
        }
    }

    private final SBdb db;
    /**
     * A value of 0 or less means the scheme has no stored row yet; storeDetails assigns an ID, and
     * only setSchID changes it later for a workspace scheme.
     */
    private int schID;
    private final int igdType;
    private String name;
    private Discipline discipline;
    private SequenceType sqType;
    /**
     * On a successful update, storeDetails replaces this object with an updated copy rather than
     * changing it in place.
     */
    private Audit audit = new Audit();
    /** Units, null until loaded. */
    private List<IGDUnit> units = null;
    /** Surfaces of a sequence scheme, null until loaded. */
    private List<Surface> surfaces = null;
    /** Corresponding scheme in another database (e.g. the database scheme of a workspace scheme). */
    private IGDScheme link = null;

    /**
     * Create a new scheme, not yet stored (scheme ID 0).
     * @param db database or workspace of the scheme
     * @param igdType 2 lithostrat, 3 chronostrat, 4 biozone, 10 sequence
     * @param name scheme name
     * @param discipline discipline of a biozone scheme, otherwise null
     * @param sqType type of a sequence scheme, otherwise null
     */
    public IGDScheme(SBdb db, int igdType, String name, Discipline discipline, SequenceType sqType) {
        // No database access happens here; schID stays 0, so a later loadUnits gives an empty list
        // instead of querying, and the scheme is only written by storeDetails or update.
        this.db = db;
        this.igdType = igdType;
        this.name = name;
        this.discipline = discipline;
        this.sqType = sqType;
    }

    /**
     * Load a scheme from the database.
     * @throws SBException if there is no scheme with this ID
     */
    public IGDScheme(SBdb db, int schID) throws SQLException, SBException {
        this.db = db;
        this.schID = schID;
        // Only igd_type is read here because the field is final and must be set in the
        // constructor; the other columns come from loadDetails so that load can reuse it on an
        // existing object.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT igd_type FROM " + db.DBTableName("IGD_SCH")
                + " WHERE sch_id=?", schID);
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SBException("No stratigraphic scheme found with ID: " + schID);
            igdType = rs.getInt("igd_type");
        } finally {
            // Closing in finally releases the statement even when the missing-row SBException is
            // thrown.
            ps.close();
        }
        loadDetails();
    }

    /**
     * Read a scheme with its units and surfaces from a StratigraphicScheme element written by
     * writeXML.
     */
    public IGDScheme(SBdb ws, Element xml) throws SQLException, SBException, ParseException {
        this.db = ws;
        String strg;
        if ((strg = xml.getChildTextNormalize("SchemeID")) == null) {
            throw new SBException("Cannot parse stratigraphic scheme with no scheme ID");
        }
        // Text that is not a number throws NumberFormatException, not SBException.
        schID = Integer.parseInt(strg);
        if ((strg = xml.getChildTextNormalize("Type")) == null) {
            throw new SBException("Cannot parse stratigraphic scheme with no type: " + schID);
        }
        igdType = Integer.parseInt(strg);
        name = xml.getChildTextNormalize("Name");
        // A missing Name element becomes the empty string, the same as a NULL name in loadDetails.
        if (name == null) name = "";
        if ((strg = xml.getChildTextNormalize("Discipline")) != null && strg.length() > 0) {
            // Only the first character of the element is used to look up the discipline; an empty
            // element leaves discipline null.
            discipline = Discipline.getDisc(strg.charAt(0));
        }
        if ((strg = xml.getChildTextNormalize("SequenceType")) != null) {
            // valueOf needs the exact constant name that writeXML writes with sqType.name(); any
            // other text throws IllegalArgumentException.
            sqType = SequenceType.valueOf(strg);
        } else if (igdType == 10) {
            // A sequence scheme with no SequenceType element gets the same default that
            // loadDetails applies to a NULL column.
            sqType = SequenceType.DEPOSITIONAL;
        }
        Element el = xml.getChild("Audit");
        if (el != null) audit = new Audit(ws, el);
        // Units and surfaces are set non-null here even when the element has no children, so later
        // loadUnits and loadSurfaces calls treat them as loaded and never query the database for
        // this scheme.
        units = new LinkedList<>();
        for (Iterator it = xml.getContent(new ElementFilter("Unit")).iterator(); it.hasNext();) {
            // Units go in through IGDUnit.insert rather than add, as they do everywhere else in
            // this class, so the list keeps the order that helper maintains.
            IGDUnit.insert(units, new IGDUnit(ws, schID, (Element) it.next()));
        }
        surfaces = new LinkedList<>();
        for (Iterator it = xml.getContent(new ElementFilter("Surface")).iterator(); it.hasNext();) {
            Surface.insert(surfaces, new Surface(ws, schID, (Element) it.next()));
        }
    }

    /** Read name, discipline, sequence type and audit of this scheme from IGD_SCH. */
    private void loadDetails() throws SQLException, SBException {
        // Audit.sqlFieldString selects the audit columns by the same names that new Audit(rs)
        // reads further down.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT name,disc_id,sq_type," + Audit.sqlFieldString()
                + " FROM " + db.DBTableName("IGD_SCH") + " WHERE sch_id=?", schID);
        try {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SBException("No stratigraphic scheme found with ID: " + schID);
            name = rs.getString("name");
            if (name == null) name = "";
            String disc = rs.getString("disc_id");
            // A NULL or blank disc_id leaves the scheme without a discipline; otherwise only the
            // first trimmed character is looked up.
            discipline = (disc != null && disc.trim().length() > 0) ? Discipline.getDisc(disc.trim().charAt(0)) : null;
            int sq = rs.getInt("sq_type");
            // wasNull is checked because getInt returns 0 for SQL NULL, which would otherwise read
            // as ordinal 0, DEPOSITIONAL; ordinals outside the enum also give null.
            sqType = (!rs.wasNull() && sq >= 0 && sq < SequenceType.values().length) ? SequenceType.values()[sq] : null;
            // A sequence scheme stored without a type is taken as depositional.
            if (igdType == 10 && sqType == null) sqType = SequenceType.DEPOSITIONAL;
            audit = new Audit(rs);
        } finally {
            ps.close();
        }
    }

    /**
     * Load all schemes of a type from the database (units and surfaces are loaded on demand).
     */
    public static List<IGDScheme> getSchemes(SBdb db, int igdType) throws SQLException {
        // The IDs are collected first and the statement is closed before any scheme is built,
        // because each constructor runs two queries of its own; the result keeps the ORDER BY name
        // order.
        List<IGDScheme> list = new LinkedList<>();
        List<Integer> ids = new LinkedList<>();
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT sch_id FROM " + db.DBTableName("IGD_SCH")
                + " WHERE igd_type=? ORDER BY name", igdType);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getInt("sch_id"));
        } finally {
            ps.close();
        }
        for (int id : ids) {
            try {
                // A scheme whose row vanished between the ID query and its own load throws
                // SBException and is skipped, so one missing scheme does not fail the whole list.
                list.add(new IGDScheme(db, id));
            } catch (SBException e) {
                // deleted between the two queries
                System.out.println("Scheme not loaded: " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * Load a scheme, or reload the details of the given scheme, from the database.
     * @param scheme the scheme to reload, or null to load a new object
     * @return the reloaded or new scheme
     */
    static IGDScheme load(SBdb db, int schID, IGDScheme scheme) throws SQLException, SBException {
        // With an existing object the same instance is refreshed and returned, so observers and
        // other references to it stay valid.
        if (scheme == null) return new IGDScheme(db, schID);
        if (scheme.schID != schID) throw new IllegalArgumentException("Attempt to refresh scheme with incorrect ID");
        scheme.loadDetails();
        // Only the changed flag is set; the caller has to call notifyObservers, and units and
        // surfaces are not reloaded here.
        scheme.setChanged();
        return scheme;
    }

    /**
     * Bring loaded units and surfaces up to date with the database: changed ones are reloaded,
     * new ones added and deleted ones removed. Observers are told of any change.
     */
    void refresh(Statement stmt) throws SQLException, SBException {
        boolean changed = false;
        // Units that were never loaded are left alone, since the next loadUnits will read them
        // fresh anyway.
        if (units != null) {
            HashMap<Integer, Date> times = new HashMap<>();
            ResultSet rs = stmt.executeQuery(db.modQuery("SELECT unit_id,updated FROM " + db.DBTableName("IGD_DICT")
                    + " WHERE sch_id=" + schID));
            while (rs.next()) times.put(rs.getInt("unit_id"), rs.getTimestamp("updated"));
            HashSet<Integer> have = new HashSet<>();
            for (IGDUnit u : units) have.add(u.getUnitID());
            // Comparing ID sets catches added and deleted units: loaded units {1,2,3} against
            // table rows {1,2} differ, so the whole list is reloaded.
            boolean reload = !have.equals(times.keySet());
            for (IGDUnit u : units) {
                Date time = times.get(u.getUnitID());
                // A stored timestamp newer than the loaded one, or a loaded unit with no timestamp
                // at all, forces a reload of the whole list, not just that unit.
                if (time != null && (u.getUpdated() == null || time.after(u.getUpdated()))) reload = true;
            }
            if (reload) {
                // relinkUnits carries over the links of units that still exist, so workspace
                // matches survive the reload.
                relinkUnits(IGDUnit.load(db, schID));
                changed = true;
            }
        }
        if (surfaces != null) {
            // Any non-null result from Surface.refresh counts as a change.
            if (Surface.refresh(stmt, db, schID, surfaces) != null) changed = true;
        }
        if (changed) {
            setChanged();
        }
        // Called on every refresh, but under java.util.Observable observers only hear of it when
        // setChanged was called here or earlier, for example by load, and the flag is cleared
        // afterwards.
        notifyObservers(this);
    }

    /** Replace the units, keeping the links of units that are still present. */
    private void relinkUnits(List<IGDUnit> newUnits) {
        // Links are matched by unit ID; a new unit with no old unit of the same ID keeps the link
        // that IGDUnit.load gave it.
        if (units != null) {
            for (IGDUnit u : newUnits) {
                for (IGDUnit old : units) {
                    if (old.getUnitID() == u.getUnitID()) u.setLink(old.getLink());
                }
            }
        }
        units = newUnits;
    }

    /**
     * Store the scheme details (name, type, discipline, sequence type). A new scheme of a
     * connected database gets a new scheme ID; a new workspace scheme gets the next free ID of
     * the workspace.
     */
    public void storeDetails() throws SQLException, SBException {
        // For a workspace nothing is written: only a missing ID is assigned, and a positive ID is
        // kept as it is.
        if (!db.isConnected()) {
            if (schID <= 0) {
                int max = 0;
                // The maximum is taken over all four scheme types, so workspace IDs are unique
                // across types: existing schemes 3 and 7 give the new scheme 8.
                for (int type : new int[]{2, 3, 4, 10}) {
                    Collection<IGDScheme> c = db.getIGDSchemes(type);
                    if (c != null) {
                        for (IGDScheme s : c) max = Math.max(max, s.getSchID());
                    }
                }
                schID = max + 1;
            }
            return;
        }
        // The discipline is stored as a one-character string; a null sequence type is written as a
        // literal NULL in the SQL, so the number of bound parameters differs between the two
        // branches.
        String disc = discipline != null ? "" + discipline.getChar() : null;
        Integer sq = sqType != null ? sqType.ordinal() : null;
        Statement stmt = db.getDatabase().createStatement();
        try {
            int n = 0;
            if (schID > 0) {
                // The audit is updated on a copy, and this.audit is replaced only when the UPDATE
                // actually hit a row.
                Audit temp = new Audit(audit);
                String sql = "UPDATE " + db.DBTableName("IGD_SCH") + " SET igd_type=?,name=?,disc_id=?,sq_type="
                        + (sq != null ? "?" : "NULL") + "," + temp.sqlUpdate(db, stmt, false) + " WHERE sch_id=?";
                // Bound values must follow the placeholder order: igd_type, name, disc_id, sq_type
                // when present, then sch_id.
                n = sq != null ? IGDInterval.execute(db, sql, igdType, name, disc, sq, schID)
                        : IGDInterval.execute(db, sql, igdType, name, disc, schID);
                if (n > 0) audit = temp;
            }
            // Reached both for a new scheme and for a positive ID whose row no longer exists; the
            // latter is inserted again under the same ID.
            if (n == 0) {
                // nextControl is asked for an ID only when the scheme has none, so an existing ID
                // is reused in the insert.
                if (schID <= 0) schID = db.nextControl("IGD_SCH", "SCH_ID");
                String sql = "INSERT INTO " + db.DBTableName("IGD_SCH") + " (sch_id,igd_type,name,disc_id,sq_type,"
                        + Audit.sqlFieldString() + ") VALUES (?,?,?,?," + (sq != null ? "?" : "NULL") + ","
                        + audit.sqlInsert(db, stmt) + ")";
                if (sq != null) IGDInterval.execute(db, sql, schID, igdType, name, disc, sq);
                else IGDInterval.execute(db, sql, schID, igdType, name, disc);
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Store edited details, units and surfaces of the scheme. Builders with an original update
     * it, the others are added; stored units and surfaces without a builder are deleted. Intervals
     * using a deleted unit are unlinked from it and keep its name as informal name.
     * @throws SBException if a deleted surface is picked in wells
     */
    public void update(List<IGDUnit.Builder> unitBuilders, List<Surface.Builder> surfaceBuilders, String name,
            Discipline discipline, SequenceType sqType) throws SQLException, SBException {
        // Surfaces are checked before anything is written, so a picked surface with no builder
        // aborts the edit before the details or units change.
        if (db.isConnected() && (isSequence() || !surfaceBuilders.isEmpty())) {
            loadSurfaces();
            HashSet<Integer> keptIDs = new HashSet<>();
            for (Surface.Builder b : surfaceBuilders) keptIDs.add(b.getOriginalID());
            for (Surface s : surfaces) {
                if (!keptIDs.contains(s.getSurfaceID()) && s.getNoccs(true) > 0) {
                    throw new SBException("Surface '" + s.getName() + "' is picked in wells and cannot be deleted");
                }
            }
        }
        // The fields are set first because storeDetails writes them from the object.
        this.name = name;
        this.discipline = discipline;
        this.sqType = sqType;
        storeDetails();
        // The stored units are needed to tell kept units from units that must be deleted.
        loadUnits();
        // units
        List<IGDUnit> newUnits = new LinkedList<>();
        HashSet<IGDUnit> kept = new HashSet<>();
        for (IGDUnit.Builder b : unitBuilders) {
            IGDUnit original = b.getOriginal();
            // A builder counts as keeping a unit only when its original is in the loaded list; any
            // other builder produces a new unit.
            if (original != null && units.contains(original)) kept.add(original);
            IGDUnit unit;
            if (db.isConnected()) {
                // When connected the builder stores itself, updating its original if it has one
                // and otherwise inserting.
                unit = b.store(schID);
            } else if (original != null && units.contains(original)) {
                unit = b.build(original.getUnitID(), schID);
                unit.setLink(original.getLink());
            } else {
                // IDs are drawn past both the old and the pending units, so several new units in
                // one call do not collide: with units 1 to 4 and two new builders, they get 5 and
                // 6.
                unit = b.build(nextWorkspaceUnitID(newUnits), schID);
            }
            IGDUnit.insert(newUnits, unit);
        }
        boolean unlinked = false;
        // Units without a builder are deleted from the database only when connected; in a
        // workspace they simply drop out when the list is replaced.
        for (IGDUnit u : units) {
            if (!kept.contains(u)) {
                if (db.isConnected()) {
                    // Intervals are unlinked before the unit row is deleted, so they copy its name
                    // as informal name while the unit still exists.
                    if (unlinkUnit(u) > 0) unlinked = true;
                    u.delete();
                }
            }
        }
        units = newUnits;
        // surfaces
        if (isSequence() || !surfaceBuilders.isEmpty()) {
            loadSurfaces();
            List<Surface> newSurfaces = new LinkedList<>();
            HashSet<Integer> keptSurfaces = new HashSet<>();
            for (Surface.Builder b : surfaceBuilders) {
                Surface s;
                // The original is looked up by ID in the current surfaces; a builder whose
                // original ID is not found there is treated as a new surface.
                Surface old = b.getOriginalID() > 0 ? getSurface(b.getOriginalID()) : null;
                if (old != null) {
                    keptSurfaces.add(b.getOriginalID());
                    if (db.isConnected()) {
                        s = b.store(schID);
                    } else {
                        s = b.status(SbugsStatus.NOTSTORED).build(b.getOriginalID(), schID);
                        s.setLink(old.getLink());
                    }
                } else if (db.isConnected()) {
                    s = Surface.convert(b, schID);
                } else {
                    s = b.status(SbugsStatus.NOTSTORED).build(nextWorkspaceSurfaceID(newSurfaces), schID);
                }
                Surface.insert(newSurfaces, s);
            }
            // Surfaces without a builder are deleted only when connected, each after confirming it
            // has no picks in wells.
            for (Surface s : surfaces) {
                if (!keptSurfaces.contains(s.getSurfaceID()) && db.isConnected()) {
                    if (s.getNoccs(true) > 0) {
                        throw new SBException("Surface '" + s.getName() + "' is picked in wells and cannot be deleted");
                    }
                    s.delete(null);
                }
            }
            surfaces = newSurfaces;
        }
        // Intervals in loaded wells are refreshed only when at least one interval end was unlinked
        // from a deleted unit.
        if (unlinked && db.isConnected()) {
            db.refreshIntervals(this);
        }
        // Only the changed flag is set; callers must notify the observers.
        setChanged();
    }

    /**
     * Returns one more than the largest ID among loaded and pending units, so 1 when both are
     * empty; gaps left by deleted units are never filled.
     */
    private int nextWorkspaceUnitID(List<IGDUnit> more) {
        int max = 0;
        if (units != null) for (IGDUnit u : units) max = Math.max(max, u.getUnitID());
        for (IGDUnit u : more) max = Math.max(max, u.getUnitID());
        return max + 1;
    }

    private int nextWorkspaceSurfaceID(List<Surface> more) {
        int max = 0;
        if (surfaces != null) for (Surface s : surfaces) max = Math.max(max, s.getSurfaceID());
        for (Surface s : more) max = Math.max(max, s.getSurfaceID());
        return max + 1;
    }

    /**
     * Unlink the intervals of this scheme from a unit before it is deleted: the unit ID is cleared
     * and, where no informal name is set, the unit name becomes the informal name.
     * @return the number of interval ends unlinked
     */
    private int unlinkUnit(IGDUnit unit) throws SQLException {
        // Clears every reference to a unit in the IGD table, in an order that keeps the name of
        // the unit on each interval end.
        Statement stmt = db.getDatabase().createStatement();
        try {
            Audit temp = new Audit();
            String table = db.DBTableName("IGD");
            // The informal name is set only where none exists, so an informal name that is already
            // there is kept; this has to run before the zone is cleared because the WHERE clause
            // selects on the zone.
            IGDInterval.execute(db, "UPDATE " + table + " SET upp_inf=? WHERE sch_id=? AND upp_zone=? AND (upp_inf IS NULL OR upp_inf='')",
                    unit.getName(), schID, unit.getUnitID());
            IGDInterval.execute(db, "UPDATE " + table + " SET low_inf=? WHERE sch_id=? AND low_zone=? AND (low_inf IS NULL OR low_inf='')",
                    unit.getName(), schID, unit.getUnitID());
            // Only the zone-clearing updates are counted, so an interval using the unit at both
            // its upper and lower end adds 2; a fresh Audit supplies the update columns.
            return IGDInterval.execute(db, "UPDATE " + table + " SET upp_zone=0," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE sch_id=? AND upp_zone=?", schID, unit.getUnitID())
                    + IGDInterval.execute(db, "UPDATE " + table + " SET low_zone=0," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE sch_id=? AND low_zone=?", schID, unit.getUnitID());
        } finally {
            stmt.close();
        }
    }

    /**
     * @return false if a stored unit that has no builder in the list (it would be deleted) is used
     * by intervals in wells
     */
    public boolean checkDeletedUnits(List<IGDUnit.Builder> unitBuilders) throws SQLException {
        // Builders are matched to loaded units by object identity, so a builder whose original is
        // a copy rather than the loaded unit leaves that unit counted as deleted.
        loadUnits();
        for (IGDUnit u : units) {
            boolean found = false;
            for (IGDUnit.Builder b : unitBuilders) {
                if (b.getOriginal() == u) {
                    found = true;
                    break;
                }
            }
            if (!found && u.getNoccs(true) > 0) return false;
        }
        return true;
    }

    /**
     * Check the units of a scheme before storing: each needs a name, names are unique (ignoring
     * case), the lower age is not younger than the upper age, the hierarchy is at least 1 and
     * units of one level do not overlap in age.
     */
    public static void checkSchemeUnits(List<IGDUnit.Builder> unitBuilders) throws InvalidFieldException {
        // The first broken rule is thrown; because the isOverlap check runs for each builder, the
        // check takes time quadratic in the number of units.
        HashSet<String> names = new HashSet<>();
        for (IGDUnit.Builder b : unitBuilders) {
            if (b.getName().isEmpty()) throw new InvalidFieldException("A unit has no name");
            // Names are compared in upper case, so two units whose names differ only in case are
            // rejected.
            if (!names.add(b.getName().toUpperCase())) throw new InvalidFieldException("Unit name '" + b.getName() + "' is used more than once");
            if (b.getHier() < 1) throw new InvalidFieldException("Unit '" + b.getName() + "' has no hierarchy level");
            // Ages grow downward, so the lower age must be at least the upper age: upper 10 and
            // lower 5 fails, while equal ages pass.
            if (b.getLage() < b.getUage()) {
                throw new InvalidFieldException("Unit '" + b.getName() + "': lower age " + b.getLage() + " is younger than upper age " + b.getUage());
            }
            if (isOverlap(unitBuilders, b)) throw new InvalidFieldException("Unit '" + b.getName() + "' overlaps another unit of the same level");
        }
    }

    /**
     * Check the surfaces of a sequence scheme before storing: each needs a name and no two have
     * the same name (ignoring case) and type.
     */
    public static void checkSchemeSurfaces(List<Surface.Builder> surfaceBuilders) throws InvalidFieldException {
        // The key joins the upper-case name and the type, so one name may be used once for each
        // surface type.
        HashSet<String> keys = new HashSet<>();
        for (Surface.Builder b : surfaceBuilders) {
            if (b.getName().isEmpty()) throw new InvalidFieldException("A surface has no name");
            if (!keys.add(b.getName().toUpperCase() + "|" + b.getType())) {
                throw new InvalidFieldException("Surface '" + b.getName() + "' of type " + b.getTypeString() + " is used more than once");
            }
        }
    }

    /**
     * @return true if another unit of the same hierarchy level overlaps the age range of unit
     * (ranges that only touch do not overlap)
     */
    public static boolean isOverlap(List<IGDUnit.Builder> unitBuilders, IGDUnit.Builder unit) {
        // Compares the builder with every other builder of the same level, skipping only the
        // builder itself by identity.
        for (IGDUnit.Builder b : unitBuilders) {
            if (b == unit || b.getHier() != unit.getHier()) continue;
            // The 1E-6 margin makes ranges that only touch pass: 0 to 10 against 10 to 20 fails
            // because 10 is not below 10 minus 1E-6, while 0 to 10 against 5 to 20 overlaps.
            if (b.getUage() < unit.getLage() - 1E-6 && unit.getUage() < b.getLage() - 1E-6) return true;
        }
        return false;
    }

    /**
     * Add a unit to the scheme, storing it when the database is connected.
     * @throws InvalidFieldException if the name is used or the unit overlaps another of its level
     */
    public IGDUnit addUnit(IGDUnit.Builder builder) throws InvalidFieldException, SQLException, SBException {
        // Loaded units are copied into builders so that isOverlap can compare the new builder with
        // them; the name test ignores case.
        loadUnits();
        List<IGDUnit.Builder> list = new LinkedList<>();
        for (IGDUnit u : units) {
            if (u.getName().equalsIgnoreCase(builder.getName())) {
                throw new InvalidFieldException("Unit '" + builder.getName() + "' already exists in scheme " + name);
            }
            list.add(IGDUnit.Builder.copyOf(u, db));
        }
        list.add(builder);
        if (isOverlap(list, builder)) throw new InvalidFieldException("Unit '" + builder.getName() + "' overlaps another unit of the same level");
        IGDUnit unit;
        try {
            // An IllegalStateException from storing or building becomes an InvalidFieldException;
            // hierarchy and age order are not checked here beyond the overlap test.
            unit = db.isConnected() ? builder.store(schID) : builder.build(nextWorkspaceUnitID(units), schID);
        } catch (IllegalStateException e) {
            throw new InvalidFieldException(e.getMessage());
        }
        IGDUnit.insert(units, unit);
        setChanged();
        return unit;
    }

    /**
     * Add a surface to a sequence scheme, storing it when the database is connected.
     * @throws InvalidFieldException if a surface of the same name and type exists or the name is
     * empty
     */
    public Surface addSurface(Surface.Builder builder) throws InvalidFieldException, SQLException {
        // The type of the scheme is not checked, so a surface can be added to any scheme; the
        // duplicate test uses both name, ignoring case, and type.
        loadSurfaces();
        if (builder.getName().isEmpty()) throw new InvalidFieldException("Surface has no name");
        for (Surface s : surfaces) {
            if (s.getName().equalsIgnoreCase(builder.getName()) && s.getType() == builder.getType()) {
                throw new InvalidFieldException("Surface '" + builder.getName() + "' already exists in scheme " + name);
            }
        }
        Surface surface;
        if (db.isConnected()) {
            surface = Surface.convert(builder, schID);
        } else {
            surface = builder.status(SbugsStatus.NOTSTORED).build(nextWorkspaceSurfaceID(surfaces), schID);
        }
        Surface.insert(surfaces, surface);
        setChanged();
        return surface;
    }

    /**
     * Delete the scheme with its units and surfaces from the database.
     * @throws SBException if intervals or picks in wells use the scheme
     */
    public void delete() throws SQLException, SBException {
        // Deletion is refused while any interval row uses the scheme or any pick uses one of its
        // surfaces.
        PreparedStatement ps = IGDInterval.prepare(db, "SELECT count(*) AS n FROM " + db.DBTableName("IGD") + " WHERE sch_id=?", schID);
        try {
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getInt("n") > 0) {
                throw new SBException("Scheme '" + name + "' is used by " + rs.getInt("n") + " interval(s) in wells and cannot be deleted");
            }
        } finally {
            ps.close();
        }
        ps = IGDInterval.prepare(db, "SELECT count(*) AS n FROM " + db.DBTableName("SQPICK") + " p, " + db.DBTableName("SURFACE")
                + " s WHERE s.surface_id=p.surface_id AND s.sch_id=?", schID);
        try {
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getInt("n") > 0) {
                throw new SBException("Scheme '" + name + "' has surfaces picked in wells and cannot be deleted");
            }
        } finally {
            ps.close();
        }
        // Surfaces and units are deleted before the scheme row; the units and surfaces held by
        // this object are left as they are.
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("SURFACE") + " WHERE sch_id=?", schID);
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD_DICT") + " WHERE sch_id=?", schID);
        IGDInterval.execute(db, "DELETE FROM " + db.DBTableName("IGD_SCH") + " WHERE sch_id=?", schID);
    }

    /**
     * Load the units if they are not loaded yet (a scheme not in a connected database has none
     * unless read from a file).
     */
    public void loadUnits() throws SQLException {
        if (units == null) {
            // A workspace or unstored scheme gets an empty list, which from then on counts as
            // loaded.
            units = (db.isConnected() && schID > 0) ? IGDUnit.load(db, schID) : new LinkedList<IGDUnit>();
        }
    }

    /**
     * Load the surfaces if they are not loaded yet.
     */
    public void loadSurfaces() throws SQLException {
        if (surfaces == null) {
            // The list is assigned before filling, so an unstored or workspace scheme ends up with
            // an empty loaded list; Surface.load fills it in place.
            surfaces = new LinkedList<>();
            if (db.isConnected() && schID > 0) {
                loadUnits();
                Surface.load(db, schID, surfaces, this);
            }
        }
    }

    /**
     * @return the units, sorted by age, level and name (loaded first if needed)
     */
    public List<IGDUnit> getUnits() throws SQLException {
        loadUnits();
        // The live list is returned, so changes made by the caller change the scheme itself.
        return units;
    }

    /**
     * @return the loaded units without loading them (empty if not loaded)
     */
    public List<IGDUnit> getUnitsX() {
        // When nothing is loaded a new empty list is returned each time, so adding to it does not
        // affect the scheme.
        return units != null ? units : new LinkedList<IGDUnit>();
    }

    /**
     * @return the loaded surfaces without loading them (empty if not loaded)
     */
    public List<Surface> getSurfacesX() {
        return surfaces != null ? surfaces : new LinkedList<Surface>();
    }

    public IGDUnit findUnit(int unitID) throws SQLException {
        // IDs of 0 or less never match, the value that unlinkUnit writes for an unlinked interval
        // end.
        if (unitID <= 0) return null;
        loadUnits();
        for (IGDUnit u : units) {
            if (u.getUnitID() == unitID) return u;
        }
        return null;
    }

    /**
     * @return the unit with the given name (ignoring case), or null
     */
    public IGDUnit findUnit(String unitName) throws SQLException {
        if (unitName == null) return null;
        loadUnits();
        for (IGDUnit u : units) {
            // Only the search name is trimmed, not the stored unit names.
            if (u.getName().equalsIgnoreCase(unitName.trim())) return u;
        }
        return null;
    }

    /**
     * @return the finest (highest level) unit whose age range contains the age, or null
     */
    public IGDUnit findUnit(double age) throws SQLException {
        loadUnits();
        IGDUnit found = null;
        for (IGDUnit u : units) {
            // Both ends of the range count and a later unit replaces the found one only at a
            // strictly higher level, so age 10 with same-level units 5 to 10 and 10 to 20 returns
            // whichever comes first in the list.
            if (u.getUage() <= age && age <= u.getLage() && (found == null || u.getHier() > found.getHier())) found = u;
        }
        return found;
    }

    /**
     * @return the unit of the given level whose age range contains the range from uAge to lAge,
     * or null
     */
    public IGDUnit findUnit(double uAge, double lAge, int hier) throws SQLException {
        loadUnits();
        for (IGDUnit u : units) {
            // The first unit of that level that covers the range within 1E-6 at each end is
            // returned.
            if (u.getHier() == hier && u.getUage() <= uAge + 1E-6 && lAge - 1E-6 <= u.getLage()) return u;
        }
        return null;
    }

    public Surface getSurface(int surfaceID) throws SQLException {
        loadSurfaces();
        for (Surface s : surfaces) {
            if (s.getSurfaceID() == surfaceID) return s;
        }
        return null;
    }

    /**
     * @return the surface with the given name (ignoring case), or null
     */
    public Surface getSurface(String surfaceName) throws SQLException {
        if (surfaceName == null) return null;
        loadSurfaces();
        for (Surface s : surfaces) {
            if (s.getName().equalsIgnoreCase(surfaceName.trim())) return s;
        }
        return null;
    }

    /**
     * @return the surface of the given type within 0.001 Ma of the age, or null
     */
    public Surface findSurface(double age, Surface.SurfaceType type) throws SQLException {
        loadSurfaces();
        for (Surface s : surfaces) {
            // Returns the first surface of that type within the tolerance, even if another one
            // lies closer to the age.
            if (s.getType() == type && Math.abs(s.getAge() - age) < 1E-3) return s;
        }
        return null;
    }

    /**
     * Recalibrate an age given in another scheme to this scheme: the age keeps its relative
     * position within the finest unit of the other scheme that contains it and has a unit of the
     * same name (ignoring case) in this scheme. An age with no such unit is returned unchanged.
     * @param oldScheme the scheme the age was given in
     * @param age the age in Ma
     */
    public double getRecalibratedAge(IGDScheme oldScheme, double age) throws SQLException {
        // Worked case: old unit X from 10 to 20 Ma and unit X here from 12 to 18, age 12.5 gives
        // fraction 0.25 and the result 12 + 0.25 * 6 = 13.5.
        IGDUnit best = null;
        IGDUnit target = null;
        for (IGDUnit u : oldScheme.getUnits()) {
            // Only units with a namesake in this scheme are considered, so a finer old unit
            // without one gives way to a coarser unit that has one.
            if (u.getUage() <= age && age <= u.getLage() && (best == null || u.getHier() > best.getHier())) {
                IGDUnit t = findUnit(u.getName());
                if (t != null) {
                    best = u;
                    target = t;
                }
            }
        }
        if (best == null) return age;
        double span = best.getLage() - best.getUage();
        // A unit with zero span gives fraction 0, so the age maps to the upper age of the target
        // unit instead of dividing by zero.
        double fraction = span > 1E-9 ? (age - best.getUage()) / span : 0.0;
        return target.getUage() + fraction * (target.getLage() - target.getUage());
    }

    /**
     * Informal interval names of this scheme in wells that are not linked to a unit, with the
     * number of interval ends using each. A name is flagged linked when the scheme has a unit of
     * that name.
     */
    public List<UnlinkedInterval> getUnlinkedIntervals() throws SQLException {
        // Without a connected database there are no interval rows, so the list is empty.
        List<UnlinkedInterval> list = new LinkedList<>();
        if (!db.isConnected()) return list;
        HashMap<String, UnlinkedInterval> map = new HashMap<>();
        String table = db.DBTableName("IGD");
        String[][] cols = {{"upp_inf", "upp_zone"}, {"low_inf", "low_zone"}};
        // The upper and lower ends are read in two passes into one map, so counts from both add up
        // under the same name.
        for (String[] c : cols) {
            PreparedStatement ps = IGDInterval.prepare(db, "SELECT " + c[0] + " AS inf FROM " + table + " WHERE sch_id=? AND "
                    + c[0] + " IS NOT NULL AND (" + c[1] + " IS NULL OR " + c[1] + "<=0)", schID);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String inf = rs.getString("inf");
                    if (inf == null || inf.trim().isEmpty()) continue;
                    // Names are grouped in upper case; the first spelling met is the one kept, and
                    // the list keeps the order in which names were first seen.
                    String key = inf.trim().toUpperCase();
                    UnlinkedInterval ui = map.get(key);
                    if (ui == null) {
                        ui = new UnlinkedInterval(inf.trim());
                        map.put(key, ui);
                        list.add(ui);
                    }
                    ui.occs++;
                }
            } finally {
                ps.close();
            }
        }
        for (UnlinkedInterval ui : list) {
            // linked is set only after all counts are done; findUnit loads the units if needed.
            ui.linked = findUnit(ui.name) != null;
        }
        return list;
    }

    /**
     * Link the intervals using an informal name to the unit of that name, then refresh the
     * intervals of this scheme in the loaded wells.
     */
    public void linkInformal(UnlinkedInterval interval) throws SQLException, SBException {
        // Only interval ends with no zone are linked, matched by upper-case name on both sides;
        // their informal names are left in place.
        IGDUnit unit = findUnit(interval.name);
        if (unit == null) throw new SBException("No unit named '" + interval.name + "' in scheme " + name);
        Statement stmt = db.getDatabase().createStatement();
        try {
            Audit temp = new Audit();
            String table = db.DBTableName("IGD");
            IGDInterval.execute(db, "UPDATE " + table + " SET upp_zone=?," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE sch_id=? AND (upp_zone IS NULL OR upp_zone<=0) AND upper(upp_inf)=?",
                    unit.getUnitID(), schID, interval.name.toUpperCase());
            IGDInterval.execute(db, "UPDATE " + table + " SET low_zone=?," + temp.sqlUpdate(db, stmt, false)
                    + " WHERE sch_id=? AND (low_zone IS NULL OR low_zone<=0) AND upper(low_inf)=?",
                    unit.getUnitID(), schID, interval.name.toUpperCase());
        } finally {
            stmt.close();
        }
        // Wells that are already loaded are refreshed so that they show the new links.
        db.refreshIntervals(this);
    }

    /**
     * Copy a database scheme, with its units and surfaces, into a workspace. The copy keeps the
     * database scheme ID unless the workspace already uses it, and is linked to the original.
     */
    public static IGDScheme copyToWorkspace(SBdb ws, IGDScheme dbScheme) throws SQLException, SBException {
        // The copy keeps the database ID when the workspace does not use it; otherwise
        // storeDetails on the unconnected workspace assigns one more than the largest workspace
        // scheme ID.
        IGDScheme scheme = new IGDScheme(ws, dbScheme.igdType, dbScheme.name, dbScheme.discipline, dbScheme.sqType);
        if (ws.getIGDScheme(dbScheme.schID) == null) {
            scheme.schID = dbScheme.schID;
        } else {
            scheme.storeDetails();
        }
        // The audit is copied and then completed through fillWorkspace from the source database.
        scheme.audit = new Audit(dbScheme.audit);
        scheme.audit.fillWorkspace(dbScheme.db, ws);
        scheme.link = dbScheme;
        scheme.units = new LinkedList<>();
        for (IGDUnit u : dbScheme.getUnits()) {
            // Units are copied under the scheme ID of the copy, which may differ from the database
            // ID.
            IGDUnit.insert(scheme.units, new IGDUnit(ws, scheme.schID, u));
        }
        scheme.surfaces = new LinkedList<>();
        if (dbScheme.isSequence()) {
            dbScheme.loadSurfaces();
            for (Surface s : dbScheme.surfaces) {
                Surface.Builder b = Surface.Builder.copyOf(ws, s);
                // Surfaces keep their database IDs, are marked NOTSTORED and link back to the
                // original surfaces.
                Surface copy = b.status(SbugsStatus.NOTSTORED).build(s.getSurfaceID(), scheme.schID);
                copy.setLink(s);
                Surface.insert(scheme.surfaces, copy);
            }
        }
        return scheme;
    }

    /**
     * Write the scheme with its units and surfaces as a StratigraphicScheme element.
     */
    public void writeXML(BufferedWriter out, int indent) throws IOException, SQLException {
        // The outer element is written without indent, its children use indent spaces and unit and
        // surface contents use indent + 3; the element names match what the XML constructor reads.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        loadUnits();
        // Surfaces are loaded only for sequence schemes, but surfaces that are already loaded are
        // written for any type.
        if (isSequence()) loadSurfaces();
        out.write("<StratigraphicScheme Name=\"" + SB.getXMLstring(name) + "\">\n");
        out.write(ind + "<SchemeID>" + schID + "</SchemeID>\n");
        out.write(ind + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
        out.write(ind + "<Type>" + igdType + "</Type>\n");
        if (discipline != null) out.write(ind + "<Discipline>" + discipline.getChar() + "</Discipline>\n");
        if (sqType != null) out.write(ind + "<SequenceType>" + sqType.name() + "</SequenceType>\n");
        audit.writeXML(out, indent);
        for (IGDUnit u : units) {
            out.write(ind + "<Unit>\n");
            u.writeXML(out, indent + 3);
            out.write(ind + "</Unit>\n");
        }
        if (surfaces != null) {
            for (Surface s : surfaces) {
                out.write(ind + "<Surface>\n");
                s.writeXML(out, indent + 3);
                out.write(ind + "</Surface>\n");
            }
        }
        out.write("</StratigraphicScheme>\n");
    }

    /**
     * Set the analyst of the scheme, its units and surfaces. Only for schemes that are not
     * attached to a connected database.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // A scheme with a null database is allowed here; the analyst itself must not be null.
        if (db != null && db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for scheme: " + this);
        }
        audit.setAnalyst(analyst.getUsrID());
        if (units != null) for (IGDUnit u : units) u.setAnalyst(analyst);
        if (surfaces != null) for (Surface s : surfaces) s.setAnalyst(analyst);
    }

    /**
     * Set the ID of a workspace scheme.
     */
    void setSchID(int schID) {
        // Stored schemes keep the ID given by the database, so only workspace schemes may be
        // renumbered.
        if (db.isConnected()) throw new IllegalStateException("Attempt to set ID of stored scheme " + this);
        this.schID = schID;
    }

    public int getSchID() {
        return schID;
    }

    /**
     * Same as getSchID.
     */
    public int getID() {
        return schID;
    }

    public int getIGDType() {
        return igdType;
    }

    public boolean isSequence() {
        return igdType == 10;
    }

    /**
     * @return discipline character of a biozone scheme, or a space if none
     */
    public char getDiscID() {
        // A space is returned when there is no discipline, as for every scheme that is not a
        // biozone scheme.
        return discipline != null ? discipline.getChar() : ' ';
    }

    public SequenceType getSqType() {
        return sqType;
    }

    public SBdb getDatabase() {
        return db;
    }

    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public Date getUpdated() {
        return audit.updated;
    }

    public IGDScheme getLink() {
        return link;
    }

    /**
     * Matches a workspace scheme to a scheme of the database; null to unmatch. The units and
     * surfaces keep their own links.
     */
    public void setLink(IGDScheme link) {
        // Only the scheme reference changes; links held by units and surfaces are left as they
        // are.
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}
