/*
 * Holds one block's vertical range and scale and turns them into a page height: the range times
 * 1000, divided by the scale. calcHeight must run whenever min, max or scale change; the
 * constructor runs it for the defaults, giving 1000 × 1000 / 500 = 2000 mm.
 */
package rensaza;

/**
 * The vertical scale of a block: the range it shows (min to max, in metres for a depth or TVD
 * scale, in Ma for an age scale), the scale (metres, or Ma, per 1000 mm of page) and the height in
 * page millimetres that results.
 */
public class BlockProperties {

    /** What the vertical axis of a block measures */
    enum ScaleType {
        /** measured (driller's) depth */
        DEPTH,
        /** true vertical depth, from the well's deviation survey */
        TVD,
        /** age in Ma, from the interpretation's line of correlation (or the scheme ages) */
        AGE
    }

    /** Top of the range shown */
    float min = 0f;
    /** Base of the range shown */
    float max = 1000f;
    /** Height of the range on the page, in mm; kept by {@link #calcHeight()} */
    float height = 0f;
    /** Units used for depth labels and strings ('M' metres, 'F' feet) */
    char units = 'M';
    /** Scale: range units per 1000 mm of page, e.g. 500 for 1:500 in metres */
    float scale = 500f;
    /** What the axis measures */
    ScaleType scaleType = ScaleType.DEPTH;

    BlockProperties() {
        calcHeight();
    }

    /**
     * Whether the range runs down the page from min (top) to max (base). A whole block always
     * does; a sub-block may run the other way.
     */
    boolean getNormal() {
        return true;
    }

    /** Recomputes and returns the height of the range in page mm */
    float calcHeight() {
        // Example: min 1000, max 1500, scale 500 gives 500 × 1000 / 500 = 1000 mm. abs keeps a
        // reversed range positive, and a scale of zero or less gives 0 rather than dividing by it.
        height = scale > 0 ? Math.abs(max - min) * 1000f / scale : 0f;
        return height;
    }
}
