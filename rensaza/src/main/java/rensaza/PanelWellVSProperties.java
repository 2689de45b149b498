/*
 * Holds and persists the drawing settings of a well vertical section panel, including two wireline
 * logs, as one '|'-separated string. encode writes 19 fixed fields and then five fields per log,
 * logInfo1 before logInfo2. decode reads the fields by position, so the two methods must keep the
 * same order. Colours are stored as ARGB integers and logs by abbreviation, which decode resolves
 * through the database connection held in db. Empty fields leave the current value, so a
 * default-built object that reads a shorter string keeps its defaults for the rest.
 */
package rensaza;

import java.awt.Color;
import java.sql.SQLException;

import model2.LogDef;
import model2.SBdb;

import util.SBException;

/**
 * Properties of a well vertical section panel: the horizontal (vertical section) range and
 * scale, the interval type whose units colour the well path, what else is drawn (plan, unit
 * names, samples, faults, events, logs, grid lines) and the line colours and weights.
 * Stored as the '|'-separated string of {@link #encode}.
 */
public class PanelWellVSProperties extends PanelProperties {

    /** Horizontal scale: metres of vertical section per 1000 mm of page */
    float scaleVS = 5000f;
    /** Left (minimum) vertical section shown, in metres */
    float minVS = 0f;
    /** Right (maximum) vertical section shown, in metres */
    float maxVS = 1000f;
    /** Interval type whose zones colour the well path; -1 for none */
    int igdType = -1;
    /** Column of the interval type's column map whose zones are used; 0 or less for the last */
    int col = 0;
    /** Scheme restricting the zones used; 0 for all */
    int schID = 0;
    /** Colour the well path with the zones of igdType */
    boolean drawIGD = true;
    /** Write the names of the zones beside the path */
    boolean drawUnitNames = true;
    /** Use unit abbreviations for the zone names */
    boolean useAbrs = true;
    /** Draw the well plan beneath the surveyed path */
    boolean drawPlan = false;
    /** Mark the samples on the path */
    boolean drawSamples = true;
    /** Draw the faults of the interpretation */
    boolean drawFaults = true;
    /** Draw the events of the interpretation */
    boolean drawEvents = true;
    /** Event labels: 0 text, 1 none, 2 numbered key */
    int eventLabelStyle = 0;
    /** Draw grid lines at the horizontal scale labels */
    boolean drawGridLines = false;
    /** Colour of the path where no zone colours it */
    Color plainColor = Color.GRAY;
    /** Colour of the plan */
    Color plainColorPlan = Color.LIGHT_GRAY;
    /** Line weight of the path, in mm */
    float curveWeight = 1.5f;
    /** Line weight of the plan, in mm */
    float curveWeightPlan = 0.5f;
    /** First log drawn along the path */
    LogInfo logInfo1 = new LogInfo();
    /** Second log drawn along the path */
    LogInfo logInfo2 = new LogInfo();

    /** The database the log definitions are read from */
    private final SBdb db;

    /**
     * A wireline log drawn along the well path.
     */
    static class LogInfo {
        /** The log drawn; null for none */
        LogDef logDef = null;
        /** Draw a guide line where the trace is offset from the middle of its column */
        boolean logScaleLine = false;
        /** Width of the log's column, in mm */
        float logColWidth = 20f;
        /** Distance of the trace's zero from the path, in mm */
        float logTraceOffset = 10f;
        /** Depth shift applied to the log values, in metres */
        float logShift = 0f;
    }

    /**
     * Default properties.
     * @param db the database connection
     */
    PanelWellVSProperties(SBdb db) {
        this.db = db;
    }

    /**
     * Properties read from a string written by {@link #encode}.
     * @param db the database connection
     * @param props properties string
     * @throws SQLException if the log definitions cannot be read
     * @throws SBException if the string is invalid
     */
    PanelWellVSProperties(SBdb db, String props) throws SQLException, SBException {
        this(db);
        // Decoding after this(db) means that any field missing from the string keeps the default
        // from its initialiser.
        decode(props);
    }

