/*
 * Presents another table model in sorted row order without copying its data: indexes maps each
 * view row to a model row, and every cell access goes through it. Header clicks set sortColumn and
 * ascending, then applySort reorders indexes with a stable sort using compareValues. Model change
 * events either pass row updates through or rebuild indexes to model order and re-sort.
 */
package util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.Comparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model showing the rows of another model in sorted order. A click on a column title
 * sorts by that column, a second click on the same title reverses the order. Rows with equal
 * values keep their previous order, so sorting by one column and then another orders by the
 * second column and, within it, by the first.
 * <p>
 * Rows seen by the table are "view rows"; getIndexOf turns one into the model's row and getRowOf
 * does the reverse. When the model's rows change, the sorter follows the model's own change
 * events; callers that change the model's data without an event call reallocateIndexes (back to
 * the model's order) and sort.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    private final TableModel model;
    /**
     * indexes[viewRow] is the model row shown there; its length matches the model's row count
     * except after a model change without an event, until the next checkModel.
     */
    private int[] indexes = new int[0];
    private int sortColumn = -1;
    private boolean ascending = true;

    public TableSorter(TableModel model) {
        this.model = model;
        model.addTableModelListener(this);
        reallocateIndexes();
    }

    /** Puts the rows back in the model's order, for the model's current number of rows. */
    public void reallocateIndexes() {
        int n = model.getRowCount();
        indexes = new int[n];
        for (int i = 0; i < n; i++) {
            indexes[i] = i;
        }
    }

    /** Rebuilds and re-sorts the rows when the model's number of rows has changed. */
    public void checkModel() {
        // Only the row count is checked; rows changed in place without an event keep their old
        // position until sort is called.
        if (indexes.length != model.getRowCount()) {
            reallocateIndexes();
            applySort();
        }
    }

    /**
     * Sorts the rows by the column last chosen in the table header; without one the order is
     * left as it is. The table is not told; callers fire the change.
     * @param sender the object asking for the sort (not used for the ordering)
     */
    public void sort(Object sender) {
        checkModel();
        applySort();
    }

    private void applySort() {
        if (sortColumn < 0 || sortColumn >= model.getColumnCount()) {
            return;
        }
        // Boxed copies are needed because Arrays.sort with a comparator takes objects, and that
        // sort is stable, so rows with equal values keep their current relative order.
        Integer[] rows = new Integer[indexes.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = indexes[i];
        }
        final int column = sortColumn;
        Comparator<Integer> order = (r1, r2) ->
                compareValues(model.getValueAt(r1, column), model.getValueAt(r2, column));
        // The reversed comparator keeps ties in prior order too, while empty cells move from first
        // to last.
        Arrays.sort(rows, ascending ? order : order.reversed());
        for (int i = 0; i < rows.length; i++) {
            indexes[i] = rows[i];
        }
    }

    /**
     * Order of two cell values: empty cells first, numbers by value, objects with a sort key by
     * that key, texts starting with numbers by those numbers and then by the rest of the text,
     * other texts alphabetically without regard to case, other comparable values by their own
     * order, anything else by its text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            // Mixed number types are compared as doubles, e.g. 2 and 2.0 are equal.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof SortEntry && b instanceof SortEntry) {
            return ((SortEntry) a).getSortEntry().compareTo(((SortEntry) b).getSortEntry());
        }
        if (a instanceof String && b instanceof String) {
            return compareText((String) a, (String) b);
        }
        // Reached by StringStatus and similar types; the class test keeps compareTo from getting
        // another type, e.g. a Date against a String falls through to text.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return compareText(a.toString(), b.toString());
    }

    private static int compareText(String a, String b) {
        int endA = SB.numberEnd(a), endB = SB.numberEnd(b);
        // Each end marks where the leading part parsed as a number stops; e.g. for "10a" and "9b"
        // with ends 2 and 1, 10 against 9 decides before the letters are looked at, and only equal
        // numbers let the rests be compared.
        if (endA > 0 && endB > 0) {
            int c = Double.compare(Double.parseDouble(a.substring(0, endA)),
                    Double.parseDouble(b.substring(0, endB)));
            if (c != 0) {
                return c;
            }
            a = a.substring(endA);
            b = b.substring(endB);
        }
        int c = a.compareToIgnoreCase(b);
        // Case only breaks ties, so "ABC" sorts before "abc" yet both sort before "abd".
        return c != 0 ? c : a.compareTo(b);
    }

    /**
     * Makes a click on a column title of the table sort by that column; a further click on the
     * same title reverses the order. An edit in progress is finished first.
     */
    public void addMouseListenerToHeaderInTable(final JTable table) {
        table.setColumnSelectionAllowed(false);
        final JTableHeader header = table.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = header.columnAtPoint(e.getPoint());
                // A double click sorts once: its second event has count 2 and is ignored.
                if (e.getClickCount() != 1 || !SwingUtilities.isLeftMouseButton(e) || viewColumn < 0) {
                    return;
                }
                // An open edit would stay bound to a view row that now shows another model row; if
                // the editor refuses to stop, its value is dropped.
                if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                    table.getCellEditor().cancelCellEditing();
                }
                int column = table.convertColumnIndexToModel(viewColumn);
                // E.g. with sortColumn -1, clicks on column 2 give ascending, then descending,
                // then ascending; a click on another column always starts ascending.
                ascending = column != sortColumn || !ascending;
                sortColumn = column;
                checkModel();
                applySort();
                fireTableDataChanged();
            }
        });
    }

    /**
     * @param tooltips tool tip of each model column
     * @return a listener that, added to the table's header, shows the tool tip of the column
     *         under the mouse
     */
    public MouseMotionListener createColumnHeaderToolTips(final String[] tooltips, final JTable table) {
        return new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                JTableHeader header = table.getTableHeader();
                int viewColumn = header.columnAtPoint(e.getPoint());
                // Tips are looked up by model column, so they follow a column dragged elsewhere; a
                // column without a tip clears it.
                int column = viewColumn < 0 ? -1 : table.convertColumnIndexToModel(viewColumn);
                header.setToolTipText(column >= 0 && column < tooltips.length ? tooltips[column] : null);
            }
        };
    }

    /**
     * @return the model row shown at the given view row (a negative row is returned as it is)
     * @throws ArrayIndexOutOfBoundsException for a row past the last one
     */
    public int getIndexOf(int row) {
        return row < 0 ? row : indexes[row];
    }

    /** @return the view row showing the given model row, or -1 */
    public int getRowOf(int index) {
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int modelRow(int row) {
        // A view row beyond the mapping means the model grew without an event; the rebuild
        // re-sorts before the lookup.
        if (row >= indexes.length) {
            checkModel();
        }
        return getIndexOf(row);
    }

    @Override
    public int getRowCount() {
        // Taken from the model, not from indexes, so the table sees new rows at once and modelRow
        // catches up on access.
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelRow(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelRow(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelRow(row), column);
    }

    /**
     * Follows a change of the model: a change of given rows is passed on for the rows showing
     * them, keeping the order; any other change rebuilds and re-sorts the rows.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        // A structure change may alter rows and columns, so the mapping is rebuilt and the table
        // told to rebuild its columns.
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            reallocateIndexes();
            applySort();
            fireTableStructureChanged();
            return;
        }
        int rows = model.getRowCount();
        // Value changes in known rows with an unchanged row count keep the current order, even in
        // the sorted column; Integer.MAX_VALUE as last row means all rows and goes to the rebuild
        // below.
        if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE
                && indexes.length == rows && rows > 0) {
            // A range of rows is reported as every row, since its model rows may be scattered
            // across the view.
            int viewRow = e.getFirstRow() == e.getLastRow() ? getRowOf(e.getFirstRow()) : -1;
            if (viewRow >= 0) {
                fireTableChanged(new TableModelEvent(this, viewRow, viewRow, e.getColumn()));
            } else {
                fireTableChanged(new TableModelEvent(this, 0, rows - 1, e.getColumn()));
            }
            return;
        }
        // Inserts, deletes and whole-table changes restart from model order, so ties left by
        // earlier sorts are lost and only the current column's order remains.
        reallocateIndexes();
        applySort();
        fireTableDataChanged();
    }
}
