/*
 * Draws a well-chart column of sequence-stratigraphic picks for one interpretation, limited to one
 * scheme when schID is positive, with optional columns of disconformities and coloured units to
 * its left. setData builds the depth-sorted chartObjects list from the interpretation's picks,
 * then derives the units and disconformities zone lists from it. draw, getObject, addSamples and
 * getRowString all read that list, so setData must run first. The panel watches its WellInterp and
 * passes on pick changes to its own observers. updatePick moves a pick to the sample under a click
 * and returns an SQPickEdit, whose undo and redo move it back and forth.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import model2.IGDScheme;
import model2.IGDUnit;
import model2.LOC;
import model2.SBdb;
import model2.SQPick;
import model2.Sample;
import model2.Surface;
import model2.TVDList;
import model2.WellInterp;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Draws a column of the picks within a sequence interpretation of different scheme types.
 */
public class PanelSQPicks extends PanelSequences implements Observer {

    /**
     * Parent chart block: supplies the well, depth scaling, the top and base depths, and
     * block.prop, which is compared by identity with the BlockProperties passed in to tell a
     * full-range drawing from a sub-block.
     */
    WellBlock block;
    /**
     * Key for block.well.getInterp. Every lookup goes through it, so setInterp redirects the next
     * setData, draw or edit.
     */
    int interpID;
    /**
     * When positive, only picks and units of this scheme are used. Zero or less means all schemes
     * of the interpretation.
     */
    int schID;
    private SBdb db;

    // Units and disconformities are derived from surfaces
    LinkedList<DrawZone> units = null;
    /**
     * Built by setDisconformities. It stays null until setData runs with drawDisconformities set.
     */
    LinkedList<DrawZone> disconformities = null;

