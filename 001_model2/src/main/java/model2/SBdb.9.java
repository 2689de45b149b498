package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * <p>Representation of a StrataBugs database.</p>
 *
 * <p>Changes are published to interested parties through 'Observer/Observable'
 * (Observable extended).</p>
 *
 */
public class SBdb extends Observable implements Observer {
    /** The type of database to which this StrataBugs instance connects */
    DBType dbType;
    /** Enum representing types of databases supported */
    public enum DBType {
            /**
             * The regType values do not follow declaration order, so ordinal() cannot stand in for
             * getRegType().
             */
            ORACLE(2,"Oracle"),
            ACCESS(6,"Access"),
            MSSQLSERVER(3,"SQL Server"),
            MYSQL(4,"My SQL"),
            SQLITE(5,"SQLite");
            private int regType;
            private String name;
            DBType(int regType, String name){
                this.regType = regType;
                this.name = name;
            }

            public int getRegType(){return this.regType;}
            public String getName(){return this.name;}
            
        }

    /** A {@link Licence} object representing the licence of this database */
    public Licence licence = null;

    /**
     * Dictionary of the taxa for which the database can store data.
     */
    private final TaxaMap taxa;

    private final EventDictionary events;
    /**
     * Cached overlays, held as a map between {@link Overlay} index IDs and
     * the overlays.
     */
    private HashMap<Integer,Overlay> overlays = null;

    /** Map of txGroup IDs and their associated TxGroup objects */
    private HashMap<Integer,TxGroup> txGroups = null;

    /**
     * Dictionary of synonymies, held as a map between schID (synonymy scheme index
     * ID) and the {@link SynonymScheme} holding the synonym information.
     */
    private HashMap<Integer,SynonymScheme> synSch = null;

    /**
     * Wrapper for the projects contained in the currently connected database.
     */
    ProjectList projects = null;

    /**
     * Dictionary of users, held as a map between {@link Userdef} index IDs and
     * themselves.
     */
    private TreeMap<Integer,Userdef> users = null;

    /** The environment schemes of this database */
    private List<EnvScheme> envSchemes = null;

    /**
     * Dictionary of chronostratigraphic schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> chronoSchemes = null;

    /**
     * Dictionary of lithostratigraphic schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> lstratSchemes = null;

    /**
     * Dictionary of sequence schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> sequenceSchemes = null;

    /**
     * Dictionary of biozone schemes, held as a map between the scheme ID
     * and the {@link IGDScheme} itself.
     */
    private HashMap<Integer,IGDScheme> biozoneSchemes = null;

    /** Dictionary of composite standards */
    private HashMap<Integer,CompositeStandard> compositeStandards = null;


    /**
     * Method that updates a synonymy scheme with new synonyms for a taxon.
     * Makes the additional linkages / deletions to form the map of junior synonyms
     * with first as 'valid' name.
     *
     * @param schID   scheme to which the update to synonymy applies
     * @param taxon the junior synonym being updated
     * @param pref    preferred term to which the synonyms should be updated
     * @param synonymList list of junior synonyms to be added (can be a single synonym)
     * @throws SQLException  for update failure to storage
     * @throws SBException for processing errors
     */
    public void updateSynonymy(int schID, Taxon taxon, Taxon pref, List<Taxon> synonymList)
            throws SQLException, SBException{
        SynonymScheme scheme = getSynSch(schID);
        // A null list makes the taxon a preferred term, so only its junior entry is removed.
        if(synonymList == null){ // turns into preferred term, just delete jnr entry
            scheme.remove(taxon.getSpecID());
        }
        else{
            if(pref == null){throw new SBException("No prefrred term");}
            List<Integer> list = new ArrayList<Integer>(synonymList.size());
            for(Taxon t: synonymList){// species may not be a synonym of itself
                if(t == pref){throw new SBException("Synonym is same as preferred term");}
                list.add(new Integer(t.getSpecID()));
            }
            // check existing synonymy (i.e. disconnect synonyms from original master)
            Taxon prefPref;
            // If the new preferred term is itself a junior synonym elsewhere, that link is deleted
            // so it can head its own list. The old senior term is not re-added; it is only
            // reported when missing from the new list.
            if ((prefPref = getPreferredTerm(schID, pref.getSpecID())) != null) {
                if(!list.contains(prefPref.getSpecID())){
                    System.out.println("Previous Preferred term: " + prefPref +
                            " is not listed as a junior synonym of: " + pref);
                }
                scheme.deleteSyn(prefPref.getSpecID());
            }
            // add the taxon itself if it is not the preferred term and not yet listed
            if(taxon != pref && !list.contains(taxon.getSpecID())){
                list.add(taxon.getSpecID());
            }
            scheme.updateSyn(pref.getSpecID(), list);
        }
    }

