/*
 * Asks whether a changed genus that other species share should be updated for all of them or
 * stored as a new genus for this taxon alone. The constructor fills in the genus text, the species
 * count and wording that depends on whether the name or only the category changed, then preselects
 * the new-genus option. Pressing OK copies the radio choice into updateAll before calling setOK.
 * Cancel and the window close button only dispose, so updateAll keeps its false default.
 */
package rensaza;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

import model2.Genus;

/**
 * Asked by DialogTaxon when the genus of the taxon being saved has changed and other species use
 * the same genus: either the genus is updated for all its species, or the edited genus is stored
 * as a new genus used by this taxon only. {@link #updateAll} holds the choice once OK is pressed.
 */
public class DialogGenusUpdate extends SBDialog {

    /** True to update the genus of all its species, false to store a new genus for this taxon */
    boolean updateAll = false;

    /**
     * Makes the two radio buttons exclusive, so exactly one is selected once the constructor has
     * selected jRadioButtonNew.
     */
    private ButtonGroup buttonGroupUpdate;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelMessage;
    private JLabel jLabelMessage2;
    private JRadioButton jRadioButtonAll;
    private JRadioButton jRadioButtonNew;

    /**
     * Creates new form DialogGenusUpdate
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param genus the genus being changed
     * @param nSpecies number of species using the genus
     * @param nameChanged true if the genus name or qualifiers change, false if only its category
     */
    public DialogGenusUpdate(Dialog parent, boolean modal, Genus genus, int nSpecies, boolean nameChanged) {
        // initComponents creates every label and button, so it must run before any of the setText
        // calls below, which would otherwise throw a NullPointerException.
        super(parent, modal);
        initComponents();
        setTitle("Update genus");
        // Replaces the placeholder text set in initComponents; for a genus used by 3 species the
        // line ends "is used by 3 species."
        jLabelMessage.setText("The genus '" + genus.toString(true) + "' is used by " + nSpecies + " species.");
        // nameChanged only picks the wording of the second message and of the all-species option;
        // the choice offered is the same in both cases.
        if (nameChanged) {
            jLabelMessage2.setText("Changing its name changes the names of all these species.");
            jRadioButtonAll.setText("Change the genus name for all " + nSpecies + " species");
        } else {
            jLabelMessage2.setText("Changing its category moves all these species to the new category.");
            jRadioButtonAll.setText("Change the genus category for all " + nSpecies + " species");
        }
        jRadioButtonNew.setText("Store as a new genus used by this taxon only");
        // With this default, pressing OK or Enter without clicking an option sets updateAll to
        // false.
        jRadioButtonNew.setSelected(true);
        // Enter fires OK, which reads the selected option.
        getRootPane().setDefaultButton(jButtonOK);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupUpdate = new ButtonGroup();
        jLabelMessage = new JLabel();
        jLabelMessage2 = new JLabel();
        jRadioButtonAll = new JRadioButton();
        jRadioButtonNew = new JRadioButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without running the OK handler, so updateAll stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Placeholder only; the constructor always overwrites it with the genus and species count.
        jLabelMessage.setText("The genus is used by other species.");

        jLabelMessage2.setText(" ");

        // Adding both buttons to one group is what makes updateAll a two-way choice: false can
        // only mean jRadioButtonNew was selected.
        buttonGroupUpdate.add(jRadioButtonAll);
        jRadioButtonAll.setText("Update the genus for all species");

        buttonGroupUpdate.add(jRadioButtonNew);
        jRadioButtonNew.setText("Store as a new genus");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // All rows are left-aligned in one column inside the container margins; the OK and Cancel
        // row is pushed right by a gap that grows from zero without limit, and both buttons are
        // fixed at 80 pixels wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelMessage)
                    .addComponent(jLabelMessage2)
                    .addComponent(jRadioButtonAll)
                    .addComponent(jRadioButtonNew)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Top to bottom: message, second message, a larger gap, the two options, another larger
        // gap, then the buttons aligned on their text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelMessage)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelMessage2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioButtonAll)
                .addComponent(jRadioButtonNew)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog to its components' preferred sizes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The radio state is read only when OK is pressed, so the last option clicked is the one
        // recorded.
        updateAll = jRadioButtonAll.isSelected();
        setOK();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Cancel neither changes updateAll nor calls setOK.
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
