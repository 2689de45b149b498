/*
 * Collects the settings for turning well events into comment text: a discipline, an analyst
 * abbreviation and four check boxes. The four flags are static, so the choice made on OK carries
 * over to every later opening in the same run and is what the caller reads; discID and analyst
 * belong to the instance and stay null unless OK succeeds. init fills the lists from
 * Discipline.values() and the database users, preselects the current user's discipline and
 * abbreviation, and ticks the boxes from the static flags. Cancel only disposes, leaving the flags
 * as they were.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import model2.Discipline;
import model2.SBdb;
import model2.Userdef;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Options for writing biostratigraphic comments from well events: the discipline and analyst of
 * the comments (used for events without them, or for all events with override set) and what the
 * comment text includes. The include and override choices are kept for the next opening.
 */
public class DialogEventComments extends SBDialog {

    /** Use the chosen discipline and analyst even for events that have their own */
    static boolean override = false;
    /** Include the event qualifiers in the text */
    static boolean includeQualifiers = true;
    /** Include the event comments in the text */
    static boolean includeComments = false;
    /** Include the event source and company in the text */
    static boolean includeCompany = false;

    /** Discipline of the comments; set on OK */
    Discipline discID;
    /** Abbreviation of the analyst of the comments; set on OK */
    String analyst;

    /**
     * Used only to read the users and the current user while filling the analyst list.
     */
    private final SBdb db;

    public DialogEventComments(Frame parent, boolean modal, SBdb db) {
        super(parent, modal);
        this.db = db;
        // Widgets must exist before init gives them models and selections.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Comments from Events");
        // Every Discipline value is offered, in the order values() returns them.
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));
        DefaultComboBoxModel analysts = new DefaultComboBoxModel();
        // A failure reading users is shown and the dialog still opens, with only the abbreviations
        // read before the error; an empty list makes OK refuse until an analyst can be chosen.
        try {
            for (Userdef user : db.getUsers()) {
                analysts.addElement(user.getAbr());
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
        jComboBoxAnalyst.setModel(analysts);
        // Without a current user both lists keep the first entry that their models selected when
        // filled.
        Userdef user = db.getUser();
        if (user != null) {
            // The discipline is preselected only when the user has one.
            if (user.getDiscipline() != null) {
                jComboBoxDiscipline.setSelectedItem(user.getDiscipline());
            }
            // An abbreviation that is not in the list leaves the analyst selection unchanged.
            jComboBoxAnalyst.setSelectedItem(user.getAbr());
        }
        // Restores the choices from the last OK, or the static defaults on first opening.
        jCheckBoxOverride.setSelected(override);
        jCheckBoxQualifiers.setSelected(includeQualifiers);
        jCheckBoxComments.setSelected(includeComments);
        jCheckBoxCompany.setSelected(includeCompany);
        getRootPane().setDefaultButton(jButtonOK);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jCheckBoxOverride = new JCheckBox();
        jCheckBoxQualifiers = new JCheckBox();
        jCheckBoxComments = new JCheckBox();
        jCheckBoxCompany = new JCheckBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Fixed size: the layout is packed once to its preferred size.
        setResizable(false);

        jLabelDiscipline.setText("Discipline:");
        jLabelAnalyst.setText("Analyst:");
        jCheckBoxOverride.setText("Use this discipline and analyst for all events");
        jCheckBoxOverride.setToolTipText("Otherwise they are used only for events without their own");
        jCheckBoxQualifiers.setText("Include event qualifiers");
        jCheckBoxComments.setText("Include event comments");
        jCheckBoxCompany.setText("Include event source and company");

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
                            .add(jLabelDiscipline)
                            .add(jLabelAnalyst))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                    .add(jCheckBoxOverride)
                    .add(jCheckBoxQualifiers)
                    .add(jCheckBoxComments)
                    .add(jCheckBoxCompany)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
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
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxOverride)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxQualifiers)
                .add(jCheckBoxComments)
                .add(jCheckBoxCompany)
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
        // Either list can be without a selection, e.g. when no users were read, so this guard
        // keeps discID and analyst from being set to null.
        if (jComboBoxDiscipline.getSelectedItem() == null || jComboBoxAnalyst.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "Choose a discipline and an analyst", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The instance fields are filled only here, after the guard, so a caller that finds them
        // set knows OK succeeded.
        discID = (Discipline) jComboBoxDiscipline.getSelectedItem();
        analyst = (String) jComboBoxAnalyst.getSelectedItem();
        // The static flags are written only on a successful OK, so a cancelled dialog never
        // changes the defaults of the next one.
        override = jCheckBoxOverride.isSelected();
        includeQualifiers = jCheckBoxQualifiers.isSelected();
        includeComments = jCheckBoxComments.isSelected();
        includeCompany = jCheckBoxCompany.isSelected();
        // Reached only after all six values have been stored.
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxComments;
    private JCheckBox jCheckBoxCompany;
    private JCheckBox jCheckBoxOverride;
    private JCheckBox jCheckBoxQualifiers;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    private JLabel jLabelAnalyst;
    private JLabel jLabelDiscipline;
    private JSeparator jSeparator1;
    // End of variables declaration
}
