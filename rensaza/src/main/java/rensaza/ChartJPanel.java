/*
 * Draws a Chart in Swing by scaling the graphics so one chart unit (a page millimetre) becomes
 * zoom * PX_PER_MM pixels, and maps mouse points back through the same factor to ask the chart
 * what lies under them. As an Observer it runs chart.setData again when a shown object changes,
 * then resizes and repaints on the Swing event thread. As a Printable it recomputes the chart size
 * on every call, then either scales the whole chart onto one page or tiles it at full size over
 * columns and rows of pages. It also reads and writes lists of panel types through Lastval, and
 * works out default depth bounds and scales from sample depths.
 */
package rensaza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import model2.Lastval;
import model2.SBdb;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * Swing component that shows a {@link Chart} at a zoom, answers what lies under the mouse, and
 * prints the chart ({@link Printable}): on one page shrunk to fit, or at full size over as many
 * pages as it needs, the chart's depth range divided between the rows of pages.
 * It observes the model objects the chart shows and the chart's blocks, and redraws when they
 * change.
 */
public class ChartJPanel extends JPanel implements Observer, Printable {

    /** Screen pixels (1/72 inch) per page mm at zoom 1 */
    static final float PX_PER_MM = 72f / 25.4f;

    /** The chart shown; may be null */
    Chart chart;
    /** Zoom: 1 shows the chart at its printed size */
    float zoom = 1f;
    /** Undo of edits made on the chart */
    UndoManager undoManager = new UndoManager();
    /** Posts edits made on the chart to listeners */
    UndoableEditSupport undoSupport = new UndoableEditSupport();
    /** Whether printed pages carry a demonstration watermark */
    boolean watermark = false;
    /** Page format for printing */
    private PageFormat pf = null;
    /** Whether printing shrinks the chart onto one page */
    private boolean shrink = false;
    /** How the chart is drawn */
    private Chart.Mode mode = Chart.Mode.NORMAL;
    /** Whether the chart's data are being set after a change */
    private boolean updating = false;

