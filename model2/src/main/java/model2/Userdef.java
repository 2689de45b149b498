/*
 * Holds one user row with its ID, abbreviation, names, discipline, colour, password and privilege
 * mask. Four constructors cover a user read by ID, a new user stored under the next control
 * number, a workspace copy linked to its original, and a user read from XML. setFields binds the
 * same column order for both the INSERT and the UPDATE, so the two statements stay in step.
 * getUsers reads every row back, decrypting the password when the table has that column. update
 * changes the fields first and restores them if the database write fails.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * A user or analyst (table USERDEF). The abbreviation is the login name; the privilege mask
 * holds 2 for a user, 0x40 for a super user, 4 for a user restricted to his discipline and
 * 0x4000 for a user who may not export; 0 is an analyst who does not use the system.
 */
public class Userdef {

    private final SBdb db;
    /**
     * usrID is not final because the storing constructor delegates with 0 and only then assigns
     * the real ID.
     */
    private int usrID;
    private String abr;
    private String name;
    private String sysName;
    private Discipline discipline;
    private Color colour;
    /** The password in plain text; it is stored encrypted */
    private String pwd;
    private int priv;
    /** The matching user of the database, for a user of a workspace */
    Userdef link = null;

    /**
     * A user already known by ID, as read from USERDEF at login or made for a workspace. Nothing is
     * stored.
     */
    public Userdef(SBdb db, int usrID, String abr, String name, String sysName, Discipline discipline,
            Color colour, String pwd, int priv) {
        this.db = db;
        this.usrID = usrID;
        this.abr = abr;
        this.name = name;
        this.sysName = sysName;
        this.discipline = discipline;
        this.colour = colour;
        this.pwd = pwd;
        this.priv = priv;
    }

    /**
     * A new user, stored in the database under the next free user ID.
     */
    public Userdef(SBdb db, String abr, String name, String sysName, Discipline discipline,
            Color colour, String pwd, int priv) throws SQLException, SBException {
        this(db, 0, abr, name, sysName, discipline, colour, pwd, priv);
        // The connection is checked before db.nextControl is asked for an ID, so a call without a
        // connection throws before any ID is taken.
        if (!db.isConnected()) {
            throw new SBException("Cannot add user " + abr + ": not connected to a database");
        }
        usrID = db.nextControl("USERDEF", "user_id");
        // There are nine placeholders, or ten when the table has a password column. user_id is
        // bound first, so setFields starts at index 2.
        String sql = "INSERT INTO " + db.DBTableName("USERDEF")
                + " (user_id,abr,name,sys_name,disc,user_priv,red,green,blue"
                + (db.hasUserPassword ? ",password" : "") + ") VALUES (?,?,?,?,?,?,?,?,?"
                + (db.hasUserPassword ? ",?" : "") + ")";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, usrID);
            setFields(stmt, 2);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * A copy of a user of another database (for a workspace); the copy keeps the ID and is linked
     * to the original.
     */
    public Userdef(SBdb db, Userdef user) {
        // The copy always gets an empty password and privilege 0, whatever the original has.
        this(db, user.usrID, user.abr, user.name, user.sysName, user.discipline, user.colour, "", 0);
        link = user;
    }

