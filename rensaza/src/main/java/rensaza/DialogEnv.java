/*
 * Lets the user add an environment interval to an interpretation version, or change an existing
 * one, by choosing a scheme, four class numbers, a questionable flag and a top and base sample of
 * the well. The constructor builds the widgets, then init fills the scheme and sample lists and
 * preselects either the edited interval's values or the samples passed in. setClassRange re-ranges
 * the four class spinners whenever the scheme changes, clamping their values. On OK the choices
 * are checked, packed into an IGDIntervalEnv.Builder and passed to the version's add or update
 * method; database errors roll back, and every failure leaves the dialog open.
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
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import model2.EnvScheme;
import model2.IGDIntervalEnv;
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
 * Adds or edits a palaeoenvironment interval of an interpretation version: the scheme, the
 * proximal and distal environment classes at the top and at the base, a questionable flag and the
 * top and base samples. Where the database allows one scheme per version, a version that has
 * intervals keeps their scheme.
 */
public class DialogEnv extends SBDialog {

    /**
     * Supplies the scheme list and the rollback on errors.
     */
    private final SBdb db;
    /**
     * Supplies the samples for both lists and the well ID passed with each save.
     */
    private final Well well;
    /**
     * The version that receives the interval; also gives the scheme already in use and its
     * interval count.
     */
    private final WellInterp interp;
    /**
     * Null means add mode, which changes the title, the scheme rules and which samples are
     * preselected.
     */
    private final IGDIntervalEnv original;

    /** A sample shown in the display units */
    private static class SampleItem {
        /**
         * The same Sample reference as in the well's list; selectSample matches on it by identity.
         */
        final Sample sample;
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        @Override
        public String toString() {
            // The list text uses the units chosen when the dialog was opened.
            return sample.toString(units);
        }
    }

