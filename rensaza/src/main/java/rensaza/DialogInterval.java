/*
 * Edits one interval of an interpretation version through a form. The scheme and hierarchy level
 * decide which units the upper and lower unit lists offer, and the sample lists give the top and
 * base. init fills every list, then either loads the interval being edited or preselects the given
 * unit, scheme and samples. fillUnits rebuilds the unit lists whenever the scheme or level
 * changes, and updateInformal then enables the informal-name fields to match. On OK the form is
 * checked and turned into an IGDIntervalZone.Builder. The interval is added or updated through the
 * interpretation, committed and passed to its observers, and baseSample is set before setOK.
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

import model2.IGDColMap;
import model2.IGDInterval;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBdb;
import model2.Sample;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Adds or edits an interval (lithostratigraphic, chronostratigraphic or biozone) of an
 * interpretation version: scheme, hierarchy level, upper and lower unit (or informal names, each
 * possibly questionable), top and base samples and boundary types. On OK baseSample holds the base
 * sample of the interval saved.
 */
public class DialogInterval extends SBDialog {

    /** Base sample of the interval saved; null until OK */
    Sample baseSample = null;

    /**
     * Placeholder entries in the unit lists: INFORMAL means the name is typed in, and
     * SAME_AS_UPPER means the interval has no separate lower unit. OK tells them apart from real
     * units with instanceof.
     */
    private static final String INFORMAL = "<informal name>";
    private static final String SAME_AS_UPPER = "<as upper>";

    private final int igdType;
    private final SBdb db;
    private final Well well;
    private final WellInterp interp;
    /**
     * The interval being edited, or null when adding. It sets the title, which load path init
     * takes, and whether OK adds or updates.
     */
    private final IGDIntervalZone original;
    /** Names of the hierarchy levels of the type: the titles of its default column map */
    private final IGDColMap levels;

    /** A sample shown in the display units */
    private static class SampleItem {
        /**
         * Pairs a sample with the display units so the combo shows its depth in those units;
         * selectSample and OK read the sample back from it.
         */
        final Sample sample;
        final char units;

        SampleItem(Sample sample, char units) {
            this.sample = sample;
            this.units = units;
        }

        @Override
        public String toString() {
            return sample.toString(units);
        }
    }

    /** A hierarchy level shown by name */
    private static class LevelItem {
        /**
         * Pairs a hierarchy value with its level name. The combo shows the name, while fillUnits
         * and OK use hier.
         */
        final int hier;
        final String name;

