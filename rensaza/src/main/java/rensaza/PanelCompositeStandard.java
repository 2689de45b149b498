/*
 * Draws the events of a composite standard down a scheme block's scale, each as a tick at its CSU
 * value with its name beside it. `setData` fills three parallel structures, the event list, the
 * tick positions and the name baselines, and `draw`, `getObject` and `getTooltip` read them by the
 * same index, so `setData` must run before any of them. `setCompositeStandard` swaps the standard
 * and notifies observers so that the block sets the data again. The filter well, when set, limits
 * the events to those found in one of that well's interpretations.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model2.CompositeStandard;
import model2.CompositeStandardEvent;
import model2.SBdb;
import model2.Well;
import model2.WellEvent;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * The events of a composite standard down the age (CSU) scale of a scheme block: a tick at each
 * event's CSU value and its name beside it, the names moved apart where they would overlap.
 * Events found in the block's interpretation are marked with a dot. Optionally only the events
 * found in a well are shown.
 */
public class PanelCompositeStandard extends SBPanel {

    /** Chart-only panel type */
    static final int TYPE = 42;
    /** Length of an event's tick, in mm */
    private static final float TICK = 2f;

    /**
     * Null means no standard, which leaves the panel empty; `setCompositeStandard` can replace it.
     */
    private CompositeStandard std;
    private final SchemeBlock block;
    /**
     * `encode` writes only the column width, so `filterWell` is not part of the stored string and
     * keeps whatever was last assigned.
     */
    private final Properties p = new Properties();

    /** The events shown, in CSU order */
    private final List<CompositeStandardEvent> events = new ArrayList<CompositeStandardEvent>();
    /** Page position of each event's CSU value, below the top of the data area */
    private float[] positions = new float[0];
    /** Page position of the baseline of each event's name */
    private float[] labels = new float[0];

    /**
     * Properties of a composite standard panel.
     */
    static class Properties extends PanelProperties {
        /** Width of the panel, in mm */
        float columnWidth = 45f;
        /** Show only the events found in this well's interpretations; null for all events */
        Well filterWell = null;

        @Override
        String encode() {
            // With the default width this gives "45.0|".
            return columnWidth + "|";
        }

        @Override
        void decode(String props) throws SBException {
            // Trailing empty fields are dropped by split, so "" or "|" leaves the default width
            // unchanged.
            String[] s = props.split("\\|");
            try {
                if (s.length > 0 && !s[0].isEmpty()) {
                    columnWidth = Float.parseFloat(s[0]);
                }
            } catch (NumberFormatException nfe) {
                // A width that is not a number is rethrown with the whole string, and the width
                // keeps its old value.
                throw new SBException("Invalid composite standard panel properties: " + props);
            }
        }
    }

    /**
     * @param std the composite standard; null for none (the panel is then empty)
     * @param db the database connection (the standard reads its events from its own model)
     * @param block the scheme block the panel is drawn in
     */
    PanelCompositeStandard(CompositeStandard std, SBdb db, SchemeBlock block) {
        this.std = std;
        this.block = block;
    }

    /** Shows another composite standard; the block is told so that it sets the data again */
    void setCompositeStandard(CompositeStandard std) {
        // Compared by identity, so passing the same standard again sends no notification and does
        // not reload its events.
        if (std != this.std) {
            this.std = std;
            setChanged();
            notifyObservers();
        }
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
        return std != null ? std.getName() : "Composite standard";
    }

    @Override
    String getSubCaption() {
        // The well's `toString` gives the text, for example "events in " followed by it; with no
        // filter there is no sub-caption.
        return p.filterWell != null ? "events in " + p.filterWell : null;
    }

    @Override
    float getWidth(BlockProperties bp) {
        return p.columnWidth;
    }

