/*
 * Builds a chart block of panels against an age scale, with one panel for each scheme, composite
 * standard or age curve, kept in an insertion-ordered map from shown object to panel. Every add
 * goes through show, which records the panel, widens the block's min and max to cover all shown
 * ages through fitRange and getAgeRange, and then re-runs setData so every panel is placed against
 * the new range. The scale is fitted to the page only when the first object is added; later adds
 * keep it. getPanelsString and addTokPanel save and restore the panel list as tokens, and two
 * nested panels draw the age ticks and an age curve.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import model2.AgeCurve;
import model2.CompositeStandard;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBdb;
import model2.Surface;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * A chart block of interpretation schemes, composite standards and age curves down an age scale
 * (Ma, youngest at the top). The range covers the ages of everything shown.
 * <p>
 * {@link #getPanelsString} lists what is shown as comma-separated tokens that
 * {@link #addTokPanel} reads back: S + scheme ID, C + composite standard ID, A + age curve ID,
 * and T for the age scale.
 */
public class SchemeBlock extends ChartBlock {

    /** Page height the age range is fitted to when the first item is added, in mm */
    private static final float FIT_HEIGHT = 300f;

    /** What each panel shows, in the order added; the age scale is shown under its panel */
    private final LinkedHashMap<Object, SBPanel> shown = new LinkedHashMap<Object, SBPanel>();

    /**
     * Starts at 0 to 100 Ma with the scale that fitRange would give for that range: 100 × 1000 /
     * 300 ≈ 333.3.
     */
    SchemeBlock() {
        prop.scaleType = BlockProperties.ScaleType.AGE;
        prop.min = 0f;
        prop.max = 100f;
        prop.scale = 1000f * 100f / FIT_HEIGHT;
        prop.calcHeight();
    }

    @Override
    String getTitle() {
        return "";
    }

    /** The panel showing the object; null if none */
    SBPanel getPanel(Object o) {
        return shown.get(o);
    }

    /** The first composite standard shown; null if none */
    CompositeStandard getCompositeStandard() {
        for (Object o : shown.keySet()) {
            if (o instanceof CompositeStandard) {
                return (CompositeStandard) o;
            }
        }
        return null;
    }

    /** The first scheme shown; null if none */
    IGDScheme getScheme() {
        for (Object o : shown.keySet()) {
            if (o instanceof IGDScheme) {
                return (IGDScheme) o;
            }
        }
        return null;
    }

    /** Shows the interpretation (e.g. the selected well's) in the block's panels */
    void setWellInterp(WellInterp interp) {
        // The interpretation is kept on the block, and setData re-places every panel with it.
        // Errors are shown to the user rather than thrown, and observers are notified even when
        // setData fails.
        this.interp = interp;
        try {
            setData(lastOrNew());
        } catch (SBException sbe) {
            SB.showStackError("Error showing version in scheme chart", sbe);
        } catch (SQLException sql) {
            SB.showStackError("SQL Error showing version in scheme chart", sql);
        }
        setChanged();
        notifyObservers();
    }

    /** Adds a panel of the scheme: its surfaces for a sequence scheme, its units otherwise */
    void addScheme(IGDScheme scheme) throws SQLException, SBException {
        // An object that is already a key of shown (by its equals) is not added a second time.
        if (shown.containsKey(scheme)) {
            return;
        }
        // A scheme of IGD type 10 gets the surfaces panel, and every other type gets the units
        // panel.
        SBPanel panel = scheme.getIGDType() == 10 ? new PanelSurfaces(scheme, this) : new PanelIGDScheme(scheme, this);
        show(scheme, panel);
    }

    /** Adds a panel of the composite standard's events */
    void addCompositeStandard(CompositeStandard cmpStd, SBdb sbdb) throws SQLException, SBException {
        if (shown.containsKey(cmpStd)) {
            return;
        }
        show(cmpStd, new PanelCompositeStandard(cmpStd, sbdb, this));
    }

    /** Adds a panel drawing the age curve */
    void addAgeCurve(AgeCurve curve) throws SQLException, SBException {
        if (shown.containsKey(curve)) {
            return;
        }
        show(curve, new AgeCurvePanel(curve));
    }

