/*
 * Decides which taxon occurrences count, by their qualifications (reworked, questionable, caved)
 * and species type. It stores that choice as the first five '|'-separated fields of a panel's
 * properties string. includes applies the choice to one occurrence. encode writes the five fields,
 * and decodeFields reads them back; subclasses call it on the same split string before reading
 * their own fields. copyBase lets a panel start from its group's choice.
 */
package rensaza;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import model2.TaxonOcc;

import util.SBException;

/**
 * The occurrence selection shared by taxon panels and the group holding them: which kinds of
 * occurrence are counted (unqualified, reworked, questionable, caved) and which species types.
 * A group of taxon panels uses these properties alone; each taxon panel extends them with its
 * drawing options (see {@link PanelTaxonProperties}).
 */
public class PanelTaxonPropertiesBase extends PanelProperties {

    /** Number of '|'-separated fields {@link #encode} writes */
    static final int N_FIELDS = 5;

    /** Include occurrences that are neither reworked, questionable nor caved */
    boolean includeUnqualified = true;
    /** Include reworked occurrences (Rw) */
    boolean includeRw = true;
    /** Include questionable identifications (?) */
    boolean includeQ = true;
    /** Include caved occurrences (Cv) */
    boolean includeCv = true;
    /** Species types included; null for all */
    List<Integer> subTypes = null;

    PanelTaxonPropertiesBase() {
    }

    /**
     * Whether an occurrence is of a kind and species type these properties include.
     * @param occ the occurrence
     * @return true if included
     */
    boolean includes(TaxonOcc occ) {
        // The species-type filter is checked first: with a list set, an occurrence of any other
        // type is out whatever its qualifications.
        if (subTypes != null && !subTypes.contains(occ.getSpecType())) {
            return false;
        }
        // Example: a reworked, caved occurrence with includeRw true but includeCv false is
        // excluded, because every qualification it carries must be included.
        final boolean rw = occ.getReworked();
        final boolean q = occ.getIdentType() == '?';
        final boolean cv = occ.getCaved();
        // Unqualified occurrences depend on includeUnqualified alone.
        if (!rw && !q && !cv) {
            return includeUnqualified;
        }
        // a qualified occurrence is left out when any of its qualifications is excluded
        return (!rw || includeRw) && (!q || includeQ) && (!cv || includeCv);
    }

    /** Copies the occurrence selection of other */
    void copyBase(PanelTaxonPropertiesBase other) {
        includeUnqualified = other.includeUnqualified;
        includeRw = other.includeRw;
        includeQ = other.includeQ;
        includeCv = other.includeCv;
        // A new list, so that later changes to either object's types do not show in the other.
        subTypes = other.subTypes == null ? null : new LinkedList<Integer>(other.subTypes);
    }

    @Override
    String encode() {
        // Types are joined by commas, e.g. [2, 5] gives "2,5". A null list writes an empty field,
        // which decodeFields reads back as null.
        String types = "";
        if (subTypes != null) {
            for (Integer type : subTypes) {
                types += (types.isEmpty() ? "" : ",") + type;
            }
        }
        // Each field ends in '|', so defaults encode as "1|1|1|1||" and a subclass can append its
        // fields straight after.
        return (includeUnqualified ? 1 : 0) + "|" + (includeRw ? 1 : 0) + "|" + (includeQ ? 1 : 0) + "|"
                + (includeCv ? 1 : 0) + "|" + types + "|";
    }

    @Override
    void decode(String props) throws SBException, SQLException {
        // The -1 limit keeps trailing empty fields; only the first N_FIELDS are read.
        decodeFields(props.split("\\|", -1));
    }

    /**
     * Reads the first {@link #N_FIELDS} fields of a split properties string.
     * @param s the fields
     * @throws SBException if a field is invalid
     */
    final void decodeFields(String[] s) throws SBException {
        try {
            // Stops at the shorter of the array and N_FIELDS. A shorter string leaves the
            // remaining fields unchanged, and fields past the fifth are left for the subclass.
            for (int i = 0; i < s.length && i < N_FIELDS; i++) {
                switch (i) {
                    // An empty field keeps the current value; any text other than "1" reads as
                    // false.
                    case 0: if (!s[i].isEmpty()) includeUnqualified = s[i].equals("1"); break;
                    case 1: if (!s[i].isEmpty()) includeRw = s[i].equals("1"); break;
                    case 2: if (!s[i].isEmpty()) includeQ = s[i].equals("1"); break;
                    case 3: if (!s[i].isEmpty()) includeCv = s[i].equals("1"); break;
                    case 4:
                        // an empty list means all species types
                        if (s[i].isEmpty()) {
                            subTypes = null;
                        } else {
                            subTypes = new LinkedList<Integer>();
                            for (String type : s[i].split(",")) {
                                // Each piece is trimmed, so "2, 5" parses. An empty piece, as in
                                // "2,,5", throws NumberFormatException, and by then subTypes
                                // already holds the types parsed before it.
                                subTypes.add(Integer.parseInt(type.trim()));
                            }
                        }
                        break;
                    default:
                }
            }
        } catch (NumberFormatException nfe) {
            // The fields are rejoined with '|' so the message shows the whole string.
            throw new SBException("Invalid taxon panel properties: " + String.join("|", s));
        }
    }
}
