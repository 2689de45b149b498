/*
 * Decides for each layout whether the table is stretched to the viewport width or keeps its own
 * width and lets the pane scroll sideways.
 */
package util;

import java.awt.Container;
import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * A table showing the rows of a TableSorter. When the table is set to keep its column widths
 * (AUTO_RESIZE_OFF) it still fills the width of its scroll pane while its columns are narrower
 * than the pane, and scrolls sideways once they are wider.
 */
public class SbugsTable extends JTable {

    public SbugsTable(TableSorter sorter) {
        super(sorter);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        if (getAutoResizeMode() != AUTO_RESIZE_OFF) {
            return super.getScrollableTracksViewportWidth();
        }
        Container parent = getParent();
        // E.g. columns of 300 pixels in a 500-pixel pane are stretched to 500; in a 200-pixel pane
        // they keep 300 and scroll.
        return parent instanceof JViewport && getPreferredSize().width < parent.getWidth();
    }
}
