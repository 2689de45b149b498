package model2;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import javax.swing.undo.UndoableEdit;
import util.InvalidFieldException;
import util.SBException;
import util.SbugsCompoundEdit;
import util.SbugsStatus;

/**
 * This represents  a well interpretation.
 */
public class WellInterp extends Observable {

    SBdb SB_2;

    /** The ID of my interpretation. */
    int interpID;

    /**
     * generateEventsFromComments only accepts comments from this list.
     */
    List<Biocom> comments = new LinkedList<Biocom>();

    /**  all the events in the well for this interpretation.
     * events is null until it is loaded from the database, or filled by GUI code */
    List<WellEvent> events = null;

    /** All the picks in the well for this interpretation.
     * picks is null until it is loaded from the database, or filled by GUI code */
    List<SQPick> picks = null;

    /** List of intcoms (interpretation comments in the database for this interpretation */
    List<Intcom> intcoms = null;

    /** list of faults in this well for this interpretation  */
    List<Fault> faults = null;

    /** The LOC associated with this interpretation - or null */
    LOC loc = null;

    /** boolean indicates when this well has been loaded for this interpretation. */
    private boolean loaded = false;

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
        builder.analyst(SB_2.getUserID(analyst));
        builder.comments(comments).qualifier(qualifier).source(source).company(company);
        evt = builder.build(SB_2, well.getWellID(), interpID);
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

