/*
 * Dialog that checks two depth fields, a sample type and a label, and saves them through the Well
 * as a new or changed sample. For an edit, init fills the type list and shows the stored depths
 * converted to the display units; readDepth converts typed depths back to metres for saving. OK
 * checks the numbers and refuses a new sample that repeats one already in the well. It then adds
 * or updates, commits, marks the well changed and notifies its observers. The public fields sample
 * and addAnalysis carry the outcome back to whoever opened the dialog.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.SBdb;
import model2.Sample;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Adds a sample to a well or edits the depths, type and label of one. Depths are entered in the
 * display units and stored in metres. On OK sample holds the added or edited sample.
 */
public class DialogSample extends SBDialog {

    /** The added or edited sample; null until OK */
    Sample sample;
    /** True when the user asked for an empty analysis to be added to the new sample */
    boolean addAnalysis = false;

    /**
     * Used only to commit, to roll back and to show SQL errors.
     */
    private final SBdb db;
    /**
     * Owns the samples: it looks up duplicates and adds and updates samples, and its type goes
     * into the depth conversion.
     */
    private final Well well;
    /**
     * Units of both depth fields, for the values shown and for the values typed.
     */
    private final char units;
    /**
     * Null when adding. It also decides whether the analysis box can be shown.
     */
    private final Sample original;

    /**
     * @param units display units of the depths, 'M' or 'F'
     * @param sample the sample to edit, or null to add one
     * @param offerAnalysis true to offer adding an empty analysis to the new sample
     */
    public DialogSample(Frame parent, boolean modal, SBdb db, Well well, char units, Sample sample,
            boolean offerAnalysis) {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.units = units;
        this.original = sample;
        initComponents();
        // The analysis box shows only for a new sample and only when the caller offers it; OK
        // reads it only while visible, so a hidden tick has no effect.
        jCheckBoxAddAnalysis.setVisible(offerAnalysis && sample == null);
        init();
    }

    private void init() {
        setTitle(original == null ? "Sample : Add" : "Sample : Edit");
        // Replaces the "m" placeholder set in initComponents with the abbreviation of the display
        // units.
        jLabelTopUnits.setText(SB.unitAbr(units));
        jLabelBaseUnits.setText(SB.unitAbr(units));
        // The list starts with the first type from Sample.getSampleTypes selected.
        jComboBoxType.setModel(new DefaultComboBoxModel(Sample.getSampleTypes()));
        if (original != null) {
            try {
                // A missing depth leaves its field blank, which matches readDepth's rule that a
                // blank field means no depth.
                if (original.hasTopDepth()) {
                    jTextFieldTop.setText(depthText(original.getTopDepth(units)));
                }
                if (original.hasBaseDepth()) {
                    jTextFieldBase.setText(depthText(original.getBaseDepth(units)));
                }
            } catch (SBException sbe) {
                // If a depth cannot be given in these units, the error is shown and the other
                // fields are still filled.
                SB.showStackError("Error", sbe);
            }
            // Selected by its type string. A string not in the list leaves the first type
            // selected.
            jComboBoxType.setSelectedItem(original.getTypeString());
            jTextFieldLabel.setText(original.getLabel() != null ? original.getLabel() : "");
        }
        getRootPane().setDefaultButton(jButtonOK);
        // Packed again because the unit labels may have changed size since initComponents packed,
        // then centred.
        pack();
        SB.centreDialog(this);
    }

    private static String depthText(double depth) {
        // Three decimals, with trailing zeros dropped and the point dropped too when nothing is
        // left after it: the text 1250.500 becomes 1250.5 and 1250.000 becomes 1250.
        return SB.floatString(depth, 3).replaceAll("\\.?0+$", "");
    }