        LevelItem(int hier, String name) {
            this.hier = hier;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * @param igdType 2 lithostratigraphy, 3 chronostratigraphy, 4 biozones
     * @param original the interval to edit, or null to add one
     * @param top top sample of a new interval, or null
     * @param base base sample of a new interval, or null
     * @param unit unit of a new interval, or null
     * @param scheme scheme of a new interval, or null
     */
    public DialogInterval(Frame parent, boolean modal, int igdType, SBdb db, Well well, WellInterp interp, char units,
            IGDIntervalZone original, Sample top, Sample base, IGDUnit unit, IGDScheme scheme)
            throws SQLException, SBException {
        super(parent, modal);
        this.igdType = igdType;
        this.db = db;
        this.well = well;
        this.interp = interp;
        this.original = original;
        this.levels = new IGDColMap(null, 0, 0, igdType);
        // The components must exist before init fills them.
        initComponents();
        init(units, top, base, unit, scheme);
    }

    private void init(char units, Sample top, Sample base, IGDUnit unit, IGDScheme scheme)
            throws SQLException, SBException {
        setTitle(IGDInterval.getIGDName(igdType) + (original == null ? " : Add" : " : Edit")
                + " (" + interp.toString() + ")");
        // The schemes of this type from the database. A scheme passed in, or used by the interval,
        // that is missing here is added by selectScheme.
        DefaultComboBoxModel schemes = new DefaultComboBoxModel();
        for (IGDScheme s : db.getIGDSchemes(igdType)) {
            schemes.addElement(s);
        }
        jComboBoxScheme.setModel(schemes);
        DefaultComboBoxModel levelModel = new DefaultComboBoxModel();
        // The column map is indexed from 1; each entry gives one level, whose hier is its
        // getMinhier value and whose label is its column title.
        for (int i = 1; i <= levels.getSize(); i++) {
            levelModel.addElement(new LevelItem(levels.getMinhier(i), levels.getColTitle(i)));
        }
        jComboBoxLevel.setModel(levelModel);
        DefaultComboBoxModel tops = new DefaultComboBoxModel();
        DefaultComboBoxModel bases = new DefaultComboBoxModel();
        // The top and base lists hold separate SampleItem objects over the same Sample instances,
        // in the order getSamples returns them.
        for (Sample sample : well.getSamples()) {
            tops.addElement(new SampleItem(sample, units));
            bases.addElement(new SampleItem(sample, units));
        }
        jComboBoxTop.setModel(tops);
        jComboBoxBase.setModel(bases);
        DefaultComboBoxModel topBnds = new DefaultComboBoxModel();
        DefaultComboBoxModel baseBnds = new DefaultComboBoxModel();
        // The blank entry sits at index 0, so the entry at index i > 0 is bnds[i - 1]. The
        // selected index is itself the stored boundary number: it is loaded with setSelectedIndex
        // and saved with getSelectedIndex.
        topBnds.addElement("");
        baseBnds.addElement("");
        for (String bnd : IGDIntervalZone.bnds) {
            topBnds.addElement(bnd);
            baseBnds.addElement(bnd);
        }
        jComboBoxTopBnd.setModel(topBnds);
        jComboBoxBaseBnd.setModel(baseBnds);

        // When editing, the scheme is looked up again by the interval's scheme ID, and the level
        // is set before fillUnits so the unit lists match. Units are selected only after
        // fillUnits, because it replaces both lists.
        if (original != null) {
            scheme = db.getIGDScheme(original.getSchID());
            selectScheme(scheme);
            selectLevel(original.getHier());
            fillUnits();
            // An upper unit not found in the scheme, or a null scheme, falls back to the informal
            // entry, so the informal name set next can be edited.
            selectUnit(jComboBoxUpper, scheme != null ? scheme.findUnit(original.getUppZone()) : null, INFORMAL);
            jTextFieldUpperInf.setText(original.getUppInf());
            jCheckBoxUpperQ.setSelected(original.isQUzone());
            // A lower unit that is not found falls back to SAME_AS_UPPER when the interval has no
            // informal lower name, and to INFORMAL otherwise.
            selectUnit(jComboBoxLower, scheme != null ? scheme.findUnit(original.getLowZone()) : null,
                    original.getLowInf().isEmpty() ? SAME_AS_UPPER : INFORMAL);
            jTextFieldLowerInf.setText(original.getLowInf());
            jCheckBoxLowerQ.setSelected(original.isQLzone());
            selectSample(jComboBoxTop, original.getTopSample());
            selectSample(jComboBoxBase, original.getBaseSample());
            // The boundary numbers line up with the list indexes because of the blank entry at
            // index 0.
            jComboBoxTopBnd.setSelectedIndex(original.getTopBndInt());
            jComboBoxBaseBnd.setSelectedIndex(original.getBaseBndInt());
        } else {
            // When adding, a unit given without a scheme brings its own scheme, so the unit can
            // then be found in the lists.
            if (unit != null && scheme == null) {
                scheme = db.getIGDScheme(unit.getSchID());
            }
            if (scheme != null) {
                selectScheme(scheme);
            }
            // The unit's level is used when a unit is given, otherwise the type's default level.
            selectLevel(unit != null ? unit.getHier() : IGDIntervalZone.getDefaultHier(igdType));
            fillUnits();
            if (unit != null) {
                selectUnit(jComboBoxUpper, unit, INFORMAL);
            }
            if (top != null) {
                selectSample(jComboBoxTop, top);
            }
            // With no base, the base list takes the top sample, so a new interval defaults to one
            // sample. With neither sample, both lists keep their first entry.
            selectSample(jComboBoxBase, base != null ? base : top);
        }
        // Run last so the field states match the final selections, including text that was set
        // while a field was disabled.
        updateInformal();
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * A non-editable combo ignores setSelectedItem for an item not in its list, so a missing
     * scheme is added first; getIndexOf compares with equals.
     */
    private void selectScheme(IGDScheme scheme) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) jComboBoxScheme.getModel();
        if (scheme != null && model.getIndexOf(scheme) < 0) {
            model.addElement(scheme);
        }
        // A change of selection fires the scheme listener, which rebuilds the unit lists.
        jComboBoxScheme.setSelectedItem(scheme);
    }

