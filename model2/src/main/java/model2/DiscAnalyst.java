/*
 * A value key pairing a discipline code with an analyst number, with equals and hashCode over both
 * fields so that it can key hash maps and sets.
 */
package model2;

/**
 * A discipline and analyst pair, as used to find the data of one analyst in one discipline. An
 * analyst of 0 or less stands for every analyst.
 */
class DiscAnalyst {

    final char discID;
    final int analyst;

    DiscAnalyst(char discID, int analyst) {
        this.discID = discID;
        this.analyst = analyst;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DiscAnalyst)) {
            return false;
        }
        DiscAnalyst other = (DiscAnalyst) o;
        return discID == other.discID && analyst == other.analyst;
    }

    @Override
    public int hashCode() {
        // For example, discipline 'P' (char 80) with analyst 3 hashes to 80*31+3 = 2483.
        return discID * 31 + analyst;
    }
}
