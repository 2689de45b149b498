/*
 * Offers a list of taxa and three options. On OK it has the workspace clean the names of the
 * selected taxa, or of every listed taxon when none is selected. The list shows the taxa in the
 * order of the given list, so a selected index is also an index into taxa. Each chosen taxon goes
 * by its species ID to ws.cleanTaxon together with the three check-box states; the dialog itself
 * changes no name. A runtime error stops the loop, is reported and leaves the dialog open, and
 * taxa handled before it stay cleaned.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.SBdb;
import model2.Taxon;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Cleans up the names of workspace taxa before they are matched: species and subspecies in the
 * usual case, "sp"/"spp" written as "sp."/"spp." (or every single "sp." as "spp."), and
 * optionally the category cleared. The selected taxa are cleaned, all of them when none is
 * selected.
 */
public class DialogMatchTaxaEdit extends SBDialog {

    /**
     * The workspace that does the cleaning, through cleanTaxon.
     */
    private final SBdb ws;
    /**
     * The caller's list. Selected list indices are looked up in it on OK, so it must keep the
     * order it had when the list data was set.
     */
    private final List<Taxon> taxa;

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxCase;
    private JCheckBox jCheckBoxClearCat;
    private JCheckBox jCheckBoxSpp;
    private JLabel jLabel1;
    private JList jListTaxa;
    private JScrollPane jScrollPane1;

    /**
     * @param ws the workspace holding the taxa
     * @param taxa the taxa offered
     */
    public DialogMatchTaxaEdit(Dialog parent, boolean modal, SBdb ws, List<Taxon> taxa) {
        super(parent, modal);
        this.ws = ws;
        this.taxa = taxa;
        initComponents();
        setTitle("Clean Taxon Names");
        // The list holds an array made from taxa here, so later changes to taxa are not shown,
        // while selected indices still read from taxa.
        jListTaxa.setListData(taxa.toArray());
        getRootPane().setDefaultButton(jButtonOK);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListTaxa = new JList();
        jCheckBoxCase = new JCheckBox();
        jCheckBoxSpp = new JCheckBox();
        jCheckBoxClearCat = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Taxa to clean (all when none is selected):");

        jListTaxa.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(jListTaxa);

        // Only the case option starts checked; the single-spp. and clear-category options start
        // off.
        jCheckBoxCase.setSelected(true);
        jCheckBoxCase.setText("Species and subspecies in lower case");

        jCheckBoxSpp.setText("Write a single sp. as spp.");
        jCheckBoxSpp.setToolTipText("Without this, only 'sp' and 'spp' are written as 'sp.' and 'spp.'");

        jCheckBoxClearCat.setText("Clear the category");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .add(jCheckBoxCase)
                    .add(jCheckBoxSpp)
                    .add(jCheckBoxClearCat)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jCheckBoxCase)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxSpp)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jCheckBoxClearCat)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Cleans the selected taxa (all when none is selected) in the workspace.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        List<Taxon> toClean = new ArrayList<Taxon>();
        int[] selected = jListTaxa.getSelectedIndices();
        // No selection means every taxon, so a user who selects nothing cleans the whole list.
        if (selected.length == 0) {
            toClean.addAll(taxa);
        } else {
            // Adds the taxa in the ascending order that getSelectedIndices returns, so they are
            // cleaned in list order.
            for (int i : selected) {
                toClean.add(taxa.get(i));
            }
        }
        try {
            for (Taxon taxon : toClean) {
                // The flags go in the order case, clear category, single sp. as spp., which
                // differs from the order of the check boxes on screen.
                ws.cleanTaxon(taxon.getSpecID(), jCheckBoxCase.isSelected(), jCheckBoxClearCat.isSelected(),
                        jCheckBoxSpp.isSelected());
            }
        } catch (RuntimeException re) {
            SB.showStackError("Error cleaning taxa", re);
            return;
        }
        // Reached only when every chosen taxon was cleaned without error.
        setOK();
    }
}
