/*
 * A fixed set of four disciplines, each holding its one-letter code. Static lookups convert
 * between codes and constants in both directions. Names and abbreviations are not stored here;
 * they are fetched from SBdb by the code each time they are asked for.
 */
package model2;

/**
 * The palaeontological disciplines. Each has the one-letter code stored in the disc_id and disc
 * columns (M, N, P and A), in the same order as {@link SBdb#discArr}.
 */
public enum Discipline {

    MICRO('M'),
    NANNO('N'),
    PALY('P'),
    MACRO('A');

    private final char discID;

    Discipline(char discID) {
        this.discID = discID;
    }

    /**
     * The one-letter code of this discipline.
     */
    public char getChar() {
        return discID;
    }

    /**
     * The one-letter code of a discipline, or the char 0 for null (no discipline, that is all of
     * them).
     */
    public static char getChar(Discipline disc) {
        // The char 0 matches no constant, so getDisc turns it back into null and the two methods
        // round-trip.
        return disc == null ? 0 : disc.discID;
    }

    /**
     * The discipline with the given code, or null when the code is not one of M, N, P or A.
     */
    public static Discipline getDisc(char discID) {
        // This is a linear scan over the four constants, and an unknown code simply falls through
        // to null with no exception.
        for (Discipline d : values()) {
            if (d.discID == discID) {
                return d;
            }
        }
        return null;
    }

    /**
     * The name of the discipline, e.g. Palynology.
     */
    public String getNoun() {
        return SBdb.getDiscNoun(discID);
    }

    /**
     * The short name of the discipline, e.g. "Paly.", or "paly." in lower case.
     */
    public String getAbr(boolean lowerCase) {
        String abr = SBdb.getDiscAbr(discID);
        // Lower-casing is applied to whatever SBdb returns, so the upper-case form is the only one
        // fetched.
        return lowerCase ? abr.toLowerCase() : abr;
    }

    /**
     * Lists show the name of the discipline.
     */
    @Override
    public String toString() {
        return getNoun();
    }
}
