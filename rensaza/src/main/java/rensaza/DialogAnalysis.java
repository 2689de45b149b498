/*
 * A Swing dialog that adds one sample analysis or edits an existing one. The constructor builds
 * the controls and then init fills them: state choices come from the AnalysisType enum, the two
 * environment spinners are bounded by the class count of the suite's scheme, and for an edit the
 * stored values are copied in. On OK the handler parses the numeric fields and reads the rest. It
 * then has the sample add or update the analysis, commits, and notifies the sample and well
 * observers. A failure rolls back and leaves the dialog open; an empty numeric field stands for
 * zero both when loading and when saving.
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
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import model2.AnalystHeader;
import model2.EnvScheme;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Adds an analysis of a sample in an analyst's suite, or edits one: the analysis state, picker,
 * source, sample weight, size fraction weights, field of view, proximal and distal environment
 * classes of the suite's palaeoenvironment scheme and notes. On OK smpdtl holds the added or
 * edited analysis.
 */
public class DialogAnalysis extends SBDialog {

    /** The added or edited analysis; for an edit, the analysis given */
    Smpdtl smpdtl;

    /**
     * These are fixed for the dialog's life. db looks up the scheme and commits or rolls back,
     * well supplies the well ID and receives change notices, sample performs the add or update,
     * and hdr ties the analysis to its suite.
     */
    private final SBdb db;
    private final Well well;
    private final Sample sample;
    private final AnalystHeader hdr;

