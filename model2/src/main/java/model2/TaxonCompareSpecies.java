/*
 * Sorts taxa by species name, then sub-species, ignoring case, then by qualifier slots 4 to 7. It
 * is the end of a comparator chain and has no successor.
 */
package model2;

import java.util.Comparator;

/**
 * Orders taxa by species, sub-species and the species qualifiers, ignoring
 * case
 */
public class TaxonCompareSpecies implements Comparator<Taxon> {

    @Override
    public int compare(Taxon t1, Taxon t2) {
        int result = t1.getSpecies().compareToIgnoreCase(t2.getSpecies());
        if (result != 0) {
            return (result);
        }
        result = t1.getSubSpecies().compareToIgnoreCase(t2.getSubSpecies());
        if (result != 0) {
            return (result);
        }
        // Slots 4 to 7 are the species part; slots 0 to 3 are handled by the genus comparator.
        for (int i = 4; i < 8; i++) {
            result = t1.getQualifier(i).toString().compareTo(t2.getQualifier(i).toString());
            if (result != 0) {
                return (result);
            }
        }
        // Full ties end here as equal, since there is no further comparator to call.
        return (0);
    }
}
