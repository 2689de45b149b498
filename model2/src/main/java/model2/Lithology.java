/*
 * Holds one immutable lithology code and its text, whose ID range alone decides whether it can
 * fill an interval or only qualify one: for example 1500 gives false from isQual and 2000 gives
 * true.
 */
package model2;

/**
 * A lithology description from the LITHDESC table. IDs 1000 to 1999 are lithologies, 2000 to 2999
 * accessories, 3000 to 3999 stringers and 4000 to 4999 qualifiers.
 */
public class Lithology {

    private final int lithID;
    private final String descr;

    Lithology(int lithID, String descr) {
        this.lithID = lithID;
        // A null description becomes empty, so getDescr and toString never return null.
        this.descr = (descr == null) ? "" : descr;
    }

    public int getLithID() {
        return lithID;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Accessories, stringers and qualifiers only qualify an interval; they cannot fill one.
     */
    public boolean isQual() {
        return lithID >= 2000;
    }

    @Override
    public String toString() {
        return descr;
    }
}
