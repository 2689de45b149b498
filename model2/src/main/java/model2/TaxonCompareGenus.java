/*
 * Sorts taxa by genus name, then sub-genus, ignoring case, then by the first four qualifiers. Only
 * full ties reach the chained comparator, which typically sorts by species.
 */
package model2;

import java.util.Comparator;

/**
 * Orders taxa by genus, sub-genus and the genus qualifiers, ignoring case,
 * then by the given comparator
 */
public class TaxonCompareGenus implements Comparator<Taxon> {

    private final Comparator<Taxon> next;

    /**
     * @param next comparator for taxa of the same genus
     */
    public TaxonCompareGenus(Comparator<Taxon> next) {
        this.next = next;
    }

    @Override
    public int compare(Taxon t1, Taxon t2) {
        int result = t1.getGenusName().compareToIgnoreCase(t2.getGenusName());
        if (result != 0) {
            return (result);
        }
        // Sub-genus names are used directly, so getSubGenus must not return null for either taxon.
        result = t1.getSubGenus().compareToIgnoreCase(t2.getSubGenus());
        if (result != 0) {
            return (result);
        }
        // Qualifier slots 0 to 3 are compared here and slots 4 to 7 by the species comparator.
        // Their string forms are compared with case counting.
        for (int i = 0; i < 4; i++) {
            result = t1.getQualifier(i).toString().compareTo(t2.getQualifier(i).toString());
            if (result != 0) {
                return (result);
            }
        }
        return (next.compare(t1, t2));
    }
}
