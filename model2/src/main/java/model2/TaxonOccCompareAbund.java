/*
 * Ranks occurrences by derived count, then by taxon through the supplied comparator, then by
 * TaxonOccCompare's qualifier order, so all three keys must tie before two occurrences compare
 * equal.
 */
package model2;

import java.util.Comparator;

/**
 * Orders occurrences by abundance, most abundant first, using counts or else the subjective
 * abundance under the analysis' abundance scheme; equal abundances are ordered by the given
 * comparator of taxa.
 */
public class TaxonOccCompareAbund implements Comparator<TaxonOcc> {

    private final AbnScheme abn;
    private final Comparator comp;

    /**
     * @param abn the abundance scheme of the analysis, or null to use counts alone
     * @param comp the comparator of taxa for equal abundances
     */
    public TaxonOccCompareAbund(AbnScheme abn, Comparator comp) {
        this.abn = abn;
        this.comp = comp;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(TaxonOcc o1, TaxonOcc o2) {
        // The arguments are swapped so the larger count comes first. Example: counts 5 for o1 and
        // 12 for o2 give Integer.compare(12, 5) = 1, placing o2 ahead.
        int result = Integer.compare(o2.getDerivedCount(abn), o1.getDerivedCount(abn));
        if (result == 0) {
            result = comp.compare(o1.getTaxon(), o2.getTaxon());
        }
        return result != 0 ? result : TaxonOccCompare.compareQualifiers(o1, o2);
    }
}
