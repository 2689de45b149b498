/*
 * Lays out one discipline's analyses in rows down a well block and draws its taxon panels across
 * them. setData keeps the chart properties for depth correction and loads the analyses. It then
 * stores each used in-range analysis with its page position and depth in parallel arrays, and only
 * after that sets each panel's data. draw finds the rows inside the part being drawn and has each
 * panel draw them, numbering tracks on from one panel to the next. Tooltips and hit tests go to
 * the panel under x. Changes in any panel are passed on to the group's observers. Properties
 * encode the group's fields plus each panel's strings, and decoding them rebuilds the panels.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import model2.AnalystHeader;
import model2.Category;
import model2.Discipline;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Taxon;
import model2.TxGroup;
import model2.TxGroupSet;

import util.SBException;

/**
 * The taxon panels of one discipline in a well chart, drawn side by side as one panel of the
 * block. The group chooses the analyses shown (the discipline's, optionally of some suites only)
 * and lays their rows out down the block: one row per used analysis of each sample inside the
 * block's depth range, in sample order. Its panels ({@link PanelTaxon}) draw their tracks on
 * these rows. A group filter (a set of taxon groups) limits the occurrences of every panel.
 * <p>
 * The group's caption names what its panels have in common; with more than one panel each panel
 * gets its own caption line under it. Tracks may be numbered, with an alphabetical key of the
 * numbers at the top of the header.
 */
public class PanelTaxonGroup extends PanelTaxonBase implements Observer {

    /** Height of a line of the track key, as a multiple of the tiny font size */
    private static final float KEY_LINE = 1.2f;
    /** Width of a column of the track key, in mm */
    private static final float KEY_COLUMN = 45f;

    private final SBdb db;
    private final WellBlock block;
    private final Discipline discID;
    /** The taxon panels, left to right */
    private final LinkedList<PanelTaxon> panels = new LinkedList<PanelTaxon>();
    /** Group filter applied to every panel; null for none */
    TxGroupSet filter_set = null;
    /** Suites (analyst headers) whose analyses are shown; null for all */
    List<AnalystHeader> suites = null;
    /** Synonymy scheme whose preferred names are added to taxon names; 0 for none */
    int synschID = 0;
    /** Number the tracks and draw an alphabetical key of the numbers */
    private boolean alphaKey = false;
    private final Properties p = new Properties();

    /** The analysis of each row */
    private final ArrayList<Smpdtl> rows = new ArrayList<Smpdtl>();
    /** Page position of each row below the top of the data area */
    private float[] rowPositions = new float[0];
    /** Depth of each row, as corrected for the chart */
    private double[] rowDepths = new double[0];
    /** Chart properties of the last setData, for depth corrections */
    private ChartProperties cp = null;

    /**
     * A group of one taxon panel showing all taxa of a discipline in a well block. Decoding a
     * properties string (see {@link Properties}) replaces its panels.
     * @param db the database connection
     * @param block the well block
     * @param discID the discipline shown
     */
    PanelTaxonGroup(SBdb db, WellBlock block, Discipline discID) {
        // A null parent makes this the group: useOcc stops here, and the base class casts this
        // object for depths and captions.
        super(null);
        this.db = db;
        this.block = block;
        this.discID = discID;
        // A new group starts with a single panel.
        addTaxonPanel(new PanelTaxon(this, null));
    }

    /** Adds the panel at the right of the group */
    private void addTaxonPanel(PanelTaxon panel) {
        panels.add(panel);
        // The group observes each panel so that update can pass its changes on; decode removes
        // these observers before dropping panels.
        panel.addObserver(this);
    }

    /** A panel of the group has changed: the block is told that the group has */
    @Override
    public void update(Observable o, Object arg) {
        // Observable only notifies after setChanged. The changed panel is passed as the argument.
        setChanged();
        notifyObservers(o);
    }

    SBdb getDb() {
        return db;
    }

    @Override
    WellBlock getBlock() {
        return block;
    }

    /** The discipline shown */
    Discipline getDiscID() {
        return discID;
    }

    /** Number of taxon panels in the group */
    int size() {
        return panels.size();
    }

