/*
 * Edits a single fault through a combo box of the well's samples, a throw field and a label field.
 * The fields are prefilled from the fault being edited, or for a new fault a given sample is
 * preselected. OK checks the choice and the number and converts the throw. It then adds or updates
 * the fault through the interpretation, commits, and notifies the interpretation's observers with
 * the result. Any failure rolls the database back and leaves the dialog open for correction.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.Fault;
import model2.SBdb;
import model2.Sample;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Adds or edits a fault of an interpretation version: the sample it cuts, its throw (entered in
 * the display units, stored in metres) and a label. A sample holds one fault at most.
 */
public class DialogFault extends SBDialog {

    /**
     * Fault being edited; when it is null, OK adds a new fault instead of updating one.
     */
    private final Fault original;
    private final Well well;
    /**
     * Display units, used for the sample list, the throw's unit label and both throw conversions.
     */
    private final char units;
    /**
     * Interpretation version that owns the faults; its name goes in the title, and it is told of
     * each saved fault.
     */
    private final WellInterp interp;
    private final SBdb db;

    /** A sample shown in the display units */
    private static class SampleItem {
        final Sample sample;
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        @Override
        public String toString() {
            return sample.toString(units);
        }
    }

    /**
     * @param original the fault to edit, or null to add one
     * @param sample sample of a new fault, or null
     */
    public DialogFault(Frame parent, boolean modal, Fault original, Well well, char units, WellInterp interp, SBdb db,
            Sample sample) {
        super(parent, modal);
        this.original = original;
        this.well = well;
        this.units = units;
        this.interp = interp;
        this.db = db;
        initComponents();
        init(sample);
    }

    /**
     * Fills the sample list first, then prefills the fields; when editing, the fault's own sample
     * replaces the sample argument.
     */
    private void init(Sample sample) {
        setTitle((original == null ? "Fault : Add" : "Fault : Edit") + " (" + interp.toString() + ")");
        // Replaces the placeholder "m" set in initComponents with the abbreviation of the display
        // units.
        jLabelThrowUnits.setText(SB.unitAbr(units));
        DefaultComboBoxModel samples = new DefaultComboBoxModel();
        try {
            for (Sample s : well.getSamples()) {
                samples.addElement(new SampleItem(s, units));
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
        // A DefaultComboBoxModel selects its first element as it is added, so without a matching
        // sample the first sample is shown as chosen.
        jComboBoxSample.setModel(samples);
        if (original != null) {
            sample = original.getSample();
            // The stored throw is converted into the display units and shown with two decimals.
            jTextFieldThrow.setText(SB.floatString(SB.convFromM(original.getThrow(), units), 2));
            jTextFieldLabel.setText(original.getLabel() != null ? original.getLabel() : "");
        }
        // Matching is by identity, not equals: a sample is selected only when it is the very
        // object held in the list, otherwise the first entry stays selected.
        if (sample != null) {
            for (int i = 0; i < jComboBoxSample.getItemCount(); i++) {
                if (((SampleItem) jComboBoxSample.getItemAt(i)).sample == sample) {
                    jComboBoxSample.setSelectedIndex(i);
                }
            }
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelSample = new JLabel();
        jComboBoxSample = new JComboBox();
        jLabelThrow = new JLabel();
        jTextFieldThrow = new JTextField();
        jLabelThrowUnits = new JLabel();
        jLabelLabel = new JLabel();
        jTextFieldLabel = new JTextField();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window acts like Cancel and saves nothing.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelSample.setText("Sample:");
        jLabelThrow.setText("Throw:");
        jLabelThrowUnits.setText("m");
        jLabelLabel.setText("Label:");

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
        // The labels form one right-aligned column. The sample combo is fixed at 200 pixels and
        // the throw field at 100 with its unit label after it, while the label field stretches
        // with the dialog.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelSample)
                            .add(jLabelThrow)
                            .add(jLabelLabel))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxSample, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldThrow, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelThrowUnits))
                            .add(jTextFieldLabel, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are given the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSample)
                    .add(jComboBoxSample, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelThrow)
                    .add(jTextFieldThrow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelThrowUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelLabel)
                    .add(jTextFieldLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        Object sampleItem = jComboBoxSample.getSelectedItem();
        // Anything that is not a SampleItem, including null when the list is empty, stops here
        // before the database is touched.
        if (!(sampleItem instanceof SampleItem)) {
            JOptionPane.showMessageDialog(this, "Choose the sample", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        double faultThrow;
        try {
            String text = jTextFieldThrow.getText().trim();
            // A blank throw counts as 0; otherwise the number is read in display units and
            // converted by SB.convToM. Text such as "12,5" fails parsing and only shows a warning.
            faultThrow = text.isEmpty() ? 0.0 : SB.convToM(Double.parseDouble(text), units);
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Enter the throw as a number", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Sample sample = ((SampleItem) sampleItem).sample;
        // An empty label is passed on as an empty string, never as null.
        String label = jTextFieldLabel.getText().trim();
        try {
            Fault fault;
            if (original == null) {
                fault = interp.addFault(well, sample, faultThrow, label);
            } else {
                fault = interp.updateFault(well, original, sample, faultThrow, label);
            }
            // The commit comes only after the add or update returns, and observers are notified
            // after it, so they see the fault as stored.
            db.commit();
            interp.notifyObservers(fault);
            setOK();
        } catch (InvalidFieldException ife) {
            // The change is rolled back and the exception's message is shown as a warning; the
            // dialog stays open for correction.
            db.doRollback();
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (RuntimeException re) {
            db.doRollback();
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    /**
     * Holds SampleItem entries once init has run; it is a raw type, hence the casts in init and
     * OK.
     */
    private JComboBox jComboBoxSample;
    private JLabel jLabelLabel;
    private JLabel jLabelSample;
    private JLabel jLabelThrow;
    private JLabel jLabelThrowUnits;
    private JSeparator jSeparator1;
    private JTextField jTextFieldLabel;
    private JTextField jTextFieldThrow;
    // End of variables declaration
}
