/*
 * Lets the user move every occurrence of one taxon in a well onto another taxon. The constructor
 * fills the read-only well and taxon fields and counts the donor's occurrences. The Select button
 * sets the target through a modal taxon picker. OK then checks the target and asks
 * getCoOccurrences for analyses that hold both taxa. It merges those if the user agrees, hands the
 * rest to mergeTaxa and commits. The chosen target is the only state the buttons share, and OK
 * refuses to run until Select has set it.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Reassigns the occurrences of a taxon in one well to another taxon. Where both taxa occur in
 * the same analysis (same identification, reworking and specimen type) the user is shown those
 * analyses and may merge the two occurrences, optionally adding their abundances; otherwise
 * nothing is changed. The change is committed.
 */
public class DialogTaxonReassign extends SBDialog {

    /**
     * Database used by the taxon picker, the co-occurrence check, and the commit or rollback.
     */
    private final SBdb db;
    private final Well well;
    /**
     * The taxon whose occurrences leave; it stays fixed for the life of the dialog and is also
     * passed to the picker.
     */
    private final Taxon donor;
    /** The taxon the occurrences go to; null until chosen */
    private Taxon target = null;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonSelect;
    private JCheckBox jCheckBoxAddAbund;
    private JLabel jLabelDonor;
    private JLabel jLabelOccs;
    private JLabel jLabelTarget;
    private JLabel jLabelWell;
    private JTextField jTextFieldDonor;
    private JTextField jTextFieldTarget;
    private JTextField jTextFieldWell;

