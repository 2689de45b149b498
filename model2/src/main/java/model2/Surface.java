package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An IGD scheme will contain a number of surfaces.  This class is similar
 * to IGDUnit except it includes surfaces which occur between units.  Surfaces
 * are linked to the scheme interactively -- it is up to the user to verify
 * that their age is correct.
 */

public class Surface implements SortEntry,SbugsStatus,Comparable,SurfaceBase
{
    private final SBdb db;
    private final int schID;
    /**
     * ID of this Surface in the database.
     */
    private final int surfaceID;
    /**
     * Name of this surface (e.g. "B-Unit").
     */
    private String name="";
    /**
     * Age in Ma.
     */
    private double age;
    /**
     * Interpolated age of this surface.  Equal to age when age is set;
     * otherwise derived from the upper and lower ages of the unit with the
     * same name according to the surface type: SB uses the lower age, MFS
     * lies one third of the way from the upper to the lower age, and other
     * types lie two thirds of the way.
     */
    private double interpAge;
    private SurfaceType type=SurfaceType.getDefault();
    /**
     * Audit info for this unit.
     */
    private Audit audit=new Audit();
    /**
     * Status of this surface in the SBugs context.
     */
    private Color status=UNKNOWN;
    /**
     * The number of occurrences of this surface in connected
     * database.
     */
    private int nOccs=-1;
    /**
     * Link to corresponding FBMS model surface (note that the age of the FBMS
     * surface may differ from this surface).
     */
    private Surface link=null;

    /**
     * Store the surface described by a Builder and return it.
     *
     * @param builder Builder object describing the surface.
     * @param schID The ID of the parent scheme.
     * @return Surface object created from builder.
     * @throws SQLException If a database error occurs.
     */
    public static Surface convert(Builder builder,int schID) throws SQLException
    {
        //store the unit to the database...
        builder.status=NOTSTORED;
        try {
            return builder.store(schID);
        } catch(SBException sbe) {
            // SBException is rethrown unchecked, so callers handle only SQLException.
            throw new IllegalStateException("An unexpected error occurred: "+
                                                                                    sbe.getMessage());
        }
    }

    /**
     * Construct a surface based on surfaceID.
     *
     * @param sbdb The database model.
     * @param surfaceID The surface_id to query for.
     */
    private Surface(SBdb sbdb,int surfaceID) throws SQLException, SBException
    {
        db=sbdb;
        Statement stmt=db.getDatabase().createStatement();
        String sql="SELECT sch_id,age,name,type,"+
                   Audit.sqlFieldString()+" FROM "+db.DBTableName("surface")+
                   " WHERE surface_id="+surfaceID;
        try {
            ResultSet rs=stmt.executeQuery(db.modQuery(sql));
            // An unknown ID throws here, so no partly filled surface escapes. The finally block
            // still closes the statement.
            if(!rs.next())throw new SBException("No surface found with ID: "+surfaceID);
            //table fields: 0:surface_id 1:sch_id 2:age 3:name 4:type
            schID=rs.getInt("sch_id");
            this.surfaceID=surfaceID;
            age=rs.getDouble("age");
            name=rs.getString("name");
            // Type is stored as the SurfaceType ordinal, so the order of the enum constants is
            // part of the stored data. An ordinal outside the constants throws
            // ArrayIndexOutOfBoundsException.
            type=SurfaceType.values()[rs.getInt("type")];
            audit=new Audit(rs);
            status=STORED;
            // This must come after age, name, type and schID are set, because it reads them. It
            // reuses stmt, and executing a new query on a statement closes rs, so every read from
            // rs has to happen first.
            setInterpAge(stmt);
        } finally {
            stmt.close();
        }
    }

