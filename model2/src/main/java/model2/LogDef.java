/*
 * Keeps the display defaults of one log abbreviation and moves them to and from the LOGDEF table.
 * load builds one instance per row into a map the caller owns. store inserts a row, update
 * rewrites the row and then the fields, and delete removes the row, while updateCurveAbr relabels
 * curves in LOG_CURVE. Every write goes through the held SBdb's connection with a prepared
 * statement that is closed in finally. bindFields fixes the parameter order that the INSERT and
 * the UPDATE share, so the abbreviation is always bound last.
 */
package model2;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The display defaults of a wireline log, keyed by the log abbreviation that curves carry (table
 * LOGDEF: abr, title, units, minval, maxval, aslog, back_colour, line_colour, pen_style,
 * trace_style, pen_width, wrap_trace, symbol). Colours are stored as RGB values, flags as Y/N.
 */
public class LogDef {

    private final SBdb db;
    /**
     * Fixed for the life of the object; it is the WHERE key of update and delete, and update never
     * changes it.
     */
    private final String abr;
    private String title;
    private String units;
    private float minval;
    private float maxval;
    private boolean asLog;
    private Color backColour;
    private Color lineColour;
    private int penStyle;
    private int traceStyle;
    private float penWidth;
    private boolean wrapTrace;
    private int symbol;

    /**
     * A definition not yet stored.
     */
    LogDef(SBdb db, String abr, String title, String units, float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle, float penWidth,
            boolean wrapTrace, int symbol) {
        this.db = db;
        this.abr = abr;
        set(title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth,
                wrapTrace, symbol);
    }

    /**
     * Shared by the constructor and update so both assign the same twelve fields; nothing is
     * checked, and null strings or colours are kept as given.
     */
    private void set(String title, String units, float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle, float penWidth,
            boolean wrapTrace, int symbol) {
        this.title = title;
        this.units = units;
        this.minval = minval;
        this.maxval = maxval;
        this.asLog = asLog;
        this.backColour = backColour;
        this.lineColour = lineColour;
        this.penStyle = penStyle;
        this.traceStyle = traceStyle;
        this.penWidth = penWidth;
        this.wrapTrace = wrapTrace;
        this.symbol = symbol;
    }

