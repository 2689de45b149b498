/*
 * Defines the shared base of chart-block panels. The block reads data into each panel through
 * setData and then asks it to draw at a page position, and draw returns the x at which the next
 * panel starts. The static header-height helpers let the block and the panels agree on where the
 * data area starts. The caption band takes no height in NO_HEADER mode. moveSamplePositions and
 * ChartImage let panels lay out pictures beside depths without overlap.
 */
package rensaza;

import java.awt.Font;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.ImageIcon;

import util.SBException;

/**
 * A panel (column) of a chart block. A panel takes its data from the block's well or scheme in
 * {@link #setData}, draws itself through {@link SBGraphics} in {@link #draw}, and keeps its
 * settings in a {@link PanelProperties} object whose encode/decode strings are what the chart
 * stores.
 * <p>
 * Layout of a panel on the page, from its top-left corner (x, y): a caption band of
 * {@link #getPanelCaptionHeight} (caption and sub-caption, drawn by the block), a sub-header band
 * of {@link #getPanelSubHeaderHeight} (drawn by the panel, e.g. track names), then the data area,
 * whose top is depth {@code block.prop.min}; a depth d lies {@code block.scaleDepth(d)} below it.
 */
public abstract class SBPanel extends ChartPanel {

    /** The block this panel was added to; set by {@link ChartBlock#addPanel} */
    ChartBlock chartBlock = null;
    /** Objects drawn by the panel at depths (picks, events...), in depth order once set */
    LinkedList<ChartObject> chartObjects = new LinkedList<ChartObject>();

    /** The properties of this panel */
    public abstract PanelProperties getProperties();

    /**
     * The panel type stored with the chart: the data type (SBdb.DT...) the panel shows, or a
     * chart-only number for panels without one.
     */
    public abstract int getType();

    /**
     * Distinguishes panels of the same type in one block (e.g. the interpretation shown); stored
     * with the type. 0 when the type alone identifies the panel.
     */
    int getIdentifier() {
        // The default of 0 means panels that do not override this are told apart by their type
        // alone.
        return 0;
    }