    /**
     * The chart may be null; painting, lookups and chart properties then do nothing, the lookups
     * return null and print returns NO_SUCH_PAGE.
     */
    public ChartJPanel(Chart chart) {
        this.chart = chart;
        // The background is also the colour that setRubberBandMode XORs against, so rubber-band
        // lines toggle against exactly what is painted here.
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    /**
     * A panel for printing the chart.
     * @param shrink print the chart on one page, shrunk to fit
     */
    public ChartJPanel(Chart chart, PageFormat pf, boolean shrink) {
        // Shares the display setup; pf and shrink matter only when printing.
        this(chart);
        this.pf = pf;
        this.shrink = shrink;
    }

    /** Page format used for printing */
    PageFormat getPf() {
        return pf;
    }

    /** Sets the page format used for printing (from the print preview's page setup) */
    void setPf(PageFormat pf) {
        this.pf = pf;
    }

    /** Whether printing shrinks the chart onto one page */
    boolean isShrink() {
        return shrink;
    }

    /** Sets whether printing shrinks the chart onto one page (from the print preview) */
    void setShrink(boolean shrink) {
        this.shrink = shrink;
    }

    Chart.Mode getMode() {
        return mode;
    }

    /** Sets the zoom and the component's preferred size to fit the chart at that zoom */
    void setSize(float zoom) {
        // Only the preferred size changes, in pixels: mm size times zoom times PX_PER_MM, rounded
        // up so the last part pixel is not cut off. A 200 mm wide chart at zoom 1 gives 200 * 72 /
        // 25.4 ≈ 566.9, so 567 px. Callers must revalidate for an enclosing layout to pick this
        // up.
        this.zoom = zoom;
        if (chart != null) {
            // Must run before getWidth and getHeight so they reflect the chart's current blocks
            // and panels.
            chart.calcChartSize();
            setPreferredSize(new Dimension((int) Math.ceil(chart.getWidth() * zoom * PX_PER_MM),
                    (int) Math.ceil(chart.getHeight() * zoom * PX_PER_MM)));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (chart == null) {
            return;
        }
        // Works on a copy so the scale added here does not leak into the Graphics that Swing goes
        // on to use for borders and children.
        Graphics2D g2 = (Graphics2D) g.create();
        // At zoom 2, one chart mm becomes about 5.67 px.
        g2.scale(zoom * PX_PER_MM, zoom * PX_PER_MM);
        chart.draw(new SBGraphics(g2), mode);
        g2.dispose();
    }

    /** Page position (mm) of a point of this component */
    Point2D getPoint(Point p) {
        // The inverse of the paint scale: pixel x 567 at zoom 1 maps back to about 200 mm.
        return new Point2D.Float(p.x / (zoom * PX_PER_MM), p.y / (zoom * PX_PER_MM));
    }

    /** Point of this component at a page position (mm) */
    Point getPosition(Point2D p) {
        // A null position maps to the component's origin instead of failing.
        if (p == null) {
            return new Point(0, 0);
        }
        return new Point((int) Math.round(p.getX() * zoom * PX_PER_MM), (int) Math.round(p.getY() * zoom * PX_PER_MM));
    }

    /** The object drawn under the mouse; null if none */
    Object getObject(java.awt.event.MouseEvent evt) {
        if (chart == null) {
            return null;
        }
        // Converts the mouse pixel to page mm first, because the chart does its hit testing in mm.
        return chart.getObject(getPoint(evt.getPoint()), mode, zoom);
    }

    /** Tooltip for the point under the mouse; null if none */
    String getTooltip(java.awt.event.MouseEvent evt) {
        if (chart == null) {
            return null;
        }
        return chart.getTooltip(getPoint(evt.getPoint()), mode, zoom);
    }

    /**
     * Sets the graphics of this component to draw rubber-band lines in page mm, in XOR mode so
     * drawing a line twice removes it.
     * @return the transform to give back to {@link #clearRubberBandMode}
     */
    AffineTransform setRubberBandMode(Graphics g) {
        // Unlike paintComponent, this changes the caller's Graphics in place, so the caller must
        // hand the returned transform to clearRubberBandMode when done.
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform old = g2.getTransform();
        g2.scale(zoom * PX_PER_MM, zoom * PX_PER_MM);
        // A width-0 stroke draws the thinnest line the device allows; a width of 1 would become 1
        // mm wide after the scale.
        g2.setStroke(new java.awt.BasicStroke(0f));
        // Pixels XOR between the drawing colour and the background, so redrawing the same line
        // restores what was there without a repaint.
        g2.setXORMode(getBackground());
        return old;
    }

    /** Ends rubber-band drawing begun by {@link #setRubberBandMode} */
    void clearRubberBandMode(Graphics g, AffineTransform tf) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaintMode();
        g2.setTransform(tf);
    }

    /** Draws a line between page positions (in rubber-band mode) */
    void drawLine(Graphics g, Point2D.Float from, Point2D.Float to) {
        ((Graphics2D) g).draw(new Line2D.Float(from, to));
    }

    /**
     * Something the chart shows has changed: the data are set again (a block that reports a change
     * has already done so for its panel), the size worked out and the chart redrawn.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (chart == null) {
            return;
        }
        // setting data may load data whose owners notify again; those notices only redraw
        if (!(o instanceof ChartBlock) && !updating) {
            // The flag stops re-entry: notices raised on this thread while setData runs skip
            // straight to the redraw. It is cleared in finally so that a failed setData does not
            // block later updates.
            updating = true;
            try {
                chart.setData();
            } catch (SBException sbe) {
                // On any of these errors the message is shown and the redraw below is still
                // queued.
                SB.showStackError("Error updating chart", sbe);
            } catch (SQLException sql) {
                SB.showStackError("SQL Error updating chart", sql);
            } catch (IOException ioe) {
                SB.showStackError("I/O Error updating chart", ioe);
            } finally {
                updating = false;
            }
        }
        // The resize and repaint are queued so they run on the Swing event thread, whichever
        // thread sent the notice, and after setData has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // setSize recomputes the chart size, revalidate lets an enclosing scroll pane take
                // the new preferred size, and repaint draws it.
                setSize(zoom);
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Asks the user for the well block's depth range, scale and scale type, and redraws the chart
     * with them.
     */
    public void chartProperties() {
        // Only the well block's range and scale are edited; without a chart or a well block no
        // form is shown.
        WellBlock block = chart == null ? null : chart.getWellBlock();
        if (block == null) {
            return;
        }
        // Depths are held in metres; the form shows them in the block's units ('F' as ft, anything
        // else as m) with 2 decimals, and converts them back on OK.
        char units = block.prop.units;
        JTextField top = new JTextField(SB.floatString(SB.convFromM(block.getTopDepth(), units), 2).trim());
        JTextField base = new JTextField(SB.floatString(SB.convFromM(block.getBaseDepth(), units), 2).trim());
        // The scale is shown rounded to a whole number, e.g. 1000 for 1:1000.
        JTextField scale = new JTextField("" + Math.round(block.getScale()));
        JComboBox<BlockProperties.ScaleType> type = new JComboBox<BlockProperties.ScaleType>(
                new BlockProperties.ScaleType[]{BlockProperties.ScaleType.DEPTH, BlockProperties.ScaleType.TVD});
        type.setSelectedItem(block.prop.scaleType);
        JPanel form = new JPanel(new GridLayout(4, 2, 4, 4));
        form.add(new JLabel("Top (" + (units == 'F' ? "ft" : "m") + "):"));
        form.add(top);
        form.add(new JLabel("Base (" + (units == 'F' ? "ft" : "m") + "):"));
        form.add(base);
        form.add(new JLabel("Scale 1:"));
        form.add(scale);
        form.add(new JLabel("Depth scale:"));
        form.add(type);
        if (JOptionPane.showConfirmDialog(this, form, "Chart properties", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Both depths are converted to metres before the check below, so the order test works
            // the same in feet.
            float t = (float) SB.convToM(Double.parseDouble(top.getText().trim()), units);
            float b = (float) SB.convToM(Double.parseDouble(base.getText().trim()), units);
            float s = Float.parseFloat(scale.getText().trim());
            // A top of 1500 with a base of 1500 is refused because b <= t; nothing on the block
            // has changed at this point.
            if (b <= t || s <= 0) {
                JOptionPane.showMessageDialog(this, "The base must be below the top, and the scale above 0.",
                        "Chart properties", JOptionPane.WARNING_MESSAGE);
                return;
            }
            block.setTopDepth(t);
            block.setBaseDepth(b);
            block.setScale(s);
            block.prop.scaleType = (BlockProperties.ScaleType) type.getSelectedItem();
            // Rebuilds the chart's data from the new range, scale and scale type.
            chart.setData();
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Not a number: " + nfe.getMessage(), "Chart properties",
                    JOptionPane.WARNING_MESSAGE);
            return;
        } catch (SBException sbe) {
            SB.showStackError("Error setting chart properties", sbe);
        } catch (SQLException sql) {
            SB.showStackError("SQL Error setting chart properties", sql);
        } catch (IOException ioe) {
            SB.showStackError("I/O Error setting chart properties", ioe);
        }
        setSize(zoom);
        revalidate();
        repaint();
    }

    /**
     * Adds to the block the panels whose types are stored under the key (see
     * {@link #encodePanelTypes}), showing the interpretation given. Types the block cannot make
     * are skipped.
     */
    void decodePanelTypes(WellInterp wellInterp, WellBlock block, SBdb sbdb, String key) throws SQLException, SBException {
        // The stored text is the comma list written by encodePanelTypes; nothing stored, or an
        // empty text, adds no panels.
        String types = Lastval.getString(sbdb, key);
        if (types == null || types.isEmpty()) {
            return;
        }
        // createPanel runs with block.interp set to wellInterp when one is given; the block's own
        // interp is put back in finally, even if creation throws.
        WellInterp old = block.interp;
        if (wellInterp != null) {
            block.interp = wellInterp;
        }
        try {
            StringTokenizer tok = new StringTokenizer(types, ",");
            while (tok.hasMoreTokens()) {
                // Blank items, such as the gap in "11,,13", are skipped; a non-numeric item makes
                // Integer.parseInt throw NumberFormatException out of this method.
                String t = tok.nextToken().trim();
                if (t.isEmpty()) {
                    continue;
                }
                SBPanel panel = block.createPanel(Integer.parseInt(t), null);
                if (panel != null) {
                    block.addPanel(panel);
                }
            }
        } finally {
            block.interp = old;
        }
    }

    /**
     * Stores under the key the types of the block's panels that {@link WellBlock#createPanel}
     * makes, comma separated, e.g. "11,13,44".
     */
    void encodePanelTypes(WellBlock block, SBdb sbdb, String key) throws SQLException {
        // Panels of types that isStoredType rejects are left out, so decoding rebuilds only what
        // createPanel can make. A block with no such panels stores an empty text, which
        // decodePanelTypes reads as nothing to add.
        String types = "";
        for (SBPanel panel : block.panels) {
            int type = panel.getType();
            if (isStoredType(type)) {
                // The comma goes before every item but the first: types 11 then 13 give "11", then
                // "11,13".
                types += (types.isEmpty() ? "" : ",") + type;
            }
        }
        Lastval.putString(sbdb, key, types);
    }

    /** Whether {@link WellBlock#createPanel} makes panels of the type */
    static boolean isStoredType(int type) {
        // This list must hold the same types that createPanel accepts; a type made there but
        // missing here is dropped when panel types are stored.
        switch (type) {
            case SBdb.DTMICRO:
            case SBdb.DTNANNO:
            case SBdb.DTPALY:
            case SBdb.DTMACRO:
            case SBdb.DTCHRONO:
            case SBdb.DTBIOZONE:
            case SBdb.DTLITHOSTRAT:
            case SBdb.DTSEQUENCE:
            case WellBlock.TYPE_WELLVS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Top (or base) of a default depth range for samples between two depths: 20 m beyond the
     * outer sample, rounded outwards to 10 m (50 ft in feet); a top stays at or below 0 for samples
     * below the surface.
     */
    static double getDefaultDepthBound(boolean top, double topSampleDepth, double baseSampleDepth, char units) {
        // Depths are in metres; the rounding step is 10 m, or 50 ft expressed in metres for feet,
        // so bounds fall on round values in the unit shown.
        double step = SB.convToM(units == 'F' ? 50 : 10, units);
        if (top) {
            // In metres, a top sample at 1234 gives floor(1214 / 10) * 10 = 1210.
            double d = Math.floor((topSampleDepth - 20) / step) * step;
            // A top sample at 15 gives floor(-5 / 10) * 10 = -10, which is raised to 0; a top
            // sample already above 0 keeps its negative bound.
            return topSampleDepth >= 0 ? Math.max(0, d) : d;
        }
        // A base sample at 1987 gives ceil(2007 / 10) * 10 = 2010; the base is never clamped.
        return Math.ceil((baseSampleDepth + 20) / step) * step;
    }

    /**
     * Default scale for a depth range: the first usual scale (1:200, 1:500, 1:1000... in metres;
     * 1:240, 1:600, 1:1200... in feet) at which the range with its 20 m margins fits 300 mm of
     * page.
     */
    static double getDefaultScale(double topSampleDepth, double baseSampleDepth, char units) {
        // Candidate scale denominators, the most detailed first; the first one that fits is
        // returned.
        double[] scales = units == 'F' ? new double[]{240, 600, 1200, 2400, 6000, 12000, 24000, 60000}
                : new double[]{200, 500, 1000, 2000, 5000, 10000, 20000, 50000};
        // Adds 20 m above and below the samples; abs makes the order of the two depths irrelevant.
        double range = Math.abs(baseSampleDepth - topSampleDepth) + 40;
        for (double s : scales) {
            // range * 1000 / s is the page height in mm at 1:s. Samples from 1000 to 1300 give
            // range 340: at 1:1000 that is 340 mm, too tall, and at 1:2000 it is 170 mm, so 2000
            // is returned.
            if (range * 1000 / s <= 300) {
                return s;
            }
        }
        // A range too long even for the largest scale still gets the largest, and the chart is
        // then taller than 300 mm.
        return scales[scales.length - 1];
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        if (chart == null) {
            return NO_SUCH_PAGE;
        }
        // Recomputed on each call, so every page uses the chart's current layout.
        chart.calcChartSize();
        float w = chart.getWidth(), h = chart.getHeight();
        // Imageable sizes are in 1/72 inch; dividing by PX_PER_MM turns them into the chart's mm,
        // e.g. 468 pt becomes about 165.1 mm.
        float pageW = (float) pageFormat.getImageableWidth() / PX_PER_MM;
        float pageH = (float) pageFormat.getImageableHeight() / PX_PER_MM;
        // Page columns and rows needed to cover the chart at full size. The 0.001 keeps a chart
        // that fits to within rounding on fewer pages: w / pageW = 2.0004 gives 2 columns, while
        // 2.5 gives 3. Shrinking always uses one page.
        int cols = shrink ? 1 : Math.max(1, (int) Math.ceil(w / pageW - 0.001));
        int rows = shrink ? 1 : Math.max(1, (int) Math.ceil(h / pageH - 0.001));
        // Pages are numbered row by row; an index past the last tells the print system the job is
        // over.
        if (pageIndex >= cols * rows) {
            return NO_SUCH_PAGE;
        }
        // g2 moves the origin to the imageable corner and makes one unit one mm. page is a second
        // copy whose extra scale or shift and clip are dropped before the watermark is drawn on
        // g2.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2.scale(PX_PER_MM, PX_PER_MM);
        Graphics2D page = (Graphics2D) g2.create();
        if (shrink) {
            // Shrinks but never enlarges: the smaller of the two ratios, capped at 1. A 300 × 600
            // mm chart on a 165 × 250 mm area gives min(0.55, 0.417) = 0.417.
            float s = Math.min(1f, Math.min(pageW / w, pageH / h));
            page.scale(s, s);
            // The clip is in chart units after the scale, so nothing drawn outside the chart's own
            // extent reaches the page.
            page.clip(new Rectangle2D.Float(0, 0, w, h));
            chart.draw(new SBGraphics(page), mode);
        } else {
            // the chart at full size, in columns and rows of pages; each row of pages shows the
            // part of the blocks' depth range that falls on it
            int col = pageIndex % cols, row = pageIndex / cols;
            // Shifts the chart so that the tile's top-left corner lands on the page origin; the
            // clip is then given in chart mm as the tile's own rectangle.
            page.translate(-col * pageW, -row * pageH);
            page.clip(new Rectangle2D.Float(col * pageW, row * pageH, pageW, pageH));
            // With a 250 mm page height, row 1 passes the vertical span from 250 to 500 mm.
            chart.drawPart(new SBGraphics(page), mode, row * pageH, (row + 1) * pageH);
        }
        page.dispose();
        // Drawn on g2 after page is disposed, so it uses unshrunk page mm and sits over the centre
        // of every page.
        if (watermark) {
            g2.setColor(new Color(200, 200, 200, 120));
            // The font size is one eighth of the shorter page side in mm; deriveFont gives the
            // fractional size that the 1-point base font cannot hold.
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(Math.min(pageW, pageH) / 8f));
            // Turns the text 45° counter-clockwise about the centre of the page.
            g2.rotate(-Math.PI / 4, pageW / 2f, pageH / 2f);
            String text = "DEMONSTRATION";
            // The text is measured so it can be centred on the page's middle point.
            float tw = (float) g2.getFont().getStringBounds(text, g2.getFontRenderContext()).getWidth();
            g2.drawString(text, pageW / 2f - tw / 2f, pageH / 2f);
        }
        g2.dispose();
        return PAGE_EXISTS;
    }
}
