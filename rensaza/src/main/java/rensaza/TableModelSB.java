/*
 * Shared base for the samples window's table models. A subclass supplies its key and default
 * widths, and this class keeps columnWidths by model column and columnOrder by view place, in step
 * with the user's preferences. setupTable, or getTableColumnPrefs followed by setupColumns, reads
 * the stored layout and applies it to a table; putTableColumnWidths and putTableColumnOrder write
 * back what the table shows. Every stored value is checked for count, numbers and a true
 * permutation before use, so a layout saved for a different column set falls back to the defaults.
 * CellRenderer colours rows through getRowForeground, mapping view rows through a TableSorter.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import model2.Lastval;
import model2.SBdb;
import model2.Sample;
import model2.Userdef;

import util.SB;
import util.TableSorter;

/**
 * Base of the table models of the samples window. Each kind of table has default column widths;
 * the widths and the order the user gives its columns are kept in the user's preferences
 * (Lastval) under the model's key, with "W" (widths) or "O" (order) appended, as comma separated
 * lists by model column.
 */
public abstract class TableModelSB extends AbstractTableModel {

    /** Widths of the columns by model column; null until read or set */
    private int[] columnWidths = null;
    /** Model column shown at each place of the table; null for the model's own order */
    private int[] columnOrder = null;

    /**
     * @return key of the stored column layout of this kind of table (at most 9 characters)
     */
    abstract String getPrefKey();

    /**
     * @return default width of each model column
     */
    abstract int[] getDefaultColumnWidths();

    /**
     * Goes back to the default widths and to the model's own column order; setupColumns shows
     * them.
     */
    void setDefaultColumnWidths() {
        // A copy, so widths read or stored later never change the subclass's defaults.
        columnWidths = getDefaultColumnWidths().clone();
        columnOrder = null;
    }