    /**
     * Selects the first level with this hier; if none matches, the current level stays.
     */
    private void selectLevel(int hier) {
        for (int i = 0; i < jComboBoxLevel.getItemCount(); i++) {
            if (((LevelItem) jComboBoxLevel.getItemAt(i)).hier == hier) {
                jComboBoxLevel.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Selects the entry whose unit ID matches. IDs are compared rather than objects because the
     * unit may come from another lookup. Otherwise it selects the given placeholder, which each
     * caller takes from the placeholders in that list.
     */
    private static void selectUnit(JComboBox combo, IGDUnit unit, String otherwise) {
        if (unit != null) {
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                if (item instanceof IGDUnit && ((IGDUnit) item).getUnitID() == unit.getUnitID()) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
        combo.setSelectedItem(otherwise);
    }

    /**
     * Matches by identity, so only a Sample instance from the well's own list is found; any other
     * sample, or null, leaves the selection unchanged.
     */
    private static void selectSample(JComboBox combo, Sample sample) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (((SampleItem) combo.getItemAt(i)).sample == sample) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /** Offers the units of the chosen scheme at the chosen level */
    private void fillUnits() {
        // Both lists start with their placeholders, so the user can still type informal names with
        // no scheme, no level or after an SQL error.
        DefaultComboBoxModel upper = new DefaultComboBoxModel();
        DefaultComboBoxModel lower = new DefaultComboBoxModel();
        upper.addElement(INFORMAL);
        lower.addElement(SAME_AS_UPPER);
        lower.addElement(INFORMAL);
        IGDScheme scheme = (IGDScheme) jComboBoxScheme.getSelectedItem();
        LevelItem level = (LevelItem) jComboBoxLevel.getSelectedItem();
        if (scheme != null && level != null) {
            try {
                for (IGDUnit unit : scheme.getUnits()) {
                    // Only units whose hier equals the chosen level are offered.
                    if (unit.getHier() == level.hier) {
                        upper.addElement(unit);
                        lower.addElement(unit);
                    }
                }
            } catch (SQLException sql) {
                FrameRensaza.showStackError("SQL Error", sql, db);
            }
        }
        // The new models drop the old selections, and the lower list is reset to SAME_AS_UPPER, so
        // after a change of scheme or level the unit choices must be made again.
        jComboBoxUpper.setModel(upper);
        jComboBoxLower.setModel(lower);
        jComboBoxLower.setSelectedItem(SAME_AS_UPPER);
        updateInformal();
    }

    /** The informal name fields are used only where no unit is chosen */
    private void updateInformal() {
        // A text field is enabled only when its list shows INFORMAL. The lower '?' is disabled for
        // SAME_AS_UPPER because OK then stores qLzone false whatever the box shows.
        jTextFieldUpperInf.setEnabled(INFORMAL.equals(jComboBoxUpper.getSelectedItem()));
        jTextFieldLowerInf.setEnabled(INFORMAL.equals(jComboBoxLower.getSelectedItem()));
        jCheckBoxLowerQ.setEnabled(!SAME_AS_UPPER.equals(jComboBoxLower.getSelectedItem()));
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelScheme = new JLabel();
        jComboBoxScheme = new JComboBox();
        jLabelLevel = new JLabel();
        jComboBoxLevel = new JComboBox();
        jLabelUpper = new JLabel();
        jComboBoxUpper = new JComboBox();
        jCheckBoxUpperQ = new JCheckBox();
        jTextFieldUpperInf = new JTextField();
        jLabelLower = new JLabel();
        jComboBoxLower = new JComboBox();
        jCheckBoxLowerQ = new JCheckBox();
        jTextFieldLowerInf = new JTextField();
        jLabelTop = new JLabel();
        jComboBoxTop = new JComboBox();
        jComboBoxTopBnd = new JComboBox();
        jLabelBase = new JLabel();
        jComboBoxBase = new JComboBox();
        jComboBoxBaseBnd = new JComboBox();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelScheme.setText("Scheme:");
        // A change of either the scheme or the level rebuilds the unit lists.
        jComboBoxScheme.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fillUnits();
            }
        });

        jLabelLevel.setText("Level:");
        jComboBoxLevel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fillUnits();
            }
        });