    /**
     * Initialize a new Surface based on an XML element.
     *
     * @param ws The database model.
     * @param xml The JDOM element describing this surface.
     * @throws ParseException If a critical error occurs while parsing.
     * @throws SQLException If a database error occurs.
     * @throws SBException If a data inconsistency is detected in connected database.
     */
    Surface(SBdb ws,int schID,Element xml) throws ParseException, SQLException, SBException
    {
        this.schID=schID;
        db=ws;
        String strg;
        // SurfaceID is the only required element, and a non-numeric value throws
        // NumberFormatException. Missing name, type or age keep their defaults.
        if((strg=xml.getChildTextNormalize("SurfaceID"))!=null)surfaceID=Integer.parseInt(strg);
        else throw new IllegalStateException("Cannot parse Surface with no surface ID");
        if((strg=xml.getChildTextNormalize("Name"))!=null)name=strg;
        if((strg=xml.getChildTextNormalize("Type"))!=null)type=SurfaceType.parseType(strg, SurfaceType.getDefault());
        if((strg=xml.getChildTextNormalize("Age"))!=null)age=Double.parseDouble(strg);
        Element el=xml.getChild("Audit");
        if(el!=null)audit=new Audit(ws,el);
        else System.out.println("Warning: no audit info for IGDUnit: "+this);
        // interpAge is not set here, so a surface parsed without an age reports age 0.
        status=NOTSTORED;
    }

    /**
     * Only valid for FBMS model.  Copy name, type, and age from the link.
     * @throws SQLException
     */
    public void copyLink() throws SQLException
    {
        // This works only on a model that is not connected to a database.
        if(db.isConnected())throw new IllegalStateException("Attempt to copy link in database surface");
        // Only a conflicting link is copied. For any other status, or with no link, nothing
        // changes.
        if(link==null||status!=CONFLICT)return;
        name=link.getName();
        type=link.type;
        age=link.getAge();
        status=STORED;
    }

    public Surface getLink()
    {
        return link;
    }
    public void setLink(Surface link)
    {
        this.link=link;
        if(link!=null) {
            status=STORED;
            // Linking marks STORED unless the name (ignoring case), the type or the age differ. An
            // age difference above 0.001 Ma marks CONFLICT, so 10.0 against 10.0005 agrees but
            // 10.0 against 10.002 conflicts. Clearing the link marks NOTSTORED.
            if(!name.equalsIgnoreCase(link.getName())||type!=link.type||Math.abs(age-link.getAge())>1E-3)status=CONFLICT;
        } else status=NOTSTORED;
    }

    /**
     * Return the default index number of the tract corresponding to
     * this surface.
     *
     * @return The default value for this tract (HST=4, LST=2, MFS=3), or 3 if
     * this surface is SurfaceType.CC
     */
    public int getBndDefault()
    {
        // SB maps to 4, TS to 2, and MFS and CC to 3.
        switch(type) {
            case SB:return 4;
            case TS:return 2;
            default:return 3;
        }
    }
    private void setInterpAge(Statement stmt) throws SQLException
    {
        interpAge=age;
        // An age below 1E-7 counts as unknown, and the age is taken from the igd_dict row with the
        // same name. For u_age 10 and l_age 16: SB gives 16, MFS gives 12 (10+6/3), and TS or CC
        // give 14 (10+6*2/3). With no row, interpAge stays at the zero age.
        if(interpAge<1E-7f) {
            String sql="SELECT u_age,l_age FROM "+db.DBTableName("igd_dict")+
                       " WHERE sch_id="+schID+" AND name="+SB.DBString(getName());
            ResultSet rs2=stmt.executeQuery(db.modQuery(sql));
            if(rs2.next()) {
                double uAge=rs2.getDouble("u_age"),lAge=rs2.getDouble("l_age");
                if(type==SurfaceType.SB)interpAge=lAge;
                else if(type==SurfaceType.MFS)interpAge=uAge+(lAge-uAge)/3;
                else interpAge=uAge+(lAge-uAge)*2/3;
            }
        }
    }

