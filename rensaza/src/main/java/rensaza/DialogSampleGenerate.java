/*
 * Reads a start depth, an end depth and an interval in the caller's units, plus a sample type. On
 * Generate it creates one sample at each step from the start, both ends included when the range
 * divides evenly. Each step depth is rounded, converted to metres for the well, and skipped when
 * the well already holds a sample of that type at that depth. All new samples share one
 * transaction: on success it is committed and the well is marked changed and notified. On an
 * SQLException or SBException it is rolled back and generated is emptied; the caller reads
 * generated and addAnalyses after OK.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.SBdb;
import model2.Sample;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Generates a list of samples of one type at a regular interval between two depths. A depth
 * that already has a sample of that type is skipped. The new samples are in generated; when
 * addAnalyses is set the caller adds an empty analysis to each.
 */
public class DialogSampleGenerate extends SBDialog {

    /** The samples added, in depth order */
    final List<Sample> generated = new LinkedList<Sample>();
    /** True when the user asked for an empty analysis in each new sample */
    boolean addAnalyses = false;

    /**
     * Used for the commit and rollback that bracket the whole loop.
     */
    private final SBdb db;
    private final Well well;
    /**
     * Unit code of the entered depths, passed to SB.unitAbr for the labels and to SB.convToM for
     * each depth.
     */
    private final char units;

    public DialogSampleGenerate(Frame parent, boolean modal, SBdb db, Well well, char units) {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.units = units;
        initComponents();
        init();
    }

    private void init() {
        setTitle("Generate Samples");
        // The labels that initComponents set to m are replaced with the abbreviation for units.
        jLabelFromUnits.setText(SB.unitAbr(units));
        jLabelToUnits.setText(SB.unitAbr(units));
        jLabelIntervalUnits.setText(SB.unitAbr(units));
        // A DefaultComboBoxModel built from an array starts on its first entry when the array is
        // not empty, so the type combo opens with a type selected.
        jComboBoxType.setModel(new DefaultComboBoxModel(Sample.getSampleTypes()));
        getRootPane().setDefaultButton(jButtonOK);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelFrom = new JLabel();
        jTextFieldFrom = new JTextField();
        jLabelFromUnits = new JLabel();
        jLabelTo = new JLabel();
        jTextFieldTo = new JTextField();
        jLabelToUnits = new JLabel();
        jLabelInterval = new JLabel();
        jTextFieldInterval = new JTextField();
        jLabelIntervalUnits = new JLabel();
        jLabelType = new JLabel();
        jComboBoxType = new JComboBox();
        jCheckBoxAddAnalyses = new JCheckBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window adds nothing.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelFrom.setText("From depth:");
        jLabelFromUnits.setText("m");
        jLabelTo.setText("To depth:");
        jLabelToUnits.setText("m");
        jLabelInterval.setText("Interval:");
        jLabelIntervalUnits.setText("m");
        jLabelType.setText("Sample type:");

        jCheckBoxAddAnalyses.setText("Add an analysis to each new sample");

        jButtonOK.setText("Generate");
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
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelFrom)
                            .add(jLabelTo)
                            .add(jLabelInterval)
                            .add(jLabelType))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldFrom, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelFromUnits))
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldTo, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelToUnits))
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldInterval, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelIntervalUnits))
                            .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .add(jCheckBoxAddAnalyses)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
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
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFrom)
                    .add(jTextFieldFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelFromUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTo)
                    .add(jTextFieldTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelToUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelInterval)
                    .add(jTextFieldInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelIntervalUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelType)
                    .add(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxAddAnalyses)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        double from;
        double to;
        double interval;
        try {
            // A blank field fails to parse like any other bad text, so all three values are
            // required.
            from = Double.parseDouble(jTextFieldFrom.getText().trim());
            to = Double.parseDouble(jTextFieldTo.getText().trim());
            interval = Double.parseDouble(jTextFieldInterval.getText().trim());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Enter the depths and the interval as numbers", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // from equal to to passes and yields a single depth; an interval of 0 is refused because
        // the step count would be infinite or undefined.
        if (interval <= 0 || to < from) {
            JOptionPane.showMessageDialog(this, "The interval must be above 0 and the second depth below the first", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String type = (String) jComboBoxType.getSelectedItem();
        // Counts whole intervals in the range. The 1E-6 absorbs floating-point shortfall: 0 to 0.3
        // by 0.1 gives a quotient of 2.9999999999999996, which still floors to 3 steps and four
        // depths, 0, 0.1, 0.2 and 0.3.
        int nSteps = (int) Math.floor((to - from) / interval + 1E-6);
        int nSkipped = 0;
        try {
            // i runs up to nSteps inclusive, so the start depth is always tried; for a range such
            // as 0 to 1 by 0.3 the depths are 0, 0.3, 0.6 and 0.9, and 1 itself is not reached.
            for (int i = 0; i <= nSteps; i++) {
                // Depths are rounded to the display precision of a millimetre, so steps such as
                // 0.1 do not drift.
                double depth = SB.round(from + i * interval, 3);
                // The well is searched and written in metres, so each depth is converted using the
                // entry units and the well's type.
                Double metres = SB.convToM(depth, units, well.getType());
                // Depths skipped here are counted for the closing message.
                if (well.getSample(metres, metres, type) != null) {
                    nSkipped++;
                    continue;
                }
                // Each new sample is appended as it is created, so generated follows the loop
                // order from the start depth.
                generated.add(well.addSample(metres, metres, type, ""));
            }
            // One commit covers every sample, so an exception at any step rolls back all of the
            // samples added in this run.
            db.commit();
        } catch (SQLException sql) {
            db.doRollback();
            // Emptied so that the caller never acts on samples whose rows were rolled back.
            generated.clear();
            FrameRensaza.showStackError("SQL Error", sql, db);
            return;
        } catch (SBException sbe) {
            db.doRollback();
            generated.clear();
            // The SBException message is shown as a plain warning without a stack, and the dialog
            // stays open.
            JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // When every depth was skipped nothing was added, so the well is neither marked changed
        // nor notified.
        if (!generated.isEmpty()) {
            well.setDataChanged();
            // Observers receive the first new sample, the one nearest the start depth in loop
            // order.
            well.notifyObservers(generated.get(0));
        }
        // Set only on the success path, so addAnalyses stays false after a failed attempt.
        addAnalyses = jCheckBoxAddAnalyses.isSelected();
        // For example, 11 depths with 2 already present report 9 samples added and 2 already in
        // the well; with none skipped, the second part is left out.
        JOptionPane.showMessageDialog(this, generated.size() + " samples added"
                + (nSkipped > 0 ? ", " + nSkipped + " already in the well" : ""), getTitle(), JOptionPane.INFORMATION_MESSAGE);
        // The summary dialog is modal, so setOK runs only after the user has closed it.
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    /**
     * Copied into addAnalyses only after a successful run.
     */
    private JCheckBox jCheckBoxAddAnalyses;
    private JComboBox jComboBoxType;
    private JLabel jLabelFrom;
    private JLabel jLabelFromUnits;
    private JLabel jLabelInterval;
    private JLabel jLabelIntervalUnits;
    private JLabel jLabelTo;
    private JLabel jLabelToUnits;
    private JLabel jLabelType;
    private JSeparator jSeparator1;
    private JTextField jTextFieldFrom;
    private JTextField jTextFieldTo;
    private JTextField jTextFieldInterval;
    // End of variables declaration
}
