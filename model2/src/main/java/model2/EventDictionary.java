/*
 * Caches SBEvent objects by ID for one SBdb and sends every add, update, delete and reload through
 * that cache, so each ID maps to one instance. With a connection, lookups fall through to the
 * database and new IDs come from the store. Without one, IDs are chosen locally and events arrive
 * from XML or are copied from a database. Each change marks the dictionary changed and notifies
 * observers, with the affected event as the argument where there is one. Changes to the map are
 * made under its lock.
 */
package model2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.jdom.Element;

import util.SBException;

/**
 * EventDictionary - holds the SBEvent objects (table EVENTDIC) of a workspace or database,
 * indexed by event ID. Events of a connected database are loaded on demand. Observers are told
 * of added, changed and deleted events.
 */
public class EventDictionary extends Observable {

    /**
     * This is the model whose connection state decides, in almost every method, whether to go to
     * the database or stay in memory.
     */
    private final SBdb sbdb;
    /** Writes lock on the map itself */
    private final HashMap<Integer, SBEvent> events = new HashMap<>();

    EventDictionary(SBdb sbdb) {
        if (sbdb == null) {
            throw new IllegalArgumentException("Attempt to construct EventDictionary with no model");
        }
        this.sbdb = sbdb;
    }

    /** Keeps an instance already held under the same ID */
    private SBEvent putEvent(SBEvent event) {
        synchronized (events) {
            // The check and the put happen under one lock, so an instance already held wins; a
            // duplicate is discarded, and callers must continue with the returned instance.
            SBEvent held = events.get(event.getEvID());
            if (held != null) {
                return held;
            }
            events.put(event.getEvID(), event);
            return event;
        }
    }

    /** Whether any events are held */
    boolean hasEvents() {
        return !events.isEmpty();
    }

    /** Event by ID, loaded from a connected database when not yet held; null if none */
    SBEvent getEvent(int evID) throws SQLException {
        SBEvent event = events.get(evID);
        // IDs of 0 or less are never looked up in the database; when unconnected, an ID that is
        // not held simply gives null.
        if (event == null && evID > 0 && sbdb.isConnected()) {
            event = SBEvent.load(sbdb, evID, null, null);
            if (event != null) {
                event = putEvent(event);
            }
        }
        return event;
    }

    /**
     * First event matching all the given criteria: name (ignoring case) if not null, taxon if
     * specID is positive, single or paired if single is not null, the generate flag if generate
     * is not null. Held events are searched first, then a connected database.
     */
    SBEvent getEvent(String name, int specID, Boolean single, Boolean generate) throws SQLException {
        // Requires a non-blank name or a positive specID; the boolean criteria alone are refused.
        if ((name == null || name.trim().isEmpty()) && specID <= 0) {
            throw new IllegalArgumentException("Attempt to get event with no name or specID");
        }
        // Held events are scanned first, and the database is queried only when none match, so an
        // unconnected dictionary answers from memory alone.
        for (SBEvent event : getEvents()) {
            if ((name == null || event.getName().equalsIgnoreCase(name.trim()))
                    && (specID <= 0 || event.getSpecID() == specID)
                    && (single == null || event.isSingle() == single)
                    && (generate == null || event.isGenerate() == generate)) {
                return event;
            }
        }
        if (!sbdb.isConnected()) {
            return null;
        }
        // WHERE 1=1 lets each optional condition be appended the same way with AND.
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE 1=1";
        if (name != null) {
            sql += " AND ucase(name)=?";
        }
        if (specID > 0) {
            sql += " AND spec_id=?";
        }
        if (single != null) {
            // Single is matched as ev_type 'S' and paired as any other type, using literals rather
            // than parameters, so the parameter index skips this criterion.
            sql += single ? " AND ev_type='S'" : " AND ev_type<>'S'";
        }
        if (generate != null) {
            sql += " AND generate=?";
        }
        int evID = 0;
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            int i = 1;
            if (name != null) {
                // upper case as the database does it, keeping the micro sign
                ps.setString(i++, name.trim().toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
            }
            if (specID > 0) {
                ps.setInt(i++, specID);
            }
            if (generate != null) {
                // The generate column holds Y or N.
                ps.setString(i++, generate ? "Y" : "N");
            }
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used, and with no ORDER BY the database decides which
            // row that is.
            if (rs.next()) {
                evID = rs.getInt("ev_id");
            }
        } finally {
            ps.close();
        }
        // The ID is resolved through getEvent, so a held instance is reused rather than a second
        // one being built.
        return evID > 0 ? getEvent(evID) : null;
    }

    /** All held events */
    List<SBEvent> getEvents() {
        synchronized (events) {
            // Returns a copy, so changes to the list do not touch the map, and events added later
            // do not appear in it.
            return new LinkedList<>(events.values());
        }
    }

