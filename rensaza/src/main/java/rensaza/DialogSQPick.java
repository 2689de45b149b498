/*
 * Dialog that creates or changes one sequence stratigraphic pick of a well interpretation. init
 * fills the scheme, sample and boundary lists, then preselects the scheme, surface and sample.
 * These come from the pick being edited or from the values passed in: a surface overrides the
 * scheme, and an edited pick overrides both. Choosing a scheme refills the surface list through
 * fillSurfaces, and choosing a surface moves the boundary to that surface's default. OK passes the
 * fields to the interpretation's addSQPick or updateSQPick, commits, and notifies the
 * interpretation's observers with the saved pick; a failure rolls back and keeps the dialog open.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.SBdb;
import model2.SQPick;
import model2.Sample;
import model2.Surface;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;

/**
 * Adds or edits a sequence stratigraphic pick of an interpretation version: a surface of a
 * sequence scheme picked at a sample, with an informal name, a questionable flag and a boundary
 * type. A sample holds one pick at most.
 */
public class DialogSQPick extends SBDialog {

    /** IGD type of sequence schemes */
    private static final int SEQUENCE = 10;

    /**
     * Used for the scheme list, for commit and rollback, and for the SQL error dialog.
     */
    private final SBdb db;
    private final Well well;
    /**
     * Owner of the pick: it saves the pick, and its observers are told about the change.
     */
    private final WellInterp interp;
    /**
     * Null when adding. It decides the title, whether OK adds or updates, and whether the fields
     * start from a stored pick.
     */
    private final SQPick original;

    /** A sample shown in the display units */
    private static class SampleItem {
        /**
         * The same Sample object that well.getSamples() returned; init finds the sample to
         * preselect by comparing identity against it.
         */
        final Sample sample;
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        @Override
        public String toString() {
            // Shows the sample in the display units passed to the dialog.
            return sample.toString(units);
        }
    }

    /**
     * @param scheme scheme of a new pick, or null
     * @param original the pick to edit, or null to add one
     * @param sample sample of a new pick, or null
     * @param surface surface of a new pick, or null
     */
    public DialogSQPick(Frame parent, boolean modal, SBdb db, IGDScheme scheme, Well well, WellInterp interp,
            char units, SQPick original, Sample sample, Surface surface) throws SQLException {
        super(parent, modal);
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.original = original;
        initComponents();
        // Must follow initComponents, since init fills and selects the combo boxes that it builds.
        init(scheme, units, sample, surface);
    }

