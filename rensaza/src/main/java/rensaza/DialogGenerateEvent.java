/*
 * Collects options for generating well events and passes them in one call to
 * interp.generateEvents. The constructor builds the widgets in initComponents, including one check
 * box per Discipline in enum order. init then fills the suite list, the discipline defaults and
 * both combo boxes from the well and the database. On Generate, jButtonOKActionPerformed checks
 * the choices and turns them into arguments, with null meaning all suites or no standard and 0
 * meaning no synonymy scheme. It then runs the generation, commits or rolls back, notifies the
 * interpretation's observers and reports what was and was not generated. A failed check or an
 * error leaves the dialog open.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import model2.AnalystHeader;
import model2.CompositeStandard;
import model2.Discipline;
import model2.SBEvent;
import model2.SBdb;
import model2.SynonymScheme;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Generates well events from the occurrences of the well's analyses: a top event at the
 * shallowest and a base event at the deepest occurrence of each taxon, for the suites,
 * disciplines, sample types and qualifiers chosen. With a composite standard only the taxa of its
 * generating events are used; synonyms can be matched through a synonymy scheme. Taxa already
 * holding such an event in the version are skipped.
 */
public class DialogGenerateEvent extends SBDialog {

    /**
     * This is the first entry of the standard combo; since it is not a CompositeStandard, it
     * becomes a null standard in the generation call.
     */
    private static final String NONE = "<none>";

    private final SBdb db;
    private final Well well;
    private final WellInterp interp;
    /**
     * Filled with the well's analyst headers; an empty selection stands for all suites.
     */
    private final DefaultListModel suiteModel = new DefaultListModel();
    /**
     * Indexed by Discipline ordinal, so the array length follows the enum. The boxes are created
     * in initComponents and read in init and on Generate.
     */
    private final JCheckBox[] disciplineBoxes = new JCheckBox[Discipline.values().length];

    public DialogGenerateEvent(Frame parent, boolean modal, SBdb db, Well well, WellInterp interp)
            throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        // initComponents must run first, because init reads disciplineBoxes and the combo boxes
        // that it creates.
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Generate Events : " + well.getWellName() + " (" + interp.toString() + ")");
        for (AnalystHeader hdr : well.getAnalystHeaders()) {
            suiteModel.addElement(hdr);
        }
        // With no user, or a user without a discipline, every discipline starts ticked; otherwise
        // only the user's own discipline does.
        Discipline userDisc = db.getUser() != null ? db.getUser().getDiscipline() : null;
        for (Discipline disc : Discipline.values()) {
            disciplineBoxes[disc.ordinal()].setSelected(userDisc == null || userDisc == disc);
        }
        DefaultComboBoxModel standards = new DefaultComboBoxModel();
        // NONE goes first, so the combo starts on no standard.
        standards.addElement(NONE);
        for (CompositeStandard std : db.getCompositeStandards()) {
            standards.addElement(std);
        }
        jComboBoxStandard.setModel(standards);
        DefaultComboBoxModel synSchemes = new DefaultComboBoxModel();
        // Adding to an empty DefaultComboBoxModel selects the first element, so the first scheme
        // is preselected once the box is ticked.
        for (SynonymScheme scheme : db.getSynSchemes()) {
            synSchemes.addElement(scheme);
        }
        jComboBoxSynScheme.setModel(synSchemes);
        // Synonym matching is offered only when at least one scheme exists, and the scheme combo
        // stays disabled until the box is ticked.
        jCheckBoxSynonyms.setEnabled(synSchemes.getSize() > 0);
        jComboBoxSynScheme.setEnabled(false);
        getRootPane().setDefaultButton(jButtonOK);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelSuites = new JLabel();
        jScrollPaneSuites = new JScrollPane();
        jListSuites = new JList();
        jPanelDisciplines = new JPanel();
        jPanelEvents = new JPanel();
        jCheckBoxTops = new JCheckBox();
        jCheckBoxBases = new JCheckBox();
        jPanelSamples = new JPanel();
        jCheckBoxCU = new JCheckBox();
        jCheckBoxCO = new JCheckBox();
        jCheckBoxSC = new JCheckBox();
        jCheckBoxOC = new JCheckBox();
        jPanelInclude = new JPanel();
        jCheckBoxReworked = new JCheckBox();
        jCheckBoxCaved = new JCheckBox();
        jCheckBoxQuestionable = new JCheckBox();
        jLabelStandard = new JLabel();
        jComboBoxStandard = new JComboBox();
        jCheckBoxSynonyms = new JCheckBox();
        jComboBoxSynScheme = new JComboBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelSuites.setText("Suites (none selected for all):");
        jListSuites.setModel(suiteModel);
        jListSuites.setVisibleRowCount(5);
        jScrollPaneSuites.setViewportView(jListSuites);

