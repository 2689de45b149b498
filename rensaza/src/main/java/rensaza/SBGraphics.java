/*
 * Draws chart elements in page millimetres on a wrapped Graphics2D: lines, shapes, fills, images,
 * wavy unconformity paths, and text that is single, shortened, vertical or word-wrapped. The
 * constructor fixes the rendering hints, a thin black stroke and the clip already in force. Every
 * later clip is intersected with that starting clip, so a clip set here stays within the area the
 * caller handed over. Fill helpers that take a colour restore the current colour afterwards, while
 * setColor, setStroke and setFont change state for all later calls. The text fitting in fitString,
 * wrap and firstLine measures with the current font, so the font must be set before a string is
 * fitted or boxed.
 */
package rensaza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Thin drawing wrapper over a Graphics2D whose user space is the chart page in millimetres. All
 * positions, lengths, stroke widths and font sizes are floats in those units. Text drawn
 * vertically reads upwards from its start point, with its baseline at the given x and the letters
 * on the left of it.
 */
public class SBGraphics {

    /** Alignment of a string within a width: centred */
    static final int CENTRE = 0;
    /** Alignment of a string within a width: from the left */
    static final int LEFT = 1;
    /** Alignment of a string within a width: to the right */
    static final int RIGHT = 2;

    /** Wavelength of an unconformity line, in mm */
    private static final float UNCONF_WAVE = 1.5f;
    /** Amplitude of an unconformity line, in mm */
    private static final float UNCONF_HEIGHT = 0.5f;
    /** Render context for measuring text without a graphics */
    private static final FontRenderContext MEASURE_FRC = new FontRenderContext(null, true, true);

    private final Graphics2D g;
    /** Clip in force when this wrapper was made; setClip(null) returns to it */
    private final Shape baseClip;
    /** Last BasicStroke set, returned by getStroke while another kind of stroke is in use */
    private BasicStroke basicStroke = new BasicStroke(0.1f);

    SBGraphics(Graphics2D g) {
        this.g = g;
        // Read before any clip is set here, so this is the caller's clip. It may be null, meaning
        // no limit.
        this.baseClip = g.getClip();
        // Antialiasing, fractional metrics and pure stroke control keep sub-millimetre lines and
        // text at their exact fractional positions instead of snapping them to device pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Starts with a 0.1 mm line, also held in basicStroke, so getStroke has a plain stroke to
        // report.
        g.setStroke(basicStroke);
        g.setColor(Color.BLACK);
    }

    /** The wrapped graphics, in page mm */
    Graphics2D getGraphics() {
        return g;
    }

    /** Whether any part of the rectangle lies inside the area being drawn (the clip) */
    boolean isVisible(float x, float y, float w, float h) {
        // Tests only against the clip's bounding box, so a rectangle inside that box but outside a
        // non-rectangular clip still counts as visible.
        Shape clip = g.getClip();
        if (clip == null) {
            return true;
        }
        // Negative widths and heights are turned round, and a zero size becomes 0.001 mm so that a
        // horizontal or vertical line can still intersect.
        Rectangle2D r = new Rectangle2D.Float(Math.min(x, x + w), Math.min(y, y + h),
                Math.max(Math.abs(w), 0.001f), Math.max(Math.abs(h), 0.001f));
        return clip.getBounds2D().intersects(r);
    }

    // ------------------------------------------------------------------ colour

    void setColor(Color c) {
        g.setColor(c);
    }

    Color getColor() {
        return g.getColor();
    }

    /** Sets black or white, whichever stands out better on the given colour */
    void setColorContrasting(Color background) {
        if (background == null) {
            g.setColor(Color.BLACK);
            return;
        }
        // Weighted luminance runs from 0 to 255. Pure blue (0, 0, 255) gives about 29 and gets
        // white; yellow (255, 255, 0) gives about 226 and gets black.
        double lum = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
        g.setColor(lum < 128 ? Color.WHITE : Color.BLACK);
    }

    // ------------------------------------------------------------------ strokes

    /** Solid line of the given width */
    void setStroke(float width) {
        setStroke(new BasicStroke(width));
    }

    /** Solid line of the given width, end caps and joins (BasicStroke constants) */
    void setStroke(float width, int cap, int join) {
        setStroke(new BasicStroke(width, cap, join));
    }