    @Override
    public int getType() {
        // Any discipline other than NANNO, PALY or MACRO is stored as micro data.
        switch (discID) {
            case NANNO: return SBdb.DTNANNO;
            case PALY: return SBdb.DTPALY;
            case MACRO: return SBdb.DTMACRO;
            default: return SBdb.DTMICRO;
        }
    }

    @Override
    public Properties getProperties() {
        return p;
    }

    @Override
    PanelTaxonPropertiesBase getPanelTaxonProperties() {
        return p;
    }

    /** Takes over the occurrence selection of the properties */
    @Override
    void setProperties(PanelProperties pp) {
        if (pp instanceof PanelTaxonPropertiesBase) {
            // Only the occurrence selection is copied; the filter set, suites, synonymy scheme and
            // key are left as they are.
            p.copyBase((PanelTaxonPropertiesBase) pp);
        } else {
            throw new IllegalArgumentException("Wrong properties type for PanelTaxonGroup: " + pp);
        }
    }

    // ------------------------------------------------------------------ rows

    /** Number of rows */
    int getnSamples() {
        return rows.size();
    }

    /** Page position of a row, below the top of the data area */
    float getSamplePosition(int nSample) {
        // nSample must lie in 0 to getnSamples() - 1 of the last setData.
        return rowPositions[nSample];
    }

    /** Depth of a sample, corrected as the chart asks */
    double getSampleDepth(Sample sample) throws SQLException {
        // Until setData has stored cp, depths are uncorrected.
        return block.well.getDepth(sample, cp != null && cp.correctDepths, cp != null && cp.correctCuttings);
    }

