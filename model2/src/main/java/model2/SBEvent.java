/*
 * Represents one row of the EVENTDIC event dictionary table and moves it between the database,
 * memory and text or XML output. Every instance is made through the nested Builder, whose validate
 * step runs before the private constructor. The loading methods read a result-set row into a
 * Builder and then build it, and the storing methods turn the fields back into SQL strings that
 * pass through sbdb.modQuery. The status colour and the link to an event in another database are
 * kept together, because a found link marks the event as STORED. Further methods count or list the
 * event's occurrences in the EVENTS and CMPSTDEV tables, switch it between single and paired
 * across all three tables, and merge duplicate generated events.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SbugsStatus;

/**
 * Event dictionary record, identified by event ID, with optional associated taxon.
 * Methods are provided to support creation of new SBEvents and modification of fields in the database.
 */
public class SBEvent extends Observable implements SbugsStatus, Comparable {        // Event dictionary record

    /**
     * Occurrence type of an event: TOP carries the character 'F', BASE carries 'L', and SINGLE
     * carries 'S' and is the only one that reports isSingle as true. Occurrence rows use 'L' for a
     * base, which is what updateSingle deletes.
     */
    public enum EventType {
        TOP('F',false), BASE('L',false), SINGLE('S',true);
        private char  charType;
        private boolean isSingle;
        private EventType(char charType, boolean isSingle)  {
            this.charType = charType;
            this.isSingle = isSingle;
        }
        public char getChar() {
            return charType;
        }
        public boolean isSingle()   {return isSingle;}
        /**
         * Null, blank, "Single", "0" and "S" give SINGLE. LDO, FAD and Base give BASE, and FDO,
         * LAD and Top give TOP, with case ignored. After that only the first character decides:
         * "Lx" gives BASE and "Fx" gives TOP.
         */
        public static EventType getType(String value)  {    // Get EventType from String, more forgiving than EventType.parseType()
            if( value == null || value.trim().isEmpty() ||
                    value.equalsIgnoreCase("Single") || value.equals("0") || value.equals("S"))
                return SINGLE;
            if( value.equalsIgnoreCase("LDO") || value.equalsIgnoreCase("FAD") || value.equalsIgnoreCase("Base"))
                return BASE;
            if( value.equalsIgnoreCase("FDO") || value.equalsIgnoreCase("LAD") || value.equalsIgnoreCase("Top"))
                return TOP;
            // The value is known to be non-empty here, so charAt(0) has a character to read.
            if( value.charAt(0) == 'L')
                return BASE;
            if( value.charAt(0) == 'F')
                return TOP;
            // Input that matches no rule stops here when assertions are enabled. With assertions
            // off, which is the JVM default, it falls through to TOP.
            assert false;
            return TOP;
        }
        /**
         * The match is exact and case-sensitive after trimming, and unknown text gives null
         * instead of a default. For example, "FAD" gives BASE, "fad" gives null, and "TOP" gives
         * TOP. Matches from the first array give BASE and matches from the second give TOP.
         */
        public static EventType parseType(String value)  {
            if( value == null)
                return null;
            value = value.trim();
            String[] tops = {"LDO","LO","FAD","BASE"};
            for(String top : tops)   {
                if( value.equals(top))
                    return BASE;
            }
            String bases[] = {"FDO","FO","LAD","TOP"};
            for( String base :bases)   {
                if( value.equals(base))
                    return TOP;
            }
            return null;
        }
    }
        /**
         * Inner class holding one composite standard occurrence, filled by getCmpstdOccs from a
         * join of CMPSTDEV with CMPSTD. The type is already mapped through EventType.getType.
         */
        public class CmpstdEventQueryResult {
        public String stdName;
        public EventType type;
        public double csu;
        public int  stdID;
        CmpstdEventQueryResult(int stdID, EventType type, double csu, String name)  {
            this.stdID = stdID;
            this.type = type;
            this.csu = csu;
            this.stdName = name;
        }
    }
/**
 * Inner class holding one well occurrence row from getWellOccs. The type field is the raw ev_type
 * character of the occurrence, such as 'L' for a base, and is not mapped to EventType.
 */
public class WellEventQueryResult {
        public int wellID, interpID;
        public String wellName;
        public String interpName;
        public Sample sample;
        public char type;
        WellEventQueryResult(int wellID, int interpID, char type, String wellName, String interpName,
                             Sample sample ) {
            this.wellID = wellID;
            this.interpID = interpID;
            this.type = type;
            this.wellName = wellName;
            this.interpName = interpName;
            this.sample = sample;
        }
    }
    private final SBdb sbdb;    // Database this object belongs to, may still be matched to another database
    /**
     * Database key, fixed when the event is built. Builder.validate rejects values below 1, so a
     * built event always has an ID of 1 or more.
     */
    private final int evID;

    public SBdb getDatabase() {return sbdb;}

