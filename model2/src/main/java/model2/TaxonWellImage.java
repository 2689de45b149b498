/*
 * A plain holder with public fields and no behaviour; callers fill and read the fields directly.
 */
package model2;

/**
 * An image set of a taxon together with where it comes from: the well,
 * sample and analysis of the occurrence it belongs to (all null for image sets
 * held by the taxon itself), and whether it is a type image set. Listed by
 * SBdb.getTaxonImages.
 */
public class TaxonWellImage {

    public Well well;
    public Sample sample;
    public Smpdtl smpdtl;
    public ImageSet imageSet;
    public boolean isType;
}