    /**
     * Whether an analysis is shown by the group: of its discipline and, if suites are chosen, of
     * one of them.
     * @param inRangeOnly also require the sample to lie inside the block's depth range
     */
    boolean useAnalysis(Smpdtl dtl, boolean inRangeOnly) throws SQLException {
        // The discipline is compared by its character code.
        if (dtl.getDiscID() != discID.getChar()) {
            return false;
        }
        // Suites are matched by analyst ID. An empty list rejects every analysis, while null
        // accepts all.
        if (suites != null) {
            boolean found = false;
            for (AnalystHeader suite : suites) {
                if (suite.getAnalyID() == dtl.getHeader().getAnalyID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // A null from isOutsideBlockRange means the sample is inside the range.
        return !inRangeOnly || isOutsideBlockRange(dtl.getSample()) == null;
    }

    /**
     * The analysis of the row nearest a page position, within 2.5 mm on screen.
     * @param y page position below the top of the data area
     * @param bp the block or sub-block drawn; rows outside its range are not found
     * @return the analysis, or null if no row is near
     */
    Smpdtl getSample(float y, float zoom, BlockProperties bp) {
        // Rows outside bp are skipped. The nearest row within 2.5 mm on screen wins, and on a tie
        // the first one.
        final float bracket = 2.5f / zoom;
        Smpdtl nearest = null;
        float best = bracket;
        for (int i = 0; i < rows.size(); i++) {
            if (rowDepths[i] < bp.min || rowDepths[i] > bp.max) {
                continue;
            }
            float d = Math.abs(rowPositions[i] - y);
            if (d < best) {
                best = d;
                nearest = rows.get(i);
            }
        }
        return nearest;
    }

    /**
     * Lays out the rows of the used analyses inside the block's depth range, then sets the data of
     * each panel.
     */
    @Override
    void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // cp is stored first because getSampleDepth, used in the loop below, reads it.
        this.cp = cp;
        // Analyses are loaded before the samples' analyses are read.
        block.well.loadAnalyses();
        rows.clear();
        List<Float> positions = new ArrayList<Float>();
        List<Double> depths = new ArrayList<Double>();
        for (Sample sample : block.well.getSamples(cp.correctDepths, cp.correctCuttings)) {
            // The range is tested once per sample, so useAnalysis is then called without its own
            // range test.
            if (isOutsideBlockRange(sample) != null) {
                continue;
            }
            final double depth = getSampleDepth(sample);
            // A sample with several used analyses gives several rows at the same position and
            // depth.
            for (Smpdtl dtl : sample.getAnalyses()) {
                if (useAnalysis(dtl, false)) {
                    rows.add(dtl);
                    positions.add(block.scaleDepth((float) depth));
                    depths.add(depth);
                }
            }
        }
        // The lists are copied into arrays kept in step with rows, index for index.
        rowPositions = new float[rows.size()];
        rowDepths = new double[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            rowPositions[i] = positions.get(i);
            rowDepths[i] = depths.get(i);
        }
        // Panels are set only after the rows exist, as they draw their tracks on these rows.
        for (PanelTaxon panel : panels) {
            panel.setData(cp, sections);
        }
    }

    // ------------------------------------------------------------------ captions

    /** Caption: that of the only panel, or the discipline and group filter */
    @Override
    String getCaption() {
        // One panel lends its own caption; several share the discipline and group filter.
        if (panels.size() == 1) {
            return panels.getFirst().getCaption();
        }
        return getCaption(true);
    }

    /** What the panels have in common of their species types and abundance headers */
    @Override
    String getSubCaption() {
        // Only headers common to all panels are joined; null if none remains.
        if (panels.isEmpty()) {
            return null;
        }
        String sub = "";
        if (subTypesInCaption()) {
            sub += panels.getFirst().getSubTypeHeader();
        }
        if (abnStyleInCaption()) {
            sub += (sub.isEmpty() ? "" : " ") + panels.getFirst().getAbnHeader();
        }
        return sub.trim().isEmpty() ? null : sub.trim();
    }

    /** Whether all panels show the same species types, which the group caption then names */
    boolean subTypesInCaption() {
        // Each header is compared with the first panel's, so a single panel always qualifies.
        for (PanelTaxon panel : panels) {
            if (!panel.getSubTypeHeader().equals(panels.getFirst().getSubTypeHeader())) {
                return false;
            }
        }
        return true;
    }

    /** Whether all panels count and plot alike, which the group caption then says */
    boolean abnStyleInCaption() {
        for (PanelTaxon panel : panels) {
            if (!panel.getAbnHeader().equals(panels.getFirst().getAbnHeader())) {
                return false;
            }
        }
        return true;
    }

    /** What the group's data are, for percentages of them, e.g. "total micro." */
    String getDataDescriptor() {
        // Percentages are of the filter set when there is one, otherwise of the whole discipline.
        if (filter_set != null) {
            return filter_set.getName();
        }
        return "total " + discID.getAbr(true);
    }

    /** Height of the caption line each panel gets when the group has more than one */
    float getInnerPanelCaptionHeight(ChartProperties cp) {
        // Two small-font lines plus 1 mm, e.g. 6 mm with fontSmall 2.5.
        return cp.fontSmall * 2f + 1f;
    }

    /** Whether tracks are numbered with an alphabetical key at the top of the header */
    boolean alphabeticKey() {
        return alphaKey;
    }

    // ------------------------------------------------------------------ drawing

    @Override
    float getWidth(BlockProperties bp) {
        float width = 0f;
        for (PanelTaxon panel : panels) {
            width += panel.getWidth(bp);
        }
        return width;
    }

    @Override
    int getnTracks() {
        int n = 0;
        for (PanelTaxon panel : panels) {
            n += panel.getnTracks();
        }
        return n;
    }

    /** Draws the rows of the block (or sub-block) bp */
    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        // The scan relies on rows ascending in depth. Rows at 100, 110 and 120 drawn for 105 to
        // 120 give first 1 and last 3.
        int first = 0;
        while (first < rows.size() && rowDepths[first] < bp.min) {
            first++;
        }
        int last = first;
        while (last < rows.size() && rowDepths[last] <= bp.max) {
            last++;
        }
        // With the key on, tracks are numbered from 1.
        return draw(g, x, y, cp, bp, mode, first, last, alphaKey ? 1 : null);
    }

    /** Draws the panels side by side, with their captions and the track key when there are any */
    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            int firstSample, int lastSample, Integer iKey) {
        // The header is drawn only for the whole block or a part that starts at the block's top,
        // within 0.01.
        final boolean first = bp == block.prop || Math.abs(block.getTopDepth() - bp.min) < .01;
        final boolean header = first && mode != Chart.Mode.NO_HEADER;
        // the part of the block drawn, for the rules between panels
        final float partTop = y + getPanelHeaderHeight(cp, mode)
                + (bp == block.prop ? 0f : Math.min(block.scaleDepth(bp.min), block.scaleDepth(bp.max)));
        // firstKey keeps the starting number for the key, because iKey is advanced panel by panel.
        final int firstKey = iKey == null ? 0 : iKey;
        float xpos = x;
        for (PanelTaxon panel : panels) {
            // Inner captions appear only with more than one panel, moved down half the sub-header
            // when the key takes its top.
            if (header && panels.size() > 1) {
                drawInnerCaption(g, panel, xpos, y + cp.panelCaptionHeight + (alphaKey ? cp.panelSubHeaderHeight / 2f : 0f),
                        panel.getWidth(bp), cp);
            }
            // Each panel returns the x at which the next one starts.
            float next = panel.draw(g, xpos, y, cp, bp, mode, firstSample, lastSample, iKey);
            if (iKey != null) {
                // Numbering runs on across panels: with 3 and 2 tracks from 1, the panels are
                // numbered 1-3 and 4-5.
                iKey += panel.getnTracks();
            }
            // Every panel but the first gets a rule on its left. The rule starts under the caption
            // on the first part, at the part's top on later parts, and runs over bp.height.
            if (xpos > x) {
                // separates the panel from the one on its left
                g.setColor(Color.BLACK);
                g.setStroke(0.2f);
                g.drawLine(xpos, first ? y + getPanelCaptionHeight(cp, mode) : partTop, xpos, partTop + bp.height);
            }
            xpos = next;
        }
        // The key is drawn last because its width, xpos - x, is known only after every panel is
        // placed.
        if (header && iKey != null) {
            drawKey(g, x, y + cp.panelCaptionHeight, xpos - x, cp.panelSubHeaderHeight / 2f, cp, firstKey);
        }
        return xpos;
    }

