/*
 * Edits two settings of a composite-standard panel on the scheme chart: its width, and an optional
 * well that limits which events it shows. The constructor copies the panel's current Properties
 * into the fields, and the Select button opens a well chooser whose pick is kept in filterWell. OK
 * checks the width and the well choice, writes both into the Properties object the panel returns,
 * and has DialogPanelIGDScheme.redraw rebuild and repaint the chart. Cancel or closing the window
 * changes nothing, because the Properties are written only on OK.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import model2.SBdb;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Properties of a composite standard panel of the scheme chart: its width, and whether it shows
 * all the events of the standard or only those found in the interpretations of a well. On OK
 * they are set and the chart redrawn.
 */
public class DialogPanelEvents extends SBDialog {

    /**
     * Owner of the well chooser; it also supplies the front well tab for the preset and the scheme
     * chart that redraw updates.
     */
    private final FrameSamples parent;
    private final PanelCompositeStandard panel;
    private final SBdb db;
    /** The well whose events are shown; null for all events */
    private Well filterWell;

    /**
     * Makes "all events" and "well" mutually exclusive; the constructor always selects exactly one
     * of them.
     */
    private final ButtonGroup buttonGroupEvents = new ButtonGroup();
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonWell;
    private JLabel jLabelStandard;
    private JLabel jLabelWidth;
    private JRadioButton jRadioButtonAll;
    private JRadioButton jRadioButtonWell;
    private JTextField jTextFieldWell;
    private JTextField jTextFieldWidth;

    /**
     * @param parent the samples window showing the scheme chart
     * @param panel the panel whose properties are edited
     * @param db the database whose wells may be chosen
     */
    public DialogPanelEvents(FrameSamples parent, boolean modal, PanelCompositeStandard panel, SBdb db) {
        super(parent, modal);
        this.parent = parent;
        this.panel = panel;
        this.db = db;
        initComponents();
        setTitle("Composite Standard Panel Properties");
        PanelCompositeStandard.Properties p = panel.getProperties();
        jLabelStandard.setText("Composite standard: " + panel.getCaption());
        jTextFieldWidth.setText(SB.floatString(p.columnWidth, 1).trim());
        filterWell = p.filterWell;
        // The preset is taken only when no well is stored and the samples window has a well tab
        // open.
        if (filterWell == null && parent.getWellPanel() != null) {
            // offered, not set: the well of the tab in front
            filterWell = parent.getWellPanel().getWell();
        }
        // Blank when no well is stored and no well tab is open; choosing the well option then
        // makes OK ask for a well.
        jTextFieldWell.setText(filterWell != null ? filterWell.getWellName() : "");
        // The radio buttons follow the stored property, not filterWell. With no stored well, "all
        // events" stays selected even when the front tab's well fills the field, and that well is
        // applied only if the user switches to the well option.
        jRadioButtonWell.setSelected(p.filterWell != null);
        jRadioButtonAll.setSelected(p.filterWell == null);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelStandard = new JLabel();
        jLabelWidth = new JLabel();
        jTextFieldWidth = new JTextField();
        jRadioButtonAll = new JRadioButton();
        jRadioButtonWell = new JRadioButton();
        jTextFieldWell = new JTextField();
        jButtonWell = new JButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelStandard.setText(" ");
        jLabelWidth.setText("Panel width (mm):");
        jTextFieldWidth.setColumns(6);

        buttonGroupEvents.add(jRadioButtonAll);
        jRadioButtonAll.setText("Show all events of the standard");
        buttonGroupEvents.add(jRadioButtonWell);
        jRadioButtonWell.setText("Show only the events found in well:");

        // Not editable, so the well can come only from the preset or the chooser, and the field
        // always names filterWell.
        jTextFieldWell.setEditable(false);
        jTextFieldWell.setColumns(20);

        jButtonWell.setText("Select...");
        jButtonWell.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonWellActionPerformed(evt);
            }
        });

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
                    .add(jLabelStandard)
                    .add(layout.createSequentialGroup()
                        .add(jLabelWidth)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextFieldWidth, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                    .add(jRadioButtonAll)
                    .add(jRadioButtonWell)
                    .add(layout.createSequentialGroup()
                        .add(21, 21, 21)
                        .add(jTextFieldWell, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonWell))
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
                .add(jLabelStandard)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelWidth)
                    .add(jTextFieldWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jRadioButtonAll)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jRadioButtonWell)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextFieldWell, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonWell))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** Chooses the well whose events are shown */
    private void jButtonWellActionPerformed(ActionEvent evt) {
        try {
            // The chooser is modal, so setVisible returns only after it closes and its selection
            // can then be read.
            DialogSelectWell dialog = new DialogSelectWell(parent, true, db, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // A null or empty selection leaves the previous well in place. Only the first well of
            // a multiple pick is used, and picking one also switches to the well option.
            if (dialog.selection != null && !dialog.selection.isEmpty()) {
                filterWell = dialog.selection.get(0);
                jTextFieldWell.setText(filterWell.getWellName());
                jRadioButtonWell.setSelected(true);
            }
        } catch (Exception e) {
            // Any failure while opening or reading the chooser is shown, and this dialog stays
            // open with its old values.
            SB.showStackError("Error selecting well", e);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        float width;
        try {
            // Unparsable text becomes -1, so the same range check rejects it.
            width = Float.parseFloat(jTextFieldWidth.getText().trim());
        } catch (NumberFormatException nfe) {
            width = -1;
        }
        // The bounds are inclusive: "5" and "500" pass, while "4.9" and "abc" are rejected and the
        // dialog stays open.
        if (width < 5 || width > 500) {
            JOptionPane.showMessageDialog(this, "The panel width must be a number from 5 to 500 mm", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The well option needs a well; this happens only when no well was stored, preset or
        // chosen.
        if (jRadioButtonWell.isSelected() && filterWell == null) {
            JOptionPane.showMessageDialog(this, "Select the well whose events are shown", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Both values are written into the object getProperties returns, and they must be in place
        // before the redraw below.
        PanelCompositeStandard.Properties p = panel.getProperties();
        p.columnWidth = width;
        // Choosing "all events" stores null, so a well that was chosen but not used is dropped.
        p.filterWell = jRadioButtonWell.isSelected() ? filterWell : null;
        DialogPanelIGDScheme.redraw(parent, panel);
        setOK();
    }
}
