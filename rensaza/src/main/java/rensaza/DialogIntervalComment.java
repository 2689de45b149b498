/*
 * Lets the user add a comment to a depth interval of an interpretation version, or edit an
 * existing one, and saves it to the database. The constructor builds the Swing form, then init
 * sets the unit labels and, when editing, fills in the stored values, which depthText converts
 * from metres. Pressing OK parses the depths and converts them back to metres, then checks the
 * comment. It then asks the WellInterp to add or update the Intcom, commits through SBdb, notifies
 * the version's observers and calls setOK. Every failure path returns before setOK, so the dialog
 * stays open.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.Intcom;
import model2.SBdb;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;

/**
 * Adds or edits a comment on a depth interval of an interpretation version. Depths are entered
 * in the display units and stored in metres; intervals of one version may not overlap.
 */
public class DialogIntervalComment extends SBDialog {

    /**
     * Connection used to build a new Intcom and to commit or roll back the save.
     */
    private final SBdb db;
    /**
     * Supplies the well type used by every unit conversion and the well ID passed on an update.
     */
    private final Well well;
    /**
     * Version that owns the comments; it performs the add or update and notifies its observers.
     */
    private final WellInterp interp;
    /**
     * Null selects add mode; otherwise its values fill the form and it is the record handed to
     * updateIntcom.
     */
    private final Intcom original;
    /**
     * Unit code given to SB.unitAbr for the labels and to SB.convFromM and SB.convToM for the
     * depths.
     */
    private final char units;

    /**
     * @param original the comment to edit, or null to add one
     * @param units display units of the depths
     */
    public DialogIntervalComment(Frame parent, boolean modal, SBdb db, Well well, WellInterp interp, Intcom original,
            char units) {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.original = original;
        this.units = units;
        // initComponents must run first because init writes into the components it creates.
        initComponents();
        init();
    }

    private void init() {
        // The title names the mode and the version, and every warning box reuses it as its own
        // title.
        setTitle((original == null ? "Interval Comment : Add" : "Interval Comment : Edit") + " (" + interp.toString() + ")");
        // Replaces the "m" placeholder set in initComponents with the abbreviation for the display
        // units.
        jLabelTopUnits.setText(SB.unitAbr(units));
        jLabelBaseUnits.setText(SB.unitAbr(units));
        if (original != null) {
            jTextFieldTop.setText(depthText(original.getTopDepth()));
            jTextFieldBase.setText(depthText(original.getBaseDepth()));
            // A null stored comment is shown as an empty area.
            jTextAreaComment.setText(original.getComments() != null ? original.getComments() : "");
        }
        // Makes Enter in the depth fields trigger OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Converts a stored metre depth to the display units for the well type and formats it with
     * three decimals. The regex then strips trailing zeros and any point left bare, so 12.500
     * becomes 12.5 and 12.000 becomes 12.
     */
    private String depthText(double metres) {
        return SB.floatString(SB.convFromM(metres, units, well.getType()), 3).replaceAll("\\.?0+$", "");
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelTop = new JLabel();
        jTextFieldTop = new JTextField();
        jLabelTopUnits = new JLabel();
        jLabelBase = new JLabel();
        jTextFieldBase = new JTextField();
        jLabelBaseUnits = new JLabel();
        jLabelComment = new JLabel();
        jScrollPaneComment = new JScrollPane();
        jTextAreaComment = new JTextArea();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without saving, as Cancel does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelTop.setText("Top depth:");
        jLabelTopUnits.setText("m");
        jLabelBase.setText("Base depth:");
        jLabelBaseUnits.setText("m");
        jLabelComment.setText("Comment:");
        jTextAreaComment.setColumns(40);
        jTextAreaComment.setLineWrap(true);
        jTextAreaComment.setRows(6);
        jTextAreaComment.setWrapStyleWord(true);
        jScrollPaneComment.setViewportView(jTextAreaComment);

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
                            .add(jLabelTop)
                            .add(jLabelBase)
                            .add(jLabelComment))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldTop, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelTopUnits))
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldBase, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabelBaseUnits))
                            .add(jScrollPaneComment, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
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
                    .add(jLabelTop)
                    .add(jTextFieldTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelTopUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBase)
                    .add(jTextFieldBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelBaseUnits))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelComment)
                    .add(jScrollPaneComment, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE))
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
        double top;
        double base;
        try {
            // An empty or non-numeric top fails parseDouble and lands in the catch below; the
            // value is converted to metres before any other check.
            top = SB.convToM(Double.parseDouble(jTextFieldTop.getText().trim()), units, well.getType());
            String baseText = jTextFieldBase.getText().trim();
            // A blank base sets base equal to top, so a comment at a single depth needs only the
            // top filled in.
            base = baseText.isEmpty() ? top : SB.convToM(Double.parseDouble(baseText), units, well.getType());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(this, "Enter the depths as numbers", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The trimmed text is both checked and stored, so a comment of only whitespace is
        // rejected.
        String comment = jTextAreaComment.getText().trim();
        if (comment.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the comment", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Intcom intcom;
            if (original == null) {
                // The new comment is built from the connection and top depth, given its base and
                // text, and handed to the version together with the well.
                intcom = interp.addIntcom(well, new Intcom.Builder(db, top).baseDepth(base).comments(comment));
            } else {
                // The edited depths and text are applied to original under the well's ID.
                intcom = interp.updateIntcom(original, well.getWellID(), top, base, comment);
            }
            // The commit follows a successful add or update, and observers are told only after it
            // succeeds, so a failed save never reaches them.
            db.commit();
            interp.notifyObservers(intcom);
            setOK();
        } catch (InvalidFieldException ife) {
            db.doRollback();
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelBase;
    private JLabel jLabelBaseUnits;
    private JLabel jLabelComment;
    private JLabel jLabelTop;
    private JLabel jLabelTopUnits;
    private JScrollPane jScrollPaneComment;
    private JSeparator jSeparator1;
    private JTextArea jTextAreaComment;
    private JTextField jTextFieldBase;
    private JTextField jTextFieldTop;
    // End of variables declaration
}
