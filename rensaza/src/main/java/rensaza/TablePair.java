/*
 * Holds a table and its model together; both fields are fixed at construction and read directly by
 * code in the package.
 */
package rensaza;

import javax.swing.JTable;

/**
 * A table of the samples window together with the model whose rows it shows, as the table
 * options act on them.
 */
public class TablePair {

    final TableModelSB model;
    final JTable table;

    public TablePair(TableModelSB model, JTable table) {
        this.model = model;
        this.table = table;
    }
}
