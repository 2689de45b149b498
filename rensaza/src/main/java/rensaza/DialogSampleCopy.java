/*
 * Lets the user pick one of the well's analyses of a single discipline to copy occurrences from,
 * and tick which of its occurrences to copy; the copy itself is left to the caller. init fills the
 * combo box with every such analysis except the target and leaves nothing selected. Choosing an
 * analysis loads it and hands its occurrences to OccTableModel, which keeps one tick per row, all
 * set at first. OK commits any open checkbox edit and requires an analysis and at least one ticked
 * row. Only then does it set smpdtlFrom, which therefore stays null after Cancel or a rejected OK.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Chooses an analysis of the well's discipline to copy occurrences from, and which of its taxa
 * to copy. The caller does the copy with the choices read from smpdtlFrom, getKeepAbundance(),
 * getIgnoreQs(), getKeepComments() and getTaxa().
 */
public class DialogSampleCopy extends SBDialog {

    /** Abundance option: copy the counts and subjective abundances */
    static final int KEEP_ABUNDANCE = 1;
    /** Abundance option: copy as present ("+") without counts */
    static final int PRESENCE_ONLY = 2;
    /** Abundance option: add as unsaved entries of the target, as present */
    static final int ADD_UNSAVED = 3;

    /** The analysis to copy from; null until OK */
    Smpdtl smpdtlFrom;

    /**
     * Used here only to report SQL errors.
     */
    private final SBdb db;
    private final Well well;
    /**
     * Limits the analyses that init asks the well for.
     */
    private final char discID;
    /**
     * Created as a field initialiser, which runs before the constructor body, so the model already
     * exists when initComponents attaches it to the table.
     */
    private final OccTableModel occModel = new OccTableModel();

    /** The source analyses offered, shown with their sample and suite */
    private static class AnalysisItem {
        final Smpdtl smpdtl;

        AnalysisItem(Smpdtl smpdtl) {
            this.smpdtl = smpdtl;
        }

        @Override
        public String toString() {
            // The label joins sample and header with one space, the same suffix that init appends
            // when comparing an analysis against the target name.
            return smpdtl.getSample().toString() + " " + smpdtl.getHeader().toString();
        }
    }

