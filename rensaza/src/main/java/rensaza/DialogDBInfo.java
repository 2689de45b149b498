/*
 * Fills a two-column table with facts about the open database, collected once when the dialog is
 * built: the type, user and licence from SBdb, the product, driver, URL and login from JDBC
 * DatabaseMetaData, then record counts. The counts come from SBdb.getDatabaseInfo as one
 * comma-separated string and are paired by position with COUNT_NAMES. Any SQLException stops the
 * filling and shows an error, and the rows added up to then are still displayed.
 */
package rensaza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Describes the database connected to: the database system and connection, and the number of
 * records of the main kinds of data (SBdb.getDatabaseInfo).
 */
public class DialogDBInfo extends JDialog {

    /**
     * What the counts of SBdb.getDatabaseInfo are, in its order: tables WELL_IDENT, SBWLLST,
     * SAMPLES, SMPDTL, TAXONOCC, SBIMAGE, INTERP, LOC, IGD, IGD_Env, Events, BCMMNTS, SQPICK,
     * INTCMMNTS, FAULTS, LOG_CURVE, SBCHARTS, USERDEF, SPECIES, GENUS, CATEGORY, TXGROUP, IGD_SCH,
     * CMPSTD, ENV_SCH, AGE_CURVE.
     */
    private static final String[] COUNT_NAMES = {"Wells", "Projects (well lists)", "Samples", "Analyses",
        "Occurrences", "Images", "Interpretations", "Lines of correlation", "Intervals",
        "Palaeoenvironment intervals", "Well events", "Comments", "Picked surfaces",
        "Interpretation comments", "Faults", "Wireline log curves", "Charts", "Users and analysts",
        "Species", "Genera", "Categories", "Taxon groups", "Stratigraphic schemes",
        "Composite standards", "Palaeoenvironment schemes", "Age curves"};

    /**
     * The connection described; it is only read.
     */
    private final SBdb sbdb;
    /**
     * Built before initComponents runs, so the table can be given this model there.
     */
    private final InfoTableModel model = new InfoTableModel();

    private JButton jButtonOK;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableInfo;

    /**
     * Rows of item and value.
     */
    private static class InfoTableModel extends AbstractTableModel {

        /**
         * Parallel lists: the same index in both is one row, and add keeps them the same length.
         */
        final List<String> items = new ArrayList<String>();
        final List<Object> values = new ArrayList<Object>();

        void add(String item, Object value) {
            items.add(item);
            // A null value shows as an empty cell.
            values.add(value != null ? value : "");
        }

        public int getRowCount() {
            return items.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Item" : "Value";
        }

        public Object getValueAt(int row, int column) {
            return column == 0 ? items.get(row) : values.get(row);
        }
    }

    /** Creates new form DialogDBInfo */
    public DialogDBInfo(FrameRensaza parent, boolean modal, SBdb sbdb) {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        // Runs after initComponents because it needs jTableInfo and jButtonOK.
        init();
    }

    private void init() {
        setTitle("Database Information");
        SB.setTableHeaderBold(jTableInfo);
        try {
            if (sbdb.getDBType() != null) {
                model.add("Database type", sbdb.getDBType().getName());
            }
            DatabaseMetaData meta = sbdb.getDatabase().getMetaData();
            model.add("Database system", meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion());
            model.add("Driver", meta.getDriverName() + " " + meta.getDriverVersion());
            model.add("Connection", meta.getURL());
            model.add("Database login", meta.getUserName());
            model.add("Table prefix", sbdb.getTablePrefix());
            if (sbdb.getUser() != null) {
                model.add("User", sbdb.getUser().getNameID());
            }
            if (sbdb.licence != null) {
                model.add("Licensee", sbdb.licence.getCompany());
                model.add("Location", sbdb.licence.getLocation());
            }
            // The counts stay as the strings received. Example: "12,3" gives Wells 12 and Projects
            // (well lists) 3; counts past the end of COUNT_NAMES are dropped, and fewer counts
            // give fewer rows.
            String[] counts = sbdb.getDatabaseInfo().split(",");
            for (int i = 0; i < counts.length && i < COUNT_NAMES.length; i++) {
                model.add(COUNT_NAMES[i], counts[i]);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading database information", sql, sbdb);
        }
        // Rows are added straight to the lists without per-row events, so the table is told once
        // here, also after an error.
        model.fireTableDataChanged();
        // Enter closes the dialog.
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableInfo = new JTable();
        jButtonOK = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Database connected to:");

        jTableInfo.setModel(model);
        jScrollPane1.setViewportView(jTableInfo);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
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
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonOK))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonOK)
                .addContainerGap())
        );

        // Sizes the dialog from the preferred sizes set in the layout.
        pack();
    }
}
