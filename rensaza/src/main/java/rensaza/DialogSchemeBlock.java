/*
 * Dialog for the scheme chart's age range, scale, text sizes and header height. init copies the
 * current values from the SchemeBlock and ChartProperties into text fields as text. OK reads and
 * range-checks each field with getValue, stopping at the first bad one, and only when all are
 * valid writes them back and calls block.setData(cp) so the panels are placed on the new values.
 * Cancel or closing the window changes nothing.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Properties of the scheme chart: the age range and scale of its scheme block, and the text sizes
 * and header height of the chart. On OK they are set and the block's panels placed again.
 */
public class DialogSchemeBlock extends SBDialog {

    /**
     * Scheme block being edited; its top depth holds the youngest age and its base depth the
     * oldest, as the labels and the order check on OK show.
     */
    private final SchemeBlock block;
    /**
     * Used only to report an SQL error from setData.
     */
    private final SBdb db;
    /**
     * Chart properties; the three font sizes are set directly on its fields, the header height
     * through setPanelSubHeaderHeight.
     */
    private final ChartProperties cp;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelBase;
    private JLabel jLabelFontHeader;
    private JLabel jLabelFontPanel;
    private JLabel jLabelFontSmall;
    private JLabel jLabelHeader;
    private JLabel jLabelScale;
    private JLabel jLabelTop;
    private JPanel jPanelBlock;
    private JPanel jPanelChart;
    /**
     * The fields hold the values as typed; nothing is parsed until OK.
     */
    private JTextField jTextFieldBase;
    private JTextField jTextFieldFontHeader;
    private JTextField jTextFieldFontPanel;
    private JTextField jTextFieldFontSmall;
    private JTextField jTextFieldHeader;
    private JTextField jTextFieldScale;
    private JTextField jTextFieldTop;

