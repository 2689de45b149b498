/*
 * Dialog that edits which main lithologies a sample is made of and the percentage of each, working
 * on its own list until OK. init fills the lithology combo from the database's Lithdesc over the
 * main ID range, sorted by description, and loads the sample's current units into UnitTableModel,
 * which backs the table. Add and Remove change only that list; after each change the total label
 * is refreshed, and after Add the spinner is set to what is left of 100. OK refuses a total over
 * 100, then passes a new list to Sample.updateLithology, commits, and notifies the sample and the
 * well; SQL and SB errors are rolled back.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import model2.Lithdesc;
import model2.Lithology;
import model2.SBdb;
import model2.Sample;
import model2.SampleLithology;
import model2.SampleLithologyUnit;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Edits the lithology of a sample: the lithologies it is made of with their percentages (table
 * SBSLITH). The percentages may not total more than 100.
 */
public class DialogSampleLithology extends SBDialog {

    /** Lithology IDs of the main lithologies; higher ranges are accessories and qualifiers */
    private static final int FIRST_LITH_ID = 1000, LAST_LITH_ID = 1999;

    /**
     * Database connection used to read the lithology descriptions and to commit or roll back the
     * save.
     */
    private final SBdb db;
    /**
     * Well of the sample; its ID goes to the update and its observers are told of the change.
     */
    private final Well well;
    /**
     * Sample being edited; its stored lithology is read in init and replaced only on OK.
     */
    private final Sample sample;
    /**
     * Holds the edited units; the dialog changes its units list directly and calls
     * fireTableDataChanged after every change so the table repaints.
     */
    private final UnitTableModel unitModel = new UnitTableModel();

    /** The units being edited */
    private static class UnitTableModel extends AbstractTableModel {

        /**
         * Column 0 shows the lithology description and column 1 the percentage; getValueAt and
         * getColumnClass rely on this order.
         */
        private static final String[] COLUMNS = {"Lithology", "%"};
        /**
         * Units in table row order, one entry per lithology; jButtonAddActionPerformed keeps that
         * by replacing a lithology already listed.
         */
        final List<SampleLithologyUnit> units = new ArrayList<SampleLithologyUnit>();

        /**
         * Sum of the unit percentages, 0 for an empty list; it may pass 100 while editing, e.g. 70
         * and 50 give 120, and only OK rejects that.
         */
        int getTotal() {
            int total = 0;
            for (SampleLithologyUnit unit : units) {
                total += unit.getPercent();
            }
            return total;
        }

        public int getRowCount() {
            return units.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Integer for the percentage column lets JTable render it with its number renderer,
            // right-aligned.
            return column == 0 ? String.class : Integer.class;
        }

        public Object getValueAt(int row, int column) {
            SampleLithologyUnit unit = units.get(row);
            // The percentage is boxed as Integer to match getColumnClass.
            return column == 0 ? unit.getDescription().getDescr() : Integer.valueOf(unit.getPercent());
        }
    }

    /**
     * Throws the SQL and SB errors raised by init while it reads the lithology descriptions and
     * the sample's lithology.
     */
    public DialogSampleLithology(Frame parent, boolean modal, SBdb db, Well well, Sample sample)
            throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.sample = sample;
        // initComponents must run before init, because init fills and configures the widgets it
        // creates.
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Sample Lithology : " + sample.toString());
        Lithdesc lithdesc = db.getLithdesc();
        List<Lithology> liths = new ArrayList<Lithology>();
        // Every ID in the main range is looked up one by one; IDs with no lithology give null and
        // are skipped, so gaps in the range are allowed.
        for (int id = FIRST_LITH_ID; id <= LAST_LITH_ID; id++) {
            Lithology lith = lithdesc.getLithology(id);
            if (lith != null) {
                liths.add(lith);
            }
        }
        // Case-insensitive order by description, so "claystone" sorts before "Sandstone".
        Collections.sort(liths, new Comparator<Lithology>() {
            public int compare(Lithology l1, Lithology l2) {
                return l1.getDescr().compareToIgnoreCase(l2.getDescr());
            }
        });
        // The combo holds the Lithology objects themselves, which Add casts back from
        // getSelectedItem.
        jComboBoxLithology.setModel(new DefaultComboBoxModel(liths.toArray()));
        // The dialog keeps its own list, separate from the sample's, so Add and Remove never
        // change the sample's list and Cancel simply discards the edits.
        for (SampleLithologyUnit unit : sample.getLithology().getLithology()) {
            unitModel.units.add(new SampleLithologyUnit(unit));
        }
        unitModel.fireTableDataChanged();
        jTableUnits.getColumnModel().getColumn(0).setPreferredWidth(250);
        jTableUnits.getColumnModel().getColumn(1).setPreferredWidth(50);
        SB.setTableHeaderBold(jTableUnits);
        // Suggests the percentage still free: units of 60 and 30 give 10; a total of 100 or more
        // gives 0.
        jSpinnerPercent.setValue(Math.max(0, 100 - unitModel.getTotal()));
        updateTotal();
        // Enter presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void updateTotal() {
        jLabelTotal.setText("Total: " + unitModel.getTotal() + "%");
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPaneUnits = new JScrollPane();
        jTableUnits = new JTable();
        jLabelTotal = new JLabel();
        jLabelLithology = new JLabel();
        jComboBoxLithology = new JComboBox();
        jLabelPercent = new JLabel();
        jSpinnerPercent = new JSpinner();
        jButtonAdd = new JButton();
        jButtonRemove = new JButton();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes the dialog like Cancel, without saving.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The table is bound to unitModel here, before init loads any units into it.
        jTableUnits.setModel(unitModel);
        // Single selection, because Remove deletes just the one selected row.
        jTableUnits.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPaneUnits.setViewportView(jTableUnits);

