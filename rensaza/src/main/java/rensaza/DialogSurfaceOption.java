/*
 * Asks how the units of a sequence scheme are built from its surfaces. It combines two independent
 * radio choices, the bounding surface type and whether a surface is the top or the base of its
 * unit, into one SURFACEGEN value. The constructor builds the components, then presets the type
 * from the scheme kind and the position to top, so OK always finds one button selected in each
 * group. OK and Cancel both dispose the dialog. A caller that showed it modally reads selection
 * afterwards, and null there means Cancel or a close by the window frame.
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
 * Choice of how DialogIGDScheme creates the units of a sequence scheme from its surfaces: which
 * surfaces bound the units (sequence boundaries, with correlative conformities, or maximum
 * flooding surfaces) and whether the unit named after a surface lies below it (the surface is the
 * top of the unit) or above it (the surface is the base of the unit).
 */
public class DialogSurfaceOption extends JDialog {

    /** The ways of creating units offered */
    enum SURFACEGEN {
        /** Units below sequence boundaries, named after the boundary at their top */
        TOPSB,
        /** Units above sequence boundaries, named after the boundary at their base */
        BASESB,
        /** Units below maximum flooding surfaces, named after the surface at their top */
        TOPMFS,
        /** Units above maximum flooding surfaces, named after the surface at their base */
        BASEMFS
    }

    /** The way chosen; null when the dialog was cancelled */
    SURFACEGEN selection = null;

    /**
     * Each group makes its own two radio buttons exclusive; the type and position groups are
     * separate, so all four combinations can be chosen.
     */
    private ButtonGroup buttonGroupPosition;
    private ButtonGroup buttonGroupType;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JRadioButton jRadioButtonBase;
    private JRadioButton jRadioButtonMFS;
    private JRadioButton jRadioButtonSB;
    private JRadioButton jRadioButtonTop;

    /**
     * Creates new form DialogSurfaceOption
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param isDepositional true for a depositional sequence scheme (units bounded by sequence
     * boundaries offered first), false for a genetic one (maximum flooding surfaces offered first)
     */
    public DialogSurfaceOption(Dialog parent, boolean modal, boolean isDepositional) {
        super(parent, modal);
        // The components must exist before the presets below, which would otherwise call
        // setSelected on null fields.
        initComponents();
        setTitle("Create units");
        // Presetting one button in each group means neither group is ever left empty, since a
        // ButtonGroup does not let the user clear its selection.
        if (isDepositional) {
            jRadioButtonSB.setSelected(true);
        } else {
            jRadioButtonMFS.setSelected(true);
        }
        // Top is the starting position whatever the scheme kind.
        jRadioButtonTop.setSelected(true);
        // Pressing Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupType = new ButtonGroup();
        buttonGroupPosition = new ButtonGroup();
        jLabel1 = new JLabel();
        jRadioButtonSB = new JRadioButton();
        jRadioButtonMFS = new JRadioButton();
        jLabel2 = new JLabel();
        jRadioButtonTop = new JRadioButton();
        jRadioButtonBase = new JRadioButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // A close by the frame disposes without running either handler, so selection keeps its
        // null and reads like a cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Units are bounded by:");

        buttonGroupType.add(jRadioButtonSB);
        jRadioButtonSB.setText("Sequence boundaries (SB, CC)");

        buttonGroupType.add(jRadioButtonMFS);
        jRadioButtonMFS.setText("Maximum flooding surfaces (MFS)");

        jLabel2.setText("Each unit is named after the surface at its:");

        buttonGroupPosition.add(jRadioButtonTop);
        jRadioButtonTop.setText("Top (the unit lies below the surface)");

        buttonGroupPosition.add(jRadioButtonBase);
        jRadioButtonBase.setText("Base (the unit lies above the surface)");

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
        // Horizontally, labels and buttons share one left-aligned column. The OK/Cancel pair is
        // pushed to the right by a gap that may grow without limit, and each button is fixed at 80
        // pixels wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jRadioButtonSB)
                    .addComponent(jRadioButtonMFS)
                    .addComponent(jLabel2)
                    .addComponent(jRadioButtonTop)
                    .addComponent(jRadioButtonBase)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, small related gaps sit between a label and its buttons, and larger unrelated
        // gaps separate the two choices and the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonSB)
                .addComponent(jRadioButtonMFS)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonTop)
                .addComponent(jRadioButtonBase)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        // pack sizes the dialog from the layout's preferred sizes, so no explicit size is set.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The position is read once and applied to whichever type is chosen. For example, SB with
        // Base gives BASESB, and MFS with Top gives TOPMFS. Any state other than MFS selected is
        // taken as sequence boundaries.
        boolean top = jRadioButtonTop.isSelected();
        if (jRadioButtonMFS.isSelected()) {
            selection = top ? SURFACEGEN.TOPMFS : SURFACEGEN.BASEMFS;
        } else {
            selection = top ? SURFACEGEN.TOPSB : SURFACEGEN.BASESB;
        }
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Clearing selection makes Cancel override a value left by an earlier OK on the same
        // instance.
        selection = null;
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
