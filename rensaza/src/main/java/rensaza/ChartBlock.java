/*
 * Keeps a block's panels in left-to-right order and converts between page positions and values on
 * the block's axis through its BlockProperties. Widths and offsets are sums of panel widths in
 * list order, so getWidth, getPanelAt, getPanelOffset and draw all agree. setData must run before
 * a panel's change notice can reload data, because update reuses the properties setData stored;
 * the notice is always passed on to the block's own observers. draw gives each panel either the
 * block or a sub-block of it, drawing captions and top rules only when that range starts at the
 * block top.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * A block of a chart: panels side by side, all on the block's vertical scale ({@link #prop}).
 * The block observes its panels: when one reports a change, its data are set again and the
 * block's own observers (the chart's Swing component) are told.
 */
public abstract class ChartBlock extends Observable implements Observer {

    /** The vertical scale and range of the block */
    BlockProperties prop = new BlockProperties();
    /** The panels, left to right */
    LinkedList<SBPanel> panels = new LinkedList<SBPanel>();
    /** The interpretation the block shows; null if none */
    WellInterp interp = null;
    /** Chart properties of the last {@link #setData}, used when a panel's data are set again */
    ChartProperties lastProperties = null;
    /** Whether a panel's data are being set after a change */
    private boolean updating = false;

    /** Title drawn above the block; empty for none */
    abstract String getTitle();

    /** Adds the panel at the right of the block */
    void addPanel(SBPanel panel) {
        addPanel(panels.size(), panel);
    }

    /** Adds the panel at a place among the block's panels (0 for the left) */
    void addPanel(int index, SBPanel panel) {
        // The panel points back to this block and reports its changes to it; removePanel undoes
        // both.
        panels.add(index, panel);
        panel.chartBlock = this;
        panel.addObserver(this);
    }

    /** Takes the panel out of the block */
    void removePanel(SBPanel panel) {
        panels.remove(panel);
        panel.deleteObserver(this);
        // The back-reference is left alone if the panel has since been added to another block.
        if (panel.chartBlock == this) {
            panel.chartBlock = null;
        }
    }

    /** The interpretation the block shows; null if none */
    WellInterp getInterp() {
        return interp;
    }

    float getTopDepth() {
        return prop.min;
    }

    float getBaseDepth() {
        return prop.max;
    }

    void setTopDepth(float depth) {
        prop.min = depth;
        // Every range or scale setter recomputes the page height at once, so prop.height stays
        // current after them.
        prop.calcHeight();
    }

    void setBaseDepth(float depth) {
        prop.max = depth;
        prop.calcHeight();
    }

    /** Scale: range units per 1000 mm of page */
    float getScale() {
        return prop.scale;
    }

    void setScale(float scale) {
        prop.scale = scale;
        prop.calcHeight();
    }

    /** Height of the block's data area on the page, in mm (also kept in prop.height) */
    float getHeight() {
        return prop.calcHeight();
    }

    /** Width of the block: the sum of its panels' widths, in mm */
    float getWidth() {
        float width = 0;
        for (SBPanel panel : panels) {
            width += panel.getWidth(prop);
        }
        return width;
    }

    /**
     * Page position of a value on the block's axis, in mm below the top of the data area.
     */
    float scaleValue(double value) {
        // Example: min 1000, scale 500 and value 1100 give (1100 − 1000) × 1000 / 500 = 200 mm
        // below the data top. When the range is not normal, the position is measured up from the
        // height instead.
        float y = (float) ((value - prop.min) * 1000.0 / prop.scale);
        return prop.getNormal() ? y : prop.height - y;
    }

    /**
     * Page position of a depth (or, for an age block, an age), in mm below the top of the data
     * area.
     */
    float scaleDepth(float depth) {
        return scaleValue(depth);
    }

    /** Value on the block's axis at a page position below the top of the data area */
    float getDepth(float y) {
        return getDepth(y, prop);
    }

    /**
     * Value on the block's axis at a page position below the top of the block's data area, for a
     * block or a sub-block (which runs up the page if it is not normal).
     */
    float getDepth(float y, BlockProperties bp) {
        // Reverses scaleValue using the block's own scale. Example: y 200 at scale 500 gives 100,
        // which is 1100 from min 1000 on a normal range, or max − 100 on a reversed sub-block.
        float d = y * prop.scale / 1000f;
        return bp.getNormal() ? prop.min + d : prop.max - d;
    }

    /**
     * The range of the axis that a distance on screen covers around a value. The axis is linear
     * on the page, so the range is the same at every value.
     * @param mm distance on screen, in page mm at zoom 1
     * @param zoom current zoom
     * @param depth value around which the distance is taken
     */
    float getBracket(float mm, float zoom, float depth) {
        // Example: 2 mm at zoom 2 on scale 500 is 1 mm of page, so 0.5 units on the axis; abs
        // keeps the result positive.
        return Math.abs(mm / zoom * prop.scale / 1000f);
    }

    /** The panel whose columns lie at x, measured from the left of the block; null if none */
    SBPanel getPanelAt(float x) {
        float left = 0;
        for (SBPanel panel : panels) {
            float w = panel.getWidth(prop);
            // The left edge is inclusive and the right exclusive, so a point on a shared edge
            // picks the right-hand panel.
            if (x >= left && x < left + w) {
                return panel;
            }
            left += w;
        }
        return null;
    }

