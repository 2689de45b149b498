/*
 * Keeps the database's list of specimen types through add, rename and delete. Every change is
 * committed as soon as it is made. After each successful change fillList reads the types from the
 * database again, so the list on screen follows the stored state rather than being edited in
 * place. Add and rename share askName, which asks for a name and checks it. Delete first checks
 * whether any occurrence uses the type, then asks for confirmation. Unlike the selection dialogs,
 * this one returns nothing: Close only disposes it.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Maintains the specimen types (sub-types such as "Juvenile") that occurrences may be recorded
 * with: add, rename and delete. A type used by occurrences cannot be deleted, and the
 * "&lt;no sub-type&gt;" entry can be neither renamed nor deleted. Each change is committed.
 */
public class DialogSpecType extends javax.swing.JDialog {

    private final SBdb db;
    /**
     * Holds the type names as plain Strings; index 0 is always the default entry.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonAdd;
    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JButton jButtonRename;
    private JLabel jLabel1;
    private JList jListTypes;
    private JScrollPane jScrollPane1;

    public DialogSpecType(Frame parent, boolean modal, SBdb db) throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        setTitle("Specimen Types");
        // The first fill selects nothing.
        fillList(null);
        getRootPane().setDefaultButton(jButtonClose);
    }

    /** Lists the types of the database by name, the default entry first, and selects one */
    private void fillList(String select) throws SQLException {
        // The list is rebuilt from scratch on every call, so repeated calls never add duplicates.
        listModel.removeAllElements();
        List<String> types = new ArrayList<String>();
        for (Iterator it = db.getSpecTypeIterator(); it.hasNext();) {
            String type = (String) it.next();
            // The default entry is left out here and added at the top on its own, so sorting never
            // moves it away from the top.
            if (!type.equals(SBdb.specTypeDefault)) {
                types.add(type);
            }
        }
        // Sorted ignoring case, so "adult", "Juvenile", "larva" stay in that order instead of
        // "Juvenile" coming first.
        Collections.sort(types, String.CASE_INSENSITIVE_ORDER);
        listModel.addElement(SBdb.specTypeDefault);
        for (String type : types) {
            listModel.addElement(type);
        }
        // After an add or rename the new name is selected and scrolled into view.
        if (select != null) {
            jListTypes.setSelectedValue(select, true);
        }
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListTypes = new JList();
        jButtonAdd = new JButton();
        jButtonRename = new JButton();
        jButtonDelete = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Specimen types:");

        jListTypes.setModel(listModel);
        jListTypes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListTypes);

        jButtonAdd.setText("Add...");
        jButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        jButtonRename.setText("Rename...");
        jButtonRename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRenameActionPerformed(evt);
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jButtonAdd)
                    .add(jButtonRename)
                    .add(jButtonDelete)
                    .add(jButtonClose))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonAdd, jButtonClose, jButtonDelete, jButtonRename}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonAdd)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonRename)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonDelete)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Asks for a type name; null when cancelled. Refuses an empty name, one longer than the
     * column, and one already used (other than the type being renamed).
     */
    private String askName(String title, String current) throws SQLException {
        // The prompt starts with current, or empty for an add. After each refusal it shows the
        // rejected, trimmed text again so the user can edit it.
        String name = current;
        while (true) {
            name = (String) JOptionPane.showInputDialog(this, "Specimen type:", title,
                    JOptionPane.PLAIN_MESSAGE, null, null, name);
            // Cancel or closing the prompt returns null, and the caller then does nothing.
            if (name == null) {
                return null;
            }
            name = name.trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Enter a name", title, JOptionPane.WARNING_MESSAGE);
            } else if (name.length() > 60) {
                JOptionPane.showMessageDialog(this, "The name may have at most 60 characters", title, JOptionPane.WARNING_MESSAGE);
            } else if (db.getSpecType(name) >= 0 && (current == null || !name.equalsIgnoreCase(current))) {
                JOptionPane.showMessageDialog(this, "Specimen type '" + name + "' already exists", title, JOptionPane.WARNING_MESSAGE);
            } else {
                return name;
            }
        }
    }

    private void jButtonAddActionPerformed(ActionEvent evt) {
        try {
            String name = askName("Add Specimen Type", null);
            if (name == null) {
                return;
            }
            db.getAddSpecType(name);
            // Committed before the list is rebuilt, so the list shows the stored state.
            db.commit();
            fillList(name);
        } catch (SQLException sql) {
            // Every SQL failure in this dialog rolls back, calls clearSpecType, and shows the
            // error. The list is not refilled, so it still shows the state from before the failed
            // change.
            db.doRollback();
            db.clearSpecType();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            // An SBException is only shown; nothing is rolled back here.
            SB.showStackError("Error", sbe);
        }
    }

    private void jButtonRenameActionPerformed(ActionEvent evt) {
        String type = (String) jListTypes.getSelectedValue();
        if (type == null) {
            JOptionPane.showMessageDialog(this, "Select a specimen type", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The default entry is matched exactly against SBdb.specTypeDefault.
        if (type.equals(SBdb.specTypeDefault)) {
            JOptionPane.showMessageDialog(this, "The default entry cannot be renamed", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            String name = askName("Rename Specimen Type", type);
            // An unchanged name writes nothing. A change of case only differs under equals, so it
            // is written.
            if (name == null || name.equals(type)) {
                return;
            }
            // The old name is turned into its ID, and the row with that ID is given the new name.
            db.updateSpecType(db.getSpecType(type), name);
            db.commit();
            fillList(name);
        } catch (SQLException sql) {
            db.doRollback();
            db.clearSpecType();
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        String type = (String) jListTypes.getSelectedValue();
        if (type == null) {
            JOptionPane.showMessageDialog(this, "Select a specimen type", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (type.equals(SBdb.specTypeDefault)) {
            JOptionPane.showMessageDialog(this, "The default entry cannot be deleted", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // Usage is checked before anything is deleted. A count of 1 gives "1 occurrence" and 3
            // gives "3 occurrences".
            int nOccs = db.getSpecTypeUsage(type);
            if (nOccs > 0) {
                JOptionPane.showMessageDialog(this, "Specimen type '" + type + "' is used by " + nOccs
                        + " occurrence" + (nOccs > 1 ? "s" : "") + " and cannot be deleted.", getTitle(),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Confirmation is asked only once the type is known to be unused; any answer other
            // than Yes leaves it in place.
            if (JOptionPane.showConfirmDialog(this, "Delete specimen type '" + type + "'?", getTitle(),
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            db.deleteSpecType(type);
            db.commit();
            // The deleted entry is gone, so nothing is selected afterwards.
            fillList(null);
        } catch (SQLException sql) {
            db.doRollback();
            db.clearSpecType();
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
    }
}