    /**
     * Reads the stored column layout, or takes the defaults when none is stored or it does not fit
     * the columns; a read error is printed and leaves the defaults.
     */
    void getTableColumnPrefs(SBdb db) {
        // Defaults come first, so a missing, malformed or mismatched entry, or a read error, still
        // leaves a complete layout.
        setDefaultColumnWidths();
        try {
            int[] widths = parse(Lastval.getString(db, getPrefKey() + "W"));
            // Widths must give exactly one value per model column; for example, 15 values for the
            // 16-column occurrence model are thrown away.
            if (widths != null && widths.length == getColumnCount()) {
                columnWidths = widths;
            }
            int[] order = parse(Lastval.getString(db, getPrefKey() + "O"));
            if (isOrder(order)) {
                columnOrder = order;
            }
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
    }

    /**
     * Common set up of a table showing this model: bold column titles, numbers and dates shown
     * as {@link CellRenderer} shows them, the stored (or default) column layout.
     */
    void setupTable(JTable table, SBdb db) {
        SB.setTableHeaderBold(table);
        table.getTableHeader().setReorderingAllowed(true);
        CellRenderer renderer = new CellRenderer();
        // One renderer covers Object, numbers and dates, so String and number columns get row
        // colours. Boolean and ImageIcon columns keep JTable's own renderers.
        table.setDefaultRenderer(Object.class, renderer);
        table.setDefaultRenderer(Number.class, renderer);
        table.setDefaultRenderer(Double.class, renderer);
        table.setDefaultRenderer(Integer.class, renderer);
        table.setDefaultRenderer(Date.class, renderer);
        // The layout is read before setupColumns applies it.
        getTableColumnPrefs(db);
        setupColumns(table);
    }

    /**
     * @param row a model row
     * @return colour of the text of the row, or null for the table's own
     */
    Color getRowForeground(int row) {
        return null;
    }

    /**
     * @return the model row shown at a row of the table, through the table's sorter if it has one
     */
    static int getModelRow(JTable table, int row) {
        TableModel model = table.getModel();
        // Table rows differ from model rows only when the table's model is a TableSorter. The row
        // colours need the model row.
        return model instanceof TableSorter ? ((TableSorter) model).getIndexOf(row) : row;
    }

    /**
     * @return the sample as the tables show it (depth with units, type and label), "" for none
     */
    static String getSampleString(Sample sample, char units) {
        return sample == null ? "" : sample.toString(units);
    }

    /**
     * @return abbreviation of the user, "" for none or an unknown user
     */
    static String getUserString(SBdb db, int userID) {
        if (db == null || userID <= 0) {
            return "";
        }
        try {
            Userdef user = db.getUser(userID);
            return user != null ? user.getAbr() : "";
        } catch (SQLException sql) {
            sql.printStackTrace();
            return "";
        }
    }

    /**
     * The '#' digits drop trailing zeros: 2.5 gives "2.5", 2.0 gives "2" and 1.23456 gives
     * "1.235".
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.###");

    /**
     * @return a number with up to 3 decimal places, without grouping
     */
    static String formatNumber(double value) {
        // DecimalFormat is not thread safe, so the shared instance is used under its own lock.
        synchronized (NUMBER_FORMAT) {
            return NUMBER_FORMAT.format(value);
        }
    }

    /**
     * Shows numbers right aligned with up to 3 decimal places, dates as dd-MMM-yyyy, other values
     * as text, in the colour the model gives each row.
     */
    class CellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Alignment is decided from the original value, because Doubles and Floats become text
            // below and would otherwise align left.
            boolean number = value instanceof Number;
            if (value instanceof Double || value instanceof Float) {
                value = formatNumber(((Number) value).doubleValue());
            } else if (value instanceof Date) {
                value = SB.df.format((Date) value);
            }
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(number ? RIGHT : LEFT);
            // Selected rows keep the selection colours. Other rows take the model's row colour, or
            // the table's foreground when the model gives none; this also resets any colour left
            // from the previous cell, since one component paints every cell.
            if (!isSelected) {
                Color colour = getRowForeground(getModelRow(table, row));
                setForeground(colour != null ? colour : table.getForeground());
            }
            return this;
        }
    }

    /**
     * Shows the model's columns in the table in the order and with the widths held.
     */
    void setupColumns(JTable table) {
        // Defaults are used when no layout has been read yet.
        if (columnWidths == null) {
            setDefaultColumnWidths();
        }
        TableColumnModel columns = table.getColumnModel();
        int[] order = columnOrder;
        // Without a held order, the identity 0, 1, 2, ... puts the columns back in model order.
        if (order == null) {
            order = new int[columns.getColumnCount()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        }
        // Places are filled left to right by finding the wanted model column in the view and
        // moving it there. With order 2,0,1, model column 2 moves to place 0, after which 0 is
        // already at place 1 and 1 at place 2.
        for (int place = 0; place < order.length && place < columns.getColumnCount(); place++) {
            int from = table.convertColumnIndexToView(order[place]);
            // A model column that the table does not show gives -1 and is skipped.
            if (from >= 0 && from != place) {
                columns.moveColumn(from, place);
            }
        }
        // Widths are looked up by model index, so they follow the columns wherever they were
        // moved.
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            int index = column.getModelIndex();
            if (index < columnWidths.length) {
                column.setPreferredWidth(columnWidths[index]);
            }
        }
    }

    /**
     * Stores the widths the table shows. A column hidden at width 0 keeps the width held for it.
     */
    void putTableColumnWidths(SBdb db, JTable table) throws SQLException {
        // Starts from the held widths, so model columns that are not in the table, or are hidden
        // at width 0, keep their values.
        int[] widths = columnWidths != null ? columnWidths.clone() : getDefaultColumnWidths().clone();
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            int index = column.getModelIndex();
            if (index < widths.length && column.getWidth() > 0) {
                widths[index] = column.getWidth();
            }
        }
        // Kept as well as stored, so a later setupColumns shows the same widths without reading
        // them again.
        columnWidths = widths;
        Lastval.putString(db, getPrefKey() + "W", format(widths));
    }

    /**
     * Stores the order in which the table shows the model's columns.
     */
    void putTableColumnOrder(SBdb db, JTable table) throws SQLException {
        TableColumnModel columns = table.getColumnModel();
        int[] order = new int[columns.getColumnCount()];
        for (int i = 0; i < order.length; i++) {
            order[i] = columns.getColumn(i).getModelIndex();
        }
        // Stored only when it is a full permutation, so a table that lacks some columns leaves the
        // held and stored order unchanged.
        if (isOrder(order)) {
            columnOrder = order;
            Lastval.putString(db, getPrefKey() + "O", format(order));
        }
    }

    /** @return true when the array holds each model column once */
    private boolean isOrder(int[] order) {
        // Needs one entry per model column and each index 0 to n-1 exactly once; for three
        // columns, 0,2,2 and 0,1,3 both fail.
        if (order == null || order.length != getColumnCount()) {
            return false;
        }
        boolean[] seen = new boolean[order.length];
        for (int index : order) {
            if (index < 0 || index >= order.length || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    private static String format(int[] values) {
        // Written as, for example, "70,35,110" without spaces, the form that parse reads back.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append(values[i]);
        }
        return s.toString();
    }

    /** @return the numbers of a comma separated list, or null when it is empty or not numbers */
    private static int[] parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        StringTokenizer tok = new StringTokenizer(text, ",");
        // StringTokenizer skips empty tokens, so "1,,2" gives two values; the callers' length
        // checks still apply to the result.
        int[] values = new int[tok.countTokens()];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(tok.nextToken().trim());
            }
        } catch (NumberFormatException nfe) {
            // One bad number rejects the whole list.
            return null;
        }
        return values;
    }
}
