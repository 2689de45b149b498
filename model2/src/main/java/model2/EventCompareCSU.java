/*
 * A comparator for composite standard event builders that sorts by CSU and breaks ties on event
 * name, then reverses the whole result for descending order.
 */
package model2;

import java.util.Comparator;

/**
 * Orders the events of a composite standard, as Builders, by their composite standard units
 * (CSU); events at the same CSU are ordered by event name, ignoring case.
 */
public class EventCompareCSU implements Comparator<CompositeStandardEvent.Builder> {

    private final boolean descending;

    /**
     * @param descending true for the highest CSU first, false for the lowest first (the order the
     * events are stored in)
     */
    public EventCompareCSU(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(CompositeStandardEvent.Builder e1, CompositeStandardEvent.Builder e2) {
        int comp = Double.compare(e1.getCSU(), e2.getCSU());
        // Ties stay equal when either builder has no event. At CSU 5.0 versus 5.0 with names "b"
        // and "A", the result is positive in ascending order, so "A" comes first.
        if (comp == 0 && e1.getEvent() != null && e2.getEvent() != null) {
            comp = e1.getEvent().getName().compareToIgnoreCase(e2.getEvent().getName());
        }
        // Negating the result inverts the name order along with the CSU order.
        return descending ? -comp : comp;
    }
}