    /**
     * @param block the scheme block
     * @param db the database the block's schemes come from
     * @param cp the properties of the chart
     */
    public DialogSchemeBlock(Frame parent, boolean modal, SchemeBlock block, SBdb db, ChartProperties cp) {
        super(parent, modal);
        this.block = block;
        this.db = db;
        this.cp = cp;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Scheme Chart Properties");
        // The fields show the current values, so OK with no edits writes back whatever this text
        // parses to.
        jTextFieldTop.setText(SB.floatString(block.getTopDepth(), 2).trim());
        jTextFieldBase.setText(SB.floatString(block.getBaseDepth(), 2).trim());
        jTextFieldScale.setText(SB.floatString(block.getScale(), 2).trim());
        jTextFieldFontPanel.setText(SB.floatString(cp.fontPanel, 1).trim());
        jTextFieldFontHeader.setText(SB.floatString(cp.fontHeader, 1).trim());
        jTextFieldFontSmall.setText(SB.floatString(cp.fontSmall, 1).trim());
        jTextFieldHeader.setText(SB.floatString(cp.panelSubHeaderHeight, 1).trim());
        // Enter runs the OK checks.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Builds two titled panels, each with its own GroupLayout placing a column of labels beside a
     * column of fields, above a trailing OK and Cancel row.
     */
    private void initComponents() {
        jPanelBlock = new JPanel();
        jLabelTop = new JLabel();
        jTextFieldTop = new JTextField();
        jLabelBase = new JLabel();
        jTextFieldBase = new JTextField();
        jLabelScale = new JLabel();
        jTextFieldScale = new JTextField();
        jPanelChart = new JPanel();
        jLabelFontPanel = new JLabel();
        jTextFieldFontPanel = new JTextField();
        jLabelFontHeader = new JLabel();
        jTextFieldFontHeader = new JTextField();
        jLabelFontSmall = new JLabel();
        jTextFieldFontSmall = new JTextField();
        jLabelHeader = new JLabel();
        jTextFieldHeader = new JTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelBlock.setBorder(BorderFactory.createTitledBorder("Age range"));
        // getValue reuses these label texts in its warnings, so changing them changes the messages
        // too.
        jLabelTop.setText("Youngest age (Ma):");
        jLabelBase.setText("Oldest age (Ma):");
        // The scale field below is checked against 0.001 to 100000 on OK, so it can never be zero.
        jLabelScale.setText("Scale (Ma per metre of page):");

        // Each panel gets its own GroupLayout, since a GroupLayout lays out only the container it
        // was created for.
        GroupLayout blockLayout = new GroupLayout(jPanelBlock);
        jPanelBlock.setLayout(blockLayout);
        blockLayout.setHorizontalGroup(
            blockLayout.createParallelGroup(GroupLayout.LEADING)
            .add(blockLayout.createSequentialGroup()
                .addContainerGap()
                .add(blockLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelTop)
                    .add(jLabelBase)
                    .add(jLabelScale))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(blockLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jTextFieldTop, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(jTextFieldBase, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(jTextFieldScale, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addContainerGap())
        );
        blockLayout.setVerticalGroup(
            blockLayout.createParallelGroup(GroupLayout.LEADING)
            .add(blockLayout.createSequentialGroup()
                .add(blockLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTop)
                    .add(jTextFieldTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(blockLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBase)
                    .add(jTextFieldBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(blockLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelScale)
                    .add(jTextFieldScale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // The mm in the title is the unit for the four chart values below it.
        jPanelChart.setBorder(BorderFactory.createTitledBorder("Text and headers (mm)"));
        jLabelFontPanel.setText("Unit and event names:");
        jLabelFontHeader.setText("Panel titles:");
        jLabelFontSmall.setText("Small text:");
        jLabelHeader.setText("Header height below titles:");

        GroupLayout chartLayout = new GroupLayout(jPanelChart);
        jPanelChart.setLayout(chartLayout);
        chartLayout.setHorizontalGroup(
            chartLayout.createParallelGroup(GroupLayout.LEADING)
            .add(chartLayout.createSequentialGroup()
                .addContainerGap()
                .add(chartLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelFontPanel)
                    .add(jLabelFontHeader)
                    .add(jLabelFontSmall)
                    .add(jLabelHeader))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(chartLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jTextFieldFontPanel, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(jTextFieldFontHeader, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(jTextFieldFontSmall, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(jTextFieldHeader, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addContainerGap())
        );
        chartLayout.setVerticalGroup(
            chartLayout.createParallelGroup(GroupLayout.LEADING)
            .add(chartLayout.createSequentialGroup()
                .add(chartLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFontPanel)
                    .add(jTextFieldFontPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(chartLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFontHeader)
                    .add(jTextFieldFontHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(chartLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFontSmall)
                    .add(jTextFieldFontSmall, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(chartLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelHeader)
                    .add(jTextFieldHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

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
                    .add(jPanelBlock, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelChart, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel get the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanelBlock, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelChart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        // pack sizes the dialog to the layouts' preferred sizes.
        pack();
    }

    /** The number in a field; a warning and null if it is not a number in the range */
    private Float getValue(JTextField field, JLabel label, float min, float max) {
        try {
            float value = Float.parseFloat(field.getText().trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException nfe) {
            // reported below
        }
        // The label loses its colons, so "Scale (Ma per metre of page):" gives a message starting
        // "Scale (Ma per metre of page) must be a number from".
        JOptionPane.showMessageDialog(this, label.getText().replace(":", "") + " must be a number from "
                + SB.floatString(min, 1).trim() + " to " + SB.floatString(max, 1).trim(), getTitle(),
                JOptionPane.WARNING_MESSAGE);
        // Focus goes to the rejected field so the user can correct it directly.
        field.requestFocusInWindow();
        return null;
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Ages may be negative; both are checked against -10000 to 10000 before they are compared.
        Float top = getValue(jTextFieldTop, jLabelTop, -10000f, 10000f);
        if (top == null) {
            return;
        }
        Float base = getValue(jTextFieldBase, jLabelBase, -10000f, 10000f);
        if (base == null) {
            return;
        }
        // Equal ages are refused as well: youngest 10 with oldest 10 stops here, as does youngest
        // 10 with oldest 5. No field gets focus for this warning.
        if (base <= top) {
            JOptionPane.showMessageDialog(this, "The oldest age must be greater than the youngest age",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Each later check runs only if the one before gave a value; the first bad field shows its
        // warning and the rest become null without dialogs. E.g. a valid scale and a unit-name
        // size of 25 warn about that size and skip the title, small text and header checks.
        Float scale = getValue(jTextFieldScale, jLabelScale, 0.001f, 100000f);
        Float fontPanel = scale == null ? null : getValue(jTextFieldFontPanel, jLabelFontPanel, 0.5f, 20f);
        Float fontHeader = fontPanel == null ? null : getValue(jTextFieldFontHeader, jLabelFontHeader, 0.5f, 20f);
        Float fontSmall = fontHeader == null ? null : getValue(jTextFieldFontSmall, jLabelFontSmall, 0.5f, 20f);
        // Header height may be 0, unlike the text sizes, which must be at least 0.5.
        Float header = fontSmall == null ? null : getValue(jTextFieldHeader, jLabelHeader, 0f, 200f);
        // header is non-null only when every value above is, so from here on all of them can be
        // unboxed safely.
        if (header == null) {
            return;
        }
        // Nothing has been changed before this line, so any failed check leaves block and cp as
        // they were.
        block.setTopDepth(top);
        block.setBaseDepth(base);
        block.setScale(scale);
        cp.fontPanel = fontPanel;
        cp.fontHeader = fontHeader;
        cp.fontSmall = fontSmall;
        cp.setPanelSubHeaderHeight(header);
        // Called once after all values are stored, so setData works from the complete new set.
        try {
            // the panels place their contents on the new scale
            block.setData(cp);
        } catch (SBException sbe) {
            SB.showStackError("Error setting scheme chart properties", sbe);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error setting scheme chart properties", sql, db);
        }
        setOK();
    }
}
