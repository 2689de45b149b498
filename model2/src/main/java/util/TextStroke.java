/*
 * Turns an outline into filled letter shapes: PathWalker flattens it into straight pieces with
 * their running distance, and createStrokedShape places each glyph at a distance along them,
 * rotated to that piece's direction. The glyph layout is built from the font once per call;
 * stretchToFit scales the gaps, and repeat lays further copies until a letter no longer fits.
 */
package util;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A stroke that writes a text along the outline it draws instead of a line, e.g. a unit's name
 * along the path of the unit. Each letter sits with its baseline on the path, turned to follow
 * it; letters beyond the end of the path are left out.
 */
public class TextStroke implements Stroke {

    private final String text;
    private final Font font;
    private final boolean stretchToFit;
    private final boolean repeat;
    private final float startOffset;

    /**
     * @param text text to write
     * @param font font of the letters
     * @param stretchToFit true to spread the letters over the whole path after startOffset
     * @param repeat true to write the text again and again until the path ends
     * @param startOffset distance along the path before the first letter
     */
    public TextStroke(String text, Font font, boolean stretchToFit, boolean repeat, float startOffset) {
        this.text = text;
        this.font = font;
        this.stretchToFit = stretchToFit;
        this.repeat = repeat;
        this.startOffset = startOffset;
    }

    @Override
    public Shape createStrokedShape(Shape shape) {
        GeneralPath result = new GeneralPath();
        if (text == null || text.isEmpty()) {
            return result;
        }
        GlyphVector glyphs = font.createGlyphVector(new FontRenderContext(null, true, true), text);
        PathWalker path = new PathWalker(shape);
        float textLength = (float) glyphs.getLogicalBounds().getWidth();
        // Nothing is drawn when the text has no width, the outline no length, or the offset
        // reaches its end.
        if (textLength <= 0 || path.pieces.isEmpty() || path.length <= startOffset) {
            return result;
        }
        // E.g. a path of 200 with offset 20 and a text 60 wide gives spacing 3, spreading the
        // letters over the remaining 180.
        float spacing = stretchToFit ? (path.length - startOffset) / textLength : 1f;
        float copyStart = startOffset;
        do {
            for (int i = 0; i < glyphs.getNumGlyphs(); i++) {
                Point2D position = glyphs.getGlyphPosition(i);
                float halfAdvance = glyphs.getGlyphMetrics(i).getAdvance() / 2;
                // Letters are placed by their centre: a glyph at x 10 with advance 8 and spacing 3
                // lands at 20 + 14 × 3 = 62.
                float along = copyStart + (float) (position.getX() + halfAdvance) * spacing;
                // The first letter whose far half would pass the path end stops all output,
                // including further copies.
                if (along + halfAdvance > path.length) {
                    return result;
                }
                double[] place = path.pointAt(along);
                AffineTransform t = AffineTransform.getTranslateInstance(place[0], place[1]);
                t.rotate(place[2]);
                // Applied right to left: the glyph's baseline centre is moved to the origin,
                // turned to the piece direction, then moved onto the path point.
                t.translate(-position.getX() - halfAdvance, -position.getY());
                result.append(t.createTransformedShape(glyphs.getGlyphOutline(i)), false);
            }
            // With stretchToFit the first copy already reaches the path end, so a second copy
            // stops at its first letter.
            copyStart += textLength * spacing;
        } while (repeat);
        return result;
    }

    /** The straight pieces of a flattened outline, with their distances from its start. */
    private static class PathWalker {

        private final List<double[]> pieces = new ArrayList<>(); // x1, y1, x2, y2, start
        private float length;

        PathWalker(Shape shape) {
            double[] c = new double[6];
            double startX = 0, startY = 0, lastX = 0, lastY = 0;
            for (PathIterator it = shape.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
                int type = it.currentSegment(c);
                if (type == PathIterator.SEG_MOVETO) {
                    startX = lastX = c[0];
                    startY = lastY = c[1];
                    // A move adds no length, so text carries on from one sub-path into the next.
                    continue;
                }
                double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
                double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
                double d = Math.hypot(x - lastX, y - lastY);
                // Zero-length pieces are skipped, so pointAt never divides by zero.
                if (d > 0) {
                    pieces.add(new double[]{lastX, lastY, x, y, length});
                    length += d;
                }
                lastX = x;
                lastY = y;
            }
        }

        /** @return x, y and direction (radians) of the point at the given distance along the path */
        double[] pointAt(double distance) {
            double[] piece = pieces.get(0);
            for (double[] p : pieces) {
                // Picks the last piece starting at or before the distance; e.g. with starts 0, 50
                // and 120, distance 70 lands 20 units into the second piece.
                if (p[4] > distance) {
                    break;
                }
                piece = p;
            }
            double dx = piece[2] - piece[0], dy = piece[3] - piece[1];
            double f = (distance - piece[4]) / Math.hypot(dx, dy);
            return new double[]{piece[0] + f * dx, piece[1] + f * dy, Math.atan2(dy, dx)};
        }
    }
}
