/*
 * Sorts taxa by category mnemonic without regard to case and hands equal categories to a chained
 * comparator, so it can head a chain of orderings.
 */
package model2;

import java.util.Comparator;

/**
 * Orders taxa by category mnemonic, then by the given comparator
 */
public class TaxonCompareCategory implements Comparator<Taxon> {

    private final Comparator<Taxon> next;

    /**
     * @param next comparator for taxa of the same category
     */
    public TaxonCompareCategory(Comparator<Taxon> next) {
        this.next = next;
    }

    @Override
    public int compare(Taxon t1, Taxon t2) {
        // Both mnemonics must be non-null, because getCatMnem is used directly with no null check.
        int result = t1.getCatMnem().compareToIgnoreCase(t2.getCatMnem());
        if (result != 0) {
            return (result);
        }
        return (next.compare(t1, t2));
    }
}
