/*
 * Holds one interval ready for drawing: its page positions in mm, depths, fill colours, boundary
 * types and labels. The second constructor cuts a zone into a piece between two depths, so a zone
 * drawn in several pieces keeps its colours, names and object while only its true ends carry the
 * zone's boundaries and depth labels. The page positions are the only fields behind accessors and
 * setters, so a layout pass can move a zone after it is built while everything else stays as set.
 */
package rensaza;

import java.awt.Color;

/**
 * An interval as a panel draws it: its top and base page positions (mm below the top of the data
 * area) and depths, fill colours, boundary types, names and depth labels. A zone with no upper
 * colour is a gap.
 */
public class DrawZone {

    private float yTop;
    private float yBase;
    /** Fill colour; null for a gap */
    Color uppColour;
    /** Second colour for the lower part of the zone; null if none */
    Color lowColour;
    /** Boundary types of top and base (as IGDIntervalZone boundary codes; -1 for none) */
    int topBnd, baseBnd;
    /** Name drawn across the zone, and name drawn up it; either may be null */
    String horzName, vertName;
    /** Depth labels for top and base; null for none */
    String topDepthString, baseDepthString;
    /** Depths of top and base */
    double topDepth, baseDepth;
    /** The object the zone shows (e.g. an IGDIntervalZone); null for gaps and fillers */
    Object o = null;

    DrawZone(float yTop, float yBase, Color uppColour, Color lowColour, int topBnd, int baseBnd,
            String horzName, String vertName, String topDepthString, String baseDepthString,
            double topDepth, double baseDepth) {
        this.yTop = yTop;
        this.yBase = yBase;
        this.uppColour = uppColour;
        this.lowColour = lowColour;
        this.topBnd = topBnd;
        this.baseBnd = baseBnd;
        this.horzName = horzName;
        this.vertName = vertName;
        this.topDepthString = topDepthString;
        this.baseDepthString = baseDepthString;
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
    }

    /**
     * A piece of a zone, from topDepth (at yTop) to baseDepth (at yBase). The piece keeps the
     * zone's colours, names and object; an end keeps the zone's boundary and depth label only if it
     * is the zone's own end, and is otherwise unbounded.
     */
    DrawZone(DrawZone zone, float yTop, float yBase, double topDepth, double baseDepth) {
        // An end counts as the zone's own when its depth lies within 0.01 of the zone's. For
        // example, a piece from 1200.004 to 1250 of a zone running 1200 to 1300 keeps topBnd and
        // topDepthString, but gets baseBnd 0 and no base label.
        this(yTop, yBase, zone.uppColour, zone.lowColour,
                Math.abs(topDepth - zone.topDepth) < 0.01 ? zone.topBnd : 0,
                Math.abs(baseDepth - zone.baseDepth) < 0.01 ? zone.baseBnd : 0,
                zone.horzName, zone.vertName,
                Math.abs(topDepth - zone.topDepth) < 0.01 ? zone.topDepthString : null,
                Math.abs(baseDepth - zone.baseDepth) < 0.01 ? zone.baseDepthString : null,
                topDepth, baseDepth);
        // Set after this(...) because the main constructor leaves o null; without it a piece would
        // lose its link to the object the zone shows.
        this.o = zone.o;
    }

    float getYTop() {
        return yTop;
    }

    float getYBase() {
        return yBase;
    }

    /**
     * The setters move the zone on the page only; its depths, labels and boundaries stay as built.
     */
    void setYTop(float yTop) {
        this.yTop = yTop;
    }

    void setYBase(float yBase) {
        this.yBase = yBase;
    }
}
