/*
 * Collects the settings for reading a BugWare file and keeps them in package fields for the
 * caller. The constructor lays out the widgets. init then lists the database's analyst
 * abbreviations in case-insensitive order and preselects the current user's analyst and
 * discipline, plus the database's sample-top setting. The OK handler requires an analyst and only
 * then copies every choice into the fields. Until a confirmed OK the fields keep their Java
 * defaults: '\0', null and false. Cancel or closing the window only disposes the dialog.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import model2.Discipline;
import model2.SBdb;
import model2.Userdef;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Asks for the settings of a BugWare file read: the discipline and analyst of its analyses, its
 * depth units, whether its biostratigraphic comments are read, whether semi-quantitative
 * abundances are ignored, and whether its depths are sample tops. The answers are left in the
 * fields the BugWare reader takes.
 */
public class DialogBugWareReader extends SBDialog {

    /** The discipline of the analyses: M, N, P or A */
    char discID;
    /** The depth units of the file: 'M' or 'F' */
    char units;
    /** The abbreviation of the analyst */
    String analyst;
    /** True to read the biostratigraphic comments of the file */
    boolean useBioStratComments;
    /** True to ignore semi-quantitative abundances */
    boolean ignoreSemiQuant;
    /** True when the depths of the file are sample tops, false for bases */
    boolean useSampleTops;

    /**
     * Used only during init, to list the analysts and read the current user's defaults and the
     * sample-top setting.
     */
    private final SBdb db;

    /**
     * Makes the metres and feet buttons mutually exclusive, so exactly one unit is chosen.
     */
    private ButtonGroup buttonGroupUnits;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxComments;
    private JCheckBox jCheckBoxIgnoreSemiQuant;
    private JCheckBox jCheckBoxSampleTops;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    private JLabel jLabelAnalyst;
    private JLabel jLabelDiscipline;
    private JLabel jLabelFile;
    private JLabel jLabelUnits;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;

    /**
     * @param db the database, whose analysts are offered
     * @param path the file to read
     */
    public DialogBugWareReader(Frame parent, boolean modal, SBdb db, String path) throws SQLException {
        super(parent, modal);
        this.db = db;
        // initComponents must run first, since init sets models and selections on the widgets it
        // creates.
        initComponents();
        init(path);
    }

    private void init(String path) throws SQLException {
        setTitle("BugWare File");
        jLabelFile.setText("File: " + path);
        // The abbreviations are sorted ignoring case, so "ab", "b" and "Ac" are listed as "ab",
        // "Ac", "b".
        List<String> abrs = new ArrayList<String>();
        for (Userdef user : db.getUsers()) {
            abrs.add(user.getAbr());
        }
        Collections.sort(abrs, String.CASE_INSENSITIVE_ORDER);
        // A DefaultComboBoxModel built from a non-empty array starts on its first entry. An empty
        // user list leaves no selection, and OK then asks for an analyst.
        jComboBoxAnalyst.setModel(new DefaultComboBoxModel(abrs.toArray()));
        // Without a current user, the first sorted abbreviation and the first Discipline value
        // stay selected.
        if (db.getUser() != null) {
            // The list is editable, so this shows the abbreviation even if it is not among the
            // listed users.
            jComboBoxAnalyst.setSelectedItem(db.getUser().getAbr());
            if (db.getUser().getDiscipline() != null) {
                jComboBoxDiscipline.setSelectedItem(db.getUser().getDiscipline());
            }
        }
        jCheckBoxSampleTops.setSelected(db.useSampleTops());
        getRootPane().setDefaultButton(jButtonOK);
        // Packing again after the path text is set lets the non-resizable dialog size itself to
        // the file label.
        pack();
    }

    private void initComponents() {
        buttonGroupUnits = new ButtonGroup();
        jLabelFile = new JLabel();
        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jLabelUnits = new JLabel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jCheckBoxComments = new JCheckBox();
        jCheckBoxIgnoreSemiQuant = new JCheckBox();
        jCheckBoxSampleTops = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelDiscipline.setText("Discipline:");

        // The list holds every Discipline value, which is why OK can cast the selection to
        // Discipline.
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));

        jLabelAnalyst.setText("Analyst:");

        // Editable so any typed abbreviation is accepted, not only those of db.getUsers. The OK
        // handler reads whatever text ends up selected.
        jComboBoxAnalyst.setEditable(true);
        jComboBoxAnalyst.setToolTipText("Abbreviation of the analyst (a new one is matched later)");

        jLabelUnits.setText("Depth units:");

        buttonGroupUnits.add(jRadioButtonMetres);
        // Metres is the starting unit.
        jRadioButtonMetres.setSelected(true);
        jRadioButtonMetres.setText("Metres");

        buttonGroupUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");

        // Comments are read by default. The semi-quantitative box starts unchecked, and the
        // sample-top box is set in init.
        jCheckBoxComments.setSelected(true);
        jCheckBoxComments.setText("Read biostratigraphic comments");

        jCheckBoxIgnoreSemiQuant.setText("Ignore semi-quantitative abundances");

        jCheckBoxSampleTops.setText("Depths are sample tops");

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
                    .add(jLabelFile)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelDiscipline)
                            .add(jLabelAnalyst)
                            .add(jLabelUnits))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxDiscipline, 0, 200, Short.MAX_VALUE)
                            .add(jComboBoxAnalyst, 0, 200, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(jRadioButtonMetres)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonFeet))))
                    .add(jCheckBoxComments)
                    .add(jCheckBoxIgnoreSemiQuant)
                    .add(jCheckBoxSampleTops)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel are kept the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelFile)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jRadioButtonMetres)
                    .add(jRadioButtonFeet))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxComments)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxIgnoreSemiQuant)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxSampleTops)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * A null, empty or blank analyst warns and returns before any field changes. A typed value
     * keeps its surrounding spaces until it is trimmed below, so " abc " is stored as "abc".
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        Object item = jComboBoxAnalyst.getSelectedItem();
        if (item == null || item.toString().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter the analyst", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        analyst = item.toString().trim();
        // The discipline is stored as its one-character code from getChar.
        discID = ((Discipline) jComboBoxDiscipline.getSelectedItem()).getChar();
        // Feet gives 'F'. Anything else can only be metres, since the button group keeps exactly
        // one selected, and gives 'M'.
        units = jRadioButtonFeet.isSelected() ? 'F' : 'M';
        useBioStratComments = jCheckBoxComments.isSelected();
        ignoreSemiQuant = jCheckBoxIgnoreSemiQuant.isSelected();
        useSampleTops = jCheckBoxSampleTops.isSelected();
        // Every field is assigned before setOK, so the caller sees a complete set of answers.
        setOK();
    }
}