    /**
     * Store this surface in the database, inserting it if it is not yet
     * stored and updating it otherwise.  Throws if the database is not
     * connected.
     */
    public void store() throws SQLException
    {
        // A stored surface is skipped. NOTSTORED inserts a row, and any other status, such as
        // CONFLICT, updates the existing row.
        if(status==STORED)return;
        if(!db.isConnected())throw new IllegalStateException("Attempt to store workspace Surface");
        if(status==NOTSTORED) //inserting a new row
            storeDB();
        else updateDB();
    }
    final void storeDB() throws SQLException
    {
        Statement stmt=db.getDatabase().createStatement();
        // surfaceID must already be assigned. The values from audit.sqlInsert must follow the
        // column order of Audit.sqlFieldString.
        String sql="INSERT INTO "+db.DBTableName("surface")+
                " (surface_id,sch_id,age,name,type,"+Audit.sqlFieldString()+
                ") VALUES ("+surfaceID+","+schID+","+age+","+SB.DBString(name)+","+
                type.ordinal()+","+audit.sqlInsert(db,stmt)+")";
        try {
            stmt.executeUpdate(db.modQuery(sql));
        } finally {
            stmt.close();
        }
        stmt.close();
        // Status changes only if the insert did not throw.
        status=STORED;
    }
    private void updateDB() throws SQLException
    {
        Statement stmt=db.getDatabase().createStatement();
        String sql="UPDATE "+db.DBTableName("surface")+" SET"+
                " age="+age+
                ",name="+SB.DBString(name)+
                ",type="+type.ordinal()+
                ","+audit.sqlUpdate(db,stmt,false)+
                " WHERE surface_id="+surfaceID;
        try {
            stmt.executeUpdate(db.modQuery(sql));
        } finally {
            stmt.close();
        }
        stmt.close();
        status=STORED;
    }
    private void update(Builder rhs) throws SQLException, SBException
    {
        Statement stmt=db.getDatabase().createStatement();
        String sql="UPDATE "+db.DBTableName("surface")+" SET"+
                " age="+rhs.age+
                ",name="+SB.DBString(rhs.name)+
                ",type="+rhs.type.ordinal()+
                ","+audit.sqlUpdate(db,stmt,false)+
                " WHERE surface_id="+surfaceID;
        try {
            // In-memory fields are copied only after exactly one row changed. A failed update
            // therefore leaves this object untouched. Zero rows means no row with this surface_id
            // exists.
            int nUpdated=stmt.executeUpdate(db.modQuery(sql));
            if(nUpdated!=1) throw new SBException("Could not update surface: "+rhs.name);
        } finally {
            stmt.close();
        }
        name=rhs.getName();
        type=rhs.type;
        age=rhs.age;
        status=STORED;
    }
    /**
     * If 'surface' argument is null, or if it is non-null and its ID is
     * the same as the ID of the requested surface, then return a surface from
     * surfaceID or update values of the 'surface' argument from
     * the database. If ID != 'surface' ID, throws.
     *
     * @param sbdb The database model.
     * @param surfaceID The surface_id to load.
     * @param surface The object to refresh, or null.
     * @return The refreshed or newly loaded surface.
     * @throws SQLException If database error occurs.
     * @throws SBException If no surface with the ID exists.
     */
    private static Surface load(SBdb sbdb,int surfaceID,Surface surface) throws SQLException, SBException
    {
        if(surface!=null&&surface.getSurfaceID()!=surfaceID) throw new IllegalArgumentException("Attempt to refresh surface with incorrect ID");
        // The row is always reread; a refresh then copies the fields plus a duplicate of the
        // audit.
        final Surface temp=new Surface(sbdb,surfaceID);
        if(surface!=null) {
            surface.age=temp.age;
            surface.name=temp.name;
            surface.type=temp.type;
            surface.audit=new Audit(temp.audit);
        } else surface=temp;
        return surface;
    }

