/*
 * Lists the wells whose interpreted intervals use a given unit as their upper or lower unit, with
 * the number of such intervals per well. The constructor builds the dialog and runs loadWells,
 * which runs one grouped query and stores one array per well in rows. It then puts the well count
 * in the label. The table model reads rows directly, so the list is filled once and never changes
 * afterwards.
 */
package rensaza;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

import model2.IGDUnit;
import model2.SBdb;

import util.SB;

/**
 * Shows the wells whose interpreted intervals use a unit of a scheme (as their upper or lower
 * unit): well code, well name and the number of intervals using the unit.
 */
public class DialogUnitUsage extends JDialog {

    /** Rows: well code, well name, number of intervals */
    private final List<Object[]> rows = new ArrayList<Object[]>();

    private JButton jButtonClose;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableWells;

    /** The wells, one per row */
    private class UsageTableModel extends AbstractTableModel {

        private final String[] columns = {"Well code", "Well name", "Intervals"};

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Only the interval count is numeric.
            return col == 2 ? Integer.class : String.class;
        }

        public Object getValueAt(int row, int col) {
            // Each row array holds code, name and count in column order, as built in loadWells.
            return rows.get(row)[col];
        }
    }

    /**
     * Creates new form DialogUnitUsage
     *
     * @param parent parent frame
     * @param modal whether modal
     * @param unit the stored unit
     * @param db the database of the unit
     * @throws SQLException when the intervals cannot be read
     */
    public DialogUnitUsage(Frame parent, boolean modal, IGDUnit unit, SBdb db) throws SQLException {
        super(parent, modal);
        initComponents();
        setTitle("Wells using unit : " + unit.getName());
        // rows is filled after the model is attached and no change event is fired; the model reads
        // the list on demand and the dialog is not yet shown.
        loadWells(unit, db);
        // The number shown counts wells, not intervals.
        jLabel1.setText("Wells with intervals using '" + unit.getName() + "': " + rows.size());
        SB.setTableHeaderBold(jTableWells);
        jTableWells.getColumnModel().getColumn(1).setPreferredWidth(250);
        getRootPane().setDefaultButton(jButtonClose);
    }

    private void loadWells(IGDUnit unit, SBdb db) throws SQLException {
        // Joins the intervals to their wells through well_id and well_code, then counts per well
        // the intervals whose upper or lower zone is the unit. An interval with the unit as both
        // upper and lower matches once, so it counts once. Rows come back ordered by well code.
        String sql = "SELECT v.well_code,w.well_name,COUNT(*) AS n FROM " + db.DBTableName("IGD") + " i,"
                + db.DBTableName("WELL_IDENT") + " v," + db.DBTableName("WELLS") + " w"
                + " WHERE v.well_id=i.well_id AND w.well_code=v.well_code AND (i.upp_zone=? OR i.low_zone=?)"
                + " GROUP BY v.well_code,w.well_name ORDER BY v.well_code";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            // The same unit ID fills both placeholders.
            ps.setInt(1, unit.getUnitID());
            ps.setInt(2, unit.getUnitID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String name = rs.getString("well_name");
                // A missing well name shows as an empty string, and getInt reads the per-well
                // count.
                rows.add(new Object[]{rs.getString("well_code"), name != null ? name : "", rs.getInt("n")});
            }
        } finally {
            // Closing the statement, which also happens on failure, closes its result set with it.
            ps.close();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTableWells = new JTable();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Wells:");

        jTableWells.setModel(new UsageTableModel());
        jScrollPane1.setViewportView(jTableWells);

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonClose)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Close only disposes; nothing is stored.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonCloseActionPerformed
}
