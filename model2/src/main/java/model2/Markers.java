/*
 * Holds a well's seismic markers in a list ordered by sort entry and keeps it in step with
 * WELLSMARK. load and refresh replace the list from the database, store inserts only the markers
 * whose status is NOTSTORED, and deleteAll removes the well's rows and empties the list. Edits
 * call setChanged, but only refresh calls notifyObservers, so observers hear of other changes only
 * when something else notifies them.
 */
package model2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SbugsStatus;

/**
 * The seismic markers of a well (table WELLSMARK), kept in order of depth.
 */
public class Markers extends Observable {

    private final SBdb db;
    private final List<SeismicMarker> markers = new LinkedList<>();

    public Markers(SBdb db) {
        this.db = db;
    }

    List<SeismicMarker> getList() {
        // Returns the live list rather than a copy, so changes made through it bypass the depth
        // ordering of add and do not call setChanged.
        return markers;
    }

    public int getSize() {
        return markers.size();
    }

    public SeismicMarker get(int i) {
        return markers.get(i);
    }

    /** Adds the marker at its place in depth order; the database is not touched. */
    public void add(SeismicMarker marker) {
        int i = 0;
        for (SeismicMarker m : markers) {
            // The marker goes before the first one with a strictly greater sort entry, so a marker
            // equal to an existing one lands after it.
            if (marker.getSortEntry().compareTo(m.getSortEntry()) < 0) break;
            i++;
        }
        markers.add(i, marker);
        setChanged();
    }

    public void clear() {
        markers.clear();
        setChanged();
    }

    /**
     * Takes the connection as a parameter so refresh can read through its statement's connection
     * while load uses the main one.
     */
    private static List<SeismicMarker> read(SBdb db, Connection con, int wellID) throws SQLException {
        List<SeismicMarker> list = new LinkedList<>();
        String sql = "SELECT depth,name," + Audit.sqlFieldString() + " FROM " + db.DBTableName("WELLSMARK")
                + " WHERE well_id=? ORDER BY depth";
        PreparedStatement ps = con.prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new SeismicMarker(rs));
        } finally {
            ps.close();
        }
        return list;
    }

    /** Replaces the markers held by those stored for the well. */
    void load(int wellID) throws SQLException {
        markers.clear();
        markers.addAll(read(db, db.getDatabase(), wellID));
        setChanged();
    }

    /**
     * Reloads the markers of the well through the statement's connection, and notifies observers
     * if they differ from those held.
     */
    void refresh(Statement stmt, int wellID) throws SQLException {
        List<SeismicMarker> fresh = read(db, stmt.getConnection(), wellID);
        // Compares the size first, then the sort entries pair by pair; a marker that changed in
        // other fields but kept its sort entry goes unnoticed and nothing is replaced.
        boolean changed = fresh.size() != markers.size();
        for (int i = 0; !changed && i < fresh.size(); i++) {
            changed = !fresh.get(i).getSortEntry().equals(markers.get(i).getSortEntry());
        }
        if (changed) {
            markers.clear();
            markers.addAll(fresh);
            setChanged();
            notifyObservers();
        }
    }

    /** Inserts the markers not yet stored for the well. */
    void store(int wellID) throws SQLException {
        for (SeismicMarker marker : markers) {
            if (marker.status == SbugsStatus.NOTSTORED) marker.insert(db, wellID);
        }
    }

    /** Deletes every marker of the well from the database, and empties this list. */
    void deleteAll(int wellID) throws SQLException {
        PreparedStatement ps = db.getDatabase().prepareStatement(
                db.modQuery("DELETE FROM " + db.DBTableName("WELLSMARK") + " WHERE well_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // clear runs only after the DELETE succeeds, so a failing delete leaves the list intact.
        clear();
    }

    /** Makes the given user the analyst of every marker. */
    void setAnalyst(Userdef analyst) {
        // Changes memory only; nothing is written to the database here.
        for (SeismicMarker marker : markers) marker.audit.setAnalyst(analyst.getUsrID());
    }

    void writeDEX(FileWriter out, String eol, char units) throws IOException {
        for (SeismicMarker marker : markers) marker.writeDEX(out, eol, units);
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        // Builds a string of indent spaces, for example 4 gives four spaces; 0 or a negative value
        // gives an empty string.
        String ind = "";
        while (ind.length() < indent) ind += ' ';
        for (SeismicMarker marker : markers) marker.writeXML(out, ind, units);
    }
}
