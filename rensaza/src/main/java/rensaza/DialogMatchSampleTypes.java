/*
 * Lets the user give a database sample type to each non-standard sample type found in a file, then
 * rewrites the types of the matching workspace samples. init fills TypesTableModel with three
 * things: the donor types sorted ignoring case, a count of the workspace samples of each, and a
 * preselected type for each donor name that Sample.SampleType.parseType can read. The table shows
 * the model through a TableSorter, and the combo editor offers Sample.getSampleTypes(). OK refuses
 * to close while any donor type has no choice. Otherwise it sets each sample's type from its donor
 * type, re-sorts the samples of each changed well and calls setOK.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Sample;
import model2.Well;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * Matches the sample types read from a file that are not standard sample types (e.g. "DITCH" or
 * "SWC-A") to the sample types of the database (CU, CO, SC, OC, LOG). Each file type is offered
 * the standard type it can be read as; on OK every workspace sample of a file type takes the type
 * chosen for it.
 */
public class DialogMatchSampleTypes extends SBDialog {

    /**
     * Only project 0 of the workspace is read, both when counting samples and when setting types.
     */
    private final SBdb ws; //workspace holding the samples
    /**
     * On OK, used only to report an SQL error.
     */
    private final SBdb db; //database whose sample types are offered
    private final TypesTableModel model = new TypesTableModel();
    /**
     * The table is given the sorter, not the model. That is why init refreshes the display through
     * the sorter.
     */
    private final TableSorter sorter = new TableSorter(model);

    /**
     * The file sample types, one a row, with the number of workspace samples of each and the
     * database sample type chosen for it (null until one is chosen).
     */
    private static class TypesTableModel extends AbstractTableModel {

        /**
         * Column 2 is the only editable column and takes the combo editor set in init.
         */
        static final String[] colTitles = {"Sample type in file", "Samples", "Database sample type"};
        /**
         * Row order of the model; init sorts it case-insensitively, and every row index reads from
         * it.
         */
        final List<String> donorTypes = new ArrayList<String>();
        /**
         * init sets every donor to 0 before counting, so a type with no workspace samples shows 0
         * rather than nothing.
         */
        final HashMap<String, Integer> nSamples = new HashMap<String, Integer>();
        /**
         * Holds a key for every donor type. A null value means no choice yet, and OK refuses to
         * close while any value is null.
         */
        final HashMap<String, String> chosen = new HashMap<String, String>();

        public int getRowCount() {
            return donorTypes.size();
        }

        public int getColumnCount() {
            return colTitles.length;
        }

