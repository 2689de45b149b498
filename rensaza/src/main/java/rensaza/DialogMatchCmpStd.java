/*
 * Lets the user store a workspace composite standard in the database, either under a new name or
 * merged into an existing database composite picked in a combo box. The combo's action handler
 * puts the picked composite in the table model's dbStd field and loads its events. The model then
 * gives each row a status by looking up the same dictionary event and type in dbStd. That status
 * drives both the table colouring and the OK handler. The OK handler counts unmatched and
 * conflicting rows, asks the user, builds event builders and writes them in one transaction,
 * committed on success and rolled back on failure.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.CompositeStandard;
import model2.CompositeStandardEvent;
import model2.SBEvent;
import model2.SBdb;

import util.ArrowCellRenderer;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;

/**
 * Matches a composite standard of a workspace (e.g. read from a time-scale file) to the database:
 * it is stored as a new composite standard, or its events are merged into an existing one. Each
 * workspace event is shown with its CSU beside the CSU of its matched database event in the chosen
 * database composite: green when they agree, red when they differ, blue when the database
 * composite lacks the event, grey when the event is not matched to the event dictionary (it cannot
 * be stored). The composite is stored on OK.
 */
public class DialogMatchCmpStd extends SBDialog {

    private final SBdb db; //database the composite is stored in
    private final CompositeStandard std; //workspace composite
    private final EventTableModel model = new EventTableModel();
    private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    /**
     * First combo entry; any selection that is not a CompositeStandard means a new composite is
     * stored under the typed name.
     */
    private static final String NEW = "<new composite standard>";

    /**
     * The events of the workspace composite, one a row, with the CSU of the same dictionary event
     * in the chosen database composite.
     */
    private class EventTableModel extends AbstractTableModel {

        /**
         * Column 2 has an empty title and only shows an arrow when the event is matched.
         */
        final String[] colTitles = {"Workspace event", "CSU", "", "Database event", "Database CSU"};
        /**
         * Index of the arrow column, also used by init to narrow it.
         */
        static final int ARROW = 2;
        /**
         * Composite picked in the combo box, null while NEW is picked; set by
         * jComboBoxStdActionPerformed and read by find.
         */
        CompositeStandard dbStd = null;

        public int getRowCount() {
            // One row per workspace event, in the workspace composite's order; OK relies on row i
            // being std.getEvents().get(i).
            return std.getEvents().size();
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
            // The classes select the renderers set in init: StringStatus colours the event by its
            // status, and Boolean draws the arrow.
            switch (column) {
                case 0:
                    return StringStatus.class;
                case 1:
                case 4:
                    return Double.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        public Object getValueAt(int row, int column) {
            CompositeStandardEvent e = std.getEvents().get(row);
            SBEvent link = e.getEvent().getLink();
            // Looked up for every cell; null when NEW is picked or the event is unmatched, which
            // leaves column 4 empty.
            CompositeStandardEvent dbEvent = find(e);
            switch (column) {
                case 0:
                    return new StringStatus(e.toString(), getStatus(row));
                case 1:
                    return e.getCSU();
                case ARROW:
                    return link != null;
                case 3:
                    // Name of the dictionary event that the workspace event is matched to.
                    return link != null ? link.getName() : null;
                default:
                    return dbEvent != null ? dbEvent.getCSU() : null;
            }
        }

        /**
         * Checks run in order: no dictionary link gives UNKNOWN, no database event gives NOTSTORED
         * (always the case while NEW is picked), otherwise the CSUs are compared within 1E-6. For
         * example, 12.5 against 12.5000001 differs by 1E-7 and is STORED, while 12.5 against 12.6
         * is CONFLICT.
         */
        Color getStatus(int row) {
            CompositeStandardEvent e = std.getEvents().get(row);
            if (e.getEvent().getLink() == null) {
                return SbugsStatus.UNKNOWN;
            }
            CompositeStandardEvent dbEvent = find(e);
            if (dbEvent == null) {
                return SbugsStatus.NOTSTORED;
            }
            return Math.abs(dbEvent.getCSU() - e.getCSU()) < 1E-6 ? SbugsStatus.STORED : SbugsStatus.CONFLICT;
        }

        /** The event of the database composite for the matched event and type of e, or null */
        CompositeStandardEvent find(CompositeStandardEvent e) {
            SBEvent link = e.getEvent().getLink();
            if (dbStd == null || link == null) {
                return null;
            }
            // Linear scan that returns the first database event with the same event id and the
            // same type, so the same dictionary event under another type does not match.
            for (CompositeStandardEvent dbEvent : dbStd.getEvents()) {
                if (dbEvent.getEvID() == link.getEvID() && dbEvent.getType() == e.getType()) {
                    return dbEvent;
                }
            }
            return null;
        }
    }

    /**
     * @param std the workspace composite standard, whose events are matched to the event dictionary
     * @param db the database the composite is stored in
     */
    public DialogMatchCmpStd(java.awt.Frame parent, boolean modal, CompositeStandard std, SBdb db) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.std = std;
        initComponents();
        init();
    }