    /** Events of the taxon with this specID, from the database when connected */
    List<SBEvent> getEvents(int specID) throws SQLException {
        List<SBEvent> list = new LinkedList<>();
        // When unconnected, only held events are searched; when connected, the database is the
        // source and events not yet held get loaded.
        if (!sbdb.isConnected()) {
            for (SBEvent event : getEvents()) {
                if (event.getSpecID() == specID) {
                    list.add(event);
                }
            }
            return list;
        }
        // IDs are collected and the statement closed before getEvent is called, because getEvent
        // may open queries of its own.
        List<Integer> evIDs = new LinkedList<>();
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE spec_id=?"));
        try {
            ps.setInt(1, specID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                evIDs.add(rs.getInt("ev_id"));
            }
        } finally {
            ps.close();
        }
        for (int evID : evIDs) {
            SBEvent event = getEvent(evID);
            if (event != null) {
                list.add(event);
            }
        }
        return list;
    }

    /** Load every event of the connected database */
    void loadAll() throws SQLException {
        List<SBEvent> list = new LinkedList<>();
        // Events already held keep their instance, since putEvent drops loaded duplicates, and no
        // observers are notified.
        SBEvent.loadAll(sbdb, list);
        for (SBEvent event : list) {
            putEvent(event);
        }
    }

    /**
     * Add a new event: stored with the next free ID in a connected database, otherwise given the
     * next ID held.
     */
    SBEvent addEvent(SBEvent.Builder builder) throws SQLException {
        SBEvent event;
        if (sbdb.isConnected()) {
            event = builder.store(sbdb);
        } else {
            // Unconnected IDs are one more than the largest held; held IDs 3, 7 and 9 give 10, an
            // empty dictionary gives 1, and gaps below the maximum are not filled.
            int maxID = 0;
            for (Integer id : events.keySet()) {
                maxID = Math.max(maxID, id);
            }
            event = builder.build(maxID + 1, sbdb);
        }
        putEvent(event);
        setChanged();
        notifyObservers(event);
        return event;
    }

