/*
 * An immutable cell value that pairs a nullable number with a state colour; it is shown with two
 * decimals and sorted by its number.
 */
package util;

import java.awt.Color;

/**
 * A number (e.g. a depth) shown in a table together with the storage state of the data it
 * comes from; SbugsStatusRenderer draws it in the state's colour.
 */
public class DoubleStatus implements SbugsStatus, Comparable<DoubleStatus> {

    private final Double value;
    private final Color status;

    /**
     * @param value the number, or null for an empty cell
     */
    public DoubleStatus(Double value, Color status) {
        this.value = value;
        this.status = status;
    }

    public Color getStatus() {
        return status;
    }

    /** @return the number with two decimals, or an empty string */
    @Override
    public String toString() {
        return value == null ? "" : SB.floatString(value, 2);
    }

    /** Orders by number; an empty cell comes first. */
    @Override
    public int compareTo(DoubleStatus other) {
        if (value == null || other.value == null) {
            // When a null is present, two nulls are equal and a single null sorts before any
            // number.
            return value == other.value ? 0 : (value == null ? -1 : 1);
        }
        // Double.compare also orders -0.0 before 0.0 and puts NaN last.
        return Double.compare(value, other.value);
    }
}
