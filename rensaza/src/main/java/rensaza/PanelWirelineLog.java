/*
 * Maps a wireline log value to a horizontal position within its chart column, on a linear or a
 * log10 scale.
 */
package rensaza;

/**
 * A wireline log trace: places log values across a column of a chart.
 */
public class PanelWirelineLog {

    /**
     * Scales a log value into a column: the minimum sits at the left edge and the maximum at the
     * right edge, linearly or on a log10 scale. Values outside the range fall outside the column.
     * @param value the log value
     * @param min value at the left edge
     * @param max value at the right edge
     * @param asLog scale by log10 (values and limits must then be above 0)
     * @param width column width (mm)
     * @return the distance from the column's left edge (mm)
     */
    static float scaleValue(double value, float min, float max, boolean asLog, float width) {
        // Log10 example: value 10 with limits 1 and 100 in a 20 mm column gives (1 - 0) / (2 - 0)
        // * 20 = 10 mm, the middle of the column.
        if (asLog) {
            // Zero or negative inputs have no logarithm, so they are placed at the left edge.
            if (value <= 0 || min <= 0 || max <= 0) {
                return 0f;
            }
            return (float) ((Math.log10(value) - Math.log10(min)) / (Math.log10(max) - Math.log10(min)) * width);
        }
        // Linear example: value 50 with limits 0 and 100 in a 20 mm column gives 10 mm. Value 150
        // gives 30 mm, outside the column.
        return (float) ((value - min) / (max - min) * width);
    }
}