    /** Any stroke, e.g. a stroke that draws text along a path */
    void setStroke(Stroke stroke) {
        // Only plain strokes are remembered, so getStroke can still report a BasicStroke while a
        // special stroke is in use.
        if (stroke instanceof BasicStroke) {
            basicStroke = (BasicStroke) stroke;
        }
        g.setStroke(stroke);
    }

    /** The current line stroke (the last plain stroke set, if a special stroke is in use) */
    BasicStroke getStroke() {
        Stroke s = g.getStroke();
        return s instanceof BasicStroke ? (BasicStroke) s : basicStroke;
    }

    /** Dashed line of the given width, dashes ten widths long (at least 1 mm) */
    void setDashStroke(float width) {
        // Width 0.2 gives 2 mm dashes. Width 0.05 would give 0.5 mm and is raised to 1 mm.
        setDashStroke(width, Math.max(1f, width * 10f));
    }

    /** Dashed line of the given width, dashes and gaps of the given length */
    void setDashStroke(float width, float dash) {
        setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{dash, dash}, 0f));
    }

    /** Dotted line of the given width */
    void setDotStroke(float width) {
        // Dots are as long as the line is wide, with gaps four widths long: width 0.3 gives 0.3 mm
        // dots and 1.2 mm gaps.
        setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{width, width * 4f}, 0f));
    }

    // ------------------------------------------------------------------ fonts

    /** Font of the given family and style, size in mm */
    void setFont(String name, int style, float size) {
        // The Font constructor takes only an int size, so the font is made at 1 and
        // deriveFont(float) sets the fractional size in mm.
        g.setFont(new Font(name, style, 1).deriveFont(size));
    }

    void setFont(Font font) {
        g.setFont(font);
    }

    Font getFont() {
        return g.getFont();
    }

    /** Keeps family and size, changes the style (Font.PLAIN, BOLD, ITALIC) */
    void setFontStyle(int style) {
        g.setFont(g.getFont().deriveFont(style));
    }

    /** Keeps family and style, changes the size (mm) */
    void setFontSize(float size) {
        // The float argument selects the size overload of deriveFont; an int would change the
        // style instead, as setFontStyle does.
        g.setFont(g.getFont().deriveFont(size));
    }

    // ------------------------------------------------------------------ shapes

    void drawLine(float x1, float y1, float x2, float y2) {
        g.draw(new Line2D.Float(x1, y1, x2, y2));
    }

    void drawRect(float x, float y, float w, float h) {
        g.draw(new Rectangle2D.Float(x, y, w, h));
    }

    /** Fills with the current colour */
    void fillRect(float x, float y, float w, float h) {
        g.fill(new Rectangle2D.Float(x, y, w, h));
    }

    /** Fills with the given colour and outlines with the current colour */
    void fillRect(float x, float y, float w, float h, Color fill) {
        // The outline uses the colour that was current before the call, restored after filling. A
        // null fill draws the outline only.
        Color c = g.getColor();
        Rectangle2D r = new Rectangle2D.Float(x, y, w, h);
        if (fill != null) {
            g.setColor(fill);
            g.fill(r);
        }
        g.setColor(c);
        g.draw(r);
    }

    /**
     * Fills a rectangle in two colours, without outline: the upper colour over the whole, the lower
     * colour in the triangle under the diagonal from the top right to the bottom left corner.
     */
    void paintRect(float x, float y, float w, float h, Color upper, Color lower) {
        Color c = g.getColor();
        if (upper != null) {
            g.setColor(upper);
            g.fill(new Rectangle2D.Float(x, y, w, h));
        }
        if (lower != null) {
            g.setColor(lower);
            // The lower colour is drawn after the upper fill, so it lies on top in the half below
            // the diagonal.
            GeneralPath p = createGeneralPath(x + w, y);
            p.lineTo(x + w, y + h);
            p.lineTo(x, y + h);
            p.closePath();
            g.fill(p);
        }
        g.setColor(c);
    }

    void drawEllipse(float x, float y, float w, float h) {
        g.draw(new Ellipse2D.Float(x, y, w, h));
    }

    /** Fills with the given colour; the current colour is kept */
    void fillEllipse(float x, float y, float w, float h, Color fill) {
        Color c = g.getColor();
        g.setColor(fill);
        g.fill(new Ellipse2D.Float(x, y, w, h));
        g.setColor(c);
    }

    /** Fills the polygon of the first n points with the current colour */
    void fillPolygon(float[] xPoints, float[] yPoints, int n) {
        g.fill(polygon(xPoints, yPoints, n, true));
    }

    /** Fills the polygon of the first n points with the given colour; the current colour is kept */
    void fillPolygon(float[] xPoints, float[] yPoints, int n, Color fill) {
        Color c = g.getColor();
        g.setColor(fill);
        g.fill(polygon(xPoints, yPoints, n, true));
        g.setColor(c);
    }

    /** Draws the line through the first n points, closed back to the first if asked */
    void drawPolyline(float[] xPoints, float[] yPoints, int n, boolean closed) {
        // One point makes no line, so fewer than two points draw nothing.
        if (n < 2) {
            return;
        }
        g.draw(polygon(xPoints, yPoints, n, closed));
    }

    private static GeneralPath polygon(float[] xPoints, float[] yPoints, int n, boolean closed) {
        GeneralPath p = new GeneralPath();
        // With no points the path is empty, and filling it draws nothing.
        if (n < 1) {
            return p;
        }
        p.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < n; i++) {
            p.lineTo(xPoints[i], yPoints[i]);
        }
        if (closed) {
            p.closePath();
        }
        return p;
    }

    void drawShape(Shape s) {
        g.draw(s);
    }

    /** Fills with the given colour; the current colour is kept */
    void fillShape(Shape s, Color fill) {
        Color c = g.getColor();
        if (fill != null) {
            g.setColor(fill);
        }
        g.fill(s);
        g.setColor(c);
    }

    /** Draws the image scaled into the rectangle */
    void drawImage(ImageIcon icon, float x, float y, float w, float h) {
        // A missing image, or one with no size, is skipped; this also keeps the scaling below from
        // dividing by zero.
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return;
        }
        AffineTransform at = new AffineTransform();
        at.translate(x, y);
        // A 100 by 50 pixel icon drawn into a 20 by 10 mm rectangle is scaled by 0.2 in both
        // directions.
        at.scale(w / icon.getIconWidth(), h / icon.getIconHeight());
        g.drawImage(icon.getImage(), at, null);
    }

    /** A new path starting at (x, y) */
    static GeneralPath createGeneralPath(float x, float y) {
        GeneralPath p = new GeneralPath();
        p.moveTo(x, y);
        return p;
    }

    /** Extends the path with a line to (x, y) */
    static void appendLine(GeneralPath path, float x, float y) {
        path.lineTo(x, y);
    }

    /**
     * Extends the path with the line (x1, y1) to (x2, y2), joining the path's end to (x1, y1)
     * first if it is elsewhere.
     */
    static void appendLine(GeneralPath path, float x1, float y1, float x2, float y2) {
        // getCurrentPoint is null for a path with no points, and the segment then starts the path.
        // The 0.0001 tolerance avoids adding a zero-length joining line because of float rounding.
        Point2D end = path.getCurrentPoint();
        if (end == null) {
            path.moveTo(x1, y1);
        } else if (Math.abs(end.getX() - x1) > 0.0001 || Math.abs(end.getY() - y1) > 0.0001) {
            path.lineTo(x1, y1);
        }
        path.lineTo(x2, y2);
    }

    /**
     * Extends the path with an unconformity (wavy) line from (x1, y) to (x2, y); x2 may be left of
     * x1.
     * @param filled whether the waves are to be filled (major unconformity)
     * @param flatStart begin with a straight half wave
     * @param flatEnd end with a straight half wave
     * @param forceUp all waves rise above the line (otherwise they alternate above and below)
     * @return the area between the waves and the straight line, for filling
     */
    Shape appendUnconf(GeneralPath path, float x1, float x2, float y, boolean filled, boolean flatStart,
            boolean flatEnd, boolean forceUp) {
        // Joins the path to (x1, y), or starts it there, before the waves.
        appendLine(path, x1, y, x1, y);
        float dir = x2 >= x1 ? 1f : -1f;
        float len = Math.abs(x2 - x1);
        float lead = flatStart ? UNCONF_WAVE / 2f : 0f;
        float tail = flatEnd ? UNCONF_WAVE / 2f : 0f;
        // Worked example: a 10 mm line with both flat ends leaves 10 - 0.75 - 0.75 = 8.5 mm, which
        // holds 5 whole waves of 1.5 mm.
        int nWaves = (int) Math.floor((len - lead - tail) / UNCONF_WAVE);
        GeneralPath waves = createGeneralPath(x1, y);
        // When the line is too short for one wave, both paths get a straight line, and the
        // returned shape is then not closed.
        if (nWaves < 1) {
            path.lineTo(x2, y);
            waves.lineTo(x2, y);
            return waves;
        }
        // the waves are spread evenly over what the flat ends leave
        float wave = (len - lead - tail) / nWaves;
        // In the example each wave is stretched to 8.5 / 5 = 1.7 mm and starts 0.75 mm in from x1.
        float x = x1 + dir * lead;
        path.lineTo(x, y);
        waves.lineTo(x, y);
        for (int i = 0; i < nWaves; i++) {
            // Page y grows downwards, so -1 puts the wave above the line. Without forceUp the
            // waves alternate, starting with one above.
            float up = (forceUp || i % 2 == 0) ? -1f : 1f;
            float cx = x + dir * wave / 2f;
            // A quadratic curve reaches only half way to its control point, so placing the control
            // point at twice UNCONF_HEIGHT gives a peak 0.5 mm from the line.
            float cy = y + up * UNCONF_HEIGHT * 2f;
            x += dir * wave;
            path.quadTo(cx, cy, x, y);
            waves.quadTo(cx, cy, x, y);
        }
        path.lineTo(x2, y);
        waves.lineTo(x2, y);
        // Closing waves back along the straight line makes it bound the area between the waves and
        // y. When filling is asked for, that area is returned as an Area.
        waves.closePath();
        return filled ? new Area(waves) : waves;
    }

    /** Clips drawing to the shape (within the clip this wrapper started with); null removes it */
    void setClip(Shape clip) {
        if (clip == null) {
            // Null restores the caller's starting clip instead of removing all clipping.
            g.setClip(baseClip);
            return;
        }
        if (baseClip == null) {
            g.setClip(clip);
        } else {
            // Intersecting with the starting clip keeps drawing inside the area the caller
            // allowed.
            Area a = new Area(baseClip);
            a.intersect(new Area(clip));
            g.setClip(a);
        }
    }

    /** Clips drawing to the rectangle (within the clip this wrapper started with) */
    void setClip(float x, float y, float w, float h) {
        setClip(new Rectangle2D.Float(x, y, w, h));
    }

    /** Rotates the page by theta radians about (x, y) for what is drawn next */
    void rotate(double theta, float x, float y) {
        g.rotate(theta, x, y);
    }

    // ------------------------------------------------------------------ text

    /** Width of the string in the current font */
    float stringWidth(String s) {
        if (s == null || s.isEmpty()) {
            return 0f;
        }
        // Uses the graphics' own render context, so the width matches how the string is drawn
        // here.
        return (float) g.getFont().getStringBounds(s, g.getFontRenderContext()).getWidth();
    }

    /** Width of the string in the chart's default font family at the given size */
    static float stringWidth(String s, float size) {
        if (s == null || s.isEmpty()) {
            return 0f;
        }
        // Uses a fixed sans-serif font and MEASURE_FRC, so it works without a graphics. The result
        // can differ from the width in a different current font.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(size);
        return (float) font.getStringBounds(s, MEASURE_FRC).getWidth();
    }

    /** Line height of the current font (ascent, descent and leading) */
    float stringHeight() {
        // The height includes leading, and it is the spacing drawWrapped uses between wrapped
        // lines.
        return g.getFont().getLineMetrics("Xg", g.getFontRenderContext()).getHeight();
    }

    /** Height of capital letters in the current font, for centring text on a point */
    float stringHeightSB() {
        // The visual bounds of "H" give the cap height, which drawStringVertical uses to centre
        // letters on x.
        Rectangle2D r = g.getFont().createGlyphVector(g.getFontRenderContext(), "H").getVisualBounds();
        return (float) r.getHeight();
    }

    /** Draws the string with its baseline starting at (x, y) */
    void drawString(String s, float x, float y) {
        if (s == null || s.isEmpty()) {
            return;
        }
        g.drawString(s, x, y);
    }

    /**
     * Draws the string on one line within the given width, shortened to fit.
     * @param align {@link #CENTRE}, {@link #LEFT} or {@link #RIGHT} within the width
     */
    void drawString(String s, float x, float y, float maxWidth, int align) {
        // fitString returns "" when nothing fits, and then nothing is drawn.
        s = fitString(s, maxWidth);
        if (s.isEmpty()) {
            return;
        }
        float w = stringWidth(s);
        switch (align) {
            case CENTRE:
                // A 6 mm string centred in 10 mm starts 2 mm right of x; aligned right, it starts
                // 4 mm in.
                x += (maxWidth - w) / 2f;
                break;
            case RIGHT:
                x += maxWidth - w;
                break;
            default:
        }
        g.drawString(s, x, y);
    }

    /** Draws the formatted string from (x, y), cut at the last word that fits the width */
    void drawString(AttributedString s, float x, float y, float maxWidth) {
        TextLayout layout = firstLine(s, maxWidth);
        if (layout != null) {
            layout.draw(g, x, y);
        }
    }

    /** Draws the string reading upwards from (x, y) */
    void drawStringVertical(String s, float x, float y) {
        if (s == null || s.isEmpty()) {
            return;
        }
        AffineTransform old = g.getTransform();
        g.translate(x, y);
        // Turning by -90 degrees makes the text run upwards with its tops to the left, so the
        // letters sit left of x. The old transform is restored so later drawing is not rotated.
        g.rotate(-Math.PI / 2);
        g.drawString(s, 0f, 0f);
        g.setTransform(old);
    }

    /**
     * Draws the string reading upwards from (x, y), shortened to the given length.
     * @param centre x is the middle of the letters rather than their baseline
     * @param centreAlong centre the string in the length above y
     */
    void drawStringVertical(String s, float x, float y, float maxLength, boolean centre, boolean centreAlong) {
        s = fitString(s, maxLength);
        if (s.isEmpty()) {
            return;
        }
        if (centre) {
            // Moves the baseline right by half the cap height, so the letters are centred on x
            // instead of lying left of it.
            x += stringHeightSB() / 2f;
        }
        if (centreAlong) {
            // Moves the start up by half the spare length: a 6 mm string in 10 mm starts 2 mm
            // above y.
            y -= (maxLength - stringWidth(s)) / 2f;
        }
        drawStringVertical(s, x, y);
    }

    /** Draws the formatted string reading upwards from (x, y), cut at the last word that fits */
    void drawStringVertical(AttributedString s, float x, float y, float maxLength) {
        TextLayout layout = firstLine(s, maxLength);
        if (layout == null) {
            return;
        }
        AffineTransform old = g.getTransform();
        g.translate(x, y);
        g.rotate(-Math.PI / 2);
        layout.draw(g, 0f, 0f);
        g.setTransform(old);
    }

    /**
     * Draws the text word-wrapped and centred in the box, horizontally or reading upwards, if it
     * fits; draws nothing otherwise.
     * @return whether the text fitted (and was drawn)
     */
    boolean drawStringBox(String text, float x, float y, float w, float h, boolean vertical) {
        // Always centred, with no limit on the number of lines.
        return drawWrapped(text, x, y, w, h, vertical, true, Integer.MAX_VALUE);
    }

    /**
     * Draws a name in the box: the vertical name reading upwards or the horizontal name across,
     * trying the preferred way first. Draws nothing if neither fits.
     * @param vertPref try the vertical name first
     * @param centre centre the text in the box (otherwise from its top left)
     * @param maxLines most lines the text may be wrapped onto
     * @return whether a name fitted (and was drawn); true if there is no name
     */
    boolean drawStringBox(String horzName, String vertName, float x, float y, float w, float h,
            boolean vertPref, boolean centre, int maxLines) {
        // The vertical name falls back to the horizontal one, so a unit with only horzName can
        // still be tried both ways.
        String vert = (vertName == null || vertName.isEmpty()) ? horzName : vertName;
        // Nothing to draw counts as fitted, so a caller does not treat a missing name as lack of
        // room.
        if ((horzName == null || horzName.isEmpty()) && (vert == null || vert.isEmpty())) {
            return true;
        }
        if (vertPref) {
            // The || stops at the first way that fits, so at most one name is drawn.
            return drawWrapped(vert, x, y, w, h, true, centre, maxLines)
                    || drawWrapped(horzName, x, y, w, h, false, centre, maxLines);
        }
        return drawWrapped(horzName, x, y, w, h, false, centre, maxLines)
                || drawWrapped(vert, x, y, w, h, true, centre, maxLines);
    }

    /** Wraps the text into lines across the box (or up it) and draws them if they fit */
    private boolean drawWrapped(String text, float x, float y, float w, float h, boolean vertical,
            boolean centre, int maxLines) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        // Drawn upwards, lines run along the box's height and stack across its width; drawn
        // horizontally, the other way round.
        float lineLength = vertical ? h : w;
        float depth = vertical ? w : h;
        List<String> lines = wrap(text, lineLength, maxLines);
        if (lines == null) {
            return false;
        }
        float lineHeight = stringHeight();
        // The text fails when the stacked lines are deeper than the box: with 2 mm lines, a 6 mm
        // deep box takes three lines but not four.
        if (lines.size() * lineHeight > depth) {
            return false;
        }
        float ascent = g.getFont().getLineMetrics(text, g.getFontRenderContext()).getAscent();
        // offset centres the block of lines across the box, and along centres each line along it.
        float offset = centre ? (depth - lines.size() * lineHeight) / 2f : 0f;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float along = centre ? (lineLength - stringWidth(line)) / 2f : 0f;
            float across = offset + i * lineHeight + ascent;
            if (vertical) {
                // Upward lines start at the box's bottom (y + h), raised by the centring gap, and
                // each further line steps right by one line height.
                drawStringVertical(line, x + across, y + h - along);
            } else {
                g.drawString(line, x + along, y + across);
            }
        }
        return true;
    }

    /** Splits the text into lines no longer than the length; null if a word or the lines do not fit */
    private List<String> wrap(String text, float lineLength, int maxLines) {
        List<String> lines = new LinkedList<String>();
        String line = "";
        for (String word : text.trim().split("\\s+")) {
            // A single word wider than the line cannot be broken, so the whole wrap fails.
            if (stringWidth(word) > lineLength) {
                return null;
            }
            String next = line.isEmpty() ? word : line + " " + word;
            if (stringWidth(next) <= lineLength) {
                line = next;
            } else {
                // The word that overflows starts the next line.
                lines.add(line);
                line = word;
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        // Too many lines also count as a failure, which lets drawStringBox try the other
        // direction.
        return lines.size() > maxLines ? null : lines;
    }

    /** The string, shortened with ".." to fit the length if it is longer; "" for null */
    private String fitString(String s, float maxLength) {
        if (s == null) {
            return "";
        }
        // No room gives "", and a string that already fits is returned whole.
        if (maxLength <= 0 || stringWidth(s) <= maxLength) {
            return maxLength <= 0 ? "" : s;
        }
        String cut = s;
        // Drops one character at a time from the end until the text plus ".." fits. If not even
        // ".." fits, the result is "".
        while (!cut.isEmpty() && stringWidth(cut + "..") > maxLength) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.isEmpty() ? "" : cut + "..";
    }

    /** The first line of the formatted string that fits the width, broken at a word if possible */
    private TextLayout firstLine(AttributedString s, float maxWidth) {
        if (s == null || maxWidth <= 0) {
            return null;
        }
        AttributedCharacterIterator it = s.getIterator();
        // Empty text gives no layout instead of being handed to LineBreakMeasurer.
        if (it.getEndIndex() - it.getBeginIndex() == 0) {
            return null;
        }
        LineBreakMeasurer measurer = new LineBreakMeasurer(it, g.getFontRenderContext());
        // nextLayout breaks at a word boundary when it can within maxWidth. Only this first line
        // is returned, so the rest of the text is not drawn.
        return measurer.nextLayout(maxWidth);
    }
}
