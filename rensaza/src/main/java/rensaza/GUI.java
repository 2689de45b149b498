/*
 * Resizes a chart panel for a zoom and revalidates it so any enclosing scroll pane lays itself out
 * again. It then scales that scroll pane's arrow step to the same zoom and repaints the panel.
 */
package rensaza;

import java.awt.Container;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Window helpers shared by the chart windows.
 */
class GUI {

    /**
     * Sizes a chart panel for its chart at the given zoom and refreshes the scroll pane that holds
     * it, whose arrows then move by the given step.
     * @param step scroll step (mm of the chart at zoom 1)
     */
    static void setScrollPaneSize(ChartJPanel panel, float zoom, float step) {
        panel.setSize(zoom);
        panel.revalidate();
        Container scroll = SwingUtilities.getAncestorOfClass(JScrollPane.class, panel);
        // The panel may not sit inside a scroll pane yet; then only the resize and the repaint
        // apply.
        if (scroll != null) {
            // Clamped to at least 1 pixel so the arrows still move when the product rounds down to
            // 0, as it can for a very small step or zoom.
            int unit = Math.max(1, Math.round(step * zoom * ChartJPanel.PX_PER_MM));
            ((JScrollPane) scroll).getVerticalScrollBar().setUnitIncrement(unit);
            ((JScrollPane) scroll).getHorizontalScrollBar().setUnitIncrement(unit);
        }
        panel.repaint();
    }
}
