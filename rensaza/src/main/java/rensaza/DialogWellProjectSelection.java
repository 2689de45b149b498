/*
 * Shows a dialog that asks whether a guided export picks its wells one at a time or as a project.
 * OK copies the radio choice into selectByProject, while Cancel or closing the window leaves that
 * field false.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Asks whether the wells of a guided export are chosen one by one or as a project. On OK,
 * selectByProject holds the choice.
 */
public class DialogWellProjectSelection extends SBDialog {

    /** True when the wells are to be chosen as a project */
    boolean selectByProject = false;

    /**
     * Groups the two radio buttons so that exactly one is selected.
     */
    private ButtonGroup buttonGroupSelection;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JRadioButton jRadioButtonProject;
    private JRadioButton jRadioButtonWells;

    /** Creates new form DialogWellProjectSelection */
    public DialogWellProjectSelection(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Export Selection");
        // Pressing Enter confirms with OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        buttonGroupSelection = new ButtonGroup();
        jLabel1 = new JLabel();
        jRadioButtonWells = new JRadioButton();
        jRadioButtonProject = new JRadioButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing disposes the dialog without touching selectByProject.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabel1.setText("Select the data to export by:");

        buttonGroupSelection.add(jRadioButtonWells);
        // Wells starts selected, so a choice always exists, and OK without changes means wells.
        jRadioButtonWells.setSelected(true);
        jRadioButtonWells.setText("Wells");

        buttonGroupSelection.add(jRadioButtonProject);
        jRadioButtonProject.setText("Project");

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
        // The radio buttons are indented 12 pixels under the label, with OK and Cancel
        // right-aligned below them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(layout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jRadioButtonWells)
                            .add(jRadioButtonProject)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel share one width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioButtonWells)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioButtonProject)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // The field is read from the buttons only here, so it reflects them only after OK. Cancel
        // keeps the false default, which the field alone cannot tell apart from choosing Wells.
        selectByProject = jRadioButtonProject.isSelected();
        setOK();
    }
}
