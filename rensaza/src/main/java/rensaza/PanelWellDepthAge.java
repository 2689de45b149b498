/*
 * Plots a well interpretation's line of correlation (LOC) and its events, with depth running down
 * and composite-standard age running across, and edits the LOC nodes from pointer positions.
 * Positions are page mm measured from the panel's left edge and the top of its data area. Ages
 * pass through the scale of the scheme block p.sBlock, whose depth axis serves as the age axis;
 * depths pass through the well block's scale. getWellInterp looks the interpretation up once and
 * caches it, reloading when the properties name another. Each edit checks interactive, finds the
 * node near the point and hands the change to the WellInterp, returning the edit it gives.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import model2.CompositeStandard;
import model2.CompositeStandardEvent;
import model2.LOC;
import model2.SBEvent;
import model2.SBdb;
import model2.WellEvent;
import model2.WellInterp;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * The depth/age plot of a well: age (the composite standard's scale) across the panel, the
 * block's depth down it. It draws the line of correlation (LOC) of an interpretation through its
 * nodes, and the interpretation's events at their well depths and standard ages. The age axis, a
 * scheme block of the properties, is drawn turned in the panel's header with the ages running
 * across. On a measured depth scale the LOC nodes can be added, moved, deleted and given a
 * boundary type at points of the panel; each change is returned as an undoable edit.
 */
public class PanelWellDepthAge extends SBPanel {

    /** Chart-only panel type */
    static final int TYPE = 41;
    /** Side of a node's square, in mm */
    private static final float NODE_SIZE = 1.2f;
    /** Size of an event symbol, in mm */
    private static final float EVENT_SIZE = 1.6f;
    /** Distance on screen within which a point hits a node or event, in mm */
    private static final float HIT = 2.5f;
    /** Boundary type of an ordinary (conformable) LOC node */
    private static final int CONFORMABLE = 3;
    /** Boundary type of the nodes of an unconformity */
    private static final int UNCONFORMITY = 4;

    /**
     * Supplies the well, the depth scale down the panel, and the block properties whose scale type
     * decides whether editing is allowed.
     */
    private final WellBlock block;
    /**
     * Holds the interpretation, composite standard, read-only flag and the age-axis block sBlock.
     */
    private final PanelWellDepthAgeProperties p;
    /** The interpretation of p.interp, once looked up */
    private WellInterp wellInterp = null;

    /** An event of the interpretation at its place on the plot */
    private static class EventPoint {
        final WellEvent event;
        /**
         * Age of the event in the composite standard; x and y are its position from the panel's
         * left and data-area top, the same frame getPoint uses for nodes.
         */
        final double csu;
        final float x, y;

