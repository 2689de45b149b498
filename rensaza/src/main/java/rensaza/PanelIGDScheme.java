/*
 * Draws the units of an interpretation scheme on a scheme block's age scale, one column per
 * hierarchy level. `setData` groups the units by level in a sorted map, turns each into a
 * `DrawZone` positioned from its upper and lower ages, and keeps the columns in ascending level
 * number. `draw` passes each column's visible zones to `PanelZones.drawColumnIntervals`, then
 * marks with a red dot the units that the block interpretation's zones refer to. `getObject` picks
 * the column from x and the zone from y, through the unit stored on each zone.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import model2.IGDInterval;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * The units of an interpretation scheme down the age scale of a scheme block: a column per
 * hierarchy level (coarsest at the left), each unit a box in its colour from its upper to its
 * lower age. Units used by the zones of the block's interpretation are marked with a dot.
 */
public class PanelIGDScheme extends SBPanel {

    /** Chart-only panel type */
    static final int TYPE = 43;

    private final IGDScheme scheme;
    private final SchemeBlock block;
    private final Properties p = new Properties();
    /** The units of each hierarchy level as zones, coarsest level first */
    private final List<LinkedList<DrawZone>> columns = new ArrayList<LinkedList<DrawZone>>();

    /**
     * Properties of a scheme panel.
     */
    static class Properties extends PanelProperties {
        /** Width of each hierarchy level's column, in mm */
        float columnWidth = 15f;
        /** Label units with their abbreviations where they have one */
        boolean useAbrs = false;
        /** Prefer unit names written upwards */
        boolean vertPref = true;

        @Override
        String encode() {
            // With the defaults this gives "15.0|0|1|".
            return columnWidth + "|" + (useAbrs ? 1 : 0) + "|" + (vertPref ? 1 : 0) + "|";
        }

        @Override
        void decode(String props) throws SBException {
            // Missing or empty fields keep their current values, and any flag value other than "1"
            // reads as false.
            String[] s = props.split("\\|");
            try {
                if (s.length > 0 && !s[0].isEmpty()) {
                    columnWidth = Float.parseFloat(s[0]);
                }
                if (s.length > 1 && !s[1].isEmpty()) {
                    useAbrs = s[1].equals("1");
                }
                if (s.length > 2 && !s[2].isEmpty()) {
                    vertPref = s[2].equals("1");
                }
            } catch (NumberFormatException nfe) {
                // Only the width can fail to parse; the message carries the whole string.
                throw new SBException("Invalid scheme panel properties: " + props);
            }
        }
    }

    /**
     * @param scheme the scheme shown
     * @param block the scheme block the panel is drawn in
     */
    PanelIGDScheme(IGDScheme scheme, SchemeBlock block) {
        this.scheme = scheme;
        this.block = block;
    }

