/*
 * Edits the depth side and the age side of a depth/age chart in one form and writes both back to
 * the chart. The constructor takes the chart's well block and its properties panel. Either may be
 * null, and init then fills the controls from whichever is present and disables the controls of
 * the missing one. Switching units rewrites the typed depths through metres, so the depth fields
 * always hold values in the current units. OK parses and validates everything before changing
 * anything. It then writes depths in metres to the block and the standard, age range and read-only
 * flag to the properties, encodes the chart and calls setOK; Cancel only disposes.
 */
package rensaza;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import model2.CompositeStandard;
import model2.SBdb;

import util.SB;

/**
 * Properties of the depth/age chart (ChartJPanelDepthAge): the depth range, scale and depth units
 * of the well, and the age axis (composite standard and age range) with whether the line of
 * correlation may be edited on the chart. On OK the properties are set on the chart's well block
 * and depth/age panel, and the depth settings are stored as the chart's preference.
 */
public class DialogWellDepthAge extends SBDialog {

    /**
     * Source of the scale list and the composite standards, and passed along when a standard is
     * loaded or set or an SQL error is shown.
     */
    private final SBdb sbdb;
    private final ChartJPanelDepthAge chartPanel;
    /**
     * The chart's well block; when null, every depth control is disabled and OK skips depth
     * parsing, checks and updates.
     */
    private final WellBlock block;
    /**
     * The chart's age-axis properties; when null, the standard, age range and read-only controls
     * are likewise disabled and skipped.
     */
    private final PanelWellDepthAgeProperties prop;
    /** Depth units of the depth fields */
    private char units = 'M';
    /**
     * Filled from the database in init; the scale combo is editable, so OK parses whatever item or
     * typed text it holds.
     */
    private final DefaultComboBoxModel scaleModel = new DefaultComboBoxModel();
    /**
     * Holds NO_STD first and then the database's composite standards; OK maps NO_STD to a null
     * standard because it is not a CompositeStandard.
     */
    private final DefaultComboBoxModel stdModel = new DefaultComboBoxModel();
    /** First entry of the standard list: no composite standard */
    private static final String NO_STD = "<none>";

    private ButtonGroup buttonGroupUnits;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxReadOnly;
    private JComboBox jComboBoxScale;
    private JComboBox jComboBoxStd;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;
    private JSeparator jSeparator1;
    private JTextField jTextFieldBaseDepth;
    private JTextField jTextFieldMaxAge;
    private JTextField jTextFieldMinAge;
    private JTextField jTextFieldTopDepth;

