/*
 * Supplies the comparator for sorting occurrences taxon by taxon. Ties between occurrences of one
 * taxon go through compareQualifiers, which TaxonOccCompareAbund also calls, so both orders settle
 * ties the same way.
 */
package model2;

import java.util.Comparator;

/**
 * Orders occurrences by taxon, with the given taxon comparator or else the taxa's natural order;
 * occurrences of the same taxon come in-situ before reworked, confident before questionable, then
 * by species type.
 */
public class TaxonOccCompare implements Comparator<TaxonOcc> {

    private final Comparator comp;

    /**
     * Orders by the taxa's natural order.
     */
    public TaxonOccCompare() {
        this(null);
    }

    /**
     * Orders by the given comparator of taxa.
     */
    public TaxonOccCompare(Comparator comp) {
        this.comp = comp;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(TaxonOcc o1, TaxonOcc o2) {
        // With no comparator given, the taxa's own compareTo decides; the raw Comparator call is
        // what the unchecked warning covers.
        int result = comp != null ? comp.compare(o1.getTaxon(), o2.getTaxon())
                : o1.getTaxon().compareTo(o2.getTaxon());
        return result != 0 ? result : compareQualifiers(o1, o2);
    }

    /**
     * The order of occurrences of one taxon: in-situ before reworked, confident before
     * questionable, then by species type.
     */
    static int compareQualifiers(TaxonOcc o1, TaxonOcc o2) {
        // Each boolean test puts false before true. Example: for two occurrences of one taxon
        // where only o1 is reworked, the result is 1, so o1 goes after.
        if (o1.getReworked() != o2.getReworked()) {
            return o1.getReworked() ? 1 : -1;
        }
        if (o1.getQuestionable() != o2.getQuestionable()) {
            return o1.getQuestionable() ? 1 : -1;
        }
        return Integer.compare(o1.getSpecType(), o2.getSpecType());
    }
}
