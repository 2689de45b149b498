/*
 * Edits one saved taxon occurrence through a dialog and makes the change undoable. init copies the
 * occurrence into the widgets. On OK, currentValues snapshots the occurrence twice: one copy stays
 * as "before", and the other is overwritten from the widgets to make "after". apply writes the
 * "after" values through smpdtl.updateOcc, commits and notifies observers, and then an
 * OccurrenceEdit holding both snapshots goes to undoSupport. Undo and redo call apply again with
 * one snapshot or the other, and each failure path rolls db back.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

import model2.AbnScheme;
import model2.ImageSet;
import model2.SBdb;
import model2.Smpdtl;
import model2.TaxonOcc;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Edits a saved occurrence of an analysis: its qualifiers (reworked, questionable, specimen
 * type, caved, marker), counts, subjective abundance, preservation, colour and comment. The change
 * is posted to undoSupport as an undoable edit.
 */
public class DialogOccurrence extends SBDialog {

    /** Receives the edit made on OK */
    final UndoableEditSupport undoSupport = new UndoableEditSupport();

    /**
     * Database that is committed after each apply and rolled back when a save, undo or redo fails.
     */
    private final SBdb db;
    private final Well well;
    /**
     * The analysis whose updateOcc writes the occurrence and whose observers are notified after
     * each commit.
     */
    private final Smpdtl smpdtl;
    private final TaxonOcc occ;
    /**
     * When non-null, replaces the occurrence's image set on OK; when null, the occurrence keeps
     * the set it already has.
     */
    private final ImageSet imageSet;
    /**
     * Chooses between three counts (coarse, medium, fine) and a single count; in single mode the
     * medium spinner is the count.
     */
    private final boolean cmf;

    /** The values of an occurrence as updateOcc takes them */
    private static class OccValues {
        boolean reworked;
        boolean questionable;
        int specType;
        boolean caved;
        boolean marker;
        int coarse;
        int medium;
        int fine;
        String abund;
        String preservation;
        String colour;
        String comment;
        /**
         * Carried in the snapshot so undo restores the occurrence's earlier image set too.
         */
        ImageSet imageSet;
    }

    /** Undoable change of the occurrence from one set of values to another */
    private class OccurrenceEdit extends AbstractUndoableEdit {

        /**
         * Both snapshots are fixed when the edit is built, so undo and redo always write these
         * exact values, whatever the occurrence holds by then.
         */
        private final OccValues before;
        private final OccValues after;

        OccurrenceEdit(OccValues before, OccValues after) {
            this.before = before;
            this.after = after;
        }

        @Override
        public void undo() throws CannotUndoException {
            // The superclass call runs first and throws if the edit is not in an undoable state,
            // so apply is not reached in that case.
            super.undo();
            try {
                apply(before);
            } catch (Exception e) {
                // A failed write is rolled back and shown rather than thrown, so the edit still
                // counts as undone.
                db.doRollback();
                SB.showStackError("Error undoing " + getPresentationName(), e);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            try {
                apply(after);
            } catch (Exception e) {
                db.doRollback();
                SB.showStackError("Error redoing " + getPresentationName(), e);
            }
        }

        @Override
        public String getPresentationName() {
            // The occurrence's text is added to the name, so undo menus can tell edits of
            // different occurrences apart.
            return "edit occurrence: " + occ.toString();
        }
    }

