/*
 * Checks TableSorter between a DefaultTableModel and a JTable. Clicks on the header titles sort by
 * that column, and a second click on the same column reverses the order. getIndexOf maps a view
 * row to its model row and getRowOf the other way. A change in the model sorts again, while
 * reallocateIndexes restores the model order until the next sort.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import org.junit.Test;

public class TableSorterTest {

    /**
     * order[i] is the model row shown at view row i.
     */
    private static int[] viewOrder(TableSorter sorter) {
        int[] order = new int[sorter.getRowCount()];
        for (int i = 0; i < order.length; i++) {
            order[i] = sorter.getIndexOf(i);
        }
        return order;
    }

    private static void clickTitle(JTable table, int column) {
        // The click lands just inside the column's header rectangle and is handed straight to the
        // header's listeners, without the event queue.
        int x = table.getTableHeader().getHeaderRect(column).x + 2;
        MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0,
                MouseEvent.BUTTON1_DOWN_MASK, x, 2, 1, false, MouseEvent.BUTTON1);
        for (MouseListener l : table.getTableHeader().getMouseListeners()) {
            l.mouseClicked(click);
        }
    }

    @Test
    public void sortsByClickedColumnAndFollowsTheModel() {
        DefaultTableModel model = new DefaultTableModel(new Object[][]{
            {"20m CU", 3.5}, {"100m CU", null}, {"9m SC", 3.5}, {"b", 1}, {"A", 2}}, new Object[]{"Sample", "Count"});
        TableSorter sorter = new TableSorter(model);
        JTable table = new JTable(sorter);
        sorter.addMouseListenerToHeaderInTable(table);

        clickTitle(table, 0);       // leading numbers by value, then text without regard to case
        // 9m (row 2), 20m (row 0) and 100m (row 1) by number, then A (row 4) before b (row 3).
        assertEquals("[2, 0, 1, 4, 3]", java.util.Arrays.toString(viewOrder(sorter)));
        clickTitle(table, 1);       // empty first; equal values keep the previous order
        // null (row 1), 1 (row 3), 2 (row 4), then the two 3.5 rows in their earlier order, 2
        // before 0.
        assertEquals("[1, 3, 4, 2, 0]", java.util.Arrays.toString(viewOrder(sorter)));
        clickTitle(table, 1);       // reversed
        // Equal values still keep the earlier order, 2 before 0, rather than being reversed with
        // the rest.
        assertEquals("[2, 0, 4, 3, 1]", java.util.Arrays.toString(viewOrder(sorter)));
        // Model row 1, the empty count, is now at the bottom.
        assertEquals(4, sorter.getRowOf(1));
        assertEquals(3.5, sorter.getValueAt(0, 1));

        model.addRow(new Object[]{"C", 9});   // the model's own event re-sorts
        // The new row's count 9 puts model row 5 at the top of the descending order.
        assertEquals(5, sorter.getIndexOf(0));
        sorter.reallocateIndexes();           // back to the model's order until sorted again
        assertEquals(0, sorter.getIndexOf(0));
        // With no event, sort sorts again by the last column and direction.
        sorter.sort(null);
        assertEquals(5, sorter.getIndexOf(0));
    }
}