    /**
     * Reads the events (those in the filter well only, if set) and places their ticks and names.
     */
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // Cleared first so that a null standard, or a well with no matching events, leaves all
        // three arrays empty.
        events.clear();
        if (std != null) {
            // The events are loaded again on every call, so changes in the standard appear the
            // next time the data is set.
            std.loadEvents();
            for (CompositeStandardEvent ev : std.getEvents()) {
                if (p.filterWell == null || isInWell(ev, p.filterWell)) {
                    events.add(ev);
                }
            }
        }
        // The events are kept in the order the standard returns them, and index i in `positions`
        // and `labels` matches `events.get(i)`.
        final int n = events.size();
        positions = new float[n];
        labels = new float[n];
        float[] sizes = new float[n];
        for (int i = 0; i < n; i++) {
            // Each tick sits where the block's scale puts the event's CSU value, measured from the
            // top of the data area.
            positions[i] = block.scaleDepth((float) events.get(i).getCSU());
            // Each name is given a slot 1.2 times the tiny font size, and its top is placed so the
            // slot is centred on the tick. With fontTiny 2 the slot is 2.4 and its top lies 1.2
            // above the tick.
            sizes[i] = cp.fontTiny * 1.2f;
            labels[i] = positions[i] - sizes[i] / 2f;
        }
        // The slot tops are kept between 0 and the block height minus the last slot, so the last
        // name cannot run past the bottom of the block.
        moveSamplePositions(n, labels, sizes, 0f, block.getHeight() - (n > 0 ? sizes[n - 1] : 0f));
        for (int i = 0; i < n; i++) {
            // With a 2.4 slot the baseline ends 1.92 below the slot's top.
            labels[i] += sizes[i] * 0.8f; // from the top of the name to its baseline
        }
    }

    /** Whether the event is found (with its type) in an interpretation of the well */
    private static boolean isInWell(CompositeStandardEvent ev, Well well) {
        // The search returns as soon as one interpretation holds the event, so later
        // interpretations are not searched.
        for (Iterator<WellInterp> it = well.getInterpIterator(); it.hasNext();) {
            if (isInInterp(ev, it.next())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the event is found (with its type) in the interpretation */
    private static boolean isInInterp(CompositeStandardEvent ev, WellInterp interp) {
        for (WellEvent we : interp.getEvents()) {
            // A match needs the same event ID and the same type object, compared by identity
            // rather than by equals.
            if (we.getEvent().getEvID() == ev.getEvID() && we.getTypeObj() == ev.getType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        final float width = getWidth(bp);
        // The sub-header is drawn only on the first part of the block: when the properties are the
        // block's own, or when this part starts within .01 of the block's top depth.
        final boolean first = bp == block.prop || Math.abs(bp.min - block.getTopDepth()) < .01;
        if (first && mode != Chart.Mode.NO_HEADER) {
            drawSubHeader(g, x, x + width, y, cp, bp, "Events");
        }
        // Tick and name positions are relative, so they are offset by the panel header height
        // here.
        final float dataTop = y + getPanelHeaderHeight(cp, mode);
        final WellInterp interp = block.getInterp();
        g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
        g.setStroke(0.1f);
        for (int i = 0; i < events.size(); i++) {
            final CompositeStandardEvent ev = events.get(i);
            // Events outside this part's CSU range are skipped, which also leaves out their names
            // even where a name was moved into the range.
            if (ev.getCSU() < bp.min || ev.getCSU() > bp.max) {
                continue;
            }
            final float tickY = dataTop + positions[i];
            final float labelY = dataTop + labels[i];
            g.setColor(Color.BLACK);
            g.drawLine(x, tickY, x + TICK, tickY);
            // link from the tick to the name where the name has been moved
            g.drawLine(x + TICK, tickY, x + TICK * 1.5f, labelY - cp.fontTiny * 0.4f);
            float nameX = x + TICK * 1.5f + 0.3f;
            // Events found in the block's interpretation get a 0.8 mm red dot, and the name is
            // shifted right by the dot plus a 0.3 mm gap.
            if (interp != null && isInInterp(ev, interp)) {
                g.fillEllipse(nameX, labelY - cp.fontTiny * 0.6f, 0.8f, 0.8f, Color.RED);
                nameX += 1.1f;
            }
            // The name is clipped or fitted to the space left before the right edge of the column,
            // less 0.3 mm.
            g.drawString(ev.toString(), nameX, labelY, x + width - nameX - 0.3f, SBGraphics.LEFT);
        }
        g.setColor(Color.BLACK);
        return x + width;
    }

    /** The event whose tick or name lies at y (within 2.5 mm on screen); null if none */
    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // The snap distance is 2.5 mm on screen, converted to page units; at zoom 2 it is 1.25.
        final float bracket = 2.5f / zoom;
        CompositeStandardEvent nearest = null;
        float best = bracket;
        for (int i = 0; i < events.size(); i++) {
            // y is compared with the relative positions, so it is measured from the top of the
            // data area. Either the tick or the middle of the name counts as a hit.
            final float d = Math.min(Math.abs(positions[i] - y), Math.abs(labels[i] - cp.fontTiny * 0.4f - y));
            // Strict less-than means that, at equal distance, the earlier event in CSU order wins.
            if (d < best) {
                best = d;
                nearest = events.get(i);
            }
        }
        return nearest;
    }

    @Override
    String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        if (o == null) {
            return null;
        }
        CompositeStandardEvent ev = (CompositeStandardEvent) o;
        // When a hit exists the events list is non-empty, so `std` is not null here. A result
        // reads, for example, "name (12.35 Ma)" on an age scale, or "name (12.35)" otherwise.
        return ev.toString() + " (" + SB.floatString(ev.getCSU(), 2).trim() + (std.isAgeScale() ? " Ma)" : ")");
    }
}