        jLabelTotal.setText("Total: 0%");

        jLabelLithology.setText("Lithology:");

        jLabelPercent.setText("%:");
        // Starts at 0 and steps by 5 within 0 to 100; one unit can never exceed 100, though the
        // sum of several can.
        jSpinnerPercent.setModel(new SpinnerNumberModel(0, 0, 100, 5));

        jButtonAdd.setText("Add");
        jButtonAdd.setToolTipText("Add the lithology, or change its percentage if it is listed");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonRemove.setText("Remove");
        jButtonRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        // Cancel disposes without setOK, so the sample keeps its lithology.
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
                    .add(jScrollPaneUnits, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonRemove)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabelTotal))
                    .add(layout.createSequentialGroup()
                        .add(jLabelLithology)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxLithology, 0, 180, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabelPercent)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jSpinnerPercent, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonAdd))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel get the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPaneUnits, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonRemove)
                    .add(jLabelTotal))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelLithology)
                    .add(jComboBoxLithology, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelPercent)
                    .add(jSpinnerPercent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonAdd))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonAddActionPerformed(ActionEvent evt) {
        // Null when the combo is empty, that is when no lithology in the range was found.
        Lithology lith = (Lithology) jComboBoxLithology.getSelectedItem();
        int percent = ((Number) jSpinnerPercent.getValue()).intValue();
        // A zero percentage is refused with a beep; once the total reaches 100 the spinner shows
        // 0, so the user must raise it before adding again.
        if (lith == null || percent <= 0) {
            getToolkit().beep();
            return;
        }
        // A lithology is listed once; adding it again replaces its percentage.
        int index = unitModel.units.size();
        // Looks for the same lithology by ID; if found it is removed and its row kept, so the
        // replacement stays in place, e.g. a lithology at row 1 with 40% added again at 60% stays
        // at row 1. Otherwise index stays at the list size and the unit is appended.
        for (int i = 0; i < unitModel.units.size(); i++) {
            if (unitModel.units.get(i).getDescription().getLithID() == lith.getLithID()) {
                unitModel.units.remove(i);
                index = i;
                break;
            }
        }
        unitModel.units.add(index, new SampleLithologyUnit(lith, percent));
        // Whole-table refresh, since a row may have been replaced rather than appended.
        unitModel.fireTableDataChanged();
        // Same suggestion as in init: with 40 and 60 now listed the spinner goes to 0.
        jSpinnerPercent.setValue(Math.max(0, 100 - unitModel.getTotal()));
        updateTotal();
    }

    private void jButtonRemoveActionPerformed(ActionEvent evt) {
        // -1 when no row is selected; no row sorter is set, so the view row indexes units
        // directly.
        int row = jTableUnits.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a lithology to remove", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        unitModel.units.remove(row);
        unitModel.fireTableDataChanged();
        // The spinner is left as it is after a removal.
        updateTotal();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Only an excess is refused; totals below 100, even 0 from an empty list, are saved.
        if (unitModel.getTotal() > 100) {
            JOptionPane.showMessageDialog(this, "The percentages total more than 100", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // A new LinkedList of the edited units is passed, so the table model's list itself is
            // not handed to the sample.
            sample.updateLithology(new LinkedList<SampleLithologyUnit>(unitModel.units), well.getWellID());
            // The commit comes after the update, so nothing is stored when updateLithology throws.
            db.commit();
            // Observers are told only after a successful commit; setDataChanged comes before the
            // well's notifyObservers, which gets SampleLithology.class as its argument.
            sample.notifyObservers();
            well.setDataChanged();
            well.notifyObservers(SampleLithology.class);
            // Reached only when every step above succeeded; on an error the dialog stays open with
            // the edits intact.
            setOK();
        } catch (SQLException sql) {
            // Rolls back the update so the database does not keep a partial change.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            // Runtime errors are only shown; no rollback is done for them here.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonAdd;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonRemove;
    /**
     * Holds the Lithology items set in init, sorted by description.
     */
    private JComboBox jComboBoxLithology;
    private JLabel jLabelLithology;
    private JLabel jLabelPercent;
    private JLabel jLabelTotal;
    private JScrollPane jScrollPaneUnits;
    private JSeparator jSeparator1;
    /**
     * Percentage to add, limited to 0 to 100 by its model.
     */
    private JSpinner jSpinnerPercent;
    private JTable jTableUnits;
    // End of variables declaration
}
