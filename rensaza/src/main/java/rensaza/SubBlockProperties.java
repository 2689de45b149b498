/*
 * Copies a block's units, scale, scale type and direction into properties that span only min to
 * max, then works out the height for that span. getNormal returns the copied direction instead of
 * the inherited one.
 */
package rensaza;

/**
 * Part of a block's range, drawn on its own (e.g. one printed page of a block). A sub-block keeps
 * the block's scale, units and scale type; its min and max are the depths of the part, and its
 * height is the part's height on the page. Panels draw a sub-block at the place the block's scale
 * puts its top, and draw their headers only for a sub-block that starts at the block top.
 */
public class SubBlockProperties extends BlockProperties {

    /** Whether the part runs down the page from min to max */
    boolean normal = true;

    /**
     * @param block properties of the whole block
     * @param min top of the part
     * @param max base of the part
     */
    SubBlockProperties(BlockProperties block, float min, float max) {
        this.min = min;
        this.max = max;
        this.units = block.units;
        this.scale = block.scale;
        this.scaleType = block.scaleType;
        // Taken from block.getNormal, so a sub-block of a reversed block runs the same way.
        this.normal = block.getNormal();
        calcHeight();
    }

    @Override
    boolean getNormal() {
        return normal;
    }
}
