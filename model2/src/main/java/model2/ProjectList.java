/*
 * Keeps the in-memory list of projects for one database, with project 0 always first and the well
 * lists read from SBWLLST after it. The constructor adds project 0 and, when connected, calls
 * refresh. Refresh rebuilds the order from the table but reuses the Project objects already held,
 * so references to them held elsewhere stay valid. All access is synchronized on this object.
 */
package model2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * The projects of a database: project 0, holding the wells loaded, and the well lists of table
 * SBWLLST (id, name) in name order. A workspace has project 0 alone.
 */
public class ProjectList {

    /**
     * Kept in display order; once constructed, the first element is always project 0.
     */
    private final List<Project> projects = new LinkedList<>();

    ProjectList(SBdb db) throws SQLException {
        projects.add(new Project(0, "All wells"));
        // An unconnected model, i.e. a workspace, skips the query and so holds project 0 alone.
        if (db.isConnected()) {
            Statement stmt = db.getDatabase().createStatement();
            try {
                refresh(stmt, db);
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * The project with the given ID, or null.
     */
    public synchronized Project getProject(int id) {
        // Linear scan by ID; if IDs repeat, the first in display order wins.
        for (Project project : projects) {
            if (project.getID() == id) {
                return project;
            }
        }
        return null;
    }

    /**
     * The number of projects, project 0 included.
     */
    public synchronized int size() {
        return projects.size();
    }

    /**
     * Brings the well lists up to date with table SBWLLST: new lists are added, renamed ones
     * renamed and deleted ones removed.
     */
    synchronized void refresh(Statement stmt, SBdb db) throws SQLException {
        String sql = "SELECT id,name FROM " + db.DBTableName("SBWLLST") + " ORDER BY name";
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        List<Project> ordered = new LinkedList<>();
        // Project 0 is carried over first so it keeps its place and its wells whatever the table
        // holds.
        ordered.add(getProject(0));
        while (rs.next()) {
            int id = rs.getInt("id");
            // Rows with IDs of 0 or below are skipped, so no table row can duplicate or replace
            // project 0.
            if (id <= 0) {
                continue;
            }
            // Existing objects are reused and only renamed, so a list renamed from "B" to "A"
            // keeps its wells and moves ahead in name order.
            Project project = getProject(id);
            if (project == null) {
                project = new Project(id, rs.getString("name"));
            } else {
                project.setName(rs.getString("name"));
            }
            ordered.add(project);
        }
        rs.close();
        // Lists missing from the result set vanish here, because only the rows gathered into
        // ordered survive the swap.
        projects.clear();
        projects.addAll(ordered);
    }

    /**
     * Removes the well from every project, as when it is deleted.
     */
    synchronized void removeWell(Well well) {
        for (Project project : projects) {
            project.removeWell(well);
        }
    }
}
