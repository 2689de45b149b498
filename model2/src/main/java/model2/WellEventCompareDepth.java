/*
 * Sorts well events by sample depth, breaking ties by a case-insensitive comparison of their sort
 * entries, and reverses the whole result when descending order is asked for.
 */
package model2;

import java.util.Comparator;

/**
 * Orders well events by the depth of their samples; events at the same depth are ordered by
 * their sort entries (event name and occurrence code).
 */
public class WellEventCompareDepth implements Comparator<WellEvent> {

    private final boolean ascending;

    /**
     * @param ascending true for shallowest first, false for deepest first
     */
    public WellEventCompareDepth(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(WellEvent e1, WellEvent e2) {
        int comp = Double.compare(e1.getSample().getDepth(), e2.getSample().getDepth());
        if (comp == 0) {
            comp = e1.getSortEntry().compareToIgnoreCase(e2.getSortEntry());
        }
        // Negating comp reverses both keys, so in descending order the tie-break is reversed as
        // well.
        return ascending ? comp : -comp;
    }
}
