/*
 * Offers the database's interpretation versions in a sortable table and returns the ones the user
 * picks. Each row also shows how many of the given project's wells hold data in that version. The
 * constructor builds the widgets, sets the selection mode from its flag, then runs init, which
 * reads the versions, counts the wells and fills the model. The table is given the sorter rather
 * than the model, so on OK every selected table row is mapped back through the sorter before its
 * version is read. The result is left in selection for the caller to read once the dialog has
 * closed.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import model2.InterpHdr;
import model2.Project;
import model2.SBdb;
import model2.Well;
import model2.WsWell;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * Chooses interpretation versions of the database. Each version is shown with the number of
 * wells of the given project that hold data in it (for a workspace project, the database wells
 * its wells are linked to). On OK selection holds the chosen versions, null when cancelled.
 */
public class DialogSelectVersion extends SBDialog {

    /** The chosen versions, or null when the dialog was cancelled */
    List<InterpHdr> selection = null;

    /**
     * Read only by init, to list the versions and to walk the project's wells; project may be
     * null.
     */
    private final SBdb db;
    private final Project project;
    /**
     * The JTable is given sorter, not model, in initComponents, so the row numbers the table
     * reports are sorter rows and must be mapped back before indexing model's lists.
     */
    private final VersionTableModel model = new VersionTableModel();
    private final TableSorter sorter = new TableSorter(model);

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JScrollPane jScrollPane1;
    private JTable jTableVersions;

    /**
     * The versions of the database with their well counts.
     */
    private static class VersionTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"Version", "ID", "Wells with data"};
        /**
         * Parallel lists: wellCounts.get(i) is the count for versions.get(i). init appends to both
         * together and nothing else changes them, so they always have the same length.
         */
        final List<InterpHdr> versions = new ArrayList<InterpHdr>();
        final List<Integer> wellCounts = new ArrayList<Integer>();

        public int getRowCount() {
            return versions.size();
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
            // Columns 1 and 2 are declared Integer so the JTable renders the ID and the count as
            // numbers rather than as text.
            return column == 0 ? String.class : Integer.class;
        }

        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return versions.get(row).getDescription();
                case 1:
                    return versions.get(row).getInterpID();
                default:
                    // Only column 2 reaches the default case, because getColumnCount is 3.
                    return wellCounts.get(row);
            }
        }
    }

    /**
     * @param db the database whose versions are offered
     * @param single true to choose one version only
     * @param project the wells whose data in each version is counted
     */
    public DialogSelectVersion(Frame parent, boolean modal, SBdb db, boolean single, Project project)
            throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.project = project;
        // initComponents creates jTableVersions, so it must run before the selection mode is set
        // and before init fills the table.
        initComponents();
        // single picks one row; otherwise any set of rows may be chosen, including rows that are
        // not next to each other.
        jTableVersions.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION
                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Select Version");
        List<InterpHdr> versions = db.getInterps();
        // Every count starts at zero, so with a null project every version is still listed, with 0
        // wells.
        int[] counts = new int[versions.size()];
        if (project != null) {
            for (Iterator<Well> it = project.getWellIterator(); it.hasNext();) {
                Well well = it.next();
                // A workspace well is replaced by the database well it links to; with no link it
                // becomes null and is skipped, so unlinked wells count toward no version.
                if (well instanceof WsWell) {
                    well = ((WsWell) well).getLink();
                }
                if (well == null) {
                    continue;
                }
                // Interps are loaded before the hasInterpLoaded checks. Each well is tested
                // against every version, so it adds one to each version it holds: wells P with
                // versions 1 and 2, and Q with version 2 only, give counts 1 and 2.
                well.loadInterps();
                for (int i = 0; i < versions.size(); i++) {
                    if (well.hasInterpLoaded(versions.get(i).getInterpID())) {
                        counts[i]++;
                    }
                }
            }
        }
        // Copied in the order getInterps returned, so row i of the model still matches counts[i].
        for (int i = 0; i < versions.size(); i++) {
            model.versions.add(versions.get(i));
            model.wellCounts.add(counts[i]);
        }
        SB.setTableHeaderBold(jTableVersions);
        jTableVersions.getColumnModel().getColumn(0).setPreferredWidth(250);
        jTableVersions.getColumnModel().getColumn(1).setPreferredWidth(50);
        jTableVersions.getColumnModel().getColumn(2).setPreferredWidth(100);
        sorter.addMouseListenerToHeaderInTable(jTableVersions);
        // The sorter is reindexed and the change is fired only after both lists are full, so the
        // table opens with every row present.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        jTableVersions.getTableHeader().setReorderingAllowed(false);
        // Enter in the dialog presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTableVersions = new JTable();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jTableVersions.setModel(sorter);
        jTableVersions.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click acts as OK only when a row is selected; the null event is never
                // read by the handler.
                if (evt.getClickCount() == 2 && jTableVersions.getSelectedRowCount() > 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jTableVersions);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel leaves selection null, so the caller can tell it apart from OK.
                selection = null;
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        int[] rows = jTableVersions.getSelectedRows();
        // With nothing selected the user is told and the dialog stays open with selection
        // unchanged.
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No version selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A fresh list is built each time OK succeeds.
        selection = new ArrayList<InterpHdr>();
        for (int row : rows) {
            // getIndexOf turns the table row into the model row; after a header-click sort these
            // differ, and using row directly would return the wrong version.
            selection.add(model.versions.get(sorter.getIndexOf(row)));
        }
        // Reached only once selection holds at least one version.
        setOK();
    }
}
