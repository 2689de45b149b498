/*
 * Lists the database's interpretation schemes, one tab per scheme type, plus a last tab of
 * composite standards, and opens the matching edit dialog for a new or selected item. Each tab has
 * its own list and list model, held in parallel arrays indexed by tab, so one tab index picks the
 * scheme type, the list and the model. Lists are filled sorted by name at the start. After a
 * dialog ends with OK, the tab's list is refilled and the added or edited item is selected. A
 * double click on an item acts like the Edit button.
 */
package rensaza;

import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.CompositeStandard;
import model2.IGDInterval;
import model2.IGDScheme;
import model2.Project;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * The schemes window: one tab for each kind of interpretation scheme (chronostratigraphy,
 * biostratigraphy, lithostratigraphy, sequence stratigraphy) listing the database's schemes of
 * that kind, and one listing the composite standards. A scheme is added or edited through the
 * scheme dialog, a composite standard through the composite standard dialog.
 */
public class FrameInterpretations extends javax.swing.JFrame {

    /** Scheme types shown, in tab order: 3 chrono, 4 biozone, 2 lithostrat, 10 sequence */
    private static final int[] SCHEME_TYPES = {3, 4, 2, 10};

    /**
     * The control panel; only its icon images are used here, and it may be null.
     */
    private final FrameRensaza parent;
    private final SBdb sbdb;
    /** The lists of schemes, in the order of SCHEME_TYPES, then the list of composite standards */
    private final JList[] lists = new JList[SCHEME_TYPES.length + 1];
    /**
     * Parallel to lists: one model per tab, with the same indexes.
     */
    private final DefaultListModel[] listModels = new DefaultListModel[SCHEME_TYPES.length + 1];

    /** Orders schemes and standards by name, ignoring case */
    private static final Comparator<Object> BY_NAME = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            // Compares the toString texts ignoring case, so "alpha" sorts before "Beta". A null
            // item would throw here.
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    };

    /**
     * @param parent the control panel
     * @param sbdb the database
     * @param project the control panel's current project; the schemes and standards listed are
     *        those of the whole database
     */
    public FrameInterpretations(FrameRensaza parent, SBdb sbdb, Project project) throws SQLException {
        this.parent = parent;
        this.sbdb = sbdb;
        initComponents();
        // Runs after initComponents because it adds tabs to the tabbed pane created there.
        init();
    }

    private void init() throws SQLException {
        setTitle("Schemes & Interpretations");
        if (parent != null) {
            setIconImages(parent.imageList);
        }
        // For each tab, a list is created, hooked to the double-click handler, added as a tab and
        // filled. Scheme tabs take their title from the scheme type; the last tab's title is
        // fixed.
        for (int i = 0; i < lists.length; i++) {
            listModels[i] = new DefaultListModel();
            lists[i] = new JList(listModels[i]);
            lists[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lists[i].addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    listMouseClicked(evt);
                }
            });
            String title = i < SCHEME_TYPES.length ? IGDInterval.getIGDName(SCHEME_TYPES[i]) : "Composite standards";
            jTabbedPaneSchemes.addTab(title, new JScrollPane(lists[i]));
            // A failed fill throws out of the constructor, so the window is not built.
            fillList(i);
        }
    }

    /** Fills the list of a tab from the database */
    private void fillList(int tab) throws SQLException {
        // Scheme tabs query by type and the last tab queries composite standards. A copy is
        // sorted, so the collection returned is left as it is.
        Collection<?> items = tab < SCHEME_TYPES.length ? sbdb.getIGDSchemes(SCHEME_TYPES[tab])
                : sbdb.getCompositeStandards();
        List<Object> sorted = new ArrayList<Object>(items);
        Collections.sort(sorted, BY_NAME);
        // Clearing before adding means a refill never duplicates items.
        listModels[tab].clear();
        for (Object item : sorted) {
            listModels[tab].addElement(item);
        }
    }

    /** Refills the list of a tab and selects an item in it */
    private void refresh(int tab, Object selected) {
        // A failed query throws before the list is cleared, so the old contents stay and the
        // selection is still tried on them.
        try {
            fillList(tab);
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error reading schemes", sql, sbdb);
        }
        if (selected != null) {
            // setSelectedValue looks the item up by equals, so it is selected and scrolled to only
            // if the refilled list holds an equal object.
            lists[tab].setSelectedValue(selected, true);
        }
    }

    private void initComponents() {
        jTabbedPaneSchemes = new javax.swing.JTabbedPane();
        jButtonNew = new javax.swing.JButton();
        jButtonEdit = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        jButtonNew.setText("New...");
        jButtonNew.setToolTipText("Add a scheme or composite standard of the kind shown");
        jButtonNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNewActionPerformed(evt);
            }
        });

        jButtonEdit.setText("Edit...");
        jButtonEdit.setToolTipText("Edit the selected scheme or composite standard");
        jButtonEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonEditActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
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
                    .add(jTabbedPaneSchemes, GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonNew)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonEdit)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        // The three buttons share one width.
        layout.linkSize(new Component[] {jButtonClose, jButtonEdit, jButtonNew}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jTabbedPaneSchemes, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonNew)
                    .add(jButtonEdit)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }

    /** A double click on a scheme or standard edits it */
    private void listMouseClicked(java.awt.event.MouseEvent evt) {
        // Only a double click with an item selected edits. Edit reads the current tab's list,
        // which is the list clicked, since only the visible list can be clicked.
        if (evt.getClickCount() == 2 && ((JList) evt.getSource()).getSelectedIndex() >= 0) {
            jButtonEditActionPerformed(null);
        }
    }

    private void jButtonNewActionPerformed(java.awt.event.ActionEvent evt) {
        // The current tab decides whether a scheme of its type or a composite standard is added.
        open(jTabbedPaneSchemes.getSelectedIndex(), null);
    }

    private void jButtonEditActionPerformed(java.awt.event.ActionEvent evt) {
        int tab = jTabbedPaneSchemes.getSelectedIndex();
        Object item = lists[tab].getSelectedValue();
        if (item == null) {
            JOptionPane.showMessageDialog(this, "Select a " + (tab < SCHEME_TYPES.length ? "scheme" : "composite standard"),
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        open(tab, item);
    }

    /**
     * Opens the scheme dialog, or for the last tab the composite standard dialog, and shows the
     * result in the tab's list.
     * @param tab the tab
     * @param item the scheme or standard to edit; null to add one
     */
    private void open(int tab, Object item) {
        try {
            if (tab < SCHEME_TYPES.length) {
                IGDScheme scheme = (IGDScheme) item;
                DialogIGDScheme dialog = new DialogIGDScheme(this, true, sbdb, scheme, SCHEME_TYPES[tab]);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if (dialog.isOK()) {
                    // After OK, a newly added item is selected; otherwise the edited item is
                    // reselected, found by equals among the freshly read objects.
                    refresh(tab, dialog.schemeAdded != null ? dialog.schemeAdded : scheme);
                }
            } else {
                CompositeStandard std = (CompositeStandard) item;
                DialogCmpStd dialog = new DialogCmpStd(this, true, sbdb, std);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if (dialog.isOK()) {
                    refresh(tab, dialog.cmpStdAdded != null ? dialog.cmpStdAdded : std);
                }
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error opening scheme", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error opening scheme", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("Error opening scheme", re);
        }
    }

    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonEdit;
    private javax.swing.JButton jButtonNew;
    private javax.swing.JTabbedPane jTabbedPaneSchemes;
}
