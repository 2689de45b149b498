/*
 * Keeps the header of a composite standard and its list of events, and mirrors them in tables
 * CMPSTD and CMPSTDEV whenever the database is connected. A standard is created in one of three
 * ways: it is built and inserted at once, it is copied from another model into a workspace, or it
 * is read from XML. loadAll and load read only header rows, and loadEvents fills in the events
 * later; the eventsLoaded flag records whether that has been done, and load clears it to force a
 * reload. update and delete rewrite or remove the rows, and Observable carries change notices to
 * the views.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * A composite standard: dictionary events placed on a common scale of composite standard units
 * (CSU), which are ages when the standard has an age scale. Header in table CMPSTD, events in
 * CMPSTDEV; the events are loaded on demand. Observers are told when the standard is changed.
 */
public class CompositeStandard extends Observable {

    private final SBdb db;
    private final int stdID;
    private String name;
    private double minAge;
    private double maxAge;
    private double topCSU;
    private double baseCSU;
    private boolean ageScale;
    /**
     * Replaced by the audit passed to the constructor, the one read from a row, or the one read
     * from XML; stays a blank Audit when none is given.
     */
    private Audit audit = new Audit();
    /**
     * Null for headers read by loadAll or load until loadEvents or getEvents creates the list; the
     * other constructors and update always assign a list.
     */
    private List<CompositeStandardEvent> events = null;
    /**
     * Set once the list matches the source, including an empty list in a disconnected database;
     * loadEvents does nothing while it is true.
     */
    private boolean eventsLoaded = false;

    /** Range of ages of a taxon in a standard; either end may be unknown (null) */
    public static class AgeRange {
        private Double minAge;
        private Double maxAge;

        public Double getMinAge() {
            return minAge;
        }
        public Double getMaxAge() {
            return maxAge;
        }
    }

    /**
     * New standard with the events of the builders; in a connected database it is stored at once.
     */
    CompositeStandard(SBdb db, int stdID, String name, double minAge, double maxAge, double topCSU,
            double baseCSU, boolean ageScale, List<CompositeStandardEvent.Builder> builders, Audit audit)
            throws SQLException, InvalidFieldException {
        // The name is checked before any field is set or any row is written, so an invalid name
        // leaves nothing behind.
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidFieldException("Composite standard must have a name");
        }
        this.db = db;
        this.stdID = stdID;
        this.name = name.trim();
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.topCSU = topCSU;
        this.baseCSU = baseCSU;
        this.ageScale = ageScale;
        if (audit != null) {
            this.audit = audit;
        }
        events = new LinkedList<>();
        for (CompositeStandardEvent.Builder b : builders) {
            // Builders whose event belongs to another database are rejected. A builder with no
            // event passes this test but fails in build.
            if (b.getEvent() != null && b.getEvent().getDatabase() != db) {
                throw new IllegalStateException("Event '" + b.getEvent() + "' is not in the model of composite standard: " + name);
            }
            events.add(b.build());
        }
        eventsLoaded = true;
        // In a disconnected database (a workspace) the new standard exists only in memory.
        if (db.isConnected()) {
            // Runs after stdID is set, so checkName can exclude this standard's own ID.
            checkName(this.name);
            // This Statement is only handed to audit.sqlInsert, which supplies the audit part of
            // the VALUES list; it is closed after the prepared statement.
            Statement stmt = db.getDatabase().createStatement();
            try {
                String sql = "INSERT INTO " + db.DBTableName("CMPSTD")
                        + " (std_id,name,min_age,max_age,top_csu,base_csu,age_scale," + Audit.sqlFieldString()
                        + ") VALUES (?,?,?,?,?,?,?," + this.audit.sqlInsert(db, stmt) + ")";
                PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
                try {
                    ps.setInt(1, stdID);
                    // Parameter 1 is the ID, and bindHeader fills parameters 2 to 7 in the order
                    // of the column list.
                    bindHeader(ps, 2, name, minAge, maxAge, topCSU, baseCSU, ageScale);
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
            } finally {
                stmt.close();
            }
            // The event rows are inserted after the header row, one row per event.
            for (CompositeStandardEvent e : events) {
                e.store(db, stdID);
            }
        }
    }

