/*
 * Lists the wells and outcrops of a database in a sortable table and returns the rows the user
 * picks. The constructor stores the database, builds the widgets, sets the selection mode from its
 * flag, and then runs init. init loads the wells of project 0 into the table model and tells the
 * sorter to rebuild. Because the table shows the sorter, each chosen table row is mapped back
 * through the sorter before its well is read from the model. The chosen wells are left in
 * selection and their database in dataModel, for the caller to read after the dialog closes.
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

import model2.SBdb;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;
import util.TableSorter;

/**
 * Chooses one or more wells or outcrops of a database. On OK selection holds the chosen wells
 * (null when cancelled) and dataModel the database they belong to.
 */
public class DialogSelectWell extends SBDialog {

    /** The chosen wells, or null when the dialog was cancelled */
    List<Well> selection = null;
    /** The database of the chosen wells */
    SBdb dataModel;

    /**
     * The table is given sorter, so the row numbers it reports are sorter rows, not model rows.
     */
    private final WellTableModel model = new WellTableModel();
    private final TableSorter sorter = new TableSorter(model);

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JScrollPane jScrollPane1;
    private JTable jTableWells;

    /**
     * The wells of the database, in the order of project 0.
     */
    private static class WellTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = {"Code", "Name", "Type", "Units"};
        /**
         * Filled once by init and never changed after that.
         */
        final List<Well> wells = new ArrayList<Well>();

        public int getRowCount() {
            return wells.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            Well well = wells.get(row);
            switch (column) {
                case 0:
                    return well.getWellCode();
                case 1:
                    return well.getWellName();
                case 2:
                    // Any type code other than 'O' is shown as Well.
                    return well.getType() == 'O' ? "Outcrop" : "Well";
                default:
                    // Any unit code other than 'F', whether set or not, is shown as Metres.
                    return well.getWellUnits() == 'F' ? "Feet" : "Metres";
            }
        }
    }

    /**
     * @param db the database whose wells are offered
     * @param multiple allow more than one well to be chosen
     */
    public DialogSelectWell(Frame parent, boolean modal, SBdb db, boolean multiple)
            throws SQLException, SBException {
        super(parent, modal);
        // Set before init, which reads the wells from it; callers read it again after OK.
        this.dataModel = db;
        initComponents();
        // Here the flag works the other way round from DialogSelectVersion's: true allows several
        // rows, false allows one.
        jTableWells.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Select Well/Outcrop");
        // The wells are loaded into project 0 before its iterator is read. The model keeps the
        // iterator's order until the user sorts on a column header.
        dataModel.getProject(0).loadWells(dataModel, null);
        for (Iterator<Well> it = dataModel.getProject(0).getWellIterator(); it.hasNext();) {
            model.wells.add(it.next());
        }
        SB.setTableHeaderBold(jTableWells);
        sorter.addMouseListenerToHeaderInTable(jTableWells);
        // Reindexed only after the model is filled, so every well is present when the table first
        // appears.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        jTableWells.getTableHeader().setReorderingAllowed(false);
        // Enter in the dialog presses OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTableWells = new JTable();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jTableWells.setModel(sorter);
        jTableWells.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableWellsMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTableWells);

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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** A double click on a well chooses it. */
    private void jTableWellsMouseClicked(MouseEvent evt) {
        // Without the selection check, a double click on empty space would pop up the "No well
        // selected" message.
        if (evt.getClickCount() == 2 && jTableWells.getSelectedRowCount() > 0) {
            jButtonOKActionPerformed(null);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        int[] rows = jTableWells.getSelectedRows();
        // With no row selected the dialog stays open and selection keeps its earlier value.
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No well selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        selection = new ArrayList<Well>();
        for (int row : rows) {
            // getIndexOf maps each table row to its model row; after a sort, table row 0 may be
            // model row 5.
            selection.add(model.wells.get(sorter.getIndexOf(row)));
        }
        // Reached only with at least one well in selection.
        setOK();
    }
}