    @Override
    public void update(Observable o, Object arg) {
        // Reacts only to interpretation notifications whose header ID matches interpID and whose
        // argument is an SQPick. Notifications with a null or other argument are ignored.
        if ((Object) o instanceof WellInterp) {
            if (((WellInterp) (Object) o).getHeader().getInterpID() == interpID && arg instanceof SQPick) {
                // java.util.Observable's notifyObservers does nothing unless setChanged was called
                // first.
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Create a SQ picks <code>PanelGroup</code> with default properties panel.
     *
     * @param db the dbase connection
     * @param block the parent block this panel is inside
     * @param interpID row of well_sequence_interp table for the parent interpretation
     * @param schID ID of scheme restricting the type of surfaces drawn (key of
     * igd_scheme table)
     * @throws SQLException
     * @throws SBException
     */
    public PanelSQPicks(SBdb db, WellBlock block, int interpID, int schID) throws SQLException, SBException {
        // Fields are assigned before init because init reads block and interpID.
        this.block = block;
        this.db = db;
        this.interpID = interpID;
        this.schID = schID;
        init();
    }

    private void init() throws SQLException, SBException {
        // Each panel starts with its own properties object. Registering with the interpretation
        // here means the constructor fails if getInterp throws.
        p = new PanelSequencesProperties(db);
        block.well.getInterp(interpID).addObserver(this);
    }

    @Override
    public PanelSequencesProperties getProperties() {
        return p;
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    int getIdentifier() {
        // The interpretation ID serves as the identifier, so two panels on the same interpretation
        // report the same value.
        return interpID;
    }

    @Override
    String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Only pick hits give a tooltip. The fallback string from getObject yields null, so
        // nothing is shown over empty parts of the column.
        Object o = getObject(x, y, cp, bp, zoom);
        if (o instanceof SQPick) {
            SQPick pick = (SQPick) o;
            return pick.getName() + "  " + pick.getSample().toString(bp.units) + " " + "Bnd: " + pick.getBnd();
        } else {
            return null;
        }
    }

    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // The tolerance is in drawn units and shrinks as zoom grows: 2.5 at zoom 1, 1.25 at zoom
        // 2. The x coordinate is not checked, so any point across the column's width matches.
        float BRACKET = 2.5f / zoom;   // tolerance around any stored depth
        // Check sequence pick depths
        Iterator it = chartObjects.iterator();
        while (it.hasNext()) {
            ChartObject chartPick = (ChartObject) it.next();
            float yPos = chartPick.yPos;
            // chartObjects is sorted by depth, so when two picks fall within the window the
            // shallower one is returned.
            if (yPos - BRACKET < y && yPos + BRACKET > y) {
                try {
                    // The pick counts only when its scaled depth lies strictly inside bp's range,
                    // so in a split block a pick drawn in another sub-block is not returned.
                    double depth = block.getScaleDepth(chartPick.getDepth());
                    if (depth > bp.min && depth < bp.max) {
                        return chartPick.o;
                    }
                } catch (SBException sbe) {
                    // A failed depth conversion is printed and the search moves on to the next
                    // pick.
                    sbe.printStackTrace();
                }
            }
        }
        // A miss still returns a non-null label, so callers can tell a click in this panel from
        // one elsewhere. getTooltip turns it into null.
        return "Sequence picks panel";
    }

    // Determine the sample selected by a click
    public Sample getSample(float x, float y, float zoom, ChartProperties cp) {

        // Scale using top depth at minimum of block
        float depth = block.getMD(y);

        // The y position is turned into measured depth, and the well's nearest sample is searched
        // within the same 2.5/zoom tolerance used for hit testing. Any exception gives null, which
        // makes updatePick do nothing.
        try {

            // Allowed fine adjustment (large depth)
            return block.well.getSampleNearest(depth, 2.5f / zoom, cp.correctDepths,
                    cp.correctCuttings);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        // Lookup failures are swallowed, so the label stops at whatever was appended. For example,
        // it reads "Sequence picks : All Schemes" when the interpretation lookup throws with schID
        // 0.
        String string = "Sequence picks";
        try {
            if (schID > 0) {
                string += " : " + db.getIGDScheme(schID);
            } else {
                string += " : All Schemes";
            }
            string += " : " + block.well.getInterp(interpID);
        } catch (Exception e) {
        }
        return string;
    }

    /**
     * Lays out, from left to right, the disconformities column, the units column and the picks
     * column (tract polygons under boundary lines). It returns the x where the next panel starts.
     * A first-or-only section (the full block, or a sub-block starting within 0.01 of the block
     * top) also draws the column headers.
     */
    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp,
            BlockProperties bp, Chart.Mode mode) {

        // Print caption and label ?
        boolean firstOrOnly = (bp == block.prop) || Math.abs(bp.min - block.getTopDepth()) < 0.01;

        // Only draw the panel if part or all of it is visible
        if (!g.isVisible(x, firstOrOnly ? y : block.scaleDepth(bp.getNormal() ? bp.min : bp.max) + y + getPanelHeaderHeight(cp, mode),
                getWidth(bp), bp.height + (firstOrOnly ? getPanelHeaderHeight(cp, mode) : 0.0f))) {
            // Even when the panel is not visible, x is advanced by the full width so the panels to
            // the right stay aligned.
            return x + getWidth(bp);
        }

        // position at which to begin drawing
        float xpos = x;

        // The panel font is set before the zone columns draw their labels. Each column then
        // switches to the header font for its caption.
        g.setFont(cp.font, Font.PLAIN, cp.fontPanel);

        // Columns of disconformities and of unit colours derived from surfaces, if any
        try {
            if (p.drawDisconformities) {
                drawDisconformities(g, xpos, y, cp, bp, mode);
                g.setStroke(0.2f);
                g.setFont(cp.font, Font.PLAIN, cp.fontHeader);
                // Only a first-or-only section draws the vertical caption and lines spanning the
                // header. Other sub-blocks draw their border segments from their own top, topy.
                if (firstOrOnly) {
                    if (mode != Chart.Mode.NO_HEADER) {
                        g.drawStringVertical("Disconformities",
                                xpos + p.disconfColWidth / 2, y + getPanelHeaderHeight(cp, mode) - cp.fontHeader,
                                cp.panelSubHeaderHeight - cp.fontHeader, true, false);
                    }
                    g.drawLine(xpos + p.disconfColWidth, y + getPanelCaptionHeight(cp, mode), xpos + p.disconfColWidth, y + bp.height + getPanelHeaderHeight(cp, mode));
                    g.drawLine(xpos, y, xpos, bp.height + getPanelHeaderHeight(cp, mode));
                } else {
                    // Taking the minimum of the two scaled ends gives the sub-block's top edge for
                    // either orientation of the depth axis.
                    float topy = Math.min(block.scaleDepth(bp.min), block.scaleDepth(bp.max)) + y + getPanelHeaderHeight(cp, mode);
                    g.drawLine(xpos, topy, xpos, topy + bp.height);
                    g.drawLine(xpos + p.disconfColWidth, topy, xpos + p.disconfColWidth, topy + bp.height);
                }
                // The units column and the picks column start where this column ends.
                xpos += p.disconfColWidth;
            }
            if (p.drawUnits) {
                drawUnits(g, xpos, y, cp, bp, mode);
                g.setStroke(0.2f);
                g.setFont(cp.font, Font.PLAIN, cp.fontHeader);
                if (firstOrOnly) {
                    if (mode != Chart.Mode.NO_HEADER) {
                        g.drawStringVertical("Units",
                                xpos + p.unitsColWidth / 2, y + getPanelHeaderHeight(cp, mode) - cp.fontHeader,
                                cp.panelSubHeaderHeight - cp.fontHeader, true, false);
                    }
                    g.drawLine(xpos + p.unitsColWidth, y + getPanelCaptionHeight(cp, mode), xpos + p.unitsColWidth, y + bp.height + getPanelHeaderHeight(cp, mode));
                    // When a disconformities column precedes, the line on this column's left edge
                    // was already drawn as that column's right edge.
                    if (!p.drawDisconformities) {
                        g.drawLine(xpos, y, xpos, bp.height + getPanelHeaderHeight(cp, mode));
                    }
                } else {
                    float topy = Math.min(block.scaleDepth(bp.min), block.scaleDepth(bp.max)) + y + getPanelHeaderHeight(cp, mode);
                    g.drawLine(xpos, topy, xpos, topy + bp.height);
                    if (!p.drawDisconformities) {
                        g.drawLine(xpos + p.unitsColWidth, topy, xpos + p.unitsColWidth, topy + bp.height);
                    }
                }
                // After this, xpos is the left edge of the picks column, used by both the polygons
                // and the boundaries.
                xpos += p.unitsColWidth;
            }

            // Tracts column with polygons between picks
            if (p.drawTracts) {
                // Draw tracts prior to boundary lines
                drawPolygons(g, xpos, y, cp, mode, bp, chartObjects);
            }

            // partial depth range drawn
            if (block.prop != bp) {
                // For a sub-block, this finds the first and last indices of picks with depth in
                // (min, max]. These indices are contiguous because the list is depth-sorted. For
                // example, depths 100, 150, 200, 250 with min 120 and max 200 give begin 1 and end
                // 2.
                Integer begin = null;
                int end = 0;
                for (int i = 0; i < chartObjects.size(); i++) {
                    ChartObject pp = chartObjects.get(i);
                    double depth = pp.getDepth();
                    if (depth > bp.min && depth <= bp.max) {
                        if (begin == null) {
                            begin = i;
                        }
                        if (i > end) {
                            end = i;
                        }
                    }
                }
                if (begin != null && end - begin > -1) {// at least one in range
                    // subList's end index is exclusive, so end is bumped. In the example this
                    // gives subList(1, 3), which holds the picks at 150 and 200.
                    end++;
                    drawBoundaries(g, xpos, y, cp, mode, chartObjects.subList(begin, end));
                }
            } else {
                // In a full-range drawing, the boundary line of every pick is drawn.
                drawBoundaries(g, xpos, y, cp, mode, chartObjects);
            }

            // Header
            if (block.prop == bp || Math.abs(bp.min - block.getTopDepth()) < 0.01) {
                // Uses the same first-or-only test as the other two headers.
                g.setFont(cp.font, Font.PLAIN, cp.fontHeader);
                g.drawStringVertical("Picks", xpos + p.columnWidth / 2,
                        y + getPanelHeaderHeight(cp, mode) - cp.fontHeader,
                        cp.panelSubHeaderHeight - cp.fontHeader, true, false);
            }

            // The picks column width is added last. If an exception is caught before this step,
            // the returned x omits it.
            xpos += p.columnWidth;

        } catch (SQLException se) {
            // Database and model errors are shown to the user, and drawing continues with the next
            // panel.
            SB.showStackError("Error", se);
        } catch (SBException se) {
            SB.showStackError("Error", se);
        }
        return xpos;
    }

    // draw polygons between the boundary lines, coloured by the tract between successive picks
    private void drawPolygons(SBGraphics g, float x, float y, ChartProperties cp,
            Chart.Mode mode, BlockProperties bp, List<ChartObject> chartObjects) throws SBException, SQLException {

        // The top edge starts just below the header, or at the sub-block's scaled min when drawing
        // part of the range. The SB type and boundary value 3 are the defaults for a polygon whose
        // top is that sub-block edge rather than a pick.
        ChartObject lastPick = null;
        float lastY = y + getPanelHeaderHeight(cp, mode);
        if (bp != block.prop) {
            lastY += block.scaleDepth(bp.min);
        }

        Surface.SurfaceType lastType = Surface.SurfaceType.SB;
        int lastBnd = 3;

        boolean reachedEnd = false;
        boolean lastPickInAnotherSubBlock = false;
        for (Iterator<ChartObject> it = chartObjects.iterator(); it.hasNext();) {
            ChartObject chartPick = it.next();
            SQPick pick = (SQPick) chartPick.o;
            float thisY = chartPick.yPos + y + getPanelHeaderHeight(cp, mode);
            double depth = chartPick.getDepth();
            // Because && binds tighter than ||, this reads: full range, or (depth ≥ min and the
            // end not yet reached).
            if (bp == block.prop || (depth >= bp.min) && !reachedEnd) {
                // A pick below the sub-block's max is clamped to the sub-block's bottom edge. The
                // polygon that ends there is the last one drawn.
                if (bp != block.prop && (depth > bp.max)) {
                    // base depth is beyond end of properties sub-block; use end as last pick
                    thisY = block.scaleDepth(bp.max) + y + getPanelHeaderHeight(cp, mode);
                    reachedEnd = true;
                }
                // Null means there is no tract between the two picks, or there is no previous pick
                // yet. The pick then becomes the new top without a polygon being drawn.
                Color tractColour = getTractTypeUnordered(lastPick, chartPick);
                if (tractColour == null) {
                    if (!reachedEnd) {
                        lastPick = chartPick;
                        lastY = thisY;
                        lastType = pick.getSurfaceType();
                        lastBnd = pick.getBndInt();
                    } else {
                        break;
                    }
                } else {
                    // Each polygon spans from the previous pick's y to this pick's y. Its edges
                    // are shaped by the two surface types and boundary values. The flags tell
                    // drawPolygon when the top lies in an earlier sub-block or the base was
                    // clamped.
                    drawPolygon(g, x, lastY, thisY, lastType, pick.getSurfaceType(), lastBnd, pick.getBndInt(), tractColour,
                            reachedEnd, lastPickInAnotherSubBlock);
                    if (!reachedEnd) {
                        lastPick = chartPick;
                        lastY = thisY;
                        lastType = pick.getSurfaceType();
                        lastBnd = pick.getBndInt();
                        lastPickInAnotherSubBlock = false;
                    } else {
                        break;
                    }
                }
            } else {
                // lies above the min of the sub-block
                lastPick = chartPick;
                // Picks above the sub-block are remembered, so the first in-range pick can still
                // get a tract colour. lastY keeps the sub-block top, and the flag marks the top
                // edge as borrowed.
                lastType = pick.getSurfaceType();
                lastPickInAnotherSubBlock = true;
            }
        }
    }

    // work out colour of tract, given two surface picks, one above the other
    private Color getTractTypeUnordered(ChartObject pick1, ChartObject pick2) throws SBException, SQLException {

        // Puts the two picks in upper-then-lower order before asking getTractType for the colour.
        // Age from the interpretation's LOC decides first: for example, ages 12.0 and 10.5 are
        // swapped so the 10.5 pick comes first. Without usable ages, true vertical depth decides.
        // Failing both, the order given is kept.
        Color colour = null;

        if (pick1 != null && pick2 != null) {

            boolean ordered = false;

            double dd1 = pick1.getDepth();
            double dd2 = pick2.getDepth();

            LOC loc = block.well.getInterp(interpID).getLOC();
            if (loc != null) {
                double age1 = loc.getAge(dd1, false);
                double age2 = loc.getAge(dd2, false);
                // An age of zero or less is treated as unknown, and the ordering falls through to
                // TVD.
                if (age1 > 0 && age2 > 0) {
                    if (age1 > age2) {
                        ChartObject temp = pick1;
                        pick1 = pick2;
                        pick2 = temp;
                    }
                    ordered = true;
                }
            }

            if (!ordered) {
                TVDList tvdList = block.well.getTVDlist(false);
                // An empty TVD list, or a null TVD for either depth, leaves the picks in the order
                // given.
                if (tvdList != null && !tvdList.getList().isEmpty()) {
                    Double tvd1 = (tvdList.getTVD(dd1)).getTVDepth();
                    Double tvd2 = (tvdList.getTVD(dd2)).getTVDepth();
                    if (tvd1 != null && tvd2 != null && tvd1 > tvd2) {
                        ChartObject temp = pick1;
                        pick1 = pick2;
                        pick2 = temp;
                    }
                }
            }

            colour = getTractType(pick1, pick2);
        }
        return colour;
    }

    public UndoableEdit updatePick(Sample oldSample, float x, float y, float zoom, ChartProperties cp) throws SBException, SQLException, InvalidFieldException {
        // Looks up the new sample at the click. It then finds the pick whose sample is the very
        // same object as oldSample and re-creates it at the new sample with the same surface,
        // name, questionable flag and boundary. The old pick is removed only after the new one is
        // added.
        Sample newSample = getSample(x, y, zoom, cp);
        if (newSample == null) {
            return null;
        }
        WellInterp interp = block.well.getInterp(interpID);

        // Loop through the sequence picks to get the one matching this sample
        SQPick pick = null;
        Iterator it = interp.getSQPicks().iterator();
        while (it.hasNext()) {
            SQPick p = (SQPick) it.next();
            // Identity comparison: oldSample must be the object held by the pick, not merely an
            // equal one.
            if (p.getSample() == oldSample) {
                pick = p;
                break;
            }
        }

        if (pick != null) {
            SQPick temp = interp.addSQPick(block.well, newSample, pick.getSurface(),
                    pick.getInfName(), pick.isQuestionable(), pick.getBnd());
            UndoableEdit edit = null;
            if (temp != null) {
                // The edit holds the newly added pick, so its undo deletes that pick and restores
                // one at oldSample.
                edit = new SQPickEdit(oldSample, newSample, temp);
                interp.deleteSQPick(pick, block.well.getWellID());
            }
            // Commit runs after both the add and the delete, and also when the add returned null
            // and nothing was deleted.
            db.commit();
            interp.notifyObservers(temp);
            return edit;
        }
        return null;
    }

    @Override
    float getWidth(BlockProperties bp) {
        // The width is the picks column plus the enabled side columns. For example, 40 + 20 + 15 =
        // 75 with both side columns on.
        float width = p.columnWidth;
        if (p.drawUnits) {
            width += p.unitsColWidth;
        }
        if (p.drawDisconformities) {
            width += p.disconfColWidth;
        }
        return width;
    }

    /**
     * Pads 20 depth units around the first and last entries of the well's sample list, by measured
     * depth. For example, samples from 1200 to 1850 give 1180 to 1870. A well with no samples
     * spans from 0 to TD. A null depth leaves the block as far as it was set and prints a warning.
     */
    void setDefaultDepthRange() {
        try {
            if (block.well.getSamples().size() > 0) {
                block.setTopDepth((float) ((Sample) block.well.getSamples().get(0)).getDepth('M') - 20);
                block.setBaseDepth((float) ((Sample) block.well.getSamples().get(block.well.getSamples().size() - 1)).getDepth('M') + 20);
            } else {
                block.setTopDepth(0);
                block.setBaseDepth((float) block.well.getTD());
            }
        } catch (Exception se) {
        	System.out.println("Warning: top or base sample has null depth");
        }
        block.getHeight();
    }

    /**
     * Only the ID changes. setData has to run again before the column shows the new
     * interpretation.
     */
    public void setInterp(int interpID) {
        this.interpID = interpID;
    }

    /**
     * Units and disconformities are derived in setData from these properties and this scheme, so
     * setData must run again for changes to show.
     */
    public void setProperties(PanelSequencesProperties p, int schID) {
        this.p = p;
        this.schID = schID;
    }

    /**
     * Works on a copy, so filtering for a sub-block never shrinks the cached units list. A zone is
     * dropped when it lies entirely outside (min, max). For example, with min 100 and max 200, a
     * zone from 50 to 100 goes, and one from 180 to 260 stays.
     */
    private void drawUnits(SBGraphics g, float xpos, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) throws SBException, SQLException {
        if (units == null || units.isEmpty()) {
            return;
        }

        Font font = new Font(cp.font, Font.PLAIN, (int) cp.fontPanel);

        LinkedList<DrawZone> list = new LinkedList<DrawZone>(units);

        // partial depth range plotted: filter out intervals lying entirely
        // outside the restricted depth range
        if (bp != block.prop) {
            // Zones are collected first and removed afterwards, because removing from a LinkedList
            // while iterating over it throws ConcurrentModificationException.
            LinkedList<DrawZone> toKill = new LinkedList<DrawZone>();
            Iterator<DrawZone> it = list.iterator();
            while (it.hasNext()) {
                DrawZone zone = it.next();
                if ((float) zone.baseDepth <= bp.min || (float) zone.topDepth >= bp.max) {
                    toKill.add(zone);
                }
            }
            it = toKill.iterator();
            while (it.hasNext()) {
                DrawZone zone = it.next();
                list.remove(zone);
            }
        }

        PanelZones.drawColumnIntervals(g, xpos, y, font, list, p.unitsColWidth, cp, false, false, mode);
        // Resets the colour that the zone drawing left set, before later drawing.
        g.setColor(Color.BLACK);
    }

    /**
     * Uses the same sub-block filtering as drawUnits, applied to the disconformity zones and drawn
     * at the disconformities column width.
     */
    private void drawDisconformities(SBGraphics g, float xpos, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) throws SBException, SQLException {
        if (disconformities == null || disconformities.isEmpty()) {
            return;
        }

        Font font = new Font(cp.font, Font.PLAIN, (int) cp.fontPanel);

        LinkedList<DrawZone> list = new LinkedList<DrawZone>(disconformities);

        // partial depth range plotted: filter out intervals lying entirely
        // outside the restricted depth range
        if (bp != block.prop) {
            LinkedList<DrawZone> toKill = new LinkedList<DrawZone>();
            Iterator<DrawZone> it = list.iterator();
            while (it.hasNext()) {
                DrawZone zone = it.next();
                if ((float) zone.baseDepth <= bp.min || (float) zone.topDepth >= bp.max) {
                    toKill.add(zone);
                }
            }
            it = toKill.iterator();
            while (it.hasNext()) {
                DrawZone zone = it.next();
                list.remove(zone);
            }
        }

        PanelZones.drawColumnIntervals(g, xpos, y, font, list, p.disconfColWidth, cp, false, false, mode);
        g.setColor(Color.BLACK);
    }

    @Override
    void setData(ChartProperties cp, double[][] sections) {

        // Rebuilds everything the drawing methods read: chartObjects, units and disconformities.
        // sections is passed on to split the unit zones when it has more than two rows.
        System.out.println("PanelSQPicks setting data...");
        try {

            chartObjects = new LinkedList<ChartObject>();

            for (Iterator<SQPick> it = block.well.getInterp(interpID).getSQPicks().iterator(); it.hasNext();) {

                SQPick pick = it.next();

                // Picks are placed at their corrected depth. Those outside the block's top and
                // base depths, or from another scheme when schID is positive, get no chart object.
                double corrDepth = block.well.getDepth(pick.getSample(), cp.correctDepths, cp.correctCuttings);

                double scaleDepth = block.getScaleDepth(corrDepth);
                if (scaleDepth < block.getTopDepth() || scaleDepth > block.getBaseDepth()) {
                    continue;
                }
                if (schID > 0 && pick.getSurface().getSchID() != schID) {
                    continue;
                }

                float yPos = block.scaleDepth((float) corrDepth);

                ChartObject chartPick = new ChartObject(pick, yPos);
                // The corrected depth is kept only when it differs from the sample's own depth by
                // more than 0.0029. This keeps rounding noise from counting as a correction.
                if (Math.abs(corrDepth - (pick.getSample()).getDepth()) > 0.0029f) {
                    chartPick.corrDepth = corrDepth;
                }

                chartObjects.add(chartPick);
            }

            // Depth order is relied on by the sub-block range search in draw, the tract pairing in
            // drawPolygons, the unit pairing below and the grouping in setDisconformities.
            Collections.sort(chartObjects, new ChartObjectCompareDepth());
            
            // create depth range colour units
            units = null;
            // units is reset on every call and stays null when units are off, which drawUnits
            // treats as nothing to draw.
            if (p.drawUnits) {
                units = new LinkedList<DrawZone>();

                WellInterp interp = block.well.getInterp(interpID);
                List<IGDScheme> schemes;
                // The units come from the one chosen scheme, or else from every sequence scheme of
                // the interpretation.
                if (schID > 0) {
                    schemes = new LinkedList<IGDScheme>();
                    schemes.add(db.getIGDScheme(schID));
                } else {
                    schemes = interp.getSequenceSchemes();
                }

                // lastBase is the drawn y and lastDepth the depth where the previous zone ended.
                // They start at the block top, so the first filler runs from there.
                float lastBase = 0;
                double lastDepth = block.getTopDepth();
                for (IGDScheme scheme : schemes) {
                    for (IGDUnit unit : scheme.getUnits()) {
                        // A unit is bounded by the surfaces at its upper and lower ages. For
                        // depositional schemes these are SB surfaces; otherwise they are MFS
                        // surfaces.
                        Surface s1 = scheme.findSurface(unit.getUage(), (scheme.getSqType() == IGDScheme.SequenceType.DEPOSITIONAL
                                ? Surface.SurfaceType.SB
                                : Surface.SurfaceType.MFS));
                        Surface s2 = scheme.findSurface(unit.getLage(), (scheme.getSqType() == IGDScheme.SequenceType.DEPOSITIONAL
                                ? Surface.SurfaceType.SB
                                : Surface.SurfaceType.MFS));
                        if (s1 != null && s2 != null) {
            
                            // Look for pairs of picks of the surfaces
                            ChartObject p1 = null;
                            ChartObject p2 = null;
                            // Scans the sorted picks of this scheme. Each time both bounding
                            // surfaces have been met, a zone is emitted and both are cleared, so a
                            // repeated pair of picks gives more than one zone.
                            for (ChartObject pp : chartObjects) {
                                if (((SQPick) pp.o).getSurface().getSchID() != scheme.getID()) {
                                    continue;
                                }
                                if (((SQPick) pp.o).getSurface().getSurfaceID() == s1.getSurfaceID()) {
                                    p1 = pp;
                                } else if (((SQPick) pp.o).getSurface().getSurfaceID() == s2.getSurfaceID()) {
                                    p2 = pp;
                                }

                                if (p1 != null && p2 != null) {

                                    // Order the surfaces by depth
                                    ChartObject topPick, basePick;
                                    // Whichever of the two surfaces is shallower becomes the top,
                                    // whatever the ages say.
                                    if (p1.getDepth() < p2.getDepth()) {
                                        topPick = p1;
                                        basePick = p2;
                                    } else {
                                        topPick = p2;
                                        basePick = p1;
                                    }

                                    float yTop = block.scaleDepth((float) topPick.getDepth());
                                    float yBase = block.scaleDepth((float) basePick.getDepth());

                                    // if large gap between last two units (or unconformity?), add a filler zone to leave white
                                    if (Math.abs(yTop - lastBase) > 0.1) {
                                        // A gap of more than 0.1 drawn units since the previous
                                        // zone gets an uncoloured filler. For example, lastBase 0
                                        // and yTop 35 give a filler from 0 to 35.
                                        units.add(new DrawZone(lastBase, yTop, null, null, 1, -1, null, null, null, null, lastDepth, topPick.getDepth()));
                                    }
                                    // The coloured zone takes the unit's colour and name, plus the
                                    // boundary values of its top and base picks.
                                    units.add(new DrawZone(yTop, yBase, unit.getColour(), null, ((SQPick) topPick.o).getBndInt(), ((SQPick) basePick.o).getBndInt(),
                                            unit.getName(), null, null,
                                            null, topPick.getDepth(), basePick.getDepth()));
                                    lastBase = yBase;
                                    lastDepth = basePick.getDepth();
                                    p1 = p2 = null;
                                }
                            }
                        }
                    }
                }

                // draw a white filler zone at the base of the interval down to the base depth
                float baseY = block.scaleValue(block.getBaseDepth());
                // Fills from the last zone down to the block base when the gap exceeds 0.1 drawn
                // units.
                if (Math.abs(baseY - lastBase) > 0.1) {
                    units.add(new DrawZone(lastBase, baseY, null, null, -1, -1, null, null, null, null, lastDepth, block.getBaseDepth()));
                    // On a TVD scale, a white "Unknown TVD" zone covers any difference between the
                    // scaled block base and the TVD of block.prop.max.
                    if (block.prop.scaleType == BlockProperties.ScaleType.TVD) {
                        float tvdMax = block.scaleTVD(block.prop.max);   // baseDepth of scheme unit(s) could be beyond base of block.prop
                        if (Math.abs(baseY - tvdMax) > 0.1) {
                            units.add(new DrawZone(baseY, tvdMax, Color.WHITE, Color.WHITE, 3, 3, "Unknown TVD", null, null, null, -1, -1));
                        }

                    }
                }
                
              	// Splits the unit zones with PanelZones.divideDrawZones when sections has more
              	// than two rows.
              	if (sections != null && sections.length > 2) {
                	units = PanelZones.divideDrawZones(units, sections);
                }
            }
            
            // derive disconformity intervals between surface picks
            if (p.drawDisconformities) {
                // When disconformities are off, the previous list is left as it was. draw reads it
                // only when the flag is on.
                setDisconformities();
            }
                        
        } catch (SBException sbe) {
            // After an error, chartObjects keeps the picks added before the failure.
            SB.showStackError("Error setting data in PanelSQPicks", sbe);
        } catch (SQLException sql) {
            SB.showStackError("SQLError setting data in PanelSQPicks", sql);
		}
		
    }

    /**
     * Walks the sorted picks, keeping only CC and SB surfaces. Picks within 0.5 depth units of the
     * previous one join one disconformity, whose label joins the names with " - ". Each group
     * becomes a zero-height white zone at its last pick, preceded by a blank filler when the gap
     * exceeds 0.1. For example, A at 1000.0, B at 1000.3 and C at 1100 give "A - B" at 1000.3 and
     * then "C".
     */
    private void setDisconformities() throws SBException, SQLException {
        disconformities = new LinkedList<DrawZone>();

        block.well.getInterp(interpID);
        final float SAME_SAMPLE_DEPTH = 0.5f;

        float lastPoint = 0;
        double lastDepth = block.getTopDepth();

        ChartObject p1 = null, p2 = null;
        ChartObject lastPick = null;
        String plotName = "";
        for (ChartObject pp : chartObjects) {

            SQPick pick = (SQPick) pp.o;

            // look at CC, SB only
            if (pick.getSurfaceType() != Surface.SurfaceType.CC
                    && pick.getSurfaceType() != Surface.SurfaceType.SB) {
                continue;
            }

            if (lastPick != null) {

                // check if same sample or different
                if (Math.abs(lastPick.getDepth() - pp.getDepth()) > SAME_SAMPLE_DEPTH) {
                    // not part of same disconformity
                    // first, create interval between lastPick and current
                    // additional zone: add to unit lists
                    float y = block.scaleDepth((float) lastPick.getDepth());
                    if (Math.abs(y - lastPoint) > 0.1) {
                        disconformities.add(new DrawZone(lastPoint, y, null, null, 1, -1, null, null, null, null, lastDepth, lastPick.getDepth()));
                    }
                    disconformities.add(new DrawZone(y, y, Color.white, null, ((SQPick) lastPick.o).getBndInt(), ((SQPick) lastPick.o).getBndInt(),
                            plotName, null, null, null, lastPick.getDepth(), lastPick.getDepth()));
                    lastPoint = y;
                    lastDepth = lastPick.getDepth();
                    plotName = pick.getName();
                } else {
                    // A name equal to the whole current label is not appended again. For example,
                    // two picks both named "A" in one group label it "A".
                    if (!pick.getName().equals(plotName)) {
                        plotName += " - " + pick.getName();
                    }
                }
            } else {
                plotName = pick.getName();
            }

            lastPick = pp;
        }

        // The loop emits a group only when the next one starts, so the last group is flushed here,
        // followed by blank fill to the block base. With no CC or SB picks the list stays empty.
        if (lastPick != null) {
            // add last disconformity
            // first, create interval between lastPick and current
            // additional zone: add to unit lists
            float y = block.scaleDepth((float) lastPick.getDepth());
            if (Math.abs(y - lastPoint) > 0.1) {
                disconformities.add(new DrawZone(lastPoint, y, null, null, 1, -1, null, null, null, null, lastDepth, lastPick.getDepth()));
            }
            disconformities.add(new DrawZone(y, y, Color.white, null, ((SQPick) lastPick.o).getBndInt(), ((SQPick) lastPick.o).getBndInt(),
                    plotName, null, null, null, lastPick.getDepth(), lastPick.getDepth()));
            lastPoint = y;
            lastDepth = lastPick.getDepth();

            // add final white
            float baseY = block.scaleValue(block.getBaseDepth());
            if (Math.abs(baseY - lastPoint) > 0.1) {
                disconformities.add(new DrawZone(lastPoint, baseY, null, null, -1, -1, null, null, null, null, lastDepth, block.getBaseDepth()));
            }
        }
    }

    @Override
    String getCaption() {
        // A failed lookup, or one that yields null, gives the caption "All Schemes".
        IGDScheme scheme = null;
        try {
            scheme = db.getIGDScheme(schID);
        } catch (SQLException sql) {
            SB.showStackError("Error getting scheme in PanelSQPicks", sql);
        }

        return "Sequences : " + (scheme != null ? scheme.toString() : "All Schemes");
    }

    @Override
    String getSubCaption() {
        String interpTitle = null;
        try {
            // A negative interpretation ID gives a null sub-caption.
            if (interpID >= 0) {
                interpTitle = block.well.getInterp(interpID).toString();
            }
        } catch (Exception e) {
            SB.showStackError("Error", e);
        }
        return interpTitle;
    }

    @Override
    int addSamples(LinkedList<Sample> samples, ChartProperties cp) {
        // The count goes up before the insert, so it equals the number of chart picks even when
        // some inserts throw.
        int nSamples = 0;
        Iterator it = chartObjects.iterator();
        while (it.hasNext()) {
            ChartObject chtPick = (ChartObject) it.next();
            try {
                nSamples++;
                Sample.insert(samples, chtPick.getSample(), block.prop.units);
            } catch (SBException sbe) {
                continue;
            }
        }
        return nSamples;
    }

    @Override
    String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp) {
        // Builds one HTML table cell for the sample at index. It takes the first pick holding that
        // very sample object, prefixes "?" when the pick is questionable, and adds the depth when
        // drawDepths is set. With no match the cell is empty.
        Sample sample = samples.get(index);
        String row = "<td>";
        for (ChartObject chtPick : chartObjects) {
            SQPick pick = (SQPick) chtPick.o;
            if (pick.getSample() == sample) {
                if (p.drawDepths) {
                    row += sample.toString(block.prop.units, false, false) + " ";
                }
                String name = pick.getName();
                if (pick.isQuestionable()) {
                    name = "?" + name;
                }
                row += name;
                break;
            }
        }
        row += "</td>";
        return row;
    }

    @Override
    ChartBlock getBlock() {
        return block;
    }

    /**
     * Moves a pick between two samples. undo re-creates it at oldSample and redo at newSample,
     * each by adding a copy of the current pick and deleting the current one. Both keep pick
     * pointing at whichever copy is now in the interpretation.
     */
    public class SQPickEdit extends AbstractUndoableEdit {

        Sample oldSample;
        Sample newSample;
        /**
         * The pick currently in the interpretation. It is replaced after each successful undo or
         * redo, so the next move deletes the right one.
         */
        SQPick pick;  // Well already associated
        String presentationName = "move sequence pick";

        public SQPickEdit(Sample oldSample, Sample newSample, SQPick pick) {
            this.newSample = newSample;
            this.oldSample = oldSample;
            this.pick = pick;
        }

        @Override
        public void undo() {
            try {
                WellInterp interp = block.well.getInterp(interpID);
                // If the add returns null, nothing is deleted and pick is unchanged, but the
                // commit still runs.
                SQPick temp = interp.addSQPick(block.well, oldSample, pick.getSurface(),
                        pick.getInfName(), pick.isQuestionable(), pick.getBnd());
                if (temp != null) {
                    interp.deleteSQPick(pick, block.well.getWellID());
                    // The argument is the removed pick, an SQPick, so this panel's update relays
                    // the change.
                    interp.notifyObservers(pick);
                    pick = temp;
                }
                db.commit();
            } catch (InvalidFieldException e) {
                SB.showStackError("Error undoing sequence pick edit: ", e);
            } catch (SQLException sql) {
                SB.showStackError("Error undoing sequence pick edit: ", sql);
            } catch (SBException sbe) {
                SB.showStackError("Error undoing sequence pick edit: ", sbe);
            }
        }

        @Override
        public void redo() {
            try {
                WellInterp interp = block.well.getInterp(interpID);
                SQPick temp = interp.addSQPick(block.well, newSample, pick.getSurface(),
                        pick.getInfName(), pick.isQuestionable(), pick.getBnd());
                if (temp != null) {
                    interp.deleteSQPick(pick, block.well.getWellID());
                    interp.notifyObservers(pick);
                    pick = temp;
                }
                db.commit();
            } catch (InvalidFieldException e) {
                SB.showStackError("Error redoing sequence pick edit: ", e);
            } catch (SQLException sql) {
                SB.showStackError("Error redoing sequence pick edit: ", sql);
            } catch (SBException sbe) {
                SB.showStackError("Error redoing sequence pick edit: ", sbe);
            }
        }

        @Override
        public boolean canUndo() {
            // The base class's undo/redo state is never consulted, because undo and redo do not
            // call the super methods. Repeated undo calls each move the pick again.
            return true;
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        @Override
        public String getPresentationName() {
            // The presentation name, "move sequence pick", is used by undo managers to build their
            // undo and redo labels.
            return presentationName;
        }
    }

}