    /**
     * Writes a plain-text block of "label : value" lines, each ended by eol, and then a blank
     * line. Paired is written as the opposite of isSingle, the generate line appears only when
     * generate is set, and Created is formatted with the supplied date format.
     */
    void writeDEX(FileWriter out, String eol, SimpleDateFormat df, boolean includeCompositeInfo) throws IOException {
        out.write("Event = "+toString() + eol);

        out.write("   ID : " + evID + eol);
        if( taxon != null) {
            out.write("Species id : " + taxon.getSpecID() + eol );
        }

        out.write("Paired : " + (isSingle == false ? "true" : "false")+ eol);
        if(generate) {
            out.write("   Use as top or base : true" + eol);
        }
        if( evExtent != ' ' && evExtent > 0 ) {
            out.write("   Extent : " + evExtent + eol);
        }
        if( evDesc != null && evDesc.length() > 0) {
            out.write("   Description : " + evDesc + eol);
        }
        out.write("   Created : "+df.format(audit.created)+eol);
        out.write("   Creator : "+audit.creator+eol);
        out.write(eol);

    }
    /**
     * The Event element opens without indentation, and each child line is prefixed with indent
     * spaces. The name and description are escaped through SB.getXMLstring, and the audit writes
     * its own elements at the same indent before the element closes.
     */
    public void writeXML( BufferedWriter out, int indent) throws IOException   {
        String ind = new String();
        while( ind.length() < indent) ind += ' ';
        out.write("<Event Name=\"" + SB.getXMLstring(getName())+"\">\n");
        out.write(ind+"<Name>" + SB.getXMLstring(getName())+"</Name>\n");
        out.write(ind+"<ID>" + evID+"</ID>\n");
        if( taxon != null) {
            out.write(ind+"<SpeciesID>" + taxon.getSpecID()+"</SpeciesID>\n");
        }
        out.write(ind+"<Paired>" + Boolean.toString(! isSingle)+"</Paired>\n");
        out.write(ind+"<Generate>" + Boolean.toString(generate)+"</Generate>\n");
        if( evExtent != ' ' && evExtent > 0 ) {
            out.write(ind+"<Extent>" + evExtent+"</Extent>\n");
        }
        if( evDesc != null && evDesc.length() > 0) {
            out.write(ind+"<Description>" + SB.getXMLstring(evDesc)+"</Description>\n");
        }
        audit.writeXML(out, indent);
        out.write("</Event>\n");
    }
    // Builder gathers final values for SBEvents
    public static class Builder {
        /**
         * Audit data copied into the event by build. The audit setter ignores null, so this
         * default instance remains whenever no usable audit is supplied.
         */
        Audit         audit = new Audit();          // Audit status for editing and storing
        private String      name = "";              // Record name
        private boolean     isSingle = false;       // True for single events, false for top/base pairs
        private boolean     generate = false;
        private String      evDesc = "";
        private char        evExtent;
        private Taxon       taxon = null;
        /**
         * Copies the name, type, generate flag, description and extent, but not the taxon or
         * audit. The copy therefore starts with a null taxon and a fresh Audit, and validate will
         * clear generate unless a taxon is set again.
         */
        static Builder copyOf( SBEvent event) {
            Builder builder = new Builder();
            builder.name( event.name).isSingle( event.isSingle).isGenerate( event.generate );
            builder.desc( event.evDesc).evExtent( event.evExtent );
            return builder;
        }
        /**
         * Requires an ID of at least 1, a non-null model and a non-empty name, or it throws. It
         * then clears generate when there is no taxon or the event is single, so generate can stay
         * true only on a paired event with a taxon. For example, isSingle(true).isGenerate(true)
         * is built with generate false.
         */
        void validate( int evID, SBdb sbdb)   {
            if( evID < 1)
                throw new IllegalArgumentException("Attempt to build SBEvent with illegal eventID: "+evID);
            if( sbdb == null)
                throw new IllegalArgumentException("Attempt to build SBEvent with null data model");
            if( name.isEmpty() )
                throw new IllegalStateException("Attempt to build SBEvent with no name");
            if( taxon == null || isSingle==true) generate = false;
        }
        /**
         * The constructor is private, so every new SBEvent passes through validate here.
         */
        SBEvent build( int evID, SBdb sbdb) {
            validate( evID, sbdb );
            return new SBEvent( this, evID, sbdb);
        }
        /**
         * Allocates the next ev_id from the EVENTDIC control before building, then inserts the
         * row. The event returned is already STORED.
         */
        SBEvent store( SBdb sbdb) throws SQLException {
            int specID = sbdb.nextControl("EVENTDIC","ev_id");
            SBEvent event = build(specID, sbdb);
            event.storeDB();
            return event;
        }
        public Builder  isSingle( boolean isSingle)    {
            this.isSingle = isSingle;
            return this;
        }
        public Builder  isGenerate( boolean isGenerate)    {
            this.generate = isGenerate;
            return this;
        }
        /**
         * The name is trimmed, and null becomes empty, which validate later rejects.
         */
        public Builder  name( String name)    {
            if( name != null)
                this.name = name.trim();
            else
                this.name = "";
            return this;
        }
        public Builder  desc( String desc) {
            if( desc != null)
                this.evDesc = desc.trim();
            else
                this.evDesc = "";
            return this;
        }
        public Builder   taxon( Taxon taxon)    {
            this.taxon = taxon;
            return this;
        }
        /**
         * A null audit is ignored, so the builder keeps its current Audit.
         */
        public Builder   audit( Audit audit)     {
            if( audit != null)
                this.audit = audit;
            return this;
        }
        public Builder  evExtent( char extent)  {
            this.evExtent = extent;
            return this;
        }
        public String getName() { return name;}
        public Taxon getTaxon() {return taxon;}
        boolean isSingle()      {return isSingle;}
        boolean isGenerate()    {return generate;}
        String getDesc()        {return evDesc;}
        char getExtent()        {return evExtent;}
    }
    private String      name = "";              // Record name
    private Taxon       taxon = null;           // Taxon this is associated with
    private boolean     isSingle = false;       // True for single events, false for top/base pairs
    private boolean     generate = false;       // Whether to use as top or base event for the taxon
    private char        evExtent;
    private String      evDesc;                 // Dictionary description
    /**
     * Creator, creation and update data. getAudit hands out a copy, and the methods that update
     * the database work on a copy first, then swap it in after the SQL succeeds.
     */
    private Audit audit;
    private SBEvent link = null;                // Link to corresponding event in another database
    private Color       status = UNKNOWN;       // Stored status
    /**
     * -1 means not counted yet. getNoccs fills this cache and refreshes it only on request.
     */
    private int         nOccs = -1;             // Number of occurrences

