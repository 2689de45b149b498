/*
 * Renders a table cell as a centred arrow icon when its value is Boolean.TRUE and as an empty cell
 * otherwise, keeping the default renderer's selection and focus colours.
 */
package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a true Boolean cell as an arrow pointing right (e.g. a row whose data is to be copied
 * from the workspace into the database) and a false or empty cell as blank.
 */
public class ArrowCellRenderer extends DefaultTableCellRenderer {

    /**
     * One icon is shared by every renderer. It is drawn in the component's foreground colour, so
     * it follows the selection colours.
     */
    private static final Icon ARROW = new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A copy of the graphics, so the antialiasing hint and colour do not leak to the
            // caller; it is disposed after filling.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c != null ? c.getForeground() : Color.BLACK);
            Path2D.Float arrow = new Path2D.Float();
            // Outline of a 16 by 11 arrow: a shaft 3 pixels thick from y+4 to y+7 runs to x+8,
            // where a head spanning the full height meets in a point at x+15, y+5.5.
            arrow.moveTo(x, y + 4);
            arrow.lineTo(x + 8, y + 4);
            arrow.lineTo(x + 8, y);
            arrow.lineTo(x + 15, y + 5.5f);
            arrow.lineTo(x + 8, y + 11);
            arrow.lineTo(x + 8, y + 7);
            arrow.lineTo(x, y + 7);
            arrow.closePath();
            g2.fill(arrow);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 11;
        }
    };

    public ArrowCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Passing null as the value sets no text, only the selection and focus look.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon(Boolean.TRUE.equals(value) ? ARROW : null);
        return this;
    }
}