    /** The database composite of the same name is chosen first, failing that a new composite. */
    private void init() throws SQLException {
        setTitle("Match Composite Standard");
        jLabelStd.setText("Workspace composite standard: " + std.getName() + " (" + std.getEvents().size() + " events)");
        jTextFieldName.setText(std.getName());
        SB.setTableHeaderBold(jTableEvents);
        jTableEvents.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableEvents.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableEvents.getColumnModel().getColumn(EventTableModel.ARROW).setMaxWidth(20);
        jTableEvents.getTableHeader().setReorderingAllowed(false);
        List<CompositeStandard> stds = new ArrayList<CompositeStandard>(db.getCompositeStandards());
        // Database composites are listed by name ignoring case, after the NEW entry.
        Collections.sort(stds, new Comparator<CompositeStandard>() {
            @Override
            public int compare(CompositeStandard s1, CompositeStandard s2) {
                return s1.getName().compareToIgnoreCase(s2.getName());
            }
        });
        comboModel.addElement(NEW);
        for (CompositeStandard s : stds) {
            comboModel.addElement(s);
        }
        // Preselect the database composite of the same name, so a workspace composite whose name
        // already exists is merged into it by default; otherwise NEW.
        CompositeStandard chosen = db.getCompositeStandard(std.getName());
        comboModel.setSelectedItem(chosen != null ? chosen : NEW);
        // Called directly because setting the selection need not fire an action event (NEW is
        // already selected once it is added first), yet dbStd, the name field and the table must
        // follow the initial selection.
        jComboBoxStdActionPerformed(null);
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {

        jLabelStd = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jComboBoxStd = new javax.swing.JComboBox();
        jLabel3 = new javax.swing.JLabel();
        jTextFieldName = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableEvents = new javax.swing.JTable();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelStd.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabelStd.setText("Workspace composite standard:");

        jLabel2.setText("Database composite standard:");

        jComboBoxStd.setModel(comboModel);
        jComboBoxStd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxStdActionPerformed(evt);
            }
        });

        jLabel3.setText("Name of new composite:");

        jTableEvents.setModel(model);
        jScrollPane1.setViewportView(jTableEvents);