    @Override
    String encode() {
        // Fields 0 to 18, in the order decode reads them. Booleans are written as "1" or "0"
        // through b, and colours as getRGB, which includes alpha.
        String s = scaleVS + "|" + minVS + "|" + maxVS + "|" + igdType + "|" + col + "|" + schID + "|"
                + b(drawIGD) + "|" + b(drawUnitNames) + "|" + b(useAbrs) + "|" + b(drawPlan) + "|"
                + b(drawSamples) + "|" + b(drawFaults) + "|" + b(drawEvents) + "|" + eventLabelStyle + "|"
                + b(drawGridLines) + "|" + plainColor.getRGB() + "|" + plainColorPlan.getRGB() + "|"
                + curveWeight + "|" + curveWeightPlan + "|";
        // Each log adds five fields: abbreviation (empty when there is no log), guide-line flag,
        // column width, trace offset and shift. With two logs the string has 29 fields, each
        // ending in '|'.
        for (LogInfo info : new LogInfo[]{logInfo1, logInfo2}) {
            s += (info.logDef != null ? info.logDef.getAbr() : "") + "|" + b(info.logScaleLine) + "|"
                    + info.logColWidth + "|" + info.logTraceOffset + "|" + info.logShift + "|";
        }
        return s;
    }

    private static String b(boolean flag) {
        return flag ? "1" : "0";
    }

    @Override
    void decode(String props) throws SBException, SQLException {
        // split with a negative limit keeps the empty field of a log that is not set
        String[] s = props.split("\\|", -1);
        try {
            for (int i = 0; i < s.length; i++) {
                String v = s[i];
                // For the 19 fixed fields an empty value keeps the current setting. Log fields are
                // passed on even when empty, because an empty abbreviation means no log.
                if (i < 19 && v.isEmpty()) {
                    continue;
                }
                switch (i) {
                    case 0: scaleVS = Float.parseFloat(v); break;
                    case 1: minVS = Float.parseFloat(v); break;
                    case 2: maxVS = Float.parseFloat(v); break;
                    case 3: igdType = Integer.parseInt(v); break;
                    case 4: col = Integer.parseInt(v); break;
                    case 5: schID = Integer.parseInt(v); break;
                    // Boolean fields take anything other than "1" as false.
                    case 6: drawIGD = v.equals("1"); break;
                    case 7: drawUnitNames = v.equals("1"); break;
                    case 8: useAbrs = v.equals("1"); break;
                    case 9: drawPlan = v.equals("1"); break;
                    case 10: drawSamples = v.equals("1"); break;
                    case 11: drawFaults = v.equals("1"); break;
                    case 12: drawEvents = v.equals("1"); break;
                    case 13: eventLabelStyle = Integer.parseInt(v); break;
                    case 14: drawGridLines = v.equals("1"); break;
                    // The true argument keeps the alpha byte of the stored ARGB value.
                    case 15: plainColor = new Color(Integer.parseInt(v), true); break;
                    case 16: plainColorPlan = new Color(Integer.parseInt(v), true); break;
                    case 17: curveWeight = Float.parseFloat(v); break;
                    case 18: curveWeightPlan = Float.parseFloat(v); break;
                    default:
                        // fields 19 on: five per log
                        int k = i - 19;
                        // The empty element after the last '|' (field 29) lands here and is
                        // ignored, as is any field beyond it.
                        if (k >= 10) {
                            break;
                        }
                        LogInfo info = k < 5 ? logInfo1 : logInfo2;
                        switch (k % 5) {
                            // The abbreviation is looked up in the database's log definitions; an
                            // empty field clears the log.
                            case 0: info.logDef = v.isEmpty() ? null : db.getLogDef().get(v); break;
                            case 1: info.logScaleLine = v.equals("1"); break;
                            // Empty numeric log fields keep the current value.
                            case 2: if (!v.isEmpty()) info.logColWidth = Float.parseFloat(v); break;
                            case 3: if (!v.isEmpty()) info.logTraceOffset = Float.parseFloat(v); break;
                            case 4: if (!v.isEmpty()) info.logShift = Float.parseFloat(v); break;
                            default:
                        }
                }
            }
        } catch (NumberFormatException nfe) {
            // A number that fails to parse ends decoding; fields read before it stay applied.
            throw new SBException("Invalid vertical section panel properties: " + props);
        }
    }
}
