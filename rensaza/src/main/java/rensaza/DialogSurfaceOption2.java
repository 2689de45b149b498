/*
 * Asks which type of surface is created at the lower age of each unit and reports it in selection
 * as a SURFACEGEN value. The constructor builds the components and presets the button that matches
 * the scheme kind, so exactly one of the two is selected when OK is pressed. Both buttons dispose
 * the dialog. A caller that showed it modally reads selection afterwards, and null there means
 * Cancel or a close by the window frame.
 */
package rensaza;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

/**
 * Choice of the type of the surfaces that DialogIGDScheme creates at the lower boundaries of the
 * units of a sequence scheme: sequence boundaries (as in a depositional sequence scheme) or
 * maximum flooding surfaces (as in a genetic sequence scheme).
 */
public class DialogSurfaceOption2 extends JDialog {

    /** The surface types offered */
    enum SURFACEGEN {
        /** Sequence boundaries */
        SB,
        /** Maximum flooding surfaces */
        MFS
    }

    /** The type chosen; null when the dialog was cancelled */
    SURFACEGEN selection = null;

    /**
     * Groups the SB and MFS buttons so that selecting one clears the other.
     */
    private ButtonGroup buttonGroupType;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JRadioButton jRadioButtonMFS;
    private JRadioButton jRadioButtonSB;

    /**
     * Creates new form DialogSurfaceOption2
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param isDepositional true for a depositional sequence scheme (sequence boundaries offered
     * first), false for a genetic one (maximum flooding surfaces offered first)
     */
    public DialogSurfaceOption2(Dialog parent, boolean modal, boolean isDepositional) {
        super(parent, modal);
        // The components must exist before the preset below selects one of them.
        initComponents();
        setTitle("Create surfaces");
        // The preset keeps the group from ever being empty, because the user cannot clear a
        // ButtonGroup by clicking.
        if (isDepositional) {
            jRadioButtonSB.setSelected(true);
        } else {
            jRadioButtonMFS.setSelected(true);
        }
        // Pressing Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupType = new ButtonGroup();
        jLabel1 = new JLabel();
        jRadioButtonSB = new JRadioButton();
        jRadioButtonMFS = new JRadioButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // A close by the frame disposes without running either handler, so selection stays null
        // and reads like a cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Create a surface at the lower age of each unit, of type:");

        buttonGroupType.add(jRadioButtonSB);
        jRadioButtonSB.setText("Sequence boundary (SB)");

        buttonGroupType.add(jRadioButtonMFS);
        jRadioButtonMFS.setText("Maximum flooding surface (MFS)");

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
        // Label and buttons share one left-aligned column. OK and Cancel are fixed at 80 pixels
        // and pushed right by a gap that can grow without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jRadioButtonSB)
                    .addComponent(jRadioButtonMFS)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // A related gap separates the label from its buttons, and a larger unrelated gap comes
        // before the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSB)
                .addComponent(jRadioButtonMFS)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Any state other than MFS selected maps to SB. Since the constructor's preset keeps one
        // button selected, SB here means the SB button.
        selection = jRadioButtonMFS.isSelected() ? SURFACEGEN.MFS : SURFACEGEN.SB;
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Clearing selection makes Cancel override a value left by an earlier OK on the same
        // instance.
        selection = null;
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
