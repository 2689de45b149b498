/*
 * Prints a sheet of an analysis as pages. layout builds a list of Row objects once for each
 * printable area and set of properties, then splits the list into pages by height and pads the
 * last page with blank ruled rows. getNumPages and print both call layout first, so either can
 * come first; setBSComment and setProperties drop the rows so that the next call lays them out
 * again. print draws the same heading on every page, then the rows from pageStarts for that page,
 * using the line height and column edges that layout used.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model2.AbnScheme;
import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Userdef;
import model2.Well;

import util.SB;
import util.SBException;

/**
 * A logging sheet of an analysis, printed for recording counts at the microscope: a heading with
 * the well, sample, suite and who printed it, then one ruled row per occurrence already recorded
 * (taxon, specimen type, qualifiers, count or abundance, comments, image), the totals, the
 * biostratigraphic comment of the analysis and empty ruled rows for further taxa to the foot of
 * the last page.
 */
public class LoggingSheet implements SBPrint {

    private final Well well;
    private final Smpdtl smpdtl;
    private final Userdef user;
    /**
     * Units for the sample depth in the heading line.
     */
    private final char units;
    /**
     * Null when the suite header has no abundance scheme; the heading then prints "none", and
     * semi-quantitative cells are asked for with null.
     */
    private final AbnScheme abnScheme;
    /**
     * Printed only when bsComments is set and the text is not blank.
     */
    private String bsComment = null;

    /** Well code in the heading instead of the well name */
    private boolean wellCode = false;
    /** Occurrence comments printed */
    private boolean comments = true;
    /** First image of an occurrence printed */
    private boolean images = false;
    /** Species names in italics */
    private boolean italics = true;
    /**
     * Chooses an 8 point font instead of 10 point, which changes line height and so pagination.
     */
    private boolean smallFont = true;
    /** Names without author */
    private boolean binomial = false;
    /** Order of the occurrences: an index of Smpdtl.SortOrder */
    private int sort = 3;
    /** Biostratigraphic comment printed */
    private boolean bsComments = false;
    /** Abundance classes printed instead of counts */
    private boolean semiQuant = false;
    /** Specimen type column printed */
    private boolean specType = true;

    /** The rows laid out for the page format last asked for, null until laid out */
    private List<Row> rows = null;
    /**
     * Page format the rows were laid out for. It is compared by printable area, so a new
     * PageFormat object with the same area reuses the layout.
     */
    private PageFormat rowsFormat = null;
    /** First row of each page */
    private List<Integer> pageStarts = null;
    /** Height of a line of text in the layout */
    private float layoutLine = 12f;
    /** The first images of the occurrences, once read */
    private final Map<TaxonOcc, Image> occImages = new HashMap<TaxonOcc, Image>();

    private static final int HEADING_LINES = 5;
    /**
     * Minimum height of a row holding an image; the image column is 1.5 times this, 54.
     */
    private static final float IMAGE_HEIGHT = 36f;

