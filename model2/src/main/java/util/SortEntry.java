/*
 * Gives objects a key used both for ordering, as TableSorter's compareValues does, and for
 * matching two copies of the same data.
 */
package util;

import java.sql.SQLException;

/**
 * An object with a key string that orders it among objects of its kind and identifies it when
 * a workspace copy is matched with a database copy.
 */
public interface SortEntry {

    /** @return the sort key */
    String getSortEntry();

    /**
     * Tells whether the given object stands for the same data as this one. Classes with looser
     * rules override this; by default two objects are equivalent when their sort keys are equal.
     * @param e object of the same kind
     * @return true when both stand for the same data
     */
    default boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
        // Keys are compared exactly, so case and spaces count.
        return getSortEntry().equals(e.getSortEntry());
    }
}
