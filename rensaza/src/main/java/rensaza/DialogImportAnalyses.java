/*
 * Collects the settings an analyses file leaves open and holds them in package-visible fields for
 * the caller to read after the dialog closes. init offers the analysts of the database together
 * with those workspace analysts the database lacks, sorted by abbreviation, and preselects the
 * current user and that user's discipline. Metres, well and barren start selected in
 * initComponents. The OK handler checks that an analyst is chosen, copies every choice into the
 * fields and only then calls setOK. Cancel disposes without writing them, so they keep their Java
 * defaults (null, the zero char, false).
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import model2.Discipline;
import model2.SBdb;
import model2.Sample;
import model2.Userdef;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Asks for what an analyses file (a taxa matrix or a sample occurrence list) does not say: the
 * analyst and discipline of the analyses, the depth units, whether the section is a well or an
 * outcrop, the type of samples whose type is not given, and whether samples without taxa are
 * barren. The answers are left in the fields the file readers take.
 */
public class DialogImportAnalyses extends SBDialog {

    /** The analyst of the analyses */
    Userdef analyst;
    /** The discipline of the analyses: M, N, P or A */
    char discID;
    /** The depth units of the file: 'M' or 'F' */
    char units;
    /** True for a well, false for an outcrop */
    boolean isWell;
    /** True to take samples without taxa as barren */
    boolean setEmptyAsBarren;
    /** The type of samples whose type the file does not give */
    String sampleType;

    /**
     * The source of the database analysts and of the current user.
     */
    private final SBdb db;
    /**
     * Only its analysts are read, to add those the database lacks.
     */
    private final SBdb ws;

    private ButtonGroup buttonGroupSection;
    private ButtonGroup buttonGroupUnits;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxBarren;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    private JComboBox jComboBoxSampleType;
    private JLabel jLabelAnalyst;
    private JLabel jLabelDiscipline;
    private JLabel jLabelSampleType;
    private JLabel jLabelSection;
    private JLabel jLabelUnits;
    private JRadioButton jRadioButtonFeet;
    private JRadioButton jRadioButtonMetres;
    private JRadioButton jRadioButtonOutcrop;
    private JRadioButton jRadioButtonWell;

    /**
     * @param db the database, whose analysts are offered
     * @param ws the workspace, whose analysts not in the database are offered too
     */
    public DialogImportAnalyses(Frame parent, boolean modal, SBdb db, SBdb ws) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.ws = ws;
        // initComponents must run first because init fills and selects the combo boxes it creates.
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Import Analyses");
        // Copied into a new list, so adding workspace users and sorting never change the list
        // getUsers returned.
        List<Userdef> users = new ArrayList<Userdef>(db.getUsers());
        for (Userdef wsUser : ws.getUsers()) {
            // A workspace user is added only when the database has no user with the same
            // abbreviation, so the database entry is kept on a clash.
            if (db.getUser(wsUser.getAbr()) == null) {
                users.add(wsUser);
            }
        }
        // Sorted by abbreviation ignoring case, so ab, AC and Ad come out in that order whichever
        // source each came from.
        Collections.sort(users, new Comparator<Userdef>() {
            public int compare(Userdef u1, Userdef u2) {
                return String.valueOf(u1.getAbr()).compareToIgnoreCase(String.valueOf(u2.getAbr()));
            }
        });
        // DefaultComboBoxModel selects the first element of a non-empty array, so the first
        // analyst by abbreviation is chosen unless the current user matches below. An empty list
        // leaves nothing selected, and OK then refuses.
        jComboBoxAnalyst.setModel(new DefaultComboBoxModel(users.toArray()));
        Userdef current = db.getUser();
        if (current != null) {
            // Matched by abbreviation rather than by object, because the current user comes from a
            // separate lookup and may not be the instance held in the list.
            for (Userdef user : users) {
                if (user.getAbr().equals(current.getAbr())) {
                    jComboBoxAnalyst.setSelectedItem(user);
                }
            }
            // A non-editable combo ignores an item that is not in its list, so a discipline that
            // is not one of the Discipline values leaves the first one selected.
            if (current.getDiscipline() != null) {
                jComboBoxDiscipline.setSelectedItem(current.getDiscipline());
            }
        }
        // The first sample type starts selected, so sampleType is filled whenever the list is
        // non-empty.
        jComboBoxSampleType.setModel(new DefaultComboBoxModel(Sample.getSampleTypes()));
        // Enter presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        buttonGroupUnits = new ButtonGroup();
        buttonGroupSection = new ButtonGroup();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelUnits = new JLabel();
        jRadioButtonMetres = new JRadioButton();
        jRadioButtonFeet = new JRadioButton();
        jLabelSection = new JLabel();
        jRadioButtonWell = new JRadioButton();
        jRadioButtonOutcrop = new JRadioButton();
        jLabelSampleType = new JLabel();
        jComboBoxSampleType = new JComboBox();
        jCheckBoxBarren = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabelAnalyst.setText("Analyst:");