    /**
     * Adds an age scale panel at the left of the block.
     * @return false if the block already has one
     */
    boolean addAgeScale() {
        // Searches panels rather than shown, because the age scale panel is never put in the map.
        for (SBPanel panel : panels) {
            if (panel instanceof AgeScalePanel) {
                return false;
            }
        }
        // Index 0 puts the scale before every other panel, so getPanelsString lists T first.
        addPanel(0, new AgeScalePanel());
        return true;
    }

    /** Adds the panel showing the object, widening the age range to take it in */
    private void show(Object o, SBPanel panel) throws SQLException, SBException {
        // Read before the put, so fitRange fits the scale only for the first object added to an
        // empty block.
        boolean first = shown.isEmpty();
        shown.put(o, panel);
        addPanel(panel);
        fitRange(first);
        // the range may have grown, so every panel is placed again
        setData(lastOrNew());
    }

    /** Chart properties of the last setData, or defaults if there was none */
    private ChartProperties lastOrNew() {
        // Lets show and setWellInterp re-place panels before any chart properties have been set.
        return lastProperties != null ? lastProperties : new ChartProperties();
    }

    /**
     * Sets the range to the youngest and oldest ages of what is shown, rounded outwards to whole
     * Ma; the first time, also a scale that fits the range to {@value #FIT_HEIGHT} mm.
     */
    private void fitRange(boolean fitScale) throws SQLException {
        // Objects without ages (a null range) are skipped. If nothing shown has an age, the range
        // and scale are left as they were.
        Double min = null, max = null;
        for (Object o : shown.keySet()) {
            double[] range = getAgeRange(o);
            if (range == null) {
                continue;
            }
            min = min == null ? range[0] : Math.min(min, range[0]);
            max = max == null ? range[1] : Math.max(max, range[1]);
        }
        if (min == null || max == null) {
            return;
        }
        // Rounds outwards and keeps max at least 1 above min, so the height is never zero. For
        // example, ages 2.3 to 5.1 give 2 to 6, and ages 4.0 to 4.0 give 4 to 5.
        prop.min = (float) Math.floor(min);
        prop.max = (float) Math.max(Math.ceil(max), prop.min + 1);
        if (fitScale) {
            // For example, the range 2 to 6 gives a scale of 4 × 1000 / 300 ≈ 13.3.
            prop.scale = (prop.max - prop.min) * 1000f / FIT_HEIGHT;
        }
        prop.calcHeight();
    }

    /** {youngest, oldest} age of a shown object; null if it has none */
    private static double[] getAgeRange(Object o) throws SQLException {
        // Each unit's two ages are put in order, so the upper and lower age may come either way
        // round.
        Double min = null, max = null;
        if (o instanceof CompositeStandard) {
            CompositeStandard cmpStd = (CompositeStandard) o;
            min = Math.min(cmpStd.getMinAge(), cmpStd.getMaxAge());
            max = Math.max(cmpStd.getMinAge(), cmpStd.getMaxAge());
        } else if (o instanceof IGDScheme) {
            IGDScheme scheme = (IGDScheme) o;
            for (IGDUnit unit : scheme.getUnits()) {
                double young = Math.min(unit.getUage(), unit.getLage());
                double old = Math.max(unit.getUage(), unit.getLage());
                min = min == null ? young : Math.min(min, young);
                max = max == null ? old : Math.max(max, old);
            }
            // Surfaces are loaded before getSurfacesX is read, so their ages also widen the range.
            scheme.loadSurfaces();
            for (Surface surface : scheme.getSurfacesX()) {
                min = min == null ? surface.getAge() : Math.min(min, surface.getAge());
                max = max == null ? surface.getAge() : Math.max(max, surface.getAge());
            }
        } else if (o instanceof AgeCurve) {
            // Trace points are {age, value}, and only point[0], the age, counts toward the range.
            for (double[] point : ((AgeCurve) o).getTrace()) {
                min = min == null ? point[0] : Math.min(min, point[0]);
                max = max == null ? point[0] : Math.max(max, point[0]);
            }
        }
        // min and max are always set together, so testing min alone is enough.
        return min == null ? null : new double[]{min, max};
    }