        jPanelDisciplines.setBorder(BorderFactory.createTitledBorder("Disciplines"));
        GroupLayout jPanelDisciplinesLayout = new GroupLayout(jPanelDisciplines);
        jPanelDisciplines.setLayout(jPanelDisciplinesLayout);
        // The discipline boxes are placed in a loop, one after another in enum order on a single
        // baseline row, so a new Discipline gets a box with no layout changes.
        GroupLayout.SequentialGroup discH = jPanelDisciplinesLayout.createSequentialGroup().addContainerGap();
        GroupLayout.ParallelGroup discV = jPanelDisciplinesLayout.createParallelGroup(GroupLayout.BASELINE);
        for (Discipline disc : Discipline.values()) {
            JCheckBox box = new JCheckBox(disc.getNoun());
            // Each box is stored by ordinal so that init and the Generate handler can find the box
            // for each discipline.
            disciplineBoxes[disc.ordinal()] = box;
            discH.add(box).addPreferredGap(LayoutStyle.RELATED);
            discV.add(box);
        }
        jPanelDisciplinesLayout.setHorizontalGroup(jPanelDisciplinesLayout.createParallelGroup(GroupLayout.LEADING).add(discH));
        jPanelDisciplinesLayout.setVerticalGroup(jPanelDisciplinesLayout.createParallelGroup(GroupLayout.LEADING).add(discV));