        WellEvent newWE = builder.build(SB_2, wellID, interpID);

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
        if (SB_2 != null && SB_2.isConnected()) {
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
        String sql = "DELETE FROM " + SB_2.DBTableName("EVENTS")
                + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        Statement stat = SB_2.getDatabase().createStatement();
        stat.executeUpdate(SB_2.modQuery(sql));
        stat.close();
        events.clear();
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
        // Copying to the workspace is allowed only while SB_2 is disconnected; copyToDatabase
        // requires the opposite.
        if (SB_2.isConnected()) {
            throw new IllegalStateException("Attempt to copy WellEvent to workspace when connected");
        }

        WellEvent.Builder eventBuilder = WellEvent.Builder.copyOf(dbEvent);

        Audit audit = new Audit(dbEvent.getAudit());

        audit.fillWorkspace(db, SB_2);
        eventBuilder.audit(audit);

        // The workspace well must already hold a sample with the same sample ID.
        Sample wellSample = wsWell.getSample(dbEvent.getSample().getSampID());
        eventBuilder.sample(wellSample);
        eventBuilder.event(SB_2.fillEvent(db, dbEvent.getEvent()));
        int analyst = dbEvent.getAnalyst();
        // An analyst of zero or less means none, so no user is copied.
        if (analyst > 0) {
            //workspace mode, so this method fills the workspace user list:
            SB_2.fillUser(db, analyst);
            eventBuilder.analyst(analyst);
        }

        WellEvent wellEvent = eventBuilder.build(SB_2);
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
        if (!SB_2.isConnected()) {
            throw new IllegalStateException("Attempt to copy WellEvent to datavase when not connected");
        }

        WellEvent.Builder builder = WellEvent.Builder.copyOf(wsEvent);
        builder.audit(new Audit(SB_2, ws, wsEvent.getAudit()));
        // The sample and event are replaced by their database links.
        builder.sample(wsEvent.getSample().getLink());
        builder.event(wsEvent.getEvent().getLink());
        // the analyst is only linked when one is set
        if (wsEvent.getAnalyst() > 0) {
            // The workspace user is mapped through its link to the database user ID.
            builder.analyst(ws.getUser(wsEvent.getAnalyst()).getLink().getUsrID());
        }
        WellEvent newEvent = builder.build(SB_2, wellID, interpID);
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
        if (loc != null && SB_2 != null && SB_2.isConnected()) {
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
        if (loc != null && SB_2 != null && SB_2.isConnected()) {
            SbugsCompoundEdit edit = loc.deleteNode(wellID, interpID, node);
            setChanged();
            return edit;
        }
        return null;
    }

    public LOC.LOCNodeEdit addLOCNode(int bnd, double depth, double csu, int wellID) throws SQLException, InvalidFieldException {
        // Returns null when there is no LOC or no connection.
        if (loc != null && SB_2 != null && SB_2.isConnected()) {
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
        Statement stmt = SB_2.getDatabase().createStatement();
        String sql = "SELECT std_id,red,green,blue,linewidth," + Audit.sqlFieldString()
                + " FROM " + SB_2.DBTableName("LOC")
                + " WHERE interp_id=" + interpID + " AND well_id=" + wellID;
        sql = SB_2.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            int stdID = rs.getInt("std_id");
            int r = rs.getInt("red");
            int g = rs.getInt("green");
            int b = rs.getInt("blue");
            // Color throws IllegalArgumentException for any component outside 0 to 255.
            Color colour = new Color(r, g, b);
            float lineWidth = rs.getFloat("linewidth");
            loc = new LOC(SB_2, stdID, interpID, wellID, colour, lineWidth, new Audit(rs));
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
            loc = new LOC(SB_2, cmpStd, well.wellID, interpID, depth1, depth2, csu1, csu2);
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
        loc = new LOC(SB_2, (cmpStd != null ? cmpStd.getStdID() : 0),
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
                                                && taxon == SB_2.getPreferredTerm(synSch, fss.getSpecID())))) {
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
                                            == SB_2.getPreferredTerm(synSch, fss.getSpecID()))))) {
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
                                        topEvent = SB_2.getSBEventGenerate(fss.getTaxon().getSpecID());
                                    }
                                    if (topEvent == null) {
                                        SBEvent.Builder eventBuilder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                                        eventBuilder.desc("Generated from well data").isGenerate(true).isSingle(false);
                                        // the check isn't needed, but it might be interesting to see how often this is the case
                                        event = SB_2.getSBEvent(eventName);
                                        if (event != null) {
                                            nonInserts.add(eventBuilder);
                                            continue;
                                        } else {
                                            topEvent = SB_2.addSBEvent(eventBuilder);
                                        }
                                    }
                                    WellEvent.Builder eventBuilder = new WellEvent.Builder();
                                    eventBuilder.event(topEvent).sample(smpdtl.getSample());
                                    eventBuilder.type(SBEvent.EventType.TOP);
                                    //get the discipline ID from its internal String
                                    eventBuilder.discID(Discipline.getDisc(smpdtl.getDiscID()));
                                    eventBuilder.analyst(SB_2.getUserID(smpdtl.getAnalyst()));
                                    eventBuilder.comments(std != null ? "Generated using: " + std : "");
                                    stored.add(eventBuilder.build(SB_2, well.getWellID(), interpID));
                                }
                                if (genBase) {
                                    if (baseEvent == null)
                                    {
                                        baseEvent = SB_2.getSBEventGenerate(fss.getTaxon().getSpecID());
                                    }
                                    if (baseEvent == null) {
                                        SBEvent.Builder eventBuilder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                                        eventBuilder.desc("Generated from well data").isGenerate(true).isSingle(false);
                                        event = SB_2.getSBEvent(eventName);
                                        if (event != null) {
                                            nonInserts.add(eventBuilder);
                                            continue;
                                        } else {
                                            baseEvent = SB_2.addSBEvent(eventBuilder);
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
            eventBuilder.event(SB_2.getSBEvent((Integer) entry.getKey())).sample(smpdtl.getSample());
            eventBuilder.type(SBEvent.EventType.BASE);
            //get the discipline ID from its internal String
            eventBuilder.discID(Discipline.getDisc(smpdtl.getDiscID()));
            eventBuilder.analyst(SB_2.getUserID(smpdtl.getAnalyst()));
            eventBuilder.comments(std != null ? "Generated using: " + std : "");
            stored.add(eventBuilder.build(SB_2, well.getWellID(), interpID));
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
        sql += " FROM " + SB_2.DBTableName("SQPICK")
                + " WHERE well_id=" + well.wellID + " AND interp_id=" + interpID;
        sql = SB_2.modQuery(sql);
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
                        p = SQPick.load(SB_2, well, interpID, p.getSampID(), p.getSurfaceID(), p);
                        notifier = p;
                    }
                    break;
                }
            }
            if (!found) {
                notifier = SQPick.load(SB_2, well, interpID, sampID, surfaceID, null);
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
}