    /**
     * @return the depth in metres, or null for an empty field
     * @throws NumberFormatException for text that is not a number
     */
    private Double readDepth(JTextField field) {
        String text = field.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        // The number is read in the display units and converted to metres by SB.convToM with the
        // well's type. Text that is not a number throws NumberFormatException, which the caller
        // catches.
        return SB.convToM(Double.parseDouble(text), units, well.getType());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelTop = new JLabel();
        jTextFieldTop = new JTextField();
        jLabelTopUnits = new JLabel();
        jLabelBase = new JLabel();
        jTextFieldBase = new JTextField();
        jLabelBaseUnits = new JLabel();
        jLabelType = new JLabel();
        jComboBoxType = new JComboBox();
        jLabelLabel = new JLabel();
        jTextFieldLabel = new JTextField();
        jCheckBoxAddAnalysis = new JCheckBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The window cannot be resized.
        setResizable(false);

        jLabelTop.setText("Top depth:");
        jTextFieldTop.setColumns(10);
        jLabelTopUnits.setText("m");

        jLabelBase.setText("Base depth:");
        jTextFieldBase.setColumns(10);
        jLabelBaseUnits.setText("m");

        jLabelType.setText("Sample type:");

        jLabelLabel.setText("Label:");
        jTextFieldLabel.setColumns(20);

        jCheckBoxAddAnalysis.setText("Add an analysis to the new sample");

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
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelTop)
                            .add(jLabelBase)
                            .add(jLabelType)
                            .add(jLabelLabel))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldTop, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelTopUnits))
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldBase, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelBaseUnits))
                            .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jTextFieldLabel, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                    .add(jCheckBoxAddAnalysis)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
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
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTop)
                    .add(jTextFieldTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelTopUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBase)
                    .add(jTextFieldBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelBaseUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelType)
                    .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelLabel)
                    .add(jTextFieldLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxAddAnalysis)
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
        Double top;
        Double base;
        try {
            // Both fields are parsed before any check, so a bad number in either one stops the
            // save with a single message.
            top = readDepth(jTextFieldTop);
            base = readDepth(jTextFieldBase);
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Enter the depths as numbers", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // One depth is enough, so either value may still be null after this point.
        if (top == null && base == null) {
            JOptionPane.showMessageDialog(this, "Enter a top or a base depth", getTitle(), JOptionPane.WARNING_MESSAGE);
            jTextFieldTop.requestFocusInWindow();
            return;
        }
        String type = (String) jComboBoxType.getSelectedItem();
        // The label is trimmed, and an empty label is allowed.
        String label = jTextFieldLabel.getText().trim();
        try {
            if (original == null) {
                // A sample of the same depths and type already in the well is not added again.
                if (well.getSample(top, base, type) != null) {
                    JOptionPane.showMessageDialog(this, "This sample already exists in the well", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                sample = well.addSample(top, base, type, label);
            } else {
                // An edit is not checked for duplicates.
                well.updateSample(original, top, base, type, label);
                sample = original;
            }
            // The commit comes before setDataChanged and the notification so observers see saved
            // data. A failed commit goes to the SQLException branch.
            db.commit();
            well.setDataChanged();
            well.notifyObservers(sample);
            // True only when the box is visible, which happens only for a new sample.
            addAnalysis = jCheckBoxAddAnalysis.isVisible() && jCheckBoxAddAnalysis.isSelected();
            setOK();
        } catch (SQLException sql) {
            db.doRollback();
            // Reset so that sample stays null unless the save was committed. On an edit it was
            // already set to original before the commit could fail.
            sample = null;
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            sample = null;
            // Errors reported by the well are shown as a plain warning after the rollback, and the
            // dialog stays open.
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (RuntimeException re) {
            // Other runtime failures are only shown, and the dialog stays open.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxAddAnalysis;
    private JComboBox jComboBoxType;
    private JLabel jLabelBase;
    private JLabel jLabelBaseUnits;
    private JLabel jLabelLabel;
    private JLabel jLabelTop;
    private JLabel jLabelTopUnits;
    private JLabel jLabelType;
    private JSeparator jSeparator1;
    private JTextField jTextFieldBase;
    private JTextField jTextFieldLabel;
    private JTextField jTextFieldTop;
    // End of variables declaration
}
