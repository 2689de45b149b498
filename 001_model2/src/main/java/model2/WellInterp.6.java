package model2;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.DTMonitor;
import util.SB;
import util.SBException;

/**
 * The WellInterp class defines interval interpretations applied across different
 * sampling intervals in a well. These may include fossil zones,
 * environmental interpretations, preservation codes and others.
 *
 * WellInterp acts as an interpretation series. Members include InterpHdr and
 * List <Biocom> comments to fully define the series of zones for an
 * interpretation in a given well or core.
 */
public class WellInterp extends Observable {
    /**
     * Used for the database fallback in the range helpers and to load schemes.
     */
    SBdb database; // Database reference to generate database driven interpretation sets

    InterpHdr interp;
    int interpID; // Identification field as a PRIMARY KEY in the database

    /**
     * Replaced in the constructor by the well's own type.
     */
    private char sectionType = 'W';

    List<Biocom> comments = new LinkedList<>();
    List<IGDIntervalEnv> envs = new LinkedList<>();

    /**
     * Create and delete at data load / save
     */
    List<WellEvent> events = null;
    List<SQPick> picks = null;
    List<Intcom> intcoms = null;

    LOC loc = null;

    
    /**
     *  Creates a new instance of WellInterp from an XML element
     */
    WellInterp(SBdb db, WsWell well, Element xml, List<Integer> dataTypes) throws SQLException, SBException, ParseException {
        // Builds the series from XML. dataTypes is extended in place with each data type found,
        // each added once, so the caller learns which columns this interpretation fills. The codes
        // match the cases in refreshDataRange: 14 picks, 15 environments, 16 events, 17 LOC, 18
        // interval comments.
        database = db;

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
            case 3:
                refreshBCMRange(wellID, 'M', monitor);
                break;
            case 5:
                refreshBCMRange(wellID, 'N', monitor);
                break;
            case 7:
                refreshBCMRange(wellID, 'P', monitor);
                break;
            case 9:
                refreshBCMRange(wellID, 'A', monitor);
                break;

            case 10:
            case 11:
            case 12:
                refreshIGDRange(wellID, IGDInterval.dType2IGDtype(dType), monitor);
                break;

            case 14:
                refreshSqpickRange(wellID, monitor);
                break;

            case 15:
                refreshEnvRange(wellID, monitor);
                break;
                
            case 16:
                refreshEventsRange(wellID, monitor);
                break;
                
            case 17:
                refreshLOCRange(wellID, monitor);
                break;
                
            case 18:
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
                case 10:
                case 11:
                case 12:
                case 13:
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

                case 15:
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
                    if (((WellInterp) en.next()).interpID == interpID) {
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
                    if (((WellInterp) en.next()).interpID == interpID) {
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
}
