/*
 * A keyboard entry window for occurrences: a taxon code is typed, resolved to a taxon, and added
 * to the analysis selected in the FrameSamples parent through JPanelPicklist.addToSample. The
 * parent's numeric mode decides which inputs are shown, a count spinner or an abundance combo
 * filled from the analysis's AbnScheme, and setNumeric must be called again when that mode or the
 * analysis changes. The Add handler checks its preconditions in turn (a code, an open well, a
 * known taxon, a selected analysis, and for abundances a scheme and no existing occurrence), and
 * each failure stops it with a warning. Closing only hides the window, so the check boxes and the
 * last message survive until it is shown again.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import model2.AbnScheme;
import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Records occurrences in the analysis shown in the samples window by taxon code, as when a
 * logging sheet is typed in: the code (the taxon's alphanumeric code, or its species number) and
 * the count, or in semi-quantitative mode the abundance, are entered and added to the analysis.
 * The window stays open beside the samples window.
 */
public class DialogTaxonCodeInput extends javax.swing.JDialog {

    /**
     * The parent supplies the mode, the open well, the selected analysis and its scheme, and it is
     * passed on to addToSample.
     */
    private final FrameSamples parent;
    private final SBdb db;

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JCheckBox jCheckBoxCaved;
    private JCheckBox jCheckBoxQuestionable;
    private JCheckBox jCheckBoxReworked;
    private JComboBox jComboBoxAbund;
    private JLabel jLabelAbund;
    private JLabel jLabelCode;
    private JLabel jLabelCount;
    private JLabel jLabelLast;
    private JSpinner jSpinnerCount;
    private JTextField jTextFieldCode;

    public DialogTaxonCodeInput(FrameSamples parent, boolean modal, SBdb db) {
        super(parent, modal);
        this.parent = parent;
        this.db = db;
        initComponents();
        setTitle("Taxon Code Input");
        // The inputs are shown to match the mode before the first pack, so the dialog is first
        // sized for the controls actually visible.
        setNumeric();
        getRootPane().setDefaultButton(jButtonAdd);
    }

    /**
     * Shows the count for quantitative entry, or the abundances of the analysis's scheme for
     * semi-quantitative entry, as the samples window is set.
     */
    void setNumeric() {
        boolean numeric = parent.isNumeric();
        jLabelCount.setVisible(numeric);
        jSpinnerCount.setVisible(numeric);
        jLabelAbund.setVisible(!numeric);
        jComboBoxAbund.setVisible(!numeric);
        if (!numeric) {
            // The combo is refilled only in abundance mode; in count mode it keeps whatever it
            // held, but it stays hidden.
            fillAbundCombo();
        }
        // pack is called again because visibility changed, so the window shrinks or grows to the
        // rows now shown.
        pack();
    }

    /** The abundance classes of the scheme of the analysis shown */
    private void fillAbundCombo() {
        // The combo is emptied first, so refilling for another analysis does not add items twice;
        // with no scheme it stays empty, and Add then warns.
        jComboBoxAbund.removeAllItems();
        try {
            AbnScheme scheme = parent.getAbnScheme();
            if (scheme != null) {
                scheme.fillCombo(jComboBoxAbund, false);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading abundance scheme", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error reading abundance scheme", sbe);
        }
    }

    /** The taxon with the code: its alphanumeric code, else its species number; null if none */
    private Taxon findTaxon(String code) throws SQLException {
        Taxon taxon = db.lookupTaxon(code);
        // The regex limits the fallback to at most 9 digits, so parseInt can't overflow: "12345",
        // if not found as a code, becomes taxon number 12345, while "1234567890" and "A12" give
        // null.
        if (taxon == null && code.matches("\\d{1,9}")) {
            taxon = db.getTaxon(Integer.parseInt(code));
        }
        return taxon;
    }