        EventPoint(WellEvent event, double csu, float x, float y) {
            this.event = event;
            this.csu = csu;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * @param db the database connection (the block's well reads its interpretation from its own
     * model)
     * @param block the well block
     * @param p the properties: interpretation, composite standard and age axis
     */
    PanelWellDepthAge(SBdb db, WellBlock block, PanelWellDepthAgeProperties p) {
        this.block = block;
        this.p = p;
    }

    @Override
    public PanelWellDepthAgeProperties getProperties() {
        return p;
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
        // Gives "Depth/age: " followed by the interpretation's string, or just "Depth/age" when
        // none is set.
        return "Depth/age" + (p.interp != null ? ": " + p.interp : "");
    }

    @Override
    String getSubCaption() {
        return p.getCmpStd() != null ? p.getCmpStd().getName() : null;
    }

    /** Width of the panel: the length of the age axis */
    @Override
    float getWidth(BlockProperties bp) {
        // The age axis is drawn turned a quarter, so the scheme block's height (the length of its
        // depth axis) becomes this panel's width.
        return p.sBlock.getHeight();
    }

    /** The interpretation drawn, with its LOC loaded; null if none is set */
    private WellInterp getWellInterp() throws SBException, SQLException {
        // With no interpretation set, the cache is left as it is and nothing is looked up.
        if (p.interp == null) {
            return null;
        }
        // Reloads when nothing is cached yet or the properties now name a different interpretation
        // ID. Errors from the lookup or the load reach the caller.
        if (wellInterp == null || wellInterp.getHeader().getInterpID() != p.interp.getInterpID()) {
            wellInterp = block.well.getAddInterp(p.interp);
            // The LOC is loaded for this well here, so getLOC can read it from the cached object.
            wellInterp.loadLOC(block.well.getWellID());
        }
        return wellInterp;
    }

    /** The LOC drawn; null if there is none */
    private LOC getLOC() {
        // Exceptions are printed and null is returned, so drawing, hit testing and interactive
        // behave as if there were no LOC.
        try {
            WellInterp interp = getWellInterp();
            return interp != null ? interp.getLOC() : null;
        } catch (SBException sbe) {
            sbe.printStackTrace();
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        return null;
    }

    /**
     * Whether the LOC may be edited on the panel: the properties allow it, there is a LOC, and the
     * block's scale is measured depth (the depth of a node is read from the scale).
     */
    boolean interactive() {
        // The database-backed getLOC is called last, so && skips it when the panel is read-only or
        // the scale is not depth. A true result also means getWellInterp returned a non-null
        // interpretation.
        return !p.readOnly && block.prop.scaleType == BlockProperties.ScaleType.DEPTH && getLOC() != null;
    }

    /** Sets the interpretation of the age axis and the data of its panels */
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // The interpretation is assigned before setData, so the age-axis block has the current one
        // when it loads its data.
        p.sBlock.interp = getWellInterp();
        p.sBlock.setData(cp);
    }

    // ------------------------------------------------------------------ positions

    /** Page x of an age, from the left of the panel */
    private float ageToX(double age) {
        // The age is given to the scheme block as a depth, and its depth-to-page scale yields the
        // distance across this panel.
        return p.sBlock.scaleValue(age);
    }

    /** Age at a page x from the left of the panel */
    private double xToAge(float x) {
        // Inverse of ageToX through the same scale, so xToAge(ageToX(a)) gives a back within float
        // rounding.
        return p.sBlock.getDepth(x);
    }

    /** Page position of a LOC node, from the panel's left and data area top */
    private Point2D.Float getPoint(LOC.LOCNode node) {
        // x from the node's age, y from its depth on the well block's scale; both are relative, so
        // callers add the panel's x and data-area top.
        return new Point2D.Float(ageToX(node.getCsu()), block.scaleDepth((float) node.getDepth()));
    }

    /** The events of the interpretation that the composite standard has, at their places */
    private List<EventPoint> getEventPoints(ChartProperties cp) {
        List<EventPoint> points = new LinkedList<EventPoint>();
        CompositeStandard std = p.getCmpStd();
        try {
            WellInterp interp = getWellInterp();
            // Without a standard or an interpretation the list is empty, so nothing is drawn or
            // hit.
            if (std == null || interp == null) {
                return points;
            }
            for (WellEvent ev : interp.getEvents()) {
                // An event is placed only if the standard has the same event ID with the same type
                // (top, base…); the others are left out.
                for (CompositeStandardEvent cev : std.getEvents()) {
                    if (cev.getEvID() == ev.getEvent().getEvID() && cev.getType() == ev.getTypeObj()) {
                        // The depth comes from the event's sample, corrected as the chart
                        // properties ask.
                        double depth = block.well.getDepth(ev.getSample(), cp.correctDepths, cp.correctCuttings);
                        points.add(new EventPoint(ev, cev.getCSU(), ageToX(cev.getCSU()), block.scaleDepth((float) depth)));
                        // Only the first matching standard event is used.
                        break;
                    }
                }
            }
        } catch (SBException sbe) {
            sbe.printStackTrace();
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        return points;
    }

    /** The LOC node within the hit distance of the point; null if none */
    private LOC.LOCNode findNode(float x, float y, float zoom) {
        LOC loc = getLOC();
        if (loc == null) {
            return null;
        }
        LOC.LOCNode nearest = null;
        // The hit radius is HIT page mm divided by zoom, so it stays 2.5 mm on screen: at zoom 2
        // it is 1.25 mm on the page.
        double best = HIT / zoom;
        for (LOC.LOCNode node : loc.getNodes()) {
            double d = getPoint(node).distance(x, y);
            // Strict < excludes a node exactly at the radius; each closer node narrows the bound,
            // so the nearest one wins.
            if (d < best) {
                best = d;
                nearest = node;
            }
        }
        return nearest;
    }

    // ------------------------------------------------------------------ drawing

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        final float width = getWidth(bp);
        // The header height is added, so every y below is measured from the top of the data area.
        final float dataTop = y + getPanelHeaderHeight(cp, mode);
        // True for the whole block, or for the part whose top lies within 0.01 of the block's top
        // depth, so a block split over parts shows the axis only once.
        final boolean first = bp == block.prop || Math.abs(bp.min - block.getTopDepth()) < .01;
        // The turned axis fills the header, so it is skipped in NO_HEADER mode.
        if (first && mode != Chart.Mode.NO_HEADER) {
            drawAgeAxis(g, x, dataTop, cp);
        }
        // Ticks sit on the data area, so they are drawn in the first part even without a header.
        if (first) {
            drawAgeTicks(g, x, dataTop, width, cp);
        }
        // what follows is kept to the part of the block drawn
        final float partTop = dataTop + (bp == block.prop ? 0f : Math.min(block.scaleDepth(bp.min), block.scaleDepth(bp.max)));
        // partTop is the data-area top when the whole block is drawn; otherwise it is the page
        // offset of the part's shallower end, and the min handles either order of bp.min and
        // bp.max. The clip confines events and the LOC to that part's height.
        g.setClip(x, partTop, width, bp.height);
        drawEvents(g, x, dataTop, cp);
        drawLOC(g, x, dataTop);
        // The clip and colour are reset so that the panels drawn afterwards are unaffected.
        g.setClip(null);
        g.setColor(Color.BLACK);
        // Returns the right edge, where the next panel starts.
        return x + width;
    }

    /**
     * Draws the age axis block turned a quarter left, so that its ages run across the panel and
     * its panels stack up the header from the data area.
     */
    private void drawAgeAxis(SBGraphics g, float x, float dataTop, ChartProperties cp) {
        // A copy of the context, so the translate and rotate do not carry over to the caller's
        // graphics.
        Graphics2D g2 = (Graphics2D) g.getGraphics().create();
        try {
            // Rotating by -π/2 maps the block's (across, down) to (down, -across). Its depth axis
            // therefore runs right along the data-area top, and its width rises up into the header
            // from the origin at (x, dataTop).
            g2.translate(x, dataTop);
            g2.rotate(-Math.PI / 2);
            // Drawn with its own block properties and no header, at the translated origin.
            p.sBlock.draw(new SBGraphics(g2), 0f, 0f, cp, p.sBlock.prop, Chart.Mode.NO_HEADER);
        } finally {
            // Disposed in finally so the copy is released even if drawing throws.
            g2.dispose();
        }
    }

    /** Ticks along the top of the data area at round ages, labelled below them */
    private void drawAgeTicks(SBGraphics g, float x, float dataTop, float width, ChartProperties cp) {
        TickScheme ticks = new TickScheme();
        // The start and interval of round values come from the axis block's top and scale, so
        // ticks fall at round ages.
        ticks.calcScaleLabels(p.sBlock.getTopDepth(), p.sBlock.getScale(), 'M');
        g.setColor(Color.BLACK);
        g.setStroke(0.15f);
        g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
        // The condition guards against a zero interval, which would never pass the base; in that
        // case no ticks are drawn.
        for (int k = 0; ticks.tickInterval > 0; k++) {
            final float age = ticks.start + k * ticks.tickInterval;
            // Ticks stop past the axis base; the small tolerance keeps a tick that falls on the
            // base after float rounding.
            if (age > p.sBlock.getBaseDepth() + 0.0029f) {
                break;
            }
            final float tx = x + ageToX(age);
            // Every fifth tick is longer and labelled: with a start of 100 and an interval of 0.5,
            // labels fall at 100, 102.5, 105.
            final boolean label = k % 5 == 0;
            g.drawLine(tx, dataTop, tx, dataTop + (label ? 1.5f : 0.8f));
            if (label) {
                String text = SB.floatString(age, ticks.precision).trim();
                float w = g.stringWidth(text);
                // A label is written only if it fits wholly within the panel; otherwise only its
                // tick shows.
                if (tx - w / 2f >= x && tx + w / 2f <= x + width) {
                    g.drawString(text, tx - w / 2f, dataTop + 1.8f + cp.fontTiny);
                }
            }
        }
    }

    /** The events as symbols: tops pointing down, bases pointing up, single events as diamonds */
    private void drawEvents(SBGraphics g, float x, float dataTop, ChartProperties cp) {
        final float h = EVENT_SIZE / 2f;
        for (EventPoint ep : getEventPoints(cp)) {
            final float ex = x + ep.x;
            final float ey = dataTop + ep.y;
            float[] xs, ys;
            // Page y grows downwards, so the TOP triangle's apex at ey + h points down and BASE's
            // at ey - h points up.
            if (ep.event.getTypeObj() == SBEvent.EventType.TOP) {
                xs = new float[]{ex - h, ex + h, ex};
                ys = new float[]{ey - h, ey - h, ey + h};
            } else if (ep.event.getTypeObj() == SBEvent.EventType.BASE) {
                xs = new float[]{ex - h, ex + h, ex};
                ys = new float[]{ey + h, ey + h, ey - h};
            } else {
                // Any other type gets a diamond of half-width h around the point.
                xs = new float[]{ex, ex + h, ex, ex - h};
                ys = new float[]{ey - h, ey, ey + h, ey};
            }
            g.fillPolygon(xs, ys, xs.length, Color.DARK_GRAY);
        }
    }

    /**
     * The LOC through its nodes, in the LOC's colour; between the two nodes of an unconformity a
     * wavy line.
     */
    private void drawLOC(SBGraphics g, float x, float dataTop) {
        LOC loc = getLOC();
        // Nothing is drawn without a LOC or with an empty one.
        if (loc == null || loc.getSize() == 0) {
            return;
        }
        // Found once, because the node fill below depends on it.
        final boolean editable = interactive();
        g.setColor(loc.getColour());
        g.setStroke(0.3f);
        Point2D.Float last = null;
        LOC.LOCNode lastNode = null;
        for (LOC.LOCNode node : loc.getNodes()) {
            Point2D.Float pt = getPoint(node);
            final float nx = x + pt.x;
            final float ny = dataTop + pt.y;
            if (last != null) {
                // Two consecutive nodes that are both of the unconformity type and lie at the same
                // depth (within 0.001) are joined by a wavy line instead of a straight one.
                if (node.getBnd() == UNCONFORMITY && lastNode.getBnd() == UNCONFORMITY
                        && Math.abs(node.getDepth() - lastNode.getDepth()) < 0.001) {
                    GeneralPath path = SBGraphics.createGeneralPath(x + last.x, ny);
                    // The wavy line runs across from the previous node's x to this one's at the
                    // shared depth.
                    g.appendUnconf(path, x + last.x, nx, ny, false, true, true, false);
                    g.drawShape(path);
                } else {
                    // All other pairs are joined by a straight segment in list order.
                    g.drawLine(x + last.x, dataTop + last.y, nx, ny);
                }
            }
            last = pt;
            lastNode = node;
        }
        // A second pass, so the squares are drawn over the lines.
        for (LOC.LOCNode node : loc.getNodes()) {
            Point2D.Float pt = getPoint(node);
            final float half = NODE_SIZE / 2f;
            // nodes that can be dragged are drawn open
            g.fillRect(x + pt.x - half, dataTop + pt.y - half, NODE_SIZE, NODE_SIZE, editable ? Color.WHITE : loc.getColour());
        }
    }

    // ------------------------------------------------------------------ pointing

    /** The LOC node at the point, else the event there; null if neither */
    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Nodes are checked before events, so a node overlapping an event wins.
        LOC.LOCNode node = findNode(x, y, zoom);
        if (node != null) {
            return node;
        }
        EventPoint nearest = null;
        double best = HIT / zoom;
        for (EventPoint ep : getEventPoints(cp)) {
            // x and y are compared with the relative positions directly, so callers pass points
            // from the panel's left and data-area top.
            double d = Point2D.distance(ep.x, ep.y, x, y);
            if (d < best) {
                best = d;
                nearest = ep;
            }
        }
        // Returns the WellEvent itself, not its EventPoint.
        return nearest != null ? nearest.event : null;
    }

