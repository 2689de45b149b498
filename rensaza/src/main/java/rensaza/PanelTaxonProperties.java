/*
 * Holds a taxon panel's settings for grouping, counting, plotting and decoration on top of the
 * inherited occurrence selection, and turns them to and from one '|'-separated string. encode
 * appends this class's fields after the base class's five. decode hands those first five to
 * decodeFields, then reads the rest by position, so the order of the array in encode and the case
 * numbers in decode must stay in step. The constructor that reads chart preferences first copies
 * the parent group's selection. It then applies each stored string in turn, and each string
 * overwrites only the fields it fills.
 */
package rensaza;

import java.awt.Color;
import java.sql.SQLException;
import java.util.LinkedList;

import model2.Discipline;
import model2.SBdb;
import model2.TxGroup;
import model2.Well;

import util.SBException;

/**
 * Properties of a taxon panel: how occurrences are grouped into tracks and curves, how their
 * abundance is counted and plotted, and what is drawn with them (headers, events, ranges,
 * interval shading, images). Stored as the '|'-separated string of {@link #encode}, whose first
 * fields are those of {@link PanelTaxonPropertiesBase}.
 */
public class PanelTaxonProperties extends PanelTaxonPropertiesBase {

    /** What each track (or, in MULTI style, each curve) of the panel stands for */
    enum Group {
        CAT("Categories", true), GENUS("Genera", false), GROUP("Groups", true),
        SITU("In-situ/Rw", true), CONF("Confidence", true), CV("Caving", true),
        SPEC("Species", false), SUBTYPE("Species types", false), TOTAL("Total", false);

        /**
         * Label for a track holding every item of this grouping, e.g. "Species" for SPEC; SPEC,
         * GENUS, SUBTYPE and TOTAL are the groupings whose items bring no colours of their own.
         */
        private final String trackAdj;
        private final boolean colours;

        Group(String trackAdj, boolean colours) {
            this.trackAdj = trackAdj;
            this.colours = colours;
        }

        /** Name for a track holding all items of the grouping */
        String getTrackAdj() {
            return trackAdj;
        }

        /** Whether the items of the grouping bring their own colours (category, group, fixed pairs) */
        boolean hasColours() {
            return colours;
        }
    }

    /** How the curves of a track are divided */
    enum SubGroup {
        NONE(new String[]{""}), SITU(new String[]{"In-situ", "Rw"}), CONF(new String[]{"Confident", "Questionable"}),
        SUBTYPE(null), CMF(new String[]{"Coarse", "Medium", "Fine"});

        /**
         * Null only for SUBTYPE, whose sub-groups are the species types found; NONE has one
         * sub-group with an empty name.
         */
        private final String[] groupNames;

        SubGroup(String[] groupNames) {
            this.groupNames = groupNames;
        }

        /** Fixed names of the sub-groups; null when they are the species types found */
        String[] getGroupNames() {
            // Returns a copy, so a caller changing the array cannot alter the names that every
            // panel using the constant shares.
            return groupNames == null ? null : groupNames.clone();
        }
    }

    /** How occurrences are counted */
    enum Abundance {
        /** counts derived through the analysis' abundance scheme */
        Q("counts"),
        /** abundance class of the mean count */
        SEMIQ("semi-quantitative"),
        /** presence only */
        PA("presence/absence"),
        /** raw total counts */
        MIX("raw counts");

        /**
         * Returned by toString in place of the constant name; encode stores name(), which the
         * override does not touch, so changing this label never breaks stored strings.
         */
        private final String name;

        Abundance(String name) {
            this.name = name;
        }