        jPanelEvents.setBorder(BorderFactory.createTitledBorder("Events"));
        // Tops and bases both start ticked, as do all four sample-type boxes below; the three
        // include options start unticked.
        jCheckBoxTops.setSelected(true);
        jCheckBoxTops.setText("Tops (first downhole occurrences)");
        jCheckBoxBases.setSelected(true);
        jCheckBoxBases.setText("Bases (last downhole occurrences)");
        GroupLayout jPanelEventsLayout = new GroupLayout(jPanelEvents);
        jPanelEvents.setLayout(jPanelEventsLayout);
        jPanelEventsLayout.setHorizontalGroup(
            jPanelEventsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelEventsLayout.createSequentialGroup()
                .addContainerGap()
                .add(jCheckBoxTops)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxBases))
        );
        jPanelEventsLayout.setVerticalGroup(
            jPanelEventsLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(jCheckBoxTops)
            .add(jCheckBoxBases)
        );

        jPanelSamples.setBorder(BorderFactory.createTitledBorder("Sample types"));
        jCheckBoxCU.setSelected(true);
        jCheckBoxCU.setText("CU");
        jCheckBoxCO.setSelected(true);
        jCheckBoxCO.setText("CO");
        jCheckBoxSC.setSelected(true);
        jCheckBoxSC.setText("SC");
        jCheckBoxOC.setSelected(true);
        jCheckBoxOC.setText("OC");
        GroupLayout jPanelSamplesLayout = new GroupLayout(jPanelSamples);
        jPanelSamples.setLayout(jPanelSamplesLayout);
        jPanelSamplesLayout.setHorizontalGroup(
            jPanelSamplesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelSamplesLayout.createSequentialGroup()
                .addContainerGap()
                .add(jCheckBoxCU)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxCO)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxSC)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxOC))
        );
        jPanelSamplesLayout.setVerticalGroup(
            jPanelSamplesLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(jCheckBoxCU)
            .add(jCheckBoxCO)
            .add(jCheckBoxSC)
            .add(jCheckBoxOC)
        );

        jPanelInclude.setBorder(BorderFactory.createTitledBorder("Include occurrences that are"));
        jCheckBoxReworked.setText("Reworked");
        jCheckBoxCaved.setText("Caved");
        jCheckBoxQuestionable.setText("Questionable");
        GroupLayout jPanelIncludeLayout = new GroupLayout(jPanelInclude);
        jPanelInclude.setLayout(jPanelIncludeLayout);
        jPanelIncludeLayout.setHorizontalGroup(
            jPanelIncludeLayout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelIncludeLayout.createSequentialGroup()
                .addContainerGap()
                .add(jCheckBoxReworked)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxCaved)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxQuestionable))
        );
        jPanelIncludeLayout.setVerticalGroup(
            jPanelIncludeLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(jCheckBoxReworked)
            .add(jCheckBoxCaved)
            .add(jCheckBoxQuestionable)
        );

        jLabelStandard.setText("Composite standard:");
        jComboBoxStandard.setToolTipText("Only the taxa of the standard's generating events are used");

        jCheckBoxSynonyms.setText("Match synonyms of:");
        jCheckBoxSynonyms.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The scheme combo is usable only while synonym matching is ticked.
                jComboBoxSynScheme.setEnabled(jCheckBoxSynonyms.isSelected());
            }
        });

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
                    .add(jLabelSuites)
                    .add(jScrollPaneSuites, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .add(jPanelDisciplines, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelEvents, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelSamples, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jPanelInclude, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelStandard)
                            .add(jCheckBoxSynonyms))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxStandard, 0, 260, Short.MAX_VALUE)
                            .add(jComboBoxSynScheme, 0, 260, Short.MAX_VALUE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // OK and Cancel share one width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelSuites)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneSuites, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanelDisciplines, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jPanelEvents, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jPanelSamples, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jPanelInclude, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelStandard)
                    .add(jComboBoxStandard, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jCheckBoxSynonyms)
                    .add(jComboBoxSynScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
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
        // The ticked disciplines become one string made of each discipline's character, in enum
        // order; with two disciplines ticked the string has two characters.
        StringBuilder discs = new StringBuilder();
        for (Discipline disc : Discipline.values()) {
            if (disciplineBoxes[disc.ordinal()].isSelected()) {
                discs.append(disc.getChar());
            }
        }
        // Without a discipline, or without tops or bases, there is nothing to generate, so the
        // dialog warns and stays open.
        if (discs.length() == 0) {
            JOptionPane.showMessageDialog(this, "Choose at least one discipline", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!jCheckBoxTops.isSelected() && !jCheckBoxBases.isSelected()) {
            JOptionPane.showMessageDialog(this, "Choose tops, bases or both", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // When no suite is selected the list stays null rather than empty, standing for all
        // suites.
        List<AnalystHeader> suites = null;
        if (!jListSuites.isSelectionEmpty()) {
            suites = new LinkedList<AnalystHeader>();
            for (Object o : jListSuites.getSelectedValuesList()) {
                suites.add((AnalystHeader) o);
            }
        }
        // This is either NONE or a CompositeStandard; the instanceof test in the call turns NONE
        // into null.
        Object std = jComboBoxStandard.getSelectedItem();
        // Synonyms are used only when the box is ticked and a scheme is selected; otherwise the
        // scheme id passed is 0.
        boolean useSynonym = jCheckBoxSynonyms.isSelected() && jComboBoxSynScheme.getSelectedItem() != null;
        int synSch = useSynonym ? ((SynonymScheme) jComboBoxSynScheme.getSelectedItem()).getSchID() : 0;
        // generateEvents fills this with the builders it did not insert, and they are reported
        // below.
        List<SBEvent.Builder> nonInserts = new LinkedList<SBEvent.Builder>();
        // The wait cursor stays for the whole call, and the finally block restores the default on
        // every exit, including the error returns.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        int nAdded;
        try {
            // The arguments follow the dialog's order: well, suites, tops and bases, the four
            // sample-type boxes, the discipline string, the three include boxes, the standard, the
            // synonym flag with its scheme id, and the list for skipped builders. The result is
            // the number generated.
            nAdded = interp.generateEvents(well, suites, jCheckBoxTops.isSelected(), jCheckBoxBases.isSelected(),
                    jCheckBoxCU.isSelected(), jCheckBoxCO.isSelected(), jCheckBoxSC.isSelected(), jCheckBoxOC.isSelected(),
                    discs.toString(), jCheckBoxReworked.isSelected(), jCheckBoxCaved.isSelected(),
                    jCheckBoxQuestionable.isSelected(), std instanceof CompositeStandard ? (CompositeStandard) std : null,
                    useSynonym, synSch, nonInserts);
            // The commit comes only after the whole generation returns.
            db.commit();
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
            return;
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
            return;
        } catch (RuntimeException re) {
            // Runtime failures are rolled back as well, and their stack is shown with an empty
            // title.
            db.doRollback();
            SB.showStackError("", re);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // Observers are notified after every successful generation, even when nAdded is 0.
        interp.notifyObservers(Integer.valueOf(20));
        String msg = nAdded + (nAdded == 1 ? " event" : " events") + " generated";
        if (!nonInserts.isEmpty()) {
            // A taxon whose name is already used by another dictionary event gets no event.
            msg += "\n" + nonInserts.size() + " not generated because an event of the same name exists:";
            int n = 0;
            for (SBEvent.Builder builder : nonInserts) {
                // At most 20 names are listed. With 25 skipped, the names at n = 0 to 19 are
                // added, and at n = 20 "..." ends the list. With exactly 20, the loop ends before
                // any "..." is added.
                if (n++ == 20) {
                    msg += "\n...";
                    break;
                }
                msg += "\n" + builder.getName();
            }
        }
        JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
        // setOK is reached only after a successful run and its report.
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxBases;
    private JCheckBox jCheckBoxCO;
    private JCheckBox jCheckBoxCU;
    private JCheckBox jCheckBoxCaved;
    private JCheckBox jCheckBoxOC;
    private JCheckBox jCheckBoxQuestionable;
    private JCheckBox jCheckBoxReworked;
    private JCheckBox jCheckBoxSC;
    private JCheckBox jCheckBoxSynonyms;
    private JCheckBox jCheckBoxTops;
    private JComboBox jComboBoxStandard;
    private JComboBox jComboBoxSynScheme;
    private JLabel jLabelStandard;
    private JLabel jLabelSuites;
    private JList jListSuites;
    private JPanel jPanelDisciplines;
    private JPanel jPanelEvents;
    private JPanel jPanelInclude;
    private JPanel jPanelSamples;
    private JScrollPane jScrollPaneSuites;
    private JSeparator jSeparator1;
    // End of variables declaration
}
