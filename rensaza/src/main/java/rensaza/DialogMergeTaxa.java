/*
 * Lists the given taxa with their IDs and occurrence counts, lets the user pick one to keep, and
 * after a confirmation merges every other taxon into it one at a time. Each donor is merged and
 * committed on its own, so a failure stops the loop with the earlier merges already committed and
 * only the failing one rolled back. A refusal that carries data opens a list dialog for it; any
 * other error is shown as a stack error. On full success a message names the kept taxon and the
 * dialog closes.
 */
package rensaza;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.Taxon;

import util.SB;
import util.SBException;

/**
 * Merges taxa of the database: the user selects the taxon to keep, and every other taxon of the
 * list is merged into it through {@link SBdb#mergeTaxa}, which moves its occurrences, group
 * memberships, synonymies, codes and events to the kept taxon and deletes it. A merge that would
 * leave two occurrences of the same taxon in one analysis is refused, and the analyses concerned
 * are listed.
 */
public class DialogMergeTaxa extends JDialog {

    private final SBdb db;
    /** The taxa, in the order of the list */
    private final List<Taxon> taxa;
    /**
     * Holds one display string per taxon in the same order as taxa, so a list index selects the
     * same position in both.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonMerge;
    private JLabel jLabel1;
    private JList jListTaxa;
    private JScrollPane jScrollPane1;

    /**
     * Creates new form DialogMergeTaxa
     *
     * @param parent parent dialog
     * @param modal whether modal
     * @param db the database
     * @param list the taxa to merge
     * @param target the taxon selected at first as the one to keep
     * @throws SQLException when the occurrences of the taxa cannot be counted
     */
    public DialogMergeTaxa(Dialog parent, boolean modal, SBdb db, LinkedList<Taxon> list, Taxon target)
            throws SQLException {
        super(parent, modal);
        this.db = db;
        // The copy gives constant-time access by list position, and later changes to the caller's
        // list cannot shift it against the displayed rows.
        this.taxa = new ArrayList<Taxon>(list);
        initComponents();
        setTitle("Merge taxa");
        for (Taxon t : taxa) {
            // The occurrence count is used only for the label, and an SQLException here aborts
            // construction. A taxon with ID 12 and one occurrence shows as "ID 12:  " plus its
            // name and "   (1 occurrence)".
            int nOcc = t.checkOcc(false);
            listModel.addElement("ID " + t.getSpecID() + ":  " + t.toString(true, true) + "   ("
                    + nOcc + (nOcc == 1 ? " occurrence)" : " occurrences)"));
        }
        // indexOf matches with equals; a target not in the list gives -1, and the first row is
        // selected instead.
        int index = taxa.indexOf(target);
        jListTaxa.setSelectedIndex(index >= 0 ? index : 0);
        getRootPane().setDefaultButton(jButtonMerge);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListTaxa = new JList();
        jButtonMerge = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Select the taxon to keep; the others are merged into it:");

        jListTaxa.setModel(listModel);
        // Single selection ensures exactly one taxon is chosen as the target.
        jListTaxa.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListTaxa);

        jButtonMerge.setText("Merge");
        jButtonMerge.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonMergeActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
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
                        .addComponent(jButtonMerge, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonMerge)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonMergeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonMergeActionPerformed
        int index = jListTaxa.getSelectedIndex();
        // The selection can still be cleared, for instance by ctrl-clicking the selected row, so
        // an empty choice is caught here.
        if (index < 0) {
            JOptionPane.showMessageDialog(this, "Select the taxon to keep", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Taxon target = taxa.get(index);
        // Every listed taxon except the target is a donor: with three taxa the prompt reads "Merge
        // 2 taxa into", and with two it reads "Merge 1 taxon into".
        int nDonors = taxa.size() - 1;
        if (JOptionPane.showConfirmDialog(this, "Merge " + (nDonors == 1 ? "1 taxon" : nDonors + " taxa") + " into '"
                + target.toString(true, true) + "'?\nThe merged taxa are deleted. This cannot be undone.", getTitle(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The wait cursor covers the whole loop; the finally block restores it on every exit,
        // including the early returns.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            for (Taxon donor : taxa) {
                // An identity comparison is enough because target is an element taken from the
                // same list.
                if (donor == target) {
                    continue;
                }
                try {
                    // -1 keeps the sub-types of the merged occurrences.
                    db.mergeTaxa(donor, target, -1);
                    // Committing after each donor makes every merge permanent before the next
                    // starts, so a later failure cannot undo earlier ones.
                    db.commit();
                } catch (SBException sbe) {
                    db.doRollback();
                    // The cursor is reset before the modal dialogs below, which would otherwise
                    // appear with the wait cursor.
                    setCursor(Cursor.getDefaultCursor());
                    if (sbe.getData() != null && !sbe.getData().isEmpty()) {
                        DialogList dialog = new DialogList(this, true, "Not merged: " + donor.toString(false, false), db,
                                sbe.getData(), false, false);
                        dialog.setLocationRelativeTo(this);
                        // The modal message box comes first, so the user reads the reason before
                        // the list dialog opens.
                        JOptionPane.showMessageDialog(this, sbe.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
                        dialog.setVisible(true);
                    } else {
                        SB.showStackError("Error merging taxa", sbe);
                    }
                    // Stops at the first failing donor and leaves the dialog open; donors later in
                    // the list are not attempted.
                    return;
                }
            }
        } catch (SQLException sql) {
            // Rolls back only the donor that was being merged when the SQL error occurred.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error merging taxa", sql, db);
            return;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // Reached only when every donor merged without error.
        JOptionPane.showMessageDialog(this, "Merged into '" + target.toString(true, true) + "'", getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
        dispose();
    }//GEN-LAST:event_jButtonMergeActionPerformed

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        // Closing here changes nothing in the database.
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed
}
