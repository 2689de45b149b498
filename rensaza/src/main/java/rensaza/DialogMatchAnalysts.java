/*
 * Matches each workspace analyst to a database analyst, or adds them to the database, through a
 * table whose link column offers the database analysts in a combo box. Links are stored on the
 * workspace Userdef objects themselves, through setLink, and the model reads them back for
 * display. The table shows a TableSorter wrapped around the model, so every selected view row is
 * mapped through sorter.getIndexOf before data is indexed. The buttons set links by abbreviation
 * or name, add unmatched analysts as new database users, or clear links. OK checks that the
 * matching is complete and one to one, renames analysts whose abbreviation differs from their
 * match, then calls setOK.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import model2.SBdb;
import model2.Userdef;

import util.ArrowCellRenderer;
import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SbugsStatusRenderer;
import util.StringStatus;
import util.TableSorter;

/**
 * Matches the analysts (users) of a workspace to the users of the database, or adds them to the
 * database as new analysts. Every analyst must be matched before the workspace can be saved. The
 * workspace data refer to their analysts by abbreviation when stored, so on OK a workspace analyst
 * matched to a database analyst of another abbreviation takes that abbreviation.
 */
public class DialogMatchAnalysts extends SBDialog {

    private final SBdb ws; //workspace
    private final SBdb db; //database the analysts are matched to
    /**
     * The table displays the sorter, not this model, so row numbers from the table are view rows.
     */
    private final AnalystTableModel model = new AnalystTableModel();
    private final TableSorter sorter = new TableSorter(model);

    /**
     * The workspace analysts, one a row, with the database analyst each is linked to. The
     * workspace abbreviation is green when it is matched to the same abbreviation, orange when it
     * is matched to another one (it will be renamed) and blue when it is not matched.
     */
    private static class AnalystTableModel extends AbstractTableModel {

        /**
         * Only the LINK column is editable. ARROW holds a Boolean that is drawn as an arrow.
         */
        static final String[] colTitles = {"Workspace analyst", "Name", "Discipline", "", "Database analyst", "Name"};
        static final int[] colWidths = {110, 160, 70, 20, 110, 160};
        static final int ARROW = 3;
        static final int LINK = 4;
        /**
         * The workspace users, one per row. Their links live on the Userdef objects, so a Cancel
         * leaves any links set before it in place.
         */
        final List<Userdef> data = new ArrayList<Userdef>();

        public int getRowCount() {
            return data.size();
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
                    return StringStatus.class;
                case ARROW:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == LINK;
        }

        public Object getValueAt(int row, int column) {
            Userdef user = data.get(row);
            Userdef link = user.getLink();
            switch (column) {
                case 0:
                    return new StringStatus(user.getAbr(), getStatus(user));
                case 1:
                    return user.getName();
                case 2:
                    return user.getDiscipline() != null ? user.getDiscipline().toString() : "";
                case ARROW:
                    // The arrow shows for any link, whether or not the abbreviation differs.
                    return link != null;
                case LINK:
                    // The cell shows the abbreviation, while the editor supplies a whole Userdef,
                    // or the "<not matched>" string.
                    return link != null ? link.getAbr() : null;
                default:
                    return link != null ? link.getName() : null;
            }
        }

