/*
 * Gives taxon panels and the group that holds them one way to choose occurrences. Each subclass
 * supplies its own properties and filters. useOcc combines them, checking the properties, then the
 * panel's own filter, then the group. A null parent marks the object as the group itself;
 * depth-range checks and captions always work through that group, which they reach by a cast, so
 * only a PanelTaxonGroup may have a null parent.
 */
package rensaza;

import java.sql.SQLException;

import model2.Category;
import model2.Sample;
import model2.Taxon;
import model2.TaxonOcc;
import model2.TxGroup;
import model2.TxGroupSet;

/**
 * Base of the taxon panels of a well chart: a {@link PanelTaxon}, and the {@link PanelTaxonGroup}
 * of taxon panels it belongs to. Both select occurrences through a filter (one taxon, a category,
 * a taxon group or a set of groups) and through their occurrence properties
 * ({@link PanelTaxonPropertiesBase}); a panel uses only the occurrences its group uses too.
 * <p>
 * Data of a group are laid out in rows: one row per used analysis of a sample inside the block's
 * depth range, at the sample's depth (see {@link PanelTaxonGroup#getSamplePosition}).
 */
public abstract class PanelTaxonBase extends SBPanel {

    /** The group this panel belongs to; null for a group */
    final PanelTaxonGroup parent;

    /**
     * @param parent the group the panel belongs to; null for a group itself
     */
    PanelTaxonBase(PanelTaxonGroup parent) {
        this.parent = parent;
    }

    /** The occurrence selection of the panel */
    abstract PanelTaxonPropertiesBase getPanelTaxonProperties();

    /**
     * Replaces the properties of the panel.
     * @throws IllegalArgumentException if they are not of the panel's kind
     */
    abstract void setProperties(PanelProperties pp);

    /** Taxon group filter; null if none */
    abstract TxGroup getFilterGroup();

    /** Category filter; null if none */
    abstract Category getFilterCat();

    /** Whether the category filter includes the sub-categories of the category */
    abstract boolean getIncludeSubCats();

    /** Taxon group set filter; null if none */
    abstract TxGroupSet getFilterSet();

    /** Single taxon filter; null if none */
    abstract Taxon getFilterSpec();

    /** Whether the panel has any filter */
    abstract boolean hasFilter();

    /** Sets the group filter; returns whether it changed */
    abstract boolean setFilterGroup(TxGroup group);

    /** Sets the group set filter; returns whether it changed */
    abstract boolean setFilterSet(TxGroupSet set);

    /** Sets the category filter; returns whether it changed */
    abstract boolean setFilterCat(Category cat, boolean includeSubCats);

    /** The filter as a '|'-separated string: set ID|group ID|taxon ID|category|sub-categories (1/0)| */
    abstract String getDataProps();

    /** Number of tracks drawn */
    abstract int getnTracks();

    /**
     * Draws the panel for the rows firstSample (inclusive) to lastSample (exclusive) of its group.
     * @param iKey number written against the first track when tracks are numbered for a key; null
     * if they are not
     * @return x at which the next panel starts
     */
    abstract float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            int firstSample, int lastSample, Integer iKey);

    /** The data type stored for the panel: that of its group's discipline */
    @Override
    public int getType() {
        // This needs a parent; PanelTaxonGroup overrides it with a type chosen from its
        // discipline.
        return parent.getType();
    }

    /**
     * Whether this panel uses an occurrence: the occurrence is of a kind and species type the
     * properties include, passes the panel's filter, and is used by the group (for a panel in a
     * group).
     */
    boolean useOcc(TaxonOcc occ) throws SQLException {
        // The checks run in order: properties, then this object's filter, then the group.
        if (!getPanelTaxonProperties().includes(occ)) {
            return false;
        }
        if (!passesFilter(occ.getTaxon())) {
            return false;
        }
        // For a panel, parent.useOcc applies the group's own properties and its set filter, since
        // a group has no other filter.
        return parent == null || parent.useOcc(occ);
    }

    /** Whether the group this panel belongs to uses an occurrence; true without a group */
    boolean parentUseOcc(TaxonOcc occ) throws SQLException {
        return parent == null || parent.useOcc(occ);
    }

    /**
     * Whether a taxon passes the filter. Only the first filter set applies, in the order taxon,
     * category, group, set.
     */
    private boolean passesFilter(Taxon taxon) throws SQLException {
        // The first filter found decides and the rest are ignored; a taxon filter matches on spec
        // ID.
        if (getFilterSpec() != null) {
            return taxon.getSpecID() == getFilterSpec().getSpecID();
        }
        if (getFilterCat() != null) {
            if (getIncludeSubCats()) {
                // With sub-categories, any mnemonic that starts with the filter's matches: "AB"
                // takes in "AB" and "ABC".
                return taxon.getCatMnem().startsWith(getFilterCat().getMnem());
            }
            return taxon.getCatMnem().equals(getFilterCat().getMnem());
        }
        if (getFilterGroup() != null) {
            return getFilterGroup().isMember(taxon.getSpecID());
        }
        if (getFilterSet() != null) {
            // A taxon passes if it belongs to any group of the set, so an empty set passes
            // nothing.
            for (TxGroup group : getFilterSet().getGroups()) {
                if (group.isMember(taxon.getSpecID())) {
                    return true;
                }
            }
            return false;
        }
        // With no filter every taxon passes.
        return true;
    }

    /**
     * Where a sample lies against the block's depth range, at its depth corrected as the group's
     * data were set.
     * @return null inside the range, TRUE above it, FALSE below it
     */
    Boolean isOutsideBlockRange(Sample sample) throws SQLException {
        // A group answers for itself; a panel answers through its group, so both use the same
        // depths.
        final PanelTaxonGroup group = parent == null ? (PanelTaxonGroup) this : parent;
        final double depth = group.getSampleDepth(sample);
        // Both limits are inclusive: a sample exactly at the top or the base depth is inside.
        if (depth < group.getBlock().getTopDepth()) {
            return Boolean.TRUE;
        }
        if (depth > group.getBlock().getBaseDepth()) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Caption naming what the panel shows: the discipline, then (if asked) the filter.
     * @param withFilter add the filter, e.g. "Micro: Group Planktonics"
     */
    String getCaption(boolean withFilter) {
        final PanelTaxonGroup group = parent == null ? (PanelTaxonGroup) this : parent;
        String caption = group.getDiscID().getNoun();
        // Without filters, or when no filter is asked for, only the discipline is given.
        if (!withFilter || !hasFilter()) {
            return caption;
        }
        String filter;
        // The same order of filters as passesFilter is used. The last branch counts on hasFilter
        // being true only when one of the four filters is set.
        if (getFilterSpec() != null) {
            filter = getFilterSpec().toString(false, false, false);
        } else if (getFilterCat() != null) {
            // A trailing "*" marks that sub-categories are included, e.g. "Category AB*".
            filter = "Category " + getFilterCat().getMnem() + (getIncludeSubCats() ? "*" : "");
        } else if (getFilterGroup() != null) {
            filter = "Group " + getFilterGroup().getName();
        } else {
            filter = "Set " + getFilterSet().getName();
        }
        return caption + ": " + filter;
    }
}
