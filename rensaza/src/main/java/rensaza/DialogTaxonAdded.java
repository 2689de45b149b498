/*
 * A small confirmation that gives the taxon ID after a taxon is added or updated. It offers a
 * check box that turns the message off through one of two static flags, chosen by the updated
 * argument. The flags are static, so they are shared by every instance and last as long as the
 * class is loaded.
 */
package rensaza;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * Confirmation shown after DialogTaxon has stored a new or an edited taxon, giving its taxon ID.
 * The user can turn the confirmation off for the rest of the session, separately for added and
 * for updated taxa.
 */
public class DialogTaxonAdded extends JDialog {

    /** Whether the confirmation is shown after a taxon is added */
    static boolean showAdded = true;
    /** Whether the confirmation is shown after a taxon is updated */
    static boolean showUpdated = true;

    /**
     * This chooses which of the two static flags the check box clears.
     */
    private final boolean updated;

    private JButton jButtonOK;
    private JCheckBox jCheckBoxDontShow;
    private JLabel jLabelMessage;

    /**
     * Creates new form DialogTaxonAdded
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param specID taxon ID of the stored taxon
     * @param updated true after an update, false after an add
     */
    public DialogTaxonAdded(Dialog parent, boolean modal, int specID, boolean updated) {
        super(parent, modal);
        this.updated = updated;
        initComponents();
        // initComponents runs first and sets a placeholder text; the title and message here
        // replace it, so for an update the dialog never shows "The taxon was added."
        setTitle(updated ? "Taxon updated" : "Taxon added");
        jLabelMessage.setText((updated ? "The taxon was updated." : "The taxon was added.") + "  Taxon ID: " + specID);
        getRootPane().setDefaultButton(jButtonOK);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelMessage = new JLabel();
        jCheckBoxDontShow = new JCheckBox();
        jButtonOK = new JButton();

        // Closing by the window frame only disposes the dialog; the check box is read only in the
        // OK handler, so a tick is lost if the dialog is closed any other way.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelMessage.setText("The taxon was added.");

        jCheckBoxDontShow.setText("Don't show this message again");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelMessage)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxDontShow)
                        .addGap(18, 18, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelMessage)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxDontShow)
                    .addComponent(jButtonOK))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Only a ticked box changes anything, and it only ever sets a flag to false; nothing in
        // this class sets it back to true.
        if (jCheckBoxDontShow.isSelected()) {
            if (updated) {
                showUpdated = false;
            } else {
                showAdded = false;
            }
        }
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed
}
