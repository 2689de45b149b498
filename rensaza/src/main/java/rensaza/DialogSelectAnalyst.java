/*
 * Lists every user of the database in a table sorted by abbreviation and lets the user add or edit
 * one through a modal DialogUserdef. UserTableModel owns the rows: load replaces them from
 * SBdb.getUsers, and both the table and the edit action read the same users list, so a row index
 * from the table indexes it directly. After DialogUserdef reports OK the list is reloaded and the
 * added or edited person is reselected and scrolled into view. Database and runtime errors are
 * shown in a dialog rather than thrown out of the button handlers.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Userdef;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * The personnel of the database: lists the users and analysts, and adds or edits them through
 * DialogUserdef.
 */
public class DialogSelectAnalyst extends JDialog {

    private final SBdb sbdb;
    private final UserTableModel model = new UserTableModel();

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JButton jButtonEdit;
    private JScrollPane jScrollPane1;
    private JTable jTableUsers;

    /**
     * The users in order of their IDs (abbreviations).
     */
    private static class UserTableModel extends AbstractTableModel {

        /**
         * Column order here must match the cases of the switch in getValueAt.
         */
        private static final String[] COLUMNS = {"ID", "Name", "Discipline", "Privilege", "System name"};
        /**
         * Package-visible so the dialog can map table rows back to Userdef objects; its order is
         * the display order.
         */
        final List<Userdef> users = new ArrayList<Userdef>();

        void load(SBdb sbdb) throws SQLException {
            // Clearing first makes load a full replacement, so calling it again never duplicates
            // rows.
            users.clear();
            users.addAll(sbdb.getUsers());
            Collections.sort(users, new Comparator<Userdef>() {
                public int compare(Userdef u1, Userdef u2) {
                    // String.valueOf turns a null abbreviation into the text "null", so it sorts
                    // among the n's instead of failing.
                    return String.valueOf(u1.getAbr()).compareToIgnoreCase(String.valueOf(u2.getAbr()));
                }
            });
            // Tells the table every row may have changed; JTable clears its selection on this
            // event, which is why reload reselects afterwards.
            fireTableDataChanged();
        }

        public int getRowCount() {
            return users.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            Userdef user = users.get(row);
            switch (column) {
                case 0:
                    return user.getAbr();
                case 1:
                    return user.getName();
                case 2:
                    return user.getDiscipline();
                case 3:
                    // The 0x40 bit is tested first, so it decides over the 2 bit: privilege 0x42
                    // shows "Super user", 2 shows "User", and 0 or any value with neither bit
                    // shows "Non-user".
                    if ((user.getPriv() & 0x40) > 0) {
                        return "Super user";
                    } else if ((user.getPriv() & 2) > 0) {
                        return "User";
                    }
                    return "Non-user";
                default:
                    // Column 4, and any index past it, shows the system name.
                    return user.getSysName();
            }
        }
    }

    /**
     * @param multiple allow more than one row to be selected in the list
     */
    public DialogSelectAnalyst(Frame parent, boolean modal, SBdb sbdb, boolean multiple) throws SQLException {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        // Set here rather than in initComponents because it depends on the multiple argument; the
        // edit action still accepts only a single selected row.
        jTableUsers.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        init();
    }

    private void init() throws SQLException {
        setTitle("Personnel");
        SB.setTableHeaderBold(jTableUsers);
        model.load(sbdb);
    }

    /**
     * Reloads the list and selects the given user.
     */
    private void reload(Userdef select) throws SQLException {
        model.load(sbdb);
        // Found by equals among the freshly loaded objects; when no row matches, the table is left
        // with no selection.
        int row = model.users.indexOf(select);
        if (row >= 0) {
            jTableUsers.getSelectionModel().setSelectionInterval(row, row);
            // Scrolls the surrounding viewport so the reselected row is visible in a long list.
            jTableUsers.scrollRectToVisible(jTableUsers.getCellRect(row, 0, true));
        }
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTableUsers = new JTable();
        jButtonAdd = new JButton();
        jButtonEdit = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jTableUsers.setModel(model);
        jTableUsers.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // Double-clicking a row has already selected it, so this opens that person for
                // editing; the null event is never read.
                if (evt.getClickCount() == 2) {
                    jButtonEditActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jTableUsers);

        jButtonAdd.setText("Add...");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonEdit.setText("Edit...");
        jButtonEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jButtonAdd)
                    .add(jButtonEdit)
                    .add(jButtonClose))
                .addContainerGap())
        );

        // Gives the three buttons a common width.
        layout.linkSize(new Component[] {jButtonAdd, jButtonClose, jButtonEdit}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonEdit)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        try {
            // Passes null where the edit action passes the chosen Userdef; after OK the person to
            // reselect is read from the dialog's user field.
            DialogUserdef dialog = new DialogUserdef(this, true, sbdb, null);
            dialog.setVisible(true);
            if (dialog.isOK()) {
                reload(dialog.user);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    private void jButtonEditActionPerformed(ActionEvent evt) {
        // Zero rows, or several in multiple-selection mode, give a warning instead of opening the
        // editor.
        if (jTableUsers.getSelectedRowCount() != 1) {
            JOptionPane.showMessageDialog(this, "Select one person to edit", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // No row sorter is installed, so the selected view row is also the index into users.
        Userdef user = model.users.get(jTableUsers.getSelectedRow());
        try {
            DialogUserdef dialog = new DialogUserdef(this, true, sbdb, user);
            dialog.setVisible(true);
            if (dialog.isOK()) {
                // Reselects by the object that was edited; whether it matches a reloaded row
                // depends on Userdef's equals.
                reload(user);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }
}