        jButtonOK.setText("OK");
        jButtonOK.setToolTipText("Store the composite standard in the database");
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
                    .addComponent(jLabelStd)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jComboBoxStd, 0, 300, Short.MAX_VALUE)
                            .addComponent(jTextFieldName, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonCancel, jButtonOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelStd)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jComboBoxStd, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jTextFieldName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jComboBoxStdActionPerformed(ActionEvent evt) {
        Object item = jComboBoxStd.getSelectedItem();
        // The NEW entry gives null, so the name field is enabled only when a new composite is to
        // be stored.
        model.dbStd = item instanceof CompositeStandard ? (CompositeStandard) item : null;
        jTextFieldName.setEnabled(model.dbStd == null);
        try {
            if (model.dbStd != null) {
                // loadEvents is called on each selection, before the table reads the composite's
                // events.
                model.dbStd.loadEvents();
            }
        } catch (SQLException sql) {
            // On failure dbStd stays selected and the table is still refreshed below.
            FrameRensaza.showStackError("SQL Error loading composite standard", sql, db);
        }
        model.fireTableDataChanged();
    }

    /**
     * Stores the matched events as a new composite standard, or merges them into the chosen one:
     * events it lacks are added and, if the user agrees, conflicting CSUs take the workspace values.
     * Events not matched to the event dictionary are left out.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Rows with no dictionary link are counted so the user can stop before they are dropped;
        // they are left out of both a new composite and a merge.
        int nUnmatched = 0;
        for (int row = 0; row < model.getRowCount(); row++) {
            if (model.getStatus(row) == SbugsStatus.UNKNOWN) {
                nUnmatched++;
            }
        }
        if (nUnmatched > 0 && JOptionPane.showConfirmDialog(this, nUnmatched + " event(s) not matched to the event dictionary "
                + "will be left out. Continue?", getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }
        // The finally block resets the cursor on every path, including the early returns inside
        // try.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if (model.dbStd == null) {
                String name = jTextFieldName.getText().trim();
                // The name is trimmed; an empty name, or one already used by a database composite,
                // aborts before anything is written.
                if (name.isEmpty() || db.getCompositeStandard(name) != null) {
                    JOptionPane.showMessageDialog(this, name.isEmpty() ? "Enter a name for the new composite standard"
                            : "The database already has a composite standard named '" + name + "'",
                            getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                List<CompositeStandardEvent.Builder> builders = new ArrayList<CompositeStandardEvent.Builder>();
                for (CompositeStandardEvent e : std.getEvents()) {
                    // Only matched events go in, each built on its dictionary event with the
                    // workspace type and CSU.
                    if (e.getEvent().getLink() != null) {
                        builders.add(new CompositeStandardEvent.Builder().event(e.getEvent().getLink())
                                .type(e.getType()).csu(e.getCSU()));
                    }
                }
                db.addCompositeStandard(name, std.getMinAge(), std.getMaxAge(), std.getTopCSU(), std.getBaseCSU(),
                        std.isAgeScale(), builders, null);
            } else {
                int nConflicts = 0;
                for (int row = 0; row < model.getRowCount(); row++) {
                    if (model.getStatus(row) == SbugsStatus.CONFLICT) {
                        nConflicts++;
                    }
                }
                // Yes replaces the conflicting CSUs, No keeps the database values but still adds
                // the missing events, and Cancel or closing the prompt aborts.
                boolean replace = false;
                if (nConflicts > 0) {
                    int opt = JOptionPane.showConfirmDialog(this, nConflicts + " event(s) have another CSU in '" + model.dbStd
                            + "'.\nReplace the database CSUs with the workspace values?", getTitle(),
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (opt != JOptionPane.YES_OPTION && opt != JOptionPane.NO_OPTION) {
                        return;
                    }
                    replace = opt == JOptionPane.YES_OPTION;
                }
                List<CompositeStandardEvent.Builder> builders = new ArrayList<CompositeStandardEvent.Builder>();
                // The copies keep the order of dbStd.getEvents(), so an index found there
                // addresses the same builder; new events are appended after them, which leaves
                // those indices unchanged.
                for (CompositeStandardEvent dbEvent : model.dbStd.getEvents()) {
                    builders.add(CompositeStandardEvent.Builder.copyOf(dbEvent));
                }
                boolean changed = false;
                for (int row = 0; row < model.getRowCount(); row++) {
                    CompositeStandardEvent e = std.getEvents().get(row);
                    Color status = model.getStatus(row);
                    // STORED rows need nothing, and UNKNOWN rows are skipped.
                    if (status == SbugsStatus.NOTSTORED) {
                        builders.add(new CompositeStandardEvent.Builder().event(e.getEvent().getLink())
                                .type(e.getType()).csu(e.getCSU()));
                        changed = true;
                    } else if (status == SbugsStatus.CONFLICT && replace) {
                        // find gives this row's database event, which is in dbStd's list because
                        // the status is CONFLICT; its index picks out its copy.
                        int index = model.dbStd.getEvents().indexOf(model.find(e));
                        builders.get(index).csu(e.getCSU());
                        changed = true;
                    }
                }
                // update is passed every builder, the copies included, and keeps the composite's
                // own name, ages and CSU limits; nothing is written when no event was added or
                // changed.
                if (changed) {
                    model.dbStd.update(model.dbStd.getName(), model.dbStd.getMinAge(), model.dbStd.getMaxAge(),
                            model.dbStd.getTopCSU(), model.dbStd.getBaseCSU(), model.dbStd.isAgeScale(), builders);
                }
            }
            // Both the new-composite insert and the merge update are committed here, and the
            // commit is also reached when a merge changed nothing.
            db.commit();
            setOK();
        } catch (SQLException sql) {
            // Each failure rolls back the transaction and skips setOK, so the dialog stays open
            // for another try or Cancel.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error storing composite standard", sql, db);
        } catch (InvalidFieldException ife) {
            db.doRollback();
            // Field validation failures are shown as plain warnings rather than stack traces.
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error storing composite standard", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JComboBox jComboBoxStd;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabelStd;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableEvents;
    private javax.swing.JTextField jTextFieldName;
    // End of variables declaration
}