    /** Distance of the panel's left edge from the left of the block; -1 if not in the block */
    float getPanelOffset(SBPanel panel) {
        float left = 0;
        for (SBPanel p : panels) {
            if (p == panel) {
                return left;
            }
            left += p.getWidth(prop);
        }
        return -1f;
    }

    /** Sets the data of every panel, placing them with the block's scale */
    void setData(ChartProperties cp) throws SBException, SQLException {
        lastProperties = cp;
        // Refreshes prop.height before the panels are set, so they are placed with the current
        // page height.
        getHeight();
        for (SBPanel panel : panels) {
            panel.setData(cp, null);
        }
    }

    /**
     * A panel has changed: its data are set again (with the chart properties of the last
     * {@link #setData}), then the block's observers are told.
     */
    @Override
    public void update(Observable o, Object arg) {
        // setting the data may load data whose owners notify again; those notices only pass on
        if (o instanceof SBPanel && panels.contains(o) && lastProperties != null && !updating) {
            updating = true;
            try {
                ((SBPanel) o).setData(lastProperties, null);
            } catch (SBException sbe) {
                SB.showStackError("Error updating chart panel", sbe);
            } catch (SQLException sql) {
                SB.showStackError("SQL Error updating chart panel", sql);
            } finally {
                // Cleared in finally, so a reload that failed does not block later ones.
                updating = false;
            }
        }
        // Observers hear of every change, whether or not a reload ran, with the changed object as
        // the argument.
        setChanged();
        notifyObservers(o);
    }

    /**
     * Draws the block's panels with their captions and frames, the block's top-left corner (top
     * of the panel headers) at (x, y).
     * @param bp the block's properties, or a sub-block of them
     * @return x right of the last panel
     */
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        // The range counts as first when it is the whole block or a sub-block starting within 0.01
        // of the block top. Only then are captions and header rules drawn.
        boolean first = bp == prop || Math.abs(bp.min - prop.min) < .01;
        for (SBPanel panel : panels) {
            float width = panel.getWidth(bp);
            // Captions outside the area the graphics reports as visible are skipped.
            if (first && mode != Chart.Mode.NO_HEADER && g.isVisible(x, y, width, cp.panelCaptionHeight)) {
                drawCaption(g, panel, x, y, width, cp);
            }
            g.setColor(Color.BLACK);
            g.setStroke(0.2f);
            float next;
            try {
                next = panel.draw(g, x, y, cp, bp, mode);
            } catch (RuntimeException re) {
                // one faulty panel must not stop the rest of the chart being drawn
                re.printStackTrace();
                // After a failure the next panel starts at this panel's width, so the layout still
                // matches getWidth.
                next = x + width;
            }
            // Clears any clip the panel set, so it cannot cut off the next panel or the frame.
            g.setClip(null);
            // The frame is drawn only when pipe() is true and the panel took up some width.
            if (panel.pipe() && next > x) {
                drawFrame(g, x, next, y, cp, bp, mode, first);
            }
            x = next;
        }
        return x;
    }

    /** Caption and sub-caption, centred in the caption band of a panel */
    private void drawCaption(SBGraphics g, SBPanel panel, float x, float y, float width, ChartProperties cp) {
        g.setColor(Color.BLACK);
        String caption = panel.getCaption();
        String subCaption = panel.getSubCaption();
        float band = cp.panelCaptionHeight;
        g.setFont(cp.font, Font.BOLD, cp.fontHeader);
        // With no sub-caption the caption is centred in the band; otherwise the caption sits just
        // above the middle and the smaller sub-caption just below it.
        float captionBase = (subCaption == null || subCaption.isEmpty()) ? y + band / 2f + g.stringHeightSB() / 2f
                : y + band / 2f - 0.5f;
        g.drawString(caption, x + 0.5f, captionBase, width - 1f, SBGraphics.CENTRE);
        if (subCaption != null && !subCaption.isEmpty()) {
            g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
            g.drawString(subCaption, x + 0.5f, y + band / 2f + 0.5f + g.stringHeightSB(), width - 1f, SBGraphics.CENTRE);
        }
    }

    /** Rules on either side of a panel, and across it under the caption and header bands */
    private void drawFrame(SBGraphics g, float x1, float x2, float y, ChartProperties cp, BlockProperties bp,
            Chart.Mode mode, boolean first) {
        g.setColor(Color.BLACK);
        g.setStroke(0.2f);
        float header = SBPanel.getPanelHeaderHeight(cp, mode);
        // For a part after the first, the side rules start at the sub-block's own position under
        // the header rather than at the block top.
        float top = first ? y : y + header + Math.min(scaleDepth(bp.min), scaleDepth(bp.max));
        float dataTop = first ? y + header : top;
        float base = dataTop + bp.height;
        g.drawLine(x1, top, x1, base);
        g.drawLine(x2, top, x2, base);
        if (first) {
            g.drawLine(x1, y, x2, y);
            if (mode != Chart.Mode.NO_HEADER) {
                g.drawLine(x1, y + SBPanel.getPanelCaptionHeight(cp, mode), x2, y + SBPanel.getPanelCaptionHeight(cp, mode));
            }
            g.drawLine(x1, dataTop, x2, dataTop);
        }
        // The closing rule is drawn only when the range reaches the block base, so a chart split
        // into parts gets a single base rule.
        if (bp == prop || Math.abs(bp.max - prop.max) < .01) {
            g.drawLine(x1, base, x2, base);
        }
    }
}
