/*
 * Shows the well data types and the interpreted data types as two columns of check boxes, each
 * labelled from SBdb.dTypeNames, and ticks those found in the list passed in. The constructor
 * copies that list, builds the widgets and only then ticks the boxes, because init reads the box
 * arrays that initComponents creates. OK gathers the ticked codes, refuses an empty choice, sorts
 * them into newDTypes and trims dataTypes to the codes still ticked. Cancel and closing the window
 * only dispose, so newDTypes stays empty and dataTypes stays a full copy.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Chooses the data types the organiser handles: well data (samples, analyses, cores...) and
 * interpreted data, which is held per version. The caller's list is not changed: dataTypes is a
 * copy of it, which on OK keeps only the types still selected, and newDTypes holds the new
 * selection in type order.
 */
public class DialogDataTypes extends SBDialog {

    /** Well data types offered (SBdb.DT... codes) */
    private static final int[] WELL_TYPES = {SBdb.DTSAMPLES, SBdb.DTMICRO, SBdb.DTNANNO, SBdb.DTPALY,
        SBdb.DTMACRO, SBdb.DTCORES, SBdb.DTCASING, SBdb.DTLITHOLOGY, SBdb.DTSAMPLELITH, SBdb.DTMARKERS,
        SBdb.DTTVD, SBdb.DTTWT};
    /** Interpreted data types offered */
    private static final int[] INTERP_TYPES = {SBdb.DTMICROBS, SBdb.DTNANNOBS, SBdb.DTPALYBS,
        SBdb.DTMACROBS, SBdb.DTCHRONO, SBdb.DTBIOZONE, SBdb.DTLITHOSTRAT, SBdb.DTSEQUENCE, SBdb.DTSQPICK,
        SBdb.DTENV, SBdb.DTEVENTS, SBdb.DTQSLOC, SBdb.DTINTCOM};

    /** Copy of the caller's types; on OK only those still selected remain */
    List<Integer> dataTypes;
    /** The selected types in type order, set on OK */
    List<Integer> newDTypes = new LinkedList<Integer>();

    /**
     * Parallel to WELL_TYPES: box i stands for WELL_TYPES[i], so the array and the constant must
     * keep the same length and order.
     */
    private JCheckBox[] wellBoxes;
    /**
     * Parallel to INTERP_TYPES in the same way as wellBoxes is to WELL_TYPES.
     */
    private JCheckBox[] interpBoxes;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JPanel jPanelInterp;
    private JPanel jPanelWell;

    /** Creates new form DialogDataTypes */
    public DialogDataTypes(Frame parent, boolean modal, List<Integer> dataTypes) {
        super(parent, modal);
        // Copying means the retainAll on OK never touches the caller's list; a null list throws
        // here.
        this.dataTypes = new LinkedList<Integer>(dataTypes);
        // Must run before init, which indexes into the box arrays built here.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Data Types");
        for (int i = 0; i < WELL_TYPES.length; i++) {
            // contains uses boxed Integer equality, so an int code in the caller's list ticks its
            // box; codes that are in neither array get no box and are dropped from dataTypes on
            // OK.
            wellBoxes[i].setSelected(dataTypes.contains(WELL_TYPES[i]));
        }
        for (int i = 0; i < INTERP_TYPES.length; i++) {
            interpBoxes[i].setSelected(dataTypes.contains(INTERP_TYPES[i]));
        }
        // Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jPanelWell = new JPanel();
        jPanelInterp = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelWell.setBorder(BorderFactory.createTitledBorder("Well data"));
        // Zero rows with one column gives a single column that grows one row per box.
        jPanelWell.setLayout(new GridLayout(0, 1));
        wellBoxes = new JCheckBox[WELL_TYPES.length];
        for (int i = 0; i < WELL_TYPES.length; i++) {
            // dTypeNames is indexed by the type code itself, so every code in the arrays must be a
            // valid index into it.
            wellBoxes[i] = new JCheckBox(SBdb.dTypeNames[WELL_TYPES[i]]);
            jPanelWell.add(wellBoxes[i]);
        }

        jPanelInterp.setBorder(BorderFactory.createTitledBorder("Interpreted data (per version)"));
        jPanelInterp.setLayout(new GridLayout(0, 1));
        interpBoxes = new JCheckBox[INTERP_TYPES.length];
        for (int i = 0; i < INTERP_TYPES.length; i++) {
            interpBoxes[i] = new JCheckBox(SBdb.dTypeNames[INTERP_TYPES[i]]);
            jPanelInterp.add(interpBoxes[i]);
        }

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
                    .add(layout.createSequentialGroup()
                        .add(jPanelWell, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanelInterp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanelWell, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelInterp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Filled in array order, well types first, then interpreted types.
        List<Integer> selected = new LinkedList<Integer>();
        for (int i = 0; i < WELL_TYPES.length; i++) {
            if (wellBoxes[i].isSelected()) {
                selected.add(WELL_TYPES[i]);
            }
        }
        for (int i = 0; i < INTERP_TYPES.length; i++) {
            if (interpBoxes[i].isSelected()) {
                selected.add(INTERP_TYPES[i]);
            }
        }
        // With nothing ticked the warning is shown and the dialog stays open, so newDTypes and
        // dataTypes keep their old values.
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select at least one data type", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Natural Integer order, so newDTypes follows the numeric codes rather than the on-screen
        // grouping into well and interpreted types.
        Collections.sort(selected);
        newDTypes = selected;
        // retainAll keeps the caller's order and any duplicates of the surviving codes. E.g.
        // caller [5, 2, 9] with 2, 5 and 7 ticked: dataTypes becomes [5, 2] and newDTypes is [2,
        // 5, 7], so a newly ticked type appears only in newDTypes.
        dataTypes.retainAll(selected);
        // Reached only after a non-empty selection has been stored.
        setOK();
    }
}
