/*
 * Lays out a chart's blocks across the page and finds which block, panel or object lies at a page
 * point. It draws the chart either whole or one band of page height at a time. It also saves a
 * well chart as per-user preference rows and rebuilds it from them. Every position walks the
 * blocks list in order, adding each block's width plus the margin, so calcChartSize, getBlockX,
 * getSelectedBlock and drawBlocks must keep to the same walk. encode and the preferences
 * constructor form a pair: store deletes the old rows and writes what encode returns, and the
 * constructor parses those keys back into a WellBlock with its panels.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

import model2.AgeCurve;
import model2.CompositeStandard;
import model2.IGDScheme;
import model2.InterpHdr;
import model2.SBdb;
import model2.Sample;
import model2.Well;

import util.SBException;

/**
 * A chart: blocks laid out left to right across the page, each with its panels down its own
 * vertical scale. Positions are page millimetres from the chart's top-left corner: a margin, a
 * band for the block titles, then each block's panel headers and data areas.
 * <p>
 * A well chart is stored as user preferences ({@link ChartPref}) whose keys start with
 * {@link WellBlock#getPrefKey}: the key ending "A" holds the block's range and scale, and for
 * panel nn the key ending "Pnn" + "T" holds its type and the keys ending "Pnn" + "F" + mm hold its
 * properties string in pieces.
 */
public class Chart {

    /** How a chart is drawn */
    enum Mode {
        /** with panel captions and headers */
        NORMAL,
        /** without panel captions and headers */
        NO_HEADER
    }

    /** A stored chart setting: a user preference key and its value. Ordered by key. */
    static class ChartPref implements Comparable<ChartPref> {
        /**
         * Ordering by key alone means a sorted panel list has its F pieces in piece order, F00
         * then F01, ahead of its T entry.
         */
        final String key;
        final String value;

        ChartPref(String key, String value) {
            this.key = key;
            // A null value is kept as empty text, so later parsing and joining of pieces never
            // meets null.
            this.value = value == null ? "" : value;
        }