    /**
     * @param occ the saved occurrence to edit
     * @param imageSet an image set to attach to the occurrence, or null to keep its own
     * @param lockQualifiers true to show the qualifiers without letting them change
     * @param lockCounts true to show the counts without letting them change
     * @param lockAbundance true to show the subjective abundance without letting it change
     * @param lockNotes true to show preservation, colour and comment without letting them change
     * @param cmf true to edit coarse, medium and fine counts, false for a single count
     */
    public DialogOccurrence(Frame parent, boolean modal, SBdb db, Well well, Smpdtl smpdtl, TaxonOcc occ,
            ImageSet imageSet, boolean lockQualifiers, boolean lockCounts, boolean lockAbundance,
            boolean lockNotes, boolean cmf) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.smpdtl = smpdtl;
        this.occ = occ;
        this.imageSet = imageSet;
        this.cmf = cmf;
        initComponents();
        // The lock flags are applied after init has filled the widgets, so locked fields still
        // show the current values.
        init();
        jCheckBoxReworked.setEnabled(!lockQualifiers);
        jCheckBoxQuestionable.setEnabled(!lockQualifiers);
        jComboBoxSpecType.setEnabled(!lockQualifiers);
        jCheckBoxCaved.setEnabled(!lockQualifiers);
        jCheckBoxMarker.setEnabled(!lockQualifiers);
        // The coarse and fine spinners are enabled only in three-count mode and only when counts
        // are not locked.
        jSpinnerCoarse.setEnabled(!lockCounts && cmf);
        jSpinnerMedium.setEnabled(!lockCounts);
        jSpinnerFine.setEnabled(!lockCounts && cmf);
        jComboBoxAbundance.setEnabled(!lockAbundance);
        jTextFieldPreservation.setEnabled(!lockNotes);
        jTextFieldColour.setEnabled(!lockNotes);
        jTextAreaComment.setEnabled(!lockNotes);
    }

    private void init() throws SQLException {
        setTitle("Occurrence : Edit");
        // An occurrence without a taxon shows a blank label instead of failing.
        jLabelTaxonValue.setText(occ.getTaxon() != null ? occ.getTaxon().toString() : "");
        jLabelAnalysisValue.setText(smpdtl.getSample().toString() + " " + smpdtl.getHeader().toString());
        jCheckBoxReworked.setSelected(occ.getReworked());
        jCheckBoxQuestionable.setSelected(occ.getQuestionable());
        jCheckBoxCaved.setSelected(occ.getCaved());
        jCheckBoxMarker.setSelected(occ.isMarker());
        for (Iterator it = db.getSpecTypeIterator(); it.hasNext();) {
            jComboBoxSpecType.addItem(it.next());
        }
        // The specimen type is selected by looking up the occurrence's type code in db.
        jComboBoxSpecType.setSelectedItem(db.getSpecType(occ.getSpecType()));
        jLabelMedium.setText(cmf ? "Coarse / medium / fine:" : "Count:");
        // The coarse and fine spinners are hidden in single-count mode but still get the stored
        // values; the OK handler then keeps the stored values instead of reading them back.
        jSpinnerCoarse.setVisible(cmf);
        jSpinnerFine.setVisible(cmf);
        jSpinnerCoarse.setValue(occ.getCoarse());
        jSpinnerMedium.setValue(occ.getMedium());
        jSpinnerFine.setValue(occ.getFine());
        // The classes of the suite's abundance scheme; without a scheme any text can be entered.
        jComboBoxAbundance.addItem("");
        // These two entries always come first, ahead of any scheme classes, so an empty value can
        // always be chosen.
        jComboBoxAbundance.addItem("+");
        // The scheme is looked up only for a positive id; otherwise, or when the lookup gives
        // null, the combo becomes free text.
        AbnScheme abn = smpdtl.getHeader().getAbnSchID() > 0 ? db.getAbnScheme(smpdtl.getHeader().getAbnSchID(), false) : null;
        if (abn != null) {
            abn.fillCombo(jComboBoxAbundance, true);
        } else {
            jComboBoxAbundance.setEditable(true);
        }
        String abund = occ.getSubAbund() != null ? occ.getSubAbund() : "";
        // A stored abundance that is not in the list is added so it can be selected and survives
        // an unchanged OK. For example, a stored "R" under a scheme without "R" is appended.
        if (!abund.isEmpty() && ((javax.swing.DefaultComboBoxModel) jComboBoxAbundance.getModel()).getIndexOf(abund) < 0) {
            jComboBoxAbundance.addItem(abund);
        }
        jComboBoxAbundance.setSelectedItem(abund);
        jTextFieldPreservation.setText(occ.getPreservation() != null ? occ.getPreservation() : "");
        jTextFieldColour.setText(occ.getColour() != null ? occ.getColour() : "");
        jTextAreaComment.setText(occ.getComment() != null ? occ.getComment() : "");
        getRootPane().setDefaultButton(jButtonOK);
        pack();
    }

