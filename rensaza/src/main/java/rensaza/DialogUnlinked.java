/*
 * Shows a read-only table of informal interval names and hands back the rows the user picks. The
 * caller builds the dialog from a scheme and its list, shows it, then reads selection. The table
 * model reads that same list row by row. The Add handler copies the chosen entries into selection
 * before disposing, while Close and the window's close box dispose with selection still null. The
 * model keeps no copy of the list, so the list must not change while the dialog is open.
 */
package rensaza;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import model2.IGDScheme;

import util.SB;

/**
 * Lists the informal names that well intervals of a scheme use instead of a unit of the scheme,
 * with the number of interval boundaries using each and whether the scheme has a unit of that
 * name (the intervals are then linked to it when the scheme is saved). The user selects the names
 * to add to the scheme as units; {@link #selection} holds them once "Add as units" is pressed.
 */
public class DialogUnlinked extends JDialog {

    /** The names chosen to add as units; null when the dialog was closed without a choice */
    List<IGDScheme.UnlinkedInterval> selection = null;

    /**
     * Rows of the table in display order; the table model indexes it directly and the Add handler
     * maps selected rows back into it.
     */
    private final List<IGDScheme.UnlinkedInterval> list;

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableTerms;

    /** The informal names, one per row */
    private class TermTableModel extends AbstractTableModel {

        /**
         * This column order fixes the case numbers in getValueAt and getColumnClass; reordering
         * one without the others pairs headers with the wrong values.
         */
        private final String[] columns = {"Informal name", "Uses", "Unit in scheme"};

        public int getRowCount() {
            // Read live from the outer list, so no row data is cached; an empty list gives an
            // empty table, and Add then always asks for a selection.
            return list.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Reporting Integer and Boolean lets JTable's default renderers right-align the use
            // counts and draw the linked flag as a check box, e.g. a ticked box rather than the
            // text "true"; AbstractTableModel leaves every cell uneditable, so the box cannot be
            // toggled.
            return col == 0 ? String.class : col == 1 ? Integer.class : Boolean.class;
        }

        public Object getValueAt(int row, int col) {
            IGDScheme.UnlinkedInterval interval = list.get(row);
            switch (col) {
                case 0:
                    return interval.name;
                case 1:
                    return interval.occs;
                default:
                    // Every column other than 0 and 1 lands here, and column 2 is the only such
                    // column.
                    return interval.linked;
            }
        }
    }

    /**
     * Creates new form DialogUnlinked
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param scheme the scheme
     * @param list the informal names used with the scheme
     */
    public DialogUnlinked(Dialog parent, boolean modal, IGDScheme scheme, List<IGDScheme.UnlinkedInterval> list) {
        super(parent, modal);
        this.list = list;
        initComponents();
        // The scheme's toString supplies the text shown after the title prefix.
        setTitle("Unlinked informal terms : " + scheme.toString());
        SB.setTableHeaderBold(jTableTerms);
        // Gives the name column a wider preferred width than the count and flag columns.
        jTableTerms.getColumnModel().getColumn(0).setPreferredWidth(250);
        // Enter then triggers Add rather than Close.
        getRootPane().setDefaultButton(jButtonAdd);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableTerms = new JTable();
        jButtonAdd = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Informal names in well intervals of this scheme; select those to add as units:");

        jTableTerms.setModel(new TermTableModel());
        // Separate runs of rows can be picked with control- and shift-clicks, and all of them end
        // up in selection.
        jTableTerms.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jTableTerms);

        jButtonAdd.setText("Add as units");
        jButtonAdd.setToolTipText("Add the selected names to the scheme as units");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonAdd)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAdd)
                    .addComponent(jButtonClose))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAddActionPerformed
        // No sorter is installed on the table, so these view indices equal indices into list.
        int[] rows = jTableTerms.getSelectedRows();
        // An empty choice is not returned: the warning keeps the dialog open and selection stays
        // null, so the caller cannot mistake it for a decision.
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "Select the names to add as units", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Built only here; e.g. selecting rows 2 and 0 of three gives the entries at 0 and 2 in
        // that order, because getSelectedRows returns indices in ascending order.
        selection = new ArrayList<IGDScheme.UnlinkedInterval>();
        for (int row : rows) {
            selection.add(list.get(row));
        }
        dispose();
    }//GEN-LAST:event_jButtonAddActionPerformed

    private void jButtonCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
        // Closes without touching selection, which stays null to mean no choice was made.
        dispose();
    }//GEN-LAST:event_jButtonCloseActionPerformed
}