        @Override
        public int compareTo(ChartPref o) {
            return key.compareTo(o.key);
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /** Longest piece of a properties string stored under one key */
    private static final int PREF_PIECE = 200;

    /** Properties shared by all blocks and panels */
    ChartProperties chartProperties = new ChartProperties();
    /** The blocks, left to right */
    LinkedList<ChartBlock> blocks = new LinkedList<ChartBlock>();
    /** Size of the chart on the page, in mm, from the last {@link #calcChartSize} */
    private float width = 0f, height = 0f;

    Chart() {
    }

    /**
     * Rebuilds a stored well chart: one well block with the stored range, scale and panels.
     * @param prefs the stored preferences of the chart, sorted by key
     * @param wellID the well
     * @param header the interpretation the block shows; may be null
     */
    Chart(LinkedList<ChartPref> prefs, SBdb sbdb, int wellID, InterpHdr header) throws SQLException, SBException, IOException {
        Well well = sbdb.getAddWell(wellID);
        WellBlock block = new WellBlock(well, sbdb);
        if (header != null) {
            block.interp = well.getAddInterp(header);
        }
        // Only the part of a key after this marker is read, whatever comes before it in the key.
        String marker = "W" + wellID + ".";
        // the preferences of each panel, by panel number
        TreeMap<String, LinkedList<ChartPref>> panelPrefs = new TreeMap<String, LinkedList<ChartPref>>();
        for (ChartPref pref : prefs) {
            int i = pref.key.indexOf(marker);
            if (i < 0) {
                continue;
            }
            // The suffix "A" holds the block settings, a suffix starting "P" with at least three
            // characters belongs to one panel, and any other suffix is ignored.
            String suffix = pref.key.substring(i + marker.length());
            if (suffix.equals("A")) {
                decodeBlock(block, pref.value);
            } else if (suffix.length() >= 3 && suffix.charAt(0) == 'P') {
                // The panel number is the two characters after P, as written by encode with %02d.
                // As TreeMap keys they sort 00, 01 and so on, so panels come back in their stored
                // left-to-right order.
                String panelNo = suffix.substring(1, 3);
                LinkedList<ChartPref> list = panelPrefs.get(panelNo);
                if (list == null) {
                    list = new LinkedList<ChartPref>();
                    panelPrefs.put(panelNo, list);
                }
                list.add(pref);
            }
        }
        for (LinkedList<ChartPref> list : panelPrefs.values()) {
            // Sorting puts the property pieces in piece order before they are joined, whatever
            // order the preferences arrived in.
            Collections.sort(list);
            Integer type = null;
            String props = "";
            for (ChartPref pref : list) {
                // Skips the marker and the three characters of "Pnn", leaving "T" or "Fmm".
                String suffix = pref.key.substring(pref.key.indexOf(marker) + marker.length() + 3);
                if (suffix.equals("T")) {
                    // A value that is not an integer after trimming throws NumberFormatException
                    // out of the constructor.
                    type = Integer.valueOf(pref.value.trim());
                } else if (suffix.startsWith("F")) {
                    props += pref.value;
                }
            }
            // A panel with no T entry is dropped, one with no F pieces is created from null
            // properties, and a null panel from createPanel is skipped.
            if (type != null) {
                SBPanel panel = block.createPanel(type, props.isEmpty() ? null : props);
                if (panel != null) {
                    block.addPanel(panel);
                }
            }
        }
        // Only this one well block is added; no scheme block is rebuilt from preferences.
        blocks.add(block);
    }

    /** Sets the range, scale, units and scale type of the block from "top|base|scale|units|type|" */
    private static void decodeBlock(WellBlock block, String value) {
        // Reads the fields in the order encode writes them. Missing trailing fields leave the
        // block's current values, so "500|1500|" sets only the top and base and keeps the scale.
        StringTokenizer tok = new StringTokenizer(value, "|");
        if (tok.hasMoreTokens()) {
            block.setTopDepth(Float.parseFloat(tok.nextToken()));
        }
        if (tok.hasMoreTokens()) {
            block.setBaseDepth(Float.parseFloat(tok.nextToken()));
        }
        if (tok.hasMoreTokens()) {
            block.setScale(Float.parseFloat(tok.nextToken()));
        }
        if (tok.hasMoreTokens()) {
            block.prop.units = tok.nextToken().charAt(0);
        }
        if (tok.hasMoreTokens()) {
            // Needs the exact enum name that encode writes; any other text throws
            // IllegalArgumentException.
            block.prop.scaleType = BlockProperties.ScaleType.valueOf(tok.nextToken());
        }
    }

    /**
     * The preferences that store this chart's well block (see the class description), read back
     * by {@link #Chart(LinkedList, SBdb, int, InterpHdr)}.
     * @param tempID the kind of chart (see {@link WellBlock#getPrefKey})
     */
    LinkedList<ChartPref> encode(int tempID) {
        LinkedList<ChartPref> prefs = new LinkedList<ChartPref>();
        WellBlock block = getWellBlock();
        if (block == null) {
            return prefs;
        }
        String base = WellBlock.getPrefKey(block.well.getWellID(), tempID);
        // Each field ends with "|", matching the separator that decodeBlock splits on.
        prefs.add(new ChartPref(base + "A", block.getTopDepth() + "|" + block.getBaseDepth() + "|" + block.getScale() + "|"
                + block.prop.units + "|" + block.prop.scaleType.name() + "|"));
        int n = 0;
        for (SBPanel panel : block.panels) {
            // Panels are numbered by their current order, so after a panel is removed the next
            // store numbers the rest from P00 again without gaps.
            String key = base + String.format("P%02d", n++);
            prefs.add(new ChartPref(key + "T", "" + panel.getType()));
            PanelProperties p = panel.getProperties();
            // A panel with no properties, or whose encoding is null, gets no F entries at all.
            String props = p == null ? "" : p.encode();
            if (props == null) {
                props = "";
            }
            // Splits the properties into pieces of at most PREF_PIECE characters. A 450-character
            // string becomes F00 (0–200), F01 (200–400) and F02 (400–450), which the constructor
            // joins back in key order.
            for (int i = 0, piece = 0; i < props.length(); i += PREF_PIECE, piece++) {
                prefs.add(new ChartPref(key + String.format("F%02d", piece),
                        props.substring(i, Math.min(props.length(), i + PREF_PIECE))));
            }
        }
        return prefs;
    }

    /**
     * Stores the chart's preferences for the current user, replacing what was stored under the
     * same key start.
     */
    void store(SBdb sbdb, int tempID) throws SQLException {
        WellBlock block = getWellBlock();
        if (block == null) {
            return;
        }
        String base = WellBlock.getPrefKey(block.well.getWellID(), tempID);
        // Rows are kept per user, so the same chart stored by another user is left untouched.
        int userID = sbdb.getUser().getUsrID();
        // Deleting every key that starts with base comes first, so rows of panels removed since
        // the last store are not read back later.
        PreparedStatement delete = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE user_id=? AND pref_key LIKE ?"));
        delete.setInt(1, userID);
        delete.setString(2, base + "%");
        delete.executeUpdate();
        delete.close();
        PreparedStatement insert = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "INSERT INTO " + sbdb.DBTableName("PREF_USER") + " (user_id, pref_key, pref_value) VALUES (?,?,?)"));
        // One insert runs per entry, reusing the prepared statement with new parameters.
        for (ChartPref pref : encode(tempID)) {
            insert.setInt(1, userID);
            insert.setString(2, pref.key);
            insert.setString(3, pref.value);
            insert.executeUpdate();
        }
        insert.close();
    }

