/*
 * Holds one immutable time-depth pair, a depth in metres and a two-way time in milliseconds, read
 * directly by TWTList for storage and export.
 */
package model2;

/**
 * One point of a well's time-depth relation: a measured depth in metres and its two-way time in
 * milliseconds.
 */
public class TWTDepth {

    final double depth;
    final double twt;

    TWTDepth(double depth, double twt) {
        this.depth = depth;
        this.twt = twt;
    }

    public double getDepth() {
        return depth;
    }

    @Override
    public String toString() {
        return depth + " m " + twt + " ms";
    }
}
