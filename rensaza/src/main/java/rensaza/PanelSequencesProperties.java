/*
 * Holds the drawing options of a sequence picks panel and turns them into a string and back.
 * encode writes the seven options in a fixed order, each followed by '|', and decode reads them
 * back by position, so both methods must keep the same field order.
 */
package rensaza;

import model2.SBdb;

import util.SBException;

/**
 * Properties of a sequence picks panel: which of its columns (disconformities, units, tracts,
 * picks) are drawn, their widths in mm, and whether pick depths are written in HTML output.
 * Stored as the '|'-separated string of {@link #encode}.
 */
public class PanelSequencesProperties extends PanelProperties {

    /** Draw the column of disconformities (CC and SB picks) */
    boolean drawDisconformities = true;
    /** Width of the disconformities column */
    float disconfColWidth = 15f;
    /** Draw the column of scheme units bounded by their surface picks */
    boolean drawUnits = true;
    /** Width of the units column */
    float unitsColWidth = 15f;
    /** Colour the picks column by systems tract between successive picks */
    boolean drawTracts = true;
    /** Width of the picks column */
    float columnWidth = 20f;
    /** Write the sample depth before each pick name in HTML output */
    boolean drawDepths = false;

    /**
     * Default properties.
     * @param db the database connection
     */
    PanelSequencesProperties(SBdb db) {
    }

    /**
     * Flags are written as 1 or 0 and widths in Float's string form, so the defaults give
     * "1|15.0|1|15.0|1|20.0|0|".
     */
    @Override
    String encode() {
        return (drawDisconformities ? 1 : 0) + "|" + disconfColWidth + "|"
                + (drawUnits ? 1 : 0) + "|" + unitsColWidth + "|"
                + (drawTracts ? 1 : 0) + "|" + columnWidth + "|"
                + (drawDepths ? 1 : 0) + "|";
    }

    @Override
    void decode(String props) throws SBException {
        // split drops trailing empty strings, so a string with fewer fields leaves the later
        // options as they were.
        String[] s = props.split("\\|");
        try {
            for (int i = 0; i < s.length; i++) {
                // An empty field keeps the current value rather than resetting it.
                if (s[i].isEmpty()) {
                    continue;
                }
                switch (i) {
                    // A flag is set only by exactly "1"; any other text clears it instead of
                    // failing.
                    case 0: drawDisconformities = s[i].equals("1"); break;
                    case 1: disconfColWidth = Float.parseFloat(s[i]); break;
                    case 2: drawUnits = s[i].equals("1"); break;
                    case 3: unitsColWidth = Float.parseFloat(s[i]); break;
                    case 4: drawTracts = s[i].equals("1"); break;
                    case 5: columnWidth = Float.parseFloat(s[i]); break;
                    case 6: drawDepths = s[i].equals("1"); break;
                    // Fields past the seventh are ignored.
                    default:
                }
            }
        } catch (NumberFormatException nfe) {
            // Only a width can fail to parse; options decoded before the bad field stay applied.
            throw new SBException("Invalid sequence panel properties: " + props);
        }
    }
}
