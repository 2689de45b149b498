/*
 * Shows two exclusive radio buttons, one per sample, whose labels give each sample's text and its
 * analysis suites, plus Merge and Cancel buttons. On Merge, the selected button decides which
 * sample is kept and which is handed to the well's mergeSamples as the donor. The change is then
 * committed, observers of the kept sample and of the well are notified, and setOK is called. A
 * failure in the merge or commit shows the error and leaves the dialog open, after a rollback for
 * SQL and SB errors.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Merges two contiguous samples of a well into one. The user chooses the sample that is kept;
 * the analyses, occurrences and interpreted data of the other sample move to it and the other
 * sample is deleted.
 */
public class DialogMergeSamples extends SBDialog {

    private final SBdb db;
    private final Well well;
    private final Sample sample1;
    private final Sample sample2;

    /**
     * The units character is used only to format the two sample labels and is not stored.
     */
    public DialogMergeSamples(Frame parent, boolean modal, SBdb db, char units, Well well, Sample sample1,
            Sample sample2) {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.sample1 = sample1;
        this.sample2 = sample2;
        // initComponents must run first because it creates the radio buttons whose placeholder
        // texts are replaced below.
        initComponents();
        setTitle("Merge Samples");
        jRadioButtonKeep1.setText("Keep " + sample1.toString(units) + describe(sample1));
        jRadioButtonKeep2.setText("Keep " + sample2.toString(units) + describe(sample2));
        // Packs again because the real labels are usually longer than the placeholders, so the
        // dialog widens to fit them.
        pack();
        // Enter triggers Merge, which keeps sample 1 unless the user changes the choice.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** @return the suites of the sample's analyses, e.g. " (2 analyses: MIC ABC 1, PAL ABC 1)" */
    private static String describe(Sample sample) {
        int n = sample.getAnalyses().size();
        if (n == 0) {
            return " (no analyses)";
        }
        // The wording depends on the count: one analysis gives " (1 analysis: " and two give " (2
        // analyses: ".
        StringBuilder s = new StringBuilder(" (" + n + (n == 1 ? " analysis: " : " analyses: "));
        // The first flag puts ", " only between headers, never before the first one or after the
        // last.
        boolean first = true;
        for (Smpdtl smpdtl : sample.getAnalyses()) {
            if (!first) {
                s.append(", ");
            }
            s.append(smpdtl.getHeader().toString());
            first = false;
        }
        return s.append(')').toString();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroupKeep = new ButtonGroup();
        jLabelInfo = new JLabel();
        jRadioButtonKeep1 = new JRadioButton();
        jRadioButtonKeep2 = new JRadioButton();
        jLabelNote = new JLabel();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelInfo.setText("Choose the sample to keep:");

        buttonGroupKeep.add(jRadioButtonKeep1);
        // Preselecting the first button, together with the button group, keeps exactly one choice
        // selected, so the OK handler always sees one of the two.
        jRadioButtonKeep1.setSelected(true);
        jRadioButtonKeep1.setText("Keep sample 1");

        buttonGroupKeep.add(jRadioButtonKeep2);
        jRadioButtonKeep2.setText("Keep sample 2");

        jLabelNote.setText("All data of the other sample move to the kept sample, and the other sample is deleted.");

        jButtonOK.setText("Merge");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel closes the dialog without touching the database.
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
                    .add(jLabelInfo)
                    .add(jRadioButtonKeep1)
                    .add(jRadioButtonKeep2)
                    .add(jLabelNote)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives the two buttons the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelInfo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioButtonKeep1)
                .add(jRadioButtonKeep2)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelNote)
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
        // Only the first button is tested: the group keeps the two exclusive, so an unselected
        // first button means sample 2 is kept, and the donor is always the other of the two.
        Sample target = jRadioButtonKeep1.isSelected() ? sample1 : sample2;
        Sample donor = target == sample1 ? sample2 : sample1;
        try {
            // The argument order carries the user's choice, donor first and kept sample second, so
            // it must not be swapped.
            well.mergeSamples(donor, target);
            db.commit();
            // Observers are notified only after the commit succeeded, so a failed merge raises no
            // change events.
            target.notifyObservers();
            well.notifyObservers(target);
            setOK();
        } catch (SQLException sql) {
            // The dialog is not closed on failure, so the user can retry or cancel.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private ButtonGroup buttonGroupKeep;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelInfo;
    private JLabel jLabelNote;
    private JRadioButton jRadioButtonKeep1;
    private JRadioButton jRadioButtonKeep2;
    private JSeparator jSeparator1;
    // End of variables declaration
}
