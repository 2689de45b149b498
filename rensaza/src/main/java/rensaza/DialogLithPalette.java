/*
 * Builds a read-only list of lithology names, copied once from the database's lithology combo box,
 * with a Close button. Closing only hides the dialog, so the same instance can be shown again
 * without reading the database again. Names added to the database later appear only in a new
 * instance.
 */
package rensaza;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SBException;

/**
 * A palette of the lithologies of the database, in name order, kept open beside the charts of the
 * samples window.
 */
public class DialogLithPalette extends javax.swing.JDialog {

    /**
     * Filled once in the constructor; nothing in this class refreshes it.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonClose;
    private JLabel jLabel1;
    private JList jListLithologies;
    private JScrollPane jScrollPane1;

    /**
     * @param db the database whose lithologies are shown
     */
    public DialogLithPalette(Frame parent, boolean modal, SBdb db) throws SBException, SQLException {
        super(parent, modal);
        initComponents();
        setTitle("Lithologies");
        // the lithology combo holds the lithology names (not accessories or qualifiers) in order
        JComboBox combo = db.getLithologyCombo(false);
        // Only the combo's items are used; the combo itself is never shown. An empty combo leaves
        // the list empty.
        for (int i = 0; i < combo.getItemCount(); i++) {
            listModel.addElement(combo.getItemAt(i));
        }
        // The label tells the user when the list is empty, since an empty list would otherwise
        // show only as a blank box.
        jLabel1.setText(listModel.isEmpty() ? "No lithologies in the database" : "Lithologies:");
        getRootPane().setDefaultButton(jButtonClose);
        // Packs again because the label had no text at the first pack; its final text now sets the
        // label's size.
        pack();
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListLithologies = new JList();
        jButtonClose = new JButton();

        // Hiding rather than disposing keeps the palette and its list for the next time it is
        // shown.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        jListLithologies.setModel(listModel);
        // Only one name can be highlighted at a time.
        jListLithologies.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListLithologies);

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Works like closing the window: the dialog is hidden, not disposed.
                setVisible(false);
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jButtonClose))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jButtonClose)
                .addContainerGap())
        );

        pack();
    }
}