    /**
     * Method which for a specified taxon identifies any synonyms under a synonymy
     * scheme.
     *
     * @param schID synonymy scheme to look in
     * @param specID taxon whose synonyms are to be retrieved
     * @return synonymList
     */
    public List<Taxon> getSynonymy(int schID, int specID) throws SQLException, SBException{
        SynonymScheme scheme = getSynSch(schID);
        if(scheme == null){throw new SBException("Synonym scheme ID: " + schID +
                " unknown in SBdb.getSynonymy");}

        List<Taxon>  tSyn = new LinkedList<Taxon>();
        List<Integer> syn = scheme.getSyn(specID);
        for (Integer synID : syn) {
            tSyn.add(getTaxon(synID));
        }
        return tSyn;
    }

    public void deleteSynonymScheme(SynonymScheme scheme)
            throws SQLException, SBException{
        scheme.delete();
        // The stored scheme is deleted first; if that throws, the cached entry stays.
        synSch.remove(scheme.getSchID());
    }

    public SynonymScheme addSynonymScheme(String name) throws SQLException, InvalidFieldException {
        Collection<SynonymScheme> c =getSynSchemes();
        for(SynonymScheme s: c){
            // Names are compared ignoring case, so a name differing only in case is rejected.
            if (s.getName().equalsIgnoreCase(name)) {
                throw new InvalidFieldException("Scheme '" + name + "' already exists");
            }
        }
        SynonymScheme scheme = new SynonymScheme(this, name);
        synSch.put(scheme.getSchID(),scheme);
        return scheme;
    }

    /**
     * Merges co-occurrences in the workspace project through
     * {@link Project#mergeOcc(SBdb, CoOccurrence, boolean)}.
     *
     * @param coOcc specifies co-occurrences to be merged and other merge details
     * @param mergeAbundance whether abundances are merged as well
     * @throws SQLException will be thrown for SQL store failures
     * @throws SBException a merge problem
     */
    public void mergeOcc(CoOccurrence coOcc, boolean mergeAbundance)
            throws SQLException, SBException {
        // Project 0 is the workspace project.
        Project project = getProjects().getProject(0);
        project.mergeOcc(this, coOcc, mergeAbundance);
    }

    /**
     * Merges the donor taxon into the target taxon: events, the taxon dictionary,
     * the workspace project, taxon groups and loaded overlays are updated to refer
     * to the target, and observers are notified.
     *
     * @param donor taxon merged away
     * @param target taxon kept
     * @param targetSpecType species type of the target
     * @throws SQLException
     * @throws SBException
     */
    public void mergeTaxa(Taxon donor, Taxon target, int targetSpecType)
            throws SQLException, SBException{
        // Events are merged first, before the taxon dictionary and everything else that refers to
        // the donor's specID.
        events.mergeTaxonEvents(donor.getSpecID(), target.getSpecID());
        taxa.merge(donor, target, targetSpecType);

        // have to go on to tx groups and occurrences for which said junior synonym specID was taxon
        if (this.projects != null) {
             Project project = this.projects.getProject(0);
             project.updateTaxonRef(donor, target); // for all the wells

        }
        if(txGroups != null){
            for(TxGroup group:txGroups.values()){
                // The target is inserted only into groups that held the donor.
                if(group.removeSpecies(donor.getSpecID())){
                    group.insertSpecies(target.getSpecID());
                }
                // notify for list update listener if changed
                if(group.hasChanged()){
                    group.notifyObservers();
                }
            }
        }

        if (overlays != null) {
             for (Overlay overlay :  overlays.values()) {
                 // Overlays that are not loaded are left alone.
                 if (overlay.isLoaded() && overlay.hasSpecID(donor.getSpecID())){
                     // When the overlay already holds the target, the donor's entry is cleared
                     // instead of renamed, so the target is not held twice.
                     if (overlay.hasSpecID(target.getSpecID())){
                        overlay.clearTaxon(donor.getSpecID());
                     } else{
                        overlay.replaceSpecID(donor.getSpecID(), target.getSpecID());
                        overlay.notifyObservers();
                     }
                 }
             }


        }
        setChanged();
        // Observers receive Taxon.class as the argument, telling them which kind of data changed.
        notifyObservers(Taxon.class);
    }