    @Override
    public Properties getProperties() {
        return p;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    SchemeBlock getBlock() {
        return block;
    }

    @Override
    String getCaption() {
        return scheme.toString();
    }

    @Override
    String getSubCaption() {
        return IGDInterval.getIGDName(scheme.getIGDType());
    }

    @Override
    float getWidth(BlockProperties bp) {
        // With no units at all the panel still takes one column width, 15 mm by default.
        return Math.max(1, columns.size()) * p.columnWidth;
    }

    /** Places the units of each hierarchy level on the block's age scale */
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // The map is keyed by hierarchy level, so its values come out in ascending level number.
        TreeMap<Integer, LinkedList<DrawZone>> levels = new TreeMap<Integer, LinkedList<DrawZone>>();
        for (IGDUnit unit : scheme.getUnits()) {
            LinkedList<DrawZone> level = levels.get(unit.getHier());
            if (level == null) {
                level = new LinkedList<DrawZone>();
                levels.put(unit.getHier(), level);
            }
            // The abbreviation is used only when it is set and non-empty; otherwise the full name
            // is used.
            String name = p.useAbrs && unit.getAbr() != null && !unit.getAbr().isEmpty() ? unit.getAbr() : unit.getName();
            // The top and base come from the unit's upper and lower ages through the block's
            // scale, and a unit with no colour is drawn white.
            DrawZone zone = new DrawZone(block.scaleDepth((float) unit.getUage()), block.scaleDepth((float) unit.getLage()),
                    unit.getColour() != null ? unit.getColour() : Color.WHITE, null, 3, 3, name, name, null, null,
                    unit.getUage(), unit.getLage());
            // The unit is kept on the zone so that the dot marking, `getObject` and `getTooltip`
            // can get back to it.
            zone.o = unit;
            level.add(zone);
        }
        // The columns are rebuilt from scratch each time, so units or levels removed from the
        // scheme disappear.
        columns.clear();
        columns.addAll(levels.values());
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        // The font size is truncated to a whole number of points.
        final Font font = new Font(cp.font, Font.PLAIN, (int) cp.fontPanel);
        final Set<Integer> used = getUsedUnits();
        final float dataTop = y + getPanelHeaderHeight(cp, mode);
        float xpos = x;
        for (LinkedList<DrawZone> column : columns) {
            // a copy: drawColumnIntervals takes out what it draws
            LinkedList<DrawZone> list = new LinkedList<DrawZone>();
            for (DrawZone zone : column) {
                // A zone is drawn when it overlaps this part's range at all; one that only touches
                // the range's edge is left out.
                if (zone.baseDepth > bp.min && zone.topDepth < bp.max) {
                    list.add(zone);
                }
            }
            // The panel top, not the data top, is passed, because the column drawing does its own
            // header offset.
            PanelZones.drawColumnIntervals(g, xpos, y, font, list, p.columnWidth, cp, false, p.vertPref, mode);
            for (DrawZone zone : column) {
                // The same overlap test as above, so dots appear only on units drawn in this part.
                if (zone.baseDepth > bp.min && zone.topDepth < bp.max
                        && used.contains(((IGDUnit) zone.o).getUnitID())) {
                    // The dot sits 0.4 mm inside the upper corner of the box, whichever of the two
                    // y values is smaller.
                    g.fillEllipse(xpos + 0.4f, dataTop + Math.min(zone.getYTop(), zone.getYBase()) + 0.4f, 1f, 1f, Color.RED);
                }
            }
            xpos += p.columnWidth;
        }
        g.setColor(Color.BLACK);
        g.setStroke(0.2f);
        return x + getWidth(bp);
    }

    /** IDs of the units of this scheme that zones of the block's interpretation use */
    private Set<Integer> getUsedUnits() {
        Set<Integer> used = new HashSet<Integer>();
        WellInterp interp = block.getInterp();
        // With no interpretation the set is empty and no dots are drawn.
        if (interp == null) {
            return used;
        }
        // The lookup can return null, which is treated like an empty list.
        List<IGDIntervalZone> zones = interp.getIGDList(scheme.getIGDType(), scheme.getID());
        if (zones != null) {
            for (IGDIntervalZone zone : zones) {
                // Both the upper and the lower unit of each interpretation zone count as used.
                used.add(zone.getUppZone());
                used.add(zone.getLowZone());
            }
        }
        return used;
    }

    /** The unit at the point; null if none */
    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // x is relative to the panel's left edge; with 15 mm columns, x = 32 gives column 2. The
        // cast truncates toward zero, so x = -5 would also give 0, hence the explicit x < 0 test.
        int col = (int) (x / p.columnWidth);
        if (x < 0 || col >= columns.size()) {
            return null;
        }
        for (DrawZone zone : columns.get(col)) {
            // The bounds are tested in either order and inclusively, and the first zone in the
            // column that contains y is returned.
            if (y >= Math.min(zone.getYTop(), zone.getYBase()) && y <= Math.max(zone.getYTop(), zone.getYBase())) {
                return zone.o;
            }
        }
        return null;
    }

    @Override
    String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        if (o == null) {
            return null;
        }
        IGDUnit unit = (IGDUnit) o;
        // A result reads, for example, "name (12.00 - 15.50 Ma)".
        return unit.getName() + " (" + SB.floatString(unit.getUage(), 2).trim() + " - "
                + SB.floatString(unit.getLage(), 2).trim() + " Ma)";
    }
}
