/*
 * Draws the depth axis of a well block. `setData` collects the well's samples that fall inside the
 * block's depth range, together with their page positions, as two parallel lists. `draw` puts a
 * tick at the left edge for each sample in the part being drawn, then the round-depth ticks and
 * labels from a `TickScheme` along the right edge. `getObject` and `getTooltip` snap to a sample's
 * position or report the depth at the pointer, so `setData` must run before them.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import model2.SBdb;
import model2.Sample;

import util.SB;
import util.SBException;

/**
 * The depth scale of a well block: labelled ticks down the right edge at round depths in the
 * block's units (measured depth, or true vertical depth on a TVD block), and a short tick at the
 * left edge for each sample of the well.
 */
public class PanelDepth extends SBPanel {

    /** Chart-only panel type */
    static final int TYPE = 40;
    /** Width of the panel, in mm */
    private static final float WIDTH = 14f;
    /** Length of a sample tick, in mm */
    private static final float SAMPLE_TICK = 1.5f;

    private final WellBlock block;
    /** The samples inside the block's range, in depth order */
    private final List<Sample> samples = new ArrayList<Sample>();
    /** Page position of each sample, below the top of the data area */
    private float[] positions = new float[0];

    /**
     * @param db the database connection (the block's well reads its samples from its own model)
     * @param block the well block
     */
    PanelDepth(SBdb db, WellBlock block) {
        this.block = block;
    }

    /** A depth scale has no properties to store */
    @Override
    public PanelProperties getProperties() {
        // Callers must accept null here, since this panel has nothing to encode.
        return null;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    WellBlock getBlock() {
        return block;
    }

    @Override
    String getCaption() {
        // Every scale type other than TVD is captioned as plain depth.
        return block.prop.scaleType == BlockProperties.ScaleType.TVD ? "TVD" : "Depth";
    }

    @Override
    String getSubCaption() {
        // Any unit code other than 'F' is shown as metres.
        return block.prop.units == 'F' ? "(ft)" : "(m)";
    }

    @Override
    float getWidth(BlockProperties bp) {
        return WIDTH;
    }

    /** Places the well's samples inside the block's range */
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        samples.clear();
        List<Float> pos = new ArrayList<Float>();
        // The same two correction flags go to both calls, so the depth tested matches the sample
        // list being read.
        for (Sample sample : block.well.getSamples(cp.correctDepths, cp.correctCuttings)) {
            double depth = block.well.getDepth(sample, cp.correctDepths, cp.correctCuttings);
            // The bounds are inclusive, so a sample exactly at the top or base depth is kept.
            if (depth >= block.getTopDepth() && depth <= block.getBaseDepth()) {
                samples.add(sample);
                // `samples` and `pos` grow together, which keeps index i of `positions` tied to
                // `samples.get(i)`.
                pos.add(block.scaleDepth((float) depth));
            }
        }
        positions = new float[pos.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = pos.get(i);
        }
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        final float dataTop = y + getPanelHeaderHeight(cp, mode);
        final float right = x + WIDTH;
        g.setColor(Color.BLACK);
        g.setStroke(0.1f);
        // samples
        for (float position : positions) {
            // The page position is turned back into a depth so that only samples inside this
            // part's range (`bp.min` to `bp.max`) get a tick.
            float d = block.getDepth(position);
            if (d >= bp.min && d <= bp.max) {
                g.drawLine(x, dataTop + position, x + SAMPLE_TICK, dataTop + position);
            }
        }
        // scale: the axis is linear in the block's range (MD, or TVD on a TVD block)
        TickScheme ticks = new TickScheme();
        // This fills in `start`, `tickInterval` and `precision` from the block's top depth, scale
        // and units.
        ticks.calcScaleLabels(block.getTopDepth(), block.getScale(), block.prop.units);
        g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
        g.setStroke(0.15f);
        // tick k lies at start + k ticks; every fifth is labelled. The ticks above the first label
        // start at k = -5.
        for (int k = -5; ticks.tickInterval > 0; k++) {
            final float d = ticks.start + k * ticks.tickInterval;
            // A 0.0029 margin keeps ticks that land on a part's top or base within rounding error.
            if (d > bp.max + 0.0029f) {
                break;
            }
            if (d < bp.min - 0.0029f) {
                continue;
            }
            final float ypos = dataTop + block.scaleValue(d);
            // Java's remainder makes k = -5 and k = 0 both labelled, while k = -3 gives -3 and
            // gets a short tick.
            final boolean label = k % 5 == 0;
            // Labelled ticks are 2 mm long and the others 1 mm, both ending at the right edge.
            g.drawLine(right - (label ? 2f : 1f), ypos, right, ypos);
            if (label) {
                // Tick depths are in metres and are converted to the block's units for the label.
                String text = SB.floatString(SB.convFromM(d, block.prop.units), ticks.precision).trim();
                // The label is centred on the tick by half the string height and right-aligned in
                // a 9.9 mm box from x + 1.8 to x + 11.7, which keeps it clear of both the sample
                // ticks and the 2 mm label tick.
                g.drawString(text, x + SAMPLE_TICK + 0.3f, ypos + g.stringHeightSB() / 2f,
                        WIDTH - SAMPLE_TICK - 2.6f, SBGraphics.RIGHT);
            }
        }
        return right;
    }

    /** The sample at y (within 2.5 mm on screen); null if none */
    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // The snap distance is 2.5 mm on screen, as in the other panels, and at equal distance the
        // first sample wins.
        final float bracket = 2.5f / zoom;
        Sample nearest = null;
        float best = bracket;
        for (int i = 0; i < positions.length; i++) {
            float d = Math.abs(positions[i] - y);
            if (d < best) {
                best = d;
                nearest = samples.get(i);
            }
        }
        return nearest;
    }

    /** The sample at y, or the depth there */
    @Override
    String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        if (o != null) {
            return ((Sample) o).toString(bp.units);
        }
        // With no sample near, the depth at y is given in the part's units, for example "Depth
        // 1234.50 m" or "TVD 4050.00 ft".
        double depth = SB.convFromM(block.getDepth(y, bp), bp.units);
        return getCaption() + " " + SB.floatString(depth, 2).trim() + (bp.units == 'F' ? " ft" : " m");
    }
}
