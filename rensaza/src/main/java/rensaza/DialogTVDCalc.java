/*
 * Asks which deviation survey calculation to run and reports it in selection as a CALC value, with
 * one radio button for each value. The constructor builds the components and preselects TVD.
 * Because the four buttons share one group, OK always finds exactly one selected. Both buttons
 * dispose the dialog. A caller that showed it modally reads selection afterwards, and null there
 * means Cancel or a close by the window frame.
 */
package rensaza;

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
 * Choice of the deviation survey calculation that DialogTVD runs on its table: true vertical depth
 * or vertical section from the inclinations, vertical section from the true vertical depths, or
 * the north and east offsets from the inclinations and azimuths.
 */
public class DialogTVDCalc extends JDialog {

    /** The calculations offered */
    enum CALC {
        /** TVD from measured depth and inclination (and azimuth) */
        TVD,
        /** VS from measured depth and TVD */
        VSTVD,
        /** VS from measured depth and inclination (and azimuth) */
        VSINCL,
        /** North and east from measured depth, inclination and azimuth */
        NEAZ
    }

    /** The calculation chosen; null when the dialog was cancelled */
    CALC selection = null;

    /**
     * One group for all four buttons, so choosing a calculation clears the previous one.
     */
    private ButtonGroup buttonGroupCalc;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JRadioButton jRadioButtonNE;
    private JRadioButton jRadioButtonTVD;
    private JRadioButton jRadioButtonVSIncl;
    private JRadioButton jRadioButtonVSTVD;

    /** Creates new form DialogTVDCalc */
    public DialogTVDCalc(JDialog parent, boolean modal) {
        super(parent, modal);
        // The components must exist before the preset below selects one of them.
        initComponents();
        setTitle("Deviation Survey : Calculate");
        // The preset keeps the group from ever being empty, because the user cannot clear a
        // ButtonGroup by clicking.
        jRadioButtonTVD.setSelected(true);
        // Pressing Enter anywhere in the dialog acts as OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupCalc = new ButtonGroup();
        jLabel1 = new JLabel();
        jRadioButtonTVD = new JRadioButton();
        jRadioButtonVSTVD = new JRadioButton();
        jRadioButtonVSIncl = new JRadioButton();
        jRadioButtonNE = new JRadioButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // A close by the frame disposes without running either handler, so selection stays null
        // and reads like a cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Calculate:");

        // The buttons are added in the same order as the CALC constants they map to.
        buttonGroupCalc.add(jRadioButtonTVD);
        jRadioButtonTVD.setText("TVD from MD and inclination (azimuth if given)");

        buttonGroupCalc.add(jRadioButtonVSTVD);
        jRadioButtonVSTVD.setText("VS from MD and TVD");

        buttonGroupCalc.add(jRadioButtonVSIncl);
        jRadioButtonVSIncl.setText("VS from MD and inclination (azimuth if given)");

        buttonGroupCalc.add(jRadioButtonNE);
        jRadioButtonNE.setText("North and East from MD, inclination and azimuth");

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
                    .addComponent(jRadioButtonTVD)
                    .addComponent(jRadioButtonVSTVD)
                    .addComponent(jRadioButtonVSIncl)
                    .addComponent(jRadioButtonNE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The four buttons are stacked without gaps, with an unrelated gap before the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonTVD)
                .addComponent(jRadioButtonVSTVD)
                .addComponent(jRadioButtonVSIncl)
                .addComponent(jRadioButtonNE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Each button is tested in turn against its constant. The NE button maps to NEAZ, and the
        // VS buttons map to VSTVD and VSINCL by their source.
        if (jRadioButtonTVD.isSelected()) {
            selection = CALC.TVD;
        } else if (jRadioButtonVSTVD.isSelected()) {
            selection = CALC.VSTVD;
        } else if (jRadioButtonVSIncl.isSelected()) {
            selection = CALC.VSINCL;
        } else if (jRadioButtonNE.isSelected()) {
            selection = CALC.NEAZ;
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