    /**
     * @param smpdtl the analysis to edit, or null to add one
     * @param hdr the suite of the analysis
     * @param units display units of the sample depth
     */
    public DialogAnalysis(Frame parent, boolean modal, SBdb db, Well well, Sample sample, Smpdtl smpdtl,
            AnalystHeader hdr, char units) throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.sample = sample;
        this.smpdtl = smpdtl;
        this.hdr = hdr;
        // initComponents must run before init, because init sets models, text and values on the
        // widgets it creates; in the other order those fields would still be null.
        initComponents();
        init(units);
    }

    private void init(char units) throws SQLException, SBException {
        // A null analysis is what selects add mode, both here and in the OK handler.
        setTitle(smpdtl == null ? "Analysis : Add" : "Analysis : Edit");
        jLabelSampleValue.setText(sample.toString(units));
        jLabelSuiteValue.setText(hdr.toString());
        // Entries are added in enum declaration order, so a combo index equals an AnalysisType
        // ordinal. Both the ordinal() lookups below and values()[index] in the OK handler depend
        // on this, so the list must not be reordered or filtered.
        DefaultComboBoxModel typeModel = new DefaultComboBoxModel();
        for (Smpdtl.AnalysisType type : Smpdtl.AnalysisType.values()) {
            typeModel.addElement(type.getString());
        }
        jComboBoxType.setModel(typeModel);
        // The environment classes come from the suite's scheme; 0 is no class.
        int nClasses = 0;
        // Only a positive scheme ID triggers a lookup. A missing scheme leaves nClasses at 0 and
        // the label at its default "No environment scheme" text.
        if (hdr.getEnvSchID() > 0) {
            EnvScheme scheme = db.getEnvScheme(hdr.getEnvSchID());
            if (scheme != null) {
                nClasses = scheme.getNClasses();
                jLabelEnvScheme.setText("Scheme: " + scheme.getName());
            }
        }
        // The spinners run from 0 to nClasses in steps of one. With no scheme the range collapses
        // to 0..0 and they are disabled, so proximal and distal are saved as 0.
        jSpinnerProximal.setModel(new SpinnerNumberModel(0, 0, nClasses, 1));
        jSpinnerDistal.setModel(new SpinnerNumberModel(0, 0, nClasses, 1));
        jSpinnerProximal.setEnabled(nClasses > 0);
        jSpinnerDistal.setEnabled(nClasses > 0);
        if (smpdtl != null) {
            // A stored analysis with no type is shown, and saved again on OK, as PREPARED.
            Smpdtl.AnalysisType type = smpdtl.getAnalysisType() != null ? smpdtl.getAnalysisType() : Smpdtl.AnalysisType.PREPARED;
            jComboBoxType.setSelectedIndex(type.ordinal());
            jTextFieldPicker.setText(smpdtl.getPicker() != null ? smpdtl.getPicker() : "");
            jTextFieldSource.setText(smpdtl.getSource() != null ? smpdtl.getSource() : "");
            // Zero weights appear as empty fields, which readFloat turns back into 0 on save. An
            // unchanged edit therefore round-trips.
            jTextFieldWeight.setText(text(smpdtl.getWeight()));
            jTextFieldCoarse.setText(text(smpdtl.getCoarse()));
            jTextFieldMedium.setText(text(smpdtl.getMedium()));
            jTextFieldFine.setText(text(smpdtl.getFine()));
            // A zero field-of-view count is likewise shown empty and read back as 0.
            jTextFieldFOV.setText(smpdtl.getFOV() != 0 ? String.valueOf(smpdtl.getFOV()) : "");
            // The stored class is clamped into the spinner's range; for example, a stored 7 under
            // a 5-class scheme shows as 5 and a negative value as 0. Pressing OK saves the clamped
            // value.
            jSpinnerProximal.setValue(Math.min(nClasses, Math.max(0, smpdtl.getProximal())));
            jSpinnerDistal.setValue(Math.min(nClasses, Math.max(0, smpdtl.getDistal())));
            jTextAreaNotes.setText(smpdtl.getNotes() != null ? smpdtl.getNotes() : "");
        } else {
            jComboBoxType.setSelectedIndex(Smpdtl.AnalysisType.PREPARED.ordinal());
        }
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Returns zero as empty text and any other value via String.valueOf, so 2.5f gives "2.5". It
     * is the inverse of readFloat.
     */
    private static String text(float value) {
        return value != 0.0f ? String.valueOf(value) : "";
    }

    /**
     * Surrounding blanks are trimmed and empty text means 0. Other text goes to Float.parseFloat,
     * which accepts forms such as "1e3" (1000) and throws NumberFormatException on non-numeric
     * text; the OK handler catches that exception.
     */
    private static float readFloat(JTextField field) {
        String text = field.getText().trim();
        return text.isEmpty() ? 0.0f : Float.parseFloat(text);
    }

    /**
     * Builds every control and lays them out as a right-aligned label column beside a column of
     * editors, with a separator and the OK/Cancel row underneath.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelSample = new JLabel();
        jLabelSampleValue = new JLabel();
        jLabelSuite = new JLabel();
        jLabelSuiteValue = new JLabel();
        jLabelType = new JLabel();
        jComboBoxType = new JComboBox();
        jLabelPicker = new JLabel();
        jTextFieldPicker = new JTextField();
        jLabelSource = new JLabel();
        jTextFieldSource = new JTextField();
        jLabelWeight = new JLabel();
        jTextFieldWeight = new JTextField();
        jLabelFractions = new JLabel();
        jTextFieldCoarse = new JTextField();
        jTextFieldMedium = new JTextField();
        jTextFieldFine = new JTextField();
        jLabelFOV = new JLabel();
        jTextFieldFOV = new JTextField();
        jLabelEnv = new JLabel();
        jSpinnerProximal = new JSpinner();
        jSpinnerDistal = new JSpinner();
        jLabelEnvScheme = new JLabel();
        jLabelNotes = new JLabel();
        jScrollPaneNotes = new JScrollPane();
        jTextAreaNotes = new JTextArea();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it just as Cancel does, without saving.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelSample.setText("Sample:");
        jLabelSuite.setText("Suite:");
        jLabelType.setText("State:");
        jLabelPicker.setText("Picker:");
        jLabelSource.setText("Source:");
        jLabelWeight.setText("Sample weight:");
        jLabelFractions.setText("Coarse / medium / fine:");
        // The column counts only set preferred widths; the layout below fixes these three fields
        // at 70 pixels.
        jTextFieldCoarse.setColumns(6);
        jTextFieldCoarse.setToolTipText("Weight of the coarse fraction");
        jTextFieldMedium.setColumns(6);
        jTextFieldMedium.setToolTipText("Weight of the medium fraction");
        jTextFieldFine.setColumns(6);
        jTextFieldFine.setToolTipText("Weight of the fine fraction");
        jLabelFOV.setText("Fields of view:");
        jLabelEnv.setText("Proximal / distal:");
        jSpinnerProximal.setToolTipText("Proximal environment class (0 for none)");
        jSpinnerDistal.setToolTipText("Distal environment class (0 for none)");
        jLabelEnvScheme.setText("No environment scheme");
        jLabelNotes.setText("Notes:");
        jTextAreaNotes.setColumns(30);
        jTextAreaNotes.setLineWrap(true);
        jTextAreaNotes.setRows(4);
        jTextAreaNotes.setWrapStyleWord(true);
        jScrollPaneNotes.setViewportView(jTextAreaNotes);

        jButtonOK.setText("OK");
        // OK does all validation and saving in jButtonOKActionPerformed.
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel only disposes. Nothing is written and smpdtl keeps whatever it held when
                // the dialog opened.
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The horizontal layout places labels in a trailing-aligned column and editors in a
        // leading-aligned one. The picker, source and notes editors can stretch; the fixed-width
        // numeric fields and spinners sit in sequential sub-groups so that each row stays on one
        // line.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelSample)
                            .add(jLabelSuite)
                            .add(jLabelType)
                            .add(jLabelPicker)
                            .add(jLabelSource)
                            .add(jLabelWeight)
                            .add(jLabelFractions)
                            .add(jLabelFOV)
                            .add(jLabelEnv)
                            .add(jLabelNotes))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelSampleValue)
                            .add(jLabelSuiteValue)
                            .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jTextFieldPicker, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                            .add(jTextFieldSource, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                            .add(jTextFieldWeight, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldCoarse, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldMedium, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldFine, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                            .add(jTextFieldFOV, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jSpinnerProximal, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jSpinnerDistal, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelEnvScheme))
                            .add(jScrollPaneNotes, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        // Each row is baseline-aligned. The notes row uses LEADING instead, so its label stays at
        // the top of the text area, which is the only part that grows vertically.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSample)
                    .add(jLabelSampleValue))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSuite)
                    .add(jLabelSuiteValue))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelType)
                    .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPicker)
                    .add(jTextFieldPicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSource)
                    .add(jTextFieldSource, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWeight)
                    .add(jTextFieldWeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFractions)
                    .add(jTextFieldCoarse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldMedium, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jTextFieldFine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFOV)
                    .add(jTextFieldFOV, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelEnv)
                    .add(jSpinnerProximal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jSpinnerDistal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelEnvScheme))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelNotes)
                    .add(jScrollPaneNotes, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout before init fills in any text.
        pack();
    }// </editor-fold>

    /**
     * All numbers are parsed before any database call, so bad input stops the save with nothing
     * written. After the add or update, the commit comes before the observer notices, so listeners
     * only see changes that were committed.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        float weight;
        float coarse;
        float medium;
        float fine;
        int fov;
        try {
            weight = readFloat(jTextFieldWeight);
            coarse = readFloat(jTextFieldCoarse);
            medium = readFloat(jTextFieldMedium);
            fine = readFloat(jTextFieldFine);
            String fovText = jTextFieldFOV.getText().trim();
            // The field-of-view count must be a whole number, so "2.5" is rejected here while it
            // would be a valid weight.
            fov = fovText.isEmpty() ? 0 : Integer.parseInt(fovText);
        } catch (NumberFormatException nfe) {
            // The dialog stays open with the user's input intact so the entry can be corrected.
            JOptionPane.showMessageDialog(this, "Enter the weights and fields of view as numbers", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // init always selects an entry, so the index is never -1. It maps back to the enum through
        // the shared ordinal order.
        Smpdtl.AnalysisType type = Smpdtl.AnalysisType.values()[jComboBoxType.getSelectedIndex()];
        String picker = jTextFieldPicker.getText().trim();
        String source = jTextFieldSource.getText().trim();
        String notes = jTextAreaNotes.getText().trim();
        // SpinnerNumberModel stores Integer values here, so reading them through Number works.
        int proximal = ((Number) jSpinnerProximal.getValue()).intValue();
        int distal = ((Number) jSpinnerDistal.getValue()).intValue();
        try {
            if (smpdtl == null) {
                // The record returned by addDtl replaces the null smpdtl, so after OK the caller
                // reads the new analysis from that field.
                smpdtl = sample.addDtl(well.getWellID(), hdr, type, picker, source, notes,
                        weight, coarse, medium, fine, proximal, distal, fov);
                db.commit();
                sample.notifyObservers();
                well.setDataChanged();
                // For an add, the well observers receive the Smpdtl class object; for an edit they
                // receive the edited record itself.
                well.notifyObservers(Smpdtl.class);
            } else {
                sample.updateDtl(well.getWellID(), smpdtl, hdr, type, picker, source, notes,
                        weight, coarse, medium, fine, proximal, distal, fov);
                db.commit();
                sample.notifyObservers();
                well.setDataChanged();
                well.notifyObservers(smpdtl);
            }
            // This is reached only when the add or update, the commit and the notifications all
            // completed without an exception.
            setOK();
        } catch (SQLException sql) {
            // Database errors roll back the transaction and show a stack report through
            // FrameRensaza; the dialog stays open.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            // Errors the application raises itself are rolled back and shown as a plain warning
            // carrying their message.
            db.doRollback();
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (RuntimeException re) {
            // Unchecked exceptions are shown with a stack trace and an empty title, without a
            // rollback call.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    /**
     * Holds the analysis state strings in AnalysisType ordinal order.
     */
    private JComboBox jComboBoxType;
    private JLabel jLabelEnv;
    /**
     * Shows "Scheme: " with the scheme's name, or the default text when the suite has no scheme.
     */
    private JLabel jLabelEnvScheme;
    private JLabel jLabelFOV;
    private JLabel jLabelFractions;
    private JLabel jLabelNotes;
    private JLabel jLabelPicker;
    private JLabel jLabelSample;
    private JLabel jLabelSampleValue;
    private JLabel jLabelSource;
    private JLabel jLabelSuite;
    private JLabel jLabelSuiteValue;
    private JLabel jLabelType;
    private JLabel jLabelWeight;
    private JScrollPane jScrollPaneNotes;
    private JSeparator jSeparator1;
    /**
     * Both spinners are bounded by the scheme's class count, and 0 stands for no class.
     */
    private JSpinner jSpinnerDistal;
    private JSpinner jSpinnerProximal;
    private JTextArea jTextAreaNotes;
    private JTextField jTextFieldCoarse;
    /**
     * Holds the field-of-view count, which is parsed as an integer rather than a float.
     */
    private JTextField jTextFieldFOV;
    private JTextField jTextFieldFine;
    private JTextField jTextFieldMedium;
    private JTextField jTextFieldPicker;
    private JTextField jTextFieldSource;
    /**
     * Holds the total sample weight; the three fraction weights have their own fields.
     */
    private JTextField jTextFieldWeight;
    // End of variables declaration
}