    /**
     * @param well the well whose occurrences are reassigned
     * @param taxon the taxon whose occurrences are reassigned
     */
    public DialogTaxonReassign(Frame parent, boolean modal, SBdb db, Well well, Taxon taxon)
            throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.donor = taxon;
        // initComponents must run before init, because init writes into the fields it creates.
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Reassign Taxon");
        jTextFieldWell.setText(well.getWellName());
        jTextFieldDonor.setText(donor.toString());
        // Counts by object identity, so an occurrence counts only when its taxon is this very
        // donor instance; e.g. two samples, each with one analysis listing the donor, give 2.
        int nOccs = 0;
        for (Sample sample : well.getSamples()) {
            for (Smpdtl smpdtl : sample.getAnalyses()) {
                for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
                    if (occ.getTaxon() == donor) {
                        nOccs++;
                    }
                }
            }
        }
        jLabelOccs.setText("Occurrences of the taxon in this well: " + nOccs);
        // Enter presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelWell = new JLabel();
        jTextFieldWell = new JTextField();
        jLabelDonor = new JLabel();
        jTextFieldDonor = new JTextField();
        jLabelOccs = new JLabel();
        jLabelTarget = new JLabel();
        jTextFieldTarget = new JTextField();
        jButtonSelect = new JButton();
        jCheckBoxAddAbund = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelWell.setText("Well:");
        jTextFieldWell.setEditable(false);

        jLabelDonor.setText("Taxon:");
        jTextFieldDonor.setEditable(false);

        jLabelOccs.setText(" ");

        jLabelTarget.setText("Reassign to:");
        // Left non-editable so the target can only come from Select.
        jTextFieldTarget.setEditable(false);
        jTextFieldTarget.setBackground(new Color(255, 255, 204));

        jButtonSelect.setText("Select...");
        jButtonSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectActionPerformed(evt);
            }
        });

        // Adding abundances is on by default; its state is read only when OK merges
        // co-occurrences.
        jCheckBoxAddAbund.setSelected(true);
        jCheckBoxAddAbund.setText("Add the abundances of occurrences that are merged");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel closes without touching the database.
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
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelWell)
                            .add(jLabelDonor)
                            .add(jLabelTarget))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldWell, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                            .add(jTextFieldDonor, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                            .add(jLabelOccs)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldTarget, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonSelect))
                            .add(jCheckBoxAddAbund)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are kept the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWell)
                    .add(jTextFieldWell, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDonor)
                    .add(jTextFieldDonor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelOccs)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTarget)
                    .add(jTextFieldTarget, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonSelect))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxAddAbund)
                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonSelectActionPerformed(ActionEvent evt) {
        try {
            // The picker is modal, so setVisible blocks until it closes, and its selection can be
            // read right after.
            DialogSelectTaxa dialog = new DialogSelectTaxa(this, true, db, true, donor);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // Only the first chosen taxon is used; a null or empty selection keeps any target
            // chosen earlier.
            if (dialog.selection != null && !dialog.selection.isEmpty()) {
                target = dialog.selection.get(0);
                jTextFieldTarget.setText(target.toString());
            }
        } catch (SQLException sql) {
            // On an SQL failure the error is reported and the target is left unchanged.
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
    }

    /**
     * Finds the analyses of this well in which both taxa occur alike. When there are some, the
     * user is shown them and asked whether to merge them.
     * @return the co-occurrences to merge (empty if none), or null when the user declines
     */
    private List<?> getCoOccurrences() throws SQLException, SBException {
        try {
            // checkCoOccurrences reports co-occurrences by throwing an SBException that carries
            // them in getData. Returning normally means there are none, which the caller reads as
            // an empty list.
            Taxon.checkCoOccurrences(db, donor.getSpecID(), target.getSpecID(), 0, 0, well.getWellID());
            return java.util.Collections.emptyList();
        } catch (SBException sbe) {
            List<?> coOccs = sbe.getData();
            // An SBException without data is a real error rather than a list of co-occurrences, so
            // it is passed on to the OK handler.
            if (coOccs == null || coOccs.isEmpty()) {
                throw sbe;
            }
            JPanel panel = new JPanel();
            GroupLayout layout = new GroupLayout(panel);
            panel.setLayout(layout);
            // Singular or plural wording: 1 gives "analysis", 3 gives "analyses".
            JLabel label = new JLabel("<html>Both taxa occur in " + coOccs.size() + " analys"
                    + (coOccs.size() > 1 ? "es" : "is") + " of this well:</html>");
            // The list shows each co-occurrence by its toString.
            JScrollPane scroll = new JScrollPane(new JList(coOccs.toArray()));
            JLabel question = new JLabel("Merge the occurrences in these analyses?");
            layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(label)
                    .add(scroll, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .add(question));
            layout.setVerticalGroup(layout.createSequentialGroup()
                    .add(label)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(scroll, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(question));
            // Any answer but Yes, including closing the question, gives null, so the caller stops
            // before changing anything.
            if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return null;
            }
            return coOccs;
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // OK does nothing until Select has chosen a target.
        if (target == null) {
            JOptionPane.showMessageDialog(this, "Select the taxon to reassign to", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Rejects the donor itself, whether it is the same object or another Taxon with the same
        // spec ID.
        if (target == donor || target.getSpecID() == donor.getSpecID()) {
            JOptionPane.showMessageDialog(this, "Select a different taxon", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The wait cursor is restored in finally, including on the early return when the user
        // declines the merge.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            List<?> coOccs = getCoOccurrences();
            // null means the user declined; nothing has been merged yet, so the dialog stays open
            // for another choice.
            if (coOccs == null) {
                return;
            }
            if (!coOccs.isEmpty()) {
                // The confirmed co-occurrences are merged before mergeTaxa runs, with abundances
                // added when the box is ticked.
                well.mergeCoOcc(coOccs, jCheckBoxAddAbund.isSelected());
            }
            well.mergeTaxa(donor, target);
            // Commits only after both merge calls succeed, and setOK is reached only after that
            // commit.
            db.commit();
            setOK();
        } catch (SQLException sql) {
            // Every failure path rolls back before reporting, so work done by the merges is not
            // committed, and the dialog stays open.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error reassigning taxon", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error reassigning taxon", sbe);
        } catch (IOException ioe) {
            // The IOException comes from the merge or commit calls and is reported as an image
            // error.
            db.doRollback();
            SB.showStackError("Error merging images", ioe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }
}
