/*
 * Holds one log curve: its abbreviation, trimmed, which is also its display text, and a list of
 * depth–value pairs that Curves fills in depth order through getTrace.
 */
package model2;

import java.util.LinkedList;
import java.util.List;

/**
 * A log curve of a well (table LOG_CURVE), named by the abbreviation of its log definition, with
 * its trace (table LOG_TRACE) in order of depth.
 */
public class Curve {

    /** One value of the trace at a depth in metres. */
    public static class CurveValue {
        private final double depth;
        private final double value;

        CurveValue(double depth, double value) {
            this.depth = depth;
            this.value = value;
        }

        public double getDepth() {
            return depth;
        }

        public double getValue() {
            return value;
        }
    }

    private final String abr;
    private final List<CurveValue> trace = new LinkedList<>();

    Curve(String abr) {
        // A null abbreviation becomes the empty string, so getAbr and toString never return null.
        this.abr = (abr == null) ? "" : abr.trim();
    }

    public String getAbr() {
        return abr;
    }

    public List<CurveValue> getTrace() {
        // Returns the live list, which Curves appends to directly.
        return trace;
    }

    @Override
    public String toString() {
        return abr;
    }
}
