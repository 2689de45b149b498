/*
 * Prints the occurrence images of a well's analyses as pages of headed image grids. layout reads
 * each analysis, turns occurrences that have image sets into captioned cells, groups them into
 * heading and row items, and splits the items into pages. The result is kept until setProperties
 * clears it or the page format changes. getNumPages and print both call layout first, so either
 * may be called first. print draws a title line with the page number and then the items of the
 * requested page, reading images lazily into a cache that also remembers failed reads.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model2.ImageSet;
import model2.SBImage;
import model2.Smpdtl;
import model2.TaxonOcc;
import model2.Well;

/**
 * The images of the occurrences of some analyses of a well, printed as a gallery: for each
 * analysis a heading (sample, and suite if wanted), then its occurrences' images in rows, each
 * captioned with the taxon (with its category if wanted) and the occurrence's comment if wanted.
 * Each occurrence gives its first image, or every image of its set.
 */
public class ImageGallery implements SBPrint {

    private final List<Smpdtl> smpdtls;
    private final Well well;

    /** Size of the images: 'S', 'M' or 'L' */
    private char size = 'M';
    /** Every image of an occurrence's set, not only the first */
    private boolean wholeSet = false;
    /** Occurrence comments under the images */
    private boolean occComments = false;
    /** Suite of the analysis in its heading */
    private boolean suite = true;
    /** Category with the taxon name */
    private boolean cat = false;

