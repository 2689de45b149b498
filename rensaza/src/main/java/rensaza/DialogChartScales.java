/*
 * Shows the chart depth scales held in the database in a list, and lets the user add one typed
 * scale or delete several selected ones. Every change follows the same sequence: change it through
 * sbdb, commit, then reload the whole list from getChartScales. The list is therefore always
 * rebuilt from the database and never edited in place. On an SQLException the change is undone
 * with doRollback and the list keeps what it showed before. The constructor must build the
 * components before loadScales, because loadScales fills the model the list shows.
 */
package rensaza;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The depth scales offered for charts (1:n), kept in the database: scales are added and deleted.
 */
public class DialogChartScales extends JDialog {

    /**
     * The database the scales are read from and written to; each add or delete is committed on it
     * at once.
     */
    private final SBdb sbdb;
    /**
     * Backs jListScales; only loadScales fills it, and it clears the model first so a reload never
     * duplicates entries.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JList jListScales;
    private JScrollPane jScrollPane1;
    private JTextField jTextFieldScale;

    /** Creates new form DialogChartScales */
    public DialogChartScales(FrameRensaza parent, boolean modal, SBdb sbdb) throws SQLException {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        setTitle("Chart Depth Scales");
        loadScales();
        // Makes Enter press Add, so a scale typed in the text field can be added from the
        // keyboard.
        getRootPane().setDefaultButton(jButtonAdd);
    }

    private void loadScales() throws SQLException {
        listModel.clear();
        // Elements are added as returned; the delete handler casts them to Integer, so
        // getChartScales must yield Integer values.
        for (Object scale : sbdb.getChartScales()) {
            listModel.addElement(scale);
        }
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListScales = new JList();
        jLabel2 = new JLabel();
        jTextFieldScale = new JTextField();
        jButtonAdd = new JButton();
        jButtonDelete = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Scales (1:n):");

        jListScales.setModel(listModel);
        // Several scales can be selected, so one Delete removes them all under a single commit.
        jListScales.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jListScales);

        jLabel2.setText("New scale 1:");

        // The tooltip shows the same bounds the Add handler checks.
        jTextFieldScale.setToolTipText("From " + SBdb.CHART_SCALE_MIN + " to " + SBdb.CHART_SCALE_MAX);

        jButtonAdd.setText("Add");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonDelete.setText("Delete");
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Close only disposes; every change was already committed when it was made, so
                // there is nothing left to save.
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
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel2)
                            .add(jTextFieldScale, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .add(jButtonAdd)
                            .add(jButtonDelete)
                            .add(jButtonClose))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the three buttons and the scale field one common width, that of the widest of
        // them.
        layout.linkSize(new Component[] {jButtonAdd, jButtonClose, jButtonDelete, jTextFieldScale}, GroupLayout.HORIZONTAL);

        // Vertically the list starts at 220 and grows with the dialog, and the elastic gap before
        // Close keeps that button at the bottom of its column.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextFieldScale, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jButtonDelete)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        int scale;
        try {
            // Surrounding spaces are dropped first, so " 250 " parses as 250.
            scale = Integer.parseInt(jTextFieldScale.getText().trim());
        } catch (NumberFormatException nfe) {
            // An entry that is not a whole number, such as "1:250" or "2.5", becomes -1 and is
            // then judged by the same range check and warning as any other number.
            scale = -1;
        }
        // Both bounds are inclusive: CHART_SCALE_MIN and CHART_SCALE_MAX themselves are accepted.
        if (scale < SBdb.CHART_SCALE_MIN || scale > SBdb.CHART_SCALE_MAX) {
            JOptionPane.showMessageDialog(this, "Enter a whole number from " + SBdb.CHART_SCALE_MIN + " to " + SBdb.CHART_SCALE_MAX,
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            // The rejected text stays in the field and focus returns to it, so the entry can be
            // corrected.
            jTextFieldScale.requestFocusInWindow();
            return;
        }
        try {
            sbdb.addChartScale(scale);
            sbdb.commit();
            loadScales();
            // Selects the scale just added in the freshly reloaded list and scrolls it into view.
            jListScales.setSelectedValue(scale, true);
            // The field is cleared only on success; after an SQL error the entry stays for another
            // try.
            jTextFieldScale.setText("");
        } catch (SQLException sql) {
            // The change is rolled back before the error is shown; loadScales is not reached, so
            // the list keeps its earlier contents.
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error adding chart scale", sql, sbdb);
        }
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        java.util.List selected = jListScales.getSelectedValuesList();
        // With no selection nothing is asked and nothing is deleted.
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select the scales to delete", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Any answer but Yes, including closing the confirm box, cancels the delete.
        if (JOptionPane.showConfirmDialog(this, "Delete " + selected.size() + " scale(s)?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // All deletes share one commit after the loop; a failure part way skips that commit
            // and calls doRollback instead.
            for (Object scale : selected) {
                sbdb.deleteChartScale((Integer) scale);
            }
            sbdb.commit();
            loadScales();
        } catch (SQLException sql) {
            sbdb.doRollback();
            FrameRensaza.showStackError("SQL Error deleting chart scales", sql, sbdb);
        }
    }
}
