/*
 * Edits the header text and the TVD/TVDSS choice of a deviation survey. The constructor stores the
 * values passed in and shows them. OK copies the trimmed text and the selected button back into
 * header and TVDSS and sets isOK. Cancel, or a close by the frame, leaves the fields as passed,
 * with a null header turned into an empty one. After a modal show returns, the caller checks isOK
 * and then reads getHeader and getTVDSS. These getters always return a usable value, but it is the
 * edited one only when isOK is true.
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Header of a deviation survey: the free text stored with the survey (e.g. the survey company,
 * date and reference) and whether its true vertical depths are measured from the rig (TVD) or are
 * sub-sea (TVDSS).
 */
public class DialogTVDHeader extends JDialog {

    /** Flag set true on closure with "OK" */
    boolean isOK = false;

    /**
     * Values returned by the getters. They hold the constructor's values until OK overwrites them
     * with what is on screen.
     */
    private String header;
    private boolean TVDSS;

    private ButtonGroup buttonGroupType;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JRadioButton jRadioButtonTVD;
    private JRadioButton jRadioButtonTVDSS;
    private JScrollPane jScrollPane1;
    private JTextArea jTextAreaHeader;

    /**
     * Creates new form DialogTVDHeader
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param header header text to edit; null for none
     * @param TVDSS true if the true vertical depths are sub-sea
     */
    public DialogTVDHeader(Dialog parent, boolean modal, String header, boolean TVDSS) {
        super(parent, modal);
        // The components must exist before the text and radio buttons are set below.
        initComponents();
        setTitle("Deviation Survey : Header");
        // A null header becomes empty, so the text area and getHeader never see null.
        this.header = header != null ? header : "";
        this.TVDSS = TVDSS;
        jTextAreaHeader.setText(this.header);
        // Moves the caret back to the start after setText, so a long header opens showing its
        // first lines.
        jTextAreaHeader.setCaretPosition(0);
        // One button is always preset from TVDSS, so the group is never empty when OK reads it.
        if (TVDSS) {
            jRadioButtonTVDSS.setSelected(true);
        } else {
            jRadioButtonTVD.setSelected(true);
        }
    }

    /** @return the header text (empty for none) */
    String getHeader() {
        return header;
    }

    /** @return true if the true vertical depths are sub-sea */
    boolean getTVDSS() {
        return TVDSS;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupType = new ButtonGroup();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextAreaHeader = new JTextArea();
        jLabel2 = new JLabel();
        jRadioButtonTVD = new JRadioButton();
        jRadioButtonTVDSS = new JRadioButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // A close by the frame disposes without running either handler, so isOK stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Header:");

        // 40 columns by 8 rows give the text area its preferred size inside the scroll pane.
        jTextAreaHeader.setColumns(40);
        jTextAreaHeader.setRows(8);
        jScrollPane1.setViewportView(jTextAreaHeader);

        jLabel2.setText("True vertical depths are:");

        buttonGroupType.add(jRadioButtonTVD);
        jRadioButtonTVD.setText("TVD");
        jRadioButtonTVD.setToolTipText("True vertical depth below the depth reference");

        buttonGroupType.add(jRadioButtonTVDSS);
        jRadioButtonTVDSS.setText("TVDSS");
        jRadioButtonTVDSS.setToolTipText("True vertical depth sub-sea");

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
        // The scroll pane starts 400 pixels wide and stretches with the dialog. The depth label
        // and both buttons sit on one row beneath it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRadioButtonTVD)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jRadioButtonTVDSS))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The scroll pane starts 150 pixels tall and is the only part that grows vertically.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jRadioButtonTVD)
                    .addComponent(jRadioButtonTVDSS))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Trimming drops leading and trailing blanks and newlines. For example, "  Survey A \n" is
        // stored as "Survey A", and a header made only of blanks becomes empty.
        header = jTextAreaHeader.getText().trim();
        // TVDSS is taken from the TVDSS button alone. With the group always holding one selection,
        // false means the TVD button.
        TVDSS = jRadioButtonTVDSS.isSelected();
        // isOK is set before dispose, so it is already true when a modal show returns to the
        // caller.
        isOK = true;
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Both fields are left untouched, so the getters return the constructor's values and isOK
        // stays false.
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