    /** The first well block; null if none */
    WellBlock getWellBlock() {
        for (ChartBlock block : blocks) {
            if (block instanceof WellBlock) {
                return (WellBlock) block;
            }
        }
        return null;
    }

    /** The first scheme block; null if none */
    SchemeBlock getSchemeBlock() {
        for (ChartBlock block : blocks) {
            if (block instanceof SchemeBlock) {
                return (SchemeBlock) block;
            }
        }
        return null;
    }

    /** The first scheme block, added at the right if there is none */
    SchemeBlock getAddSchemeBlock() {
        SchemeBlock block = getSchemeBlock();
        if (block == null) {
            block = new SchemeBlock();
            // The new block gets the chart properties at once, so a panel change can reload that
            // panel's data even before the chart's setData runs.
            block.lastProperties = chartProperties;
            blocks.add(block);
        }
        return block;
    }

    /** Sets the data of every block */
    void setData() throws SBException, SQLException, IOException {
        for (ChartBlock block : blocks) {
            // Each block keeps these properties as its lastProperties for later panel reloads.
            block.setData(chartProperties);
        }
    }

    /** Width of the chart on the page, in mm */
    float getWidth() {
        return width;
    }

    /** Height of the chart on the page, in mm */
    float getHeight() {
        return height;
    }

    /** Height of the band for block titles; none if no block has a title */
    float getTitleHeight() {
        for (ChartBlock block : blocks) {
            String title = block.getTitle();
            if (title != null && !title.isEmpty()) {
                // The band is twice the header font height and is shared by all blocks as soon as
                // any one block has a non-empty title.
                return chartProperties.fontHeader * 2f;
            }
        }
        return 0f;
    }

    /**
     * Works out the size of the chart from its blocks.
     * @return whether the size changed
     */
    boolean calcChartSize() {
        // Width is a margin left of the first block plus each block's width and a margin after it.
        // With margin 5 and blocks 40 and 60 mm wide this gives 5 + 45 + 65 = 115. Height is the
        // tallest data area plus a margin at top and bottom, the title band and the panel header
        // height.
        float m = chartProperties.margin;
        float w = m;
        float h = 0f;
        for (ChartBlock block : blocks) {
            w += block.getWidth() + m;
            h = Math.max(h, block.getHeight());
        }
        h += 2 * m + getTitleHeight() + chartProperties.getPanelHeaderHeight();
        // A tolerance of 0.001 mm keeps float rounding from counting as a change of size.
        boolean changed = Math.abs(w - width) > 0.001 || Math.abs(h - height) > 0.001;
        width = w;
        height = h;
        return changed;
    }

    /** Left edge of the block on the page; -1 if not in the chart */
    float getBlockX(ChartBlock block) {
        // Uses the same walk as calcChartSize and drawBlocks, so the result is where the block is
        // drawn.
        float x = chartProperties.margin;
        for (ChartBlock b : blocks) {
            if (b == block) {
                return x;
            }
            x += b.getWidth() + chartProperties.margin;
        }
        return -1f;
    }

    /** Top of the blocks (of their panel headers) on the page */
    float getBlockY() {
        return chartProperties.margin + getTitleHeight();
    }

    /** Draws the whole chart */
    void draw(SBGraphics g, Mode mode) {
        drawBlocks(g, mode, null, null);
    }