    /**
     * Takes the already validated builder values. The status starts as NOTSTORED, and callers set
     * STORED after loading a row or after storeDB inserts one.
     */
    private SBEvent( Builder b, int evID, SBdb sbdb) {
        this.sbdb = sbdb;
        this.evID = evID;
        this.name = b.name;
        isSingle = b.isSingle;
        generate = b.generate;
        evDesc = b.evDesc;
        evExtent = b.evExtent;
        taxon = b.taxon;
        audit = b.audit;
        status = NOTSTORED;
    }
    /**
     * Runs one query over the whole EVENTDIC table and converts each row through a Builder into a
     * STORED event added to list. A spec_id of 0 or NULL (getInt returns 0 for NULL) leaves the
     * event without a taxon. The statement is closed even when a row fails.
     */
    static void loadAll(SBdb sbdb, List list) throws SQLException   {
        String sql = "SELECT ev_id,name,spec_id,ev_type,generate,ev_extent,ev_desc,"+Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("EVENTDIC");
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while( rs.next())  {
                // Extract values and build event
                Builder builder = new Builder();
                int ID = rs.getInt("ev_id");
                builder.name(rs.getString("name"));
                int specID = rs.getInt("spec_id");
                if( specID > 0)   {
                    builder.taxon(sbdb.getTaxon(specID));
                }
                String type = rs.getString("ev_type").trim();
                // 'S' as the first character of the trimmed type means single, and anything else,
                // including an empty type, means paired. Writers store 'S' or 'R'.
                builder.isSingle( ! type.isEmpty() && type.charAt(0) =='S');
                String generate =  rs.getString("generate");
                // True only when the first non-blank character is 'Y', so null or blank reads as
                // false. build may still clear it when the event is single or has no taxon.
                builder.isGenerate(generate != null && ! generate.trim().isEmpty() && generate.trim().charAt(0)=='Y');
                builder.evExtent( SB.getDBChar(rs, "ev_extent"));
                builder.desc(rs.getString("ev_desc"));
                builder.audit(new Audit(rs));
                SBEvent event = builder.build(ID, sbdb);
                event.status = STORED;
                list.add(event);
            }
        }
        finally {
            stmt.close();
        }
    }
    /**
     * Returns the ev_id of the first row whose name matches the trimmed name with case ignored, or
     * 0 when no row matches.
     */
    public static int        getSBEventSQL(SBdb db, String name) throws SQLException {       // Get an event ID for this name
        String sql = "SELECT ev_id FROM "+db.DBTableName("EVENTDIC")+" WHERE ucase(name)="+SB.DBString(
                name.trim().toUpperCase().replace(Character.toUpperCase('µ'),'µ'));
        Statement stmt = db.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if( rs.next() == false) return 0;
            return rs.getInt("ev_id");
        }
        finally {
            stmt.close();
        }
    }
    /**
     * Builds a new STORED event, or refreshes an existing event in place when one is passed, which
     * must carry the same ID. A caller-supplied statement is used and left open, while one created
     * here is closed in finally. A missing row returns null and leaves any passed event unchanged.
     */
    static SBEvent load( SBdb sbdb, int evID, Statement statement, SBEvent event) throws SQLException    {
        if( event != null && event.getEvID() != evID)
            throw new IllegalArgumentException("Attempt to refresh sbEvent with incorrect ID");

        String sql = "SELECT name,spec_id,ev_type,generate,ev_extent,ev_desc,"+Audit.sqlFieldString();
        sql += " FROM "+sbdb.DBTableName("EVENTDIC")+" WHERE ev_id="+evID;
        Statement stmt;
        if( statement == null)
            stmt = sbdb.getDatabase().createStatement();
        else
            stmt = statement;
        try {
            Builder builder = new Builder();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if( rs.next() == false) return null;       // Event does not exist
            builder.name( rs.getString("name"));
            int specID = rs.getInt("spec_id");
            if( specID > 0) {
                builder.taxon(sbdb.getTaxon(specID));
            }
            String type = rs.getString("ev_type").trim();
            builder.isSingle( ! type.isEmpty() && type.charAt(0) =='S');
            String generate =  rs.getString("generate");
            builder.isGenerate(generate != null && ! generate.trim().isEmpty() && generate.trim().charAt(0)=='Y');
            builder.evExtent( SB.getDBChar(rs, "ev_extent"));
            builder.desc(rs.getString("ev_desc"));
            builder.audit(new Audit(rs));
            // The new-event path goes through build, so validate applies and can clear generate.
            if( event == null )   {
                event = builder.build(evID, sbdb);
                event.status = STORED;
                return event;
            }
            // The refresh path copies builder fields straight into the existing object without
            // validate and leaves its status as it was. setChanged flags the object for its
            // observers.
            event.name = builder.name;
            event.taxon = builder.taxon;
            event.isSingle = builder.isSingle;
            event.generate = builder.generate;
            event.evExtent = builder.evExtent;
            event.evDesc = builder.evDesc;
            event.audit = builder.audit;
            event.setChanged();
            return event;
        }
        finally {
            if(statement == null) stmt.close();
        }
    }

    public String statusString() {
        return toString();
    }

    @Override
    public String toString()    { return name;}

    /**
     * A linked event counts as stored, and the field itself is overwritten. The status therefore
     * stays STORED even if the link is cleared later.
     */
    public Color getStatus()    {                   // Stored status, a linked event counts as stored
        if(link != null)
            status = STORED;
        return status;
    }

    /**
     * Returns a new Date, so callers cannot change the audit's timestamp through the result.
     */
    Date        getUpdated()    {return new Date(audit.updated.getTime());}
    
    /**
     * Returns without an error when the name is unchanged (compared case-sensitively) or when
     * lookup finds a row with that name, compared case-insensitively. The literal false is boxed
     * to Boolean.FALSE, so lookup only checks rows whose generate is 'N'.
     */
    void updateName(String name) throws SQLException          {                // Update event name
        if( name.equals(this.name))
            return;
        if( lookup(sbdb, name, 0,false) != null)   { // Check for duplicate name
            return;
        }
        // sqlUpdate works on this copy. The copy replaces audit only after executeUpdate succeeds,
        // so a failed update leaves the held audit as it was.
        Audit temp = new Audit(audit);  // Audit info may need to be discarded
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET name=" + SB.DBString(name)+ ","+temp.sqlUpdate( sbdb, stmt, false);
        sql += " WHERE ev_id=" + evID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        finally {
            stmt.close();
        }
        // Memory changes only after the database update has succeeded.
        this.name = name;
        audit = temp;
        setChanged();
    }

    /**
     * Inserts the full row for a newly built event and needs a connected model and a positive ID.
     * The spec_id column and its value are added together only when there is a taxon. The type is
     * written as 'S' or 'R' and generate as 'Y' or 'N', and status becomes STORED only after the
     * insert returns.
     */
    private void storeDB() throws SQLException   {
        if( sbdb == null || sbdb.isConnected() == false)
            throw new IllegalStateException("Attempt to store SBEvent in unconnected data model");
        if( evID <= 0)
            throw new IllegalStateException("Attempt to store SBEvent with illegal evID: "+evID);
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "INSERT INTO " + sbdb.DBTableName("EVENTDIC") + " (ev_id," ;
            if( taxon != null)
                sql += "spec_id,";
            sql += "name,ev_type,generate,ev_extent,ev_desc,"+Audit.sqlFieldString()+") VALUES (" + evID + ",";
            if( taxon != null)
                sql += taxon.getSpecID()+",";
            sql += SB.DBString(name.trim()) + "," +
                        (isSingle ? "'S'" : "'R'") + "," +
                        (generate ? "'Y'" : "'N'") + "," +
                        SB.DBChar(evExtent)+","+
                        SB.DBString(evDesc)+","+
                        audit.sqlInsert( sbdb, stmt );
            sql += ")";
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        finally {
            stmt.close();
        }
            status = STORED;
    }

    /**
     * With a non-zero ID and a status of NOTSTORED or PARTSTORED, rewrites every column of the
     * existing row. spec_id becomes NULL when there is no taxon, and the updated audit copy
     * replaces audit once the statement succeeds.
     */
    public void store() throws SBException, SQLException  {    // Physically store in database
        if( evID != 0 &&
            (status == NOTSTORED || status == PARTSTORED) ) {       // Update existing record
            Statement stmt = sbdb.getDatabase().createStatement();
            Audit temp = new Audit(audit);  // Audit info may need to be discarded
            String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET ";
            sql += "spec_id="+(taxon != null ? taxon.getSpecID() : "NULL")+",";
            sql += "name=" + SB.DBString(name)+",";
            sql += "ev_type=" + (isSingle ? "'S'" : "'R'") + ",";
            sql += "generate=" + (generate ? "'Y'" : "'N'");
            sql += ",ev_extent=" + SB.DBChar(evExtent)+",ev_desc=" + SB.DBString(evDesc)+","+temp.sqlUpdate( sbdb, stmt, false);
            sql += " WHERE ev_id=" +evID ;
            stmt.executeUpdate(sbdb.modQuery(sql));
            stmt.close();
            status = STORED;
            audit = temp;
            return;
        }
        // A non-zero ID in any other status, such as STORED, needs no write.
        if( evID != 0) return;
        if( status == NOTSTORED) {
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "INSERT INTO " + sbdb.DBTableName("EVENTDIC") + " (ev_id,";
            if( taxon != null)
                sql += "spec_id,";
            sql +="name,ev_type,generate,ev_extent,ev_desc,"+Audit.sqlFieldString()+") VALUES (" + evID + "," ;
            if( taxon != null)
                sql += taxon.getSpecID() + ",";
            sql += SB.DBString(name.trim()) + "," +
                        (isSingle ? "'S'" : "'R'") + "," +
                        (generate ? "'Y'" : "'N'") + "," +
                        SB.DBChar(evExtent) + "," +
                        SB.DBString(evDesc)+","+
                        audit.sqlInsert( sbdb, stmt);
            sql += ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            stmt.close();
            status = STORED;
        }
    }

    /**
     * Builds the WHERE clause from the name, the species ID or both. It returns only the first
     * matching row, as a STORED event, or null when none matches.
     */
    static SBEvent lookup( SBdb sbdb, String name, int specID, Boolean generate) throws SQLException {
        // Look up by name and/or species ID, optionally restricted by generate flag (null = either)
        if( (name == null || name.isEmpty()) && specID <= 0)
            throw new IllegalArgumentException("Attempt to lookup event with no name or specID");
        String sql = "SELECT ev_id,name,spec_id,ev_type,generate,ev_extent,ev_desc,"+ Audit.sqlFieldString()+
                " FROM "+sbdb.DBTableName("EVENTDIC")+" WHERE ";
        if(name != null &&  ! name.isEmpty() )  {
            // Case-insensitive compare, keeping the micro sign as is
            sql += "ucase(name)="+SB.DBString(name.trim().toUpperCase().replace(
                    Character.toUpperCase('µ'),'µ'));
            // AND joins the two conditions only when both are present.
            if( specID > 0) sql += " AND ";
        }
        if( specID > 0)
            sql += " spec_id=" + specID;
        // The generate test always follows an earlier condition, because the precondition above
        // guarantees a name or a positive species ID. For example, lookup(db, "x", 0, true)
        // selects on ucase(name) equal to "X" AND generate='Y'.
        if( generate != null)
            sql += " AND generate="+(generate ? "'Y'" : "'N'");
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if( rs.next() == false) return null;       // Event does not exist
            Builder builder = new Builder();
            int ID = rs.getInt("ev_id");
            builder.name(rs.getString("name"));
            int speciesID = rs.getInt("spec_id");
            if( speciesID > 0)   {
                builder.taxon( sbdb.getTaxon(speciesID));
            }
            String type = rs.getString("ev_type").trim();
            builder.isSingle( ! type.isEmpty() && type.charAt(0) =='S');
            String gen =  rs.getString("generate");
            builder.isGenerate(gen != null && ! gen.trim().isEmpty() && gen.trim().charAt(0)=='Y');
            builder.evExtent( SB.getDBChar(rs, "ev_extent"));
            builder.desc(rs.getString("ev_desc"));
            builder.audit(new Audit(rs));
            SBEvent event = builder.build(ID, sbdb);
            event.status = STORED;
            return event;           // First matching record only
        }
        finally {
            stmt.close();
        }
    }
    
    /**
     * The count matches the well rows that updateSingle(true) deletes, so it can be shown before that
     * call. A single event, or a request to change to paired, returns 0 without a query.
     */
    public int     getSingleUpdates( boolean changeToSingle) throws SQLException   {  // Get number of base occurrences removed if changed to single; 0 if no change in type
        int count = 0;
        // Only a change from paired to single removes rows, namely the 'L' occurrences in EVENTS.
        // A single event, or a request for paired, keeps count at 0.
        if( isSingle == false && changeToSingle)    {
            String sql = "SELECT count(ev_id) as nOcc FROM "+sbdb.DBTableName("EVENTS")+
                    " WHERE ev_id="+evID+" AND ev_type='L'";      // Find base-events for current event
            Statement stmt = sbdb.getDatabase().createStatement();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if( rs.next() == true) count = rs.getInt("nOcc");
            stmt.close();
        }
        return count;
    }
    
    /**
     * Returns at once when the type would not change. Going to single deletes base ('L')
     * occurrences from EVENTS and CMPSTDEV, then blanks ev_type on the rows that remain. Going to
     * paired sets every occurrence to 'F', so all existing occurrences become tops. The dictionary
     * row gets 'S' or 'R'.
     */
    public void     updateSingle( boolean changeToSingle) throws SQLException  {      // Specify single or paired events; paired are top-base in nature
        if( isSingle == true && changeToSingle == true) return; // Nothing to change
        if( isSingle == false && changeToSingle == false) return;
        Statement stmt = sbdb.getDatabase().createStatement();
        // The deletes must run before the ev_type updates, because after those updates the base
        // rows no longer carry 'L' and could not be picked out.
        if(changeToSingle)  {
            String sql = "DELETE FROM "+sbdb.DBTableName("EVENTS")+" WHERE ev_id="+evID+" AND ev_type='L'";
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM "+sbdb.DBTableName("CMPSTDEV")+" WHERE ev_id="+evID+" AND ev_type='L'";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        // Example: a paired event changed to single keeps its former 'F' rows with ev_type ' ',
        // while a single event changed to paired has all its rows set to 'F'.
        String sql = "UPDATE "+sbdb.DBTableName("EVENTS")+" SET ev_type='"+(changeToSingle ? " " : "F")+"',";
        sql += audit.sqlUpdate( sbdb, stmt,false);
        sql += " WHERE ev_id="+evID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE "+sbdb.DBTableName("EVENTDIC")+" SET ev_type='"+(changeToSingle ? "S" : "R")+"',";
        sql += audit.sqlUpdate( sbdb, stmt,false);
        sql += " WHERE ev_id="+evID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        sql = "UPDATE "+sbdb.DBTableName("CMPSTDEV")+" SET ev_type='"+(changeToSingle ? " " : "F")+"',";
        sql += audit.sqlUpdate( sbdb, stmt,false);
        sql += " WHERE ev_id="+evID;
        stmt.executeUpdate(sbdb.modQuery(sql));
        stmt.close();
        isSingle = changeToSingle;
        // Commits the deletes and all three updates explicitly, after the in-memory flag has
        // changed.
        sbdb.getDatabase().commit();
        setChanged();
    }

    /**
     * Check that setting generate is valid, only one generate event is allowed per taxon
     */
    void checkGenerateUnique(Taxon taxon) throws GenerateUniqueException, SQLException {
        // A null taxon means there is nothing to clash with. Otherwise other events, excluding
        // this ID, for the same taxon with generate='Y' are queried, and the first name found is
        // reported in the exception.
        if( taxon == null) return;
        Statement stmt = sbdb.getDatabase().createStatement();
        // Check existing generate events for same taxon
        String sql = "SELECT name FROM "+sbdb.DBTableName("EVENTDIC") + " WHERE ev_id <> "+evID+" AND spec_id="+taxon.getSpecID()+" AND generate='Y'";
        String existingName = null;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if( rs.next() ) {
                existingName = rs.getString("name").trim();
            }
        }
        finally {
            stmt.close();
        }
        if( existingName != null) {
            throw new GenerateUniqueException( "Cannot set 'generate' attribute, currently set for event: "+existingName);
        }
    }
    /**
     * Removes the occurrence rows from EVENTS and CMPSTDEV before the dictionary row, so no
     * occurrence is left pointing at an ID that no longer exists. The object's fields and status
     * are left as they were.
     */
    void delete() throws SQLException   {                           // Remove from database
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql;
        try {
            sql = "DELETE FROM "+sbdb.DBTableName("EVENTS") +" WHERE ev_id="+evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM "+sbdb.DBTableName("CMPSTDEV") +" WHERE ev_id="+evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM "+sbdb.DBTableName("EVENTDIC")+" WHERE ev_id="+evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        finally {
            stmt.close();
        }
        setChanged();
    }

    @Override
    public int compareTo(Object rhsObj) {
        SBEvent rhs = (SBEvent) rhsObj;
        String s1 = name;
        String s2 = rhs.name;
        if( taxon != null) {
            s1 = taxon.toString(false, false);
        }
        if( rhs.taxon != null) {
            s2 = rhs.taxon.toString(false,false);
        }
        return s1.compareTo(s2);
    }

    public int      getEvID() { return evID; }                                   // Get database ID
    public Audit    getAudit() {return new Audit(audit);}                                 // Return a copy
    /**
     * Returns 0 when no taxon is attached.
     */
    public int      getSpecID() {
        if( taxon != null)
            return taxon.getSpecID();
        else
            return 0;
    }                             // Get database ID for associated taxon, 0 if none
    public String  getName() { return name; }                                 // Get name for this event
    public String  getDictionaryName() {
        if( taxon != null && taxon.toString().equals(name))
            return "";
        return name;
    }  // Empty if the name is just the taxon name
    public boolean  isSingle() {return isSingle;}       // Whether single type or paired (top-base) event
    public boolean  isGenerate() {return generate;}
    public int      getCreator() {return audit.creator;}
    public String      getEvDesc() {return evDesc;}
    public Taxon getTaxon() {return taxon;}

    /**
     * -1 marks the count as not loaded yet, and refresh forces a new query. count(samp_id) skips
     * rows whose samp_id is NULL. The cache is zeroed before the query, so a query that throws
     * leaves 0 cached for later calls without refresh.
     */
    public int     getNoccs( boolean refresh) throws SQLException {               // Number of stored well occurrences for this event, cached
        if( nOccs < 0 || refresh == true)   {
            nOccs = 0;
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "SELECT count(samp_id) AS nOccs FROM "+sbdb.DBTableName("EVENTS")+" WHERE ev_id="+evID;
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if( rs.next()) {
                    nOccs = rs.getInt("nOccs");
                }
            }
            finally {
                stmt.close();
            }
        }
        return nOccs;
    }
    /**
     * Not cached: each call runs a new count over CMPSTDEV for this ID.
     */
    public int     getNcmpStdOccs() throws SQLException    {      // Number of composite standard occurrences
        int n = 0;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(std_id) AS nOccs FROM "+sbdb.DBTableName("CMPSTDEV")+" WHERE ev_id="+evID;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if( rs.next())       n = rs.getInt("nOccs");
        }
        finally {
            stmt.close();
        }
        return n;
    }
    /**
     * Inner-joins EVENTS with INTERP, WELL_IDENT and WELLS, so occurrences without a matching
     * interpretation or well identity are left out. Each row gets a new Sample built from the well
     * ID, sample ID and section type, with its display units set from the well.
     */
    public List<WellEventQueryResult>  getWellOccs() throws SQLException, SBException {              // Collect well occurrences in list
        List<WellEventQueryResult> results = new LinkedList<>();
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT e.well_id,e.interp_id,i.descrip,e.samp_id,e.ev_type,w.well_name,w.units,w.type FROM ";
        sql += sbdb.DBTableName("EVENTS")+" e,"+sbdb.DBTableName("INTERP")+" i,"+
                sbdb.DBTableName("WELLS")+" w,"+
                sbdb.DBTableName("WELL_IDENT")+" wi";
        sql += " WHERE e.ev_id="+evID+ " AND e.interp_id=i.interp_id"+
                " AND e.well_id=wi.well_id AND wi.well_code=w.well_code";
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            WellEventQueryResult result;
            while( rs.next()) {
                int wellID = rs.getInt("well_id");
                int interpID = rs.getInt("interp_id");
                String interpName = rs.getString("descrip");
                int sampID = rs.getInt("samp_id");
                char eventOccType = SB.getDBChar(rs, "ev_type");
                String wellName = rs.getString("well_name");
                char units = SB.getDBChar(rs, "units");
                char sectionType = SB.getDBChar(rs,"type");
                Sample sample = new Sample(sbdb, wellID, sampID, sectionType);
                sample.displayUnits = units;
                result = new WellEventQueryResult(wellID, interpID, eventOccType,wellName, interpName, sample);
                results.add(result);
            }
        }
        finally {
            stmt.close();
        }
        return results;
    }
    /**
     * Each CMPSTDEV row for this ID is joined to its standard name, and the stored ev_type is
     * mapped through EventType.getType. A blank type therefore becomes SINGLE, "L" becomes BASE
     * and "F" becomes TOP.
     */
    public List<CmpstdEventQueryResult>  getCmpstdOccs() throws SQLException   {            // Collect composite standard occurrences in list
        List<CmpstdEventQueryResult> results = new LinkedList<>();
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT c.std_id, c.ev_type, c.csu, s.name FROM ";
        sql += sbdb.DBTableName("CMPSTDEV")+" c,"+sbdb.DBTableName("CMPSTD")+" s";
        sql += " WHERE ev_id="+evID+" AND c.std_id=s.std_id";
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            CmpstdEventQueryResult result;
            EventType evType;
            while( rs.next())   {
                int stdID = rs.getInt("std_id");
                evType = EventType.getType(rs.getString("ev_type"));
                double csu = rs.getDouble("csu");
                String csname = rs.getString("name");
                result = new CmpstdEventQueryResult(stdID, evType, csu,csname);
                results.add(result);
            }
        }
        finally {
            stmt.close();
        }
        return results;

    }
    // Independent links maintained for corresponding event in other databases
    public SBEvent getLink()  {return link;}    // Get event in other database matched to this one
    public void setLink(SBEvent link) {this.link = link;}
    /**
     * Allowed only on an unconnected model, meaning a copy being matched against db. It matches by
     * name and single/paired type, replaces any earlier link, including with null when nothing
     * matches, and marks the event STORED on a hit.
     */
    public void findLink( SBdb db) throws SQLException {      // Find matching event in database db
        // raises exception if invoked on a connected database
        if( sbdb.isConnected() )
            throw new IllegalStateException("Attempt to match database SBEvent");
        assert sbdb != db;

        link = db.getSBEvent(name, isSingle);
        if( link != null) status = STORED;
    }

    /**
     * Keeps an existing link and returns false. Otherwise it matches by name alone and takes over
     * the linked event's type when it differs, returning true in that case. For example, a paired
     * event linked to a single one becomes single and returns true.
     */
    public boolean findLinkAnyType( SBdb db) throws SQLException, SBException  {      // Find matching event in database db, any type; true if type was switched
        // raises exception if invoked on a connected database
        if( sbdb.isConnected() )
            throw new IllegalStateException("Attempt to match database SBEvent");
        assert sbdb != db;

        boolean switchedType = false;
        if( link != null) return false;     // Already linked
        link = db.getSBEvent(name);
        if( link == null)   return false;
        status = STORED;
        if( link.isSingle != isSingle)  {
            isSingle = link.isSingle;   // Take over type from linked event
            switchedType = true;
        }
        return switchedType;
    }
    /**
     * Same checks as the name match, but it looks the event up by an explicit ID in db.
     */
    public void findLink( SBdb db, int evID) throws SQLException {      // Find matching event in database db using explicit evID
        // raises exception if invoked on a connected database
        if( sbdb.isConnected() )
            throw new IllegalStateException("Attempt to match database SBEvent");
        assert sbdb != db;

        link = db.getSBEvent(evID);
        if( link != null) status = STORED;
    }

    /**
     * On a connected model it validates the builder, which can clear generate, and checks
     * uniqueness only when generate goes from false to true. It then rewrites the row. On an
     * unconnected model only the fields change. The audit comes from a copy of the builder's
     * audit.
     */
    void update( SBEvent.Builder builder) throws SQLException, GenerateUniqueException {
        Audit temp = new Audit(builder.audit);  // Update audit info
        GenerateUniqueException ex = null;
        if( sbdb.isConnected() ) {
            builder.validate( evID, sbdb);
            if( builder.generate && this.generate == false) { // changing from false to true
                try {
                    checkGenerateUnique(builder.taxon);
                }
                catch( GenerateUniqueException e) {
                    // On a clash the row is still written, with generate off, and the exception is
                    // held back.
                    builder.isGenerate(false);  // Store without generate, then rethrow
                    ex = e;
                }
            }
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET ";
            sql += "spec_id="+(builder.getTaxon() == null ? "NULL" : builder.getTaxon().getSpecID())+",";
            sql += "name=" + SB.DBString(builder.getName()) + ",";
            sql += "ev_type=" + (builder.isSingle() ? "'S'" : "'R'") + ",";
            sql += "generate=" + (builder.isGenerate() ? "'Y'" : "'N'") + ",";
            sql += "ev_extent=" + SB.DBChar(builder.getExtent()) + ",";
            sql += "ev_desc=" + SB.DBString(builder.getDesc())+","+temp.sqlUpdate( sbdb, stmt, false);
            sql += " WHERE ev_id=" +evID ;
            try {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            finally {
                stmt.close();
            }
        }
        name = builder.name;
        taxon = builder.taxon;
        isSingle = builder.isSingle;
        generate = builder.generate;
        evExtent = builder.evExtent;
        evDesc = builder.evDesc;
        audit = temp;
        status = STORED;
        // The exception is thrown only after the fields and status match what was written, so
        // memory and database agree.
        if( ex != null) throw ex;
    }

    /**
     * Unchanged values return at once, and uniqueness is checked only when turning generate on.
     * Only generate and the audit columns are written, and sqlUpdate receives the event's own
     * audit, not a copy.
     */
    public void setGenerate( boolean newGenerate) throws SBEvent.GenerateUniqueException, SQLException {     // Store generate flag
        if( this.generate == newGenerate)   return;
        if(newGenerate) {
            checkGenerateUnique(taxon);
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET ";
        sql += "generate=" + (newGenerate ? "'Y'" : "'N'") + ",";
        sql += audit.sqlUpdate( sbdb, stmt, false);
        sql += " WHERE ev_id=" +evID ;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        finally {
            stmt.close();
        }
        generate = newGenerate;
    }

    /**
     * The name is upper-cased with the micro sign kept, and single quotes are doubled to fit
     * inside the quoted SQL literal. Any '%' switches to LIKE, otherwise equality is used. Each
     * matching ID is resolved through sbdb.getSBEvent. For example, "ab%" becomes ucase(name) like
     * 'AB%'.
     */
    public static List<SBEvent> search(SBdb sbdb, String name) throws SQLException, SBException  {     // Find matches
        // if name contains '%' characters it is treated as a wildcard search; case is ignored
        name = name.toUpperCase().replace(Character.toUpperCase('µ'),'µ');
        name = name.replace("'", "''");
        String sql = "SELECT ev_id FROM "+sbdb.DBTableName("EVENTDIC")+" WHERE ";
        if( name.indexOf('%') >= 0) {
            // Wildcard search
            name = name.replace("[","[[]");
            sql += "ucase(name) like '"+name+"'";
        }
        else   {
            sql +="ucase(name)='"+name+"'";
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        List<SBEvent> resultList = new LinkedList<>();
        try {
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        SBEvent event;
        while( rs.next() ) {
            event = sbdb.getSBEvent(rs.getInt("ev_id"));
            resultList.add(event);
        }
        }
        finally {
            stmt.close();
        }
        return resultList;
    }

    /**
     * Joins the species IDs with OR. For example, {3,7} gives "spec_id=3 OR spec_id=7", and each
     * matching ID is resolved through sbdb.getSBEvent.
     */
    public static List<SBEvent> search(SBdb sbdb, int[] specIDs) throws SQLException, SBException  {
        String sql = "SELECT ev_id FROM "+sbdb.DBTableName("EVENTDIC")+" WHERE spec_id=";
        for( int i=0; i<specIDs.length; i++) {
            if( i > 0)
                sql += " OR spec_id=";
            sql += specIDs[i];
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs;
        List<SBEvent>   resultList = new LinkedList<>();
        SBEvent event;
        try {
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while( rs.next() ) {
                event = sbdb.getSBEvent(rs.getInt("ev_id"));
                resultList.add(event);
            }
        }
        finally {
            stmt.close();
        }
        return resultList;
    }


    /**
     * Thrown when a second event for the same taxon would get generate set. update and setGenerate
     * pass it on to the caller.
     */
    public static class GenerateUniqueException extends SBException {
        public GenerateUniqueException( String msg) {
            super(msg);
        }
    }

    /**
     * Set analyst for a dictionary event; only allowed when the data model is not connected to a database.
     * @param newAnalyst user to set as analyst
     */
    void setAnalyst( Userdef newAnalyst) throws SQLException, SBException {
        if( sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set analyst on connected database for dictionary event: "+this);
        audit.setAnalyst( newAnalyst.getUsrID());
    }
    /**
     * Check database for events to merge, event is generated from well data and 'generate' = N.
     * When found:
     * <ul>
     *     <li>Check usage, both well and composite standard events</li>
     *     <li>If used, look up other event by name and species ID for matching event with 'generate' = Y</li>
     *     <li>If not found, log message and continue</li>
     *     <li>If found, update events and composite standard events that reference it to refer to new event</li>
     *     <li>Delete the event</li>
     * </ul>
     * Logs processed events and encountered problems. Log filename is "StrataBugs Event Merge Log.txt"
     * @param db  Database to process
     * @return Number of events deleted
     */
    public static int autoMerge( SBdb db) throws SQLException, IOException {
        int nEvents = 0;
        String fileName = "StrataBugs Event Merge Log.txt";
        File file = new File(fileName);
        // The log is a relative path, so it lands in the working directory, and FileWriter without
        // append replaces any earlier log.
        BufferedWriter out = new BufferedWriter((new FileWriter(file)));
        System.out.println("Opened output file: "+file.getPath());
        out.write( "\nStrataBugs event merge log: "+new Date()+'\n');
        String sql;
        // The outer result set stays open on stmt while stmt2 runs the counts, lookups and
        // updates. Running those on stmt would close rs, because executing on a JDBC statement
        // closes its current result set.
        Statement stmt = db.getDatabase().createStatement();
        Statement stmt2 = db.getDatabase().createStatement();
        sql = "SELECT ev_id, spec_id, name FROM "+db.DBTableName("EVENTDIC")+
                " WHERE ev_desc='Generated from well data' AND generate='N'";
        ResultSet rs = stmt.executeQuery(sql);
        while( rs.next()) {
            int evID = rs.getInt("ev_id");
            int specID = rs.getInt("spec_id");
            String name = rs.getString("name");
            out.write('\n'+"Processing event: "+evID+" : "+name);

            sql = "SELECT count(*) AS nEvents FROM "+db.DBTableName("EVENTS")+" WHERE ev_id="+evID;
            ResultSet rs2;
            rs2 = stmt2.executeQuery(sql);
            int nWellEvents=0;
            if( rs2.next() == true) {
                nWellEvents = rs2.getInt("nEvents");
            }
            rs2.close();

            sql = "SELECT count(*) AS nEvents FROM "+db.DBTableName("CMPSTDEV")+" WHERE ev_id="+evID;
            rs2 = stmt2.executeQuery(sql);
            int nCmpStdEv =0;
            if( rs2.next() == true) {
                nCmpStdEv = rs2.getInt("nEvents");
            }
            rs2.close();
            out.write('\n'+"Event occurs: "+nWellEvents+" in wells and "+nCmpStdEv+" in Composite Standards");
            // An event with no occurrences skips the retargeting and goes straight to the delete
            // below.
            if(nWellEvents + nCmpStdEv > 0 )   { // It's actually being used somewhere
                // Find target event with the same name and taxon and 'generate' set
                sql = "SELECT ev_id FROM "+db.DBTableName("EVENTDIC")+
                        " WHERE name="+SB.DBString(name)+" AND spec_id="+specID+" AND generate='Y'";
                rs2 = stmt2.executeQuery(sql);
                int targetID = 0;
                if( rs2.next() == true) {
                    targetID = rs2.getInt("ev_id");
                }
                rs2.close();
                if( targetID == 0) {
                    out.write('\n'+"No target event found"+" ******");
                    // Without a target the used event is left in place and is not counted.
                    continue;
                }
                out.write('\n'+"Target event found is: "+targetID);

                if( nWellEvents > 0) {
                    sql = "UPDATE "+db.DBTableName("EVENTS")+" SET ev_id="+targetID+" WHERE ev_id="+evID;

                    int nRows;
                    try {
                        nRows = stmt2.executeUpdate(sql);
                        out.write('\n'+ "Number of well events updated " +nRows);

                    }
                    catch( SQLException sqlex) {
                        out.write('\n'+"Can't update well events due to: "+sqlex.toString());
                        // A failed update skips the delete for this event.
                        continue;
                    }
                }
                if( nCmpStdEv > 0) {
                    sql = "UPDATE "+db.DBTableName("CMPSTDEV")+" SET ev_id="+targetID+" WHERE ev_id="+evID;
                    int nRows;
                    try {
                        nRows = stmt2.executeUpdate(sql);
                        out.write('\n'+ "Number of composite standard events updated " +nRows);
                    }
                    catch( SQLException sqlex) {
                        out.write('\n'+"Can't update composite standard events due to: "+sqlex.toString());
                        // When this fails after the well update succeeded, the well rows already
                        // point at the target, and the event itself stays.
                        continue;
                    }
                }
            }
            // Reached for unused events and after every needed retarget has succeeded. nEvents
            // counts only deletes that removed a row.
            sql = "DELETE FROM "+db.DBTableName("EVENTDIC")+" WHERE ev_id="+evID;
            int nRows = stmt2.executeUpdate(sql);
            if( nRows > 0)   {
                out.write('\n'+"..Deleted.");
                nEvents++;
            }
        }
        out.close();
        return nEvents;
    }

}