    /**
     * Creates new form DialogWellDepthAge
     *
     * @param parent parent frame
     * @param modal whether modal
     * @param sbdb the database
     * @param chartPanel the depth/age chart
     */
    public DialogWellDepthAge(Frame parent, boolean modal, SBdb sbdb, ChartJPanelDepthAge chartPanel) {
        super(parent, modal);
        this.sbdb = sbdb;
        this.chartPanel = chartPanel;
        // Both are read once here; OK edits the returned objects, and init uses their nullness to
        // decide which controls stay enabled.
        this.block = chartPanel.getBlock();
        this.prop = chartPanel.getPanelProperties();
        initComponents();
        setTitle("Depth/Age Chart Properties");
        // Must follow initComponents, because it sets text and selections on the components that
        // method creates.
        init();
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void init() {
        try {
            // On failure the error is shown and init carries on, so the dialog still opens; a
            // scale can still be typed because the combo is editable.
            sbdb.getChartScales(scaleModel);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading the chart scales", sql, sbdb);
        }
        // Added before the standards so it is always the first entry, even when reading the
        // standards fails.
        stdModel.addElement(NO_STD);
        try {
            for (CompositeStandard std : sbdb.getCompositeStandards()) {
                stdModel.addElement(std);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading the composite standards", sql, sbdb);
        }
        if (block != null) {
            // Any unit code other than 'F' is treated as metres, so the radio buttons and
            // conversions only ever see 'M' or 'F'.
            units = block.prop.units == 'F' ? 'F' : 'M';
            (units == 'F' ? jRadioButtonFeet : jRadioButtonMetres).setSelected(true);
            // The block holds depths in metres; the fields show them converted into the chosen
            // units with two decimals.
            jTextFieldTopDepth.setText(SB.floatString(SB.convFromM(block.getTopDepth(), units), 2));
            jTextFieldBaseDepth.setText(SB.floatString(SB.convFromM(block.getBaseDepth(), units), 2));
            // Rounding makes a scale of 1000.0 show as "1000" rather than "1000.0"; because the
            // combo is editable, a value not in the list is still shown.
            jComboBoxScale.setSelectedItem("" + Math.round(block.getScale()));
        } else {
            // With no block there is no depth state to edit, so these controls are disabled and
            // units stays 'M'.
            jRadioButtonMetres.setEnabled(false);
            jRadioButtonFeet.setEnabled(false);
            jTextFieldTopDepth.setEnabled(false);
            jTextFieldBaseDepth.setEnabled(false);
            jComboBoxScale.setEnabled(false);
        }
        if (prop != null) {
            // A null standard selects the NO_STD entry so the combo never shows a blank item.
            jComboBoxStd.setSelectedItem(prop.getCmpStd() != null ? prop.getCmpStd() : NO_STD);
            // The age range is held as prop.sBlock's top and base depths, so these show the
            // minimum and maximum ages; OK writes them back through setSBlockAgeRange.
            jTextFieldMinAge.setText(SB.floatString(prop.sBlock.getTopDepth(), 2));
            jTextFieldMaxAge.setText(SB.floatString(prop.sBlock.getBaseDepth(), 2));
            jCheckBoxReadOnly.setSelected(prop.readOnly);
        } else {
            jComboBoxStd.setEnabled(false);
            jTextFieldMinAge.setEnabled(false);
            jTextFieldMaxAge.setEnabled(false);
            jCheckBoxReadOnly.setEnabled(false);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupUnits = new ButtonGroup();
        jLabel1 = new JLabel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jLabel2 = new JLabel();
        jTextFieldTopDepth = new JTextField();
        jLabel3 = new JLabel();
        jTextFieldBaseDepth = new JTextField();
        jLabel4 = new JLabel();
        jComboBoxScale = new JComboBox();
        jSeparator1 = new JSeparator();
        jLabel5 = new JLabel();
        jComboBoxStd = new JComboBox();
        jLabel6 = new JLabel();
        jTextFieldMinAge = new JTextField();
        jLabel7 = new JLabel();
        jTextFieldMaxAge = new JTextField();
        jCheckBoxReadOnly = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // The window's close box disposes like Cancel and applies nothing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Depth units:");

        buttonGroupUnits.add(jRadioButtonMetres);
        jRadioButtonMetres.setText("Metres");
        jRadioButtonMetres.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonUnitsActionPerformed(evt);
            }
        });

        buttonGroupUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");
        jRadioButtonFeet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonUnitsActionPerformed(evt);
            }
        });

        jLabel2.setText("Top depth:");

        jTextFieldTopDepth.setColumns(8);

        jLabel3.setText("Base depth:");

        jTextFieldBaseDepth.setColumns(8);

        jLabel4.setText("Scale 1:");

        // Editable so that a scale missing from the database list can be typed in.
        jComboBoxScale.setEditable(true);
        jComboBoxScale.setModel(scaleModel);

        jLabel5.setText("Composite standard:");

        jComboBoxStd.setModel(stdModel);

        jLabel6.setText("Min. age (Ma):");

        jTextFieldMinAge.setColumns(8);

        jLabel7.setText("Max. age (Ma):");

        jTextFieldMaxAge.setColumns(8);

        jCheckBoxReadOnly.setText("Line of correlation is read only");
        jCheckBoxReadOnly.setToolTipText("The line of correlation cannot be changed on the chart");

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
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel4))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jRadioButtonMetres)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jRadioButtonFeet))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextFieldTopDepth, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel3)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldBaseDepth, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jComboBoxScale, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jSeparator1)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel5)
                            .addComponent(jLabel6))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxStd, 0, 250, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextFieldMinAge, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel7)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldMaxAge, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))))
                    .addComponent(jCheckBoxReadOnly)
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
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jRadioButtonMetres)
                    .addComponent(jRadioButtonFeet))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jTextFieldTopDepth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(jTextFieldBaseDepth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(jComboBoxScale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(jComboBoxStd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(jTextFieldMinAge, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7)
                    .addComponent(jTextFieldMaxAge, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxReadOnly)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Converts the depths shown to the units chosen.
     */
    private void jRadioButtonUnitsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonUnitsActionPerformed
        // Both radio buttons share this handler; the guard ignores a click on the units already in
        // force, e.g. clicking Metres while units is 'M' leaves the fields untouched.
        char newUnits = jRadioButtonFeet.isSelected() ? 'F' : 'M';
        if (newUnits == units) {
            return;
        }
        for (JTextField field : new JTextField[]{jTextFieldTopDepth, jTextFieldBaseDepth}) {
            try {
                // Each value goes back to metres from the units it was typed in, then forward into
                // the new units, kept to two decimals.
                double metres = SB.convToM(Double.parseDouble(field.getText().trim()), units);
                field.setText(SB.floatString(SB.convFromM(metres, newUnits), 2));
            } catch (NumberFormatException e) {
                // left as typed; OK reports it
            }
        }
        // Updated only after both fields are converted, because each conversion above reads the
        // old units from this field.
        units = newUnits;
    }//GEN-LAST:event_jRadioButtonUnitsActionPerformed

    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // The zero defaults matter only for the side whose controls are disabled, and that side is
        // neither validated nor applied.
        double top = 0, base = 0, scale = 0, minAge = 0, maxAge = 0;
        try {
            if (block != null) {
                // Parsed in the current field units; conversion to metres happens only when the
                // values are applied.
                top = Double.parseDouble(jTextFieldTopDepth.getText().trim());
                base = Double.parseDouble(jTextFieldBaseDepth.getText().trim());
                Object item = jComboBoxScale.getSelectedItem();
                // A null item parses as "" and fails like any other non-number, which leads to the
                // warning below.
                scale = Double.parseDouble(item != null ? item.toString().trim() : "");
            }
            if (prop != null) {
                minAge = Double.parseDouble(jTextFieldMinAge.getText().trim());
                maxAge = Double.parseDouble(jTextFieldMaxAge.getText().trim());
            }
        } catch (NumberFormatException e) {
            // One message covers every field, and nothing has been changed yet when it appears.
            JOptionPane.showMessageDialog(this, "Enter numbers for the depths, scale and ages", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (block != null) {
            // Equal depths are refused too, e.g. top 1500 and base 1500; comparing in the typed
            // units is valid because both depths share them.
            if (top >= base) {
                JOptionPane.showMessageDialog(this, "The top depth must be above the base depth", getTitle(),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The limits are SBdb's constants; a scale outside them is refused, and the message
            // names the allowed range.
            if (scale < SBdb.CHART_SCALE_MIN || scale > SBdb.CHART_SCALE_MAX) {
                JOptionPane.showMessageDialog(this, "The scale must be from " + SBdb.CHART_SCALE_MIN + " to "
                        + SBdb.CHART_SCALE_MAX, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // Refuses equal ages and negative minima, e.g. min 0 with max 0, or min -1 with max 5; min
        // 0 with max 66 passes.
        if (prop != null && (minAge < 0 || minAge >= maxAge)) {
            JOptionPane.showMessageDialog(this, "The minimum age must be younger than the maximum age, and not negative",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Every check has passed by this point, so the block and properties change only from here
        // on.
        if (block != null) {
            // The units are stored with the block so the next opening shows the same units, while
            // the depths themselves are stored in metres.
            block.prop.units = units;
            block.setTopDepth((float) SB.convToM(top, units));
            block.setBaseDepth((float) SB.convToM(base, units));
            block.setScale((float) scale);
            chartPanel.dialogDepthsSet = true;
        }
        if (prop != null) {
            Object item = jComboBoxStd.getSelectedItem();
            CompositeStandard std = item instanceof CompositeStandard ? (CompositeStandard) item : null;
            // Compared by reference; events are loaded and the chart registered only when a
            // different standard, other than NO_STD, was picked.
            if (std != prop.getCmpStd()) {
                if (std != null) {
                    try {
                        // The events load before setCmpStd, so the properties never receive a
                        // standard whose events failed to load; on failure the dialog stays open.
                        std.loadEvents();
                    } catch (SQLException sql) {
                        FrameRensaza.showStackError("SQL Error loading the composite standard", sql, sbdb);
                        return;
                    }
                    // Registers the chart as an observer of the standard so it receives the
                    // standard's notifications.
                    std.addObserver(chartPanel);
                }
                // A null std clears the standard when NO_STD was chosen.
                prop.setCmpStd(std, sbdb);
            }
            prop.setSBlockAgeRange((float) minAge, (float) maxAge);
            prop.readOnly = jCheckBoxReadOnly.isSelected();
        }
        if (block != null) {
            // stores the depth settings as the chart's preference
            chartPanel.encode();
        }
        // Reached only after every check and change succeeds; each early return above leaves the
        // dialog open.
        setOK();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Disposes without touching the block or the properties.
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
