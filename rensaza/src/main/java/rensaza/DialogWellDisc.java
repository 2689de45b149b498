/*
 * Collects wells, a discipline and an analyst filter for building a taxon picklist. The well list
 * starts with the optional well passed in and grows through DialogSelectWell. Any change to the
 * wells or the discipline rebuilds the analyst combo from the listed wells' analysts for that
 * discipline, and the previous choice stays selected if it is still there. OK refuses an empty
 * well list, otherwise copies the current choices into the package-visible fields and calls setOK;
 * the caller reads those fields afterwards.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import model2.Discipline;
import model2.SBdb;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Chooses wells, a discipline and optionally an analyst, whose recorded taxa fill a picklist. On
 * OK the choice is left in wells, discID and analyst (empty for every analyst).
 */
public class DialogWellDisc extends SBDialog {

    /**
     * Always the analyst combo's first entry; OK turns it into the empty analyst string, so it
     * must not match any real abbreviation.
     */
    private static final String ALL_ANALYSTS = "<all analysts>";

    /** The chosen wells */
    List<Well> wells = new ArrayList<Well>();
    /** The chosen discipline */
    char discID;
    /** The chosen analyst's abbreviation; empty for every analyst */
    String analyst = "";

    private final SBdb db;
    /**
     * Holds the chosen wells in the order they were added; fillAnalysts and OK read it directly,
     * and adding skips wells already present.
     */
    private final DefaultListModel wellModel = new DefaultListModel();

    private JButton jButtonAddWells;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonRemove;
    private JComboBox jComboBoxAnalyst;
    private JComboBox jComboBoxDiscipline;
    private JLabel jLabelAnalyst;
    private JLabel jLabelDiscipline;
    private JLabel jLabelWells;
    private JList jListWells;
    private JScrollPane jScrollPane1;

    /**
     * @param db the database of the wells
     * @param well the well offered first; may be null
     */
    public DialogWellDisc(Frame parent, boolean modal, SBdb db, Well well) {
        super(parent, modal);
        this.db = db;
        initComponents();
        init(well);
    }

    private void init(Well well) {
        setTitle("Taxa from Wells");
        if (well != null) {
            wellModel.addElement(well);
        }
        // Every Discipline value is listed, so the combo never holds null once set and OK can call
        // getChar without a check.
        jComboBoxDiscipline.setModel(new DefaultComboBoxModel(Discipline.values()));
        // Defaults to the current user's discipline, or MICRO when there is no user or the user
        // has no discipline.
        Discipline disc = db.getUser() != null ? db.getUser().getDiscipline() : null;
        jComboBoxDiscipline.setSelectedItem(disc != null ? disc : Discipline.MICRO);
        // Built after the discipline is chosen, because the analyst list depends on it.
        fillAnalysts();
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** The analysts of the chosen discipline in the chosen wells, in order of abbreviation */
    private void fillAnalysts() {
        // Remembered so that an analyst still present after the rebuild stays selected.
        Object current = jComboBoxAnalyst.getSelectedItem();
        // A fresh model selects the first element added to it, so the combo falls back to
        // ALL_ANALYSTS when the old choice is gone, because JComboBox ignores setSelectedItem for
        // an item missing from a non-editable list.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(ALL_ANALYSTS);
        Discipline disc = (Discipline) jComboBoxDiscipline.getSelectedItem();
        if (disc != null) {
            // Sorted without regard to case: e.g. "jd" from one well and "JD" from another become
            // one entry, keeping the first spelling added, and "ab" sorts before "JD".
            TreeSet<String> analysts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            try {
                for (int i = 0; i < wellModel.size(); i++) {
                    analysts.addAll(((Well) wellModel.get(i)).getAnalysts(disc.getChar()));
                }
            } catch (Exception e) {
                SB.showStackError("Error reading analysts", e);
            }
            for (String a : analysts) {
                model.addElement(a);
            }
        }
        jComboBoxAnalyst.setModel(model);
        if (current != null) {
            jComboBoxAnalyst.setSelectedItem(current);
        }
    }

    private void initComponents() {
        jLabelWells = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListWells = new JList();
        jButtonAddWells = new JButton();
        jButtonRemove = new JButton();
        jLabelDiscipline = new JLabel();
        jComboBoxDiscipline = new JComboBox();
        jLabelAnalyst = new JLabel();
        jComboBoxAnalyst = new JComboBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelWells.setText("Wells:");
        jListWells.setModel(wellModel);
        jScrollPane1.setViewportView(jListWells);

        jButtonAddWells.setText("Add...");
        jButtonAddWells.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddWellsActionPerformed(evt);
            }
        });

        jButtonRemove.setText("Remove");
        jButtonRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Removes every selected well, then rebuilds the analysts, since a removed well
                // may have been the only one with a given analyst.
                for (Object o : jListWells.getSelectedValuesList()) {
                    wellModel.removeElement(o);
                }
                fillAnalysts();
            }
        });

        jLabelDiscipline.setText("Discipline:");
        // Any change of discipline rebuilds the analysts for the newly selected discipline.
        jComboBoxDiscipline.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fillAnalysts();
            }
        });

        jLabelAnalyst.setText("Analyst:");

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
                    .add(jLabelWells)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jButtonAddWells)
                            .add(jButtonRemove)))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabelDiscipline)
                            .add(jLabelAnalyst))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxDiscipline, 0, 200, Short.MAX_VALUE)
                            .add(jComboBoxAnalyst, 0, 200, Short.MAX_VALUE)))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives each linked pair of buttons equal widths.
        layout.linkSize(new Component[] {jButtonAddWells, jButtonRemove}, GroupLayout.HORIZONTAL);
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelWells)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonAddWells)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonRemove)))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelDiscipline)
                    .add(jComboBoxDiscipline, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelAnalyst)
                    .add(jComboBoxAnalyst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** Adds wells chosen from the database */
    private void jButtonAddWellsActionPerformed(ActionEvent evt) {
        try {
            // Opened modal with this dialog's owner as parent; its selection stays null when
            // nothing was chosen.
            DialogSelectWell dialog = new DialogSelectWell((Frame) getOwner(), true, db, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selection != null) {
                // Shows the wait cursor while the analysts are re-read; the finally block restores
                // the cursor on every path, including cancel and errors.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                for (Well well : dialog.selection) {
                    // contains compares with equals, so a listed well is not added twice; e.g.
                    // choosing wells A and B while A is listed adds only B.
                    if (!wellModel.contains(well)) {
                        wellModel.addElement(well);
                    }
                }
                fillAnalysts();
            }
        } catch (Exception e) {
            SB.showStackError("Error selecting wells", e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With no wells, OK is refused and the dialog stays open.
        if (wellModel.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Add one or more wells", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A new list is built on each OK, so a list the caller read earlier is not changed.
        wells = new ArrayList<Well>();
        for (int i = 0; i < wellModel.size(); i++) {
            wells.add((Well) wellModel.get(i));
        }
        discID = ((Discipline) jComboBoxDiscipline.getSelectedItem()).getChar();
        Object a = jComboBoxAnalyst.getSelectedItem();
        // A null item or ALL_ANALYSTS gives the empty string, meaning every analyst.
        analyst = a == null || ALL_ANALYSTS.equals(a) ? "" : a.toString();
        setOK();
    }
}
