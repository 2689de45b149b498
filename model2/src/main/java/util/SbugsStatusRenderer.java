/*
 * Renders StringStatus and DoubleStatus cells in the colour of their storage state; one renderer
 * instance serves every cell, so each call resets the colour and alignment it may have changed for
 * the previous cell.
 */
package util;

import java.awt.Color;
import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a StringStatus or DoubleStatus cell as its text in the colour of its storage state;
 * numbers are aligned right.
 */
public class SbugsStatusRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The colour set for one cell must not stay for the next one.
        setForeground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Color status = null;
        if (value instanceof StringStatus) {
            status = ((StringStatus) value).getStatus();
        } else if (value instanceof DoubleStatus) {
            status = ((DoubleStatus) value).getStatus();
        }
        // Other values get the leading alignment back, e.g. a text cell painted after a number
        // cell.
        setHorizontalAlignment(value instanceof DoubleStatus ? RIGHT : LEADING);
        if (status != null) {
            setForeground(status);
        }
        return this;
    }
}