    private void initComponents() {
        jLabelCode = new JLabel();
        jTextFieldCode = new JTextField();
        jLabelCount = new JLabel();
        jSpinnerCount = new JSpinner();
        jLabelAbund = new JLabel();
        jComboBoxAbund = new JComboBox();
        jCheckBoxReworked = new JCheckBox();
        jCheckBoxCaved = new JCheckBox();
        jCheckBoxQuestionable = new JCheckBox();
        jLabelLast = new JLabel();
        jButtonAdd = new JButton();
        jButtonClose = new JButton();

        // Closing hides the window and does not dispose it, so the same instance and its entries
        // are kept while the samples window is open.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        jLabelCode.setText("Taxon code:");
        jTextFieldCode.setColumns(10);

        jLabelCount.setText("Count:");
        // A count always lies between 1 and 99999, in steps of 1, starting at 1.
        jSpinnerCount.setModel(new SpinnerNumberModel(1, 1, 99999, 1));

        jLabelAbund.setText("Abundance:");

        jCheckBoxReworked.setText("Reworked");
        jCheckBoxCaved.setText("Caved");
        jCheckBoxQuestionable.setText("Questionable");

        // A single space keeps the label one line high before anything is added, so the layout
        // does not jump on the first add.
        jLabelLast.setText(" ");

        jButtonAdd.setText("Add");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Close only hides the window, the same as closing it by its frame.
                setVisible(false);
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
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelCode)
                            .add(jLabelCount)
                            .add(jLabelAbund))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldCode, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                            .add(jSpinnerCount, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxAbund, 0, 160, Short.MAX_VALUE)))
                    .add(layout.createSequentialGroup()
                        .add(jCheckBoxReworked)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jCheckBoxCaved)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jCheckBoxQuestionable))
                    .add(jLabelLast, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonAdd, jButtonClose}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCode)
                    .add(jTextFieldCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCount)
                    .add(jSpinnerCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAbund)
                    .add(jComboBoxAbund, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jCheckBoxReworked)
                    .add(jCheckBoxCaved)
                    .add(jCheckBoxQuestionable))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelLast)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonAdd)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Adds the occurrence of the taxon with the code typed to the analysis shown; the code field
     * is then cleared for the next entry.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        String code = jTextFieldCode.getText().trim();
        // An empty or blank code does nothing and shows no message, so pressing Enter in an empty
        // field is harmless.
        if (code.isEmpty()) {
            return;
        }
        // The well is checked before the database is searched, so no lookup is made without an
        // open well.
        if (parent.getWellPanel() == null) {
            JOptionPane.showMessageDialog(this, "Open a well first", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Taxon taxon = findTaxon(code);
            if (taxon == null) {
                getToolkit().beep();
                JOptionPane.showMessageDialog(this, "No taxon with code: " + code, getTitle(), JOptionPane.WARNING_MESSAGE);
                // The unknown code is selected and not cleared, so typing the correct code
                // replaces it.
                jTextFieldCode.selectAll();
                return;
            }
            // The analysis is checked only after the taxon is found, so with no analysis selected
            // an unknown code still gets the "No taxon" message first.
            Smpdtl smpdtl = parent.getTableModelOcc().smpdtl;
            if (smpdtl == null) {
                JOptionPane.showMessageDialog(this, "Make a selection from list of analyses", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The three flags are not reset after an add; they apply to every entry until the user
            // unticks them.
            boolean rw = jCheckBoxReworked.isSelected();
            boolean cv = jCheckBoxCaved.isSelected();
            boolean questionable = jCheckBoxQuestionable.isSelected();
            String added;
            if (parent.isNumeric()) {
                // SpinnerNumberModel built with int values returns an Integer here, so the cast is
                // to the model's own type.
                int count = (Integer) jSpinnerCount.getValue();
                JPanelPicklist.addToSample(taxon, count, "", rw, cv, questionable, parent, db);
                added = taxon + " (" + count + ")";
            } else {
                Object entry = jComboBoxAbund.getSelectedItem();
                AbnScheme scheme = parent.getAbnScheme();
                // Either one can be missing in abundance mode: the combo is empty when the
                // analysis has no scheme, and the scheme is read again here.
                if (entry == null || scheme == null) {
                    JOptionPane.showMessageDialog(this, "No abundance scheme for the analysis", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // an occurrence is recorded semi-quantitatively only once
                if (smpdtl.getFss(taxon, rw, questionable ? '?' : 'P', 0) != null) {
                    JOptionPane.showMessageDialog(this, "An occurrence of " + taxon + " already exists in analysis",
                            getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // The abbreviation of the chosen class is what gets stored. The count passed is 0,
                // while in count mode the abbreviation passed is empty, so each entry carries only
                // one of the two.
                String abr = scheme.getAbr(entry.toString());
                JPanelPicklist.addToSample(taxon, 0, abr, rw, cv, questionable, parent, db);
                added = taxon + " (" + abr + ")";
            }
            jLabelLast.setText("Added: " + added);
            // The field is cleared and focused only after a successful add, so the next code can
            // be typed at once; since Add is the default button, Enter adds it.
            jTextFieldCode.setText("");
            jTextFieldCode.requestFocusInWindow();
            if (parent.playOccSounds()) {
                parent.playOccSound();
            }
        } catch (SQLException sql) {
            // A failed database write is rolled back before the error is shown, so a partial add
            // is not left in the open transaction.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }
}