    /** What is shown, as tokens {@link #addTokPanel} reads back */
    String getPanelsString() {
        // Walks panels in display order, so the tokens follow the panels from left to right. Each
        // panel other than the scale is matched to its object by identity among the values of
        // shown, and a panel with no match gives no token. Every token ends with a comma (for
        // example "T,S12,C3,"), and addTokPanel ignores the blank piece after the last one.
        String s = "";
        for (SBPanel panel : panels) {
            String tok = null;
            if (panel instanceof AgeScalePanel) {
                tok = "T";
            } else {
                for (Map.Entry<Object, SBPanel> e : shown.entrySet()) {
                    if (e.getValue() == panel) {
                        Object o = e.getKey();
                        if (o instanceof IGDScheme) {
                            tok = "S" + ((IGDScheme) o).getSchID();
                        } else if (o instanceof CompositeStandard) {
                            tok = "C" + ((CompositeStandard) o).getStdID();
                        } else if (o instanceof AgeCurve) {
                            tok = "A" + ((AgeCurve) o).getCurveID();
                        }
                    }
                }
            }
            if (tok != null) {
                s += tok + ",";
            }
        }
        return s;
    }

    /** Adds the panel a token of {@link #getPanelsString} describes; unknown items are skipped */
    void addTokPanel(String tok, SBdb sbdb) throws SQLException, SBException {
        // A token that is blank after trimming, such as the piece after a trailing comma, is
        // ignored.
        tok = tok.trim();
        if (tok.isEmpty()) {
            return;
        }
        if (tok.equals("T")) {
            addAgeScale();
            return;
        }
        int id;
        try {
            // Everything after the first letter is the ID, so "C3" gives 3. A one-letter token
            // other than T leaves an empty string, which fails to parse and is reported as an
            // unknown panel.
            id = Integer.parseInt(tok.substring(1));
        } catch (NumberFormatException nfe) {
            throw new SBException("Unknown scheme chart panel: " + tok);
        }
        // An ID that no longer finds its item (null) is skipped silently, while an unknown letter
        // is an error.
        switch (tok.charAt(0)) {
            case 'S':
                IGDScheme scheme = sbdb.getIGDScheme(id);
                if (scheme != null) {
                    addScheme(scheme);
                }
                break;
            case 'C':
                CompositeStandard cmpStd = sbdb.getCompositeStandard(id);
                if (cmpStd != null) {
                    addCompositeStandard(cmpStd, sbdb);
                }
                break;
            case 'A':
                AgeCurve curve = sbdb.getAgeCurve(id);
                if (curve != null) {
                    addAgeCurve(curve);
                }
                break;
            default:
                throw new SBException("Unknown scheme chart panel: " + tok);
        }
    }

    /** Ticks and labels of the block's age scale (Ma) */
    static class AgeScalePanel extends SBPanel {

        /** Width of the scale, in mm */
        private static final float WIDTH = 12f;

        @Override
        public PanelProperties getProperties() {
            return null;
        }

        @Override
        public int getType() {
            return -1;
        }

        @Override
        float getWidth(BlockProperties bp) {
            return WIDTH;
        }

        @Override
        String getCaption() {
            return "Age";
        }

        @Override
        String getSubCaption() {
            return "Ma";
        }

        /**
         * Nothing is cached here, because draw reads the block's range and scale each time.
         */
        @Override
        void setData(ChartProperties cp, double[][] sections) {
        }

        @Override
        String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
            // Turns the pointer's y into an age through the block and shows it to two decimals.
            return SB.floatString(getBlock().getDepth(y, bp), 2).trim() + " Ma";
        }