        // Shows each analyst as abbreviation, a dash and name, as in <abr> - <name>. Other values,
        // such as null when nothing is selected, go to the default renderer unchanged.
        jComboBoxAnalyst.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object shown = value instanceof Userdef
                        ? ((Userdef) value).getAbr() + " - " + ((Userdef) value).getName() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });

        jLabelDiscipline.setText("Discipline:");

        // Built from the enum constants, with the first one selected, so the discipline combo
        // starts with a selection.
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));

        jLabelUnits.setText("Depth units:");

        // The button groups make metres and feet, and well and outcrop, exclusive; metres and well
        // start selected.
        buttonGroupUnits.add(jRadioButtonMetres);
        jRadioButtonMetres.setSelected(true);
        jRadioButtonMetres.setText("Metres");

        buttonGroupUnits.add(jRadioButtonFeet);
        jRadioButtonFeet.setText("Feet");

        jLabelSection.setText("Section:");

        buttonGroupSection.add(jRadioButtonWell);
        jRadioButtonWell.setSelected(true);
        jRadioButtonWell.setText("Well");

        buttonGroupSection.add(jRadioButtonOutcrop);
        jRadioButtonOutcrop.setText("Outcrop");

        jLabelSampleType.setText("Default sample type:");

        // Samples without taxa are taken as barren unless the user clears this.
        jCheckBoxBarren.setSelected(true);
        jCheckBoxBarren.setText("Samples without taxa are barren");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel disposes without calling setOK, so the result fields keep their defaults.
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
                            .add(jLabelAnalyst)
                            .add(jLabelDiscipline)
                            .add(jLabelUnits)
                            .add(jLabelSection)
                            .add(jLabelSampleType))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxAnalyst, 0, 220, Short.MAX_VALUE)
                            .add(jComboBoxDiscipline, 0, 220, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(jRadioButtonMetres)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonFeet))
                            .add(layout.createSequentialGroup()
                                .add(jRadioButtonWell)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jRadioButtonOutcrop))
                            .add(jComboBoxSampleType, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                    .add(jCheckBoxBarren)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUnits)
                    .add(jRadioButtonMetres)
                    .add(jRadioButtonFeet))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSection)
                    .add(jRadioButtonWell)
                    .add(jRadioButtonOutcrop))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSampleType)
                    .add(jComboBoxSampleType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxBarren)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // The analyst list may be empty, so the analyst is the choice that can be missing here.
        if (jComboBoxAnalyst.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "Select the analyst", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        analyst = (Userdef) jComboBoxAnalyst.getSelectedItem();
        // The discipline combo starts with its first constant selected and the user can only
        // switch to another constant, so the cast and getChar get a Discipline.
        discID = ((Discipline) jComboBoxDiscipline.getSelectedItem()).getChar();
        // Feet gives 'F'; any other state gives 'M', so only the two documented values are
        // written.
        units = jRadioButtonFeet.isSelected() ? 'F' : 'M';
        isWell = jRadioButtonWell.isSelected();
        setEmptyAsBarren = jCheckBoxBarren.isSelected();
        sampleType = (String) jComboBoxSampleType.getSelectedItem();
        // Every field is written before setOK, so all of them are complete by the time it runs.
        setOK();
    }
}