    List<AgeCurve> ageCurves = null;

    /**
     * Returns the age curve(s) in the database
     *
     * @return Age curve(s) in the database
     * @throws SQLException
     * @throws SBException
     */
    public List<AgeCurve> getAgeCurves() throws SQLException, SBException {
        // A null list means not loaded yet. When not connected an empty list is cached, so curves
        // are loaded at most once per instance.
        if (this.ageCurves == null) {
            this.ageCurves = new LinkedList<AgeCurve>();
            if(isConnected()){
                AgeCurve.loadAll(this, this.ageCurves);
            }
        }
        return this.ageCurves;
    }

    /**
     * Returns the {@link AgeCurve age curve with the
     * specified ID} in the database
     *
     * @param curveID Age curve ID to search for
     * @return Age curve in the database with the specified ID
     * @throws SQLException
     * @throws SBException if no curve has the ID
     */
    public AgeCurve getAgeCurve(int curveID) throws SQLException, SBException {
        // A missing ID throws rather than returning null.
        for (AgeCurve curve : getAgeCurves()) {
            if (curve.getCurveID() == curveID) {
                return curve;
            }
        }
        throw new SBException("No age curve found for ID: " + curveID);
    }
    /**
     * Add new age curve to this SB database
     *
     * @param ageCurve New curve
     * @throws SQLException
     */
    public void addAgeCurve(AgeCurve ageCurve) throws SQLException, SBException{
        // The curve is stored before being listed, so a failed store leaves the list unchanged.
        ageCurve.store(this);
        if(this.ageCurves == null){this.ageCurves = new LinkedList<AgeCurve>();}
        this.ageCurves.add(ageCurve);

    }

    /**
     * Writes the XML declaration and the prologue and opens the StrataBugs root element without
     * closing it, so each caller writes the closing tag. The licence must be non-null.
     */
    public static void writeXMLHeader(BufferedWriter out, Licence licence)
            throws IOException {
        out.write("<?xml version = '1.0' encoding ='UTF-8' ?>\n");
        String dir = System.getProperty("user.dir");
        File f1 = new File(dir);
        for(File root = f1;root.getParentFile() != null;root = root.getParentFile());
        out.write("<StrataBugs xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        out.write(
                "xsi:noNamespaceSchemaLocation=\"http://schemas.example/sbugsml/v2.0/docs/SBugsML2-0.xsd\">\n");
        // Insert prologue info here
        out.write("<Prologue>\n");
        out.write("   <Organisation>" + SB.getXMLstring(licence.getCompany()) + "</Organisation>\n");
        out.write("   <Location>" + SB.getXMLstring(licence.getLocation()) + "</Location>\n");
        out.write("   <Date>" + SB.DBdf.format(new java.util.Date()) + "</Date>\n");
        out.write("   <Software>StrataBugs v2.0</Software>\n");
        out.write("</Prologue>\n");

    }