    /**
     * Refresh this list of surfaces.  Surfaces which have been updated will
     * have fields updated, new surfaces are inserted and deleted surfaces are
     * removed from the list.  A modified surface is returned (otherwise null
     * is returned if no surfaces are modified).
     * @param stmt Active Statement object.
     * @param SB Database object.
     * @param schID ID of the scheme to refresh.
     * @param surfaces The list of surfaces to refresh.
     * @return A modified surface or null if none changed.
     * @throws SQLException If a database error occurs.
     * @throws SBException IF an SBException occurs
     * */
    static Surface refresh(Statement stmt,SBdb SB,int schID,List<Surface> surfaces) throws SQLException, SBException
    {
        String sql="SELECT surface_id,updated FROM "+SB.DBTableName("surface")+
                   " WHERE sch_id="+schID;
        sql=SB.modQuery(sql);
        ResultSet rs=stmt.executeQuery(sql);
        // If several surfaces changed or were added, the last one seen is returned. A removed
        // surface is returned only when nothing was loaded or added.
        Surface notifier=null;
        final HashSet<Integer> keys=new HashSet<>();
        while(rs.next()) {
            boolean found;
            final int key=rs.getInt("surface_id");
            keys.add(key);
            final Date time=rs.getTimestamp("updated");
            found=false;
            for(Surface o:surfaces)
                if(o.getSurfaceID()==key) {
                    found=true;
                    // A null timestamp never triggers a reload. A reload copies age, name, type
                    // and audit only, so status, link, nOccs and interpAge keep their values.
                    if(time!=null&&time.after(o.audit.updated)) notifier=load(SB,key,o);
                    break;
                }
            if(!found) {
                //new unit found in database.
                notifier=load(SB,key,null);
                notifier.status=STORED;
                insert(surfaces,(Surface)notifier);
            }
        }
        // After the loop every database row is in the list, so a list longer than the key set
        // means some entries were deleted from the table.
        if(keys.size()<surfaces.size())
            for(final Iterator<Surface> it=surfaces.iterator();it.hasNext();) {
                final Surface o=it.next();
                if(!keys.contains(o.getSurfaceID())) {
                    // Removing through the iterator avoids ConcurrentModificationException from
                    // the enclosing loop.
                    it.remove();
                    if(notifier==null)notifier=o;
                }
            }
        return notifier;
    }