        /** The cell editor gives a database user, or the "none" entry to unmatch. */
        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == LINK) {
                // The "<not matched>" entry is a String rather than a Userdef, so choosing it
                // clears the link.
                data.get(row).setLink(value instanceof Userdef ? (Userdef) value : null);
                fireTableRowsUpdated(row, row);
            }
        }

        static java.awt.Color getStatus(Userdef user) {
            if (user.getLink() == null) {
                return SbugsStatus.NOTSTORED;
            }
            // Abbreviations are compared case-sensitively. "ABC" linked to "ABC" is STORED, while
            // "ABC" linked to "abc" or "ABD" is PARTSTORED and will be renamed on OK.
            return user.getLink().getAbr().equals(user.getAbr()) ? SbugsStatus.STORED : SbugsStatus.PARTSTORED;
        }
    }

    public DialogMatchAnalysts(java.awt.Frame parent, boolean modal, SBdb ws, SBdb db) throws SQLException {
        super(parent, modal);
        this.ws = ws;
        this.db = db;
        initComponents();
        init();
    }

    private void init() throws SQLException {
        setTitle("Match Analysts");
        // The workspace users are added once, then sorted by abbreviation, ignoring case.
        model.data.addAll(ws.getUsers());
        Collections.sort(model.data, new Comparator<Userdef>() {
            @Override
            public int compare(Userdef u1, Userdef u2) {
                // String.valueOf lets a null abbreviation sort as text instead of throwing.
                return String.valueOf(u1.getAbr()).compareToIgnoreCase(String.valueOf(u2.getAbr()));
            }
        });
        SB.setTableHeaderBold(jTableAnalysts);
        for (int i = 0; i < AnalystTableModel.colWidths.length; i++) {
            jTableAnalysts.getColumnModel().getColumn(i).setPreferredWidth(AnalystTableModel.colWidths[i]);
        }
        // Keeps the arrow column at 20 pixels when the dialog is resized.
        jTableAnalysts.getColumnModel().getColumn(AnalystTableModel.ARROW).setMaxWidth(AnalystTableModel.colWidths[AnalystTableModel.ARROW]);
        jTableAnalysts.setDefaultRenderer(StringStatus.class, new SbugsStatusRenderer());
        jTableAnalysts.setDefaultRenderer(Boolean.class, new ArrowCellRenderer());
        jTableAnalysts.getTableHeader().setReorderingAllowed(false);
        // Must run after initComponents, because it installs the editor on a column of the table
        // created there.
        setLinkEditor();
        sorter.addMouseListenerToHeaderInTable(jTableAnalysts);
        // The sorter is re-indexed after data was filled in, so that its view rows cover every
        // model row.
        sorter.reallocateIndexes();
        sorter.fireTableDataChanged();
        // Enter triggers OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** The database analysts, by abbreviation, offered in the link column; the first entry unmatches. */
    private void setLinkEditor() throws SQLException {
        // The database list is copied, so sorting it leaves the order of the list returned by db
        // untouched.
        List<Userdef> users = new ArrayList<Userdef>(db.getUsers());
        Collections.sort(users, new Comparator<Userdef>() {
            @Override
            public int compare(Userdef u1, Userdef u2) {
                return String.valueOf(u1.getAbr()).compareToIgnoreCase(String.valueOf(u2.getAbr()));
            }
        });
        JComboBox combo = new JComboBox();
        // The first entry is a plain string that setValueAt turns into "no link".
        combo.addItem("<not matched>");
        for (Userdef user : users) {
            combo.addItem(user);
        }
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The open list shows each user by getNameID, while the closed cell shows the
                // abbreviation from getValueAt.
                Object shown = value instanceof Userdef ? ((Userdef) value).getNameID() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        // A new editor is installed on each call, so addUsers can call this again to offer newly
        // added database users.
        jTableAnalysts.getColumnModel().getColumn(AnalystTableModel.LINK).setCellEditor(new DefaultCellEditor(combo));
    }

    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTableAnalysts = new javax.swing.JTable();
        jButtonMatchAll = new javax.swing.JButton();
        jButtonAdd = new javax.swing.JButton();
        jButtonAddAll = new javax.swing.JButton();
        jButtonUnmatch = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel1.setText("Workspace...");

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 13));
        jLabel2.setText("...Database");

        // The table is bound to the sorter, so clicking a header reorders rows without changing
        // the order of data.
        jTableAnalysts.setModel(sorter);
        jScrollPane1.setViewportView(jTableAnalysts);

        jButtonMatchAll.setText("Match all");
        jButtonMatchAll.setToolTipText("Match unmatched analysts to database analysts of the same abbreviation or name");
        jButtonMatchAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonMatchAllActionPerformed(evt);
            }
        });

        jButtonAdd.setText("Add selected");
        jButtonAdd.setToolTipText("Add the selected unmatched analysts to the database");
        jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonAddAll.setText("Add all");
        jButtonAddAll.setToolTipText("Add all unmatched analysts to the database");
        jButtonAddAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAllActionPerformed(evt);
            }
        });

        jButtonUnmatch.setText("Unmatch");
        jButtonUnmatch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUnmatchActionPerformed(evt);
            }
        });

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
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel2))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 630, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonMatchAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAdd, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonAddAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonUnmatch, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonMatchAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAdd)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAddAll)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonUnmatch)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    private void refreshTable() {
        // Re-sorts the view after links change, since the link columns may be the sort key.
        sorter.sort(this);
        sorter.fireTableDataChanged();
    }

    /**
     * Links each unmatched analyst to the database analyst of the same abbreviation, failing that
     * of the same abbreviation or name ignoring case.
     */
    private void jButtonMatchAllActionPerformed(ActionEvent evt) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Only unmatched analysts are touched. Existing links, including hand-chosen ones, are
            // kept.
            for (Userdef user : model.data) {
                if (user.getLink() != null) {
                    continue;
                }
                // Three steps, and the first hit wins: exact abbreviation, then abbreviation
                // ignoring case, then trimmed name ignoring case. For example, workspace "jd"
                // finds database "JD" in the second step. With no hit, the link stays null.
                Userdef link = db.getUser(user.getAbr());
                if (link == null) {
                    for (Userdef dbUser : db.getUsers()) {
                        if (dbUser.getAbr() != null && dbUser.getAbr().equalsIgnoreCase(user.getAbr())) {
                            link = dbUser;
                            break;
                        }
                    }
                }
                // Blank workspace names are skipped, so that analysts without names are not
                // matched to one another.
                if (link == null && user.getName() != null && !user.getName().trim().isEmpty()) {
                    for (Userdef dbUser : db.getUsers()) {
                        if (dbUser.getName() != null && dbUser.getName().trim().equalsIgnoreCase(user.getName().trim())) {
                            link = dbUser;
                            break;
                        }
                    }
                }
                user.setLink(link);
            }
        } catch (SQLException sql) {
            // An SQL failure stops the loop. Links set before it remain, and the table is still
            // refreshed.
            FrameRensaza.showStackError("SQL Error", sql, db);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        int[] rows = jTableAnalysts.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<Userdef> users = new ArrayList<Userdef>();
        for (int row : rows) {
            // Maps each view row to its model index, because the sorter may have reordered the
            // rows.
            users.add(model.data.get(sorter.getIndexOf(row)));
        }
        addUsers(users);
    }

    private void jButtonAddAllActionPerformed(ActionEvent evt) {
        // Passes the model's own list, which addUsers only reads.
        addUsers(model.data);
    }

    /**
     * Adds the unmatched analysts of the list to the database as analysts who do not use the
     * system, and links them to the new users. An analyst whose abbreviation the database already
     * has is linked to that user instead. Each new analyst is committed on its own.
     */
    private void addUsers(List<Userdef> users) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            for (Userdef user : users) {
                if (user.getLink() != null) {
                    continue;
                }
                // An exact abbreviation already in the database is linked to, instead of adding a
                // second user with that abbreviation.
                Userdef link = db.getUser(user.getAbr());
                if (link == null) {
                    // A blank name is replaced by the abbreviation.
                    String name = user.getName() != null && !user.getName().trim().isEmpty() ? user.getName() : user.getAbr();
                    // The new user takes the workspace analyst's abbreviation, discipline and
                    // colour.
                    link = db.addUser(user.getAbr(), name, "", user.getDiscipline(), user.getColour(), "", 0);
                    // Each add is committed on its own. A later failure rolls back only the
                    // uncommitted work, and the users added before it stay in the database.
                    db.commit();
                }
                user.setLink(link);
            }
            // Rebuilds the combo so the users just added can be chosen in the link column.
            setLinkEditor();
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error adding analyst", sbe);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        refreshTable();
    }

    private void jButtonUnmatchActionPerformed(ActionEvent evt) {
        int[] rows = jTableAnalysts.getSelectedRows();
        if (rows.length == 0) {
            JOptionPane.showMessageDialog(this, "No rows selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        for (int row : rows) {
            // Maps view rows to model rows, as when adding.
            model.data.get(sorter.getIndexOf(row)).setLink(null);
        }
        refreshTable();
    }

    /**
     * Every analyst must be matched, each to a database analyst of its own. Analysts matched to
     * another abbreviation are renamed to it: first to a temporary name each, so that two analysts
     * may exchange abbreviations.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Stops any edit in progress, so that a pending combo choice reaches setValueAt before the
        // checks run.
        if (jTableAnalysts.isEditing()) {
            jTableAnalysts.getCellEditor().stopCellEditing();
        }
        // Maps each database user to the workspace analyst linked to it. The first repeat found by
        // put reveals two analysts on one database user. Keys compare by Userdef's equals and
        // hashCode.
        HashMap<Userdef, Userdef> linked = new HashMap<Userdef, Userdef>();
        for (Userdef user : model.data) {
            if (user.getLink() == null) {
                JOptionPane.showMessageDialog(this, "Analyst '" + user.getAbr() + "' is not matched.\n"
                        + "Match or add every analyst before closing.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            Userdef other = linked.put(user.getLink(), user);
            if (other != null) {
                JOptionPane.showMessageDialog(this, "Analysts '" + other.getAbr() + "' and '" + user.getAbr()
                        + "' are both matched to '" + user.getLink().getAbr() + "'.\n"
                        + "Each database analyst may be matched once.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        try {
            List<Userdef> renamed = new ArrayList<Userdef>();
            // First pass: each analyst to be renamed first takes "~" + its user ID + "~", which is
            // unique per user. For example, if A must become "BB" and B must become "AA", A
            // becomes ~1~ and B becomes ~2~, then A becomes BB and B becomes AA, with no two
            // sharing an abbreviation at any step.
            for (Userdef user : model.data) {
                if (!user.getAbr().equals(user.getLink().getAbr())) {
                    user.update("~" + user.getUsrID() + "~", user.getName(), user.getSysName(), user.getDiscipline(),
                            user.getColour(), user.getPwd(), user.getPriv());
                    renamed.add(user);
                }
            }
            // Second pass: every temporary abbreviation is replaced by the abbreviation of the
            // linked database user.
            for (Userdef user : renamed) {
                user.update(user.getLink().getAbr(), user.getName(), user.getSysName(), user.getDiscipline(),
                        user.getColour(), user.getPwd(), user.getPriv());
            }
            // Reached only when every rename has succeeded. A failure reports the error and leaves
            // the dialog open.
            setOK();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error renaming analyst", sbe);
        }
        // Refreshes the table so that renamed analysts now show as matched to the same
        // abbreviation.
        refreshTable();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonAddAll;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonMatchAll;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonUnmatch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableAnalysts;
    // End of variables declaration
}
