/*
 * Extends a drawable panel so that it can also produce HTML table cells. All panels share one
 * sample list: addSamples fills it, and getRowString is then called with an index into it for each
 * row. The helpers build the header cells and the colspan and rowspan attributes that keep each
 * panel's columns aligned across all rows.
 */
package rensaza;

import java.awt.Color;
import java.util.LinkedList;

import model2.Sample;

/**
 * A panel that can also be written as columns of an HTML table with one row per sample, as in
 * {@link Chart#writeHTML}. The table has a caption row, a sub-caption row and a sub-header row,
 * then one row per sample of the samples that all HTML panels of the block add.
 */
public abstract class SBPanelHTML extends SBPanel {

    /**
     * Adds the samples the panel shows to the list, in depth order, and returns how many it
     * offered.
     */
    abstract int addSamples(LinkedList<Sample> samples, ChartProperties cp);

    /**
     * The cells ({@code <td>...</td>}) of this panel for the row of samples.get(index). A cell may
     * span rows (see {@link #getHTMLRowspan}); rows it covers get no cell from the panel.
     */
    abstract String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp);

    /** Number of table columns the panel uses */
    int getColSpan() {
        // Panels that return more than 1 get colspan on their header cells. Their row strings must
        // then supply that many cells.
        return 1;
    }

    /** The panel's cell in the sub-caption row */
    String getSubCaptionString() {
        String sub = getSubCaption();
        // A null sub-caption still yields an empty header cell, so the row keeps one cell per
        // panel.
        return "<th" + getColSpanAttribute() + ">" + (sub == null ? "" : sub) + "</th>";
    }

    /** The panel's cells in the sub-header row (column titles); empty by default */
    String getSubHeaderString() {
        // The empty cell still carries the colspan, so the sub-header row spans as many columns as
        // the caption rows.
        return "<td" + getColSpanAttribute() + "></td>";
    }

    /** colspan attribute (with a leading space) for the panel's columns; empty for one column */
    String getColSpanAttribute() {
        // For example, a colspan of 3 gives  colspan="3" with a leading space, ready to follow
        // "<th".
        return getColSpan() > 1 ? " colspan=\"" + getColSpan() + "\"" : "";
    }

    /** rowspan attribute for a cell covering n rows; empty for a single row */
    static String getHTMLRowspan(int n) {
        // Unlike the colspan attribute, this has no leading space, so callers supply the separator
        // themselves. For example, n=4 gives rowspan="4", while n of 1 or less gives an empty
        // string.
        return n > 1 ? "rowspan=\"" + n + "\"" : "";
    }

    /** The colour as an HTML hex value, e.g. #FF8000 */
    static String getHexColour(Color colour) {
        // Alpha is dropped. For example, Color(255,128,0) gives #FF8000, with two uppercase hex
        // digits per channel.
        return String.format("#%02X%02X%02X", colour.getRed(), colour.getGreen(), colour.getBlue());
    }
}