    /**
     * Load the surfaces of a scheme into the specified list.
     * @param db The database model.
     * @param schID ID of the scheme.
     * @param surfaces The list the loaded surfaces are inserted into.
     * @param scheme Parent scheme (required to determine interpolated ages).
     * @throws SQLException If a database error occurs.
     */
    static void load(SBdb db,int schID,List<Surface> surfaces,IGDScheme scheme) throws SQLException
    {
        Statement stmt=db.getDatabase().createStatement();
        // Interpolated ages come from the scheme's units in memory rather than from igd_dict, so
        // no second query is needed.
        String sql="SELECT age,name,type,"+Audit.sqlFieldString()+",surface_id"+
                   " FROM "+db.DBTableName("surface")+" WHERE sch_id="+schID+" ORDER BY surface_id";
        try {
            ResultSet rs=stmt.executeQuery(db.modQuery(sql));
            while(rs.next()) {
                Builder builder=new Builder(db);
                builder.age(rs.getDouble("age"));
                builder.name(rs.getString("name"));
                builder.type(SurfaceType.values()[rs.getInt("type")]);
                builder.audit(new Audit(rs)).status(STORED);
                Surface surface=builder.build(rs.getInt("surface_id"),schID);
                surface.interpAge=surface.age;
                IGDUnit unit=scheme.findUnit(surface.getName());
                // Only surfaces without a stored age and with a unit of the same name are
                // interpolated. Otherwise interpAge equals age.
                if(surface.interpAge<1E-7f && unit!=null) {
                	double uAge = unit.getUage(), lAge = unit.getLage();
                	if(surface.type==SurfaceType.SB) surface.interpAge=lAge;
                	else if(surface.type==SurfaceType.MFS) surface.interpAge=uAge+(lAge-uAge)/3;
                	else surface.interpAge=uAge+(lAge-uAge)*2/3;
                }
                surface.status=STORED;
                insert(surfaces,surface);
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Insert a new surface in list sorted by sortEntry.
     * @param surfaces The sorted list.
     * @param surface The surface to insert.
     */
    static void insert(List<Surface> surfaces,Surface surface)
    {
        boolean inserted=false;
        int i=0;
        for(Surface s:surfaces) {
            // The new surface goes before the first entry with a greater sort entry, so equal keys
            // keep arrival order. This requires the list to be sorted already.
            if(s.getSortEntry().compareTo(surface.getSortEntry())>0) {
                // The break right after the add stops the for-each iterator from advancing over
                // the modified list.
                surfaces.add(i,surface);
                inserted=true;
                break;
            }
            ++i;
        }
        if(!inserted) surfaces.add(surface);
    }
    
    /**
     * Support for the Comparable interface.
     * @param o
     * @return A positive or negative integer.
     */
    @Override
    public int compareTo(Object o){
    	if (!(o instanceof Surface)) return 0;
    	return this.compareTo((Surface)o);
    }
    public int compareTo(Surface rhs){
    	// Orders by effective age (interpAge when age is unknown), then by name case-sensitively.
    	// Ties go by descending type ordinal, so for equal name and age the order is SB, TS, MFS,
    	// CC. A non-Surface argument compares as equal.
    	if((this.getAge()<rhs.getAge())) return (-1);
    	if((this.getAge()>rhs.getAge())) return (1);
    	int comp=this.name.compareTo(rhs.name);
    	if(comp==0) return rhs.type.ordinal() - this.type.ordinal();
    	return comp;
    }
    
    /**
     * @return the scheme ID of this surface.
     */
    public int getSchID()
    {
        return schID;
    }
    /**
     * @return the scheme this surface is associated with.
     * @throws SQLException If a database error occurs.
     */
    public IGDScheme getScheme() throws SQLException
    {
        return db.getIGDScheme(schID);
    }
    public int getSurfaceID()
    {
        return surfaceID;
    }

    /**
     * @return Age of this surface.  If age of this surface in database is
     * not known (known=age<1E-6), then the interpolated age is returned.
     */
    @Override
    public double getAge()
    {
        // Ages below 1E-6 count as unknown.
        if(age<1E-6f)return interpAge;
        return age;
    }

    /**
     * @return Unit name
     */
    @Override
    public String getName()
    {
        return name;
    }
    @Override
    public String toString()
    {
        return name;
    }
    /**
     * @return A string representation of the surface type (self-describing XML
     * element).
     */
    public String getTypeString()
    {
        return (type.name());
    }
    
    public SurfaceType getType() {return type;}
    void writeXML(BufferedWriter out,int indent) throws IOException
    {
        String ind="";
        while(ind.length()<indent)ind+=' ';
        out.write(ind+"<SurfaceID>"+surfaceID+"</SurfaceID>\n");
        out.write(ind+"<Name>"+SB.getXMLstring(name)+"</Name>\n");
        out.write(ind+"<Type>"+getTypeString()+"</Type>\n");
        // The raw age is written, not the interpolated one, so reading the XML back keeps an
        // unknown age unknown.
        out.write(ind+"<Age>"+age+"</Age>\n");
        audit.writeXML(out,indent);
    }
    public void setAge(double age) throws SBException, SQLException
    {
        // Edits are allowed only when there is no model or the model is not connected. Connected
        // surfaces change through Builder.store.
        if(db!=null&&db.isConnected()) throw new SBException("Attempt to set surface age");
        this.age=age;
    }
    public void setName(String string) throws SQLException, SBException
    {
        if(db!=null&&db.isConnected()) throw new SBException("Attempt to set surface age");
        name=string;
    }
    /**
     * Get the number of occurrences of picks for this surface.
     */
    public int getNoccs(boolean refresh) throws SQLException
    {
        // The count is cached after the first call, with -1 meaning not yet counted. Pass refresh
        // to query again. Without a connected database the count is 0.
        if(nOccs<0||refresh) {
            nOccs=0;
            if(db!=null&&db.isConnected()) {
                Statement stmt=db.getDatabase().createStatement();
                String sql="SELECT count(samp_id) AS nOccs FROM "+db.DBTableName("SQPICK")+
                           " WHERE surface_id="+surfaceID;
                ResultSet rs=stmt.executeQuery(db.modQuery(sql));
                if(rs.next())nOccs=rs.getInt("nOccs");
                stmt.close();
            }
        }
        return nOccs;
    }
    /**
     * @param sbdb the connected database holding the well picks
     * @return the codes of the wells in which this surface is picked, in code order
     * @throws SBException if the database is not connected
     */
    public List<String> getOccs(SBdb sbdb) throws SQLException, SBException
    {
        if(sbdb==null||!sbdb.isConnected())throw new SBException("Well picks of surface '"+name+"' need a connected database");
        List<String> list=new ArrayList<>();
        String sql="SELECT DISTINCT v.well_code FROM "+sbdb.DBTableName("SQPICK")+" p,"+
                   sbdb.DBTableName("WELL_IDENT")+" v WHERE v.well_id=p.well_id AND p.surface_id=?"+
                   " ORDER BY v.well_code";
        java.sql.PreparedStatement ps=sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            ps.setInt(1,surfaceID);
            ResultSet rs=ps.executeQuery();
            while(rs.next())list.add(rs.getString("well_code"));
        } finally {
            ps.close();
        }
        return list;
    }
    @Override
    public String getSortEntry()
    {
        // Age is scaled to millionths and zero-padded to 10 digits, so string order follows age
        // order for non-negative ages. For example, 12.5 gives 12500000, and the entry is
        // "0012500000-B-UNIT". This uses the stored age, not the interpolated one.
        int ageInt=(int)Math.round(age*1E6); //FIXME: this will fail if ages contain digits in decimal place past six...
        String sage=ageInt+"";
        while(sage.length()<10)sage='0'+sage;
        return (sage+'-'+name.toUpperCase());
    }
    /**
     * Get the SBugs status of this surface, e.g. NOTSTORED (not in the
     * database), STORED (stored in the database) or CONFLICT (the linked
     * surface differs in name, type or age).
     *
     * @return Status of this surface relative to the database.
     */
    public Color getStatus()
    {
        return status;
    }

    void setStatus(Color status)
    {
        if(status!=null)this.status=status;
    }
    /**
     * In an FBMS context, return a string that is appropriate for a conflict
     * checker.
     *
     * @return Surface name
     */
    public String statusString()
    {
        return name;
    }
    
    /**
     * Two entries are functionally equivalent if their sort entries are
     * equal or, when 'e' is a Surface, if their names are equal ignoring case.
     *
     * @param e The entry to compare with.
     * @return true if the surfaces are functionally equivalent
     */  
    public boolean isFuncEquivalent(SortEntry e)
    {
        if(this.getSortEntry().compareTo(e.getSortEntry())==0) return true;
        if(e instanceof Surface) {
            Surface surface=(Surface)e;
            // An equal name ignoring case is enough, even if age and type differ.
            if(name.toUpperCase().equals(surface.getName().toUpperCase()))
                    return true;
        }
        return false;
    }

    /**
     * Delete this surface from database.  Surface must exist in database
     * (e.g. status=STORED,NOTIFIED).  Assigned surfaceID is not changed
     * but status (after delete) is NOTSTORED.  If 'stmt' argument
     * is null then local statement is created and closed.
     *
     * @param stmt Active statement object or null.
     * @throws SQLException
     */
    void delete(Statement stmt) throws SQLException
    {
        Statement statement;
        if(stmt==null)statement=db.getDatabase().createStatement();
        else statement=stmt;
        String sql="DELETE FROM "+db.DBTableName("SURFACE")+
            " WHERE surface_id="+surfaceID;
        try {
            statement.executeUpdate(db.modQuery(sql));
        } finally {
            // A statement supplied by the caller stays open. Only a locally created statement is
            // closed.
            if(stmt==null)statement.close();
        }
        // surfaceID is kept, so a later store() inserts the row again under the same ID.
        status=NOTSTORED;
    }
    
    /**
     * Set the analyst name in the audit object.  Surface should not
     * be attached to a database.
     * @param analyst
     * @throws SQLException
     * @throws SBException If attempt is made to set analyst on a surface
     *                     with a database reference.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException
    {
        if(db!=null&&db.isConnected())
            throw new SBException("Attempt to set analyst on connected database for surface: "+this);
        // analyst must not be null.
        audit.setAnalyst(analyst.getUsrID());
    }
    public static enum SurfaceType
    {
        /**
         * Declaration order sets the ordinal written to the type column and the tie-break in
         * compareTo, so constants must not be reordered or inserted before existing ones.
         */
        CC (""),MFS ("TST"),TS ("LST"),SB ("HST");
        final String tractName;
        SurfaceType(String tractName)  {this.tractName=tractName;}

        static SurfaceType getDefault()  {return SB;}

        public static SurfaceType parseType(String name,SurfaceType defaultType)
        {
            SurfaceType type=defaultType;
            for(SurfaceType t:values()) {
                // Matching is a case-insensitive substring test on the constant name or its tract
                // name, in declaration order, except that CC must match its name exactly. MFS is
                // tested before TS, so "B-TST" gives MFS although it also contains "TS". "LST"
                // gives TS and "HST" gives SB. With no match the default is returned. A
                // null name throws NullPointerException.
                if((name.toUpperCase().contains(t.name())||
                   name.toUpperCase().contains(t.tractName))&&(t!=CC||name.trim().equalsIgnoreCase(t.name()))) {
                    type=t;
                    break;
                }
            }
            return type;
        }
    }

// <editor-fold defaultstate="collapsed" desc="Surface.Builder">

    /**
     * Construct a Surface from a Builder with the given surface and scheme IDs.
     */
    private Surface(Builder builder,int surfaceID,int schID)
    {
        this.db=builder.sbdb;
        this.surfaceID=surfaceID;
        this.name=builder.name;
        this.age=builder.age;
        this.type=builder.type;
        this.schID=schID;
        this.status=builder.status;
        // The Audit object is shared with the builder, not duplicated. interpAge stays 0 until a
        // caller sets it.
        this.audit=builder.audit;
    }

    /**
     * Builder for instances of Surface.
     */
    public static class Builder implements SurfaceBase
    {
        private final SBdb sbdb;
        private String name="";
        private double age;
        private SurfaceType type=SurfaceType.SB;
        private Audit audit=new Audit();
        private Color status=UNKNOWN;
        private int nOccs;
        /**
         * Original surface from which this builder was created (if such exists).
         */
        private Surface original;

        /**
         * Create a new Builder object.  Function of this builder is to
         * create a new surface to be added to an IGD scheme under user control.
         * Once complete the surface can be added to a scheme using
         * Surface.convert method.
         *
         * An IllegalArgumentException will be thrown if sbdb is null.
         *
         * @param sbdb Database model.
         */
        public Builder(SBdb sbdb)
        {
            if(sbdb==null)throw new IllegalArgumentException("Illegal argument to Surface.Builder: sbdb must not be null");
            this.sbdb=sbdb;
        }
        public Builder name(String name)
        {
            // A null name becomes empty, which build rejects.
            if(name!=null)this.name=name;
            else this.name="";
            return this;
        }
        public Builder age(double age)
        {
            // Negative ages are ignored and the previous age is kept, 0 by default.
            if(age>=0)this.age=age;
            return this;
        }
        public Builder type(SurfaceType type)
        {
            this.type=type;
            return this;
        }
        Builder audit(Audit audit)
        {
            if(audit!=null)this.audit=audit;
            return this;
        }
        Builder status(Color status)
        {
            if(status!=null)this.status=status;
            return this;
        }
        private void validateFields()
        {
            if(this.name.isEmpty())
                    throw new IllegalStateException("Attempt to build Surface with empty name");
        }
        /**
         * Build an instance of Surface with given ID.  This Builder object is
         * *not* modified following the build.
         *
         * @param ID ID of this surface from database.
         * @param schID The scheme ID of the surface.
         * @return The new Surface.
         */
        Surface build(int ID,int schID)
        {
            // IDs must be positive, because getOriginalID returns 0 to mean no original.
            if(ID<=0)throw new IllegalArgumentException("Cannot build Surface with ID "+ID);
            if(this.status==UNKNOWN)System.out.println("WARNING: building surface with unknown status...");
            validateFields();
            return new Surface(this,ID,schID);
        }

        /**
         * Store a new surface in the database.  If 'original' field is defined
         * (e.g. for update) then original is updated in the database from this
         * builder and returned by this method.  If 'original' field is not
         * defined and database is not connected then IllegalStateException
         * is thrown.
         *
         * @param schID The scheme ID which this surface is associated with.
         * @return The newly created/updated Surface.
         */
        Surface store(int schID) throws SQLException, SBException
        {
            Surface surface;
            if(original!=null) {
                validateFields();
                // The row is rewritten only when the name (case-sensitive), the type, or the age
                // by more than 0.001 differ. Otherwise the original is returned unchanged.
                if(!name.equals(original.name)||Math.abs(age-original.age)>1E-3||type!=original.type) original.update(this);
                surface=original;
            } else {
                if(!sbdb.isConnected())throw new IllegalStateException("Attempt to store IGDUnit in workspace");
                status=SbugsStatus.NOTSTORED;
                // The new ID is drawn from the control table before the row is inserted.
                int ID=sbdb.nextControl("SURFACE","SURFACE_ID");
                surface=build(ID,schID);
                surface.storeDB();
            }
            return surface;
        }
        /**
         * Create a new Builder which is a copy of another surface.  'builder'
         * status & original fields are updated according to the relationship
         * between the parameter database and the surface database.
         * @param sbdb The model to which this surface will eventually be added.
         * @param s The input surface object (a copy).
         * @return A builder object which represents a new instance
         * of 's'.  If (sbdb==s.db) the following is done:
         * <ul><li>b.original=s (reference)
         *     <li>b.audit=new Audit(s.audit) (duplicate)
         * </ul><br>
         * otherwise if s's database is not connected and sbdb is connected:
         * <ul><li>b.audit=new Audit(sbdb,s.db,s.audit) (import)
         * </ul>
         * @throws SQLException
         * @throws SBException
         */
        public static Builder copyOf(SBdb sbdb, Surface s) throws SQLException, SBException
        {
            Builder builder=new Builder(sbdb);
            builder.name(s.name).age(s.age).type(s.getType());
            builder.status=SbugsStatus.NOTSTORED;
            // With the same model, storing the builder updates the original in place. When copying
            // from a workspace into a connected model, the audit is imported. In any other case a
            // new default Audit is kept.
            if(sbdb==s.db) {
                builder.original=(Surface)s;
                builder.audit(new Audit(s.audit));
            } else if(!s.db.isConnected()&&builder.sbdb.isConnected())
                builder.audit(new Audit(builder.sbdb,s.db,s.audit)); //import...
            return builder;
        }
        public int getOriginalID()
        {
            if(original!=null)return original.getSurfaceID();
            return 0;
        }
        public void setNOccs(int nOccs)
        {
            this.nOccs=nOccs;
        }
        @Override
        public double getAge()
        {
            return age;
        }
        @Override
        public String getName()
        {
            return name;
        }
        public int getNOccs()
        {
            return nOccs;
        }

        public String getTypeString()
        {
            return (type.name());
        }
        public SurfaceType getType() {return type;}
        SBdb getModel()
        {
            return sbdb;
        }
        Audit getAudit()
        {
            return audit;
        }
        
    }
// </editor-fold>
    
}
