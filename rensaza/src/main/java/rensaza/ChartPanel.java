package rensaza;

import java.util.Observable;

/**
 * Something a chart lays out as a column of a block and that the user can point at: it has a
 * width and answers what lies at a point. Observers (the block holding it) are told when its
 * content changes.
 */
public abstract class ChartPanel extends Observable {

    /**
     * Width of the panel on the page, in mm.
     * @param bp properties of the block (or sub-block) being drawn; may be null for the whole block
     */
    abstract float getWidth(BlockProperties bp);

    /**
     * Tooltip text for the point (x, y), measured in mm from the left edge of the panel and from
     * the top of its data area (below the header).
     */
    abstract String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom);

    /**
     * The object drawn at the point (x, y), measured as in {@link #getTooltip}; null if none.
     */
    abstract Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom);
}
