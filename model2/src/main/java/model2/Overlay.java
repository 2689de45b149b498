/*
 * Models one counting grid: its row in OVERLAY and its cell rows in OVR_MAP, with observers told
 * of changes. The header fields come from loadAll and are refreshed by comparing the updated
 * timestamp, while the cell array map is read only by load or reload. setCell, clearTaxon,
 * replaceSpecID, clearSelected and autoArrange edit map in memory and only call setChanged.
 * storeMap rewrites every cell row, the show_images flag and the audit, then commits and notifies.
 * selection is a separate flag array that is dropped whenever the grid size changes or the cells
 * reload; without a connection everything stays in memory.
 */
package model2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;

/**
 * A counting overlay: a grid of cells, each holding at most one taxon, laid
 * over the screen (or a tablet) so that occurrences are counted by clicking
 * the taxa. Stored in OVERLAY (name, grid size and display options) with the
 * taxa of its cells in OVR_MAP (one cell per taxon). The cells are loaded on
 * demand; edits of the design are kept in memory until {@link #storeMap}.
 */
public class Overlay extends Observable {

    /**
     * The database used for every read, every write and every connected check.
     */
    private final SBdb sbdb;
    /**
     * Key of the OVERLAY row and of its OVR_MAP rows; set only by the constructors.
     */
    private int ovrID;
    private String name;
    private int rows;
    private int cols;
    private boolean maximiseText;
    private boolean useCodes;
    private boolean showImages;
    /**
     * Audit columns of the row; after each stored change it is replaced by an updated copy, so a
     * failed write leaves the old values.
     */
    private Audit audit = new Audit();
    /**
     * Species ID of each cell [row][col], 0 for an empty cell; null until
     * loaded
     */
    private int[][] map = null;
    /**
     * Per-cell selection flags, created by setSelection at the current grid size; null means no
     * cell is selected.
     */
    private boolean[][] selection = null;

    /**
     * The seven leading columns end with a comma so the audit field list can follow directly;
     * their order matches the first seven placeholders of the INSERT.
     */
    private static final String FIELDS = "ovr_id,name,n_rows,n_cols,max_text,use_codes,show_images,";

    /**
     * New empty overlay, stored at once when connected
     *
     * @param rows number of rows of the grid
     * @param cols number of columns of the grid
     * @param maximiseText show the names as large as the cells allow
     * @param useCodes show the alphanumeric codes of the taxa instead of
     * their names
     */
    public Overlay(SBdb sbdb, String name, int rows, int cols, boolean maximiseText, boolean useCodes)
            throws SQLException {
        this.sbdb = sbdb;
        this.name = name == null ? "" : name;
        this.rows = rows;
        this.cols = cols;
        this.maximiseText = maximiseText;
        this.useCodes = useCodes;
        // Cells start as all zeros, that is empty, so a new overlay already counts as loaded.
        this.map = new int[rows][cols];
        if (sbdb.isConnected()) {
            // The ID comes from nextControl on OVERLAY.ovr_id before the row is inserted.
            ovrID = sbdb.nextControl("OVERLAY", "ovr_id");
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                String sql = "INSERT INTO " + sbdb.DBTableName("OVERLAY") + " (" + FIELDS + Audit.sqlFieldString()
                        + ") VALUES (?,?,?,?,?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
                PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
                try {
                    pStmt.setInt(1, ovrID);
                    pStmt.setString(2, this.name);
                    pStmt.setInt(3, rows);
                    pStmt.setInt(4, cols);
                    pStmt.setString(5, maximiseText ? "Y" : "N");
                    pStmt.setString(6, useCodes ? "Y" : "N");
                    // A new overlay has showImages false, so show_images is always written as N
                    // here.
                    pStmt.setString(7, "N");
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            } finally {
                stmt.close();
            }
        } else {
            // Offline the ID is one past the highest ID among the overlays sbdb already holds; for
            // example IDs 3 and 7 give 8, and no overlays give 1.
            int maxID = 0;
            for (Overlay o : sbdb.getOverlays()) {
                maxID = Math.max(maxID, o.ovrID);
            }
            ovrID = maxID + 1;
        }
    }

    /**
     * Reads the header and audit from the current row only; map stays null so the cells load on
     * demand.
     */
    private Overlay(SBdb sbdb, ResultSet rs) throws SQLException {
        this.sbdb = sbdb;
        this.ovrID = rs.getInt("ovr_id");
        setFields(rs);
    }

