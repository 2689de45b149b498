/*
 * Edits a scheme panel's column width and its two labelling switches, and holds the redraw routine
 * that all three panel-property dialogs call after they change a panel. The constructor copies the
 * panel's Properties into the fields. OK validates the width, writes all three values back into
 * the same Properties object and then redraws; Cancel or closing leaves them unchanged. redraw
 * reapplies the chart block's last data properties and then asks the samples window's scheme chart
 * to update that block and panel.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Properties of a scheme panel of the scheme chart: the width of each hierarchy level's column,
 * whether units are labelled by their abbreviations and whether names are written upwards. On OK
 * they are set and the chart redrawn.
 */
public class DialogPanelIGDScheme extends SBDialog {

    private final FrameSamples parent;
    private final PanelIGDScheme panel;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxAbrs;
    private JCheckBox jCheckBoxVertical;
    private JLabel jLabelScheme;
    private JLabel jLabelWidth;
    private JTextField jTextFieldWidth;

    /**
     * @param parent the samples window showing the scheme chart
     * @param panel the panel whose properties are edited
     */
    public DialogPanelIGDScheme(FrameSamples parent, boolean modal, PanelIGDScheme panel) {
        super(parent, modal);
        this.parent = parent;
        this.panel = panel;
        initComponents();
        setTitle("Scheme Panel Properties");
        PanelIGDScheme.Properties p = panel.getProperties();
        jLabelScheme.setText("Scheme: " + panel.getCaption());
        // Each control mirrors one field of the panel's Properties, and OK writes back the same
        // three fields.
        jTextFieldWidth.setText(SB.floatString(p.columnWidth, 1).trim());
        jCheckBoxAbrs.setSelected(p.useAbrs);
        jCheckBoxVertical.setSelected(p.vertPref);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelScheme = new JLabel();
        jLabelWidth = new JLabel();
        jTextFieldWidth = new JTextField();
        jCheckBoxAbrs = new JCheckBox();
        jCheckBoxVertical = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setText(" ");
        jLabelWidth.setText("Column width (mm):");
        jTextFieldWidth.setColumns(6);
        jCheckBoxAbrs.setText("Label units with their abbreviations");
        jCheckBoxVertical.setText("Write unit names upwards where they fit better");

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
                    .add(jCheckBoxAbrs)
                    .add(jCheckBoxVertical)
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
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxAbrs)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxVertical)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * The panel's data are set again with the new properties, and the scheme chart sized and
     * redrawn.
     */
    static void redraw(FrameSamples parent, SBPanel panel) {
        // A panel with no block has nothing to redraw, so the method returns without touching the
        // chart.
        ChartBlock block = panel.getBlock();
        if (block == null) {
            return;
        }
        try {
            // Resetting the block's data with its last properties rebuilds the panels, so the
            // changed panel settings take effect. If the block has no last properties, only the
            // chart update below runs.
            if (block.lastProperties != null) {
                block.setData(block.lastProperties);
            }
        } catch (SBException sbe) {
            // Errors are shown rather than thrown, and the chart update below still runs on
            // whatever data the block holds.
            SB.showStackError("Error redrawing scheme chart", sbe);
        } catch (SQLException sql) {
            SB.showStackError("SQL Error redrawing scheme chart", sql);
        }
        // Placed after the try so the chart is resized and repainted whether or not reloading the
        // data succeeded.
        parent.getSchemeChart().update(block, panel);
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        float width;
        try {
            // Unparsable text becomes -1, which the range check then rejects.
            width = Float.parseFloat(jTextFieldWidth.getText().trim());
        } catch (NumberFormatException nfe) {
            width = -1;
        }
        // The bounds are inclusive and lower than the panel dialogs' limit of 5: "2" and "500"
        // pass, "1.5" fails.
        if (width < 2 || width > 500) {
            JOptionPane.showMessageDialog(this, "The column width must be a number from 2 to 500 mm", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // All three values change in place before the redraw, which must come after them for the
        // chart to show them.
        PanelIGDScheme.Properties p = panel.getProperties();
        p.columnWidth = width;
        p.useAbrs = jCheckBoxAbrs.isSelected();
        p.vertPref = jCheckBoxVertical.isSelected();
        redraw(parent, panel);
        setOK();
    }
}
