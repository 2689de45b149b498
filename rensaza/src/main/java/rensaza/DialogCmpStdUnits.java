/*
 * Collects a factor and an offset from the user and rescales numbers with them. OK parses both
 * text fields into the factor and offset fields, checks them, sets isOK and disposes the dialog.
 * Cancel, or closing the window, disposes the dialog with isOK untouched. reFactor reads whatever
 * factor and offset hold at the time of the call, so isOK is the only signal that they came from a
 * successful OK.
 */
package rensaza;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Rescaling of all the CSU values of a composite standard in DialogCmpStd: each value is
 * multiplied by a factor and then shifted by an offset ({@link #reFactor}).
 */
public class DialogCmpStdUnits extends JDialog {

    /** Flag set true on closure with "OK" */
    boolean isOK = false;

    /**
     * Identity defaults: with factor 1.0 and offset 0.0, reFactor returns its argument unchanged.
     * Both fields are assigned only inside the OK handler.
     */
    private double factor = 1.0;
    private double offset = 0.0;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JTextField jTextFieldFactor;
    private JTextField jTextFieldOffset;

    /** Creates new form DialogCmpStdUnits */
    public DialogCmpStdUnits(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Modify CSU values");
        // The fields start at the identity values, so pressing OK without editing parses 1.0 and
        // 0.0 and leaves every value as it was.
        jTextFieldFactor.setText("1.0");
        jTextFieldOffset.setText("0.0");
        // Enter in either text field triggers OK, which runs the same parsing and checks as a
        // click.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * @return the value rescaled: multiplied by the factor, then the offset added
     */
    double reFactor(double value) {
        // Multiplication comes before the offset: value 2.5 with factor 2.0 and offset 1.0 gives
        // 2.5 x 2.0 + 1.0 = 6.0, not (2.5 + 1.0) x 2.0 = 7.0.
        return value * factor + offset;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jTextFieldFactor = new JTextField();
        jLabel3 = new JLabel();
        jTextFieldOffset = new JTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing through the window frame disposes without setting isOK, so it counts as a
        // cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("New CSU = CSU x factor + offset, for every event and the top and base CSU");

        jLabel2.setText("Factor:");

        jTextFieldFactor.setColumns(10);

        jLabel3.setText("Offset:");

        jTextFieldOffset.setColumns(10);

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
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jTextFieldFactor, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextFieldOffset, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jTextFieldFactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jTextFieldOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        try {
            // Both fields are trimmed, so surrounding blanks are accepted. Double.parseDouble also
            // takes signs and exponent forms such as -1.5e2, and throws NumberFormatException on
            // empty or non-numeric text.
            factor = Double.parseDouble(jTextFieldFactor.getText().trim());
            offset = Double.parseDouble(jTextFieldOffset.getText().trim());
        } catch (NumberFormatException e) {
            // On bad input the dialog stays open with isOK false, so the user can correct the
            // entry.
            JOptionPane.showMessageDialog(this, "Enter numbers for the factor and the offset", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A zero factor is refused because it would map every value to the same number, the
        // offset. A negative factor is allowed and reverses the order of the values.
        if (factor == 0.0) {
            JOptionPane.showMessageDialog(this, "The factor cannot be 0", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // isOK is set before dispose, so it is already true when a modal setVisible call returns
        // to the caller.
        isOK = true;
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Cancel only disposes; isOK keeps its previous value, which is false for a new dialog.
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