    /**
     * Export the StrataBugs database to sbe file in XML format
     *
     * @param out the writer to write to
     * @param dataTypes array of all data type IDs the user selected to export
     * @throws IOException
     */
    public void writeXML(BufferedWriter out, List<Integer> dataTypes
            , SBdb db, List<File> files)  throws IOException, SQLException, SBException {
        // The cached single-user setting is read without reloading it from storage. Reassignment
        // runs only when an abbreviation is set, and setWorkspaceUserID refuses a connected
        // database.
        if(db.getExportSingleUser(false)){
            String abr = db.getExportSingleUserAbr(false);
            if(abr != null && ! abr.isEmpty()){
                this.setWorkspaceUserID(abr, dataTypes);
            }
        }
        final int INDENT = 3;
        // clear out misc items done with previous exports
        TaxonOcc.SPECIESRECORD.clear(); // dont want any old species confusing the exports
        writeXMLHeader(out, db.licence);
        // Write the used schemes and standards to file ...
        if (this.chronoSchemes != null) {
            for (IGDScheme scheme : this.chronoSchemes.values()) {
                scheme.writeXML(out, INDENT);
            }
        }
        if (this.lstratSchemes != null) {
            for (IGDScheme scheme : this.lstratSchemes.values()) {
                scheme.writeXML(out, INDENT);
            }
        }
        if (this.biozoneSchemes != null) {
            for (IGDScheme scheme : this.biozoneSchemes.values()) {
                 scheme.writeXML(out, INDENT);
             }
        }
        if (this.sequenceSchemes != null) {
            for (IGDScheme scheme : this.sequenceSchemes.values()) {
                scheme.writeXML(out, INDENT);
            }
        }
        if (this.envSchemes != null) {
            for (EnvScheme scheme : this.envSchemes) {
                    scheme.writeXML(out, INDENT);
            }
        }
        // only the abundance schemes used by the workspace wells are written
        LinkedList<Integer> abnSchemeList = new LinkedList<Integer>();
        // Abundance scheme IDs are collected from all workspace wells, duplicates included. Only
        // schemes found in this list are written.
        Iterator<Well> itWell = this.getProject(0).getWellIterator();
        while(itWell.hasNext()){
            WsWell well = (WsWell)itWell.next();
            abnSchemeList.addAll(well.getAbnSchemeList());
        }
        Iterator ena = this.getAbnSchemes().iterator();
        while(ena.hasNext()){
            AbnScheme abn = (AbnScheme)ena.next();
            if(abnSchemeList.contains(abn.getID())){
                out.write("   <AbundanceScheme Name=\"" + SB.getXMLstring(abn.getName()) + "\">\n");
                // Nested content is indented by 2 × INDENT = 6, and taxon content below by 3 ×
                // INDENT = 9.
                abn.writeXML(out, (2 * INDENT));
                out.write("   </AbundanceScheme>\n");
            }
        }

        out.write("<TaxonList>\n");
        for(Iterator itTaxa = this.taxa.getTaxa().iterator(); itTaxa.hasNext();){
            Taxon taxon = (Taxon)itTaxa.next();
            out.write("   <Taxon Species=\"" + SB.getXMLstring(taxon.toString()) +
                    "\">\n");
            taxon.writeXML(out, 3 * INDENT,null);
            out.write("   </Taxon>\n");
        }
        out.write("</TaxonList>\n");

        out.write("<UserList>\n");
        // After a single-user reassignment this holds only that user, because setWorkspaceUserID
        // replaced the dictionary.
        for(Userdef userdef: this.getUsers()){
            userdef.writeXML(out, INDENT);
        }
        out.write("</UserList>\n");

        for(SBEvent event: this.getSBEvents(false)){
            event.writeXML(out, INDENT);
        }

         if (this.compositeStandards != null) {
             for (CompositeStandard std : this.compositeStandards.values()) {
                 std.writeXML(out, INDENT);
             }
         }

        // Iterate over wells writing them out
        itWell = this.getProject(0).getWellIterator();
        // The static export image store is reset before the wells are written, for the same
        // reason.
        TaxonOcc.exportImages = null; // clear out last conversions
        while (itWell.hasNext()) {
           WsWell well = (WsWell) itWell.next();
           out.write("<Well Name=\""  + SB.getXMLstring(well.getWellName()) +
                   "\">\n");
           // User IDs returned by each well's writer are collected through putUserIDs.
           this.putUserIDs(well.writeXML(out, INDENT,well.getWellUnits(),dataTypes, files));
           out.write("</Well>\n");
        }
       // Close off and flush output stream

        out.write("</StrataBugs>\n");
        out.flush();
        // The writer is closed here, so the caller must not write to it afterwards.
        out.close();

}

   /**
     * Export a taxon group to sbe file in XML format
     *
     * @param out the writer to write to
     *
     * @throws IOException
     */
    public void writeXML(BufferedWriter out,TxGroup group, List<File> files)
            throws IOException, SQLException, SBException {
        final int INDENT = 3;
        // Same header as a full export; the root element is closed after the group and the writer
        // is closed on return.
        SBdb.writeXMLHeader(out, this.licence);
            group.writeXML(out, INDENT, files);
        out.write("</StrataBugs>\n");
        out.flush();
        out.close();

   }

