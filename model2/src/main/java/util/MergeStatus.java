/*
 * Carries one state that field comparisons update in place. Build it with the starting state, call
 * the compare methods once per field, then read getStatus. merge is the static rule through which
 * both part states and PARTSTORED results are folded.
 */
package util;

import java.awt.Color;

/**
 * Works out the storage state of an object, or of a group of objects, from the states of
 * its parts and from field by field comparisons with another copy.
 * <p>
 * Merging two states: UNKNOWN (or null) adds nothing, equal states stay as they are, CONFLICT
 * wins over everything, and any other mix (stored with not stored, or part stored) gives
 * PARTSTORED.
 * <p>
 * Comparing a field of this copy with the same field of the other copy: equal values change
 * nothing; a value missing here (null, blank or zero) takes the other copy's value; a value
 * missing in the other copy means this copy holds more, which merges PARTSTORED into the
 * state; two different values give CONFLICT.
 */
public class MergeStatus implements SbugsStatus {

    /**
     * Changed only by compare, which may merge in PARTSTORED or set CONFLICT.
     */
    private Color status;

    /**
     * @param status state before the fields are compared
     */
    public MergeStatus(Color status) {
        this.status = status;
    }

    /** @return the state after the comparisons so far */
    public Color getStatus() {
        return status;
    }

    /**
     * Combines two states of parts into the state of their whole.
     * @return the merged state, UNKNOWN when both are UNKNOWN or null
     */
    public static Color merge(Color status1, Color status2) {
        // States are compared with ==, so only the shared constants match. For example,
        // merge(UNKNOWN, CONFLICT) gives CONFLICT and merge(PARTSTORED, UNKNOWN) gives PARTSTORED.
        if (status1 == null || status1 == UNKNOWN) {
            return status2 == null ? UNKNOWN : status2;
        }
        if (status2 == null || status2 == UNKNOWN || status2 == status1) {
            return status1;
        }
        // CONFLICT is checked before the mixed case, so merge(PARTSTORED, CONFLICT) gives
        // CONFLICT, not PARTSTORED.
        if (status1 == CONFLICT || status2 == CONFLICT) {
            return CONFLICT;
        }
        return PARTSTORED;
    }

    /**
     * Compares a text field; blank and null count as missing, and surrounding blanks (padding
     * of fixed-width columns) are ignored.
     * @param name field name, printed when the values conflict
     * @param ignoreCase true to compare without regard to case
     * @return the value to keep: this copy's, or the other copy's when this one is missing
     */
    public String compareStringField(String name, String value, String other, boolean ignoreCase) {
        String a = value == null ? "" : value.trim();
        String b = other == null ? "" : other.trim();
        boolean same = ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
        // The untrimmed values are passed on, so the value kept still has its blanks. Two blank
        // values count as equal and change nothing.
        return (String) compare(name, value, other, same, a.isEmpty(), b.isEmpty());
    }

    /**
     * Compares a whole-number field; zero counts as missing.
     * @return the value to keep
     */
    public int compareIntField(String name, int value, int other) {
        return (Integer) compare(name, value, other, value == other, value == 0, other == 0);
    }

    /**
     * Compares a decimal field, allowing for the rounding of a value read back from a database;
     * zero counts as missing.
     * @return the value to keep
     */
    public float compareFloatField(String name, float value, float other) {
        // The floats are widened to double for the tolerance test.
        return (Float) compare(name, value, other, same(value, other), value == 0f, other == 0f);
    }

    /**
     * As compareFloatField, for double values.
     * @return the value to keep
     */
    public double compareDoubleField(String name, double value, double other) {
        return (Double) compare(name, value, other, same(value, other), value == 0.0, other == 0.0);
    }

    private static boolean same(double a, double b) {
        // Uses a relative tolerance of one millionth with a floor of 1, so values near zero use an
        // absolute 1e-6. For example, 1234.5 and 1234.5004 differ by 0.0004, under the limit
        // 0.0012345, so they count as the same; 1234.5 and 1234.6 do not.
        return Math.abs(a - b) <= 1e-6 * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
    }

    private Object compare(String name, Object value, Object other, boolean same,
            boolean missing, boolean otherMissing) {
        // Equality is tested before missing, so two zeros or two blanks change nothing.
        if (same) {
            return value;
        }
        // Taking the other copy's value leaves the state as it is.
        if (missing) {
            return other;
        }
        if (otherMissing) {
            status = merge(status, PARTSTORED);
        } else {
            System.out.println("Conflict in " + name + ": '" + value + "' / '" + other + "'");
            status = CONFLICT;
        }
        return value;
    }
}