    /**
     * A user from a User element of an XML user list, as written by {@link #writeXML}.
     */
    public Userdef(SBdb db, Element xml) throws SBException {
        this.db = db;
        String strg = xml.getChildTextNormalize("UserID");
        if (strg == null) {
            throw new SBException("User ID missing in XML user list");
        }
        // A non-numeric UserID makes Integer.parseInt throw NumberFormatException.
        usrID = Integer.parseInt(strg);
        abr = xml.getChildTextNormalize("Abbreviation");
        if (abr == null || abr.isEmpty()) {
            throw new SBException("User abbreviation missing in XML user list");
        }
        // Name is read without normalising, so inner spacing is kept. A missing name falls back to
        // the abbreviation.
        name = xml.getChildText("Name");
        if (name == null) {
            name = abr;
        }
        // The XML written by writeXML holds no system name, password or privilege, so they are set
        // to empty and 0.
        sysName = "";
        strg = xml.getChildTextNormalize("Discipline");
        // Only the first character of Discipline is used. When there is no text, or when getDisc
        // gives null, the user falls back to MICRO.
        discipline = strg != null && !strg.isEmpty() ? Discipline.getDisc(strg.charAt(0)) : null;
        if (discipline == null) {
            discipline = Discipline.MICRO;
        }
        colour = Color.BLACK;
        if ((strg = xml.getChildTextNormalize("Colour")) != null && !strg.isEmpty()) {
            // Colour holds the packed int from getRGB. Color.BLACK is written as -16777216 and
            // read back as black, and the alpha byte is ignored by this constructor.
            colour = new Color(Integer.parseInt(strg));
        }
        pwd = "";
        priv = 0;
    }

    /**
     * Binds abr, name, sys_name, disc, user_priv, red, green, blue and (if the table has it) the
     * encrypted password from the given parameter index on.
     */
    private void setFields(PreparedStatement stmt, int index) throws SQLException {
        // Binds eight fields, plus the password when the table has it. Starting at 2 fills 2 to 9
        // and puts the password at 10; starting at 1 fills 1 to 8 and puts it at 9, which leaves
        // the next index for user_id in update.
        stmt.setString(index++, abr);
        stmt.setString(index++, name);
        stmt.setString(index++, sysName);
        // A non-null discipline is required here.
        stmt.setString(index++, String.valueOf(discipline.getChar()));
        stmt.setInt(index++, priv);
        // A null colour is stored as 0, 0, 0.
        Color c = colour != null ? colour : Color.BLACK;
        stmt.setInt(index++, c.getRed());
        stmt.setInt(index++, c.getGreen());
        stmt.setInt(index++, c.getBlue());
        if (db.hasUserPassword) {
            // An empty password is stored as NULL, which getUsers reads back as an empty string.
            if (pwd == null || pwd.isEmpty()) {
                stmt.setNull(index, java.sql.Types.VARCHAR);
            } else {
                stmt.setString(index, SB.crypt(true, "SBPW", pwd));
            }
        }
    }