    /**
     * Shared by the row constructor and refresh so a refreshed overlay gets the same fields as a
     * newly read one; ovr_id is not reread.
     */
    private void setFields(ResultSet rs) throws SQLException {
        name = SB.getDBString(rs, "name");
        rows = rs.getInt("n_rows");
        cols = rs.getInt("n_cols");
        maximiseText = SB.getDBChar(rs, "max_text") == 'Y';
        useCodes = SB.getDBChar(rs, "use_codes") == 'Y';
        showImages = SB.getDBChar(rs, "show_images") == 'Y';
        audit = new Audit(rs);
    }

    public int getOvrID() {
        return ovrID;
    }

    public String getName() {
        return name;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public boolean getMaximiseText() {
        return maximiseText;
    }

    public boolean useCodes() {
        return useCodes;
    }

    public boolean showImages() {
        return showImages;
    }

    /**
     * Changes the name, grid size and display options, stored at once when
     * connected. Cells outside a smaller grid are emptied, in memory and in
     * the stored cells.
     */
    public void update(String name, int rows, int cols, boolean maximiseText, boolean useCodes)
            throws SQLException {
        // Checked before any write, so a bad size changes neither the database nor memory.
        if (rows < 1 || cols < 1) {
            throw new IllegalArgumentException("Overlay grid must have at least one row and one column");
        }
        if (sbdb.isConnected()) {
            // Works on a copy so audit is replaced only after both the UPDATE and the DELETE
            // succeed.
            Audit tempAudit = new Audit(audit);
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                String sql = "UPDATE " + sbdb.DBTableName("OVERLAY")
                        + " SET name=?,n_rows=?,n_cols=?,max_text=?,use_codes=?,"
                        + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE ovr_id=?";
                PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
                try {
                    pStmt.setString(1, name == null ? "" : name);
                    pStmt.setInt(2, rows);
                    pStmt.setInt(3, cols);
                    pStmt.setString(4, maximiseText ? "Y" : "N");
                    pStmt.setString(5, useCodes ? "Y" : "N");
                    pStmt.setInt(6, ovrID);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            } finally {
                stmt.close();
            }
            // Rows and columns are zero-based, so this removes every stored cell at or beyond the
            // new size; shrinking 5x5 to 3x4 removes rows 3 and 4 and column 4 of the other rows.
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName("OVR_MAP") + " WHERE ovr_id=? AND (row_no>=? OR col_no>=?)"));
            try {
                pStmt.setInt(1, ovrID);
                pStmt.setInt(2, rows);
                pStmt.setInt(3, cols);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
            audit = tempAudit;
        }
        // Only a loaded map is resized: the overlapping corner is copied and the rest is 0, so 2x2
        // grown to 3x3 keeps four cells and adds five empty ones. This must run before this.rows
        // and this.cols are overwritten, because it uses the old sizes.
        if (map != null && (rows != this.rows || cols != this.cols)) {
            int[][] cells = new int[rows][cols];
            for (int row = 0; row < Math.min(rows, this.rows); row++) {
                System.arraycopy(map[row], 0, cells[row], 0, Math.min(cols, this.cols));
            }
            map = cells;
        }
        if (rows != this.rows || cols != this.cols) {
            // The flags were sized for the old grid, so they are dropped rather than reshaped.
            selection = null;
        }
        this.name = name == null ? "" : name;
        this.rows = rows;
        this.cols = cols;
        this.maximiseText = maximiseText;
        this.useCodes = useCodes;
        // Observers are notified even when every value is unchanged.
        setChanged();
        notifyObservers();
    }

    /**
     * Switches the display of the taxon images in the cells
     */
    public void setImages(boolean showImages) {
        // Changes memory only; the flag reaches the database with the next storeMap.
        if (this.showImages != showImages) {
            this.showImages = showImages;
            setChanged();
            notifyObservers();
        }
    }

    public boolean isLoaded() {
        return (map != null);
    }

    /**
     * Loads the cells if not yet loaded
     */
    public void load() throws SQLException {
        if (map == null) {
            // setCell calls this too, so editing a cell of an unloaded overlay first reads the
            // stored cells.
            reload();
        }
    }

    /**
     * Loads the stored cells, dropping any design changes not stored
     */
    public void reload() throws SQLException {
        // Discards unstored edits and the selection, and always notifies.
        map = loadMap(sbdb.getDatabase());
        selection = null;
        setChanged();
        notifyObservers();
    }

