/*
 * Lets the user add one node to the line of correlation of an interpretation version. init labels
 * the units and fills the boundary combo from IGDIntervalZone.bnds, with the conformable type
 * preselected. Pressing OK parses the depth and converts it to metres, then parses the age and
 * scales Ka to Ma. It passes the 1-based boundary type, depth, age and well ID to
 * WellInterp.addLOCNode. A null result means the version has no LOC; otherwise the observers are
 * given the LOC and setOK is called.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.IGDIntervalZone;
import model2.LOC;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.AgeFormat;
import util.InvalidFieldException;
import util.SB;

/**
 * Adds a node to the line of correlation of an interpretation version: a depth, in the display
 * units, paired with an age, in Ma or Ka as the LOC table shows them, and a boundary type. The
 * LOC stores the node and commits it.
 */
public class DialogLOCnode extends SBDialog {

    /** Boundary type of an ordinary node, the default */
    private static final int CONFORMABLE = 3;

    /**
     * Unit code for the depth label and for converting the entered depth to metres.
     */
    private final char units;
    /**
     * Supplies the well type for the conversion and the well ID passed with the node.
     */
    private final Well well;
    /**
     * Version whose LOC receives the node; it also supplies the database used for a rollback.
     */
    private final WellInterp interp;
    /**
     * Decides whether the age is read as Ka or Ma; only KA is scaled before saving.
     */
    private final AgeFormat ageFormat;

    public DialogLOCnode(Frame parent, boolean modal, char units, Well well, WellInterp interp, AgeFormat ageFormat) {
        super(parent, modal);
        this.units = units;
        this.well = well;
        this.interp = interp;
        this.ageFormat = ageFormat;
        // initComponents must run first because init sets up the components it creates.
        initComponents();
        init();
    }

    private void init() {
        setTitle("LOC Node : Add (" + interp.toString() + ")");
        jLabelDepthUnits.setText(SB.unitAbr(units));
        // Any format other than KA is labelled Ma, which matches jButtonOKActionPerformed, where
        // only KA ages are divided.
        jLabelAgeUnits.setText(ageFormat == AgeFormat.KA ? "Ka" : "Ma");
        DefaultComboBoxModel bnds = new DefaultComboBoxModel();
        // Combo entries follow the order of IGDIntervalZone.bnds, so an entry's index plus one is
        // its boundary type number.
        for (String bnd : IGDIntervalZone.bnds) {
            bnds.addElement(bnd);
        }
        jComboBoxBnd.setModel(bnds);
        // Combo indices start at 0 and boundary types at 1, so type 3 sits at index 2.
        jComboBoxBnd.setSelectedIndex(CONFORMABLE - 1);
        // Makes Enter in the text fields trigger OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelDepth = new JLabel();
        jTextFieldDepth = new JTextField();
        jLabelDepthUnits = new JLabel();
        jLabelAge = new JLabel();
        jTextFieldAge = new JTextField();
        jLabelAgeUnits = new JLabel();
        jLabelBnd = new JLabel();
        jComboBoxBnd = new JComboBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Fixed size.
        setResizable(false);

        jLabelDepth.setText("Depth:");
        jLabelDepthUnits.setText("m");
        jLabelAge.setText("Age:");
        jLabelAgeUnits.setText("Ma");
        jLabelBnd.setText("Boundary:");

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
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelDepth)
                            .add(jLabelAge)
                            .add(jLabelBnd))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldDepth, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelDepthUnits))
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldAge, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelAgeUnits))
                            .add(jComboBoxBnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Keeps OK and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDepth)
                    .add(jTextFieldDepth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelDepthUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAge)
                    .add(jTextFieldAge, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelAgeUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBnd)
                    .add(jComboBoxBnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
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
        double depth;
        double age;
        try {
            // Empty or non-numeric text fails parseDouble and lands in the catch. The depth is
            // converted to metres, while the age stays as typed until it is scaled below.
            depth = SB.convToM(Double.parseDouble(jTextFieldDepth.getText().trim()), units, well.getType());
            age = Double.parseDouble(jTextFieldAge.getText().trim());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Enter the depth and the age as numbers", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Nodes hold ages in Ma.
        if (ageFormat == AgeFormat.KA) {
            // For example, 250 typed in Ka becomes 0.25 Ma; an age entered in Ma is passed
            // unchanged.
            age = age / 1000.0;
        }
        try {
            // The selected index plus one gives the boundary type, so the preselected index 2
            // sends type 3.
            LOC.LOCNodeEdit edit = interp.addLOCNode(jComboBoxBnd.getSelectedIndex() + 1, depth, age, well.getWellID());
            // A null edit means the version has no LOC, so nothing was added and no observer is
            // notified; the dialog stays open.
            if (edit == null) {
                JOptionPane.showMessageDialog(this, "No LOC to add the node to", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Observers are given the whole LOC rather than the single node, and only once the add
            // has succeeded.
            interp.notifyObservers(interp.getLOC());
            setOK();
        } catch (InvalidFieldException ife) {
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            interp.getDatabase().doRollback();
            FrameRensaza.showStackError("SQL Error", sql, interp.getDatabase());
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JComboBox jComboBoxBnd;
    private JLabel jLabelAge;
    private JLabel jLabelAgeUnits;
    private JLabel jLabelBnd;
    private JLabel jLabelDepth;
    private JLabel jLabelDepthUnits;
    private JSeparator jSeparator1;
    private JTextField jTextFieldAge;
    private JTextField jTextFieldDepth;
    // End of variables declaration
}