        @Override
        public String getColumnName(int column) {
            return colTitles[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
                case 0:
                    // StringStatus lets the SbugsStatusRenderer registered in init draw column 0.
                    return StringStatus.class;
                case 1:
                    return Integer.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 2;
        }

        public Object getValueAt(int row, int column) {
            String donor = donorTypes.get(row);
            switch (column) {
                case 0:
                    // Marked STORED once a type is chosen and NOTSTORED while none is, so the
                    // renderer can set unmatched rows apart.
                    return new StringStatus(donor, chosen.get(donor) != null ? SbugsStatus.STORED : SbugsStatus.NOTSTORED);
                case 1:
                    return nSamples.get(donor);
                default:
                    return chosen.get(donor);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 2) {
                // Values arrive from the combo editor, whose items are the entries of
                // Sample.getSampleTypes().
                chosen.put(donorTypes.get(row), (String) value);
                // Refreshes the whole row, not just the cell, because column 0's status depends on
                // the choice.
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * @param ws the workspace holding the samples read from the file
     * @param db the database the types are matched to
     * @param donorTypes the sample types of the file that are not standard types
     */
    public DialogMatchSampleTypes(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db, HashSet<String> donorTypes)
            throws SQLException, SBException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        // initComponents must run first, because init configures jTableTypes and jLabelDatabase.
        initComponents();
        init(donorTypes);
    }

    private void init(HashSet<String> donorTypes) throws SQLException, SBException {
        setTitle("Match Sample Types");
        // Copies the caller's set into the list so it can be sorted; the set itself is not
        // changed.
        model.donorTypes.addAll(donorTypes);
        Collections.sort(model.donorTypes, String.CASE_INSENSITIVE_ORDER);
        for (String donor : model.donorTypes) {
            model.nSamples.put(donor, 0);
            // a type that reads as a standard type (e.g. "Ditch Cutting") is offered that type
            Sample.SampleType type = Sample.SampleType.parseType(donor);
            // Stores the enum constant's name, or null when parseType cannot read the donor name,
            // which leaves that row to be chosen by hand.
            model.chosen.put(donor, type != null ? type.name() : null);
        }
        // Counts only samples whose donor type is one of the rows. Samples with a null donor type,
        // or another type, are ignored; three "DITCH" samples give "DITCH" a count of 3.
        for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
            for (Sample sample : it.next().getSamples()) {
                String donor = sample.getDonorSampleType();
                if (donor != null && model.nSamples.containsKey(donor)) {
                    model.nSamples.put(donor, model.nSamples.get(donor) + 1);
                }
            }
        }
        SB.setTableHeaderBold(jTableTypes);
        jTableTypes.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        // The combo has no empty entry, so once a type is chosen a row cannot return to unmatched.
        jTableTypes.getColumnModel().getColumn(2).setCellEditor(
                new DefaultCellEditor(new JComboBox(Sample.getSampleTypes())));
        jTableTypes.getTableHeader().setReorderingAllowed(false);
        sorter.addMouseListenerToHeaderInTable(jTableTypes);
        // Called after the model is filled, because the sorter was built at field initialisation
        // while the model was still empty.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        // Lists every database sample type so the choices can be seen without opening the editor.
        jLabelDatabase.setText("Database sample types: " + String.join(", ", Sample.getSampleTypes()));
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableTypes = new javax.swing.JTable();
        jLabelDatabase = new javax.swing.JLabel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Choose the database sample type for each sample type of the file:");

        jTableTypes.setModel(sorter);
        jScrollPane1.setViewportView(jTableTypes);

        jLabelDatabase.setText("Database sample types:");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addComponent(jLabelDatabase)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelDatabase)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Every file type needs a database type. The samples take their new types and each well's
     * samples are put back in order, since the type is part of a sample's place in the list.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Commits an open combo edit so the check below sees the last choice.
        if (jTableTypes.isEditing()) {
            jTableTypes.getCellEditor().stopCellEditing();
        }
        // Checks in sorted row order and names the first unmatched type. The dialog stays open and
        // no sample is changed.
        for (String donor : model.donorTypes) {
            if (model.chosen.get(donor) == null) {
                JOptionPane.showMessageDialog(this, "Choose a database sample type for '" + donor + "'",
                        getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Walks the same wells of project 0 that init counted.
            for (Iterator<Well> it = ws.getProject(0).getWellIterator(); it.hasNext();) {
                List<Sample> samples = it.next().getSamples();
                boolean changed = false;
                for (Sample sample : samples) {
                    // A sample with no donor type, or one whose donor type has no entry in chosen,
                    // gets null here and is left unchanged.
                    String type = sample.getDonorSampleType() != null ? model.chosen.get(sample.getDonorSampleType()) : null;
                    if (type != null) {
                        sample.setType(type);
                        changed = true;
                    }
                }
                // Only a well with at least one changed sample is re-sorted, using the ordering of
                // Sample.compareTo.
                if (changed) {
                    // Holds the list's monitor while sorting, so code that locks the same list
                    // cannot see it half-sorted.
                    synchronized (samples) {
                        samples.sort(Sample::compareTo);
                    }
                }
            }
            // Reached only after every well is done. An exception skips setOK and leaves the
            // dialog open, while samples already changed keep their new types.
            setOK();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error setting sample types", sbe);
        } finally {
            // Restores the cursor on every path: success, error report, or an unchecked exception.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabelDatabase;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableTypes;
    // End of variables declaration
}
