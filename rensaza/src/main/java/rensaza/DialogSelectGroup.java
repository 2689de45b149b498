/*
 * Offers the taxon groups of the database in a single-choice list and lets the user add a new
 * group on the spot. Construction builds the widgets, then init loads the groups in the order
 * getTxGroupsSorted returns them and selects the starting group if it is listed. The New button
 * checks a name and abbreviation, stores and commits the group, inserts it into the list model at
 * its sorted place and selects it. OK or a double click copies the selected entry into selection.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.TxGroup;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Chooses a taxon group of the database, or creates a new one to choose. On OK the group is left
 * in selection (null on cancel).
 */
public class DialogSelectGroup extends SBDialog {

    /** The chosen group, or null */
    TxGroup selection = null;

    /**
     * Read by init when loading the groups and by the New button when storing one.
     */
    private final SBdb db;
    /**
     * Holds TxGroup entries only; the casts in the OK and New handlers rely on that.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonNew;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JList jListGroups;
    private JScrollPane jScrollPane1;

    /**
     * @param db the database whose groups are offered
     * @param group the group selected at first; may be null
     */
    public DialogSelectGroup(Frame parent, boolean modal, SBdb db, TxGroup group) throws SQLException {
        super(parent, modal);
        this.db = db;
        // Widgets before init, since init fills jListGroups and selects in it.
        initComponents();
        init(group);
    }

    /**
     * As above, for a dialog opened from another dialog, with no group selected at first.
     */
    public DialogSelectGroup(Dialog parent, boolean modal, SBdb db) throws SQLException {
        super(parent, modal);
        this.db = db;
        initComponents();
        init(null);
    }

    private void init(TxGroup group) throws SQLException {
        setTitle("Select Taxon Group");
        for (TxGroup g : db.getTxGroupsSorted()) {
            listModel.addElement(g);
        }
        // contains uses TxGroup equality, so a group not in the loaded list is ignored and nothing
        // is selected; passing true also scrolls the selected group into view.
        if (group != null && listModel.contains(group)) {
            jListGroups.setSelectedValue(group, true);
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListGroups = new JList();
        jButtonNew = new JButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Taxon groups:");

        jListGroups.setModel(listModel);
        jListGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListGroups.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The first click of the pair has already selected the entry, so a double click
                // chooses it as OK would.
                if (evt.getClickCount() == 2 && jListGroups.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListGroups);

        jButtonNew.setText("New Group...");
        jButtonNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNewActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel reports no group, even one just created with New, though that group stays
                // stored in the database.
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
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonNew)
                        .addPreferredGap(LayoutStyle.RELATED, 40, Short.MAX_VALUE)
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
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonNew)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Asks for the name and abbreviation of a new group, stores it and selects it in the list.
     */
    private void jButtonNewActionPerformed(ActionEvent evt) {
        JTextField name = new JTextField(20);
        JTextField abr = new JTextField(10);
        // One form is reused across retries, so after a warning the fields still hold what the
        // user typed.
        JPanel form = new JPanel(new GridLayout(2, 2, 4, 4));
        form.add(new JLabel("Name:"));
        form.add(name);
        form.add(new JLabel("Abbreviation:"));
        form.add(abr);
        // Loops until a group is stored, the user cancels, or a database or runtime error ends it;
        // a failed check or a refused name shows a warning and asks again.
        while (true) {
            if (JOptionPane.showConfirmDialog(this, form, "New Taxon Group", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            // Trimmed before the checks, so blanks alone count as empty and the limits apply to
            // the trimmed text: a 61-character name or an 11-character abbreviation is refused.
            String n = name.getText().trim();
            String a = abr.getText().trim();
            if (n.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Enter a name for the group", getTitle(), JOptionPane.WARNING_MESSAGE);
                continue;
            }
            if (n.length() > 60 || a.length() > 10) {
                JOptionPane.showMessageDialog(this, "The name may have at most 60 characters and the abbreviation 10.",
                        getTitle(), JOptionPane.WARNING_MESSAGE);
                continue;
            }
            try {
                TxGroup group = db.addTxGroup(n, a, 0);
                // Committed straight away, so the new group is kept even if this dialog is later
                // cancelled.
                db.commit();
                // keep the list in name order
                int i = 0;
                // Linear scan for the first entry not less than the new group; example: with A and
                // C listed, B passes A, stops at C and goes in at index 1, which keeps the order
                // only if the list already follows compareTo.
                while (i < listModel.size() && ((TxGroup) listModel.get(i)).compareTo(group) < 0) {
                    i++;
                }
                listModel.add(i, group);
                // Selecting it lets OK return the new group at once.
                jListGroups.setSelectedValue(group, true);
                return;
            } catch (SBException sbe) {
                // the name is taken
                JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
            } catch (SQLException sql) {
                // Uncommitted changes from addTxGroup or commit are rolled back before the error
                // is shown, and the list is left unchanged.
                db.doRollback();
                FrameRensaza.showStackError("SQL Error adding group", sql, db);
                return;
            } catch (RuntimeException re) {
                SB.showStackError("", re);
                return;
            }
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With nothing selected OK does nothing and shows no message.
        if (jListGroups.getSelectedIndex() < 0) {
            return;
        }
        selection = (TxGroup) jListGroups.getSelectedValue();
        setOK();
    }
}