    /** The node or event at the point, or the depth and age there */
    @Override
    String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Depths are shown with " ft" when the block's units are 'F', otherwise with " m".
        final String units = bp.units == 'F' ? " ft" : " m";
        Object o = getObject(x, y, cp, bp, zoom);
        if (o instanceof LOC.LOCNode) {
            LOC.LOCNode node = (LOC.LOCNode) o;
            // The tooltip shows the depth to 2 decimals and the age to 3, and marks unconformity
            // nodes.
            return "LOC node: " + SB.floatString(SB.convFromM(node.getDepth(), bp.units), 2).trim() + units + ", "
                    + SB.floatString(node.getCsu(), 3).trim() + " Ma" + (node.getBnd() == UNCONFORMITY ? " (unconformity)" : "");
        }
        if (o instanceof WellEvent) {
            WellEvent ev = (WellEvent) o;
            // The event points are rebuilt to recover the event's standard age; if no point
            // matches, the tooltip falls through to the plain depth and age text.
            for (EventPoint ep : getEventPoints(cp)) {
                if (ep.event == ev) {
                    return ev.toString(true, true, false) + "  " + ev.getSample().toString(bp.units) + ", "
                            + SB.floatString(ep.csu, 3).trim() + " Ma";
                }
            }
        }
        // With nothing under the pointer, it shows the depth and age at the pointer itself.
        return "Depth " + SB.floatString(SB.convFromM(block.getDepth(y, bp), bp.units), 2).trim() + units
                + ", age " + SB.floatString(xToAge(x), 3).trim() + " Ma";
    }

