package model2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import util.ProgressBarMonitor;
import util.SB;
import util.SBException;

/**
 * Central model that holds the taxa, event dictionary, users, interpretations and lithology
 * hierarchy. It registers itself as an observer of the taxa map and event dictionary, and most
 * traversals go through project 0.
 */
public class SBdb extends Observable implements Observer {

    public SBdb() throws SQLException {
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        this.init();
    }

    /**
     * Shares the lithology hierarchy and sample tops of the given instance. The taxa map and event
     * dictionary are always new, so they start empty and must be loaded again.
     */
    public SBdb(SBdb db) throws SQLException, SBException {
        this.lithdesc = db.getLithdesc();
        this.setSampleTops(db.getSampleTops());
        taxa = new TaxaMap(this);
        events = new EventDictionary(this);
        this.init();
    }

    private void init() {
        taxa.addObserver(this);
        events.addObserver(this);
    }

    public Lithdesc getLithdesc() throws SQLException, SBException {
        if (lithdesc == null) {
            lithdesc = new Lithdesc(this, false);
        }
        return lithdesc;
    }

    /**
     * Lithologies with IDs from 1000 to 1999 are inserted in ascending order and duplicates are
     * skipped. For example, "Marl" goes between "Clay" and "Sand". Accessories, stringers and
     * qualifiers follow in list order after separator lines.
     */
    public JComboBox getLithologyCombo(boolean includeQualifiers) throws SQLException, SBException {
        JComboBox comboBox = new JComboBox();
        Enumeration elements = getLithdesc().lithologies.elements();
        while (elements.hasMoreElements()) {
            Lithology lith = (Lithology) elements.nextElement();
            if (lith.getLithID() >= 1000 && lith.getLithID() < 2000) {
                String descr = lith.getDescr();
                boolean inserted = false;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    String item = (String) comboBox.getItemAt(i);
                    if (item.compareTo(descr) > 0) {
                        comboBox.insertItemAt(descr, i);
                        inserted = true;
                        break;
                    } else if (item.equals(descr)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    comboBox.addItem(descr);
                }
            }
        }
        if (includeQualifiers) {
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().accessories) {
                String string = "Accessory : " + lith.getDescr();
                comboBox.addItem(string);
            }
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().stringers) {
                String string = "Stringer : " + lith.getDescr();
                comboBox.addItem(string);
            }
            comboBox.addItem("----------------");
            for (Lithology lith : getLithdesc().qualifiers) {
                String string = "Qualifier : " + lith.getDescr();
                comboBox.addItem(string);
            }
        }
        comboBox.setMaximumRowCount(25);
        return comboBox;
    }

    /**
     * Deletes the taxa first, then strips each ID from every analysis in project 0. An analysis is
     * notified only when removeSpecies reports a change. Every taxon group is notified once, after
     * all IDs have been removed from it.
     */
    public void deleteSpecies(Collection<Integer> specIDs, boolean delFss, ProgressBarMonitor prog) throws SQLException, SBException {
        taxa.deleteTaxa(specIDs, delFss, prog);
        Iterator<Integer> it = specIDs.iterator();
        int specID;
        while (it.hasNext()) {
            specID = it.next();
            Iterator<Well> itw = getProject(0).getWellIterator();
            while (itw.hasNext()) {
                Well well = itw.next();
                Iterator sampleIterator = well.getSamples().iterator();
                while (sampleIterator.hasNext()) {
                    Sample sample = (Sample) sampleIterator.next();
                    Iterator analyIter = sample.analyses.iterator();
                    while (analyIter.hasNext()) {
                        Smpdtl smpdtl = (Smpdtl) analyIter.next();
                        if (smpdtl.removeSpecies(specID)) {
                            smpdtl.notifyObservers();
                        }
                    }
                }
            }
        }
        for (TxGroup group : txGroups.values()) {
            it = specIDs.iterator();
            while (it.hasNext()) {
                specID = it.next();
                group.removeSpecies(specID);
            }
            group.notifyObservers();
        }
    }

    /**
     * Updates the stored occurrences through the taxon, then the in-memory analyses. Passing -1 as
     * the spec type marks this as a field update.
     */
    public int updateOcc(Taxon taxon, String field, char newValue) throws SQLException, SBException {
        int nUpdated = taxon.updateOcc(field, newValue);
        this.updateOcc(taxon, field, newValue, -1);
        return nUpdated;
    }

    /**
     * The in-memory pass gets a null field and a zero char, so only the spec type applies.
     */
    public void updateOcc(Taxon taxon, int newSpecType) throws SQLException, SBException {
        taxon.updateOccSpecType(newSpecType);
        this.updateOcc(taxon, null, (char) 0, newSpecType);
    }

    private void updateOcc(Taxon taxon, String field, char newValue, int newSpecType) throws SQLException, SBException {
        Iterator<Well> itw = getProject(0).getWellIterator();
        while (itw.hasNext()) {
            Well well = itw.next();
            Iterator sampleIterator = well.getSamples().iterator();
            while (sampleIterator.hasNext()) {
                Sample sample = (Sample) sampleIterator.next();
                Iterator analyIter = sample.analyses.iterator();
                while (analyIter.hasNext()) {
                    Smpdtl smpdtl = (Smpdtl) analyIter.next();
                    if (smpdtl.updateOcc(taxon, field, newValue, newSpecType)) {
                        smpdtl.notifyObservers();
                    }
                }
            }
        }
    }

    /**
     * Returns false if any sample has two distinct analyses, one by usrID1 and one by usrID2. It
     * also returns false if any interpretation has two distinct comments on the same sample by
     * those users. Otherwise it returns true. When both IDs are equal, two analyses by that one
     * user on a sample already count as a clash.
     */
    public boolean checkAnalystConflicts(int usrID1, int usrID2) throws SQLException, SBException {
        Iterator<Well> itw = getProject(0).getWellIterator();
        while (itw.hasNext()) {
            Well well = itw.next();
            Iterator sampleIterator = well.getSamples().iterator();
            while (sampleIterator.hasNext()) {
                Sample sample = (Sample) sampleIterator.next();
                Iterator analyIter = sample.analyses.iterator();
                while (analyIter.hasNext()) {
                    Smpdtl smpdtl = (Smpdtl) analyIter.next();
                    if (smpdtl.getHeader().getAnalystUsrid() == usrID1) {
                        Iterator analyIter2 = sample.analyses.iterator();
                        while (analyIter2.hasNext()) {
                            Smpdtl smpdtl2 = (Smpdtl) analyIter2.next();
                            if (smpdtl != smpdtl2 && smpdtl2.getHeader().getAnalystUsrid() == usrID2) {
                                return false;
                            }
                        }
                    }
                }
            }
            Iterator<WellInterp> wellInterpIterator = well.getInterpIterator();
            while (wellInterpIterator.hasNext()) {
                WellInterp interp = wellInterpIterator.next();
                for (Biocom biocom : interp.getComments()) {
                    if (biocom.getAnalyst() == usrID1) {
                        for (Biocom biocom2 : interp.getComments()) {
                            if (biocom != biocom2 && biocom.getSample() == biocom2.getSample() && biocom2.getAnalyst() == usrID2) {
                                return false;
                            }
                        }
                    }
                }
            }

        }
        return true;
    }

    /**
     * Refreshes only what is already cached, so it never triggers a first load.
     */
    void refreshInterps(Statement stmt) throws SQLException {
        if (interpHdrs != null) {
            InterpHdr.refresh(stmt, this, interpHdrs);
        }
    }

    void loadInterps() throws SQLException {
        if (interpHdrs == null) {
            interpHdrs = new HashMap<Integer, InterpHdr>();
            InterpHdr.loadAll(this, interpHdrs);
        }
    }

    /**
     * Returns a new list: interpretations with positive IDs in their natural order, preceded by
     * interpretation 0 when present. Negative IDs are left out.
     */
    public List<InterpHdr> getInterps() throws SQLException {
        if (interpHdrs == null) {
            this.loadInterps();
        }
        LinkedList<InterpHdr> list = new LinkedList<InterpHdr>();
        Collection values = interpHdrs.values();
        for (Object obj : values) {
            InterpHdr interp = (InterpHdr) obj;
            if (interp.getInterpID() > 0) {
                list.add(interp);
            }
        }
        Collections.sort(list);
        InterpHdr defaultInterp = interpHdrs.get(new Integer(0));
        if (defaultInterp != null) {
            list.add(0, defaultInterp);
        }
        return list;
    }

    public InterpHdr getInterp(int interpID) throws SQLException {
        if (interpHdrs == null) {
            this.loadInterps();
        }
        return interpHdrs.get(new Integer(interpID));
    }

    /**
     * Matches case-insensitively. If several share a name, which one is returned depends on hash
     * map order.
     */
    public InterpHdr getInterp(String name) throws SQLException {
        if (interpHdrs == null) {
            this.loadInterps();
        }
        Collection values = interpHdrs.values();
        for (Object obj : values) {
            InterpHdr interp = (InterpHdr) obj;
            if (interp.getDescription().equalsIgnoreCase(name)) {
                return interp;
            }
        }
        return null;
    }

    /**
     * Remove an interpretation - removes the corresponding WellInterp from
     * every well of the project, then the interpretation itself
     *
     * @param interp
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void removeInterp(InterpHdr interp) throws SQLException, SBException {
        // Wells that lack this interpretation throw SBException, which is ignored so the loop
        // continues with the remaining wells.
        Project project = this.getProject(0);
        Iterator<Well> it = project.getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            try {
                WellInterp wellInterp = well.getInterp(interp.getInterpID());
                well.removeInterp(wellInterp);
                well.notifyObservers(interp);
            } catch (SBException ex) {
            }
        }
        interpHdrs.remove(interp.getInterpID());
    }

    /**
     * Load all taxa from DB
     *
     * @throws java.sql.SQLException
     */
    public void loadTaxa() throws SQLException {
        taxa.loadAll();
        System.out.println("Number of taxa loaded: " + taxa.getSize());
    }

    void loadTaxa(int wellID) throws SQLException {
        taxa.loadTaxa(wellID);
    }

    /**
     * Full load, and the order matters. Taxa come before occurrences, wells before samples,
     * samples before analyses and occurrences, and interpretations before IGD intervals and
     * comments, which are filed by interpretation. The per-well interpretation data loads last.
     * The user must already be set, because its ID is printed without a null check.
     */
    public void load() throws SQLException, SBException {
        Calendar time = Calendar.getInstance();
        taxa.loadAll();
        System.out.println("Number of taxa loaded: " + taxa.getSize());

        lithdesc = new Lithdesc(this, false);

        System.out.println("User: " + user.getUsrID());

        this.getAbnSchemes();
        this.getEnvScheme(0);

        String sql = "SELECT well_id FROM " + DBTableName("well_ident") + " ORDER BY well_id";
        Statement stmt = getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int wellID = rs.getInt("well_id");
            Well well = new Well(this, wellID);
            // Wells whose code is null or empty are reported and left out of project 0, so their
            // samples have no well to attach to.
            if (well.wellCode() == null || well.wellCode().length() == 0) {
                System.out.println("Well not found for well_id: " + well.wellID);
            } else {
                getProject(0).addWell(well);
            }
        }
        System.out.println("Loaded: " + getProject(0).getSize() + " wells");
        int nSamples = Sample.loadAll(this, getProject(0));
        System.out.println("Loaded: " + nSamples + " samples");
        System.out.println("Loaded: " + Smpdtl.loadAll(this) + " analyses.");
        System.out.println("Loaded: " + TaxonOcc.loadAll(this, taxa) + " occurrences.");

        this.loadInterps();

        // Now load the rest
        HashMap<Integer, Well> wellLookup = new HashMap<Integer, Well>();
        Iterator<Well> it = getProject(0).getWellIterator();
        while (it.hasNext()) {
            Well well = it.next();
            wellLookup.put(well.wellID, well);
        }
        System.out.println("Loaded: " + IGDIntervalZone.loadAll(this, wellLookup, interpHdrs) + " IGD intervals.");
        System.out.println("Loaded: " + Biocom.loadAll(this, wellLookup, interpHdrs) + " Biostrat Comments.");
        it = getProject(0).getWellIterator();
        int totalWells = getProject(0).getSize();
        int n = 0;
        while (it.hasNext()) {
            Well well = it.next();
            System.out.println("Loading data for well (" + (++n) + "/" + totalWells + ") :" + well);
            System.out.flush();
            Iterator<WellInterp> wit = well.getInterpIterator();
            while (wit.hasNext()) {
                WellInterp wellInterp = wit.next();
                wellInterp.loadEnvs(well);
                wellInterp.loadIntcoms(well);
                wellInterp.loadEvents(well);
                wellInterp.loadSQPicks(well);
                wellInterp.loadFaults(well);
                well.loadSampleAges(wellInterp);
            }
            // Only data types 19 to 21 and 24 to 26 load anything. Because 19 and 20 fall through,
            // one pass over 19 to 21 calls getCores once, getCasing twice and getLithIntervals
            // three times.
            for (int dType = 1; dType < 27; dType++) {
                switch (dType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 22:
                    case 23:
                    case 27:
                        break;
                    // 19 and 20 fall through to the following loads
                    case 19:
                        well.getCores();
                    case 20:
                        well.getCasing();
                    case 21:
                        well.getLithIntervals();
                        break;
                    case 24:
                        well.getMarkers();
                        break;
                    case 25:
                        well.getTVDlist(true);
                        well.getTVDlist(false);
                        break;
                    case 26:
                        well.getTWTlist();
                        break;
                    default:
                        try {
                            throw new SBException("Attempt to load data");
                        } catch (SBException sbe) {
                            System.out.println("Exception while loading data type: " + dType + " : " + sbe.getMessage());
                        }
                }
            }
            java.lang.Runtime.getRuntime().gc();
        }
        // Integer division truncates the elapsed time, so 12 345 ms prints as 12 secs.
        System.out.println(
                "Elapsed: " + ((Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis()) / 1000) + " secs.");
    }

    /**
     * Clears the model first, then adds each scale as a string.
     */
    public void getChartScales(DefaultComboBoxModel model) throws SQLException {
        if (chartScales == null) {
            this.loadChartScales();
        }
        model.removeAllElements();
        for (Iterator iter = chartScales.iterator(); iter.hasNext();) {
            Object scale = (Integer) iter.next();
            model.addElement(scale.toString());
        }
    }

    /**
     * Returns a copy, so callers cannot alter the cached scales.
     */
    public List getChartScales() throws SQLException {
        if (chartScales == null) {
            this.loadChartScales();
        }
        return new ArrayList(chartScales);
    }

    /**
     * Moves everything owned by the donor to the target in the database, then deletes the donor's
     * preferences and user record. Only the database changes here; the cached users map still
     * holds the donor.
     */
    public void mergeUsers(Userdef donor, Userdef target) throws SQLException {
        String[] auditTables = {"ABNSCHME", "AGE_CURVE", "ANALY_HDR", "BCMMNTS",
            "CASING", "CMPSTD", "CMPSTDEV", "CORES", "ENV_SCH", "EVENTDIC", "EVENTS",
            "FAULTS", "GENUS", "GROUPSET", "IGD", "IGD_DICT", "IGD_ENV", "IGD_HDR",
            "IGD_SCH", "INTCMMNTS", "INTERP", "LOC", "LOG_CURVE", "OVERLAY", "SAMPLES",
            "SBCHARTS", "SBSLITH", "SBSSR", "SBWLLST", "SMPDTL", "SPECIES", "SQPICK",
            "SURFACE", "TAXONOCC", "TXGROUP", "WELLS", "WELLSMARK"
        };

        // The first statement's result set is updated in place, so it must be scrollable and
        // updatable. The count queries run on a second statement because running a new query on a
        // statement closes the result set it already has open.
        Statement stmt = getDatabase().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        Statement stmt2 = getDatabase().createStatement();

        int donorID = donor.getUsrID();
        int targetID = target.getUsrID();
        String sql = "SELECT well_id,disc_id,analy_no,analyst FROM "
                + DBTableName("ANALY_HDR") + " WHERE analyst=" + donorID;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            int analy_no = rs.getInt("analy_no");
            rs.getInt("analyst");
            sql = "SELECT COUNT(analy_id) AS nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                    + targetID + " AND well_id=" + well_id + " AND analy_no="
                    + analy_no + " AND disc_id=" + SB.DBChar(disc_id);
            ResultSet rs2 = stmt2.executeQuery(modQuery(sql));
            // If the count query returns no row, the value stays -1 and is treated as no clash.
            int nMatches = -1;
            if (rs2.next()) {
                nMatches = rs2.getInt("nMatches");
            }
            rs.refreshRow();
            // The target already has an analysis with this well, discipline and number. The number
            // is raised until it is free: with target numbers 1 and 2 already taken, a donor
            // analysis numbered 1 becomes 3.
            if (nMatches > 0) {
                boolean allowed = false;
                int matches = -1;
                // The loop ends only once a count of 0 is read. If a count query returns no row,
                // the previous count is kept.
                while (!allowed) {
                    analy_no++;
                    sql = "SELECT COUNT(analy_id) as nMatches FROM " + DBTableName("ANALY_HDR") + " WHERE analyst="
                            + targetID + " AND well_id=" + well_id + " AND analy_no="
                            + analy_no + " AND disc_id=" + SB.DBChar(disc_id);
                    rs2 = stmt2.executeQuery(modQuery(sql));
                    if (rs2.next()) {
                        matches = rs2.getInt("nMatches");
                    }
                    if (matches == 0) {
                        allowed = true;
                    }
                }
                rs.updateInt("analy_no", analy_no);
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            } else {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }
        // A donor comment is reassigned only when the target has no comment for the same well,
        // sample, interpretation and discipline. Comments that clash are left with the donor and
        // deleted next.
        sql = "SELECT well_id,usamp_id,interp_id,disc_id,analyst FROM "
                + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int well_id = rs.getInt("well_id");
            int usamp_id = rs.getInt("usamp_id");
            int interp_id = rs.getInt("interp_id");
            char disc_id = SB.getDBChar(rs, "disc_id");
            sql = "SELECT COUNT(1) AS nMatches FROM " + DBTableName("BCMMNTS") + " WHERE analyst="
                    + targetID + " AND well_id=" + well_id + " AND usamp_id="
                    + usamp_id + " AND interp_id=" + interp_id + " AND disc_id=" + SB.DBChar(disc_id);
            ResultSet rs2 = stmt2.executeQuery(modQuery(sql));
            int nMatches = -1;
            if (rs2.next()) {
                nMatches = rs2.getInt("nMatches");
            }
            if (nMatches <= 0) {
                rs.updateInt("analyst", targetID);
                rs.updateRow();
            }
        }
        // donor comments still left match an existing target comment; drop them
        sql = "DELETE FROM " + DBTableName("BCMMNTS") + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        // Now update donors to target in audit fields for all tables
        for (int i = 0; i < auditTables.length; i++) {
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET creator=" + targetID + " WHERE creator=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET modifier=" + targetID + " WHERE modifier=" + donorID;
            stmt.executeUpdate(modQuery(sql));
            sql = "UPDATE " + DBTableName(auditTables[i]) + " SET updater=" + targetID + " WHERE updater=" + donorID;
            stmt.executeUpdate(modQuery(sql));
        }
        sql = "UPDATE " + DBTableName("IGD") + " SET top_analy=" + targetID + " WHERE top_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("IGD") + " SET base_analy=" + targetID + " WHERE base_analy=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "UPDATE " + DBTableName("EVENTS") + " SET analyst=" + targetID + " WHERE analyst=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        // Template ownership is matched by user abbreviation, not by ID.
        sql = "UPDATE " + DBTableName("SBTEMPLT") + " SET owner=" + SB.DBString(target.getAbr())
                + " WHERE owner=" + SB.DBString(donor.getAbr());
        stmt.executeUpdate(modQuery(sql));
        // These deletes come last so that no reference to the donor is left when its user record
        // goes.
        sql = "DELETE FROM " + DBTableName("PREF_USER") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        sql = "DELETE FROM " + DBTableName("USERDEF") + " WHERE user_id=" + donorID;
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        stmt2.close();
    }

    Userdef user = null;
    /**
     * The Lithology Description hierarchy
     */
    Lithdesc lithdesc = null;
    private final TaxaMap taxa;

    private final EventDictionary events;

    private HashMap<Integer, TxGroup> txGroups = null;
    private TreeMap<Integer, Userdef> users = null;
    private HashMap<Integer, InterpHdr> interpHdrs = null;
    private HashMap<Integer, IGDScheme> sequenceSchemes = null;
    private HashMap<Integer, IGDScheme> biozoneSchemes = null;
    
    private List<Integer> chartScales = null; 
    private String hostName;

    /**
     * The map is replaced even when disconnected, so a disconnected call caches an empty map and
     * no reload happens later.
     */
    private void loadBiozoneSchemes() throws SQLException {
        biozoneSchemes = new HashMap<Integer, IGDScheme>();
        if (this.isConnected()) {
            List list = IGDScheme.getSchemes(this, 4);
            for (Object obj : list) {
                IGDScheme scheme = (IGDScheme) obj;
                biozoneSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    private void loadSequenceSchemes() throws SQLException {
        sequenceSchemes = new HashMap<Integer, IGDScheme>();
        if (this.isConnected()) {
            List list = IGDScheme.getSchemes(this, 10);
            for (Object obj : list) {
                IGDScheme scheme = (IGDScheme) obj;
                sequenceSchemes.put(scheme.getSchID(), scheme);
            }
        }
    }

    /* Users */
    public Userdef getUser(int userID) throws SQLException {
        if (users == null) {
            this.getUsers();
        }
        return users.get(userID);
    }

    /**
     * Returns 0 for a null, empty or unknown abbreviation. Users loaded from the database never
     * have an ID of 0 or below.
     */
    public int getUserID(String userAbr) throws SQLException {
        if (userAbr == null || userAbr.length() == 0) {
            return 0;
        }
        Userdef u = this.getUser(userAbr);
        if(u==null) return 0;
        return u.getUsrID();
    }

    public int getUserID() {
        if (user == null) {
            return 0;
        }
        return user.getUsrID();
    }

    /**
     * Exact, case-sensitive match. The first hit in ascending ID order wins.
     */
    public Userdef getUser(String userAbr) throws SQLException {
        if (users == null) {
            this.getUsers();
        }
        Iterator<Userdef> it = users.values().iterator();
        while (it.hasNext()) {
            Userdef temp = it.next();
            String abr = temp.getAbr();
            if (abr != null && abr.equals(userAbr)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * An existing entry with the same ID is kept, not replaced.
     */
    public void putUser(Userdef user) throws SQLException {
        if (users == null) {
            this.getUsers();
        }
        if (users.get(user.getUsrID()) == null) {
            users.put(new Integer(user.getUsrID()), user);
        }
    }

    /**
     * IDs in first-insertion order without duplicates. The contains check is linear in the list
     * size.
     */
    LinkedList<Integer> userIDs = new LinkedList<Integer>();

    /**
     * Adds the given user IDs to the list, skipping those already present
     * @param userIDList 
     */
    public void putUserIDs(List<Integer> userIDList) {
        for (Integer userID : userIDList) {
            if (!userIDs.contains(userID)) {
                userIDs.add(userID);
            }
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public List getUserIDs() {
        return userIDs;
    }

    /**
     * An unknown abbreviation resolves to 0, which loaded users never have, so nothing is removed.
     */
    void removeUser(String userID) throws SQLException {
        users.remove(getUserID(userID));
    }

    /**
     * Returns list of all Userdef objects
     *
     * @return
     * @throws java.sql.SQLException
     */
    public Collection<Userdef> getUsers() throws SQLException {
        // The map is assigned before filling, so putUser does not re-enter loading. An ID of 0 or
        // below, or a duplicate, throws IllegalArgumentException and leaves the partly filled map
        // cached.
        if (users == null) {
            users = new TreeMap<Integer, Userdef>();
            if (this.isConnected()) {
                for (Userdef u : Userdef.getUsers(this)) {
                    if (u.getUsrID() <= 0) {
                        throw new IllegalArgumentException("Attempt to add user with ID: " + u.getUsrID());
                    } else if (users.get(u.getUsrID()) != null) {
                        throw new IllegalArgumentException("Attempt to add duplicate user: " + u.getAbr());
                    }
                    this.putUser(u);
                }
            }
        }
        // Live view in ascending user ID order.
        return users.values();
    }

    public static final int CHART_SCALE_MIN = 1;
    public static final int CHART_SCALE_MAX = 100000;

}
