/*
 * Sorts taxa by their numeric SIPM code in one dictionary, putting taxa without a code last and
 * passing equal codes to a chained comparator. Reading a code can hit the database, so each
 * comparison may run a query.
 */
package model2;

import java.sql.SQLException;
import java.util.Comparator;

/**
 * Orders taxa by their SIPM code in one dictionary, with taxa without a code
 * last, then by the given comparator
 */
public class TaxonCompareSIPMCode implements Comparator<Taxon> {

    /**
     * Dictionary whose codes are compared; every call to compare reads codes from this dictionary
     * only.
     */
    private final int dictionary;
    private final Comparator<Taxon> next;

    /**
     * @param dictionary SIPM dictionary (ccode) of the codes
     * @param next comparator for taxa with the same code
     */
    public TaxonCompareSIPMCode(int dictionary, Comparator<Taxon> next) {
        this.dictionary = dictionary;
        this.next = next;
    }

    @Override
    public int compare(Taxon t1, Taxon t2) {
        Integer c1, c2;
        try {
            c1 = t1.getSipmCode(dictionary);
            c2 = t2.getSipmCode(dictionary);
        } catch (SQLException sql) {
            // Comparator.compare cannot throw checked exceptions, so the SQL failure is wrapped
            // and aborts the whole sort.
            throw new IllegalStateException("Error loading SIPM codes: " + sql.getMessage(), sql);
        }
        // A single null code sorts last, e.g. null against 42 gives 1. When both are null, the
        // comparison falls through to the next comparator.
        if (c1 == null || c2 == null) {
            if (c1 != c2) {
                return (c1 == null ? 1 : -1);
            }
        } else if (!c1.equals(c2)) {
            return (c1.compareTo(c2));
        }
        return (next.compare(t1, t2));
    }
}