    /** The items laid out for the page format last asked for, null until laid out */
    private List<Item> items = null;
    /**
     * Page format the items were laid out for, compared through LoggingSheet.samePage.
     */
    private PageFormat itemsFormat = null;
    /** First item of each page */
    private List<Integer> pageStarts = null;
    /** The images already read */
    private final Map<SBImage, Image> images = new HashMap<SBImage, Image>();

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 8);
    private static final Font HEADING_FONT = new Font("SansSerif", Font.BOLD, 10);

    /**
     * @param smpdtls the analyses, in the order printed
     * @param well their well
     */
    public ImageGallery(List<Smpdtl> smpdtls, Well well) {
        // Copied so that later changes to the caller's list do not alter a layout already made.
        this.smpdtls = new ArrayList<Smpdtl>(smpdtls);
        this.well = well;
    }

    /**
     * Sets what the gallery shows and how.
     * @param size size of the images: 'S', 'M' or 'L'
     * @param wholeSet every image of an occurrence's set, not only the first
     * @param occComments occurrence comments under the images
     * @param suite suite of the analysis in its heading
     * @param cat category with the taxon name
     */
    void setProperties(char size, boolean wholeSet, boolean occComments, boolean suite, boolean cat) {
        // Upper-cased so 's', 'm' and 'l' also work; any other letter gets the medium width in
        // getCellWidth.
        this.size = Character.toUpperCase(size);
        this.wholeSet = wholeSet;
        this.occComments = occComments;
        this.suite = suite;
        this.cat = cat;
        // Dropping the items forces the next getNumPages or print to lay out again with the new
        // options.
        items = null;
    }

    @Override
    public int getNumPages(PageFormat pf) {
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
        FontMetrics fm = g.getFontMetrics(FONT);
        FontMetrics hm = g.getFontMetrics(HEADING_FONT);
        float x = (float) pf.getImageableX();
        float y = (float) pf.getImageableY();
        float width = (float) pf.getImageableWidth();

        g.setColor(Color.BLACK);
        g.setFont(HEADING_FONT);
        g.drawString("Image gallery - " + well.getWellName() + " (" + well.getWellCode() + ")", x, y + hm.getAscent());
        g.setFont(FONT);
        String pageText = "Page " + (page + 1) + " of " + pageStarts.size();
        // The page number is right-aligned on the same baseline as the title.
        g.drawString(pageText, x + width - fm.stringWidth(pageText), y + hm.getAscent());
        // The title band is two heading lines tall, the same height layout takes off each page.
        y += getTitleHeight(hm);

        float cellWidth = getCellWidth();
        // Image boxes are 4:3; a medium cell, for example, is 150 wide and 112.5 high.
        float imageHeight = cellWidth * 0.75f;
        // A page's items run up to the next page's first item, or to the end of the list on the
        // last page.
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : items.size();
        for (int i = pageStarts.get(page); i < end; i++) {
            Item item = items.get(i);
            if (item.heading != null) {
                g.setFont(HEADING_FONT);
                // Drawn 4 points down inside the heading's band, which layout made 8 points taller
                // than a heading line.
                g.drawString(item.heading, x, y + hm.getAscent() + 4);
                g.setFont(FONT);
            } else {
                float cx = x;
                for (Cell cell : item.cells) {
                    // Leaves a 2-point margin on every side of the cell.
                    drawImage(g, cell.image, cx + 2, y + 2, cellWidth - 4, imageHeight - 4);
                    // The caption baseline sits just under the image box, with the comment one
                    // line lower; both fit within the row height that layout reserved.
                    float ty = y + imageHeight + fm.getAscent();
                    drawClipped(g, cell.caption, cx + 2, ty, cellWidth - 4, fm);
                    if (occComments && cell.comment != null) {
                        drawClipped(g, cell.comment, cx + 2, ty + fm.getHeight(), cellWidth - 4, fm);
                    }
                    cx += cellWidth;
                }
            }
            // Advancing by each item's own height keeps the drawing in step with the page breaks
            // worked out in layout.
            y += item.height;
        }
    }

    /** Draws the image scaled to fit the box, keeping its proportions, or a note when unreadable */
    private void drawImage(Graphics2D g, SBImage sbImage, float x, float y, float w, float h) {
        Image image = images.get(sbImage);
        // containsKey tells a cached null, meaning a failed read, apart from an image not yet
        // tried, so a failing image is read only once.
        if (image == null && !images.containsKey(sbImage)) {
            try {
                // A read failure is printed and cached as null, and the box then shows a note
                // instead of stopping the print.
                image = sbImage.getImage().getImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            images.put(sbImage, image);
        }
        g.setColor(Color.LIGHT_GRAY);
        g.drawRect((int) x, (int) y, (int) w, (int) h);
        g.setColor(Color.BLACK);
        // A zero or negative size also counts as unreadable; AWT returns -1 while an image's size
        // is not yet known.
        if (image == null || image.getWidth(null) <= 0 || image.getHeight(null) <= 0) {
            g.drawString("(image not read)", x + 4, y + h / 2);
            return;
        }
        // Scales by the tighter of the two ratios and centres the result. For example, a 400x200
        // image in a 146x108.5 box gets min(0.365, 0.5425) = 0.365, so it is drawn 146x73, 17.75
        // points down from the top of the box.
        float scale = Math.min(w / image.getWidth(null), h / image.getHeight(null));
        int iw = Math.round(image.getWidth(null) * scale);
        int ih = Math.round(image.getHeight(null) * scale);
        g.drawImage(image, Math.round(x + (w - iw) / 2), Math.round(y + (h - ih) / 2), iw, ih, null);
    }

    private static void drawClipped(Graphics2D g, String text, float x, float baseline, float width, FontMetrics fm) {
        // Draws on a copy of the graphics so the clip does not stay on g; text wider than the cell
        // is cut off at the cell's edge.
        Graphics2D clip = (Graphics2D) g.create();
        clip.clipRect((int) x, (int) (baseline - fm.getAscent()), (int) width, fm.getHeight());
        clip.drawString(text, x, baseline);
        clip.dispose();
    }

    /** @return width of an image cell, points */
    private float getCellWidth() {
        // Cell widths are in points and include the 2-point margins.
        switch (size) {
            case 'S':
                return 100f;
            case 'L':
                return 220f;
            default:
                return 150f;
        }
    }

    private static float getTitleHeight(FontMetrics hm) {
        return hm.getHeight() * 2f;
    }

    /**
     * Lays the headings and rows of images out and divides them into pages, once per page format
     * and properties.
     */
    private void layout(PageFormat pf) {
        // Reuses the layout while the options are unchanged and the page format is the same.
        if (items != null && LoggingSheet.samePage(pf, itemsFormat)) {
            return;
        }
        itemsFormat = pf;
        items = new ArrayList<Item>();
        // A 1x1 image supplies font metrics for measuring heights, because the printer's graphics
        // are not available here.
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = scratch.getFontMetrics(FONT);
        FontMetrics hm = scratch.getFontMetrics(HEADING_FONT);
        scratch.dispose();

        float cellWidth = getCellWidth();
        // Fits as many whole cells as the width allows, but at least one; a 468-point-wide page
        // with medium cells fits 3.
        int perRow = Math.max(1, (int) (pf.getImageableWidth() / cellWidth));
        // The image box, plus one caption line (two when comments are shown), plus 6 points.
        float rowHeight = cellWidth * 0.75f + fm.getHeight() * (occComments ? 2 : 1) + 6;
        char units = well.getWellUnits();
        for (Smpdtl smpdtl : smpdtls) {
            List<Cell> cells = new ArrayList<Cell>();
            try {
                // Each analysis is loaded on its own. If any step fails, the cells built so far
                // are kept and the error is only printed.
                smpdtl.load(well.getWellID());
                for (TaxonOcc occ : smpdtl.getOccur()) {
                    if (!occ.hasImageSet()) {
                        continue;
                    }
                    ImageSet set = occ.getImageSet();
                    // Only the first image is used unless wholeSet is on, and captions are
                    // numbered only when more than one image is shown.
                    int n = wholeSet ? set.getSize() : 1;
                    String caption = occ.getTaxon().toString(false, cat)
                            + (occ.getAllQualifiers().isEmpty() ? "" : " " + occ.getAllQualifiers());
                    for (int i = 0; i < n; i++) {
                        cells.add(new Cell(set.getImage(i), n > 1 ? caption + " (" + (i + 1) + ")" : caption,
                                occ.getComment()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cells.isEmpty()) {
                // An analysis with no images gets no heading either.
                continue;
            }
            Item heading = new Item(hm.getHeight() + 8);
            heading.heading = smpdtl.getSample().toString(units) + (suite ? "    " + smpdtl.getHeader().toString() : "");
            items.add(heading);
            for (int i = 0; i < cells.size(); i += perRow) {
                Item row = new Item(rowHeight);
                row.cells = cells.subList(i, Math.min(cells.size(), i + perRow));
                items.add(row);
            }
        }

        // pages: a heading goes to the next page with the first row of images under it
        pageStarts = new ArrayList<Integer>();
        pageStarts.add(0);
        float space = (float) pf.getImageableHeight() - getTitleHeight(hm);
        float used = 0;
        for (int i = 0; i < items.size(); i++) {
            float height = items.get(i).height;
            // A heading is measured together with the row after it. For example, with 700 points
            // of space and 650 used, a 20-point heading over a 130-point row counts as 150, so the
            // heading starts the next page.
            if (items.get(i).heading != null && i + 1 < items.size()) {
                height += items.get(i + 1).height;
            }
            // The used > 0 check puts an item taller than the page on a page of its own instead of
            // opening empty pages before it.
            if (used + height > space && used > 0) {
                pageStarts.add(i);
                used = 0;
            }
            // Only this item's own height is counted here; the following row adds its height on
            // its own turn.
            used += items.get(i).height;
        }
    }

    /** An image with its captions */
    private static class Cell {

        final SBImage image;
        final String caption;
        final String comment;

        Cell(SBImage image, String caption, String comment) {
            this.image = image;
            this.caption = caption;
            this.comment = comment;
        }
    }

    /** A heading or a row of images */
    private static class Item {

        /**
         * Vertical space the item takes on the page, in points.
         */
        final float height;
        String heading = null;
        List<Cell> cells = new ArrayList<Cell>();

        Item(float height) {
            this.height = height;
        }
    }
}