        jLabelUpper.setText("Upper unit:");
        // Choosing a unit or a placeholder switches the informal-name field on or off.
        jComboBoxUpper.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateInformal();
            }
        });
        jCheckBoxUpperQ.setText("?");
        jCheckBoxUpperQ.setToolTipText("Questionable");
        jTextFieldUpperInf.setToolTipText("Informal name of the upper unit");

        jLabelLower.setText("Lower unit:");
        jComboBoxLower.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateInformal();
            }
        });
        jCheckBoxLowerQ.setText("?");
        jCheckBoxLowerQ.setToolTipText("Questionable");
        jTextFieldLowerInf.setToolTipText("Informal name of the lower unit");

        jLabelTop.setText("Top sample / boundary:");
        jLabelBase.setText("Base sample / boundary:");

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
                            .add(jLabelLevel)
                            .add(jLabelUpper)
                            .add(jLabelLower)
                            .add(jLabelTop)
                            .add(jLabelBase))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jComboBoxScheme, 0, 300, Short.MAX_VALUE)
                            .add(jComboBoxLevel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .add(layout.createSequentialGroup()
                                .add(jComboBoxUpper, 0, 160, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCheckBoxUpperQ)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldUpperInf, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(jComboBoxLower, 0, 160, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCheckBoxLowerQ)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jTextFieldLowerInf, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(jComboBoxTop, 0, 180, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jComboBoxTopBnd, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(jComboBoxBase, 0, 180, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jComboBoxBaseBnd, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))))
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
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
                    .add(jLabelLevel)
                    .add(jComboBoxLevel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelUpper)
                    .add(jComboBoxUpper, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBoxUpperQ)
                    .add(jTextFieldUpperInf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelLower)
                    .add(jComboBoxLower, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBoxLowerQ)
                    .add(jTextFieldLowerInf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTop)
                    .add(jComboBoxTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jComboBoxTopBnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelBase)
                    .add(jComboBoxBase, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jComboBoxBaseBnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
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
        // Checks the form, then builds and stores the interval in one transaction: it commits on
        // success and rolls back on a checked or validation failure. After a failure the dialog
        // stays open with the user's input.
        IGDScheme scheme = (IGDScheme) jComboBoxScheme.getSelectedItem();
        LevelItem level = (LevelItem) jComboBoxLevel.getSelectedItem();
        Object topItem = jComboBoxTop.getSelectedItem();
        Object baseItem = jComboBoxBase.getSelectedItem();
        // A list with no entries, such as the sample lists of a well without samples, leaves a
        // null selection that this catches.
        if (scheme == null || level == null || topItem == null || baseItem == null) {
            JOptionPane.showMessageDialog(this, "Choose the scheme, level and samples", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Object upper = jComboBoxUpper.getSelectedItem();
        Object lower = jComboBoxLower.getSelectedItem();
        String upperInf = jTextFieldUpperInf.getText().trim();
        String lowerInf = jTextFieldLowerInf.getText().trim();
        // An upper unit is required, either as a chosen unit or as a non-empty informal name.
        if (!(upper instanceof IGDUnit) && upperInf.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Choose the upper unit or enter its name", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Sample top = ((SampleItem) topItem).sample;
        Sample base = ((SampleItem) baseItem).sample;
        try {
            // Depth grows downwards, so a base shallower than the top is refused. For example, top
            // 1200 and base 1150 is refused, while equal depths pass as a one-sample interval.
            if (base.getDepth() < top.getDepth()) {
                JOptionPane.showMessageDialog(this, "The base sample is above the top sample", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            IGDIntervalZone.Builder builder;
            // The copy is used only while the scheme and level are unchanged. Otherwise a new
            // builder starts, with the current user as both top and base analyst.
            if (original != null && original.getSchID() == scheme.getSchID() && original.getHier() == level.hier) {
                // Keeps the separator, analysts and audit of the interval edited.
                builder = IGDIntervalZone.Builder.copyOf(original, top, base);
            } else {
                builder = new IGDIntervalZone.Builder(db, igdType, top, base, level.hier, scheme.getSchID())
                        .topAnalyst(db.getUserID()).baseAnalyst(db.getUserID());
            }
            // A chosen unit stores its ID with an empty informal name, and an informal entry
            // stores 0 with the typed name.
            builder.uppZone(upper instanceof IGDUnit ? ((IGDUnit) upper).getUnitID() : 0)
                    .uppInf(upper instanceof IGDUnit ? "" : upperInf)
                    .qUzone(jCheckBoxUpperQ.isSelected());
            // SAME_AS_UPPER stores no lower unit: ID 0, an empty name and not questionable.
            if (SAME_AS_UPPER.equals(lower)) {
                builder.lowZone(0).lowInf("").qLzone(false);
            } else {
                builder.lowZone(lower instanceof IGDUnit ? ((IGDUnit) lower).getUnitID() : 0)
                        .lowInf(lower instanceof IGDUnit ? "" : lowerInf)
                        .qLzone(jCheckBoxLowerQ.isSelected());
            }
            // The boundary numbers are the list indexes, with 0 for the blank entry.
            builder.topBnd(jComboBoxTopBnd.getSelectedIndex()).baseBnd(jComboBoxBaseBnd.getSelectedIndex());
            IGDIntervalZone zone;
            // Adding or updating can throw InvalidFieldException or IllegalStateException; their
            // messages are shown as warnings after a rollback.
            if (original == null) {
                zone = interp.addZone(builder, well);
            } else {
                zone = interp.updateZone(original, builder, well);
            }
            db.commit();
            // Observers hear of the zone only after the commit has succeeded.
            interp.notifyObservers(zone);
            // baseSample is set last, just before setOK, so it stays null whenever the save
            // failed.
            baseSample = base;
            setOK();
        } catch (InvalidFieldException ife) {
            db.doRollback();
            JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (IllegalStateException ise) {
            db.doRollback();
            JOptionPane.showMessageDialog(this, ise.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException sql) {
            db.doRollback();
            FrameRensaza.showStackError("SQL Error", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            SB.showStackError("Error", sbe);
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxLowerQ;
    private JCheckBox jCheckBoxUpperQ;
    private JComboBox jComboBoxBase;
    private JComboBox jComboBoxBaseBnd;
    private JComboBox jComboBoxLevel;
    private JComboBox jComboBoxLower;
    private JComboBox jComboBoxScheme;
    private JComboBox jComboBoxTop;
    private JComboBox jComboBoxTopBnd;
    private JComboBox jComboBoxUpper;
    private JLabel jLabelBase;
    private JLabel jLabelLevel;
    private JLabel jLabelLower;
    private JLabel jLabelScheme;
    private JLabel jLabelTop;
    private JLabel jLabelUpper;
    private JSeparator jSeparator1;
    private JTextField jTextFieldLowerInf;
    private JTextField jTextFieldUpperInf;
    // End of variables declaration
}