    /** Caption and sub-caption of a panel on one line of the group's header */
    private void drawInnerCaption(SBGraphics g, PanelTaxon panel, float x, float y, float width, ChartProperties cp) {
        g.setColor(Color.BLACK);
        g.setFont(cp.font, Font.BOLD, cp.fontSmall);
        g.drawString(panel.getCaption(), x + 0.5f, y + cp.fontSmall, width - 1f, SBGraphics.CENTRE);
        String sub = panel.getSubCaption();
        if (sub != null && !sub.isEmpty()) {
            g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
            g.drawString(sub, x + 0.5f, y + cp.fontSmall * 2f, width - 1f, SBGraphics.CENTRE);
        }
        g.setStroke(0.1f);
        // The caption line ends with a rule at the inner caption height.
        g.drawLine(x, y + getInnerPanelCaptionHeight(cp), x + width, y + getInnerPanelCaptionHeight(cp));
    }

    /**
     * Draws the key of the track numbers in alphabetical order of the track names, in columns
     * filling the area.
     */
    private void drawKey(SBGraphics g, float x, float y, float width, float height, ChartProperties cp, int firstKey) {
        // Numbers are handed out in drawing order, panel by panel and track by track, so they
        // match the numbers on the tracks.
        List<String> entries = new ArrayList<String>();
        int key = firstKey;
        for (PanelTaxon panel : panels) {
            for (Iterator it = panel.getTrackIterator(); it.hasNext();) {
                PanelTaxon.TaxonTrack track = (PanelTaxon.TaxonTrack) it.next();
                entries.add(track.name + "  " + key++);
            }
        }
        // Sorting the joined strings keeps each number with its name; case is ignored.
        Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);
        g.setColor(Color.BLACK);
        g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
        final float line = cp.fontTiny * KEY_LINE;
        // Rows per column are those that fit in the height less 1 mm, at least 1: height 10 and
        // fontTiny 2 give a line of 2.4 and 3 rows.
        final int perColumn = Math.max(1, (int) ((height - 1f) / line));
        // Columns are 45 mm wide, or the whole area if it is narrower.
        final float columnWidth = Math.min(KEY_COLUMN, width);
        for (int i = 0; i < entries.size(); i++) {
            // Entries fill each column top to bottom before moving to the next.
            float left = x + 0.5f + (i / perColumn) * columnWidth;
            // With width 100 the columns start at 0 and 45; a third would end at 135, so drawing
            // stops and the later entries are left out.
            if (left - 0.5f + columnWidth > x + width + 0.01f) {
                break; // no room for more columns
            }
            // Each baseline lies a line height below the one before, the first one line below the
            // top.
            g.drawString(entries.get(i), left, y + line * (i % perColumn + 1), columnWidth - 1f, SBGraphics.LEFT);
        }
        g.setStroke(0.1f);
        // A rule separates the key from the captions below.
        g.drawLine(x, y + height, x + width, y + height);
    }

    /** The panel of the group at x (from the left of the group) and its left edge */
    private PanelTaxon getPanelAt(float x, BlockProperties bp, float[] left) {
        // x is measured from the group's left edge. Panels cover half-open spans, so x on a
        // boundary belongs to the panel on its right, and past the last panel null is returned.
        float l = 0f;
        for (PanelTaxon panel : panels) {
            float w = panel.getWidth(bp);
            if (x >= l && x < l + w) {
                // The left edge comes back through the one-element array.
                left[0] = l;
                return panel;
            }
            l += w;
        }
        return null;
    }

    @Override
    String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        float[] left = new float[1];
        PanelTaxon panel = getPanelAt(x, bp, left);
        // x is made relative to the panel before it is passed on.
        return panel == null ? null : panel.getTooltip(x - left[0], y, cp, bp, zoom);
    }

    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        float[] left = new float[1];
        PanelTaxon panel = getPanelAt(x, bp, left);
        return panel == null ? null : panel.getObject(x - left[0], y, cp, bp, zoom);
    }

    // ------------------------------------------------------------------ filter

    @Override
    TxGroupSet getFilterSet() {
        return filter_set;
    }

    @Override
    TxGroup getFilterGroup() {
        // A group filters only by its set; its other filters are always null, so passesFilter
        // falls through to the set.
        return null;
    }

    @Override
    Category getFilterCat() {
        return null;
    }

    @Override
    boolean getIncludeSubCats() {
        return true;
    }

    @Override
    Taxon getFilterSpec() {
        return null;
    }

    @Override
    boolean hasFilter() {
        return filter_set != null;
    }

    /** Sets the group filter of every panel; returns whether any changed */
    @Override
    boolean setFilterGroup(TxGroup group) {
        boolean change = false;
        for (PanelTaxon panel : panels) {
            // Using |= rather than || sets every panel, even after one has reported a change.
            change |= panel.setFilterGroup(group);
        }
        return change;
    }

    /** Sets the group's own filter, a set of taxon groups */
    @Override
    boolean setFilterSet(TxGroupSet set) {
        // Sets are compared by reference, so an equal but different object counts as a change.
        if (set == filter_set) {
            return false;
        }
        filter_set = set;
        return true;
    }

    /** Sets the category filter of every panel; returns whether any changed */
    @Override
    boolean setFilterCat(Category cat, boolean includeSubCats) {
        boolean change = false;
        for (PanelTaxon panel : panels) {
            change |= panel.setFilterCat(cat, includeSubCats);
        }
        return change;
    }

    @Override
    String getDataProps() {
        // Only the set ID is given, with 0 for group and taxon, an empty category and
        // sub-categories 1, in the base class's field order.
        return (filter_set != null ? filter_set.getID() : 0) + "|0|0||1|";
    }

    /**
     * Properties of a group: its occurrence selection, filter set, suites, synonymy scheme and
     * track key, followed by each panel's filter and properties strings. Decoding them rebuilds the
     * group's panels.
     */
    class Properties extends PanelTaxonPropertiesBase {

        /** Number of '|'-separated group fields after those of the occurrence selection */
        private static final int N_GROUP_FIELDS = 4;

        @Override
        String encode() {
            // The set ID is written after the base fields, with 0 for no set.
            String s = super.encode() + (filter_set != null ? filter_set.getID() : 0) + "|";
            // Null suites, meaning all of them, leave the field empty; otherwise it holds
            // comma-separated analyst IDs.
            if (suites != null) {
                String ids = "";
                for (AnalystHeader suite : suites) {
                    ids += (ids.isEmpty() ? "" : ",") + suite.getAnalyID();
                }
                // an empty list is kept apart from "all suites" by a lone comma
                s += (ids.isEmpty() ? "," : ids);
            }
            // After the fixed fields, each panel adds its filter string and its properties string.
            s += "|" + synschID + "|" + (alphaKey ? 1 : 0) + "|";
            for (PanelTaxon panel : panels) {
                s += piece(panel.getDataProps()) + piece(panel.getProperties().encode());
            }
            return s;
        }

        /** The string prefixed by its length, so that it may hold any characters */
        private String piece(String string) {
            // "abc|" becomes "4:abc|", so the decoder can read past any '|' or ':' in the string.
            return string.length() + ":" + string;
        }

        @Override
        void decode(String props) throws SBException, SQLException {
            // the fixed fields end at the (N_FIELDS + N_GROUP_FIELDS)th '|'
            int end = 0;
            // The end of the fixed fields is found by counting bars. When a bar is missing,
            // indexOf gives -1, end becomes 0 and the string is rejected.
            for (int i = 0; i < N_FIELDS + N_GROUP_FIELDS; i++) {
                end = props.indexOf('|', end) + 1;
                if (end == 0) {
                    throw new SBException("Invalid taxon group properties: " + props);
                }
            }
            // The -1 limit keeps empty fields, so every index up to N_FIELDS + 3 exists.
            String[] s = props.substring(0, end).split("\\|", -1);
            decodeFields(s);
            try {
                // An empty field or 0 means no filter set.
                int setID = s[N_FIELDS].isEmpty() ? 0 : Integer.parseInt(s[N_FIELDS]);
                filter_set = setID > 0 ? db.getTxGroupSet(setID) : null;
                String ids = s[N_FIELDS + 1];
                // An empty field means all suites. A lone "," splits to nothing and so gives an
                // empty list.
                if (ids.isEmpty()) {
                    suites = null;
                } else {
                    suites = new LinkedList<AnalystHeader>();
                    // IDs not found among the well's analyst headers are dropped, and a repeated
                    // ID adds its header again.
                    for (String id : ids.split(",")) {
                        if (id.isEmpty()) {
                            continue;
                        }
                        for (AnalystHeader hdr : block.well.getAnalystHeaders()) {
                            if (hdr.getAnalyID() == Integer.parseInt(id.trim())) {
                                suites.add(hdr);
                            }
                        }
                    }
                }
                synschID = s[N_FIELDS + 2].isEmpty() ? 0 : Integer.parseInt(s[N_FIELDS + 2]);
                alphaKey = s[N_FIELDS + 3].equals("1");

                // the panels: filter string and properties string of each
                for (PanelTaxon panel : panels) {
                    // Old panels stop being observed before they are dropped, so their changes are
                    // no longer passed on.
                    panel.deleteObserver(PanelTaxonGroup.this);
                }
                panels.clear();
                int pos = end;
                // Pieces are read in pairs until the string ends; a string with no pieces leaves
                // the group with no panels.
                while (pos < props.length()) {
                    String[] pieces = new String[2];
                    for (int i = 0; i < 2; i++) {
                        int colon = props.indexOf(':', pos);
                        // A missing colon gives -1 and so an out-of-bounds substring, which is
                        // reported below.
                        int length = Integer.parseInt(props.substring(pos, colon));
                        pieces[i] = props.substring(colon + 1, colon + 1 + length);
                        pos = colon + 1 + length;
                    }
                    LinkedList<Chart.ChartPref> prefs = new LinkedList<Chart.ChartPref>();
                    // The filter string goes under "P" and the properties string under "F" for the
                    // new panel.
                    prefs.add(new Chart.ChartPref("P", pieces[0]));
                    prefs.add(new Chart.ChartPref("F", pieces[1]));
                    addTaxonPanel(new PanelTaxon(PanelTaxonGroup.this, discID, prefs));
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                // Fields decoded before the error stay applied, and the panel list may be left
                // partly rebuilt.
                throw new SBException("Invalid taxon group properties: " + props);
            }
        }
    }
}