    /** Add a new event with the given ID; only in an unconnected model, whose IDs are its own */
    SBEvent addEvent(SBEvent.Builder builder, int evID) throws SQLException {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to add event with given ID to connected database");
        }
        // An ID already held is refused here, rather than letting putEvent keep the old event and
        // drop the new one.
        if (events.containsKey(evID)) {
            throw new IllegalArgumentException("Attempt to add event with existing ID: " + evID);
        }
        SBEvent event = putEvent(builder.build(evID, sbdb));
        setChanged();
        notifyObservers(event);
        return event;
    }

    void updateEvent(int evID, SBEvent.Builder builder) throws SQLException, SBEvent.GenerateUniqueException {
        SBEvent event = getEvent(evID);
        if (event == null) {
            throw new IllegalArgumentException("Attempt to update unknown event ID: " + evID);
        }
        // Observers are notified in finally, so they hear of the event even when update throws,
        // for example with a GenerateUniqueException.
        try {
            event.update(builder);
        } finally {
            setChanged();
            notifyObservers(event);
        }
    }

    /** Delete an event, with its well and composite standard occurrences in a connected database */
    void deleteEvent(int evID) throws SQLException {
        SBEvent event = getEvent(evID);
        if (event == null) {
            return;
        }
        // Database rows go first; if event.delete throws, the event stays in the map and no one is
        // notified.
        if (sbdb.isConnected()) {
            event.delete();
        }
        synchronized (events) {
            events.remove(evID);
        }
        setChanged();
        notifyObservers(event);
    }

    /**
     * Copy a database event into this workspace dictionary, keeping its ID and linking it to the
     * database event.
     */
    SBEvent copyToWorkspace(SBEvent dbEvent, SBdb db, Taxon wsTaxon) throws SQLException, SBException {
        // This is only for a workspace; copying into a connected model throws.
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy event to connected workspace");
        }
        // An event already held under this ID is returned unchanged, without copying, linking or
        // notifying.
        SBEvent wsEvent = events.get(dbEvent.getEvID());
        if (wsEvent == null) {
            SBEvent.Builder builder = SBEvent.Builder.copyOf(dbEvent).taxon(wsTaxon);
            Audit audit = dbEvent.getAudit();
            // The database event's audit is adjusted for the workspace with fillWorkspace before
            // the builder takes it.
            audit.fillWorkspace(db, sbdb);
            builder.audit(audit);
            wsEvent = putEvent(builder.build(dbEvent.getEvID(), sbdb));
            // The link lets copyLink later refresh this workspace event from the database event.
            wsEvent.setLink(dbEvent);
            // setChanged is called without notifyObservers, so observers learn of the copy only at
            // the next notification.
            setChanged();
        }
        return wsEvent;
    }

    /** Copy the fields of the linked database event to the workspace event with this ID */
    void copyLink(int evID) {
        if (sbdb.isConnected()) {
            throw new IllegalStateException("Attempt to copy event link in connected database");
        }
        SBEvent event = events.get(evID);
        if (event == null) {
            throw new IllegalStateException("Attempt to copy link on non-existent event: " + evID);
        } else if (event.getLink() == null) {
            throw new IllegalArgumentException("Attempt to copy link on unlinked event: " + event);
        }
        // Fields come from the linked event, but the workspace event keeps its own taxon and
        // audit.
        SBEvent.Builder builder = SBEvent.Builder.copyOf(event.getLink()).taxon(event.getTaxon());
        builder.audit(event.getAudit());
        try {
            event.update(builder);
        } catch (SQLException | SBEvent.GenerateUniqueException e) {
            System.out.println("WARNING error copying fields to workspace event: " + event);
            e.printStackTrace();
        }
        setChanged();
        notifyObservers(event);
    }

    /**
     * Events of the donor taxon are given to the target taxon. The target keeps a single
     * generate event: its own if it has one, otherwise the first of the donor's.
     */
    void mergeTaxonEvents(int donorSpecID, int targetSpecID) throws SQLException, SBException {
        Taxon target = sbdb.getTaxon(targetSpecID);
        // The target's existing generate event, if any, is looked up before any donor event moves.
        SBEvent generateEvent = getEvent(null, targetSpecID, null, true);
        List<SBEvent> donorEvents = getEvents(donorSpecID);
        for (SBEvent event : donorEvents) {
            SBEvent.Builder builder = SBEvent.Builder.copyOf(event).taxon(target);
            builder.audit(event.getAudit());
            // Suppose the target has no generate event and the donor has G1 and G2. G1 keeps its
            // flag and becomes generateEvent, and G2 is moved with the flag cleared.
            if (event.isGenerate()) {
                if (generateEvent != null) {
                    builder.isGenerate(false);
                } else {
                    generateEvent = event;
                }
            }
            try {
                // Each event is updated in place, keeping its ID while moving to the target taxon.
                event.update(builder);
            } catch (SBEvent.GenerateUniqueException e) {
                // The target already has a generate event; this one is kept without the flag.
                System.out.println("Merged event '" + event + "' stored without generate: " + e.getMessage());
            }
        }
        // Observers get one notification with no argument for the whole merge, and only when
        // something moved.
        if (!donorEvents.isEmpty()) {
            setChanged();
            notifyObservers();
        }
    }

    /** Read an event written by SBEvent.writeXML into this unconnected dictionary */
    void parseEvent(Element xml) throws SQLException, SBException, ParseException {
        String strg = xml.getChildTextNormalize("ID");
        if (strg == null) {
            throw new SBException("Event with no ID in XML: " + xml.getAttributeValue("Name"));
        }
        int evID = Integer.parseInt(strg);
        // An ID already held is skipped, so reading the same event twice keeps the first copy.
        if (events.containsKey(evID)) {
            return;
        }
        SBEvent.Builder builder = new SBEvent.Builder().name(xml.getChildText("Name"));
        if ((strg = xml.getChildTextNormalize("SpeciesID")) != null) {
            builder.taxon(sbdb.getTaxon(Integer.parseInt(strg)));
        }
        if ((strg = xml.getChildTextNormalize("Paired")) != null) {
            // The XML stores Paired, the opposite of single; a missing element leaves the
            // builder's default.
            builder.isSingle(!Boolean.parseBoolean(strg));
        }
        if ((strg = xml.getChildTextNormalize("Generate")) != null) {
            builder.isGenerate(Boolean.parseBoolean(strg));
        }
        // Only the first character of Extent is kept, and an empty value is ignored.
        if ((strg = xml.getChildTextNormalize("Extent")) != null && !strg.isEmpty()) {
            builder.evExtent(strg.charAt(0));
        }
        builder.desc(xml.getChildText("Description"));
        Element el = xml.getChild("Audit");
        if (el != null) {
            builder.audit(new Audit(sbdb, el));
        }
        // addEvent with a given ID throws when connected, so parsing needs an unconnected model.
        addEvent(builder, evID);
    }

    /**
     * Reload held events changed in the database since they were loaded and drop those deleted.
     * Observers get the last changed event.
     */
    void refreshEvents(Statement stmt) throws SQLException, SBException {
        SBEvent notifier = null;
        boolean removed = false;
        // The map is locked for the whole scan, including one database query per event, so
        // putEvent and getEvents wait until the scan ends.
        synchronized (events) {
            PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                    "SELECT updated FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id=?"));
            try {
                for (Iterator<SBEvent> it = events.values().iterator(); it.hasNext();) {
                    SBEvent event = it.next();
                    ps.setInt(1, event.getEvID());
                    ResultSet rs = ps.executeQuery();
                    // A held event whose row no longer exists is removed through the iterator,
                    // which avoids ConcurrentModificationException during the loop.
                    if (rs.next()) {
                        Date time = rs.getTimestamp("updated");
                        // An event is reloaded only when the database timestamp is later than the
                        // held one, so a null updated column never triggers a reload.
                        if (time != null && time.after(event.getUpdated())) {
                            // The held event is passed in as the object to load into, so existing
                            // references to it stay in use.
                            SBEvent.load(sbdb, event.getEvID(), stmt, event);
                            event.notifyObservers();
                            notifier = event;
                        }
                    } else {
                        it.remove();
                        removed = true;
                    }
                    rs.close();
                }
            } finally {
                ps.close();
            }
        }
        // One dictionary notification covers the whole refresh; its argument is the last reloaded
        // event, or null when events were only removed.
        if (notifier != null || removed) {
            setChanged();
            notifyObservers(notifier);
        }
    }
}
