/*
 * Shows the five age values that the Sample holds for one interpretation version and writes the
 * edited values back. The constructor stores the well, sample and version, builds the controls,
 * and then init fills each field through text(), so stored zeros appear blank. On OK, all five
 * fields are parsed first, with blank text becoming null. Only when every field parses are the
 * values handed to the sample, stored for the well, committed and announced to the sample's
 * observers. A database error rolls back the connection taken from the well's data model and
 * leaves the dialog open.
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
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.SBdb;
import model2.Sample;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Edits the interpreted age of a sample in one interpretation version: the age, the age below
 * the sample, the errors above and below the age and the isotope ratio (table SBSSR). Empty
 * fields are stored as no value; with every field empty the age record is deleted.
 */
public class DialogSampleAge extends SBDialog {

    /**
     * Supplies the well ID that setAge and storeAge take, and through getDataModel the database
     * used for commit and rollback.
     */
    private final Well well;
    private final Sample sample;
    /**
     * Passed to every getter in init and to setAge and storeAge, so the dialog reads and writes
     * this one version only.
     */
    private final int interpID;
    private final SBdb db;

    /**
     * @param interpID the interpretation version of the age
     */
    public DialogSampleAge(Frame parent, boolean modal, Well well, Sample sample, int interpID) {
        super(parent, modal);
        this.well = well;
        this.sample = sample;
        this.interpID = interpID;
        // Taken from the well, so the commit and rollback below act on the well's own data model.
        this.db = well.getDataModel();
        // initComponents must run first, because init writes into the text fields and the OK
        // button, which are null until initComponents creates them.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Sample Age : " + sample.toString());
        // Each field is filled from the getter for interpID; a Float error of 1.5 shows as 1.5,
        // while a null one leaves the field blank.
        jTextFieldAge.setText(text(sample.getAge(interpID)));
        jTextFieldAgeBelow.setText(text(sample.getAgeBelow(interpID)));
        jTextFieldErrorPlus.setText(text(sample.getAgeErrorPlus(interpID)));
        jTextFieldErrorMinus.setText(text(sample.getAgeErrorMinus(interpID)));
        jTextFieldRatio.setText(text(sample.getRatio(interpID)));
        // Enter in any text field presses OK and runs the same parsing as a click.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Values read back from the database are 0 where the column is empty, so 0 shows as empty.
     */
    private static String text(Number value) {
        // doubleValue lets a Float error and a Double age share one test, so a Float 0.0f and a
        // Double 0.0 both give an empty string.
        if (value == null || value.doubleValue() == 0.0) {
            return "";
        }
        return value.toString();
    }

    private static Double readDouble(JTextField field) {
        // Surrounding blanks are trimmed first, so a field holding only spaces counts as empty and
        // returns null rather than failing.
        String text = field.getText().trim();
        // Double.valueOf throws NumberFormatException on text such as 12,5 or abc; the exception
        // is left to jButtonOKActionPerformed, which shows one warning for all fields.
        return text.isEmpty() ? null : Double.valueOf(text);
    }

    private static Float readFloat(JTextField field) {
        // Same rules as readDouble, but parsed as Float because the two error values are passed to
        // setAge as Float.
        String text = field.getText().trim();
        return text.isEmpty() ? null : Float.valueOf(text);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelAge = new JLabel();
        jTextFieldAge = new JTextField();
        jLabelAgeBelow = new JLabel();
        jTextFieldAgeBelow = new JTextField();
        jLabelErrorPlus = new JLabel();
        jTextFieldErrorPlus = new JTextField();
        jLabelErrorMinus = new JLabel();
        jTextFieldErrorMinus = new JTextField();
        jLabelRatio = new JLabel();
        jTextFieldRatio = new JTextField();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without writing anything, the same as Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelAge.setText("Age (Ma):");
        jLabelAgeBelow.setText("Age below (Ma):");
        jLabelErrorPlus.setText("Error + (Ma):");
        jLabelErrorMinus.setText("Error - (Ma):");
        jLabelRatio.setText("Isotope ratio:");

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
        // The labels share a right-aligned column so that they line up against the column of text
        // fields; the buttons sit at the right under the separator.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelAge)
                            .add(jLabelAgeBelow)
                            .add(jLabelErrorPlus)
                            .add(jLabelErrorMinus)
                            .add(jLabelRatio))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldAge, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                            .add(jTextFieldAgeBelow, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                            .add(jTextFieldErrorPlus, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                            .add(jTextFieldErrorMinus, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                            .add(jTextFieldRatio, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are given one common width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAge)
                    .add(jTextFieldAge, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAgeBelow)
                    .add(jTextFieldAgeBelow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelErrorPlus)
                    .add(jTextFieldErrorPlus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelErrorMinus)
                    .add(jTextFieldErrorMinus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelRatio)
                    .add(jTextFieldRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        // pack sizes the dialog to the layout's preferred size, which setResizable(false) then
        // keeps fixed.
        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        Double age;
        Double ageBelow;
        Float errorPlus;
        Float errorMinus;
        Double ratio;
        // All five fields are parsed before anything is changed, so a bad entry in the last field
        // still leaves the sample untouched.
        try {
            age = readDouble(jTextFieldAge);
            ageBelow = readDouble(jTextFieldAgeBelow);
            errorPlus = readFloat(jTextFieldErrorPlus);
            errorMinus = readFloat(jTextFieldErrorMinus);
            ratio = readDouble(jTextFieldRatio);
        } catch (NumberFormatException nfe) {
            // Returning here keeps the dialog open with the user's text in place for correction.
            JOptionPane.showMessageDialog(this, "Enter the values as numbers", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // setAge receives the parsed values, nulls included for blank fields, and storeAge
            // then writes this version's age for the well; the commit runs only if neither throws.
            sample.setAge(interpID, age, ageBelow, errorPlus, errorMinus, ratio, well.getWellID());
            sample.storeAge(well.getWellID(), interpID);
            db.commit();
            // Observers are told only after the commit has succeeded.
            sample.notifyObservers();
            // setOK is reached only on success; after either error the dialog stays open.
            setOK();
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (RuntimeException re) {
            // Runtime errors from the model are caught and reported with their stack instead of
            // propagating out of the button handler.
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelAge;
    private JLabel jLabelAgeBelow;
    private JLabel jLabelErrorMinus;
    private JLabel jLabelErrorPlus;
    private JLabel jLabelRatio;
    private JSeparator jSeparator1;
    /**
     * The five text fields are filled by init and read back by jButtonOKActionPerformed; a blank
     * field means no value.
     */
    private JTextField jTextFieldAge;
    private JTextField jTextFieldAgeBelow;
    private JTextField jTextFieldErrorMinus;
    private JTextField jTextFieldErrorPlus;
    private JTextField jTextFieldRatio;
    // End of variables declaration
}