    /**
     * Export a taxon group set to sbe file in XML format
     *
     * @param out the writer to write to
     *
     * @throws IOException
     */
    public void writeXML(BufferedWriter out,TxGroupSet groupSet, List<File> files)
            throws IOException, SQLException, SBException {
        final int INDENT = 3;
        // Same header as a full export; the root element is closed after the set and the writer is
        // closed on return.
        SBdb.writeXMLHeader(out, this.licence);
            groupSet.writeXML(out, INDENT, files);
        out.write("</StrataBugs>\n");
        out.flush();
        out.close();

   }

    LinkedList<LithTrnScheme> lithTrnSchemes;

    /**
     * Returns the list of lithology transformation schemes stored in this project
     * @return List of LithtrnScheme objects stored in this project
     */
    public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException{
        // A null list means not loaded yet.
        if(this.lithTrnSchemes == null){
            this.lithTrnSchemes = LithTrnScheme.loadSchemes(this);
        }
        return this.lithTrnSchemes;
    }

    /**
     * Adds a scheme to the loaded list unless a scheme with the same ID is already there
     *
     * @param scheme scheme to add
     */
    public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException{
        // The list is loaded first so the duplicate check sees stored schemes. A scheme whose ID
        // is already present is ignored.
        this.getLithTrnSchemes();
        for(LithTrnScheme sch: lithTrnSchemes){
            if(sch.getID() == scheme.getID()){
                return;
            }
        }
        this.lithTrnSchemes.add(scheme);
    }
    /**
     *
     * @param schID ID <b>in the database</b> of scheme to delete
     * @throws SBException if scheme not found in database
     */
    public void deleteLithTrnScheme(int schID) throws SBException, SQLException{
        LithTrnScheme scheme = null;
        for(LithTrnScheme sch: this.getLithTrnSchemes()){
            if(sch.getID() == schID){
                scheme = sch;
                break;
            }
        }
        // An unknown ID throws before anything is deleted from storage.
        if(scheme == null){
            throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
        }
        // The deletion is committed before the cached list drops the scheme.
        LithTrnScheme.delete(this,schID);
        this.commit();
        this.lithTrnSchemes.remove(scheme);

    }


    /** Retrieve from last value the last chart print prefs */
    public boolean decodeChartPrintPrefs(){
        boolean shrink = false;
        try{
            String params = Lastval.getString(this, "CHPRNTPREF");
            if(params.isEmpty()){
                System.out.println("No chart print parameters to decode");
                return shrink; // nothing to decode
            }
            else{
                // Parameters are '|'-separated and only the first is read: 1 means shrink. Any
                // other value, an empty string or an SQLException gives false.
                StringTokenizer tok = new StringTokenizer(params,"|"); // we will allow for
                // future number of parameters

                if(tok.hasMoreTokens()){
                    int token = Integer.parseInt(tok.nextToken());
                    shrink = token==1?true:false;
                }
            }
        }
        catch(SQLException ex){
            //dont really care
        }
        return shrink;
    }


    /**
     * Get the sql for the passed in long
     * @param date java date
     * @return sql string
     */
    public String getDBDateSQLString(long date){
        // Access takes a #yyyy-MM-dd HH:mm:ss# literal with no fraction of a second. Other
        // databases get to_timestamp over Timestamp.toString, which keeps the fraction; for
        // example, 250 ms gives ".25".
        if(this.dbType == DBType.ACCESS){
            java.util.Date utilDate=new java.util.Date(date);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "#" + df.format(utilDate) + "#";
        }
        else{
            Timestamp stamp = new Timestamp(date);
            return "to_timestamp('" + stamp +"', " +
                    "'YYYY-MM-DD HH24:MI:SS.FF')";
        }
    }

    /** Whether export assigns all data to a single user */
    private static boolean EXPORT_SINGLE_USER = false;
    /** Abbreviation of the single user used during export */
    static String EXPORT_SINGLE_USER_ABR = null;


    /**
     * The flag is static, so it is shared by every instance; load=true refreshes it from storage
     * first.
     */
    public boolean getExportSingleUser(boolean load)throws SQLException{
        if(load){
            EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR")==1;
        }
        return EXPORT_SINGLE_USER;
    }
    public void setExportSingleUser(boolean exportSingle)throws SQLException{
        // Storage is written only when the value differs from the cached one.
        if(exportSingle != EXPORT_SINGLE_USER){
            Lastval.putInt(this, "EXPSGLUSR", exportSingle?1:0);
        }
        EXPORT_SINGLE_USER = exportSingle;
    }