    /** Copy of a standard of another model into this workspace, with its events */
    CompositeStandard(SBdb ws, CompositeStandard std) throws SQLException, SBException {
        // The ID is kept, so the copy and its source share the same std_id.
        this.db = ws;
        this.stdID = std.stdID;
        this.name = std.name;
        this.minAge = std.minAge;
        this.maxAge = std.maxAge;
        this.topCSU = std.topCSU;
        this.baseCSU = std.baseCSU;
        this.ageScale = std.ageScale;
        // getAudit returns a copy, so fillWorkspace changes only the copy and the source's audit
        // is left as it was.
        this.audit = std.getAudit();
        this.audit.fillWorkspace(std.db, ws);
        // The source's events are loaded first; otherwise getEvents could return an empty list for
        // a source read by loadAll.
        std.loadEvents();
        events = new LinkedList<>();
        for (CompositeStandardEvent e : std.getEvents()) {
            Audit eventAudit = e.getAudit();
            eventAudit.fillWorkspace(std.db, ws);
            // Each copied event points at the event that ws.fillEvent returns for the source
            // event, not at the source model's event. The copy is not stored.
            events.add(CompositeStandardEvent.Builder.copyOf(e).event(ws.fillEvent(std.db, e.getEvent()))
                    .audit(eventAudit).build());
        }
        eventsLoaded = true;
    }

