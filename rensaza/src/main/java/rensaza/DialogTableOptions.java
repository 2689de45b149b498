/*
 * Lets the user choose which columns of a kind of samples-window table are shown and how wide they
 * are, then applies that choice to every table passed in. init copies the current state of the
 * first table's column model into the four parallel lists of OptionsModel, in the order that table
 * shows its columns. The user edits that model in jTableColumns. jButtonOKActionPerformed then
 * walks each table's own column model and matches its columns to rows by model index. Hiding is
 * done only through column widths: a hidden column gets min, preferred, width and max all 0, and
 * nothing is removed from the column model.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Column options of a kind of table of the samples window: which columns are shown and how wide
 * they are. The first table given shows the current settings; on OK they are applied to every
 * table given (the same kind of table in each open well). A hidden column is kept at width 0.
 */
public class DialogTableOptions extends SBDialog {

    /** Width given to a column shown again that had no width */
    private static final int DEFAULT_WIDTH = 75;

    /**
     * The list must not be empty, because init reads the first table with getFirst, which throws
     * NoSuchElementException on an empty list.
     */
    private final LinkedList<TablePair> tables;
    private final OptionsModel model = new OptionsModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableColumns;

    /** One row per column of the tables' model: its name, whether shown and its width */
    private static class OptionsModel extends AbstractTableModel {

        private final String[] titles = {"Column", "Show", "Width"};
        /**
         * The four lists are parallel: entry i of each describes row i. init fills them together,
         * and after that their sizes never change, since setValueAt only replaces entries.
         */
        final LinkedList<String> names = new LinkedList<String>();
        /** Model column of each row */
        final LinkedList<Integer> indexes = new LinkedList<Integer>();
        final LinkedList<Boolean> shown = new LinkedList<Boolean>();
        final LinkedList<Integer> widths = new LinkedList<Integer>();

        public int getRowCount() {
            return names.size();
        }

        public int getColumnCount() {
            return titles.length;
        }

        @Override
        public String getColumnName(int column) {
            return titles[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? String.class : column == 1 ? Boolean.class : Integer.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The column name stays read-only; only the Show box and the width can be edited.
            return column > 0;
        }

        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return names.get(row);
                case 1:
                    return shown.get(row);
                default:
                    return widths.get(row);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // The instanceof checks drop values of the wrong type, such as null, and leave the row
            // unchanged.
            if (column == 1 && value instanceof Boolean) {
                shown.set(row, (Boolean) value);
            } else if (column == 2 && value instanceof Integer) {
                int width = (Integer) value;
                // A width of 0 or less is ignored and the old width stays, so that 0 keeps meaning
                // "hidden" and is set only through the Show box; typing 0 over 75 leaves 75.
                if (width > 0) {
                    widths.set(row, width);
                }
            }
            // The row is repainted even when nothing was stored, which shows the old value again
            // after a rejected width.
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * @param tables the tables (of one kind) whose columns are set
     */
    public DialogTableOptions(Frame parent, boolean modal, LinkedList<TablePair> tables) {
        super(parent, modal);
        this.tables = tables;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Table Options");
        TablePair first = tables.getFirst();
        TableColumnModel columns = first.table.getColumnModel();
        // the rows follow the order in which the table shows its columns
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            int index = column.getModelIndex();
            model.indexes.add(index);
            model.names.add(first.model.getColumnName(index));
            model.shown.add(column.getWidth() > 0);
            // A hidden column has width 0 and so has no width to show; it gets 75, so ticking Show
            // for it and pressing OK gives a 75-pixel column.
            model.widths.add(column.getWidth() > 0 ? column.getWidth() : DEFAULT_WIDTH);
        }
        // The lists were filled directly and not through setValueAt, so the table is told once
        // that all its data changed.
        model.fireTableDataChanged();
        SB.setTableHeaderBold(jTableColumns);
        jTableColumns.getColumnModel().getColumn(0).setPreferredWidth(200);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableColumns = new JTable();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Columns shown and their widths (pixels):");

        jTableColumns.setModel(model);
        jTableColumns.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(jTableColumns);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** Shows, hides and sizes the columns of every table as set */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // A width still in the cell editor has not yet reached the model; stopping the edit
        // commits it first. An invalid entry makes stopCellEditing fail, and then the old value is
        // used.
        if (jTableColumns.isEditing()) {
            jTableColumns.getCellEditor().stopCellEditing();
        }
        for (TablePair pair : tables) {
            TableColumnModel columns = pair.table.getColumnModel();
            for (int i = 0; i < columns.getColumnCount(); i++) {
                TableColumn column = columns.getColumn(i);
                // indexOf searches the model index of this table's column among the rows built
                // from the first table, so tables whose columns are in a different order still get
                // the right settings.
                int row = model.indexes.indexOf(column.getModelIndex());
                if (row < 0) {
                    // A column the first table did not have is left as it is.
                    continue;
                }
                if (model.shown.get(row)) {
                    int width = model.widths.get(row);
                    column.setMinWidth(15);
                    // The max is lifted before the preferred width is set, because
                    // setPreferredWidth clamps to the min and max range and a hidden column still
                    // has max 0; the floor of 15 keeps a shown column from being dragged shut.
                    column.setMaxWidth(Integer.MAX_VALUE);
                    column.setPreferredWidth(width);
                    column.setWidth(width);
                } else {
                    // The min is dropped to 0 before the preferred width is set, so that 0 is not
                    // clamped up, and the max is set last, so the user can't drag the column open
                    // again.
                    column.setMinWidth(0);
                    column.setPreferredWidth(0);
                    column.setWidth(0);
                    column.setMaxWidth(0);
                }
            }
            // The table lays out its columns again at once, so the new widths take effect.
            pair.table.doLayout();
        }
        setOK();
    }
}