    public String getExportSingleUserAbr(boolean load) throws SQLException{
        if(load){
            // The abbreviation is kept as a database preference, while the flag is read through
            // Lastval.
            EXPORT_SINGLE_USER_ABR = this.getDatabasePref("expsglusr");
        }
        return EXPORT_SINGLE_USER_ABR;
    }

    public void setExportSingleUserAbr(String abr)throws SQLException{
        // Only the preference is written; the static copy changes on the next load.
        this.putDatabasePref("expsglusr", abr);
    }

    void setWorkspaceUserID(String abr, List<Integer> dTypes) throws SBException, SQLException{
        // Reassignment is only allowed while the database is not connected.
        if(this.isConnected()){throw new SBException("Attempt to change user ID on connected database");}
        // firstly check for constraints
        Iterator<Well> it = this.getProject(0).getWellIterator();
        while(it.hasNext()){
            Well well = it.next();
            Iterator<WellInterp> interpIt = well.getInterpIterator();
            while(interpIt.hasNext()){
                WellInterp interp = interpIt.next();
                // Every ordered pair of distinct comments in an interpretation is checked. Any two
                // with the same discipline and top sample stop the export before anything is
                // reassigned.
                for(Biocom b: interp.getComments()){
                    for(Biocom comp: interp.getComments()){
                        if(b != comp && b.getDiscID() == comp.getDiscID() &&
                                ((Object) b.getTopSample()).equals(comp.getTopSample())){
                            throw new SBException("Cannot export with single user ID due to duplicated comments.\nEnsure you export only one comment per discipline/depth.");
                        }
                    }
                }
            }
        }

        // ensure that we will get unique analysis numbers for each discipline for all wells
        it = this.getProject(0).getWellIterator();
        while(it.hasNext()){
            Well well = it.next();
            for(Discipline discID: Discipline.values()){
                List<AnalystHeader> thisDisc = new LinkedList<AnalystHeader>();
                for(AnalystHeader hdr: well.getAnalystHeaders()){
                    if(hdr.getDiscipline() == discID){
                        thisDisc.add(hdr);
                    }
                }
                if(thisDisc.size()>1){//correct analNos
                    Set<Integer> used = new HashSet<Integer>();
                    // Duplicate analysis numbers within one discipline of one well take the lowest
                    // number not yet seen, and newNo only grows. Example: numbers 1, 1, 2 become
                    // 1, 2, 3. The second 1 takes 2, which makes the original 2 a duplicate that
                    // then takes 3.
                    int newNo = 1;
                    for(AnalystHeader h: thisDisc){
                        if(used.contains(h.getAnalyNumber())){
                            while(used.contains(newNo)){newNo++;}
                            h.setAnalyNo(newNo);
                        }
                        used.add(h.getAnalyNumber());
                    }
                }
            }
        }

        Userdef newUser = this.getUser(abr);
        if(newUser == null){// doesnt exist, so create
            // The new user takes an ID one above the highest existing one. TreeMap.lastKey throws
            // on an empty map, so at least one user must already be held.
            int ID = this.users.lastKey() + 1;
            newUser = new Userdef(this,ID, abr,abr,"",Discipline.MICRO, Color.BLACK, null, 0);
            this.putUser(newUser);
        }
        System.out.println("Setting all workspace data to user: " + newUser.getAbr());
        it = this.getProject(0).getWellIterator();
        while(it.hasNext()){
            Well well = it.next();
            for(Integer i:dTypes){
                // Interpretation data types are applied to each interpretation of the well; the
                // rest apply at well level.
                if(SBdb.isInterpDataType(i)){
                    Iterator<WellInterp> interpIt = well.getInterpIterator();
                    while(interpIt.hasNext()){
                        WellInterp interp = interpIt.next();
                        switch(i){
                            // comment data types
                            case 3:
                            case 5:
                            case 7:
                            case 9:
                                for(Biocom comment: interp.getComments( dt2discID(i))){
                                    comment.setAnalyst(newUser);
                                }
                                break;
                            // zone data types
                            case 10:
                            case 11:
                            case 12:
                                List<IGDIntervalZone> igdList = interp.getIGDList( IGDInterval.dType2IGDtype(i));
                                for(IGDIntervalZone zone: igdList){
                                    zone.setAnalyst(newUser);
                                }
                                break;
                               case 14:
                                   for(SQPick pick: interp.getSQPicks()){
                                       pick.setAnalyst(newUser);
                                   }
                                   break;
                                case 15:
                                    for(IGDIntervalEnv env: interp.getEnvs()){
                                        env.audit.setAnalyst(newUser.getUsrID());
                                    }break;
                               case 16:
                                   for(WellEvent event: interp.getEvents()){
                                       event.setAnalyst(newUser);
                                   }
                                   break;
                               case 17:
                                   interp.getLOC().setAnalyst(newUser);
                                   break;
                                case 18:
                                    for(Intcom intcom: interp.getIntcoms()){
                                        intcom.setAnalyst(newUser);
                                    }
                                    break;

                        }
                        // WE ALWAYS COVER THESE

                        interp.getHeader().setAnalyst(newUser);
                    }
                }
                else{
                    switch(i){
                        case 1:
                            for(Sample sample: well.getSamples()){
                                sample.setAnalyst(newUser);
                            }
                            break;
                        // analyst header data types
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            for(AnalystHeader hdr: well.getAnalystHeaders()){
                                // Only headers whose discipline matches the data type are
                                // reassigned.
                                if(hdr.getDiscID() == dt2discID(i)){
                                    hdr.setAnalyst(newUser);
                                }
                            }
                            break;
                        case 24:
                            well.getMarkers().setAnalyst(newUser);
                            break;

                    }
                }
            }
            // The well itself is reassigned whatever data types were chosen.
            well.setAnalyst(newUser);
        }
        // scheme types whose schemes are reassigned, by exported zone data type
        List<Integer> schTypes = new LinkedList<Integer>();
        // Each exported zone data type maps to a scheme type: 10 to 3, 12 to 2, 11 to 4 and 14 to
        // 10. A mapping is used only if the matching scheme dictionary has been loaded.
        if(dTypes.contains(10) && this.chronoSchemes != null){
            schTypes.add(3);
        }
        if(dTypes.contains(12) && this.lstratSchemes != null){
            schTypes.add(2);
        }
         if(dTypes.contains(11) && this.biozoneSchemes != null){
            schTypes.add(4);
        }
         if(dTypes.contains(14) && this.sequenceSchemes != null){
            schTypes.add(10);
        }
         for(Integer i: schTypes){
             for(IGDScheme s: this.getIGDSchemes(i)){
                 s.setAnalyst(newUser);
             }
         }
         if(dTypes.contains(15)){
             for (EnvScheme es: this.getEnvSchemes()){
                 es.setAnalyst(newUser);
             }
         }

        if(dTypes.contains(16)){
            for(SBEvent e: this.getSBEvents(false)){
                   e.setAnalyst(newUser);
            }
            if (this.compositeStandards != null) {
                for (CompositeStandard cmpStd : this.compositeStandards.values()) {
                    cmpStd.setAnalyst(newUser);
                }
            }
        }

        
        // The user dictionary is replaced by one holding only the export user, so the UserList
        // that writeXML writes afterwards lists that user alone, and every other user is dropped
        // from this instance.
        this.users = new TreeMap<Integer,Userdef>();
        this.users.put(newUser.getUsrID(),newUser);
    }

    public String DBDate(Date date){
        String string = SB.DBdf.format(date);
        // Access dates are wrapped in # like the timestamp literal above; other databases pass
        // through SB.DBString.
        if(this.dbType == DBType.ACCESS){
            string = "#" + string + "#";
        }
        else{
            string = SB.DBString(string);
        }
        return string;
    }

    public boolean isNetworkError(SQLException ex){
        int code = ex.getErrorCode();
        System.out.println("SQLError code is: " + code);
        // Only Oracle code 3113 and Access codes -1022 and -1023 count as network errors. Every
        // other code, and every other database type, gives false.
        switch(this.dbType){
            case ORACLE:
                if(code == 3113){return true;}else{return false;}
            case ACCESS:
                if(code == -1022 || code == -1023){return true;}else{return false;}
            case MSSQLSERVER:
                return false;
        }
        return false;
    }

}
