/*
 * Shows a dialog that either builds a new counting overlay or edits an existing one, then stores
 * it. The constructor fills the controls from the edited overlay, or from defaults when there is
 * none. The OK handler first checks the trimmed name for emptiness, length and clashes with other
 * overlays. On an edit it asks before a smaller grid drops occupied cells, and only then writes
 * and commits through the database. The overlay field is set just before dispose, so a caller
 * reading it after a modal show gets null unless the store succeeded.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import model2.Overlay;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Creates a counting overlay, or edits one: its name, the rows and columns of its grid and how
 * the taxa are written in the cells (as large as the cell allows, by code instead of name). The
 * taxa of the cells are placed in the overlay window itself. On OK the overlay is stored,
 * committed and left in overlay (null on cancel).
 */
public class DialogOverlay extends javax.swing.JDialog {

    /** Largest number of rows or columns of a grid */
    private static final int MAX_CELLS = 50;

    /** The new or edited overlay, or null */
    Overlay overlay = null;

    /**
     * Database used for the name lookup, the insert or update, the commit and the rollback after a
     * failure.
     */
    private final SBdb db;
    /** The overlay edited; null for a new one */
    private final Overlay original;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxMaxText;
    private JCheckBox jCheckBoxUseCodes;
    private JLabel jLabelCols;
    private JLabel jLabelName;
    private JLabel jLabelRows;
    private JSpinner jSpinnerCols;
    private JSpinner jSpinnerRows;
    private JTextField jTextFieldName;

    /**
     * @param db the database the overlay is stored in
     * @param overlay the overlay to edit, or null to create one
     */
    public DialogOverlay(Frame parent, boolean modal, SBdb db, Overlay overlay) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.original = overlay;
        // The spinner models are created in initComponents, so it must run before init sets any
        // values.
        initComponents();
        init();
    }

    private void init() throws SQLException {
        if (original == null) {
            setTitle("New Overlay");
            // A new overlay starts as an 8 by 6 grid with an empty name and both boxes unchecked.
            jSpinnerRows.setValue(8);
            jSpinnerCols.setValue(6);
        } else {
            setTitle("Edit Overlay");
            jTextFieldName.setText(original.getName());
            // The stored size is clamped into the spinner range 1 to MAX_CELLS, so a stored 0
            // shows as 1 and 80 shows as 50.
            jSpinnerRows.setValue(Math.min(MAX_CELLS, Math.max(1, original.getRows())));
            jSpinnerCols.setValue(Math.min(MAX_CELLS, Math.max(1, original.getCols())));
            jCheckBoxMaxText.setSelected(original.getMaximiseText());
            jCheckBoxUseCodes.setSelected(original.useCodes());
        }
        // Enter in the name field runs the OK handler.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabelName = new JLabel();
        jTextFieldName = new JTextField();
        jLabelRows = new JLabel();
        jSpinnerRows = new JSpinner();
        jLabelCols = new JLabel();
        jSpinnerCols = new JSpinner();
        jCheckBoxMaxText = new JCheckBox();
        jCheckBoxUseCodes = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes the dialog without touching overlay, which stays null unless
        // OK succeeded.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelName.setText("Name:");
        jTextFieldName.setColumns(24);

        jLabelRows.setText("Rows:");
        // The start value of 1 is always replaced in init; the bounds are what keep every entered
        // size within 1 to MAX_CELLS.
        jSpinnerRows.setModel(new SpinnerNumberModel(1, 1, MAX_CELLS, 1));

        jLabelCols.setText("Columns:");
        jSpinnerCols.setModel(new SpinnerNumberModel(1, 1, MAX_CELLS, 1));

        jCheckBoxMaxText.setText("Names as large as the cells allow");
        jCheckBoxUseCodes.setText("Show taxon codes instead of names");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel clears overlay explicitly so the caller reads it as cancelled.
                overlay = null;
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
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelName)
                            .add(jLabelRows)
                            .add(jLabelCols))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jTextFieldName, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                            .add(jSpinnerRows, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                            .add(jSpinnerCols, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                    .add(jCheckBoxMaxText)
                    .add(jCheckBoxUseCodes)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Both buttons get the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelName)
                    .add(jTextFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelRows)
                    .add(jSpinnerRows, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelCols)
                    .add(jSpinnerCols, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxMaxText)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxUseCodes)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Whether the edited grid would lose cells that hold taxa; the user is asked before they are
     * emptied.
     */
    private boolean confirmShrink(int rows, int cols) throws SQLException {
        // There is nothing to lose for a new overlay, or when neither rows nor columns shrink; if
        // either one shrinks the cells are counted.
        if (original == null || (rows >= original.getRows() && cols >= original.getCols())) {
            return true;
        }
        // load() is called before the loop below reads cells through getSpecID.
        original.load();
        int lost = 0;
        for (int row = 0; row < original.getRows(); row++) {
            for (int col = 0; col < original.getCols(); col++) {
                // A cell is lost when it falls outside the new rows or columns and holds a species
                // id above zero; going from 8x6 to 6x6 checks rows 6 and 7 in all six columns.
                if ((row >= rows || col >= cols) && original.getSpecID(row, col) > 0) {
                    lost++;
                }
            }
        }
        // With no occupied cell lost it returns true without asking; otherwise only Yes continues,
        // and No or closing the prompt returns false.
        return lost == 0 || JOptionPane.showConfirmDialog(this, lost + " cell" + (lost > 1 ? "s" : "")
                + " holding taxa will be emptied. Continue?", getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Surrounding spaces are dropped before any check, so "  Birds " is stored as "Birds".
        String name = jTextFieldName.getText().trim();
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter a name for the overlay", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (name.length() > 60) {
            JOptionPane.showMessageDialog(this, "The name may have at most 60 characters", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The spinner models were built with int values, so their values are Integers and can be
        // cast.
        int rows = (Integer) jSpinnerRows.getValue();
        int cols = (Integer) jSpinnerCols.getValue();
        boolean maxText = jCheckBoxMaxText.isSelected();
        boolean useCodes = jCheckBoxUseCodes.isSelected();
        try {
            Overlay other = db.getOverlay(name);
            // The check compares references, so an edit that keeps its own name passes only when
            // getOverlay returns that same object.
            if (other != null && other != original) {
                JOptionPane.showMessageDialog(this, "An overlay named '" + name + "' already exists", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (original == null) {
                // A new overlay is added and committed before the field is set, so a failed store
                // leaves overlay null and the dialog open.
                Overlay newOverlay = new Overlay(db, name, rows, cols, maxText, useCodes);
                db.addOverlay(newOverlay);
                db.commit();
                overlay = newOverlay;
            } else {
                // Answering No leaves the dialog open with nothing written.
                if (!confirmShrink(rows, cols)) {
                    return;
                }
                original.update(name, rows, cols, maxText, useCodes);
                db.commit();
                overlay = original;
            }
            // Reached only after a successful commit; both catch blocks below leave the dialog
            // open for another try.
            dispose();
        } catch (SQLException sql) {
            // Rolls back whatever the insert or update had written before the error is shown.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error storing overlay", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error storing overlay", sbe);
        }
    }
}
