/*
 * Holds one palaeoenvironment scheme in memory and moves it between the database tables, XML and
 * other schemes. A scheme can be read from the database by ID, parsed from an EnvironmentScheme
 * element, or built as a linked copy of another database's scheme. The store method writes the
 * header row and then one member row per class, numbered from 1, and takes the new ID and audit
 * only after both inserts have run. The deleteEntries and delete methods remove member and header
 * rows separately, and both do nothing without a connection.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.SB;
import util.SBException;

/**
 * A palaeoenvironment scheme: a named, ordered list of environment classes, numbered from 1,
 * which the proximal and distal environments of analyses and intervals refer to (tables ENV_SCH:
 * envsch_id, name and the audit columns; ENVSCHMBR: envsch_id, entry_id, name).
 */
public class EnvScheme {

    /**
     * This is the database the scheme belongs to; deleteEntries, delete and setAnalyst check its
     * connection, while store takes its target database as an argument.
     */
    private final SBdb db;
    /**
     * Every constructor sets this, and store replaces it with the ID it has just written under.
     */
    private int schID;
    private String name;
    /** The class names; class n is entry n-1 */
    private final List<String> entries = new ArrayList<>();
    /**
     * Replaced by the row's audit columns or by the XML Audit element when one is present;
     * otherwise this fresh Audit stays.
     */
    private Audit audit = new Audit();
    /** The matching scheme of the database, for a scheme of a workspace */
    private EnvScheme link = null;

    /**
     * Reads the scheme with the given ID from the database.
     * @throws SBException no such scheme
     */
    EnvScheme(SBdb db, int schID) throws SQLException, SBException {
        this.db = db;
        this.schID = schID;
        String sql = "SELECT name," + Audit.sqlFieldString() + " FROM " + db.DBTableName("ENV_SCH")
                + " WHERE envsch_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, schID);
            ResultSet rs = stmt.executeQuery();
            // A missing header row is an error, but a header with no member rows gives an empty
            // class list.
            if (!rs.next()) {
                throw new SBException("Palaeoenvironment scheme not found: " + schID);
            }
            name = rs.getString("name");
            audit = new Audit(rs);
        } finally {
            stmt.close();
        }
        // ORDER BY entry_id puts class n at list index n-1, matching the numbering that store
        // writes.
        sql = "SELECT name FROM " + db.DBTableName("ENVSCHMBR") + " WHERE envsch_id=? ORDER BY entry_id";
        stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, schID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                entries.add(rs.getString("name"));
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * A copy of a scheme of another database, linked to it, for a workspace.
     */
    EnvScheme(SBdb db, EnvScheme scheme) {
        this.db = db;
        // copy runs with includeAudit set, so the copy keeps the source's audit; the ID and link
        // are then taken from the source.
        copy(scheme, true);
        this.schID = scheme.schID;
        link = scheme;
    }

