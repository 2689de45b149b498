/*
 * Holds the set of taxon-name qualifiers at one of eight name positions. Values enter through
 * addQual, which enforces which qualifiers are allowed at the position and which exclude each
 * other, or by parsing a stored string, which bypasses those rules so no data is lost. toString
 * writes the set back in the position's symbol-table order, in a before-name, after-name or
 * trimmed stored layout. Equality and hashing ignore the position.
 */
package model2;

import java.util.EnumSet;

/**
 * The qualifiers at one position of a taxon name, e.g. "cf." before the
 * species or "? sl." after it. Positions 0 to 3 belong to the genus (genus,
 * genus post, sub-genus, sub-genus post) and 4 to 7 to the species (species,
 * species post, sub-species, sub-species post); even positions come before
 * their name part and odd ones after it.
 */
public class Qualifier {

    private final int position;
    /**
     * An EnumSet holds each qualifier at most once, so adding a duplicate changes nothing.
     */
    private final EnumSet<TaxonQual> quals = EnumSet.noneOf(TaxonQual.class);

    /**
     * Empty qualifier
     *
     * @param position qualifier position, 0 to 7
     */
    public Qualifier(int position) {
        // Positions outside 0 to NQUAL-1 are rejected here, so later lookups by position in
        // Taxon.preqal and Taxon.symord stay in range.
        if (position < 0 || position >= Taxon.NQUAL) {
            throw new IllegalArgumentException("Illegal qualifier position: " + position);
        }
        this.position = position;
    }

    /**
     * Qualifier holding one qualifier, if allowed at the position
     */
    public Qualifier(int position, TaxonQual qual) {
        this(position);
        // The result of addQual is dropped, so a qualifier not allowed at the position leaves this
        // object empty.
        addQual(qual);
    }

    /**
     * Reads a stored qualifier string, e.g. "? cf.". Stored symbols are kept
     * even if no longer allowed at the position, so no data is lost.
     *
     * @param s qualifier string
     * @param position qualifier position, 0 to 7
     */
    public Qualifier(String s, int position) {
        this(position);
        int i = 0;
        while (i < s.length()) {
            if (Character.isWhitespace(s.charAt(i))) {
                i++;
                continue;
            }
            // matchAt finds the qualifier whose text starts at index i, and i then skips past that
            // text. For "? cf.", one symbol is read at 0, the space is skipped, and "cf." is read
            // at 2.
            TaxonQual q = TaxonQual.matchAt(s, i);
            if (q == null) {
                System.out.println("WARNING: unknown qualifier ignored: '" + s.substring(i) + "'");
                // Parsing stops at the first unknown text, so later symbols in the string are lost
                // while the ones already read are kept.
                break;
            }
            quals.add(q);
            i += q.toString().length();
        }
    }

    /**
     * Adds a qualifier if it is allowed at this position and does not clash
     * with an exclusive qualifier already held (e.g. cf. with aff.).
     *
     * @return true if the qualifier is held afterwards
     */
    public boolean addQual(TaxonQual qual) {
        // A qualifier already held counts as success, even if it would no longer be allowed at
        // this position.
        if (quals.contains(qual)) {
            return (true);
        }
        if (!qual.use(position)) {
            return (false);
        }
        // At most one exclusive qualifier may be held per position: with cf. held, adding aff.
        // returns false. Non-exclusive qualifiers skip this check.
        if (qual.isExclusive(position)) {
            for (TaxonQual q : quals) {
                if (q.isExclusive(position)) {
                    return (false);
                }
            }
        }
        quals.add(qual);
        return (true);
    }

    public boolean hasQual(TaxonQual qual) {
        return (quals.contains(qual));
    }

    public boolean hasQuals() {
        return (!quals.isEmpty());
    }

    /**
     * @return the qualifier if exactly one is held, otherwise null
     */
    public TaxonQual getSingle() {
        if (quals.size() == 1) {
            return (quals.iterator().next());
        }
        return (null);
    }

    public Qualifier copy() {
        Qualifier q = new Qualifier(position);
        q.quals.addAll(quals);
        return (q);
    }

    /**
     * @return the stored form, e.g. "? cf."
     */
    @Override
    public String toString() {
        return (toString((Boolean) null));
    }

    /**
     * The symbols in the order of the symbol table for this position.
     *
     * @param pre true for the form written before a name part (words followed
     * by a space), false for the form written after one (words preceded by a
     * space), null for the stored form
     */
    public String toString(Boolean pre) {
        if (quals.isEmpty()) {
            return ("");
        }
        // With pre null, the position's default in Taxon.preqal (1 meaning before) picks the
        // layout, and the result is trimmed further down.
        boolean before = pre != null ? pre : Taxon.preqal[position] == 1;
        StringBuilder sb = new StringBuilder();
        // A working copy lets each held symbol be written once and shows which ones the table did
        // not cover.
        EnumSet<TaxonQual> left = EnumSet.copyOf(quals);
        for (int i = 0; i < Taxon.MAXSYM; i++) {
            int sym = Taxon.symord[position][i];
            // Negative table entries mark empty slots. The entries index TaxonQual.values(), so
            // the table must follow the enum's ordinal order.
            if (sym >= 0 && left.remove(TaxonQual.values()[sym])) {
                append(sb, TaxonQual.values()[sym], before);
            }
        }
        // Leftovers are written after the table-ordered symbols, in the enum's natural order.
        for (TaxonQual q : left) { // stored symbols not allowed here
            append(sb, q, before);
        }
        String s = sb.toString();
        if (pre == null) {
            // Trimming drops the edge space a word qualifier adds, so the stored form has none,
            // while the pre forms keep it for joining onto a name part.
            s = s.trim();
        }
        return (s);
    }

    private static void append(StringBuilder sb, TaxonQual q, boolean before) {
        if (before) {
            sb.append(q.toString());
            // Only word qualifiers get a separating space; the rest are written flush against the
            // name part.
            if (q.isWord()) {
                sb.append(' ');
            }
        } else {
            if (q.isWord()) {
                sb.append(' ');
            }
            sb.append(q.toString());
        }
    }

    /**
     * Equal if the same qualifiers are held, whatever the position
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return (true);
        }
        if (!(o instanceof Qualifier)) {
            return (false);
        }
        // The position is not compared, so equal sets at different positions are equal; hashCode
        // follows the same rule.
        return (quals.equals(((Qualifier) o).quals));
    }

    @Override
    public int hashCode() {
        return (quals.hashCode());
    }
}
