/*
 * Keeps an ordered list of wells under the project's lock and, for well lists with a positive ID,
 * mirrors additions and removals in SBWLMB. Project 0 fills itself by reading wells on demand
 * through getWell. Other projects take their Well objects from db.getAddWell, so one well is the
 * same object in every project. A well matches another by identity or by the same positive well
 * ID, so a duplicate is added neither in memory nor in the database.
 */
package model2;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;


import util.SBException;

/**
 * A list of wells. Project 0 holds the wells of a database (or workspace) as they are loaded;
 * the others are the well lists of the database (tables SBWLLST: id, name and the audit columns;
 * SBWLMB: id, well_id), whose wells are shared with project 0. Callers may lock a project while
 * they go through its wells.
 */
public class Project {

    private final int id;
    private String name;
    /**
     * Guarded by this object's monitor in every method that touches it.
     */
    private final List<Well> wells = new ArrayList<>();

    Project(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public synchronized int getSize() {
        return wells.size();
    }

    public synchronized Well getWellAt(int index) {
        return wells.get(index);
    }

    public synchronized boolean contains(Well well) {
        return wells.contains(well);
    }

    /**
     * An iterator over a copy of the wells, so the project may change while it is used.
     */
    public synchronized Iterator<Well> getWellIterator() {
        // The copy is made under the lock, so iteration shows the wells as they were at the call,
        // and removal through the iterator leaves the project unchanged.
        return new ArrayList<>(wells).iterator();
    }

    /**
     * Adds the well to this project in memory, unless it is already there.
     */
    public synchronized void addWell(Well well) {
        if (!has(well)) {
            wells.add(well);
        }
    }

    /**
     * @return true if the well, or another well of the same ID, is in this project; wells read
     * from files into a workspace have no ID yet (0) and are compared as objects
     */
    private boolean has(Well well) {
        // Has no lock of its own and is called only from synchronized methods.
        for (Well w : wells) {
            // A well with ID 0 matches only itself, so two workspace wells with ID 0 are both
            // kept, while two objects with ID 12 count as one.
            if (w == well || (well.getWellID() > 0 && w.getWellID() == well.getWellID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the well to this project, and to the project's well list in the database when this is
     * a well list of a connected database.
     */
    public synchronized void addWell(SBdb db, Well well) throws SQLException {
        if (has(well)) {
            return;
        }
        // Project 0 and offline projects change only in memory; the insert comes before the list
        // add, so a failed insert leaves the list unchanged.
        if (id > 0 && db.isConnected()) {
            String sql = "INSERT INTO " + db.DBTableName("SBWLMB") + " (id,well_id) VALUES (?,?)";
            PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                stmt.setInt(1, id);
                stmt.setInt(2, well.getWellID());
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        }
        wells.add(well);
    }

    /**
     * Adds each of the wells not yet in the project, as {@link #addWell(SBdb, Well)} does.
     */
    public void addWells(SBdb db, List<Well> newWells) throws SQLException {
        // Each well takes the lock separately; a failure stops the loop, and the wells before it
        // stay added and stored.
        for (Well well : newWells) {
            addWell(db, well);
        }
    }

    /**
     * Removes the well from this project, and from the project's well list in the database when
     * this is a well list of a connected database.
     */
    public synchronized void remove(SBdb db, Well well) throws SQLException {
        // The row is deleted only when sbwlIsView is false, but the well leaves memory in every
        // case.
        if (id > 0 && db.isConnected() && !db.sbwlIsView) {
            String sql = "DELETE FROM " + db.DBTableName("SBWLMB") + " WHERE id=? AND well_id=?";
            PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                stmt.setInt(1, id);
                stmt.setInt(2, well.getWellID());
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        }
        wells.remove(well);
    }

    /**
     * Removes the well from this project in memory only.
     */
    synchronized void removeWell(Well well) {
        wells.remove(well);
    }

    /**
     * The well with the given ID. In project 0 of a connected database a well not yet loaded is
     * read and added; null when there is no such well.
     */
    public synchronized Well getWell(SBdb db, int wellID) throws SQLException, SBException {
        for (Well well : wells) {
            if (well.getWellID() == wellID) {
                return well;
            }
        }
        // Only project 0 reads missing wells, and only for positive IDs; a well read with a null
        // or empty code counts as absent and is not added.
        if (id == 0 && db.isConnected() && wellID > 0) {
            Well well = new Well(db, wellID);
            if (well.wellCode() == null || well.wellCode().isEmpty()) {
                return null;
            }
            wells.add(well);
            return well;
        }
        return null;
    }

    /**
     * Reads the wells of this project from the database: for project 0 every well, for a well
     * list its member wells (the same objects as in project 0).
     * @param stmt statement to list every well with, or null to use one of its own
     */
    public void loadWells(SBdb db, Statement stmt) throws SQLException, SBException {
        if (!db.isConnected()) {
            return;
        }
        List<Integer> wellIDs = new LinkedList<>();
        Statement own = null;
        PreparedStatement ps = null;
        try {
            ResultSet rs;
            if (id == 0) {
                if (stmt == null) {
                    // own marks a statement created here, so only that one is closed and a
                    // caller's statement stays open.
                    stmt = own = db.getDatabase().createStatement();
                }
                rs = stmt.executeQuery(db.modQuery("SELECT well_id FROM " + db.DBTableName("WELL_IDENT") + " ORDER BY well_id"));
            } else {
                ps = db.getDatabase().prepareStatement(db.modQuery("SELECT well_id FROM " + db.DBTableName("SBWLMB") + " WHERE id=? ORDER BY well_id"));
                ps.setInt(1, id);
                rs = ps.executeQuery();
            }
            while (rs.next()) {
                wellIDs.add(rs.getInt("well_id"));
            }
            // IDs are collected first, so getWell and getAddWell, which may query the database,
            // run only after this result set and its statements are closed.
            rs.close();
        } finally {
            if (own != null) {
                own.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        for (int wellID : wellIDs) {
            // Project 0 reads each well itself, while a well list asks db and so gets the object
            // project 0 holds; wells not found are skipped.
            Well well = id == 0 ? getWell(db, wellID) : db.getAddWell(wellID);
            if (well != null) {
                // Uses the in-memory add, since these members are already stored in SBWLMB.
                addWell(well);
            }
        }
    }

    /**
     * Merges the two occurrences of a co-occurrence in its well.
     * @param mergeAbundance add the donor's abundance to the target
     */
    void mergeOcc(SBdb db, CoOccurrence coOcc, boolean mergeAbundance) throws SQLException, SBException {
        Well well = getWell(db, coOcc.wellID);
        if (well == null) {
            throw new SBException("Well not found for co-occurrence: " + coOcc);
        }
        try {
            // mergeCoOcc takes a list, so the single co-occurrence is wrapped; an IOException is
            // rethrown as SBException.
            well.mergeCoOcc(Collections.singletonList(coOcc), mergeAbundance);
        } catch (IOException ex) {
            throw new SBException("Error merging co-occurrence " + coOcc + ": " + ex.getMessage());
        }
    }

    /**
     * Points the occurrences of the donor taxon in every well at the target taxon, in memory.
     */
    void updateTaxonRef(Taxon donor, Taxon target) throws SBException {
        // Goes through the copying iterator, so each well is changed without holding the project
        // lock.
        for (Iterator<Well> it = getWellIterator(); it.hasNext();) {
            it.next().updateTaxonRef(donor, target);
        }
    }
}