    /**
     * Draws the part of the chart between two page heights: each block is drawn as the sub-block
     * of the depths in that part (headers belong to the part holding the block top).
     */
    void drawPart(SBGraphics g, Mode mode, float top, float base) {
        drawBlocks(g, mode, top, base);
    }

    private void drawBlocks(SBGraphics g, Mode mode, Float top, Float base) {
        ChartProperties cp = chartProperties;
        float x = cp.margin;
        float y = getBlockY();
        // The top of the data areas is the same for every block, because all blocks share one
        // header height for the mode.
        float dataTop = y + SBPanel.getPanelHeaderHeight(cp, mode);
        for (ChartBlock block : blocks) {
            float w = block.getWidth();
            String title = block.getTitle();
            // The title is drawn when the whole chart is drawn, or only in the part that starts
            // above the blocks' top, which is the part holding the title band.
            if (title != null && !title.isEmpty() && (top == null || top < y)) {
                g.setColor(Color.BLACK);
                g.setFont(cp.font, Font.BOLD, cp.fontHeader);
                // The baseline sits halfway into the band above y, and the title may run wider
                // than its block.
                g.drawString(title, x, y - cp.fontHeader / 2f, Math.max(w, g.stringWidth(title)), SBGraphics.LEFT);
            }
            BlockProperties bp = block.prop;
            if (top != null && base != null) {
                // depths shown between the two page heights, within the block's range
                float d1 = block.getDepth(Math.max(0f, top - dataTop));
                float d2 = block.getDepth(Math.min(block.getHeight(), base - dataTop));
                float min = Math.max(block.prop.min, Math.min(d1, d2));
                float max = Math.min(block.prop.max, Math.max(d1, d2));
                // A part lying wholly above the data area is drawn with the full properties, and a
                // part wholly below it draws nothing of this block.
                if (base <= dataTop || top >= dataTop + block.getHeight()) {
                    // only the header, or nothing of the data, lies in this part
                    bp = base <= dataTop ? block.prop : null;
                } else if (Math.abs(min - block.prop.min) > 0.01 || Math.abs(max - block.prop.max) > 0.01) {
                    // A sub-block is used only when the part cuts the range by more than 0.01.
                    // Otherwise the full properties are kept, so the headers and the base rule are
                    // drawn.
                    bp = new SubBlockProperties(block.prop, min, max);
                }
            }
            if (bp != null) {
                block.draw(g, x, y, cp, bp, mode);
            }
            // Moves on by width plus margin even for a block that was skipped, so later blocks
            // keep their places.
            x += w + cp.margin;
        }
    }

    /** The block whose columns lie at the page point; null if none */
    ChartBlock getSelectedBlock(Point2D p) {
        float x = chartProperties.margin;
        for (ChartBlock block : blocks) {
            float w = block.getWidth();
            // Only x is tested, so a block is hit over its whole height, and a point in the
            // margins between blocks hits nothing.
            if (p.getX() >= x && p.getX() < x + w) {
                return block;
            }
            x += w + chartProperties.margin;
        }
        return null;
    }

    /** The panel at the page point; null if none */
    ChartPanel getSelectedPanel(Point2D p) {
        ChartBlock block = getSelectedBlock(p);
        if (block == null) {
            return null;
        }
        // The panel is found by x measured from the block's own left edge.
        return block.getPanelAt((float) (p.getX() - getBlockX(block)));
    }

    /**
     * Page position of a panel's top-left corner.
     * @param data the top of the panel's data area (below its header) rather than of the panel
     * @param yOffset added to the y of the result
     * @return the position; null if the panel is in no block of the chart
     */
    Point2D.Float getPanelOrigin(SBPanel panel, boolean data, Mode mode, float yOffset) {
        for (ChartBlock block : blocks) {
            // A negative offset means the panel is not in this block.
            float offset = block.getPanelOffset(panel);
            if (offset >= 0) {
                float y = getBlockY() + yOffset;
                if (data) {
                    // With data set, y moves down past the header height for the mode, which is
                    // where drawBlocks places the data area.
                    y += SBPanel.getPanelHeaderHeight(chartProperties, mode);
                }
                return new Point2D.Float(getBlockX(block) + offset, y);
            }
        }
        return null;
    }