    /**
     * Reads every value from the occurrence itself, not from the widgets. Fields the OK handler
     * does not overwrite are therefore saved unchanged.
     */
    private OccValues currentValues() {
        OccValues v = new OccValues();
        v.reworked = occ.getReworked();
        v.questionable = occ.getQuestionable();
        v.specType = occ.getSpecType();
        v.caved = occ.getCaved();
        v.marker = occ.isMarker();
        v.coarse = occ.getCoarse();
        v.medium = occ.getMedium();
        v.fine = occ.getFine();
        v.abund = occ.getSubAbund();
        v.preservation = occ.getPreservation();
        v.colour = occ.getColour();
        v.comment = occ.getComment();
        v.imageSet = occ.getImageSet();
        return v;
    }

    /** Writes the values to the occurrence and commits */
    private void apply(OccValues v) throws SBException, SQLException, java.io.IOException {
        // All values are passed in one call, together with the well id.
        smpdtl.updateOcc(well.getWellID(), occ, v.reworked, v.questionable, v.specType, v.caved, v.marker,
                v.coarse, v.medium, v.fine, v.abund, v.preservation, v.colour, v.comment, v.imageSet);
        // Observers are notified only after a successful commit, so they see saved data; a failure
        // in the update or commit skips the notification.
        db.commit();
        smpdtl.notifyObservers();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelTaxon = new JLabel();
        jLabelTaxonValue = new JLabel();
        jLabelAnalysis = new JLabel();
        jLabelAnalysisValue = new JLabel();
        jCheckBoxReworked = new JCheckBox();
        jCheckBoxQuestionable = new JCheckBox();
        jCheckBoxCaved = new JCheckBox();
        jCheckBoxMarker = new JCheckBox();
        jLabelSpecType = new JLabel();
        jComboBoxSpecType = new JComboBox();
        jLabelMedium = new JLabel();
        jSpinnerCoarse = new JSpinner();
        jSpinnerMedium = new JSpinner();
        jSpinnerFine = new JSpinner();
        jLabelAbundance = new JLabel();
        jComboBoxAbundance = new JComboBox();
        jLabelPreservation = new JLabel();
        jTextFieldPreservation = new JTextField();
        jLabelColour = new JLabel();
        jTextFieldColour = new JTextField();
        jLabelComment = new JLabel();
        jScrollPaneComment = new JScrollPane();
        jTextAreaComment = new JTextArea();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelTaxon.setText("Taxon:");
        jLabelAnalysis.setText("Analysis:");
        jCheckBoxReworked.setText("Reworked");
        jCheckBoxQuestionable.setText("Questionable");
        jCheckBoxCaved.setText("Caved");
        jCheckBoxMarker.setText("Marker");
        jLabelSpecType.setText("Specimen type:");
        jLabelMedium.setText("Count:");
        // All three counts are whole numbers from 0 to 999999.
        jSpinnerCoarse.setModel(new SpinnerNumberModel(0, 0, 999999, 1));
        jSpinnerMedium.setModel(new SpinnerNumberModel(0, 0, 999999, 1));
        jSpinnerFine.setModel(new SpinnerNumberModel(0, 0, 999999, 1));
        jLabelAbundance.setText("Abundance:");
        jLabelPreservation.setText("Preservation:");
        jLabelColour.setText("Colour:");
        jLabelComment.setText("Comment:");
        jTextAreaComment.setColumns(30);
        jTextAreaComment.setLineWrap(true);
        jTextAreaComment.setRows(3);
        jTextAreaComment.setWrapStyleWord(true);
        jScrollPaneComment.setViewportView(jTextAreaComment);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel closes without applying anything, so no edit is posted.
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
                            .add(jLabelTaxon)
                            .add(jLabelAnalysis)
                            .add(jLabelSpecType)
                            .add(jLabelMedium)
                            .add(jLabelAbundance)
                            .add(jLabelPreservation)
                            .add(jLabelColour)
                            .add(jLabelComment))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelTaxonValue)
                            .add(jLabelAnalysisValue)
                            .add(layout.createSequentialGroup()
                                .add(jCheckBoxReworked)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCheckBoxQuestionable)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCheckBoxCaved)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCheckBoxMarker))
                            .add(jComboBoxSpecType, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jSpinnerCoarse, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jSpinnerMedium, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jSpinnerFine, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                            .add(jComboBoxAbundance, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                            .add(jTextFieldPreservation, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                            .add(jTextFieldColour, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                            .add(jScrollPaneComment, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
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
                    .add(jLabelTaxon)
                    .add(jLabelTaxonValue))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalysis)
                    .add(jLabelAnalysisValue))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jCheckBoxReworked)
                    .add(jCheckBoxQuestionable)
                    .add(jCheckBoxCaved)
                    .add(jCheckBoxMarker))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSpecType)
                    .add(jComboBoxSpecType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelMedium)
                    .add(jSpinnerCoarse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jSpinnerMedium, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jSpinnerFine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAbundance)
                    .add(jComboBoxAbundance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelPreservation)
                    .add(jTextFieldPreservation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelColour)
                    .add(jTextFieldColour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelComment)
                    .add(jScrollPaneComment, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE))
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
        try {
            // Both snapshots are taken before anything is written, so "before" holds the saved
            // state.
            OccValues before = currentValues();
            OccValues after = currentValues();
            after.reworked = jCheckBoxReworked.isSelected();
            after.questionable = jCheckBoxQuestionable.isSelected();
            // A specimen type that db does not recognise (negative result) keeps the previous
            // type.
            int specType = db.getSpecType((String) jComboBoxSpecType.getSelectedItem());
            after.specType = specType >= 0 ? specType : before.specType;
            after.caved = jCheckBoxCaved.isSelected();
            after.marker = jCheckBoxMarker.isSelected();
            after.medium = ((Number) jSpinnerMedium.getValue()).intValue();
            // In single-count mode only the medium count is read, and coarse and fine keep their
            // stored values.
            if (cmf) {
                after.coarse = ((Number) jSpinnerCoarse.getValue()).intValue();
                after.fine = ((Number) jSpinnerFine.getValue()).intValue();
            }
            Object abund = jComboBoxAbundance.getSelectedItem();
            // A blank or missing abundance is saved as null, not as an empty string; other text is
            // trimmed.
            after.abund = abund != null && !abund.toString().trim().isEmpty() ? abund.toString().trim() : null;
            // The three notes are saved as trimmed text, so an empty field stores "" rather than
            // null.
            after.preservation = jTextFieldPreservation.getText().trim();
            after.colour = jTextFieldColour.getText().trim();
            after.comment = jTextAreaComment.getText().trim();
            if (imageSet != null) {
                after.imageSet = imageSet;
            }
            // The edit is posted only after apply succeeds, so a failed save leaves no undo entry.
            apply(after);
            undoSupport.postEdit(new OccurrenceEdit(before, after));
            setOK();
        } catch (SQLException sql) {
            // Database failures roll back the partial update before the error is shown.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            // An SBException is shown as a warning with just its message, not a stack trace.
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (java.io.IOException ioe) {
            db.doRollback();
            SB.showStackError("Error", ioe);
        } catch (RuntimeException re) {
            // Runtime failures are reported with a stack trace.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxCaved;
    private JCheckBox jCheckBoxMarker;
    private JCheckBox jCheckBoxQuestionable;
    private JCheckBox jCheckBoxReworked;
    private JComboBox jComboBoxAbundance;
    private JComboBox jComboBoxSpecType;
    private JLabel jLabelAbundance;
    private JLabel jLabelAnalysis;
    private JLabel jLabelAnalysisValue;
    private JLabel jLabelColour;
    private JLabel jLabelComment;
    private JLabel jLabelMedium;
    private JLabel jLabelPreservation;
    private JLabel jLabelSpecType;
    private JLabel jLabelTaxon;
    private JLabel jLabelTaxonValue;
    private JScrollPane jScrollPaneComment;
    private JSeparator jSeparator1;
    private JSpinner jSpinnerCoarse;
    private JSpinner jSpinnerFine;
    private JSpinner jSpinnerMedium;
    private JTextArea jTextAreaComment;
    private JTextField jTextFieldColour;
    private JTextField jTextFieldPreservation;
    // End of variables declaration
}
