/*
 * Lists the samples of one well, each shown in the chosen depth units, and returns the one
 * confirmed with OK. The constructor builds the widgets, then init fills the list from
 * well.getSamples in that list's order and preselects the current sample. OK, Enter and a double
 * click all lead to the OK handler, which unwraps the chosen row into selection before calling
 * setOK.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import model2.SBdb;
import model2.Sample;
import model2.Well;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SBException;

/**
 * Chooses one sample of a well. On OK selection holds the chosen sample.
 */
public class DialogSelectSample extends SBDialog {

    /** The chosen sample; null until OK */
    Sample selection = null;

    private final Well well;
    /**
     * Fixed at construction and given to every SampleItem.
     */
    private final char units;
    /**
     * Holds SampleItem wrappers, not samples; the OK handler unwraps them.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    /** A sample shown in the display units */
    private static class SampleItem {
        final Sample sample;
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        /**
         * JList shows each item by its toString, so this override makes every row read
         * sample.toString(units) without a custom renderer.
         */
        @Override
        public String toString() {
            return sample.toString(units);
        }
    }

    /**
     * @param current the sample selected at first, or null
     * @param units display units of the depths
     */
    public DialogSelectSample(Frame parent, boolean modal, SBdb db, Well well, Sample current, char units)
            throws SQLException, SBException {
        super(parent, modal);
        this.well = well;
        this.units = units;
        initComponents();
        // init needs the list and the OK button that initComponents creates.
        init(current);
    }

    private void init(Sample current) throws SQLException, SBException {
        setTitle("Select Sample : " + well.getWellName());
        // Samples are added in list order, so a row index equals the sample's index in this list,
        // which is what indexOf below relies on.
        List<Sample> samples = well.getSamples();
        for (Sample sample : samples) {
            listModel.addElement(new SampleItem(sample, units));
        }
        // A current sample that is not among the well's samples (indexOf gives -1) leaves nothing
        // selected, so OK then asks the user to choose.
        if (current != null && samples.indexOf(current) >= 0) {
            jListSamples.setSelectedIndex(samples.indexOf(current));
            // Scrolls a preselected sample lower in the list into view.
            jListSamples.ensureIndexIsVisible(samples.indexOf(current));
        }
        getRootPane().setDefaultButton(jButtonOK);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jListSamples = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jListSamples.setModel(listModel);
        jListSamples.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSamples.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click acts like OK; the index check ignores it while nothing is
                // selected.
                if (evt.getClickCount() == 2 && jListSamples.getSelectedIndex() >= 0) {
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListSamples);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel only disposes; selection stays null unless OK set it.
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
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
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // Null when no row is selected, including when the well has no samples.
        Object item = jListSamples.getSelectedValue();
        if (item == null) {
            JOptionPane.showMessageDialog(this, "Select a sample", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The model holds only SampleItem, so the cast holds; the wrapped Sample, not its display
        // text, becomes the selection.
        selection = ((SampleItem) item).sample;
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JList jListSamples;
    private JScrollPane jScrollPane1;
    // End of variables declaration
}