    /**
     * A scheme read from an EnvironmentScheme element written by {@link #writeXML}.
     */
    EnvScheme(SBdb db, Element xml) throws ParseException, SQLException, SBException {
        this.db = db;
        // SchemeID is required, and a non-numeric value throws NumberFormatException from
        // parseInt.
        String strg = xml.getChildTextNormalize("SchemeID");
        if (strg == null) {
            throw new SBException("Palaeoenvironment scheme without SchemeID in XML");
        }
        schID = Integer.parseInt(strg);
        name = xml.getChildTextNormalize("Name");
        // Falls back to the Name attribute, which writeXML also writes, so either form yields the
        // name.
        if (name == null) {
            name = xml.getAttributeValue("Name");
        }
        // getDescendants finds Class elements at any depth in document order; the Number attribute
        // is ignored, so position alone gives the class number.
        for (Iterator it = xml.getDescendants(new ElementFilter("Class")); it.hasNext();) {
            entries.add(((Element) it.next()).getTextNormalize());
        }
        // Without an Audit child the scheme keeps the fresh Audit from the field initialiser.
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(db, el);
        }
    }

    /**
     * Reads every scheme of the database into the list, in name order.
     */
    static void loadAll(SBdb db, List<EnvScheme> schemes) throws SQLException, SBException {
        String sql = "SELECT envsch_id FROM " + db.DBTableName("ENV_SCH") + " ORDER BY name";
        // IDs are collected and the statement closed before any scheme is built, so the
        // constructors' own queries never run while this result set is open.
        List<Integer> ids = new ArrayList<>();
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("envsch_id"));
            }
        } finally {
            stmt.close();
        }
        for (int id : ids) {
            schemes.add(new EnvScheme(db, id));
        }
    }

    /**
     * Takes the name and classes of another scheme, and its audit too when includeAudit is set.
     */
    void copy(EnvScheme scheme, boolean includeAudit) {
        name = scheme.name;
        // The list is cleared first, so no class of the previous contents remains beyond the new
        // list.
        entries.clear();
        entries.addAll(scheme.entries);
        if (includeAudit) {
            audit = new Audit(scheme.audit);
        }
    }

    /**
     * Stores the scheme in the database under the next free scheme ID.
     */
    void store(SBdb db) throws SQLException, SBException {
        // The ID comes from nextControl for ENV_SCH.envsch_id; if it returns 12, the header and
        // every class row are written with envsch_id 12.
        store(db, db.nextControl("ENV_SCH", "envsch_id"));
    }

    /**
     * Stores the scheme and its classes in the database under the given scheme ID.
     */
    void store(SBdb db, int schID) throws SQLException, SBException {
        // The audit is worked on as a copy and assigned back only after both inserts, so a failed
        // insert leaves this object's audit and ID as they were.
        Audit temp = new Audit(audit);
        String sql = "INSERT INTO " + db.DBTableName("ENV_SCH") + " (envsch_id,name," + Audit.sqlFieldString()
                + ") VALUES (?,?," + temp.sqlInsert(db, null) + ")";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, schID);
            stmt.setString(2, name);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        sql = "INSERT INTO " + db.DBTableName("ENVSCHMBR") + " (envsch_id,entry_id,name) VALUES (?,?,?)";
        stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            for (int i = 0; i < entries.size(); i++) {
                stmt.setInt(1, schID);
                // entry_id is the 1-based position; classes Shelf and Slope are written as rows
                // (id,1,Shelf) and (id,2,Slope).
                stmt.setInt(2, i + 1);
                stmt.setString(3, entries.get(i));
                stmt.executeUpdate();
            }
        } finally {
            stmt.close();
        }
        this.schID = schID;
        audit = temp;
    }

    /**
     * Deletes the classes of the scheme from the database.
     */
    void deleteEntries() throws SQLException {
        // Without a connection this returns quietly, with no exception.
        if (!db.isConnected()) {
            return;
        }
        String sql = "DELETE FROM " + db.DBTableName("ENVSCHMBR") + " WHERE envsch_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, schID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes the scheme from the database.
     */
    void delete() throws SQLException {
        if (!db.isConnected()) {
            return;
        }
        // Only the header row is removed; member rows are removed only by deleteEntries.
        String sql = "DELETE FROM " + db.DBTableName("ENV_SCH") + " WHERE envsch_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, schID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Sets the analyst of the scheme's audit, for export under a single user; only allowed
     * without a connection.
     */
    void setAnalyst(Userdef analyst) throws SBException {
        if (db.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for palaeoenvironment scheme: " + this);
        }
        // Only the audit's analyst changes, and it records the user ID, not the Userdef itself.
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * Writes the scheme as an EnvironmentScheme element.
     */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = new String();
        // The indent is built one space at a time; an indent of 0 or less gives no prefix.
        while (ind.length() < indent) {
            ind += ' ';
        }
        // The name is written both as an attribute and as a Name child; the XML constructor reads
        // the child first.
        out.write(ind + "<EnvironmentScheme Name=\"" + SB.getXMLstring(name) + "\">\n");
        out.write(ind + "   <SchemeID>" + schID + "</SchemeID>\n");
        out.write(ind + "   <Name>" + SB.getXMLstring(name) + "</Name>\n");
        // Number attributes run from 1, but reading relies on element order, not on these values.
        for (int i = 0; i < entries.size(); i++) {
            out.write(ind + "   <Class Number=\"" + (i + 1) + "\">" + SB.getXMLstring(entries.get(i)) + "</Class>\n");
        }
        audit.writeXML(out, indent + 3);
        out.write(ind + "</EnvironmentScheme>\n");
    }

    public int getID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    /**
     * The number of environment classes.
     */
    public int getNClasses() {
        return entries.size();
    }

    /**
     * The time the scheme was last written to the database.
     */
    Date getUpdated() {
        return audit.updated;
    }

    /**
     * The matching scheme of the database, or null for a workspace scheme not yet matched.
     */
    public EnvScheme getLink() {
        return link;
    }

    /**
     * Matches a workspace scheme to a scheme of the database; null to unmatch.
     */
    public void setLink(EnvScheme link) {
        this.link = link;
    }

    /**
     * The name of a class; class n is index n-1.
     */
    public String getEntry(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getNClasses()-1.
        return entries.get(index);
    }

    /**
     * A new scheme of the given database with the name and classes of this one, not linked and not
     * yet stored (SBdb.addEnvScheme stores it), e.g. to add a workspace scheme to the database.
     */
    public EnvScheme copyTo(SBdb db) {
        // This goes through the linking constructor, which copies the audit and this ID, then
        // resets the audit and drops the link; schID stays this scheme's until store assigns a new
        // one.
        EnvScheme copy = new EnvScheme(db, this);
        copy.audit = new Audit();
        copy.link = null;
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
