/*
 * Shared drawing for panels showing sequence stratigraphic picks. `getTractType` chooses a systems
 * tract colour from the surface types of two successive picks; `drawPolygon` fills that tract's
 * shape, narrowed at a maximum flooding surface; and `drawBoundaries` draws each pick's line and
 * name. The subclass must set `p` before drawing, since both drawing methods read `p.columnWidth`.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.util.List;

import model2.SQPick;
import model2.Surface;

/**
 * Base of panels drawing sequence stratigraphic surfaces picked in a well: the picks as boundary
 * lines in a column, with the systems tracts between successive picks shown as coloured
 * polygons. The polygons are narrowest at a maximum flooding surface, so transgressive tracts
 * narrow upwards and highstand tracts widen upwards.
 */
public abstract class PanelSequences extends SBPanelHTML {

    /** Lowstand systems tract: between a sequence boundary and the transgressive surface above */
    static final Color LST_COLOUR = new Color(255, 204, 102);
    /** Transgressive systems tract: up to the maximum flooding surface */
    static final Color TST_COLOUR = new Color(153, 204, 102);
    /** Highstand systems tract: from the maximum flooding surface up to the next sequence boundary */
    static final Color HST_COLOUR = new Color(102, 153, 255);
    /** Width of a tract polygon at a maximum flooding surface, as a fraction of the column */
    private static final float MFS_WIDTH = 0.35f;
    /** Line weight of pick boundaries */
    private static final float PICK_STROKE = 0.2f;

    /** The properties of the panel */
    PanelSequencesProperties p;

    /**
     * Colour of the systems tract lying between two picks.
     * @param upper the younger pick (a ChartObject holding an SQPick)
     * @param lower the older pick
     * @return the tract colour, or null if the two surfaces do not bound a systems tract
     */
    Color getTractType(ChartObject upper, ChartObject lower) {
        // Both chart objects must hold `SQPick` objects, or the cast fails.
        Surface.SurfaceType top = ((SQPick) upper.o).getSurfaceType();
        Surface.SurfaceType base = ((SQPick) lower.o).getSurfaceType();
        // Only three pairings give a tract: a sequence boundary over a maximum flooding surface
        // gives highstand, a maximum flooding surface over a transgressive surface or a sequence
        // boundary gives transgressive, and a transgressive surface over a sequence boundary gives
        // lowstand.
        switch (top) {
            case SB:
                return base == Surface.SurfaceType.MFS ? HST_COLOUR : null;
            case MFS:
                // A maximum flooding surface directly over a sequence boundary, with no
                // transgressive surface between them, is still coloured as transgressive.
                return base == Surface.SurfaceType.TS || base == Surface.SurfaceType.SB ? TST_COLOUR : null;
            case TS:
                return base == Surface.SurfaceType.SB ? LST_COLOUR : null;
            default:
                return null;
        }
    }

    /**
     * Fills the tract polygon between two picks in the picks column (width p.columnWidth).
     * @param x left of the picks column
     * @param yTop page position of the upper pick
     * @param yBase page position of the lower pick
     * @param topType surface type of the upper pick
     * @param baseType surface type of the lower pick
     * @param topBnd boundary style of the upper pick (4 and 5 unconformable)
     * @param baseBnd boundary style of the lower pick
     * @param colour tract colour
     * @param baseCut the polygon is cut by the base of the part of the block being drawn, so its
     * base edge is not the lower pick
     * @param topCut the upper pick lies in another part of the block, so the top edge is the top
     * of this part
     */
    void drawPolygon(SBGraphics g, float x, float yTop, float yBase, Surface.SurfaceType topType,
            Surface.SurfaceType baseType, int topBnd, int baseBnd, Color colour, boolean baseCut, boolean topCut) {
        // Each edge is the full column width unless its surface is a maximum flooding surface;
        // with a 10 mm column that edge is 3.5 mm.
        final float topWidth = getTractWidth(topType);
        final float baseWidth = getTractWidth(baseType);
        // The outline starts at the top-left and runs along the top edge to the right, down the
        // slanted right side, back along the base edge to the left, and is then closed up the left
        // side.
        GeneralPath path = SBGraphics.createGeneralPath(x, yTop);
        // The unconformable outline is drawn only on a real pick edge; an edge cut at a part's
        // boundary is always straight.
        if (!topCut && isUnconformable(topBnd)) {
            g.appendUnconf(path, x, x + topWidth, yTop, false, true, true, false);
        } else {
            SBGraphics.appendLine(path, x, yTop, x + topWidth, yTop);
        }
        SBGraphics.appendLine(path, x + topWidth, yTop, x + baseWidth, yBase);
        // The base edge is traced right to left so that the path keeps going round in one
        // direction.
        if (!baseCut && isUnconformable(baseBnd)) {
            g.appendUnconf(path, x + baseWidth, x, yBase, false, true, true, false);
        } else {
            SBGraphics.appendLine(path, x + baseWidth, yBase, x, yBase);
        }
        path.closePath();
        g.fillShape(path, colour);
        // The colour is reset so that the next drawing does not pick up the tract colour.
        g.setColor(Color.BLACK);
    }

    /** Width of a tract polygon where it meets a surface of the type */
    private float getTractWidth(Surface.SurfaceType type) {
        return type == Surface.SurfaceType.MFS ? p.columnWidth * MFS_WIDTH : p.columnWidth;
    }

    /**
     * Boundary styles 4 and 5 are the ones drawn with the unconformity outline.
     */
    private static boolean isUnconformable(int bnd) {
        return bnd == 4 || bnd == 5;
    }

    /**
     * Draws each pick as a boundary line of its style across the picks column, with its name
     * (? for a questionable pick) at the right of the line.
     * @param x left of the picks column
     * @param y top of the panel
     * @param picks ChartObjects holding the SQPicks, with their page positions below the data area top
     */
    void drawBoundaries(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode, List<ChartObject> picks) {
        // Pick positions are relative to the data area, so the panel header height is added here.
        final float dataTop = y + getPanelHeaderHeight(cp, mode);
        g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
        for (ChartObject chartPick : picks) {
            SQPick pick = (SQPick) chartPick.o;
            final float ypos = dataTop + chartPick.yPos;
            g.setColor(Color.BLACK);
            PanelZones.drawBoundary(pick.getBndInt(), x, x + p.columnWidth, ypos, g, PICK_STROKE);
            g.setStroke(PICK_STROKE);
            // A questionable pick gets a leading "?", for example "?SB1".
            String name = (pick.isQuestionable() ? "?" : "") + pick.getName();
            // The name sits 0.3 mm above its line, right-aligned in the column less 0.5 mm at each
            // side.
            g.drawString(name, x + 0.5f, ypos - 0.3f, p.columnWidth - 1f, SBGraphics.RIGHT);
        }
    }
}
