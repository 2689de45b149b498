/*
 * Sorts taxa by alphanumeric code without regard to case, putting every taxon that lacks a code
 * after the coded ones. Taxa with equal codes go to a chained comparator, so several orderings can
 * be stacked.
 */
package model2;

import java.util.Comparator;

/**
 * Orders taxa by alphanumeric code, ignoring case, with taxa without a code
 * last, then by the given comparator
 */
public class TaxonCompareAlphaCode implements Comparator<Taxon> {

    private final Comparator<Taxon> next;

    /**
     * @param next comparator for taxa with the same code
     */
    public TaxonCompareAlphaCode(Comparator<Taxon> next) {
        this.next = next;
    }

    @Override
    public int compare(Taxon t1, Taxon t2) {
        String c1 = t1.getAlphaCode() == null ? "" : t1.getAlphaCode();
        String c2 = t2.getAlphaCode() == null ? "" : t2.getAlphaCode();
        // A null code counts as empty. When exactly one side is empty, that taxon sorts last:
        // codes "ab" and null give -1.
        if (c1.isEmpty() != c2.isEmpty()) {
            return (c1.isEmpty() ? 1 : -1);
        }
        int result = c1.compareToIgnoreCase(c2);
        if (result != 0) {
            return (result);
        }
        return (next.compare(t1, t2));
    }
}
