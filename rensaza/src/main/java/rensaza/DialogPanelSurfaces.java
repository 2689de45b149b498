/*
 * Edits one value, the width of a surfaces panel on the scheme chart, and applies it. The
 * constructor shows the width from the panel's Properties. OK parses and range-checks the text,
 * writes it into those same Properties and calls DialogPanelIGDScheme.redraw so the chart is
 * rebuilt at the new width. Cancel or closing the window leaves the panel unchanged, because
 * nothing is written before OK.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Properties of a surfaces panel (the surfaces of a sequence scheme) of the scheme chart: its
 * width. On OK it is set and the chart redrawn.
 */
public class DialogPanelSurfaces extends SBDialog {

    /**
     * Used as the dialog's owner, and passed to redraw for the scheme chart it updates.
     */
    private final FrameSamples parent;
    private final PanelSurfaces panel;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelScheme;
    private JLabel jLabelWidth;
    private JTextField jTextFieldWidth;

    /**
     * @param parent the samples window showing the scheme chart
     * @param panel the panel whose properties are edited
     */
    public DialogPanelSurfaces(FrameSamples parent, boolean modal, PanelSurfaces panel) {
        super(parent, modal);
        this.parent = parent;
        this.panel = panel;
        initComponents();
        setTitle("Surfaces Panel Properties");
        jLabelScheme.setText("Sequence scheme: " + panel.getCaption());
        // Only the width is editable here, so it is the only property read in and written back.
        jTextFieldWidth.setText(SB.floatString(panel.getProperties().columnWidth, 1).trim());
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelScheme = new JLabel();
        jLabelWidth = new JLabel();
        jTextFieldWidth = new JTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing from the window frame only disposes the dialog, just as Cancel does, so the
        // panel keeps its old width.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setText(" ");
        jLabelWidth.setText("Panel width (mm):");
        jTextFieldWidth.setColumns(6);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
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
                    .add(jLabelScheme)
                    .add(layout.createSequentialGroup()
                        .add(jLabelWidth)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextFieldWidth, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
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
                .add(jLabelScheme)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWidth)
                    .add(jTextFieldWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        float width;
        try {
            // Unparsable text becomes -1, so the range check below rejects it with the same
            // message as an out-of-range number.
            width = Float.parseFloat(jTextFieldWidth.getText().trim());
        } catch (NumberFormatException nfe) {
            width = -1;
        }
        // The bounds are inclusive, matching the composite-standard dialog: "5" and "500" pass,
        // while "4" and "" are rejected.
        if (width < 5 || width > 500) {
            JOptionPane.showMessageDialog(this, "The panel width must be a number from 5 to 500 mm", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The width changes in place first, so the redraw that follows sees the new value.
        panel.getProperties().columnWidth = width;
        // Uses the shared redraw, which does nothing if the panel has no block.
        DialogPanelIGDScheme.redraw(parent, panel);
        setOK();
    }
}