        @Override
        Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
            return null;
        }

        @Override
        float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
            ChartBlock block = getBlock();
            // Ticks are placed below the panel header.
            float top = y + getPanelHeaderHeight(cp, mode);
            TickScheme ticks = new TickScheme();
            ticks.calcScaleLabels(block.prop.min, block.prop.scale, 'M');
            g.setColor(Color.BLACK);
            g.setStroke(0.2f);
            g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
            // Puts the bounds of the range being drawn in order, so the loop works whichever way
            // they run.
            float from = Math.min(bp.min, bp.max), to = Math.max(bp.min, bp.max);
            // Starts one label interval before ticks.start so that ticks above the first label are
            // also drawn. Ticks outside from..to are skipped, with 0.0001 of slack for float
            // rounding.
            for (float age = ticks.start - ticks.labelInterval; age <= to + 0.0001f; age += ticks.tickInterval) {
                if (age < from - 0.0001f) {
                    continue;
                }
                float ypos = top + block.scaleValue(age);
                // A tick gets a label when its offset from start lies within a tenth of a tick
                // interval of a multiple of the label interval; IEEEremainder gives values near 0
                // on either side. For example, with start 0, label interval 10 and tick interval
                // 2, age 20 has remainder 0 and is labelled, while age 22 has remainder 2 and is
                // not.
                boolean label = Math.abs(Math.IEEEremainder(age - ticks.start, ticks.labelInterval)) < ticks.tickInterval / 10f;
                // Labelled ticks are 2 mm long and the others 1 mm, both drawn in from the right
                // edge.
                g.drawLine(x + WIDTH - (label ? 2f : 1f), ypos, x + WIDTH, ypos);
                if (label) {
                    g.drawString(SB.floatString(age, ticks.precision).trim(), x + 0.5f, ypos + g.stringHeightSB() / 2f,
                            WIDTH - 3f, SBGraphics.RIGHT);
                }
            }
            return x + WIDTH;
        }
    }

    /** A curve of values against age, drawn across a column scaled from its least to its greatest value */
    static class AgeCurvePanel extends SBPanel {

        /** Width of the column, in mm */
        private static final float WIDTH = 25f;
        private final AgeCurve curve;
        /** Points {age, value} in age order, read in setData */
        private final List<double[]> points = new LinkedList<double[]>();
        private double minValue, maxValue;

        AgeCurvePanel(AgeCurve curve) {
            this.curve = curve;
        }

        @Override
        public PanelProperties getProperties() {
            return null;
        }

        @Override
        public int getType() {
            return 25;
        }

        @Override
        float getWidth(BlockProperties bp) {
            return WIDTH;
        }

        @Override
        String getCaption() {
            return curve.toString();
        }

        @Override
        String getSubCaption() {
            // There is no range caption until setData has read the points.
            return points.isEmpty() ? null : SB.floatString(minValue, 2).trim() + " - " + SB.floatString(maxValue, 2).trim();
        }

        /** Takes the curve's points and the range of their values */
        @Override
        void setData(ChartProperties cp, double[][] sections) {
            points.clear();
            points.addAll(curve.getTrace());
            // Starting from the extremes lets the first point set both bounds. With no points the
            // bounds stay crossed, and draw then skips the curve.
            minValue = Double.MAX_VALUE;
            maxValue = -Double.MAX_VALUE;
            for (double[] point : points) {
                minValue = Math.min(minValue, point[1]);
                maxValue = Math.max(maxValue, point[1]);
            }
        }

        @Override
        String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
            return curve.toString() + "  " + SB.floatString(getBlock().getDepth(y, bp), 2).trim() + " Ma";
        }

        @Override
        Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
            return curve;
        }

        @Override
        float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
            // With fewer than two points there is no line, and with equal min and max the scaling
            // below would divide by zero, so only the width is returned.
            if (points.size() < 2 || maxValue <= minValue) {
                return x + WIDTH;
            }
            ChartBlock block = getBlock();
            float top = y + getPanelHeaderHeight(cp, mode);
            float[] xs = new float[points.size()];
            float[] ys = new float[points.size()];
            int i = 0;
            for (double[] point : points) {
                // Maps the value linearly across the column inside 1 mm margins: the least value
                // goes to x+1 and the greatest to x+24, so a value halfway goes to x+12.5.
                xs[i] = x + 1f + (float) ((point[1] - minValue) / (maxValue - minValue)) * (WIDTH - 2f);
                ys[i] = top + block.scaleValue(point[0]);
                i++;
            }
            g.setColor(Color.BLUE);
            g.setStroke(0.3f);
            // The colour is set back to black so later panels do not draw in blue.
            g.drawPolyline(xs, ys, i, false);
            g.setColor(Color.BLACK);
            return x + WIDTH;
        }
    }
}