    /**
     * All users of the database, in user ID order.
     */
    public static List<Userdef> getUsers(SBdb db) throws SQLException {
        List<Userdef> users = new LinkedList<>();
        String sql = "SELECT user_id,abr,name,sys_name,disc,user_priv,red,green,blue"
                + (db.hasUserPassword ? ",password" : "")
                + " FROM " + db.DBTableName("USERDEF") + " ORDER BY user_id";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String disc = rs.getString("disc");
                Discipline discipline = disc != null && !disc.isEmpty() ? Discipline.getDisc(disc.charAt(0)) : null;
                Color colour;
                try {
                    // The Color constructor throws IllegalArgumentException for a component
                    // outside 0 to 255, for example red 300, and such a row then shows as black.
                    colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
                } catch (IllegalArgumentException ex) {
                    colour = Color.BLACK;
                }
                String password = "";
                if (db.hasUserPassword) {
                    String stored = rs.getString("password");
                    if (stored != null) {
                        try {
                            // A stored value that SB.crypt cannot decrypt with
                            // NumberFormatException leaves the password empty.
                            password = SB.crypt(false, "SBPW", stored);
                        } catch (NumberFormatException nfe) {
                            password = "";
                        }
                    }
                }
                users.add(new Userdef(db, rs.getInt("user_id"), rs.getString("abr"), rs.getString("name"),
                        rs.getString("sys_name"), discipline != null ? discipline : Discipline.MICRO,
                        colour, password, rs.getInt("user_priv")));
            }
        } finally {
            stmt.close();
        }
        return users;
    }

    /**
     * True if a user of the list has the given abbreviation.
     */
    static boolean checkUsrid(List users, String abr) {
        // The list is raw, so entries that are not Userdef are skipped. The match is exact and
        // case-sensitive.
        for (Object o : users) {
            if (o instanceof Userdef && ((Userdef) o).abr.equals(abr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the details of this user in the database and here.
     * @throws SBException another user already has the abbreviation
     */
    public void update(String abr, String name, String sysName, Discipline discipline, Color colour,
            String pwd, int priv) throws SQLException, SBException {
        Userdef other = db.getUser(abr);
        // Finding this same object is allowed, so a user can keep their own abbreviation.
        if (other != null && other != this) {
            throw new SBException("User: " + abr + " already exists");
        }
        // The old values are saved because the fields must change before setFields reads them. If
        // the UPDATE fails they are restored and the exception is rethrown.
        String oldAbr = this.abr, oldName = this.name, oldSysName = this.sysName, oldPwd = this.pwd;
        Discipline oldDisc = this.discipline;
        Color oldColour = this.colour;
        int oldPriv = this.priv;
        this.abr = abr;
        this.name = name;
        this.sysName = sysName;
        this.discipline = discipline;
        this.colour = colour;
        this.pwd = pwd;
        this.priv = priv;
        // Without a connection only the fields in memory change.
        if (db.isConnected()) {
            String sql = "UPDATE " + db.DBTableName("USERDEF")
                    + " SET abr=?,name=?,sys_name=?,disc=?,user_priv=?,red=?,green=?,blue=?"
                    + (db.hasUserPassword ? ",password=?" : "") + " WHERE user_id=?";
            PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                setFields(stmt, 1);
                // user_id is the parameter after those bound by setFields: 10 with a password
                // column, otherwise 9.
                stmt.setInt(db.hasUserPassword ? 10 : 9, usrID);
                stmt.executeUpdate();
            } catch (SQLException ex) {
                this.abr = oldAbr;
                this.name = oldName;
                this.sysName = oldSysName;
                this.discipline = oldDisc;
                this.colour = oldColour;
                this.pwd = oldPwd;
                this.priv = oldPriv;
                throw ex;
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Deletes this user from the database.
     */
    void delete() throws SQLException {
        String sql = "DELETE FROM " + db.DBTableName("USERDEF") + " WHERE user_id=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setInt(1, usrID);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Writes a User element for an XML user list.
     */
    public void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = new String();
        while (ind.length() < indent) {
            ind += ' ';
        }
        // The abbreviation appears both as an attribute and as a child element. The XML
        // constructor reads the child.
        out.write(ind + "<User Abbreviation=\"" + SB.getXMLstring(abr) + "\">\n");
        out.write(ind + "   <UserID>" + usrID + "</UserID>\n");
        out.write(ind + "   <Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
        if (name != null && !name.isEmpty()) {
            out.write(ind + "   <Name>" + SB.getXMLstring(name) + "</Name>\n");
        }
        if (discipline != null) {
            out.write(ind + "   <Discipline>" + discipline.getChar() + "</Discipline>\n");
        }
        if (colour != null) {
            // The colour is written as getRGB, one packed int that includes alpha, which the XML
            // constructor reads back through new Color(int).
            out.write(ind + "   <Colour>" + colour.getRGB() + "</Colour>\n");
        }
        out.write(ind + "</User>\n");
    }

    public int getUsrID() {
        return usrID;
    }

    public String getAbr() {
        return abr;
    }

    public String getName() {
        return name;
    }

    /**
     * The name followed by the abbreviation, e.g. "A. Smith (AS)".
     */
    public String getNameID() {
        return name + " (" + abr + ")";
    }

    public String getSysName() {
        return sysName;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public Color getColour() {
        return colour;
    }

    public String getPwd() {
        return pwd;
    }

    public int getPriv() {
        return priv;
    }

    /**
     * The matching user of the database, or null for a workspace user not yet matched.
     */
    public Userdef getLink() {
        return link;
    }

    /**
     * Matches a workspace user to a user of the database; null to unmatch.
     */
    public void setLink(Userdef link) {
        this.link = link;
    }
}
