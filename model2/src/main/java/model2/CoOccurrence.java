/*
 * Plain holder pairing the occurrence of the taxon that is kept with the occurrence of the taxon
 * merged away, both found in one analysis that is identified by its well, sample and analysis IDs.
 * Lists can show an instance directly because toString returns the reason text.
 */
package model2;

/**
 * A sample analysis in which two taxa to be merged both occur, with the
 * same identification, reworking and specimen type. Such co-occurrences are
 * reported (see Taxon.checkCoOccurrences) and may be merged
 * (see Well.mergeCoOcc).
 */
public class CoOccurrence {

    public int wellID;
    public int sampID;
    public int analyID;
    /**
     * Well, depth, sample type and sample ID, for the list shown to the user
     */
    public String reason;
    /**
     * Occurrence of the taxon that is kept
     */
    public TaxonOcc target;
    /**
     * Occurrence of the taxon that is merged away
     */
    public TaxonOcc donor;

    @Override
    public String toString() {
        return (reason);
    }
}