    /** The object drawn at the page point; null if none */
    Object getObject(Point2D p, Mode mode, float zoom) {
        SBPanel panel = (SBPanel) getSelectedPanel(p);
        if (panel == null) {
            return null;
        }
        // The point is made relative to the panel's data area, and the whole block's properties
        // are passed, not a sub-block.
        Point2D.Float origin = getPanelOrigin(panel, true, mode, 0f);
        return panel.getObject((float) p.getX() - origin.x, (float) p.getY() - origin.y, chartProperties,
                panel.getBlock().prop, zoom);
    }

    /** Tooltip for the page point; null if none */
    String getTooltip(Point2D p, Mode mode, float zoom) {
        SBPanel panel = (SBPanel) getSelectedPanel(p);
        if (panel == null) {
            return null;
        }
        Point2D.Float origin = getPanelOrigin(panel, true, mode, 0f);
        // Uses the same offsetting as getObject, so a tooltip and a hit test at one point refer to
        // the same spot.
        return panel.getTooltip((float) p.getX() - origin.x, (float) p.getY() - origin.y, chartProperties,
                panel.getBlock().prop, zoom);
    }

    /** Page position of the panel showing the composite standard; null if not shown */
    Point2D getCmpStdOrigin(CompositeStandard cmpStd) {
        return getShownOrigin(cmpStd);
    }

    /** Page position of the panel showing the age curve; null if not shown */
    Point2D getAgeCurveOrigin(AgeCurve curve) {
        return getShownOrigin(curve);
    }

    /** Page position of the panel showing the scheme; null if not shown */
    Point2D getSchemeOrigin(IGDScheme scheme) {
        return getShownOrigin(scheme);
    }

    /**
     * Only the scheme block is searched. The origin is the panel's top with the header included,
     * in NORMAL mode.
     */
    private Point2D getShownOrigin(Object shown) {
        SchemeBlock block = getSchemeBlock();
        if (block == null) {
            return null;
        }
        SBPanel panel = block.getPanel(shown);
        return panel == null ? null : getPanelOrigin(panel, false, Mode.NORMAL, 0f);
    }

    /**
     * The well block as an HTML table: a depth column and the columns of its HTML panels, one row
     * per sample those panels show.
     */
    String writeHTML() {
        WellBlock block = getWellBlock();
        // With no well block the result is an empty page with an empty title.
        StringBuilder html = new StringBuilder("<html>\n<head><title>");
        if (block == null) {
            return html.append("</title></head>\n<body></body>\n</html>\n").toString();
        }
        html.append(escape(block.getTitle())).append("</title></head>\n<body>\n<h2>")
                .append(escape(block.getTitle())).append("</h2>\n<table border=\"1\" cellspacing=\"0\">\n");
        // Only panels that can write HTML become columns, kept in their left-to-right order.
        List<SBPanelHTML> panels = new LinkedList<SBPanelHTML>();
        for (SBPanel panel : block.panels) {
            if (panel instanceof SBPanelHTML) {
                panels.add((SBPanelHTML) panel);
            }
        }
        // Every HTML panel adds to one shared list, so there is a row for each sample any of them
        // shows; the list is not sorted here.
        LinkedList<Sample> samples = new LinkedList<Sample>();
        for (SBPanelHTML panel : panels) {
            panel.addSamples(samples, chartProperties);
        }
        // Three header rows follow: captions, then sub-captions, then sub-headers, and the depth
        // cell spans all three.
        html.append("<tr><th rowspan=\"3\">Depth (").append(block.prop.units == 'F' ? "ft" : "m").append(")</th>");
        for (SBPanelHTML panel : panels) {
            html.append("<th").append(panel.getColSpanAttribute()).append(">").append(escape(panel.getCaption())).append("</th>");
        }
        html.append("</tr>\n<tr>");
        for (SBPanelHTML panel : panels) {
            html.append(panel.getSubCaptionString());
        }
        html.append("</tr>\n<tr>");
        for (SBPanelHTML panel : panels) {
            html.append(panel.getSubHeaderString());
        }
        html.append("</tr>\n");
        for (int i = 0; i < samples.size(); i++) {
            // The depth is written in the block's units. Each panel writes its own cells for row i
            // and is given the whole sample list.
            html.append("<tr><td>").append(samples.get(i).toString(block.prop.units, false, false)).append("</td>");
            for (SBPanelHTML panel : panels) {
                html.append(panel.getRowString(samples, i, chartProperties));
            }
            html.append("</tr>\n");
        }
        return html.append("</table>\n</body>\n</html>\n").toString();
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The & is replaced first, so the & inside the new &lt; and &gt; is not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