    private int[][] loadMap(Connection con) throws SQLException {
        int[][] cells = new int[rows][cols];
        if (!sbdb.isConnected()) {
            // Offline there is nothing to read, so the current cells are copied into an array of
            // the present size, or the array stays all empty when none were loaded.
            if (map != null) { // a workspace keeps its cells
                for (int row = 0; row < Math.min(rows, map.length); row++) {
                    System.arraycopy(map[row], 0, cells[row], 0, Math.min(cols, map[row].length));
                }
            }
            return (cells);
        }
        PreparedStatement pStmt = con.prepareStatement(sbdb.modQuery("SELECT spec_id,row_no,col_no FROM "
                + sbdb.DBTableName("OVR_MAP") + " WHERE ovr_id=?"));
        try {
            pStmt.setInt(1, ovrID);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                int row = rs.getInt("row_no");
                int col = rs.getInt("col_no");
                // A stored cell outside the grid is reported and skipped instead of failing the
                // load; cells without a row stay 0, so a 2x3 grid with one row at (1,2) sets only
                // map[1][2].
                if (row >= 0 && row < rows && col >= 0 && col < cols) {
                    cells[row][col] = rs.getInt("spec_id");
                } else {
                    System.out.println("WARNING: overlay " + name + " cell outside the grid ignored: row "
                            + row + ", column " + col);
                }
            }
        } finally {
            pStmt.close();
        }
        return (cells);
    }

    /**
     * Stores the cells, replacing the stored ones
     */
    public void storeMap() throws SQLException {
        // With nothing loaded there is nothing to store, and no notification is sent.
        if (map == null) {
            return;
        }
        if (sbdb.isConnected()) {
            // Deleting and then inserting replaces the whole stored set; only cells with a
            // positive ID get a row, so empty cells are not stored.
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName("OVR_MAP") + " WHERE ovr_id=?"));
            try {
                pStmt.setInt(1, ovrID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
            pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                    + sbdb.DBTableName("OVR_MAP") + " (ovr_id,spec_id,row_no,col_no) VALUES (?,?,?,?)"));
            try {
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (map[row][col] > 0) {
                            pStmt.setInt(1, ovrID);
                            pStmt.setInt(2, map[row][col]);
                            pStmt.setInt(3, row);
                            pStmt.setInt(4, col);
                            pStmt.executeUpdate();
                        }
                    }
                }
            } finally {
                pStmt.close();
            }
            // show_images and the audit are written only here, together with the cells.
            Audit tempAudit = new Audit(audit);
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                String sql = "UPDATE " + sbdb.DBTableName("OVERLAY") + " SET show_images=?,"
                        + tempAudit.sqlUpdate(sbdb, stmt, false) + " WHERE ovr_id=?";
                pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
                try {
                    pStmt.setString(1, showImages ? "Y" : "N");
                    pStmt.setInt(2, ovrID);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            } finally {
                stmt.close();
            }
            audit = tempAudit;
            // The single commit covers the delete, the inserts and the flag update of this call.
            sbdb.commit();
        }
        setChanged();
        notifyObservers();
    }

    /**
     * @return species ID of a cell, 0 if empty or not loaded
     */
    public int getSpecID(int row, int col) {
        // Before loading every cell reads as empty; once loaded, a row or column outside the grid
        // throws ArrayIndexOutOfBoundsException.
        if (map == null) {
            return (0);
        }
        return (map[row][col]);
    }

    /**
     * @return taxon of a cell, or null if empty
     */
    public Taxon getTaxon(int row, int col) throws SQLException {
        int specID = getSpecID(row, col);
        // Only positive IDs are looked up; 0 or a negative value gives null without asking sbdb.
        return (specID > 0 ? sbdb.getTaxon(specID) : null);
    }

    public boolean hasSpecID(int specID) {
        // Scans every cell; before loading it answers false even if stored cells hold the taxon.
        if (map == null) {
            return (false);
        }
        for (int[] row : map) {
            for (int id : row) {
                if (id == specID) {
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Puts a taxon (0 for none) in a cell of the design
     */
    public void setCell(int specID, int row, int col) throws SQLException {
        load();
        // setChanged is called only when the value actually differs; no notification is sent.
        if (map[row][col] != specID) {
            map[row][col] = specID;
            setChanged();
        }
    }

    /**
     * Empties the cells of a taxon (the stored cells are the caller's
     * business)
     */
    public void clearTaxon(int specID) {
        replaceSpecID(specID, 0);
    }

    /**
     * Puts another taxon in the cells of a taxon (the stored cells are the
     * caller's business)
     */
    public void replaceSpecID(int oldSpecID, int newSpecID) {
        if (map == null) {
            return;
        }
        for (int[] row : map) {
            for (int col = 0; col < row.length; col++) {
                // Every matching cell changes, so several cells of one taxon all take the new ID,
                // and 0 empties them; an unloaded map is left alone.
                if (row[col] == oldSpecID) {
                    row[col] = newSpecID;
                    setChanged();
                }
            }
        }
    }

    public boolean getSelection(int row, int col) {
        return (selection != null && selection[row][col]);
    }

    public void setSelection(int row, int col, boolean selected) {
        if (selection == null) {
            // Created at the current size; coordinates outside the grid throw
            // ArrayIndexOutOfBoundsException.
            selection = new boolean[rows][cols];
        }
        selection[row][col] = selected;
    }

    public void clearSelection() {
        selection = null;
    }

    /**
     * Empties the selected cells of the design
     */
    public void clearSelected() {
        // Needs both a selection and loaded cells; the selection itself is kept afterwards.
        if (selection == null || map == null) {
            return;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (selection[row][col] && map[row][col] != 0) {
                    map[row][col] = 0;
                    setChanged();
                }
            }
        }
    }

    /**
     * Closes the gaps of the design: the taxa keep their order (by rows or by
     * columns) and fill the grid from the first cell on
     *
     * @param byRow order and fill by rows, otherwise by columns
     */
    public void autoArrange(boolean byRow) {
        if (map == null) {
            return;
        }
        List<Integer> taxa = new LinkedList<>();
        // The first pass collects the taxa in reading order and empties every cell, and the second
        // refills from index 0. Index i maps to row i/cols and column i%cols by rows, or to row
        // i%rows and column i/rows by columns; for example in a 2x3 grid by columns, i=3 is row 1,
        // column 1.
        int n = rows * cols;
        for (int i = 0; i < n; i++) {
            int row = byRow ? i / cols : i % rows;
            int col = byRow ? i % cols : i / rows;
            if (map[row][col] > 0) {
                taxa.add(map[row][col]);
            }
            map[row][col] = 0;
        }
        Iterator<Integer> it = taxa.iterator();
        for (int i = 0; it.hasNext(); i++) {
            int row = byRow ? i / cols : i % rows;
            int col = byRow ? i % cols : i / rows;
            map[row][col] = it.next();
        }
        // Called even when no taxon moved.
        setChanged();
    }

    /**
     * Deletes the overlay and its cells from the database
     */
    void delete() throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        // OVR_MAP goes first, so the cell rows are gone before their overlay row.
        for (String table : new String[]{"OVR_MAP", "OVERLAY"}) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName(table) + " WHERE ovr_id=?"));
            try {
                pStmt.setInt(1, ovrID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        }
    }

    /**
     * @return all stored overlays (cells not loaded) keyed by ID; empty when
     * not connected
     */
    static HashMap<Integer, Overlay> loadAll(SBdb sbdb) throws SQLException {
        HashMap<Integer, Overlay> overlays = new HashMap<>();
        if (!sbdb.isConnected()) {
            return (overlays);
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT " + FIELDS + Audit.sqlFieldString() + " FROM "
                    + sbdb.DBTableName("OVERLAY")));
            while (rs.next()) {
                Overlay overlay = new Overlay(sbdb, rs);
                overlays.put(overlay.ovrID, overlay);
            }
        } finally {
            stmt.close();
        }
        return (overlays);
    }

    /**
     * Brings the cached overlays up to date with the database: overlays
     * updated since loading are reloaded (their cells too, if loaded) and
     * notify their observers; new overlays are added and deleted ones removed
     */
    static void refresh(SBdb sbdb, Statement stmt, HashMap<Integer, Overlay> overlays) throws SQLException {
        // Collects every ID still in the table so deleted overlays can be dropped at the end.
        HashSet<Integer> keys = new HashSet<>();
        List<Overlay> changed = new LinkedList<>();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT " + FIELDS + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("OVERLAY")));
        while (rs.next()) {
            int ovrID = rs.getInt("ovr_id");
            keys.add(ovrID);
            Overlay overlay = overlays.get(ovrID);
            if (overlay == null) {
                overlays.put(ovrID, new Overlay(sbdb, rs));
            } else {
                java.util.Date time = rs.getTimestamp("updated");
                // A cached overlay is reread only when the row's updated time is later than its
                // own, or it has none; a row with a null timestamp is never reread.
                if (time != null && (overlay.audit.updated == null || time.after(overlay.audit.updated))) {
                    overlay.setFields(rs);
                    changed.add(overlay);
                }
            }
        }
        // Runs after the scan, so each changed overlay gets its cells, only if they were loaded,
        // through the statement's connection, and then notifies.
        for (Overlay overlay : changed) {
            if (overlay.map != null) {
                overlay.map = overlay.loadMap(stmt.getConnection());
                overlay.selection = null;
            }
            overlay.setChanged();
            overlay.notifyObservers();
        }
        // Drops cached overlays whose ID is no longer in the table; overlays added in this call
        // are in keys and stay.
        overlays.keySet().retainAll(keys);
    }

    @Override
    public String toString() {
        return (name);
    }
}
