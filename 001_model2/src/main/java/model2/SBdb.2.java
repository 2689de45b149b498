package model2;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.zip.ZipFile;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import util.SB;
import util.SBException;

public class SBdb extends Observable implements Observer {

    public enum DBType {

        ORACLE(2, "Oracle"),
        ACCESS(6, "Access"),
        MSSQLSERVER(3, "SQL Server"),
        MYSQL(4, "My SQL"),
        SQLITE(5, "SQLite");
        private int regType;
        private String name;

        private DBType(int regType, String name) {
            this.regType = regType;
            this.name = name;
        }

        public int getRegType() {
            return regType;
        }

        public String getName() {
            return name;
        }
    }

    private boolean useSampleTops = false;
    boolean allowMultipleEnvSchemes = false;
    private final TaxaMap taxa;
    private final EventDictionary events;

    private HashMap<Integer, Overlay> overlays = null;

    HashMap<String, LogDef> logDef = null;

    private HashMap<Integer, TxGroup> txGroups = null;
    private TreeMap<Integer, Userdef> users = null;
    private List<AbnScheme> abnSchemes = null;
    private List<EnvScheme> envSchemes = null;

    private HashMap<Integer, CompositeStandard> compositeStandards = null;

    private TxGroup parseTxGroup(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        TxGroup group = TxGroup.parseTxGroup(xml, this);
        // The element must have a TaxonList child. Taxa are added in document order.
        Element taxonList = xml.getChild("TaxonList");
        Iterator it = taxonList.getContent(new ElementFilter("Taxon")).iterator();
        LinkedList<Taxon> grpTaxa = new LinkedList<>();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            grpTaxa.add(taxa.parseTaxon(el, zip));
        }
        group.addTaxa(grpTaxa);
        return group;
    }

    private TxGroupSet parseTxGroupSet(Element xml, ZipFile zip) throws SBException, ParseException, SQLException {
        String name = xml.getChildText("SetName");
        System.out.println("Set name is: " + name);
        String strgID = xml.getChildTextNormalize("SetID");
        if (strgID == null) {
            throw new SBException("ID null in XML - invalid");
        }
        // SetID is required, and it must be an integer.
        int grpSetID = Integer.parseInt(strgID);
        Element ela = xml.getChild("Audit");
        Audit audit = null;
        if (ela != null) {
            // An unreadable Audit is logged, and the set is built with a null audit.
            try {
                audit = new Audit(this, ela);
            } catch (SBException sbe) {
                System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
            }
        } else {
            System.out.println("Warning: no audit info for TxGroupSet: " + this);
        }
        TxGroupSet set = new TxGroupSet(this, grpSetID, name, audit);
        Iterator it = xml.getContent(new ElementFilter("TaxonGroup")).iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            TxGroup group = parseTxGroup(el, zip);
            // Only the ID of each parsed group is recorded in the set.
            set.addGroupID(group.getID());
        }
        return set;
    }

    /**
     * Reads a taxon list text file and adds its taxa as a new TxGroup. Must be
     * offline (ie no current DB connection) with no taxa loaded yet.
     *
     */
    public void parseTaxonList(File textFile) throws IOException, SQLException, SBException {
        // Taxon list import needs an offline workspace with no taxa loaded.
        if (isConnected() || taxa.getSize() > 0) {
            throw new IllegalStateException("Illegal use of taxon list parse in database");
        }

        BufferedReader in = new BufferedReader(new FileReader(textFile));
        String buff = in.readLine();
        int specID = 1;
        while (buff != null) {
            // specID only advances when a line yields a taxon, so accepted taxa get consecutive
            // IDs starting at 1.
            if (taxa.parse(buff, specID, false) != null) {
                specID++;
            }
            buff = in.readLine();
        }
        // The group name is the file name without its last extension, so "list.txt" gives "list".
        // The name must contain a dot.
        TxGroup grp = new TxGroup(this,
                textFile.getName().substring(0, textFile.getName().lastIndexOf('.')),
                "NEW",
                nextTxGroupID());
        grp.addTaxa(taxa.getTaxa());
        putTxGroup(grp);
    }

    /**
     * Returns one more than the largest TxGroup ID already held, or 1 when there are none. For
     * example, keys {1, 4} give 5. This is only valid in an unconnected workspace.
     */
    private int nextTxGroupID() {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to get workspace TxGroup ID in connected database");
        }
        if (txGroups == null) {
            txGroups = new HashMap<>();
        }
        int maxID = 1;
        for (Integer i : txGroups.keySet()) {
            if (i >= maxID) {
                maxID = i + 1;
            }
        }
        return maxID;
    }

    public SBEvent fillEvent(SBdb db, SBEvent dbEvent) throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to fill SBEvent into connected workspace");
        }
        // If the workspace already has an event with this ID, that event is returned and nothing
        // is copied.
        SBEvent wsEvent = getSBEvent(dbEvent.getEvID());
        if (wsEvent == null) {
            Taxon wsTaxon = null;
            // The taxon is filled first so that the copied event refers to the workspace taxon,
            // not the database one.
            if (dbEvent.getTaxon() != null) {
                wsTaxon = fillTaxon(db, dbEvent.getTaxon());
            }
            wsEvent = events.copyToWorkspace(dbEvent, db, wsTaxon);
        }
        return wsEvent;
    }

    public Taxon fillTaxon(SBdb db, Taxon dbTaxon) throws SQLException, SBException {
        if (isConnected()) {
            throw new IllegalStateException("Attempt to fill taxon into connected workspace");
        }

        // The lookup is by specID, so each source taxon is copied into the workspace at most once.
        Taxon wsTaxon = getTaxon(dbTaxon.getSpecID());
        if (wsTaxon == null) {
            wsTaxon = taxa.copyToWorkspace(this, dbTaxon, db);
        }
        return wsTaxon;
    }

    public Taxon fillTaxonFromWorkspace(SBdb ws, Taxon wsTaxon, Category cat) throws SQLException, SBException {
        // This copies in the opposite direction from fillTaxon, so it requires a connected
        // database.
        if (!isConnected()) {
            throw new IllegalStateException("Attempt to fill taxon to unconnected database");
        }
        return taxa.copyToDataBase(wsTaxon, ws, cat);
    }

    void fillAbundanceScheme(SBdb SB, int abnSchID) throws SQLException, SBException {
        // The scheme is copied from SB only when no scheme with this ID exists here.
        if (getAbnScheme(abnSchID, false) == null) {
            AbnScheme abnScheme = new AbnScheme(this, SB.getAbnScheme(abnSchID, true));
            abnSchemes.add(abnScheme);
        }
    }

    void fillEnvScheme(SBdb SB, int envSchID) throws SQLException, SBException {
        if (getEnvScheme(envSchID) == null) {
            EnvScheme envScheme = new EnvScheme(this, SB.getEnvScheme(envSchID));
            envSchemes.add(envScheme);
        }
    }

    public int getAddIGDScheme(String string, int igdType, char discID) throws SQLException, SBException {
        // Schemes are matched by name and type. A new scheme is stored before it is added in
        // memory.
        IGDScheme scheme = getIGDScheme(string, igdType);
        if (scheme == null) {
            scheme = new IGDScheme(this, igdType, string, Discipline.getDisc(discID),
                    igdType == 10 ? IGDScheme.SequenceType.DEPOSITIONAL : null);
            scheme.storeDetails();
            addIGDScheme(scheme);
            System.out.println("Added IGD Scheme: " + scheme);
        }
        return scheme.getSchID();
    }

    /**
     * Raises schID past every existing key and leaves it as is when the map is null. For example,
     * schID 3 with keys {2, 7} gives 8.
     */
    private int findMaxID(int schID, HashMap<Integer, IGDScheme> schemeMap) {
        if (schemeMap == null) {
            return schID;
        }
        Iterator<Integer> it = schemeMap.keySet().iterator();
        int existingID;
        while (it.hasNext()) {
            existingID = it.next();
            if (existingID >= schID) {
                schID = existingID + 1;
            }
        }
        return schID;
    }

    public void deleteSBEvent(SBEvent event) throws SQLException, SBException {
        events.deleteEvent(event.getEvID());
        // Events are matched by identity. References are removed from every interpretation of
        // every well in project 0.
        Iterator<Well> wit = getProject(0).getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            Iterator<WellInterp> iit = well.getInterpIterator();
            while (iit.hasNext()) {
                WellInterp interp = iit.next();
                if (interp.getEvents() != null) {
                    Iterator<WellEvent> evIt = interp.getEvents().iterator();
                    while (evIt.hasNext()) {
                        WellEvent wellEvent = evIt.next();
                        if (wellEvent.getEvent() == event) {
                            evIt.remove();
                        }
                    }
                }
            }
        }
        if (compositeStandards != null) {
            for (CompositeStandard std : compositeStandards.values()) {
                // Each standard's events are loaded before scanning so that its event list can be
                // searched.
                std.loadEvents();
                Iterator it = std.getEvents().iterator();
                while (it.hasNext()) {
                    CompositeStandardEvent cmpEvent = (CompositeStandardEvent) it.next();
                    if (cmpEvent.getEvent() == event) {
                        it.remove();
                    }
                }
            }
        }

        // This only marks the object as changed. Observers are not told until notifyObservers is
        // called.
        setChanged();
    }

    public void clearUsers() {
        if (users != null) {
            users.clear();
            users = null;
        }

    }

    public void deleteOverlay(Overlay overlay) throws SQLException, SBException {
        // The persisted record is deleted first, so if the delete throws, the overlay stays in the
        // map.
        overlay.delete();
        overlays.remove(overlay.getOvrID());

    }

    public void deleteCompositeStandard(CompositeStandard std) throws SQLException {
        // If the delete fails, the standard remains in the map.
        std.delete();
        compositeStandards.remove(std.getStdID());
    }

    HashMap<Integer, String> sipmDicts = null;

    public HashMap<Integer, String> getSIPMDicts() throws SQLException {
        // The SIPM dictionaries are loaded once on first use and cached by ccode.
        if (sipmDicts == null) {
            loadSipmDicts();
        }
        return sipmDicts;
    }

    private void loadSipmDicts() throws SQLException {
        sipmDicts = new HashMap<>();
        String sql = "SELECT ccode,txt FROM " + DBTableName("sipmdict") + " ORDER BY ccode";
        Statement stmt = getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        while (rs.next()) {
            int countryCode = rs.getInt("ccode");
            String text = rs.getString("txt");
            sipmDicts.put(countryCode, text);
        }
        stmt.close();
    }

    public String getSipmDict(int cCode) throws SQLException {
        if (sipmDicts == null) {
            loadSipmDicts();
        }
        return sipmDicts.get(cCode);
    }

    public int addSipmDict(String sipmArea) throws SQLException, SBException {
        Statement stmt = getDatabase().createStatement();
        // The duplicate check ignores case, so "north" and "NORTH" clash.
        String sql = "SELECT ccode FROM " + DBTableName("sipmdict") + " WHERE ucase(txt)=?";
        PreparedStatement query = getDatabase().prepareStatement(modQuery(sql));
        query.setString(1, sipmArea.toUpperCase());
        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            query.close();
            stmt.close();
            throw new SBException("SIPMDict entry already exists: " + sipmArea);
        }
        query.close();
        int ccode = nextControl("sipmdict", "ccode");
        // This call also loads the cache if it is empty, so the cache exists by the time the new
        // entry is added to it.
        if (getSipmDict(ccode) != null) {
            throw new SBException("New ccode in SipmDict already exists");
        }
        sql = "INSERT INTO " + DBTableName("sipmdict") + "(ccode,txt) VALUES (" + ccode + "," + SB.DBString(sipmArea) + ")";
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        sipmDicts.put(ccode, sipmArea);
        return ccode;
    }

    public int deleteSipmDict(int ccode) throws SQLException, SBException {
        Statement stmt = getDatabase().createStatement();
        // Codes that use this dictionary are deleted before the dictionary entry itself.
        String sql = "DELETE FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
        stmt.executeUpdate(modQuery(sql));
        sql = "DELETE FROM " + DBTableName("sipmdict") + " WHERE ccode=" + ccode;
        stmt.executeUpdate(modQuery(sql));
        stmt.close();
        sipmDicts.remove(ccode);
        return ccode;
    }

    public int getSipmDictEntryCount(int ccode) throws SQLException, SBException {
        Statement stmt = getDatabase().createStatement();
        String sql = "SELECT count(spec_id) AS nSpec FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        int nSpec = 0;
        // A COUNT query returns one row even when no rows match, giving 0.
        if (rs.next()) {
            nSpec = rs.getInt("nSpec");
            stmt.close();
        } else {
            throw new SBException("Error getting number of species from sipmcode table");
        }
        return nSpec;
    }

    public HashMap<Integer, Integer> getSipmDictEntries(int ccode, boolean keyIsSpecID) throws SQLException {
        Statement stmt = getDatabase().createStatement();
        String sql = "SELECT spec_id, sipm_code FROM " + DBTableName("sipmcode") + " WHERE ccode=" + ccode;
        ResultSet rs = stmt.executeQuery(modQuery(sql));
        HashMap<Integer, Integer> dict = new HashMap<>();
        while (rs.next()) {
            int specID = rs.getInt("spec_id");
            int sipmCode = rs.getInt("sipm_code");
            // When keyed by SIPM code, duplicate codes overwrite each other and the last row read
            // wins.
            if (keyIsSpecID) {
                dict.put(specID, sipmCode);
            } else {
                dict.put(sipmCode, specID);
            }
        }
        stmt.close();
        return dict;
    }

    public void deleteLogdef(LogDef d) throws SQLException, SBException {
        d.delete();
        logDef.remove(d.getAbr());
    }

    public LogDef addLogDef(String abr, String title, String units,
            float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle,
            float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException {

        LogDef newEntry = new LogDef(this, abr, title, units, minval, maxval,
                asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
        newEntry.store();
        logDef.put(abr, newEntry);
        return newEntry;
    }

    public void updateLogDef(LogDef logDefEntry, String abr, String title, String units,
            float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle,
            float penWidth, boolean wrapTrace, int symbol) throws SQLException, SBException {
        // A changed abbreviation is the map key, so it gets a new record. The replacement is
        // stored first, then curves are moved from the old abbreviation, and only then is the old
        // entry deleted.
        if (!logDefEntry.getAbr().equals(abr)) {
            LogDef replacement = new LogDef(this, abr, title, units, minval, maxval,
                    asLog, backColour, lineColour, penStyle, traceStyle, penWidth, wrapTrace, symbol);
            replacement.store();
            replacement.updateCurveAbr(logDefEntry.getAbr());
            logDef.remove(logDefEntry.getAbr());
            logDefEntry.delete();
            logDef.put(abr, replacement);
        } else {
            // With the same abbreviation, the existing entry is updated in place and its map key
            // stays valid.
            logDefEntry.update(this, title, units,
                    minval, maxval, asLog,
                    backColour, lineColour, penStyle, traceStyle,
                    penWidth, wrapTrace, symbol);
        }
    }

    void removeImageSetTxRefs(int imageSetID) {
        for (Taxon taxon : taxa.getTaxa()) {
            taxon.removeImageType(imageSetID);
        }
    }

    public final void setSampleTops(boolean b) throws SQLException {
        if (b) {
            useSampleTops = true;
        } else {
            useSampleTops = false;
        }
        // The setting is persisted only when connected. A workspace keeps it in memory only.
        if (isConnected()) {
            putDatabasePref("sampletops", useSampleTops);
        }
    }

    /**
     * Returns whether or not to use sample tops, as stored in the database
     * preferences. Otherwise uses base_depth.
     */
    public boolean getSampleTops() throws SQLException {
        // A stored database preference overrides the in-memory value, and the in-memory value is
        // used when none is stored.
        Boolean which = getDatabasePrefBool("sampletops");
        if (which != null) {
            useSampleTops = which;
        }
        return useSampleTops;
    }

    private void setEventPrefixes() throws SQLException {
        // The prefixes are set in two pairs: top and base for well events, then top and base for
        // composite standard events.
        String wTop = getDatabasePref("EVENTPRXWT");
        String wBase = getDatabasePref("EVENTPRXWB");
        WellEvent.setPrefixes(wTop, wBase);
        String sTop = getDatabasePref("EVENTPRXCT");
        String sBase = getDatabasePref("EVENTPRXCB");
        CompositeStandardEvent.setPrefixes(sTop, sBase);
    }

    public final void setAllowMultipleEnvSchemes(boolean b) throws SQLException {
        if (b) {
            allowMultipleEnvSchemes = true;
        } else {
            allowMultipleEnvSchemes = false;
        }
        if (isConnected()) {
            putDatabasePref("multenvsch", allowMultipleEnvSchemes);
        }
    }

    public boolean getAllowMultipleEnvSchemes() throws SQLException {
        // A stored preference overrides the field, and the field is used when none is stored.
        Boolean which = getDatabasePrefBool("multenvsch");
        if (which != null) {
            allowMultipleEnvSchemes = which;
        }
        return allowMultipleEnvSchemes;
    }

    DBType dbType;
    private boolean emptyConnection;

    public String getDBCharType() {
        // Oracle uses varchar2 and MySQL and SQL Server use varchar. Access, SQLite and an unset
        // dbType all use text.
        if (dbType == DBType.ORACLE) {
            return "varchar2";
        } else if (dbType == DBType.MYSQL || dbType == DBType.MSSQLSERVER) {
            return "varchar";
        } else {
            return "text";
        }
    }

    /**
     * Sets null values in Samples details to be either top_depth or base_depth
     * according to which has a value. If both set to same value then the other
     * is set to null.
     *
     * @param setTops if true set tops (bases) to null, and set bases (tops) to
     * new value.
     * @throws SQLException
     */
    public int setNullSampleDepths(boolean setTops) throws SQLException {
        Statement stmt = getDatabase().createStatement();
        String sql = "UPDATE " + DBTableName("samples") + " SET ";
        if (setTops) { // If both tops and bases set to same value then set top to null
            sql += " top_depth=NULL ";
        } else {
            sql += " base_depth=NULL ";
        }
        // Rows where both depths are NULL are never matched, because NULL=NULL is not true in SQL.
        sql += " WHERE top_depth=base_depth";
        int nRows = stmt.executeUpdate(modQuery(sql));
        System.out.println("First tranche nrows: " + nRows);
        // This second step must run after the first. Rows whose top and base were equal now hold a
        // single value, and this step moves that value into the kept column. For example, with
        // setTops true, top=50 and base=NULL becomes base=50 and top=NULL.
        sql = "UPDATE " + DBTableName("samples") + " SET ";
        if (setTops) { // If bases null, set bases to tops and tops to null. Applies to samples with only a top value
            sql += " base_depth=top_depth, top_depth=NULL WHERE base_depth is NULL"
                    + " AND top_depth is not NULL";
        } else {
            sql += " top_depth=base_depth, base_depth=NULL WHERE top_depth is NULL"
                    + " AND base_depth is not NULL ";
        }
        // The result is the total number of rows changed by both updates.
        nRows += stmt.executeUpdate(modQuery(sql));
        stmt.close();
        return nRows;
    }

}