    /**
     * Draws the panel with its top-left corner at (x, y).
     * @param bp properties of the block, or of the part of it (sub-block) being drawn
     * @return x at which the next panel starts
     */
    abstract float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode);

    /** Main caption, drawn in the caption band */
    abstract String getCaption();

    /** Second caption line; null if none */
    abstract String getSubCaption();

    /**
     * (Re)reads the data the panel draws, placing it with the block's depth scale.
     * @param sections rows of {y, depth} bounding the sections a block is drawn in; null for one
     * section
     */
    abstract void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException;

    /** The block this panel belongs to */
    ChartBlock getBlock() {
        return chartBlock;
    }

    /**
     * Whether the block draws the panel's frame: the rules on either side of the panel and under
     * its caption. Panels that draw their own frame return false.
     */
    boolean pipe() {
        // The default is true, so the block draws the frame for every panel unless a subclass opts
        // out.
        return true;
    }

    /** Height of the whole header (caption and sub-header bands) in the given mode */
    static float getPanelHeaderHeight(ChartProperties cp, Chart.Mode mode) {
        // In NO_HEADER mode both bands are 0, so the whole header is 0 and the data area starts at
        // the panel's y.
        return getPanelCaptionHeight(cp, mode) + getPanelSubHeaderHeight(cp, mode);
    }

    /** Height of the caption band in the given mode (none without headers) */
    static float getPanelCaptionHeight(ChartProperties cp, Chart.Mode mode) {
        // This and the sub-header height switch on the same mode, so the two bands always vanish
        // together.
        return mode == Chart.Mode.NO_HEADER ? 0f : cp.panelCaptionHeight;
    }

    /** Height of the sub-header band in the given mode (none without headers) */
    static float getPanelSubHeaderHeight(ChartProperties cp, Chart.Mode mode) {
        return mode == Chart.Mode.NO_HEADER ? 0f : cp.panelSubHeaderHeight;
    }

    /**
     * Text attributes of the graphics' current font, for AttributedStrings drawn with it.
     */
    Map<AttributedCharacterIterator.Attribute, Object> getAttributes(SBGraphics g) {
        // A new map is built on each call, so callers can add their own attributes, such as colour
        // or underline, without touching the font.
        Map<AttributedCharacterIterator.Attribute, Object> atts = new HashMap<AttributedCharacterIterator.Attribute, Object>();
        atts.putAll(g.getFont().getAttributes());
        return atts;
    }

    /**
     * Draws a sub-header title vertically, centred between x1 and x2, reading up from the base of
     * the header of a panel whose top is at y.
     */
    void drawSubHeader(SBGraphics g, float x1, float x2, float y, ChartProperties cp, BlockProperties bp, String text) {
        // This leaves the header font set on the graphics, so drawing that follows must set its
        // own font.
        g.setFont(cp.font, Font.PLAIN, cp.fontHeader);
        // The text is anchored half a header-font height above the bottom of the whole header. It
        // is given the sub-header band height less one font height, which keeps it inside the
        // band.
        g.drawStringVertical(text, (x1 + x2) / 2f, y + cp.getPanelHeaderHeight() - cp.fontHeader / 2f,
                cp.panelSubHeaderHeight - cp.fontHeader, true, false);
    }

    /**
     * Moves the tops of n stacked items (e.g. images beside a depth track) as little as possible so
     * that none overlaps the next: item i needs sizes[i] below its top. Tops stay between top and
     * bottom (the lowest top allowed for the last item) where the items fit there.
     * @param positions tops, in increasing order; changed in place
     */
    void moveSamplePositions(int n, float[] positions, float[] sizes, float top, float bottom) {
        // With no items there is nothing to move, and no array is touched.
        if (n <= 0) {
            return;
        }
        // push down from the top
        positions[0] = Math.max(positions[0], top);
        // This forward pass only lowers tops. Each item starts no higher than the end of the one
        // above it.
        for (int i = 1; i < n; i++) {
            // Only sizes[0..n-2] are ever read, because the last item's size never limits another
            // item.
            positions[i] = Math.max(positions[i], positions[i - 1] + sizes[i - 1]);
        }
        // then pull back up from the bottom
        positions[n - 1] = Math.min(positions[n - 1], bottom);
        // This backward pass only raises tops, by the least amount that keeps the last item at or
        // above bottom. For example, tops {10,12,30} with sizes 5, top 0 and bottom 28 become
        // {10,15,30} going forward and {10,15,28} going back.
        for (int i = n - 2; i >= 0; i--) {
            positions[i] = Math.min(positions[i], positions[i + 1] - sizes[i]);
        }
        // items that do not fit between top and bottom keep to the top and overlap at the bottom
        if (positions[0] < top) {
            // The backward pass can push the first top above top when the items do not fit. For
            // example, tops {0,1,2} with sizes 5, top 0 and bottom 4 give {-6,-1,4}. Re-anchoring
            // at top and pushing down again gives {0,5,10}, so the last item ends past bottom.
            positions[0] = top;
            for (int i = 1; i < n; i++) {
                positions[i] = Math.max(positions[i], positions[i - 1] + sizes[i - 1]);
            }
        }
    }

    /**
     * An image drawn beside a panel, linked to the depth it belongs to. Its top may be moved away
     * from that depth so that images do not overlap.
     */
    static class ChartImage {
        /** The image */
        final ImageIcon image;
        /** Width and height on the page, in mm */
        final float width, height;
        /** Page position of the depth the image belongs to, below the data area top */
        float origTop;
        /** Page position of the top of the image as drawn */
        float movedTop;
        /** Depth the image belongs to */
        double depth;
        /** What the image shows (e.g. a TaxonOcc) */
        Object object;

        /**
         * movedTop starts equal to origTop, so an image that is never moved is drawn at its own
         * depth.
         */
        ChartImage(ImageIcon image, float origTop, float width, float height) {
            this.image = image;
            this.origTop = origTop;
            this.movedTop = origTop;
            this.width = width;
            this.height = height;
        }
    }
}
