/*
 * Pairs a display text with a storage-state colour for table cells; TableSorter orders it through
 * compareTo, since it is comparable with its own class.
 */
package util;

import java.awt.Color;

/**
 * A text shown in a table together with the storage state of the data it comes from;
 * SbugsStatusRenderer draws it in the state's colour.
 */
public class StringStatus implements SbugsStatus, Comparable<StringStatus> {

    private final String value;
    private final Color status;

    public StringStatus(String value, Color status) {
        this.value = value;
        this.status = status;
    }

    public Color getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // A null text is shown and compared as an empty string.
        return value == null ? "" : value;
    }

    /** Orders by text, ignoring case. */
    @Override
    public int compareTo(StringStatus other) {
        // Only case is ignored, so "a" and "A" compare equal.
        return toString().compareToIgnoreCase(other.toString());
    }
}