    /** Standard read from XML written by writeXML; its events must already be in the model */
    CompositeStandard(SBdb ws, Element xml) throws SQLException, SBException, ParseException {
        this.db = ws;
        String strg;
        // The ID element is required. The Name attribute is read only for the error message.
        if ((strg = xml.getChildTextNormalize("ID")) == null) {
            throw new SBException("Composite standard with no ID in XML: " + xml.getAttributeValue("Name"));
        }
        stdID = Integer.parseInt(strg);
        name = xml.getChildText("Name");
        // Elements that are missing leave the double at its default of 0.0. A missing AgeScale
        // makes parseBoolean return false.
        if ((strg = xml.getChildTextNormalize("MinAge")) != null) {
            minAge = Double.parseDouble(strg);
        }
        if ((strg = xml.getChildTextNormalize("MaxAge")) != null) {
            maxAge = Double.parseDouble(strg);
        }
        if ((strg = xml.getChildTextNormalize("TopCSU")) != null) {
            topCSU = Double.parseDouble(strg);
        }
        if ((strg = xml.getChildTextNormalize("BaseCSU")) != null) {
            baseCSU = Double.parseDouble(strg);
        }
        ageScale = Boolean.parseBoolean(xml.getChildTextNormalize("AgeScale"));
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(ws, el);
        }
        events = new LinkedList<>();
        // Only CompositeEvent children of this element are read, the form that
        // CompositeStandardEvent.writeXML produces.
        for (Iterator it = xml.getContent(new ElementFilter("CompositeEvent")).iterator(); it.hasNext();) {
            Element xmlEvent = (Element) it.next();
            CompositeStandardEvent.Builder b = new CompositeStandardEvent.Builder();
            if ((strg = xmlEvent.getChildTextNormalize("EventID")) != null) {
                b.event(ws.getSBEvent(Integer.parseInt(strg)));
            }
            // A missing EventID and an ID that ws.getSBEvent does not resolve both end up here,
            // because the builder's event is still null.
            if (b.getEvent() == null) {
                throw new SBException("Unknown event in composite standard: " + name);
            }
            // When getType returns null, Builder.type ignores it and the event keeps its TOP
            // default.
            b.type(SBEvent.EventType.getType(xmlEvent.getChildTextNormalize("Type")));
            if ((strg = xmlEvent.getChildTextNormalize("CSU")) != null) {
                b.csu(Double.parseDouble(strg));
            }
            if ((el = xmlEvent.getChild("Audit")) != null) {
                b.audit(new Audit(ws, el));
            }
            events.add(b.build());
        }
        // A standard read from XML is held in memory only; this constructor writes no rows.
        eventsLoaded = true;
    }

    /**
     * Used only by loadAll and load, which fill the remaining fields with readHeader. Events stay
     * unloaded.
     */
    private CompositeStandard(SBdb db, int stdID) {
        this.db = db;
        this.stdID = stdID;
    }

    /** Another standard of the database with this name makes it invalid */
    private void checkName(String stdName) throws SQLException, InvalidFieldException {
        // The comparison ignores case: ucase on the column and toUpperCase on the value. For
        // example, "Miocene std" clashes with an existing "MIOCENE STD" that has another std_id.
        // The std_id<>? clause lets a standard keep its own name when it is updated.
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(
                "SELECT std_id FROM " + db.DBTableName("CMPSTD") + " WHERE ucase(name)=? AND std_id<>?"));
        try {
            ps.setString(1, stdName.toUpperCase());
            ps.setInt(2, stdID);
            if (ps.executeQuery().next()) {
                throw new InvalidFieldException("A composite standard named '" + stdName + "' already exists");
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Binds the six header values to consecutive parameters, from index to index+5. The age-scale
     * flag is stored as "Y" or "N".
     */
    private static void bindHeader(PreparedStatement ps, int index, String name, double minAge, double maxAge,
            double topCSU, double baseCSU, boolean ageScale) throws SQLException {
        ps.setString(index++, name);
        ps.setDouble(index++, minAge);
        ps.setDouble(index++, maxAge);
        ps.setDouble(index++, topCSU);
        ps.setDouble(index++, baseCSU);
        ps.setString(index, ageScale ? "Y" : "N");
    }

    private void readHeader(ResultSet rs) throws SQLException {
        name = rs.getString("name");
        minAge = rs.getDouble("min_age");
        maxAge = rs.getDouble("max_age");
        topCSU = rs.getDouble("top_csu");
        baseCSU = rs.getDouble("base_csu");
        String scale = rs.getString("age_scale");
        // Any value that starts with Y after trimming counts as an age scale; null or anything
        // else counts as false. Under JDBC rules a NULL numeric column reads as 0.0.
        ageScale = scale != null && scale.trim().startsWith("Y");
        // The audit is read from the same row, which works because headerSQL selects the audit
        // columns.
        audit = new Audit(rs);
    }

    private static String headerSQL(SBdb db) {
        return "SELECT std_id,name,min_age,max_age,top_csu,base_csu,age_scale," + Audit.sqlFieldString()
                + " FROM " + db.DBTableName("CMPSTD");
    }

    /** All standards of the connected database, without their events */
    static List<CompositeStandard> loadAll(SBdb db) throws SQLException {
        // Each standard gets its header only; eventsLoaded stays false until loadEvents is called.
        List<CompositeStandard> list = new LinkedList<>();
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery(headerSQL(db)));
            while (rs.next()) {
                CompositeStandard std = new CompositeStandard(db, rs.getInt("std_id"));
                std.readHeader(rs);
                list.add(std);
            }
        } finally {
            stmt.close();
        }
        return list;
    }

    /**
     * Load a standard from the database; when 'std' is given it is refreshed in place (its events
     * are reloaded if they had been loaded) and its observers are told. Null if no such row.
     */
    static CompositeStandard load(SBdb db, int stdID, CompositeStandard std) throws SQLException {
        // Refreshing with a different ID would overwrite one standard's header with another's row.
        if (std != null && std.stdID != stdID) {
            throw new IllegalArgumentException("Attempt to refresh composite standard with incorrect ID");
        }
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(headerSQL(db) + " WHERE std_id=?"));
        try {
            ps.setInt(1, stdID);
            ResultSet rs = ps.executeQuery();
            // When the row is missing, null is returned and a given std is left unchanged.
            if (!rs.next()) {
                return null;
            }
            if (std == null) {
                std = new CompositeStandard(db, stdID);
            }
            std.readHeader(rs);
        } finally {
            ps.close();
        }
        // Events are reloaded, and observers told, only when they had been loaded before.
        // Otherwise just the header fields are refreshed and observers hear nothing.
        if (std.eventsLoaded) {
            std.eventsLoaded = false;
            std.loadEvents();
            std.setChanged();
            std.notifyObservers();
        }
        return std;
    }

    /** Load the events from a connected database, if not yet loaded */
    public void loadEvents() throws SQLException {
        if (eventsLoaded) {
            return;
        }
        // getEvents makes sure the list exists before it is emptied.
        getEvents().clear();
        if (db.isConnected()) {
            List<CompositeStandardEvent.Builder> builders = new LinkedList<>();
            List<Integer> evIDs = new LinkedList<>();
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(
                    "SELECT ev_id,ev_type,csu," + Audit.sqlFieldString() + " FROM " + db.DBTableName("CMPSTDEV")
                    + " WHERE std_id=? ORDER BY csu"));
            try {
                ps.setInt(1, stdID);
                ResultSet rs = ps.executeQuery();
                // Rows come in CSU order. IDs and builders go into parallel lists, so the events
                // are looked up only after the query's statement is closed.
                while (rs.next()) {
                    evIDs.add(rs.getInt("ev_id"));
                    builders.add(new CompositeStandardEvent.Builder()
                            .type(SBEvent.EventType.getType(rs.getString("ev_type")))
                            .csu(rs.getDouble("csu")).audit(new Audit(rs)));
                }
            } finally {
                ps.close();
            }
            Iterator<Integer> itID = evIDs.iterator();
            for (CompositeStandardEvent.Builder b : builders) {
                SBEvent event = db.getSBEvent(itID.next());
                // A row whose ev_id is not resolved by db.getSBEvent is skipped, so the list can
                // be shorter than the table.
                if (event != null) {
                    events.add(b.event(event).build());
                }
            }
        }
        // Also set in a disconnected database, where the list stays empty.
        eventsLoaded = true;
    }

    /**
     * Replace header and events; in a connected database the rows are rewritten. The events must
     * belong to the model of this standard.
     */
    public void update(String name, double minAge, double maxAge, double topCSU, double baseCSU,
            boolean ageScale, List<CompositeStandardEvent.Builder> builders)
            throws SQLException, InvalidFieldException, SBException {
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidFieldException("Composite standard must have a name");
        }
        // Every builder is checked and built before anything is written or changed, so a bad
        // builder aborts the update with no effect.
        List<CompositeStandardEvent> newEvents = new LinkedList<>();
        for (CompositeStandardEvent.Builder b : builders) {
            if (b.getEvent() != null && b.getEvent().getDatabase() != db) {
                throw new SBException("Event '" + b.getEvent() + "' is not in the model of composite standard: " + this.name);
            }
            newEvents.add(b.build());
        }
        // The audit change is made on a copy, and the copy is kept only once the writes have
        // succeeded.
        Audit temp = new Audit(audit);
        if (db.isConnected()) {
            checkName(name.trim());
            Statement stmt = db.getDatabase().createStatement();
            try {
                String sql = "UPDATE " + db.DBTableName("CMPSTD")
                        + " SET name=?,min_age=?,max_age=?,top_csu=?,base_csu=?,age_scale=?,"
                        + temp.sqlUpdate(db, stmt, false) + " WHERE std_id=?";
                PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
                try {
                    bindHeader(ps, 1, name.trim(), minAge, maxAge, topCSU, baseCSU, ageScale);
                    // Parameters 1 to 6 are the header values, and 7 is the WHERE std_id.
                    ps.setInt(7, stdID);
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
            } finally {
                stmt.close();
            }
            // Events are rewritten by deleting every row of this standard and inserting the new
            // list, rather than by updating rows in place.
            deleteEventRows();
            for (CompositeStandardEvent e : newEvents) {
                e.store(db, stdID);
            }
        }
        // The fields change only after the database writes. If one of them throws, the object
        // keeps its old values.
        this.name = name.trim();
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.topCSU = topCSU;
        this.baseCSU = baseCSU;
        this.ageScale = ageScale;
        this.audit = temp;
        events = newEvents;
        eventsLoaded = true;
        // The standard is marked changed but notifyObservers is not called here. delete and load's
        // refresh do notify.
        setChanged();
    }

    private void deleteEventRows() throws SQLException {
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(
                "DELETE FROM " + db.DBTableName("CMPSTDEV") + " WHERE std_id=?"));
        try {
            ps.setInt(1, stdID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Remove the standard and its events from a connected database */
    void delete() throws SQLException {
        if (db.isConnected()) {
            // Event rows are removed before the header row.
            deleteEventRows();
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(
                    "DELETE FROM " + db.DBTableName("CMPSTD") + " WHERE std_id=?"));
            try {
                ps.setInt(1, stdID);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
        // Observers are notified whether or not the database is connected.
        setChanged();
        notifyObservers();
    }

    /** Whether the builders describe exactly the events of this standard, in any order */
    public boolean equalsCompositeEvents(List<CompositeStandardEvent.Builder> builders) {
        // getEvents does not load, so this compares against an empty list when the events have not
        // been loaded.
        if (builders.size() != getEvents().size()) {
            return false;
        }
        // Each builder uses up one matching event, so duplicates must match in number. For
        // example, events {A top 1.0, A top 1.0} against builders {A top 1.0, B base 2.0} fail on
        // the second builder.
        List<CompositeStandardEvent> unmatched = new LinkedList<>(events);
        for (CompositeStandardEvent.Builder b : builders) {
            boolean found = false;
            for (Iterator<CompositeStandardEvent> it = unmatched.iterator(); it.hasNext();) {
                if (it.next().equalsBuilder(b)) {
                    it.remove();
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Range of the taxon's events in this standard: tops give the youngest value, bases the
     * oldest, single events both. Null when the taxon has no event here.
     */
    public AgeRange getAgeRange(Taxon taxon) throws SQLException {
        loadEvents();
        AgeRange range = null;
        for (CompositeStandardEvent e : events) {
            // Events with no taxon are skipped before getSpecID is used. Taxa are matched by
            // specID, not by identity.
            if (e.getEvent().getTaxon() == null || e.getEvent().getSpecID() != taxon.getSpecID()) {
                continue;
            }
            if (range == null) {
                range = new AgeRange();
            }
            double csu = e.getCSU();
            // Tops and single events can lower the minimum, and bases and single events can raise
            // the maximum. For example, a TOP at 5.2 and a BASE at 12.0 give the range 5.2 to
            // 12.0, while a lone single event at 8.0 gives 8.0 to 8.0.
            if (e.getType() != SBEvent.EventType.BASE && (range.minAge == null || csu < range.minAge)) {
                range.minAge = csu;
            }
            if (e.getType() != SBEvent.EventType.TOP && (range.maxAge == null || csu > range.maxAge)) {
                range.maxAge = csu;
            }
        }
        return range;
    }

    /** Set the analyst of a workspace standard and its events, for export under one user */
    void setAnalyst(Userdef newAnalyst) throws SQLException, SBException {
        if (db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for composite standard: " + this);
        }
        audit.setAnalyst(newAnalyst.getUsrID());
        for (CompositeStandardEvent e : getEvents()) {
            // The event's audit field is used directly, not getAudit's copy, so the event itself
            // is changed.
            e.audit.setAnalyst(newAnalyst.getUsrID());
        }
    }

    void writeXML(BufferedWriter out, int indent) throws IOException, SQLException {
        loadEvents();
        String ind = "";
        // Builds a string of indent spaces to put before each child element.
        while (ind.length() < indent) {
            ind += ' ';
        }
        // The name is written both as an attribute and as a child element. The XML constructor
        // reads the child and uses the attribute only in its error message.
        out.write("<CompositeStandard Name=\"" + SB.getXMLstring(name) + "\">\n");
        out.write(ind + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
        out.write(ind + "<ID>" + stdID + "</ID>\n");
        out.write(ind + "<MinAge>" + minAge + "</MinAge>\n");
        out.write(ind + "<MaxAge>" + maxAge + "</MaxAge>\n");
        out.write(ind + "<TopCSU>" + topCSU + "</TopCSU>\n");
        out.write(ind + "<BaseCSU>" + baseCSU + "</BaseCSU>\n");
        out.write(ind + "<AgeScale>" + ageScale + "</AgeScale>\n");
        // The events follow the header elements and come before the audit, the order in which the
        // XML constructor finds them.
        for (CompositeStandardEvent e : events) {
            e.writeXML(out, ind, indent);
        }
        audit.writeXML(out, indent);
        out.write("</CompositeStandard>\n");
    }

    /** The events, in CSU order when loaded from the database; see loadEvents */
    public List<CompositeStandardEvent> getEvents() {
        // Creates the list lazily but never loads it. The caller gets the live list, so changing
        // it changes the standard.
        if (events == null) {
            events = new LinkedList<>();
        }
        return events;
    }

    public SBdb getDatabase() {
        return db;
    }
    public int getStdID() {
        return stdID;
    }
    public String getName() {
        return name;
    }
    public double getMinAge() {
        return minAge;
    }
    public double getMaxAge() {
        return maxAge;
    }
    public double getTopCSU() {
        return topCSU;
    }
    public double getBaseCSU() {
        return baseCSU;
    }
    public boolean isAgeScale() {
        return ageScale;
    }
    public Audit getAudit() {
        // A copy, so callers cannot change this standard's audit through it.
        return new Audit(audit);
    }

    @Override
    public String toString() {
        return name;
    }
}
