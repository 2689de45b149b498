/*
 * Shows a sequence scheme's surfaces on a block's age scale. setData loads the surfaces, sorts
 * them by age, places each line on the block's scale and spreads their names apart, and stores the
 * results in arrays that share the list's indexes. draw, getObject and getTooltip read those
 * arrays, so setData must run first. draw also marks the surfaces that are picked in the block's
 * interpretation.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model2.IGDScheme;
import model2.SQPick;
import model2.Surface;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * The surfaces of a sequence scheme down the age scale of a scheme block: a line at each
 * surface's age, drawn in the boundary style and colour of its type (sequence boundaries wavy),
 * with its name beside it, the names moved apart where they would overlap. Surfaces picked in the
 * block's interpretation are marked with a dot.
 */
public class PanelSurfaces extends SBPanel {

    /** Chart-only panel type */
    static final int TYPE = 45;
    /** Length of each surface's line, in mm; the name follows it */
    private static final float LINE = 8f;

    private final IGDScheme scheme;
    private final SchemeBlock block;
    private final Properties p = new Properties();
    /** The surfaces shown, in age order */
    private final List<Surface> surfaces = new ArrayList<Surface>();
    /** Page position of each surface, below the top of the data area */
    private float[] positions = new float[0];
    /** Page position of the baseline of each surface's name */
    private float[] labels = new float[0];

    /**
     * Properties of a surfaces panel.
     */
    static class Properties extends PanelProperties {
        /** Width of the panel, in mm */
        float columnWidth = 30f;

        /**
         * The only field is the width, e.g. "30.0|".
         */
        @Override
        String encode() {
            return columnWidth + "|";
        }

        @Override
        void decode(String props) throws SBException {
            String[] s = props.split("\\|");
            try {
                // An empty string or empty first field leaves the width unchanged.
                if (s.length > 0 && !s[0].isEmpty()) {
                    columnWidth = Float.parseFloat(s[0]);
                }
            } catch (NumberFormatException nfe) {
                throw new SBException("Invalid surfaces panel properties: " + props);
            }
        }
    }

    /**
     * @param scheme the sequence scheme whose surfaces are shown
     * @param block the scheme block the panel is drawn in
     */
    PanelSurfaces(IGDScheme scheme, SchemeBlock block) {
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
        return "Surfaces";
    }

    @Override
    float getWidth(BlockProperties bp) {
        return p.columnWidth;
    }

    /** Colour of a surface's line: sequence boundaries red, flooding surfaces green, others blue */
    static Color getColour(Surface.SurfaceType type) {
        // MFS is a dark green, TS is blue, and any type other than SB, MFS or TS is black.
        switch (type) {
            case SB: return Color.RED;
            case MFS: return new Color(0, 153, 0);
            case TS: return Color.BLUE;
            default: return Color.BLACK;
        }
    }

    /** Places the surfaces on the block's age scale and their names clear of each other */
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // The surfaces are loaded before they are read, and the list is rebuilt on each call.
        scheme.loadSurfaces();
        surfaces.clear();
        surfaces.addAll(scheme.getSurfacesX());
        // The surfaces are sorted by ascending age, so list order follows the scale and names are
        // spread in that order.
        Collections.sort(surfaces, new Comparator<Surface>() {
            @Override
            public int compare(Surface s1, Surface s2) {
                return Double.compare(s1.getAge(), s2.getAge());
            }
        });
        final int n = surfaces.size();
        positions = new float[n];
        labels = new float[n];
        float[] sizes = new float[n];
        for (int i = 0; i < n; i++) {
            positions[i] = block.scaleDepth((float) surfaces.get(i).getAge());
            // Each name gets a slot 1.2 tiny-font sizes tall, centred on its line: with fontTiny 2
            // the slot is 2.4 and its top is 1.2 above the line.
            sizes[i] = cp.fontTiny * 1.2f;
            labels[i] = positions[i] - sizes[i] / 2f;
        }
        // The slot tops are moved apart between 0 and the block height less the last slot. The n >
        // 0 test avoids reading sizes[-1] when there are no surfaces.
        moveSamplePositions(n, labels, sizes, 0f, block.getHeight() - (n > 0 ? sizes[n - 1] : 0f));
        for (int i = 0; i < n; i++) {
            // With a 2.4 slot the baseline ends 1.92 below the slot's top.
            labels[i] += sizes[i] * 0.8f; // from the top of the name to its baseline
        }
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        final float width = getWidth(bp);
        final float dataTop = y + getPanelHeaderHeight(cp, mode);
        final Set<Integer> picked = getPickedSurfaces();
        g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
        for (int i = 0; i < surfaces.size(); i++) {
            final Surface surface = surfaces.get(i);
            // Surfaces outside the drawn part's age range are skipped, but positions stay measured
            // on the whole block's scale.
            if (surface.getAge() < bp.min || surface.getAge() > bp.max) {
                continue;
            }
            final float lineY = dataTop + positions[i];
            final float labelY = dataTop + labels[i];
            g.setColor(getColour(surface.getType()));
            // The line runs LINE mm from the panel's left edge, drawn in the surface type's
            // default boundary style.
            PanelZones.drawBoundary(surface.getBndDefault(), x, x + LINE, lineY, g, 0.2f);
            g.setStroke(0.1f);
            // The thin leader joins the line's end to the name's mid height, which matters where
            // the name was moved off its line.
            g.drawLine(x + LINE, lineY, x + LINE + 1f, labelY - cp.fontTiny * 0.4f);
            float nameX = x + LINE + 1.3f;
            // The red dot sits before the name and pushes the name 1.1 mm right.
            if (picked.contains(surface.getSurfaceID())) {
                g.fillEllipse(nameX, labelY - cp.fontTiny * 0.6f, 0.8f, 0.8f, Color.RED);
                nameX += 1.1f;
            }
            g.setColor(Color.BLACK);
            // The name is clipped to the width left in the panel, less a 0.3 mm margin.
            g.drawString(surface.getName(), nameX, labelY, x + width - nameX - 0.3f, SBGraphics.LEFT);
        }
        // Colour and stroke are reset for whatever is drawn next.
        g.setColor(Color.BLACK);
        g.setStroke(0.2f);
        return x + width;
    }

    /** IDs of the surfaces of this scheme picked in the block's interpretation */
    private Set<Integer> getPickedSurfaces() {
        Set<Integer> picked = new HashSet<Integer>();
        // Without an interpretation no surface is marked as picked.
        WellInterp interp = block.getInterp();
        if (interp != null) {
            for (SQPick pick : interp.getSQPicks(scheme.getID())) {
                picked.add(pick.getSurfaceID());
            }
        }
        return picked;
    }

    /** The surface whose line or name lies at y (within 2.5 mm on screen); null if none */
    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // The catch distance is 2.5 mm on screen, so at zoom 2 it is 1.25 mm on the page.
        final float bracket = 2.5f / zoom;
        Surface nearest = null;
        float best = bracket;
        for (int i = 0; i < surfaces.size(); i++) {
            // A surface is hit by its line or by its name's mid height, whichever is closer.
            // Because the test is strictly less, the first of equally near surfaces wins.
            final float d = Math.min(Math.abs(positions[i] - y), Math.abs(labels[i] - cp.fontTiny * 0.4f - y));
            if (d < best) {
                best = d;
                nearest = surfaces.get(i);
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
        Surface surface = (Surface) o;
        // The tooltip gives the name, then the type and the age in Ma in brackets.
        return surface.getName() + " (" + surface.getTypeString() + ", " + SB.floatString(surface.getAge(), 2).trim() + " Ma)";
    }
}