    private void init(IGDScheme scheme, char units, Sample sample, Surface surface) throws SQLException {
        // The title carries the interpretation's name so the user sees which version is being
        // changed.
        setTitle((original == null ? "Sequence Pick : Add" : "Sequence Pick : Edit") + " (" + interp.toString() + ")");
        DefaultComboBoxModel schemes = new DefaultComboBoxModel();
        // Only sequence schemes are listed at first. A scheme of another kind reaches the list
        // only as the scheme of a given or edited surface.
        for (IGDScheme s : db.getIGDSchemes(SEQUENCE)) {
            schemes.addElement(s);
        }
        jComboBoxScheme.setModel(schemes);
        DefaultComboBoxModel samples = new DefaultComboBoxModel();
        try {
            for (Sample s : well.getSamples()) {
                samples.addElement(new SampleItem(s, units));
            }
        } catch (util.SBException sbe) {
            SB.showStackError("Error", sbe);
        }
        jComboBoxSample.setModel(samples);
        DefaultComboBoxModel bnds = new DefaultComboBoxModel();
        // Entry 0 is the empty boundary, so index i of this list is IGDIntervalZone.bnds[i - 1];
        // the boundary indexes used below count against this shifted list.
        bnds.addElement("");
        for (String bnd : IGDIntervalZone.bnds) {
            bnds.addElement(bnd);
        }
        jComboBoxBnd.setModel(bnds);
        // An edited pick wins over the sample and surface passed in, and the surface then fixes
        // the scheme, so the three selections always belong together.
        if (original != null) {
            surface = original.getSurface();
            sample = original.getSample();
        }
        if (surface != null) {
            scheme = surface.getScheme();
        }
        if (scheme != null) {
            // A missing scheme is appended first, because a non-editable combo box ignores a
            // selection that is not in its model.
            if (schemes.getIndexOf(scheme) < 0) {
                schemes.addElement(scheme);
            }
            jComboBoxScheme.setSelectedItem(scheme);
        }
        // Fills the surfaces of whichever scheme is now selected. When no scheme was given, that
        // is the first in the list, which DefaultComboBoxModel selects as it is added.
        fillSurfaces();
        if (surface != null) {
            // This selection fires the surface listener, which moves the boundary to the surface's
            // default.
            jComboBoxSurface.setSelectedItem(surface);
        }
        if (sample != null) {
            for (int i = 0; i < jComboBoxSample.getItemCount(); i++) {
                // Matched by identity, so only a Sample object taken from well.getSamples() is
                // found; otherwise the first sample stays selected.
                if (((SampleItem) jComboBoxSample.getItemAt(i)).sample == sample) {
                    jComboBoxSample.setSelectedIndex(i);
                }
            }
        }
        // Runs after the surface is selected, because that selection has just set the boundary to
        // the surface default and the edited pick's stored boundary has to overwrite it.
        if (original != null) {
            jTextFieldInformal.setText(original.getInfName() != null ? original.getInfName() : "");
            jCheckBoxQuestionable.setSelected(original.isQuestionable());
            // The stored value is used directly as an index into the list whose entry 0 is empty.
            jComboBoxBnd.setSelectedIndex(original.getBndInt());
        } else if (surface != null && surface.getBndDefault() < jComboBoxBnd.getItemCount()) {
            jComboBoxBnd.setSelectedIndex(surface.getBndDefault());
        }
        // Pressing Enter in any field runs OK.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /** Offers the surfaces of the chosen scheme */
    private void fillSurfaces() {
        // A new model each time, so surfaces of the previous scheme never stay selectable.
        DefaultComboBoxModel surfaces = new DefaultComboBoxModel();
        IGDScheme scheme = (IGDScheme) jComboBoxScheme.getSelectedItem();
        if (scheme != null) {
            try {
                // Surfaces are loaded before getSurfacesX is read. On an SQL error the error is
                // shown and the list keeps only what was added before the failure; with an empty
                // list, OK asks for a surface.
                scheme.loadSurfaces();
                for (Surface s : scheme.getSurfacesX()) {
                    surfaces.addElement(s);
                }
            } catch (SQLException sql) {
                FrameRensaza.showStackError("SQL Error", sql, db);
            }
        }
        jComboBoxSurface.setModel(surfaces);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelScheme = new JLabel();
        jComboBoxScheme = new JComboBox();
        jLabelSurface = new JLabel();
        jComboBoxSurface = new JComboBox();
        jLabelInformal = new JLabel();
        jTextFieldInformal = new JTextField();
        jCheckBoxQuestionable = new JCheckBox();
        jLabelSample = new JLabel();
        jComboBoxSample = new JComboBox();
        jLabelBnd = new JLabel();
        jComboBoxBnd = new JComboBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setText("Scheme:");
        // Fires on every scheme selection, including the ones init makes.
        jComboBoxScheme.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fillSurfaces();
            }
        });

        jLabelSurface.setText("Surface:");
        jComboBoxSurface.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Object surface = jComboBoxSurface.getSelectedItem();
                // The instanceof test also covers an empty list, where the selection is null. The
                // count test skips a default that is not a valid index.
                if (surface instanceof Surface && jComboBoxBnd.getItemCount() > ((Surface) surface).getBndDefault()) {
                    jComboBoxBnd.setSelectedIndex(((Surface) surface).getBndDefault());
                }
            }
        });

        jLabelInformal.setText("Informal name:");
        jCheckBoxQuestionable.setText("Questionable");
        jLabelSample.setText("Sample:");
        jLabelBnd.setText("Boundary:");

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
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabelScheme)
                            .add(jLabelSurface)
                            .add(jLabelInformal)
                            .add(jLabelSample)
                            .add(jLabelBnd))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxScheme, 0, 280, Short.MAX_VALUE)
                            .add(jComboBoxSurface, 0, 280, Short.MAX_VALUE)
                            .add(layout.createSequentialGroup()
                                .add(jTextFieldInformal, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCheckBoxQuestionable))
                            .add(jComboBoxSample, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                            .add(jComboBoxBnd, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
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
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelScheme)
                    .add(jComboBoxScheme, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSurface)
                    .add(jComboBoxSurface, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelInformal)
                    .add(jTextFieldInformal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBoxQuestionable))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelSample)
                    .add(jComboBoxSample, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBnd)
                    .add(jComboBoxBnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        Object surface = jComboBoxSurface.getSelectedItem();
        Object sampleItem = jComboBoxSample.getSelectedItem();
        // Both must be real items. An empty surface or sample list, such as after a failed load,
        // ends here.
        if (!(surface instanceof Surface) || !(sampleItem instanceof SampleItem)) {
            JOptionPane.showMessageDialog(this, "Choose the surface and the sample", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Sample sample = ((SampleItem) sampleItem).sample;
        // The informal name is trimmed, and an empty name is passed on as an empty string.
        String informal = jTextFieldInformal.getText().trim();
        // The empty first boundary entry is passed as an empty string, not as null.
        String bnd = (String) jComboBoxBnd.getSelectedItem();
        try {
            SQPick pick;
            if (original == null) {
                pick = interp.addSQPick(well, sample, (Surface) surface, informal, jCheckBoxQuestionable.isSelected(), bnd);
            } else {
                pick = interp.updateSQPick(original, well, sample, (Surface) surface, informal,
                        jCheckBoxQuestionable.isSelected(), bnd);
            }
            // The commit comes before the notification so observers read saved data. A failed
            // commit goes to the SQLException branch, and nobody is notified.
            db.commit();
            interp.notifyObservers(pick);
            setOK();
        } catch (InvalidFieldException ife) {
            db.doRollback();
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxQuestionable;
    private JComboBox jComboBoxBnd;
    private JComboBox jComboBoxSample;
    private JComboBox jComboBoxScheme;
    private JComboBox jComboBoxSurface;
    private JLabel jLabelBnd;
    private JLabel jLabelInformal;
    private JLabel jLabelSample;
    private JLabel jLabelScheme;
    private JLabel jLabelSurface;
    private JSeparator jSeparator1;
    private JTextField jTextFieldInformal;
    // End of variables declaration
}