    /**
     * Reads every definition of the database into the map, keyed by abbreviation. Nothing is read
     * without a connection.
     */
    static void load(SBdb db, HashMap<String, LogDef> logDefs) throws SQLException {
        // Without a connection the map is left exactly as it was, neither cleared nor filled.
        if (!db.isConnected()) {
            return;
        }
        String sql = "SELECT abr,title,units,minval,maxval,aslog,back_colour,line_colour,pen_style,"
                + "trace_style,pen_width,wrap_trace,symbol FROM " + db.DBTableName("LOGDEF");
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String abr = rs.getString("abr");
                // A flag is true only for Y or y, and any other text, null included, reads as
                // false; new Color(int) ignores the top byte, so colours read back opaque.
                LogDef logDef = new LogDef(db, abr, rs.getString("title"), rs.getString("units"),
                        rs.getFloat("minval"), rs.getFloat("maxval"), "Y".equalsIgnoreCase(rs.getString("aslog")),
                        new Color(rs.getInt("back_colour")), new Color(rs.getInt("line_colour")),
                        rs.getInt("pen_style"), rs.getInt("trace_style"), rs.getFloat("pen_width"),
                        "Y".equalsIgnoreCase(rs.getString("wrap_trace")), rs.getInt("symbol"));
                // A repeated abbreviation replaces the earlier entry, so the last row read wins;
                // entries already in the map under other keys stay.
                logDefs.put(abr, logDef);
            }
        } finally {
            // Closing the statement also closes its result set, which is why rs has no close of
            // its own.
            stmt.close();
        }
    }

    /**
     * Binds title to symbol from the given parameter index on, in column order.
     */
    private int bindFields(PreparedStatement stmt, int index) throws SQLException {
        // The order must match the column lists of both store and update; started at 1 it fills
        // parameters 1 to 12 and returns 13, the slot where the caller binds abr.
        stmt.setString(index++, title);
        stmt.setString(index++, units);
        stmt.setFloat(index++, minval);
        stmt.setFloat(index++, maxval);
        stmt.setString(index++, asLog ? "Y" : "N");
        // Null colours are written as white background and black line, so a definition built
        // without colours reads back with those.
        stmt.setInt(index++, backColour != null ? backColour.getRGB() : Color.WHITE.getRGB());
        stmt.setInt(index++, lineColour != null ? lineColour.getRGB() : Color.BLACK.getRGB());
        stmt.setInt(index++, penStyle);
        stmt.setInt(index++, traceStyle);
        stmt.setFloat(index++, penWidth);
        stmt.setString(index++, wrapTrace ? "Y" : "N");
        stmt.setInt(index++, symbol);
        return index;
    }

    /**
     * Inserts this definition in the database.
     */
    void store() throws SQLException {
        String sql = "INSERT INTO " + db.DBTableName("LOGDEF")
                + " (title,units,minval,maxval,aslog,back_colour,line_colour,pen_style,trace_style,pen_width,"
                + "wrap_trace,symbol,abr) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            int index = bindFields(stmt, 1);
            stmt.setString(index, abr);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Changes every field but the abbreviation, in the database and here.
     */
    void update(SBdb db, String title, String units, float minval, float maxval, boolean asLog,
            Color backColour, Color lineColour, int penStyle, int traceStyle, float penWidth,
            boolean wrapTrace, int symbol) throws SQLException {
        // A temporary instance carries the new values so bindFields can bind them without touching
        // this object; set runs only after executeUpdate returns, so a failing UPDATE leaves these
        // fields unchanged.
        LogDef changed = new LogDef(db, abr, title, units, minval, maxval, asLog, backColour, lineColour,
                penStyle, traceStyle, penWidth, wrapTrace, symbol);
        String sql = "UPDATE " + db.DBTableName("LOGDEF")
                + " SET title=?,units=?,minval=?,maxval=?,aslog=?,back_colour=?,line_colour=?,pen_style=?,"
                + "trace_style=?,pen_width=?,wrap_trace=?,symbol=? WHERE abr=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            int index = changed.bindFields(stmt, 1);
            stmt.setString(index, abr);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        set(title, units, minval, maxval, asLog, backColour, lineColour, penStyle, traceStyle, penWidth,
                wrapTrace, symbol);
    }

    /**
     * Renames the curves that carry the old abbreviation to this definition's abbreviation.
     */
    void updateCurveAbr(String oldAbr) throws SQLException {
        // LOGDEF is not touched here, so the rows under the old and the new abbreviation stay as
        // they were.
        String sql = "UPDATE " + db.DBTableName("LOG_CURVE") + " SET abr=? WHERE abr=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setString(1, abr);
            stmt.setString(2, oldAbr);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes this definition from the database.
     */
    void delete() throws SQLException {
        // Only the LOGDEF row goes; curves in LOG_CURVE keep the abbreviation.
        String sql = "DELETE FROM " + db.DBTableName("LOGDEF") + " WHERE abr=?";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            stmt.setString(1, abr);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    public String getAbr() {
        return abr;
    }

    public String getTitle() {
        return title;
    }

    public String getUnits() {
        return units;
    }

    public float getMinval() {
        return minval;
    }

    public float getMaxval() {
        return maxval;
    }

    public boolean isAsLog() {
        return asLog;
    }

    public Color getLineColour() {
        return lineColour;
    }

    public int getPenStyle() {
        return penStyle;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public Color getBackColour() {
        return backColour;
    }

    public int getTraceStyle() {
        return traceStyle;
    }

    public boolean isWrapTrace() {
        return wrapTrace;
    }

    public int getSymbol() {
        return symbol;
    }
}
