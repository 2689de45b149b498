/*
 * Shows the database's overlays in a list sorted by name, and either returns the one the user
 * picks or deletes one on request. The constructor builds the widgets first and fills them only
 * afterwards in init, because init writes into the list, label and buttons that initComponents
 * creates. The selectable flag sets the mode. With it, OK or a double-click puts the highlighted
 * overlay in selection. Without it, OK is hidden and Cancel reads Close. A deletion is committed
 * to the database before its row leaves the list, and it is refused while the control panel
 * reports an open overlay window.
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

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.Overlay;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Lists the counting overlays of the database by name. The user chooses one (left in selection,
 * null on cancel) or deletes one; an overlay cannot be deleted while an overlay window is open.
 */
public class DialogOverlays extends SBDialog {

    /** The chosen overlay, or null */
    Overlay selection = null;

    private final SBdb db;
    /**
     * May be null; then the check for an open overlay window is skipped and deletion is not
     * blocked.
     */
    private final FrameRensaza rensaza;
    /**
     * Holds the Overlay objects themselves, so the selected value can be cast straight back to
     * Overlay. It is filled once in init and shrinks by one row after each committed delete.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonDelete;
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JList jListOverlays;
    private JScrollPane jScrollPane1;

    /**
     * @param rensaza the control panel, which holds the overlay window open
     * @param db the database whose overlays are listed
     * @param selectable let the user choose an overlay (OK and Cancel); false to list and delete
     *        only (Close)
     */
    public DialogOverlays(Frame parent, FrameRensaza rensaza, boolean modal, SBdb db, boolean selectable)
            throws SQLException {
        super(parent, modal);
        this.db = db;
        this.rensaza = rensaza;
        initComponents();
        init(selectable);
    }

    private void init(boolean selectable) throws SQLException {
        setTitle("Overlays");
        // Sorting works on a copy, so the collection that db.getOverlays returns keeps its own
        // order. Case is ignored: the names "beta", "Alpha" and "gamma" are listed as Alpha, beta,
        // gamma.
        List<Overlay> overlays = new ArrayList<Overlay>(db.getOverlays());
        Collections.sort(overlays, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay o1, Overlay o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (Overlay overlay : overlays) {
            listModel.addElement(overlay);
        }
        jLabel1.setText(overlays.isEmpty() ? "No overlays - create one with New overlay" : "Overlays:");
        // Preselecting the first row lets OK and Delete act without a click. When the list is
        // empty nothing is selected, so OK does nothing and Delete asks for a selection.
        if (!listModel.isEmpty()) {
            jListOverlays.setSelectedIndex(0);
        }
        // Enter triggers OK in choosing mode and Close in listing mode.
        if (selectable) {
            getRootPane().setDefaultButton(jButtonOK);
        } else {
            jButtonOK.setVisible(false);
            jButtonCancel.setText("Close");
            getRootPane().setDefaultButton(jButtonCancel);
        }
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListOverlays = new JList();
        jButtonDelete = new JButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing from the window frame runs no handler here, so selection keeps whatever value it
        // already has.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jListOverlays.setModel(listModel);
        // With single selection, getSelectedValue gives the only overlay that OK or Delete acts
        // on.
        jListOverlays.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListOverlays.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double-click counts as OK only in choosing mode, where OK is visible, and only
                // on a selected row. The handler ignores its event argument, so null is passed.
                if (evt.getClickCount() == 2 && jListOverlays.getSelectedIndex() >= 0 && jButtonOK.isVisible()) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListOverlays);

        jButtonDelete.setText("Delete");
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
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
                // Cancel reports "no choice" by clearing selection before the dialog goes away.
                selection = null;
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The stretchable gap between Delete and OK keeps Delete at the left and OK and Cancel at
        // the right as the dialog widens. The list takes the remaining width, starting at 300.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonDelete)
                        .addPreferredGap(LayoutStyle.RELATED, 40, Short.MAX_VALUE)
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // The three buttons share one width whatever their texts, including after Cancel is
        // renamed Close.
        layout.linkSize(new Component[] {jButtonCancel, jButtonDelete, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonDelete)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        // Null when no row is selected, for example after the selected row has just been deleted.
        Overlay overlay = (Overlay) jListOverlays.getSelectedValue();
        if (overlay == null) {
            JOptionPane.showMessageDialog(this, "Select an overlay", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The overlay window must be closed first, so no overlay is removed while a window may
        // still show it.
        if (rensaza != null && rensaza.getFrameOverlay() != null) {
            JOptionPane.showMessageDialog(this, "Close the overlay window before deleting an overlay",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Any answer except Yes, including closing the confirm box, leaves the overlay in place.
        if (JOptionPane.showConfirmDialog(this, "Delete overlay '" + overlay + "'?", getTitle(),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            db.deleteOverlay(overlay);
            db.commit();
            // The row is removed only after the commit succeeds, so after a failure the list still
            // shows the overlay.
            listModel.removeElement(overlay);
        } catch (SQLException sql) {
            // The rollback discards the uncommitted delete before the error is reported.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error deleting overlay", sql, db);
        } catch (SBException sbe) {
            SB.showStackError("Error deleting overlay", sbe);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Needed for the OK button: with an empty list there is nothing to return, and the dialog
        // stays open.
        if (jListOverlays.getSelectedIndex() < 0) {
            return;
        }
        selection = (Overlay) jListOverlays.getSelectedValue();
        setOK();
    }
}