    // ------------------------------------------------------------------ editing

    /**
     * Position of the LOC node within the hit distance of a point, measured from the panel's left
     * and data area top.
     * @return the node's position, or null if no node is near or the LOC cannot be edited
     */
    Point2D.Float getLOCorigin(float x, float y, float zoom) {
        // Null whenever editing is not allowed, so a drag never starts on a read-only or non-depth
        // chart.
        if (!interactive()) {
            return null;
        }
        LOC.LOCNode node = findNode(x, y, zoom);
        // The node's exact position, in the same frame as the input; later edits pass it back to
        // pick the node.
        return node != null ? getPoint(node) : null;
    }

    /**
     * Position of the node next to the node at a position (as {@link #getLOCorigin} gives it).
     * @param top the node above (true) or below (false)
     * @return its position, or null if there is none
     */
    Point2D.Float getNeighbourPoint(float x, float y, boolean top) {
        LOC loc = getLOC();
        if (loc == null) {
            return null;
        }
        List<LOC.LOCNode> nodes = loc.getNodes();
        // At zoom 100 the hit radius is 0.025 mm, so only the node lying at the given position
        // matches.
        LOC.LOCNode node = findNode(x, y, 100f); // the node exactly at the position
        int i = nodes.indexOf(node);
        // No node was found there; indexOf(null) gives -1.
        if (i < 0) {
            return null;
        }
        // Neighbours follow the LOC's list order: the previous node for top, the next for below;
        // null past either end.
        int j = top ? i - 1 : i + 1;
        return j >= 0 && j < nodes.size() ? getPoint(nodes.get(j)) : null;
    }