    /**
     * @param well the well of the analysis
     * @param smpdtl the analysis, whose occurrences are loaded here
     * @param user the user printing the sheet
     * @param units depth units
     */
    public LoggingSheet(Well well, Smpdtl smpdtl, Userdef user, char units) throws SQLException, SBException {
        this.well = well;
        this.smpdtl = smpdtl;
        this.user = user;
        this.units = units;
        // Occurrences are loaded here, so layout can read them later without further database
        // calls; a failure stops construction.
        smpdtl.load(well.getWellID());
        SBdb db = smpdtl.getDatabase();
        // A scheme id of 0 or less means no scheme.
        abnScheme = smpdtl.getHeader().getAbnSchID() > 0 ? db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), false) : null;
    }

    /**
     * Sets the biostratigraphic comment of the analysis.
     */
    void setBSComment(String comment) {
        bsComment = comment;
        // Clearing the rows forces a new layout on the next getNumPages or print.
        rows = null;
    }

    /**
     * Sets what the sheet shows and how.
     * @param sort order of the occurrences: 0 genus, 1 category, 2 alpha code, 3 abundance
     */
    void setProperties(boolean wellCode, boolean comments, boolean images, boolean italics, boolean smallFont,
            boolean binomial, int sort, boolean bsComments, boolean semiQuant, boolean specType) {
        this.wellCode = wellCode;
        this.comments = comments;
        this.images = images;
        this.italics = italics;
        this.smallFont = smallFont;
        this.binomial = binomial;
        this.sort = sort;
        this.bsComments = bsComments;
        this.semiQuant = semiQuant;
        this.specType = specType;
        rows = null;
    }

    @Override
    public int getNumPages(PageFormat pf) {
        // Lays out only when needed, so getNumPages may come before or after print.
        layout(pf);
        return pageStarts.size();
    }

    @Override
    public void print(Graphics2D g, PageFormat pf, int page) {
        layout(pf);
        // A page outside the range draws nothing.
        if (page < 0 || page >= pageStarts.size()) {
            return;
        }
        Font font = getFont();
        Font bold = font.deriveFont(Font.BOLD);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        // The line height is taken from the layout rather than from g, so the rows drawn match the
        // page breaks computed in layout.
        float line = layoutLine;
        float x = (float) pf.getImageableX();
        float y = (float) pf.getImageableY();
        float width = (float) pf.getImageableWidth();
        float[] columns = getColumns(x, width);

        // heading
        g.setColor(Color.BLACK);
        g.setFont(bold.deriveFont(font.getSize2D() + 2f));
        g.drawString("Logging sheet", x, y + fm.getAscent() + 2);
        g.setFont(font);
        String pageText = "Page " + (page + 1) + " of " + pageStarts.size();
        // Page text is right-aligned on the same baseline as the title.
        g.drawString(pageText, x + width - fm.stringWidth(pageText), y + fm.getAscent() + 2);
        y += line * 1.5f;
        String wellText = wellCode ? well.getWellCode() : well.getWellName();
        g.drawString("Well: " + wellText + "    Sample: " + smpdtl.getSample().toString(units)
                + "    Suite: " + smpdtl.getHeader().toString(), x, y + fm.getAscent());
        y += line;
        g.drawString("Printed by " + (user != null ? user.getName() : "") + " on " + SB.df.format(new Date())
                + "    Abundance scheme: " + (abnScheme != null ? abnScheme.getName() : "none"), x, y + fm.getAscent());
        y += line * 1.5f;
        g.setFont(bold);
        String[] titles = getColumnTitles();
        for (int i = 0; i < titles.length; i++) {
            // columns has one more entry than titles, so each cell width is the next edge minus
            // this edge.
            drawCell(g, titles[i], null, columns[i], y + fm.getAscent(), columns[i + 1] - columns[i], line);
        }
        g.drawLine((int) x, (int) (y + line), (int) (x + width), (int) (y + line));
        y += line;
        g.setFont(font);

        // rows
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : rows.size();
        for (int r = pageStarts.get(page); r < end; r++) {
            Row row = rows.get(r);
            // A text row runs across the whole sheet and gets no rule under it.
            if (row.text != null) {
                g.setFont(row.bold ? bold : font);
                g.drawString(row.text, x, y + fm.getAscent());
                g.setFont(font);
            } else {
                for (int i = 0; i < row.cells.length; i++) {
                    // Cell 0 is null when the name is attributed text, so the name is drawn
                    // instead. Blank padding rows have only null cells and get just the rule.
                    if (row.cells[i] != null || (i == 0 && row.name != null)) {
                        drawCell(g, row.cells[i], i == 0 ? row.name : null, columns[i], y + fm.getAscent(),
                                columns[i + 1] - columns[i], row.height);
                    }
                }
                if (row.image != null) {
                    int w = row.image.getWidth(null);
                    int h = row.image.getHeight(null);
                    if (w > 0 && h > 0) {
                        // The image fills the last column, scaled to fit both width and height
                        // less 2 pixels. For example, 200×100 in a 54-wide, 36-high cell gives
                        // min(52/200, 34/100) = 0.26, so it is drawn 52×26.
                        float cellWidth = columns[columns.length - 1] - columns[columns.length - 2];
                        float scale = Math.min((cellWidth - 2) / w, (row.height - 2) / h);
                        g.drawImage(row.image, (int) columns[columns.length - 2] + 1, (int) y + 1,
                                Math.round(w * scale), Math.round(h * scale), null);
                    }
                }
                g.setColor(Color.LIGHT_GRAY);
                g.drawLine((int) x, (int) (y + row.height), (int) (x + width), (int) (y + row.height));
                g.setColor(Color.BLACK);
            }
            y += row.height;
        }
    }

    /** Draws a cell's text (or attributed text) clipped to the cell */
    private static void drawCell(Graphics2D g, String text, AttributedString name, float x, float baseline,
            float width, float height) {
        Graphics2D cell = (Graphics2D) g.create();
        // The clip ends 2 pixels short of the next column so text does not run into it; it spans a
        // row height above and below the baseline.
        cell.clipRect((int) x, (int) (baseline - height), (int) width - 2, (int) (height * 2));
        if (name != null) {
            cell.drawString(name.getIterator(), x, baseline);
        } else if (text != null) {
            cell.drawString(text, x, baseline);
        }
        cell.dispose();
    }

    private Font getFont() {
        return new Font("SansSerif", Font.PLAIN, smallFont ? 8 : 10);
    }

    private static float lineHeight(FontMetrics fm) {
        // Three extra points separate one ruled row from the next.
        return fm.getHeight() + 3;
    }

    private String[] getColumnTitles() {
        List<String> titles = new ArrayList<String>();
        titles.add("Taxon");
        if (specType) {
            titles.add("Type");
        }
        titles.add("Qualifiers");
        titles.add(semiQuant ? "Abundance" : "Count");
        if (comments) {
            titles.add("Comments");
        }
        if (images) {
            titles.add("Image");
        }
        return titles.toArray(new String[titles.size()]);
    }

    /** @return the left edge of each column, then the right edge of the last */
    private float[] getColumns(float left, float width) {
        // Widths go in the same order as getColumnTitles: taxon, type, qualifiers, count,
        // comments, image.
        List<Float> widths = new ArrayList<Float>();
        float fixed = 0;
        if (specType) {
            widths.add(60f);
            fixed += 60f;
        }
        widths.add(55f);
        widths.add(55f);
        fixed += 110f;
        if (comments) {
            widths.add(width * 0.25f);
            fixed += width * 0.25f;
        }
        if (images) {
            widths.add(IMAGE_HEIGHT * 1.5f);
            fixed += IMAGE_HEIGHT * 1.5f;
        }
        // The taxon column takes what is left, but never less than 80. For example, width 500 with
        // type and comments gives 60+110+125 = 295 fixed and a taxon width of 205. On a narrow
        // page the 80 minimum can carry the last edge past left + width.
        widths.add(0, Math.max(80f, width - fixed));
        float[] edges = new float[widths.size() + 1];
        edges[0] = left;
        for (int i = 0; i < widths.size(); i++) {
            edges[i + 1] = edges[i] + widths.get(i);
        }
        return edges;
    }

    /**
     * Lays the rows out and divides them into pages, once per page format and properties.
     */
    private void layout(PageFormat pf) {
        if (rows != null && samePage(pf, rowsFormat)) {
            return;
        }
        rowsFormat = pf;
        rows = new ArrayList<Row>();
        Font font = getFont();
        // A 1×1 image supplies font metrics before any printer graphics are at hand.
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = scratch.getFontMetrics(font);
        scratch.dispose();
        float line = lineHeight(fm);
        // Kept for print, which draws every line at this height.
        layoutLine = line;

        for (TaxonOcc occ : getOccurrences()) {
            Row row = new Row(line);
            List<String> cells = new ArrayList<String>();
            Taxon taxon = occ.getTaxon();
            // In italics the name goes in an attributed string with the sheet's font family and
            // size, and cell 0 is left null for it.
            if (italics) {
                row.name = taxon.toAttributedString(!binomial, false);
                row.name.addAttribute(TextAttribute.FAMILY, font.getFamily());
                row.name.addAttribute(TextAttribute.SIZE, font.getSize2D());
                cells.add(null);
            } else {
                cells.add(taxon.toString(!binomial, false));
            }
            if (specType) {
                try {
                    // A type of 0 prints empty; if the type's name cannot be read, its number is
                    // printed after "#".
                    cells.add(occ.getSpecType() > 0 ? occ.getSpecTypeString() : "");
                } catch (SQLException sql) {
                    cells.add("#" + occ.getSpecType());
                }
            }
            // "Mkr" is added for markers, with a space only after existing qualifiers: "cf."
            // becomes "cf. Mkr", and nothing becomes "Mkr".
            cells.add(occ.getAllQualifiers() + (occ.isMarker() ? (occ.getAllQualifiers().isEmpty() ? "" : " ") + "Mkr" : ""));
            if (semiQuant) {
                cells.add(occ.getSubAbund(abnScheme));
            } else {
                // A counted occurrence shows its count; otherwise its abundance text is shown.
                cells.add(occ.getTotalCount() > 0 ? occ.toAbnString() : occ.getSubAbund(true));
            }
            if (comments) {
                cells.add(occ.getComment() != null ? occ.getComment() : "");
            }
            if (images) {
                cells.add(null);
                try {
                    // Each occurrence's image is read at most once, since occImages outlives
                    // relayouts. A row with an image is at least 36 high.
                    if (occ.hasImageSet()) {
                        row.image = occImages.get(occ);
                        if (row.image == null) {
                            row.image = occ.getImage().getImage().getImage();
                            occImages.put(occ, row.image);
                        }
                        row.height = Math.max(line, IMAGE_HEIGHT);
                    }
                } catch (Exception e) {
                    // If anything fails while reading the image, the image cell shows text
                    // instead.
                    cells.set(cells.size() - 1, "(image not read)");
                }
            }
            row.cells = cells.toArray(new String[cells.size()]);
            rows.add(row);
        }

        // A blank row separates the occurrences from the totals.
        rows.add(new Row(line));
        Row totals = new Row(line);
        totals.text = "Taxa: " + smpdtl.getOccur().size() + "    Total count: " + smpdtl.getTotalCount()
                + (smpdtl.getBarren() ? "    Barren" : "");
        totals.bold = true;
        rows.add(totals);
        if (bsComments && bsComment != null && !bsComment.trim().isEmpty()) {
            rows.add(new Row(line));
            Row heading = new Row(line);
            heading.text = "Biostratigraphic comment:";
            heading.bold = true;
            rows.add(heading);
            // Comment lines are wrapped to the full printable width, not to a column.
            for (String text : wrap(bsComment, fm, (float) pf.getImageableWidth())) {
                Row row = new Row(line);
                row.text = text;
                rows.add(row);
            }
        }

        // pages: the heading takes HEADING_LINES lines of each page
        pageStarts = new ArrayList<Integer>();
        // Space for rows on each page. For example, 700 high with 14-point lines leaves 700 − 70 =
        // 630.
        float space = (float) pf.getImageableHeight() - HEADING_LINES * line;
        float used = 0;
        pageStarts.add(0);
        for (int r = 0; r < rows.size(); r++) {
            // A page is started only once something is on it, so a row taller than the space still
            // gets placed rather than giving an empty page.
            if (used + rows.get(r).height > space && used > 0) {
                pageStarts.add(r);
                used = 0;
            }
            used += rows.get(r).height;
        }
        // empty ruled rows for further taxa to the foot of the last page
        while (used + line <= space) {
            Row row = new Row(line);
            // All cells are null, so print draws only the light rule for these rows.
            row.cells = new String[getColumnTitles().length];
            rows.add(row);
            used += line;
        }
    }

    /** @return true when both page formats have the same printable area */
    static boolean samePage(PageFormat a, PageFormat b) {
        // A null never matches, so the first layout always runs.
        return a != null && b != null && a.getImageableX() == b.getImageableX() && a.getImageableY() == b.getImageableY()
                && a.getImageableWidth() == b.getImageableWidth() && a.getImageableHeight() == b.getImageableHeight();
    }

    /** @return the occurrences in the order chosen, leaving the analysis in its own order */
    private List<TaxonOcc> getOccurrences() {
        List<TaxonOcc> list;
        // A sort index outside SortOrder gives the analysis' own order.
        if (sort >= 0 && sort < Smpdtl.SortOrder.values().length) {
            list = new ArrayList<TaxonOcc>(smpdtl.getOccurSorted(Smpdtl.SortOrder.values()[sort]));
            smpdtl.getOccur();
        } else {
            list = new ArrayList<TaxonOcc>(smpdtl.getOccur());
        }
        return list;
    }

    /**
     * @return the text broken into lines no wider than the width, at spaces where it can be
     */
    static List<String> wrap(String text, FontMetrics fm, float width) {
        List<String> lines = new ArrayList<String>();
        // Each newline starts a new paragraph, and an empty paragraph gives an empty line.
        for (String paragraph : text.split("\n")) {
            String current = "";
            for (String word : paragraph.split(" ")) {
                String next = current.isEmpty() ? word : current + " " + word;
                // A word wider than the width on its own is kept whole on its own line, because
                // current is then empty.
                if (fm.stringWidth(next) > width && !current.isEmpty()) {
                    lines.add(current);
                    current = word;
                } else {
                    current = next;
                }
            }
            lines.add(current);
        }
        return lines;
    }

    /**
     * A row of the sheet: the cells of an occurrence (the name may be attributed text), or a line
     * of text across the sheet.
     */
    private static class Row {

        /**
         * Height in points; most rows use the layout line, and rows with images use more.
         */
        float height;
        /**
         * An empty array by default, so text rows and separators draw no cells.
         */
        String[] cells = new String[0];
        AttributedString name = null;
        Image image = null;
        String text = null;
        boolean bold = false;

        Row(float height) {
            this.height = height;
        }
    }
}
