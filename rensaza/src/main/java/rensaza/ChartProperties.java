/*
 * Keeps chart-wide settings as plain fields that the drawing code reads. The panel header is held
 * as two bands, caption and sub-header, whose sum getPanelHeaderHeight returns; the setters adjust
 * only the sub-header band.
 */
package rensaza;

/**
 * Properties shared by every block and panel of a chart: fonts, header heights, margin and the
 * depth corrections used when samples are placed on the depth scale.
 * All lengths are in page millimetres (the chart's drawing units); font sizes are in the same
 * units.
 */
public class ChartProperties {

    /** Font family used for all chart text */
    String font = "SansSerif";
    /** Font size for panel contents (zone names, pick names) */
    float fontPanel = 2.5f;
    /** Font size for panel sub-headers (column titles) */
    float fontHeader = 3f;
    /** Font size for small text (track names, labels) */
    float fontSmall = 2.5f;
    /** Font size for tiny text (abundance labels, image labels) */
    float fontTiny = 2f;
    /** Height of the caption band at the top of each panel (caption and sub-caption) */
    float panelCaptionHeight = 10f;
    /** Height of the sub-header band below the caption (track names, column titles) */
    float panelSubHeaderHeight = 40f;
    /** Margin around the chart and between blocks */
    float margin = 10f;
    /** Whether sample depths are corrected (core shifts) before plotting */
    boolean correctDepths = false;
    /** Whether cuttings depths are corrected before plotting */
    boolean correctCuttings = false;

    /** Total height of a panel header: caption band plus sub-header band */
    float getPanelHeaderHeight() {
        // With the defaults, 10 + 40 gives a 50 mm header.
        return panelCaptionHeight + panelSubHeaderHeight;
    }

    /**
     * Sets the total header height; the caption band keeps its height and the sub-header band
     * takes the rest (never less than 0).
     */
    void setPanelHeaderHeight(float height) {
        // With a 10 mm caption, a total of 30 gives a sub-header of 20. A total of 5 gives 0, so
        // the header is then 10, more than was asked for.
        panelSubHeaderHeight = Math.max(0f, height - panelCaptionHeight);
    }

    /** Sets the height of the sub-header band */
    void setPanelSubHeaderHeight(float height) {
        // Negative heights are raised to 0.
        panelSubHeaderHeight = Math.max(0f, height);
    }
}