    /**
     * @param original the interval to edit, or null to add one
     * @param top top sample of a new interval, or null
     * @param base base sample of a new interval, or null
     */
    public DialogEnv(Frame parent, boolean modal, SBdb db, Well well, WellInterp interp, char units,
            IGDIntervalEnv original, Sample top, Sample base) throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.original = original;
        // Widgets must exist before init sets their models and selections.
        initComponents();
        init(units, top, base);
    }

    private void init(char units, Sample top, Sample base) throws SQLException, SBException {
        // The version's own text is appended so the user sees which version is being edited.
        setTitle((original == null ? "Palaeoenvironment : Add" : "Palaeoenvironment : Edit") + " (" + interp.toString() + ")");
        DefaultComboBoxModel schemes = new DefaultComboBoxModel();
        EnvScheme used = interp.getEnvScheme();
        // Only the version's current scheme is offered when it has one, the database forbids
        // several schemes, and either a new interval is added or, when editing, getEnvs() has more
        // than one entry. Editing the only interval (size 1) offers every scheme, so that interval
        // can still switch scheme.
        boolean keepScheme = used != null && !db.getAllowMultipleEnvSchemes()
                && (original == null || interp.getEnvs().size() > 1);
        if (keepScheme) {
            schemes.addElement(used);
        } else {
            for (EnvScheme scheme : db.getEnvSchemes()) {
                schemes.addElement(scheme);
            }
        }
        jComboBoxScheme.setModel(schemes);
        DefaultComboBoxModel tops = new DefaultComboBoxModel();
        DefaultComboBoxModel bases = new DefaultComboBoxModel();
        // Each combo gets its own SampleItem for the same Sample, since a list item cannot be
        // shared by two models.
        for (Sample sample : well.getSamples()) {
            tops.addElement(new SampleItem(sample, units));
            bases.addElement(new SampleItem(sample, units));
        }
        jComboBoxTop.setModel(tops);
        jComboBoxBase.setModel(bases);
        if (original != null) {
            // Selects the stored scheme by ID; setClassRange follows at once because it replaces
            // the spinner models, so the stored classes must be written after it or they would be
            // clamped to the old range.
            jComboBoxScheme.setSelectedItem(db.getEnvScheme(original.getSchID()));
            setClassRange();
            jSpinnerUp.setValue(original.getUp());
            jSpinnerUd.setValue(original.getUd());
            jSpinnerLp.setValue(original.getLp());
            jSpinnerLd.setValue(original.getLd());
            // Any qual above zero counts as questionable; OK writes back only 1 or 0.
            jCheckBoxQuestionable.setSelected(original.getQual() > 0);
            // If the stored sample is not among the well's samples by identity, the list keeps its
            // first entry, which the model selected when it was filled.
            selectSample(jComboBoxTop, original.getTopSample());
            selectSample(jComboBoxBase, original.getBaseSample());
        } else {
            // A new interval starts on the scheme the version already uses, when there is one.
            if (used != null) {
                jComboBoxScheme.setSelectedItem(used);
            }
            setClassRange();
            if (top != null) {
                selectSample(jComboBoxTop, top);
            }
            // The base falls back to the top, so passing only a top sample preselects a one-sample
            // interval.
            selectSample(jComboBoxBase, base != null ? base : top);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Compares Sample references, not values; with no match the current selection is left as it
     * is.
     */
    private static void selectSample(JComboBox combo, Sample sample) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (((SampleItem) combo.getItemAt(i)).sample == sample) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /** The classes run from 1 to the number of classes of the chosen scheme */
    private void setClassRange() {
        // Null when the scheme list is empty.
        EnvScheme scheme = (EnvScheme) jComboBoxScheme.getSelectedItem();
        // At least one class is always allowed, so a scheme reporting 0 classes still gives the
        // range 1 to 1.
        int n = scheme != null ? Math.max(1, scheme.getNClasses()) : 1;
        jLabelClasses.setText(scheme != null ? "Classes 1 to " + n + " of " + scheme.getName() : "No scheme");
        for (JSpinner spinner : new JSpinner[]{jSpinnerUp, jSpinnerUd, jSpinnerLp, jSpinnerLd}) {
            // Clamps the current value into 1..n: e.g. 7 with n = 5 becomes 5, and the 0 a fresh
            // JSpinner holds on the first call becomes 1.
            int value = Math.max(1, Math.min(n, ((Number) spinner.getValue()).intValue()));
            // A new model each time, because a SpinnerNumberModel's bounds are fixed when it is
            // made here.
            spinner.setModel(new SpinnerNumberModel(value, 1, n, 1));
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelScheme = new JLabel();
        jComboBoxScheme = new JComboBox();
        jLabelClasses = new JLabel();
        jLabelTopEnv = new JLabel();
        jSpinnerUp = new JSpinner();
        jSpinnerUd = new JSpinner();
        jLabelBaseEnv = new JLabel();
        jSpinnerLp = new JSpinner();
        jSpinnerLd = new JSpinner();
        jCheckBoxQuestionable = new JCheckBox();
        jLabelTop = new JLabel();
        jComboBoxTop = new JComboBox();
        jLabelBase = new JLabel();
        jComboBoxBase = new JComboBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setText("Scheme:");
        // Keeps the spinner ranges and the classes label in step with the chosen scheme.
        jComboBoxScheme.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setClassRange();
            }
        });
        jLabelClasses.setText("No scheme");

        jLabelTopEnv.setText("Top proximal / distal:");
        jSpinnerUp.setToolTipText("Proximal environment class at the top");
        jSpinnerUd.setToolTipText("Distal environment class at the top");
        jLabelBaseEnv.setText("Base proximal / distal:");
        jSpinnerLp.setToolTipText("Proximal environment class at the base");
        jSpinnerLd.setToolTipText("Distal environment class at the base");
        jCheckBoxQuestionable.setText("Questionable");

        jLabelTop.setText("Top sample:");
        jLabelBase.setText("Base sample:");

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
                            .add(jLabelScheme)
                            .add(jLabelTopEnv)
                            .add(jLabelBaseEnv)
                            .add(jLabelTop)
                            .add(jLabelBase))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxScheme, 0, 250, Short.MAX_VALUE)
                            .add(jLabelClasses)
                            .add(layout.createSequentialGroup()
                                .add(jSpinnerUp, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jSpinnerUd, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(jSpinnerLp, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jSpinnerLd, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                            .add(jCheckBoxQuestionable)
                            .add(jComboBoxTop, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxBase, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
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
                    .add(jLabelScheme)
                    .add(jComboBoxScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(jLabelClasses)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTopEnv)
                    .add(jSpinnerUp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jSpinnerUd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBaseEnv)
                    .add(jSpinnerLp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jSpinnerLd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxQuestionable)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTop)
                    .add(jComboBoxTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBase)
                    .add(jComboBoxBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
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
        EnvScheme scheme = (EnvScheme) jComboBoxScheme.getSelectedItem();
        Object topItem = jComboBoxTop.getSelectedItem();
        Object baseItem = jComboBoxBase.getSelectedItem();
        // Any of these is null when its list is empty, e.g. a well without samples.
        if (scheme == null || topItem == null || baseItem == null) {
            JOptionPane.showMessageDialog(this, "Choose the scheme and the samples", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Sample top = ((SampleItem) topItem).sample;
        Sample base = ((SampleItem) baseItem).sample;
        try {
            // Equal depths pass, so the top and base may be the same sample.
            if (base.getDepth() < top.getDepth()) {
                JOptionPane.showMessageDialog(this, "The base sample is above the top sample", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The class numbers come from the spinners, which setClassRange keeps within 1..number
            // of classes of this scheme; qual is stored as 1 or 0.
            IGDIntervalEnv.Builder builder = new IGDIntervalEnv.Builder(db, top, base, scheme.getID())
                    .up(((Number) jSpinnerUp.getValue()).intValue())
                    .ud(((Number) jSpinnerUd.getValue()).intValue())
                    .lp(((Number) jSpinnerLp.getValue()).intValue())
                    .ld(((Number) jSpinnerLd.getValue()).intValue())
                    .qual(jCheckBoxQuestionable.isSelected() ? 1 : 0);
            // The edits commit and tell the version's observers themselves.
            if (original == null) {
                // Add mode: the builder becomes a new interval of the version.
                interp.addEnvInterval(builder, well.getWellID());
            } else {
                // Edit mode: the builder's values replace those of the original interval.
                interp.updateEnvInterval(original, builder, well.getWellID());
            }
            // Reached only when the add or update returned without an exception.
            setOK();
        } catch (InvalidFieldException ife) {
            // Field errors only warn, without a rollback, and the user can correct the choices and
            // press OK again.
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            // The rollback comes before the error is shown, so a partial write is not left pending
            // while the message is open.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            // Runtime errors are shown without a rollback.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxQuestionable;
    private JComboBox jComboBoxBase;
    private JComboBox jComboBoxScheme;
    private JComboBox jComboBoxTop;
    private JLabel jLabelBase;
    private JLabel jLabelBaseEnv;
    private JLabel jLabelClasses;
    private JLabel jLabelScheme;
    private JLabel jLabelTop;
    private JLabel jLabelTopEnv;
    private JSeparator jSeparator1;
    /**
     * Lp and Ld hold the proximal and distal classes at the base, Up and Ud those at the top.
     */
    private JSpinner jSpinnerLd;
    private JSpinner jSpinnerLp;
    private JSpinner jSpinnerUd;
    private JSpinner jSpinnerUp;
    // End of variables declaration
}