    /** Throws unless the LOC may be edited on the panel */
    private void checkEditable() throws InvalidFieldException {
        // Every edit first checks this, so the WellInterp calls below always get a loaded LOC.
        if (!interactive()) {
            throw new InvalidFieldException("The line of correlation cannot be edited on this chart");
        }
    }

    /** The node within the hit distance of a point, which must be there */
    private LOC.LOCNode getNode(float x, float y, float zoom) throws InvalidFieldException {
        LOC.LOCNode node = findNode(x, y, zoom);
        if (node == null) {
            throw new InvalidFieldException("No LOC node at this point");
        }
        return node;
    }

    /**
     * Moves the node at a position to the depth and age of another.
     * @param origin the node's position (from {@link #getLOCorigin})
     * @param newPoint the new position, measured as the origin
     * @param bnd new boundary type, or -1 to keep the node's (4 makes it an unconformity)
     * @return the edit
     */
    UndoableEdit updateLOCNode(Point2D.Float origin, Point2D newPoint, int bnd) throws InvalidFieldException, SQLException, SBException {
        checkEditable();
        // Zoom 100 picks the node at the origin itself and not just any node nearby.
        LOC.LOCNode node = getNode(origin.x, origin.y, 100f);
        // The new depth and age are both read from the new point, so a drag moves the node in both
        // directions at once.
        double depth = block.getDepth((float) newPoint.getY());
        double age = xToAge((float) newPoint.getX());
        // getWellInterp is non-null here because checkEditable passed.
        return getWellInterp().updateLOCNode(node, depth, age, bnd < 0 ? node.getBnd() : bnd, block.well.getWellID());
    }

