/*
 * Picks label and tick spacing for a depth scale so that labels fall on round values in the
 * display units, while every result stays in metres; calcScaleLabels must run before the fields
 * are read.
 */
package rensaza;

import util.SB;

/**
 * Tick and label spacing for a scale drawn on the page: labels about every 20 mm at a round value
 * (1, 2 or 5 times a power of ten, in the display units), minor ticks five to a label.
 * Values are in metres; labels are meant to be shown converted to the display units.
 */
public class TickScheme {

    /** Page distance wanted between labels, in mm */
    private static final float LABEL_SPACING = 20f;

    /** First label value at or after the start of the scale, in metres */
    float start;
    /** Distance between labels, in metres */
    float labelInterval;
    /** Distance between ticks, in metres */
    float tickInterval;
    /** Decimal places the labels need */
    int precision;

    /**
     * Works out the spacing for a scale starting at the value.
     * @param startValue value at the start of the scale, in metres
     * @param scale metres per 1000 mm of page
     * @param units display units ('M' metres, 'F' feet)
     */
    void calcScaleLabels(float startValue, float scale, char units) {
        // raw label distance in display units, rounded up to 1, 2 or 5 times a power of ten
        double raw = SB.convFromM(Math.abs(scale) * LABEL_SPACING / 1000.0, units);
        // A zero scale gives a zero distance, whose logarithm is undefined, so it is taken as 1.
        if (raw <= 0) {
            raw = 1;
        }
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double mantissa = raw / power;
        double nice;
        // With units 'M' and scale 1000, raw is 20, power 10 and mantissa 2, so labels come every
        // 20; a mantissa of 3.7 would round up to 5.
        if (mantissa <= 1) {
            nice = 1;
        } else if (mantissa <= 2) {
            nice = 2;
        } else if (mantissa <= 5) {
            nice = 5;
        } else {
            nice = 10;
        }
        double labelDisplay = nice * power;
        // Decimals needed by the interval: 0.5 needs one, 0.02 two, 20 none.
        precision = (int) Math.max(0, -Math.floor(Math.log10(labelDisplay)));
        labelInterval = (float) SB.convToM(labelDisplay, units);
        tickInterval = labelInterval / 5f;
        double startDisplay = SB.convFromM(startValue, units);
        // Rounds the start up to the next multiple of the interval, so 13 with interval 20 gives
        // 20; the small epsilon keeps a start already on a label, such as 40, from moving up an
        // interval through rounding error.
        start = (float) SB.convToM(Math.ceil(startDisplay / labelDisplay - 1e-6) * labelDisplay, units);
    }
}