    /** The occurrences of the source analysis, each with a copy flag */
    private static class OccTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"Copy", "Occurrence", "Abundance"};
        /**
         * occs and copy are parallel lists: row i shows occs.get(i) with the tick copy.get(i), and
         * setOccs fills both together so that their sizes always match.
         */
        final List<TaxonOcc> occs = new ArrayList<TaxonOcc>();
        final List<Boolean> copy = new ArrayList<Boolean>();

        /**
         * Replaces the rows rather than adding to them and ticks every new row, so ticks never
         * carry over from one analysis to the next; an empty list gives an empty table.
         */
        void setOccs(List<TaxonOcc> list) {
            occs.clear();
            copy.clear();
            for (TaxonOcc occ : list) {
                occs.add(occ);
                copy.add(Boolean.TRUE);
            }
            // A single full-table event is used because both the row count and the contents may
            // have changed.
            fireTableDataChanged();
        }

        /**
         * Backs the All and None buttons; with no rows loaded it only refreshes the view.
         */
        void setAll(boolean value) {
            for (int i = 0; i < copy.size(); i++) {
                copy.set(i, value);
            }
            fireTableDataChanged();
        }

        public int getRowCount() {
            return occs.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Returning Boolean.class for column 0 makes JTable render and edit that column as a
            // checkbox.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the tick can be edited; the occurrence and abundance columns are read-only
            // views of the TaxonOcc.
            return column == 0;
        }

        public Object getValueAt(int row, int column) {
            TaxonOcc occ = occs.get(row);
            switch (column) {
                case 0:
                    return copy.get(row);
                case 1:
                    return occ.toString();
                default:
                    // Column 2, and any other index past 1, shows toAbnString.
                    return occ.toAbnString();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // The cast holds because column 0 is declared Boolean, so the checkbox editor
                // hands back a Boolean.
                copy.set(row, (Boolean) value);
                fireTableCellUpdated(row, column);
            }
        }
    }

    /**
     * @param discID discipline of the target analysis; only analyses of it are offered
     * @param target the target analysis as shown to the user
     * @param targetEmpty true when the target has no saved occurrences. Otherwise copies can
     * only join the unsaved entries, which skips taxa the target already holds.
     */
    public DialogSampleCopy(Frame parent, boolean modal, SBdb db, Well well, char discID, String target,
            boolean targetEmpty) {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.discID = discID;
        initComponents();
        // Set after initComponents, which would otherwise overwrite it with the bare caption.
        jLabelTarget.setText("Copy into: " + target);
        // When the target already holds occurrences, the first two abundance options are disabled
        // and jRadioButtonUnsaved is selected; the button group then clears the default selection
        // of jRadioButtonKeep.
        if (!targetEmpty) {
            jRadioButtonKeep.setEnabled(false);
            jRadioButtonPresence.setEnabled(false);
            jRadioButtonUnsaved.setSelected(true);
            jRadioButtonKeep.setToolTipText("The target analysis already has occurrences");
            jRadioButtonPresence.setToolTipText("The target analysis already has occurrences");
        }
        // Runs last, with target passed in, so that init can leave the target out of the list.
        init(target);
    }

    private void init(String target) {
        setTitle("Copy Occurrences");
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        try {
            // An error partway through leaves the combo box holding the analyses added before it.
            for (Smpdtl smpdtl : well.getAnalyses(discID, "", 0)) {
                // the target, named as the well panel names it (in metres or feet), is not offered
                String header = " " + smpdtl.getHeader().toString();
                // A match in either unit is enough to leave an analysis out; one that matches
                // neither is offered, including one of the same sample under another header.
                if (!target.equals(smpdtl.getSample().toString('M') + header)
                        && !target.equals(smpdtl.getSample().toString('F') + header)) {
                    model.addElement(new AnalysisItem(smpdtl));
                }
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
        // Nothing is preselected, so the table stays empty until the user chooses an analysis, and
        // OK refuses to proceed without one.
        model.setSelectedItem(null);
        jComboBoxFrom.setModel(model);
        // Keeps the checkbox column narrow so that the occurrence text gets most of the width.
        jTableOccs.getColumnModel().getColumn(0).setMaxWidth(50);
        jTableOccs.getColumnModel().getColumn(1).setPreferredWidth(260);
        SB.setTableHeaderBold(jTableOccs);
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * @return the abundance option: 1 copy counts and abundances, 2 presence only, 3 add to the
     * unsaved entries of the target
     */
    int getKeepAbundance() {
        // The button group keeps one button selected at all times, so the final return stands for
        // ADD_UNSAVED, also when the constructor forced it.
        if (jRadioButtonKeep.isSelected()) {
            return KEEP_ABUNDANCE;
        }
        if (jRadioButtonPresence.isSelected()) {
            return PRESENCE_ONLY;
        }
        return ADD_UNSAVED;
    }

    /** @return true to ignore the qualifiers (reworked, questionable, caved, marker) */
    boolean getIgnoreQs() {
        return jCheckBoxIgnoreQs.isSelected();
    }

    /** @return true to copy preservation, colour and comments */
    boolean getKeepComments() {
        return jCheckBoxKeepComments.isSelected();
    }

    /** @return the taxa whose occurrences are to be copied */
    List<Taxon> getTaxa() {
        // Rows are walked in table order, so the list keeps the order in which taxa first appear
        // among the ticked rows.
        List<Taxon> taxa = new LinkedList<Taxon>();
        for (int i = 0; i < occModel.occs.size(); i++) {
            // A taxon can appear on several rows, and contains drops repeats: rows A unticked, B
            // ticked and A ticked give [B, A].
            if (occModel.copy.get(i) && !taxa.contains(occModel.occs.get(i).getTaxon())) {
                taxa.add(occModel.occs.get(i).getTaxon());
            }
        }
        return taxa;
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroupAbundance = new ButtonGroup();
        jLabelTarget = new JLabel();
        jLabelFrom = new JLabel();
        jComboBoxFrom = new JComboBox();
        jScrollPaneOccs = new JScrollPane();
        jTableOccs = new JTable();
        jButtonSelectAll = new JButton();
        jButtonSelectNone = new JButton();
        jRadioButtonKeep = new JRadioButton();
        jRadioButtonPresence = new JRadioButton();
        jRadioButtonUnsaved = new JRadioButton();
        jCheckBoxIgnoreQs = new JCheckBox();
        jCheckBoxKeepComments = new JCheckBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelTarget.setText("Copy into:");

        jLabelFrom.setText("Copy from:");
        jComboBoxFrom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxFromActionPerformed(evt);
            }
        });

        // The table reads its rows, ticks and column classes from occModel.
        jTableOccs.setModel(occModel);
        jScrollPaneOccs.setViewportView(jTableOccs);

        jButtonSelectAll.setText("All");
        jButtonSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Both buttons act on every row, including rows scrolled out of view.
                occModel.setAll(true);
            }
        });

        jButtonSelectNone.setText("None");
        jButtonSelectNone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                occModel.setAll(false);
            }
        });

        buttonGroupAbundance.add(jRadioButtonKeep);
        // Default choice, which the constructor replaces when the target is not empty.
        jRadioButtonKeep.setSelected(true);
        jRadioButtonKeep.setText("Copy counts and abundances");

        buttonGroupAbundance.add(jRadioButtonPresence);
        jRadioButtonPresence.setText("Copy as present (+) only");

        buttonGroupAbundance.add(jRadioButtonUnsaved);
        jRadioButtonUnsaved.setText("Add to the unsaved entries of the target");

        jCheckBoxIgnoreQs.setText("Ignore qualifiers (reworked, questionable, caved, marker)");

        jCheckBoxKeepComments.setText("Copy preservation, colour and comments");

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
                    .add(jLabelTarget)
                    .add(layout.createSequentialGroup()
                        .add(jLabelFrom)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxFrom, 0, 320, Short.MAX_VALUE))
                    .add(jScrollPaneOccs, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonSelectAll)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonSelectNone))
                    .add(jRadioButtonKeep)
                    .add(jRadioButtonPresence)
                    .add(jRadioButtonUnsaved)
                    .add(jCheckBoxIgnoreQs)
                    .add(jCheckBoxKeepComments)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);
        // The select buttons get a common width, as OK and Cancel do.
        layout.linkSize(new Component[] {jButtonSelectAll, jButtonSelectNone}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelTarget)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelFrom)
                    .add(jComboBoxFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneOccs, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSelectAll)
                    .add(jButtonSelectNone))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jRadioButtonKeep)
                .add(jRadioButtonPresence)
                .add(jRadioButtonUnsaved)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxIgnoreQs)
                .add(jCheckBoxKeepComments)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jComboBoxFromActionPerformed(ActionEvent evt) {
        Object item = jComboBoxFrom.getSelectedItem();
        // A null selection is not an AnalysisItem, so the table is cleared rather than left
        // showing the previous analysis.
        if (!(item instanceof AnalysisItem)) {
            occModel.setOccs(new LinkedList<TaxonOcc>());
            return;
        }
        Smpdtl smpdtl = ((AnalysisItem) item).smpdtl;
        try {
            // The analysis is loaded with the well's ID before its occurrences are read, and
            // setOccs then shows every row ticked.
            smpdtl.load(well.getWellID());
            occModel.setOccs(smpdtl.getOccur());
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // A checkbox click may still be held by the cell editor; stopping the edit writes the
        // value into copy before getTaxa reads the ticks.
        if (jTableOccs.isEditing()) {
            jTableOccs.getCellEditor().stopCellEditing();
        }
        Object item = jComboBoxFrom.getSelectedItem();
        // The analysis is checked before the taxa, so the user is first asked to choose one.
        if (!(item instanceof AnalysisItem)) {
            JOptionPane.showMessageDialog(this, "Select an analysis to copy from", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // getTaxa is empty both when no rows are loaded and when no row is ticked.
        if (getTaxa().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select the occurrences to copy", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // smpdtlFrom is assigned only here, after both checks have passed.
        smpdtlFrom = ((AnalysisItem) item).smpdtl;
        setOK();
    }

    // Variables declaration - do not modify
    private ButtonGroup buttonGroupAbundance;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JButton jButtonSelectAll;
    private JButton jButtonSelectNone;
    private JCheckBox jCheckBoxIgnoreQs;
    private JCheckBox jCheckBoxKeepComments;
    /**
     * Holds AnalysisItem entries; its selection drives the table through
     * jComboBoxFromActionPerformed.
     */
    private JComboBox jComboBoxFrom;
    private JLabel jLabelFrom;
    private JLabel jLabelTarget;
    private JRadioButton jRadioButtonKeep;
    private JRadioButton jRadioButtonPresence;
    private JRadioButton jRadioButtonUnsaved;
    private JScrollPane jScrollPaneOccs;
    private JSeparator jSeparator1;
    private JTable jTableOccs;
    // End of variables declaration
}