    /**
     * Sets the boundary type of the node at a point.
     * @return the edit; null if no node is there
     */
    UndoableEdit updateLOCNodeBnd(float x, float y, int style, float zoom) throws InvalidFieldException, SQLException, SBException {
        checkEditable();
        // Unlike deleteLOCnode, a miss returns null instead of throwing.
        LOC.LOCNode node = findNode(x, y, zoom);
        if (node == null) {
            return null;
        }
        // The depth and age are passed back unchanged, so only the boundary type changes.
        return getWellInterp().updateLOCNode(node, node.getDepth(), node.getCsu(), style, block.well.getWellID());
    }

    /** Adds a (conformable) node at the depth and age of a point */
    UndoableEdit addLOCnode(float x, float y, float zoom) throws InvalidFieldException, SQLException, SBException {
        checkEditable();
        // The new node is conformable and placed at the depth and age under the point.
        UndoableEdit edit = getWellInterp().addLOCNode(CONFORMABLE, block.getDepth(y), xToAge(x), block.well.getWellID());
        // A null edit from the interpretation is turned into an error the user sees.
        if (edit == null) {
            throw new InvalidFieldException("No line of correlation to add the node to");
        }
        return edit;
    }

    /** Deletes the node at a point */
    UndoableEdit deleteLOCnode(float x, float y, float zoom) throws InvalidFieldException, SQLException, SBException {
        checkEditable();
        // getNode throws if no node lies within the hit distance, so a miss never reaches the
        // interpretation.
        UndoableEdit edit = getWellInterp().deleteLOCNode(getNode(x, y, zoom), block.well.getWellID());
        if (edit == null) {
            throw new InvalidFieldException("No line of correlation to delete the node from");
        }
        return edit;
    }
}