        /** Whether the counts are turned into class values after counting (SEMIQ, PA) */
        boolean setSemiQuant() {
            // Q and MIX keep the counts as counted.
            return this == SEMIQ || this == PA;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** What is plotted from the counts */
    enum Calc {
        /** the counts */
        ABS,
        /** percentage of the panel's total in the sample */
        RELATIVE,
        /** percentage of the total of the group of panels in the sample */
        RELATIVE_OUTER,
        /** number of occurrences */
        RICHNESS,
        /** Shannon diversity of the taxa */
        SHANNON
    }

    /** Tracks: one per item, or one track with a curve per item */
    enum Track {
        SINGLE, MULTI
    }

    /** How values are drawn */
    enum Plot {
        HIST, SAWTOOTH, CURVE, NUMBERS
    }

    /** Where the zero of a track lies */
    enum Justify {
        LEFT, CENTRE, RIGHT
    }

    /**
     * Defaults, kept until a stored string sets them. Each enum field is written by name() in
     * encode and read back with valueOf in decode, so renaming a constant makes older stored
     * strings fail to decode with an SBException.
     */
    Group group = Group.SPEC;
    SubGroup subgroup = SubGroup.NONE;
    Abundance abn_style = Abundance.Q;
    Calc calc_style = Calc.ABS;
    Track track_style = Track.SINGLE;
    Plot plot_style = Plot.HIST;
    Justify justify = Justify.LEFT;

    /** Default curve colour */
    Color colour = Color.BLACK;
    /** Use the colour of the category or group filter instead of colour */
    boolean inheritFilterColour = false;
    /** Colour curves by the suite (analyst header) of each analysis */
    boolean colourSuites = false;
    /** Draw value labels in the curve colour */
    boolean colourLabels = false;
    /** Taxa drawn in highlightColour; null for none */
    TxGroup highlightGroup = null;
    /**
     * Stored as its ARGB int (red is -65536), so the alpha byte survives encode and decode.
     */
    Color highlightColour = Color.RED;

    /** Track order for species tracks: 0 by top, 1 by base, 3 alphabetical */
    int sortType = 0;
    /** Write the category before taxon names in the header */
    boolean hdr_cat = false;
    /** Write taxon authors in the header */
    boolean hdr_author = false;
    /** Composite standard giving the age ranges written in species headers; 0 for none */
    int cmpStdID = 0;
    /** Scheme whose units name the ends of those age ranges; 0 for none */
    int schID = 0;
    /** Use unit abbreviations for those names */
    boolean schAbrs = true;

    /** Width of a track with no data, in mm */
    float minWidth = 3f;
    /** Widest a track may be, in mm */
    float maxWidth = 30f;
    /** mm per unit of value */
    float horzScale = 0.5f;
    /** Values above this are drawn at it, and marked */
    float cutoff = 100f;
    /** Vertical distance (mm) over which a sawtooth joins two samples; further apart they taper separately */
    float sawtoothCutoff = 10f;
    /** Draw a magnified outline over sawtooth plots */
    boolean sawtoothEnhanced = false;
    /** Magnification of that outline */
    int sawtoothEnhancement = 5;

    /** Write values beside the curves */
    boolean showAbundance = true;
    /** Write flags (+, Rw, Cv, ?) beside the curves */
    boolean showFlags = true;
    /** Remove tracks with no data */
    boolean clearEmptyTracks = true;
    /** Apply the analyses' size fraction split factors */
    boolean useSplits = false;
    /** Normalise counts to normalWeight grams of sample */
    boolean normaliseWeight = false;
    /**
     * Grams; encoded even while normaliseWeight is false, so the value is kept for when
     * normalising is turned back on.
     */
    float normalWeight = 10f;

    /** Draw depth grid lines */
    boolean grid = false;
    /** Draw each species' range line from first to last occurrence */
    boolean stratRange = true;
    /** Draw the well events of each species track */
    boolean drawEvents = false;
    /** Scheme whose interpreted intervals shade the panel; 0 for none */
    int interpSchID = 0;
    /** Density of the interval shading: 1 the unit colours, 0 white */
    float interpShadingDensity = 0.4f;

    /** Draw the occurrence images in a column beside the tracks */
    boolean showImages = false;
    /** Only images of marker occurrences */
    boolean filterMkrImages = false;
    /** Width of the image column, in mm */
    float imageWidth = 30f;
    /** Space for the link lines left of the images, in mm */
    float imagePadding = 4.5f;

    /** Database used to read the highlighted group */
    private final SBdb db;

    /**
     * Default properties.
     * @param db the database connection
     */
    PanelTaxonProperties(SBdb db) {
        // Kept for decode, which reads the highlighted TxGroup through it by ID.
        this.db = db;
    }

    /**
     * Properties of a taxon panel of a group, read from the panel's stored chart preferences. The
     * group's occurrence selection is the default.
     * @param db the database connection
     * @param discID discipline of the group
     * @param panelProps the panel's formatting preferences, each holding a string written by
     * {@link #encode}; read in order
     * @param well the well of the chart
     * @param parent the group the panel belongs to
     * @throws SBException if a preference is invalid
     * @throws SQLException if the highlighted group cannot be read
     */
    PanelTaxonProperties(SBdb db, Discipline discID, LinkedList<Chart.ChartPref> panelProps, Well well,
            PanelTaxonGroup parent) throws SBException, SQLException {
        // The parent's selection is copied before any preference is read, so the stored strings
        // override it field by field.
        this(db);
        // Without a parent, the selection stays at the base defaults (every kind and every species
        // type included) until a string sets it.
        if (parent != null) {
            copyBase(parent.getPanelTaxonProperties());
        }
        // Strings are applied in list order; a later string wins for every field it fills, and
        // fields it leaves empty keep the earlier value.
        for (Chart.ChartPref pref : panelProps) {
            // Null or empty preference values are skipped rather than decoded, so they change
            // nothing.
            if (pref.value != null && !pref.value.isEmpty()) {
                decode(pref.value);
            }
        }
    }

    @Override
    String encode() {
        // The position of each entry is its case number in decode: group is entry 0 and read as
        // case 0, imagePadding is entry 40 and read as case 40. Add new fields at the end so older
        // strings still decode.
        String[] f = new String[]{
            group.name(), subgroup.name(), abn_style.name(), calc_style.name(), track_style.name(),
            plot_style.name(), justify.name(),
            "" + colour.getRGB(), b(inheritFilterColour), b(colourSuites), b(colourLabels),
            "" + (highlightGroup != null ? highlightGroup.getID() : 0), "" + highlightColour.getRGB(),
            "" + sortType, b(hdr_cat), b(hdr_author), "" + cmpStdID, "" + schID, b(schAbrs),
            "" + minWidth, "" + maxWidth, "" + horzScale, "" + cutoff, "" + sawtoothCutoff,
            b(sawtoothEnhanced), "" + sawtoothEnhancement,
            b(showAbundance), b(showFlags), b(clearEmptyTracks), b(useSplits), b(normaliseWeight), "" + normalWeight,
            b(grid), b(stratRange), b(drawEvents), "" + interpSchID, "" + interpShadingDensity,
            b(showImages), b(filterMkrImages), "" + imageWidth, "" + imagePadding
        };
        // The base fields come first, so with defaults the string starts
        // "1|1|1|1||SPEC|NONE|Q|ABS|SINGLE|HIST|LEFT|-16777216|0|…", where -16777216 is black's
        // ARGB value.
        String s = super.encode();
        // Every field, the last included, is followed by '|', so the string ends in '|' and splits
        // into one trailing empty field that decode skips.
        for (String field : f) {
            s += field + "|";
        }
        return s;
    }

    /**
     * Writes "1" or "0"; decode treats only "1" as true, so any other text reads back as false.
     */
    private static String b(boolean flag) {
        return flag ? "1" : "0";
    }

    @Override
    void decode(String props) throws SBException, SQLException {
        // The -1 limit keeps trailing empty fields; they are harmless because empty fields are
        // skipped.
        String[] s = props.split("\\|", -1);
        // Reads the five base fields first; a bad species-type list throws there before any field
        // of this class is touched.
        decodeFields(s);
        try {
            // Reads from index N_FIELDS (5) onward, so s[5] is case 0. A shorter string leaves the
            // fields it lacks at their current values.
            for (int i = N_FIELDS; i < s.length; i++) {
                final String v = s[i];
                // An empty field keeps the current value, so a string may set only some
                // properties.
                if (v.isEmpty()) {
                    continue;
                }
                switch (i - N_FIELDS) {
                    case 0: group = Group.valueOf(v); break;
                    case 1: subgroup = SubGroup.valueOf(v); break;
                    case 2: abn_style = Abundance.valueOf(v); break;
                    case 3: calc_style = Calc.valueOf(v); break;
                    case 4: track_style = Track.valueOf(v); break;
                    case 5: plot_style = Plot.valueOf(v); break;
                    case 6: justify = Justify.valueOf(v); break;
                    // parseInt accepts the negative ints that getRGB gives for opaque colours, and
                    // the true flag keeps the alpha byte instead of forcing it opaque.
                    case 7: colour = new Color(Integer.parseInt(v), true); break;
                    case 8: inheritFilterColour = v.equals("1"); break;
                    case 9: colourSuites = v.equals("1"); break;
                    case 10: colourLabels = v.equals("1"); break;
                    case 11:
                        int groupID = Integer.parseInt(v);
                        // A stored 0 (or any value ≤ 0) clears the highlight without touching the
                        // database. An SQLException from the lookup is not caught here and reaches
                        // the caller unwrapped.
                        highlightGroup = groupID > 0 ? db.getTxGroup(groupID) : null;
                        break;
                    case 12: highlightColour = new Color(Integer.parseInt(v), true); break;
                    case 13: sortType = Integer.parseInt(v); break;
                    case 14: hdr_cat = v.equals("1"); break;
                    case 15: hdr_author = v.equals("1"); break;
                    case 16: cmpStdID = Integer.parseInt(v); break;
                    case 17: schID = Integer.parseInt(v); break;
                    case 18: schAbrs = v.equals("1"); break;
                    case 19: minWidth = Float.parseFloat(v); break;
                    case 20: maxWidth = Float.parseFloat(v); break;
                    case 21: horzScale = Float.parseFloat(v); break;
                    case 22: cutoff = Float.parseFloat(v); break;
                    case 23: sawtoothCutoff = Float.parseFloat(v); break;
                    case 24: sawtoothEnhanced = v.equals("1"); break;
                    case 25: sawtoothEnhancement = Integer.parseInt(v); break;
                    case 26: showAbundance = v.equals("1"); break;
                    case 27: showFlags = v.equals("1"); break;
                    case 28: clearEmptyTracks = v.equals("1"); break;
                    case 29: useSplits = v.equals("1"); break;
                    case 30: normaliseWeight = v.equals("1"); break;
                    case 31: normalWeight = Float.parseFloat(v); break;
                    case 32: grid = v.equals("1"); break;
                    case 33: stratRange = v.equals("1"); break;
                    case 34: drawEvents = v.equals("1"); break;
                    case 35: interpSchID = Integer.parseInt(v); break;
                    case 36: interpShadingDensity = Float.parseFloat(v); break;
                    case 37: showImages = v.equals("1"); break;
                    case 38: filterMkrImages = v.equals("1"); break;
                    case 39: imageWidth = Float.parseFloat(v); break;
                    case 40: imagePadding = Float.parseFloat(v); break;
                    // Fields past the last known position are ignored. If a field throws, the
                    // fields before it have already been assigned.
                    default:
                }
            }
        } catch (IllegalArgumentException iae) {
            // covers NumberFormatException and unknown enum names
            throw new SBException("Invalid taxon panel properties: " + props);
        }
    }
}
