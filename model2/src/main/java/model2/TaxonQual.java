/*
 * Maps taxon qualifiers to their symbols and allowed positions through the tables held by Taxon,
 * and parses qualifiers out of typed names. matchAt finds a symbol at an index; stripQualifiers
 * uses it to peel qualifiers off a word into two Qualifier holders; allowName rejects name parts
 * that still hold one.
 */
package model2;

/**
 * The single taxon name qualifiers. The order of the constants is the order of
 * the qualifier symbol tables in {@link Taxon} (qulsym, symord, mutexc), so it
 * must not change.
 */
public enum TaxonQual {

    QUOTE, Q, CF, AFF, SS, SL, GRP, SENSU, VAR;

    /**
     * @return the symbol of this qualifier, e.g. "cf." or "?"
     */
    @Override
    public String toString() {
        return (Taxon.qulsym[ordinal()]);
    }

    /**
     * @param position qualifier position, 0 to 7 (genus, genus post, sub-genus,
     * sub-genus post, species, species post, sub-species, sub-species post)
     * @return true if this qualifier may be used at the given position
     */
    public boolean use(int position) {
        // A zero cell in the row for this position bars the qualifier there; isExclusive reads the
        // same cell for the value 2.
        return (Taxon.mutexc[position][ordinal()] != 0);
    }

    /**
     * @return true if this qualifier excludes the other exclusive qualifiers
     * at the given position (e.g. cf. and aff.)
     */
    boolean isExclusive(int position) {
        return (Taxon.mutexc[position][ordinal()] == 2);
    }

    /**
     * @return true if the symbol is a word (e.g. "cf.") rather than a mark
     * that is written against the name (" or ?)
     */
    boolean isWord() {
        return (this != QUOTE && this != Q);
    }

    /**
     * @return the qualifier whose symbol starts at the given index of the
     * string, ignoring case, or null. A word symbol that does not end with a
     * full stop (sensu) must stand alone.
     */
    static TaxonQual matchAt(String s, int index) {
        // Constants are tried in declaration order and the first match wins, so that order also
        // decides between symbols that share a prefix.
        for (TaxonQual q : values()) {
            String sym = q.toString();
            if (s.regionMatches(true, index, sym, 0, sym.length())) {
                int end = index + sym.length();
                // A word symbol with no full stop that is followed by a non-space character is
                // part of a longer word, so it is skipped. A match at the end of s or before
                // whitespace counts.
                if (q.isWord() && !sym.endsWith(".") && end < s.length()
                        && !Character.isWhitespace(s.charAt(end))) {
                    continue;
                }
                return (q);
            }
        }
        return (null);
    }

    /**
     * Checks that a name part (genus, sub-genus, species or sub-species) holds
     * no qualifier, which belongs in the qualifier fields instead.
     *
     * @param name name part to check
     * @return true if the name holds no qualifier
     */
    public static boolean allowName(String name) {
        if (name == null) {
            return (true);
        }
        // Any quote or question mark anywhere rejects the name, because these marks are not word
        // symbols and the loop below does not check them.
        if (name.indexOf('?') >= 0 || name.indexOf('"') >= 0) {
            return (false);
        }
        for (String word : name.trim().split("\\s+")) {
            for (TaxonQual q : values()) {
                if (!q.isWord()) {
                    continue;
                }
                String sym = q.toString();
                // A symbol ending in a full stop also catches a word it only prefixes, e.g.
                // "cf.bulloides" against "cf."; the word is lowercased for that test.
                if (word.equalsIgnoreCase(sym)
                        || (sym.endsWith(".") && word.toLowerCase().startsWith(sym))) {
                    return (false);
                }
            }
        }
        return (true);
    }

    /**
     * Removes the qualifiers from a word of a taxon name and adds them to the
     * qualifiers before and after the name part. A leading qualifier goes to
     * q1 if allowed there, otherwise to q2; a trailing one goes to q2 if
     * allowed there, otherwise to q1. A qualifier that neither takes is left in
     * the word. A word that is only qualifiers is read as leading qualifiers.
     *
     * @param word one word of a taxon name
     * @param q1 qualifier before the name part
     * @param q2 qualifier after the name part
     * @return the word without its qualifiers, empty if it held only
     * qualifiers
     */
    public static String stripQualifiers(String word, Qualifier q1, Qualifier q2) {
        String s = word.trim();
        boolean found = true;
        // The qualifier is offered to q1 first and to q2 only if q1 refuses (short-circuit). When
        // neither accepts, the loop stops and the symbol stays in the word. Example:
        // "?cf.bulloides" yields Q, then CF, leaving "bulloides".
        while (found && !s.isEmpty()) { // leading qualifiers
            found = false;
            TaxonQual q = matchAt(s, 0);
            if (q != null && (q1.addQual(q) || q2.addQual(q))) {
                s = s.substring(q.toString().length()).trim();
                found = true;
            }
        }
        found = true;
        // Only the two marks are looked for at the end, and q2 is offered them first. A word
        // emptied by the leading loop skips this loop entirely.
        while (found && !s.isEmpty()) { // trailing marks
            found = false;
            for (TaxonQual q : new TaxonQual[]{Q, QUOTE}) {
                if (s.endsWith(q.toString()) && (q2.addQual(q) || q1.addQual(q))) {
                    s = s.substring(0, s.length() - q.toString().length()).trim();
                    found = true;
                    break;
                }
            }
        }
        return (s);
    }
}
